package com.fenvodex.communication;

import java.util.EventListener;

/**
 * Cette classe abstraite permet de déclarer des clients voulant
 * être notifié pour les événéments comunications
 * Contrairement aux autres type de listener il permet de ne redéfinir
 * que les actions que l'on souhaite
 */
public abstract class ListenerCommEvent implements EventListener {

    /**
     * @param device périphérique fermé
     */
    public void close(AbstractCommDevice device) {

    }

    /**
     * @param device périphérique connecté
     */
    public void connect(AbstractCommDevice device) {

    }

}
