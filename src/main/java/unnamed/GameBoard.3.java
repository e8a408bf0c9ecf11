package unnamed;

/**
 * Game board screen: the per-tick update, the handlers for the play, drop and wait
 * phases, and the hint search.
 */
public abstract class GameBoard extends Screen {

    private boolean eventFlag2;
    /**
     * Three offsets spaced 11 apart, indexed by row.
     */
    public static final byte[] ROW_OFFSETS = new byte[] {0, 11, 22};
    private int[][] frameSteps;
    private int dragOriginY;
    public int animFrame;
    public int animDelay;
    private int dragStartY;
    private boolean started;
    private int[] animSlots;
    public int currentIndex;
    private int[] actionStates;
    private int cursor;
    private int heldPiece;
    private Board grid;
    private byte[] tileData;
    private int originY;
    private static ImageBank borderImages;
    private static ImageBank fontLarge;
    public static ImageBank titleImages;
    public static ImageBank icons;
    private boolean gameOver;
    private boolean awaitingInput;
    public int phase;
    private int holdCount;
    public boolean dropping;
    private int[] anchorCells;
    private boolean autoPlay;
    private boolean phaseOneReady;
    private byte flagByte;
    private boolean pieceLocked;
    private boolean landed;
    private boolean compact;
    private boolean busy;
    private int energy;
    private int leftCount;
    private int rightCount;
    private int cursorRow;
    public static int lastTickA;
    public static int bestScore;
    private int cursorRow2;
    public static byte[] levelData;
    private int selectStart;
    private boolean advancing;
    public static boolean debugMode = false;
    private boolean finishing;
    private int boardWidth;
    private int lastAction;
    private int sampleState;
    private boolean dirtyFlag;
    private char[][] textLines;
    private boolean menuShown;
    private int hintCount;
    private int frameIndex;
    private int nextState;
    private AnimationTrack cursorSprite2;
    private AnimationTrack bottomLayer;
    public static AnimationTrack messages;
    private AnimationTrack flashSprite;
    private int mode;
    private boolean[] keysPressed;
    private boolean soundOn2;
    private boolean timerArmed;
    private boolean blinkOn;
    private int targetBoost;
    private boolean timeoutFired;
    public static int frameCounter;
    private static byte currentScreen = 0;
    public static long startTime = -1L;
    public static long endTime = -1L;
    public static byte flashCounter = 0;
    public static byte gameMode = 0;
    public static byte difficulty = 1;
    public static byte livesUsed = 0;
    public static boolean flagA = false;
    public static int attempts = 0;
    public static int bestMs = 0;
    public static boolean flagB = false;
    public static boolean flagC = false;
    public static boolean flagD = false;
    public static boolean flagE = false;
    public static boolean optionEnabled = true;
    public static boolean messageShown = false;
    public static boolean allowActions = false;
    private byte dropDelay;

