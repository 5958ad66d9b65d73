/*
 * Holds the settings of a serial link (port name, speed, data bits, stop bits and parity) and
 * compares two of them so that an empty port matches the same settings on any port. The shorter
 * constructors fill in 8 data bits, 1 stop bit and parity 0.
 */
package com.fenvodex.communication.config;

public class SerialCommDeviceConfig extends CommDeviceConfig {

    private String port;
    private int speed;
    private int dataBits = 8;
    private int bitStop = 1;
    private int parity = 0;

    /**
     * Values are stored as given, with no range checks, and parity is kept as the plain int code
     * passed in.
     */
    public SerialCommDeviceConfig(int speed, String port, int dataBits, int bitStop, int parity) {
        this.speed = speed;
        this.port = port;
        this.dataBits = dataBits;
        this.bitStop = bitStop;
        this.parity = parity;
    }

    public SerialCommDeviceConfig(int speed) {
        this(speed, "", 8,1,0);
    }

    public SerialCommDeviceConfig(int speed, String port) {
        this(speed, port, 8,1,0);
    }

    public int getSpeed() {
        return speed;
    }

    public String getPort() {
        return port;
    }

    public int getBitStop() {
        return bitStop;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getParity() {
        return parity;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SerialCommDeviceConfig other = (SerialCommDeviceConfig) obj;
        if (speed != other.speed) {
            return false;
        }
        // un port vide correspond à n'importe quel port
        if(!this.port.isEmpty() && !other.port.isEmpty() && !this.port.equals(other.port)) {
            return false;
        }
        
        if(this.bitStop != other.bitStop)
            return false;

        if(this.dataBits != other.dataBits)
            return false;

        if(this.parity != other.parity)
            return false;
        
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Only speed feeds the hash because an empty port equals any port, so hashing the port
        // would give equal objects different hashes, e.g. 9600 with "" and 9600 with "COM1".
        hash = 89 * hash + this.speed;
        return hash;
    }

}
