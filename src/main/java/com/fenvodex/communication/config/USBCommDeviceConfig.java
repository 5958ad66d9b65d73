/*
 * Holds the vendor and product identifiers of a USB device, set once by the constructor and only
 * read back through the getters.
 */
package com.fenvodex.communication.config;

public class USBCommDeviceConfig extends CommDeviceConfig {
    
    private int idVendor;
    private int idProduct;
    
    public USBCommDeviceConfig(int idVendor, int idProduct) {
        this.idVendor = idVendor;
        this.idProduct = idProduct;
    }

    public int getIdProduct() {
        return idProduct;
    }

    public int getIdVendor() {
        return idVendor;
    }
}