    /**
     * Per-tick update. It shows at most one intro or status message, handles timers and input,
     * runs the handler for the current phase, and then advances the drawing layer and the sprites.
     * Key 22 skips everything after the message block and calls beginLevel() instead.
     */
    private final void advanceSelection(int pad) {
        if (currentIndex > 0) {
            queueAction(10);
        }
        // In a non-zero game mode, no message is shown while any animation is running or a hint is
        // pending; the hint timer is restarted instead.
        if (gameMode != 0 && (!allAnimsIdle() || hintCount != 0)) {
            resetMoveState();
        } else if (!menuShown && hintCount == 0) {
            boolean shown = false;
            if (!isFixedMap()) {
                FrameTimer.reset(0);

                if (getCurrentLevel() == 10 || getCurrentLevel() == 17) {
                    wrapText(((TextScreen) this).getText(112), (char[][]) null);
                    shown = true;
                } else if (hasLeftCharges()) {
                    // A piece's name is at text index 128 + piece + code * 5. For example, piece 2
                    // with code 1 gives text 135.
                    char[][] s = new char[][] {Integer.toString(levelValue(0)).toCharArray(), ((TextScreen) this).getText(128 + grid.pieceFor(0) + getPieceCode(grid.pieceFor(0)) * 5)};

                    shown = true;
                    wrapText(((TextScreen) this).getText(113), s);
                } else {
                    wrapText(((TextScreen) this).getText(111), (char[][]) null);
                    shown = true;
                }
            } else if (gameMode != 0) {
                char[][] dragonText = null;
                String t = "";
                // flagB makes the next pass show the follow-up text 121 with argument "1 ",
                // through the flagB branch below.
                flagB = true;
                switch (gameMode) {
                    case 1 -> {
                        dragonText = new char[][] {
                                "1".toCharArray(),
                                ((TextScreen) this).getText(128 + grid.pieceFor(0) + getPieceCode(grid.pieceFor(0)) * 5),
                                Integer.toString(30).toCharArray(),
                                Integer.toString(livesUsed + 1).toCharArray()
                        };

                        if (difficulty > 1) {
                            t = new String(((TextScreen) this).getText(115));
                            t = t + "\n" + new String(((TextScreen) this).getText(120));
                        } else {
                            t = new String(((TextScreen) this).getText(120));
                        }
                        wrapText(t.toCharArray(), dragonText);
                    }
                    case 2 -> {
                        dragonText = new char[][] {"1".toCharArray(), null, null, Integer.toString(livesUsed + 1).toCharArray()};
                        if (difficulty > 1) {
                            t = new String(((TextScreen) this).getText(115));
                            t = t + "\n" + new String(((TextScreen) this).getText(119));
                        } else {
                            t = new String(((TextScreen) this).getText(119));
                        }
                        wrapText(t.toCharArray(), dragonText);
                    }
                    case 3 -> {
                        dragonText = new char[][] {
                                "1".toCharArray(),
                                ((TextScreen) this).getText(117),
                                null,
                                Integer.toString(livesUsed + 1).toCharArray()
                        };

                        if (difficulty > 1) {
                            t = new String(((TextScreen) this).getText(115));
                            t = t + "\n" + new String(((TextScreen) this).getText(116));
                        } else {
                            t = new String(((TextScreen) this).getText(116));
                        }
                        wrapText(t.toCharArray(), dragonText);
                    }
                }
                shown = true;
            } else {
                // Maps the legend byte to a text offset from 146. The legend byte is 1-based: a
                // value of 1 gives text 146, and 7 gives text 152. A legend byte of 0, or above
                // 10, would index outside this table.
                byte[] texts = new byte[] {0, 1, 3, 2, 2, 2, 4, 6, 8, 9};
                // levelData holds 8 bytes per level. Byte 4 is the legend, and byte 2 is the time
                // value used by the timers below.
                byte leg = levelData[getCurrentLevel() * 8 + 4];
                String legendText = new String(((TextScreen) this).getText(146 + texts[leg - 1]));
                String txt;
                // Only the masked value 1 takes the piece-goal wording. Any other value uses text
                // 114 with the level's byte 2 as its argument.
                if ((energy & 0x4007) == 1) {
                    char[][] args = null;
                    if (hasRightCharges()) {
                        txt = new String(((TextScreen) this).getText(175));
                        String txt2 = new String("\n" + "\n" + txt);
                        args = new char[][] {
                                Integer.toString(levelValue(0)).toCharArray(),
                                ((TextScreen) this).getText(128 + grid.pieceFor(0) + getPieceCode(grid.pieceFor(0)) * 5),
                                Integer.toString(levelValue(1)).toCharArray(),
                                ((TextScreen) this).getText(128 + grid.pieceFor(1) + getPieceCode(grid.pieceFor(1)) * 5)
                        };

                        wrapText((legendText + txt2).toCharArray(), args);
                    } else {
                        char[][] levelValues = null;
                        txt = new String(((TextScreen) this).getText(113));
                        String txt2 = new String("\n" + "\n" + txt);
                        levelValues = new char[][] {
                                Integer.toString(levelValue(0)).toCharArray(),
                                ((TextScreen) this).getText(128 + grid.pieceFor(0) + getPieceCode(grid.pieceFor(0)) * 5)
                        };

                        wrapText((legendText + txt2).toCharArray(), levelValues);
                    }
                } else {
                    txt = new String(((TextScreen) this).getText(114));
                    txt = new String("\n" + "\n" + txt);
                    char[][] args = null;
                    args = new char[][] {
                            Integer.toString(levelData[getCurrentLevel() * 8 + 2]).toCharArray()
                    };

                    wrapText((legendText + txt).toCharArray(), args);
                }
                shown = true;
            }
            // Every branch above sets shown, so whenever a message was built, the hint is cleared
            // and action 5 is queued.
            if (shown) {
                ((HintScreen) this).setHint(null);
                queueAction(5);
            }
            menuShown = true;
        } else if (gameMode != 0) {
            // The flags are checked in the order D, C, B, E, and each one is cleared as it is
            // handled, so one pending message is shown per tick.
            if (flagD) {
                String t = new String(((TextScreen) this).getText(116));
                flagD = false;
                wrapText(t.toCharArray(), new char[][] {Integer.toString(2).toCharArray(), ((TextScreen) this).getText(118)});
                ((HintScreen) this).setHint(null);
                queueAction(5);
            } else if (flagC) {
                messageShown = true;
                String t = new String(((TextScreen) this).getText(121));
                flagC = false;

                wrapText((t).toCharArray(), new char[][] {"2 ".toCharArray(), ((TextScreen) this).getText(118)});
                ((HintScreen) this).setHint(null);
                queueAction(5);
            } else if (flagB) {
                messageShown = true;
                flagB = false;
                wrapText(((TextScreen) this).getText(121), new char[][] {"1 ".toCharArray()});

                ((HintScreen) this).setHint(null);
                queueAction(5);
            } else if (flagE) {
                // Mode 1 compares the two side counts, and a tie uses text 125. Other modes
                // compare attempts against bestMs.
                if (gameMode == 1) {
                    if (leftCount > rightCount) {
                        wrapText(((TextScreen) this).getText(124), new char[][] {Integer.toString(1).toCharArray()});
                    } else if (rightCount > leftCount) {
                        wrapText(((TextScreen) this).getText(124), new char[][] {Integer.toString(2).toCharArray()});
                    } else {
                        wrapText(((TextScreen) this).getText(125), new char[][] {Integer.toString(2).toCharArray()});
                    }
                } else if (attempts < bestMs) {
                    wrapText(((TextScreen) this).getText(124), new char[][] {Integer.toString(1).toCharArray()});
                } else {
                    wrapText(((TextScreen) this).getText(124), new char[][] {Integer.toString(2).toCharArray()});
                }
                flagE = false;
                flagA = true;
                ((HintScreen) this).setHint(null);
                queueAction(5);
            }
        } else if (hintCount == 0
                && ((getCurrentLevel() == 12 && keysPressed[11]) || (getCurrentLevel() == 20 && keysPressed[12]) || (getCurrentLevel() == 29 && keysPressed[13]) || (getCurrentLevel() == 1 && keysPressed[14]))) {
            char[][] args = null;
            String t = "";
            String txt;
            switch (getCurrentLevel()) {
                case 12 -> {
                    setUnlockedAt(11, false);
                    t = new String(((TextScreen) this).getText(44));
                }
                case 1 -> {
                    setUnlockedAt(14, false);
                    t = new String(((TextScreen) this).getText(43));
                }
                case 20 -> {
                    setUnlockedAt(12, false);
                    t = new String(((TextScreen) this).getText(45));
                }
                case 29 -> {
                    setUnlockedAt(13, false);
                    t = new String(((TextScreen) this).getText(46));
                }
            }
            txt = new String(((TextScreen) this).getText(42));
            args = new char[][] {
                    Integer.toString(2).toCharArray()
            };

            wrapText((txt + " " + t).toCharArray(), args);
            ((HintScreen) this).setHint(null);
            queueAction(5);
            // The end time is recorded when one of these unlock messages is shown.
            endTime = System.currentTimeMillis();
            flashCounter = 0;
        }

        if (((InputScreen) this).isKeyDown(22)) {
            beginLevel();
        } else {
            if (((SoundScreen) this).isActive()) {
                // The warning sound plays once, at three quarters of the level time. The time
                // value times 45000 ms is 3/4 of the value times 60000 ms. For example, a value of
                // 2 plays the sound at 90000 ms, against a limit of 120000 ms. timeoutFired stops
                // it from repeating.
                if (!timeoutFired && FrameTimer.elapsed(0) > levelData[getCurrentLevel() * 8 + 2] * 3000 * 15 && !compact) {
                    if (((SoundScreen) this).isActive()) {
                        ((SoundManager) this).play(3, 0);
                    }
                    timeoutFired = true;
                }
            }
            // The level time limit is byte 2 in minutes. For example, 3 gives 180000 ms. Once it
            // is reached, play pauses into phase 12 with state 12. The phase check keeps this from
            // firing again while already paused.
            if (!compact && FrameTimer.elapsed(0) >= levelData[getCurrentLevel() * 8 + 2] * 60000
                    && getPhase() != 12) {
                pauseWith(12);
            }
            if (isSpecialMode()) {
                // In special mode, one notice is shown at a quarter of the level time (the value
                // times 15000 ms). It is shown only if no selection is active, and timerArmed
                // makes it one-shot. Timer 9 is restarted here and is used by the 5-second check
                // further down.
                if (!compact && FrameTimer.elapsed(0) >= levelData[getCurrentLevel() * 8 + 2] * 15000
                        && getPhase() != 12) {
                    if (timerArmed) {
                        if (getSelection() == -1) {
                            if (setSelection(4)) {

                                int[] borderDims = fontLarge.getBounds(2);

                                int xStart = 88;
                                // The notice is centred vertically in the gap between originY and
                                // boardWidth.
                                int yStart = (originY - boardWidth) >> 1;
                                this.drawIconText(icons, 8, 1, xStart + 0, yStart + (borderDims[3] >> 1) + 0, (1 << 2), ((TextScreen) this).getText(131357));
                                FrameTimer.reset(9);
                                timerArmed = false;
                            }
                        }
                    }
                }
            }
            grid.update(14, 14);
            // The phase is read once, after grid.update(). The dispatch below uses this snapshot,
            // even if moveCursor() changes the phase in between.
            int j = getPhase();

            if (getPhase() != 12) {
                if (phase == 0 && autoPlay || phase == 1 && phaseOneReady) {

                    if ((compact && j == 0 && !grid.isBusy())
                            || !compact || gameMode != 0) {
                        if (gameMode == 0 || allowActions) {
                            boolean x1 = ((InputScreen) this).isKeyDown(2) || ((InputScreen) this).isKeyDown(15);
                            boolean x2 = ((InputScreen) this).isKeyDown(8) || ((InputScreen) this).isKeyDown(16);
                            boolean y1 = ((InputScreen) this).isKeyDown(4) || ((InputScreen) this).isKeyDown(17);
                            boolean y2 = ((InputScreen) this).isKeyDown(6) || ((InputScreen) this).isKeyDown(18);
                            boolean a = ((InputScreen) this).isKeyDown(5) || ((InputScreen) this).isKeyDown(14);

                            // Selection input is ignored while a piece is locked, and also outside
                            // phase 0 when the board is busy, unless in compact mode. Cursor
                            // movement still goes through.
                            if (pieceLocked) {
                                a = false;
                            }
                            if (compact || j == 0 && !grid.isBusy()) {
                            } else {
                                a = false;
                            }
                            moveCursor(x1, x2, y1, y2, a);
                        }
                    }
                }
            }

            if (isSpecialMode()) {
                // After 5 s on timer 9, a pending selection is committed. Its state is chosen,
                // vibration is set, the selection is cleared, and the board waits for input.
                // Selections 9 and 15 both map to state 9.
                if (FrameTimer.elapsed(9) > 5 * 1000) {
                    if (getSelection() == 3) {
                        selectState(3);
                        setVibrate(true);
                        setSelection(-1);
                        awaitingInput = true;

                    } else if (getSelection() == 7) {
                        selectState(7);
                        setVibrate(true);
                        setSelection(-1);
                        awaitingInput = true;

                    } else if (getSelection() == 9 || getSelection() == 15) {
                        selectState(9);
                        setVibrate(true);
                        setSelection(-1);
                        awaitingInput = true;
                    } else if (getSelection() == 6) {
                        selectState(6);
                        setVibrate(true);
                        setSelection(-1);
                        awaitingInput = true;
                    } else if (getSelection() == 4) {
                        selectState(4);
                        setVibrate(true);
                        setSelection(-1);
                        awaitingInput = true;
                    } else if (getSelection() == 10) {
                        selectState(10);
                        setVibrate(true);
                        setSelection(-1);
                        awaitingInput = true;
                    }
                }
            }

            // The phase snapshot is published before dispatch, so the redraw matches the handler
            // that runs on this tick.
            GameState.redraw = j;

            switch (j) {
                case 0:
                    handlePlay();
                    break;
                case 4:
                    handleStart();
                    break;
                case 1:
                    // The isGameOver() result is ignored here. Only handleDrop() decides the next
                    // phase.
                    isGameOver();
                    handleDrop();
                    break;
                case 3:
                    handleWait();
                    break;
                case 10:
                    planNextMove();
                    break;
                case 11:
                    findHint();
                    break;
                case 12:
                    waitAndRetry();
                    break;
                case 7:
                    waitForTimer();
                    break;
                case 5:
                    checkWinCondition();
                    break;
                case 6:
                    verifyScript();
                    break;
                case 9:
                    resolveTurn();
                    break;
                case 8:
                    advanceTurn(false);
                    break;
            }

            ((Screen) this).drawLayer(pad);
            if (isFixedMap()) {
                advanceAnim((int) FrameTimer.elapsed(7));
            }
            updateSprites(pad);

            cursorSprite2.advance(pad);
            // Once the bottom layer finishes, it is dropped so it is no longer advanced. The null
            // check guards every later tick.
            if (bottomLayer != null) {
                if (!bottomLayer.isFinished()) {
                    bottomLayer.advance(pad);
                } else {
                    bottomLayer = null;
                }
            }
            if (flashSprite != null) {
                flashSprite.advance(pad);
            }
            // dropDelay is reset on every tick unless in compact mode.
            if (!compact) {
                dropDelay = 0;
            }
        }
    }

