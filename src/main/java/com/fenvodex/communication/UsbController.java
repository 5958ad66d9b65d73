/*
 * Keeps a shared list of USB devices. The subclass's initDevlist fills it once during
 * construction. After that, a timer task calls initDevlist again every four seconds on a fresh
 * list, drops known devices that are gone and adds new ones whose identifier is not excluded. Each
 * change goes to plug listeners per device, then to list-change listeners once per pass. Lookups
 * and edits lock on devList. setSurveyEnabled pauses or resumes the survey, and stop cancels the
 * timer, closes every device and empties the list.
 */
package com.fenvodex.communication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class UsbController {

    /**
     * Period in milliseconds between survey passes. The first pass runs 50 ms after construction.
     */
    public static final int TIMER_DEV_CHANGE = 4000;

    /**
     * Counts constructor calls across the whole JVM. Nothing here decrements it, so after the
     * first instance every later construction throws, even once the first has been stopped.
     */
    private static int globalInstanceCount = 0;

    private final ArrayList<UsbDevice> devList = new ArrayList<>();
    private ArrayList<ActionListener> listeners;
    private List<DevicePlugChangeListener> plugListeners;
    private ArrayList<String> excludeDevices;
    private Thread mainThread;

    private Timer surveyTimer;
    private FindDeviceTask findDeviceTask;
    private volatile boolean terminated;
    /**
     * Keeps survey passes from overlapping, since FindDeviceTask.run is called both by the timer
     * thread and by setSurveyEnabled on the caller's thread.
     */
    private final AtomicBoolean inDeviceChange = new AtomicBoolean();
    private volatile boolean timerSurveyEnabled;

    public UsbController(DevicePlugChangeListener plugListener) throws Exception {
        excludeDevices = new ArrayList<>();
        terminated = false;
        // Saved so that isTerminated also turns true once the thread that built the controller has
        // ended.
        mainThread = Thread.currentThread();
        listeners = new ArrayList<>();
        // Copy-on-write lets fireDevicePlugChange iterate while another thread registers a
        // listener.
        plugListeners = new CopyOnWriteArrayList<>();

        if (plugListener != null) {
            plugListeners.add(plugListener);
        }

        // The increment comes before the check, so a constructor that throws still leaves the
        // count raised.
        globalInstanceCount++;

        if (globalInstanceCount > 1) {
            throw new Exception("Une seule instance de UsbController");
        }

        // doInit runs from the superclass constructor, before any subclass field initializers. It
        // is called before the first initDevlist, and the timer starts only after devList holds
        // the initial devices, so the first pass reports only differences.
        doInit();

        initDevlist(devList);
        initSurveyDeviceList();

    }

    public UsbController() throws Exception {
        this(null);
    }

    protected void doInit() {
    }

    /**
     * Retourne le premier device avec le vendorID et le productID donné.
     *
     * @param vendorID Le vendor id.
     * @param productID Le product id.
     * @return Le premier device corresspondant ou null si aucun.
     */
    public UsbDevice findDevice(int vendorID, int productID) {
        try {
            synchronized (devList) {
                for (UsbDevice d : devList) {
                    if (d.isProductOf(vendorID, productID)) {
                        return d;
                    }
                }
            }
        } catch (ConcurrentModificationException ex) {
            System.err.println("Exception / findDevice.");
        }

        return null;
    }

    /**
     * Collects every device of the vendor in list order. The result is empty when none match.
     */
    public ArrayList<UsbDevice> findDevices(int vendorID) {

        ArrayList<UsbDevice> arr = new ArrayList<>();

        try {
            synchronized (devList) {
                for (UsbDevice d : devList) {
                    if (d.isProductOf(vendorID)) {
                        arr.add(d);
                    }
                }
            }
        } catch (ConcurrentModificationException ex) {
            System.err.println("Exception / findDevice 2.");
        }

        return arr;
    }

    /**
     * Retourne le premier device avec le nom de produit demandé.
     *
     * @param productName Le nom du produit, sans tenir compte de la casse.
     * @return Le premier device correspondant ou null si aucun.
     */
    public UsbDevice findDevice(String productName) {

        // A null name throws NullPointerException here, and a blank name returns null without
        // searching. The device name is uppercased but not trimmed, so " abc " becomes "ABC" and
        // matches "Abc" but not "Abc ".
        productName = productName.toUpperCase().trim();

        if (!productName.isEmpty()) {
            try {
                synchronized (devList) {
                    for (UsbDevice d : devList) {
                        if (d.getProductName().toUpperCase().equals(productName)) {
                            return d;
                        }
                    }
                }
            } catch (ConcurrentModificationException ex) {
                System.err.println("Exception / findDevice 3.");
            }
        }

        return null;
    }

    protected abstract void initDevlist(ArrayList<UsbDevice> devList);

    /**
     * Re-enabling runs a pass at once on the calling thread instead of waiting up to 4000 ms.
     * Disabling does not stop a pass already running, because the flag is only checked at its
     * start.
     */
    public synchronized void setSurveyEnabled(boolean value) {
        if (timerSurveyEnabled != value) {
            timerSurveyEnabled = value;
            if (timerSurveyEnabled && findDeviceTask != null) {
                findDeviceTask.run();
            }
        }
    }

    public synchronized boolean isSurveyEnabled() {
        // True only when the timer has been created and the flag is on.
        return surveyTimer != null && timerSurveyEnabled;
    }

    public synchronized void clear() {
        try {
            synchronized (devList) {
                devList.clear();
            }
        } catch (Exception e) {
            Logger.getLogger("communication").log(Level.FINEST, null, e);
        }
    }

    public void addDeviceListChangeListener(ActionListener al) {
        listeners.add(al);
    }

    /**
     * The new listener immediately gets a plugged=true call for each device already known. These
     * calls are made from a snapshot, so later list changes do not disturb the loop.
     */
    public void addPluginDeviceListener(DevicePlugChangeListener pl) {
        plugListeners.add(pl);

        //Liste aux appareils existants dans devlist.
        List<UsbDevice> list = new CopyOnWriteArrayList<>(devList);

        for (UsbDevice usbd : list) {
            pl.plugChange(usbd, true);
        }
    }

    /**
     * Retourne vrai si le contrôlleur n'est plus actif. A appeler de temps en
     * temps dans le code pour arrêter proprement.
     *
     * @return Vrai si doit s'arrêter.
     */
    public boolean isTerminated() {
        // Loops such as the auto-read task poll this, so they also end when the constructing
        // thread finishes.
        return terminated || mainThread.getState() == Thread.State.TERMINATED;
    }

    public boolean inDevList(UsbDevice ud) {
        boolean ok = false;

        try {
            ok = devList.contains(ud);
        } catch (ConcurrentModificationException ex) {
            System.err.println("Exception / inDevList.");
        }

        return ok;
    }

    public void stop() {
        if (surveyTimer != null) {
            // The timer is cancelled first so no new pass starts while devices are closed and the
            // list is emptied.
            surveyTimer.cancel();
        }
        terminated = true;
        closeAll();
        clear();
    }

    public void closeAll() {
        try {
            synchronized (devList) {
                for (UsbDevice d : devList) {
                    d.close();
                }
            }
        } catch (ConcurrentModificationException ex) {
            System.err.println("Exception / stop");
        }
    }

    public void removePluggedDevice(UsbDevice d) {
        synchronized (devList) {
            devList.remove(d);
        }
    }

    public void fireDeviceListChange() {
        for (ActionListener al : listeners) {
            al.actionPerformed(new ActionEvent(this, 0, ""));
        }
    }

    public void fireDevicePlugChange(UsbDevice ud, boolean plugged) {
        for (DevicePlugChangeListener al : plugListeners) {
            al.plugChange(ud, plugged);
        }
    }

    public void addExcludeDevice(String device) {
        excludeDevices.add(device);
    }

    public void removeExcludeDevice(String device) {
        excludeDevices.remove(device);
    }

    private void initSurveyDeviceList() {

        timerSurveyEnabled = true;
        // Timer(String) makes a non-daemon thread, so it keeps the JVM alive until stop is called.
        surveyTimer = new Timer("USB Survey");
        findDeviceTask = new FindDeviceTask();
        surveyTimer.schedule(findDeviceTask, 50, TIMER_DEV_CHANGE);
    }

    private class FindDeviceTask extends TimerTask {

        @Override
        public void run() {

            // un seul relevé à la fois, entre le timer et setSurveyEnabled
            if (timerSurveyEnabled && inDeviceChange.compareAndSet(false, true)) {

                try {
                    //Liste aux appareils existants dans devlist.
                    List<UsbDevice> devListcpy;

                    synchronized (devList) {
                        // The lock is held only while copying, so the driver query and listener
                        // calls below run without blocking lookups.
                        devListcpy = new CopyOnWriteArrayList<>(devList);
                    }

                    boolean somethingChange = false;
                    boolean dispo;

                    //Recherche les appareils décponibles.
                    ArrayList<UsbDevice> devListDrv = new ArrayList<>();

                    initDevlist(devListDrv);

                    //Je regarde si des appareils ont disparus de la liste 
                    for (UsbDevice drivdev : devListcpy) {
                        dispo = false;

                        for (UsbDevice dev : devListDrv) {
                            // A known device stays only if it equals a found device whose toString
                            // identifier is not excluded. Equality uses device ID and bus number
                            // of plugged devices, so excluding an already listed device drops it
                            // on the next pass.
                            if (!excludeDevices.contains(dev.toString()) && drivdev.equals(dev)) {
                                dispo = true;
                                break;
                            }
                        }

                        if (!dispo) {
                            somethingChange = true;
                            synchronized (devList) {
                                devList.remove(drivdev);
                            }

                            // Listeners hear of the removal before unplug runs, while the device
                            // still reports itself plugged in. unplug then removes it again,
                            // closes it, stops auto-read and notifies its own unplug listeners.
                            fireDevicePlugChange(drivdev, false);
                            drivdev.unplug();
                        }
                    }
                    //Je regarde si il y a des appareils disponibles qui ne sont pas dans la liste globale.
                    for (UsbDevice d : devListDrv) {
                        dispo = false;
                        // Matches against the snapshot taken before this pass, using
                        // UsbDevice.equals.
                        for (int i = 0; i < devListcpy.size(); i++) {
                            if (devListcpy.get(i).equals(d)) {
                                dispo = true;
                            }
                        }

                        // Excluded identifiers are never added, and the device gets no plug event.
                        if (!dispo && !excludeDevices.contains(d.toString())) {
                            synchronized (devList) {
                                devList.add(d);
                            }
                            fireDevicePlugChange(d, true);
                            somethingChange = true;
                        }
                    }

                    if (somethingChange) {
                        // One list-change event per pass, sent after all plug events.
                        fireDeviceListChange();
                    }

                } catch (Exception ex) {
                    // Any exception from the driver or a listener aborts the rest of the pass and
                    // is only logged at FINEST. The finally block releases the flag so later
                    // passes can run.
                    Logger.getLogger("communication").log(Level.FINEST, "ex/dev : ", ex);
                } finally {
                    inDeviceChange.set(false);
                }
            }
        }

    }
}
