package com.fenvodex.communication;

import com.fenvodex.communication.config.CommDeviceConfig;
import com.fenvodex.communication.config.SerialCommDeviceConfig;
import com.fenvodex.communication.tools.CmdLineParser;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class de gestion d'un port série
 *
 * @see AbstractCommDevice
 */
public class Serial extends AbstractCommDevice {

  /**
   * Vitesses disponibles du port série
   *
   */
  private final int[] speedsAviable = {115200, 57600, 38400, 19200, 9600};

  /**
   * Nom du port série
   *
   */
  private String port = "COM1";

  /**
   * Vitesse du port série
   *
   */
  private int speed = 115200;

  /**
   * Nombres de bits
   *
   */
  private int dataBits = 8;

  /**
   * Nombres de bits de stop
   *
   */
  private int bitStop = 1;

  /**
   * Parité
   *
   */
  private int parity = 0;

  /**
   * Objet propriétaire de la gestion du port série
   *
   */
  private RXTXPort serialPort;

  /**
   * Flux de donnée émit
   *
   */
  private OutputStream out;

  /**
   * Flux de donnée reçu
   *
   */
  private InputStream in;

  /**
   * Constructeur (Port : COM1 Vitesse : 115200 )
   *
   *
   */
  public Serial() {
  }

  /**
   * Constructeur (Vitesse : 115200 )
   *
   *
   * @param port Nom du port série
   *
   *
   */
  public Serial(String port) {
    this.port = port;
  }

  /**
   * Retourne une liste de définition pour sujet aux CommDevice, ici caractérisation d'un port COM.
   *
   * @return une liste de CommDeviceConfig
   */
  @Override
  public List<CommDeviceConfig> getAviableConfigs() {
    // The current speed is listed first and then skipped in the loop, so it never appears twice.
    // For example, at 9600 the result is 9600, 115200, 57600, 38400, 19200.
    List<CommDeviceConfig> list = new ArrayList<>();
    list.add(new SerialCommDeviceConfig(getSpeed()));
    for (int i : speedsAviable) {
      if (i != getSpeed()) {
        list.add(new SerialCommDeviceConfig(i));
      }
    }
    return list;
  }