    /**
     * Phase 12 handler. It plays one stored frame step every 200 ms on timer 3, and animation is
     * turned off on the last step. After all steps have played, a non-zero game mode waits a
     * further 1000 ms and shows the result. Mode 0 queues nextState instead, or action 9 when
     * checkAchievements() reports true.
     */
    private final void waitAndRetry() {
        if (FrameTimer.elapsed(3) > 200) {
            frameIndex++;
            if (frameIndex < frameSteps.length) {
                FrameTimer.reset(3);
                grid.applyFrame(frameSteps[frameIndex]);
                if (frameIndex == frameSteps.length - 1) {
                    grid.setAnimating(false);
                }
            } else {
                if (gameMode != 0) {
                    if (FrameTimer.elapsed(3) > 1000) {
                        ((Screen) this).hideOverlay();

                        showResult();
                        FrameTimer.reset(3);
                    }
                } else {
                    FrameTimer.reset(3);
                    if (checkAchievements(nextState == 11)) {
                        queueAction(9);
                    } else {
                        queueAction(nextState);
                    }
                }
            }
        }
    }

    // Tries the candidate swaps in tileData (pairs, ended by -1) and keeps the first one
    // that would line up pieces as the hint.
    private final void findHint() {
        // The hint timer restarts here, so the hint highlight in handlePlay() waits its full delay
        // again.
        FrameTimer.reset(1);

        // The first candidate pair is the default hint when no swap qualifies.
        anchorCells[0] = tileData[0];
        anchorCells[1] = tileData[1];

        // k walks the pairs two at a time. m becomes 1 on the first hit, which ends the loop.
        int k = 0, m = 0;

        if ((energy & 0x4007) == 1) {
            // The -1 value is read before the length test, so tileData must end with -1. Without
            // it, the read past the end throws. Each entry also needs a partner at k + 1.
            while (tileData[k] != -1 && k < tileData.length && m == 0) {
                int p = grid.getCellField(tileData[k], 0, 7);
                int p2 = grid.getCellField(tileData[k + 1], 0, 7);

                // The two cells' pieces are swapped temporarily and always restored below. This
                // keeps the board unchanged, whether or not a hint was found.
                grid.setCellField(tileData[k], p2, 0, 7);
                grid.setCellField(tileData[k + 1], p, 0, 7);
                // In this mode, only a swap that moves the goal piece into place counts, and only
                // when it leaves a run of at least 2 more in some direction.
                if (p == grid.pieceFor(0)) {
                    for (int i = 0; i < 4; i++) {
                        if (grid.runLength(tileData[k + 1], i) >= 2) {
                            anchorCells[0] = tileData[k];
                            anchorCells[1] = tileData[k + 1];
                            m = 1;
                        }
                    }
                }
                if (p2 == grid.pieceFor(0)) {
                    for (int i = 0; i < 4; i++) {
                        if (grid.runLength(tileData[k], i) >= 2) {
                            anchorCells[0] = tileData[k];
                            anchorCells[1] = tileData[k + 1];
                            m = 1;
                        }
                    }
                }

                grid.setCellField(tileData[k], p, 0, 7);
                grid.setCellField(tileData[k + 1], p2, 0, 7);
                k += 2;
            }
        } else {
            while (tileData[k] != -1 && k < tileData.length && m == 0) {
                int tot = 0;
                int max = 0;
                int p = grid.getCellField(tileData[k], 0, 7);
                int p2 = grid.getCellField(tileData[k + 1], 0, 7);

                grid.setCellField(tileData[k], p2, 0, 7);
                grid.setCellField(tileData[k + 1], p, 0, 7);

                // Other modes check both cells of the swap. A run of at least 2, or a cell with at
                // least 1 neighbour on each side, counts when one of the 3 cells along it has a
                // non-zero value in field 3..24. The break leaves this inner loop only. The
                // restore below still runs before the outer loop ends on m.
                for (int a = 0; a < 2; a++) {
                    byte q = tileData[k + a];
                    // lineL is not reset between directions, so max is a running total across
                    // them. Only max > 0 matters.
                    int lineL = 0;

                    if (grid.runLength(q, 0) >= 2) {
                        for (int i = 0; i < 3; i++) {
                            if (grid.getCellField(q - i, 3, 24) != 0) {
                                lineL++;
                            }
                        }
                        if (lineL > max) {
                            max = lineL;
                        }
                    }

                    if (grid.runLength(q, 1) >= 2) {
                        for (int i = 0; i < 3; i++) {
                            if (grid.getCellField(q + i, 3, 24) != 0) {
                                lineL++;
                            }
                        }
                        if (lineL > max) {
                            max = lineL;
                        }
                    }

                    if (grid.runLength(q, 2) >= 2) {
                        for (int i = 0; i < 3; i++) {
                            if (grid.getCellField(q - grid.getColumns() * i, 3, 24) != 0) {
                                lineL++;
                            }
                        }
                        if (lineL > max) {
                            max = lineL;
                        }
                    }

                    if (grid.runLength(q, 3) >= 2) {
                        for (int i = 0; i < 3; i++) {
                            if (grid.getCellField(q + grid.getColumns() * i, 3, 24) != 0) {
                                lineL++;
                            }
                        }
                        if (lineL > max) {
                            max = lineL;
                        }
                    }

                    if (grid.runLength(q, 0) >= 1 && grid.runLength(q, 1) >= 1) {
                        for (int i = 0; i < 3; i++) {
                            if (grid.getCellField(q + i - 1, 3, 24) != 0) {
                                lineL++;
                            }
                        }
                        if (lineL > max) {
                            max = lineL;
                        }
                    }

                    if (grid.runLength(q, 3) >= 1 && grid.runLength(q, 2) >= 1) {
                        for (int i = 0; i < 3; i++) {
                            if (grid.getCellField(q + grid.getColumns() * (i - 1), 3, 24) != 0) {
                                lineL++;
                            }
                            if (lineL > max) {
                                max = lineL;
                            }
                        }
                    }

                    if (max > 0) {
                        anchorCells[0] = tileData[k];
                        anchorCells[1] = tileData[k + 1];
                        m = 1;
                        break;
                    }
                }

                grid.setCellField(tileData[k], p, 0, 7);
                grid.setCellField(tileData[k + 1], p2, 0, 7);
                k += 2;
            }
        }

        // The search always returns to phase 0, whether or not a new hint was found.
        setPhase(0);
    }

