package unnamed;

/**
 * Board screen that drives action selection (phase2 0), targeting on the grid (phase2 1),
 * automatic replay of an action, and the text, level and turn transitions around them.
 */
public abstract class GameBoard extends Screen {
    private byte[] targetCells;
    private int cursorRow;
    public boolean ready;
    public int bestValue;
    private boolean started;
    private int[] actionStates;
    private int cursor;
    private int lastSlot;
    private int phase2;
    private Board grid;
    private byte[] boardData;
    private int anchorX;
    private int anchorY;
    private ImageBank images;
    private static ImageBank sharedImages;
    public static ImageBank iconImage;
    private int cursorCol;
    private int cursorY;
    private boolean blinkOn;
    private boolean awaitingInput;
    public int phase;
    private int[] anchorCells;
    private int matchCount;
    private int selectedPiece;
    public static byte[] levelData;
    private int originX;
    private int cellSize;
    private int originY;
    private char[][] textLines;
    private int firstVisible;
    private int lineHeight;
    private int nextState;
    private AnimationTrack cursorSprite;
    public static AnimationTrack overlaySprite;
    private AnimationTrack[] highlightSprites;
    private int action;
    private byte[] choices;
    private boolean gameOver;
    private int[][] moveOffsets;
    private boolean eventFlag;
    private boolean labelEnabled;
    private boolean drawPending;
    public static int frameCounter;
    private static byte firstPickX = -1;
    private static byte pendingSwapB = -1;
    private static byte currentAnim2 = 0;
    private static byte animRow = 0;
    private static byte actionCount = 0;
    private static byte levelCount2 = 0;
    public static long startTime = -1L;
    public static long pauseTime = -1L;
    public static long endTime = -1L;
    public static byte gameMode = 0;
    public static byte difficulty = 1;
    public static byte levelCount = 0;
    public static boolean flagA = false;
    public static boolean extraMode = false;
    public static boolean flagF = true;
    public static boolean soundOn = true;
    public static boolean flagH = false;
    public static boolean OnTime = false;
    public static boolean flagC = true;
    public byte selectedSlot;
    public byte focusIndex;

    /**
     * Marks the cell twice, with a second flag set that is added only while no selection exists.
     * In that case it also opens a one-cell selection at the cell's column and row, which are
     * taken from the cell index using the grid width.
     */
    private final void highlightCell( int cell )
    {
        grid.markCell( cell, 1, 20, 0x00100000 );

        if ( !grid.hasSelection() )
        {
            grid.markCell( cell, 1, 11, 0x00000800 );
        }

        if ( !grid.hasSelection() )
        {
            grid.selectArea( cell % grid.getWidth(), cell / grid.getWidth(), cell % grid.getWidth(), cell / grid.getWidth() );
        }
    }

    /**
     * Bits 0-2 of the cell hold the piece value that gets shown or hidden.
     */
    private final void setCellVisible(int idx, boolean visible) {
        grid.setPieceState(grid.getCellBits(idx, 0, 7), visible);
    }

    /**
     * Slots are numbered from 1 in highlightSprites because entry 0 is the shared selection blink.
     * The last entry, actionStates.length + 1, shows the label of the chosen slot.
     */
    private final void refreshSlots(int slot) {
        for (int i = 1; i < actionStates.length + 1; i++) {
            // In manual play a slot whose tier cost exceeds the current score gets animation 6+i.
            // Otherwise it gets 10+i. During automatic play every slot uses 10+i.
            if (getAction() == -1 && getScore() < tierFor(i - 1)) {
                highlightSprites[i].play(6 + (i - 1), 1, 0, true);
            } else {
                highlightSprites[i].play(10 + (i - 1), 1, 0, true);
            }
        }

        // Only a slot showing its normal animation is switched to the selected look (2+slot). A
        // slot drawn as unaffordable keeps that look.
        if (highlightSprites[slot + 1].getAnimation() == (10 + slot)) {
            highlightSprites[slot + 1].play(2 + slot, 1, 0, true);
        }

        highlightSprites[actionStates.length + 1].play(14 + slot, 1, 0, true);
    }

