package unnamed;


import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

/**
 * Inherits the key tests, text lookup, soft-key labels, sound and screen-state calls used
 * throughout; the abstract methods at the end (fonts, soft-key bar, text drawing, player name,
 * randomness, score submission) are what a concrete screen must provide.
 */
public abstract class GameBoard extends StateStack {

	public char[][] boardRows = new char[2][];

	private boolean strayStep;

	private final int typeCountA;
	private final int typeCountB;
	private final int typeCountC;
	private final int typeCountD;
	private final int typeCountE;

	public static final byte[] tileKinds = { 1, 2, 3, 4, 5, 3, 6, 7, 3, 8, 9, 10, 12, 12, 13, 12, 14, 15, 16, 17, 18,
			19, 20, 21, 12, 23, 23, 23, 24, 25, 26, 27, 28, 29, 30, 31, 13 };
	public static final byte[] ROW_OFFSETS = { 0, 11, 22 };

	public boolean redrawNeeded;

	/**
	 * Four bytes filled by grid.collectEmptySwaps in checkWinCondition; closeMessage reads only
	 * entry 0, the cell whose screen position places the pointer of tutorial step 10.
	 */
	private byte[] reachablePairs;

	/**
	 * Page of the closing text in state 13: once getChapter reports -1, onStateChanged shows text
	 * 166 plus this value, and handleScroll moves it from 0 to 1 for one more page before going on
	 * to state 15.
	 */
	private int endingPage;

	/**
	 * Indexed by a cell's tile type, the two bits read with readBits(value, 3, 24), so by 0 to 3;
	 * each entry is the commonGraphics frame drawn under the piece, and -1 would mean no frame.
	 * Type 3 is painted by paintCell instead of through this table.
	 */
	private byte[] tileFrames;
	/**
	 * One entry per piece kind, so its length of six fixes how many kinds exist; each entry is the
	 * kind's base jewel frame. The last kind is the special one: game mode 2 makes it the goal and
	 * levelData byte 3 sets its weight. A kind value of 7 in a cell means no piece.
	 */
	private byte[] pieceFrames;
	/**
	 * Overlay frames for the two cell marks: a mark value of 1 or 2, from bits 5 and 6 of a cell,
	 * selects entry mark - 1.
	 */
	private byte[] markSpriteIds;
	/**
	 * Bonus points per achievement index, read from data.bin. checkAchievements rewrites the
	 * entries of achievements 16 and 17 to a quarter of the level value when they unlock, and the
	 * claim states add the entry of the newest award to the score.
	 */
	private int[] rewards;
	/**
	 * One int per slot of a 12-column background grid whose origin is two cells left of and three
	 * cells above the board (see slotIndexAt). The low four bits pick a border frame through
	 * borderFrames, and bit 0x10 asks paintCellSlot to repaint the slot.
	 */
	private int[] borderSlots;
	/**
	 * Lists of cell indices, cleared one list at a time every 200 ms during the end sweep of phase
	 * 12; clearing the last list also turns off the grid's clear-marked flag.
	 */
	private int[][] frameSteps;
	/**
	 * One flag per achievement, 18 in all; once a flag is set, the test for that achievement is
	 * skipped.
	 */
	private boolean[] achieved;
	/**
	 * Stack of achievement indices unlocked but not yet claimed, with awardCount as its size; the
	 * claim states read and pop the entry at awardCount - 1.
	 */
	private int[] awardIds;
	public int awardCount;
	/**
	 * Per-level counters are added into the running totals (piecesCleared, coinsSpent, fourLines,
	 * fiveLines, bestValue) by accumulateStats when a level ends, and zeroed by resetLevelStats
	 * when the next one starts.
	 */
	public int levelPiecesCleared;
	private int comboLength;
	public int levelFourLines;
	public int piecesCleared;
	public int coinsSpent;
	public boolean levelAssisted;
	public boolean everAssisted;
	public int fiveLines;
	/**
	 * Levels lost in a row in mode 2; a win sets it back to 0, and achievement 12 unlocks once it
	 * passes 2.
	 */
	public int lossStreak;
	/**
	 * Clearing passes counted by clearMatches; checkScoreAchievements unlocks achievement 0 at 10
	 * and then resets the count to 0 in mode 2.
	 */
	public int chainLength;
	public int playerFourLines;
	public int playerFiveLines;
	/**
	 * Points claimed from achievement bonuses during this level. Achievement 3 subtracts it from
	 * the level score, so claimed bonuses cannot unlock it; startLevel sets it back to 0.
	 */
	private int rewardPoints;
	private int hintCount;
	public int targetScore;
	public int bonusLevel;
	private int delayTicks;
	private boolean sixMatched;
	private boolean sevenMatched;
	/**
	 * Two portrait slots of eight ints each, at slot times 8 plus: 0 and 1 the current x and y, 2
	 * and 3 the start x and y, 4 and 5 the target x and y, 6 the start time and 7 the duration. A
	 * duration of -1 marks the slot idle.
	 */
	private int[] animSlots;
	private boolean active;
	private boolean pausedState;
	public int shownAchievement;

	/**
	 * Power-up type shown on each of the four panel rows, or -1 for a hidden row. Types run 0 to 3
	 * and cost 1, 2, 3 and 6 coins (see actionCost); startLevel shows rows 0 up to tierFor(level).
	 */
	private int[] actionStates;
	/**
	 * Selected panel row: 0 to 3 for a power-up row, -1 for the bottom row that closes the panel.
	 * While aiming, actionStates[cursor] gives the power-up type being used.
	 */
	private int cursor;
	/**
	 * Row the panel selection is moving to; it becomes cursor when the selection blink ends, so
	 * for a few ticks the key handling and the highlighted row can differ.
	 */
	private int chosenSlot;
	/**
	 * 0 while a panel row is being chosen, 1 while the chosen power-up is being aimed at a board
	 * cell.
	 */
	private int panelStep;
	private Board grid;
	/**
	 * Candidate swaps as pairs of cell indices, two bytes per swap, ended by -1. collectSwaps
	 * fills it, findHint and the computer's search read it, and sortCandidates reorders it by
	 * score.
	 */
	private byte[] swapCandidates;

	/**
	 * Pixel position of the board's top-left cell, set in loadGameStep step 9; every
	 * cell-to-screen conversion adds the column or row times tileSize to it.
	 */
	private int boardX;
	private int boardY;
	/**
	 * Number of pieces in movingCells that paintMap found away from their resting place;
	 * paintPending draws them after the HUD so they can pass over it.
	 */
	private int movingCount;

	private int[] movingCells;

	/**
	 * These banks are static, so all instances share them and they outlive a level. loadGameStep
	 * step 10 loads a bank only when it is null, and advanceLevel or releaseResources null them to
	 * force a reload.
	 */
	private static ImageBank commonGraphics;
	private static ImageBank levelGraphics;
	private ImageBank jewelGraphics;
	private static ImageBank rupertGraphics;
	private static ImageBank bossGraphics;
	private static ImageBank interfaceGraphics;
	public static ImageBank menuGraphics;
	public static ImageBank storyGraphics;
	public static ImageBank hudGraphics;
	public static ImageBank effectGraphics;
	public static ImageBank popupGraphics;
	public static ImageBank tutorialGraphics;

	/**
	 * getCurrentLevel reads storyLevel in mode 2 and selectedLevel in any other mode, so each mode
	 * keeps its own level position.
	 */
	private int selectedLevel;
	private int storyLevel;
	private int lastAction;
	/**
	 * Board column and row under the cursor; moveCursor keeps them on playable cells.
	 */
	private int cursorCol;
	private int cursorY;
	/**
	 * True while a piece is picked up. moveCursor then tries to place it on the next playable cell
	 * instead of moving freely, and drawCursorLayer clears the flag when the grid no longer has a
	 * pick.
	 */
	private boolean holdingPiece;
	private int boardState;
	private boolean fullRepaint;
	/**
	 * Whose move it is: 0 for the first side, 1 for the second; passTurn flips it on duel levels.
	 */
	public int turn;
	/**
	 * Hint highlights shown since timer 1 was reset; each one delays the next by 200 ms, and after
	 * the fourth the cycle starts over.
	 */
	private int wobbleCount;
	public boolean hintWobble;

	/**
	 * The two cells of the current hint swap, chosen by findHint; handlePlay nudges them, and the
	 * power-up panel keeps them marked for redraw.
	 */
	private int[] swapPair;
	/**
	 * Whether turn 0 and turn 1 are played from the keys. startLevel makes the first side manual
	 * and the second manual only in a game mode above 0, so in normal mode side 1 is the computer.
	 */
	private boolean playerManual;
	private boolean rivalManual;
	/**
	 * The computer's choice: a byte offset into swapCandidates (twice the pair index) for a swap,
	 * or an index into choices for a power-up; -1 when nothing is pending.
	 */
	private int chosenCandidate;
	/**
	 * A swap touching a kind-5 piece, found while searching on duel kind 3 levels; stepAutoMove
	 * plays it in place of chosenCandidate whenever coinPairFirst is not -1.
	 */
	private byte coinPairFirst;
	private byte coinPairSecond;
	/**
	 * Score per candidate during a search, or null between searches; searchComputerMove allocates
	 * it on one call and fills it on the next.
	 */
	private int[] candidateScores;

	/**
	 * Candidate being simulated; while grid.isSimulating, highlightTargets takes its cell from
	 * choices at this index.
	 */
	private int candidateIndex;
	/**
	 * Set once stepAutoMove has picked the first cell of the computer's swap, so the next arrival
	 * moves onto the partner cell.
	 */
	private boolean autoPicked;
	/**
	 * Set when the side to move has committed a swap or power-up; it blocks further selection and
	 * makes passTurn hand the turn over.
	 */
	private boolean moveMade;
	private boolean landed;
	/**
	 * True on levels whose levelData byte 1 is nonzero; such levels have two sides, portraits and
	 * a round count instead of a clock limit.
	 */
	private boolean duelLevel;
	/**
	 * Passed on to grid.clearMatched; shakeForReshuffle clears it for the refill after a
	 * reshuffle, and checkMovesLeft and passTurn set it again.
	 */
	private boolean busy;
	/**
	 * Running sums of each side's percentage share of cells, added at every turn hand-over on a
	 * duel level in passTurn.
	 */
	private int territoryShareSum;
	private int rivalTerritoryShareSum;
	/**
	 * Bit field. Masked with 0x4007 it selects the duel rule: 1 for collecting goal pieces and 4
	 * for holding cells. Bit 0x2000 forces a win and 0x1000 a loss at the next win test, which
	 * clears them. startLevel sets 0x8 and, on duel levels, copies mapData column 4 into the
	 * masked bits.
	 */
	private int boardFlags;
	/**
	 * Goal pieces collected by each side; setGoalCount and setRivalGoalCount cap them at the level
	 * targets, so a count never exceeds getLevelTarget.
	 */
	private int firstGoalCount;
	private int secondGoalCount;
	private int rivalFirstGoalCount;
	private int rivalSecondGoalCount;
	public static int lastLevel;
	public static int lastScore;
	/**
	 * Win tests run on a cell-holding duel; two tests make one round, so duelTurns / 2 is compared
	 * with the level's round limit in byte 2.
	 */
	private int duelTurns;
	private boolean autoRefresh;
	/**
	 * Current phase within play state 7; change it only through setPhase so that onPhaseChange
	 * runs.
	 */
	private int boardPhase;

	private short[] boardLayouts;
	/**
	 * Relative weight per piece kind, handed to grid.loadLayout and buildWeights; fillWeights sets
	 * every entry to 100, and the last entry is then set from levelData byte 3.
	 */
	private byte[] pieceWeights;
	/**
	 * Eight bytes per level, at level times 8 plus: 0 layout index, 1 duel kind (0 for none), 2
	 * time in minutes or round limit, 3 weight of the special kind, 4 boss and legend number
	 * counted from 1, 5 first goal target, 6 nonzero when the second side starts, 7 copied as
	 * read. The table is static, so special modes that overwrite bytes go through loadCache and
	 * flushCache.
	 */
	public static byte[] levelData;
	public byte[] cacheEntry;
	/**
	 * One row per duel kind (kind - 1); column 4 holds the boardFlags bits that startLevel applies
	 * on that kind's levels.
	 */
	public short[][] mapData;
	/**
	 * Number of levels in each chapter, in order; getChapter and isChapterStart walk their running
	 * sums.
	 */
	private short[] chapterSizes;

	private int cellCount;
	/**
	 * powerUpActive is set from confirmation until passTurn and makes handlePlay and handleWait
	 * treat the turn as a power-up; powerUpApplied stops handleWait from applying it again once it
	 * has succeeded.
	 */
	private boolean powerUpApplied;
	private boolean powerUpActive;
	private int totalScore;
	private byte[] borderFrames;

	private int pendingPoints;
	private int boardMargin;
	/**
	 * Width in pixels of one board cell, taken from commonGraphics frame 0 in loadGameStep step 9.
	 */
	private int tileSize;
	private int bottomMargin;
	/**
	 * Anchors of the HUD texts relative to the gauge centre, computed in loadGameStep step 9 from
	 * interfaceGraphics frames.
	 */
	private int leftTextX;
	private int leftTextY;
	private int rightTextX;
	private int rightTextY;
	private int countAnchorX;
	private int countAnchorY;
	private int scoreTextX;
	private int scoreTextY;
	private boolean textVisible;
	private boolean blinkOn;
	private boolean hintShown;
	/**
	 * Scrolling text of states 1, 2, 3, 13 and 15: textLines holds the wrapped lines, textTopLine
	 * the first line shown and textVisibleLines how many fit.
	 */
	private char[][] textLines;
	private int textTopLine;
	private int textVisibleLines;

	private GraphicalFont font;

	private boolean introShown;
	/**
	 * Wrapped lines of the message box shown in states 0 and 5, filled by wrapText.
	 */
	private char[][] messageLines;
	private int frameIndex;
	/**
	 * State to go back to after an event (set by triggerEvent) or after the end sweep (set by
	 * endRound, where 11 means won and 12 lost).
	 */
	private int nextState;
	private int stepIndex;
	private int stepTimer;
	/**
	 * boardCursor is the normal cursor sprite, targetCursor the one drawn while a power-up is
	 * aimed, and turnFlash a one-shot effect on the cursor after a turn change that is dropped
	 * when finished.
	 */
	private AnimationTrack boardCursor;
	private AnimationTrack targetCursor;
	private AnimationTrack turnFlash;
	private AnimationTrack[] effectSprites;
	private AnimationTrack[] sparkSprites;
	/**
	 * Optional animation per board cell, drawn instead of the static tile once initialized is set;
	 * updateSprites advances and removes them.
	 */
	private AnimationTrack[] cellOverlays;
	public static AnimationTrack rupertSprite;
	public static AnimationTrack bossSprite;
	private AnimationTrack[] slotSprites;
	private AnimationTrack jewelSprite;
	public static int rupertState;
	public static int bossState;
	/**
	 * Mode read by getMode; mode 2 turns on the tutorial, achievements, saved coins and
	 * storyLevel.
	 */
	private int mainMode;
	/**
	 * Power-up type the computer is playing, or -1 when it is swapping; the input and panel code
	 * tests getAction() != -1 to run the panel on faked keys.
	 */
	private int autoAction;
	/**
	 * Cells returned by grid.presentCells, the candidates when the computer scores a power-up; one
	 * entry is also rewritten when getLastMove is 2.
	 */
	private byte[] choices;
	private int turnCount;
	private int lastKey;
	/**
	 * Open tutorial step, or -1 for none; only setTutorialStep changes it.
	 */
	private int tutorialStep;
	/**
	 * One flag per tutorial step or notice. A step can open only while its flag is set, and moving
	 * to another step clears it, so each shows once.
	 */
	private boolean[] tutorialPending;
	private boolean tipShown;
	private boolean vibrate;
	private boolean timerArmed;
	private boolean hintsEnabled;
	/**
	 * Rows of four ints read from data.bin: two column and row pairs naming the cells a tutorial
	 * points at; for levels 0 and 1 the row index is the level.
	 */
	private int[][] tutorialSwaps;
	private boolean pausedFlag;
	private boolean eventOpen;
	private boolean demoMode;
	private boolean tutorialOn;
	/**
	 * Text id shown by state 6, set by triggerEvent.
	 */
	private int eventTextId;
	private int undoCount;
	/**
	 * Keeps the three-quarter time warning sound from playing more than once per level.
	 */
	private boolean timeWarningPlayed;
	private int bossTimer;
	private boolean bonusRound;
	/**
	 * Screen rectangles of the HUD panel and the gauge, set in startLevel; invalidateHud tests
	 * dirty areas against them.
	 */
	private int[] hudBounds;
	private int[] gaugeBounds;
	private boolean scoreLocked;
	private boolean drawPending;

	/**
	 * Ticks counted by updateBoard, wrapping to 0 after 20000.
	 */
	public static int frameCounter;

	private static byte defaultSpeed = 3;

	/**
	 * Cells picked for the swap power-up, -1 while not yet picked; as static fields they are
	 * shared by all instances.
	 */
	private static byte firstPick = -1;

	private static byte secondPick = -1;

	/**
	 * Cell the automatic cursor walks toward while the computer aims a power-up, set by
	 * selectAction; autoSecondCol and autoSecondRow hold the swap's second cell, taken over once
	 * the first is confirmed.
	 */
	private static byte autoTargetCol = 0;

	private static byte autoTargetRow = 0;

	private static byte autoSecondCol = 0;

	private static byte autoSecondRow = 0;

	/**
	 * Wall-clock time the current turn's clock started, or -1 before it starts; stoppedElapsed
	 * records the elapsed time at the first stop and keeps it until reset to -1.
	 */
	public static long startTime = -1L;

	public static long stoppedElapsed = -1L;

	/**
	 * Wall-clock time a newly unlocked power-up notice was shown, or -1. While it is positive the
	 * panel opens on that row, blinks it (see drawValueRow) and closes itself 5000 ms later.
	 */
	public static long endTime = -1L;

	public static byte flashCounter = 0;

	/**
	 * 0 for a normal level; 1 to 3 are two-player rules settled in showResult, where 1 compares
	 * collected counts and 2 and 3 compare times.
	 */
	public static byte gameMode = 0;

	/**
	 * Rounds in the current match; with more than one round, roundModes[roundIndex] picks each
	 * round's rule.
	 */
	public static byte roundCount = 1;

	public static byte roundIndex = 0;

	/**
	 * Round wins per side; a tied round in mode 1 adds to neither.
	 */
	public static byte player1Wins = 0;
	public static byte player2Wins = 0;

	public static boolean roundOver = false;

	public static int player1Time = 0;

	public static int player2Time = 0;

	public static boolean player1ReadyPending = false;

	public static boolean player2ReadyPending = false;

	public static boolean player2GoalPending = false;

	public static boolean roundResultPending = false;

	/**
	 * Rule per round when roundCount is above 1; roundIndex indexes it, so at most six rounds can
	 * be played.
	 */
	public static byte[] roundModes = { 1, 2, 3, 1, 2, 3 };

	public static boolean leftSlidePending = true;

	public static boolean rightSlidePending = true;

	public static boolean turnStartPending = false;

	public static boolean allowActions = false;

	public static boolean scriptedActionPending = true;

	public static boolean hintsOn = true;

	private byte flagByte;

	/**
	 * Colour group per piece kind, set to the current level's chapter group in loadGameStep step
	 * 8; it picks the block of jewel frames and of kind names used for that kind.
	 */
	public byte[] kindGroups;

	public byte fadeLevel;

	/**
	 * Panel row made visible only for the current automatic action; opening the panel (state 14)
	 * hides it again, and -1 means none.
	 */
	public byte autoEnabledSlot;

	/**
	 * Second goal target per level, the hundreds of the packed sixth field in data.bin; 0 means
	 * the level has no second goal.
	 */
	public byte[] secondGoalTargets;

	private static Image backgroundImage = null;

	private static Image frameImage = null;

	/**
	 * Coin values are static and capped at 99 by their setters; savedCoins carries the player's
	 * coins from one mode-2 level to the next.
	 */
	private static int savedCoins;
	private static int playerCoins;
	private static int opponentCoins;

	/**
	 * Board size assumed by findBestCell, findBestPair and findFirstCell, which walk the cell
	 * array row by row with these values.
	 */
	public int columns;
	public int rows;

	/**
	 * Longest combo, kept by accumulateStats.
	 */
	public int bestValue;
	private int levelCoinsSpent;
	public int levelFiveLines;
	public static ImageBank titleImages;
	// Set for the swap power-up: Board.tryPick takes a second pick that is no neighbour, and
	// Board.resolvePair keeps a swap that makes no line (and clears the flag).
	public static boolean freeSwap = false;
	private boolean dirtyFlag;
	public static ImageBank arrowSprites;
	/**
	 * Furthest level reached in mode 2, raised in onStateChanged when a level is won.
	 */
	private int highestLevel;
	private boolean allUnlocked;
	/**
	 * Read by isLoaded and set by setLoading; when set, state 6 draws the board under its message
	 * box.
	 */
	private boolean gameOver2;
	private boolean dirtyArc;
	public static Object sharedData;
	public static final byte[] FRAME_OFFSETS = {0, 11, 22};
	private boolean cellRepainted;
	private boolean cacheDirty;
	/**
	 * Set by startLevel; until then paintMap draws only static tiles and ignores cellOverlays.
	 */
	private boolean initialized;
	public int fourLines;
	private int levelScore;
	// Width of the power-up panel rows.
	private int powerUpRowWidth;
	// Tutorial pointer: one pointer at a time, as only one tutorial step (getTutorialStep) is open
	// at a time.
	private AnimationTrack popupSprite;
	/**
	 * Step id of the pointer shown, or -1; hidePopupOf and movePopup act only when their id
	 * matches it.
	 */
	private int popupId = -1;
	private int popupX;
	private int popupY;
	private char[] popupText;

	/**
	 * Only sets defaults; the level tables, grid and images are created later by loadLevelData and
	 * loadGameStep, so no board method may be called before those have run.
	 */
	public GameBoard() {
		typeCountA = 10;
		typeCountB = 5;
		typeCountC = 4;
		typeCountD = 7;
		typeCountE = 6;
		redrawNeeded = false;
		endingPage = 0;
		flagByte = 0;
		kindGroups = new byte[6];
		fadeLevel = 40;

		autoEnabledSlot = -1;

		columns = 8;
		rows = 8;
		tutorialStep = -1;

		vibrate = true;
		hintsEnabled = true;

		eventTextId = -1;

		// All sixteen tutorial entries start pending, so each step and notice can appear once.
		tutorialPending = new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true };

		tipShown = false;
		timerArmed = false;

		reachablePairs = new byte[4];

		animSlots = new int[16];

		markSpriteIds = new byte[] { 3, 4 };

		pieceFrames = new byte[] { 0, 1, 2, 3, 4, 5 };

		tileFrames = new byte[] { 2, 0, 1, 10 };

		cellCount = 104;

		swapPair = new int[2];

		actionStates = new int[] { 0, 1, 2, 3 };

		awardIds = new int[5];

		achieved = new boolean[18];

		// Bit 0x8 starts set, the same bit startLevel sets on every level.
		boardFlags = 8;

		fullRepaint = true;

		// Room for 121 moving cells, more than the 64 cells of the 8 by 8 board.
		movingCells = new int[121];

		playerManual = true;

		busy = true;

		borderFrames = new byte[] { 13, 14, 15, 16 };

