package midlet.communication;

/** Used to block sending thread until ACK has been received. */
final class AckWaiter {
	/** The ack flag. */
	public boolean acked;
	
	/** Creates a new ack-waiting lock. */
	AckWaiter() {
		// Starts cleared; sendAndAwaitAck() clears it before every send too.
		acked = false;
	}
}
