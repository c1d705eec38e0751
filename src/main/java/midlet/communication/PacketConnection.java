package midlet.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import midlet.BoeBotMidlet;
import midlet.connection.BluetoothStream;

/**
 * Provides a means to communicate with the Boe-Bot in order to send it
 * commands. It handles the low-level protocol through the Bluetooth
 * layer.
 *
 * <p>
 * In addition it notifies registered listeners when the connection is
 * established or lost.
 * </p>
 */
public final class PacketConnection implements Runnable {
	/** The object representing the bluetooth connection. */
	private BluetoothStream connection;

	/** The listeners (usually application modes) which are notified. */
	private Vector listeners;

	/** The thread for receiving packets from the Boe-Bot. */
	private Thread thread;

	/** Whether the thread should stop executing. */
	private volatile boolean stopRequested;

	/** Packet stream for receiving. */
	private volatile InputStream input;

	/** Packet stream for transmission. */
	private volatile OutputStream output;

	/** The buffer used to send commands to the Boe-Bot. */
	private final byte[] sendBuffer;

	/** The buffer used to receive packets from the Boe-Bot. */
	private final byte[] receiveBuffer;

	/** The current sequence number. */
	private byte sequence;

	/** The duration to wait for acknowledgement responses. */
	private long timeoutMillis;

	/** The ack-waiting lock. */
	private AckWaiter ackLock;
	
	/** Whether we are currently connected or not. */
	private volatile boolean connected;

	/**
	 * Creates a new packet connection.
	 *
	 * @param stream The bluetooth stream.
	 */
	public PacketConnection(final BluetoothStream stream) {
		// Packet layout is 5 bytes. Byte 0 is never changed here, byte 1 carries the sequence,
		// byte 2 the packet type, and bytes 3-4 the parameters. Bytes 3-4 start at 100 and are
		// changed only by sendCommand(), so PING and CLOSE carry whatever the last command left
		// there.
		sendBuffer = new byte[] { (byte) 0xFF, 0, 0, 100, 100 };
		// Incoming packets are also 5 bytes. Only byte 1 is looked at.
		receiveBuffer = new byte[5];
		connection = stream;
		// With 100 ms per wait, this allows up to 30 transmissions of one packet.
		timeoutMillis = 3000L;

		ackLock = new AckWaiter();

		// Create the background receiving thread.
		thread = new Thread(this);

		// Create a new listeners list (for application mode).
		listeners = new Vector(1);
	}

	/**
	 * Notifies all registered connection listeners that the connection
	 * was established or lost.
	 *
	 * @param connected Whether the connection was established.
	 */
	private void notifyListeners(boolean connected) {
		// Notify listeners.
		for (Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
			// Each branch consumes exactly one element, so each listener is called once per
			// notification.
			if (connected) {
				((BoeBotMidlet) e.nextElement()).onConnected();
			} else {
				((BoeBotMidlet) e.nextElement()).onDisconnected();
			}
		}

		// The flag changes only after every listener has run, so listeners still see the previous
		// value.
		this.connected = connected;
	}

	/**
	 * Adds a connection listener (usually application modes) to the list
	 * of listeners notified about connection events. <code>null</code>
	 * values cause an {@link IllegalArgumentException}.
	 *
	 * <p>
	 * If a listener already is in the list, adding it again results in
	 * multiple notifications (>1).
	 * </p>
	 *
	 * @param listener The connection listener.
	 */
	public final synchronized void addListener(final BoeBotMidlet listener) {
		if (listener == null) {
			throw new IllegalArgumentException(
					"Connection <listener> cannot be null");
		}

		// Add listener, notification will happen in event that the
		// connection happens.
		listeners.addElement(listener);
	}

	/**
	 * Attempts to connect to the Boe-Bot.
	 *
	 * @return Whether connection has been established.
	 */
	public final synchronized boolean connect() {
		try {
			if (!connection.open()) {
				connection.close();
				return false;
			}

			// Open packet streams.
			input = connection.getInputStream();
			output = connection.getOutputStream();
		} catch (IOException exception) {
			closeConnection();
			return false;
		}

		// Must be true before the ping, since sendAndAwaitAck() refuses to send otherwise. The
		// reader thread must also be running, because acks arrive only through readPacket().
		connected = true;
		// Start the reading thread and try to determine if we are
		// connected (or not).
		this.stopRequested = false;
		// A Thread can be started only once, so each connect() starts a new one. The previous one
		// must have ended first, since it closes the link and notifies listeners as it ends.
		thread = new Thread(this);
		thread.start();

		// Send ping command.
		try {
			if (!sendPing()) {
				throw new IOException();
			}
			return true;
		} catch (IOException exception) {
			closeConnection();
			return false;
		}
	}

	/**
	 * Disconnects from the Boe-Bot.
	 *
	 * @param linkLost Whether the Bluetooth link has been lost.
	 */
	public final synchronized void disconnect(final boolean linkLost) {
		if (!connected) {
			return;
		}

		// Tell the Boe-Bot the connection is closing.
		if (!linkLost) {
			// The CLOSE notice is skipped when the link is already gone. A failed send is ignored.
			try {
				sendClose();
			} catch (IOException e) {
				// Data probably won't arrive on the Boe-Bot.
			}
		}

		// Stop the reader thread.
		stopRequested = true;
		// The reader thread checks stopRequested only after the next packet arrives or a read
		// fails, and then it closes the link and notifies listeners. Closing the link here ends
		// a read that no packet would end, as when the CLOSE went unanswered.
		connected = false;
		closeConnection();
	}

