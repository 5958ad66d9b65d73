/*
 * Tests TcpIp devices against peers that run on background threads on the loopback address: plain
 * TCP, UDP on the device's own socket or on a caller's socket, TLS with a self-signed certificate,
 * an accepted server-side socket and multicast. It also covers configuration from objects or
 * parameter lines and the framing rules of read. Each peer is a FutureTask whose result is what it
 * received, so a test sends, checks the peer's copy with a bounded get, then reads the reply.
 * SerialTest and UsbTest reuse the frames defined here.
 */
package com.fenvodex.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvodex.communication.config.CommDeviceConfig;
import com.fenvodex.communication.config.IPCommDeviceConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Assume;
import org.junit.Test;

/**
 * Périphériques TcpIp contre des pairs lancés sur 127.0.0.1
 */
public class TcpIpTest {

    /**
     * Bytes 3 and 4 hold the length of the whole frame, low byte first: FRAME is 7 bytes with 0x07
     * there, FRAME2 is 6 bytes with 0x06, and FRAME3 is 5 bytes with 0x05.
     */
    static final byte[] FRAME = {0x01, 0x00, 0x00, 0x07, 0x00, (byte) 0xAA, (byte) 0xBB};
    static final byte[] FRAME2 = {0x05, 0x00, 0x00, 0x06, 0x00, 0x11};
    static final byte[] FRAME3 = {0x09, 0x00, 0x00, 0x05, 0x00};
    /**
     * Declares 250 and is 5 header bytes plus 245 'x' bytes, 250 in all.
     */
    static final byte[] BIG_FRAME = concat(new byte[]{0x01, 0x00, 0x00, (byte) 250, 0x00}, "x".repeat(245).getBytes());

    interface Scenario {
        byte[] play(Socket socket) throws Exception;
    }

    static <T> FutureTask<T> inBackground(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        Thread thread = new Thread(future);
        // Daemon threads let the JVM exit even while a peer is still blocked in accept or receive.
        thread.setDaemon(true);
        thread.start();
        return future;
    }

    static ServerSocket loopbackServer() throws Exception {
        // Port 0 asks for any free port, read back with getLocalPort; binding to loopback keeps
        // the server local.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /** accepte une connexion et lui joue le scénario */
    static FutureTask<byte[]> peer(ServerSocket server, Scenario scenario) {
        return inBackground(() -> {
            try (Socket socket = server.accept()) {
                // Disabling Nagle's delay sends each write at once, so pieces written 100 ms apart
                // in reglesDeLecture leave separately.
                socket.setTcpNoDelay(true);
                return scenario.play(socket);
            }
        });
    }

    /** lit la requête de la taille de FRAME, répond, et rend la requête */
    static Scenario answering(byte[] reply) {
        return socket -> {
            // readNBytes blocks until FRAME.length bytes arrive or the stream ends, so a short
            // request shows up as a short array in the comparison.
            byte[] request = socket.getInputStream().readNBytes(FRAME.length);
            socket.getOutputStream().write(reply);
            return request;
        };
    }

    /** envoie FRAME, que le pair doit recevoir, lit sa réponse FRAME2 et ferme */
    static void exchange(TcpIp device, FutureTask<byte[]> received) throws Exception {
        assertTrue(device.send(FRAME));
        // The bounded get fails the test after 5 s with a TimeoutException when the peer receives
        // nothing, instead of hanging.
        assertArrayEquals(FRAME, received.get(5, TimeUnit.SECONDS));
        assertArrayEquals(FRAME2, device.read());
        device.close();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    static TcpIp connected(String host) {
        TcpIp device = new TcpIp(host);
        device.setTimeout(2000);
        assertTrue(device.connect());
        return device;
    }

    @Test
    public void tcpEnvoieLitLesTramesUneParUneEtNotifie() throws Exception {
        try (ServerSocket server = loopbackServer()) {
            // Both replies go out in one write, so the two reads below check that read splits them
            // by their length fields.
            FutureTask<byte[]> received = peer(server, answering(concat(FRAME2, FRAME3)));
            // Counts down once for the connect event and once for the close event.
            CountDownLatch connectAndClose = new CountDownLatch(2);
            TcpIp device = new TcpIp("tcp://127.0.0.1:" + server.getLocalPort());
            device.setTimeout(2000);
            device.addListener(new ListenerCommEvent() {
                @Override
                public void connect(AbstractCommDevice d) {
                    connectAndClose.countDown();
                }

                @Override
                public void close(AbstractCommDevice d) {
                    connectAndClose.countDown();
                }
            });
            assertTrue(device.connect());
            assertTrue(device.send(FRAME));
            assertArrayEquals(FRAME, received.get(5, TimeUnit.SECONDS));
            assertArrayEquals(FRAME2, device.read());
            assertArrayEquals(FRAME3, device.read());
            device.close();
            assertFalse(device.isConnected());
            assertTrue(connectAndClose.await(5, TimeUnit.SECONDS));
        }
    }

    /** pair UDP : renvoie FRAME2 à l'expéditeur du premier datagramme, qu'il rend */
    static FutureTask<byte[]> udpPeer(DatagramSocket peer) {
        return inBackground(() -> {
            // A 100-byte buffer holds FRAME; a longer datagram would be cut to 100 bytes.
            DatagramPacket request = new DatagramPacket(new byte[100], 100);
            peer.receive(request);
            // Replying to the request's source address reaches whatever local port the device sent
            // from.
            peer.send(new DatagramPacket(FRAME2, FRAME2.length, request.getSocketAddress()));
            // getData is the whole 100-byte buffer, so the copy is cut to the received length.
            return Arrays.copyOf(request.getData(), request.getLength());
        });
    }

    @Test
    public void udpEnvoieEtLitLaReponse() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            FutureTask<byte[]> received = udpPeer(peer);
            exchange(connected("udp://127.0.0.1:" + peer.getLocalPort()), received);
        }
    }

