package com.fenvodex.communication;

import com.fenvodex.communication.config.CommDeviceConfig;
import com.fenvodex.communication.config.USBCommDeviceConfig;
import com.sun.jna.Platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class permettant la gestion de périphériques USB. Le contrôleur utilisé
 * dépend de l'OS : HIDDeviceController sous Windows, LibUsbController sous
 * Linux.
 *
 * @see AbstractCommDevice
 */
public class Usb extends AbstractCommDevice {

  public static final int DEFAULT_TIMEOUT_READ = 50;

  public static final UsbController CTRL_USB;

  static {
    // Controllers are loaded by name so that only the running OS's class is loaded. On other
    // systems, or if loading fails, CTRL_USB stays null: enumProduct returns an empty list and
    // doConnect fails.
    UsbController controller = null;
    if (Platform.isWindows()) {
      try {
        Class cl = Class.forName("com.fenvodex.communication.win32HIDUSB.HIDDeviceController");
        controller = (UsbController) cl.newInstance();
      } catch (Exception ex) {
        Logger.getLogger("communication").log(Level.SEVERE, null, ex);
      }
    }
    if (Platform.isLinux()) {
      Logger.getLogger("communication").log(Level.FINEST, "linux USB");
      try {
        Class cl = Class.forName("com.fenvodex.communication.usbByLibUSB.LibUsbController");
        controller = (UsbController) cl.newInstance();
      }
      catch (Exception ex) {
        Logger.getLogger("communication").log(Level.SEVERE, null, ex);
      }
    }

    CTRL_USB = controller;
  }

  private UsbDevice device;


  private int idVendor;

  
  private int idProduct;

  
  private final ArrayList<ByteBuffer> buffer;

  /**
   * Constructeur
   *
   * @param device périphérique USB, ou null
   *

   *
   */
  public Usb(UsbDevice device) {
    super();
    /* pas de cache des trames */
    setUsedTrameCache(false);
    this.device = device;
    // Without a device, ids are 0. doConnect later looks the device up by these ids.
    if (this.device != null) {
      idProduct = this.device.getProductID();
      idVendor = this.device.getVendorID();
    } else {
      idProduct = 0;
      idVendor = 0;
    }
    buffer = new ArrayList<>();
  }

  /**
   * Constructeur
   *

   */
  public Usb() {
    this(null);
  }

  /**
   *
   * @return Numéro IdProduct
   */
  public int getIdProduct() {
    return idProduct;
  }

  /**
   *
   * @return Numéro IdVendor
   */
  public int getIdVendor() {
    return idVendor;
  }

  /**
   * Retourne le numéro de version
   *
   * @return Le numéro de version
   */
  public int getVersionNumber() {
    if (device != null) {
      return device.getVersionNumber();
    }
    return 0;
  }

  /**
   * Retourne le numéro de version hexadécimal
   *
   * @return le numéro de version hexadécimal
   */
  public String getHexVersionNumber() {
    if (device != null) {
      // The hex is not zero-padded. For example, version 272 gives "0x110".
      return "0x" + Integer.toHexString(getVersionNumber());
    }
    return "0x00";
  }

  /**
   * Description de la connexion {@inheritDoc }
   *
   * @see AbstractCommDevice
   */
  @Override
  public String toString() {
    if (device != null) {
      return super.toString() + "/" + device.toString();
    } else {
      return super.toString() + "/?";
    }
  }

  /**
   * Produit une liste de périphérique USB reconnu, parmi ceux connectés, ayant
   * le bon IdVendor
   *
   * @param idVendor
   *
   * @return Liste des périphériques USB identifiquement ceux connectés
   *
   */
  public static ArrayList<UsbDevice> enumProduct(int idVendor) {
    ArrayList<UsbDevice> result = new ArrayList<>();
    if (CTRL_USB != null) {
      result = CTRL_USB.findDevices(idVendor);
    }
   
    return result;
  }

  /**
   * Ajout un listener sur les déconnexions
   *
   * @param lsn Listener de déconnexions
   *
   */
  @Override
  public void addUnplugListener(ActionListener lsn) {
    // A listener added before a device exists is dropped.
    if (device != null) {
      device.addUnplugListener(lsn);
    }
  }

  /**
   * Test d'égalité
   *
   * @param obj
   *
   * @return Résultat de l'égalité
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
    final Usb other = (Usb) obj;
    // Devices must be the same object or equal (two nulls match). The ids are then compared.
    if (this.device != other.device && (this.device == null || !this.device.equals(other.device))) {
      return false;
    }
    if (this.idVendor != other.idVendor) {
      return false;
    }
    if (this.idProduct != other.idProduct) {
      return false;
    }
    return true;
  }

  /**
   * Hash code
   *
   */
  @Override
  public int hashCode() {
    int hash = 3;
    hash = 67 * hash + (this.device != null ? this.device.hashCode() : 0);
    hash = 67 * hash + this.idVendor;
    hash = 67 * hash + this.idProduct;
    return hash;
  }

