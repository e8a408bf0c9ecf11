package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of play (jobs.md J7-J16), each run on the real MIDlet through GameHarness with keys as a player
 * presses them (cheat codes where the job is reached by many moves), then the rules play rests on, set up on
 * the game's own Board: cascade and combo scoring, locks and coins, the no-moves reshuffle, the duel AI.
 */
public class PlayJobsTest {

	private static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LSK = -6;
	private GameHarness h;

	@After
	public void tearDown() throws Exception {
		if (h != null) {
			h.close();
		}
	}

	/** Boots the game and goes past the sound prompt, licensor and splash to the main menu. */
	private void boot() throws Exception {
		// Shortens every key to 300 ms. keyPause is static, so the value stays for later tests in
		// the JVM.
		GameHarness.keyPause = 150;
		h = new GameHarness(GameHarness.GAME).start();
		await(() -> screen() == 4 && menu() == 1, 15000);
		h.keys(DOWN, FIRE);
		// fire skips the licensor and splash screens (menus 3 and 4), each once, so no fire is left over for the main menu
		for (int i = 0; i < 20 && !GameHarness.waitUntil(() -> screen() == 4 && menu() == 5, 500); i++) {
			int m = menu();
			if (m == 3 || m == 4) {
				h.keys(FIRE);
				GameHarness.waitUntil(() -> menu() != m, 12000);
			}
		}
		assertEquals(5, menu());
		// the tutorial's popups (Options, on by default) are left out here; the story test keeps them
		h.invoke("setTutorialOn", false);
	}

	/** From the main menu: the cheat that selects a level (world from 1, level from 1), then New game. */
	private void newGame(int world, int level) throws Exception {
		if (world > 0) {
			// The level takes two digits: world 1 level 3 gives "#4686103".
			String code = "#4686" + world + level / 10 + level % 10;
			for (char c : code.toCharArray()) {
				h.keys(c);
			}
			// the digits 8 and 2 also move the menu bar down and up: bring it back to New game
			int down = code.length() - code.replace("8", "").length() - (code.length() - code.replace("2", "").length());
			for (int i = 0; i < down; i++) {
				h.keys(UP);
			}
		}
		h.keys(FIRE);
		await(() -> menu() == 28, 3000);
		h.keys('2');
		Thread.sleep(2200);
		h.keys(LSK);
		// Screen 7 with a board state other than 7 means the board is up but still showing its
		// texts.
		await(() -> screen() == 7 && state() != 7, 10000);
	}

	/** Presses fire through texts and popups until play (board state 7) runs. */
	private void toPlay() throws Exception {
		for (int i = 0; i < 12; i++) {
			// Play is checked twice, 400 ms apart, so a short moment of play before the next popup
			// does not end the loop.
			if (state() == 7 && phase() == 0) {
				Thread.sleep(400);
				if (state() == 7 && phase() == 0) {
					return;
				}
			}
			h.keys(FIRE);
		}
		assertEquals(7, state());
	}

	private void await(BooleanSupplier cond, long ms) throws InterruptedException {
		if (!GameHarness.waitUntil(cond, ms)) {
			throw new AssertionError("timed out in screen " + screen() + " menu " + menu() + " board state " + state()
					+ " phase " + phase() + " turn " + num("turn") + " held " + h.get("holdingPiece") + " picked "
					+ java.util.Arrays.toString((byte[]) GameHarness.get(h.get("grid"), "picked")) + " swapped "
					+ GameHarness.get(h.get("grid"), "swapped") + " locked " + h.get("moveMade") + " cursor "
					+ num("cursorCol") + "," + num("cursorY") + " settled " + GameHarness.get(h.get("grid"), "settled"));
		}
	}

	private int screen() {
		return (Integer) h.invoke("getScreenState");
	}

	private int menu() {
		return (Integer) h.invoke("currentId");
	}

	private int state() {
		return (Integer) h.invoke("getState");
	}

