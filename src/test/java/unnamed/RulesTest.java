package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the game's jobs rest on, checked on the running MIDlet (booted by GameHarness up to its first menu):
 * text lookup, arguments and wrapping (TextBank), key slots and frames (KeyInputBase) and command key
 * sequences (CommandScreen).
 * Where a test needs exact frames it holds the game loop (pauseApp) and plays the frame boundary itself
 * (commitKeyState, as the loop does first thing each frame).
 */
public class RulesTest {

	/** KeyInputBase's tap bit (bit 27): read the live key state and consume the press. */
	private static final int TAP = 1 << 27;

	private GameHarness h;
	private Object game;
	private int keyPause;

	/** Boots the game and waits for its first menu (state 4): texts, fonts and the loop are up. */
	@Before
	public void boot() throws Exception {
		// The static is saved here and restored in tearDown, so the 40 set for these tests does
		// not carry over to later test classes.
		keyPause = GameHarness.keyPause;
		GameHarness.keyPause = 40;
		h = new GameHarness(GameHarness.GAME).start();
		game = h.screen();
		assertTrue("first menu", GameHarness.waitUntil(() -> call(game, "getScreenState").equals(4), 15000));
	}

	@After
	public void tearDown() throws Exception {
		GameHarness.keyPause = keyPause;
		h.close();
	}

	// ---- TextBank: ids, arguments, wrapping --------------------------------------------------------------

	/** An id is page << 16 | file-wide line number; a line outside the page, or a negative id, is null. */
	@Test
	public void textIdSelectsPageAndFileWideLine() {
		assertEquals("Loading...", text(0));
		assertEquals("Chapter $0\nLevel $1", text(4));
		assertEquals("Press any key", text(65536 + 177));
		assertNull("page 0 ends at line 176", text(177));
		assertNull("line 0 is not on page 1", text(65536));
		assertNull(text(-1));
		call(game, "loadText", 2);
		assertEquals("Restart level", text(131072 + 228));
		assertEquals("pages read earlier keep their lines", "Press any key", text(65536 + 177));
	}

	/** "$0".."$9" take args[digit], "$$" is one '$', a lone '$' stays; no placeholder or no args: same array. */
	@Test
	public void formatArgsFillsPlaceholders() {
		char[][] args = chars("A", "B", "C", "D");
		// Text 122 fills args[1], args[2] and args[3]. "$2$3" shows two placeholders joined with
		// no separator.
		assertEquals("Player B time: CD", format((char[]) tb("getString", 122), args));
		// "$a" stays as written, "100$$" gives "100$", "$$0" gives a literal "$0", and only the
		// last "$0" takes args[0].
		assertEquals("$a 100$ $0 is A", format("$a 100$$ $$0 is $0".toCharArray(), args));
		char[] plain = "no placeholders".toCharArray();
		// assertSame checks that nothing is copied when there is nothing to replace.
		assertSame(plain, tb("formatArgs", plain, args));
		char[] marked = "Chapter $0".toCharArray();
		assertSame(marked, tb("formatArgs", marked, null));
		assertSame(marked, tb("formatArgs", marked, new char[0][]));
	}

	/**
	 * With the game's font, text breaks at spaces into greedy lines no wider than the width, the breaking
	 * space dropped; '\n' always breaks (an empty line stays); empty text is one empty line.
	 */
	@Test
	public void wrapBreaksAtSpacesIntoGreedyLines() {
		Object font = call(game, "getFont");
		String text = text(25);
		for (int width : new int[] {176, 80}) {
			List<String> lines = wrap(font, text, width);
			assertTrue(lines.size() > 1);
			// Joining with single spaces gives the text back. This holds only if exactly one space
			// is dropped per break and text 25 has no '\n' or double spaces.
			assertEquals(text, String.join(" ", lines));
			for (int i = 0; i < lines.size(); i++) {
				assertTrue(lines.get(i), width(font, lines.get(i)) <= width);
				if (i + 1 < lines.size()) {
					// Greedy: the line plus a space plus the next line's first word must overflow.
					String next = lines.get(i) + " " + lines.get(i + 1).split(" ")[0];
					assertTrue("greedy: " + next, width(font, next) > width);
				}
			}
		}
		assertEquals(Arrays.asList("one two", "", "three"), wrap(font, "one two\n\nthree", 176));
		assertEquals(Arrays.asList(""), wrap(font, "", 176));
	}

