package com.fenvodex.communication.win32HIDUSB.JNA;

import com.sun.jna.platform.win32.Guid;

/**
 * Structure GUID de Windows
 */
public class GUID extends Guid.GUID {

}