	private int phase() {
		return (Integer) h.get("boardPhase");
	}

	private int level() {
		return (Integer) h.invoke("getCurrentLevel");
	}

	private int moves() {
		return (Integer) h.invoke("getLevelScore");
	}

	private int coins() {
		return (Integer) h.invoke("getCoins");
	}

	private int num(String field) {
		return (Integer) h.get(field);
	}

	private long timer(int id) {
		return (Long) h.invokeStatic("unnamed.FrameTimer", "elapsed", id);
	}

	private int[] cells() {
		return (int[]) GameHarness.get(h.get("grid"), "values");
	}

	private static int kind(int[] v, int c, int r) {
		// A hole (kind 7) gets a negative value that differs per board cell, so two holes never
		// count as a run and inLine rejects it.
		return c < 0 || r < 0 || c > 7 || r > 7 || (v[r * 8 + c] & 7) == 7 ? -1 - r * 8 - c : v[r * 8 + c] & 7;
	}

	/** True when the piece at (c, r) lies in a line of three or more. */
	private static boolean inLine(int[] v, int c, int r) {
		// x and y include the piece itself, so a line of three needs two like pieces beside it in
		// a row or column.
		int k = kind(v, c, r), x = 1, y = 1;
		for (int i = c - 1; kind(v, i, r) == k; i--) x++;
		for (int i = c + 1; kind(v, i, r) == k; i++) x++;
		for (int i = r - 1; kind(v, c, i) == k; i--) y++;
		for (int i = r + 1; kind(v, c, i) == k; i++) y++;
		return k >= 0 && (x >= 3 || y >= 3);
	}

	/** True when exchanging the pieces of cells a and b makes a line with either of them. */
	private static boolean makesLine(int[] cells, int a, int b) {
		int[] v = cells.clone();
		v[a] = cells[b];
		v[b] = cells[a];
		return inLine(v, a % 8, a / 8) || inLine(v, b % 8, b / 8);
	}

	/** The first swap {c, r, c2, r2} of free neighbours that makes a line, or null. */
	private static int[] findSwap(int[] cells) {
		return findSwap(cells, 0);
	}

	/** The swap after the first skip ones, or null. */
	private static int[] findSwap(int[] cells, int skip) {
		int[] v = cells.clone();
		for (int a = 0; a < 64; a++) {
			for (int b : new int[] { a + 1, a + 8 }) {
				// The neighbours are the cell to the right (not across a row end, where b % 8 ==
				// 0) and the cell below. 0x67 keeps the kind and bits 5-6, so a cell is free only
				// with kind 0-5 and both bits clear. Equal kinds are skipped since exchanging them
				// changes nothing.
				if (b > 63 || b == a + 1 && b % 8 == 0 || (v[a] & 0x67) > 5 || (v[b] & 0x67) > 5 || (v[a] & 7) == (v[b] & 7)) {
					continue;
				}
				// skip counts down only on swaps that make a line, so skip 1 returns the second
				// such swap.
				if (makesLine(v, a, b) && skip-- == 0) {
					return new int[] { a % 8, a / 8, b % 8, b / 8 };
				}
			}
		}
		return null;
	}

	/** Walks the cursor to (c, r) with the arrow keys. */
	private void cursorTo(int c, int r) throws Exception {
		for (int i = 0; i < 20 && (num("cursorCol") != c || num("cursorY") != r); i++) {
			// col * 8 + row only serves to notice that the cursor moved. Each key waits up to 1 s
			// for that, as a key can land between frames.
			int at = num("cursorCol") * 8 + num("cursorY");
			// Columns are walked first, then rows.
			h.keys(num("cursorCol") < c ? RIGHT : num("cursorCol") > c ? LEFT : num("cursorY") < r ? DOWN : UP);
			GameHarness.waitUntil(() -> num("cursorCol") * 8 + num("cursorY") != at, 1000);
		}
	}

