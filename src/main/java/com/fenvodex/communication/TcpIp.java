package com.fenvodex.communication;

import com.fenvodex.communication.config.CommDeviceConfig;
import com.fenvodex.communication.config.IPCommDeviceConfig;
import com.fenvodex.communication.ethernet.AbstractIPCom;
import com.fenvodex.communication.ethernet.TCP;
import com.fenvodex.communication.ethernet.UDP;
import com.fenvodex.communication.ethernet.UDPMulticast;
import com.fenvodex.communication.tools.CmdLineParser;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Crée une connexion ethernet TCP ou UDP <br>
 *
 * @see AbstractCommDevice
 */
public class TcpIp extends AbstractCommDevice {

  /**
   * Protocoles IP supportés
   */
  public enum IPProtocols {

    /**
     * Protocol UDP
     *
     */
    UDP,

    /**
     * Protocol TCP
     *
     */
    TCP,

    /**
     * Protocol MULTICAST
     *
     */
    MCAST,
    /**
     * Protocol SSL
     *
     */
    SSL,
    ;
  }

  /**
   * Addresse

   *
   */
  private String host = null;

  /**
   * Port

   *
   */
  private int port = 1872;

  /**
   * Protocole 

   *
   */
  private IPProtocols ipProtocol = IPProtocols.TCP;

  /**
   * Connexion

   *
   */
  private AbstractIPCom ipComm = null;   // gestion des connexions IP

  /**
   * Connexion

   *
   */
  private Object sockOrDatagr = null;   // gestion des connexions IP

  /**
   * Gestion de nombre de connexion 

   *
   */
  private int nbConnect = 1;

  /**
   * Constructeur sans paramètre 

   *
   *
   */
  public TcpIp() {
  }

  /**
   * Constructeur {@inheritDoc }

   *
   * @param host Nom de l'hosts et port
   *
   *
   */
  public TcpIp(String host) {
    // A host that fails to parse is logged, and the instance keeps its defaults.
    this();
    try {
      setHost(host);

    } catch (Exception e) {
      Logger.getLogger("communication").log(Level.SEVERE, null, e);
    }
  }

  /**
   * Constructeur {@inheritDoc }

   *
   * @param socket Socket de connexion 
   *
   * @throws java.lang.Exception
   *
   */
  public TcpIp(DatagramSocket socket) throws Exception {
    this();
    setIpProtocol(IPProtocols.UDP);
    // The socket is reused by doConnect instead of opening a new connection. Only TCP and UDP use
    // it.
    sockOrDatagr = socket;
  }

  /**
   * Constructeur {@inheritDoc }

   *
   * @param socket Socket de connexion 
   *
   * @throws java.lang.Exception
   *
   */
  public TcpIp(Socket socket) throws Exception {
    this();
    setIpProtocol(IPProtocols.TCP);
    sockOrDatagr = socket;
  }

  /**
   * Host propriété
   *
   * @return nom de l'hote connecté
   *
   *
   */
  public String getHost() {
    return host;
  }

  /**
   * Host propriété
   *
   * @return la chaine de démarrage
   *
   *
   */
  public String getHostString() {
    return getCurrentConfig().toString();
  }

  /**
   * Host propriété
   *
   * @param host Chaine de définition "(ssl|mcast|udp|tcp://)ip_adresse(:port)"
   *
   * @throws java.lang.Exception
   *
   */
  public final void setHost(String host) throws Exception {
    checkState(false);
    host = host.trim();
    Pattern regex = Pattern.compile("((ssl|mcast|tcp|udp)://)?((([0-9]+\\.){3}[0-9]+)|([a-z0-9\\._-]+))(:([0-9]+))?", Pattern.CASE_INSENSITIVE);
    if (host.isEmpty()) {
      host = "127.0.0.1";
    }
    Matcher regexMatcher = regex.matcher(host);
    if (regexMatcher.matches()) {
      host = regexMatcher.group(3);
      // With no scheme, the protocol is reset to TCP, overriding any earlier setIpProtocol. An
      // unknown name also falls back to TCP.
      if (regexMatcher.group(2) != null) {
        try {
          setIpProtocol(IPProtocols.valueOf(regexMatcher.group(2).toUpperCase()));
        } catch (Exception e) {
          Logger.getLogger("communication").log(Level.SEVERE, "Protocole IP demandé inexistant : \"{0}\"", regexMatcher.group(2).toUpperCase());
          setIpProtocol(IPProtocols.TCP);
        }
      } else {
        setIpProtocol(IPProtocols.TCP);
      }
      // Without ":port" the current port is kept. Digits beyond the int range make parseInt throw
      // out of setHost.
      if (regexMatcher.group(8) != null) {
        setPort(Integer.parseInt(regexMatcher.group(8)));
      }
    }
    // A string that does not match is stored as given, with protocol and port unchanged.
    this.host = host;
  }

