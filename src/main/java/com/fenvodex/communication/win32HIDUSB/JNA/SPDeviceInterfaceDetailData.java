package com.fenvodex.communication.win32HIDUSB.JNA;

import com.sun.jna.Native;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class SPDeviceInterfaceDetailData extends Structure {

    public int cbSize;
    /**
     * One-element placeholder for the variable-length path. setDevicePathLength must size it
     * before the structure receives data.
     */
    public char[] devicePath = new char[1];

    public SPDeviceInterfaceDetailData() {
        super();
        // setupapi.h : structure compactée en 32 bits, alignement naturel en 64 bits
        this.setAlignType(Native.POINTER_SIZE == 8 ? ALIGN_DEFAULT : ALIGN_NONE);
    }

    /**
     * Donne au chemin la longueur indiquée ; la mémoire de la structure suit
     * (cbSize reste la taille de l'en-tête)
     */
    public void setDevicePathLength(int length) {
        devicePath = new char[length];
        allocateMemory();
    }

    public String getDevicePath() {
        // trim() drops the trailing NUL chars left in the array.
        return new String(devicePath).trim();
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("cbSize", "devicePath");
    }
}