	/** Picks the piece at (c, r) with fire and moves it onto its neighbour (c2, r2). */
	private void swap(int[] s) throws Exception {
		cursorTo(s[0], s[1]);
		settle();
		h.keys(FIRE);
		GameHarness.waitUntil(() -> (Boolean) h.get("holdingPiece"), 3000);
		settle();
		// The tests pick the neighbour to the right, below, left or above, in that order.
		h.keys(s[2] > s[0] ? RIGHT : s[3] > s[1] ? DOWN : s[2] < s[0] ? LEFT : UP);
	}

	/** Waits until no piece moves: a key stops the hint's wobble, and a pick waits for its pieces to come back. */
	private void settle() throws InterruptedException {
		GameHarness.waitUntil(() -> (Boolean) GameHarness.get(h.get("grid"), "settled"), 3000);
	}

	/** Plays the swap and waits until the board is back to input on the player's turn, or play stops. */
	private void move(int[] s) throws Exception {
		startMove(s);
		// Turn 0 is the player's, so in a duel this also waits out the boss's turn.
		await(() -> phase() == 0 && num("turn") == 0 || state() != 7, 30000);
		// States 0, 6 and 8 wait for fire; up to five of them are pressed through.
		for (int i = 0; i < 5 && (state() == 0 || state() == 6 || state() == 8); i++) {
			h.keys(FIRE);
			GameHarness.waitUntil(() -> state() != 7 || phase() == 0, 30000);
		}
	}

	/** Plays the swap until the board takes it (leaves phase 0). */
	private void startMove(int[] s) throws Exception {
		for (int i = 0; i < 4; i++) {
			GameHarness.waitUntil(() -> state() == 7 && phase() == 0, 3000);
			// Later tries use the i-th other swap of the current board, in case the given one is
			// refused. s is used again when there is none.
			int[] other = i == 0 ? null : findSwap(cells(), i);
			swap(other != null ? other : s);
			if (GameHarness.waitUntil(() -> phase() != 0, 4000)) {
				break;
			}
			// a key lost between frames: drop a piece still held and try again
			if ((Boolean) h.get("holdingPiece")) {
				h.keys(FIRE);
			}
			Thread.sleep(500);
		}
		// Fails with the state dump when no try was taken.
		await(() -> phase() != 0, 100);
	}

	/** Plays the first valid move found on the board. */
	private void playMove() throws Exception {
		move(findSwap(cells()));
	}

	/** Writes the kind (low 3 bits) of every cell from a pattern with no line and no move: (c + 2r) % 5. */
	private void noMoveBoard(int extraBits) {
		int[] v = cells();
		for (int i = 0; i < 64; i++) {
			// ~0x67 clears the kind and bits 5-6 and keeps the rest. Cell 9 (column 1, row 1) gets
			// (1 + 2) % 5 = 3; row 0 reads 0 1 2 3 4 0 1 2.
			v[i] = (v[i] & ~0x67) | ((i % 8 + 2 * (i / 8)) % 5) | 2048 | extraBits;
		}
		GameHarness.set(h.screen(), "fullRepaint", true);
	}

	/** J7: the story runs intro, chapter and level texts, the objective, and after a win the next level. */
	@Test
	public void storyGoesThroughTextsToTheNextLevel() throws Exception {
		boot();
		newGame(0, 0);
		int[] seen = new int[4];
		// seen is indexed by board state. The three texts are states 1, 2 and 3, and index 0 stays
		// 0.
		for (int i = 1; i <= 3; i++) {
			await(() -> state() >= 1 && state() <= 3, 3000);
			seen[state()]++;
			h.keys(FIRE);
		}
		assertEquals("story, chapter and level texts", "[0, 1, 1, 1]", java.util.Arrays.toString(seen));
		await(() -> state() == 5, 3000);
		toPlay();
		// This is the cheat the versus test uses to raise the end request; the check after the
		// next move acts on it.
		h.keys('#', '8', '9', '4', '6');
		playMove();
		await(() -> state() == 11 || state() == 9, 10000);
		toLevel(1);
		assertEquals("same chapter: level text, not chapter text", 3, state());
		h.keys(FIRE);
		await(() -> state() == 5, 5000);
		assertEquals("highest level reached is kept", 1, h.invoke("getHighestLevel"));
	}

