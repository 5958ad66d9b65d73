package com.fenvodex.communication.win32HIDUSB.JNA;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Contains vendor ID, product ID, and version number for a device.
 */
public class HIDD_ATTRIBUTES extends Structure {

    /**
     * Size of a buffer in bytes.
     */
    public int size;
    /**
     * Vendor ID for the device.
     */
    public short vendorID;
    /**
     * Product ID for the device.
     */
    public short productID;
    /**
     * Version number for the device.
     */
    public short versionNumber;
    
    @Override
    public String toString(){
        return "vendorID : "+this.vendorID+" productID : "+this.productID+" versionNumber : "+this.versionNumber;
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("size", "vendorID", "productID", "versionNumber");
    }
}
