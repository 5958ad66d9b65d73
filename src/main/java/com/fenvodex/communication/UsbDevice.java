package com.fenvodex.communication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class UsbDevice {

    /**
     * The state is written by startAutoReceiveData and by AutoReadTask, and is read by
     * waitEndReadAuto.
     */
    private enum StateAutoRead {

        AR_END                              //La lecture auto c'est finie ...
        , AR_END_PENDING                    //L'attente de la fin de la lecture ...
        , AR_START_PENDING                  //Demande de démarrage de la lecture
        , AR_STARTED                        //La lecture auto est en cours.
    }

    protected abstract boolean doConnect();

    protected abstract boolean doClose();

    protected abstract boolean doFlushQueue();

    protected abstract int doWrite(byte[] bytes);

    protected abstract byte[] doRead(int timeout);

    private volatile boolean enableAutoRead;

    public abstract String getProductName();

    public abstract String getVendorName();

    public abstract int getDeviceID();

    public abstract int getBusNumber();

    public abstract int getVendorID();

    public abstract int getProductID();

    public abstract int getVersionNumber();

    private volatile boolean pluggedIn;
    private volatile boolean inWrite;
    private volatile boolean connected;

    private UsbController controller;
    private ArrayList<ActionListener> unplugListeners;
    private List<DeviceDataEventListener> dataListeners;
    private volatile StateAutoRead readAutoState = StateAutoRead.AR_END;

    //Temps d'attente entre chaque lecture de données.
    private int timeToAutoData;

    /**
     * Thread de la lecture automatique qui récupère les données de l'appareil
     */
    private Thread autoReadThread;

    /**
     * close() calls doClose() from this constructor, before subclass field initializers have run,
     * so a subclass doClose must not depend on its own fields.
     */
    public UsbDevice(UsbController pController) throws Exception {
        controller = pController;
        unplugListeners = new ArrayList<>();
        dataListeners = new CopyOnWriteArrayList<>();
        pluggedIn = true;
        inWrite = false;
        enableAutoRead = false;
        connected = false;

        timeToAutoData = 500;
        close();
    }

    public void close() {
        doClose();
        connected = false;
    }

    public boolean isPluggedIn() {
        return pluggedIn;
    }

    public void setPluggedIn(boolean pluggedIn) {
        this.pluggedIn = pluggedIn;
    }

    public void addUnplugListener(ActionListener al) {
        unplugListeners.add(al);
    }

    public UsbController getController() {
        return controller;
    }

    /**
     * Si le device est connecté, ne fait rien et retourne vrai. Si le device
     * n'est pas connecté, essai la connection et retourne vrai si a réussi.
     *
     * @return Vrai si le device est connecté et disponible.
     */
    public boolean connect() {

        // Only a plugged, unconnected device tries doConnect. Auto-read is started even when the
        // attempt fails; the read loop then exits at once because isConnected() is false.
        if (isPluggedIn() && !isConnected()) { //le device est branché mais pas connecté.
            synchronized (this) {// SECURISATION de la connection : 
                //UNE SEULE CONNECTION à LA FOIS.
                connected = doConnect();//TENTE la connection.
            }

            //si la reception des données est activé, on la démarre.
            if (isEnableAutoRead()) {
                startAutoReceiveData();
            }
        }

        return connected;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * On a ajouter la fonctionnalité lecture automatique des données sur l'objet
     * Les données lus dans une lecture seront donc passer sous la forme d'un
     * événement aux listener.On a pas plus d'intelligence
     * .SI on veut arrêter le traitement automatique, on appelle cette méthode en
     * passant false. Si on veut la relancer, on passe à true.
     *
     * @param pEnableAutoRead Vrai pour démarrer la lecture auto, faux pour l'arrêter.
     */
    public void setEnableAutoRead(boolean pEnableAutoRead) {
        Logger.getLogger("communication").log(Level.INFO, "setEnableAutoRead : " + pEnableAutoRead + " != " + isEnableAutoRead());

        // Asking for the current state does nothing. Disabling clears the flag and waits for the
        // read thread to stop.
        if (pEnableAutoRead != isEnableAutoRead()) {

            //Changement;
            if (pEnableAutoRead) {
                startAutoReceiveData();
            } else {
                stopAutoReceiveData();
            }
        }

    }

    /**
     * Indique si la réception automatique des données est active.
     *
     * @return Les données en automatique ou non.
     */
    public boolean isEnableAutoRead() {
        return enableAutoRead;
    }

    /**
     * Démarre la réception des données en automatique un thread AutoReadThread
     */
    private void startAutoReceiveData() {

        /**
         * Arme le flag pour que la tache sache qu'il doit tourner
         */
        enableAutoRead = true;

        /**
         * Si déja vivant, on ne redémarre pas.
         */
        if (autoReadThread == null || !autoReadThread.isAlive()) {
            autoReadThread = new Thread(new AutoReadTask(this), "USB Auto Read Data");
            readAutoState = StateAutoRead.AR_START_PENDING;
            autoReadThread.start();
        }
    }

    /**
     * Stop la réception automatique des données de l'appareil.
     */
    private void stopAutoReceiveData() {
        enableAutoRead = false;
        waitEndReadAuto();
    }

    /**
     * Déclenche l'événement pour les écouteurs des données reçus.
     *
     * @param data Les données reçues.
     */
    private void fireReceiveData(byte[] data) {
        for (DeviceDataEventListener arl : dataListeners) {
            arl.dataEvent(data);
        }
    }

    /**
     * Ajoute un écouteur sur appareil. Celui-ci sera notifié de la présence de
     * nouvelles données de l'appareil.
     *
     * @param adapater L'écouteur à ajouter.
     */
    public void addDataEventListener(DeviceDataEventListener adapater) {
        dataListeners.add(adapater);
    }

    /**
     * Enlève l'écouteur de l'appareil qui recevra les nouvelles données de l'appareil.
     * @param adapater L'écouteur à enlever.
     */
    public void removeDataEventListener(DeviceDataEventListener adapater) {
        dataListeners.remove(adapater);
    }

    /**
     * NUL bytes are dropped and the rest are packed to the front; the zeroed tail is removed by
     * trim(). For example, {'A',0,'B'} becomes "AB\0", then "AB".
     */
    protected String convertToString(byte[] input) {
        byte[] data = new byte[input.length];
        ByteBuffer buffer = ByteBuffer.wrap(data);

        for (int i = 0; i < input.length; i++) {
            if (input[i] != '\0') {
                buffer.put(input[i]);
            }
        }

        String r;

        try {
            // ISO-8859-1 maps each byte to one char and is a standard charset on every JVM.
            r = new String(data, "ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            r = new String(data);
        }

        return r.trim();
    }

    /**
     * Ecriture sur le device. Exceptions gérées.
     *
     * @param pBytes Les octets à écrire.
     * @return 0 si rien n'a été écrit sinon le nombre de bytes écrits.
     */
    public int write(byte[] pBytes) {
        // Returns 0 when the device cannot connect. The finally block clears the write flag and
        // restarts auto-read even if doWrite throws.
        int i = 0;

        if (connect()) {
            //Mise à jour du flag écriture d'abord.
            setInWrite(true);
            try {
                i = doWrite(pBytes);
            } finally {
                setInWrite(false);
            }
        }

        return i;
    }

    /**
     * Retourne un buffer de données lues du device. Si rien n'a été lu, tableau
     * à 0 entrées. Exceptions gérées.
     *
     * @param timeout le délai d'attente maximum (ms).
     *
     * @return Un buffer de données ou vide
     */
    public byte[] read(int timeout) {
        if (connect()) {
            // Reads share the monitor of this object with doConnect in connect(), so a read never
            // overlaps a connection attempt.
            synchronized (this) {
                return doRead(timeout);
            }
        }

        return new byte[0];
    }

    /**
     * Read synchrone avec un délai de 50 ms.
     *
     * @return Un buffer de données ou vide
     */
    public byte[] read() {
        return read(50);
    }

    /**
     * Read asynchrone avec un délai de 500 ms, le délai demandé est ignoré.
     *
     * @return Un buffer de données ou vide
     */
    public byte[] asynchRead(int timeout) {
        // The timeout argument is ignored; the wait is always 500 ms.
        return read(500);
    }

    /**
     * Annule la peration asynchrones d'attente de données. La méthode s'exécute
     * dans le thread principal et fait que l'attente dans le thread de lecture
     * auto va s'arrêter.
     */
    protected void cancelAsynchRead() {

    }

    /**
     * Ne fait rien par défaut ; à redéfinir si besoin.
     */
    public void afterRead() {
    }

    public int getTimeToAutoData() {
        return timeToAutoData;
    }

    /**
     * Temps d'attente entre chaque trie de présence de données en attente.
     * Sans effet : la valeur n'est pas modifiée.
     */
    public void setTimeToAutoData(int timeToAutoData) {
    }

    /**
     * Unplugged devices are never equal, not even to themselves. So a device must leave devList
     * while still plugged, because ArrayList.remove and contains match through equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UsbDevice other = (UsbDevice) obj;

        //Les deux appareils doivent être branchés, avec le même deviceID
        //et le même BusNumber.
        if (!isPluggedIn() || !other.isPluggedIn()) {
            return false;
        } else {
            if (getDeviceID() != other.getDeviceID() || getBusNumber() != other.getBusNumber()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 59 * hash + this.getDeviceID();
        hash = 59 * hash + this.getBusNumber();
        hash = 59 * hash + (this.getVendorName() != null ? this.getVendorName().hashCode() : 0);
        hash = 59 * hash + (this.getProductName() != null ? this.getProductName().hashCode() : 0);
        return hash;
    }

    public boolean flushQueue() {
        if (connect()) {
            return doFlushQueue();
        }
        return false;
    }

    public boolean isProductOf(int vendorID, int productID) {
        return this.getVendorID() == vendorID && this.getProductID() == productID;
    }

    public boolean isProductOf(int vendorID) {
        return this.getVendorID() == vendorID;
    }

    /**
     * Affichage spécifique pour appareil connecté à un port série USB.
     *
     * @return L'identifiant USB sous la forme USB\Vid_xxxx&Pid_xxxx&Rev_xxxx.
     */
    @Override
    public String toString() {
        String s, s2;
        // Ids are padded to 4 hex digits. Vendor 0x12, product 0x3a4 and version 0x1 give
        // USB\Vid_0012&Pid_03a4&Rev_0001.
        s = Integer.toHexString(this.getProductID());

        while (s.length() < 4) {
            s = "0" + s;
        }

        s2 = Integer.toHexString(this.getVersionNumber());

        while (s2.length() < 4) {
            s2 = "0" + s2;
        }

        return "USB\\Vid_" + String.format("%04x", this.getVendorID()) + "&Pid_" + s + "&Rev_" + s2;
    }

    protected synchronized boolean isInWrite() {
        return inWrite;
    }

    /**
     * The flag is set before waiting, so the auto-read loop starts no new read during the write.
     * Auto-read restarts only when the write ends and auto-read is still enabled.
     */
    protected void setInWrite(boolean inWrite) {
        this.inWrite = inWrite;
        //Dès qu'on commence une écriture, il faut stopper la lecture auto si elle a été lancée.
        waitEndReadAuto();
        //Elle reprend à la fin de l'écriture.
        if (!inWrite && isEnableAutoRead()) {
            startAutoReceiveData();
        }
    }

    /**
     * Déconnecte l'appareil s'il est branché : le retire du contrôleur, le
     * ferme, arrête la lecture auto et prévient les écouteurs de débranchement.
     */
    public void unplug() {
        // The pluggedIn guard makes repeat calls do nothing, so unplug listeners fire at most
        // once. removePluggedDevice must run before setPluggedIn(false), or equals fails and the
        // device stays listed.
        if (pluggedIn) {

            Logger.getLogger("communication").log(Level.FINEST, "UNPLUG : " + this);
            controller.removePluggedDevice(this);
            this.close();
            this.setPluggedIn(false);
            stopAutoReceiveData();
            //Déclenche tous les listener de déplug.
            for (ActionListener al : unplugListeners) {
                al.actionPerformed(new ActionEvent(this, 0, "unplug"));
            }
        }
    }

    /**
     * Interrompt la lecture auto en cours et attend la fin de son thread.
     */
    private void waitEndReadAuto() {
        // The interrupt and cancelAsynchRead end the pending wait. The caller then polls every 5
        // ms until the thread exits, and returns early if it is interrupted itself.
        if (readAutoState == StateAutoRead.AR_STARTED && autoReadThread != null) {

            this.cancelAsynchRead();
            autoReadThread.interrupt();

            while (autoReadThread.isAlive()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    private class AutoReadTask implements Runnable {

        private final UsbDevice usbmodule;

        public AutoReadTask(UsbDevice pUsbModule) {
            usbmodule = pUsbModule;
        }

        @Override
        public void run() {
            usbmodule.readAutoState = StateAutoRead.AR_STARTED;

            Logger.getLogger("communication").log(Level.INFO, "START : ----------------------------------------------------------------------");

            try {
                // Every condition is checked on each pass, and any one becoming false ends the
                // thread.
                while (usbmodule.enableAutoRead && usbmodule.isPluggedIn()
                        && !usbmodule.getController().isTerminated() && usbmodule.isConnected()
                        && !Thread.currentThread().isInterrupted()) {
                    //Lecture possible
                    if (!usbmodule.isInWrite()) {
                        Logger.getLogger("communication").log(Level.INFO, "Start asynRead");

                        //Lecture asynchrone des données.
                        byte[] data = usbmodule.asynchRead(500);
                        //S'il a lu des données ...  
                        if (data.length > 0) {
                            usbmodule.fireReceiveData(data);
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Logger.getLogger("communication").log(Level.INFO, null, ex);
            } finally {
                usbmodule.readAutoState = StateAutoRead.AR_END;
                Logger.getLogger("communication").log(Level.INFO, "END : ----------------------------------------------------------------------");
            }
        }

    }
}
