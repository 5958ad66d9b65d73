/*
 * Base for a byte-oriented communication channel: subclasses supply the connect, close, send and
 * read hooks and the current config, while this class holds the connected flag, the listener lists
 * and a read loop that assembles one frame. connect and close wrap the hooks, set the flag and
 * notify ListenerCommEvent listeners, synchronously on connect and on a new thread on close. read
 * polls the queued leftover bytes or doRead until a frame whose length comes from a
 * CheckLengthExpectedListener is complete or the timeout elapses. Bytes past that frame are queued
 * for the next read. send and read throw unless connect has succeeded first.
 */
package com.fenvodex.communication;

import com.fenvodex.communication.config.CommDeviceConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

/**
 * Cette classe abstraite permet de gérer un périphérique pour un type
 * d'échange donné.
 * Il y a une abstraction à 2 niveaux :
 *   - Les méthodes send()/read() qui prennent 1 tableau de bytes en paramètres et retourne les
 * données reçues en bytes
 *   - Les événements xxxxxListener
 */

public abstract class AbstractCommDevice {

    /**
     * Nombre de tentative de chaque échange
     */
    public static final int MAX_RETRY_COUNT = 3;

    /**
     * Tempo entre chaque retry
     */
    public static final int SLEEP_BETWEEN_RETRY = 3;

    /**
     * In milliseconds, since read divides elapsed System.nanoTime by 1,000,000 before comparing it
     * with the timeout; used at construction and by clearTimeouts.
     */
    public static final int DEFAULT_TIMEOUT = 25;

    /**
     * Set only from the result of doConnect in connect and cleared in close; volatile so that
     * reads on other threads see the change.
     */
    private volatile boolean connected = false;

    /**
     * Etat indiquant si on est a l'état read du device
     */
    private volatile boolean inReadMethod = false;

    /**
     * Gates fireDataEventListener; it starts false, so data listeners receive nothing until
     * setNotifyOnData(true) is called.
     */
    private volatile boolean notifyOnData = false;

    /**
     * Bytes received past the end of the previous frame; read consumes them before calling doRead.
     * It is never null, and connect and clearQueue reset it to an empty array.
     */
    private byte[] queuedBuffer;

    /**
     * When false, read drops the bytes that follow a complete frame instead of queuing them.
     */
    private boolean usedTrameCache = true;

    /**
     * Created lazily by getDefaultChecklength when still null.
     */
    private CheckLengthExpectedListener defaultChecklength;

    private EventListenerList eventComm;

    private ArrayList<DeviceDataEventListener> dataListeners;

    private ArrayList<ActionListener> unplugListeners;

    private int timeout;

    /**
     * Only stored and returned by this class; read and send do not consult it.
     */
    private volatile boolean inError = false;

    public AbstractCommDevice() {
        queuedBuffer = new byte[0];
        this.timeout = DEFAULT_TIMEOUT;
        eventComm = new EventListenerList();
        dataListeners = new ArrayList<DeviceDataEventListener>();
        unplugListeners = new ArrayList<ActionListener>();
    }

    /**
     * Permet de renseigner un objet qui implemente ListenerCommEvent qui
     * sera notifié des connexions et fermetures
     *
     * @param listenerCommEvent
     */
    public void addListener(ListenerCommEvent listenerCommEvent) {
        // EventListenerList accepts the same listener twice, so this equals-based check keeps a
        // listener from being notified twice per event.
        if (!Arrays.asList(eventComm.getListeners(ListenerCommEvent.class)).contains(listenerCommEvent)) {
            eventComm.add(ListenerCommEvent.class, listenerCommEvent);
        }
    }

    public void removeListener(ListenerCommEvent listenerCommEvent) {
        eventComm.remove(ListenerCommEvent.class, listenerCommEvent);
    }

    public boolean isInReadMethod() {
        return inReadMethod;
    }

    /**
     * When already connected, doConnect is not called again and no listener fires; the current
     * state is returned. Connect listeners fire even when doConnect returns false.
     */
    public boolean connect() {
        if (!isConnected()) {
            // Leftovers from an earlier session are dropped so that the first read does not start
            // with stale bytes.
            clearQueue();
            connected = doConnect();
            fireConnectListeners();
        }

        Logger.getLogger("communication").log(Level.FINEST, "Connected : {0}", isConnected() ? "true" : "false");

        return isConnected();
    }

    public void clearQueue() {
        queuedBuffer = new byte[0];
    }

