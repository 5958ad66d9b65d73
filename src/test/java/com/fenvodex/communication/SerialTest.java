/*
 * Tests Serial against two pseudo-terminals joined by socat: the device opens link A while the
 * test reads and writes link B as plain files. Setup starts socat, waits for both links and
 * registers A with RXTX. Each test builds and closes its own device, and teardown stops socat. The
 * tests cover sending and reading a frame, data notification, port listing, refusal of a speed
 * change while connected, and configuration from a parameter line.
 */
package com.fenvodex.communication;

import static com.fenvodex.communication.TcpIpTest.FRAME;
import static com.fenvodex.communication.TcpIpTest.FRAME2;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvodex.communication.config.CommDeviceConfig;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Port série sur une paire de pty socat : le périphérique ouvre A, le test parle sur B
 */
public class SerialTest {

    private static Process socat;
    private static String portA;
    private static Path portB;

    @BeforeClass
    public static void ouvrirLaLigne() throws Exception {
        Path dir = Files.createTempDirectory("serial");
        portA = dir.resolve("A").toString();
        portB = dir.resolve("B");
        // raw and echo=0 pass bytes unchanged and stop a pty from echoing back what it receives;
        // link= makes A and B symbolic links to the two ptys.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + portA, "pty,raw,echo=0,link=" + portB).inheritIO().start();
        // Polls at most 100 times 50 ms, about 5 s; if the links are still missing, setup goes on
        // and the connect assertion fails later.
        for (int i = 0; i < 100 && !(Files.exists(portB) && Files.exists(dir.resolve("A"))); i++) {
            Thread.sleep(50);
        }
        // RXTX takes its serial port list from this property, so the pty can be opened and appears
        // in enumPort.
        System.setProperty("gnu.io.rxtx.SerialPorts", portA);
    }

    @AfterClass
    public static void fermerLaLigne() {
        socat.destroy();
    }

    /**
     * Speed and timeout are set before connect, since the listing test shows that a speed change
     * is refused once connected.
     */
    private static Serial connected() throws Exception {
        Serial serial = new Serial(portA);
        serial.setSpeed(9600);
        serial.setTimeout(2000);
        assertTrue(serial.connect());
        return serial;
    }

    @Test
    public void envoieEtLitSurLaLigne() throws Exception {
        Serial serial = connected();
        try (FileInputStream in = new FileInputStream(portB.toFile());
                FileOutputStream out = new FileOutputStream(portB.toFile())) {
            assertTrue(serial.send(FRAME));
            byte[] sent = new byte[FRAME.length];
            // readFully blocks until all seven bytes of FRAME have come through B.
            new DataInputStream(in).readFully(sent);
            assertArrayEquals(FRAME, sent);
            out.write(FRAME2);
            // FRAME2 is a complete frame, so read returns exactly its six bytes.
            assertArrayEquals(FRAME2, serial.read());
        } finally {
            serial.close();
        }
        assertFalse(serial.isConnected());
    }

    @Test
    public void notifieLesDonneesRecues() throws Exception {
        Serial serial = connected();
        BlockingQueue<byte[]> events = new ArrayBlockingQueue<>(10);
        // Notification is on before anything is written on B, so the frame reaches the listener
        // without any read call.
        serial.setNotifyOnData(true);
        serial.addDataEventListener(events::add);
        try (FileOutputStream out = new FileOutputStream(portB.toFile())) {
            out.write(FRAME);
            // poll gives null after 5 s without an event, and that null then fails the comparison.
            assertArrayEquals(FRAME, events.poll(5, TimeUnit.SECONDS));
        } finally {
            serial.close();
        }
    }

    @Test
    public void listeLesPortsEtRefuseUnChangementConnecte() throws Exception {
        assertTrue(Arrays.asList(Serial.enumPort()).contains(portA));
        Serial serial = connected();
        try {
            serial.setSpeed(19200);
            fail("changement de vitesse accepté pendant la connexion");
        } catch (Exception expected) {
            // The refused change leaves the speed that was set before connect.
            assertEquals(9600, serial.getSpeed());
        } finally {
            serial.close();
        }
    }

    @Test
    public void configurationParParametres() {
        Serial serial = new Serial();
        assertTrue(serial.setConfig(new CommDeviceConfig("--speed 9600 --parity 2 --port P")));
        assertEquals(9600, serial.getSpeed());
        assertEquals(2, serial.getParity());
        assertEquals("P", serial.getPort());
        // A non-integer speed refuses the whole line: the port Q that follows it is not applied
        // either.
        assertFalse(serial.setConfig(new CommDeviceConfig("--speed fast --port Q")));
        assertEquals(9600, serial.getSpeed());
        assertEquals("P", serial.getPort());
        // la forme courte -s, que quatre options partagent, est la vitesse
        assertTrue(serial.setConfig(new CommDeviceConfig("-s 19200")));
        assertEquals(19200, serial.getSpeed());
        // Options missing from a new line keep their earlier values, so the parity is still 2.
        assertEquals(2, serial.getParity());
    }
}
