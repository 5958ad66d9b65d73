package com.fenvodex.communication;

import java.util.EventListener;

/**
 * Interface pour les évenements de data du canal
 * Il sert à transmettre tous les data qui transit sur le canal
 * 
 */
public interface DeviceDataEventListener extends EventListener{

    /**
     * 
     * @param data octets envoyé où reçu par le canal 
     */
    void dataEvent(byte[] data);
}
