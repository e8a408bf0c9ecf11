package unnamed;

// Win and loss checks, the per-turn resolution and the result display,
// together with the fields they share.
public abstract class GameBoard extends Screen {

    private boolean eventFlag2;
    private byte[] boardData;
    private byte[] cellData;
    private int cellCount;
    public int animFrame;
    public int animDelay;
    public int bestValue;
    private int[] actionStates;
    private int cursor;
    private int phase2;
    private Board grid;
    private byte[] tileData;
    private int originY;
    private static ImageBank imagePool;
    private static ImageBank borderImages;
    private ImageBank cursorSprite3;
    public static ImageBank arrowSprites;
    public static ImageBank iconImage;
    private int elapsedTime;
    private boolean blinkOn;
    public int phase;
    private boolean autoPlay;
    private boolean phaseOneReady;
    private int pendingDirection;
    private byte lastDirection;
    private byte altDirection;
    private int[] cellKinds;
    private int matchCount;
    private boolean animating;
    private boolean pieceLocked;
    private boolean compact;
    private boolean busy;
    private int flashTicks;
    private int dropCount;
    private int energy;
    private int leftCount;
    private int leftSecondary;
    private int rightCount;
    private int dragOriginY;
    private int tickCounter;
    private int dropDelay;
    private short[] shortTable;
    private byte[] paletteData;
    public static byte[] levelData;
    private boolean advancing;
    public static boolean debugMode = false;
    private int boardWidth;
    private int leftTextX;
    private int leftTextY;
    private int lastAction;
    private int heldPiece;
    private int hintX;
    private int hintY;
    private char[][] textLines;
    private GraphicalFont font;
    private boolean menuShown;
    private AnimationTrack cursorSprite2;
    private AnimationTrack bottomLayer;
    public static AnimationTrack bgImages;
    private byte[] choices;
    private boolean gameOver;
    private int cellWidth;
    public static int frameCounter;
    public static long startTime = -1L;
    public static long finishTime = -1L;
    public static byte gameMode = 0;
    public static byte cursorFlag = 0;
    public static byte cursorKind = 0;
    public static boolean flagA = false;
    public static int attempts = 0;
    public static int bestMs = 0;
    public static boolean flagC = false;
    public static boolean flagD = false;
    public static boolean flagE = false;
    public static boolean soundOn = true;
    public static boolean flagH = false;
    public static boolean canSwap = true;

