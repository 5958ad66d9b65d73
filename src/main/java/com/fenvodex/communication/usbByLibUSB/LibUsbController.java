/*
 * Connects the USB controller to native libusb through JNA. doInit starts the library and scans
 * the buses. initDevlist then walks each bus's linked device list and wraps every native device in
 * a LibUsbDevice whose parent is this controller. A device whose wrapper cannot be built is logged
 * and skipped.
 */
package com.fenvodex.communication.usbByLibUSB;

import com.fenvodex.communication.DevicePlugChangeListener;
import com.fenvodex.communication.UsbController;
import com.fenvodex.communication.UsbDevice;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.beblue.jna.usb.LibUSB;
import org.beblue.jna.usb.usb_bus;
import org.beblue.jna.usb.usb_device;

/**
 * We use JNA to call libUSB.
 */
public class LibUsbController extends UsbController {

    private static LibUSB usb = LibUSB.libUSB;

    public LibUsbController() throws Exception {
        super();
    }

    public LibUsbController(DevicePlugChangeListener parent) throws Exception {
        super(parent);
    }

    @Override
    protected void doInit() {
        super.doInit();
        usb.usb_init();
        usb.usb_find_busses();
    }

    @Override
    protected synchronized void initDevlist(ArrayList<UsbDevice> devlist) {
        // Devices are rescanned before the bus list is fetched, so a later call also sees newly
        // attached devices.
        usb.usb_find_devices();
        usb_bus bus = usb.usb_get_busses();
        // Locking devlist keeps other threads that synchronize on the same list from seeing a
        // half-filled scan.
        synchronized(devlist) {
            while (bus != null) {
                for(usb_device dev = bus.devices; dev != null; dev = dev.next) {
                    try {
                        devlist.add(new LibUsbDevice(this,dev));
                    } catch (Exception ex) {
                        Logger.getLogger("communication").log(Level.SEVERE, null, ex);
                    }
                }
                bus = bus.next;
            }
        }
    }

}
