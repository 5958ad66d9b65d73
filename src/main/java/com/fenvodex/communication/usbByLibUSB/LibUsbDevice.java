/*
 * Wraps one native libusb device found by the controller's scan and moves raw bytes over interrupt
 * endpoint 1. The identity getters read the native descriptor and return -1 when no device is
 * attached. doConnect opens a handle and claims interface 0. doWrite and doRead use that handle
 * until doClose drops it, and a read that fails with -19 marks the device unplugged.
 */
package com.fenvodex.communication.usbByLibUSB;

import com.fenvodex.communication.UsbController;
import com.fenvodex.communication.UsbDevice;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.beblue.jna.usb.LibUSB;
import org.beblue.jna.usb.usb_dev_handle;
import org.beblue.jna.usb.usb_device;

public class LibUsbDevice extends UsbDevice {

    private static LibUSB usb = LibUSB.libUSB;

    private usb_device dev = null;
    private usb_dev_handle usbDevHandle = null;
    /**
     * A read reuses this buffer and copies out only the received prefix, so one read returns at
     * most 64 bytes.
     */
    ByteBuffer usbInPkt = ByteBuffer.allocate(64);

    public LibUsbDevice(UsbController parent) throws Exception {
        super(parent);
    }

    public LibUsbDevice(UsbController parent,usb_device dev) throws Exception {
        this(parent);
        this.dev = dev;
    }

    @Override
    public String getProductName() {
        return "??";
    }

    @Override
    public String getVendorName() {
        return "?";
    }

    @Override
    public int getDeviceID() {
        return dev!=null?dev.devnum:-1;
    }

    @Override
    public int getBusNumber() {
        // The value is a hash of the device filename rather than a bus index, so it may be
        // negative and may collide.
        return dev!=null?new String(dev.filename).hashCode():-1;
    }

    @Override
    public int getVendorID() {
        return dev!=null?dev.descriptor.idVendor:-1;
    }

    @Override
    public int getProductID() {
        return dev!=null?dev.descriptor.idProduct:-1;
    }

    @Override
    public int getVersionNumber() {
        return dev!=null?dev.descriptor.bcdDevice:-1;
    }

    @Override
    protected boolean doConnect() {
        usbDevHandle = usb.usb_open(dev);
        // If the claim fails, the newly opened handle is released through close() before false is
        // returned.
        if (!claimDevice(0)) { // TODO: Use interface number ?
            close();
            Logger.getLogger("communication").log(Level.FINEST, "Can not claim the USB device");
            return false;
        }
        return true;
    }

    @Override
    protected boolean doClose() {
        if (usbDevHandle != null) {
            try {
                // usb_close is skipped once the device is unplugged, but the handle is still
                // cleared, so later reads and writes return early.
                if (isPluggedIn())
                    usb.usb_close(usbDevHandle);
            } catch (Exception ex) {
                Logger.getLogger("communication").log(Level.FINEST, null, ex);
            }
            usbDevHandle = null;
        }
        return true;
    }

    @Override
    protected boolean doFlushQueue() {
        /**
         * Software Queue, nothing to do
         */
        return true;
    }

    @Override
    protected int doWrite(byte data[]) {

        int pos = 0;
        if (usbDevHandle == null || !isPluggedIn() || !isConnected()) {
            return pos;
        }
        int endpoint = 1;
        int txLen; // use getEndpointDescriptor ?

        // Each packet is bMaxPacketSize0 bytes and spends one byte on the length. For example, 8
        // leaves 7 payload bytes.
        txLen = dev.descriptor.bMaxPacketSize0;
        int bloc;
        byte ibd[];

        // each packet starts with a length byte followed by the payload
        while (pos < data.length) {
             if (txLen == 0) {
                 break;
             }
             ibd = new byte[txLen];
             // With txLen 8 and 10 bytes of data, the first pass gets bloc 7. The second pass gets
             // bloc 3, and the unused tail of ibd stays zero.
             if (pos+(txLen-1) <= data.length) {
                 bloc = txLen-1;
             } else {
                 bloc = data.length - pos;
             }
             if (bloc <= 0) {
                 break;
             }
             System.arraycopy(data, pos, ibd,  1, bloc);
             ibd[0] = (byte)(bloc & 0xFF);
             int snd = usb.usb_interrupt_write(usbDevHandle, endpoint, ibd, ibd.length, 100);
             if (snd <= 0) {
                 Logger.getLogger("communication").log(Level.FINEST, "send = " + snd + " " + usb.usb_strerror());
                 break;
             }
             // The length byte is not payload, so snd-1 is credited, capped at bloc. After a short
             // write, the next packet resends the remainder.
             pos += Math.min(snd - 1, bloc);
        }
        return pos;
    }

    @Override
    protected byte[] doRead(int timeOut) {
        if (usbDevHandle == null || !isPluggedIn() || !isConnected()) {
            return new byte[0];
        }
        int endpoint = 1;
        // Setting bit 0x80 selects the IN direction of endpoint 1.
        int received = usb.usb_interrupt_read(usbDevHandle, endpoint | 0x80, usbInPkt, usbInPkt.capacity(), timeOut);
        if (received > 0) {
            return Arrays.copyOf(usbInPkt.array(), received);
        } else if (received == -19) { // device no longer present
            unplug();
        }
        return new byte[0];
    }

    private boolean claimDevice(int number) {
        if (usbDevHandle != null) {
            try {
                byte dname[] = new byte[1024];
                // A zero result means a kernel driver holds the interface and must be detached
                // before claiming. A missing native symbol for these calls is ignored, and
                // claiming goes ahead.
                if (usb.usb_get_driver_np(usbDevHandle, number, dname, dname.length) == 0) {
                    if (usb.usb_detach_kernel_driver_np(usbDevHandle, number) < 0) {
                        Logger.getLogger("communication").log(Level.FINEST, "Error while detaching kernel driver: " + usb.usb_strerror());
                    }
                } else {
                    Logger.getLogger("communication").log(Level.FINEST, "Error when trying to get driver name: " + usb.usb_strerror());
                }
            } catch (UnsatisfiedLinkError ex) {
            }
            if (usb.usb_claim_interface(usbDevHandle,number) < 0) {
                return false;
            }
            try {
                // The interface number also serves as the alternate setting. Failures here and in
                // setting configuration 1 are ignored, and the claim still counts as success.
                usb.usb_set_altinterface(usbDevHandle, number);
            } catch (Exception ex) {}
            try {
                usb.usb_set_configuration(usbDevHandle, 1);
            } catch (Exception ex) {}
            return true;
        }
        return false;
    }
    
}