    /**
     * Shows the end-of-round result for gameMode 1, 2 and 3; other modes only get the shared tail.
     * Phase 0 is the first side finishing and phase 1 the second, so each mode's two branches run
     * once per round in that order.
     */
    private final void showResult() {
        switch (gameMode) {
            case 1:
                if (phase == 0) {
                    pieceLocked = true;
                    grid.loadSnapshot(shortTable, levelData[getCurrentLevel() * 8 + 0], paletteData, cellData.length);
                    grid.solve();
                    advanceTurn(true);
                    // The first two number arguments look like the winner and the side slots that
                    // the text 123 inserts. The third is the side's count.
                    wrapText(((LocalizedTextBase) this).getText(123), new char[][]{Integer.toString(2).toCharArray(),
                        Integer.toString(1).toCharArray(), Integer.toString(leftCount).toCharArray()});
                    flagC = true;
                } else {
                    flagE = true;
                    if (((SoundState) this).isActive()) {
                        ((SoundScreen) this).play(5, 0);
                    }
                    // Equal counts increment neither tally, so a draw is recorded for neither
                    // side.
                    if (leftCount > rightCount) {
                        cursorFlag++;
                    } else if (rightCount > leftCount) {
                        cursorKind++;
                    }
                    wrapText(((LocalizedTextBase) this).getText(123), new char[][]{Integer.toString(2).toCharArray(),
                        Integer.toString(2).toCharArray(), Integer.toString(rightCount).toCharArray()});
                }
                ((TextBase) this).setHint(null);
                setPendingPhase(5);
                break;
            case 2:
                if (phase == 0) {
                    // The level byte at offset 3 is set to 0 so the solve below runs with that
                    // weight, then restored to 40 before the next turn's weights are rebuilt. Both
                    // writes also copy it into the last palette slot, which buildWeights reads.
                    levelData[getCurrentLevel() * 8 + 3] = 0;
                    paletteData[cellData.length - 1] = levelData[getCurrentLevel() * 8 + 3];
                    grid.loadSnapshot(shortTable, levelData[getCurrentLevel() * 8 + 0], paletteData, cellData.length);
                    grid.buildWeights(paletteData, cellData.length);
                    grid.solve();
                    levelData[getCurrentLevel() * 8 + 3] = 40;
                    paletteData[cellData.length - 1] = levelData[getCurrentLevel() * 8 + 3];
                    grid.buildWeights(paletteData, cellData.length);
                    grid.writeBits(35, cellData.length - 1, 0, 7);
                    advanceTurn(true);
                    // Timer 0's elapsed milliseconds become the first side's time, formatted as
                    // minutes and zero-padded seconds. For example 83500 ms gives "1:" and "23",
                    // and 65000 ms gives "1:" and "05".
                    attempts = (int) Timers.elapsed(0);
                    String text = new String(((LocalizedTextBase) this).getText(122));
                    flagC = true;
                    wrapText(text.toCharArray(), new char[][]{Integer.toString(2).toCharArray(),
                        Integer.toString(1).toCharArray(), new StringBuffer().append(attempts / 60000).append(":").toString().toCharArray(), ((((attempts / 1000) % 60) < 10)
                        ? (new StringBuffer().append("0").append(Integer.toString((attempts / 1000) % 60)).toString().toCharArray())
                        : Integer.toString((attempts / 1000) % 60).toCharArray())});
                    ((TextBase) this).setHint(null);
                    setPendingPhase(5);
                } else if (phase == 1) {
                    bestMs = (int) Timers.elapsed(0);
                    flagE = true;
                    if (((SoundState) this).isActive()) {
                        ((SoundScreen) this).play(5, 0);
                    }
                    // The first side wins only with a strictly shorter time. A tie goes to
                    // cursorKind, the same as a slower first side.
                    if (attempts < bestMs) {
                        wrapText(new String(((LocalizedTextBase) this).getText(122)).toCharArray(), new char[][]{Integer.toString(1).toCharArray(),
                            Integer.toString(2).toCharArray(), new StringBuffer().append(bestMs / 60000).append(":").toString().toCharArray(), ((((bestMs / 1000) % 60) < 10)
                            ? (new StringBuffer().append("0").append(Integer.toString((bestMs / 1000) % 60)).toString().toCharArray())
                            : Integer.toString((bestMs / 1000) % 60).toCharArray())});
                        cursorFlag++;
                    } else {
                        wrapText(new String(((LocalizedTextBase) this).getText(122)).toCharArray(), new char[][]{Integer.toString(2).toCharArray(),
                            Integer.toString(2).toCharArray(), new StringBuffer().append(bestMs / 60000).append(":").toString().toCharArray(), ((((bestMs / 1000) % 60) < 10)
                            ? (new StringBuffer().append("0").append(Integer.toString((bestMs / 1000) % 60)).toString().toCharArray())
                            : Integer.toString((bestMs / 1000) % 60).toCharArray())});
                        cursorKind++;
                    }
                }
                ((TextBase) this).setHint(null);
                setPendingPhase(5);
                break;
            case 3:
                if (phase == 0) {
                    grid.loadSnapshot(shortTable, levelData[getCurrentLevel() * 8 + 0], paletteData, cellData.length);
                    grid.solve();
                    advanceTurn(true);
                    attempts = (int) Timers.elapsed(0);
                    String text = new String(((LocalizedTextBase) this).getText(122));
                    flagC = true;
                    flagD = true;
                    wrapText(text.toCharArray(), new char[][]{Integer.toString(2).toCharArray(),
                        Integer.toString(1).toCharArray(), new StringBuffer().append(attempts / 60000).append(":").toString().toCharArray(), ((((attempts / 1000) % 60) < 10)
                        ? (new StringBuffer().append("0").append(Integer.toString((attempts / 1000) % 60)).toString().toCharArray())
                        : Integer.toString((attempts / 1000) % 60).toCharArray())});
                    ((TextBase) this).setHint(null);
                    setPendingPhase(5);
                } else {
                    bestMs = (int) Timers.elapsed(0);
                    flagE = true;
                    if (((SoundState) this).isActive()) {
                        ((SoundScreen) this).play(5, 0);
                    }
                    if (attempts < bestMs) {
                        wrapText(new String(((LocalizedTextBase) this).getText(122)).toCharArray(), new char[][]{Integer.toString(1).toCharArray(),
                            Integer.toString(2).toCharArray(), new StringBuffer().append(bestMs / 60000).append(":").toString().toCharArray(), ((((bestMs / 1000) % 60) < 10)
                            ? (new StringBuffer().append("0").append(Integer.toString((bestMs / 1000) % 60)).toString().toCharArray())
                            : Integer.toString((bestMs / 1000) % 60).toCharArray())});
                        cursorFlag++;
                    } else {
                        wrapText(new String(((LocalizedTextBase) this).getText(122)).toCharArray(), new char[][]{Integer.toString(2).toCharArray(),
                            Integer.toString(2).toCharArray(), new StringBuffer().append(bestMs / 60000).append(":").toString().toCharArray(), ((((bestMs / 1000) % 60) < 10)
                            ? (new StringBuffer().append("0").append(Integer.toString((bestMs / 1000) % 60)).toString().toCharArray())
                            : Integer.toString((bestMs / 1000) % 60).toCharArray())});
                        cursorKind++;
                    }
                }
                ((TextBase) this).setHint(null);
                setPendingPhase(5);
                break;
            default:
                break;
        }
        if (flagE) {
            // When flagE is set by a second-phase result, both animation targets slide back to
            // their rest positions over 1280 ms, and timer 7 restarts to time that move.
            setAnimTarget(0, 0, 0, false, 0, 1280, false);
            setAnimTarget(1, 176, 0, false, 0, 1280, false);
            Timers.restart(7);
        }
        if (gameMode != 0) {
            // Level 11 in any non-zero mode gets this fixed cell write after the result, whichever
            // phase ran.
            if (getCurrentLevel() == 11) {
                grid.writeBits(44, 0, 5, 96);
            }
        }
        flagH = false;
    }