	private void closeConnection() {
		try {
			connection.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Queries whether connection to the Boe-Bot exists.
	 *
	 * @return Whether a connection to the Boe-Bot currently exists.
	 */
	public final boolean isConnected() {
		return connected;
	}

	/** {@inheritDoc} */
	public final void run() {
		notifyListeners(true);

		// Wait for packets until reading fails or a stop request occurs.
		try {
			while (readPacket()) {
				synchronized (this) {
					if (stopRequested) {
						break;
					}
				}
			}
		} catch (Exception e) {
			// Log the exception.
			e.printStackTrace();
		}

		// Give up waiting for close response.
		synchronized (ackLock) {
			// Wakes any sender still waiting. acked stays false, so that send reports failure.
			ackLock.notify();
		}

		// Close the connection.
		closeConnection();
		notifyListeners(false);
	}

	/**
	 * Sends the packet and waits for an acknowledgement for it.
	 *
	 * @return Whether the packet has been acknowledged.
	 */
	private boolean sendAndAwaitAck() {
		if (!connected) {
			return false;
		}

		// Synchronize access to input and output streams (send and
		// await ack).
		synchronized (ackLock) {
			// Reset acknowledge marker.
			ackLock.acked = false;

			// Write packet and await response.
			try {
				// Send the packet.
				sendBuffer[1] = sequence;

				// Resend packet if there is no answer.
				for (int i = 0; i < timeoutMillis / 100L; ++i) {
					// The same packet, with the same sequence byte, is written again after every
					// 100 ms without an ack.
					output.write(sendBuffer);
					output.flush();

					// Wait for a short period so we will resend.
					try {
						// wait() releases ackLock, which lets readPacket() set acked and notify
						// from the reader thread.
						ackLock.wait(100L);
					} catch (InterruptedException e1) {
						return false;
					}

					// Stop resending once acknowledged.
					if (ackLock.acked) {
						break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A write failure also asks the reader thread to stop after its next packet.
				stopRequested = true;
				return false;
			}

			// Acknowledgement received?
			if (!ackLock.acked) {
				// Timed out, log it!
				System.err.println("send timed out");
			}
			return ackLock.acked;
		}
	}

	/**
	 * Fully fills the given buffer by reading from the input stream
	 * as necessary.
	 *
	 * @param buffer The buffer to fill.
	 * @return Whether successful or not.
	 * @throws IOException on I/O error.
	 */
	private boolean readFully(byte[] buffer) throws IOException {
		for (int index = 0; index < buffer.length; ) {
			int read = input.read(buffer, index,
					buffer.length - index);
			// Returns false at end of stream, and any partially read bytes are discarded. A read
			// of 0 bytes is simply retried.
			if (read < 0) {
				// End of stream reached.
				return false;
			}
			if (read > 0) {
				index += read;
			}
		}

		return true;
	}

	/**
	 * Reads a packet from the input stream. In case of failure
	 * <code>false</code> is returned.
	 *
	 * @return Whether reading has been successful.
	 * @throws IOException Caught by callers.
	 */
	private boolean readPacket() throws IOException {
		// Read data from connection.
		if (!readFully(receiveBuffer)) {
			return false;
		}

		// Acknowledgement received.
		synchronized (ackLock) {
			// A packet counts as an ack unless its byte 1 is the current sequence, which makes it
			// a late copy of the previous ack. Its byte 1 becomes the sequence echoed in the next
			// send.
			if (receiveBuffer[1] != sequence) {
				sequence = receiveBuffer[1];
				ackLock.acked = true;

				// Wake up send thread.
				ackLock.notify();
			}
		}
		
		return true;
	}

	/**
	 * Sends a <code>PING</code> packet to the Boe-Bot.
	 *
	 * @return Whether the command has been sent.
	 * @throws IOException When I/O errors occur.
	 */
	private boolean sendPing() throws IOException {
		// Every new connection starts at sequence 0.
		sequence = 0;

		// Generate PING command.
		sendBuffer[2] = (byte) 0xCC;

		return sendAndAwaitAck();
	}

	/**
	 * Sends a <code>CLOSE</code> packet to the Boe-Bot.
	 *
	 * @return Whether the command has been sent.
	 * @throws IOException When I/O errors occur.
	 */
	private boolean sendClose() throws IOException {
		// Generate close command.
		sendBuffer[2] = (byte) 0xDD;

		return sendAndAwaitAck();
	}

	/**
	 * Sends a command specified by a command identifier along with a
	 * numeric parameter to the Boe-Bot.
	 *
	 * @param command The command id.
	 * @param parameter A command-dependent parameter.
	 * @return Whether the command has been sent.
	 * @throws IOException When I/O errors occur.
	 */
	public final synchronized boolean sendCommand(final byte command,
			final byte parameter) throws IOException {
		// Generate packet.
		sendBuffer[2] = 0x11;
		// These bytes persist into later PING and CLOSE packets.
		sendBuffer[3] = command;
		sendBuffer[4] = parameter;

		return sendAndAwaitAck();
	}
}