  /**
   * Port propriété
   *
   * @return numéro du port
   *
   *
   */
  public int getPort() {
    return port;
  }

  /**
   * Port propriété
   *
   * @param port Numéro du port
   *
   * @throws java.lang.Exception
   *
   */
  public void setPort(int port) throws Exception {
    checkState(false);
    this.port = port;
  }

  /**
   * IpProtocol propriété
   *
   * @return Protocole
   *
   *
   */
  public IPProtocols getIpProtocol() {
    return ipProtocol;
  }

  /**
   * IpProtocol propriété
   *
   * @param ipProtocol Protocol à définir
   *
   * @throws java.lang.Exception
   *
   */
  public void setIpProtocol(IPProtocols ipProtocol) throws Exception {
    checkState(false);
    this.ipProtocol = ipProtocol;
  }

  /**
   * Connexion propriété
   *
   * @return nombre de tentative de connexion
   *
   *
   */
  public int getNbConnect() {
    return nbConnect;
  }

  /**
   * Connexion propriété
   *
   * @param nbConnect Nombre de connexion
   *
   *
   */
  public void setNbConnect(int nbConnect) {
    // Values of zero or below are ignored, so at least one attempt is always made.
    if (nbConnect > 0) {
      this.nbConnect = nbConnect;
    }
  }

  /**
   * Indique si pluggable
   *
   * @return false, non débranchable par défaut
   * @see AbstractCommDevice
   *
   */
  @Override
  public boolean isPlugable() {
    return false;
  }

  /**
   * {@inheritDoc }
   *
   * @see AbstractCommDevice
   *
   */
  @Override
  public boolean isConnected() {
    if (ipComm != null) {
      return ipComm.isConnected();
    }
    return false;
  }

  /**
   * valeur de timeout {@inheritDoc }
   *
   * @param timeout Delay en ms
   *
   * @see AbstractCommDevice
   *
   */
  @Override
  public void setTimeout(int timeout) {
    super.setTimeout(timeout);
    if (ipComm != null) {
      ipComm.setTimeout(timeout);
    }
  }

  /**
   * Indique l'addresse du client
   *
   *
   * @return l'addresse IP de la connexion sur le client
   *
   */
  public InetAddress getClientAdr() {
    // Without a connection, the local host address is returned, or null if it cannot be resolved.
    if(ipComm!=null) return ipComm.getClientAdr();
    try {
      return InetAddress.getLocalHost();
    } catch (UnknownHostException ex) {
      Logger.getLogger("communication").log(Level.SEVERE, null, ex);
    }
    return null;
  }