    @Test
    public void udpAutourDeLaSocketDeLAppelant() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                DatagramSocket socket = new DatagramSocket()) {
            // The caller's socket is already connected to the peer before TcpIp wraps it, so the
            // device sends there without any host string.
            socket.connect(peer.getLocalSocketAddress());
            FutureTask<byte[]> received = udpPeer(peer);
            TcpIp device = new TcpIp(socket);
            device.setTimeout(2000);
            assertTrue(device.connect());
            exchange(device, received);
        }
    }

    @Test
    public void sslEchangeAvecUnServeurAuCertificatAutoSigne() throws Exception {
        Path dir = Files.createTempDirectory("ssl");
        Path store = dir.resolve("peer.p12");
        // keytool writes an RSA key pair with a self-signed certificate for CN=localhost, valid
        // for 1 day, into a PKCS12 store.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "peer", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and a null random source fall back to
        // the defaults.
        context.init(factory.getKeyManagers(), null, null);
        // The same store becomes the JVM-wide client trust store, so the device accepts the
        // self-signed certificate.
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");

        try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FutureTask<byte[]> received = peer(server, answering(FRAME2));
            exchange(connected("ssl://localhost:" + server.getLocalPort()), received);
            // le certificat ne nomme que localhost : l'hôte 127.0.0.1 est refusé
            peer(server, answering(FRAME2));
            assertFalse(connected("ssl://127.0.0.1:" + server.getLocalPort()).send(FRAME));
        }
    }

    @Test
    public void serveurAutourDUneSocketAcceptee() throws Exception {
        try (ServerSocket server = loopbackServer();
                Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            // accept returns the server end of the client socket opened above, and TcpIp wraps
            // that end.
            TcpIp device = new TcpIp(server.accept());
            device.setTimeout(2000);
            assertTrue(device.connect());
            client.getOutputStream().write(FRAME);
            assertArrayEquals(FRAME, device.read());
            assertTrue(device.send(FRAME2));
            assertArrayEquals(FRAME2, client.getInputStream().readNBytes(FRAME2.length));
            device.close();
        }
    }

    @Test
    public void multicastLitLesDatagrammesDuGroupe() throws Exception {
        // seulement dans l'espace réseau des tests : ailleurs le groupe serait rejoint sur les vraies interfaces
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // assumeTrue skips the test, rather than failing it, when any interface other than
            // loopback is up.
            Assume.assumeTrue(iface.isLoopback() || !iface.isUp());
        }
        int port;
        // Binding port 0 and closing the socket gives a port that was free a moment before, which
        // the group then uses.
        try (DatagramSocket free = new DatagramSocket()) {
            port = free.getLocalPort();
        }
        TcpIp device = connected("mcast://239.255.42.42:" + port);
        assertTrue(device.canMoreOneAnswer());
        try (DatagramSocket sender = new DatagramSocket()) {
            // The sender never joins the group; it only addresses a datagram to the group on the
            // device's port.
            sender.send(new DatagramPacket(FRAME, FRAME.length, new InetSocketAddress("239.255.42.42", port)));
        }
        assertArrayEquals(FRAME, device.read());
        device.close();
    }

    @Test
    public void configurationParObjetOuParParametres() throws Exception {
        TcpIp device = new TcpIp();
        assertTrue(device.setConfig(new IPCommDeviceConfig("127.0.0.1", 4000, TcpIp.IPProtocols.UDP)));
        assertEquals("udp://127.0.0.1:4000", device.getHostString());
        assertTrue(device.setConfig(new CommDeviceConfig("-h localhost -p 4001")));
        assertEquals("localhost:4001", device.getHostString());
        try (ServerSocket server = loopbackServer()) {
            FutureTask<byte[]> received = peer(server, socket -> socket.getInputStream().readNBytes(FRAME.length));
            assertTrue(device.setConfig(new CommDeviceConfig("--host 127.0.0.1 --port " + server.getLocalPort())));
            // toString is "TcpIp", a space and the host string.
            assertEquals("TcpIp 127.0.0.1:" + server.getLocalPort(), device.toString());
            assertTrue(device.connect());
            assertTrue(device.send(FRAME));
            assertArrayEquals(FRAME, received.get(5, TimeUnit.SECONDS));
            device.close();
        }
    }

    @Test
    public void configurationRefuseeSansRienChanger() {
        TcpIp device = new TcpIp("127.0.0.1:4000");
        // Three lines are refused: a non-integer port, an unknown option, and --port with no
        // value; even in the third, the -h value read first is not applied, as the check of the
        // host string below shows.
        assertFalse(device.setConfig(new CommDeviceConfig("--port abc")));
        assertFalse(device.setConfig(new CommDeviceConfig("--baud 9600")));
        assertFalse(device.setConfig(new CommDeviceConfig("-h 127.0.0.2 --port")));
        assertEquals("127.0.0.1:4000", device.getHostString());
    }

    /**
     * Règles de AbstractCommDevice.read : le pair écrit le cas demandé par
     * l'octet reçu, en plusieurs morceaux espacés s'il y en a plusieurs
     */
    @Test
    public void reglesDeLecture() throws Exception {
        // The request byte is the index into this table; the peer writes each piece of that entry
        // and then waits 100 ms, so case 1 arrives as two separate pieces.
        byte[][][] cases = {
            {concat(new byte[]{(byte) 0xFF, 0x00, 0x02}, FRAME)}, // octets avant le start code ignorés
            {{0x01, 0x00, 0x00, 0x07}, {0x00, (byte) 0xAA, (byte) 0xBB}}, // trame en deux morceaux
            {{0x01, 0x00, 0x00, 0x00, 0x08}},                   // longueur 2048 > maxi autorisé
            {{0x01, 0x02, 0x03}},                               // sans contrôle de longueur
            {{0x01, 0x00, 0x00, 0x07, 0x00}},                   // trame incomplète
            {concat(FRAME, FRAME2, BIG_FRAME)},                 // cache plus long que les lectures suivantes
        };
        try (ServerSocket server = loopbackServer()) {
            peer(server, socket -> {
                int wanted;
                // The loop ends when the device closes the connection and read returns -1.
                while ((wanted = socket.getInputStream().read()) >= 0) {
                    for (byte[] part : cases[wanted]) {
                        socket.getOutputStream().write(part);
                        Thread.sleep(100);
                    }
                }
                return null;
            });
            TcpIp device = connected("127.0.0.1:" + server.getLocalPort());

            // The results of send are not checked here; each read below expects the answer to the
            // byte just sent.
            device.send(new byte[]{0});
            assertArrayEquals(FRAME, device.read());
            device.send(new byte[]{1});
            // The two pieces sent 100 ms apart come back joined as one FRAME.
            assertArrayEquals(FRAME, device.read());
            device.send(new byte[]{2});
            // A declared length above the allowed maximum gives an empty array, and those bytes do
            // not reappear in the next read.
            assertArrayEquals(new byte[0], device.read());
            device.send(new byte[]{3});
            // The two-argument form returns the raw bytes without any length check.
            assertArrayEquals(new byte[]{0x01, 0x02, 0x03}, device.read(10, null));
            device.send(new byte[]{5});
            // All three frames come in one write: the first read returns FRAME and keeps the rest
            // cached, so the next two reads return FRAME2 and the whole 250-byte BIG_FRAME even
            // though 10 is passed.
            assertArrayEquals(FRAME, device.read());
            assertArrayEquals(FRAME2, device.read(10));
            assertArrayEquals(BIG_FRAME, device.read(10));

            // The timeout is lowered only for the incomplete frame, which is why that case runs
            // last.
            device.setTimeout(300);
            device.send(new byte[]{4});
            long start = System.nanoTime();
            byte[] incomplete = device.read();
            assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300));
            // After the full timeout, read returns the 7 declared bytes, with zeros in place of
            // the two that never came.
            assertArrayEquals(new byte[]{0x01, 0x00, 0x00, 0x07, 0x00, 0x00, 0x00}, incomplete);
            device.close();
        }
    }
}
