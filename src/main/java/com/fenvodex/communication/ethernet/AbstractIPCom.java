/*
 * Keeps a target host name and port, fixed at construction, along with two addresses that stay
 * null until a subclass sets them. Devices of this kind report themselves as not pluggable, reject
 * data listener registration with UnsupportedOperationException, and treat clearing output as a
 * no-op.
 */
package com.fenvodex.communication.ethernet;

import com.fenvodex.communication.AbstractCommDevice;
import com.fenvodex.communication.DeviceDataEventListener;

import java.net.InetAddress;

/**
 * Base des communications IP (TCP, UDP, multicast) : hôte et port cibles,
 * adresse résolue de l'hôte et adresse du client de la dernière réception
 **/
public abstract class AbstractIPCom extends AbstractCommDevice {
    private final String host;
    private final int port;
    /**
     * Nothing in this class resolves the host name, so this stays null until setInetAdr is called.
     */
    private InetAddress inetAdr;
    private InetAddress clientAdr;

    public AbstractIPCom(String hostName, int port) {
        this.host = hostName;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public InetAddress getInetAdr() {
        return inetAdr;
    }

    public void setInetAdr(InetAddress inetAdr) {
        this.inetAdr = inetAdr;
    }

    public InetAddress getClientAdr() {
        return clientAdr;
    }

    public void setClientAdr(InetAddress clientAdr) {
        this.clientAdr = clientAdr;
    }

    @Override
    public boolean isPlugable() {
        return false;
    }

    @Override
    protected void doAddDataEventListener(DeviceDataEventListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void doClearOutput() {
        // pas implementé
    }
}
