package com.fenvodex.communication.win32HIDUSB.JNA;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class SPDeviceInterfaceDetailData extends Structure {

    public int cbSize;
    public char[] devicePath = new char[1];

    public SPDeviceInterfaceDetailData() {
        super();
        this.setAlignType(ALIGN_NONE);
    }

    public String getDevicePath() {
        return new String(devicePath).trim();
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("cbSize", "devicePath");
    }
}
