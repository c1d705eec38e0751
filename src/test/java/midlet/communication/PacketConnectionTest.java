package midlet.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import midlet.connection.BluetoothStream;

/**
 * The link's protocol against a robot played by the test over a local socket.
 */
public class PacketConnectionTest {

    @Test
    public void resendsUntilAckedAndTakesTheSequenceFromTheAck() throws Exception {
        // Port 0 takes any free port; the backlog of 1 is enough for one phone.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PacketConnection link = new PacketConnection(
                    new BluetoothStream("socket://127.0.0.1:" + server.getLocalPort()));
            // sendCommand reports false while there is no link.
            assertFalse("no send before connect", link.sendCommand((byte) 120, (byte) 80));

            CompletableFuture<byte[]> robot = new CompletableFuture<>();
            Thread robotThread = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    byte[] ping = new byte[5];
                    byte[] resent = new byte[5];
                    in.readFully(ping);
                    // The robot reads two packets before answering, so connect has to resend the
                    // unanswered PING.
                    in.readFully(resent);
                    // The refused command's values stay in the packet.
                    assertArrayEquals(new byte[] {(byte) 0xFF, 0, (byte) 0xCC, 120, 80}, ping);
                    assertArrayEquals(ping, resent);
                    // The ack carries sequence 7; the command that follows must use 7, showing the
                    // sequence is taken from the ack and not counted on.
                    out.write(new byte[] {(byte) 0xFF, 7, (byte) 0xCC, 120, 80});
                    byte[] command = new byte[5];
                    in.readFully(command);
                    // Acknowledging the command lets sendCommand return true.
                    out.write(new byte[] {(byte) 0xFF, 8, 0x11, 0, 0});
                    robot.complete(command);
                    // Holds the link open.
                    in.read();
                } catch (Throwable e) {
                    robot.completeExceptionally(e);
                }
            });
            robotThread.setDaemon(true);
            robotThread.start();
            assertTrue(link.connect());
            assertTrue(link.isConnected());
            // The next command comes a moment later, as a user's key does: the reader thread
            // waits for the link's lock after each packet before it reads the next.
            Thread.sleep(200);
            assertTrue(link.sendCommand((byte) -56, (byte) 0));
            assertArrayEquals(new byte[] {(byte) 0xFF, 7, 0x11, -56, 0}, robot.get());
        }
    }

    @Test
    public void aLateAckIsNoAckAnUnansweredCloseEndsTheLinkAndTheLinkConnectsAgain() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PacketConnection link = new PacketConnection(
                    new BluetoothStream("socket://127.0.0.1:" + server.getLocalPort()));
            CompletableFuture<Boolean> closed = new CompletableFuture<>();
            Thread robotThread = new Thread(() -> {
                try {
                    byte[] packet = new byte[5];
                    try (Socket socket = server.accept()) {
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        in.readFully(packet);
                        // The PING is acknowledged with sequence 1.
                        packet[1] = 1;
                        socket.getOutputStream().write(packet);
                        in.readFully(packet);
                        // The command gets only a late copy of the PING's ack.
                        socket.getOutputStream().write(new byte[] {(byte) 0xFF, 1, (byte) 0xCC, 100, 100});
                        // Packets are skipped until one has the CLOSE type 0xDD.
                        while (packet[2] != (byte) 0xDD) {
                            in.readFully(packet);
                        }
                        // CLOSE and its resends go unanswered until the phone ends the link.
                        while (in.read() >= 0) {
                            // Drop the resends.
                        }
                        closed.complete(true);
                    }
                    // A second accept serves the reconnection at the end of the test.
                    try (Socket socket = server.accept()) {
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        in.readFully(packet);
                        packet[1]++;
                        socket.getOutputStream().write(packet);
                        in.read();
                    }
                } catch (Throwable e) {
                    closed.completeExceptionally(e);
                }
            });
            robotThread.setDaemon(true);
            robotThread.start();
            assertTrue(link.connect());
            Thread.sleep(200);
            // Given only a stale PING ack, the command reports false.
            assertFalse(link.sendCommand((byte) 120, (byte) 80));
            Thread.sleep(200);
            // The CLOSE sent here is never answered, and the robot thread completes closed only
            // once the phone drops the link.
            link.disconnect(false);
            assertTrue(closed.get(10, TimeUnit.SECONDS));
            // Connects again once the old reader thread, which closes the link as it ends, is done.
            Field reader = PacketConnection.class.getDeclaredField("thread");
            reader.setAccessible(true);
            ((Thread) reader.get(link)).join(10000);
            assertTrue(link.connect());
        }
    }
}