	/** Presses fire on the won screen (and any achievement popup) until level n is loaded. */
	private void toLevel(int n) throws Exception {
		for (int i = 0; i < 10 && level() != n; i++) {
			h.keys(FIRE);
		}
		await(() -> level() == n && screen() == 7 && state() >= 1 && state() <= 5, 10000);
	}

	/** J8: the cursor moves and wraps, a swap that makes a line clears it, the level clock runs across moves. */
	@Test
	public void cursorSwapMatchAndTheLevelClock() throws Exception {
		boot();
		newGame(1, 3);
		toPlay();
		int c = num("cursorCol");
		// Eight steps on an eight-column row come back to the starting column.
		h.keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		assertEquals("eight steps wrap round the row", c, num("cursorCol"));
		// Lets the clock run for a second so that a restart would show.
		Thread.sleep(1000);
		long clock = timer(0);
		playMove();
		assertTrue("the match scores", moves() > 0);
		assertTrue("the level clock is not restarted by a move", timer(0) > clock);
	}

	/** J9: a line of five scores 5 a piece and 200 more and counts a bonus; coins are collected, a lock takes a hit. */
	@Test
	public void scoringBonusCoinsAndLocks() throws Exception {
		boot();
		newGame(1, 3);
		toPlay();
		noMoveBoard(0);
		int[] v = cells();
		// Row 7 reads 3 3 1 3 3 with a 3 above the 1, so exchanging (2,6) and (2,7) makes a line
		// of five 3s. That scores at least 5 * 5 + 200 = 225, and cascades may add more.
		put(v, 0, 7, 3); put(v, 1, 7, 3); put(v, 2, 7, 1); put(v, 3, 7, 3); put(v, 4, 7, 3); put(v, 2, 6, 3);
		int bonuses = num("playerFiveLines");
		move(new int[] { 2, 6, 2, 7 });
		assertTrue("line of five: 5 a piece and 200", moves() >= 5 * 5 + 200);
		assertTrue(num("playerFiveLines") > bonuses);
		noMoveBoard(0);
		v = cells();
		// Row 0 reads 5 5 4 with a 5 below the 4, so the exchange lines up three of kind 5, the
		// coins counted below.
		put(v, 0, 0, 5); put(v, 1, 0, 5); put(v, 2, 0, 4); put(v, 2, 1, 5);
		put(v, 5, 7, 4); put(v, 6, 7, 4);
		// Cell 61 is (5,7); 0x20 sets its lock bits to 1.
		v[61] |= 0x20;
		int coins = coins();
		move(new int[] { 2, 1, 2, 0 });
		assertEquals("three coins matched", coins + 3, coins());
		// From the pattern, (7,6) holds (7 + 12) % 5 = 4, so moving it down completes 4 4 4 in row
		// 7 over the locked cell.
		move(new int[] { 7, 6, 7, 7 });
		assertEquals("the lock took the hit", 0, (cells()[61] >> 5) & 3);
	}

	private static void put(int[] v, int c, int r, int kind) {
		v[r * 8 + c] = v[r * 8 + c] & ~7 | kind;
	}

