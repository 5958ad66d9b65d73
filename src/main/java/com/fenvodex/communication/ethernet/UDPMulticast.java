/*
 * Turns the UDP communication into a multicast one. The socket is a MulticastSocket bound to the
 * group port, and doConnect joins the group, which is the host address, on each network interface
 * that accepts the join. doSend transmits every packet once per interface whose name starts with
 * eth, and doClose leaves the group before the inherited close runs. The client address is set to
 * the group address, and the channel reports that several answers can arrive for one request.
 */
package com.fenvodex.communication.ethernet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.logging.Level;

public class UDPMulticast extends UDP {
    
    public UDPMulticast(String hostName, int port) {
        super(hostName, port);
    }
    
    @Override
    public boolean canMoreOneAnswer() {
        return true;
    }

    @Override
    protected boolean doConnect() {
        if(super.doConnect()) {
            try {
                // For MulticastSocket this argument means disable, so true asks that this socket's
                // own packets not be looped back to it.
                getDsocket().setLoopbackMode(true);
                
                final Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                while(ifaces.hasMoreElements()) {
                    NetworkInterface iface = ifaces.nextElement();
                    
                    // An interface that refuses the join is only logged and skipped, so connecting
                    // succeeds even when no interface joined the group.
                    try {
                        getDsocket().joinGroup(new InetSocketAddress(getInetAdr(), getPort()), iface);
                    } catch (Exception ex) {
                        java.util.logging.Logger.getLogger("communication").log(Level.FINEST, "No joinGroup on " + iface.getDisplayName());
                    }
                }

                setClientAdr(getInetAdr());

                return true;
            } catch (Exception ex) {
                java.util.logging.Logger.getLogger("communication").log(Level.SEVERE, null, ex);
            }
            
            // Setup failed after the inherited connect had opened the socket, so the socket is
            // closed again before failure is reported.
            doClose(false);
        }
        
        return false;
    }
    
    @Override
    protected void doClose(boolean force) {
        try {
            // Leaves the group without naming an interface; a failure here is logged and the
            // inherited close still runs.
            getDsocket().leaveGroup(getInetAdr());
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger("communication").log(Level.SEVERE, null, ex);
        }
        
        super.doClose(force);
    }

    @Override
    protected boolean doSend(byte[] buffer) {
        try {
            // The current outgoing interface is saved so that the per-interface sends below do not
            // leave it changed for later sends.
            final NetworkInterface oldIface = getDsocket().getNetworkInterface();
            final DatagramPacket dgram = new DatagramPacket(buffer,
                buffer.length,
                getInetAdr(), getPort());
                final Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();

            // envoi sur chaque interface "eth", puis restauration de l'interface d'origine
            while(ifaces.hasMoreElements()) {
                try {
                    final NetworkInterface iface = ifaces.nextElement();
                    // Only interfaces whose names start with eth are used. A SocketException on
                    // one interface skips it without logging, and the method still returns true
                    // even when no packet was sent.
                    if(iface.getName().startsWith("eth")) {
                                            java.util.logging.Logger.getLogger("communication").log(Level.FINEST, "send to " + iface.getDisplayName());
                        getDsocket().setNetworkInterface(iface);
                        getDsocket().send(dgram);
                    }
                } catch (SocketException ex) {
                }
            }

            try {
                getDsocket().setNetworkInterface(oldIface);
            } catch (SocketException ex) {
            }
            
            return true;
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger("communication").log(Level.SEVERE, null, ex);
            return false;
        }
    }
        

    @Override
    protected Class<? extends DatagramSocket> getDatagramSocketClass() {
        return MulticastSocket.class;
    }

    @Override
    protected MulticastSocket getDsocket() {
        return (MulticastSocket) super.getDsocket();
    }

    @Override
    protected DatagramSocket createSocket() {
        try {
            // écoute sur le port du groupe
            return new MulticastSocket(getPort());
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger("communication").log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
