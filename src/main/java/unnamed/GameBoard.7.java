package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameBoard extends Screen {
    public static final byte[] FRAME_OFFSETS = {0, 11, 22};
    private int cursorRow;
    private byte[] moveOrder;
    private byte[] cellData;
    private byte[] markSpriteIds;
    public boolean boardActive;
    private boolean refreshPending;
    private int[] scratchValues;
    private boolean showOverlay;
    private boolean hintVisible;
    private int[] actionStates;
    private int cursor;
    private int lastSlot;
    private int phase2;
    private TileGrid grid;
    private byte[] tileData;
    private int originX;
    private int originY;
    private int pendingCount;
    private int[] cellScore;
    private static TileSheet imagePool;
    private static TileSheet borderImages;
    private TileSheet cursorSprite3;
    private static TileSheet bonusSprites;
    private static TileSheet bossGraphics;
    private static TileSheet fontLarge;
    public static TileSheet hudSprites;
    public static TileSheet coinGraphics;
    public static TileSheet fontSprites;
    public static TileSheet iconImage;
    private int cursorCol;
    private int cursorY;
    private boolean blinkOn;
    private int lastAction2;
    private boolean awaitingInput;
    private int[] scoreTable;
    private boolean autoRefresh;
    private int stepValue;
    public static byte[] levelData;
    private int scrollOffset;
    private byte[] cellTypeMap;
    private int cellSize2;
    private int boardWidth;
    private int pendingMode;
    private int bonusValue;
    private boolean cellRepainted;
    private boolean cacheDirty;
    private char[][] textLines;
    private GraphicalFont font;
    private int lastCell;
    private int hintCount;
    private AnimSprite cursorSprite2;
    private AnimSprite bottomLayer;
    private AnimSprite cursorSprite;
    private AnimSprite[] effectSprites;
    private AnimSprite[] iconEffects;
    private AnimSprite[] cellOverlays;
    public static AnimSprite bgImages;
    public static AnimSprite rightArrow;
    private AnimSprite[] highlightSprites;
    private AnimSprite flashSprite;
    private boolean loaded;
    private int[][] moveOffsets;
    private int panelWidth;
    private int[] columnHeights;
    private boolean drawPending;
    private boolean initialized;
    public static int sharedCounter;
    private static byte loadStep = 0;
    public static long startTime = -1L;
    public static long clearStart = -1L;
    public static long endTime = -1L;
    public static byte gameMode = 0;
    public static boolean firstLaunch = true;
    private byte highlightMode;
    public byte focusIndex;

    private final void drawState(Graphics g) {
        paint(g);
        switch (phase2) {
            case 0:
                GraphicalFont f = ((InputHandler) this).getFont();
                int boxBottom = 208 - getPanelHeight();
                int x = getBoardRight() + 1;
                int initialY = boxBottom - (f.getHeight() + 3);
                int currentY = initialY;
                g.setColor(0);
                int itemH = f.getHeight() + 3;
                g.drawRect(x + 0, currentY - 1, panelWidth - 1 + 7, itemH);
                g.setColor(0xFFFFFF);
                g.fillRect(x + 1, currentY, panelWidth - 2 + 7, itemH - 1);
                // Cursor -1 selects the bottom row. Cursors 0..3 select the action rows stacked
                // above it.
                boolean isSelected = -1 == cursor;
                boolean colorChange = false;
                drawValueRow(g, x + 0, currentY + (itemH - 1), itemH - 1, ((LocalizedTextBase) this).getText(17), 0, isSelected, colorChange, -99);
                // Each active action takes one row of height itemH, stacked upward, so the label
                // box above ends at the topmost row.
                for (int i = 0; i < 4; i++) {
                    if (actionStates[i] != -1) {
                        currentY -= itemH;
                        g.setColor(0);
                        g.drawRect(x + 0, currentY - 1, panelWidth - 1 + 7, itemH);
                        g.setColor(0xFFFFFF);
                        g.fillRect(x + 1, currentY, panelWidth - 2 + 7, itemH - 1);
                        drawValueRow(g, x + 0, currentY + (itemH - 1), itemH - 1, ((LocalizedTextBase) this).getText(38 + actionStates[i]), getMode2(actionStates[i]), i == cursor, true, i);
                    }
                }
                drawLabelBox(g, 0, 0, x, currentY);

                if (getAction() == -1 && endTime <= 0) {
                    char[] text = ((TextBase) this).getText();
                    char[] message = ((TextBase) this).getHint();
                    drawHeader(g, text, message);
                } else {
                    drawHeader(g, null, ((InputHandler) this).getMessage());
                }
                break;
            case 1:
                if (getAction() == -1 && endTime <= 0) {
                    char[] text = ((TextBase) this).getText();
                    char[] message = ((TextBase) this).getHint();
                    drawHeader(g, text, message);
                } else {
                    drawHeader(g, null, ((InputHandler) this).getMessage());
                }
                break;
        }
    }

    public final void releaseResources() {
        TextBank.unloadPage(2);
        tileData = null;
        grid = null;
        imagePool = null;
        borderImages = null;
        bonusSprites = null;
        bossGraphics = null;
        fontLarge = null;
        cursorSprite3 = null;
        hudSprites = null;
        fontSprites = null;
        coinGraphics = null;

        highlightSprites = null;
        effectSprites = null;
        iconEffects = null;
        flashSprite = null;
        cursorSprite2 = null;
        cursorSprite = null;
        bottomLayer = null;
        bgImages = null;
        rightArrow = null;
        // All shared sheets and sprites are dropped before collection, so the static images have
        // to be loaded again before the next draw.
        System.gc();
    }

    public final void startPlay() {
        setAction(4);
    }

    public final void stopAll() {
        FrameTimer.stop(0);
        // The move state is reset between stopping timer 0 and the other timers.
        resetMoveState();
        FrameTimer.stop(2);
        FrameTimer.stop(6);
        FrameTimer.stop(8);
        FrameTimer.stop(3);
    }

    /**
     * Stores the new action before onStateChanged runs, so getState already returns the new value
     * inside the handler.
     */
    private void setAction(int i) {
        int m2 = lastAction2;
        lastAction2 = i;
        onStateChanged(lastAction2, m2);
    }

    private void onStateChanged(int newAction, int oldAction) {
        // Any real change of action requests an automatic refresh. Re-entering the same action
        // does not.
        if (oldAction != newAction) {
            autoRefresh = true;
        }
        switch (newAction) {
            case 0:
            case 5:
                // The time of the first clear is recorded only once, relative to startTime. It
                // stays negative until then.
                if (clearStart < 0) clearStart = System.currentTimeMillis() - startTime;
                awaitingInput = true;
                FrameTimer.reset(4);
                lastCell = -1;
                FrameTimer.start(0);
                if (isFixedMap()) FrameTimer.start(7);
                ((TextBase) this).setText(((InputHandler) this).getEmptyText());
                ((TextBase) this).setHint(null);
                if (((FlaggedComponent) this).isActive()) {
                }
                break;
            case 1:
                layoutText(((LocalizedTextBase) this).getText(47));
                break;
            case 2:
                font = ((InputHandler) this).getFont();
                int levelNumber = levelForCell(getCurrentLevel());
                char[][] args = new char[1][];
                args[0] = Integer.toString(levelNumber + 1).toCharArray();
                char[] formatted = TextBank.formatArgs(((LocalizedTextBase) this).getText(168), args);
                char[][] lines = TextBank.wrapText(font, formatted, 156);
                lines[0] = new StringBuffer().append(new String(lines[0])).append("\n")
                        .append(new String(((LocalizedTextBase) this).getText(161 + levelForCell(getCurrentLevel())))).toString().toCharArray();
                layoutText(lines[0]);
                break;
            case 3:
                layoutText(((LocalizedTextBase) this).getText(131312 + getCurrentLevel()));
                break;
            case 6:
                FrameTimer.start(0);
                FrameTimer.reset(4);
                awaitingInput = true;
                ((TextBase) this).setText(((InputHandler) this).getEmptyText());
                ((TextBase) this).setHint(null);
                break;
            case 7:
                // The phase is reset unless this action was reached from 6, 0 or 8.
                if (oldAction != 6 && oldAction != 0 && oldAction != 8) setPhase(0);
                if (gameMode > 0 || getCurrentLevel() == 0) ((TextBase) this).setText((char[]) null);
                else ((TextBase) this).setText(((InputHandler) this).getBackText());
                ((TextBase) this).setHint(((InputHandler) this).getMessage());
                break;
            case 8:
            case 9:
            case 10:
                FrameTimer.start(0);
                awaitingInput = true;
                FrameTimer.stop(4);
                FrameTimer.reset(4);
                ((TextBase) this).setText(((InputHandler) this).getEmptyText());
                ((TextBase) this).setHint(null);
                break;
            case 11:
                if (clearStart < 0) clearStart = System.currentTimeMillis() - startTime;
                awaitingInput = true;
                FrameTimer.start(0);
                FrameTimer.reset(4);
                int cleared = getCurrentLevel();
                if (getKindAt(cleared) != 0) {
                    // Clearing a level with a non-zero kind adds 7000 plus 100 for each level
                    // number to the moves. For example, clearing level 4 adds 7500. In mode 2 the
                    // moves are also added to the block count.
                    setMoves(getMoves() + (cleared + 1) * 100 + 7000);
                    if (getMode() == 2) {
                        setBlockCount(getBlockCount() + getMoves());
                    }
                } else if (getMode() == 2) {
                    setBlockCount(getBlockCount() + getMoves());
                }
                // The level is raised for a moment so the elapsed-time check and setFocus see the
                // next level. It is then set back to the cleared level.
                setCurrentLevel(cleared + 1);
                if (getMode() == 2 && getElapsedTime() < getCurrentLevel()) {
                    int d2 = getCurrentLevel();
                    // This keeps the stored level below the level count, with 8 bytes of levelData
                    // per level.
                    if (d2 >= levelData.length / 8) d2--;
                    setElapsedTime(d2);
                }
                ((Focus) this).setFocus(-1);
                setCurrentLevel(cleared);
                ((TextBase) this).setText(((InputHandler) this).getEmptyText());
                ((TextBase) this).setHint(null);
                if (((FlaggedComponent) this).isActive()) ((SoundManager) this).play(5, 0);
                break;
            case 12:
                FrameTimer.start(0);
                FrameTimer.reset(4);
                ((TextBase) this).setText(((InputHandler) this).getCancelText());
                ((TextBase) this).setHint(((InputHandler) this).getHelpText());
                if (((FlaggedComponent) this).isActive()) ((SoundManager) this).play(6, 0);
                break;
            case 13:
                if (levelForCell(getCurrentLevel()) == -1) {
                    layoutText(((LocalizedTextBase) this).getText(166 + cursorRow));
                } else layoutText(((LocalizedTextBase) this).getText(164 + levelForCell(getCurrentLevel()) - 1));
                break;
            case 14:
                if (focusIndex != -1) actionStates[focusIndex] = -1;
                this.phase2 = 0;
                bottomLayer = null;
                int i9 = 0;
                // Finds the first free slot in actionStates. i9 ends up at the array length if
                // every slot is in use.
                for (i9 = 0; i9 < actionStates.length && actionStates[i9] != -1; i9++) ;
                if (endTime > 0) {
                    // When endTime is positive, the cursor goes to the last filled slot. It is
                    // kept at 0 when no slot is filled.
                    if (i9 <= 0) i9 = 1;
                    cursor = i9 - 1;
                    if (highlightSprites != null) {
                        selectCell(i9 - 1, false);
                        highlightSprites[cursor + 1].setSequence(10 + cursor, 1, 0, true);
                    }
                } else {
                    if (highlightSprites != null) selectCell(0, false);
                    cursor = 0;
                }
                if (highlightSprites != null) {
                    highlightSprites[0].setSequence(0, 0, 0, true);
                }
                // Levels 11, 19 and 28 turn on action slots 1, 2 and 3 only while an action is
                // pending.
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
                lastSlot = cursor;
                ((TextBase) this).setText(((InputHandler) this).getOkText());
                ((TextBase) this).setHint(((InputHandler) this).getSoftLeftText());
                break;
            case 15:
                layoutText(((LocalizedTextBase) this).getText(131306));
                ((TextBase) this).setText(((InputHandler) this).getEmptyText());
                ((TextBase) this).setHint(null);
                break;
        }
    }

    public int getState() {
        return lastAction2;
    }

    public final void beginLevel() {
        if (clearStart < 0) clearStart = System.currentTimeMillis() - startTime;
        FrameTimer.start(0);
        FrameTimer.start(1);
        FrameTimer.start(2);
        FrameTimer.start(6);
        FrameTimer.start(8);
        FrameTimer.start(3);
        ((InputHandler) this).setCursor(6);
    }

    /**
     * Moves the board cursor by one cell per pressed direction and handles the action key. If
     * nothing is picked up (blinkOn false), the cursor wraps around the edges and skips over cells
     * that cannot be played. If a piece is picked up, a move onto an unplayable cell is undone,
     * and a move onto a playable cell tries to place the piece there.
     */
    private final void moveCursor(boolean up, boolean down, boolean left, boolean right, boolean z5) {
        updateCursorClip();
        if (up) {
            awaitingInput = true;
            cursorY--;
            if (cursorY < 0 && !blinkOn) {
                cursorY += grid.getHeight();
            }
            if (!grid.isPlayable(cursorCol, cursorY)) {
                if (blinkOn) {
                    // When holding a piece, stepping up onto an unplayable cell is undone by
                    // moving back down. The modulo also handles the case where the step went to -1
                    // and wrapped to the other side.
                    cursorY = (cursorY + 1) % grid.getHeight();
                } else {
                    // These skip loops run forever if every cell in this column is unplayable. At
                    // least one playable cell in the row or column is needed.
                    while (!grid.isPlayable(cursorCol, cursorY)) {
                        cursorY--;
                        if (cursorY < 0) cursorY += grid.getHeight();
                    }
                }
            } else if (blinkOn) {
                blinkOn = false;
                grid.tryPickAt(cursorCol, cursorY);
            }
        }
        if (down) {
            awaitingInput = true;
            cursorY++;
            if (cursorY >= grid.getHeight() && !blinkOn) {
                cursorY -= grid.getHeight();
            }
            if (!grid.isPlayable(cursorCol, cursorY)) {
                if (blinkOn) {
                    cursorY--;
                } else {
                    while (!grid.isPlayable(cursorCol, cursorY)) {
                        cursorY++;
                        if (cursorY >= grid.getHeight()) cursorY -= grid.getHeight();
                    }
                }
            } else if (blinkOn) {
                blinkOn = false;
                grid.tryPickAt(cursorCol, cursorY);
            }
        }
        if (left) {
            awaitingInput = true;
            cursorCol--;
            if (cursorCol < 0 && !blinkOn) {
                cursorCol += grid.getWidth();
            }
            if (!grid.isPlayable(cursorCol, cursorY)) {
                if (blinkOn) {
                    cursorCol++;
                } else {
                    while (!grid.isPlayable(cursorCol, cursorY)) {
                        cursorCol--;
                        if (cursorCol < 0) cursorCol += grid.getWidth();
                    }
                }
            } else if (blinkOn) {
                blinkOn = false;
                grid.tryPickAt(cursorCol, cursorY);
            }
        }
        if (right) {
            awaitingInput = true;
            cursorCol++;
            if (cursorCol >= grid.getWidth() && !blinkOn) {
                cursorCol -= grid.getWidth();
            }
            if (!grid.isPlayable(cursorCol, cursorY)) {
                if (blinkOn) {
                    cursorCol--;
                } else {
                    while (!grid.isPlayable(cursorCol, cursorY)) {
                        cursorCol++;
                        if (cursorCol >= grid.getWidth()) cursorCol -= grid.getWidth();
                    }
                }
            } else if (blinkOn) {
                blinkOn = false;
                grid.tryPickAt(cursorCol, cursorY);
            }
        }
        // the action key only counts when no direction was pressed together with it
        boolean centerPressed = z5 && !up && !down && !left && !right;
        if (centerPressed) {
            // A second press while holding a piece drops it. A failed pick turns the blink on. The
            // toggle after this block then flips it again.
            if (blinkOn) grid.clearPicked();
            else if (!grid.tryPickAt(cursorCol, cursorY)) blinkOn = !blinkOn;
            else {
                if (((FlaggedComponent) this).isActive()) {
                }
                if (isSpecialMode()) {
                    if (getSelection() == 1) {
                        if (isTargetCell(getCurrentLevel(), cursorCol, cursorY)) {
                            ((Screen) this).setBoardState(1);
                            setVibrate(true);
                            if (setSelection(2)) {
                                int d0 = getCurrentLevel();
                                int[][] markedCells = new int[1][];
                                int[] newArray = new int[2];
                                newArray[0] = moveOffsets[d0][2];
                                newArray[1] = moveOffsets[d0][3];
                                markedCells[0] = newArray;
                                grid.markPositions(markedCells);
                                ((Screen) this).spawnEffect(iconImage, 5, 1, originX + moveOffsets[d0][2] * cellSize2 + (cellSize2 >> 1), originY + moveOffsets[d0][3] * cellSize2 + cellSize2, 2);
                            }
                        }
                    } else if (getSelection() == 5 && isTargetCell(getCurrentLevel(), cursorCol, cursorY)) {
                        ((Screen) this).setBoardState(5);
                        setVibrate(true);
                        if (setSelection(8)) {
                            int d1 = getCurrentLevel();
                            int[][] markedCells = new int[1][];
                            int[] newArray = new int[2];
                            newArray[0] = moveOffsets[d1][2];
                            newArray[1] = moveOffsets[d1][3];
                            markedCells[0] = newArray;
                            grid.markPositions(markedCells);
                            ((Screen) this).spawnEffect(iconImage, 5, 1, originX + moveOffsets[d1][2] * cellSize2 + (cellSize2 >> 1), originY + moveOffsets[d1][3] * cellSize2 + cellSize2, 8);
                        }
                    }
                }
            }
            // This toggle runs on every center press, so the picked state alternates between
            // presses.
            blinkOn = !blinkOn;
        }
        if (up || down || left || right || centerPressed) {
            resetMoveState();
            // In special mode, the first key press advances the selection from 0 to 1. It marks
            // the first cell pair from moveOffsets for the current level and spawns an effect
            // there.
            if (isSpecialMode() && getSelection() == 0) {
                ((Screen) this).setBoardState(0);
                setVibrate(true);
                if (setSelection(1)) {
                    int d2 = getCurrentLevel();
                    int[][] markedCells = new int[1][];
                    int[] newArray = new int[2];
                    newArray[0] = moveOffsets[d2][0];
                    newArray[1] = moveOffsets[d2][1];
                    markedCells[0] = newArray;
                    grid.markPositions(markedCells);
                    ((Screen) this).spawnEffect(iconImage, 0, 1, originX + moveOffsets[d2][0] * cellSize2 + (cellSize2 >> 1), originY + moveOffsets[d2][1] * cellSize2 + cellSize2, 1);
                }
            }
        }
    }

    public void paintMap(Graphics g, boolean drawSelection) {
        // In fixed-map mode, pieces are not drawn while animations are still running and hintCount
        // is non-zero.
        if (isFixedMap() && !allAnimsIdle() && hintCount != 0)
            drawSelection = false;
        // The list of moving pieces is rebuilt on every pass. paintPending reads only the first
        // pendingCount entries.
        pendingCount = 0;
        if (grid != null) {
            int startX = 0;
            short[] offsets = new short[2];
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            for (int row = 0; row < grid.getHeight(); row++) {
                for (int col = startX; col < grid.getWidth(); col++) {
                    int cellValue = grid.valueAt(col, row);
                    int tileType = grid.readBits(cellValue, 3, 24);
                    boolean needsInit = false;
                    if (highlightMode != 0) {
                    }
                    // A cell is redrawn when awaitingInput forces a full pass or when its redraw
                    // bit 11 is set. The bit is cleared before drawing so the cell is not drawn
                    // again on the next pass unless it is invalidated again.
                    if (needsInit || awaitingInput || grid.readBits(cellValue, 11, 2048) == 1) {
                        grid.writeBits(grid.cellIndex(col, row), 0, 11, 2048);
                        // Tile type 3 gets its background from the board image through paintCell
                        // instead of from the tile pool. cellRepainted records that this happened.
                        if (tileType == 3) {
                            paintCell(g, col, row);
                            cellRepainted = true;
                        } else {
                            int cellIdx = grid.cellIndex(col, row);
                            // While drawPending is set, a cell with bit 20 set is drawn the same
                            // way as tile type 3.
                            if (drawPending && grid.readBitsOf(cellIdx, 20, 1048576) == 1) {
                                tileType = 3;
                            }

                            if (initialized) {
                                // When initialized, an animated overlay for the cell takes
                                // precedence over its static tile. A moveOrder entry of -1 means
                                // the tile type has no image.
                                if (cellOverlays[cellIdx] != null) {
                                    cellOverlays[cellIdx].paint(g, originX + col * cellSize2, originY + row * cellSize2);
                                } else if (moveOrder[tileType] != -1) {
                                    imagePool.drawTile(g, moveOrder[tileType], -1, originX + col * cellSize2, originY + row * cellSize2);
                                }
                            } else if (moveOrder[tileType] != -1) {
                                imagePool.drawTile(g, moveOrder[tileType], -1, originX + col * cellSize2, originY + row * cellSize2);
                            }
                        }

                        if (drawSelection) {
                            int pieceValue = grid.readBits(cellValue, 0, 7);
                            int overlayColor = grid.readBits(cellValue, 5, 96);
                            // Piece value 7 is the empty value in the low three bits, so no piece
                            // sprite is drawn for it.
                            if (pieceValue != 7) {
                                grid.readOffsets(col, row, offsets);
                                int spriteIndex = cellData[pieceValue];
                                byte colorLevel = getPieceCode(pieceValue);
                                // Colored pieces use the sprite block for their level, with 10
                                // sprites per level after the first 12. For example, colorLevel 2
                                // and base sprite 3 give 12 + 10 + 3 = 25.
                                if (colorLevel > 0) {
                                    spriteIndex = 12 + (colorLevel - 1) * 10 + cellData[pieceValue];
                                }

                                // A piece with no displacement is drawn in place. A displaced
                                // piece that has a mark is also drawn at its cell origin, because
                                // the mark pins it there.
                                if (offsets[0] == 0 && offsets[1] == 0) {
                                    cursorSprite3.drawTile(g, spriteIndex, -1, originX + col * cellSize2 + offsets[0] + 0, originY + row * cellSize2 + offsets[1] + 0);
                                } else if (overlayColor == 0) {
                                    // moving pieces without a mark are drawn afterwards by paintPending
                                    cellScore[pendingCount] = grid.cellIndex(col, row);
                                    pendingCount++;
                                } else {
                                    cursorSprite3.drawTile(g, spriteIndex, -1, originX + col * cellSize2 + 0, originY + row * cellSize2 + 0);
                                }
                            }
                            if (overlayColor != 0) {
                                // Mark values 1..3 from bits 5-6 index markSpriteIds starting at
                                // 0.
                                imagePool.drawTile(g, markSpriteIds[overlayColor - 1], -1, originX + col * cellSize2, originY + row * cellSize2);
                            }
                        }
                    }
                }
                startX = 0;
            }
        }
    }

    private final void paintPending(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        short[] offsets = new short[2];
        for (int i = 0; i < pendingCount; i++) {
            int cellIndex = cellScore[i];
            // The queued linear index is split back into row and column: with width 8, index 19 is
            // row 2, column 3.
            int row = cellIndex / grid.getWidth();
            int col = cellIndex - row * grid.getWidth();
            int cellValue = grid.valueAt(col, row);
            int pieceValue = grid.readBits(cellValue, 0, 7);
            if (pieceValue != 7) {
                grid.readOffsets(col, row, offsets);
                int spriteIndex = cellData[pieceValue];
                byte colorLevel = getPieceCode(pieceValue);
                if (colorLevel > 0) {
                    spriteIndex = 12 + (colorLevel - 1) * 10 + cellData[pieceValue];
                }

                // Every piece first gets the full 176x208 screen as its clip, so the clip set for
                // the previous piece does not carry over.
                g.setClip(0, 0, 176, 208);
                // A piece with bit 10 set is clipped to its own row and everything below it, so
                // any part that moves above the row stays hidden. The caller's clip is restored
                // after every piece.
                if (grid.readBits(cellValue, 10, 1024) != 0) {
                    g.setClip(0, originY + row * cellSize2, 176, 208);
                }

                cursorSprite3.drawTile(g, spriteIndex, -1, originX + col * cellSize2 + offsets[0] + 0, originY + row * cellSize2 + offsets[1] + 0);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    private final void paintCell(Graphics g, int col, int row) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int[] insets = new int[4];
        g.setClip(originX - insets[3], originY, grid.getWidth() * cellSize2 + (insets[3] << 1), grid.getHeight() * cellSize2 + (insets[3] << 1));

        int cx = originX + col * cellSize2;
        int cy = originY + row * cellSize2;
        int cellValue = flagAt(cx, cy);
        // The low four bits of the flag at this cell choose the border tile. A value of 0 or less
        // means no border is drawn.
        byte borderType = cellTypeMap[cellValue & 15];
        if (borderType > 0) {
            borderImages.drawTile(g, borderType, -1, cx, cy);
        }

        // The board image is then drawn clipped to just this one cell. The caller's clip is
        // restored at the end.
        g.setClip(cx, cy, cellSize2, cellSize2);
        drawClippedBoard(g, cx, cy, cellSize2, cellSize2);
        g.setClip(originX - insets[3], originY, grid.getWidth() * cellSize2 + (insets[3] << 1), grid.getHeight() * cellSize2 + (insets[3] << 1));
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private final boolean overlaps(int x, int y, int w, int h, int ox, int oy, int ow, int oh) {
        // Edges that only touch count as overlap, because both tests use <= and >=. A rectangle
        // ending at x=10 overlaps one starting at x=10.
        return x <= ox + ow && x + w >= ox && oy + oh >= y && y + h >= oy;
    }

    private final void repaintRegion(int rx, int ry, int rw, int rh, int ox, int oy, int ow, int oh) {
        // Nothing is marked unless the dirty rectangle touches this region, so regions the
        // rectangle misses cost no work.
        if (!overlaps(rx, ry, rw, rh, ox, oy, ow, oh)) return;
        // The intersection of the dirty rectangle and the region bounds which background cells get
        // their flag 16 cleared.
        int x1 = Math.max(rx, ox);
        int y1 = Math.max(ry, oy);
        int x2 = Math.min(rx + rw, ox + ow);
        int y2 = Math.min(ry + rh, oy + oh);
        int startIdx = cellIndex(x1, y1);
        // Row length in cells, counting both ends: if x1 falls in cell 3 and x2 in cell 6, four
        // cells are cleared per row.
        int rowLen = cellIndex(x2, y1) - startIdx + 1;
        int bottomIdx = cellIndex(x1, y2);
        int currY = y1;
        // walk the covered background cells row by row, 12 cells per row
        for (int row = startIdx; row <= bottomIdx; row += 12) {
            int currX = x1;
            for (int idx = row; idx < row + rowLen; idx++) {
                setFlag(idx, 16, false);
                // In fixed-map mode, cells in the band above the first board row are also
                // re-checked one cell at a time.
                if (isFixedMap() && currY < originY + cellSize2) {
                    checkHit(currX, currY, cellSize2, cellSize2);
                }
                currX += cellSize2;
            }
            currY += cellSize2;
        }
    }

    private int[] getViewClip() {
        int[] rect = getMapClip();
        // The view clip is the map clip moved to the top of the screen: its height becomes the map
        // clip's old top edge, so it covers everything above the map area.
        rect[3] = rect[1];
        rect[1] = 0;
        rect[0] = 0;
        return rect;
    }

    private int[] getMapClip() {
        int[] rect = new int[4];
        // The top edge is the sum of columnHeights[1] and [3]. In fixed-map mode it is raised by
        // half a cell. The height then runs down to originY minus boardWidth.
        rect[1] = columnHeights[1] + columnHeights[3];
        if (isFixedMap()) {
            rect[1] -= cellSize2 >> 1;
        }

        rect[0] = 0;
        rect[2] = 176;
        rect[3] = originY - rect[1] - boardWidth;
        return rect;
    }

    public void invalidateRect(int x, int y, int w, int h) {
        int rightMapBound = originX + grid.getWidth() * cellSize2;
        // These three calls cover the strips right of the board, left of the board and below the
        // board. Each strip ends above the bottom panel, so its height is 208 minus originY minus
        // the panel height.
        repaintRegion(x, y, w, h, rightMapBound, originY, 176 - rightMapBound, 208 - originY - getPanelHeight());
        repaintRegion(x, y, w, h, 0, originY, originX, 208 - originY - getPanelHeight());
        repaintRegion(x, y, w, h, originX, originY + grid.getHeight() * cellSize2, grid.getWidth() * cellSize2, 208 - originY - grid.getHeight() * cellSize2 - getPanelHeight());

        int[] viewClip = getViewClip();
        if (overlaps(x, y, w, h, viewClip[0], viewClip[1], viewClip[2], viewClip[3])) {
            checkHit(viewClip[0], viewClip[1], viewClip[2], viewClip[3]);
        }

        if (isFixedMap()) {
            checkHit(x, y, w, h);
        }

        int[] mapClip = getMapClip();
        if (overlaps(x, y, w, h, mapClip[0], mapClip[1], mapClip[2], mapClip[3])) {
            cacheDirty = true;
            checkHit(mapClip[0], mapClip[1], mapClip[2], mapClip[3]);
        }

        // Rectangles that lie fully outside the board plus its border width mark no grid cells,
        // and the method returns here.
        if (x + w < originX - boardWidth || x >= originX + grid.getWidth() * cellSize2 + boardWidth ||
                y + h < originY - boardWidth || y >= originY + grid.getHeight() * cellSize2 + boardWidth) {
            return;
        }

        // The cell range is clamped to the grid. A rectangle sticking out past an edge still marks
        // the edge cells, and a negative start is pulled to 0.
        int relX = x - originX;
        int relY = y - originY;
        int startCol = relX / cellSize2;
        // The end column uses relX + w, so a rectangle whose right edge lands exactly on a cell
        // boundary also marks the next cell. With cellSize2 16, relX 0 and w 16, columns 0 and 1
        // are both marked.
        int endCol = (relX + w) / cellSize2;
        int startRow = relY / cellSize2;
        int endRow = (relY + h) / cellSize2;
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
                // Setting bit 11 (mask 2048) flags the cell for redraw. paintMap clears it again
                // once the cell is drawn.
                grid.writeBits(rowIdx * grid.getWidth() + colIdx, 1, 11, 2048);
                checkHit(originX + colIdx * cellSize2, originY + rowIdx * cellSize2, cellSize2, cellSize2);
            }
        }
    }

    public void paintAll(Graphics g) {
        paintClipped(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(),
                originX - borderImages.getFrameBounds(7)[2], 0,
                grid.getWidth() * cellSize2 + borderImages.getFrameBounds(7)[2] * 2, 208);

        bgImages.paint(g, getAnimX(0), getAnimY(0));
        rightArrow.paint(g, getAnimX(1), getAnimY(1));
    }

    private final void paintEmpty(Graphics g) {
    }

}