	/** J10: an idle player is shown a valid swap; a board with no move is cleared and refilled. */
	@Test
	public void hintAndNoMovesReshuffle() throws Exception {
		boot();
		newGame(1, 3);
		toPlay();
		await(() -> (Boolean) h.get("hintWobble"), 6000);
		int[] pair = (int[]) h.get("swapPair");
		assertTrue("the first hint is a move of this board", makesLine(cells(), pair[0], pair[1]));
		playMove();
		await(() -> (Boolean) h.get("hintWobble"), 6000);
		pair = (int[]) h.get("swapPair");
		assertTrue("the hint is a move", makesLine(cells(), pair[0], pair[1]));
		// cells flagged for the reshuffle (group flag, bit 15) on a board with no move left
		noMoveBoard(0x8000);
		h.invoke("setPhase", 6);
		await(() -> state() == 0, 3000);
		h.keys(FIRE);
		// a reshuffle may also earn an achievement, whose popup (board state 8) waits for fire
		await(() -> state() == 8 || state() == 7 && phase() == 0 && findSwap(cells()) != null, 40000);
		toPlay();
		assertNotNull("a move after the reshuffle", findSwap(cells()));
	}

	/**
	 * J11: on level 3-6 the panel holds all four power-ups; each row in turn, chosen and aimed, pays its cost
	 * and acts on the board: smash a piece, break a lock, swap two pieces that are not neighbours, clear a colour.
	 */
	@Test
	public void powerUpsPaidWithCoinsActOnTheBoard() throws Exception {
		boot();
		newGame(3, 6);
		// the level's texts, then the panel shows its new row by itself for 5 s
		for (int i = 0; i < 30 && !(state() == 7 && phase() == 0); i++) {
			h.keys(FIRE);
			Thread.sleep(300);
		}
		toPlay();
		h.keys('#', '2', '6', '4', '6', '#', '2', '6', '4', '6');
		await(() -> coins() == 20, 2000);
		BooleanSupplier idle = () -> state() == 7 && phase() == 0 && !(Boolean) h.get("powerUpActive")
				&& !(Boolean) GameHarness.get(h.get("grid"), "swapped");
		// 1 + 2 + 3 + 6 = 12 fits within the 20 coins, so every row can be paid.
		int[] cost = { 1, 2, 3, 6 };
		for (int row = 0; row < 4; row++) {
			int[] v = cells().clone();
			// v is the board before this row's power-up, and the effects compare against it.
			int a = innerPiece(v, i -> true), k = v[a] & 7;
			// a piece at least two columns away whose exchange with a makes no line
			int b = innerPiece(v, j -> Math.abs(j % 8 - a % 8) > 1 && (v[j] & 7) != k && !makesLine(v, a, j));
			// One test per row: a becomes a hole (kind 7), a loses its lock bits, a and b hold
			// each other's kinds, or fewer pieces of kind k remain.
			BooleanSupplier[] effect = { () -> (cells()[a] & 7) == 7, () -> (cells()[a] & 0x60) == 0,
					() -> (cells()[a] & 7) == (v[b] & 7) && (cells()[b] & 7) == k, () -> count(cells(), k) < count(v, k) };
			if (row == 1) {
				// cells() is the board's own array, so this gives a a lock for row 1 to break.
				cells()[a] |= 0x20;
			}
			int spent = num("levelCoinsSpent");
			if (row == 2) {
				// the swap is opened while the idle hint moves its pair
				await(() -> (Boolean) h.get("hintWobble") && !(Boolean) GameHarness.get(h.get("grid"), "settled"), 8000);
			}
			h.keys(LSK);
			await(() -> state() == 6 || state() == 14, 2000);
			if (state() == 6) {
				h.keys(FIRE);
			}
			await(() -> state() == 14, 2000);
			// Moves the panel cursor up until it rests on this row, with at most eight keys.
			for (int i = 0; i < 8 && num("cursor") != row; i++) {
				h.keys(UP);
			}
			// Fire is pressed until the panel leaves step 0.
			for (int i = 0; i < 10 && num("panelStep") == 0; i++) {
				h.keys(FIRE);
			}
			assertEquals("targeting with row " + row, 1, num("panelStep"));
			cursorTo(a % 8, a / 8);
			h.keys(FIRE);
			if (row == 2) {
				cursorTo(b % 8, b / 8);
				h.keys(FIRE);
			}
			// the effect is seen while the move lasts (a refill may bring the colour back); an achievement popup waits for fire
			boolean acted = false;
			for (long end = System.currentTimeMillis() + 30000; !(acted && idle.getAsBoolean()) && System.currentTimeMillis() < end; Thread.sleep(20)) {
				// acted stays true once seen, so a later refill of the colour does not undo it.
				acted |= effect[row].getAsBoolean();
				if (state() == 8) {
					h.keys(FIRE);
				}
			}
			assertTrue("row " + row + " acts on the board", acted);
			assertEquals("row " + row + " paid", cost[row], num("levelCoinsSpent") - spent);
			Thread.sleep(400);
			await(idle, 5000);
		}
	}

