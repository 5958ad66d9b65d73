/*
 * Holds the address of an IP peer (host, port, protocol) plus an optional client address, on top
 * of the inherited parameter string, which these constructors leave empty. Equality and hashing
 * use only host, port and protocol, so two configs that differ only by client count as the same
 * key in maps and sets. toString gives a short host:port form, with a protocol prefix only for
 * protocols other than TCP.
 */
package com.fenvodex.communication.config;

import com.fenvodex.communication.TcpIp;

import java.net.InetAddress;

public class IPCommDeviceConfig extends CommDeviceConfig {
    private String host;
    private int port;
    private TcpIp.IPProtocols ipProtocol;
    private String client;

    /**
     * Cree une configuration de communication Ethernet
     * 
     * @param host Nom ou addresse TCP de la machine cible
     * @param port Port tcp
     * @param ipProtocol Protocole tcp à utiliser 
     * @param client Nom ou addresse TPC de la machine client
     */
    public IPCommDeviceConfig(String host, int port, TcpIp.IPProtocols ipProtocol, String client) {
        this.host = host;
        this.port = port;
        this.client = client;
        this.ipProtocol = ipProtocol;
    }

    /**
     * A null client leaves client as the empty string; otherwise the address is stored in its
     * textual IP form.
     */
    public IPCommDeviceConfig(String host, int port, TcpIp.IPProtocols ipProtocol, InetAddress client) {
        this(host, port, ipProtocol, "");
        
        if(client != null)
            this.client = client.getHostAddress();
    }

    public IPCommDeviceConfig(String host, int port, TcpIp.IPProtocols ipProtocol) {
        this(host, port, ipProtocol, "");
    }

    /**
     * Defaults to TCP with an empty client.
     */
    public IPCommDeviceConfig(String host, int port) {
        this(host, port, TcpIp.IPProtocols.TCP, "");
    }

    public String getClient() {
        return client;
    }

    public String getHost() {
        return host;
    }
    
    public int getPort() {
        return port;
    }

    public TcpIp.IPProtocols getIpProtocol() {
        return ipProtocol;
    }
    
    /**
     * Les clients n'interviennent pas dans les comparaisons
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // The class must match exactly, so a subclass instance never equals a plain
        // IPCommDeviceConfig even when host, port and protocol are the same.
        if (getClass() != o.getClass()) {
            return false;
        }
        final IPCommDeviceConfig other = (IPCommDeviceConfig) o;
        if ((this.host == null) ? (other.host != null) : !this.host.equals(other.host)) {
            return false;
        }
        if (this.port != other.port) {
            return false;
        }
        if (this.ipProtocol != other.ipProtocol) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Ne dépend pas du client
     * 
     * @return hashcode
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 61 * hash + (this.host != null ? this.host.hashCode() : 0);
        // The port is not mixed into the hash; this stays consistent with equals because equal
        // configs always share host and protocol.
        hash = 61 * hash + this.ipProtocol.hashCode();
        
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // TCP is the implied default and gets no prefix: host plc1 and port 502 give plc1:502 for
        // TCP, and for any other protocol its lowercased toString plus :// comes first.
        if(getIpProtocol() != TcpIp.IPProtocols.TCP) {
            sb.append(getIpProtocol().toString().toLowerCase());
            sb.append("://");
        }
        sb.append(host);
        sb.append(":");
        sb.append(port);

        return sb.toString();
    }
}