  /**
   * Caractérise le device par le paramètre
   *
   * @param config la définition de la chaine de connexion IP.
   * @return true si la définition est appliquée
   */
  @Override
  public boolean setConfig(CommDeviceConfig config) {
    if (config != null) {
      if (config instanceof IPCommDeviceConfig) {
        if (!config.equals(this.getConfig())) {
          try {

            close();
            IPCommDeviceConfig ipconfig = (IPCommDeviceConfig) config;
            // setHost runs first because it may reset protocol and port from the string. The
            // explicit port and protocol set afterwards win.
            setHost(ipconfig.getHost());
            setPort(ipconfig.getPort());
            setIpProtocol(ipconfig.getIpProtocol());
          }
          catch (Exception e) {
            Logger.getLogger("communication").log(Level.SEVERE, null, e);
            return false;
          }
        }
      }
      else if (!config.getParam().isEmpty()) {
        final CmdLineParser parser = new CmdLineParser();
        final CmdLineParser.Option hostOpt = parser.addStringOption('h', "host");
        final CmdLineParser.Option portOpt = parser.addIntegerOption('p', "port");
        try {
          parser.parse(config.getParams());
          // The connection is closed only after parsing succeeds, so bad parameters leave it as it
          // was.
          close();
          setHost((String) parser.getOptionValue(hostOpt, getHost()));
          // An explicit port option overrides a port embedded in the host string.
          setPort((Integer) parser.getOptionValue(portOpt, getPort()));
        }
        catch (Exception e) {
          System.err.println(e.getMessage());
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Test d'égalité {@inheritDoc }
   *
   * @see AbstractCommDevice
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final TcpIp other = (TcpIp) obj;
    if ((this.host == null) ? (other.host != null) : !this.host.equals(other.host)) {
      return false;
    }
    return this.port == other.port && this.ipProtocol == other.ipProtocol;
  }

/**
 * Supporte plusieurs réponnes à une commande
 * @return vrai si true
 */
  @Override
  public boolean canMoreOneAnswer() {
    if(ipComm!=null) return ipComm.canMoreOneAnswer();
    return false;
  }

  /**
   * Code de hash
   *
   */
  @Override
  public int hashCode() {
    int hash = 9;
    // The protocol is left out of the hash. This stays consistent with equals because equal
    // objects share host and port.
    hash = 53 * hash + (this.host != null ? this.host.hashCode() : 0);
    hash = 53 * hash + this.port;
    return hash;
  }

  /**
   * Description de la connexion {@inheritDoc }
   *
   * @see AbstractCommDevice
   */
  @Override
  public String toString() {
    return "TcpIp " + getConfig();
  }

  /**
   * {@inheritDoc }
   *
   * @see AbstractCommDevice
   */
  @Override
  protected boolean doConnect() {
    int currConnect;
    try {
      ipComm = null;
      switch (getIpProtocol()) {
        case TCP:
          // A socket given to the constructor is wrapped. MCAST and SSL always open from host and
          // port.
          if (sockOrDatagr != null) {
            ipComm = new TCP((Socket) sockOrDatagr);
          }
          else {
            ipComm = new TCP(host, port);
          }
          break;
        case UDP:
          if (sockOrDatagr != null) {
            ipComm = new UDP((DatagramSocket) sockOrDatagr);
          }
          else {
            ipComm = new UDP(host, port);
          }
          break;
        case MCAST:
          ipComm = new UDPMulticast(host, port);
          break;
        case SSL:
          ipComm = new TCP(host, port, true);
          break;
        default:
          throw new UnsupportedOperationException("Protocol pas encore implementé");
      }
      if (ipComm != null) {
        // The timeout is applied before the first connect attempt.
        ipComm.setTimeout(getTimeout());
        currConnect = 0;
        // Makes up to getNbConnect() attempts, with 5 ms between them. For example, 3 gives three
        // attempts and two pauses.
        while (true) {
          if (currConnect >= getNbConnect()) {
            return false;
          }
          if (currConnect > 0) {
            Thread.sleep(5);
          }
          if (ipComm.connect()) {
            return true;
          }
          currConnect++;
        }
      }
    } catch (Exception e) {
      Logger.getLogger("communication").log(Level.SEVERE, null, e);
    }
    return false;
  }

  /**
   * {@inheritDoc }
   *
   * @see AbstractCommDevice
   */
  @Override
  protected void doClose(boolean alreadyInEvent) {
    if (ipComm != null) {
      ipComm.doClose(alreadyInEvent);
    }
    // Cleared so that isConnected() reports false after close.
    ipComm = null;
  }

  /**
   * {@inheritDoc }
   *
   * @see AbstractCommDevice
   */
  @Override
  protected boolean doSend(byte[] data) {
    if (ipComm != null) {
      return ipComm.doSend(data);
    }
    return false;
  }

  /**
   * {@inheritDoc }
   *
   * @see AbstractCommDevice
   */
  @Override
  protected int doRead(byte[] data) {
    int nbByteRead = 0;
    if (ipComm != null) {
      nbByteRead = ipComm.doRead(data);
    }
    return nbByteRead;
  }

  /**
   * {@inheritDoc }
   *
   * @see AbstractCommDevice
   */
  @Override
  protected void doAddDataEventListener(DeviceDataEventListener lsn) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * {@inheritDoc }
   *
   * @see AbstractCommDevice
   */
  @Override
  protected void doClearOutput() {
    // pas implementé
  }

  /**
   * Return la config courrante 
   *
   * @return config {@inheritDoc }
   */
  @Override
  protected CommDeviceConfig getCurrentConfig() {
    return new IPCommDeviceConfig(host, port, getIpProtocol(), getClientAdr());
  }

}
