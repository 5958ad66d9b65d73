package org.beblue.jna.usb;

import com.sun.jna.PointerType;

/**
 * Remplaçant jna-usb : poignée opaque d'un périphérique ouvert (usb_dev_handle de usb.h).
 */
public class usb_dev_handle extends PointerType {

}