    /**
     * Clears the hint highlight and restarts its delay.
     */
    private void resetMoveState() {
        dropping = false;
        holdCount = 0;
        FrameTimer.reset(1);
    }

    /**
     * Phase 0 handler: it controls the hint highlight, detects matches, and handles the key that
     * queues action 14.
     */
    private final void handlePlay() {
        // In mode 1, after a recorded start, play pauses with state 11 once 30 s have passed on
        // timer 0.
        if (startTime != -1L && gameMode == 1) {
            if (FrameTimer.elapsed(0) > 30 * 1000) {
                pauseWith(11);
            }
        }
        lastTickA = 0;
        bestScore = 0;
        if ((phase == 0 && autoPlay)
                || (phase == 1 && phaseOneReady)) {
            // The hint delay grows by 200 ms for each highlight already shown. For example, with
            // holdCount 2, the next step comes at 4400 ms. After the 4th step, the count and the
            // timer reset.
            if (FrameTimer.elapsed(1) >= (4000 + holdCount * 200)) {

                if (holdCount == 0 && ((SoundScreen) this).isActive()) {
                }
                if (holdCount >= 4) {
                    FrameTimer.reset(1);
                    holdCount = 0;
                    dropping = false;
                } else {
                    holdCount++;
                    dropping = true;
                }
            }
            if (dropping) {
                // The highlight is drawn until 100 ms before the next step. For example, with
                // holdCount 2, it is drawn until 4300 ms.
                if (FrameTimer.elapsed(1) < 4000 + holdCount * 200 - 200 + 100) {
                    grid.highlightSwap(anchorCells[0], anchorCells[1], 4);
                }
            }
            // Advancing skips the match check and goes to phase 3. A real match goes to phase 1
            // and commits any pending selection.
            if (grid.findMatches(true) || advancing) {
                if (!advancing) {
                    landed = true;
                    if (isSpecialMode()) {
                        if (getSelection() == 2) {
                            selectState(2);
                            setVibrate(true);
                            setSelection(-1);

                        } else if (getSelection() == 1) {
                            selectState(1);
                            setVibrate(true);
                            setSelection(-1);

                        } else if (getSelection() == 8) {
                            selectState(8);
                            setVibrate(true);
                            setSelection(-1);

                        } else if (getSelection() == 5) {
                            selectState(5);
                            setVibrate(true);
                            setSelection(-1);
                        }
                    }
                }
                pieceLocked = true;
                if (advancing) {
                    setPhase(3);
                } else {
                    setPhase(1);
                }
            } else if (!grid.isBusy()) {
                if (!grid.isCellLocked(grid.getCursor())) {
                    if (((InputScreen) this).isKeyDown(21) && gameMode <= 0 && getCurrentLevel() != 0) {
                        queueAction(14);
                        if (isSpecialMode()) {
                            if (getSelection() == 6) {
                                selectState(6);
                                setVibrate(true);
                                setSelection(-1);

                                triggerEvent(131372, true);
                            } else if (keysPressed[6]) {
                                keysPressed[6] = false;

                                showLevel(131349);
                            }
                        }
                    }
                }
            }
        } else {
            // Outside active play, a locked piece keeps cascading. A pending fill goes to phase 4,
            // and a settled board goes to phase 9.
            if (pieceLocked || advancing) {
                if (grid.findMatches(true) || advancing) {
                    pieceLocked = true;
                    if (grid.hasPendingFill()) {
                        grid.setPendingFill(false);
                        setPhase(4);
                    } else {
                        if (advancing) {
                            setPhase(3);
                        } else {
                            setPhase(1);
                        }
                    }
                } else if (!grid.isBusy()) {
                    setPhase(9);
                    eventFlag2 = false;
                }
            } else {
                setPhase(9);
            }
        }
        // While a piece is locked or the board is busy, the hint timer is held at zero, so no hint
        // shows mid-cascade.
        if (pieceLocked || grid.isBusy()) {
            FrameTimer.reset(1);
            dropping = false;
        }
    }

