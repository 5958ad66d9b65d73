/*
 * Wraps a caller-supplied byte array as a JNA structure whose only field is laid out as one inline
 * native buffer.
 */
package com.fenvodex.communication.win32HIDUSB.JNA;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ArrayBytesStructure extends Structure {
 
    public byte[] data;
 
    public ArrayBytesStructure(byte[] data) {
        this.data = data;
    }
 
    @Override
    protected List getFieldOrder() {
        return Arrays.asList("data");
    }
}
