/*
 * Adds no members to W32API.HANDLE, so it only gives this handle a distinct Java type.
 */
package com.fenvodex.communication.win32HIDUSB.JNA;

public class HDEVINFO extends W32API.HANDLE {
    
}
