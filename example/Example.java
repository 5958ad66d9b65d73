import com.fenvodex.communication.AbstractCommDevice;
import com.fenvodex.communication.Serial;
import com.fenvodex.communication.TcpIp;

import java.util.HexFormat;

/**
 * Exemple : ouvre le périphérique nommé (chaîne TcpIp "tcp://", "udp://", "ssl://",
 * "mcast://" ou "hôte:port", sinon nom de port série), envoie la trame donnée en
 * hexadécimal et affiche en hexadécimal la trame lue en réponse.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage : Example <périphérique> <trame en hexadécimal>");
            System.exit(2);
        }
        AbstractCommDevice device = args[0].contains(":") ? new TcpIp(args[0]) : new Serial(args[0]);
        device.setTimeout(2000);
        if (!device.connect()) {
            System.err.println("Connexion impossible : " + device);
            System.exit(1);
        }
        try {
            device.send(HexFormat.of().parseHex(args[1]));
            System.out.println(HexFormat.of().formatHex(device.read()));
        } finally {
            device.close();
        }
    }
}
