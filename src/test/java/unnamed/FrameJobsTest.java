package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs around play (jobs.md J1-J6, J17-J28, J30), each run on the real MIDlet through GameHarness with
 * keys as a player presses them, then the rules they rest on: the game record, the settings record, multi-tap.
 */
public class FrameJobsTest {

	/**
	 * Negative codes stand for soft, direction and clear keys; the char keys typed elsewhere are
	 * digits, '#' and '*'.
	 */
	private static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LSK = -6, RSK = -7, CLEAR = -8;
	private GameHarness h;

	@After
	public void tearDown() throws Exception {
		if (h != null) {
			h.close();
		}
	}

	/** Boots the game (with app properties key, value, ...) and waits for the sound prompt. */
	private void boot(String... props) throws Exception {
		h = new GameHarness(GameHarness.GAME);
		for (int i = 0; i < props.length; i += 2) {
			h.property(props[i], props[i + 1]);
		}
		h.start();
		// Menu 1 is the sound prompt; every test starts there.
		awaitMenu(1);
	}

	/** From the sound prompt (keeping its answer) past licensor and splash (a key skips each) to the main menu. */
	private void toMainMenu() throws Exception {
		h.keys(FIRE);
		awaitMenu(3);
		h.keys(FIRE);
		awaitMenu(4);
		h.keys(FIRE);
		awaitMenu(5);
	}

	private int state() {
		return (Integer) h.invoke("getScreenState");
	}

	private int menu() {
		return (Integer) h.invoke("currentId");
	}

	private void awaitMenu(int id) throws Exception {
		// Both must hold, since the same menu id can be current while the screen is in another
		// state.
		assertTrue("menu " + id + ", is " + menu(), GameHarness.waitUntil(() -> state() == 4 && menu() == id, 15000));
	}

	private void awaitState(int s) throws Exception {
		assertTrue("state " + s + ", is " + state(), GameHarness.waitUntil(() -> state() == s, 15000));
	}

	private Object view() {
		return h.invoke("currentMenu");
	}

	/** The item values of the current menu, in order. */
	private int[] values() {
		return (int[]) GameHarness.call(view().getClass(), view(), "getSlot", 2);
	}

	/** All the text lines of the current menu's items, one per line. */
	private String text() {
		StringBuilder b = new StringBuilder();
		for (char[][] page : (char[][][]) GameHarness.call(view().getClass(), view(), "getPages")) {
			for (char[] line : page) {
				b.append(line).append('\n');
			}
		}
		return b.toString();
	}

	/** Moves the cursor down to the item of that value and selects it. */
	private void pick(int value) throws Exception {
		// At most 12 DOWN presses, so a missing value cannot loop forever. FIRE is pressed either
		// way, and the assertions that follow catch a wrong item.
		for (int i = 0; i < 12 && (Integer) GameHarness.call(view().getClass(), view(), "getCurrentValue") != value; i++) {
			h.keys(DOWN);
		}
		h.keys(FIRE);
	}

	private void type(String s) throws Exception {
		for (char c : s.toCharArray()) {
			h.keys(c);
		}
	}

	/** New game from the main menu with that name (multi-tap keys); waits for the first board state. */
	private void newGame(String keys) throws Exception {
		pick(2);
		// When menu 27 shows first, LSK passes it on to name entry (28).
		if (menu() == 27) {
			h.keys(LSK);
		}
		awaitMenu(28);
		type(keys);
		h.keys(LSK);
		awaitState(7);
	}

	/** Presses FIRE through story texts and popups until the board is in play (board state 7). */
	private void toPlay() throws Exception {
		// Stops as soon as the board is in state 7, so no extra FIRE reaches play.
		for (int i = 0; i < 10 && !h.invoke("getState").equals(7); i++) {
			h.keys(FIRE);
		}
		assertEquals(7, h.invoke("getState"));
	}

