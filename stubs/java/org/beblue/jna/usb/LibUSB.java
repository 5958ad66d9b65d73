package org.beblue.jna.usb;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.nio.ByteBuffer;

/**
 * Remplaçant de la liaison jna-usb (org.beblue.jna.usb), qu'aucun dépôt ne sert :
 * accès JNA à libusb-0.1 (bibliothèque native "usb"), limité aux fonctions que
 * com.fenvodex.communication.usbByLibUSB appelle. Les structures suivent usb.h.
 */
public interface LibUSB extends Library {

    LibUSB libUSB = Native.load("usb", LibUSB.class);

    void usb_init();

    int usb_find_busses();

    int usb_find_devices();

    usb_bus usb_get_busses();

    usb_dev_handle usb_open(usb_device dev);

    int usb_close(usb_dev_handle dev);

    int usb_interrupt_write(usb_dev_handle dev, int ep, byte[] bytes, int size, int timeout);

    int usb_interrupt_read(usb_dev_handle dev, int ep, ByteBuffer bytes, int size, int timeout);

    String usb_strerror();

    int usb_get_driver_np(usb_dev_handle dev, int iface, byte[] name, int namelen);

    int usb_detach_kernel_driver_np(usb_dev_handle dev, int iface);

    int usb_claim_interface(usb_dev_handle dev, int iface);

    int usb_set_altinterface(usb_dev_handle dev, int alternate);

    int usb_set_configuration(usb_dev_handle dev, int configuration);
}