  /**
   * Définit si la liaison doit notifier les données reçues
   *
   * @param notifyOnData
   *
   * @see AbstractCommDevice
   *
   */
  @Override
  public void setNotifyOnData(boolean notifyOnData) {
    super.setNotifyOnData(notifyOnData);
    Logger.getLogger("communication").log(Level.FINEST, "setNotifyOnData(" + (notifyOnData ? "true)" : "false)"));
    if (device != null) {
      device.setEnableAutoRead(notifyOnData);
    }
  }

  /**
   * Indique si le périphérique est déconnectable
   *
   * @return True, oui débranchable
   *
   * @see AbstractCommDevice
   *
   */
  @Override
  public boolean isPlugable() {
    return true;
  }

  /**
   * Délai de lecture automatique du périphérique
   *
   * @return le délai, -1 sans périphérique
   */
  public int getTimeToAutoData() {
    if (device != null) {
      return device.getTimeToAutoData();
    }
    return -1;
  }

  /**
   * Définit le délai de lecture automatique du périphérique
   *
   * @param timeToAutoData délai à définir
   */
  public void setTimeToAutoData(int timeToAutoData) {
    if (device != null) {
      device.setTimeToAutoData(timeToAutoData);
    }
  }

  /**
   * Connecte le périphérique sous le numéro d'id.
   *
   * @return Vrai si la liaison est correctement établie
   *
   * @see AbstractCommDevice
   */
  @Override
  protected boolean doConnect() {
    if (CTRL_USB != null) {
      if (device == null) {
        // The device is looked up lazily. The unplug listener that closes this instance is
        // registered only on a device found here, not on one given to the constructor.
        device = CTRL_USB.findDevice(idVendor, idProduct);
        if (device != null) {
          device.addUnplugListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
              Usb.this.close();
            }
          });
        }
      }
      if (device != null) {
        return device.connect();
      }
    }
    return false;
  }

  /**
   * Deconnecte le périephérique
   *
   */
  @Override
  protected void doClose(boolean alreadyInEvent) {
    if (device != null) {
      if (device.isPluggedIn()) {
        device.unplug();
        // A plug change is fired only if the device was still plugged in. The reference is dropped
        // so the next connect looks it up again.
        CTRL_USB.fireDevicePlugChange(device, false);
      }
      device = null;
    }
  }

  /**
   * Envoi d'un paquet pour la lecture des entrées-sorties du périphérique
   * Envoi dans la queue
   *
   * @param out Tableau d'octets
   *
   * @return Vrai si la donné est envoyé
   *
   * @see AbstractCommDevice
   *
   */
  @Override
  protected boolean doSend(byte[] out) {
    if (device != null) {
      // The device queue and local buffer are emptied first, so data read afterwards follows this
      // write.
      device.flushQueue();
      synchronized (buffer) {
        buffer.clear();
      }
      // Success means the device reports more than zero bytes written.
      return device.write(out) > 0;
    }
    return false;
  }

  /**
   *
   * Simule un buffer avec les entrés en provenance de données du périphérique
   *
   * @param data Tableaux d'octets lus
   *
   * @return nombre d'octets copiés
   *
   * @see AbstractCommDevice
   *
   */
  @Override
  protected int doRead(byte[] data) {
    if (device != null) {
      byte[] tmpBuffer = device.read(DEFAULT_TIMEOUT_READ);
      logBytes("Usb.doRead tmpBuffer ", tmpBuffer);
      // Bytes beyond data.length are dropped. For example, 64 bytes received into an 8-byte array
      // copies 8 and loses 56.
      int retBytes = Math.min(data.length, tmpBuffer.length);
      System.arraycopy(tmpBuffer, 0, data, 0, retBytes);
      logBytes("Usb.doRead ", data);
      return retBytes;
    }
    return 0;
  }

  /**
   * Ajoute un listener de données au périphérique
   *
   * @param lsn {@inheritDoc }
   *
   * @see AbstractCommDevice
   */
  @Override
  protected void doAddDataEventListener(DeviceDataEventListener lsn) {
    if (device != null) {
      device.addDataEventListener(lsn);
    }
  }

  /**
   * Vide le tableau des données reçues (buffer sortie)
   *
   *
   *
   * @see AbstractCommDevice
   */
  @Override
  protected void doClearOutput() {
    if (device != null) {
      device.flushQueue();
    }
  }

  /**
   * {@inheritDoc }
   *
   * @return la config USB courante
   *
   * @see AbstractCommDevice
   */
  @Override
  protected CommDeviceConfig getCurrentConfig() {
    return new USBCommDeviceConfig(idVendor, idProduct);
  }

  /**
   * Lit des données selon un nombre de caractères connus.
   *
   * @param nbAwaitedBytes Nombre de caractères souhaités {@inheritDoc }
   * @param lsn Listener de vérificateur {@inheritDoc }
   * @return Tableau d'octets lus
   * @throws Exception si erreur de lecture
   */
  @Override
  public byte[] read(int nbAwaitedBytes, CheckLengthExpectedListener lsn) throws Exception {
    // If the inherited read throws, afterRead() is skipped.
    byte[] result = super.read(nbAwaitedBytes, lsn);
    if (device != null) {
      device.afterRead();
    }
    return result;
  }

}
