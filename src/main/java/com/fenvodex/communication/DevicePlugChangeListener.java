package com.fenvodex.communication;

import java.util.EventListener;

/**
 *
 * Cette évènement permet d'écouter sur le plugage ou le déplugage d'un périphérique usb
 * 
 * 
 */
public interface DevicePlugChangeListener extends EventListener {

    /**
     * Fires lorsqu'un périphérique est plugé ou déplugé
     *
     * @param port comm usb
     * @param isPlugged true si le périphérique à été plugé
     */
    public void plugChange(UsbDevice port, boolean isPlugged);
    
}
