/*
 * Stand-in for the Boe-Bot robot and its Bluetooth serial module; it is not the robot's firmware.
 * It joins BlueCove's emulated radio (run it with -Dbluecove.stack=emulator while the emulator
 * server runs), makes itself discoverable, offers a Serial Port service named "BoeBot" and answers
 * the 5-byte packets that midlet.communication.PacketConnection sends, printing each one.
 */
package robot;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * A Boe-Bot that takes one connection at a time and serves them until its process ends.
 */
public final class BoeBotStandIn {

    private static final int PING = 0xCC;
    private static final int MOTOR = 0x11;
    private static final int CLOSE = 0xDD;

    private BoeBotStandIn() {
    }

    public static void main(String[] args) throws IOException {
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
                "btspp://localhost:" + new UUID(0x1101) + ";name=BoeBot");
        System.out.println("BoeBot ready at " + LocalDevice.getLocalDevice().getBluetoothAddress());
        while (true) {
            StreamConnection link = notifier.acceptAndOpen();
            System.out.println("connected");
            try {
                serve(link);
            } catch (IOException e) {
                System.out.println("link lost: " + e.getMessage());
            } finally {
                link.close();
            }
        }
    }

    /**
     * Answers each packet with one of its own whose byte 1 is the sequence number to use next,
     * until the phone sends CLOSE or the link ends.
     */
    private static void serve(StreamConnection link) throws IOException {
        DataInputStream in = link.openDataInputStream();
        OutputStream out = link.openOutputStream();
        byte[] packet = new byte[5];
        while (true) {
            in.readFully(packet);
            int type = packet[2] & 0xFF;
            System.out.println(describe(packet));
            packet[1]++;
            out.write(packet);
            out.flush();
            if (type == CLOSE) {
                System.out.println("disconnected");
                return;
            }
        }
    }

    private static String describe(byte[] packet) {
        int type = packet[2] & 0xFF;
        String name = type == PING ? "PING" : type == MOTOR ? "MOTOR" : type == CLOSE ? "CLOSE"
                : "UNKNOWN 0x" + Integer.toHexString(type);
        String text = name + " seq " + (packet[1] & 0xFF);
        if (type == MOTOR) {
            text += " left " + (packet[3] & 0xFF) + " right " + (packet[4] & 0xFF);
        }
        return text;
    }
}
