package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Top link of the screen chain: the canvas itself, with the interruption flags that the lower
 * links share.
 */
public abstract class GameBase extends Canvas {

	/**
	 * True after an interruption until '5' is released; the canvas then shows "Press 5 to Continue".
	 */
	public static boolean suspended;
	/**
	 * Set when the canvas is hidden; the next showNotify suspends instead of resuming.
	 */
	public static boolean wasHidden;

	/**
	 * The game draws its own soft-key bar, so it takes the whole 176x208 screen.
	 */
	public GameBase() {
		setFullScreenMode(true);
	}

	/**
	 * Repaints the canvas and waits until the paint is done. The frame loop calls it between ticks,
	 * as paint needs the canvas lock that a tick holds.
	 */
	public void refresh() {
		repaint();
		// Blocks until paint has returned, so the next tick cannot change state halfway through a
		// paint.
		serviceRepaints();
	}
}