    private final void selectCell(int idx, boolean blink) {
        // During automatic play the selection is always taken. In manual play the slot must be
        // enabled, and a blinking request also needs a different slot and a finished blink
        // animation.
        if (getAction() != -1 || (!blink || cursor != idx) && actionStates[idx] > -1
                && (!blink || highlightSprites[0].isFinished())) {
            lastSlot = idx;

            highlightSprites[0].play(1, 0, 0, true);

            refreshSlots(idx);
        }
    }

    private final boolean canMoveTo(int dt, int x, int y) {
        // Action 1 needs a cell whose bits 5-6 are nonzero. Action 0 needs them to be zero.
        // Animations 9/8 show an invalid target and 5/4 a valid one, and each is restarted only
        // when it is not already playing.
        if (actionStates[cursor] == 1) {
            int ms_idx = grid.getCell(cursorCol, cursorY);
            if (grid.extractBits(ms_idx, 5, 96) == 0) {
                if (cursorSprite != null && cursorSprite.getAnimation() != 9) {
                    cursorSprite.play(9, 1, 0, true);
                }
                return false;
            }
            if (cursorSprite != null && cursorSprite.getAnimation() != 5) {
                cursorSprite.play(5, 1, 0, true);
            }
        } else if (actionStates[cursor] == 0) {
            int ms_idx = grid.getCell(cursorCol, cursorY);
            if (grid.extractBits(ms_idx, 5, 96) != 0) {
                if (cursorSprite != null && cursorSprite.getAnimation() != 8) {
                    cursorSprite.play(8, 1, 0, true);
                }
                return false;
            }
            if (cursorSprite != null && cursorSprite.getAnimation() != 4) {
                cursorSprite.play(4, 1, 0, true);
            }
        } else if (actionStates[cursor] == 2 && firstPickX != -1) {
            // the second pick may not be a direct neighbour of the first one
            int idx1 = firstPickX % 8;
            int idx2 = firstPickX / 8;
            if (idx1 == cursorCol) {
                if (Math.abs(idx2 - cursorY) == 1)
                    return false;
            } else if (idx2 == cursorY && Math.abs(idx1 - cursorCol) == 1) {
                return false;
            }
        }

        // Whatever the action, only pieces 0-5 can be targeted. Other values, such as 7, are
        // rejected.
        int ms_idx = grid.getCell(cursorCol, cursorY);

        int ms_player = grid.extractBits(ms_idx, 0, 7);

        if (ms_player >= 0 && ms_player <= 5) {
            return true;
        }

        return false;
    }

