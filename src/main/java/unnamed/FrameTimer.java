package unnamed;

/**
 * Bank of stopwatches shared by the game, one per timer id, that can be shifted past a pause.
 */
public final class FrameTimer {

	private static final int COUNT = 13;
	/**
	 * Start time of a running timer, or the elapsed time of a stopped one.
	 */
	private static long[] base = new long[COUNT];
	private static boolean[] running = new boolean[COUNT];

	/**
	 * Runs the timer on from the time it holds.
	 */
	public static void start(int id) {
		if (!running[id]) {
			base[id] = System.currentTimeMillis() - base[id];
			running[id] = true;
		}
	}

	/**
	 * Stops the timer, keeping the time it holds.
	 */
	public static void stop(int id) {
		if (running[id]) {
			base[id] = System.currentTimeMillis() - base[id];
			running[id] = false;
		}
	}

	/**
	 * Sets the timer to zero and runs it.
	 */
	public static void reset(int id) {
		base[id] = System.currentTimeMillis();
		running[id] = true;
	}

	/**
	 * Milliseconds the timer holds.
	 */
	public static long elapsed(int id) {
		return running[id] ? System.currentTimeMillis() - base[id] : base[id];
	}

	/**
	 * Sets the time the timer holds, leaving it running or stopped.
	 */
	public static void setTime(int id, long time) {
		base[id] = running[id] ? System.currentTimeMillis() - time : time;
	}

	/**
	 * Moves every timer that was running when the pause began past the pause, so paused time is
	 * not counted.
	 */
	public static void sync(long pauseStart, long pauseLength) {
		if (pauseStart < 0) {
			return;
		}
		for (int i = 0; i < COUNT; i++) {
			if (running[i] && base[i] <= pauseStart) {
				base[i] += pauseLength;
			}
		}
	}
}