  /**
   * Caractérise le device par le paramètre
   *
   * @param config la définition du port COM.
   * @return true si la définition est appliqué
   */
  @Override
  public boolean setConfig(CommDeviceConfig config) {
    if (config != null) {
      if (config instanceof SerialCommDeviceConfig) {
        // An equal config changes nothing and leaves an open port untouched. Any other config
        // closes the port before the setters, each of which calls checkState(false).
        if (!config.equals(this.getConfig())) {
          close();
          try {
            SerialCommDeviceConfig serialConfig = (SerialCommDeviceConfig) config;
            setSpeed(serialConfig.getSpeed());
            // An empty port name in the config keeps the current port.
            if (!serialConfig.getPort().isEmpty()) {
              setPort(serialConfig.getPort());
            }
            setBitStop(serialConfig.getBitStop());
            setDataBits(serialConfig.getDataBits());
            setParity(serialConfig.getParity());
          }
          catch (Exception e) {
            Logger.getLogger("communication").log(Level.SEVERE, null, e);
            return false;
          }
        }
      }
      else if (!config.getParam().isEmpty()) {
        final CmdLineParser parser = new CmdLineParser();
        final CmdLineParser.Option speedOpt = parser.addIntegerOption('s', "speed");
        final CmdLineParser.Option portOpt = parser.addStringOption('p', "port");
        final CmdLineParser.Option bitStopOpt = parser.addIntegerOption('s', "bitStop");
        final CmdLineParser.Option dataBitsOpt = parser.addIntegerOption('s', "dataBits");
        final CmdLineParser.Option parityOpt = parser.addIntegerOption('s', "parity");
        try {
          parser.parse(config.getParams());
          // Options missing from the parameters default to the current values, so only the given
          // ones change.
          setSpeed((Integer) parser.getOptionValue(speedOpt, getSpeed()));
          setPort((String) parser.getOptionValue(portOpt, getPort()));
          setBitStop((Integer) parser.getOptionValue(bitStopOpt, getBitStop()));
          setDataBits((Integer) parser.getOptionValue(dataBitsOpt, getDataBits()));
          setParity((Integer) parser.getOptionValue(parityOpt, getParity()));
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
   * Ouvre le port série et enregistre l'écouteur d'évènements
   *
   * @see AbstractCommDevice
   * @return vrai si la connexion s'est réalisé correctement
   */
  @Override
  protected boolean doConnect() {
    try {
      Logger.getLogger("communication").info("this.port=" + port);
      CommPortIdentifier commPort = CommPortIdentifier.getPortIdentifier(port);
      // A port owned by another holder is refused before open() is tried.
      if (commPort.isCurrentlyOwned()) {
        Logger.getLogger("communication").info("Error: Port is currently in use");
        return false;
      }
      // Waits up to 2000 ms for the port to be released before throwing PortInUseException.
      final CommPort openedPort = commPort.open(this.getClass().getName(), 2000);
      if (openedPort instanceof SerialPort) {
        serialPort = (RXTXPort) openedPort;
        serialPort.notifyOnCarrierDetect(true);
        // Reads block for at most 1 ms.
        serialPort.enableReceiveTimeout(1);
        out = serialPort.getOutputStream();
        in = serialPort.getInputStream();
        serialPort.setSerialPortParams(speed, dataBits, bitStop, parity);
        serialPort.addEventListener(new SerialPortEventListener() {

          @Override
          public void serialEvent(SerialPortEvent spe) {
            // Events arriving while a read method runs are dropped, so this listener never takes
            // bytes a caller is waiting for.
            if (!isInReadMethod()) {
              // Unplug listeners are notified before the port is closed.
              if (spe.getEventType() == SerialPortEvent.CD) {
                try {
                  Logger.getLogger(Serial.class.getName()).info("Réception d'un signal de déconnexion du port série");
                  fireUnplugEventListener();
                  close();
                } catch (Exception e1) {
                  Logger.getLogger("communication").log(Level.SEVERE, null, e1);
                }
              }
              if (spe.getEventType() == SerialPortEvent.DATA_AVAILABLE && isNotifyOnData()) {
                try {

                  byte[] data = read(300);
                  fireDataEventListener(data);
                } catch (Exception e1) {
                  Logger.getLogger("communication").log(Level.SEVERE, null, e1);
                }
              }
            }
          }
        });
        return true;
      }
      else {
        openedPort.close();
        Logger.getLogger("communication").info("Error: Only serial ports are handled by this example.");
        return false;
      }
    }
    catch (PortInUseException e) {
      // A busy port is logged only at FINEST and reported as a failed connection.
      Logger.getLogger("communication").log(Level.FINEST, "Port {0} déjà utilisé par une autre application", getPort());
      return false;
    }
    catch (Exception e) {
      Logger.getLogger("communication").log(Level.SEVERE, null, e);
      // le port ouvert est libéré (sans effet sur un port déjà fermé)
      if (serialPort != null) {
        serialPort.close();
      }
      return false;
    }
  }

  /**
   * Libère le port en fermant tous les flux et en déconnectant le port
   *
   */
  @Override
  protected void doClose(boolean alreadyInEvent) {
    try {
      out.close();
    } catch (IOException ex) {
      Logger.getLogger("communication").log(Level.SEVERE, null, ex);
    }
    try {
      in.close();
    } catch (IOException ex) {
      Logger.getLogger("communication").log(Level.SEVERE, null, ex);
    }
    if (serialPort != null) {
      // The listener is removed before close so no event is delivered during the close.
      serialPort.removeEventListener();
      try {
        serialPort.close();
      }
      catch (NoSuchMethodError e) {
        // méthode absente de certaines versions de la librairie
        Logger.getLogger("communication").log(Level.SEVERE, null, e);
      }
    }
  }

  /**
   *
   * Envoi un tableau d'octets sur le port série
   *
   * @param data Tableau d'octets à envoyer
   *
   * @return true si l'octet à été envoyé
   *
   * @see AbstractCommDevice
   *
   */
  @Override
  protected boolean doSend(byte[] data) {
    try {
      out.write(data);
      // When in error, the data is written but not flushed, and the send reports failure.
      if (isInError()) {
        return false;
      }
      out.flush();
      logBytes("Serial.doSend (" + data.length + "): ", data);
      return true;
    } catch (Exception e) {
      Logger.getLogger("communication").log(Level.SEVERE, null, e);
      return false;
    }
  }

  /**
   *
   * Lis sur le port série
   *
   * @return Nombre d'octets lus
   *
   * @param data Tableau recevant les octets lus
   *
   * @see AbstractCommDevice
   *
   */
  @Override
  protected int doRead(byte[] data) {
    int available = 0;
    try {
      // Returns 0 at once when nothing is waiting. The 5 ms pause lets more of the frame arrive,
      // so one read gets more of it.
      if (in.available() != 0) {

        Thread.sleep(5);
        available = in.read(data);
        logBytes("Serial.doRead (" + available + "): ", data);
      }
    } catch (Exception e) {
      Logger.getLogger("communication").log(Level.SEVERE, null, e);
    }
    return available;
  }

  /**
   * BitStop propriété
   *
   * @return bitStop
   *
   *
   */
  public int getBitStop() {
    return bitStop;
  }

  /**
   * BitStop propriété
   *
   * @param bitStop bitStop à définir
   *
   * @throws java.lang.Exception
   *
   */
  public void setBitStop(int bitStop) throws Exception {
    checkState(false);
    this.bitStop = bitStop;
  }

  /**
   * DataBits propriété
   *
   * @return dataBits
   *
   *
   */
  public int getDataBits() {
    return dataBits;
  }

  /**
   * DataBits propriété
   *
   * @param dataBits dataBits à définir
   *
   * @throws java.lang.Exception
   *
   */
  public void setDataBits(int dataBits) throws Exception {
    checkState(false);
    this.dataBits = dataBits;
  }

  /**
   * Parity propriété
   *
   * @return parity
   *
   *
   */
  public int getParity() {
    return parity;
  }

  /**
   * Parity propriété
   *
   * @param parity parity à définir
   *
   * @throws java.lang.Exception
   *
   */
  public void setParity(int parity) throws Exception {
    checkState(false);
    this.parity = parity;
  }

  /**
   * Port propriété
   *
   * @return nom du port
   *
   *
   */
  public String getPort() {
    return port;
  }

  /**
   * Port propriété
   *
   * @param port port à définir
   *
   * @throws java.lang.Exception
   *
   */
  public void setPort(String port) throws Exception {
    checkState(false);
    this.port = port;
  }

  /**
   * Speed propriété
   *
   * @return Vitesse
   *
   *
   */
  public int getSpeed() {
    return speed;
  }

  /**
   * Speed propriété
   *
   * @param speed vitesse à définir
   *
   * @throws Exception
   */
  public void setSpeed(int speed) throws Exception {
    checkState(false);
    this.speed = speed;
  }

  /**
   * Enumère les ports série avaibles
   *
   * @return tableau des ports série reconnues
   *
   */
  public static String[] enumPort() {
    List<String> aviablePort = new ArrayList<>();
    try {
      Enumeration portList = CommPortIdentifier.getPortIdentifiers();
      while (portList.hasMoreElements()) {
        CommPortIdentifier commPort = (CommPortIdentifier) portList.nextElement();
        // Only RS485 and plain serial ports are kept. Other port types are skipped.
        if (commPort.getPortType() == CommPortIdentifier.PORT_RS485
            || commPort.getPortType() == CommPortIdentifier.PORT_SERIAL) {
          aviablePort.add(commPort.getName());
        }
      }
    } catch (LinkageError e) {
      Logger.getLogger("communication").log(Level.FINEST, "RS232 désactivé");
    }
    String[] returnedPorts = new String[aviablePort.size()];
    for (int i = 0; i < aviablePort.size(); i++) {
      returnedPorts[i] = aviablePort.get(i);
    }
    return returnedPorts;
  }

  /**
   * Définit si un évènnement doit être provoqué lors de la réception de données
   *
   * @param notifyOnData
   *
   * @see AbstractCommDevice
   *
   */
  @Override
  public void setNotifyOnData(boolean notifyOnData) {
    super.setNotifyOnData(notifyOnData);
    try {
      // The flag is always stored in the superclass, but the port is only told while it is open.
      if (serialPort != null) {
        serialPort.notifyOnDataAvailable(notifyOnData);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Produit la chaine représentative de l'objet
   *
   * @see AbstractCommDevice
   *
   * @return Nom du port série encours
   *
   */
  @Override
  public String toString() {
    return super.toString() + "  " + getPort();
  }

  /**
   * Indique si le port série peut être débranché
   *
   * @return False, non débranchable par défaut
   *
   * @see AbstractCommDevice
   *
   */
  @Override
  public boolean isPlugable() {
    return false;
  }

  /**
   * Test si equal {@inheritDoc }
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
    final Serial other = (Serial) obj;
    // Equality and hash use only the port name. Two devices on the same port with different speeds
    // are equal.
    if ((this.port == null) ? (other.port != null) : !this.port.equals(other.port)) {
      return false;
    }
    return true;
  }

  /**
   * Hash code
   *
   * @return int
   */
  @Override
  public int hashCode() {
    int hash = 7;
    hash = 53 * hash + (this.port != null ? this.port.hashCode() : 0);
    return hash;
  }

  /**
   * Non supporté {@inheritDoc }
   *
   * @param lsn
   */
  @Override
  protected void doAddDataEventListener(DeviceDataEventListener lsn) {
    // pas d'implementation car géré par la méthode evenement serie
  }

  /**
   * Non Supporté {@inheritDoc }
   */
  @Override
  protected void doClearOutput() {
    // pas d'implementation
  }

  @Override
  public CommDeviceConfig getCurrentConfig() {
    return new SerialCommDeviceConfig(getSpeed(), getPort(), getDataBits(), getBitStop(), getParity());
  }

}
