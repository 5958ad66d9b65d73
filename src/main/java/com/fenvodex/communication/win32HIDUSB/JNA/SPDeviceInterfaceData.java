/*
 * Mirrors the SetupAPI device interface record filled by SetupDiEnumDeviceInterfaces; the listed
 * field order fixes its native memory layout.
 */
package com.fenvodex.communication.win32HIDUSB.JNA;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class SPDeviceInterfaceData extends Structure {

    public int cbSize;
    public GUID interfaceClassGuid;
    public int flags;
    public Pointer reserved;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("cbSize", "interfaceClassGuid", "flags", "reserved");
    }
}