	/**
	 * A word wider than the line breaks at a soft hyphen (drawn as '-') or zero-width space (not drawn),
	 * and without one is cut into the longest prefixes that fit, losing no character.
	 */
	@Test
	public void wrapBreaksOverlongWordsAtSoftBreaksOrCuts() {
		Object font = call(game, "getFont");
		// w is one pixel narrower than the whole word, so it must break. At w + 1 it fits, and the
		// soft hyphen is not drawn.
		int w = width(font, "Unbelievable") - 1;
		assertEquals(Arrays.asList("Unbe-", "lievable", "things"), wrap(font, "Unbe\u00adlievable things", w));
		assertEquals(Arrays.asList("Unbe", "lievable", "things"), wrap(font, "Unbe\u200blievable things", w));
		assertEquals(Arrays.asList("Unbelievable"), wrap(font, "Unbe\u00adlievable", w + 1));
		// 52 letters with no break point at width 40 force cuts.
		String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
		List<String> lines = wrap(font, word, 40);
		assertTrue(lines.size() > 2);
		assertEquals(word, String.join("", lines));
		for (int i = 0; i < lines.size(); i++) {
			assertTrue(lines.get(i), width(font, lines.get(i)) <= 40);
			if (i + 1 < lines.size()) {
				// The line plus the next line's first character must overflow, so each cut is the
				// longest prefix that fits.
				assertTrue("longest prefix", width(font, lines.get(i) + lines.get(i + 1).charAt(0)) > 40);
			}
		}
	}

	// ---- KeyInputBase -----------------------------------------------------------------------------------

	/** Each MIDP key code lands in its own slot and no other; unknown codes land nowhere. */
	@Test
	public void keyCodesMapToSlots() throws Exception {
		// Each pair is {key code, slot}, and -1 means no slot. Slots 12 and 13 get no code here.
		int[][] map = {{'0', 0}, {'1', 1}, {'2', 2}, {'3', 3}, {'4', 4}, {'5', 5}, {'6', 6}, {'7', 7}, {'8', 8},
				{'9', 9}, {'*', 10}, {'#', 11}, {-5, 14}, {-1, 15}, {-2, 16}, {-3, 17}, {-4, 18}, {-8, 19}, {-11, 20},
				{-6, 21}, {-7, 22}, {-10, -1}, {'A', -1}};
		holdLoop();
		for (int[] m : map) {
			call(game, "keyPressed", m[0]);
			// isKeyDown without TAP reads the snapshot committed at the frame, so each press needs
			// a frame.
			frame();
			for (int slot = 0; slot < 23; slot++) {
				assertEquals("code " + m[0] + " slot " + slot, slot == m[1], down(slot));
			}
			// Release and commit so that the next code starts with no key down.
			call(game, "keyReleased", m[0]);
			frame();
		}
	}

	/**
	 * A press is seen by the first frame after it and by no later one, also when the key is pressed and
	 * released between two frames; once released, the key can be pressed anew.
	 */
	@Test
	public void pressIsSeenByOneFrame() throws Exception {
		holdLoop();
		call(game, "keyPressed", -1);
		assertFalse("not before the frame takes it", down(15));
		frame();
		assertTrue(down(15));
		frame();
		assertFalse("held key is not a new press", down(15));
		call(game, "keyReleased", -1);
		frame();
		assertFalse(down(15));
		// The key is pressed and released before the frame takes the snapshot.
		h.keys(-1);
		frame();
		assertTrue("pressed and released between frames", down(15));
		frame();
		assertFalse(down(15));
	}