	/** The first cell in columns and rows 1-6 (clear of corner holes) with a free piece of kind 0-4 that ok takes. */
	private static int innerPiece(int[] v, java.util.function.IntPredicate ok) {
		// (v & 0x67) < 5 admits only kinds 0-4 with bits 5-6 clear. Returns -1 when no cell fits.
		for (int i = 9; i < 55; i++) {
			if (i % 8 > 0 && i % 8 < 7 && (v[i] & 0x67) < 5 && ok.test(i)) {
				return i;
			}
		}
		return -1;
	}

	private static long count(int[] v, int kind) {
		return java.util.Arrays.stream(v).filter(x -> (x & 7) == kind).count();
	}

	/** J12: a duel from level select; the boss takes his turn; the player wins by collecting the target. */
	@Test
	public void duelAgainstTheBoss() throws Exception {
		boot();
		h.keys(DOWN, FIRE);
		await(() -> menu() == 10, 2000);
		h.keys(DOWN, FIRE);
		await(() -> menu() == 12, 2000);
		h.keys(FIRE);
		await(() -> screen() == 7 && state() == 5, 10000);
		assertTrue("a duel level", (Boolean) h.invoke("isDuel"));
		toPlay();
		startMove(findSwap(cells()));
		await(() -> num("turn") == 1 && (phase() == 9 || phase() == 10), 10000);
		// The snapshot is taken during the boss's turn, so its move shows as a change.
		int[] before = cells().clone();
		await(() -> num("turn") == 0 && phase() == 0, 30000);
		assertFalse("the boss moved", java.util.Arrays.equals(before, cells()));
		// the boss's swap power-up keeps the best of the swaps it scores, and a hole (kind 7) starts no run
		assertTrue("the best scored swap", bossSwapMakesLine(new int[][] { { 3, 6, 2 }, { 5, 7, 0 }, { 0, 1, 5 } }));
		assertTrue("no run of holes", bossSwapMakesLine(new int[][] { { 4, 7, 5 }, { 0, 4, 4 }, { 2, 7, 7 }, { 3, 1, 7 }, { 5, 1, 7 } }));
		// the player's count reaches the target: the check that follows a move ends the duel won
		GameHarness.set(h.screen(), "firstGoalCount", h.invoke("getLevelTarget", 0));
		h.invoke("setPhase", 5);
		await(() -> state() == 11, 10000);
		h.keys(FIRE);
		await(() -> screen() == 4, 10000);
	}

	/** On the no-move pattern with the given {c, r, kind} cells: true when the pair that the boss's swap power-up picks (findBestPair, no kind wanted) makes a line. */
	private boolean bossSwapMakesLine(int[][] pieces) {
		// A pattern board with no flag bits, built apart from the game's board.
		int[] v = new int[64], pair = new int[2];
		for (int i = 0; i < 64; i++) {
			v[i] = (i % 8 + 2 * (i / 8)) % 5;
		}
		for (int[] p : pieces) {
			put(v, p[0], p[1], p[2]);
		}
		// The game fills pair; a negative first index counts as no pair found.
		h.invoke("findBestPair", v, pair, -1, 0, -1, 0);
		return pair[0] >= 0 && makesLine(v, pair[0], pair[1]);
	}

