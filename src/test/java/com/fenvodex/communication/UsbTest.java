/*
 * Tests Usb on Linux against the simulated echo device of the libusb stub, found by its vendor ID
 * through Usb.enumProduct. A frame sent comes back on read, automatic reading raises data events,
 * and an unplug is signalled both to the controller's listeners and to the device's own. The test
 * simulates an unplug by creating the file named by the LIBUSB_STUB_UNPLUG environment variable.
 */
package com.fenvodex.communication;

import static com.fenvodex.communication.TcpIpTest.FRAME;
import static com.fenvodex.communication.TcpIpTest.FRAME2;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Usb sous Linux sur le périphérique simulé de stubs/libusb (un périphérique en écho)
 */
public class UsbTest {

    private static final int VENDOR = 0x04d8;
    private static final int PRODUCT = 0x0042;
    /**
     * If that variable is unset, new File(null) throws NullPointerException and the class fails to
     * initialise.
     */
    private static final File UNPLUG = new File(System.getenv("LIBUSB_STUB_UNPLUG"));

    /** le périphérique listé ; après un close il ne revient qu'au relevé suivant du contrôleur */
    private static UsbDevice plugged() throws Exception {
        // Waits at most two controller polling periods, long enough for a device closed by an
        // earlier test to be listed again.
        long end = System.currentTimeMillis() + 2 * UsbController.TIMER_DEV_CHANGE;
        while (Usb.enumProduct(VENDOR).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        List<UsbDevice> devices = Usb.enumProduct(VENDOR);
        assertEquals(1, devices.size());
        return devices.get(0);
    }

    @Test
    public void envoieEtLitLaTrame() throws Exception {
        UsbDevice device = plugged();
        assertEquals(PRODUCT, device.getProductID());
        Usb usb = new Usb(device);
        assertTrue(usb.connect());
        assertTrue(usb.send(FRAME));
        // The echo device returns exactly the frame written.
        assertArrayEquals(FRAME, usb.read());
        usb.close();
    }

    @Test(timeout = 20000)
    public void notifieLesDonneesLuesAutomatiquement() throws Exception {
        Usb usb = new Usb(plugged());
        BlockingQueue<byte[]> events = new ArrayBlockingQueue<>(10);
        usb.addDataEventListener(events::add);
        assertTrue(usb.connect());
        usb.setNotifyOnData(true);
        // la lecture auto est en cours quand l'écriture commence
        Thread.sleep(200);
        assertTrue(usb.send(FRAME));
        byte[] data = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(data);
        // la lecture suivante ne réécrit pas les données déjà remises
        assertTrue(usb.send(FRAME2));
        assertNotNull(events.poll(5, TimeUnit.SECONDS));
        // Checked only after the second event, so the comparison fails if the second read reused
        // the first array; only the first FRAME.length bytes are compared because the array
        // delivered may be longer.
        assertArrayEquals(FRAME, Arrays.copyOf(data, FRAME.length));
        usb.setNotifyOnData(false);
        usb.close();
    }

    @Test
    public void signaleLeDebranchement() throws Exception {
        Usb usb = new Usb(plugged());
        assertTrue(usb.connect());
        // One count comes from the controller's unplug notice, the other from the device's own
        // unplug listener.
        CountDownLatch unplugged = new CountDownLatch(2);
        Usb.CTRL_USB.addPluginDeviceListener((device, isPlugged) -> {
            if (!isPlugged) {
                unplugged.countDown();
            }
        });
        usb.addUnplugListener(e -> unplugged.countDown());
        // createNewFile must create the file; a file that already exists fails the test here.
        assertTrue(UNPLUG.createNewFile());
        try {
            // Allows one polling period plus one second of margin for both notices.
            assertTrue(unplugged.await(UsbController.TIMER_DEV_CHANGE + 1000, TimeUnit.MILLISECONDS));
            assertFalse(usb.send(FRAME));
        } finally {
            // Deleting the file in finally lets the device be listed again for the other tests.
            UNPLUG.delete();
        }
        usb.close();
    }
}