		animSlots = new int[16];
	}

	/**
	 * Returns the array itself, so a caller's writes change what the panel shows.
	 */
	public final int[] getActionStates() {
		return actionStates;
	}

	public final void setActionState(int type, int state) {
		actionStates[type] = state;
	}

	// writes the cached level entry back into the level table
	public void flushCache() {
		// cacheEntry[0] holds the cached cell index, or -1 when nothing is cached; bytes 1 to 8
		// mirror that cell's 8-byte record in levelData and byte 9 its secondGoalTargets entry.
		if (cacheEntry[0] == -1)
			return;
		levelData[cacheEntry[0] * 8 + 0] = cacheEntry[1];
		levelData[cacheEntry[0] * 8 + 1] = cacheEntry[2];
		levelData[cacheEntry[0] * 8 + 2] = cacheEntry[3];
		levelData[cacheEntry[0] * 8 + 3] = cacheEntry[4];
		levelData[cacheEntry[0] * 8 + 4] = cacheEntry[5];
		levelData[cacheEntry[0] * 8 + 5] = cacheEntry[6];
		levelData[cacheEntry[0] * 8 + 6] = cacheEntry[7];
		levelData[cacheEntry[0] * 8 + 7] = cacheEntry[8];
		secondGoalTargets[cacheEntry[0]] = cacheEntry[9];
		cacheEntry[0] = -1;
	}

	/**
	 * Saves a level's record before startLevel overwrites it for a special mode; a later loadCache
	 * or flushCache writes it back. A different cached level is restored first, so at most one
	 * level is held. The index is stored in a byte, so cell must be 0 to 127, and -1 is reserved
	 * as the empty marker.
	 */
	public void loadCache(int cell) {
		if (cacheEntry[0] != -1)
			flushCache();
		cacheEntry[0] = (byte) cell;
		cacheEntry[1] = levelData[cell * 8 + 0];
		cacheEntry[2] = levelData[cell * 8 + 1];
		cacheEntry[3] = levelData[cell * 8 + 2];
		cacheEntry[4] = levelData[cell * 8 + 3];
		cacheEntry[5] = levelData[cell * 8 + 4];
		cacheEntry[6] = levelData[cell * 8 + 5];
		cacheEntry[7] = levelData[cell * 8 + 6];
		cacheEntry[8] = levelData[cell * 8 + 7];
		cacheEntry[9] = secondGoalTargets[cell];
	}

	/**
	 * Reads the whole level file with DataInputStream, every value a big-endian int: a 16-int
	 * header of counts, the chapter sizes, one record per level, the map table, the board layouts,
	 * length-prefixed frame step lists, rewards, border slots, a skipped table and the tutorial
	 * cells. Any exception ends the reading silently and leaves the tables not yet reached null;
	 * the stream is closed either way.
	 */
	public void loadLevelData() {
		DataInputStream in = ResourceLoader.openResource("/data.bin");
		try {
			// header of 16 counts describing the tables that follow
			int[] data = new int[16];
			for (int i = 0; i < data.length; i++)
				data[i] = in.readInt();
			// data[11] is the number of chapters.
			chapterSizes = new short[data[11]];
			for (int i = 0; i < data[11]; i++) {
				chapterSizes[i] = (short) in.readInt();
			}

			pieceWeights = new byte[pieceFrames.length];
			// data[1] is the number of levels; each level gets an 8-byte record and one
			// secondGoalTargets byte.
			levelData = new byte[data[1] * 8];
			// cacheEntry holds the marker byte, the 8 record bytes and the secondGoalTargets byte;
			// a marker of -1 means nothing is cached.
			cacheEntry = new byte[10];
			cacheEntry[0] = -1;
			secondGoalTargets = new byte[data[1]];
			for (int i = 0; i < data[1]; i++) {
				// Each record on file has data[0] ints, of which only the first eight are kept, so
				// data[0] must be at least 8.
				int[] background = new int[data[0]];
				for (int j = 0; j < data[0]; j++) {
					background[j] = in.readInt();
				}
				levelData[i * 8 + 0] = (byte) background[0];
				levelData[i * 8 + 1] = (byte) background[1];
				levelData[i * 8 + 2] = (byte) (background[2] + 0);
				levelData[i * 8 + 3] = (byte) background[3];
				levelData[i * 8 + 4] = (byte) background[4];
				// The sixth field packs two values: the hundreds go to secondGoalTargets and the
				// remainder stays in the record, so 305 gives 3 and 5. Values of 100 or less leave
				// secondGoalTargets at 0.
				if (background[5] > 100)
					secondGoalTargets[i] = (byte) (background[5] / 100);
				levelData[i * 8 + 5] = (byte) (background[5] % 100);
				levelData[i * 8 + 6] = (byte) background[6];
				levelData[i * 8 + 7] = (byte) background[7];

				if (levelData[i * 8 + 4] == 0)
					levelData[i * 8 + 2] = (byte) (levelData[i * 8 + 2] + 0);

			}

			// data[4] rows of data[3] values each.
			mapData = new short[data[4]][data[3]];
			for (int i = 0; i < data[4]; i++) {
				for (int j = 0; j < data[3]; j++)
					mapData[i][j] = (short) in.readInt();
			}

			// One flat table of data[8] * data[6] * data[7] entries, which grid.loadLayout indexes
			// with the layout number from record byte 0.
			boardLayouts = new short[data[8] * data[6] * data[7]];
			for (int i = 0; i < boardLayouts.length; i++)
				boardLayouts[i] = (short) in.readInt();
			// data[13] lists, each preceded by its own length.
			frameSteps = new int[data[13]][];
			for (int i = 0; i < frameSteps.length; i++) {
				int j = in.readInt();
				frameSteps[i] = new int[j];
				for (int k = 0; k < j; k++)
					frameSteps[i][k] = in.readInt();
			}
			rewards = new int[in.readInt()];
			for (int i = 0; i < rewards.length; i++)
				rewards[i] = in.readInt();
			// Must cover the 12-column slot grid of slotIndexAt; an index outside the table reads
			// as no slot.
			borderSlots = new int[in.readInt()];
			for (int i = 0; i < borderSlots.length; i++)
				borderSlots[i] = in.readInt();

			// skipped table
			int i = in.readInt();
			for (int j = 0; j < i; j++)
				in.readInt();
			// A row count first, then four ints per row.
			tutorialSwaps = new int[in.readInt()][];
			for (int k = 0; k < tutorialSwaps.length; k++) {
				tutorialSwaps[k] = new int[4];
				for (int l = 0; l < tutorialSwaps[k].length; l++)
					tutorialSwaps[k][l] = in.readInt();
			}

		} catch (Exception e) {
		}
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Maps a level index to a power-up tier: 0 to 11 give 0, 12 to 19 give 1, 20 to 28 give 2, 29
	 * and up give 3, and negatives give -1. startLevel shows panel rows 0 up to the tier, and
	 * passTurn uses it to pick the computer's power-up type.
	 */
	public int tierFor(int index) {
		if (index >= 29)
			return 3;
		if (index >= 20)
			return 2;
		if (index >= 12)
			return 1;
		if (index >= 0)
			return 0;
		return -1;
	}

	/**
	 * Adds chapter sizes until the level falls below the running total; with sizes 12 and 8, level
	 * 11 gives 0, level 12 gives 1 and level 20 gives -1. The -1 past the last chapter is how the
	 * closing screens are detected.
	 */
	public int getChapter(int cell) {
		int i = 0;
		for (int j = 0; j < chapterSizes.length; j++) {
			i += chapterSizes[j];
			if (cell < i)
				return j;
		}
		return -1;
	}

	public int getChapterCount() {
		return chapterSizes.length;
	}

	public int getChapterSize(int levelIndex) {
		return chapterSizes[levelIndex];
	}

	/**
	 * Sum of all chapter sizes.
	 */
	public int getTotalLevels() {
		int i = 0;
		for (int j = 0; j < chapterSizes.length; j++) {
			i += chapterSizes[j];
		}
		return i;
	}

	/**
	 * True when cell equals the running total before some chapter; with sizes 12 and 8 that is
	 * level 0 or level 12.
	 */
	public boolean isChapterStart(int cell) {
		if (cell < getTotalLevels()) {
			int i = 0;
			for (int j = 0; j < chapterSizes.length; j++) {
				if (cell == i)
					return true;
				i += chapterSizes[j];
			}
		}
		return false;
	}

	/**
	 * Every call runs onPhaseChange, even when next equals the current phase, so entering phase 12
	 * again restarts the sweep.
	 */
	private final void setPhase(int next) {
		int prev = boardPhase;
		boardPhase = next;
		onPhaseChange(prev, next);
	}

	/**
	 * Entry actions per phase: 0 resumes timer 0, 7 restarts timer 10, against which
	 * shakeForReshuffle measures its 500 ms, and 12 starts the end sweep. Other phases have no
	 * entry action.
	 */
	private final void onPhaseChange(int prev, int current) {
		switch (current) {
		case 0:
			FrameTimer.resume(0);
			break;
		case 7:
			FrameTimer.reset(10);
			break;
		// Phase 12 drops the held piece and restarts frame steps from the first list; frameSteps
		// must already be loaded.
		case 12:
			grid.clearPicked();
			holdingPiece = false;
			FrameTimer.hold(3);
			// The sweep clears frameSteps[0] at once; playEndSweep clears each later list 200 ms
			// apart on timer 3.
			stepIndex = 0;
			grid.clearCells(frameSteps[stepIndex]);
			break;
		default:
			break;
		}
	}

	private final int getPhase() {
		return boardPhase;
	}

	public final int getBoardFlags() {
		return boardFlags;
	}

	public final void setBoardFlags(int value) {
		this.boardFlags = value;
	}

	/**
	 * A level has a second goal when its secondGoalTargets entry is above 0.
	 */
	public final boolean hasSecondGoal() {
		if (getLevelTarget(1) > 0)
			return true;
		return false;
	}

	/**
	 * A level has a first goal when byte 5 of its record is above 0; without one, a normal level
	 * is won by the cell test in checkWinCondition.
	 */
	public final boolean hasFirstGoal() {
		if (getLevelTarget(0) > 0)
			return true;
		return false;
	}

	/**
	 * hand 0 is the first goal, any other value the second.
	 */
	public final int getGoalCount(int hand) {
		if (hand == 0)
			return firstGoalCount;
		return secondGoalCount;
	}

	/**
	 * Both setters cap the count at the level's target, so a count passed above the target is
	 * stored as the target.
	 */
	public final void setGoalCount(int hand, int count) {
		if (hand == 0) {
			firstGoalCount = count;
			if (firstGoalCount > getLevelTarget(0))
				firstGoalCount = getLevelTarget(0);
		} else {
			secondGoalCount = count;
			if (secondGoalCount > getLevelTarget(1))
				secondGoalCount = getLevelTarget(1);
		}
	}

	public final void setRivalGoalCount(int hand, int value) {
		if (hand == 0) {
			rivalFirstGoalCount = value;
			if (rivalFirstGoalCount > getLevelTarget(0))
				rivalFirstGoalCount = getLevelTarget(0);
		} else {
			rivalSecondGoalCount = value;
			if (rivalSecondGoalCount > getLevelTarget(1))
				rivalSecondGoalCount = getLevelTarget(1);
		}
	}

	public final int getRivalGoalCount(int hand) {
		if (hand == 0)
			return rivalFirstGoalCount;
		return rivalSecondGoalCount;
	}

	/**
	 * Colour group of a piece kind, used to pick its frame block and its name text.
	 */
	public final byte getKindGroup(int level) {
		return kindGroups[level];
	}

	/**
	 * Byte 1 of a level's record: 0 for an ordinary level, otherwise the duel kind that selects
	 * the map row and the computer's search rules.
	 */
	public final int getDuelKind(int cell) {
		return levelData[cell * 8 + 1];
	}

	/**
	 * Record byte 4 is counted from 1; this returns it counted from 0, with 0 also for a byte of
	 * 0.
	 */
	public final int getBossIndex() {
		int i = levelData[getCurrentLevel() * 8 + 4] - 1;
		if (i < 0)
			i = 0;
		return i;
	}

	/**
	 * Runs one numbered step of loading a level and returns true for every id; ids other than 6 to
	 * 10 do nothing. Step 8 creates the grid, step 10 loads image banks, and step 9 reads the
	 * grid, commonGraphics and interfaceGraphics, so those must already exist when step 9 runs.
	 */
	public final boolean loadGameStep(int id) {
		switch (id) {
		case 6:
			loadText(2);
			break;
		case 7:
			// Each load starts with turn 0 and no chosen computer move.
			turn = 0;
			chosenCandidate = -1;
			fullRepaint = true;
			break;
		case 8: {
			grid = new Board(this, 8, 8);
			// The first tutorial level always asks for kind 0.
			if (isTutorialActive() && getCurrentLevel() == 0) {
				grid.setGoalKind(0, 0);
			} else {
				// The random choice leaves out the last pieceFrames entry, which game mode 2 sets
				// below. Math.abs of Integer.MIN_VALUE stays negative, so the remainder can come
				// out negative.
				grid.setGoalKind(0, Math.abs(getRandom().nextInt()) % (pieceFrames.length - 1));
				if (getCurrentLevel() <= 0) {
					// The first level never asks for kind 2.
					while (grid.getGoalKind(0) == 2) {
						grid.setGoalKind(0, Math.abs(getRandom().nextInt()) % (pieceFrames.length - 1));
					}
				}
				if (hasSecondGoal()) {
					grid.setGoalKind(1, Math.abs(getRandom().nextInt()) % (pieceFrames.length - 1));
					// The second goal is drawn again until it is neither kind 2 nor the first
					// goal's kind.
					while (grid.getGoalKind(1) == 2 || grid.getGoalKind(1) == grid.getGoalKind(0)) {
						grid.setGoalKind(1, Math.abs(getRandom().nextInt()) % (pieceFrames.length - 1));
					}
				}
				// Goal slot 2 is the one the computer aims at; searchComputerMove may switch it to
				// slot 1's kind later.
				grid.setGoalKind(2, grid.getGoalKind(0));
			}
			// Game mode 2 always targets the last kind, the special piece.
			if (gameMode == 2) {
				grid.setGoalKind(0, pieceFrames.length - 1);
			}
			// find the level group the current level belongs to
			int remaining = getCurrentLevel() + 1;
			int group;
			// With chapter sizes 12, 8 and 9 and level 15, remaining goes 16, 4, then -4, so group
			// 1; a level past all but the last chapter ends the loop with the last group.
			for (group = 0; group < getChapterCount() - 1; group++) {
				remaining -= getChapterSize(group);
				if (remaining <= 0) {
					break;
				}
			}
			// The last kindGroups entry is left unchanged.
			for (int i = 0; i < kindGroups.length - 1; i++) {
				kindGroups[i] = (byte) group;
			}
			// Fresh candidate buffer of 512 bytes, room for 255 pairs and the -1 marker.
			swapCandidates = new byte[512];
			repaint();
			break;
		}
		case 9: {
			// tileSize is the width of commonGraphics frame 0.
			tileSize = commonGraphics.getFrameBounds(0)[2];
			// Two goals in normal mode place the two counts left and right of the wide frame 11, a
			// quarter of its width outside it; otherwise they are centred on frames 4 and 5.
			if (gameMode == 0 && hasSecondGoal()) {
				int[] rect = interfaceGraphics.getFrameBounds(11);
				leftTextX = rect[0] - (rect[2] >> 2);
				leftTextY = rect[1] + (rect[3] - getFont().getHeight() >> 1);
				rightTextX = rect[0] + (rect[2] >> 2) + rect[2];
				rightTextY = rect[1] + (rect[3] - getFont().getHeight() >> 1);
			} else {
				int[] rect = interfaceGraphics.getFrameBounds(4);
				leftTextX = rect[0] + (rect[2] >> 1);
				leftTextY = rect[1] + (rect[3] - getFont().getHeight() >> 1);
				int[] rect2 = interfaceGraphics.getFrameBounds(5);
				rightTextX = rect2[0] + (rect2[2] >> 1);
				rightTextY = rect2[1] + (rect2[3] - getFont().getHeight() >> 1);
			}
			int width = grid.getWidth() * tileSize;
			int height = grid.getHeight() * tileSize;
			// Centres the board on the 176-pixel screen, as the shift binds looser than the minus:
			// with tileSize 20 the board is 160 wide and boardX is 8. The board's bottom sits on
			// the soft-key panel, raised by bottomMargin.
			boardX = 176 - width >> 1;
			boardY = 208 - height - getPanelHeight() - bottomMargin;
			int[] iconRect = interfaceGraphics.getFrameBounds(6);
			countAnchorX = iconRect[0];
			countAnchorY = iconRect[1];
			int[] textRect = interfaceGraphics.getFrameBounds(7);
			scoreTextX = textRect[0] + (textRect[2] >> 1);
			scoreTextY = textRect[1] + (textRect[3] - getFont().getHeight() >> 1);
			FrameTimer.resume(12);
			// Mode 2 opens with text screens: state 1 on the first level, state 2 at a chapter
			// start and state 3 otherwise, each leading on to state 4, where the level starts;
			// other modes start at once.
			if (getMode() == 2) {
				if (getCurrentLevel() == 0) {
					setBoardState(1);
					break;
				}
				if (isChapterStart(getCurrentLevel())) {
					setBoardState(2);
					break;
				}
				setBoardState(3);
				break;
			}
			setBoardState(4);
			break;
		}
		case 10: {
			int levelNum = 0;
			try {
				levelNum = getChapter(getCurrentLevel()) + 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (commonGraphics == null) {
				// Language-dependent frames: each language has three consecutive images after the
				// first two.
				int langOffset = TextBank.getLanguage() * 3;
				commonGraphics = ImageBank.load("/commonlevelgraphics.uspac", "/tiles.png,/cursor.png", null, 17,
						new int[] { 0, 1, 2 + langOffset, 3 + langOffset, 4 + langOffset });
			}
			if (levelGraphics == null) {
				// Per-chapter images named by chapter number, e.g. /background2.png in chapter 2;
				// advanceLevel nulls this bank when the chapter changes, so the next load picks up
				// the new names.
				levelGraphics = ImageBank.load("/specificlevelgraphics.uspac",
						new StringBuffer().append("/background").append(levelNum).append(".png").append(",")
								.append("/borders").append(levelNum).append(".png").append(",").append("/bckgtile")
								.append(levelNum).append(".png").toString(),
						null);
			}
			if (jewelGraphics == null) {
				jewelGraphics = ImageBank.load("/jewels.uspac", "/jewels.png,/jewelssmall.png", null);
			}
			// jewelSprite is made anew on every load, even when the bank is kept.
			jewelSprite = new AnimationTrack(jewelGraphics, 0, true);
			jewelSprite.setSequence(0, 1, 0, true);
			if (interfaceGraphics == null) {
				interfaceGraphics = ImageBank.load("/interface.uspac", "/interface.png,/coin.png,/interface2.png",
						null);
			}
			if (menuGraphics == null) {
				menuGraphics = ImageBank.load("/menuingame.uspac",
						"/menuglow.png,/menuingameraster.png,/storycorners.png,/storyhoriz.png,/storyvert.png,/storyhoriz_2.png,/storydirt1.png",
						null);
			}
			if (isTutorialActive() && tutorialGraphics == null) {
				tutorialGraphics = ImageBank.load("/specialcursor.uspac", "/specialcursor.png,/tutorialmessages.png",
						null);
			}
			// Duel levels need both portraits; the boss image depends on getBossIndex, so it is
			// chosen per level.
			if (getDuelKind(getCurrentLevel()) != 0) {
				if (rupertGraphics == null) {
					rupertGraphics = ImageBank.load("/rupert.uspac", "/rupert.png", null);
					GameBoard.rupertSprite = new AnimationTrack(rupertGraphics, 1, true);
					GameBoard.rupertSprite.setSequence(1, 1, 0, true);
				}
				rupertState = 2;
				bossState = 2;
				if (bossGraphics == null) {
					int[] bossIds = new int[1];
					bossIds[0] = getBossIndex();
					bossGraphics = ImageBank.load("/boss.uspac",
							new StringBuffer().append("/boss").append(bossIds[0] + 1).append(".png").toString(),
							null, 10, bossIds);
				}
				if (bossGraphics != null) {
					bossSprite = new AnimationTrack(bossGraphics, 1, true);
					// Boss sequences are grouped seven per boss, starting at 1.
					bossSprite.setSequence(1 + getBossIndex() * 7, 1, 0, true);
				}
			}
			repaint();
			break;
		}
		default:
			break;
		}
		return true;
	}

	// sorts the cell entries by kind, moving their data along
	public final void sortCandidates() {
		// A counting sort on score, ascending: counts tallies entries per score and level keeps
		// the payload stored for each score, so scores must lie from 0 to 99. After it the best
		// candidates sit at the end, where chosenCandidate looks for action 0.
		int[] counts = new int[100];
		byte[] level = new byte[200];
		for (int i = 0; i < candidateScores.length; i++) {
			counts[candidateScores[i]]++;
			if (getAction() == -1) {
				// With no action each entry carries two swapCandidates bytes; otherwise it carries one
				// choices byte.
				level[candidateScores[i] << 1] = swapCandidates[i << 1];
				level[(candidateScores[i] << 1) + 1] = swapCandidates[(i << 1) + 1];
			} else
				level[candidateScores[i]] = choices[i];
		}
		// count is the write position: a byte offset into swapCandidates for pairs, an index into
		// choices otherwise.
		int count = 0;
		for (int i = 0; i < 100; i++) {
			if (counts[i] != 0) {
				for (int j = 0; j < counts[i]; j++) {
					if (getAction() == -1) {
						// Two swapCandidates bytes are written per entry, so the entry index is count /
						// 2.
						candidateScores[count >> 1] = i;
						swapCandidates[count++] = level[i << 1];
						swapCandidates[count++] = level[(i << 1) + 1];
					} else {
						candidateScores[count] = i;
						choices[count++] = level[i];
					}
				}
			}
		}
		// A -1 marks the end of the list in swapCandidates.
		if (getAction() == -1)
			swapCandidates[count] = -1;
	}

	/**
	 * After sortCandidates this is the first candidate with a nonzero score, so every entry before
	 * it scores 0; -1 when all scores are 0.
	 */
	public final int findFirstNonzero() {
		for (int i = 0; i < candidateScores.length; i++) {
			if (candidateScores[i] != 0)
				return i;
		}
		return -1;
	}

	/**
	 * One tick. The state is read once, so a handler that changes it hands over from the next
	 * tick. Key 19 sends the current state to handleKey before the handler runs. Any Throwable is
	 * swallowed, so a failing tick simply ends where it threw.
	 */
	public final void updateBoard(int key) {
		try {
			autoRefresh = false;
			int state = getState();
			if (isKeyDown(19)) {
				handleKey(state);
			}

			frameCounter++;
			if (frameCounter > 20000)
				frameCounter = 0;
			switch (state) {
			// State 0, a notice: confirm resumes the level clock (and timer 7 on duel levels) and
			// returns to play.
			case 0:
				if (!isKeyDown(21) && !isKeyPressed(KeyCodes.KEY_FIRE)) {
					break;
				}
				FrameTimer.resume(0);
				if (isDuel()) {
					FrameTimer.resume(7);
				}
				setBoardState(7);
				break;
			case 1:
			case 2:
			case 3:
			case 13:
				handleScroll();
				break;
			case 4:
				enterLevel();
				break;
			case 5:
				// In two-player duels the portrait slide keeps running while the message waits.
				if (gameMode != 0 && isDuel())
					advanceAnim((int) FrameTimer.elapsed(7));
				handleConfirm();
				break;
			case 6:
				closeMessage(key);
				break;
			case 7:
				updatePlay(key);
				break;
			case 8:
				collectLevelScoreBonus();
				break;
			case 9:
				collectTotalScoreBonus();
				break;
			case 10:
				if (!isKeyDown(21) && !isKeyPressed(KeyCodes.KEY_FIRE)) {
					break;
				}
				// shownAchievement counts past the end of achieved before the screen returns to state
				// 7.
				if (shownAchievement - 1 < achieved.length + 1) {
					shownAchievement++;
					break;
				}
				shownAchievement = 0;
				FrameTimer.resume(0);
				setBoardState(7);
				break;
			// State 11, won: a tied two-player match calls applyResult for neither side but still
			// waits in advanceLevel.
			case 11:
				if (gameMode == 0) {
					applyResult(true, key);
				} else if (player1Wins > player2Wins) {
					applyResult(true, key);
				} else if (player2Wins > player1Wins) {
					applyResult(false, key);
				}
				advanceLevel();
				break;
			case 12:
				applyResult(false, key);
				handleLevelLost();
				break;
			case 14:
				updatePowerUpPanel(key);
				break;
			case 15:
				confirmReset();
				break;
			default:
				break;
			}

		} catch (Throwable e) {
		}
	}

	/**
	 * State 4: builds the level, sizes the power-up panel and enters play; onStateChanged resets
	 * the phase to 0 because the old state is 4.
	 */
	private final void enterLevel() {
		startLevel();
		layoutPowerUpPanel();
		setBoardState(7);
		if (isSoundEnabled() && getDuelKind(getCurrentLevel()) != 0) {
		}
		fadeLevel = 70;
	}

	/**
	 * Applies the confirmed power-up to the board. It returns false only when type 3's stepwise
	 * clear reports it is not finished, which makes handleWait call it again on the next tick.
	 */
	private final boolean applyPowerUp() {
		boolean result = true;
		// The 0x4007 mask with a result of 1 is taken from the boardFlags value as it stands.
		boolean mapFixed = !isDuel() || (boardFlags & 0x4007) != 1;
		// So mapFixed is true on goal-less normal levels and on duels whose masked bits are not 1,
		// and false on every other level.
		if (!isDuel() && hasFirstGoal()) {
			mapFixed = false;
		}
		switch (actionStates[cursor]) {
		case 0: {
			// The kind is read before harvest can change the cell; the spread runs only when
			// harvest returns true and the cell held a piece, 7 being empty.
			int bits = grid.readBitsOf(grid.cellIndex(cursorCol, cursorY), 0, 7);
			if (grid.harvest(mapFixed, true, false) && bits != 7) {
				grid.spreadFromArea(2, 8, 2);
			}
			break;
		}
		case 1: {
			// Same as type 0, but with harvest's third argument true.
			int bits = grid.readBitsOf(grid.cellIndex(cursorCol, cursorY), 0, 7);
			if (grid.harvest(mapFixed, true, true) && bits != 7) {
				grid.spreadFromArea(2, 8, 2);
			}
			break;
		}
		case 2: {
			// freeSwap lets the two picks swap although they are not neighbours; both are passed
			// in order and then reset, so the next swap starts with nothing picked.
			freeSwap = true;
			grid.tryPick(firstPick);
			grid.tryPick(secondPick);
			firstPick = -1;
			secondPick = -1;
			grid.unmarkTargets(-1, false);
			break;
		}
		case 3:
			result = grid.clearMarkedStep(5, mapFixed);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Commits the aimed power-up: marks its targets for clearing and returns to play, where
	 * handlePlay sends the turn to phase 3 and handleWait does the work.
	 */
	private final void activatePowerUp() {
		// powerUpActive is set before the grid is cleared and the state changes.
		powerUpActive = true;
		grid.markTargetsForClear();
		setBoardState(7);
		// Type 3 restarts timer 6 before its stepwise clear begins.
		if (actionStates[cursor] == 3) {
			FrameTimer.reset(6);
		}
		// With powerUpApplied false, handleWait keeps calling applyPowerUp until it succeeds.
		powerUpApplied = false;
		if (isSoundEnabled()) {
			play(13, 0);
		}
	}

    /**
     * Marks the cell twice, with a second flag set that is added only outside a simulated pass.
     * In that case it also opens a one-cell selection at the cell's column and row, which are
     * taken from the cell index using the grid width.
     */
    private final void highlightCell( int cell )
    {
        grid.writeBits( cell, 1, 20, 0x00100000 );

        if ( !grid.isSimulating() )
        {
            grid.writeBits( cell, 1, 11, 0x00000800 );
        }

        if ( !grid.isSimulating() )
        {
            // For example, cell 19 on the 8-wide board opens the rectangle from column 3, row 2 to
            // column 3, row 2.
            grid.setRect( cell % grid.getWidth(), cell / grid.getWidth(), cell % grid.getWidth(), cell / grid.getWidth() );
        }
    }

    /**
     * Marks every cell holding the same kind as idx, the kind being the low three bits; this is
     * the preview of power-up type 3.
     */
    private final void highlightKindOf(int idx, boolean visible) {
        grid.targetCellsOfKind(grid.readBitsOf(idx, 0, 7), visible);
    }

    /**
     * Slots are numbered from 1 in slotSprites because entry 0 is the shared selection blink.
     * The last entry, actionStates.length + 1, shows the label of the chosen slot.
     */
    private final void refreshSlots(int slot) {
        for (int i = 1; i < actionStates.length + 1; i++) {
            // Rows the player cannot afford in manual play get sequence 6 plus the row; every
            // other row gets 10 plus the row.
            if (getAction() == -1 && getCoins() < actionCost(i - 1)) {
                slotSprites[i].setSequence(6 + (i - 1), 1, 0, true);
            } else {
                slotSprites[i].setSequence(10 + (i - 1), 1, 0, true);
            }
        }

        // The chosen row, if it shows the affordable sequence, switches to its highlighted
        // sequence 2 plus the row.
        if (slotSprites[slot + 1].getSeqIndex() == (10 + slot)) {
            slotSprites[slot + 1].setSequence(2 + slot, 1, 0, true);
        }

        // The label sprite shows sequence 14 plus the row.
        slotSprites[actionStates.length + 1].setSequence(14 + slot, 1, 0, true);
    }

    /**
     * Accepts idx at once during automatic play. In manual play the row must be shown, and with
     * blink set it must also differ from cursor and the previous blink must be over. Accepting
     * starts the blink (sequence 1), which updatePowerUpPanel turns into a cursor change when it
     * ends.
     */
    private final void selectSlot(int idx, boolean blink) {
        if (getAction() != -1 || (!blink || cursor != idx) && actionStates[idx] > -1
                && (!blink || slotSprites[0].isFinished())) {
            chosenSlot = idx;

            slotSprites[0].setSequence(1, 0, 0, true);

            refreshSlots(idx);
        }
    }

    /**
     * Checks the cursor cell for the power-up being aimed and switches targetCursor to an accept
     * or refuse sequence. Type 1 needs a marked cell (mark bits 5 and 6 nonzero), type 0 an
     * unmarked one, and type 2's second pick may not be an orthogonal neighbour of the first.
     * Every type finally needs a piece kind from 0 to 5.
     */
    private final boolean isValidTarget(int dt, int x, int y) {
        if (actionStates[cursor] == 1) {
            int ms_idx = grid.cellIndex(cursorCol, cursorY);
            if (grid.readBitsOf(ms_idx, 5, 96) == 0) {
                if (targetCursor != null && targetCursor.getSeqIndex() != 9) {
                    targetCursor.setSequence(9, 1, 0, true);
                }
                return false;
            }
            if (targetCursor != null && targetCursor.getSeqIndex() != 5) {
                targetCursor.setSequence(5, 1, 0, true);
            }
        } else if (actionStates[cursor] == 0) {
            int ms_idx = grid.cellIndex(cursorCol, cursorY);
            if (grid.readBitsOf(ms_idx, 5, 96) != 0) {
                if (targetCursor != null && targetCursor.getSeqIndex() != 8) {
                    targetCursor.setSequence(8, 1, 0, true);
                }
                return false;
            }
            if (targetCursor != null && targetCursor.getSeqIndex() != 4) {
                targetCursor.setSequence(4, 1, 0, true);
            }
        } else if (actionStates[cursor] == 2 && firstPick != -1) {
            // the second pick may not be a direct neighbour of the first one
            int idx1 = firstPick % 8;
            int idx2 = firstPick / 8;
            if (idx1 == cursorCol) {
                if (Math.abs(idx2 - cursorY) == 1)
                    return false;
            } else if (idx2 == cursorY && Math.abs(idx1 - cursorCol) == 1) {
                return false;
            }
        }

        int ms_idx = grid.cellIndex(cursorCol, cursorY);

        int ms_player = grid.readBitsOf(ms_idx, 0, 7);

        if (ms_player >= 0 && ms_player <= 5) {
            return true;
        }

        return false;
    }

    /**
     * State 14 tick. Step 0 chooses a panel row and step 1 aims the chosen power-up with the
     * cursor. When the computer plays a power-up, the same code runs on keys it fakes every 1000
     * ms of timer 8.
     */
    private final void updatePowerUpPanel(int dt) {

        grid.writeBits(swapPair[0], 1, 11, 0x00000800);
        grid.writeBits(swapPair[1], 1, 11, 0x00000800);

        updateSprites(dt);

        boolean key_up = isKeyPressed(KeyCodes.KEY_UP);
        boolean key_down = isKeyPressed(KeyCodes.KEY_DOWN);
        boolean key_left = isKeyPressed(KeyCodes.KEY_LEFT);
        boolean key_right = isKeyPressed(KeyCodes.KEY_RIGHT);
        boolean key_enter = isKeyPressed(KeyCodes.KEY_FIRE);

        // Pause is open while the computer acts or while the unlock notice runs; in plain manual
        // use key 22 closes the panel or cancels the aim instead.
        if ((getAction() != -1 || endTime > 0L) && isKeyDown(22)) {
            openPauseMenu();
        }

        // while an action is being played automatically, player keys are ignored
        if (getAction() != -1) {
            key_up = key_down = key_left = key_right = key_enter = false;
        }

        // For 5000 ms after endTime the panel only shows and blinks its row; then it unmarks the
        // board, returns to play and clears endTime.
        if (endTime > 0L) {
            if (System.currentTimeMillis() - endTime <= 5000L) {
                return;
            }
            grid.unmarkTargets(-1, false);

            setBoardState(7);
            endTime = -1L;
        }

        switch (panelStep) {
            case 0: {
                // The computer confirms once the cursor is on the wanted row, first showing that
                // row if it is hidden and recording it in autoEnabledSlot; otherwise it presses
                // down, moving one row per second.
                if (getAction() != -1 && FrameTimer.elapsed(8) >= 1000L) {
                    if (cursor != -1 && chosenSlot == getAction()) {
                        cursor = chosenSlot;

                        if (actionStates[cursor] == -1) {
                            actionStates[cursor] = cursor;

                            autoEnabledSlot = (byte) cursor;
                        }

                        key_enter = true;
                    } else {
                        key_down = true;
                    }

                    FrameTimer.reset(8);
                }
                if (slotSprites != null) {
                    // Six sprites: the shared blink, one per row and the label.
                    for (int i = 0; i < actionStates.length + 2; i++) {
                        if (!slotSprites[i].isFinished()) {
                            slotSprites[i].advance(dt);
                        } else {
                            switch (slotSprites[i].getSeqIndex()) {
                                case 1:
                                    // Animation 1 is the selection blink. When it finishes, the
                                    // cursor commits to chosenSlot and the sprite goes back to idle
                                    // animation 0.
                                    cursor = chosenSlot;

                                    slotSprites[i].setSequence(0, 0, 0, true);

                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                int action_prev = cursor;
                // Down steps the cursor toward -1, wrapping to 3, and skips hidden rows; with only
                // rows 0 and 1 shown, down from -1 passes 3 and 2 and stops at 1.
                if (key_down) {
                    cursor--;

                    if (cursor < -1)
                        cursor = 3;

                    while (cursor != -1 && actionStates[cursor] == -1) {
                        cursor--;

                        if (cursor < -1)
                            cursor = 3;
                    }
                    highlightTargets(-1, (action_prev == -1 ? action_prev
                            : actionStates[action_prev]),
                            (cursor == -1 ? cursor : actionStates[cursor]));

                    chosenSlot = cursor;
                    break;
                }
                // Up steps the other way, wrapping from 3 to -1, again skipping hidden rows.
                if (key_up) {
                    cursor++;

                    if (cursor >= 4)
                        cursor = -1;

                    while (cursor != -1 && actionStates[cursor] == -1) {
                        cursor++;

                        if (cursor >= 4)
                            cursor = -1;
                    }
                    highlightTargets(-1, (action_prev == -1 ? action_prev
                            : actionStates[action_prev]),
                            (cursor == -1 ? cursor : actionStates[cursor]));

                    chosenSlot = cursor;
                    break;
                }
                if (key_left || key_right) {
                    break;
                }
                // Without a confirm, manual play closes the panel on key 22, or on key 14 or 5
                // while on the -1 row; anything else just waits.
                if (!key_enter && (getAction() != -1 || !isKeyDown(21))) {
                    if (!isKeyDown(22)
                            && (!isKeyDown(14) && !isKeyDown(21)
                            && !isKeyDown(5) || cursor != -1)
                            || getAction() != -1) {
                        break;
                    }
                    grid.unmarkTargets(-1, false);

                    setLeftKeyLabel(getPowerUpText());

                    setBoardState(7);
                    break;
                }

                if (cursor == -1) {
                }

                // A manual confirm waits until the selection blink has finished.
                if (getAction() == -1 && slotSprites != null && !slotSprites[0].isFinished()) {
                    break;
                }

                boolean applied = false;

                cursor = chosenSlot;

                // The computer pays from its own coins at once; the player is charged only when
                // the target is confirmed in step 1. A row the player cannot afford restarts timer
                // 11, which makes the coin box bounce for a second.
                if (getAction() != -1) {
                    applied = true;

                    setOpponentCoins(getOpponentCoins() - actionCost(autoAction));
                } else if (cursor == 0 && getCoins() >= 1) {
                    applied = true;
                } else if (cursor == 1 && getCoins() >= 2) {
                    applied = true;
                } else if (cursor == 2 && getCoins() >= 3) {
                    applied = true;
                } else if (cursor == 3 && getCoins() >= 6) {
                    applied = true;
                } else if (cursor == -1) {
                    if (getAction() == -1) {
                        grid.unmarkTargets(-1, false);

                        setLeftKeyLabel(getPowerUpText());

                        setBoardState(7);
                    }
                } else {
                    FrameTimer.reset(11);
                }

                // Previews the targets of the chosen type; the result also decides below whether
                // there is anything to aim at.
                if (applied) {
                    if (getAction() != -1) {
                        highlightTargets(-1, -1, cursor);
                    } else {
                        highlightTargets(-1, -1,
                                (cursor == -1 ? cursor : actionStates[cursor]));
                    }
                }

                // Aiming starts only when the preview found targets, except for type 3, which may
                // start without any.
                if (!applied || !grid.hasTargets() && actionStates[cursor] != 3) {
                    break;
                }

                // Setting timer 8 to 600 makes the computer's first cursor step come 400 ms later,
                // at the 1000 ms mark.
                FrameTimer.setTime(8, 600L);

                firstPick = -1;
                secondPick = -1;

                if (targetCursor != null) {
                    // The aiming cursor uses sequence 4 plus the row.
                    targetCursor.setSequence(4 + cursor, 1, 0, true);
                }

                fullRepaint = true;

                panelStep = 1;

                // A piece held for a normal swap is dropped before aiming.
                grid.clearPicked();
                holdingPiece = false;

                setLeftKeyLabel(getPowerUpText());

                setRightKeyLabel(getPauseText());
                break;
            }
            case 1: {
                boolean aValid = isValidTarget(dt, cursorCol, cursorY);

                if (key_enter) {
                    int ms_idx = grid.cellIndex(cursorCol, cursorY);

                    // Confirm is ignored on an empty cell of tile type 0 when using type 0, and on
                    // any empty cell when using type 3.
                    if (actionStates[cursor] == 0 && grid.readBitsOf(ms_idx, 0, 7) == 7
                            && grid.readBitsOf(ms_idx, 3, 24) == 0) {
                        key_enter = false;
                    }
                    if (actionStates[cursor] == 3 && grid.readBitsOf(ms_idx, 0, 7) == 7) {
                        key_enter = false;
                    }
                }

                boolean game_over = false;

                // automatic play walks the cursor towards the target cell
                if (getAction() != -1 && FrameTimer.elapsed(8) >= 1000L) {
                    FrameTimer.setTime(8, 600L);

                    // Half the rolls close the row gap first and half the column gap, so the
                    // computer's path varies.
                    if (Math.abs(getRandom().nextInt()) % 100 > 49) {
                        if (autoTargetRow > cursorY) {
                            key_down = true;
                        } else if (autoTargetRow < cursorY) {
                            key_up = true;
                        } else if (autoTargetCol > cursorCol) {
                            key_right = true;
                        } else if (autoTargetCol < cursorCol) {
                            key_left = true;
                        }
                    } else {
                        if (autoTargetCol > cursorCol) {
                            key_right = true;
                        } else if (autoTargetCol < cursorCol) {
                            key_left = true;
                        } else if (autoTargetRow > cursorY) {
                            key_down = true;
                        } else if (autoTargetRow < cursorY) {
                            key_up = true;
                        }
                    }

                    // For a swap, reaching the first target confirms it, and the walk then turns
                    // to the second target held in autoSecondCol/autoSecondRow. Any other arrival
                    // confirms and ends the automatic action.
                    if (autoTargetRow == cursorY && autoTargetCol == cursorCol) {
                        if (actionStates[cursor] == 2 && firstPick == -1) {
                            key_enter = true;

                            autoTargetCol = autoSecondCol;
                            autoTargetRow = autoSecondRow;
                        } else {
                            key_enter = true;
                            game_over = true;
                        }
                    }
                }

                // The cell is taken before the move so the preview can be rebuilt from the old
                // position.
                int ms_idx = grid.cellIndex(cursorCol, cursorY);

                moveCursor(key_up, key_down, key_left, key_right, false);

                targetCursor.advance(dt);

                if (key_up || key_down || key_left || key_right) {
                    highlightTargets(ms_idx, -1, actionStates[cursor]);
                }

                if (key_enter && aValid) {
                    boolean done = true;

                    // Row 2, the swap, needs two picks: a marked cell is refused, picking the same
                    // cell twice clears both, and only two different picks finish it.
                    if (cursor == 2) {
                        if (firstPick == -1) {
                            firstPick = (byte) grid.cellIndex(cursorCol, cursorY);
                            int pck_idx = grid.cellIndex( cursorCol, cursorY );
                            if (grid.readBitsOf(pck_idx, 5, 96) != 0) {
                                firstPick = -1;
                            }
                            done = false;
                        } else {
                            done = false;
                            secondPick = (byte) grid.cellIndex(cursorCol, cursorY);
                            int pck_idx = grid.cellIndex( cursorCol, cursorY );
                            if (grid.readBitsOf(pck_idx, 5, 96) != 0) {
                                secondPick = -1;
                            }
                            if (firstPick == secondPick) {
                                firstPick = -1;
                                secondPick = -1;
                            }
                            if (firstPick != -1 && secondPick != -1) {
                                done = true;
                            }
                        }
                    }

                    if (done) {
                        // The player's coins drop by the row's cost, the same table as actionCost;
                        // setCoins records the spend and sets levelAssisted.
                        if (getAction() == -1) {
                            if (cursor == 0) {
                                setCoins(getCoins() - 1);
                            } else if (cursor == 1) {
                                setCoins(getCoins() - 2);
                            } else if (cursor == 2) {
                                setCoins(getCoins() - 3);
                            } else if (cursor == 3) {
                                setCoins(getCoins() - 6);
                            }
                        }

                        activatePowerUp();
                    }
                } else if (isKeyDown(21)) {
                    if (getAction() == -1) {
                        panelStep = 0;

                        setLeftKeyLabel(getOkText());
                    }
                } else if (isKeyDown(22) && getAction() == -1) {
                    grid.unmarkTargets(-1, false);

                    setBoardState(7);
                }

                // After the computer's final confirm its automatic action ends, timer 8 restarts
                // and any held piece is dropped.
                if (getAction() != -1 && game_over) {
                    selectAction(-1);

                    FrameTimer.reset(8);

                    grid.clearPicked();
                    holdingPiece = false;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Rebuilds the board preview for power-up type: every mark is cleared, then types 0 to 2 mark
     * the single cell and type 3 every cell of its kind. During a simulated pass the cell comes
     * from choices instead of the cursor.
     */
    private final void highlightTargets(int from, int to, int type) {
        drawPending = true;
        int ms_idx = grid.cellIndex(cursorCol, cursorY);

        // switchMode is true when the cursor cell carries mark value 2.
        boolean switchMode = grid.readBitsOf(ms_idx, 5, 96) == 2;
        boolean cur_switchMode = from != -1 && grid.readBitsOf(from, 5, 96) == 2;

        grid.unmarkTargets(-1, !grid.isSimulating());

        // During a simulated pass, the highlight follows the current entry of choices instead of
        // the cursor.
        if (grid.isSimulating()) {
            ms_idx = choices[candidateIndex];
        }

        switch (type) {
            case 0:

                highlightCell( ms_idx);

                break;

            case 1:

                highlightCell( ms_idx);

                break;

            case 2:

                highlightCell( ms_idx);

                break;

            case 3:

                highlightKindOf(ms_idx, switchMode);

                // With switchMode the marked cells keep their tile; otherwise paintMap draws cells
                // with bit 20 as tile type 3.
                drawPending = !switchMode;

                break;

            default:
                break;
        }
    }

    /**
     * Where play goes after a status message. In normal mode a running unlock notice (endTime set)
     * opens the panel, otherwise play resumes.
     */
    private final void leaveStatusMessage() {
        if (gameMode == 0) {
            if (endTime > 0L) {
                setBoardState(14);
            } else {
                setBoardState(7);
            }
        } else {
            // In the other mode, roundOver marks a finished round. roundIndex counts rounds up to
            // roundCount, and when they are used up the board moves to state 11 instead of the
            // next level (state 4).
            if (roundOver) {
                startTime = -1L;

                roundIndex++;

                if (roundIndex >= roundCount) {
                    setBoardState(11);
                } else {
                    FrameTimer.hold(0);
                    setBoardState(4);
                }

                roundOver = false;
            } else {
                setBoardState(7);
            }

            // turnStartPending restarts the level clock from now and clears any recorded pause.
            if (turnStartPending) {
                allowActions = true;
                stoppedElapsed = -1L;

                startTime = System.currentTimeMillis();

                FrameTimer.resume(0);
            }

            scriptedActionPending = true;
        }
    }

    /**
     * State 5, a message waiting for confirm. In two-player modes the turn clock is held at zero
     * (startTime -1, timer 0 reset) for as long as the message shows.
     */
    private final void handleConfirm() {
        if (gameMode != 0) {
            startTime = -1L;
            FrameTimer.reset(0);
        }

        if (isKeyDown(21) || isKeyPressed(KeyCodes.KEY_FIRE)) {
            FrameTimer.reset(0);

            FrameTimer.hold(0);

            // In special mode, levels 0, 1, 10 and 17 show a pointer sprite on the relevant cell.
            // It is shown only if setTutorialStep accepts the given step.
            if (isTutorialActive()) {
                if (getCurrentLevel() == 0) {
                    if (setTutorialStep(0)) {
                        // The pointer for step 0 sits on the cursor's cell.
                        showUnlabeledPopup(tutorialGraphics, 4,
                                1, boardX + cursorCol * tileSize, boardY + cursorY
                                        * tileSize, 0);
                    }
                } else if (getCurrentLevel() == 1) {
                    if (setTutorialStep(5)) {
                        int aidx = getCurrentLevel();

                        // The pointer is drawn half a cell to the right and one full cell down
                        // from the corner of the target cell. For example, with tileSize 16 and
                        // offset (2,3) it is drawn at anchor + (40, 64).
                        int[][] cells = { { tutorialSwaps[aidx][0],
                                tutorialSwaps[aidx][1] } };

                        grid.markPositions(cells);

                        showUnlabeledPopup(tutorialGraphics, 0,
                                1, boardX + (tutorialSwaps[aidx][0] * tileSize) + (tileSize >> 1),
                                boardY + (tutorialSwaps[aidx][1] * tileSize) + tileSize, 5);
                    }
                } else if (getCurrentLevel() == 10) {
                    if (setTutorialStep(9)) {
                        // Level 10 takes its pointer cell from row 2 of tutorialSwaps.
                        int siIdx = 2;

                        showPopup(
                                tutorialGraphics,
                                8,
                                1,
                                boardX + (tutorialSwaps[siIdx][0] * tileSize)
                                        + (tileSize >> 1),
                                boardY + (tutorialSwaps[siIdx][1] * tileSize)
                                        + tileSize,
                                9,
                                getText(131358));

                        FrameTimer.reset(9);
                    }
                } else if (getCurrentLevel() == 17 && setTutorialStep(15)) {
                    showPopup(
                            tutorialGraphics,
                            8,
                            1,
                            boardX + 3 * tileSize + (tileSize >> 1),
                            boardY + 3 * tileSize + tileSize,
                            9,
                            getText(131358));

                    FrameTimer.reset(9);
                }

                leaveStatusMessage();
            } else {
                leaveStatusMessage();
            }

            // Each layer slide plays once per turn, and its flag is cleared right after. The
            // other mode slides over 1280 instead of 320, with different start offsets.
            if (leftSlidePending && turn == 0) {
                if (gameMode != 0) {
                    setAnimTarget(0, 0, 0, false, 0, 1280, false);

                    setAnimTarget(1, 276, 12, false, 0, 1280, false);
                } else {
                    setAnimTarget(0, 0, 0, false, 0, 320, false);

                    setAnimTarget(1, 188, 12, false, 0, 320, false);
                }
                leftSlidePending = false;
            } else if (rightSlidePending && turn == 1) {
                if (gameMode != 0) {
                    setAnimTarget(0, -100, 12, false, 0, 1280, false);

                    setAnimTarget(1, 176, 0, false, 0, 1280, false);
                } else {
                    setAnimTarget(0, -12, 12, false, 0, 320, false);

                    setAnimTarget(1, 176, 0, false, 0, 320, false);
                }

                rightSlidePending = false;
            }

            // Timer 7 drives advanceAnim, so restarting it makes the slides above count from now.
            FrameTimer.reset(7);

            // The first-level tip shows only when leaveStatusMessage returned to play.
            if (isTutorialActive() && !tipShown && getState() == 7 &&
                    getCurrentLevel() == 0) {
                showNotice(getText(131367));
            }

        }
    }

    /**
     * State 6: confirm returns to the state stored by triggerEvent. If tutorial step 10 is open,
     * its pointer is then placed at the top centre of the first cell found by collectEmptySwaps.
     */
    private final void closeMessage(int dt) {
        if (isKeyDown(21) || isKeyPressed(KeyCodes.KEY_FIRE)) {
            FrameTimer.resume(0);

            setBoardState(nextState);

            if (eventOpen) {
                eventOpen = false;
            }

            pausedFlag = false;

            if (getTutorialStep() == 10) {
                int tx = getCellX(reachablePairs[0]) + (getCellSize() >> 1);

                int ty = getCellY(reachablePairs[0]);

                showPopup(tutorialGraphics, 1, 1, tx, ty, 10,
                        getText(131364));

                FrameTimer.reset(9);
                advancePopup(dt);
            }
        }
    }

    /**
     * textTopLine stays between 0 and textLines.length - textVisibleLines. Confirm scrolls one line
     * down and advances only at the bottom. Skip through key 22 advances from any position.
     */
    private final void handleScroll() {
        boolean advance = false;

        if (!isKeyDown(21) && !isKeyPressed(KeyCodes.KEY_FIRE)) {
            if (isKeyPressed(KeyCodes.KEY_UP)) {
                if (textTopLine > 0) {
                    textTopLine--;
                }
            } else if (isKeyPressed(KeyCodes.KEY_DOWN)) {
                if (textTopLine < textLines.length - textVisibleLines) {
                    textTopLine++;
                }
            } else if (isKeyDown(22)
                    && getRightKeyLabel() == getSkipText()
                    && textTopLine <= textLines.length - textVisibleLines) {
                advance = true;
            }
        } else if (textTopLine >= textLines.length - textVisibleLines) {
            advance = true;
        } else if (textTopLine < textLines.length - textVisibleLines) {
            textTopLine++;
        }

        // Confirming the last page chains the intro screens 1, 2 and 3 on to state 4, where the
        // level starts.
        if (advance) {
            switch (getState()) {
                case 1:
                    setBoardState(2);
                    break;
                case 2:
                    setBoardState(3);
                    break;
                case 3:
                    setBoardState(4);
                    break;
                case 13:
                    // In state 13, a level with item count -1 shows its text a second time, with
                    // endingPage set to 1, and then goes to state 15. Other levels open screen 8.
                    if (endingPage == 0 && getChapter(getCurrentLevel()) == -1) {
                        endingPage++;
                        setBoardState(13);
                        break;
                    }
                    if (getChapter(getCurrentLevel()) == -1) {
                        setBoardState(15);
                    } else {
                        setScreenState(8);
                    }
                    endingPage = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets timer 0 to dt percent of the level's time: a byte 2 of 3 minutes is 180000 ms, so dt 50
     * gives 90000.
     */
    public final void setClockPercent(int dt) {
        FrameTimer.setTime(0,
                dt
                        * (levelData[(getCurrentLevel() * 8)
                        + 2] * 60000) / 100);
    }

    /**
     * Per-tick update. It shows at most one intro or status message, handles timers and input,
     * runs the handler for the current phase, and then advances the drawing layer and the sprites.
     * Key 22 skips everything after the message block and calls openPauseMenu() instead.
     */
    private final void updatePlay(int pad) {
        // An achievement waiting to be shown takes over with state 10 first.
        if (shownAchievement > 0) {
            setBoardState(10);
        }
        // Two-player modes show nothing while the portraits slide or the text is scrolled; the
        // hint timer restarts instead.
        if (gameMode != 0 && (!allAnimsIdle() || textTopLine != 0)) {
            resetHint();
        } else if (!introShown && textTopLine == 0) {
            boolean shown = false;
            // Normal level intro: levels 10 and 17 get text 112, goal levels text 113 with the
            // target and the kind's name, the others text 111.
            if (!isDuel()) {
                FrameTimer.reset(0);

                if (getCurrentLevel() == 10 || getCurrentLevel() == 17) {
                    wrapText(getText(112), (char[][]) null);
                    shown = true;
                } else if (hasFirstGoal()) {
                    // Kind names come five per colour group from text 128: kind 2 in group 1 is
                    // text 135.
                    char[][] s = new char[][] {Integer.toString(getLevelTarget(0)).toCharArray(), getText(128 + grid.getGoalKind(0) + getKindGroup(grid.getGoalKind(0)) * 5)};

                    shown = true;
                    wrapText(getText(113), s);
                } else {
                    wrapText(getText(111), (char[][]) null);
                    shown = true;
                }
            } else if (gameMode != 0) {
                char[][] dragonText = null;
                String t = "";
                // player1ReadyPending makes the next pass show the follow-up text 121 with argument "1 ",
                // through the player1ReadyPending branch below.
                player1ReadyPending = true;
                switch (gameMode) {
                    case 1: {
                        dragonText = new char[][] {
                                "1".toCharArray(),
                                getText(128 + grid.getGoalKind(0) + getKindGroup(grid.getGoalKind(0)) * 5),
                                Integer.toString(30).toCharArray(),
                                Integer.toString(roundIndex + 1).toCharArray()
                        };

                        // With several rounds, text 115 is put before the rule text, on its own
                        // line.
                        if (roundCount > 1) {
                            t = new String(getText(115));
                            t = t + "\n" + new String(getText(120));
                        } else {
                            t = new String(getText(120));
                        }
                        wrapText(t.toCharArray(), dragonText);
                        break;
                    }
                    case 2: {
                        dragonText = new char[][] {"1".toCharArray(), null, null, Integer.toString(roundIndex + 1).toCharArray()};
                        if (roundCount > 1) {
                            t = new String(getText(115));
                            t = t + "\n" + new String(getText(119));
                        } else {
                            t = new String(getText(119));
                        }
                        wrapText(t.toCharArray(), dragonText);
                        break;
                    }
                    case 3: {
                        dragonText = new char[][] {
                                "1".toCharArray(),
                                getText(117),
                                null,
                                Integer.toString(roundIndex + 1).toCharArray()
                        };

                        if (roundCount > 1) {
                            t = new String(getText(115));
                            t = t + "\n" + new String(getText(116));
                        } else {
                            t = new String(getText(116));
                        }
                        wrapText(t.toCharArray(), dragonText);
                        break;
                    }
                }
                shown = true;
            } else {
                // Legend text per level: record byte 4, counted from 1, selects an offset from
                // this table, so byte 4 must lie from 1 to 10 on duel levels.
                byte[] texts = new byte[] {0, 1, 3, 2, 2, 2, 4, 6, 8, 9};
                byte leg = levelData[getCurrentLevel() * 8 + 4];
                String legendText = new String(getText(146 + texts[leg - 1]));
                String txt;
                // Collect duels name the targets and kinds of one or two goals; hold duels give
                // the round limit from byte 2.
                if ((boardFlags & 0x4007) == 1) {
                    char[][] args = null;
                    if (hasSecondGoal()) {
                        txt = new String(getText(175));
                        String txt2 = new String("\n" + "\n" + txt);
                        args = new char[][] {
                                Integer.toString(getLevelTarget(0)).toCharArray(),
                                getText(128 + grid.getGoalKind(0) + getKindGroup(grid.getGoalKind(0)) * 5),
                                Integer.toString(getLevelTarget(1)).toCharArray(),
                                getText(128 + grid.getGoalKind(1) + getKindGroup(grid.getGoalKind(1)) * 5)
                        };

                        wrapText((legendText + txt2).toCharArray(), args);
                    } else {
                        char[][] levelValues = null;
                        txt = new String(getText(113));
                        String txt2 = new String("\n" + "\n" + txt);
                        levelValues = new char[][] {
                                Integer.toString(getLevelTarget(0)).toCharArray(),
                                getText(128 + grid.getGoalKind(0) + getKindGroup(grid.getGoalKind(0)) * 5)
                        };

                        wrapText((legendText + txt2).toCharArray(), levelValues);
                    }
                } else {
                    txt = new String(getText(114));
                    txt = new String("\n" + "\n" + txt);
                    char[][] args = null;
                    args = new char[][] {
                            Integer.toString(levelData[getCurrentLevel() * 8 + 2]).toCharArray()
                    };

                    wrapText((legendText + txt).toCharArray(), args);
                }
                shown = true;
            }
            if (shown) {
                setRightKeyLabel(null);
                setBoardState(5);
            }
            // Marks the intro as done, so it is tried once per level.
            introShown = true;
        } else if (gameMode != 0) {
            // The flags are checked in the order player2GoalPending, player2ReadyPending,
            // player1ReadyPending, roundResultPending, and each one is cleared as it is
            // handled, so one pending message is shown per tick.
            if (player2GoalPending) {
                String t = new String(getText(116));
                player2GoalPending = false;
                wrapText(t.toCharArray(), new char[][] {Integer.toString(2).toCharArray(), getText(118)});
                setRightKeyLabel(null);
                setBoardState(5);
            } else if (player2ReadyPending) {
                turnStartPending = true;
                String t = new String(getText(121));
                player2ReadyPending = false;

                wrapText((t).toCharArray(), new char[][] {"2 ".toCharArray(), getText(118)});
                setRightKeyLabel(null);
                setBoardState(5);
            } else if (player1ReadyPending) {
                turnStartPending = true;
                player1ReadyPending = false;
                wrapText(getText(121), new char[][] {"1 ".toCharArray()});

                setRightKeyLabel(null);
                setBoardState(5);
            } else if (roundResultPending) {
                // Mode 1 compares the two side counts, and a tie uses text 125. Other modes
                // compare player1Time against player2Time.
                if (gameMode == 1) {
                    if (firstGoalCount > rivalFirstGoalCount) {
                        wrapText(getText(124), new char[][] {Integer.toString(1).toCharArray()});
                    } else if (rivalFirstGoalCount > firstGoalCount) {
                        wrapText(getText(124), new char[][] {Integer.toString(2).toCharArray()});
                    } else {
                        wrapText(getText(125), new char[][] {Integer.toString(2).toCharArray()});
                    }
                } else if (player1Time < player2Time) {
                    wrapText(getText(124), new char[][] {Integer.toString(1).toCharArray()});
                } else {
                    wrapText(getText(124), new char[][] {Integer.toString(2).toCharArray()});
                }
                roundResultPending = false;
                roundOver = true;
                setRightKeyLabel(null);
                setBoardState(5);
            }
        } else if (textTopLine == 0
                && ((getCurrentLevel() == 12 && tutorialPending[11]) || (getCurrentLevel() == 20 && tutorialPending[12]) || (getCurrentLevel() == 29 && tutorialPending[13]) || (getCurrentLevel() == 1 && tutorialPending[14]))) {
            // Normal mode shows a one-time notice on levels 1, 12, 20 and 29 while its pending
            // flag is set. The endTime stamp makes leaveStatusMessage open the panel afterwards,
            // where the newly shown row blinks.
            char[][] args = null;
            String t = "";
            String txt;
            switch (getCurrentLevel()) {
                case 12: {
                    setTutorialPendingAt(11, false);
                    t = new String(getText(44));
                    break;
                }
                case 1: {
                    setTutorialPendingAt(14, false);
                    t = new String(getText(43));
                    break;
                }
                case 20: {
                    setTutorialPendingAt(12, false);
                    t = new String(getText(45));
                    break;
                }
                case 29: {
                    setTutorialPendingAt(13, false);
                    t = new String(getText(46));
                    break;
                }
            }
            txt = new String(getText(42));
            args = new char[][] {
                    Integer.toString(2).toCharArray()
            };

            wrapText((txt + " " + t).toCharArray(), args);
            setRightKeyLabel(null);
            setBoardState(5);
            endTime = System.currentTimeMillis();
            flashCounter = 0;
        }

        if (isKeyDown(22)) {
            openPauseMenu();
        } else {
            if (isSoundEnabled()) {
                // The warning sound plays once, at three quarters of the level time. The time
                // value times 45000 ms is 3/4 of the value times 60000 ms. For example, a value of
                // 2 plays the sound at 90000 ms, against a limit of 120000 ms. timeWarningPlayed stops
                // it from repeating.
                if (!timeWarningPlayed && FrameTimer.elapsed(0) > levelData[getCurrentLevel() * 8 + 2] * 3000 * 15 && !duelLevel) {
                    if (isSoundEnabled()) {
                        play(3, 0);
                    }
                    timeWarningPlayed = true;
                }
            }
            // The level is lost when timer 0 reaches the level's minutes; duel levels have no
            // clock limit here.
            if (!duelLevel && FrameTimer.elapsed(0) >= levelData[getCurrentLevel() * 8 + 2] * 60000
                    && getPhase() != 12) {
                endRound(12);
            }
            if (isTutorialActive()) {
                // Tutorial step 4 opens at a quarter of the level time, once setVisible has armed
                // it.
                if (!duelLevel && FrameTimer.elapsed(0) >= levelData[getCurrentLevel() * 8 + 2] * 15000
                        && getPhase() != 12) {
                    if (timerArmed) {
                        if (getTutorialStep() == -1) {
                            if (setTutorialStep(4)) {

                                int[] borderDims = interfaceGraphics.getFrameBounds(2);

                                // The notice is centred at x 88, the middle of the 176-pixel
                                // screen.
                                int xStart = 88;
                                // The notice is centred vertically in the gap between boardY and
                                // boardMargin.
                                int yStart = (boardY - boardMargin) >> 1;
                                this.showPopup(tutorialGraphics, 8, 1, xStart + 0, yStart + (borderDims[3] >> 1) + 0, (1 << 2), getText(131357));
                                FrameTimer.reset(9);
                                timerArmed = false;
                            }
                        }
                    }
                }
            }
            grid.stepOffsets(14, 14);
            int j = getPhase();

            if (getPhase() != 12) {
                if (turn == 0 && playerManual || turn == 1 && rivalManual) {

                    // On duel levels in normal mode, input is taken only in phase 0 before a swap
                    // is under way.
                    if ((duelLevel && j == 0 && !grid.isSwapped())
                            || !duelLevel || gameMode != 0) {
                        // Two-player modes also wait for allowActions, which leaveStatusMessage
                        // sets when a turn starts.
                        if (gameMode == 0 || allowActions) {
                            boolean x1 = isKeyPressed(KeyCodes.KEY_UP);
                            boolean x2 = isKeyPressed(KeyCodes.KEY_DOWN);
                            boolean y1 = isKeyPressed(KeyCodes.KEY_LEFT);
                            boolean y2 = isKeyPressed(KeyCodes.KEY_RIGHT);
                            boolean a = isKeyPressed(KeyCodes.KEY_FIRE);

                            // Selection input is ignored while a piece is locked, and also outside
                            // phase 0 when the board is busy, unless on a duel board. Cursor
                            // movement still goes through.
                            if (moveMade) {
                                a = false;
                            }
                            if (duelLevel || j == 0 && !grid.isSwapped()) {
                            } else {
                                a = false;
                            }
                            moveCursor(x1, x2, y1, y2, a);
                        }
                    }
                }
            }

            if (isTutorialActive()) {
                // The tutorial pointers of steps 3, 4, 6, 7, 9, 10 and 15 close themselves after 5
                // seconds on timer 9.
                if (FrameTimer.elapsed(9) > 5 * 1000) {
                    if (getTutorialStep() == 3) {
                        hidePopupOf(3);
                        setVibrate(true);
                        setTutorialStep(-1);
                        fullRepaint = true;

                    } else if (getTutorialStep() == 7) {
                        hidePopupOf(7);
                        setVibrate(true);
                        setTutorialStep(-1);
                        fullRepaint = true;

                    } else if (getTutorialStep() == 9 || getTutorialStep() == 15) {
                        hidePopupOf(9);
                        setVibrate(true);
                        setTutorialStep(-1);
                        fullRepaint = true;
                    } else if (getTutorialStep() == 6) {
                        hidePopupOf(6);
                        setVibrate(true);
                        setTutorialStep(-1);
                        fullRepaint = true;
                    } else if (getTutorialStep() == 4) {
                        hidePopupOf(4);
                        setVibrate(true);
                        setTutorialStep(-1);
                        fullRepaint = true;
                    } else if (getTutorialStep() == 10) {
                        hidePopupOf(10);
                        setVibrate(true);
                        setTutorialStep(-1);
                        fullRepaint = true;
                    }
                }
            }

            // Phase flow: 0 play, 1 clear lines, 3 apply effects, 4 refill and back to 1 until
            // nothing clears, then 5 win test, 6 moves-left test, 7 reshuffle or 8 turn hand-over,
            // 11 hint search and 0 again. The computer searches in 9 and walks in 10, and 12 is
            // the end sweep.
            switch (j) {
                case 0:
                    handlePlay();
                    break;
                case 4:
                    fillBoard();
                    break;
                case 1:
                    // stopClockIfEnded() only stops the clock here. Only clearMatches() decides the next
                    // phase.
                    stopClockIfEnded();
                    clearMatches();
                    break;
                case 3:
                    handleWait();
                    break;
                case 10:
                    stepAutoMove();
                    break;
                case 11:
                    findHint();
                    break;
                case 12:
                    playEndSweep();
                    break;
                case 7:
                    shakeForReshuffle();
                    break;
                case 5:
                    checkWinCondition();
                    break;
                case 6:
                    checkMovesLeft();
                    break;
                case 9:
                    searchComputerMove();
                    break;
                case 8:
                    passTurn(false);
                    break;
            }

            advancePopup(pad);
            if (isDuel()) {
                advanceAnim((int) FrameTimer.elapsed(7));
            }
            updateSprites(pad);

            boardCursor.advance(pad);
            if (turnFlash != null) {
                if (!turnFlash.isFinished()) {
                    turnFlash.advance(pad);
                } else {
                    turnFlash = null;
                }
            }
            if (jewelSprite != null) {
                jewelSprite.advance(pad);
            }
            // flagByte is reset on every tick unless on a duel board.
            if (!duelLevel) {
                flagByte = 0;
            }
        }
    }

    /**
     * Phase 12: every 200 ms of timer 3 it clears the next cell list. After the last, two-player
     * modes wait another second and show the round result; normal mode claims new achievements in
     * state 9 (nextState 11 meaning the level was won) or goes straight to nextState.
     */
    private final void playEndSweep() {
        if (FrameTimer.elapsed(3) > 200) {
            stepIndex++;
            if (stepIndex < frameSteps.length) {
                FrameTimer.reset(3);
                grid.clearCells(frameSteps[stepIndex]);
                if (stepIndex == frameSteps.length - 1) {
                    grid.setClearMarked(false);
                }
            } else {
                if (gameMode != 0) {
                    if (FrameTimer.elapsed(3) > 1000) {
                        hidePopup();

                        showResult();
                        FrameTimer.reset(3);
                    }
                } else {
                    FrameTimer.reset(3);
                    if (checkAchievements(nextState == 11)) {
                        setBoardState(9);
                    } else {
                        setBoardState(nextState);
                    }
                }
            }
        }
    }

    // Tries the candidate swaps in swapCandidates (pairs, ended by -1) and keeps the first one
    // that would line up pieces as the hint.
    private final void findHint() {
        FrameTimer.reset(1);

        // If no candidate qualifies, the first pair stays as the hint.
        swapPair[0] = swapCandidates[0];
        swapPair[1] = swapCandidates[1];

        int k = 0, m = 0;

        // Collect rules: a swap qualifies when a goal-kind piece, at its new cell, gets a
        // countChain result of 2 or more in one of the four directions; both moved pieces are
        // tested.
        if ((boardFlags & 0x4007) == 1) {
            // The -1 value is read before the length test, so swapCandidates must end with -1. Without
            // it, the read past the end throws. Each entry also needs a partner at k + 1.
            while (swapCandidates[k] != -1 && k < swapCandidates.length && m == 0) {
                int p = grid.readBitsOf(swapCandidates[k], 0, 7);
                int p2 = grid.readBitsOf(swapCandidates[k + 1], 0, 7);

                // The pair is swapped on the grid for the test and put back afterwards.
                grid.writeBits(swapCandidates[k], p2, 0, 7);
                grid.writeBits(swapCandidates[k + 1], p, 0, 7);
                if (p == grid.getGoalKind(0)) {
                    for (int i = 0; i < 4; i++) {
                        if (grid.countChain(swapCandidates[k + 1], i) >= 2) {
                            swapPair[0] = swapCandidates[k];
                            swapPair[1] = swapCandidates[k + 1];
                            m = 1;
                        }
                    }
                }
                if (p2 == grid.getGoalKind(0)) {
                    for (int i = 0; i < 4; i++) {
                        if (grid.countChain(swapCandidates[k], i) >= 2) {
                            swapPair[0] = swapCandidates[k];
                            swapPair[1] = swapCandidates[k + 1];
                            m = 1;
                        }
                    }
                }

                grid.writeBits(swapCandidates[k], p, 0, 7);
                grid.writeBits(swapCandidates[k + 1], p2, 0, 7);
                k += 2;
            }
        } else {
            // Other levels: a swap qualifies when a chain through a moved piece covers a cell with
            // a nonzero tile type (bits 3 and 4). The offsets show directions 0 to 3 looking left,
            // right, up and down, and the last two tests look through the piece itself.
            while (swapCandidates[k] != -1 && k < swapCandidates.length && m == 0) {
                int tot = 0;
                int max = 0;
                int p = grid.readBitsOf(swapCandidates[k], 0, 7);
                int p2 = grid.readBitsOf(swapCandidates[k + 1], 0, 7);

                grid.writeBits(swapCandidates[k], p2, 0, 7);
                grid.writeBits(swapCandidates[k + 1], p, 0, 7);

                for (int a = 0; a < 2; a++) {
                    byte q = swapCandidates[k + a];
                    int lineL = 0;

                    if (grid.countChain(q, 0) >= 2) {
                        for (int i = 0; i < 3; i++) {
                            if (grid.readBitsOf(q - i, 3, 24) != 0) {
                                lineL++;
                            }
                        }
                        if (lineL > max) {
                            max = lineL;
                        }
                    }

                    if (grid.countChain(q, 1) >= 2) {
                        for (int i = 0; i < 3; i++) {
                            if (grid.readBitsOf(q + i, 3, 24) != 0) {
                                lineL++;
                            }
                        }
                        if (lineL > max) {
                            max = lineL;
                        }
                    }

                    if (grid.countChain(q, 2) >= 2) {
                        for (int i = 0; i < 3; i++) {
                            if (grid.readBitsOf(q - grid.getWidth() * i, 3, 24) != 0) {
                                lineL++;
                            }
                        }
                        if (lineL > max) {
                            max = lineL;
                        }
                    }

                    if (grid.countChain(q, 3) >= 2) {
                        for (int i = 0; i < 3; i++) {
                            if (grid.readBitsOf(q + grid.getWidth() * i, 3, 24) != 0) {
                                lineL++;
                            }
                        }
                        if (lineL > max) {
                            max = lineL;
                        }
                    }

                    if (grid.countChain(q, 0) >= 1 && grid.countChain(q, 1) >= 1) {
                        for (int i = 0; i < 3; i++) {
                            if (grid.readBitsOf(q + i - 1, 3, 24) != 0) {
                                lineL++;
                            }
                        }
                        if (lineL > max) {
                            max = lineL;
                        }
                    }

                    if (grid.countChain(q, 3) >= 1 && grid.countChain(q, 2) >= 1) {
                        for (int i = 0; i < 3; i++) {
                            if (grid.readBitsOf(q + grid.getWidth() * (i - 1), 3, 24) != 0) {
                                lineL++;
                            }
                            if (lineL > max) {
                                max = lineL;
                            }
                        }
                    }

                    if (max > 0) {
                        swapPair[0] = swapCandidates[k];
                        swapPair[1] = swapCandidates[k + 1];
                        m = 1;
                        break;
                    }
                }

                grid.writeBits(swapCandidates[k], p, 0, 7);
                grid.writeBits(swapCandidates[k + 1], p2, 0, 7);
                k += 2;
            }
        }

        // Always returns to play.
        setPhase(0);
    }

    private void resetHint() {
        hintWobble = false;
        wobbleCount = 0;
        FrameTimer.reset(1);
    }

    /**
     * Phase 0. On a manual turn it runs the hint wobble, waits for grid.resolvePair to report a
     * finished swap and opens the panel on key 21. On the computer's turn it waits for that side's
     * move to resolve, or starts a new search in phase 9.
     */
    private final void handlePlay() {
        // Mode 1 turns last 30 seconds of timer 0.
        if (startTime != -1L && gameMode == 1) {
            if (FrameTimer.elapsed(0) > 30 * 1000) {
                endRound(11);
            }
        }
        lastLevel = 0;
        lastScore = 0;
        if ((turn == 0 && playerManual)
                || (turn == 1 && rivalManual)) {
            // The hint delay grows by 200 ms for each highlight already shown. For example, with
            // wobbleCount 2, the next step comes at 4400 ms. After the 4th step, the count and the
            // timer reset.
            if (FrameTimer.elapsed(1) >= (4000 + wobbleCount * 200)) {

                if (wobbleCount == 0 && isSoundEnabled()) {
                }
                if (wobbleCount >= 4) {
                    FrameTimer.reset(1);
                    wobbleCount = 0;
                    hintWobble = false;
                } else {
                    wobbleCount++;
                    hintWobble = true;
                }
            }
            if (hintWobble) {
                // The highlight is drawn until 100 ms before the next step. For example, with
                // wobbleCount 2, it is drawn until 4300 ms.
                if (FrameTimer.elapsed(1) < 4000 + wobbleCount * 200 - 200 + 100) {
                    grid.nudgePair(swapPair[0], swapPair[1], 4);
                }
            }
            // A finished swap goes to phase 1; a confirmed power-up goes to phase 3 even without a
            // swap.
            if (grid.resolvePair(true) || powerUpActive) {
                if (!powerUpActive) {
                    landed = true;
                    if (isTutorialActive()) {
                        if (getTutorialStep() == 2) {
                            hidePopupOf(2);
                            setVibrate(true);
                            setTutorialStep(-1);

                        } else if (getTutorialStep() == 1) {
                            hidePopupOf(1);
                            setVibrate(true);
                            setTutorialStep(-1);

                        } else if (getTutorialStep() == 8) {
                            hidePopupOf(8);
                            setVibrate(true);
                            setTutorialStep(-1);

                        } else if (getTutorialStep() == 5) {
                            hidePopupOf(5);
                            setVibrate(true);
                            setTutorialStep(-1);
                        }
                    }
                }
                moveMade = true;
                if (powerUpActive) {
                    setPhase(3);
                } else {
                    setPhase(1);
                }
            } else if (!grid.isSwapped()) {
                if (!grid.hasOffset(grid.getLast())) {
                    // Key 21 opens the panel in normal mode on every level but the first.
                    if (isKeyDown(21) && gameMode <= 0 && getCurrentLevel() != 0) {
                        // The hint's pair is put back in place, so the board settles and the
                        // panel's swap can pick its two pieces.
                        grid.clearOffset(swapPair[0]);
                        grid.clearOffset(swapPair[1]);
                        setBoardState(14);
                        if (isTutorialActive()) {
                            if (getTutorialStep() == 6) {
                                hidePopupOf(6);
                                setVibrate(true);
                                setTutorialStep(-1);

                                triggerEvent(131372, true);
                            } else if (tutorialPending[6]) {
                                tutorialPending[6] = false;

                                showEvent(131349);
                            }
                        }
                    }
                }
            }
        } else {
            if (moveMade || powerUpActive) {
                // An empty swap result refills first, in phase 4.
                if (grid.resolvePair(true) || powerUpActive) {
                    moveMade = true;
                    if (grid.isEmptySwap()) {
                        grid.setEmptySwap(false);
                        setPhase(4);
                    } else {
                        if (powerUpActive) {
                            setPhase(3);
                        } else {
                            setPhase(1);
                        }
                    }
                } else if (!grid.isSwapped()) {
                    // Nothing left to resolve: search for the computer's next move.
                    setPhase(9);
                    strayStep = false;
                }
            } else {
                setPhase(9);
            }
        }
        // Any move in progress stops the hint and restarts its timer.
        if (moveMade || grid.isSwapped()) {
            FrameTimer.reset(1);
            hintWobble = false;
        }
    }

    /**
     * Phase 1: marks all lines and clears them. When nothing clears, the turn goes to the refill
     * (after an empty swap) or to the win test; a clear moves the pending points into the level
     * score and goes on to phase 3.
     */
    private final void clearMatches() {
        boolean dr = false;
        // dr is true only on the first side's manual turn.
        if (turn == 0 && playerManual) {
            dr = true;
        }

        grid.markAllMatches(true, true);
        if (!grid.clearMatched(dr, duelLevel, busy, true)) {
            if (grid.isEmptySwap()) {
                grid.setEmptySwap(false);
                setPhase(4);
            } else {
                setPhase(5);
            }
        } else {
            landed = false;
            int ticks = getPendingPoints();
            setLevelScore(getLevelScore() + ticks);
            setPendingPoints(0);
            if (isSoundEnabled()) {
            }
            setPhase(3);
            if (duelLevel) {
                dirtyFlag = true;
            }
            // Both counters rise once per clearing pass, so a cascade of several clears counts
            // several times.
            chainLength++;
            comboLength++;
            if (isTutorialActive()) {
                if (grid.getSpreadKinds() != -1) {
                    // tipShown makes the special-cell notice show once.
                    if (!tipShown) {
                        showEvent(131352);
                        tipShown = true;
                    }
                }
            }
        }
    }

    /**
     * Phase 3 handler. While powerUpActive is set, it applies turn actions until one reports done. When the
     * current action state is 2, it returns to play. Otherwise it triggers or clears the special
     * cell and moves on to phase 4.
     */
    private final void handleWait() {
        if (powerUpActive && !powerUpApplied) {
            if (applyPowerUp()) {
                powerUpApplied = true;
                setPhase(4);
            }
            // A swap power-up does its work through the normal swap, so play resumes with freeSwap
            // set for the two picks.
            if (actionStates[cursor] == 2) {
                setPhase(0);
                powerUpActive = false;
                freeSwap = true;
            }
        } else if (grid.getSpreadKinds() != -1) {
            boolean a = true;
            // A pending clear mark is harvested first; then the stepwise clear of bit 25 (33554432
            // is 1 << 25) must report done before the phase moves on.
            if (grid.isClearMarked()) {
                grid.harvest(false, false, false);
            }

            if (a && grid.clearFlaggedStep(-1, 25, 33554432, false, true)) {
                a = true;
            } else {
                a = false;
            }

            if (a) {
                grid.addSpreadKind(-1);
                setPhase(4);
            }
        } else {
            if (grid.isClearMarked()) {
                grid.harvest(false, false, false);
            }

            setPhase(4);
        }
    }

    /**
     * Phase 4: fillStep is called once per tick until it returns false, then phase 1 looks for new
     * lines.
     */
    private final void fillBoard() {
        if (!grid.fillStep(true)) {
            setPhase(1);
        }
    }

    /**
     * Stores the state that playEndSweep() continues with, then enters phase 12. nextState must be
     * set before the phase changes. In mode 2, state 11 also copies the score into the lives.
     */
    private final void endRound(int state) {
        fullRepaint = true;
        if (mainMode == 2) {
            hidePopup();
        }
        if (mainMode == 2 && state == 11) {
            setSavedCoins(getCoins());
        }
        nextState = state;
        setPhase(12);
    }

    /**
     * Called from the end sweep in two-player modes. After the first turn it reloads the level for
     * the second side and queues its ready message; after the second it settles the round and
     * queues the result. Mode 1 compares collected counts, modes 2 and 3 compare times.
     */
    private final void showResult() {
        switch (gameMode) {
            case 1:
                if (turn == 0) {
                    moveMade = true;
                    // The board is rebuilt from the same layout, so the second side starts from
                    // the same pieces.
                    grid.loadLayout(boardLayouts, levelData[getCurrentLevel() * 8 + 0], pieceWeights, pieceFrames.length);
                    grid.fillPlayable();
                    passTurn(true);
                    wrapText(getText(123), new char[][]{Integer.toString(2).toCharArray(),
                        Integer.toString(1).toCharArray(), Integer.toString(firstGoalCount).toCharArray()});
                    player2ReadyPending = true;
                } else {
                    roundResultPending = true;
                    if (isSoundEnabled()) {
                        play(5, 0);
                    }
                    if (firstGoalCount > rivalFirstGoalCount) {
                        player1Wins++;
                    } else if (rivalFirstGoalCount > firstGoalCount) {
                        player2Wins++;
                    }
                    wrapText(getText(123), new char[][]{Integer.toString(2).toCharArray(),
                        Integer.toString(2).toCharArray(), Integer.toString(rivalFirstGoalCount).toCharArray()});
                }
                setRightKeyLabel(null);
                setBoardState(5);
                break;
            case 2:
                if (turn == 0) {
                    // Mode 2 fills with the special kind's weight at 0, then raises it to 40 and
                    // places one special piece at cell 35, column 3, row 4 of the 8-wide board.
                    levelData[getCurrentLevel() * 8 + 3] = 0;
                    pieceWeights[pieceFrames.length - 1] = levelData[getCurrentLevel() * 8 + 3];
                    grid.loadLayout(boardLayouts, levelData[getCurrentLevel() * 8 + 0], pieceWeights, pieceFrames.length);
                    grid.buildWeights(pieceWeights, pieceFrames.length);
                    grid.fillPlayable();
                    levelData[getCurrentLevel() * 8 + 3] = 40;
                    pieceWeights[pieceFrames.length - 1] = levelData[getCurrentLevel() * 8 + 3];
                    grid.buildWeights(pieceWeights, pieceFrames.length);
                    grid.writeBits(35, pieceFrames.length - 1, 0, 7);
                    passTurn(true);
                    player1Time = (int) FrameTimer.elapsed(0);
                    String text = new String(getText(122));
                    player2ReadyPending = true;
                    // Times show as minutes, a colon and two-digit seconds: 65000 ms gives 1: and
                    // 05.
                    wrapText(text.toCharArray(), new char[][]{Integer.toString(2).toCharArray(),
                        Integer.toString(1).toCharArray(), new StringBuffer().append(player1Time / 60000).append(":").toString().toCharArray(), ((((player1Time / 1000) % 60) < 10)
                        ? (new StringBuffer().append("0").append(Integer.toString((player1Time / 1000) % 60)).toString().toCharArray())
                        : Integer.toString((player1Time / 1000) % 60).toCharArray())});
                    setRightKeyLabel(null);
                    setBoardState(5);
                } else if (turn == 1) {
                    player2Time = (int) FrameTimer.elapsed(0);
                    roundResultPending = true;
                    if (isSoundEnabled()) {
                        play(5, 0);
                    }
                    // The first side wins only with a strictly shorter time. A tie goes to
                    // player2Wins, the same as a slower first side.
                    if (player1Time < player2Time) {
                        wrapText(new String(getText(122)).toCharArray(), new char[][]{Integer.toString(1).toCharArray(),
                            Integer.toString(2).toCharArray(), new StringBuffer().append(player2Time / 60000).append(":").toString().toCharArray(), ((((player2Time / 1000) % 60) < 10)
                            ? (new StringBuffer().append("0").append(Integer.toString((player2Time / 1000) % 60)).toString().toCharArray())
                            : Integer.toString((player2Time / 1000) % 60).toCharArray())});
                        player1Wins++;
                    } else {
                        wrapText(new String(getText(122)).toCharArray(), new char[][]{Integer.toString(2).toCharArray(),
                            Integer.toString(2).toCharArray(), new StringBuffer().append(player2Time / 60000).append(":").toString().toCharArray(), ((((player2Time / 1000) % 60) < 10)
                            ? (new StringBuffer().append("0").append(Integer.toString((player2Time / 1000) % 60)).toString().toCharArray())
                            : Integer.toString((player2Time / 1000) % 60).toCharArray())});
                        player2Wins++;
                    }
                }
                setRightKeyLabel(null);
                setBoardState(5);
                break;
            case 3:
                if (turn == 0) {
                    grid.loadLayout(boardLayouts, levelData[getCurrentLevel() * 8 + 0], pieceWeights, pieceFrames.length);
                    grid.fillPlayable();
                    passTurn(true);
                    player1Time = (int) FrameTimer.elapsed(0);
                    String text = new String(getText(122));
                    player2ReadyPending = true;
                    // Mode 3 also queues the goal message for the second side.
                    player2GoalPending = true;
                    wrapText(text.toCharArray(), new char[][]{Integer.toString(2).toCharArray(),
                        Integer.toString(1).toCharArray(), new StringBuffer().append(player1Time / 60000).append(":").toString().toCharArray(), ((((player1Time / 1000) % 60) < 10)
                        ? (new StringBuffer().append("0").append(Integer.toString((player1Time / 1000) % 60)).toString().toCharArray())
                        : Integer.toString((player1Time / 1000) % 60).toCharArray())});
                    setRightKeyLabel(null);
                    setBoardState(5);
                } else {
                    player2Time = (int) FrameTimer.elapsed(0);
                    roundResultPending = true;
                    if (isSoundEnabled()) {
                        play(5, 0);
                    }
                    if (player1Time < player2Time) {
                        wrapText(new String(getText(122)).toCharArray(), new char[][]{Integer.toString(1).toCharArray(),
                            Integer.toString(2).toCharArray(), new StringBuffer().append(player2Time / 60000).append(":").toString().toCharArray(), ((((player2Time / 1000) % 60) < 10)
                            ? (new StringBuffer().append("0").append(Integer.toString((player2Time / 1000) % 60)).toString().toCharArray())
                            : Integer.toString((player2Time / 1000) % 60).toCharArray())});
                        player1Wins++;
                    } else {
                        wrapText(new String(getText(122)).toCharArray(), new char[][]{Integer.toString(2).toCharArray(),
                            Integer.toString(2).toCharArray(), new StringBuffer().append(player2Time / 60000).append(":").toString().toCharArray(), ((((player2Time / 1000) % 60) < 10)
                            ? (new StringBuffer().append("0").append(Integer.toString((player2Time / 1000) % 60)).toString().toCharArray())
                            : Integer.toString((player2Time / 1000) % 60).toCharArray())});
                        player2Wins++;
                    }
                }
                setRightKeyLabel(null);
                setBoardState(5);
                break;
            default:
                break;
        }
        if (roundResultPending) {
            // When roundResultPending is set by a second-phase result, both animation targets slide back to
            // their rest positions over 1280 ms, and timer 7 restarts to time that move.
            setAnimTarget(0, 0, 0, false, 0, 1280, false);
            setAnimTarget(1, 176, 0, false, 0, 1280, false);
            FrameTimer.reset(7);
        }
        if (gameMode != 0) {
            if (getCurrentLevel() == 11) {
                // Level 11 in two-player modes clears the mark of cell 44.
                grid.writeBits(44, 0, 5, 96);
            }
        }
        // Input waits again for the next turn start.
        turnStartPending = false;
    }

    /**
     * Decides whether the round ended this turn and calls endRound with 11 or 12 for the outcome.
     * Otherwise it goes to phase 6. More than one test can fire in a single call, and then the
     * last endRound wins.
     */
    private final void checkWinCondition() {
        boolean won;
        won = false;
        if (!duelLevel) {
            if (isTutorialActive()) {
                // Tutorial hints, at most one per test: the panel hint while coins are held, else
                // the empty-swap pointer, else the count pointer.
                if (getCoins() > 0 && setTutorialStep(6)) {
                    char[] hint = getHintText();
                    int textWidth = getBottomFont().getTextWidth(hint, 0, hint.length);
                    showPopup(tutorialGraphics, 1, 1, 10 + textWidth / 2, 208 - getPanelHeight(), 6, getText(131355));
                    FrameTimer.reset(9);
                } else if (grid.collectEmptySwaps(reachablePairs, 0) && getTutorialStep() == -1 && setTutorialStep(10)) {
                    showEvent(131362);
                } else if (getTutorialStep() == -1 && setTutorialStep(3)) {
                    int left = 88;
                    // Shift binds looser than subtraction, so this is (boardY - boardMargin) / 2,
                    // the same vertical offset written with brackets elsewhere.
                    int top = boardY - boardMargin >> 1;
                    showPopup(tutorialGraphics, 8, 1, left + countAnchorX + 0, top + countAnchorY + getFont().getHeight() + 0, 3, getText(131356));
                    FrameTimer.reset(9);
                }
            }
            if (hasFirstGoal()) {
                if (firstGoalCount >= getLevelTarget(0)) {
                    won = true;
                    endRound(11);
                }
            } else {
                // Goal-less normal levels are won when no cell has state -1 and grid.sumHits is 0.
                int[] values = {-1};
                int[] counts = new int[values.length];
                grid.countStates(values, counts, null);
                if (counts[0] == 0 && grid.sumHits() == 0) {
                    won = true;
                    endRound(11);
                }
            }
        } else {
            switch (boardFlags & 0x4007) {
                case 1:
                    if (isTutorialActive() && getGoalCount(0) > 0 && setTutorialStep(7)) {
                        showPopup(tutorialGraphics, 8, 1, 88 + leftTextX, ((boardY - boardMargin) >> 1) + leftTextY + getFont().getHeight() + (getFont().getHeight() >> 1), 7, getText(131353));
                        FrameTimer.reset(9);
                    }
                    // In mode 2 a side wins only on its own turn; in other modes the second side
                    // reaching its targets is a loss for the player.
                    if (firstGoalCount >= getLevelTarget(0) && secondGoalCount >= getLevelTarget(1)) {
                        if (gameMode == 2) {
                            if (turn == 0) {
                                won = true;
                                endRound(11);
                            }
                        } else {
                            won = true;
                            endRound(11);
                        }
                    }
                    if (rivalFirstGoalCount >= getLevelTarget(0) && rivalSecondGoalCount >= getLevelTarget(1)) {
                        if (gameMode == 2) {
                            if (turn == 1) {
                                won = true;
                                endRound(11);
                            }
                        } else {
                            won = true;
                            endRound(12);
                        }
                    }
                    break;
                case 4: {
                    int[] values = {0, 1, 2};
                    int[] counts = new int[values.length];
                    grid.countStates(values, counts, null);
                    int first = counts[0];
                    int second = counts[1];
                    int third = counts[2];
                    // Shares are integer percentages of all counted cells: 20, 10 and 34 give 31
                    // and 53.
                    int firstPercent = (100 * first) / (first + third + second);
                    int thirdPercent = (100 * third) / (first + third + second);
                    if (gameMode == 3) {
                        // Mode 3 ends won once no cell has state 1.
                        if (second == 0) {
                            won = true;
                            endRound(11);
                        }
                    } else {
                        duelTurns++;
                        // A hold duel ends after byte 2 rounds; the first side needs a strictly
                        // larger share, so a tie is lost.
                        if (duelTurns / 2 >= levelData[getCurrentLevel() * 8 + 2]) {
                            if (firstPercent > thirdPercent) {
                                won = true;
                                endRound(11);
                            } else {
                                won = true;
                                endRound(12);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if ((boardFlags & 0x2000) != 0) {
            boardFlags &= 0xffffdfff;
            won = true;
            endRound(11);
        }
        if ((boardFlags & 0x1000) != 0) {
            boardFlags &= 0xffffefff;
            won = true;
            endRound(12);
        }
        if (!won) {
            setPhase(6);
        } else {
            FrameTimer.resume(0);
            // stoppedElapsed is written only while it is still negative, so the first end recorded in
            // a session is kept until it is reset to -1 again.
            if (stoppedElapsed < 0L) {
                stoppedElapsed = System.currentTimeMillis() - startTime;
            }
        }
    }

    /**
     * Runs the same end tests as checkWinCondition, but only stops timer 0 and stamps stoppedElapsed.
     * It shows no popups and leaves the phase and the 0x2000 and 0x1000 bits unchanged. The two
     * methods must be kept in step.
     */
    private final void stopClockIfEnded() {
        boolean flag;
        flag = false;
        if (!duelLevel) {
            if (hasFirstGoal()) {
                if (firstGoalCount >= getLevelTarget(0)) {
                    flag = true;
                }
            } else {
                int[] values = {-1};
                int[] counts = new int[values.length];
                grid.countStates(values, counts, null);
                if (counts[0] == 0 && grid.sumHits() == 0) {
                    flag = true;
                }
            }
        } else {
            switch (boardFlags & 0x4007) {
                case 1:
                    if (firstGoalCount >= getLevelTarget(0) && secondGoalCount >= getLevelTarget(1)) {
                        if (gameMode == 2) {
                            if (turn == 0) {
                                flag = true;
                            }
                        } else {
                            flag = true;
                        }
                    }
                    if (rivalFirstGoalCount >= getLevelTarget(0) && rivalSecondGoalCount >= getLevelTarget(1)) {
                        if (gameMode == 2) {
                            if (turn == 1) {
                                flag = true;
                            }
                        } else {
                            flag = true;
                        }
                    }
                    break;
                case 4: {
                    int[] values = {0, 1, 2};
                    int[] counts = new int[values.length];
                    grid.countStates(values, counts, null);
                    int first = counts[0];
                    int second = counts[1];
                    int third = counts[2];
                    int firstPercent = (100 * first) / (first + third + second);
                    int thirdPercent = (100 * third) / (first + third + second);
                    if (gameMode == 3 && second == 0) {
                        flag = true;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if ((boardFlags & 0x2000) != 0) {
            flag = true;
        }
        if ((boardFlags & 0x1000) != 0) {
            flag = true;
        }
        if (flag) {
            if (stoppedElapsed < 0L) {
                stoppedElapsed = System.currentTimeMillis() - startTime;
            }
            FrameTimer.resume(0);
        }
    }

    /**
     * If collectSwaps succeeds it goes straight to phase 8. Otherwise it goes to phase 7 and plays
     * sound 10. busy stays true in both cases.
     */
    private final void checkMovesLeft() {
        busy = true;

        if (!grid.collectSwaps(swapCandidates)) {
        } else {
            setPhase(8);
            return;
        }
        setPhase(7);
        if (isSoundEnabled()) {
            play(10, 0);
        }
    }

    /**
     * Phase 7: shakes the pieces for 500 ms of timer 10, then clears busy and goes to phase 1 with
     * a notice.
     */
    private final void shakeForReshuffle() {
        if (FrameTimer.elapsed(10) < 500L) {
            grid.shakeOffsets();
            return;
        } else {
            busy = false;
            setPhase(1);
            showNotice(getText(131305));
            return;
        }
    }

    /**
     * Hands the turn to the other side when moveMade is set. The vote shares are added into
     * territoryShareSum and rivalTerritoryShareSum before turn flips between 0 and 1. The method always ends in phase
     * 11 and always returns true.
     */
    private final boolean passTurn(boolean flag) {
        busy = true;
        if (moveMade) {
            // Shares are added on normal-mode duels, and in two-player modes only when showResult
            // passes flag true.
            if (duelLevel && (gameMode == 0 || flag)) {
                int[] values = {0, 1, 2};
                int[] counts = new int[values.length];
                grid.countStates(values, counts, null);
                int first = counts[0];
                int second = counts[1];
                int third = counts[2];
                int firstPercent = (first * 100) / (first + second + third);
                int thirdPercent = (third * 100) / (first + second + third);
                territoryShareSum += firstPercent;
                rivalTerritoryShareSum += thirdPercent;
                if (turn == 0) {
                    turn = 1;
                    int lvl = levelData[getCurrentLevel() * 8 + 4];
                    // With playerManual on, the automatic side may take an extra action when the level
                    // byte at offset 4 matches a case. Each case has its own score gate and random
                    // chance. For example, a roll of % 10 > 5 passes on 4 of the 10 results.
                    if (playerManual) {
                        // Byte 4 values 10, 7, 2 and 9 give the computer its own power-up rules,
                        // levels 11, 19 and 28 play one scripted power-up, and other levels use a
                        // 2-in-10 chance when the computer can pay.
                        if (lvl == 10) {
                            if (getOpponentCoins() >= actionCost((0 + tierFor(getCurrentLevel())))) {
                                setLastMove(getLastMove() + 1);
                                if (Math.abs(getRandom().nextInt()) % 10 > 5) {
                                    setUndoCount(getUndoCount() + 2);
                                    selectAction(0 + tierFor(getCurrentLevel()));
                                }
                            }
                        } else if (lvl == 7) {
                            if (getOpponentCoins() >= actionCost((0 + tierFor(getCurrentLevel())))) {
                                setLastMove(getLastMove() + 1);
                                if (Math.abs(getRandom().nextInt()) % 10 > 4) {
                                    setUndoCount(getUndoCount() + 2);
                                    selectAction(0 + tierFor(getCurrentLevel()));
                                }
                            }
                        } else if (lvl == 2) {
                            if (getOpponentCoins() >= actionCost((0))) {
                                setLastMove(getLastMove() + 1);
                                if (Math.abs(getRandom().nextInt()) % 10 > 7) {
                                    setUndoCount(getUndoCount() + 1);
                                    selectAction(0);
                                }
                            }
                        } else if (lvl == 9) {
                            // Byte 4 value 9 answers once the player leads by more than 10 goal
                            // pieces.
                            if (getGoalCount(0) > getRivalGoalCount(0) + 10) {
                                if (getOpponentCoins() >= actionCost((0 + tierFor(getCurrentLevel())))) {
                                    setLastMove(getLastMove() + 1);
                                    setUndoCount(getUndoCount() + 2);
                                    selectAction(0 + tierFor(getCurrentLevel()));
                                }
                            }
                        } else if (scriptedActionPending && getCurrentLevel() == 11) {
                            // Level 11's scripted power-up needs a piece at column 4, row 5, the
                            // target selectAction fixes for type 1.
                            if (grid.readBitsOf(grid.cellIndex(4, 5), 0, 7) != 7) {
                                scriptedActionPending = false;
                                setLastMove(getLastMove() + 1);
                                setUndoCount(getUndoCount() + 2);
                                selectAction(1 + tierFor(getCurrentLevel()));
                            } else {
                                scriptedActionPending = false;
                            }
                        } else if (getMode() == 2 && scriptedActionPending && getCurrentLevel() == 19) {
                            scriptedActionPending = false;
                            setLastMove(getLastMove() + 1);
                            setUndoCount(getUndoCount() + 2);
                            selectAction(1 + tierFor(getCurrentLevel()));
                        } else if (getMode() == 2 && scriptedActionPending && getCurrentLevel() == 28) {
                            scriptedActionPending = false;
                            setLastMove(getLastMove() + 1);
                            setUndoCount(getUndoCount() + 2);
                            selectAction(1 + tierFor(getCurrentLevel()));
                        } else {
                            if (getOpponentCoins() >= actionCost((0 + tierFor(getCurrentLevel())))) {
                                if (Math.abs(getRandom().nextInt()) % 10 > 7) {
                                    setLastMove(getLastMove() + 1);
                                    setUndoCount(getUndoCount() + 2);
                                    selectAction(0 + tierFor(getCurrentLevel()));
                                }
                            }
                        }
                    }
                    // The portraits trade places over 640 units of timer 7, one of them starting
                    // 420 later, and the cursor sprite switches to sequence 2 for the second side.
                    setAnimTarget(0, -12, 12, false, 420, 640, false);
                    setAnimTarget(1, 176, 0, false, 0, 640, false);
                    boardCursor = new AnimationTrack(commonGraphics, 2, true);
                    boardCursor.setPlayMode(1);
                    turnFlash = new AnimationTrack(commonGraphics, 3, true);
                    turnFlash.setPlayMode(0);
                    FrameTimer.reset(7);
                    if (isTutorialActive()) {
                        if (!tipShown && getCurrentLevel() == 0) {
                            showNotice(getText(131368));
                            tipShown = true;
                        }
                    }
                    // strayStep is reset on every switch to phase 1 and set again only on level
                    // 0, with a 3-in-10 chance.
                    strayStep = false;
                    if (getCurrentLevel() == 0) {
                        if (Math.abs(getRandom().nextInt()) % 10 > 6) {
                            strayStep = true;
                        }
                    }
                } else if (turn == 1) {
                    turn = 0;
                    setAnimTarget(0, 0, 0, false, 0, 640, false);
                    setAnimTarget(1, 188, 12, false, 420, 640, false);
                    boardCursor = new AnimationTrack(commonGraphics, 1, true);
                    boardCursor.setPlayMode(1);
                    turnFlash = new AnimationTrack(commonGraphics, 3, true);
                    turnFlash.setPlayMode(0);
                    FrameTimer.reset(7);
                }
            }
            moveMade = false;
        }
        // In normal mode each hand-over also tests the score achievements and shows any unlock in
        // state 8.
        if (gameMode == 0) {
            if (checkScoreAchievements()) {
                setBoardState(8);
            }
        }
        setPhase(11);
        flag = true;
        freeSwap = false;
        powerUpActive = false;
        return flag;
    }

    /**
     * Runs the opponent's move search across several frames. The first call with introShown set
     * only sizes candidateScores and returns. The next call tries every candidate, scores each into
     * candidateScores and picks chosenCandidate.
     */
    private final void searchComputerMove() {
        // With isAllUnlocked set, goal slot 2 aims at whichever goal the computer has not
        // finished, or at random between the two.
        if (!isAllUnlocked()) {
        } else {
            if (rivalFirstGoalCount >= getLevelTarget(0)) {
                grid.setGoalKind(2, grid.getGoalKind(1));
            } else {
                if (rivalSecondGoalCount >= getLevelTarget(1)) {
                    grid.setGoalKind(2, grid.getGoalKind(0));
                } else if (Math.abs(getRandom().nextInt()) % 100 >= 50) {
                    grid.setGoalKind(2, grid.getGoalKind(1));
                } else {
                    grid.setGoalKind(2, grid.getGoalKind(0));
                }
            }
        }
        if (!introShown) {
            return;
        }
        if (candidateScores == null) {
            if (getAction() == -1) {
                // tile pairs run until a -1 marker
                int count = 0;
                // One score slot per pair before the -1 marker.
                for (int index = 0; index < swapCandidates.length && swapCandidates[index] != -1; index += 2) {
                    count++;
                }

                candidateScores = new int[count];
                candidateIndex = 0;
                return;
            } else {
                choices = grid.presentCells();
                candidateScores = new int[choices.length];
                candidateIndex = 0;
                return;
            }
        }
        int kind = getDuelKind(getCurrentLevel());
        coinPairFirst = -1;
        do {
            if (candidateIndex >= candidateScores.length) {
                break;
            }
            if (getAction() == -1) {
                // Each candidate is played in a simulated pass and its cascade run to the end;
                // endPass gives the score stored for it.
                grid.beginPass();
                grid.tryPick(swapCandidates[candidateIndex << 1]);
                grid.tryPick(swapCandidates[(candidateIndex << 1) + 1]);
                grid.resolvePair(false);
                if (grid.resolvePair(false)) {
                    boolean flag = grid.clearMatched((turn == 0 && playerManual) || (turn == 1 && rivalManual), duelLevel, busy, false);
                    // The loop only advances when fillStep returns false. If it keeps returning
                    // true while flag is true, the loop never ends, and the same applies to the
                    // loop in the other branch.
                    while (flag) {
                        if (!grid.fillStep(false)) {
                            grid.markAllMatches(true, false);
                            flag = grid.clearMatched((turn == 0 && playerManual) || (turn == 1 && rivalManual), duelLevel, busy, false);
                        }
                    }
                }
                if (kind == 3) {
                    // For kind 3, a pair touching a cell whose low bits read 5 is kept as
                    // coinPairFirst and coinPairSecond. A later pair overwrites an earlier one, and
                    // coinPairFirst stays -1 if none match.
                    int firstBits = grid.readBits(grid.values[swapCandidates[candidateIndex << 1]], 0, 7);
                    int secondBits = grid.readBits(grid.values[swapCandidates[(candidateIndex << 1) + 1]], 0, 7);
                    if (firstBits == 5 || secondBits == 5) {
                        coinPairFirst = swapCandidates[candidateIndex << 1];
                        coinPairSecond = swapCandidates[(candidateIndex << 1) + 1];
                    }
                }
                candidateScores[candidateIndex] = grid.endPass();
                candidateIndex++;
                continue;
            } else {
                // A power-up candidate previews targets at choices[candidateIndex] and harvests
                // them in the simulation.
                grid.beginPass();
                highlightTargets(-1, -1, getAction());
                grid.markTargetsForClear();
                grid.harvest(true, false, false);
                boolean flag1;
                for (flag1 = true; flag1;) {
                    if (!grid.fillStep(false)) {
                        grid.markAllMatches(true, false);
                        flag1 = grid.clearMatched((turn == 0 && playerManual) || (turn == 1 && rivalManual), duelLevel, busy, false);
                    }
                }
                candidateScores[candidateIndex] = grid.endPass();
                candidateIndex++;
                continue;
            }
        } while (true);
        // Duel kind 6 keeps the order in which candidates were collected.
        if (kind != 6) {
            sortCandidates();
        }
        if (getAction() == -1) {
            // getAiSkill acts as a percentage. The pick is aux percent of the way through the
            // candidates, doubled into a swapCandidates byte offset. For example, aux 50 with 11
            // candidates gives (50*10/100)<<1 = 10.
            chosenCandidate = (((grid.getAiSkill() * (candidateScores.length - 1)) / 100) << 1);
            if ((boardFlags & 0x4007) == 1) {
                int firstIndex = findFirstNonzero();
                int roll = Math.abs(getRandom().nextInt()) % 100;
                // For example, skill 40, roll 80, 20 candidates and the first nonzero at 5 give
                // (20 * 15) / 40 + 5 = 12, so offset 24.
                if (roll > 100 - grid.getAiSkill() && firstIndex >= 0) {
                    chosenCandidate = (((roll - (100 - grid.getAiSkill())) * (candidateScores.length - firstIndex)) / grid.getAiSkill() + firstIndex) << 1;
                } else {
                    chosenCandidate = 0;
                }
            }
        } else if (getLastMove() == 2) {
            byte[] linked = grid.linkedCells();

            // With getLastMove at 2, a random linked cell replaces the choice.
            chosenCandidate = Math.abs(getRandom().nextInt()) % linked.length;
            choices[chosenCandidate] = linked[chosenCandidate];
        } else {
            if (getAction() == 0) {
                // Action 0 takes the top score, the last entry after the ascending sort.
                chosenCandidate = candidateScores.length - 1;
            } else {
                int[] values = {2, 0};
                int[] counts = new int[values.length];
                grid.countStates(values, counts, null);
                // Other actions pick higher as the gap between state-2 and state-0 cells grows: a
                // gap of 10 with 12 candidates gives 120 / 23, index 5.
                chosenCandidate = (Math.abs(counts[0] - counts[1]) * candidateScores.length) / 23;
                if (chosenCandidate >= candidateScores.length) {
                    chosenCandidate = candidateScores.length - 1;
                }
            }
        }
        autoPicked = false;
        // Clearing candidateScores makes the next call with introShown set start a new search.
        candidateScores = null;
        // Phase 10 walks the cursor to the choice.
        setPhase(10);
        return;
    }

    // Moves the cursor one step toward the next cell of the recorded path.
    private final void stepAutoMove() {
        byte cell = -1;
        int found = 0;
        byte pairedCell = -1;
        int levelType = this.getDuelKind(this.getCurrentLevel());
        if (this.getAction() == -1) {
            // Levels of type 6: look for a cell pair that occurs twice in the path
            if (levelType == 6) {
                for (int first = 0; first < this.swapCandidates.length - 2 && this.swapCandidates[first] != -1 && this.swapCandidates[first + 1] != -1; first += 2) {
                    if (this.swapCandidates[first] > 0 && this.swapCandidates[first + 1] > 0 && found == 0) {
                        for (int second = first + 2; second < this.swapCandidates.length && this.swapCandidates[second] != -1 && this.swapCandidates[second + 1] != -1; second += 2) {
                            if (this.swapCandidates[second] > 0 && this.swapCandidates[second + 1] > 0 && this.swapCandidates[first] == this.swapCandidates[second] && this.swapCandidates[first + 1] == this.swapCandidates[second + 1]) {
                                cell = this.swapCandidates[first];
                                pairedCell = this.swapCandidates[first + 1];

                                try {
                                    // A gap above 6 means the cells are a row apart, so the cells
                                    // beside it are read; otherwise the ones above and below. The
                                    // pair is taken unless the cell and both neighbours have tile
                                    // type 2; a RuntimeException is caught and leaves found at 0.
                                    if (Math.abs(cell - pairedCell) > 6) {
                                        int value = this.grid.valueAt(cell % 8, cell / 8);
                                        int field = this.grid.readBits(value, 3, 24);
                                        int leftValue = this.grid.valueAt((cell - 1) % 8, (cell - 1) / 8);
                                        int leftField = this.grid.readBits(leftValue, 3, 24);
                                        int rightValue = this.grid.valueAt((cell + 1) % 8, (cell + 1) / 8);
                                        int rightField = this.grid.readBits(rightValue, 3, 24);
                                        if (field != 2 || leftField != 2 || rightField != 2) {
                                            found = 1;
                                        }
                                    } else {
                                        int value = this.grid.valueAt(cell % 8, cell / 8);
                                        int field = this.grid.readBits(value, 3, 24);
                                        int upValue = this.grid.valueAt((cell - 8) % 8, (cell - 8) / 8);
                                        int upField = this.grid.readBits(upValue, 3, 24);
                                        int downValue = this.grid.valueAt((cell + 8) % 8, (cell + 8) / 8);
                                        int downField = this.grid.readBits(downValue, 3, 24);
                                        if (field != 2 || upField != 2 || downField != 2) {
                                            found = 1;
                                        }
                                    }
                                } catch (RuntimeException e) {
                                }

                                if (found != 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (found == 0) {
                // Without a doubled pair, the coin pair wins over the search's choice.
                if (this.coinPairFirst != -1) {
                    cell = this.coinPairFirst;
                } else {
                    cell = this.swapCandidates[this.chosenCandidate];
                }
            }
        } else {
            // Power-up mode walks to the first stored cell.
            cell = this.swapCandidates[0];
        }

        // A negative cell means there is nothing to play; the cursor heads for cell 0 and the
        // choice is dropped.
        if (cell < 0) {
            this.chosenCandidate = -1;
            cell = 0;
        }

        byte neighbour = -1;
        if (this.getAction() == -1) {
            if (found != 0) {
                neighbour = pairedCell;
            } else if (this.coinPairFirst != -1) {
                neighbour = this.coinPairSecond;
            } else {
                // Path entries come in pairs, so the neighbour of the cell at chosenCandidate sits at
                // chosenCandidate + 1.
                neighbour = this.swapCandidates[this.chosenCandidate + 1];
            }
        }

        int column = cell % this.grid.getWidth();
        int row = cell / this.grid.getWidth();
        // One step per call. moveCursor skips unplayable cells and wraps, so it can overshoot; the
        // check then puts the cursor one cell from where it was.
        if (column < this.cursorCol) {
            int previous = this.cursorCol;
            this.moveCursor(false, false, true, false, false);
            if (this.cursorCol > previous || this.cursorCol < column) {
                this.cursorCol = previous - 1;
            }
        } else if (column > this.cursorCol) {
            int previous = this.cursorCol;
            this.moveCursor(false, false, false, true, false);
            if (this.cursorCol < previous || this.cursorCol > column) {
                this.cursorCol = previous + 1;
            }
        } else if (row < this.cursorY) {
            int previous = this.cursorY;
            this.moveCursor(true, false, false, false, false);
            if (this.cursorY > previous || this.cursorY < row) {
                this.cursorY = previous - 1;
            }
        } else if (row > this.cursorY) {
            int previous = this.cursorY;
            this.moveCursor(false, true, false, false, false);
            if (this.cursorY < previous || this.cursorY > row) {
                this.cursorY = previous + 1;
            }
        } else if (this.autoPicked) {
            byte[] neighbours = new byte[8];
            this.grid.copyNeighbors(this.cursorCol, this.cursorY, neighbours);
            moved:
            {
                if (this.strayStep) {
                    int direction = Math.abs(this.getRandom().nextInt()) % 4;
                    int start = direction;
                    int x = this.cursorCol;
                    int y = this.cursorY;
                    switch (direction) {
                        case 0:
                            x--;
                            break;
                        case 1:
                            x++;
                            break;
                        case 2:
                            y--;
                            break;
                        case 3:
                            y++;
                            break;
                        default:
                            break;
                    }
                    do {
                        if (this.grid.isPlayable(x, y) && neighbours[direction] != neighbour) {
                            switch (direction) {
                                case 0:
                                    this.moveCursor(false, false, true, false, false);
                                    break;
                                case 1:
                                    this.moveCursor(false, false, false, true, false);
                                    break;
                                case 2:
                                    this.moveCursor(true, false, false, false, false);
                                    break;
                                case 3:
                                    this.moveCursor(false, true, false, false, false);
                                    break;
                                default:
                                    break;
                            }
                            this.strayStep = false;
                            break moved;
                        }
                        switch (direction) {
                            case 0:
                                x--;
                                break;
                            case 1:
                                x++;
                                break;
                            case 2:
                                y--;
                                break;
                            case 3:
                                y++;
                                break;
                            default:
                                break;
                        }
                        if (++direction > 3) {
                            direction = 0;
                        }
                    } while (direction != start);
                    // If no direction qualifies, nothing moves this tick.
                    return;
                }

                if (neighbours[0] == neighbour) {
                    this.moveCursor(false, false, true, false, false);
                }

                if (neighbours[1] == neighbour) {
                    this.moveCursor(false, false, false, true, false);
                }

                if (neighbours[2] == neighbour) {
                    this.moveCursor(true, false, false, false, false);
                }

                if (neighbours[3] == neighbour) {
                    this.moveCursor(false, true, false, false, false);
                }
            }

            // The move is committed and phase 0 resolves it.
            this.grid.setClearMarked(false);
            this.moveMade = true;
            this.chosenCandidate = -1;
            this.setPhase(0);
        } else if (this.getAction() == -1) {
            this.moveCursor(false, false, false, false, true);
            this.autoPicked = true;
        } else {
            this.moveMade = true;
            this.chosenCandidate = -1;
            this.setPhase(0);
            this.setBoardState(14);
            FrameTimer.hold(8);
        }

    }

    /**
     * Source 0 reads byte 5 of the level's 8-byte record in levelData; any other source reads the
     * per-level secondGoalTargets entry (the hundreds of the same data.bin field).
     */
    private final int getLevelTarget(int source) {
        return source == 0 ? levelData[this.getCurrentLevel() * 8 + 5] : this.secondGoalTargets[this.getCurrentLevel()];
    }

    /**
     * Mode 2 only: after a level ends, tests each achievement not yet earned and pushes new ones
     * with unlockAchievement; returns whether any unlocked.
     */
    private final boolean checkAchievements(boolean levelWon) {
        int mode = this.getMode();
        boolean unlocked = false;
        if (mode == 2) {
            // A won level resets the loss streak, a lost one raises it.
            if (levelWon) {
                this.lossStreak = 0;
            } else {
                ++this.lossStreak;
            }

            // Achievement 3 needs 8000 level points beyond rewardPoints; rewardPoints is raised by
            // claimed bonuses so they do not count.
            if (!this.achieved[3] && this.getLevelScore() - this.rewardPoints >= 8000) {
                this.unlockAchievement(3);
                unlocked = true;
            }

            if (!this.achieved[8] && levelWon) {
                int level = this.getCurrentLevel();
                // Achievement 8: winning the last level of a chapter.
                if (this.getChapter(level) != this.getChapter(level + 1)) {
                    this.unlockAchievement(8);
                    unlocked = true;
                }
            }

            if (!this.achieved[9] && levelWon && !this.isDuel()) {
                int time = (int) FrameTimer.elapsed(0);
                int limit = levelData[this.getCurrentLevel() * 8 + 2] * 60000;
                // Achievement 9: more than half the time left; a limit of 180000 with 80000 used
                // gives 55.
                if ((limit - time) * 100 / limit > 50) {
                    this.unlockAchievement(9);
                    unlocked = true;
                }
            }

            if (!this.achieved[13] && levelWon && !this.isDuel()) {
                int time = (int) FrameTimer.elapsed(0);
                int limit = levelData[this.getCurrentLevel() * 8 + 2] * 60000;
                // Achievement 13: less than 5 percent of the time left.
                if ((limit - time) * 100 / limit < 5) {
                    this.unlockAchievement(13);
                    unlocked = true;
                }
            }

            // Achievement 12: a third loss in a row.
            if (!this.achieved[12] && !levelWon && this.lossStreak > 2) {
                this.unlockAchievement(12);
                unlocked = true;
            }

            if (!this.achieved[14] && this.isDuel()) {
                int playerCount;
                int opponentCount;
                if ((this.boardFlags & 0x4007) == 1) {
                    playerCount = this.firstGoalCount;
                    opponentCount = this.rivalFirstGoalCount;
                    int playerPercent = this.firstGoalCount * 100 / this.getLevelTarget(0);
                    int opponentPercent = this.rivalFirstGoalCount * 100 / this.getLevelTarget(0);
                } else {
                    int[] owners = new int[]{0, 1, 2};
                    int[] counts = new int[owners.length];
                    this.grid.countStates(owners, counts, null);
                    int firstCount = counts[0];
                    int secondCount = counts[1];
                    int thirdCount = counts[2];
                    playerCount = firstCount;
                    opponentCount = thirdCount;
                    int firstPercent = firstCount * 100 / (firstCount + secondCount + thirdCount);
                    int thirdPercent = thirdCount * 100 / (firstCount + secondCount + thirdCount);
                }

                // Achievement 14: the opponent ahead by 60 percent or more; 10 against 16 counts,
                // since 160 percent of 10 is 16.
                if (opponentCount > playerCount && playerCount * 160 / 100 <= opponentCount) {
                    this.unlockAchievement(14);
                    unlocked = true;
                }
            }

            // Achievement 10: winning the last level that has no duel kind, in level order.
            if (!this.achieved[10] && levelWon) {
                int total = 0;
                int position = 0;

                for (int level = 0; level < this.getTotalLevels(); ++level) {
                    if (levelData[level * 8 + 1] == 0) {
                        ++total;
                        if (this.getCurrentLevel() == level) {
                            position = total;
                        }
                    }
                }

                if (position == total) {
                    this.unlockAchievement(10);
                    unlocked = true;
                }
            }

            // Achievements 11 and 15: winning the last duel level, 15 only if no coin was ever
            // spent, in this level or before.
            if ((!this.achieved[11] || !this.achieved[15]) && levelWon) {
                int total = 0;
                int position = 0;

                for (int level = 0; level < this.getTotalLevels(); ++level) {
                    if (levelData[level * 8 + 1] > 0) {
                        ++total;
                        if (this.getCurrentLevel() == level) {
                            position = total;
                        }
                    }
                }

                if (position == total) {
                    if (!this.achieved[11]) {
                        this.unlockAchievement(11);
                        unlocked = true;
                    }

                    if (!this.achieved[15] && !this.everAssisted && !this.levelAssisted) {
                        this.everAssisted = false;
                        this.unlockAchievement(15);
                        unlocked = true;
                    }
                }
            }

            if (!this.achieved[16] && this.isDuel() && (this.boardFlags & 0x4007) != 1) {
                int[] owners = new int[]{0, 1, 2};
                int[] counts = new int[owners.length];
                this.grid.countStates(owners, counts, null);
                int firstCount = counts[0];
                int secondCount = counts[1];
                int thirdCount = counts[2];
                int playerCount = firstCount;
                int opponentCount = thirdCount;
                int playerPercent = firstCount * 100 / (firstCount + secondCount + thirdCount);
                int opponentPercent = thirdCount * 100 / (firstCount + secondCount + thirdCount);
                if (playerCount > opponentCount && playerPercent - opponentPercent >= 25) {
                    this.unlockAchievement(16);
                    int levelValue = 0;
                    int level = this.getCurrentLevel();
                    if (this.getDuelKind(level) != 0) {
                        // The reward is a quarter of the level value: score 2000 on level 5 gives
                        // 2000 + 600 + 7000 = 9600, so 2400.
                        levelValue = this.getLevelScore() + (level + 1) * 100 + 7000;
                    }

                    int reward = levelValue * 25 / 100;
                    // unlockAchievement has just appended this index, so awardCount - 1 addresses
                    // it.
                    this.rewards[this.awardIds[this.awardCount - 1]] = reward;
                    unlocked = true;
                }
            }

            if (!this.achieved[17] && this.isDuel() && (this.boardFlags & 0x4007) == 1 && this.firstGoalCount > this.rivalFirstGoalCount * 2) {
                this.unlockAchievement(17);
                int levelValue = 0;
                int level = this.getCurrentLevel();
                if (this.getDuelKind(level) != 0) {
                    levelValue = this.getLevelScore() + (level + 1) * 100 + 7000;
                }

                int reward = levelValue * 25 / 100;
                this.rewards[this.awardIds[this.awardCount - 1]] = reward;
                unlocked = true;
            }

            // checkScoreAchievements runs here only when nothing above unlocked, since || stops at
            // true.
            unlocked = unlocked || this.checkScoreAchievements();
        }

        return unlocked;
    }

    /**
     * Skipped during the second side's turn on duels. In mode 2 it tests the match and count
     * achievements, then zeroes chainLength and comboLength.
     */
    private final boolean checkScoreAchievements() {
        if (this.isDuel() && this.isOpponentTurn()) {
            return false;
        } else {
            boolean unlocked = false;
            if (this.getMode() == 2) {
                if (!this.achieved[4] && this.sixMatched) {
                    this.unlockAchievement(4);
                    unlocked = true;
                }

                if (!this.achieved[5] && this.sevenMatched) {
                    this.unlockAchievement(5);
                    unlocked = true;
                }

                if (!this.achieved[1] && this.playerFourLines >= 12) {
                    this.unlockAchievement(1);
                    unlocked = true;
                }

                if (!this.achieved[2] && this.playerFiveLines >= 5) {
                    this.unlockAchievement(2);
                    unlocked = true;
                }

                if (!this.achieved[0] && this.chainLength >= 10) {
                    this.unlockAchievement(0);
                    unlocked = true;
                }

                this.chainLength = 0;
                this.comboLength = 0;
                // The cleared-piece achievements count the running total plus this level's count.
                if (!this.achieved[6] && this.piecesCleared + this.levelPiecesCleared >= 10000) {
                    this.unlockAchievement(6);
                    unlocked = true;
                }

                if (!this.achieved[7] && this.piecesCleared + this.levelPiecesCleared >= 100000) {
                    this.unlockAchievement(7);
                    unlocked = true;
                }
            }

            return unlocked;
        }
    }

    /**
     * awardIds is a stack of indices; callers check achieved first, so an
     * index is pushed once.
     */
    private final void unlockAchievement(int index) {
        this.achieved[index] = true;
        this.awardIds[this.awardCount] = index;
        ++this.awardCount;
    }

    /**
     * Claims the bonus of the newest earned achievement on key 21 or fire, adding it to the level
     * score and to rewardPoints so achievement 3 is not fed by bonuses; the last one moves to state 7.
     */
    private final void collectLevelScoreBonus() {
        if (this.isKeyDown(21) || this.isKeyPressed(KeyCodes.KEY_FIRE)) {
            // The newest award sits at awardCount - 1.
            this.setLevelScore(this.getLevelScore() + this.rewards[this.awardIds[this.awardCount - 1]]);
            this.rewardPoints += this.rewards[this.awardIds[this.awardCount - 1]];
            FrameTimer.hold(4);
            if (this.awardCount > 1) {
                --this.awardCount;
                this.fullRepaint = true;
            } else {
                this.awardCount = 0;
                FrameTimer.resume(0);
                this.setBoardState(7);
                FrameTimer.hold(7);
            }
        }

    }

    /**
     * Same as collectLevelScoreBonus but adds to the total score and returns to nextState.
     */
    private final void collectTotalScoreBonus() {
        if (this.isKeyDown(21) || this.isKeyPressed(KeyCodes.KEY_FIRE)) {
            this.setTotalScore(this.getTotalScore() + this.rewards[this.awardIds[this.awardCount - 1]]);
            FrameTimer.hold(4);
            if (this.awardCount > 1) {
                --this.awardCount;
                this.fullRepaint = true;
            } else {
                this.awardCount = 0;
                FrameTimer.resume(0);
                this.setBoardState(this.nextState);
            }
        }

    }

    private final void applyResult(boolean flag, int value) {
    }

    /**
     * State 11 confirm. Mode 2 moves to the next level, submits the total score unless
     * isDemoLocked or the level score is 0, and goes to the chapter text (state 13) when the
     * chapter changes, else to screen 8; other modes go to screen 2.
     */
    private final void advanceLevel() {
        if (this.isKeyDown(21) || this.isKeyPressed(KeyCodes.KEY_FIRE)) {
            this.resumeTimers();
            FrameTimer.resume(0);
            if (this.getMode() == 2) {
                this.setCurrentLevel(this.getCurrentLevel() + 1);
                if (!this.everAssisted && this.levelAssisted) {
                    this.everAssisted = true;
                }

                int chapter = this.getChapter(this.getCurrentLevel());
                int previousChapter = this.getChapter(this.getCurrentLevel() - 1);
                if (!this.isDemoLocked() && this.getLevelScore() != 0) {
                    this.submitHighScore(this.getPlayerName(), this.getTotalScore());
                }

                if (previousChapter != chapter) {
                    // Chapter images and portraits are dropped so loadGameStep step 10 loads the
                    // new chapter's.
                    levelGraphics = null;
                    rupertGraphics = null;
                    bossGraphics = null;
                    rupertSprite = null;
                    bossSprite = null;
                    this.setBoardState(13);
                } else if (this.getDuelKind(this.getCurrentLevel()) != 0) {
                    bossGraphics = null;
                    this.setScreenState(8);
                } else {
                    rupertGraphics = null;
                    bossGraphics = null;
                    rupertSprite = null;
                    bossSprite = null;
                    this.setScreenState(8);
                }
            } else {
                this.setScreenState(2);
            }

            // The level score starts again from 0.
            this.setLevelScore(0);
        }

    }

    /**
     * State 12: key 22 leaves to screen 2, and confirm restarts the level in state 4.
     */
    private final void handleLevelLost() {
        this.resumeTimers();
        if (this.isKeyDown(22)) {
            FrameTimer.resume(0);
            this.setScreenState(2);
        }

        if (this.isKeyDown(21) || this.isKeyPressed(KeyCodes.KEY_FIRE)) {
            FrameTimer.resume(0);
            this.setBoardState(4);
        }

    }

    /**
     * Starts a new game: level 0, no coins, no total score and an empty name.
     */
    public final void resetGame() {
        this.everAssisted = false;
        this.setCurrentLevel(0);
        this.setCoins(0);
        this.setSavedCoins(0);
        this.setTotalScore(0);
        this.setPlayerName(new char[0]);
    }

    /**
     * State 15 after the ending: confirm resets the game and saves it.
     */
    private final void confirmReset() {
        if (this.isKeyDown(21) || this.isKeyPressed(KeyCodes.KEY_FIRE)) {
            this.resetGame();
            this.setPlayerName(new char[0]);
            this.saveGame(-1);
            this.setScreenState(2);
        }

    }

    public final void paintBackground(Graphics graphics) {
        graphics.setColor(227, 202, 165);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Draws the current state; any Throwable is swallowed, so a failing frame is simply skipped.
     */
    public final void paintScreen(Graphics graphics) {
        try {
            int state = this.getState();
            switch (state) {
                case 0:
                case 5:
                    this.fullRepaint = true;
                    this.paintBoard(graphics);
                    this.drawMessageBox(graphics, this.messageLines, (int) FrameTimer.elapsed(4), this.frameIndex);
                    break;
                case 1:
                case 2:
                case 3:
                case 13:
                case 15: {
                    this.paintBackground(graphics);
                    int top = this.font.getHeight();
                    // State 3's title gives the chapter and the level within it; sizes 12 and 8
                    // with level 14 give chapter 2, level 3.
                    if (state == 3) {
                        int chapter = this.getChapter(this.getCurrentLevel());
                        char[][] args = new char[2][];
                        args[0] = Integer.toString(chapter + 1).toCharArray();
                        int level = this.getCurrentLevel();

                        for (int i = 0; i < chapter; ++i) {
                            level -= this.getChapterSize(i);
                        }

                        args[1] = Integer.toString(level + 1).toCharArray();
                        char[] title = TextBank.formatArgs(this.getText(144), args);
                        char[][] titleLines = TextBank.wrapText(this.font, title, 156);
                        this.drawTextLines(graphics, titleLines, 0, titleLines.length, this.font, 88, top + 0, 2, 17);
                        top += this.font.getHeight();
                    }

                    int space = 208 - top - this.getPanelHeight();
                    int centerY = top + (space >> 1);
                    int left = 0;
                    int right = 0;
                    boolean canScrollUp;
                    boolean canScrollDown;
                    // Outside state 2 the visible line count is recalculated, and when scrolling
                    // is possible one line's height is kept for the arrows.
                    if (state != 2) {
                        this.textVisibleLines = space / (2 + this.font.getHeight());
                        canScrollUp = this.textTopLine > 0;
                        canScrollDown = this.textTopLine + this.textVisibleLines < this.textLines.length;
                        if (canScrollUp || canScrollDown) {
                            this.textVisibleLines = (space - this.font.getHeight()) / (2 + this.font.getHeight());
                            canScrollUp = this.textTopLine > 0;
                            canScrollDown = this.textTopLine + this.textVisibleLines < this.textLines.length;
                        }
                    } else {
                        canScrollUp = this.textTopLine > 0;
                        canScrollDown = this.textTopLine + this.textVisibleLines < this.textLines.length;
                    }

                    this.drawTextLines(graphics, this.textLines, this.textTopLine, this.textTopLine + this.textVisibleLines, this.font, left + (176 - left - right >> 1), centerY, 2, 3);
                    int lineHeight = this.font.getHeight() + 2;
                    if (canScrollUp) {
                        int arrowY = centerY - (lineHeight * this.textVisibleLines >> 1);
                        arrowSprites.drawFrame(graphics, 0, -1, 88, arrowY);
                    }

                    if (canScrollDown) {
                        int arrowY = centerY + (lineHeight * this.textVisibleLines >> 1);
                        arrowSprites.drawFrame(graphics, 1, -1, 88, arrowY);
                    }

                    char[] headerText = this.getLeftKeyLabel();
                    char[] hint = canScrollUp || canScrollDown ? this.getRightKeyLabel() : null;
                    this.drawSoftKeyBar(graphics, headerText, hint);
                    break;
                }
                case 6:
                    if (this.gameOver2) {
                        this.paintBoard(graphics);
                    }

                    this.drawMessageBox(graphics, TextBank.wrapText(this.getFont(), this.getText(this.eventTextId), 156), (int) FrameTimer.elapsed(4), -1);
                    break;
                case 7:
                    this.paintBoard(graphics);
                    break;
                case 8:
                case 9: {
                    // States 8 and 9 show the newest award with its bonus.
                    String header = new String(this.getText(104)) + "\n";
                    String text = header + new String(this.getText(85 + this.awardIds[this.awardCount - 1])) + "\n"
                            + new String(this.getText(49 + this.awardIds[this.awardCount - 1])) + "\n"
                            + new String(this.getText(103));
                    char[][] args = new char[1][];
                    args[0] = Integer.toString(this.rewards[this.awardIds[this.awardCount - 1]]).toCharArray();
                    char[] formatted = TextBank.formatArgs(text.toCharArray(), args);
                    char[][] lines = TextBank.wrapText(this.getFont(), formatted, 156);
                    this.paintBoard(graphics);
                    this.drawMessageBox(graphics, lines, (int) FrameTimer.elapsed(4), -1);
                    break;
                }
                case 10: {
                    char[][] args = null;
                    String text;
                    // State 10 steps through achievements by shownAchievement; past the last one
                    // it shows text 131305.
                    if (this.shownAchievement - 1 < this.achieved.length) {
                        String description = new String(this.getText(85 + (this.shownAchievement - 1))) + "\n"
                                + new String(this.getText(49 + (this.shownAchievement - 1))) + "\n";
                        text = description + new String(this.getText(103));
                        args = new char[1][];
                        args[0] = Integer.toString(this.rewards[this.shownAchievement - 1]).toCharArray();
                    } else {
                        text = new String(this.getText(131305));
                    }

                    char[] formatted = TextBank.formatArgs(text.toCharArray(), args);
                    char[][] lines = TextBank.wrapText(this.getFont(), formatted, 156);
                    this.paintBoard(graphics);
                    this.drawMessageBox(graphics, lines, (int) FrameTimer.elapsed(4), this.shownAchievement - 1 < this.achieved.length ? -1 + TextBank.getLanguage() : -1);
                    break;
                }
                case 11:
                case 12: {
                    char[][] args = null;
                    int icon = -1;
                    String text;
                    if (state == 11) {
                        // Normal mode shows the total score in mode 2 and the level score
                        // otherwise.
                        if (gameMode == 0) {
                            icon = -1;
                            boolean showExtra = this.getMode() == 2 || this.getMode() == 0;
                            int value = this.getTotalScore();
                            if (this.getMode() != 2) {
                                value = this.getLevelScore();
                            }

                            args = new char[1][];
                            args[0] = Integer.toString(value).toCharArray();
                            text = new String(this.getText(131306)) + "\n"
                                    + new String(this.getText(131307)) + "\n"
                                    + (showExtra ? new String(this.getText(143)) : "");
                        } else if (player1Wins > player2Wins) {
                            args = new char[3][];
                            args[0] = Integer.toString(1).toCharArray();
                            args[1] = Integer.toString(player1Wins).toCharArray();
                            args[2] = Integer.toString(roundCount).toCharArray();
                            text = new String(this.getText(126));
                        } else if (player2Wins > player1Wins) {
                            args = new char[3][];
                            args[0] = Integer.toString(2).toCharArray();
                            args[1] = Integer.toString(player2Wins).toCharArray();
                            args[2] = Integer.toString(roundCount).toCharArray();
                            text = new String(this.getText(126));
                        } else {
                            // A drawn match shows text 127 with the first side's wins, the round
                            // count and the drawn rounds.
                            args = new char[3][];
                            args[0] = Integer.toString(player1Wins).toCharArray();
                            args[1] = Integer.toString(roundCount).toCharArray();
                            args[2] = Integer.toString(roundCount - player1Wins - player2Wins).toCharArray();
                            text = new String(this.getText(127));
                        }
                    } else {
                        icon = -1;
                        text = new String(this.getText(131308)) + "\n" + new String(this.getText(131309));
                    }

                    char[] formatted = TextBank.formatArgs(text.toCharArray(), args);
                    char[][] lines = TextBank.wrapText(this.getFont(), formatted, 156);
                    this.paintBoard(graphics);
                    this.drawMessageBox(graphics, lines, (int) FrameTimer.elapsed(4), icon);
                    break;
                }
                case 14:
                    this.drawPowerUpPanel(graphics);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Fills a bar reaching two pixels past its top and bottom, tiles frame 13 along the top and 14
     * along the bottom (one extra tile covers a partial width) and centres lines in it.
     */
    private final void paintMenuBar(Graphics graphics, int x, int y, int width, int height, char[][] lines) {
        graphics.setColor(16245963);
        graphics.fillRect(x, y - 2, width, height + 4);
        if (menuGraphics != null) {
            int[] frameInfo;
            int frameOffset;
            byte frameIndex;
            // Frame 13 borders the top edge, frame 14 the bottom edge
            for (frameIndex = 13; frameIndex <= 14; ++frameIndex) {
                frameInfo = menuGraphics.getFrameBounds(frameIndex);
                frameOffset = frameIndex == 13 ? 0 : height + frameInfo[3];

                for (int tile = 0; tile < width / frameInfo[2] + 1; ++tile) {
                    menuGraphics.drawFrame(graphics, frameIndex, -1, x + tile * frameInfo[2], y + frameOffset);
                }
            }
        }

        if (lines != null) {
            this.drawTextLines(graphics, lines, 0, lines.length, this.getLabelFont(), x + (width >> 1), y + (height >> 1), 0, 3);
        }

    }

	/**
	 * Draws a text panel that opens while progress runs up to 200, with an optional
	 * image above it once fully open.
	 *
	 * @param g           the graphics context to draw into
	 * @param lines       the text lines to render
	 * @param progress    opening progress; 200 and above means fully open
	 * @param imageIndex  frame drawn above the panel, or a negative value for none
	 */
	private final void drawMessageBox(Graphics g, char[][] lines, int progress, int imageIndex) {
		int lineHeight = getFont().getHeight();
		int lineCount = lines.length;
		int width = 176;
		int height = lineHeight * lineCount - (lineHeight >> 1);
		int left = 0;
		int available = 208 - this.getPanelHeight();
		// The box's bottom sits a quarter of the free height above the soft-key panel: free height
		// 190 and box height 40 give top 190 - 47 - 40 = 103.
		int top = available - available * 25 / 100 - height;
		if(imageIndex >= 0) {
			// The box moves down if the image above it would leave the top of the screen.
			int overflow = top - 10 - 10 + commonGraphics.getFrameBounds(imageIndex)[1];
			if(overflow < 0) {
				top -= overflow;
			}
		}

		if(progress < 200) {
			int middle = top + (height >> 1);
			// The opening height grows with progress: three 12-pixel lines at progress 100 give 18
			// - 6 = 12.
			int openHeight = progress * (lineHeight * lineCount) / 200 - (lineHeight >> 1);
			this.paintMenuBar(g, left, middle - (openHeight >> 1), width, openHeight, null);
			this.drawSoftKeyBar(g, null, null);
		}
		else {
			if(imageIndex >= 0) {
				commonGraphics.drawFrame(g, imageIndex, -1, 88, top - 10 - 10);
			}

			this.paintMenuBar(g, left, top, width, height, lines);
			char[] text = getLeftKeyLabel();
			char[] hint = getRightKeyLabel();
			this.drawSoftKeyBar(g, text, hint);
		}
	}

	/**
	 * Clips the graphics context to the given rectangle, redraws the board background
	 * (and the portraits on a duel board) and restores the previous clip.
	 *
	 * @param g     the graphics context to draw into
	 * @param clip  x, y, width and height of the clip
	 */
	private void clipAndPaint(Graphics g, int[] clip) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		this.drawBoardBackground(g);
		if(this.duelLevel) {
			this.paintPortraits(g);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Paints the score gauge: the arc fans with the remaining counts for both sides,
	 * or, when not detailed, the score panel with score, remaining count and totals.
	 *
	 * @param g         the graphics context to draw into
	 * @param detailed  whether to draw the arc gauge instead of the score panel
	 */
	public final void drawHud(Graphics g, boolean detailed) {
		int centerX = 88;
		// Shift binds looser than minus, so this is (boardY - boardMargin) / 2. The gauge is
		// centred vertically in the strip above the board; a fixed map moves it down half a cell.
		int centerY = this.boardY - this.boardMargin >> 1;
		if(this.isDuel()) {
			centerY += this.tileSize >> 1;
		}

		GraphicalFont font = this.getDigitFont();
		int leftSecondarySweep = 0;
		int rightSecondarySweep = 0;
		// Two-player modes redraw the HUD every frame.
		if(gameMode != 0) {
			this.dirtyFlag = true;
		}

		if(this.dirtyFlag || this.fullRepaint || this.dirtyArc) {
			if(this.flagByte != 0) {
			}

			if(this.fullRepaint || this.dirtyFlag) {
				this.clipAndPaint(g, this.getViewClip());
			}

			if(detailed) {
				int leftSecondaryValue = 0;
				int rightSecondaryValue = 0;
				if((this.dirtyFlag || this.fullRepaint) && !this.hasSecondGoal()) {
					interfaceGraphics.drawFrame(g, 0, -1, centerX, centerY);
				}

				int leftValue;
				int rightValue;
				int leftSweep;
				int rightSweep;
				// The masked test keeps only bit 14 and the low three bits of boardFlags. The
				// count-based gauge is used only when those bits equal exactly 1; any other value
				// takes the board-share branch below.
				if((this.boardFlags & 0x4007) == 1) {
					if(gameMode != 1) {
						leftValue = this.firstGoalCount;
						leftSecondaryValue = this.secondGoalCount;
						rightValue = this.rivalFirstGoalCount;
						rightSecondaryValue = this.rivalSecondGoalCount;
						if(this.hasSecondGoal()) {
							// With two goals each count fills a quarter circle, so 6 of 12 gives
							// 45 degrees; with one goal it fills a half, so 6 of 12 gives 90.
							leftSweep = this.firstGoalCount * 90 / this.getLevelTarget(0);
							rightSweep = this.rivalFirstGoalCount * 90 / this.getLevelTarget(0);
							leftSecondarySweep = this.secondGoalCount * 90 / this.getLevelTarget(1);
							rightSecondarySweep = this.rivalSecondGoalCount * 90 / this.getLevelTarget(1);
						}
						else {
							leftSweep = this.firstGoalCount * 180 / this.getLevelTarget(0);
							rightSweep = this.rivalFirstGoalCount * 180 / this.getLevelTarget(0);
						}
					}
					else {
						leftValue = this.firstGoalCount;
						rightValue = this.rivalFirstGoalCount;
						if(this.turn == 0) {
							// Mode 1 shows the turn time left as a sweep: 15000 ms gone of 30000
							// gives 90.
							leftSweep = (int)((30000L - FrameTimer.elapsed(0)) * 180L / 30000L);
							rightSweep = 180;
						}
						else {
							leftSweep = 0;
							rightSweep = (int)((30000L - FrameTimer.elapsed(0)) * 180L / 30000L);
						}
					}
				}
				else {
					int[] kinds = { 0, 1, 2 };
					int[] counts = new int[kinds.length];
					this.grid.countStates(kinds, counts, null);
					int first = counts[0];
					int second = counts[1];
					int third = counts[2];
					// Hold duels show each side's share in percent and as a full-circle sweep.
					leftValue = first * 100 / (first + second + third);
					rightValue = third * 100 / (first + second + third);
					leftSweep = first * 360 / (first + second + third);
					rightSweep = third * 360 / (first + second + third);
				}

				if(this.dirtyArc || this.fullRepaint || this.dirtyFlag) {
					this.dirtyArc = false;
					this.drawArcs(g, centerX, centerY, leftSweep, rightSweep, leftSecondarySweep, rightSecondarySweep);
				}

				if(this.dirtyFlag || this.fullRepaint) {
					int textY = centerY - 2;
					if(this.hasSecondGoal()) {
						int secondaryY = centerY + font.getHeight() / 2 - 2;
						char[] leftSecondaryText;
						if((this.boardFlags & 0x4007) == 1 && leftSecondaryValue >= this.getLevelTarget(1)) {
							leftSecondaryText = getDoneText();
						}
						else {
							// Counts show what is left, or the done text once the target is met on
							// collect duels.
							leftSecondaryText = Integer.toString(this.getLevelTarget(1) - leftSecondaryValue).toCharArray();
						}

						font.drawString(g, leftSecondaryText, 0, leftSecondaryText.length, centerX + this.leftTextX, secondaryY + this.leftTextY + 0, 3);
						char[] rightSecondaryText;
						if((this.boardFlags & 0x4007) == 1 && rightSecondaryValue >= this.getLevelTarget(1)) {
							rightSecondaryText = getDoneText();
						}
						else {
							rightSecondaryText = Integer.toString(this.getLevelTarget(1) - rightSecondaryValue).toCharArray();
						}

						font.drawString(g, rightSecondaryText, 0, rightSecondaryText.length, centerX + this.rightTextX, secondaryY + this.rightTextY + 0, 3);
						textY = centerY - font.getHeight() / 2 + 0;
					}

					char[] leftText;
					if(gameMode == 1) {
						leftText = Integer.toString(leftValue).toCharArray();
					}
					else if((this.boardFlags & 0x4007) == 1 && leftValue >= this.getLevelTarget(0)) {
						leftText = getDoneText();
					}
					else {
						leftText = Integer.toString(Math.abs(this.getLevelTarget(0) - leftValue)).toCharArray();
					}

					font.drawString(g, leftText, 0, leftText.length, centerX + this.leftTextX, textY + this.leftTextY + (this.hasSecondGoal() ? 0 : 0), 3);
					char[] rightText;
					if(gameMode == 1) {
						rightText = Integer.toString(rightValue).toCharArray();
					}
					else if((this.boardFlags & 0x4007) == 1 && rightValue >= this.getLevelTarget(0)) {
						rightText = getDoneText();
					}
					else {
						rightText = Integer.toString(Math.abs(this.getLevelTarget(0) - rightValue)).toCharArray();
					}

					font.drawString(g, rightText, 0, rightText.length, centerX + this.rightTextX, textY + this.rightTextY + (this.hasSecondGoal() ? 0 : 0), 3);
				}
			}
			else {
				interfaceGraphics.drawFrame(g, 1, -1, centerX, centerY);
				char[][] scoreText = new char[1][];
				int panelWidth = interfaceGraphics.getFrameBounds(6)[2];
				scoreText[0] = Integer.toString(this.getCoins()).toCharArray();
				int scoreWidth = font.getTextWidth(scoreText[0], 0, scoreText[0].length);
				int[] iconBounds = interfaceGraphics.getFrameBounds(8);
				// On tutorial levels, frame 26 of tutorialGraphics is drawn beside the coin count
				// once the intro has shown.
				if(this.isTutorialActive() && this.introShown) {
					tutorialGraphics.drawFrame(g, 26, -1, centerX + this.countAnchorX + (panelWidth >> 1) - (-scoreWidth - 2 >> 1), centerY + this.countAnchorY + getFont().getHeight());
				}

				int iconShift = 0;
				if(this.hasFirstGoal()) {
					char[] remaining;
					if(this.firstGoalCount >= this.getLevelTarget(0)) {
						remaining = getDoneText();
					}
					else {
						remaining = Integer.toString(this.getLevelTarget(0) - this.firstGoalCount).toCharArray();
					}

					font.drawString(g, remaining, 0, remaining.length, centerX + this.countAnchorX + (panelWidth >> 1) + (panelWidth >> 2) + (scoreWidth >> 1) - 4,
							centerY + this.countAnchorY + (this.hudBounds[3] - getFont().getHeight() >> 1) + 0, 1);
				}
				else {
					// Without a goal count the coin text moves right by half the icon width.
					iconShift = interfaceGraphics.getFrameBounds(8)[2] / 2;
				}

				font.drawString(g, scoreText[0], 0, scoreText[0].length, centerX + this.countAnchorX + (panelWidth >> 1) - (panelWidth >> 3) - (scoreWidth + iconBounds[2] + 2 >> 1) + iconShift,
						centerY + this.countAnchorY + (this.hudBounds[3] - getFont().getHeight() >> 1) + 0, 4);
				interfaceGraphics.drawFrame(g, 8, -1, centerX + this.countAnchorX + (panelWidth >> 1) - (panelWidth >> 3) - (-scoreWidth + iconBounds[2] - 2 >> 1) + iconShift, centerY + (-iconBounds[3] >> 1));
				int blocks = this.getTotalScore();
				// The score shown is the level score plus the total, the total only outside mode
				// 0; in mode 2's end states only the total is shown.
				if(this.getMode() == 0) {
					blocks = 0;
				}

				int moves = this.getLevelScore();
				if((this.getState() == 12 || this.getState() == 11) && this.getMode() == 2) {
					moves = 0;
				}

				scoreText[0] = Integer.toString(moves + blocks).toCharArray();
				font.drawString(g, scoreText[0], 0, scoreText[0].length, centerX + this.scoreTextX, centerY + this.scoreTextY + 0, 1);
			}

			// Only dirtyFlag is cleared here. fullRepaint is cleared by paintBoard after the
			// gauge has also drawn.
			this.dirtyFlag = false;
		}
	}

	/**
	 * Draws the filled arc fans of the gauge and the piece or timer shown in its middle.
	 *
	 * @param g                    graphics context to draw into
	 * @param x                    x origin of the gauge
	 * @param y                    y origin of the gauge
	 * @param leftSweep            sweep in degrees for the left side
	 * @param rightSweep           sweep in degrees for the right side
	 * @param leftSecondarySweep   sweep in degrees for the left side's second count
	 * @param rightSecondarySweep  sweep in degrees for the right side's second count
	 */
	private final void drawArcs(Graphics g, int x, int y, int leftSweep, int rightSweep, int leftSecondarySweep, int rightSecondarySweep) {
		g.setClip(0, 0, 176, 208);
		int[] bounds;
		if(this.hasSecondGoal()) {
			bounds = interfaceGraphics.getFrameBounds(11);
			bounds[0] += 0;
			bounds[1] += 0;
			bounds[2] += 0;
			bounds[3] += 0;
		}
		else {
			bounds = interfaceGraphics.getFrameBounds(3);
		}

		g.setColor(1247767);
		// A full dark disc is drawn first as the empty gauge.
		g.fillArc(x + bounds[0] + 1, y + bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, 0, 360);
		if(this.hasSecondGoal()) {
			int[] colors = new int[4];
			// A completed quarter takes colour entry 6; an unfinished one takes its kind's colour
			// and loses 3 degrees when above 4.
			if(leftSweep >= 90) {
				leftSweep = 90;
				colors[0] = Colors.leftGaugeColors[6];
			}
			else {
				if(leftSweep > 4) {
					leftSweep -= 3;
				}

				colors[0] = Colors.leftGaugeColors[this.grid.getGoalKind(0)];
			}

			if(leftSecondarySweep >= 90) {
				leftSecondarySweep = 90;
				colors[1] = Colors.leftGaugeColors[6];
			}
			else {
				if(leftSecondarySweep > 4) {
					leftSecondarySweep -= 3;
				}

				colors[1] = Colors.leftGaugeColors[this.grid.getGoalKind(1)];
			}

			if(rightSweep >= 90) {
				rightSweep = 90;
				colors[2] = Colors.rightGaugeColors[6];
			}
			else {
				if(rightSweep > 4) {
					rightSweep -= 3;
				}

				colors[2] = Colors.rightGaugeColors[this.grid.getGoalKind(0)];
			}

			if(rightSecondarySweep >= 90) {
				rightSecondarySweep = 90;
				colors[3] = Colors.rightGaugeColors[6];
			}
			else {
				if(rightSecondarySweep > 4) {
					rightSecondarySweep -= 3;
				}

				colors[3] = Colors.rightGaugeColors[this.grid.getGoalKind(1)];
			}

			g.setColor(colors[0]);
			// Left arcs grow from 180 degrees and right arcs from 0, one in each direction per
			// goal.
			g.fillArc(x + bounds[0] + 1, y + bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, -180, -leftSweep);
			g.setColor(colors[1]);
			g.fillArc(x + bounds[0] + 1, y + bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, -180, leftSecondarySweep);
			g.setColor(colors[2]);
			g.fillArc(x + bounds[0] + 1, y + bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, 0, rightSweep);
			g.setColor(colors[3]);
			g.fillArc(x + bounds[0] + 1, y + bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, 0, -rightSecondarySweep);
		}
		else {
			int[] colors = new int[2];
			// One goal uses its kind's colours; hold duels use entry 5.
			if((this.boardFlags & 0x4007) == 1) {
				colors[0] = Colors.leftGaugeColors[this.grid.getGoalKind(0)];
				colors[1] = Colors.rightGaugeColors[this.grid.getGoalKind(0)];
			}
			else {
				colors[0] = Colors.leftGaugeColors[5];
				colors[1] = Colors.rightGaugeColors[5];
			}

			g.setColor(colors[0]);
			// Both arcs grow from -90 degrees, the bottom, one each way.
			g.fillArc(x + bounds[0] + 1, y + bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, -90, -leftSweep);
			g.setColor(colors[1]);
			g.fillArc(x + bounds[0] + 1, y + bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, -90, rightSweep);
		}

		if(gameMode != 2 && (this.boardFlags & 0x4007) == 1) {
			if(this.hasSecondGoal()) {
				interfaceGraphics.drawFrame(g, 11, -1, x, y);
			}
			else {
				interfaceGraphics.drawFrame(g, 9, -1, x, y);
			}

			int pieceY = y;
			int leftFrame = 0;
			if(this.hasSecondGoal()) {
				byte rightCell = this.pieceFrames[this.grid.getGoalKind(1)];
				// Sprite frames from 32 up are grouped by piece code, each group being
				// pieceFrames.length - 1 frames long. For example, with 6 cells, code 2 and counter
				// 3, the frame is 32 + 10 + 3 = 45.
				int rightFrame = 32 + this.getKindGroup(this.grid.getGoalKind(1)) * (this.pieceFrames.length - 1) + this.grid.getGoalKind(1);
				leftFrame = 32 + this.getKindGroup(this.grid.getGoalKind(0)) * (this.pieceFrames.length - 1) + this.grid.getGoalKind(0);
				int[] frameBounds = this.jewelGraphics.getFrameBounds(rightFrame);
				int rightY = y + frameBounds[3] / 2 + 1 + frameBounds[1];
				this.jewelGraphics.drawFrame(g, rightFrame, -1, x - frameBounds[0] - (frameBounds[2] >> 1), rightY - frameBounds[1] - (frameBounds[3] >> 1));
				pieceY = y - frameBounds[3] / 2 - 1 + frameBounds[1];
			}

			int frame = this.pieceFrames[this.grid.getGoalKind(0)];
			if(!this.hasSecondGoal()) {
				frame = 32 + this.pieceFrames[this.grid.getGoalKind(0)];
				byte pieceCode = this.getKindGroup(this.grid.getGoalKind(0));
				if(pieceCode > 0) {
					frame = 32 + pieceCode * (this.pieceFrames.length - 1) + this.grid.getGoalKind(0);
				}
			}
			else if(leftFrame > 0) {
				frame = leftFrame;
			}
			else {
				byte pieceCode = this.getKindGroup(this.grid.getGoalKind(0));
				if(pieceCode > 0) {
					frame = 12 + (pieceCode - 1) * 10 + this.pieceFrames[this.grid.getGoalKind(0)];
				}
			}

			int[] frameBounds = this.jewelGraphics.getFrameBounds(frame);
			this.jewelGraphics.drawFrame(g, frame, -1, x - frameBounds[0] - (frameBounds[2] >> 1), pieceY - frameBounds[1] - (frameBounds[3] >> 1));
		}
		else {
			GraphicalFont font = this.getDigitFont();
			interfaceGraphics.drawFrame(g, 9, -1, x, y);
			if(gameMode != 3 && gameMode != 2) {
				// Rounds left: byte 2 minus duelTurns / 2.
				char[] text = Integer.toString(levelData[this.getCurrentLevel() * 8 + 2] - this.duelTurns / 2).toCharArray();
				font.drawString(g, text, 0, text.length, x, y - font.getHeight() / 2, 17);
			}
			else {
				int visible = 1;
				String clock;
				if(startTime == -1L) {
					clock = "0:00";
				}
				else {
					int seconds = (int)FrameTimer.elapsed(0) / 1000;
					// past the display limit the clock stops at 9:59 and blinks
					if(seconds > 599) {
						if(seconds % 2 == 0) {
							visible = 0;
						}

						seconds = 599;
					}

					String minutes = new StringBuffer().append(seconds / 60).append(":").toString();
					if(seconds % 60 < 10) {
						minutes = new StringBuffer().append(minutes).append("0").toString();
					}

					clock = new StringBuffer().append(minutes).append(seconds % 60).toString();
				}

				if(visible != 0) {
					font.drawString(g, clock.toCharArray(), 0, clock.length(), x, y - font.getHeight() / 2, 17);
				}
			}
		}
	}

	/**
	 * Draws the countdown arc gauge, flashing during the last quarter of the level's time,
	 * and the current piece or a placeholder in its middle.
	 *
	 * @param g  the graphics context to draw into
	 */
	public final void drawGauge(Graphics g) {
		int centerX = 88;
		int centerY = this.boardY - this.boardMargin >> 1;
		// Time used as a share of 350 degrees: a 2-minute level half gone gives 175.
		int elapsedSweep = (int)FrameTimer.elapsed(0) * 350 / (levelData[this.getCurrentLevel() * 8 + 2] * 60000);
		// In the last quarter of the time the rim flashes, changing colour every 150 ms over five
		// steps before timer 2 restarts.
		if((int)(levelData[this.getCurrentLevel() * 8 + 2] * 60000 - FrameTimer.elapsed(0)) < levelData[this.getCurrentLevel() * 8 + 2] * 15000) {
			switch((int)FrameTimer.elapsed(2) / 150) {
				case 0: {
					g.setColor(11403264);
					break;
				}
				case 1: {
					g.setColor(6160128);
					break;
				}
				case 2: {
					g.setColor(16777215);
					break;
				}
				case 3: {
					g.setColor(6160128);
					break;
				}
				case 4: {
					g.setColor(11403264);
					break;
				}
				default: {
					FrameTimer.reset(2);
					g.setColor(11403264);
					break;
				}
			}
		}
		else {
			g.setColor(6160128);
		}

		g.fillArc(this.gaugeBounds[0] + 1, this.gaugeBounds[1] + 1, this.gaugeBounds[2] - 2, this.gaugeBounds[3] - 2, 0, 360);
		g.setColor(1247767);
		// The used part is covered from 95 degrees clockwise, a negative sweep, with 10 degrees
		// extra.
		g.fillArc(this.gaugeBounds[0] + 1, this.gaugeBounds[1] + 1, this.gaugeBounds[2] - 2, this.gaugeBounds[3] - 2, 95, -(elapsedSweep + 10));
		if(this.hasFirstGoal()) {
			interfaceGraphics.drawFrame(g, 10, -1, centerX, centerY);
			int pieceY = centerY;
			byte cell = this.pieceFrames[this.grid.getGoalKind(0)];
			int frame = 32 + this.pieceFrames[this.grid.getGoalKind(0)];
			byte pieceCode = this.getKindGroup(this.grid.getGoalKind(0));
			if(pieceCode > 0) {
				frame = 32 + pieceCode * (this.pieceFrames.length - 1) + this.grid.getGoalKind(0);
			}

			int[] frameBounds = this.jewelGraphics.getFrameBounds(frame);
			this.jewelGraphics.drawFrame(g, frame, -1, centerX - frameBounds[0] - (frameBounds[2] >> 1), pieceY - frameBounds[1] - (frameBounds[3] >> 1));
		}
		else {
			interfaceGraphics.drawFrame(g, 2, -1, centerX, centerY);
		}

		if(this.isTutorialActive()) {
			// The tutorial step 4 pointer follows the gauge's bottom edge.
			movePopup(4, centerX, centerY + (this.gaugeBounds[3] >> 1));
			if(this.getTutorialStep() == 4) {
			}
		}
	}

	/**
	 * Paints the whole board screen layer by layer; runtime errors are printed and ignored.
	 *
	 * @param g  the graphics context to draw into
	 */
	public void paintBoard(Graphics g) {
		try {
			if(this.autoRefresh) {
				this.fullRepaint = true;
			}

			this.drawBackground(g);
			this.paintMap(g, true);
			this.drawHud(g, this.duelLevel);
			this.drawOverlay(g);
			if(this.getState() == 7) {
				char[] text = getLeftKeyLabel();
				char[] hint = getRightKeyLabel();
				// The power-up label shows only in normal mode, after the first level, on the
				// first side's turn.
				if(gameMode <= 0 && this.getCurrentLevel() != 0 && this.turn == 0) {
					this.drawSoftKeyBar(g, text, hint);
				}
				else {
					this.drawSoftKeyBar(g, null, hint);
				}
			}

			this.paintPending(g);
			if(!this.duelLevel) {
				this.drawGauge(g);
			}

			// This is cleared only after drawHud and drawGauge have run, so both see the
			// same full-repaint request.
			this.fullRepaint = false;
			this.drawCursorLayer(g);
			this.paintEmpty(g);
			if(this.isDuel()) {
				this.drawFrame(g);
			}

			if(this.getState() != 9 && this.getState() != 8) {
				paintPopup(g);
			}

			this.drawCursor(g);
			this.drawBorders(g);
		}
		catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the dark vertical lines at the left and right ends of the board.
	 *
	 * @param g  the graphics context to draw into
	 */
	public final void drawBorders(Graphics g) {
		if(!this.duelLevel) {
		}

		int centerOffset = this.boardMargin;
		int frameWidth = levelGraphics.getFrameBounds(19)[2];
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(this.boardX - levelGraphics.getFrameBounds(7)[2] - 1, 0, 1, 208);
		// The right line sits just outside the last column. Its x is boardX + columns × tileSize
		// + the border frame width, mirroring the left line.
		g.fillRect(this.boardX + this.grid.getWidth() * this.tileSize + levelGraphics.getFrameBounds(7)[2], 0, 1, 208);
	}

	/**
	 * Returns the pixel width of the longest action label across the four action rows.
	 *
	 * @return the pixel width of the longest label
	 */
	private final int maxLabelWidth() {
		// Rows are measured by text 38 plus their type, so a hidden row (-1) measures text 37.
		int widest = 0;
		int row = 0;
		while(row < 4) {
			char[] label = getText(38 + this.actionStates[row]);
			int width = getFont().getTextWidth(label, 0, label.length);
			if(widest < width) {
				widest = width;
			}

			++row;
		}

		return widest;
	}

	/**
	 * Draws a single row of the action panel: optional highlight, the label and,
	 * optionally, the value followed by its icon.
	 *
	 * @param g            the graphics context to draw into
	 * @param x            the row's x origin
	 * @param y            the row's bottom y
	 * @param rowHeight    the row's height
	 * @param label        the action label
	 * @param value        the value shown after the label
	 * @param highlighted  whether to fill the row's background, blinking for a while after {@link #endTime}
	 * @param showValue    whether to draw the value and its icon
	 * @param columnWidth  the label column width
	 */
	private final void drawValueRow(Graphics g, int x, int y, int rowHeight, char[] label, int value, boolean highlighted, boolean showValue, int columnWidth) {
		GraphicalFont font = getFont();
		int labelWidth = font.getTextWidth(label, 0, label.length);
		labelWidth += 7;
		char[] valueText = Integer.toString(value).toCharArray();
		int valueWidth = font.getTextWidth(valueText, 0, valueText.length);
		if(highlighted) {
			int lit = 1;
			// After endTime the row is unlit for 1500 ms, flashes every five draws until 3500 ms,
			// then stays lit.
			if(endTime > 0L) {
				flashCounter++;
				if(System.currentTimeMillis() - endTime < 1500L) {
					lit = 0;
				}
				else if(System.currentTimeMillis() - endTime > 3500L) {
					lit = 1;
				}
				else if(flashCounter / 5 % 2 == 0) {
					lit = 1;
				}
				else {
					lit = 0;
				}
			}

			if(lit != 0) {
				g.setColor(Colors.flashColors[this.getChapter(this.getLevelNumber())]);
			}
			else {
				g.setColor(16777215);
			}

			g.fillRect(1 + x, y - rowHeight, this.powerUpRowWidth - 2 + 7, rowHeight);
		}

		font.drawString(g, label, 0, label.length, x + 2, y - rowHeight + 1, 20);
		if(showValue) {
			font.drawString(g, valueText, 0, valueText.length, x + labelWidth + 2, y - rowHeight + 1, 20);
			// The icon follows the value with room for two more digits.
			interfaceGraphics.drawFrame(g, 8, -1, x + labelWidth + valueWidth + (valueWidth << 1) + 2, y - (rowHeight >> 1) - (interfaceGraphics.getFrameBounds(8)[3] >> 1));
		}
	}

	/**
	 * Recalculates {@link #powerUpRowWidth} from the widest action label, room for three digits and the icon.
	 */
	public final void layoutPowerUpPanel() {
		GraphicalFont font = getFont();
		int labelWidth = this.maxLabelWidth();
		int iconWidth = interfaceGraphics.getFrameBounds(8)[2];
		char[] sample = Integer.toString(3).toCharArray();
		int digitWidth = font.getTextWidth(sample, 0, sample.length);
		// Room for the widest label, three digits, the icon and 4 pixels.
		this.powerUpRowWidth = labelWidth + (digitWidth << 1) + digitWidth + iconWidth + 4;
	}

	/**
	 * Returns the cost of the given action row; unknown actions cost nothing.
	 *
	 * @param action  the action index
	 * @return the action's cost
	 */
	private int actionCost(int action) {
		int cost = 0;
		switch(action) {
			case 0:
				cost = 1;
				break;
			case 1:
				cost = 2;
				break;
			case 2:
				cost = 3;
				break;
			case 3:
				cost = 6;
				break;
			default:
				break;
		}

		return cost;
	}

	/**
	 * Draws a boxed score line with its icon, which bounces for a second after timer 11 restarts.
	 *
	 * @param g        the graphics context to draw into
	 * @param offsetA  first horizontal offset used to center the content
	 * @param offsetB  second horizontal offset used to center the content
	 * @param x        the box's x origin
	 * @param y        the box's bottom y
	 */
	private final void drawCoinBox(Graphics g, int offsetA, int offsetB, int x, int y) {
		GraphicalFont font = getFont();
		int lift = 0;
		g.setColor(0);
		g.drawRect(x, y - 1 - font.getHeight() - 2, this.powerUpRowWidth - 1 + 7, font.getHeight() + 2 + 1);
		g.setColor(16777215);
		g.fillRect(x + 1, y - font.getHeight() - 2, this.powerUpRowWidth - 2 + 7, font.getHeight() + 2);
		char[][] args = new char[1][];
		// In manual play (no automatic action) the player's coins are shown; otherwise the coins of
		// the automatic side.
		if(this.getAction() == -1) {
			args[0] = new StringBuffer().append(" ").append(this.getCoins()).toString().toCharArray();
		}
		else {
			args[0] = new StringBuffer().append(" ").append(getOpponentCoins()).toString().toCharArray();
		}

		char[][] lines = TextBank.wrapText(font, TextBank.formatArgs(getText(48), args), 176);
		int textWidth = font.getTextWidth(lines[0], 0, lines[0].length);
		int bounce = 0;
		long elapsed = FrameTimer.elapsed(11);
		// For a second after timer 11 restarts the icon hops 2 pixels up and down every 50 ms.
		if(elapsed < 1000L) {
			if(elapsed % 100L < 50L) {
				bounce = -2;
			}
			else {
				bounce = 2;
			}
		}

		int iconWidth = interfaceGraphics.getFrameBounds(8)[2];
		interfaceGraphics.drawFrame(g, 8, -1, x + (offsetA + offsetB + this.powerUpRowWidth - (iconWidth + textWidth) >> 1) - 4,
				y + bounce - ((font.getHeight() >> 1) + 1) - (iconWidth >> 1) - lift / 4);
		font.drawString(g, lines[0], 0, lines[0].length, x + (offsetA + offsetB + this.powerUpRowWidth - (textWidth - iconWidth) >> 1), y - (font.getHeight() + 1) - lift / 4, 20);
	}

    /**
     * Draws the board, then in step 0 the panel: the -1 row with text 17 at the bottom, each shown
     * row stacked above it and the coin box on top. Step 1 draws only the soft keys.
     */
    private final void drawPowerUpPanel(Graphics g) {
        paintBoard(g);
        switch (panelStep) {
            case 0:
                GraphicalFont f = getFont();
                int boxBottom = 208 - getPanelHeight();
                int x = getBorderLeft() + 1;
                int initialY = boxBottom - (f.getHeight() + 3);
                int currentY = initialY;
                g.setColor(0);
                int itemH = f.getHeight() + 3;
                g.drawRect(x + 0, currentY - 1, powerUpRowWidth - 1 + 7, itemH);
                g.setColor(0xFFFFFF);
                g.fillRect(x + 1, currentY, powerUpRowWidth - 2 + 7, itemH - 1);
                boolean isSelected = -1 == cursor;
                boolean colorChange = false;
                drawValueRow(g, x + 0, currentY + (itemH - 1), itemH - 1, getText(17), 0, isSelected, colorChange, -99);
                for (int i = 0; i < 4; i++) {
                    if (actionStates[i] != -1) {
                        currentY -= itemH;
                        g.setColor(0);
                        g.drawRect(x + 0, currentY - 1, powerUpRowWidth - 1 + 7, itemH);
                        g.setColor(0xFFFFFF);
                        g.fillRect(x + 1, currentY, powerUpRowWidth - 2 + 7, itemH - 1);
                        drawValueRow(g, x + 0, currentY + (itemH - 1), itemH - 1, getText(38 + actionStates[i]), actionCost(actionStates[i]), i == cursor, true, i);
                    }
                }
                drawCoinBox(g, 0, 0, x, currentY);

                if (getAction() == -1 && endTime <= 0) {
                    char[] text = getLeftKeyLabel();
                    char[] message = getRightKeyLabel();
                    drawSoftKeyBar(g, text, message);
                } else {
                    drawSoftKeyBar(g, null, getPauseText());
                }
                break;
            case 1:
                if (getAction() == -1 && endTime <= 0) {
                    char[] text = getLeftKeyLabel();
                    char[] message = getRightKeyLabel();
                    drawSoftKeyBar(g, text, message);
                } else {
                    drawSoftKeyBar(g, null, getPauseText());
                }
                break;
        }
    }

    /**
     * Drops the level's objects and most image banks and asks for garbage collection; loadGameStep
     * loads them again.
     */
    public final void releaseResources() {
        TextBank.unloadPage(2);
        swapCandidates = null;
        grid = null;
        commonGraphics = null;
        levelGraphics = null;
        rupertGraphics = null;
        bossGraphics = null;
        interfaceGraphics = null;
        jewelGraphics = null;
        menuGraphics = null;
        hudGraphics = null;
        storyGraphics = null;

        slotSprites = null;
        effectSprites = null;
        sparkSprites = null;
        jewelSprite = null;
        boardCursor = null;
        targetCursor = null;
        turnFlash = null;
        rupertSprite = null;
        bossSprite = null;
        System.gc();
    }

    public final void startPlay() {
        setBoardState(4);
    }

    /**
     * Timer 1 is not resumed here; resetHint restarts it.
     */
    public final void resumeTimers() {
        FrameTimer.resume(0);
        // The move state is reset between resuming timer 0 and the other timers.
        resetHint();
        FrameTimer.resume(2);
        FrameTimer.resume(6);
        FrameTimer.resume(8);
        FrameTimer.resume(3);
    }

    /**
     * Every state change goes through here, so onStateChanged gets both the new and the old value.
     */
    private void setBoardState(int i) {
        int m2 = boardState;
        boardState = i;
        onStateChanged(boardState, m2);
    }

    private void onStateChanged(int newAction, int oldAction) {
        if (oldAction != newAction) {
            // A real change makes the next paintBoard redraw everything.
            autoRefresh = true;
        }
        switch (newAction) {
            case 0:
            case 5:
                // Entering a message stops the turn clock, recording the elapsed time once.
                if (stoppedElapsed < 0) stoppedElapsed = System.currentTimeMillis() - startTime;
                fullRepaint = true;
                FrameTimer.reset(4);
                frameIndex = -1;
                FrameTimer.hold(0);
                if (isDuel()) FrameTimer.hold(7);
                setLeftKeyLabel(getDoneText());
                setRightKeyLabel(null);
                if (isSoundEnabled()) {
                }
                break;
            case 1:
                layoutText(getText(47));
                break;
            case 2:
                font = getFont();
                int levelNumber = getChapter(getCurrentLevel());
                char[][] args = new char[1][];
                args[0] = Integer.toString(levelNumber + 1).toCharArray();
                char[] formatted = TextBank.formatArgs(getText(168), args);
                char[][] lines = TextBank.wrapText(font, formatted, 156);
                // The chapter screen keeps only the first wrapped line of its title and appends
                // the chapter's text to it.
                lines[0] = new StringBuffer().append(new String(lines[0])).append("\n")
                        .append(new String(getText(161 + getChapter(getCurrentLevel())))).toString().toCharArray();
                layoutText(lines[0]);
                break;
            case 3:
                layoutText(getText(131312 + getCurrentLevel()));
                break;
            case 6:
                FrameTimer.hold(0);
                FrameTimer.reset(4);
                fullRepaint = true;
                setLeftKeyLabel(getDoneText());
                setRightKeyLabel(null);
                break;
            case 7:
                // Returning from a notice, an event or an award claim keeps the phase; any other
                // entry restarts at phase 0.
                if (oldAction != 6 && oldAction != 0 && oldAction != 8) setPhase(0);
                if (gameMode > 0 || getCurrentLevel() == 0) setLeftKeyLabel((char[]) null);
                else setLeftKeyLabel(getPowerUpText());
                setRightKeyLabel(getPauseText());
                break;
            case 8:
            case 9:
            case 10:
                FrameTimer.hold(0);
                fullRepaint = true;
                FrameTimer.resume(4);
                FrameTimer.reset(4);
                setLeftKeyLabel(getDoneText());
                setRightKeyLabel(null);
                break;
            case 11:
                // Won: stats are added, duel levels add a bonus of (level + 1) * 100 + 7000, mode
                // 2 adds the level score to the total, and the game is saved with the level
                // already advanced, then put back for advanceLevel.
                accumulateStats();
                if (stoppedElapsed < 0) stoppedElapsed = System.currentTimeMillis() - startTime;
                fullRepaint = true;
                FrameTimer.hold(0);
                FrameTimer.reset(4);
                int cleared = getCurrentLevel();
                if (getDuelKind(cleared) != 0) {
                    setLevelScore(getLevelScore() + (cleared + 1) * 100 + 7000);
                    if (getMode() == 2) {
                        setTotalScore(getTotalScore() + getLevelScore());
                    }
                } else if (getMode() == 2) {
                    setTotalScore(getTotalScore() + getLevelScore());
                }
                setCurrentLevel(cleared + 1);
                if (getMode() == 2 && getHighestLevel() < getCurrentLevel()) {
                    int d2 = getCurrentLevel();
                    // highestLevel stays within the last level index.
                    if (d2 >= levelData.length / 8) d2--;
                    setHighestLevel(d2);
                }
                saveGame(-1);
                setCurrentLevel(cleared);
                setLeftKeyLabel(getDoneText());
                setRightKeyLabel(null);
                if (isSoundEnabled()) play(5, 0);
                break;
            case 12:
                accumulateStats();
                FrameTimer.hold(0);
                FrameTimer.reset(4);
                setLeftKeyLabel(getYesText());
                setRightKeyLabel(getNoText());
                if (isSoundEnabled()) play(6, 0);
                break;
            case 13:
                // Past the last chapter the closing pages show; otherwise the text of the chapter
                // just finished.
                if (getChapter(getCurrentLevel()) == -1) {
                    layoutText(getText(166 + endingPage));
                } else layoutText(getText(164 + getChapter(getCurrentLevel()) - 1));
                break;
            case 14:
                // The row shown only for the last automatic action is hidden again.
                if (autoEnabledSlot != -1) actionStates[autoEnabledSlot] = -1;
                this.panelStep = 0;
                turnFlash = null;
                int i9 = 0;
                // i9 ends at the first hidden row; with the unlock notice running the cursor goes
                // to the row before it, the newest shown one, e.g. row 2 when rows 0 to 2 are
                // shown.
                for (i9 = 0; i9 < actionStates.length && actionStates[i9] != -1; i9++) ;
                if (endTime > 0) {
                    if (i9 <= 0) i9 = 1;
                    cursor = i9 - 1;
                    if (slotSprites != null) {
                        selectSlot(i9 - 1, false);
                        slotSprites[cursor + 1].setSequence(10 + cursor, 1, 0, true);
                    }
                } else {
                    if (slotSprites != null) selectSlot(0, false);
                    cursor = 0;
                }
                if (slotSprites != null) {
                    slotSprites[0].setSequence(0, 0, 0, true);
                }
                // Levels 11, 19 and 28 show rows 1, 2 and 3 only while the computer plays them.
                switch (getCurrentLevel()) {
                    case 11:
                        if (getAction() != -1) actionStates[1] = 1;
                        else actionStates[1] = -1;
                        break;
                    case 19:
                        if (getAction() != -1) actionStates[2] = 2;
                        else actionStates[2] = -1;
                        break;
                    case 28:
                        if (getAction() != -1) actionStates[3] = 3;
                        else actionStates[3] = -1;
                        break;
                }
                chosenSlot = cursor;
                setLeftKeyLabel(getOkText());
                setRightKeyLabel(getReturnText());
                break;
            case 15:
                layoutText(getText(131306));
                setLeftKeyLabel(getDoneText());
                setRightKeyLabel(null);
                break;
        }
    }

    public int getState() {
        return boardState;
    }

    /**
     * Holds every gameplay timer, records the elapsed time once and pushes screen 6.
     */
    public final void openPauseMenu() {
        if (stoppedElapsed < 0) stoppedElapsed = System.currentTimeMillis() - startTime;
        FrameTimer.hold(0);
        FrameTimer.hold(1);
        FrameTimer.hold(2);
        FrameTimer.hold(6);
        FrameTimer.hold(8);
        FrameTimer.hold(3);
        pushScreenState(6);
    }

    /**
     * Moves the board cursor by one cell per pressed direction and handles the action key. If
     * nothing is picked up (holdingPiece false), the cursor wraps around the edges and skips over cells
     * that cannot be played. If a piece is picked up, a move onto an unplayable cell is undone,
     * and a move onto a playable cell tries to place the piece there.
     */
    private final void moveCursor(boolean up, boolean down, boolean left, boolean right, boolean z5) {
        invalidateCursor();
        if (up) {
            fullRepaint = true;
            cursorY--;
            // Free moves wrap across the edge; moves with a held piece do not.
            if (cursorY < 0 && !holdingPiece) {
                cursorY += grid.getHeight();
            }
            if (!grid.isPlayable(cursorCol, cursorY)) {
                if (holdingPiece) {
                    // A held piece moved onto an unplayable cell goes back.
                    cursorY = (cursorY + 1) % grid.getHeight();
                } else {
                    while (!grid.isPlayable(cursorCol, cursorY)) {
                        cursorY--;
                        if (cursorY < 0) cursorY += grid.getHeight();
                    }
                }
            } else if (holdingPiece) {
                // Moving a held piece onto a playable cell tries the pick there, which sets up the
                // swap.
                holdingPiece = false;
                grid.tryPickAt(cursorCol, cursorY);
            }
        }
        if (down) {
            fullRepaint = true;
            cursorY++;
            if (cursorY >= grid.getHeight() && !holdingPiece) {
                cursorY -= grid.getHeight();
            }
            if (!grid.isPlayable(cursorCol, cursorY)) {
                if (holdingPiece) {
                    cursorY--;
                } else {
                    while (!grid.isPlayable(cursorCol, cursorY)) {
                        cursorY++;
                        if (cursorY >= grid.getHeight()) cursorY -= grid.getHeight();
                    }
                }
            } else if (holdingPiece) {
                holdingPiece = false;
                grid.tryPickAt(cursorCol, cursorY);
            }
        }
        if (left) {
            fullRepaint = true;
            cursorCol--;
            if (cursorCol < 0 && !holdingPiece) {
                cursorCol += grid.getWidth();
            }
            if (!grid.isPlayable(cursorCol, cursorY)) {
                if (holdingPiece) {
                    cursorCol++;
                } else {
                    while (!grid.isPlayable(cursorCol, cursorY)) {
                        cursorCol--;
                        if (cursorCol < 0) cursorCol += grid.getWidth();
                    }
                }
            } else if (holdingPiece) {
                holdingPiece = false;
                grid.tryPickAt(cursorCol, cursorY);
            }
        }
        if (right) {
            fullRepaint = true;
            cursorCol++;
            if (cursorCol >= grid.getWidth() && !holdingPiece) {
                cursorCol -= grid.getWidth();
            }
            if (!grid.isPlayable(cursorCol, cursorY)) {
                if (holdingPiece) {
                    cursorCol--;
                } else {
                    while (!grid.isPlayable(cursorCol, cursorY)) {
                        cursorCol++;
                        if (cursorCol >= grid.getWidth()) cursorCol -= grid.getWidth();
                    }
                }
            } else if (holdingPiece) {
                holdingPiece = false;
                grid.tryPickAt(cursorCol, cursorY);
            }
        }
        // the action key only counts when no direction was pressed together with it
        boolean centerPressed = z5 && !up && !down && !left && !right;
        if (centerPressed) {
            // With the toggle below, the net effect is: a held piece is dropped, a successful pick
            // starts holding, and a failed pick leaves holdingPiece as it was.
            if (holdingPiece) grid.clearPicked();
            else if (!grid.tryPickAt(cursorCol, cursorY)) holdingPiece = !holdingPiece;
            else {
                if (isSoundEnabled()) {
                }
                if (isTutorialActive()) {
                    if (getTutorialStep() == 1) {
                        // Tutorial steps 1 and 5 move on when the player picks a target cell,
                        // pointing next at the row's second cell.
                        if (isTargetCell(getCurrentLevel(), cursorCol, cursorY)) {
                            hidePopupOf(1);
                            setVibrate(true);
                            if (setTutorialStep(2)) {
                                int d0 = getCurrentLevel();
                                int[][] markedCells = new int[1][];
                                int[] newArray = new int[2];
                                newArray[0] = tutorialSwaps[d0][2];
                                newArray[1] = tutorialSwaps[d0][3];
                                markedCells[0] = newArray;
                                grid.markPositions(markedCells);
                                showUnlabeledPopup(tutorialGraphics, 5, 1, boardX + tutorialSwaps[d0][2] * tileSize + (tileSize >> 1), boardY + tutorialSwaps[d0][3] * tileSize + tileSize, 2);
                            }
                        }
                    } else if (getTutorialStep() == 5 && isTargetCell(getCurrentLevel(), cursorCol, cursorY)) {
                        hidePopupOf(5);
                        setVibrate(true);
                        if (setTutorialStep(8)) {
                            int d1 = getCurrentLevel();
                            int[][] markedCells = new int[1][];
                            int[] newArray = new int[2];
                            newArray[0] = tutorialSwaps[d1][2];
                            newArray[1] = tutorialSwaps[d1][3];
                            markedCells[0] = newArray;
                            grid.markPositions(markedCells);
                            showUnlabeledPopup(tutorialGraphics, 5, 1, boardX + tutorialSwaps[d1][2] * tileSize + (tileSize >> 1), boardY + tutorialSwaps[d1][3] * tileSize + tileSize, 8);
                        }
                    }
                }
            }
            holdingPiece = !holdingPiece;
        }
        if (up || down || left || right || centerPressed) {
            resetHint();
            // In special mode, the first key press advances the selection from 0 to 1. It marks
            // the first cell pair from tutorialSwaps for the current level and spawns an effect
            // there.
            if (isTutorialActive() && getTutorialStep() == 0) {
                hidePopupOf(0);
                setVibrate(true);
                if (setTutorialStep(1)) {
                    int d2 = getCurrentLevel();
                    int[][] markedCells = new int[1][];
                    int[] newArray = new int[2];
                    newArray[0] = tutorialSwaps[d2][0];
                    newArray[1] = tutorialSwaps[d2][1];
                    markedCells[0] = newArray;
                    grid.markPositions(markedCells);
                    showUnlabeledPopup(tutorialGraphics, 0, 1, boardX + tutorialSwaps[d2][0] * tileSize + (tileSize >> 1), boardY + tutorialSwaps[d2][1] * tileSize + tileSize, 1);
                }
            }
        }
    }

    /**
     * Draws changed cells: each cell's tile, then its piece and mark when drawSelection is true;
     * pieces away from their resting place without a mark are listed for paintPending.
     */
    public void paintMap(Graphics g, boolean drawSelection) {
        // On a duel board, pieces are not drawn while animations are still running and
        // textTopLine is non-zero.
        if (isDuel() && !allAnimsIdle() && textTopLine != 0)
            drawSelection = false;
        // The list of moving pieces is rebuilt on every pass. paintPending reads only the first
        // movingCount entries.
        movingCount = 0;
        if (grid != null) {
            int startX = 0;
            short[] offsets = new short[2];

            for (int row = 0; row < grid.getHeight(); row++) {
                for (int col = startX; col < grid.getWidth(); col++) {
                    int cellValue = grid.valueAt(col, row);
                    int tileType = grid.readBits(cellValue, 3, 24);
                    boolean needsInit = false;
                    if (flagByte != 0) {
                    }
                    // A cell is redrawn when fullRepaint forces a full pass or when its redraw
                    // bit 11 is set. The bit is cleared before drawing so the cell is not drawn
                    // again on the next pass unless it is invalidated again.
                    if (needsInit || fullRepaint || grid.readBits(cellValue, 11, 2048) == 1) {
                        grid.writeBits(grid.cellIndex(col, row), 0, 11, 2048);
                        // Tile type 3 cells show the background slot behind them through
                        // paintCell.
                        if (tileType == 3) {
                            paintCell(g, col, row);
                            cellRepainted = true;
                        } else {
                            int cellIdx = grid.cellIndex(col, row);
                            if (drawPending && grid.readBitsOf(cellIdx, 20, 1048576) == 1) {
                                tileType = 3;
                            }

                            if (initialized) {
                                // When initialized, an animated overlay for the cell takes
                                // precedence over its static tile. A tileFrames entry of -1 means
                                // the tile type has no image.
                                if (cellOverlays[cellIdx] != null) {
                                    cellOverlays[cellIdx].paint(g, boardX + col * tileSize, boardY + row * tileSize);
                                } else if (tileFrames[tileType] != -1) {
                                    commonGraphics.drawFrame(g, tileFrames[tileType], -1, boardX + col * tileSize, boardY + row * tileSize);
                                }
                            } else if (tileFrames[tileType] != -1) {
                                commonGraphics.drawFrame(g, tileFrames[tileType], -1, boardX + col * tileSize, boardY + row * tileSize);
                            }
                        }

                        if (drawSelection) {
                            int pieceValue = grid.readBits(cellValue, 0, 7);
                            int overlayColor = grid.readBits(cellValue, 5, 96);
                            if (pieceValue != 7) {
                                grid.readOffsets(col, row, offsets);
                                int spriteIndex = pieceFrames[pieceValue];
                                byte colorLevel = getKindGroup(pieceValue);
                                if (colorLevel > 0) {
                                    // Colour groups use blocks of ten frames from 12: kind 4 in
                                    // group 2 gives 12 + 10 + 4 = 26.
                                    spriteIndex = 12 + (colorLevel - 1) * 10 + pieceFrames[pieceValue];
                                }

                                // A piece at rest is drawn now; a marked piece in motion is drawn
                                // at its cell without offsets.
                                if (offsets[0] == 0 && offsets[1] == 0) {
                                    jewelGraphics.drawFrame(g, spriteIndex, -1, boardX + col * tileSize + offsets[0] + 0, boardY + row * tileSize + offsets[1] + 0);
                                } else if (overlayColor == 0) {
                                    // moving pieces without a mark are drawn afterwards by paintPending
                                    movingCells[movingCount] = grid.cellIndex(col, row);
                                    movingCount++;
                                } else {
                                    jewelGraphics.drawFrame(g, spriteIndex, -1, boardX + col * tileSize + 0, boardY + row * tileSize + 0);
                                }
                            }
                            if (overlayColor != 0) {
                                commonGraphics.drawFrame(g, markSpriteIds[overlayColor - 1], -1, boardX + col * tileSize, boardY + row * tileSize);
                            }
                        }
                    }
                }
                startX = 0;
            }
        }
    }

    /**
     * Draws the pieces listed by paintMap at their offsets, over the HUD; cells with bit 10 are
     * clipped to start at their own row, so they cannot show above it.
     */
    private final void paintPending(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        short[] offsets = new short[2];
        for (int i = 0; i < movingCount; i++) {
            int cellIndex = movingCells[i];
            int row = cellIndex / grid.getWidth();
            int col = cellIndex - row * grid.getWidth();
            int cellValue = grid.valueAt(col, row);
            int pieceValue = grid.readBits(cellValue, 0, 7);
            if (pieceValue != 7) {
                grid.readOffsets(col, row, offsets);
                int spriteIndex = pieceFrames[pieceValue];
                byte colorLevel = getKindGroup(pieceValue);
                if (colorLevel > 0) {
                    spriteIndex = 12 + (colorLevel - 1) * 10 + pieceFrames[pieceValue];
                }

                g.setClip(0, 0, 176, 208);
                if (grid.readBits(cellValue, 10, 1024) != 0) {
                    g.setClip(0, boardY + row * tileSize, 176, 208);
                }

                jewelGraphics.drawFrame(g, spriteIndex, -1, boardX + col * tileSize + offsets[0] + 0, boardY + row * tileSize + offsets[1] + 0);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    /**
     * Repaints the background under one cell: the slot's border frame, then the board background
     * and portraits clipped to the cell. borderFrames has four entries, so the slot's low four
     * bits must lie from 0 to 3.
     */
    private final void paintCell(Graphics g, int col, int row) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The insets are all 0, so the first clip is exactly the board area.
        int[] insets = new int[4];
        g.setClip(boardX - insets[3], boardY, grid.getWidth() * tileSize + (insets[3] << 1), grid.getHeight() * tileSize + (insets[3] << 1));

        int cx = boardX + col * tileSize;
        int cy = boardY + row * tileSize;
        int cellValue = flagAt(cx, cy);
        byte borderType = borderFrames[cellValue & 15];
        if (borderType > 0) {
            levelGraphics.drawFrame(g, borderType, -1, cx, cy);
        }

        g.setClip(cx, cy, tileSize, tileSize);
        drawClippedBoard(g, cx, cy, tileSize, tileSize);
        g.setClip(boardX - insets[3], boardY, grid.getWidth() * tileSize + (insets[3] << 1), grid.getHeight() * tileSize + (insets[3] << 1));
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Edges count as touching: (0,0,10,10) and (10,0,5,5) overlap because 0 + 10 >= 10.
     */
    private final boolean overlaps(int x, int y, int w, int h, int ox, int oy, int ow, int oh) {
        return x <= ox + ow && x + w >= ox && oy + oh >= y && y + h >= oy;
    }

    /**
     * Marks the background slots covering the overlap of two rectangles for repaint; false in
     * setFlag ORs in 0x10, the bit paintCellSlot repaints on and then clears.
     */
    private final void repaintRegion(int rx, int ry, int rw, int rh, int ox, int oy, int ow, int oh) {
        if (!overlaps(rx, ry, rw, rh, ox, oy, ow, oh)) return;
        int x1 = Math.max(rx, ox);
        int y1 = Math.max(ry, oy);
        int x2 = Math.min(rx + rw, ox + ow);
        int y2 = Math.min(ry + rh, oy + oh);
        int startIdx = slotIndexAt(x1, y1);
        int rowLen = slotIndexAt(x2, y1) - startIdx + 1;
        int bottomIdx = slotIndexAt(x1, y2);
        int currY = y1;
        // walk the covered background cells row by row, 12 cells per row
        for (int row = startIdx; row <= bottomIdx; row += 12) {
            int currX = x1;
            for (int idx = row; idx < row + rowLen; idx++) {
                setFlag(idx, 16, false);
                // On a duel board, cells in the band above the first board row are also
                // re-checked one cell at a time.
                if (isDuel() && currY < boardY + tileSize) {
                    invalidateHud(currX, currY, tileSize, tileSize);
                }
                currX += tileSize;
            }
            currY += tileSize;
        }
    }

    /**
     * The band from the top of the screen down to the map clip's top, full width.
     */
    private int[] getViewClip() {
        int[] rect = getMapClip();
        rect[3] = rect[1];
        rect[1] = 0;
        rect[0] = 0;
        return rect;
    }

    private int[] getMapClip() {
        int[] rect = new int[4];
        // The top edge is the sum of hudBounds[1] and [3]. On a duel board it is raised by
        // half a cell. The height then runs down to boardY minus boardMargin.
        rect[1] = hudBounds[1] + hudBounds[3];
        if (isDuel()) {
            rect[1] -= tileSize >> 1;
        }

        rect[0] = 0;
        rect[2] = 176;
        rect[3] = boardY - rect[1] - boardMargin;
        return rect;
    }

    /**
     * Called with any area that changed: marks the border slots beside and below the board, flags
     * the HUD or gauge when touched, and sets redraw bit 11 on the board cells under it.
     */
    public void invalidateRect(int x, int y, int w, int h) {
        int rightMapBound = boardX + grid.getWidth() * tileSize;
        // These three calls cover the strips right of the board, left of the board and below the
        // board. Each strip ends above the bottom panel, so its height is 208 minus boardY minus
        // the panel height.
        repaintRegion(x, y, w, h, rightMapBound, boardY, 176 - rightMapBound, 208 - boardY - getPanelHeight());
        repaintRegion(x, y, w, h, 0, boardY, boardX, 208 - boardY - getPanelHeight());
        repaintRegion(x, y, w, h, boardX, boardY + grid.getHeight() * tileSize, grid.getWidth() * tileSize, 208 - boardY - grid.getHeight() * tileSize - getPanelHeight());

        int[] viewClip = getViewClip();
        if (overlaps(x, y, w, h, viewClip[0], viewClip[1], viewClip[2], viewClip[3])) {
            invalidateHud(viewClip[0], viewClip[1], viewClip[2], viewClip[3]);
        }

        if (isDuel()) {
            invalidateHud(x, y, w, h);
        }

        int[] mapClip = getMapClip();
        if (overlaps(x, y, w, h, mapClip[0], mapClip[1], mapClip[2], mapClip[3])) {
            cacheDirty = true;
            invalidateHud(mapClip[0], mapClip[1], mapClip[2], mapClip[3]);
        }

        if (x + w < boardX - boardMargin || x >= boardX + grid.getWidth() * tileSize + boardMargin ||
                y + h < boardY - boardMargin || y >= boardY + grid.getHeight() * tileSize + boardMargin) {
            return;
        }

        int relX = x - boardX;
        int relY = y - boardY;
        int startCol = relX / tileSize;
        // The end column uses relX + w, so a rectangle whose right edge lands exactly on a cell
        // boundary also marks the next cell. With tileSize 16, relX 0 and w 16, columns 0 and 1
        // are both marked.
        int endCol = (relX + w) / tileSize;
        int startRow = relY / tileSize;
        int endRow = (relY + h) / tileSize;
        if (startCol < 0) startCol = 0;
        if (startCol >= grid.getWidth()) startCol = grid.getWidth() - 1;
        if (endCol >= grid.getWidth()) endCol = grid.getWidth() - 1;
        if (endCol < 0) endCol = 0;
        if (startRow < 0) startRow = 0;
        if (startRow >= grid.getHeight()) startRow = grid.getHeight() - 1;
        if (endRow >= grid.getHeight()) endRow = grid.getHeight() - 1;
        if (endRow < 0) endRow = 0;
        for (int rowIdx = startRow; rowIdx <= endRow; rowIdx++) {
            for (int colIdx = startCol; colIdx <= endCol; colIdx++) {
                grid.writeBits(rowIdx * grid.getWidth() + colIdx, 1, 11, 2048);
                invalidateHud(boardX + colIdx * tileSize, boardY + rowIdx * tileSize, tileSize, tileSize);
            }
        }
    }

    /**
     * Clips to the board and its border frames, then draws both portraits at their slot positions.
     */
    public void paintPortraits(Graphics g) {
        setClipRect(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(),
                boardX - levelGraphics.getFrameBounds(7)[2], 0,
                grid.getWidth() * tileSize + levelGraphics.getFrameBounds(7)[2] * 2, 208);

        rupertSprite.paint(g, getAnimX(0), getAnimY(0));
        bossSprite.paint(g, getAnimX(1), getAnimY(1));
    }

    private final void paintEmpty(Graphics g) {
    }

	/**
	 * Keeps holdingPiece in step with the grid's pick and draws the held piece at the cursor;
	 * while the swap power-up is aimed, the first pick is drawn at its own cell.
	 */
	private final void drawCursorLayer(Graphics graphics) {
		if(grid.getPicked()[0] == -1 && holdingPiece)
			holdingPiece = false;
		if(grid.getPicked()[0] != -1 && !grid.isSwapped()) {
			if(holdingPiece)
			   drawPickedPiece(graphics, cursorCol, cursorY);
			
		} else if(getState() == 14 && cursor != -1 && actionStates[cursor] == 2 && firstPick > -1)
			drawPickedPiece(graphics, firstPick % grid.getWidth(), firstPick / grid.getWidth());
	}

    /**
     * Draws nothing for an empty cell or for a piece that is moving.
     */
    private final void drawPickedPiece(Graphics graphics, int i, int j) {
        int k = grid.valueAt(i, j);
        int l = grid.readBits(k, 0, 7);
        short offsets[] = new short[2];
        grid.readOffsets(i, j, offsets);
        if(l >= 0 && l < pieceFrames.length) {
            byte byte0 = getKindGroup(l);
            // Plain pieces use frames after the pieceFrames.length base frames; coded pieces use
            // blocks of ten starting at 17, e.g. code 2 with value 3 gives 17 + 10 + 3 = 30.
            int j1 = pieceFrames[l] + pieceFrames.length;
            if(byte0 > 0)
                j1 = 17 + (byte0 - 1) * 10 + pieceFrames[l];
            if(offsets[0] == 0 && offsets[1] == 0)
            	jewelGraphics.drawFrame(graphics, j1, -1, boardX + i * tileSize + offsets[0], boardY + j * tileSize + offsets[1]);
            return;
        }
    }
    
    
	/**
	 * targetCursor while a power-up is aimed, boardCursor otherwise, with turnFlash on top until
	 * it finishes.
	 */
	public void drawCursor(Graphics graphics) {
        int i = 0;
        if(grid.getPicked()[0] != -1) {
            short offsets[] = new short[2];
            grid.readOffsets(cursorCol, cursorY, offsets);
            if(getState() == 14 && panelStep == 1)
                targetCursor.paint(graphics, boardX + cursorCol * tileSize, boardY + cursorY * tileSize);
            else
                boardCursor.paint(graphics, boardX + cursorCol * tileSize, boardY + cursorY * tileSize);
            if(turnFlash != null && !turnFlash.isFinished())
                turnFlash.paint(graphics, boardX + cursorCol * tileSize, boardY + cursorY * tileSize);
        }
        else {
            if(getState() == 14 && panelStep == 1)
                targetCursor.paint(graphics, boardX + cursorCol * tileSize, boardY + cursorY * tileSize);
            else
                boardCursor.paint(graphics, boardX + cursorCol * tileSize, boardY + cursorY * tileSize);
            if(turnFlash != null && !turnFlash.isFinished())
                turnFlash.paint(graphics, boardX + cursorCol * tileSize, boardY + cursorY * tileSize);
        }
    }

	private final void invalidateCursor() {
        int bounds[] = null;
        if(grid.getPicked()[0] != -1) {
            AnimationTrack sprite = boardCursor;
            if(getState() == 14 && panelStep == 1)
                sprite = targetCursor;
            // The bounds are taken from the sprite that is actually painted in drawCursor, so the
            // invalidated rectangle matches it.
            bounds = commonGraphics.getFrameBounds(sprite.getFrame());
            bounds[0] += boardX + cursorCol * tileSize;
            bounds[1] += boardY + cursorY * tileSize;
        } else {
            AnimationTrack sprite = boardCursor;
            if(getState() == 14 && panelStep == 1)
                sprite = targetCursor;
            bounds = commonGraphics.getFrameBounds(sprite.getFrame());
            bounds[0] += boardX + cursorCol * tileSize;
            bounds[1] += boardY + cursorY * tileSize;
        }
        if(bounds != null)
            invalidateRect(bounds[0], bounds[1], bounds[2], bounds[3]);
    }
	
    /**
     * Builds a level: resets counters and flags, applies the special modes, loads the layout, sets
     * the duel sides, finds the first hint and places the cursor. It needs the grid, levelData,
     * interfaceGraphics and commonGraphics to exist.
     */
    public void startLevel() {
    	GameMenuScreen.firstRun = true;
    	autoEnabledSlot = -1;
    	setSixMatched(false);
    	setSevenMatched(false);
    	int i1 = getCurrentLevel();
		// Score base is two thirds of the level above 30 and half at or below; e.g. level 33 gives
		// 22, level 20 gives 10. setOpponentCoins caps it at 99.
		if (i1 > 30)
			setOpponentCoins(i1 * 2/3);
		else
			setOpponentCoins(i1/2);
		hintsOn = true;
		scriptedActionPending = true;
		stoppedElapsed = -1L;
		leftSlidePending = true;
		rightSlidePending = true;
		// Any special mode is picked again for each level: at random from 1 to 3 at difficulty 1,
		// otherwise from roundModes by roundIndex.
		if (gameMode != 0) {
			// A match of one round picks its rule at random from 1 to 3.
			if (roundCount == 1)
				gameMode = (byte) (Math.abs(getRandom().nextInt()) % 3 + 1);
			else
				gameMode = roundModes[roundIndex];
		 	startTime = -1L;
			allowActions = false;
			turnStartPending = false;
			player1ReadyPending = false;
			player2ReadyPending = false;
			player2GoalPending = false;
	    	// The record is cached before the overrides below, so flushCache can restore it on the
	    	// next normal level.
	    	loadCache(i1);
			
	    	if(gameMode == 1) {
	    		grid.setGoalKind(0, Math.abs(getRandom().nextInt()) % (pieceFrames.length - 1));
	    		if(getCurrentLevel() <= 0)
	    			while(grid.getGoalKind(0) == 2)
	    				grid.setGoalKind(0, Math.abs(getRandom().nextInt()) % (pieceFrames.length - 1));
	    		grid.setGoalKind(2, grid.getGoalKind(0));	
	    	} else if(gameMode == 2)
				grid.setGoalKind(0, pieceFrames.length - 1);
	    	
			switch(gameMode) {
			case 1: // '\001'
			case 2: // '\002'
				if(gameMode == 1) {
					// Mode 1 sets a goal of 99 pieces and mode 2 a goal of 3, both as duel kind 2;
					// mode 3 uses duel kind 7 with a limit of 5.
					levelData[i1 * 8 + 3] = 0;
					levelData[i1 * 8 + 5] = 99;
				} else {
					levelData[i1 * 8 + 3] = 0;
					levelData[i1 * 8 + 5] = 3;
				}
				levelData[i1 * 8 + 1] = 2;
				levelData[i1 * 8 + 6] = 0;
				secondGoalTargets[i1] = 0;
				break;

			case 3: // '\003'
				levelData[i1 * 8 + 3] = 0;
				levelData[i1 * 8 + 1] = 7;
				levelData[i1 * 8 + 2] = 5;
				levelData[i1 * 8 + 5] = 0;
				levelData[i1 * 8 + 6] = 0;
				secondGoalTargets[i1] = 0;
				break;
			} 
		} else
			flushCache();
		for (int cell = 0; cell < (grid.getWidth() * grid.getHeight()); cell++) {
			grid.clearOffset(cell);
		} 
		grid.resetAll();
		drawPending = true;
		initialized = true;
	    setLastMove(0);
	    setUndoCount(0);
	    selectAction(-1);
		rewardPoints = 0;
		playerFourLines = 0;
		playerFiveLines = 0;
		chainLength = 0;
		introShown = false;
		eventOpen = false;
		if (mainMode == 2) {
			setCoins(getSavedCoins());
		} else {
			setCoins(0);
		}
		levelAssisted = false;
		resetLevelStats();
		dirtyFlag = true;
		cacheDirty = true;
		timeWarningPlayed = false;
		powerUpActive = false;
		freeSwap = false;
		firstGoalCount = 0;
		rivalFirstGoalCount = 0;
		secondGoalCount = 0;
		rivalSecondGoalCount = 0;
		duelTurns = 0;
		int i3 = 0;
		// Panel rows 0 up to the tier are shown: level 15, tier 1, shows rows 0 and 1.
		while (i3 <4) {
			if (i3 <= tierFor(i1))
				actionStates[i3] = 0 + i3;
			else
				actionStates[i3] = -1;
			i3++;
		} 
		fillWeights();
		// The first normal level fills without kind 2, matching its goal rule.
		if(getCurrentLevel() <= 0 && gameMode == 0) 
			pieceWeights[2] = 0;
		// The last palette entry comes from byte 3 of the level entry, so it must be set before
		// loadLayout reads the palette.
		pieceWeights[pieceFrames.length-1] = levelData[i1 * 8 + 3];
        grid.loadLayout(boardLayouts, levelData[i1 * 8 + 0], pieceWeights, pieceFrames.length);
		// Tutorial levels 0 and 1 set the paused flag and store the level in undoCount.
		if (i1 == 0 || i1 == 1) {
			setPaused2(true);
			undoCount = i1;
		}
		territoryShareSum = 0;
		rivalTerritoryShareSum = 0;
		defaultSpeed = 3;
		busy = true;
		fullRepaint = true;
		int i7 = getDuelKind(i1);
		duelLevel = i7 != 0;
		playerManual = true;
		rivalManual = gameMode > 0;
		turn = 0;
		if (duelLevel) {
			// Record byte 6 lets the second side start.
			if(levelData[getCurrentLevel() * 8 + 6] > 0) {
				turn = 1;
				setLastMove(getLastMove() + 1);
			} else {
				turn = 0;
			}
			// Each portrait is placed off its spot, then slides in over 500.
			setAnimTarget(0, -12, 6, true, 0, 0, false);
			setAnimTarget(0, 0, 6, false, 0, 500, false);
			setAnimTarget(1, 200, 6, true, 0, 0, false);
			setAnimTarget(1, 188, 6, false, 0, 500, false);
			FrameTimer.reset(7);
			FrameTimer.reset(8);
			grid.selectDuelRow(i7 - 1);
		}
		// board option bits: a fixed map replaces the low bits with its own from the map table
		boardFlags &= ~0x2000;
		boardFlags |= 8;
		if (duelLevel) {
			boardFlags &= ~0x4007;
			boardFlags |= mapData[i7 - 1][4];
		}
		// Tutorial levels, and level 11 in normal mode, keep their layout unfilled.
		if(!isTutorialLevel(getCurrentLevel()) && (gameMode != 0 || getCurrentLevel() != 11))
			grid.fillPlayable();
		if(gameMode == 2) {
			levelData[i1 * 8 + 3] = 40;
			pieceWeights[pieceFrames.length - 1] = levelData[i1 * 8 + 3];
            grid.buildWeights(pieceWeights, pieceFrames.length);
			grid.writeBits(35, pieceFrames.length - 1, 0, 7);
		}
		// Candidate swaps and the first hint are ready before play starts.
		grid.markRoots();
		grid.collectSwaps(swapCandidates);
		findHint();
		moveMade = false;
		grid.swapped = false;
		// The cursor starts at a present cell found from the centre cell.
		int i4 = grid.cellIndex(grid.getWidth() >> 1, grid.getHeight() >> 1);
		int i8 = grid.findPresentCell(i4, 0, true);
		cursorCol = i8 % grid.getWidth();
		cursorY = i8 / grid.getWidth();
		FrameTimer.reset(0);
		FrameTimer.reset(1);
		FrameTimer.reset(2);
		FrameTimer.reset(6);
		FrameTimer.reset(3);
		setLevelScore(0);
		setPendingPoints(0);
		holdingPiece = false;
		grid.clearPicked();
		hidePopup();
		grid.applyBits24();
       cellOverlays = new AnimationTrack[grid.getWidth() * grid.getHeight()];
        boardCursor = new AnimationTrack(commonGraphics, 1, true);
        boardCursor.setPlayMode(1);
        targetCursor = new AnimationTrack(commonGraphics, 4, true);
        targetCursor.setPlayMode(1);
        grid.resetSlideSpeeds();
        layoutPowerUpPanel();
		if(isDuel()) {
            // HUD and gauge rectangles are moved to the screen centre x 88 and the band above the
            // board; duel levels add half a cell.
            hudBounds = interfaceGraphics.getFrameBounds(0);
            hudBounds[0] = 88 + hudBounds[0];
            hudBounds[1] = ((boardY - boardMargin) >> 1) + hudBounds[1] + (tileSize >> 1);
            gaugeBounds = interfaceGraphics.getFrameBounds(3);
            gaugeBounds[0] = 88 + gaugeBounds[0];
            gaugeBounds[1] = ((boardY - boardMargin) >> 1) + gaugeBounds[1] + (tileSize >> 1);
		} else {
            hudBounds = interfaceGraphics.getFrameBounds(1);
            hudBounds[0] = 88 + hudBounds[0];
            hudBounds[1] = ((boardY - boardMargin) >> 1) + hudBounds[1];
            gaugeBounds = interfaceGraphics.getFrameBounds(2);
            gaugeBounds[0] = 88 + gaugeBounds[0];
            gaugeBounds[1] = ((boardY - boardMargin) >> 1) + gaugeBounds[1];
		}

		if(gameMode != 0 && getCurrentLevel() == 11)
			grid.writeBits(44, 0, 5, 96);
		// Outside mode 2 the coins are fixed: 5 above level 23, 3 otherwise.
		if (getMode() != 2)
			if (i1 > 23)
				setCoins(5);
			else
				setCoins(3);
    }

	public void resetLevelStats() {
		levelPiecesCleared = 0;
		levelCoinsSpent = 0;
		comboLength = 0;
		levelFourLines = 0;
		levelFiveLines = 0;
	}

	public void accumulateStats() {
		piecesCleared += levelPiecesCleared;
		coinsSpent += levelCoinsSpent;
		fourLines += levelFourLines;
		fiveLines += levelFiveLines;
		if (comboLength > bestValue)
			bestValue = comboLength;
	}

    
    /**
     * true ANDs the mask into the slot (used with -17 to clear 0x10), false ORs it in; index -1 is
     * skipped.
     */
    private void setFlag(int i, int j, boolean flag) {
        if(i != -1)
            if(flag)
                borderSlots[i] &= j;
            else
                borderSlots[i] |= j;
    }

    private void setFlagAt(int i, int j, int k, boolean flag) {
        setFlag(slotIndexAt(i, j), k, flag);
    }

    private int slotIndexAt(int i, int j) {
        int k = 0;
        int l = boardX - 2 * tileSize;
        int i1 = boardY - 3 * tileSize;
        // Converts a pixel position to an index in a 12-column grid whose origin sits two cells
        // left of and three cells above the board; e.g. with tileSize 16 and boardX 40, x 8 is
        // column 0. Positions outside the table give -1.
        k = (i - l) / tileSize + ((j - i1) / tileSize) * 12;
        if(k < 0 || k >= borderSlots.length)
            return -1;
        return k;
    }

    /**
     * Slot contents at a pixel position, or -1 off the table.
     */
    private int flagAt(int i, int j) {
        int k = -1;
        int l = slotIndexAt(i, j);
        if(l != -1)
            k = borderSlots[l];
        return k;
    }
   
    /**
     * Sets the clip to the overlap of the first rectangle (x1, x2, x3, x4) and the second (x5, x6,
     * x7, x8), or to nothing when they miss. The test compares doubled centre distance with summed
     * size: 0..10 and 5..15 give |2 * (0 - 5) + 10 - 10| = 10 < 20.
     */
    public static void setClipRect(Graphics graphics1, int x1, int x2, int x3, int x4, int x5, int x6, int x7, int x8) {
    	if(Math.abs((x1 - x5 << 1) + x3 - x7) < x3 + x7
    			&& Math.abs((x2 - x6 << 1) + x4 - x8) < x4 + x8) {
    			int ai[] = new int[4];
    			ai[0] = ai[1] = ai[2] = ai[3] = 0;
    			if(x1 < x5) {
    			ai[0] = x5;
    				if(x1 + x3 < x5 + x7)
    					ai[2] = x3 - (x5 - x1);
    				else
    					ai[2] = x7;
    			} else {
    			ai[0] = x1;
    				if(x1 + x3 < x5 + x7)
    					ai[2] = x3;
    				else
    					ai[2] = x7 - (x1 - x5);
    			}
    			if(x2 < x6) {
    			ai[1] = x6;
    				if(x2 + x4 < x6 + x8)
    					ai[3] = x4 - (x6 - x2);
    				else
    					ai[3] = x8;
    			} else {
    			ai[1] = x2;
    				if(x2 + x4 < x6 + x8)
    					ai[3] = x4;
    				else
    					ai[3] = x8 - (x2 - x6);
    			}
    			graphics1.setClip(ai[0], ai[1], ai[2], ai[3]);
    	} else {
    		graphics1.setClip(0, 0, 0, 0);
    	}
    }

    /**
     * Redraws what lies behind a rectangle: the background image where the rectangle reaches its
     * bottom band, and on duel levels each portrait the rectangle touches.
     */
    private final void drawClippedBoard(Graphics g,int board_x, int board_y,int board_w,int board_h)
    {
    		int board_clip_HT[];
    		int ai[] = levelGraphics.getFrameBounds(0);
    	
    		if(overlaps(board_x, board_y, board_w,board_h, 0, boardY + tileSize - ai[3], ai[2], ai[3]))
    			drawBoardBackground(g);
    		if(isDuel())
    		{
    			int i = g.getClipX();
    			int j = g.getClipY();
    			int k = g.getClipWidth();
    			int l = g.getClipHeight();
    			setClipRect(g, i, j, k, l, boardX - levelGraphics.getFrameBounds(7)[2], 0, grid.getWidth() * tileSize + levelGraphics.getFrameBounds(7)[2] * 2, 208);
    			board_clip_HT = bossGraphics.getFrameBounds(0 + getBossIndex());
    			if(overlaps(board_x, board_y, board_w, board_h, getAnimX(1) + board_clip_HT[0], getAnimY(1) + board_clip_HT[1], board_clip_HT[2], board_clip_HT[3]))
    				bossSprite.paint(g, getAnimX(1), getAnimY(1));
    			board_clip_HT = rupertGraphics.getFrameBounds(0);
    			if(overlaps(board_x, board_y, board_w, board_h, getAnimX(0) + board_clip_HT[0], getAnimY(0) + board_clip_HT[1], board_clip_HT[2], board_clip_HT[3]))
    			rupertSprite.paint(g, getAnimX(0), getAnimY(0));
    		}
    }
    

    private final void paintCellSlot(Graphics g, int i, int j, boolean flag, boolean flag1) {
        int k = flagAt(i, j);
        // Paints the slot when forced or when its 0x10 redraw bit is set; the low four bits select
        // the border frame through borderFrames.
        if(k != -1 && (flag || (k & 0x10) != 0)) {
            int l = g.getClipX();
            int i1 = g.getClipY();
            int j1 = g.getClipWidth();
            int k1 = g.getClipHeight();
            int l1 = i;
            int i2 = j;
            int j2 = tileSize;
            int k2 = tileSize;
            int l2 = Math.max(i, l);
            int i3 = Math.max(j, i1);
            int j3 = Math.min(i + tileSize, l + j1) - l2;
            int k3 = Math.min(j + tileSize, i1 + k1) - i3;
            setFlagAt(i, j, -17, true);
            g.setClip(l2, i3, j3, k3);
            levelGraphics.drawFrame(g, borderFrames[k & 0xf], -1, i, j);
           drawClippedBoard(g, l2, i3, j3, k3);
            if(isDuel()) {
                int i4 = slotIndexAt(i, j);
                int j4 = i4 % 12;
                int k4 = i4 / 12;
                // Duel levels add frames 19 and 20 on slot columns 1 and 10 for slot rows 6 to 11.
                if(j4 == 1 && k4 >= 6 && k4 <= 11)
                    levelGraphics.drawFrame(g, 19, -1, i + tileSize, j);
                if(j4 == 10 && k4 >= 6 && k4 <= 11)
                    levelGraphics.drawFrame(g, 20, -1, i, j);
            }
            g.setClip(l, i1, j1, k1);
        } else if(flag1 && borderFrames[0] > 0)
            levelGraphics.drawFrame(g, borderFrames[0], -1, i, j);
    }
    
    /**
     * Paints every slot in a rectangle; flag forces each slot, and flag1 keeps the top edge as
     * given and draws the plain border where a slot is not painted.
     */
    private final void drawRegionCells(Graphics g, int i, int j, int k, int l, boolean flag, boolean flag1) {
        if(k <= 0 || l <= 0)
            return;
        int i1 = g.getClipX();
        int j1 = g.getClipY();
        int k1 = g.getClipWidth();
        int l1 = g.getClipHeight();
        g.setClip(i, j, k, l);
        int i2 = i + k;
        int j2 = j + l;
        int k2 = boardX - 2 * tileSize;
        // Snaps the start back onto the slot grid so every painted cell lines up with the slots
        // used by slotIndexAt.
        k2 = i - (i - k2) % tileSize;
        int l2 = boardY - 3 * tileSize;
        if(!flag1)
            j -= (j - l2) % tileSize;
        for(; j < j2; j += tileSize) {
            for(int i3 = k2; i3 < i2; i3 += tileSize)
                paintCellSlot(g, i3, j, flag, flag1);

        }

        g.setClip(i1, j1, k1, l1);
    }
    
    
    /**
     * Background image frame 0, centred horizontally at the top.
     */
    private final void drawBoardBackground(Graphics graphics1) {
        int ai[] = levelGraphics.getFrameBounds(0);
        levelGraphics.drawFrame(graphics1, 0, -1, (176 - ai[2]) / 2, 0);
    }

	/**
	 * Runs only on fullRepaint: fills the chapter colour and the HUD band, then paints the slots
	 * above, beside and below the board.
	 */
	public final void drawBackground(Graphics graphics) {
		int j2 = boardY;
		int k2 = 3*tileSize;
		int l2 = (grid.getHeight() - 3) * tileSize;
        int i3_my = grid.getWidth() * tileSize;
        if(flagByte != 0)
            ;
        if(fullRepaint) {
            int ai[] = null;
            if(fullRepaint) {
            	graphics.setColor(Colors.backgroundColors[getChapter(getCurrentLevel())]);
            	graphics.fillRect(0, 0, 176, 208);
			}
            cacheDirty = false;
            clipAndPaint(graphics, getMapClip());
            ai = levelGraphics.getFrameBounds(0);
            // The strip above the board starts below the background image when the board is lower
            // than it, otherwise it takes the boardMargin band above the board.
            if(boardY > ai[3]) {
                drawRegionCells(graphics, 0, ai[3], 176, boardY - ai[3], duelLevel || fullRepaint, false);
            } else{
            	drawRegionCells(graphics, 0, boardY - boardMargin, 176, boardMargin, duelLevel || fullRepaint, false);
            }
            drawRegionCells(graphics, 0, j2, boardX, k2, duelLevel || fullRepaint, false);
            drawRegionCells(graphics, boardX + i3_my, j2, 176 - (boardX + i3_my), k2, duelLevel || fullRepaint, false);
            drawRegionCells(graphics, 0, j2 + k2, boardX, l2, fullRepaint, false);
            drawRegionCells(graphics, boardX + i3_my, j2 + k2, 176 - (boardX + i3_my), l2, fullRepaint, false);
            drawRegionCells(graphics, 0, j2 + k2 + l2, 176, 208 - (j2 + k2 + l2 + getPanelHeight()), fullRepaint, false);
            
            // When the background image is narrower than 174, the bands beside it are filled with
            // slots.
            if(ai[2] < 174) {
                drawRegionCells(graphics, 0, 0, 176 - ai[2] >> 1, ai[3], fullRepaint, true);
                drawRegionCells(graphics, 176 - (176 - ai[2] >> 1), 0, 176 - ai[2] >> 1, ai[3], fullRepaint, true);
            }
        }
    }
    
	public void drawOverlay(Graphics graphics) {
	}

	/**
	 * Shows the pointer of tutorial step id: sequence seq of bank in play mode mode at (x, y), with
	 * an optional label; it replaces any pointer shown before.
	 */
	public final void showPopup(ImageBank bank, int seq, int mode, int x, int y, int id, char[] label) {
		popupSprite = new AnimationTrack(bank, seq, true);
		popupSprite.setSequence(seq, mode, 0, true);
		popupX = x;
		popupY = y;
		popupId = id;
		popupText = label;
	}

	/**
	 * Shows the pointer of tutorial step id without a label.
	 */
	public final void showUnlabeledPopup(ImageBank bank, int seq, int mode, int x, int y, int id) {
		showPopup(bank, seq, mode, x, y, id, null);
	}

	/**
	 * Ends tutorial step id: its pointer is removed if it is the one shown.
	 */
	public final void hidePopupOf(int id) {
		if (popupId == id)
			hidePopup();
	}

	/**
	 * Removes the tutorial pointer, whatever its step.
	 */
	public final void hidePopup() {
		popupSprite = null;
		popupText = null;
		popupId = -1;
	}

	/**
	 * Moves the pointer of tutorial step id to (x, y); other steps are left alone.
	 */
	public final void movePopup(int id, int x, int y) {
		if (popupId == id) {
			popupX = x;
			popupY = y;
		}
	}

	/**
	 * Advances the tutorial pointer's animation by dt milliseconds.
	 */
	public final void advancePopup(int dt) {
		if (popupSprite != null)
			popupSprite.advance(dt);
	}

	/**
	 * Draws the tutorial pointer and its label in a bar, above the pointer in the lower half of the
	 * screen and below it otherwise.
	 */
	public final void paintPopup(Graphics g) {
		if (popupSprite == null)
			return;
		popupSprite.paint(g, popupX, popupY);
		if (popupText != null) {
			char[][] lines = TextBank.wrapText(getLabelFont(), popupText, 156);
			int h = lines.length * getLabelFont().getHeight();
			int[] b = popupSprite.getSpriteBank().getFrameBounds(popupSprite.getFrame());
			paintMenuBar(g, 0, popupY > 104 ? popupY + b[1] - h - 4 : popupY + b[1] + b[3] + 4, 176, h, lines);
		}
	}

	/**
	 * Board.tryFill calls this when a coin (kind 5) leaves the board at (x, y); it plays the
	 * fallingcoin sound, slot 15.
	 */
	public final void onCoinDropped(int type, int x, int y, AnimationTrack track, byte kind) {
		play(15, 0);
	}

	public abstract void submitHighScore(char[] chars, int i);

	public abstract int drawTextLines(Graphics graphics, char[][] text, int i, int j,
			GraphicalFont font, int k, int l, int x1, int x2);

	public abstract void drawSoftKeyBar(Graphics graphics, char[] stateStartMessage, char[] time);

	public abstract GraphicalFont getLabelFont();

	public abstract GraphicalFont getDigitFont();

	public abstract GraphicalFont getBottomFont();

	public abstract char[] getPlayerName();

	/** The game-wide random source (GameScreen implements it). */
	public abstract java.util.Random getRandom();

	

	public int getLevelNumber() {
		return storyLevel;
	}

	public void setLevelNumber(int i) {
		storyLevel = i;
	}

	public int getHighestLevel() {
		return highestLevel;
	}

	public void setHighestLevel(int elapsedTime2) {
		highestLevel = elapsedTime2;
	}

	/**
	 * Mode 2 keeps its level in storyLevel, the same field getLevelNumber uses; other modes use
	 * selectedLevel.
	 */
	public int getCurrentLevel() {
		if (getMode() == 2)
			return storyLevel;
		else
			return selectedLevel;
	}

	public void setCurrentLevel(int i) {
		if (getMode() == 2)
			storyLevel = i;
		else
			selectedLevel = i;
	}

	public final boolean isDuel() {
		return duelLevel;
	}
	
    public int getSavedCoins() {
		return savedCoins;
	}

	public int getCoins() {
		return playerCoins;
	}
	
	public void setSavedCoins(int i) {
		if (i > 99)
			i = 99;
		savedCoins = i;
	}

	public static void setOpponentCoins(int i) {
		if (i > 99)
			i = 99;
		opponentCoins = i;
	}

	public static int getOpponentCoins() {
		return opponentCoins;
	}
	/**
	 * Capped at 99. A drop in the value adds the difference to levelCoinsSpent (coins spent) and sets
	 * levelAssisted; e.g. 5 to 3 adds 2.
	 */
	public void setCoins(int i) {
		if (i > 99)
			i = 99;
		if (playerCoins > i) {
			levelCoinsSpent += (playerCoins - i);
			levelAssisted = true;
		}
		if (!duelLevel)
			dirtyFlag = true;
		playerCoins = i;
	}

	public final int getCellSize() {
		return tileSize;
	}

	public int getTotalScore() {
		return totalScore;
	}

	public void setTotalScore(int i) {
		totalScore = i;
	}

	public int getPendingPoints() {
		return pendingPoints;
	}

	public void setPendingPoints(int i) {
		pendingPoints = i;
	}

	public int getLevelScore() {
		return levelScore;
	}

	/**
	 * On ordinary levels a change sets dirtyFlag so drawHud redraws the score.
	 */
	public void setLevelScore(int i) {
		if (!duelLevel)
			dirtyFlag = true;
		levelScore = i;
	}

	/**
	 * Height of arrow frame 2 when the arrows are loaded, else the label font's height.
	 */
	public int getPanelHeight() {
		if (arrowSprites != null)
			return arrowSprites.getFrameBounds(2)[3];
		else
			return getLabelFont().getHeight();
	}

	/**
	 * Puts a one-cell animation on cell i; flag passes 3 and 2 to setSequence instead of 0 and 0.
	 */
	public final void addSprite(int i, int j, boolean flag) {
		cellOverlays[i] = new AnimationTrack(commonGraphics, j, true);
		int i1 = 0;
		int j1 = 0;
		if (flag) {
			i1 = 3;
			j1 = 2;
		}
		cellOverlays[i].setSequence(j, i1, j1, true);
	}

	/**
	 * Per tick for every cell: tutorial target cells (bit 24) get a looping marker during steps 1,
	 * 2, 5 and 8, other overlays advance and are dropped when finished, and bit 27 removes the
	 * overlay at once. Each animated cell is marked for redraw.
	 */
	private final void updateSprites(int k1) {
		int l1 = grid.getWidth() * grid.getHeight();
		for (int i2 = 0; i2 < l1; i2++)

		{
			if (isTutorialActive()
					&& (grid.readBitsOf(i2, 24, 1 << 24) == 1)) {
				if (getTutorialStep() == 1 || getTutorialStep() == 2
						|| getTutorialStep() == 5 || getTutorialStep() == 8)

				{
					if (cellOverlays[i2] == null) {
						cellOverlays[i2] = new AnimationTrack(commonGraphics, 0, true);

						cellOverlays[i2].setSequence(0, 1, 0, true);
					} else {
						cellOverlays[i2].advance(k1);
					}
					grid.writeBits(i2, 1, 11, 1 << 11);
				}
			} else {
				if (cellOverlays[i2] != null) {
					cellOverlays[i2].advance(k1);
					if (cellOverlays[i2].isFinished())
						cellOverlays[i2] = null;
					grid.writeBits(i2, 1, 11, 1 << 11);
				}
			}
			if (grid.readBitsOf(i2, 27, 1 << 27) == 1) {
				grid.writeBits(i2, 0, 27, 1 << 27);
				cellOverlays[i2] = null;
			}
		}
	}

	public int getMode() {
		return mainMode;
	}

	public void setMode(int i) {
		mainMode = i;
	}

	/**
	 * Only rows 0 and 1 of tutorialSwaps are checked; each holds two column and row pairs.
	 */
	public boolean isTargetCell(int i, int j, int k) {
		if (i >= 2)
			return false;
		if (j == tutorialSwaps[i][0] && k == tutorialSwaps[i][1])
			return true;
		return j == tutorialSwaps[i][2] && k == tutorialSwaps[i][3];
	}

	public void setPaused2(boolean flag) {
		if (!isTutorialActive())
			pausedFlag = false;
		pausedFlag = flag;
	}

	/**
	 * Only mode 2 has a tutorial.
	 */
	public boolean isTutorialActive() {
		if (getMode() != 2)
			return false;
		return tutorialOn;
	}

	public void setTutorialOn(boolean flag) {
		tutorialOn = flag;
	}

	/**
	 * Opens state 6 with text i and remembers the current state for closeMessage.
	 */
	public void triggerEvent(int i, boolean flag) {
		eventTextId = i;
		nextState = getState();
		setBoardState(6);
		eventOpen = true;
		demoMode = flag;
		setRightKeyLabel(null);
	}

   public void showEvent(int eventId) {
      this.triggerEvent(eventId, false);
   }

   /**
    * Levels 0 and 1, while the tutorial is on.
    */
   public boolean isTutorialLevel(int level) {
      if (!this.isTutorialActive()) {
         return false;
      } else {
         return level < 2;
      }
   }

   private void fillWeights() {
      for(int index = 0; index < this.pieceFrames.length; ++index) {
         this.pieceWeights[index] = 100;
      }

   }

   /**
    * Stores a target for slot 0 or 1. Slot 0 is shifted by (boardX - 12, boardY - 58); other
    * slots get the same Y shift but a negated X shift, and center drops both shifts.
    */
   public void setAnimTarget(int slot, int toX, int toY, boolean instant, int startTime, int duration, boolean center) {
      int offsetY = this.boardY - 58;
      int offsetX = this.boardX - 12;
      if(slot != 0) {
         offsetX = -offsetX;
      }

      if(center) {
         offsetX = offsetY = 0;
      }

      // instant places the slot and leaves it idle; otherwise the current position becomes the
      // start of the slide.
      if(instant) {
         this.animSlots[slot * 8 + 0] = toX + offsetX;
         this.animSlots[slot * 8 + 1] = toY + offsetY;
         this.animSlots[slot * 8 + 6] = 0;
         this.animSlots[slot * 8 + 7] = -1;
      } else {
         this.animSlots[slot * 8 + 2] = this.animSlots[slot * 8 + 0];
         this.animSlots[slot * 8 + 3] = this.animSlots[slot * 8 + 1];
         this.animSlots[slot * 8 + 4] = toX + offsetX;
         this.animSlots[slot * 8 + 5] = toY + offsetY;
         this.animSlots[slot * 8 + 6] = startTime;
         this.animSlots[slot * 8 + 7] = duration;
      }

   }

   public final int getBorderLeft() {
      return boardX - levelGraphics.getFrameBounds(19)[2];
   }

   public int getAnimX(int slot) {
      return this.animSlots[slot * 8 + 0];
   }

   public int getAnimY(int slot) {
      return this.animSlots[slot * 8 + 1];
   }

   /**
    * Idle means a duration of -1 in both slots.
    */
   public boolean allAnimsIdle() {
      for(int slot = 0; slot < 2; ++slot) {
         if(this.animSlots[slot * 8 + 7] != -1) {
            return false;
         }
      }

      return true;
   }

   /**
    * Moves each busy slot linearly from its start to its target over duration ticks, counting from
    * startTime. It sets fullRepaint whenever a slot moved or finished.
    */
   public void advanceAnim(int time) {
      for(int slot = 0; slot < 2; ++slot) {
         if(this.animSlots[slot * 8 + 7] != -1) {
            if(time >= this.animSlots[slot * 8 + 6] + this.animSlots[slot * 8 + 7]) {
               this.animSlots[slot * 8 + 0] = this.animSlots[slot * 8 + 4];
               this.animSlots[slot * 8 + 1] = this.animSlots[slot * 8 + 5];
               this.animSlots[slot * 8 + 7] = -1;
               this.fullRepaint = true;
            } else if(time - this.animSlots[slot * 8 + 6] > 0) {
               // A slide from 0 to 100 over 500 with start 0 is at 50 at time 250.
               int elapsed = time - this.animSlots[slot * 8 + 6];
               int delta = elapsed * (this.animSlots[slot * 8 + 4] - this.animSlots[slot * 8 + 2]) / this.animSlots[slot * 8 + 7];
               this.animSlots[slot * 8 + 0] = this.animSlots[slot * 8 + 2] + delta;
               delta = elapsed * (this.animSlots[slot * 8 + 5] - this.animSlots[slot * 8 + 3]) / this.animSlots[slot * 8 + 7];
               this.animSlots[slot * 8 + 1] = this.animSlots[slot * 8 + 3] + delta;
               this.fullRepaint = true;
            }
         }
      }

   }

   public int getTutorialStep() {
      return this.tutorialStep;
   }

   /**
    * -1 always clears the selection. Any other index is accepted only if its tutorialPending flag is
    * set. On a change, the previously selected entry's flag is cleared.
    */
   public boolean setTutorialStep(int selection) {
      if (selection != -1 && !this.tutorialPending[selection]) {
         return false;
      } else {
         if (selection != this.tutorialStep && this.tutorialStep >= 0) {
            this.tutorialPending[this.tutorialStep] = false;
         }

         this.tutorialStep = selection;
         this.grid.applyBits24();
         return true;
      }
   }

   public int getAction() {
      return this.autoAction;
   }

   /**
    * Chooses where the computer's power-up goes and stores the type in autoAction. Type 1 is used
    * only on level 11, at column 4, row 5; elsewhere it becomes type 0. The 16391 mask equals
    * 0x4007. When type 0 or 2 finds no target, autoAction keeps its old value.
    */
   public void selectAction(int actionType) {
      try {
         if(actionType == 1) {
            if(this.getCurrentLevel() != 11) {
               actionType = 0;
            } else {
               autoTargetCol = 4;
               autoTargetRow = 5;
            }
         }

         int[] pair = new int[] {0, 0};
         int i;
         if(actionType == 2) {
            if((this.boardFlags & 16391) == 1) {
               if(this.hasSecondGoal()) {
                  this.findBestPair(this.grid.values, pair, this.grid.getGoalKind(0), this.getLevelTarget(0) - this.rivalFirstGoalCount, this.grid.getGoalKind(1), this.getLevelTarget(1) - this.rivalSecondGoalCount);
               } else {
                  this.findBestPair(this.grid.values, pair, this.grid.getGoalKind(0), this.getLevelTarget(0) - this.rivalFirstGoalCount, -1, 0);
               }
            } else {
               this.findBestPair(this.grid.values, pair, -1, 0, -1, 0);
            }

            if(pair[0] < 0) {
               return;
            }

            autoTargetCol = (byte)(pair[0] % 8);
            autoTargetRow = (byte)(pair[0] / 8);
            autoSecondCol = (byte)(pair[1] % 8);
            autoSecondRow = (byte)(pair[1] / 8);
         } else if(actionType == 0) {
            if((this.boardFlags & 16391) == 1) {
               if(this.hasSecondGoal()) {
                  i = this.findBestCell(this.grid.values, this.grid.getGoalKind(0), this.getLevelTarget(0) - this.rivalFirstGoalCount, this.grid.getGoalKind(1), this.getLevelTarget(1) - this.rivalSecondGoalCount);
               } else {
                  i = this.findBestCell(this.grid.values, this.grid.getGoalKind(0), this.getLevelTarget(0) - this.rivalFirstGoalCount, -1, 0);
               }
            } else {
               i = this.findBestCell(this.grid.values, -1, 0, -1, 0);
            }

            if(i < 0) {
               return;
            }

            autoTargetCol = (byte)(i % 8);
            autoTargetRow = (byte)(i / 8);
         } else if(actionType == 3) {
            if((this.boardFlags & 16391) == 1) {
               if(this.hasSecondGoal()) {
                  i = this.findFirstCell(this.grid.values, this.grid.getGoalKind(0), this.getLevelTarget(0) - this.rivalFirstGoalCount, this.grid.getGoalKind(1), this.getLevelTarget(1) - this.rivalSecondGoalCount);
               } else {
                  i = this.findFirstCell(this.grid.values, this.grid.getGoalKind(0), this.getLevelTarget(0) - this.rivalFirstGoalCount, -1, 0);
               }
            } else {
               i = this.findFirstCell(this.grid.values, -1, 0, -1, 0);
            }

            if(i < 0) {
               // Type 3 without a target aims at a random column and a row from 3 to 7.
               autoTargetCol = (byte)(Math.abs(this.getRandom().nextInt()) % 8);
               autoTargetRow = (byte)(Math.abs(this.getRandom().nextInt()) % 5 + 3);
            } else {
               autoTargetCol = (byte)(i % 8);
               autoTargetRow = (byte)(i / 8);
            }
         }

         this.autoAction = actionType;
      } catch (RuntimeException e) {
         e.printStackTrace();
         return;
      }
   }

   public final boolean isComputerTurn() {
      // This is the exact negation of isHumanTurn.
      return (this.turn != 0 || !this.playerManual) && (this.turn != 1 || !this.rivalManual);
   }

   public final boolean isOpponentTurn() {
      return this.turn != 0;
   }

   public int getLastMove() {
      return this.turnCount;
   }

   public void setLastMove(int turnCount) {
      this.turnCount = turnCount;
   }

   public int getUndoCount() {
      return this.lastKey;
   }

   public void setUndoCount(int lastKey) {
      this.lastKey = lastKey;
   }

   public boolean[] getTutorialPending() {
      return this.tutorialPending;
   }

   public void setTutorialPending(boolean[] tutorialPending) {
      this.tutorialPending = tutorialPending;
   }

   public void setTutorialPendingAt(int index, boolean value) {
      this.tutorialPending[index] = value;
   }

   public boolean isTipShown() {
      return this.tipShown;
   }

   public void setTipShown(boolean tipShown) {
      this.tipShown = tipShown;
   }

   public void setVibrate(boolean vibrate) {
      this.vibrate = vibrate;
   }

   private void showNotice(char[] text) {
      this.wrapText(text, (char[][])null);
      this.setBoardState(0);
   }

   public byte[] getCellData() {
      return this.pieceFrames;
   }

   /**
    * Duel levels: frames 17 and 18 at the screen's left and right edges, three rows below the
    * board's top.
    */
   private final void drawFrame(Graphics g) {
      g.setClip(0, 0, 176, 208);
      levelGraphics.drawFrame(g, 17, -1, 3, 3 * this.tileSize + this.boardY);
      levelGraphics.drawFrame(g, 18, -1, 173, 3 * this.tileSize + this.boardY);
   }

   /**
    * Message text is wrapped to 156 pixels, 10 in from each side.
    */
   private void wrapText(char[] text, char[][] args) {
      char[] formatted = TextBank.formatArgs(text, args);
      this.messageLines = TextBank.wrapText(getFont(), formatted, 176 - 2 * 10);
   }

   /**
    * Scrolling text uses the full width; 80 pixels give the first visible line count, which
    * paintScreen recalculates outside state 2, and the skip label shows only when the text is
    * longer.
    */
   private void layoutText(char[] text) {
      this.font = getFont();
      this.textLines = TextBank.wrapText(this.font, text, 176 - 0 - 0);
      this.textTopLine = 0;
      this.textVisibleLines = 80 / (2 + this.font.getHeight());
      setLeftKeyLabel(getDoneText());
      if(this.textTopLine + this.textVisibleLines < this.textLines.length) {
         setRightKeyLabel(getSkipText());
      } else {
         setRightKeyLabel((char[])null);
      }

   }

   public ImageBank getTutorialGraphics() {
      return tutorialGraphics;
   }

   public AnimationTrack getJewelSprite() {
      return this.jewelSprite;
   }

   /**
    * Row-major layout. With a grid width of 8 and tileSize 20, cell 11 is at column 3, row 1,
    * which is boardX + 60 and boardY + 20.
    */
   public final int getCellX(int cell) {
      return this.boardX + cell % this.grid.getWidth() * this.tileSize;
   }

   public final int getCellY(int cell) {
      return this.boardY + cell / this.grid.getWidth() * this.tileSize;
   }

   /**
    * Called with the current state when key 19 is down: text and end states leave to screen 2,
    * intro screens 2 and 3 step back when an earlier screen exists, state 11 on the last level
    * moves past it, and every other state pauses.
    */
   public final void handleKey(int key) {
      switch(key) {
      case 1:
      case 12:
      case 13:
      case 15:
         setScreenState(2);
         break;
      case 2:
         if(this.getCurrentLevel() == 0) {
            this.setBoardState(1);
         } else {
            setScreenState(2);
         }
         break;
      case 3:
         if(this.isChapterStart(this.getCurrentLevel())) {
            this.setBoardState(2);
         } else {
            setScreenState(2);
         }
         break;
      case 11:
         if(this.getCurrentLevel() == levelData.length / 8 - 1) {
            this.setCurrentLevel(this.getCurrentLevel() + 1);
         }

         setScreenState(2);
         break;
      default:
         this.openPauseMenu();
      }

   }

   /**
    * A rectangle over the HUD marks both the HUD and the arc for redraw; one over the gauge marks
    * only the arc.
    */
   public final void invalidateHud(int x, int y, int w, int h) {
      if(overlaps(x, y, w, h, this.hudBounds[0], this.hudBounds[1], this.hudBounds[2], this.hudBounds[3])) {
         this.dirtyFlag = this.dirtyArc = true;
      } else if(this.gaugeBounds != null && overlaps(x, y, w, h, this.gaugeBounds[0], this.gaugeBounds[1], this.gaugeBounds[2], this.gaugeBounds[3])) {
         this.dirtyArc = true;
      }

   }

   public boolean[] getAchieved() {
      return this.achieved;
   }

   public void setLossStreak(int lossStreak) {
      this.lossStreak = lossStreak;
   }

   /**
    * Clears every achieved flag along with the achievement counters, the loss streak and
    * everAssisted.
    */
   public void resetAchievements() {
      for(int index = 0; index < this.getAchieved().length; ++index) {
         this.getAchieved()[index] = false;
      }

      this.playerFourLines = this.playerFiveLines = this.chainLength = 0;
      this.setLossStreak(0);
      this.everAssisted = false;
   }

   public void resetTotalStats() {
      this.piecesCleared = 0;
      this.coinsSpent = 0;
      this.bestValue = 0;
      this.fourLines = 0;
      this.fiveLines = 0;
   }

   public void setAllUnlocked(boolean ready) {
      this.allUnlocked = ready;
   }

   public boolean isAllUnlocked() {
      return this.allUnlocked;
   }

   public void setBoardActive(boolean active) {
      this.active = active;
   }

   public boolean isBoardActive() {
      return this.active;
   }

   public void setFullRepaint(boolean fullRepaint) {
      this.fullRepaint = fullRepaint;
   }

   public void setRedrawNeeded(boolean redrawNeeded) {
      this.redrawNeeded = redrawNeeded;
   }

   public abstract void setPlayerName(char[] text);

   public void setVisible(boolean visible) {
      this.timerArmed = visible;
   }

   public void setInitialized(boolean scoreLocked) {
      this.scoreLocked = scoreLocked;
   }

   public boolean isLoaded() {
      return this.gameOver2;
   }

   public void setLoading(boolean loading) {
      this.gameOver2 = loading;
   }

   public final void dropPickedPiece() {
      this.grid.clearPicked();
      this.holdingPiece = false;
   }

   public void setSixMatched(boolean paused) {
      this.sixMatched = paused;
   }

   public void setSevenMatched(boolean hidden) {
      this.sevenMatched = hidden;
   }

   public int getStartIndex() {
      return this.panelStep;
   }

   public Board getGrid() {
      return this.grid;
   }

   public final boolean isHumanTurn() {
      return this.turn == 0 && this.playerManual || this.turn == 1 && this.rivalManual;
   }

   /**
    * Low three bits, the piece kind; 7 is an empty cell.
    */
   public int getCellType(int value) {
      return (value & 7) >> 0;
   }

   /**
    * Picks the cell a single-cell power-up should hit. A row pass right to left and a column pass
    * bottom to top find two equal pieces or a gap between them and vote for cells that would
    * complete a line; the most-voted cell wins, ties going to the one added last. Without votes it
    * returns the first pair found, then any cell of an allowed kind, then -1; kinds are allowed
    * when no filter is given or when they match kind1 or kind2 with a count above 0.
    */
   public int findBestCell(int[] cells, int kind1, int count1, int kind2, int count2) {
      int bestKind = -1;
      boolean inRun = false;
      int firstCell = -1;
      int candCount = 0;
      // Votes and cells share one index, with room for a third of the board.
      int[] candCells = new int[cells.length / 3];
      int[] candScores = new int[cells.length / 3];

      int idx;
      int kind;
      for(idx = cells.length - 1; idx >= 0; --idx) {
         kind = this.getCellType(cells[idx]);
         if(kind == 7) {
            inRun = false;
         } else if(idx % this.columns == this.columns - 1) {
            if((kind1 != -1 || kind2 != -1) && (kind != kind1 || count1 <= 0) && (kind != kind2 || count2 <= 0)) {
               inRun = false;
            } else {
               inRun = true;
               bestKind = kind;
            }
         } else if(inRun) {
            if(kind != bestKind) {
               if(idx % this.columns > 0 && idx >= this.columns && this.getCellType(cells[idx - 1]) == bestKind && this.getCellType(cells[idx - this.columns]) == bestKind) {
                  candCount = this.addCandidate(idx, candCount, candCells, candScores);
               }
            } else {
               if(firstCell == -1) {
                  firstCell = idx;
               }

               if(idx % this.columns > 0 && idx >= this.columns && this.getCellType(cells[idx - 1]) != 7 && this.getCellType(cells[idx - 1 - this.columns]) == bestKind) {
                  candCount = this.addCandidate(idx - 1, candCount, candCells, candScores);
               }

               if(idx % this.columns < this.columns - 2 && idx >= this.columns && this.getCellType(cells[idx + 2]) != 7 && this.getCellType(cells[idx + 2 - this.columns]) == bestKind) {
                  candCount = this.addCandidate(idx + 2, candCount, candCells, candScores);
               }
            }

            inRun = false;
         } else if((kind1 != -1 || kind2 != -1) && (kind != kind1 || count1 <= 0) && (kind != kind2 || count2 <= 0)) {
            inRun = false;
         } else {
            inRun = true;
            bestKind = kind;
         }
      }

      // The column pass uses rows as the row count, scanning each column bottom to top.
      for(idx = this.columns - 1; idx >= 0; --idx) {
         for(int kind2Row = this.rows - 1; kind2Row >= 0; --kind2Row) {
            kind = this.getCellType(cells[kind2Row * this.columns + idx]);
            if(kind == 7) {
               inRun = false;
            } else if(kind2Row == this.rows - 1) {
               if((kind1 != -1 || kind2 != -1) && (kind != kind1 || count1 <= 0) && (kind != kind2 || count2 <= 0)) {
                  inRun = false;
               } else {
                  inRun = true;
                  bestKind = kind;
               }
            } else if(inRun) {
               if(kind == bestKind) {
                  if(firstCell == -1) {
                     firstCell = kind2Row * this.columns + idx;
                  }

                  if(kind2Row > 1 && this.getCellType(cells[(kind2Row - 1) * this.columns + idx]) != 7 && this.getCellType(cells[(kind2Row - 2) * this.columns + idx]) == bestKind) {
                     candCount = this.addCandidate((kind2Row - 1) * this.columns + idx, candCount, candCells, candScores);
                  }

                  if(kind2Row < this.rows - 3 && this.getCellType(cells[(kind2Row + 2) * this.columns + idx]) != 7 && this.getCellType(cells[(kind2Row + 3) * this.columns + idx]) == bestKind) {
                     candCount = this.addCandidate((kind2Row + 2) * this.columns + idx, candCount, candCells, candScores);
                  }
               }

               inRun = false;
            } else if((kind1 != -1 || kind2 != -1) && (kind != kind1 || count1 <= 0) && (kind != kind2 || count2 <= 0)) {
               inRun = false;
            } else {
               inRun = true;
               bestKind = kind;
            }
         }
      }

      if(candCount == 0) {
         if(firstCell > -1) {
            return firstCell;
         } else {
            if(kind1 > -1 || kind2 > -1) {
               for(idx = cells.length - 1; idx >= 0; --idx) {
                  kind = this.getCellType(cells[idx]);
                  if(kind == kind1 && count1 > 0 || kind == kind2 && count2 > 0) {
                     return idx;
                  }
               }
            }

            return -1;
         }
      } else {
         idx = -1;

         for(kind = candCount - 1; kind >= 0; --kind) {
            if(idx == -1 || candScores[kind] > candScores[idx]) {
               idx = kind;
            }
         }

         return candCells[idx];
      }
   }

   /**
    * Adds a vote for cell, appending it with one vote if new; returns the new count.
    */
   public int addCandidate(int cell, int count, int[] cells, int[] counts) {
      int found;
      for(found = count - 1; found >= 0; --found) {
         if(cells[found] == cell) {
            ++counts[found];
            break;
         }
      }

      if(found == -1) {
         cells[count] = cell;
         counts[count] = 1;
         ++count;
      }

      return count;
   }

   /**
    * Picks two cells for the swap power-up. Each pairs entry holds a cell, its kind, the kind that
    * would complete a line there and a vote count. The best pair is two cells not next to each
    * other where one holds what the other needs, scored as twice the votes plus one; failing that,
    * any cell of the needed kind away from the top-voted entry. With both kinds filtered and
    * nothing found it retries without filters, and pair[0] stays -1 when nothing is found.
    */
   public void findBestPair(int[] cells, int[] pair, int kind1, int count1, int kind2, int count2) {
      int runKind = -1;
      int inRun = 0;
      int bestPair = 0;
      int pairCount = 0;
      // Each pass adds at most two entries per cell, so cells.length * 4 entries hold them all.
      int[][] pairs = new int[cells.length * 4][4];
      pair[0] = -1;
      pair[1] = -1;

      for(int idx = cells.length - 1; idx >= 0; --idx) {
         int kind = this.getCellType(cells[idx]);
         if(kind == 7) {
            inRun = 0;
         } else if(idx % this.columns == this.columns - 1) {
            if(kind1 == -1 && kind2 == -1 || kind == kind1 && count1 > 0 || kind == kind2 && count2 > 0) {
               inRun = 1;
               runKind = kind;
            } else {
               inRun = 0;
            }
         } else if(inRun == 1) {
            if(kind != runKind) {
               if(idx % this.columns > 0 && this.getCellType(cells[idx - 1]) == runKind) {
                  pairCount = this.addPairCandidate(idx, kind, runKind, pairCount, pairs);
               }
            } else {
               if(idx % this.columns < this.columns - 2) {
                  int next = this.getCellType(cells[idx + 2]);
                  if(next != 7) {
                     pairCount = this.addPairCandidate(idx + 2, next, kind, pairCount, pairs);
                  }
               }

               if(idx % this.columns > 0) {
                  int previous = this.getCellType(cells[idx - 1]);
                  if(previous != 7) {
                     pairCount = this.addPairCandidate(idx - 1, previous, kind, pairCount, pairs);
                  }
               }
            }

            inRun = 0;
         } else if(kind1 == -1 && kind2 == -1 || kind == kind1 && count1 > 0 || kind == kind2 && count2 > 0) {
            inRun = 1;
            runKind = kind;
         }
      }

      for(int col = this.columns - 1; col >= 0; --col) {
         for(int row = this.rows - 1; row >= 0; --row) {
            int kind = this.getCellType(cells[row * this.columns + col]);
            if(kind == 7) {
               inRun = 0;
            } else if(row == this.rows - 1) {
               if(kind1 == -1 && kind2 == -1 || kind == kind1 && count1 > 0 || kind == kind2 && count2 > 0) {
                  inRun = 1;
                  runKind = kind;
               } else {
                  inRun = 0;
               }
            } else if(inRun == 1) {
               if(kind != runKind) {
                  if(row > 0 && this.getCellType(cells[(row - 1) * this.columns + col]) == runKind) {
                     pairCount = this.addPairCandidate(row * this.columns + col, kind, runKind, pairCount, pairs);
                  }
               } else {
                  if(row > 0) {
                     int above = this.getCellType(cells[(row - 1) * this.columns + col]);
                     if(above != 7) {
                        pairCount = this.addPairCandidate((row - 1) * this.columns + col, above, kind, pairCount, pairs);
                     }
                  }

                  if(row < this.rows - 2) {
                     int below = this.getCellType(cells[(row + 2) * this.columns + col]);
                     if(below != 7) {
                        pairCount = this.addPairCandidate((row + 2) * this.columns + col, below, kind, pairCount, pairs);
                     }
                  }
               }

               inRun = 0;
            } else if(kind1 == -1 && kind2 == -1 || kind == kind1 && count1 > 0 || kind == kind2 && count2 > 0) {
               inRun = 1;
               runKind = kind;
            }
         }
      }

      if(pairCount == 0) {
         if(kind1 > -1 && kind2 > -1) {
            this.findBestPair(cells, pair, -1, 0, -1, 0);
         }
      } else {
         int bestScore = 0;
         int bestCount = 0;

         for(int first = pairCount - 1; first >= 0; --first) {
            if(pairs[first][3] > bestCount) {
               bestPair = first;
               bestCount = pairs[first][3];
            }

            for(int second = first - 1; second >= 0; --second) {
               // Neighbours are excluded, the same rule isValidTarget applies to the second pick.
               if(Math.abs(pairs[first][0] - pairs[second][0]) != 1 && Math.abs(pairs[first][0] - pairs[second][0]) != this.columns) {
                  int pairScore = 0;
                  if(pairs[second][1] == pairs[first][2]) {
                     pairScore += (pairs[first][3] << 1) + 1;
                  } else if(pairs[second][2] == pairs[first][1]) {
                     pairScore += (pairs[second][3] << 1) + 1;
                  }

                  if(pairScore > bestScore) {
                     bestScore = pairScore;
                     pair[0] = pairs[first][0];
                     pair[1] = pairs[second][0];
                  }
               }
            }
         }

         if(bestScore == 0) {
            for(int idx = cells.length - 1; idx >= 0; --idx) {
               if(this.getCellType(cells[idx]) == pairs[bestPair][2] && Math.abs(idx - pairs[bestPair][0]) != 1 && Math.abs(idx - pairs[bestPair][0]) != this.columns) {
                  pair[0] = idx;
                  pair[1] = pairs[bestPair][0];
                  return;
               }
            }

            if(kind1 > -1 && kind2 > -1) {
               this.findBestPair(cells, pair, -1, 0, -1, 0);
            }
         }
      }
   }

   /**
    * Merges entries with the same cell and needed kind; a new entry starts with one vote.
    */
   public int addPairCandidate(int cell, int kind, int other, int count, int[][] pairs) {
      int found;
      for(found = count - 1; found >= 0; --found) {
         if(pairs[found][0] == cell && pairs[found][2] == other) {
            ++pairs[found][3];
            break;
         }
      }

      if(found == -1) {
         pairs[count][0] = cell;
         pairs[count][1] = kind;
         pairs[count][2] = other;
         pairs[count][3] = 1;
         ++count;
      }

      return count;
   }

   /**
    * For type 3. With filters, counts each allowed goal kind and returns the highest-index cell of
    * the more common one, ties going to kind2, and -1 if none. Without filters, returns the
    * highest-index cell of the most common kind, ties going to the higher kind, and -1 when the
    * board holds no pieces.
    */
   public int findFirstCell(int[] cells, int kind1, int count1, int kind2, int count2) {
      int firstA = -1;
      int firstB = -1;
      int countA = 0;
      int countB = 0;
      int idx;
      if(kind1 > -1 && count1 > 0) {
         for(idx = cells.length - 1; idx >= 0; --idx) {
            if(this.getCellType(cells[idx]) == kind1) {
               if(firstA == -1) {
                  firstA = idx;
               }

               --count1;
               ++countA;
            }
         }
      }

      if(kind2 > -1 && count2 > 0) {
         for(idx = cells.length - 1; idx >= 0; --idx) {
            if(this.getCellType(cells[idx]) == kind2) {
               if(firstB == -1) {
                  firstB = idx;
               }

               --count2;
               ++countB;
            }
         }
      }

      if(kind1 <= -1 && kind2 <= -1) {
         // Counting is done per kind value; only kinds below pieceFrames.length are tallied.
         int[] totals = new int[this.pieceFrames.length];
         int[] firsts = new int[this.pieceFrames.length];

         for(idx = totals.length - 1; idx >= 0; --idx) {
            totals[idx] = 0;
            firsts[idx] = -1;
         }

         for(idx = cells.length - 1; idx >= 0; --idx) {
            int kind = this.getCellType(cells[idx]);
            if(kind < totals.length && kind >= 0) {
               ++totals[kind];
               if(firsts[kind] == -1) {
                  firsts[kind] = idx;
               }
            }
         }

         int best = -1;

         for(idx = totals.length - 1; idx >= 0; --idx) {
            if(best == -1 || totals[idx] > totals[best]) {
               best = idx;
            }
         }

         return firsts[best];
      } else if(countA > countB) {
         return firstA;
      } else {
         return firstB;
      }
   }
}
