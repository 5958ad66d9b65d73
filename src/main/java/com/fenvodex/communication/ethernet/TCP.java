/*
 * Carries a byte stream over a single TCP socket, optionally wrapped in TLS, for the AbstractIPCom
 * base. doConnect resolves the host, opens a plain or SSL socket with a 2000 ms connect timeout,
 * and then setupSocket sets the socket options and caches the streams that doSend and doRead use.
 * isConnected is true only once those streams exist. A socket accepted elsewhere can be wrapped
 * instead; in that case doConnect never opens anything, so the object cannot reconnect once that
 * socket is closed.
 */
package com.fenvodex.communication.ethernet;

import com.fenvodex.communication.config.CommDeviceConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Communication TCP
 **/
public class TCP extends AbstractIPCom {
    /**
     * Connect timeout in milliseconds, passed to Socket.connect so that an unreachable host cannot
     * block the connection attempt indefinitely.
     */
    private int connectTimout = 2000;
    private Socket socket;
    private OutputStream out;
    private InputStream in;
    private boolean inputSocket;
    private boolean ssl;    // Communication sécurisée par SSL
    
    public TCP(String hostName, int port, boolean ssl) {
        super(hostName, port);
        
        this.ssl = ssl;
        inputSocket = false;
    }
    
    public TCP(String hostName, int port) {
        this(hostName, port, false);
    }
    
    public TCP(Socket socket) {
        this("", 0, false);
        
        /**
         * Comme la socket doit être fermée de l'exterieur
         * si on se sert de nouveau de la communication
         * elle est morte. La communication n'est pas réutilisable
         */
        inputSocket = true;
        this.socket = socket;

        try {
            setupSocket();
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger("communication").log(Level.SEVERE, null, ex);
        }
    }
    
    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected() && in != null;
    }

    @Override
    protected boolean doConnect() {
        // A wrapped socket is already connected, so this returns true without opening a new
        // socket; once the wrapped socket is closed it stays closed.
        if(inputSocket)
            return true;
        
        try {
            setInetAdr(InetAddress.getByName(getHost()));
            // pour eviter un blocage lors de la creation du socket on doit utiliser un timeout
            InetSocketAddress adr = new InetSocketAddress(getInetAdr(), getPort());

            if(ssl) {
                socket = SSLSocketFactory.getDefault().createSocket();
                // le certificat du serveur doit nommer l'hôte demandé
                SSLParameters params = ((SSLSocket) socket).getSSLParameters();
                // HTTPS endpoint identification makes the TLS handshake check the server
                // certificate against the requested host name, not only its chain of trust.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) socket).setSSLParameters(params);
            } else
                socket = new Socket();

            socket.connect(adr, connectTimout);
            // Records the remote peer address as the client address.
            setClientAdr(socket.getInetAddress());

            setupSocket();

            return true;
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger("communication").log(Level.SEVERE, null, ex);
            return false;
        }
    }

    @Override
    protected void doClose(boolean force) {
        try {
            socket.close();
            java.util.logging.Logger.getLogger("communication").log(Level.FINEST, "*********** FERMETURE");
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger("communication").log(Level.SEVERE, null, ex);
        }
    }


    @Override
    protected boolean doSend(byte[] buffer) {
        try {
            out.write(buffer);
            out.flush();
            
            return true;
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger("communication").log(Level.SEVERE, null, ex);
            return false;
        }
    }

    @Override
    protected int doRead(byte[] buffer) {
        int lenRead = 0;
        try {
            // The read timeout is set again before each read, 10 ms above the configured timeout,
            // so a timeout changed after connecting still takes effect.
            socket.setSoTimeout(getTimeout()+10);
            setClientAdr(socket.getInetAddress());

            lenRead = in.read(buffer);
        } catch (IOException ex) {
            setClientAdr(null);
            // A timeout leaves lenRead at 0, meaning no data yet. Any other I/O error returns -1,
            // the same value read returns at end of stream, so callers see both cases as a dead
            // link. In every failure case the client address is cleared.
            if (!(ex instanceof SocketTimeoutException))
                lenRead = -1;
        }
        return lenRead;
    }

    @Override
    protected CommDeviceConfig getCurrentConfig() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private void setupSocket() throws Exception {
        socket.setKeepAlive(true);  // permet d'utiliser un timeout même en cas de deconnexion physique
        // Disables Nagle's algorithm, so short frames are sent at once instead of being held back
        // for batching.
        socket.setTcpNoDelay(true);
        // With linger on, close blocks for up to 20 seconds while unsent data is still being
        // delivered.
        socket.setSoLinger(true, 20);
        socket.setSoTimeout(getTimeout()+10);
        out = socket.getOutputStream();
        in = socket.getInputStream();
    }
}
