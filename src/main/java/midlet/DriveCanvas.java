/*
 * Turns keypad presses into left and right motor byte pairs sent over the packet link, and draws
 * the chosen direction through StatusPanel. Holding a key more than 500 ms makes it a long press,
 * which picks the faster pair or, on key 0, toggles full screen. A link must be set through
 * setLink before any key sends a command.
 */
package midlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import midlet.communication.PacketConnection;
import midlet.config.ConfigStore;
import midlet.graphics.StatusPanel;

/**
 * Canvas for driving the robot with the keypad.
 */
public final class DriveCanvas extends Canvas {

	private StatusPanel renderer;
	/**
	 * 0 means stopped, 3 forward and 4 backward. The left and right keys choose their turn pair
	 * from it.
	 */
	private int moveState = 0;
	private int[] speedLevel = new int[1];
	private long lastKeyPressTime;
	private boolean fullScreen = false;
	private boolean fullScreenPending;
	private PacketConnection link;

	/**
	 * The pair 100,100 is the one sent for stop, from the 5 or fire key and from the midlet's
	 * pause handling.
	 */
	public final void sendStop() {
		try {
			link.sendCommand((byte) 100, (byte) 100);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Values above 127 are stored as signed bytes, so a cast of 200 gives -56.
	 */
	private void sendMotors(byte left, byte right) {
		try {
			link.sendCommand(left, right);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	private int[] lastLeft = new int[1];
	private int[] lastRight = new int[1];
	private int[] lastCenter = new int[1];

	/**
	 * When ConfigStore.isSonyP910 is set, the full-screen change waits for the first paint, which
	 * also redoes the layout.
	 */
	public DriveCanvas() {
		fullScreenPending = true;
		if(!ConfigStore.isSonyP910) {
			setFullScreenMode(fullScreen);
		}
		lastCenter[0] = lastLeft[0] = lastRight[0] = 0;
		speedLevel[0] = 10;
		renderer = new StatusPanel();
	}

	public final void paint(Graphics g) {

		if(ConfigStore.isSonyP910 && fullScreenPending) {
			fullScreenPending = false;
			setFullScreenMode(fullScreen);
			renderer.layout(this);
		}
		renderer.paint(g);
	}


	/**
	 * Only the first press is timed, so key repeats during a hold do not reset the start time.
	 */
	protected final void keyPressed(int key) {
		if(lastKeyPressTime == 0) {
			lastKeyPressTime = System.currentTimeMillis();
		}

	}

	/**
	 * For example, a press at 1000 ms and a release at 1600 ms gives 1600 > 1500, a long press.
	 * The time is then cleared for the next key.
	 */
	protected final void keyReleased(int key) {

		// a key held longer than 500 ms counts as a long press
		handleKey(key, System.currentTimeMillis() > lastKeyPressTime + 500);
		lastKeyPressTime = 0;

	}

	private void handleKey(int key, boolean longPress) {
		switch(key) {
			case Canvas.KEY_NUM0:
				// A short press of 0 falls through to driveByKey.
				if(longPress) {
					fullScreen = !fullScreen;
					fullScreenPending = true;
					if(!ConfigStore.isSonyP910) {
						setFullScreenMode(fullScreen);
					}
					repaint();
					return;
				}
		}
		driveByKey(key, longPress);
		repaint();
	}

	private void driveByKey(int key, boolean longPress) {

		boolean turbo = longPress;

		int gameAction = getGameAction(key);
		// Up and down also set moveState, which decides the pairs used by later left and right
		// turns.
		if(key == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			renderer.setLabel("");
			renderer.setSelected(3);
			if(turbo) {
				// TURBO
				sendMotors((byte) 200, (byte) 0);
			} else {
				// WALK
				sendMotors((byte) 120, (byte) 80);
			}
			moveState = 3;
		} else if(key == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			renderer.setLabel("");
			renderer.setSelected(4);
			if(turbo) {
				// TURBO
				sendMotors((byte) 0, (byte) 200);
			} else {
				// WALK
				sendMotors((byte) 80, (byte) 120);
			}
			moveState = 4;
		} else if(key == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
			renderer.setLabel("");
			renderer.setSelected(2);
			// From standstill the turn is in place. Otherwise it depends on the last direction,
			// and any state other than 0 or 3 is treated as backward.
			if(moveState == 0) {
				// STATIC
				if(turbo) {
					sendMotors((byte) 0, (byte) 0);
				} else {
					sendMotors((byte) 80, (byte) 80);
				}
			} else if(moveState == 3) {
				// FORWARD
				if(turbo) {
					sendMotors((byte) 100, (byte) 0);
				} else {
					sendMotors((byte) 120, (byte) 0);
				}

			} else {
				// BACKWARD
				if(turbo) {
					sendMotors((byte) 100, (byte) 200);
				} else {
					sendMotors((byte) 80, (byte) 200);
				}
			}
		} else if(key == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
			renderer.setLabel("");
			renderer.setSelected(1);
			if(moveState == 0) {
				// STATIC
				if(turbo) {
					sendMotors((byte) 200, (byte) 200);
				} else {
					sendMotors((byte) 120, (byte) 120);
				}
			} else if(moveState == 3) {
				// FORWARD
				if(turbo) {
					// FORWARD + ACCEL
					sendMotors((byte) 200, (byte) 100);
				} else {
					sendMotors((byte) 200, (byte) 80);
				}
			} else {
				// BACKWARD
				if(turbo) {
					sendMotors((byte) 0, (byte) 100);
				} else {
					sendMotors((byte) 0, (byte) 120);
				}
			}
		} else if(key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
			renderer.setLabel("STOP");
			repaint();
			renderer.setSelected(0);
			moveState = 0;
			sendStop();
		}
	}

	/**
	 * The layout is redone whenever the canvas is shown or resized, so StatusPanel fits the
	 * current size.
	 */
	protected final void showNotify() {
		renderer.layout(this);
		repaint();
	}

	protected final void hideNotify() {
	}

	protected final void sizeChanged(int w, int h) {
		renderer.layout(this);
		repaint();
	}

	public final void setLink(PacketConnection link) {
		this.link = link;
	}
}
