package unnamed;

/**
 * Bank of stopwatches shared by the game, one per timer id. The game holds a timer while a
 * pause, a menu or a message is shown (hold) and lets it run on afterwards (resume), the pair that
 * GameBoard.openPauseMenu and GameBoard.resumeTimers use; reset starts one again from zero.
 */
public final class FrameTimer {

	private static final int COUNT = 13;
	/**
	 * Start time of a running timer, or the time held by a held one.
	 */
	private static long[] base = new long[COUNT];
	private static boolean[] held = new boolean[COUNT];

	/**
	 * Holds the timer at the time it shows now.
	 */
	public static void hold(int id) {
		if (!held[id]) {
			// While running, base is a start time. Started at 1000 and held at 1500, base becomes
			// 500, the time shown.
			base[id] = System.currentTimeMillis() - base[id];
			held[id] = true;
		}
	}

	/**
	 * Lets a held timer run on from the time it holds.
	 */
	public static void resume(int id) {
		if (held[id]) {
			// The same subtraction turns the held time back into a start time. With 500 held and a
			// resume at 3000, base becomes 2500, so elapsed still reads 500.
			base[id] = System.currentTimeMillis() - base[id];
			held[id] = false;
		}
	}

	/**
	 * Runs the timer again from zero.
	 */
	public static void reset(int id) {
		base[id] = System.currentTimeMillis();
		held[id] = false;
	}

	/**
	 * Milliseconds the timer shows.
	 */
	public static long elapsed(int id) {
		return held[id] ? base[id] : System.currentTimeMillis() - base[id];
	}

	/**
	 * Sets the time the timer shows, leaving it held or running.
	 */
	public static void setTime(int id, long time) {
		base[id] = held[id] ? time : System.currentTimeMillis() - time;
	}

	/**
	 * Moves every timer that was running when the pause began past the pause, so paused time is
	 * not counted.
	 */
	public static void sync(long pauseStart, long pauseLength) {
		// A negative start means no pause to account for.
		if (pauseStart < 0) {
			return;
		}
		for (int i = 0; i < COUNT; i++) {
			// Held timers store a duration rather than a start time, so only running ones started
			// before the pause move.
			if (!held[i] && base[i] <= pauseStart) {
				base[i] += pauseLength;
			}
		}
	}
}
