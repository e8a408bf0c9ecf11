package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Test-only stand-in for the game: one Canvas with a 125 ms loop thread that counts key presses,
 * paints, and keeps the count in an RMS record between runs. Used by GameHarnessSelfTest only.
 */
public class StandInMidlet extends MIDlet {

	/**
	 * The canvas whose fields the self-test reads.
	 */
	public class Screen extends Canvas implements Runnable {
		public int presses, lastKey, frames, saved = -1;
		public String demo;
		volatile boolean running = true;

		/** Counts the key; '0' exits the MIDlet. */
		protected void keyPressed(int key) {
			presses++;
			lastKey = key;
			if (key == '0') {
				destroyApp(true);
				notifyDestroyed();
			}
		}

		/** Loop: one repaint per 125 ms frame until stopped. */
		public void run() {
			while (running) {
				frames++;
				repaint();
				try {
					Thread.sleep(125);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/** Red screen, green bar one pixel per press. */
		protected void paint(Graphics g) {
			g.setColor(0xff0000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0x00ff00);
			g.fillRect(0, 0, presses, 10);
		}
	}

	/** Boots seen by this class's statics (fresh per boot under GameHarness). */
	public static int boots;
	private final Screen screen = new Screen();

	/** Full screen, as the game draws for all of 176x208. */
	public StandInMidlet() {
		screen.setFullScreenMode(true);
	}

	/** Reads the saved count and the demo property, shows the canvas, starts the loop. */
	protected void startApp() {
		boots++;
		screen.demo = getAppProperty("UNITYDEMOMODE");
		try {
			RecordStore rs = RecordStore.openRecordStore("standin", true);
			if (rs.getNumRecords() > 0) {
				screen.saved = rs.getRecord(1)[0];
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Display.getDisplay(this).setCurrent(screen);
		new Thread(screen).start();
	}

	protected void pauseApp() {
	}

	/** Stops the loop and saves the press count. */
	protected void destroyApp(boolean unconditional) {
		screen.running = false;
		try {
			RecordStore rs = RecordStore.openRecordStore("standin", true);
			byte[] b = { (byte) screen.presses };
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, 1);
			} else {
				rs.setRecord(1, b, 0, 1);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