	/** J12: a lost tile duel is replayed with its full count of turns. */
	@Test
	public void tileDuelReplayedWithAllItsTurns() throws Exception {
		boot();
		h.keys('#', '6', '7', '3', '6', DOWN, FIRE);
		await(() -> menu() == 10, 2000);
		h.keys(DOWN, FIRE);
		await(() -> menu() == 12, 2000);
		h.keys(DOWN, FIRE);
		await(() -> screen() == 7 && state() == 5, 10000);
		toPlay();
		await(() -> phase() == 0 && num("turn") == 0, 30000);
		// the end request of cheat #5673: the check after the move ends the duel lost
		GameHarness.set(h.screen(), "boardFlags", num("boardFlags") | 0x1000);
		startMove(findSwap(cells()));
		await(() -> state() == 12, 10000);
		h.keys(FIRE);
		await(() -> state() == 5, 5000);
		assertEquals("no turn counted", 0, num("duelTurns"));
	}

	/** J13: the level clock running out loses the level; fire replays it. */
	@Test
	public void levelLostOnTimeIsReplayed() throws Exception {
		boot();
		newGame(1, 3);
		toPlay();
		// Sets clock 0 to three minutes, which the test takes to be past this level's limit; the
		// board then shows lost (state 12).
		h.invokeStatic("unnamed.FrameTimer", "setTime", 0, 3L * 60000);
		await(() -> state() == 12, 10000);
		h.keys(FIRE);
		await(() -> state() == 5, 5000);
		// getCurrentLevel counts from 0, so world 1 level 3 reads 2: the same level again.
		assertEquals(2, level());
		// Under 5 s because the replay restarted the clock.
		assertTrue("the clock starts again", timer(0) < 5000);
	}

	/** J14: 10000 pieces matched earns achievement 6 mid-level; its bonus, the statistics and the flag are kept. */
	@Test
	public void achievementCountedShownAndKept() throws Exception {
		boot();
		newGame(1, 3);
		toPlay();
		// One short of 10000, so the next match crosses it.
		GameHarness.set(h.screen(), "piecesCleared", 9999);
		startMove(findSwap(cells()));
		await(() -> state() == 8, 30000);
		int score = moves();
		h.keys(FIRE);
		await(() -> state() == 7, 3000);
		// 1000 is the achievement's bonus.
		assertEquals("the bonus is paid", score + 1000, moves());
		assertTrue(((boolean[]) h.get("achieved"))[6]);
		h.keys('#', '8', '9', '4', '6');
		playMove();
		await(() -> state() == 11 || state() == 9, 10000);
		for (int i = 0; i < 5 && state() == 9; i++) {
			h.keys(FIRE);
		}
		await(() -> state() == 11, 3000);
		assertTrue("matched pieces are added up", num("piecesCleared") > 10000);
		// The saved game lives in the RMS home, which restart() keeps.
		h.restart();
		await(() -> screen() == 4, 15000);
		// Read from the new boot's screen, so the value comes from the record store.
		assertTrue("kept in the saved game", ((boolean[]) h.get("achieved"))[6]);
		assertTrue(num("piecesCleared") > 10000);
	}