    private final void updateInput(int dt) {

        // Both anchor cells are marked again every frame, so the marks survive any resetMarks
        // during the frame.
        grid.markCell(anchorCells[0], 1, 11, 0x00000800);
        grid.markCell(anchorCells[1], 1, 11, 0x00000800);

        updateSprites(dt);

        boolean key_up = ((KeyInput) this).isKeyDown(2) || ((KeyInput) this).isKeyDown(15);
        boolean key_down = ((KeyInput) this).isKeyDown(8) || ((KeyInput) this).isKeyDown(16);
        boolean key_left = ((KeyInput) this).isKeyDown(4) || ((KeyInput) this).isKeyDown(17);
        boolean key_right = ((KeyInput) this).isKeyDown(6) || ((KeyInput) this).isKeyDown(18);
        boolean key_enter = ((KeyInput) this).isKeyDown(5) || ((KeyInput) this).isKeyDown(14);

        // Key 22 restarts the level, but only during automatic play or while the end screen is
        // waiting.
        if ((getAction() != -1 || endTime > 0L) && ((KeyInput) this).isKeyDown(22)) {
            beginLevel();
        }

        // while an action is being played automatically, player keys are ignored
        if (getAction() != -1) {
            key_up = key_down = key_left = key_right = key_enter = false;
        }

        // After the game ends, input is frozen for 5000 ms. After that the board leaves for state
        // 7 and endTime returns to -1 so this block runs once.
        if (endTime > 0L) {
            if (System.currentTimeMillis() - endTime <= 5000L) {
                return;
            }
            grid.setHighlight(-1, false);

            changeState(7);
            endTime = -1L;
        }

        switch (phase2) {
            case 0: {
                // Automatic play presses a key at most once per 1000 ms of timer 8. It confirms
                // when the cursor already rests on the scripted slot and otherwise steps down
                // towards it.
                if (getAction() != -1 && FrameTimer.elapsed(8) >= 1000L) {
                    if (cursor != -1 && lastSlot == getAction()) {
                        cursor = lastSlot;

                        // A slot that the script uses but that is disabled is enabled here, with
                        // its own index as its state.
                        if (actionStates[cursor] == -1) {
                            actionStates[cursor] = cursor;

                            focusIndex = (byte) cursor;
                        }

                        key_enter = true;
                    } else {
                        key_down = true;
                    }

                    FrameTimer.reset(8);
                }
                if (highlightSprites != null) {
                    for (int i = 0; i < actionStates.length + 2; i++) {
                        if (!highlightSprites[i].isFinished()) {
                            highlightSprites[i].update(dt);
                        } else {
                            switch (highlightSprites[i].getAnimation()) {
                                case 1:
                                    // Animation 1 is the selection blink. When it finishes, the
                                    // cursor commits to lastSlot and the sprite goes back to idle
                                    // animation 0.
                                    cursor = lastSlot;

                                    highlightSprites[i].play(0, 0, 0, true);

                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // The cursor ranges from -1 to 3, where -1 is the exit entry. Stepping wraps
                // around between the ends and skips disabled slots. The loop always ends because
                // -1 is never skipped.
                int action_prev = cursor;
                if (key_down) {
                    cursor--;

                    if (cursor < -1)
                        cursor = 3;

                    while (cursor != -1 && actionStates[cursor] == -1) {
                        cursor--;

                        if (cursor < -1)
                            cursor = 3;
                    }
                    playMoveSound(-1, (action_prev == -1 ? action_prev
                            : actionStates[action_prev]),
                            (cursor == -1 ? cursor : actionStates[cursor]));

                    lastSlot = cursor;
                    break;
                }
                if (key_up) {
                    cursor++;

                    if (cursor >= 4)
                        cursor = -1;

                    while (cursor != -1 && actionStates[cursor] == -1) {
                        cursor++;

                        if (cursor >= 4)
                            cursor = -1;
                    }
                    playMoveSound(-1, (action_prev == -1 ? action_prev
                            : actionStates[action_prev]),
                            (cursor == -1 ? cursor : actionStates[cursor]));

                    lastSlot = cursor;
                    break;
                }
                if (key_left || key_right) {
                    break;
                }
                // Without enter or key 21, the board only leaves for state 7 when key 22 is
                // pressed, or a confirm key is pressed on the exit entry, during manual play.
                if (!key_enter && (getAction() != -1 || !((KeyInput) this).isKeyDown(21))) {
                    if (!((KeyInput) this).isKeyDown(22)
                            && (!((KeyInput) this).isKeyDown(14) && !((KeyInput) this).isKeyDown(21)
                            && !((KeyInput) this).isKeyDown(5) || cursor != -1)
                            || getAction() != -1) {
                        break;
                    }
                    grid.setHighlight(-1, false);

                    ((CommandBar) this).setLeftLabel(((InputHandler) this).getMenuLabel());

                    changeState(7);
                    break;
                }

                if (cursor == -1) {
                }

                // A confirm in manual play is ignored until the selection blink has finished.
                if (getAction() == -1 && highlightSprites != null && !highlightSprites[0].isFinished()) {
                    break;
                }

                boolean applied = false;

                cursor = lastSlot;

                // Slots 0-3 need a score of at least 1, 2, 3 and 6. The score is only checked
                // here. It is deducted in phase 1 once the action is completed. In automatic play
                // the tier cost comes off the score base instead.
                if (getAction() != -1) {
                    applied = true;

                    setScoreBase(getScoreBase() - tierFor(action));
                } else if (cursor == 0 && getScore() >= 1) {
                    applied = true;
                } else if (cursor == 1 && getScore() >= 2) {
                    applied = true;
                } else if (cursor == 2 && getScore() >= 3) {
                    applied = true;
                } else if (cursor == 3 && getScore() >= 6) {
                    applied = true;
                } else if (cursor == -1) {
                    if (getAction() == -1) {
                        grid.setHighlight(-1, false);

                        ((CommandBar) this).setLeftLabel(((InputHandler) this).getMenuLabel());

                        changeState(7);
                    }
                } else {
                    // When the score is too low, timer 8 is not set. Timer 11 is restarted
                    // instead, and the board stays in phase 0.
                    FrameTimer.reset(11);
                }

                if (applied) {
                    if (getAction() != -1) {
                        playMoveSound(-1, -1, cursor);
                    } else {
                        playMoveSound(-1, -1,
                                (cursor == -1 ? cursor : actionStates[cursor]));
                    }
                }

                if (!applied || !grid.isBusy() && actionStates[cursor] != 3) {
                    break;
                }

                // Timer 8 starts at 600 ms, so the first automatic step in phase 1 comes 400 ms
                // later, not a full second later.
                FrameTimer.setTime(8, 600L);

                // Clears any pair left over from an earlier swap before targeting begins.
                firstPickX = -1;
                pendingSwapB = -1;

                if (cursorSprite != null) {
                    cursorSprite.play(4 + cursor, 1, 0, true);
                }

                awaitingInput = true;

                phase2 = 1;

                grid.resetMarks();
                blinkOn = false;

                ((CommandBar) this).setLeftLabel(((InputHandler) this).getMenuLabel());

                ((CommandBar) this).setRightLabel(((InputHandler) this).getOkLabel());
                break;
            }
            case 1: {
                boolean aValid = canMoveTo(dt, cursorCol, cursorY);

                if (key_enter) {
                    int ms_idx = grid.getIndex(cursorCol, cursorY);

                    // Enter is cancelled on cells with piece value 7 when action 0 finds bits 3-4
                    // clear, and always when action 3 is chosen.
                    if (actionStates[cursor] == 0 && grid.getCellBits(ms_idx, 0, 7) == 7
                            && grid.getCellBits(ms_idx, 3, 24) == 0) {
                        key_enter = false;
                    }
                    if (actionStates[cursor] == 3 && grid.getCellBits(ms_idx, 0, 7) == 7) {
                        key_enter = false;
                    }
                }

                boolean game_over = false;

                // automatic play walks the cursor towards the target cell
                if (getAction() != -1 && FrameTimer.elapsed(8) >= 1000L) {
                    FrameTimer.setTime(8, 600L);

                    if (Math.abs(getRandom().nextInt()) % 100 > 49) {
                        if (animRow > cursorY) {
                            key_down = true;
                        } else if (animRow < cursorY) {
                            key_up = true;
                        } else if (currentAnim2 > cursorCol) {
                            key_right = true;
                        } else if (currentAnim2 < cursorCol) {
                            key_left = true;
                        }
                    } else {
                        if (currentAnim2 > cursorCol) {
                            key_right = true;
                        } else if (currentAnim2 < cursorCol) {
                            key_left = true;
                        } else if (animRow > cursorY) {
                            key_down = true;
                        } else if (animRow < cursorY) {
                            key_up = true;
                        }
                    }

                    // For a swap, reaching the first target confirms it, and the walk then turns
                    // to the second target held in actionCount/levelCount2. Any other arrival
                    // confirms and ends the automatic action.
                    if (animRow == cursorY && currentAnim2 == cursorCol) {
                        if (actionStates[cursor] == 2 && firstPickX == -1) {
                            key_enter = true;

                            currentAnim2 = actionCount;
                            animRow = levelCount2;
                        } else {
                            key_enter = true;
                            game_over = true;
                        }
                    }
                }

                // The index is read before moveCursor, so the sound and highlight code gets the
                // cell the cursor just left.
                int ms_idx = grid.getIndex(cursorCol, cursorY);

                moveCursor(key_up, key_down, key_left, key_right, false);

                cursorSprite.update(dt);

                if (key_up || key_down || key_left || key_right) {
                    playMoveSound(ms_idx, -1, actionStates[cursor]);
                }

                if (key_enter && aValid) {
                    boolean done = true;

                    // The swap action needs two picks. A pick on a cell with bits 5-6 set is
                    // dropped, and picking the same cell twice clears both picks. The action
                    // completes only when two different picks remain.
                    if (cursor == 2) {
                        if (firstPickX == -1) {
                            firstPickX = (byte) grid.getIndex(cursorCol, cursorY);
                            int pck_idx = grid.getCell( cursorCol, cursorY );
                            if (grid.extractBits(pck_idx, 5, 96) != 0) {
                                firstPickX = -1;
                            }
                            done = false;
                        } else {
                            done = false;
                            pendingSwapB = (byte) grid.getIndex(cursorCol, cursorY);
                            int pck_idx = grid.getCell( cursorCol, cursorY );
                            if (grid.extractBits(pck_idx, 5, 96) != 0) {
                                pendingSwapB = -1;
                            }
                            if (firstPickX == pendingSwapB) {
                                firstPickX = -1;
                                pendingSwapB = -1;
                            }
                            if (firstPickX != -1 && pendingSwapB != -1) {
                                done = true;
                            }
                        }
                    }

                    if (done) {
                        // The tier cost (1, 2, 3 or 6) is charged only in manual play. An
                        // automatic action was paid for through the score base in phase 0.
                        if (getAction() == -1) {
                            if (cursor == 0) {
                                setScore(getScore() - 1);
                            } else if (cursor == 1) {
                                setScore(getScore() - 2);
                            } else if (cursor == 2) {
                                setScore(getScore() - 3);
                            } else if (cursor == 3) {
                                setScore(getScore() - 6);
                            }
                        }

                        finishLevel();
                    }
                } else if (((KeyInput) this).isKeyDown(21)) {
                    if (getAction() == -1) {
                        phase2 = 0;

                        ((CommandBar) this).setLeftLabel(((InputHandler) this).getBackLabel());
                    }
                } else if (((KeyInput) this).isKeyDown(22) && getAction() == -1) {
                    grid.setHighlight(-1, false);

                    changeState(7);
                }

                // When the scripted action has completed, automatic play stops and the marks and
                // blink are cleared.
                if (getAction() != -1 && game_over) {
                    setAction(-1);

                    FrameTimer.reset(8);

                    grid.resetMarks();
                    blinkOn = false;
                }
                break;
            }
            default:
                break;
        }
    }

    private final void playMoveSound(int from, int to, int type) {
        drawPending = true;
        int ms_idx = grid.getIndex(cursorCol, cursorY);

        // Bits 5-6 equal to 2 mark a switch cell. For type 3 these bits decide whether the piece
        // is shown, and whether a redraw stays pending.
        boolean switchMode = grid.getCellBits(ms_idx, 5, 96) == 2;
        boolean cur_switchMode = from != -1 && grid.getCellBits(from, 5, 96) == 2;

        grid.setHighlight(-1, !grid.hasSelection());

        // While a selection exists, the highlight follows the current entry of choices instead of
        // the cursor.
        if (grid.hasSelection()) {
            ms_idx = choices[matchCount];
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

                setCellVisible(ms_idx, switchMode);

                drawPending = !switchMode;

                break;

            default:
                break;
        }
    }

    private final void finishTurn() {
        if (gameMode == 0) {
            if (endTime > 0L) {
                changeState(14);
            } else {
                changeState(7);
            }
        } else {
            // In the other mode, flagA marks a won level. levelCount counts levels up to
            // difficulty, and when they are used up the board moves to state 11 instead of the
            // next level (state 4).
            if (flagA) {
                startTime = -1L;

                levelCount++;

                if (levelCount >= difficulty) {
                    changeState(11);
                } else {
                    FrameTimer.start(0);
                    changeState(4);
                }

                flagA = false;
            } else {
                changeState(7);
            }

            // flagH restarts the level clock from now and clears any recorded pause.
            if (flagH) {
                OnTime = true;
                pauseTime = -1L;

                startTime = System.currentTimeMillis();

                FrameTimer.start(0);
            }

            flagC = true;
        }
    }

    private final void handleConfirm() {
        if (gameMode != 0) {
            startTime = -1L;
            FrameTimer.reset(0);
        }

        if (((KeyInput) this).isKeyDown(21) || ((KeyPad) this).isKeyPressed(KeyPad.KEY_FIRE)) {
            FrameTimer.reset(0);

            FrameTimer.start(0);

            // In special mode, levels 0, 1, 10 and 17 show a pointer sprite on the relevant cell.
            // It is shown only if setSelection accepts the given step.
            if (isSpecialMode()) {
                if (getCurrentLevel() == 0) {
                    if (setSelection(0)) {
                        drawSprite(iconImage, 4,
                                1, anchorX + cursorCol * cellSize, anchorY + cursorY
                                        * cellSize, 0);
                    }
                } else if (getCurrentLevel() == 1) {
                    if (setSelection(5)) {
                        int aidx = getCurrentLevel();

                        // The pointer is drawn half a cell to the right and one full cell down
                        // from the corner of the target cell. For example, with cellSize 16 and
                        // offset (2,3) it is drawn at anchor + (40, 64).
                        int[][] cells = { { moveOffsets[aidx][0],
                                moveOffsets[aidx][1] } };

                        grid.setMarkedCells(cells);

                        drawSprite(iconImage, 0,
                                1, anchorX + (moveOffsets[aidx][0] * cellSize) + (cellSize >> 1),
                                anchorY + (moveOffsets[aidx][1] * cellSize) + cellSize, 5);
                    }
                } else if (getCurrentLevel() == 10) {
                    if (setSelection(9)) {
                        int siIdx = 2;

                        drawLabeledSprite(
                                iconImage,
                                8,
                                1,
                                anchorX + (moveOffsets[siIdx][0] * cellSize)
                                        + (cellSize >> 1),
                                anchorY + (moveOffsets[siIdx][1] * cellSize)
                                        + cellSize,
                                9,
                                ((TextSource) this).getText(131358));

                        FrameTimer.reset(9);
                    }
                } else if (getCurrentLevel() == 17 && setSelection(15)) {
                    drawLabeledSprite(
                            iconImage,
                            8,
                            1,
                            anchorX + 3 * cellSize + (cellSize >> 1),
                            anchorY + 3 * cellSize + cellSize,
                            9,
                            ((TextSource) this).getText(131358));

                    FrameTimer.reset(9);
                }

                finishTurn();
            } else {
                finishTurn();
            }

            // Each layer slide plays once per phase, and its flag is cleared right after. The
            // other mode slides over 1280 instead of 320, with different start offsets.
            if (flagF && phase == 0) {
                if (gameMode != 0) {
                    moveLayer(0, 0, 0, false, 0, 1280, false);

                    moveLayer(1, 276, 12, false, 0, 1280, false);
                } else {
                    moveLayer(0, 0, 0, false, 0, 320, false);

                    moveLayer(1, 188, 12, false, 0, 320, false);
                }
                flagF = false;
            } else if (soundOn && phase == 1) {
                if (gameMode != 0) {
                    moveLayer(0, -100, 12, false, 0, 1280, false);

                    moveLayer(1, 176, 0, false, 0, 1280, false);
                } else {
                    moveLayer(0, -12, 12, false, 0, 320, false);

                    moveLayer(1, 176, 0, false, 0, 320, false);
                }

                soundOn = false;
            }

            FrameTimer.reset(7);

            if (isSpecialMode() && !gameOver && getState() == 7 &&
                    getCurrentLevel() == 0) {
                showMessage(((TextSource) this).getText(131367));
            }

        }
    }

    private final void handleCancel(int dt) {
        if (((KeyInput) this).isKeyDown(21) || ((KeyPad) this).isKeyPressed(KeyPad.KEY_FIRE)) {
            FrameTimer.start(0);

            changeState(nextState);

            if (labelEnabled) {
                labelEnabled = false;
            }

            eventFlag = false;

            // Selection 10 points at the first target cell, centred horizontally on it, and draws
            // right away.
            if (getSelection() == 10) {
                int tx = getCellX(targetCells[0]) + (getCellSize() >> 1);

                int ty = getCellY(targetCells[0]);

                drawLabeledSprite(iconImage, 1, 1, tx, ty, 10,
                        ((TextSource) this).getText(131364));

                FrameTimer.reset(9);
                refresh(dt);
            }
        }
    }

    /**
     * firstVisible stays between 0 and textLines.length - lineHeight. Confirm scrolls one line
     * down and advances only at the bottom. Skip through key 22 advances from any position.
     */
    private final void handleScroll() {
        boolean advance = false;

        if (!((KeyInput) this).isKeyDown(21) && !((KeyPad) this).isKeyPressed(KeyPad.KEY_FIRE)) {
            if (((KeyPad) this).isKeyPressed(KeyPad.KEY_UP)) {
                if (firstVisible > 0) {
                    firstVisible--;
                }
            } else if (((KeyPad) this).isKeyPressed(KeyPad.KEY_DOWN)) {
                if (firstVisible < textLines.length - lineHeight) {
                    firstVisible++;
                }
            } else if (((KeyInput) this).isKeyDown(22)
                    && ((CommandBar) this).getLastCommand() == ((InputHandler) this).getSkipCommand()
                    && firstVisible <= textLines.length - lineHeight) {
                advance = true;
            }
        } else if (firstVisible >= textLines.length - lineHeight) {
            advance = true;
        } else if (firstVisible < textLines.length - lineHeight) {
            firstVisible++;
        }

        if (advance) {
            switch (getState()) {
                case 1:
                    changeState(2);
                    break;
                case 2:
                    changeState(3);
                    break;
                case 3:
                    changeState(4);
                    break;
                case 13:
                    // In state 13, a level with item count -1 shows its text a second time, with
                    // cursorRow set to 1, and then goes to state 15. Other levels open screen 8.
                    if (cursorRow == 0 && getItemCount(getCurrentLevel()) == -1) {
                        cursorRow++;
                        changeState(13);
                        break;
                    }
                    if (getItemCount(getCurrentLevel()) == -1) {
                        changeState(15);
                    } else {
                        ((InputHandler) this).showScreen(8);
                    }
                    cursorRow = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each level takes 8 bytes of levelData, and byte 2 is scaled by 60000 and then by dt/100. For
     * example, a value of 3 with dt 50 gives 50 * 180000 / 100 = 90000.
     */
    public final void updateTimer(int dt) {
        FrameTimer.setTime(0,
                dt
                        * (levelData[(getCurrentLevel() * 8)
                        + 2] * 60000) / 100);
    }
}