	/** An incoming call: another Displayable takes the screen, then the game's canvas comes back. */
	private void interrupt() throws Exception {
		Displayable game = h.screen();
		Display.getDisplay(h.midlet()).setCurrent(new Form("call"));
		// wasHidden must be seen before the canvas comes back, or showNotify would resume instead
		// of suspending.
		assertTrue(GameHarness.waitUntil(() -> (Boolean) h.getStatic("unnamed.GameBase", "wasHidden"), 3000));
		Display.getDisplay(h.midlet()).setCurrent(game);
		assertTrue(GameHarness.waitUntil(() -> (Boolean) h.getStatic("unnamed.GameBase", "suspended"), 3000));
	}

	private boolean playing(int slot) {
		Object[] players = (Object[]) h.get("players");
		int[] ids = (int[]) h.get("soundIds");
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null && ids[i] == slot) {
				return true;
			}
		}
		return false;
	}

	/** True once the record store exists in the harness's RMS folder. */
	private boolean saved(String store) {
		File[] suites = h.rmsHome().listFiles();
		// Each suite has its own folder; the store file in any of them counts.
		return suites != null && Arrays.stream(suites).anyMatch(d -> new File(d, store + ".rs").exists());
	}

	// J1, J2, J3: loading, one language so no language menu, the sound prompt's countdown, licensor, splash.
	@Test
	public void startUpRunsLoadingPromptCountdownLicensorAndSplash() throws Exception {
		h = new GameHarness(GameHarness.GAME).start();
		assertTrue(state() <= 1);
		awaitMenu(1);
		assertEquals(0, h.invokeStatic("unnamed.TextBank", "getLanguage"));
		assertTrue(text().contains("Yes"));
		assertFalse(saved("jq2009_settings"));
		long t = System.currentTimeMillis();
		awaitMenu(3);
		// Left unanswered, the prompt counts down for more than 7 s before moving on by itself.
		assertTrue(System.currentTimeMillis() - t > 7000);
		// Both records exist once the countdown has ended.
		assertTrue(saved("jq2009_settings") && saved("jq2009_game"));
		// An unanswered prompt leaves sound off.
		assertFalse((Boolean) h.invoke("isSoundEnabled"));
		awaitMenu(4);
		h.keys(FIRE);
		awaitMenu(5);
	}

	// J3, J30: answering Yes turns sound on, plays the menu track, is saved; Options turns it off again.
	@Test
	public void soundPromptAnswerIsSavedAndDrivesTheMusic() throws Exception {
		boot();
		// Moves the prompt's cursor to Yes.
		h.keys(UP);
		toMainMenu();
		assertTrue((Boolean) h.invoke("isSoundEnabled"));
		assertTrue(playing(0));
		h.restart();
		awaitMenu(1);
		assertTrue((Boolean) h.invoke("isSoundEnabled"));
		// After a restart the prompt's cursor starts on the saved answer.
		assertEquals(0, GameHarness.call(view().getClass(), view(), "getCurrentValue"));
		toMainMenu();
		pick(4);
		pick(1);
		assertFalse((Boolean) h.invoke("isSoundEnabled"));
		assertFalse(playing(0));
		// Direct play requests are ignored while sound is off.
		h.invoke("play", 0, 0);
		assertFalse(playing(0));
	}

	// J4: the main menu's items, the wrap of the cursor, CLEAR to the exit confirm and back.
	@Test
	public void mainMenuListsItsItemsAndNavigates() throws Exception {
		boot();
		toMainMenu();
		// Display order of item values. Continue (0) appears only with a saved game and More games
		// (5) only with the catalog property.
		assertArrayEquals(new int[] {2, 1, 10, 3, 4, 8, 7, 9}, values());
		h.keys(UP);
		// UP from the first item wraps to the last, Exit (9).
		assertEquals(9, GameHarness.call(view().getClass(), view(), "getCurrentValue"));
		h.keys(CLEAR);
		awaitMenu(24);
		h.keys(RSK);
		awaitMenu(5);
		pick(1);
		awaitMenu(10);
		h.keys(CLEAR);
		awaitMenu(5);
	}

	// J5, J6, J21: a named new game is saved; after a restart Continue resumes its level.
	@Test
	public void newGameWithNameIsSavedAndContinued() throws Exception {
		boot();
		toMainMenu();
		newGame("223");
		// Two taps on 2 give B; the tap on 3 commits it and starts D.
		assertEquals("BD", new String((char[]) h.invoke("getPlayerName")));
		assertEquals(1, h.invoke("getState"));
		h.restart();
		awaitMenu(1);
		toMainMenu();
		// With a saved game, Continue (0) heads the main menu.
		assertEquals(0, values()[0]);
		// The main-menu code typed here leaves the current level at 1, which the restart below
		// must keep.
		type("#4686102");
		assertEquals(1, h.invoke("getCurrentLevel"));
		h.restart();
		awaitMenu(1);
		toMainMenu();
		assertEquals("BD", new String((char[]) h.invoke("getPlayerName")));
		pick(0);
		awaitState(7);
		assertEquals(1, h.invoke("getCurrentLevel"));
		assertEquals(3, h.invoke("getState"));
	}

	// J17: with tips off (Options, saved) the first level starts without its tip popup.
	@Test
	public void tutorialTipsFollowTheOption() throws Exception {
		boot();
		toMainMenu();
		pick(4);
		pick(3);
		assertFalse((Boolean) h.invoke("isTutorialActive"));
		h.restart();
		awaitMenu(1);
		toMainMenu();
		assertFalse((Boolean) h.invoke("isTutorialActive"));
		newGame("2");
		// Board state 0 must not occur on the way to play with tips off.
		for (int i = 0; i < 10 && !h.invoke("getState").equals(7); i++) {
			assertFalse(h.invoke("getState").equals(0));
			h.keys(FIRE);
		}
		assertEquals(7, h.invoke("getState"));
	}

	// J18: RSK pauses, Resume returns, Quit with its confirm goes back to the main menu.
	@Test
	public void pauseMenuResumesAndQuits() throws Exception {
		boot();
		toMainMenu();
		newGame("2");
		toPlay();
		h.keys(RSK);
		assertEquals(6, state());
		assertEquals(47, menu());
		h.keys(FIRE);
		assertEquals(7, state());
		// RSK opens the pause menu, UP wraps to Quit and FIRE opens its confirm (49).
		h.keys(RSK, UP, FIRE);
		assertEquals(49, menu());
		h.keys(CLEAR);
		assertEquals(47, menu());
		// Quit again, then LSK confirms and returns to the main menu.
		h.keys(UP, FIRE, LSK);
		awaitMenu(5);
	}

	// J19: a call suspends ("Press 5 to Continue"); only '5' resumes, into the pause menu or the menu's popup.
	@Test
	public void interruptionWaitsForFiveThenResumes() throws Exception {
		boot();
		interrupt();
		// Neither FIRE nor '2' ends the suspension.
		h.keys(FIRE, '2');
		assertTrue((Boolean) h.getStatic("unnamed.GameBase", "suspended"));
		assertEquals(11, state());
		h.keys('5');
		assertFalse((Boolean) h.getStatic("unnamed.GameBase", "suspended"));
		assertEquals(2, menu());
		h.keys(FIRE);
		awaitMenu(1);
		toMainMenu();
		newGame("2");
		toPlay();
		interrupt();
		h.keys('5');
		// Suspended in play, '5' resumes into the pause menu rather than straight into play.
		awaitState(6);
		assertEquals(47, menu());
		h.keys(FIRE);
		awaitState(7);
	}

	// J20: Options reset clears progress and the score table, and saves.
	@Test
	public void optionsResetClearsProgress() throws Exception {
		boot();
		toMainMenu();
		type("#4686102");
		h.invoke("submitHighScore", "ZED".toCharArray(), 250000);
		pick(4);
		pick(2);
		awaitMenu(15);
		h.keys(LSK);
		awaitMenu(5);
		h.restart();
		awaitMenu(1);
		toMainMenu();
		assertEquals(0, h.invoke("getCurrentLevel"));
		// Reset restores the default table headed by ANN, dropping ZED.
		assertEquals("ANN", new String(((char[][]) h.invoke("getNames"))[0]));
	}

	// J22: the high-score list shows the ten entries and scrolls to its end; a better score is saved.
	@Test
	public void highScoresListScrollsAndKeepsNewScores() throws Exception {
		boot();
		toMainMenu();
		h.invoke("submitHighScore", "ZED".toCharArray(), 190000);
		pick(8);
		awaitMenu(18);
		assertEquals(10, values().length);
		// ZED's 190000 ranks second, behind the default 200000.
		assertTrue(text(), text().startsWith("1. ANN - 200000\n2. ZED - 190000\n"));
		// Three RIGHT presses reach the end of the list.
		h.keys(RIGHT, RIGHT, RIGHT);
		assertTrue((Boolean) h.invoke("isScrolledToEnd"));
		h.keys(CLEAR);
		awaitMenu(5);
		h.restart();
		awaitMenu(1);
		// The new score survives a restart, so it was saved.
		assertEquals(190000, ((int[]) h.invoke("getHighScores"))[1]);
	}

	// J23: Help opens its three pages and About, which names the app from its properties.
	@Test
	public void helpPagesAndAbout() throws Exception {
		boot();
		toMainMenu();
		pick(7);
		awaitMenu(20);
		for (int page : new int[] {0, 1, 3}) {
			pick(page);
			// Help items 0, 1 and 3 open pages 21, 22 and 60; item 2 is About (23).
			assertEquals(page == 0 ? 21 : page == 1 ? 22 : 60, menu());
			h.keys(CLEAR);
			awaitMenu(20);
		}
		pick(2);
		awaitMenu(23);
		// The name, version and vendor come from the app properties the harness supplies.
		assertTrue(text(), text().contains("JQ2009") && text().contains("1.0.0") && text().contains("Ixtatec"));
	}

	// J24: More games shows only with UNITYGAMECATALOGURL; Yes saves, asks the platform for the URL and exits.
	@Test
	public void moreGamesOpensTheCatalogAndExits() throws Exception {
		boot("UNITYGAMECATALOGURL", "http://example.com/games");
		toMainMenu();
		// With the catalog property set, More games (5) is the sixth item.
		assertEquals(5, values()[5]);
		pick(5);
		awaitMenu(16);
		h.keys(LSK);
		assertTrue(GameHarness.waitUntil(h::exited, 3000));
		// The game record is written before the MIDlet exits.
		assertTrue(saved("jq2009_game"));
	}

	// J25: Exit, its confirm and the goodbye screen end the MIDlet; CLEAR on the sound prompt exits at once.
	@Test
	public void exitEndsTheMidlet() throws Exception {
		boot();
		toMainMenu();
		pick(9);
		awaitMenu(24);
		h.keys(LSK);
		assertTrue(GameHarness.waitUntil(h::exited, 3000));
		h.restart();
		awaitMenu(1);
		h.keys(CLEAR);
		assertTrue(GameHarness.waitUntil(h::exited, 3000));
	}

	// J26: under UNITYDEMOMODE the splash leads straight into the game and reset is hidden, unless upgraded.
	@Test
	public void demoLockUntilUpgraded() throws Exception {
		boot("UNITYDEMOMODE", "1");
		h.keys(FIRE);
		awaitMenu(4);
		h.keys(FIRE);
		// Demo mode goes past the main menu into play; state 8 may show briefly first.
		assertTrue(GameHarness.waitUntil(() -> state() == 8 || state() == 7, 3000));
		awaitState(7);
		h.keys(CLEAR);
		awaitMenu(5);
		assertEquals(0, values()[0]);
		pick(4);
		awaitMenu(13);
		// Without the upgrade, Options has no reset item (2).
		assertFalse(Arrays.toString(values()).contains("2"));
		// The upgrade flag is set before the next start so that boot reads it.
		h.beforeStart(() -> h.invokeStatic("unnamed.SettingsStore", "set", "bce_isUpgraded", true)).restart();
		awaitMenu(1);
		toMainMenu();
		pick(4);
		// Once upgraded, Options lists sound (1), tips (3) and reset (2).
		assertArrayEquals(new int[] {1, 3, 2}, values());
	}

	// J27: #7377 toggles the fps line, #2006 the memory lines.
	@Test
	public void hiddenCommandsToggleTheDebugLines() throws Exception {
		boot();
		toMainMenu();
		Object[] lines = (Object[]) h.get("infoLines");
		type("#7377");
		// infoLines slot 0 is the fps line; slots 1 and 2 are the memory lines.
		assertTrue(GameHarness.waitUntil(() -> lines[0] != null, 2000));
		type("#2006");
		assertTrue(GameHarness.waitUntil(() -> lines[1] != null && lines[2] != null, 2000));
		// Typing both codes again clears the lines.
		type("#7377#2006");
		assertTrue(GameHarness.waitUntil(() -> lines[0] == null && lines[2] == null, 2000));
	}

	// J28: in play, #2646 gives 10 coins and #72673 30000 points; (#4686WLL on the main menu: above).
	@Test
	public void cheatCodesInPlay() throws Exception {
		boot();
		toMainMenu();
		newGame("2");
		toPlay();
		type("#2646");
		type("#72673");
		assertEquals(10, h.invoke("getCoins"));
		assertEquals(30000, h.invoke("getLevelScore"));
	}

	// Rules: the game record round trip through Focus and the GameScreen hooks.
	@Test
	public void gameRecordRoundTrip() throws Exception {
		boot();
		h.invoke("setPlayerName", "PAT".toCharArray());
		h.invoke("submitHighScore", "PAT".toCharArray(), 210000);
		h.invoke("setCurrentLevel", 5);
		h.invoke("setHighestLevel", 7);
		h.invoke("setSavedCoins", 3);
		h.invoke("setTotalScore", 4321);
		((boolean[]) h.invoke("getAchieved"))[17] = true;
		GameHarness.set(h.screen(), "fiveLines", 9);
		assertTrue((Boolean) h.invoke("saveGame", -1));
		// Progress is cleared first, so every value checked below must come from loadGame.
		h.invoke("resetProgress");
		h.invoke("loadGame");
		assertEquals("PAT", new String((char[]) h.invoke("getPlayerName")));
		assertEquals("PAT", new String(((char[][]) h.invoke("getNames"))[0]));
		assertEquals(210000, ((int[]) h.invoke("getHighScores"))[0]);
		// The saved current level comes back as the level number.
		assertEquals(5, h.invoke("getLevelNumber"));
		assertEquals(7, h.invoke("getHighestLevel"));
		assertEquals(3, h.invoke("getSavedCoins"));
		assertEquals(4321, h.invoke("getTotalScore"));
		assertTrue(((boolean[]) h.invoke("getAchieved"))[17]);
		assertEquals(9, h.get("fiveLines"));
	}

	// Rules: multi-tap: cycling wraps, '*' switches case of the open letter, a pause commits, '#' '0' '1', the cap of 10.
	@Test
	public void multiTapNameEntry() throws Exception {
		boot();
		toMainMenu();
		pick(2);
		awaitMenu(28);
		// Five taps on 2 wrap round to A.
		type("22222");
		assertEquals("A", new String((char[]) h.invoke("getTypedText")));
		// Longer than the commit pause, so the next 2 starts a new letter.
		Thread.sleep(2200);
		// '*' lowers the case of the open letter.
		type("2*");
		assertEquals("Aa", new String((char[]) h.invoke("getTypedText")));
		type("#01");
		h.keys(LEFT);
		// '#' types '_' and '0' types 0; the '1' does not survive LEFT.
		assertEquals("Aa_0", new String((char[]) h.invoke("getTypedText")));
		type("0101010");
		// The 4 characters already typed plus 7 new ones make 11; the cap of 10 drops the last.
		assertEquals("Aa_0010101", new String((char[]) h.invoke("getTypedText")));
		h.keys(RSK);
		// RSK and CLEAR each delete the last character.
		assertEquals("Aa_001010", new String((char[]) h.invoke("getTypedText")));
		h.keys(CLEAR);
		assertEquals("Aa_00101", new String((char[]) h.invoke("getTypedText")));
	}
}