	/** The tap bit reads the live state, so it sees a press before any frame has taken it, and also one the frame took. */
	@Test
	public void tapBitSeesPressBeforeFrame() throws Exception {
		holdLoop();
		call(game, "keyPressed", -5);
		assertFalse(down(14));
		assertTrue(down(14 | TAP));
		call(game, "keyPressed", -1);
		frame();
		assertTrue(down(15 | TAP));
	}

	// ---- CommandScreen key sequences --------------------------------------------------------------------

	/**
	 * A registered sequence ('#2646': score + 10) typed after '#' fires on the loop thread, not in the key
	 * callback; digits without '#', or a sequence broken by another key, fire nothing; a new '#' restarts.
	 */
	@Test
	public void commandSequenceFiresOnLoopThread() throws Exception {
		int score = (Integer) call(game, "getCoins");
		holdLoop();
		h.keys('#', '2', '6', '4', '6');
		// The key callbacks have run by now, but a held loop must not fire the command.
		Thread.sleep(200);
		assertEquals("held loop: not fired yet", score, call(game, "getCoins"));
		// This releases the loop, and the command fires there.
		call(h.midlet(), "startApp");
		assertTrue(GameHarness.waitUntil(() -> call(game, "getCoins").equals(score + 10), 2000));
		// Digits without '#' and "#26" broken by key -1 both fire nothing.
		h.keys('2', '6', '4', '6', '#', '2', '6', -1, '4', '6');
		Thread.sleep(400);
		assertEquals(score + 10, call(game, "getCoins"));
		// The second '#' restarts the sequence, so only "#2646" counts and it fires once.
		h.keys('#', '2', '6', '#', '2', '6', '4', '6');
		assertTrue(GameHarness.waitUntil(() -> call(game, "getCoins").equals(score + 20), 2000));
	}

	// ---- helpers ----------------------------------------------------------------------------------------

	/** Holds the game loop (the MIDlet's pauseApp) once it waits in checkPauseState; startApp releases it. */
	private void holdLoop() throws Exception {
		call(h.midlet(), "pauseApp");
		// pauseState 2 is the loop waiting in checkPauseState, so no frame runs until startApp.
		assertTrue("loop held", GameHarness.waitUntil(() -> GameHarness.get(game, "pauseState").equals(2), 2000));
	}

	/** The frame boundary of the loop: takes the key snapshot for the next frame. */
	private void frame() {
		// The loop calls this first thing each frame.
		call(game, "commitKeyState");
	}

	private boolean down(int slot) {
		return (Boolean) call(game, "isKeyDown", slot);
	}

	private String text(int id) {
		char[] t = (char[]) tb("getString", id);
		return t == null ? null : new String(t);
	}

	private String format(char[] message, char[][] args) {
		return new String((char[]) tb("formatArgs", message, args));
	}

	private List<String> wrap(Object font, String text, int width) {
		List<String> out = new ArrayList<>();
		for (char[] line : (char[][]) tb("wrapText", font, text.toCharArray(), width)) {
			out.add(new String(line));
		}
		return out;
	}

	private static int width(Object font, String s) {
		return (Integer) call(font, "getTextWidth", s.toCharArray(), 0, s.length());
	}

	private Object tb(String method, Object... args) {
		return call(cls("unnamed.TextBank"), method, args);
	}

	private static char[][] chars(String... s) {
		char[][] out = new char[s.length][];
		for (int i = 0; i < s.length; i++) {
			out[i] = s[i].toCharArray();
		}
		return out;
	}

	private Class<?> cls(String name) {
		try {
			// The game's own class loader is used so that TextBank is the class the running MIDlet
			// uses, with the pages it has already loaded.
			return Class.forName(name, true, game.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** GameHarness.call on an object, or on a class for a static method. */
	private static Object call(Object target, String name, Object... args) {
		// A Class target means a static method, called with a null receiver.
		return target instanceof Class ? GameHarness.call((Class<?>) target, null, name, args)
				: GameHarness.call(target.getClass(), target, name, args);
	}
}
