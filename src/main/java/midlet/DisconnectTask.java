package midlet;

/**
 * Disconnects from the robot and returns to the main menu.
 */
final class DisconnectTask implements Runnable {

	/**
	 * The midlet this task works on.
	 */
	final BoeBotMidlet midlet;

	/**
	 * Creates a new
	 * {@link DisconnectTask}.
	 * @param midlet the {@link BoeBotMidlet} to use.
	 */
	DisconnectTask(BoeBotMidlet midlet) {
		this.midlet = midlet;
	}

	public final void run() {
		// Runs on its own thread. The main menu is shown afterwards on the UI event thread through
		// callSerially.
		BoeBotMidlet.getLink(midlet).disconnect(false);
		BoeBotMidlet.getRobotMenu(midlet).setTicker(null);
		BoeBotMidlet.getDisplay(midlet).callSerially(
				new Runnable() {

					public final void run() {
						BoeBotMidlet.returnToMainMenu(midlet);
					}
				});
	}
}
