/*
 * Sends and receives datagrams either over a socket it creates for a resolved host and port, or
 * over an existing socket handed in. Errors are logged to the communication logger and reported as
 * false or a zero length instead of being thrown.
 */
package com.fenvodex.communication.ethernet;

import com.fenvodex.communication.config.CommDeviceConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

public class UDP extends AbstractIPCom {
    private DatagramSocket dsocket;
    private boolean inputSocket;

    public UDP(String hostName, int port) {
        super(hostName, port);
    }

    /**
     * Wraps an existing socket with an empty host and port 0, and the flag makes doConnect skip
     * name resolution and socket creation.
     */
    public UDP(DatagramSocket dsocket) {
        this("", 0);

        inputSocket = true;
        this.dsocket = dsocket;
    }

    @Override
    protected boolean doConnect() {
        if(inputSocket)
            return true;
        
        try {   
            setInetAdr(InetAddress.getByName(getHost()));
            
            // If creation fails this is null, the next call throws inside the same try, and
            // doConnect logs it and returns false.
            dsocket = createSocket();
            dsocket.setSoTimeout(getTimeout());
            setClientAdr(dsocket.getInetAddress());
            
            return true;
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger("communication").log(Level.SEVERE, null, ex);
            return false;
        }
    }

    @Override
    protected void doClose(boolean force) {
        dsocket.close();
    }

    @Override
    protected boolean doSend(byte[] buffer) {
        DatagramPacket dgram = new DatagramPacket(buffer, buffer.length,
                getInetAdr(), getPort());
        try {
            dsocket.send(dgram);

            return true;
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger("communication").log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    @Override
    protected int doRead(byte[] buffer) {
        try {
            // The timeout is set on every read, so a changed timeout takes effect without
            // reconnecting.
            dsocket.setSoTimeout(getTimeout());
            DatagramPacket dgram = new DatagramPacket(buffer, buffer.length);
            dsocket.receive(dgram);
            setClientAdr(dgram.getAddress());
            
            return dgram.getLength();
        } catch (SocketTimeoutException ex) {
            // No datagram arrived in time, so the sender is cleared to avoid a stale address and 0
            // is returned.
            setClientAdr(null);
        } catch (IOException ex) {
            setClientAdr(null);
            java.util.logging.Logger.getLogger("communication").log(Level.SEVERE, null, ex);
        }

        return 0;
    }

    protected DatagramSocket getDsocket() {
        return dsocket;
    }

    protected Class<? extends DatagramSocket> getDatagramSocketClass() {
        return DatagramSocket.class;
    }

    @Override
    protected CommDeviceConfig getCurrentConfig() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds the class given by getDatagramSocketClass through its no-argument constructor, so a
     * subclass can supply its own socket type.
     */
    protected DatagramSocket createSocket() {
        try {
            return getDatagramSocketClass().newInstance();
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger("communication").log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