    /**
     * Decides whether the round ended this turn and calls pauseWith with 11 or 12 for the outcome.
     * Otherwise it goes to phase 6. More than one test can fire in a single call, and then the
     * last pauseWith wins.
     */
    private final void checkWinCondition() {
        boolean won;
        won = false;
        if (!compact) {
            if (isSpecialMode()) {
                if (getNoticeCount() > 0 && setSelection(6)) {
                    char[] hint = (char[]) ((TextBase) this).getHintText();
                    int textWidth = getBodyFont().getTextWidth(hint, 0, hint.length);
                    showPopup(iconImage, 1, 1, 10 + textWidth / 2, 208 - getPanelHeight(), 6, ((LocalizedTextBase) this).getText(131355));
                    Timers.restart(9);
                } else if (grid.markReachable(boardData, 0) && getSelection() == -1 && setSelection(10)) {
                    showLevel(131362);
                } else if (getSelection() == -1 && setSelection(3)) {
                    int left = 88;
                    // Shift binds looser than subtraction, so this is (originY - boardWidth) / 2,
                    // the same vertical offset written with brackets elsewhere.
                    int top = originY - boardWidth >> 1;
                    showPopup(iconImage, 8, 1, left + hintX + 0, top + hintY + ((FontScreen) this).getFont().getHeight() + 0, 3, ((LocalizedTextBase) this).getText(131356));
                    Timers.restart(9);
                }
            }
            if (hasLeftCharges()) {
                if (leftCount >= levelValue(0)) {
                    won = true;
                    pauseWith(11);
                }
            } else {
                // A value of -1 is counted. The non-compact board is won when no cell holds it and
                // the grid's value sum is zero.
                int[] values = {-1};
                int[] counts = new int[values.length];
                grid.countValues(values, counts, null);
                if (counts[0] == 0 && grid.sumValues() == 0) {
                    won = true;
                    pauseWith(11);
                }
            }
        } else {
            // Only the low bits and bit 0x4000 choose the rule set. Values 1 and 4 are the only
            // ones checked, and any other combination, including one with 0x4000 set, checks
            // nothing here.
            switch (energy & 0x4007) {
                case 1:
                    if (isSpecialMode() && getCharges(0) > 0 && setSelection(7)) {
                        showPopup(iconImage, 8, 1, 88 + leftTextX, ((originY - boardWidth) >> 1) + leftTextY + getHeaderFont().getHeight() + (getHeaderFont().getHeight() >> 1), 7, ((LocalizedTextBase) this).getText(131353));
                        Timers.restart(9);
                    }
                    if (leftCount >= levelValue(0) && leftSecondary >= levelValue(1)) {
                        if (gameMode == 2) {
                            if (phase == 0) {
                                won = true;
                                pauseWith(11);
                            }
                        } else {
                            won = true;
                            pauseWith(11);
                        }
                    }
                    // This test runs even after the one above has fired. If both sides meet their
                    // targets on the same turn, the right-hand outcome 12 is the one that remains.
                    if (rightCount >= levelValue(0) && dragOriginY >= levelValue(1)) {
                        if (gameMode == 2) {
                            if (phase == 1) {
                                won = true;
                                pauseWith(11);
                            }
                        } else {
                            won = true;
                            pauseWith(12);
                        }
                    }
                    break;
                case 4: {
                    int[] values = {0, 1, 2};
                    int[] counts = new int[values.length];
                    grid.countValues(values, counts, null);
                    int first = counts[0];
                    int second = counts[1];
                    int third = counts[2];
                    // The sum of the three counts is the divisor. If no cell holds 0, 1 or 2 this
                    // divides by zero and throws ArithmeticException.
                    int firstPercent = (100 * first) / (first + third + second);
                    int thirdPercent = (100 * third) / (first + third + second);
                    if (gameMode == 3) {
                        if (second == 0) {
                            won = true;
                            pauseWith(11);
                        }
                    } else {
                        // In the non-3 modes the tick counter rises once per check. Dividing by
                        // two means the level byte at offset 2 counts pairs of checks, so a value
                        // of 5 ends the round on the 10th check.
                        tickCounter++;
                        if (tickCounter / 2 >= levelData[getCurrentLevel() * 8 + 2]) {
                            // An equal share goes to outcome 12, not 11.
                            if (firstPercent > thirdPercent) {
                                won = true;
                                pauseWith(11);
                            } else {
                                won = true;
                                pauseWith(12);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Bits 0x2000 and 0x1000 are one-shot end requests. Each is cleared as it is honoured, so
        // it ends only one round.
        if ((energy & 0x2000) != 0) {
            energy &= 0xffffdfff;
            won = true;
            pauseWith(11);
        }
        if ((energy & 0x1000) != 0) {
            energy &= 0xffffefff;
            won = true;
            pauseWith(12);
        }
        if (!won) {
            setPhase(6);
        } else {
            Timers.stop(0);
            // finishTime is written only while it is still negative, so the first end recorded in
            // a session is kept until it is reset to -1 again.
            if (finishTime < 0L) {
                finishTime = System.currentTimeMillis() - startTime;
            }
        }
    }

    /**
     * Runs the same end tests as checkWinCondition, but only stops timer 0 and stamps finishTime.
     * It shows no popups and leaves the phase and the 0x2000 and 0x1000 bits unchanged. The two
     * methods must be kept in step.
     */
    private final void isGameOver() {
        boolean flag;
        flag = false;
        if (!compact) {
            if (hasLeftCharges()) {
                if (leftCount >= levelValue(0)) {
                    flag = true;
                }
            } else {
                int[] values = {-1};
                int[] counts = new int[values.length];
                grid.countValues(values, counts, null);
                if (counts[0] == 0 && grid.sumValues() == 0) {
                    flag = true;
                }
            }
        } else {
            switch (energy & 0x4007) {
                case 1:
                    if (leftCount >= levelValue(0) && leftSecondary >= levelValue(1)) {
                        if (gameMode == 2) {
                            if (phase == 0) {
                                flag = true;
                            }
                        } else {
                            flag = true;
                        }
                    }
                    if (rightCount >= levelValue(0) && dragOriginY >= levelValue(1)) {
                        if (gameMode == 2) {
                            if (phase == 1) {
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
                    grid.countValues(values, counts, null);
                    int first = counts[0];
                    int second = counts[1];
                    int third = counts[2];
                    // This has the same divide-by-zero risk as in checkWinCondition when none of
                    // the values 0, 1 or 2 is on the board.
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
        if ((energy & 0x2000) != 0) {
            flag = true;
        }
        if ((energy & 0x1000) != 0) {
            flag = true;
        }
        if (flag) {
            if (finishTime < 0L) {
                finishTime = System.currentTimeMillis() - startTime;
            }
            Timers.stop(0);
        }
    }

    /**
     * If collectPaths succeeds it goes straight to phase 8. Otherwise it goes to phase 7 and plays
     * sound 10. busy stays true in both cases.
     */
    private final void verifyScript() {
        busy = true;

        if (!grid.collectPaths(tileData)) {
        } else {
            setPhase(8);
            return;
        }
        setPhase(7);
        if (((SoundState) this).isActive()) {
            ((SoundScreen) this).play(10, 0);
        }
    }

    /**
     * For the first 500 ms of timer 10 the links are shuffled again on every call. After that,
     * input is unlocked and phase 1 starts with title 131305.
     */
    private final void waitForTimer() {
        if (Timers.elapsed(10) < 500L) {
            grid.randomizeLinks();
            return;
        } else {
            busy = false;
            setPhase(1);
            setTitle(((LocalizedTextBase) this).getText(131305));
            return;
        }
    }

    /**
     * Hands the turn to the other side when pieceLocked is set. The vote shares are added into
     * flashTicks and dropCount before phase flips between 0 and 1. The method always ends in phase
     * 11 and always returns true.
     */
    private final boolean advanceTurn(boolean flag) {
        busy = true;
        if (pieceLocked) {
            if (compact && (gameMode == 0 || flag)) {
                int[] values = {0, 1, 2};
                int[] counts = new int[values.length];
                grid.countValues(values, counts, null);
                int first = counts[0];
                int second = counts[1];
                int third = counts[2];
                // The shares are integer percentages, so they can add up to less than 100. For
                // example, counts of 1, 1 and 1 give 33 each. An empty count of all three throws
                // here.
                int firstPercent = (first * 100) / (first + second + third);
                int thirdPercent = (third * 100) / (first + second + third);
                flashTicks += firstPercent;
                dropCount += thirdPercent;
                if (phase == 0) {
                    phase = 1;
                    int lvl = levelData[getCurrentLevel() * 8 + 4];
                    // With autoPlay on, the automatic side may take an extra action when the level
                    // byte at offset 4 matches a case. Each case has its own score gate and random
                    // chance. For example, a roll of % 10 > 5 passes on 4 of the 10 results.
                    if (autoPlay) {
                        if (lvl == 10) {
                            if (getScoreBase() >= mapLevel((0 + tierFor(getCurrentLevel())))) {
                                setLastMove(getLastMove() + 1);
                                if (Math.abs(getRandom().nextInt()) % 10 > 5) {
                                    setUndoCount(getUndoCount() + 2);
                                    setAction(0 + tierFor(getCurrentLevel()));
                                }
                            }
                        } else if (lvl == 7) {
                            if (getScoreBase() >= mapLevel((0 + tierFor(getCurrentLevel())))) {
                                setLastMove(getLastMove() + 1);
                                if (Math.abs(getRandom().nextInt()) % 10 > 4) {
                                    setUndoCount(getUndoCount() + 2);
                                    setAction(0 + tierFor(getCurrentLevel()));
                                }
                            }
                        } else if (lvl == 2) {
                            if (getScoreBase() >= mapLevel((0))) {
                                setLastMove(getLastMove() + 1);
                                if (Math.abs(getRandom().nextInt()) % 10 > 7) {
                                    setUndoCount(getUndoCount() + 1);
                                    setAction(0);
                                }
                            }
                        } else if (lvl == 9) {
                            if (getCharges(0) > getScore(0) + 10) {
                                if (getScoreBase() >= mapLevel((0 + tierFor(getCurrentLevel())))) {
                                    setLastMove(getLastMove() + 1);
                                    setUndoCount(getUndoCount() + 2);
                                    setAction(0 + tierFor(getCurrentLevel()));
                                }
                            }
                        } else if (canSwap && getCurrentLevel() == 11) {
                            if (grid.readBitsOf(grid.cellIndex(4, 5), 0, 7) != 7) {
                                canSwap = false;
                                setLastMove(getLastMove() + 1);
                                setUndoCount(getUndoCount() + 2);
                                setAction(1 + tierFor(getCurrentLevel()));
                            } else {
                                canSwap = false;
                            }
                        } else if (getMode() == 2 && canSwap && getCurrentLevel() == 19) {
                            canSwap = false;
                            setLastMove(getLastMove() + 1);
                            setUndoCount(getUndoCount() + 2);
                            setAction(1 + tierFor(getCurrentLevel()));
                        } else if (getMode() == 2 && canSwap && getCurrentLevel() == 28) {
                            canSwap = false;
                            setLastMove(getLastMove() + 1);
                            setUndoCount(getUndoCount() + 2);
                            setAction(1 + tierFor(getCurrentLevel()));
                        } else {
                            if (getScoreBase() >= mapLevel((0 + tierFor(getCurrentLevel())))) {
                                if (Math.abs(getRandom().nextInt()) % 10 > 7) {
                                    setLastMove(getLastMove() + 1);
                                    setUndoCount(getUndoCount() + 2);
                                    setAction(0 + tierFor(getCurrentLevel()));
                                }
                            }
                        }
                    }
                    setAnimTarget(0, -12, 12, false, 420, 640, false);
                    setAnimTarget(1, 176, 0, false, 0, 640, false);
                    cursorSprite2 = new AnimationTrack(imagePool, 2, true);
                    cursorSprite2.setPlayMode(1);
                    bottomLayer = new AnimationTrack(imagePool, 3, true);
                    bottomLayer.setPlayMode(0);
                    Timers.restart(7);
                    if (isSpecialMode()) {
                        if (!gameOver && getCurrentLevel() == 0) {
                            setTitle(((LocalizedTextBase) this).getText(131368));
                            gameOver = true;
                        }
                    }
                    // eventFlag2 is reset on every switch to phase 1 and set again only on level
                    // 0, with a 3-in-10 chance.
                    eventFlag2 = false;
                    if (getCurrentLevel() == 0) {
                        if (Math.abs(getRandom().nextInt()) % 10 > 6) {
                            eventFlag2 = true;
                        }
                    }
                } else if (phase == 1) {
                    phase = 0;
                    setAnimTarget(0, 0, 0, false, 0, 640, false);
                    setAnimTarget(1, 188, 12, false, 420, 640, false);
                    cursorSprite2 = new AnimationTrack(imagePool, 1, true);
                    cursorSprite2.setPlayMode(1);
                    bottomLayer = new AnimationTrack(imagePool, 3, true);
                    bottomLayer.setPlayMode(0);
                    Timers.restart(7);
                }
            }
            pieceLocked = false;
        }
        // The achievement check runs only in gameMode 0, and only queues phase 8. The immediate
        // phase is always 11.
        if (gameMode == 0) {
            if (checkTotalAchievements()) {
                setPendingPhase(8);
            }
        }
        setPhase(11);
        flag = true;
        debugMode = false;
        advancing = false;
        return flag;
    }

    /**
     * Runs the opponent's move search across several frames. The first call with menuShown set
     * only sizes cellKinds and returns. The next call tries every candidate, scores each into
     * cellKinds and picks pendingDirection.
     */
    private final void resolveTurn() {
        if (!isReady()) {
        } else {
            // Counter 2 copies counter 1 when the right side has reached target 0. Otherwise it
            // copies counter 0 when the second target is met. If neither is met, it picks one of
            // the two at even odds.
            if (rightCount >= levelValue(0)) {
                grid.setCounter(2, grid.getCounter(1));
            } else {
                if (dragOriginY >= levelValue(1)) {
                    grid.setCounter(2, grid.getCounter(0));
                } else if (Math.abs(getRandom().nextInt()) % 100 >= 50) {
                    grid.setCounter(2, grid.getCounter(1));
                } else {
                    grid.setCounter(2, grid.getCounter(0));
                }
            }
        }
        if (!menuShown) {
            return;
        }
        if (cellKinds == null) {
            if (getAction() == -1) {
                // tile pairs run until a -1 marker
                int count = 0;
                // Each candidate is a pair of cell indices. For example, {3,4,7,8,-1} gives two
                // candidates. With no -1 marker the whole array is read, and a trailing odd byte
                // still counts as one candidate.
                for (int index = 0; index < tileData.length && tileData[index] != -1; index += 2) {
                    count++;
                }

                cellKinds = new int[count];
                matchCount = 0;
                return;
            } else {
                // When an action is chosen, each free cell is a candidate, and choices is kept so
                // that the chosen index can later be mapped back to a cell.
                choices = grid.freeCells();
                cellKinds = new int[choices.length];
                matchCount = 0;
                return;
            }
        }
        int kind = getKindAt(getCurrentLevel());
        lastDirection = -1;
        do {
            if (matchCount >= cellKinds.length) {
                break;
            }
            if (getAction() == -1) {
                grid.beginPass();
                grid.tryPick(tileData[matchCount << 1]);
                grid.tryPick(tileData[(matchCount << 1) + 1]);
                // resolvePair is called twice. Only the result of the second call decides whether
                // the cascade below runs.
                grid.resolvePair(false);
                if (grid.resolvePair(false)) {
                    boolean flag = grid.settleCells((phase == 0 && autoPlay) || (phase == 1 && phaseOneReady), compact, busy, false);
                    // The loop only advances when updateAll returns false. If it keeps returning
                    // true while flag is true, the loop never ends, and the same applies to the
                    // loop in the other branch.
                    while (flag) {
                        if (!grid.updateAll(false)) {
                            grid.processAll(true, false);
                            flag = grid.settleCells((phase == 0 && autoPlay) || (phase == 1 && phaseOneReady), compact, busy, false);
                        }
                    }
                }
                if (kind == 3) {
                    // For kind 3, a pair touching a cell whose low bits read 5 is kept as
                    // lastDirection and altDirection. A later pair overwrites an earlier one, and
                    // lastDirection stays -1 if none match.
                    int firstBits = grid.readBits(grid.values[tileData[matchCount << 1]], 0, 7);
                    int secondBits = grid.readBits(grid.values[tileData[(matchCount << 1) + 1]], 0, 7);
                    if (firstBits == 5 || secondBits == 5) {
                        lastDirection = tileData[matchCount << 1];
                        altDirection = tileData[(matchCount << 1) + 1];
                    }
                }
                cellKinds[matchCount] = grid.endPass();
                matchCount++;
                continue;
            } else {
                grid.beginPass();
                playMoveSound(-1, -1, getAction());
                grid.clearAll();
                grid.harvest(true, false, false);
                boolean flag1;
                for (flag1 = true; flag1;) {
                    if (!grid.updateAll(false)) {
                        grid.processAll(true, false);
                        flag1 = grid.settleCells((phase == 0 && autoPlay) || (phase == 1 && phaseOneReady), compact, busy, false);
                    }
                }
                cellKinds[matchCount] = grid.endPass();
                matchCount++;
                continue;
            }
        } while (true);
        if (kind != 6) {
            compactCells();
        }
        if (getAction() == -1) {
            // getAux acts as a percentage. The pick is aux percent of the way through the
            // candidates, doubled into a tileData byte offset. For example, aux 50 with 11
            // candidates gives (50*10/100)<<1 = 10.
            pendingDirection = (((grid.getAux() * (cellKinds.length - 1)) / 100) << 1);
            if ((energy & 0x4007) == 1) {
                int firstIndex = findFirstNonzero();
                int roll = Math.abs(getRandom().nextInt()) % 100;
                // In rule set 1 only the top aux percent of rolls pick a candidate, spread over
                // the entries from the first non-zero one onward. For example, aux 20, roll 90, 10
                // candidates and first index 2 give ((10*8)/20+2)<<1 = 12. All other rolls take
                // the first pair.
                if (roll > 100 - grid.getAux() && firstIndex >= 0) {
                    pendingDirection = (((roll - (100 - grid.getAux())) * (cellKinds.length - firstIndex)) / grid.getAux() + firstIndex) << 1;
                } else {
                    pendingDirection = 0;
                }
            }
        } else if (getLastMove() == 2) {
            byte[] linked = grid.linkedCells();

            // An empty linked array makes the modulo throw. The chosen linked cell is written into
            // choices at that same index, so linked must not be longer than choices.
            pendingDirection = Math.abs(getRandom().nextInt()) % linked.length;
            choices[pendingDirection] = linked[pendingDirection];
        } else {
            if (getAction() == 0) {
                pendingDirection = cellKinds.length - 1;
            } else {
                int[] values = {2, 0};
                int[] counts = new int[values.length];
                grid.countValues(values, counts, null);
                // The gap between the counts of values 2 and 0 is scaled by 23 and clamped to the
                // last candidate. For example, a gap of 5 with 10 candidates gives 50/23 = 2.
                pendingDirection = (Math.abs(counts[0] - counts[1]) * cellKinds.length) / 23;
                if (pendingDirection >= cellKinds.length) {
                    pendingDirection = cellKinds.length - 1;
                }
            }
        }
        animating = false;
        // Clearing cellKinds makes the next call with menuShown set start a new search.
        cellKinds = null;
        setPhase(10);
        return;
    }
}