	/** J15: level select plays an unlocked puzzle level in practice mode and returns to the menu after a win. */
	@Test
	public void levelSelectPracticeReturnsToMenu() throws Exception {
		boot();
		h.keys(DOWN, FIRE);
		await(() -> menu() == 10, 2000);
		h.keys(FIRE);
		await(() -> menu() == 11, 2000);
		Object list = h.invoke("currentMenu");
		// The harness starts with an empty RMS home, hence a fresh profile.
		assertEquals("a fresh profile lists the first two levels", 2, ((int[]) GameHarness.call(list.getClass(), list, "getTargets")).length);
		// coins left from the story are not spent by the practice level's start
		h.invoke("setCoins", 10);
		h.keys(FIRE);
		await(() -> screen() == 7 && state() == 5, 10000);
		assertEquals("no coins spent", 0, num("levelCoinsSpent"));
		assertEquals(0, h.invoke("getMode"));
		// level() counts from 0, so this is the first level.
		assertEquals(0, level());
		toPlay();
		h.keys('#', '8', '9', '4', '6');
		playMove();
		await(() -> state() == 11, 10000);
		h.keys(FIRE);
		await(() -> screen() == 4 && menu() == 5, 10000);
	}

	/** J16: a one-round versus: each player gets ready and plays, the round and the match are decided. */
	@Test
	public void versusRoundBetweenTwoPlayers() throws Exception {
		boot();
		h.keys(DOWN, DOWN, FIRE);
		await(() -> menu() == 55, 2000);
		h.keys(FIRE);
		await(() -> screen() == 7 && state() == 5, 10000);
		for (int player = 1; player <= 2; player++) {
			// Fire is pressed until it is this player's turn (turn 0 for player 1, 1 for player 2)
			// and the board awaits its start.
			for (int i = 0; i < 8 && !(state() == 7 && num("turn") == player - 1 && (Boolean) h.getStatic("unnamed.GameBoard", "turnStartPending")); i++) {
				h.keys(FIRE);
				Thread.sleep(300);
			}
			toPlay();
			assertTrue("player " + player + " may move", (Boolean) h.getStatic("unnamed.GameBoard", "allowActions"));
			int c = num("cursorCol");
			h.keys(RIGHT);
			assertNotEquals(c, num("cursorCol"));
			// the player's phase ends as by the round's goal: the cheat's end request, checked after the move
			h.keys('#', '8', '9', '4', '6');
			await(() -> (num("boardFlags") & 0x2000) != 0, 2000);
			startMove(findSwap(cells()));
			await(() -> state() == 5, 20000);
		}
		for (int i = 0; i < 40 && state() != 11; i++) {
			if (state() == 5) {
				h.keys(FIRE);
			} else {
				Thread.sleep(300);
			}
		}
		assertEquals(11, state());
		// Compared as a Byte, because assertEquals(Object, Object) would find an Integer 1
		// unequal.
		assertEquals("one round played", (byte) 1, h.getStatic("unnamed.GameBoard", "roundIndex"));
		h.keys(FIRE);
		await(() -> screen() == 4 && menu() == 5, 10000);
	}

	/** J16: a versus board starts with every tile neutral; in the coin race a matched coin counts for the side on turn. */
	@Test
	public void versusBoardAndCoinRace() throws Exception {
		boot();
		// Written before the match is chosen, so every round is played in mode 2, the coin race
		// checked here. The array belongs to this boot's classes.
		java.util.Arrays.fill((byte[]) h.getStatic("unnamed.GameBoard", "roundModes"), (byte) 2);
		h.keys(DOWN, DOWN, FIRE);
		await(() -> menu() == 55, 2000);
		h.keys(DOWN, FIRE);
		await(() -> screen() == 7 && state() == 5, 10000);
		toPlay();
		// Bits 3-4 are 1 on every cell, so no tile belongs to either side.
		assertTrue("no tile is a side's", java.util.Arrays.stream(cells()).allMatch(v -> (v >> 3 & 3) == 1));
		noMoveBoard(0);
		int[] v = cells();
		// Row 5 reads 5 5 1 with a 5 above the 1, so the exchange lines up three coins on player
		// 1's turn.
		put(v, 0, 5, 5); put(v, 1, 5, 5); put(v, 2, 5, 1); put(v, 2, 4, 5);
		move(new int[] { 2, 4, 2, 5 });
		assertEquals("three coins matched by player 1", 3, num("firstGoalCount"));
	}
}
