package com.fenvodex.communication.win32HIDUSB.JNA;

import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * Types et options de l'API Win32 (HANDLE, HWND, WPARAM, ULONG_PTR...)
 * fournis par jna-platform
 */
public interface W32API extends StdCallLibrary, WinNT, W32APIOptions {

}
