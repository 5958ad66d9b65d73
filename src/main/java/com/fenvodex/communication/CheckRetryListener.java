package com.fenvodex.communication;

import java.util.EventListener;

/**
 * Cette interface permet de déterminer si un échange doit être retenté
 */
public interface CheckRetryListener extends EventListener
{
    /**
     * @param bytes bytes reçues
     * @return true si une nouvelle tentative est nécessaire
     */
    boolean checkNeedRetry(byte[] bytes);
}
