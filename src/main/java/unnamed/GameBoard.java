package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public abstract class GameBoard extends Screen {

	public char[][] boardRows = new char[2][];

	private boolean eventFlag2;

	private final int typeCountA;
	private final int typeCountB;
	private final int typeCountC;
	private final int typeCountD;
	private final int typeCountE;

	public static final byte[] tileKinds = { 1, 2, 3, 4, 5, 3, 6, 7, 3, 8, 9, 10, 12, 12, 13, 12, 14, 15, 16, 17, 18,
			19, 20, 21, 12, 23, 23, 23, 24, 25, 26, 27, 28, 29, 30, 31, 13 };
	public static final byte[] ROW_OFFSETS = { 0, 11, 22 };

	public boolean redrawNeeded;

	private byte[] boardData;

	private int cursorRow;

	private byte[] moveOrder;
	private byte[] cellData;
	private byte[] markSpriteIds;
	private int[] rewards;
	private int[] bonusTable;
	private int[][] frameSteps;
	private boolean[] achieved;
	private int[] awardIds;
	public int awardCount;
	public int bonusScore;
	private int hintIndex;
	private int animFrame;
	public int lineCount;
	public int comboCount;
	public boolean dirty;
	public boolean finished;
	public int moveCount;
	public int dragStartX;
	public int dragStartY;
	public int pathCount;
	public int pieceTotal;
	private int comboLevel;
	private int hintCount;
	public int targetScore;
	public int bonusLevel;
	private int delayTicks;
	private boolean started;
	private boolean gameOverFlag;
	private int[] animSlots;
	private boolean active;
	private boolean pausedState;
	public int currentIndex;

	private int[] actionStates;
	private int cursor;
	private int selectionStart;
	private int selectionEnd;
	private Board grid;
	private byte[] tileData;

	private int boardX;
	private int boardY;
	private int scrollOffset;

	private int[] cellScore;

	private static ImageBank imagePool;
	private static ImageBank borderImages;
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

	private int clock;
	private int hintTimer;
	private int lastAction;
	private int cursorCol;
	private int cursorY;
	private boolean boardReady;
	private int requestedState;
	private boolean awaitingInput;
	public int phase;
	private int holdCount;
	public boolean dropping;

	private int[] swapPair;
	private boolean dragging;
	private boolean inputLocked;
	private int selectedIndex;
	private byte altDirection;
	private byte fallDirection;
	private int[] cellKinds;

	private int matchCount;
	private boolean animating;
	private boolean pieceLocked;
	private boolean landed;
	private boolean swapping;
	private boolean busy;
	private int flashTicks;
	private int dropCount;
	private int energy;
	private int leftCharges;
	private int rightCharges;
	private int leftScore;
	private int rightScore;
	public static int lastLevel;
	public static int lastScore;
	private int comboTimer;
	private boolean autoRefresh;
	private int boardPhase;

	private short[] shortTable;
	private byte[] paletteData;
	public static byte[] levelData;
	public byte[] cacheEntry;
	public short[][] mapData;
	private short[] levelSizes;

	private int cellCount;
	private boolean finishing;
	public static boolean specialUsed = false;
	private boolean advancing;
	private int pendingCount;
	private byte[] cellTypeMap;

	private int tileOffset;
	private int boardWidth;
	private int tileSize;
	private int bottomMargin;
	private int leftTextX;
	private int leftTextY;
	private int rightTextX;
	private int rightTextY;
	private int timerIconX;
	private int timerIconY;
	private int timerTextX;
	private int timerTextY;
	private boolean textVisible;
	private boolean blinkOn;
	private boolean hintShown;
	private char[][] textLines;
	private int textLineCount;
	private int textScroll;

	private Font font;

	private boolean textWrapped;
	private char[][] titleLines;
	private int frameIndex;
	private int nextState;
	private int stepIndex;
	private int stepTimer;
	private AnimationTrack cursorSprite2;
	private AnimationTrack cursorSprite;
	private AnimationTrack rightArrow;
	private AnimationTrack[] effectSprites;
	private AnimationTrack[] sparkSprites;
	private AnimationTrack[] bonusSprites;
	public static AnimationTrack rupertSprite;
	public static AnimationTrack bossSprite;
	private AnimationTrack[] scoreSprites;
	private AnimationTrack jewelSprite;
	public static int rupertState;
	public static int bossState;
	private int menuSelection;
	private int scoreShown;
	private byte[] choices;
	private int turnCount;
	private int lastKey;
	private int lastSelected;
	private boolean[] keysPressed;
	private boolean soundOn2;
	private boolean vibrate;
	private boolean timerArmed;
	private boolean hintsEnabled;
	private int[][] moveOffsets;
	private boolean pausedFlag;
	private boolean levelWon;
	private boolean demoMode;
	private boolean levelLost;
	private int lastDirection;
	private int undoCount;
	private boolean bossActive;
	private int bossTimer;
	private boolean bonusRound;
	private int[] columnHeights;
	private int[] gaugeBounds;
	private boolean scoreLocked;
	private boolean drawPending;

	public static int frameCounter;

	private static byte defaultSpeed = 3;

	private static byte firstPick = -1;

	private static byte secondPick = -1;

	private static byte currentScreen = 0;

	private static byte fromRow = 0;

	private static byte defaultCol = 0;

	private static byte defaultRow = 0;

	public static long startTime = -1L;

	public static long lastTick = -1L;

	public static long endTime = -1L;

	public static byte flashCounter = 0;

	public static byte gameMode = 0;

	public static byte difficulty = 1;

	public static byte roundIndex = 0;

	public static byte cursorFlag = 0;
	public static byte cursorKind = 0;

	public static boolean resumePending = false;

	public static int attempts = 0;

	public static int bestTime = 0;

	public static boolean tutorialSeen = false;

	public static boolean storySeen = false;

	public static boolean bossSeen = false;

	public static boolean creditsSeen = false;

	public static byte[] stepPattern = { 1, 2, 3, 1, 2, 3 };

	public static boolean vibrationOn = true;

	public static boolean soundOn = true;

	public static boolean soundEnabled = false;

	public static boolean allowActions = false;

	public static boolean canSwap = true;

	public static boolean hintsOn = true;

	private byte flagByte;

	public byte[] pieceCounts;

	public byte fadeLevel;

	public byte focusIndex;

	public byte[] cellValues;

	private static Image backgroundImage = null;

	private static Image frameImage = null;

	private static int selectedLanguage;
	private static int scrollPosition;
	private static int scrollLimit;

	public int columns;
	public int rows;

	public GameBoard() {
		typeCountA = 10;
		typeCountB = 5;
		typeCountC = 4;
		typeCountD = 7;
		typeCountE = 6;
		redrawNeeded = false;
		cursorRow = 0;
		flagByte = 0;
		pieceCounts = new byte[6];
		fadeLevel = 40;

		focusIndex = -1;

		columns = 8;
		rows = 8;
		lastSelected = -1;

		vibrate = true;
		hintsEnabled = true;

		lastDirection = -1;

		keysPressed = new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true };

		soundOn2 = false;
		timerArmed = false;

		boardData = new byte[4];

		animSlots = new int[16];

		markSpriteIds = new byte[] { 3, 4 };

		cellData = new byte[] { 0, 1, 2, 3, 4, 5 };

		moveOrder = new byte[] { 2, 0, 1, 10 };

		cellCount = 104;

		swapPair = new int[2];

		actionStates = new int[] { 0, 1, 2, 3 };

		awardIds = new int[5];

		achieved = new boolean[18];

		energy = 8;

		awaitingInput = true;

		cellScore = new int[121];

		dragging = true;

		busy = true;

		cellTypeMap = new byte[] { 13, 14, 15, 16 };

		animSlots = new int[16];
	}

	public final int[] getActionStates() {
		return actionStates;
	}

	public final void setActionState(int type, int state) {
		actionStates[type] = state;
	}

	// writes the cached level entry back into the level table
	public void flushCache() {
		// cacheEntry[0] holds the cached cell index, or -1 when nothing is cached; bytes 1 to 8
		// mirror that cell's 8-byte record in levelData and byte 9 its cellValues entry.
		if (cacheEntry[0] == -1)
			return;
		// Each cell owns 8 consecutive bytes of levelData, so cell 3 starts at offset 24.
		levelData[cacheEntry[0] * 8 + 0] = cacheEntry[1];
		levelData[cacheEntry[0] * 8 + 1] = cacheEntry[2];
		levelData[cacheEntry[0] * 8 + 2] = cacheEntry[3];
		levelData[cacheEntry[0] * 8 + 3] = cacheEntry[4];
		levelData[cacheEntry[0] * 8 + 4] = cacheEntry[5];
		levelData[cacheEntry[0] * 8 + 5] = cacheEntry[6];
		levelData[cacheEntry[0] * 8 + 6] = cacheEntry[7];
		levelData[cacheEntry[0] * 8 + 7] = cacheEntry[8];
		cellValues[cacheEntry[0]] = cacheEntry[9];
		// Marking the cache empty keeps a later flush from writing the same entry again.
		cacheEntry[0] = -1;
	}

	/**
	 * Loads one cell's record into the cache, first writing back any entry already held so its
	 * edits are kept.
	 */
	public void loadCache(int cell) {
		if (cacheEntry[0] != -1)
			flushCache();
		// The cell index is stored as a byte, so cells above 127 come back negative from
		// cacheEntry[0].
		cacheEntry[0] = (byte) cell;
		cacheEntry[1] = levelData[cell * 8 + 0];
		cacheEntry[2] = levelData[cell * 8 + 1];
		cacheEntry[3] = levelData[cell * 8 + 2];
		cacheEntry[4] = levelData[cell * 8 + 3];
		cacheEntry[5] = levelData[cell * 8 + 4];
		cacheEntry[6] = levelData[cell * 8 + 5];
		cacheEntry[7] = levelData[cell * 8 + 6];
		cacheEntry[8] = levelData[cell * 8 + 7];
		cacheEntry[9] = cellValues[cell];
	}

	/**
	 * Reads data.bin in a fixed order; every table's size comes from the header or from a count
	 * read just before it, so the read order must not change.
	 */
	public void loadLevelData() {
		try {
			DataInputStream in = ImageLoader.openStream("/data.bin");
			// header of 16 counts describing the tables that follow
			int[] data = new int[16];
			for (int i = 0; i < data.length; i++)
				data[i] = in.readInt();
			// Header slot 11 is the number of level groups; each following int is the cell count
			// of one group.
			levelSizes = new short[data[11]];
			for (int i = 0; i < data[11]; i++) {
				levelSizes[i] = (short) in.readInt();
			}

			paletteData = new byte[cellData.length];
			// Header slot 1 is the number of cells, and each cell takes 8 bytes here.
			levelData = new byte[data[1] * 8];
			cacheEntry = new byte[10];
			cacheEntry[0] = -1;
			cellValues = new byte[data[1]];
			for (int i = 0; i < data[1]; i++) {
				// Header slot 0 is the ints per cell record; at least 8 are read from it, and any
				// extra ints are read and dropped.
				int[] background = new int[data[0]];
				for (int j = 0; j < data[0]; j++) {
					background[j] = in.readInt();
				}
				levelData[i * 8 + 0] = (byte) background[0];
				levelData[i * 8 + 1] = (byte) background[1];
				levelData[i * 8 + 2] = (byte) (background[2] + 0);
				levelData[i * 8 + 3] = (byte) background[3];
				levelData[i * 8 + 4] = (byte) background[4];
				// The sixth field packs two values: the hundreds go to cellValues and the
				// remainder stays in the record, so 305 gives 3 and 5. Values of 100 or less leave
				// cellValues at 0.
				if (background[5] > 100)
					cellValues[i] = (byte) (background[5] / 100);
				levelData[i * 8 + 5] = (byte) (background[5] % 100);
				levelData[i * 8 + 6] = (byte) background[6];
				levelData[i * 8 + 7] = (byte) background[7];

				if (levelData[i * 8 + 4] == 0)
					levelData[i * 8 + 2] = (byte) (levelData[i * 8 + 2] + 0);

			}

			// Header slots 4 and 3 give the map's row count and column count.
			mapData = new short[data[4]][data[3]];
			for (int i = 0; i < data[4]; i++) {
				for (int j = 0; j < data[3]; j++)
					mapData[i][j] = (short) in.readInt();
			}

			// Header slots 8, 6 and 7 multiplied give the length of this flat table.
			shortTable = new short[data[8] * data[6] * data[7]];
			for (int i = 0; i < shortTable.length; i++)
				shortTable[i] = (short) in.readInt();
			// Each frame step list is prefixed by its own length.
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
			bonusTable = new int[in.readInt()];
			for (int i = 0; i < bonusTable.length; i++)
				bonusTable[i] = in.readInt();

			// skipped table
			int i = in.readInt();
			for (int j = 0; j < i; j++)
				in.readInt();
			// Every move offset entry has exactly 4 ints.
			moveOffsets = new int[in.readInt()][];
			for (int k = 0; k < moveOffsets.length; k++) {
				moveOffsets[k] = new int[4];
				for (int l = 0; l < moveOffsets[k].length; l++)
					moveOffsets[k][l] = in.readInt();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Maps an index to a tier: 0 to 11 give 0, 12 to 19 give 1, 20 to 28 give 2, 29 and up give 3,
	 * and negatives give -1.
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
	 * Returns the group holding a cell by summing group sizes; with sizes {12, 8}, cell 15 is in
	 * group 1. Cells past the last group give -1.
	 */
	public int levelForCell(int cell) {
		int i = 0;
		for (int j = 0; j < levelSizes.length; j++) {
			i += levelSizes[j];
			if (cell < i)
				return j;
		}
		return -1;
	}

	public int getLevelCount() {
		return levelSizes.length;
	}

	public int getLevelSize(int levelIndex) {
		return levelSizes[levelIndex];
	}

	public int getTotalCells() {
		int i = 0;
		for (int j = 0; j < levelSizes.length; j++) {
			i += levelSizes[j];
		}
		return i;
	}

	/**
	 * True when the cell is the first cell of some group, so with sizes {12, 8} only cells 0 and
	 * 12 qualify.
	 */
	public boolean isLevelStart(int cell) {
		if (cell < getTotalCells()) {
			int i = 0;
			for (int j = 0; j < levelSizes.length; j++) {
				if (cell == i)
					return true;
				i += levelSizes[j];
			}
		}
		return false;
	}

	/**
	 * The old phase is passed on so the change hook sees both the old and the new value.
	 */
	private final void setPhase(int next) {
		int prev = boardPhase;
		boardPhase = next;
		onPhaseChange(prev, next);
	}

	private final void onPhaseChange(int prev, int current) {
		switch (current) {
		case 0:
			FrameTimer.reset(0);
			break;
		case 7:
			FrameTimer.start(10);
			break;
		// Phase 12 rebuilds the grid and restarts frame steps from the first list; frameSteps must
		// already be loaded.
		case 12:
			grid.reset();
			boardReady = false;
			FrameTimer.start(3);
			stepIndex = 0;
			grid.loadSteps(frameSteps[stepIndex]);
			break;
		default:
			break;
		}
	}

	private final int getPhase() {
		return boardPhase;
	}

	public final int getEnergy() {
		return energy;
	}

	public final void setEnergy(int value) {
		this.energy = value;
	}

	public final boolean hasRightCharges() {
		if (getMaxCharges(1) > 0)
			return true;
		return false;
	}

	public final boolean hasLeftCharges() {
		if (getMaxCharges(0) > 0)
			return true;
		return false;
	}

	public final int getCharges(int hand) {
		if (hand == 0)
			return leftCharges;
		return rightCharges;
	}

	/**
	 * A count above the hand's maximum is clamped down to it; hand 0 is left and any other value
	 * is right.
	 */
	public final void setCharges(int hand, int count) {
		if (hand == 0) {
			leftCharges = count;
			if (leftCharges > getMaxCharges(0))
				leftCharges = getMaxCharges(0);
		} else {
			rightCharges = count;
			if (rightCharges > getMaxCharges(1))
				rightCharges = getMaxCharges(1);
		}
	}

	/**
	 * Scores use the same per-hand maximum as charges.
	 */
	public final void setScore(int hand, int value) {
		if (hand == 0) {
			leftScore = value;
			if (leftScore > getMaxCharges(0))
				leftScore = getMaxCharges(0);
		} else {
			rightScore = value;
			if (rightScore > getMaxCharges(1))
				rightScore = getMaxCharges(1);
		}
	}

	public final int getScore(int hand) {
		if (hand == 0)
			return leftScore;
		return rightScore;
	}

	public final byte getPieceCode(int level) {
		return pieceCounts[level];
	}

	public final int getKindAt(int cell) {
		return levelData[cell * 8 + 1];
	}

	public final int getBossIndex() {
		// The stored boss number starts at 1; 0 or less is clamped to index 0.
		int i = levelData[getCurrentLevel() * 8 + 4] - 1;
		if (i < 0)
			i = 0;
		return i;
	}

	public final boolean onStateEnter(int id) {
		switch (id) {
		case 6:
			((LocalizedTextBase) this).loadText(2);
			break;
		case 7:
			phase = 0;
			selectedIndex = -1;
			awaitingInput = true;
			break;
		case 8: {
			grid = new Board(this, 8, 8);
			if (isTutorial() && getCurrentLevel() == 0) {
				grid.setSlot(0, 0);
			} else {
				// The random choice leaves out the last cellData entry, which game mode 2 sets
				// below. Math.abs of Integer.MIN_VALUE stays negative, so the remainder can come
				// out negative.
				grid.setSlot(0, Math.abs(((Screen) this).getRandom().nextInt()) % (cellData.length - 1));
				if (getCurrentLevel() <= 0) {
					// On the first level, value 2 is rolled again until a different one comes up.
					while (grid.getSlot(0) == 2) {
						grid.setSlot(0, Math.abs(((Screen) this).getRandom().nextInt()) % (cellData.length - 1));
					}
				}
				if (hasRightCharges()) {
					grid.setSlot(1, Math.abs(((Screen) this).getRandom().nextInt()) % (cellData.length - 1));
					// The second slot must differ from the first slot and must not be 2.
					while (grid.getSlot(1) == 2 || grid.getSlot(1) == grid.getSlot(0)) {
						grid.setSlot(1, Math.abs(((Screen) this).getRandom().nextInt()) % (cellData.length - 1));
					}
				}
				grid.setSlot(2, grid.getSlot(0));
			}
			if (gameMode == 2) {
				grid.setSlot(0, cellData.length - 1);
			}
			// find the level group the current level belongs to
			int remaining = getCurrentLevel() + 1;
			int group;
			for (group = 0; group < getLevelCount() - 1; group++) {
				remaining -= getLevelSize(group);
				if (remaining <= 0) {
					break;
				}
			}
			// The last pieceCounts entry is left unchanged.
			for (int i = 0; i < pieceCounts.length - 1; i++) {
				pieceCounts[i] = (byte) group;
			}
			tileData = new byte[512];
			((Focus) this).refresh();
			break;
		}
		case 9: {
			tileSize = imagePool.getFrameRect(0)[2];
			if (gameMode == 0 && hasRightCharges()) {
				int[] rect = interfaceGraphics.getFrameRect(11);
				// Both text anchors sit a quarter of the frame width outside each side of frame 11
				// and are centred vertically on it.
				leftTextX = rect[0] - (rect[2] >> 2);
				leftTextY = rect[1] + (rect[3] - ((TextScreen) this).getFont().getHeight() >> 1);
				rightTextX = rect[0] + (rect[2] >> 2) + rect[2];
				rightTextY = rect[1] + (rect[3] - ((TextScreen) this).getFont().getHeight() >> 1);
			} else {
				int[] rect = interfaceGraphics.getFrameRect(4);
				leftTextX = rect[0] + (rect[2] >> 1);
				leftTextY = rect[1] + (rect[3] - ((TextScreen) this).getFont().getHeight() >> 1);
				int[] rect2 = interfaceGraphics.getFrameRect(5);
				rightTextX = rect2[0] + (rect2[2] >> 1);
				rightTextY = rect2[1] + (rect2[3] - ((TextScreen) this).getFont().getHeight() >> 1);
			}
			int width = grid.getColumns() * tileSize;
			int height = grid.getRows() * tileSize;
			// Centres the board horizontally on a 176-pixel width; on a 208-pixel height it places
			// the board bottom above the HUD and margin.
			boardX = 176 - width >> 1;
			boardY = 208 - height - getHudHeight() - bottomMargin;
			int[] iconRect = interfaceGraphics.getFrameRect(6);
			timerIconX = iconRect[0];
			timerIconY = iconRect[1];
			int[] textRect = interfaceGraphics.getFrameRect(7);
			timerTextX = textRect[0] + (textRect[2] >> 1);
			timerTextY = textRect[1] + (textRect[3] - ((TextScreen) this).getFont().getHeight() >> 1);
			FrameTimer.stop(12);
			if (getGameType() == 2) {
				if (getCurrentLevel() == 0) {
					enterState(1);
					break;
				}
				if (isLevelStart(getCurrentLevel())) {
					enterState(2);
					break;
				}
				enterState(3);
				break;
			}
			enterState(4);
			break;
		}
		case 10: {
			int levelNum = 0;
			try {
				// A failure here leaves levelNum at 0.
				levelNum = levelForCell(getCurrentLevel()) + 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (imagePool == null) {
				// Each language has 3 frames, so language 1 loads frames 5 to 7 for the last three
				// slots.
				int langOffset = Language.getIndex() * 3;
				imagePool = ImageBank.load("/commonlevelgraphics.uspac", "/tiles.png,/cursor.png", null, 17,
						new int[] { 0, 1, 2 + langOffset, 3 + langOffset, 4 + langOffset });
			}
			if (borderImages == null) {
				// Level graphics are cached once; the first loaded level number stays in use until
				// this bank is reset.
				borderImages = ImageBank.load("/specificlevelgraphics.uspac",
						new StringBuffer().append("/background").append(levelNum).append(".png").append(",")
								.append("/borders").append(levelNum).append(".png").append(",").append("/bckgtile")
								.append(levelNum).append(".png").toString(),
						null);
			}
			if (jewelGraphics == null) {
				jewelGraphics = ImageBank.load("/jewels.uspac", "/jewels.png,/jewelssmall.png", null);
			}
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
			if (isTutorial() && tutorialGraphics == null) {
				tutorialGraphics = ImageBank.load("/specialcursor.uspac", "/specialcursor.png,/tutorialmessages.png",
						null);
			}
			if (getKindAt(getCurrentLevel()) != 0) {
				if (rupertGraphics == null) {
					rupertGraphics = ImageBank.load("/rupert.uspac", "/rupert.png", null);
					GameBoard.rupertSprite = new AnimationTrack(rupertGraphics, 1, true);
					GameBoard.rupertSprite.setSequence(1, 1, 0, true);
				}
				rupertState = 2;
				bossState = 2;
				if (bossGraphics == null) {
					// Boss graphics are also cached once, so the first boss index chosen stays
					// loaded until reset.
					int[] bossIds = new int[1];
					bossIds[0] = getBossIndex();
					bossGraphics = ImageBank.load("/boss.uspac",
							new StringBuffer().append("/boss").append(bossIds[0] + 1).append(".png").toString(),
							null, 10, bossIds);
				}
				if (bossGraphics != null) {
					bossSprite = new AnimationTrack(bossGraphics, 1, true);
					bossSprite.setSequence(1 + getBossIndex() * 7, 1, 0, true);
				}
			}
			((Screen) this).finishLoading();
			break;
		}
		default:
			break;
		}
		return true;
	}

	// sorts the cell entries by kind, moving their data along
	public final void compactCells() {
		int[] counts = new int[100];
		byte[] level = new byte[200];
		for (int i = 0; i < cellKinds.length; i++) {
			counts[cellKinds[i]]++;
			if (getAction() == -1) {
				// With no action each entry carries two tileData bytes; otherwise it carries one
				// choices byte.
				level[cellKinds[i] << 1] = tileData[i << 1];
				level[(cellKinds[i] << 1) + 1] = tileData[(i << 1) + 1];
			} else
				level[cellKinds[i]] = choices[i];
		}
		int count = 0;
		for (int i = 0; i < 100; i++) {
			if (counts[i] != 0) {
				for (int j = 0; j < counts[i]; j++) {
					if (getAction() == -1) {
						// Two tileData bytes are written per entry, so the entry index is count /
						// 2.
						cellKinds[count >> 1] = i;
						tileData[count++] = level[i << 1];
						tileData[count++] = level[(i << 1) + 1];
					} else {
						cellKinds[count] = i;
						choices[count++] = level[i];
					}
				}
			}
		}
		// A -1 marks the end of the list in tileData.
		if (getAction() != -1)
			tileData[count] = -1;
	}

	public final int findFirstNonzero() {
		for (int i = 0; i < cellKinds.length; i++) {
			if (cellKinds[i] != 0)
				return i;
		}
		return -1;
	}

	public final void onInput(int key) {
		try {
			autoRefresh = false;
			int state = getState();
			if (((PointerCanvas) this).isKeyDown(19)) {
				handleRemoteMapping(state);
			}

			// The frame counter wraps back to 0 after 20000.
			frameCounter++;
			if (frameCounter > 20000)
				frameCounter = 0;
			switch (state) {
			case 0:
				if (!((PointerCanvas) this).isKeyDown(21) && !((KeyCodes) this).isPressed(KeyCodes.DO_STICK)) {
					break;
				}
				FrameTimer.reset(0);
				if (isFixedMap()) {
					FrameTimer.reset(7);
				}
				enterState(7);
				break;
			case 1:
			case 2:
			case 3:
			case 13:
				handleMenu();
				break;
			case 4:
				advanceTurn();
				break;
			case 5:
				if (gameMode != 0 && isFixedMap())
					advanceAnim((int) FrameTimer.elapsed(7));
				handleConfirm();
				break;
			case 6:
				updateTurn(key);
				break;
			case 7:
				updateBoard(key);
				break;
			case 8:
				confirmMove();
				break;
			case 9:
				updateResult();
				break;
			case 10:
				if (!((PointerCanvas) this).isKeyDown(21) && !((KeyCodes) this).isPressed(KeyCodes.DO_STICK)) {
					break;
				}
				// currentIndex counts past the end of achieved before the screen returns to state
				// 7.
				if (currentIndex - 1 < achieved.length + 1) {
					currentIndex++;
					break;
				}
				currentIndex = 0;
				FrameTimer.reset(0);
				enterState(7);
				break;
			case 11:
				if (gameMode == 0) {
					skipInput(true, key);
				} else if (cursorFlag > cursorKind) {
					skipInput(true, key);
				} else if (cursorKind > cursorFlag) {
					skipInput(false, key);
				}
				updateVersus();
				break;
			case 12:
				skipInput(false, key);
				updateGameOver();
				break;
			case 14:
				updateOptions(key);
				break;
			case 15:
				resetIfConfirmed();
				break;
			default:
				break;
			}

		} catch (Throwable e) {
		}
	}

	private final void advanceTurn() {
		initLevel();
		initPanels();
		enterState(7);
		if (((ActiveComponent) this).isActive() && getKindAt(getCurrentLevel()) != 0) {
		}
		fadeLevel = 70;
	}

	private final boolean applyTurnAction() {
		boolean result = true;
		// The 0x4007 mask with a result of 1 is taken from the energy value as it stands.
		boolean mapFixed = !isFixedMap() || (energy & 0x4007) != 1;
		if (!isFixedMap() && hasLeftCharges()) {
			mapFixed = false;
		}
		switch (actionStates[cursor]) {
		case 0: {
			int bits = grid.readBitsOf(grid.getCellType(cursorCol, cursorY), 0, 7);
			if (grid.harvest(mapFixed, true, false) && bits != 7) {
				grid.applyParams(2, 8, 2);
			}
			break;
		}
		case 1: {
			int bits = grid.readBitsOf(grid.getCellType(cursorCol, cursorY), 0, 7);
			if (grid.harvest(mapFixed, true, true) && bits != 7) {
				grid.applyParams(2, 8, 2);
			}
			break;
		}
		case 2: {
			// Both picks are used once and then reset to -1, and the cell mark is cleared.
			specialUsed = true;
			grid.tryPick(firstPick);
			grid.tryPick(secondPick);
			firstPick = -1;
			secondPick = -1;
			grid.markCell(-1, false);
			break;
		}
		case 3:
			result = grid.useRandom(5, mapFixed);
			break;
		default:
			break;
		}
		return result;
	}

	private final void finishLevel() {
		// finishing is set before the grid is cleared and the state changes.
		finishing = true;
		grid.clearAll();
		enterState(7);
		if (actionStates[cursor] == 3) {
			FrameTimer.start(6);
		}
		advancing = false;
		if (((ActiveComponent) this).isActive()) {
			((SoundManager) this).play(13, 0);
		}
	}
}
