/*
 * Mirrors the SetupAPI device information record; the listed field order fixes the native layout,
 * and devInst becomes the device ID in HidPnPInfo.
 */
package com.fenvodex.communication.win32HIDUSB.JNA;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class SPDevInfoData extends Structure {

    public int cbSize;
    public GUID classGuid;
    public int devInst;
    public Pointer reserved;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("cbSize", "classGuid", "devInst", "reserved");
    }
}
