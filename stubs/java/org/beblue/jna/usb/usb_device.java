package org.beblue.jna.usb;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * Remplaçant jna-usb : struct usb_device de usb.h (champs jusqu'au numéro du périphérique).
 */
@Structure.FieldOrder({"next", "prev", "filename", "bus", "descriptor", "config", "dev", "devnum"})
public class usb_device extends Structure {

    static final int LIBUSB_PATH_MAX = 4096;

    public static class ByReference extends usb_device implements Structure.ByReference {
    }

    public usb_device.ByReference next;
    public Pointer prev;
    public byte[] filename = new byte[LIBUSB_PATH_MAX + 1];
    public Pointer bus;
    public usb_device_descriptor descriptor;
    public Pointer config;
    public Pointer dev;
    // Lacking usb.h's trailing num_children and children, JNA sizes this smaller than C.
    public byte devnum;
}