    /**
     * Phase 1 handler: it clears matched cells. When nothing is cleared, it goes to phase 4 if a
     * fill is pending, otherwise to phase 5.
     */
    private final void handleDrop() {
        boolean dr = false;
        if (phase == 0 && autoPlay) {
            dr = true;
        }

        grid.prepareClear(true, true);
        if (!grid.clearMatches(dr, compact, busy, true)) {
            if (grid.hasPendingFill()) {
                grid.setPendingFill(false);
                setPhase(4);
            } else {
                setPhase(5);
            }
        } else {
            landed = false;
            int ticks = getTimerTicks();
            // Timer ticks are added to the moves and then zeroed, so each tick is counted only
            // once.
            setMoves(getMoves() + ticks);
            setTimerTicks(0);
            if (((SoundScreen) this).isActive()) {
            }
            setPhase(3);
            if (compact) {
                dirtyFlag = true;
            }
            dragStartY++;
            dragOriginY++;
            if (isSpecialMode()) {
                if (grid.getSpecialCell() != -1) {
                    // soundOn2 makes the special-cell notice show once.
                    if (!soundOn2) {
                        showLevel(131352);
                        soundOn2 = true;
                    }
                }
            }
        }
    }

    /**
     * Phase 3 handler. When advancing, it applies turn actions until one reports done. When the
     * current action state is 2, it returns to play. Otherwise it triggers or clears the special
     * cell and moves on to phase 4.
     */
    private final void handleWait() {
        if (advancing && !finishing) {
            if (applyTurnAction()) {
                finishing = true;
                setPhase(4);
            }
            if (actionStates[cursor] == 2) {
                setPhase(0);
                advancing = false;
                debugMode = true;
            }
        } else if (grid.getSpecialCell() != -1) {
            boolean a = true;
            if (grid.hasSelection()) {
                grid.clearSelection(false, false, false);
            }

            // Phase 4 is entered only when the special trigger reports success. If it does not,
            // this phase repeats on the next tick.
            if (a && grid.triggerSpecial(-1, 25, 33554432, false, true)) {
                a = true;
            } else {
                a = false;
            }

            if (a) {
                grid.resetSpecial(-1);
                setPhase(4);
            }
        } else {
            if (grid.hasSelection()) {
                grid.clearSelection(false, false, false);
            }

            setPhase(4);
        }
    }

    /**
     * Phase 4 handler: it drops pieces one step per tick, then goes back to match clearing in
     * phase 1.
     */
    private final void handleStart() {
        if (!grid.dropStep(true)) {
            setPhase(1);
        }
    }

    /**
     * Stores the state that waitAndRetry() continues with, then enters phase 12. nextState must be
     * set before the phase changes. In mode 2, state 11 also copies the score into the lives.
     */
    private final void pauseWith(int state) {
        awaitingInput = true;
        if (mode == 2) {
            clearOverlay();
        }
        if (mode == 2 && state == 11) {
            setLives(getScore());
        }
        nextState = state;
        setPhase(12);
    }
}