    /**
     * Ferme la connection. Permet d'indiquer qu'on ne se sert plus de ce canal
     * de communication.
     */
    public void close(boolean force) {
        // force lets doClose run even when the flag already says disconnected.
        if (isConnected() || force) {
            try {
                // The finally block clears the flag even if doClose throws, but the exception then
                // propagates and the close listeners are not fired.
                doClose(force);
            } finally {
                connected = false;
            }
            fireCloseListeners();
        }
    }

    public void close() {
        close(false);
    }

    public void addDataEventListener(DeviceDataEventListener e) {
        // The listener is also handed to the subclass hook; removeDataEventListener calls no
        // matching hook.
        dataListeners.add(e);
        doAddDataEventListener(e);
    }

    public void removeDataEventListener(DeviceDataEventListener e) {
        dataListeners.remove(e);
    }

    public void fireDataEventListener(byte[] data) {
        if (isNotifyOnData()) {
            for (DeviceDataEventListener l : dataListeners) {
                l.dataEvent(data);
            }
        }
    }

    public int getCountDataListeners() {
        return dataListeners.size();
    }

    public void setNotifyOnData(boolean notifyOnData) {
        this.notifyOnData = notifyOnData;
    }

    public boolean isNotifyOnData() {
        return notifyOnData;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isUsedTrameCache() {
        return usedTrameCache;
    }

    public void setUsedTrameCache(boolean usedTrameCache) {
        this.usedTrameCache = usedTrameCache;
    }

    public void addUnplugListener(ActionListener l) {
        unplugListeners.add(l);
    }

    public void removeUnplugListener(ActionListener l) {
        unplugListeners.remove(l);
    }

    public void fireUnplugEventListener() {
        for (ActionListener l : unplugListeners) {
            // Each listener gets its own ActionEvent with id 1 and command "unplug".
            l.actionPerformed(new ActionEvent(this, 1, "unplug"));
        }
    }

    public CheckLengthExpectedListener getDefaultChecklength() {
        if (defaultChecklength == null) {
            // Reads bytes 3 and 4 of the frame as a little-endian short giving the total frame
            // length, so bytes 0x10, 0x00 at those positions give 16. Bytes not yet received are
            // still zero in read's buffer, so the result is 0 and read asks again on the next
            // chunk.
            defaultChecklength = new CheckLengthExpectedListener() {

                @Override
                public short checkLengthExpected(byte[] currentData) {
                    ByteBuffer b = ByteBuffer.wrap(currentData);
                    b.order(ByteOrder.LITTLE_ENDIAN);
                    return b.getShort(3);
                }

                @Override
                public short getMaxAutorisedLength() {
                    return 300;
                }
            };
        }
        return defaultChecklength;
    }

    /**
     * Permet de positionner le contrôle de longueur par défaut
     *
     * @param listener
     */
    public void setDefaultChecklength(CheckLengthExpectedListener listener) {
        this.defaultChecklength = listener;
    }

    /**
     * Cette méthode permet d'envoyer un array de byte. Elle vérifie avant d'envoyé les données si la connexion est ouvert
     *
     * @param bytes
     *
     *
     * @return
     *
     */
    public boolean send(byte[] bytes) throws Exception {
        // Throws "Not connected (false)" before anything reaches doSend when connect has not
        // succeeded.
        checkState(true);
        return doSend(bytes);
    }

    /**
     * @param lengthExpected
     * @param checkLengthExpectedListener
     *
     * @return
     *
     * @throws Exception
     */
    public byte[] read(int lengthExpected, CheckLengthExpectedListener checkLengthExpectedListener) throws Exception {
        checkState(true);
        // The previous flag is saved so that it is restored on both the normal return and the
        // read-error exit.
        boolean oldState = isInReadMethod();
        this.inReadMethod = true;
        short length = 0;
        int tailleBuffer = 0;
        // Each doRead fills at most lengthExpected + 150 bytes; currentData starts at the same
        // size and grows as needed.
        byte[] buffer = new byte[lengthExpected + 150];
        int dataReadTotal = 0;
        // Set once, so the timeout runs from the start of the call and not from the last byte
        // received.
        long last = System.nanoTime();
        byte[] currentData = new byte[lengthExpected + 150];
        // Once a start byte is found this stays true, so every later chunk is copied from index 0.
        boolean start = false;

        long lapse = 0;
        while (true) {

            boolean dataIsFromQueue = false;
            if (queuedBuffer.length > 0) {
                dataIsFromQueue = true;
                Logger.getLogger("communication").finest(getLogBytes("utilisation du cache : ", queuedBuffer));
                // Queued bytes are taken in chunks no larger than buffer; the remainder stays
                // queued for the next pass.
                tailleBuffer = Math.min(queuedBuffer.length, buffer.length);
                System.arraycopy(queuedBuffer, 0, buffer, 0, tailleBuffer);
                queuedBuffer = Arrays.copyOfRange(queuedBuffer, tailleBuffer, queuedBuffer.length);

            } else {
                tailleBuffer = doRead(buffer);
            }
            // A negative count from doRead signals a channel error; inReadMethod is restored
            // before throwing.
            if (tailleBuffer < 0) {
                this.inReadMethod = oldState;
                throw new Exception("Erreur de lecture sur " + this);
            }
            long now = System.nanoTime();
            if (tailleBuffer > 0) {
                int startIndex = 0;
                // On cherche un start code 
                while (!start && startIndex < tailleBuffer) {
                    // A start byte has a low nibble of 1, 5, 9 or 13, meaning its two lowest bits
                    // are 01: 0x25 gives 5 and starts the frame, 0x22 gives 2 and is skipped.
                    int code = buffer[startIndex] & 0xF;
                    start = code == 1 || code == 5 || code == 9 || code == 13;

                    if (!start) {
                        ++startIndex;
                        Logger.getLogger("communication").log(Level.FINEST, "L''octet de start code à été pas trouvé à la position {0}", startIndex);
                    } else {
                        Logger.getLogger("communication").log(Level.FINEST, "L''octet de start code à été trouvé à la position {0}", startIndex);
                    }
                }
                // Here startIndex equals tailleBuffer, so the copy below moves zero bytes and the
                // chunk is effectively discarded.
                if (startIndex >= tailleBuffer) {
                    Logger.getLogger("communication").log(Level.FINEST, "Les octets réceptionnés ne contiennent pas le start code elles sont ignorées");
                } 
                if (tailleBuffer > currentData.length) {
                    tailleBuffer = currentData.length;
                }

                // Grows currentData to exactly the bytes already kept plus the bytes of this chunk
                // from the start byte onward.
                if (currentData.length < (dataReadTotal + (tailleBuffer - startIndex))) {

                    Logger.getLogger("communication").log(Level.FINEST, "Augmentation de la taille de buffer réception de {0} octets à {1} octets", new Object[]{currentData.length, dataReadTotal + (tailleBuffer - startIndex)});
                    currentData = resizeBuffer(currentData, dataReadTotal + (tailleBuffer - startIndex));

                }
                System.arraycopy(buffer, startIndex, currentData, dataReadTotal, tailleBuffer - startIndex);
                dataReadTotal += (tailleBuffer - startIndex);
                // la longueur attendue n'est déterminée qu'une fois, sur la première sequence recue
                if (checkLengthExpectedListener != null && length == 0) {
                    // The checker sees the whole currentData array, including its trailing zero
                    // bytes, not just dataReadTotal bytes.
                    length = checkLengthExpectedListener.checkLengthExpected(currentData);
                    // A negative length means the frame is rejected; the loop ends with length 0,
                    // so read returns an empty array.
                    if (length < 0) {
                        Logger.getLogger("communication").log(Level.FINER, "Length mis à zéro car la longeur n''est pas correcte ({0}, maxi attendu {1})", new Object[]{length, currentData.length});
                        length = 0;
                        logBytes("resultBuffer : ", currentData);
                        break;
                    } else if (length > currentData.length) {
                        // on agrandit le buffer si la longueur nécessaire ne dépasse pas le maxi autorisé
                        if (length > checkLengthExpectedListener.getMaxAutorisedLength()) {
                            Logger.getLogger("communication").log(Level.FINER, "Buffer nécessaire ({0}) supérieur au maxi autorisé  ({1})", new Object[]{length, checkLengthExpectedListener.getMaxAutorisedLength()});
                            length = 0;
                            logBytes("resultBuffer : ", currentData);
                            break;
                        }
                        Logger.getLogger("communication").log(Level.FINEST, "Augmentation de la taille de buffer de {0} octets à {1} octets", new Object[]{currentData.length, length});
                        // Growing to the declared length lets the rest of the frame fit and lets
                        // the final copy take exactly length bytes.
                        currentData = resizeBuffer(currentData, length);
                        // si les données ne viennent pas du cache et qu'aucune longueur n'est connue, on les ignore
                    } else if (length == 0 && !dataIsFromQueue && currentData.length <= 0) {
                        dataReadTotal -= (tailleBuffer - startIndex);
                        Logger.getLogger("communication").finest("Les données réceptionnées ne sont pas prise en compte");
                    }
                }
                // Without a checker, the first chunk that holds data completes the frame: length
                // becomes whatever has been collected. While nothing has been kept, length stays 0
                // and polling continues.
                if (checkLengthExpectedListener == null && length == 0) {
                    Logger.getLogger("communication").log(Level.FINEST, "Sortie : trame complete car pas de checkLenght lengthExpected={0} lengthReceived={1}", new Object[]{length, dataReadTotal});
                    length = (short) dataReadTotal;
                }
                if ((length > 0) && (dataReadTotal >= length)) {
                    Logger.getLogger("communication").log(Level.FINEST, "Sortie : trame complete lengthExpected={0} lengthReceived={1}", new Object[]{length, dataReadTotal});
                    break;
                }
            }
            // Computed even after an empty doRead, so the loop keeps polling until a frame
            // completes or this lapse reaches the timeout; with the default of 25 it stops after
            // about 25 ms.
            lapse = (now - last) / 1000000;

            if (lapse >= this.timeout) {
                Logger.getLogger("communication").log(Level.FINER, "break on timeout : {0}", this.timeout);
                break;
            }
        }
        Logger.getLogger("communication").log(Level.FINEST, "timeout={0} lapse={1} length={2} lengthReceived={3}", new Object[]{this.timeout, lapse, length, dataReadTotal});
        Logger.getLogger("communication").log(Level.FINEST, "sortie reception : attendu :{0} recu : {1}", new Object[]{length, dataReadTotal});
        // After a timeout with no known length this is empty; if a length was known but not all
        // bytes arrived, the array has full length and the missing bytes stay zero.
        byte[] bytes = new byte[length];
        if (length > 0) {
            System.arraycopy(currentData, 0, bytes, 0, bytes.length);
            // Surplus bytes go ahead of anything still queued: with length 10, 14 bytes collected
            // and 3 bytes left in the queue, the new queue holds 4 surplus bytes followed by those
            // 3.
            if ((dataReadTotal > length) && isUsedTrameCache()) {
                // le reste du cache non encore lu suit les octets en trop
                byte[] rest = queuedBuffer;
                queuedBuffer = new byte[dataReadTotal - length + rest.length];

                Logger.getLogger("communication").finest(getLogBytes("reçu : ", currentData));

                System.arraycopy(currentData, bytes.length, queuedBuffer, 0, dataReadTotal - length);
                System.arraycopy(rest, 0, queuedBuffer, dataReadTotal - length, rest.length);

                // A queue made only of zero bytes is discarded rather than kept for the next read.
                boolean nop = true;

                for (byte b : queuedBuffer) {
                    if (b != 0) {
                        nop = false;
                        break;
                    }
                }

                if (nop) {
                    clearQueue();
                } else {
                    Logger.getLogger(getClass().getName()).finest(getLogBytes("Mise en cache de : ", queuedBuffer));
                }
            }
        }
        // Only reached on the normal path; the flag is restored here before the frame is returned.
        this.inReadMethod = oldState;
        return bytes;
    }

    public byte[] read(int lengthExpected) throws Exception {
        // Uses the default checker, which takes the frame length from bytes 3 and 4.
        return read(lengthExpected, getDefaultChecklength());
    }

    public byte[] read() throws Exception {
        // 1000 only sizes the initial buffers; the frame length still comes from the default
        // checker.
        return read(1000);
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        // A zero or negative timeout becomes 10000 ms instead of being stored.
        if (timeout <= 0) {
            timeout = 10000;
        }
        this.timeout = timeout;
    }

    /**
     * Remise à la valeur standard du timeout.
     * La methode de lecture s'interrompt dés
     * qu'une trame complete à émergé des octets reçus.
     */
    public void clearTimeouts() {
        setTimeout(DEFAULT_TIMEOUT);
    }

    public void clearOutput() {
        doClearOutput();
    }

    public boolean canMoreOneAnswer() {
        return false;
    }

    /**
     * Retourn les configurations disponibles. Par défaut il s'agit
     * de la seule configuration courante
     *
     * @return
     */
    public List<CommDeviceConfig> getAviableConfigs() {
        // The default list holds just the current config.
        List<CommDeviceConfig> result = new ArrayList<CommDeviceConfig>();
        result.add(getConfig());
        return result;
    }

    /**
     * Positionne la configuration indiquée
     *
     * @param config
     *
     * @return
     */
    public boolean setConfig(CommDeviceConfig config) {
        // The base version applies nothing and always reports success.
        return true;
    }

    /**
     * Synchronized on the device instance, delegating to the subclass's current config.
     */
    public synchronized final CommDeviceConfig getConfig() {
        return getCurrentConfig();
    }

    /**
     * @param canalConfig
     *
     * @return
     */
    public final boolean setConfig(String canalConfig) {
        // The string is handed to the CommDeviceConfig constructor, and the result goes to the
        // overridable setConfig.
        return setConfig(new CommDeviceConfig(canalConfig));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Retourne la configuration actuelle.
     *
     * @return la config en train d'etre utilisé
     */
    protected abstract CommDeviceConfig getCurrentConfig();

    /**
     * Indique si le périphérique peut être plugé
     *
     * @return true si il peut être plugé
     */
    public abstract boolean isPlugable();

    protected abstract boolean doConnect();

    protected abstract void doClose(boolean force);

    protected abstract boolean doSend(byte[] bytes);

    /**
     * Effectue la lecture dans le buffer passé en paramètre
     *
     * @param buffer buffer réceptacle des octets
     *
     * @return le nombre d'octets lus. 0 si pas d'octet lus, -1 s'il y a une erreur
     */
    protected abstract int doRead(byte[] buffer);

    /**
     * @param listener
     */
    protected abstract void doAddDataEventListener(DeviceDataEventListener listener);

    protected abstract void doClearOutput();

    /**
     * @param expectedConnected
     *
     * @throws Exception
     */
    protected void checkState(boolean expectedConnected) throws Exception {
        // When a disconnected state is expected but the device is connected, the message becomes
        // "Already connected. Unable to change config".
        if (expectedConnected != isConnected()) {
            String message = "Not connected (" + isConnected() + ')';
            if (isConnected()) {
                message = "Already connected. Unable to change config";
            }
            throw new Exception(message);
        }
    }

    /**
     * Permet de retourner les octets représentés d'un array de bytes
     *
     * @param prefix
     * @param bytes
     *
     * @return
     */
    protected String getLogBytes(String prefix, byte[] bytes) {
        StringBuilder str = new StringBuilder();
        if (prefix != null && !prefix.isEmpty()) {
            str.append(prefix);
        }
        for (int i = 0; i < bytes.length; i++) {
            // Hex without zero padding and with a trailing comma, so bytes 0x0A, 0xFF give
            // "a,ff,".
            str.append(Integer.toHexString(bytes[i] & 0xFF));
            str.append(",");
        }
        return str.toString();
    }

    protected void logBytes(String prefix, byte[] bytes) {
        // Formatting is skipped only when the root or "communication" logger level is explicitly
        // OFF; a null level, meaning inherited, still logs.
        if (Logger.getLogger("").getLevel() == Level.OFF || Logger.getLogger("communication").getLevel() == Level.OFF) {
            return;
        }
        Logger.getLogger("communication").finest(getLogBytes(prefix, bytes));
    }

    /**
     * Permet de loguer la teneur d'un tableau de bytes
     *
     * @param bytes
     */
    protected void logBytes(byte[] bytes) {
        logBytes(null, bytes);
    }

    private void fireCloseListeners() {
        if (eventComm.getListenerCount() > 0) {
            // Close listeners run on a new thread, so close returns before they finish; the
            // listener array is read when that thread runs.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ListenerCommEvent[] listeners = eventComm.getListeners(ListenerCommEvent.class);

                    for (int i = 0; i < listeners.length; i++) {
                        // Each listener's exception is swallowed, so one failing listener does not
                        // stop the rest.
                        try {
                            listeners[i].close(AbstractCommDevice.this);
                        } catch (Exception ex) {

                        }
                    }
                }
            }).start();
        }
    }

    private void fireConnectListeners() {
        if (eventComm.getListenerCount() > 0) {
            // Connect listeners run on the caller's thread, and an exception from one propagates
            // out of connect.
            ListenerCommEvent[] listeners = eventComm.getListeners(ListenerCommEvent.class);

            for (int i = 0; i < listeners.length; i++) {
                listeners[i].connect(AbstractCommDevice.this);
            }
        }
    }

    private byte[] resizeBuffer(byte[] buffer, int length) {
        byte[] newBuffer = new byte[length];
        // Copies the shorter of the two lengths, so a larger target is padded with zero bytes and
        // a smaller one truncates.
        System.arraycopy(buffer, 0, newBuffer, 0, Math.min(buffer.length, length));
        return newBuffer;
    }

    /**
     * Indique si le périphérique est en erreur 
     * 
     * @return 
     */
    public boolean isInError() {
        return inError;
    }

    /**
     * Permet de positionner le flag si le périphérique est en erreur
     * 
     * @param inError 
     */
    public void setInError(boolean inError) {
        this.inError = inError;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals, under which any two instances of the same
        // class are equal.
        return 5;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Equality depends only on the runtime class; no field is compared.
        if (getClass() != obj.getClass()) {
            return false;
        }
        return true;
    }
}
