/*
 * Binds the Windows HID driver library through JNA with the stdcall convention, exposing queries
 * on an open device handle: attributes, capabilities, input buffer count and descriptive strings.
 */
package com.fenvodex.communication.win32HIDUSB.JNA;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

public interface HIDapi extends StdCallLibrary {

    /**
     * Loaded once when the interface is first used; on a system without the library the interface
     * fails to initialize.
     */
    static final HIDapi INSTANCE = Native.loadLibrary("hid", HIDapi.class);

    public void HidD_GetHidGuid(GUID HidGuid);

    public boolean HidD_SetNumInputBuffers(W32API.HANDLE HidDeviceObject, int NumberBuffers);

    public boolean HidD_GetNumInputBuffers(W32API.HANDLE HidDeviceObject, IntByReference NumberBuffers);

    public int HidP_GetCaps(Pointer PreparsedData, HIDP_CAPS Capabilities);

    /**
     * Preparsed data returned here feeds HidP_GetCaps and must afterwards be released with
     * HidD_FreePreparsedData.
     */
    public int HidD_GetPreparsedData(W32API.HANDLE HidDeviceObject, PointerByReference PreparsedData);

    public boolean HidD_FreePreparsedData(Pointer PreparsedData);

    public int HidD_GetAttributes(W32API.HANDLE HidDeviceObject, HIDD_ATTRIBUTES Attributes);

    public boolean HidD_FlushQueue(W32API.HANDLE HidDeviceObject);

    public boolean HidD_GetManufacturerString(W32API.HANDLE HidDeviceObject, byte[] Buffer, int BufferLength);

    public boolean HidD_GetProductString(W32API.HANDLE HidDeviceObject, byte[] Buffer, int BufferLength);

}
