package org.beblue.jna.usb;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * Remplaçant jna-usb : struct usb_bus de usb.h (champs jusqu'à la liste des périphériques).
 */
@Structure.FieldOrder({"next", "prev", "dirname", "devices"})
public class usb_bus extends Structure {

    public static class ByReference extends usb_bus implements Structure.ByReference {
    }

    public usb_bus.ByReference next;
    public Pointer prev;
    public byte[] dirname = new byte[usb_device.LIBUSB_PATH_MAX + 1];
    public usb_device.ByReference devices;
}
