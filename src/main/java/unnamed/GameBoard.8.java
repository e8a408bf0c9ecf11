package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameBoard extends Screen {
	public static final byte[] ROW_OFFSETS = new byte[]{0, 11, 22};
    private byte[] moveOrder;
    private byte[] cellData;
    private int[] bonusTable;
	public int bonusScore;
	private int cellCount, hintIndex;
	public int animFrame, animDelay;
	public boolean dirty, finished;
	public int lineCount, comboCount, bestValue, hintCount2, moveCount;
    private int dragStartY;
	public int pathCount;
	public int pieceTotal;
    private int comboLevel;
      private boolean started;
    private int[] animSlots;
    private boolean offsetsDirty, active;
	private int[] actionStates;
    private int cursor, phase2;
    private Board grid;
    private byte[] tileData;
    private int originX;
    private int originY;
    private static ImageBank imagePool;
    private static ImageBank borderImages;
    private ImageBank cursorSprite3;
    private static ImageBank bonusSprites, bossGraphics, fontLarge;
    public static ImageBank panelImages;
	private int elapsedTime;
    private int clock;
	private int hintTimer, cursorCol, cursorY;
	private boolean blinkOn, awaitingInput;
	public int phase;
	private boolean autoPlay, phaseOneReady;
    
    private int[] cellKinds;
	private boolean pieceLocked, compact;
					private boolean busy;
	private int flashTicks, dropTicks, boardFlags;
	private int leftCount, leftSecondary, rightCount, dragOriginY, keyPressTick, keyReleaseTick;
    private short[] shortTable;
    private byte[] paletteData;
    public static byte[] levelData;
    public short[][] mapData;
	private int cursorRow2;
	private boolean advancing;
	public static boolean debugMode = false;
	private boolean finishing;
	private int blockCount;
    private byte[] cellTypeMap;
	private int pendingCount, cellSize, cellSize2, boardWidth, lastAction;
	private int heldPiece;
	private boolean dirtyFlag;
    private boolean cacheDirty;
	private char[][] textLines;
	private GraphicalFont font;
	private boolean menuShown;
	private int nextState;
	private AnimationTrack cursorSprite2, bottomLayer, cursorSprite;
	private AnimationTrack[] cellOverlays;
	public static AnimationTrack leftArrow, rightArrow;
    private int mode;
	private boolean gameOver;
	private int[][] moveOffsets;
	private boolean pausedFlag, bossActive, eventFlag, loaded;
	private int eventId, introLevel;
	private boolean timeoutFired;
	private int[] columnHeights, gaugeBounds;
	private boolean drawPending, initialized;
	public static int sharedValue;

	private final void drawCursorLayer(Graphics graphics) {
		if(grid.getPicked()[0] == -1 && blinkOn)
			blinkOn = false;
		if(grid.getPicked()[0] != -1 && !grid.isSwapped()) {
			if(blinkOn)
			   drawTile(graphics, cursorCol, cursorY);
			
		} else if(getState() == 14 && cursor != -1 && actionStates[cursor] == 2 && firstPickX > -1)
			drawTile(graphics, firstPickX % grid.getWidth(), firstPickX / grid.getHeight());
	}

    private final void drawTile(Graphics graphics, int i, int j) {
        int k = grid.valueAt(i, j);
        int l = grid.readBits(k, 0, 7);
        short aword[] = new short[2];
        grid.readOffsets(i, j, aword);
        if(l >= 0 && l < cellData.length) {
            byte byte0 = getPieceCode(l);
            // Plain pieces use frames after the cellData.length base frames; coded pieces use
            // blocks of ten starting at 17, e.g. code 2 with value 3 gives 17 + 10 + 3 = 30.
            int j1 = cellData[l] + cellData.length;
            if(byte0 > 0)
                j1 = 17 + (byte0 - 1) * 10 + cellData[l];
            // Only drawn when the cell has no pending offset, so a tile that is moving is not
            // drawn at its resting place.
            if(aword[0] == 0 && aword[1] == 0)
            	cursorSprite3.drawFrame(graphics, j1, -1, originX + i * cellSize2 + aword[0], originY + j * cellSize2 + aword[1]);
            return;
        }
    }
    
    
	public void drawPieces(Graphics graphics) {
        int i = 0;
        if(grid.getPicked()[0] != -1) {
            short aword[] = new short[2];
            grid.readOffsets(cursorCol, cursorY, aword);
            if(getState() == 14 && phase2 == 1)
                cursorSprite.paint(graphics, originX + cursorCol * cellSize2, originY + cursorY * cellSize2);
            else
                cursorSprite2.paint(graphics, originX + cursorCol * cellSize2, originY + cursorY * cellSize2);
            if(bottomLayer != null && !bottomLayer.isFinished())
                bottomLayer.paint(graphics, originX + cursorCol * cellSize2, originY + cursorY * cellSize2);
        }
        else {
            if(getState() == 14 && phase2 == 1)
                cursorSprite.paint(graphics, originX + cursorCol * cellSize2, originY + cursorY * cellSize2);
            else
                cursorSprite2.paint(graphics, originX + cursorCol * cellSize2, originY + cursorY * cellSize2);
            if(bottomLayer != null && !bottomLayer.isFinished())
                bottomLayer.paint(graphics, originX + cursorCol * cellSize2, originY + cursorY * cellSize2);
        }
    }

	private final void updateCursorClip() {
        int ai[] = null;
        if(grid.getPicked()[0] != -1) {
            AnimationTrack groupanimation = cursorSprite2;
            if(getState() == 14 && phase2 == 1)
                groupanimation = cursorSprite;
            // The bounds are taken from the sprite that is actually painted in drawPieces, so the
            // invalidated rectangle matches it.
            ai = imagePool.getFrameBounds(groupanimation.getFrame());
            ai[0] += originX + cursorCol * cellSize2;
            ai[1] += originY + cursorY * cellSize2;
        } else {
            AnimationTrack groupanimation1 = cursorSprite2;
            if(getState() == 14 && phase2 == 1)
                groupanimation1 = cursorSprite;
            ai = imagePool.getFrameBounds(groupanimation1.getFrame());
            ai[0] += originX + cursorCol * cellSize2;
            ai[1] += originY + cursorY * cellSize2;
        }
        if(ai != null)
            invalidateRect(ai[0], ai[1], ai[2], ai[3]);
    }
	
    public void startLevel() {
    	Session.firstRun = true;
    	focusIndex = -1;
    	setPaused(false);
    	setHidden(false);
    	int i1 = getCurrentLevel();
		// Score base is two thirds of the level above 30 and half at or below; e.g. level 33 gives
		// 22, level 20 gives 10. setScoreBase caps it at 99.
		if (i1 > 30)
			setScoreBase(i1 * 2/3);
		else
			setScoreBase(i1/2);
		flagK = true;
		canSwap = true;
		clearStart = -1L;
		flagF = true;
		soundOn = true;
		// Any special mode is picked again for each level: at random from 1 to 3 at difficulty 1,
		// otherwise from stepPattern by livesUsed.
		if (gameMode != 0) {
			if (difficulty == 1)
				gameMode = (byte) (Math.abs(((Screen)this).getRandom().nextInt()) % 3 + 1);
			else
				gameMode = stepPattern[livesUsed];
		 	startTime = -1L;
			allowActions = false;
			flagH = false;
			flagB = false;
			flagC = false;
			flagE = false;
	    	loadCache(i1);
			
	    	if(gameMode == 1) {
	    		// Counter 0 is picked from every value but the last, which mode 2 uses instead. On
	    		// level 0 or below the value 2 is drawn again.
	    		grid.setCounter(0, Math.abs(((Screen)this).getRandom().nextInt()) % (cellData.length - 1));
	    		if(getCurrentLevel() <= 0)
	    			while(grid.getCounter(0) == 2)
	    				grid.setCounter(0, Math.abs(((Screen)this).getRandom().nextInt()) % (cellData.length - 1));
	    		grid.setCounter(2, grid.getCounter(0));	
	    	} else if(gameMode == 2)
				grid.setCounter(0, cellData.length - 1);
	    	
			switch(gameMode) {
			case 1: // '\001'
			case 2: // '\002'
				if(gameMode == 1) {
					// levelData holds eight bytes per level; these writes change this level's
					// entry in place, so it keeps the values for the mode chosen here.
					levelData[i1 * 8 + 3] = 0;
					levelData[i1 * 8 + 5] = 99;
				} else {
					levelData[i1 * 8 + 3] = 0;
					levelData[i1 * 8 + 5] = 3;
				}
				levelData[i1 * 8 + 1] = 2;
				levelData[i1 * 8 + 6] = 0;
				cellValues[i1] = 0;
				break;

			case 3: // '\003'
				levelData[i1 * 8 + 3] = 0;
				levelData[i1 * 8 + 1] = 7;
				levelData[i1 * 8 + 2] = 5;
				levelData[i1 * 8 + 5] = 0;
				levelData[i1 * 8 + 6] = 0;
				cellValues[i1] = 0;
				break;
			} 
		} else
			flushCache();
		for (int cell = 0; cell < (grid.getWidth() * grid.getHeight()); cell++) {
			grid.clearLinks(cell);
		} 
		grid.resetAll();
		drawPending = true;
		initialized = true;
		resetCounters();
	    setLastMove(0);
	    setUndoCount(0);
	    setAction(-1);
		comboLevel = 0;
		pathCount = 0;
		pieceTotal = 0;
		dragStartY = 0;
		menuShown = false;
		bossActive = false;
		if (mode == 2) {
			setScore(getLives());
		} else {
			setScore(0);
		}
		dirty = false;
		dirtyFlag = true;
		cacheDirty = true;
		timeoutFired = false;
		advancing = false;
		debugMode = false;
		leftCount = 0;
		rightCount = 0;
		leftSecondary = 0;
		dragOriginY = 0;
		keyReleaseTick = 0;
		int i3 = 0;
		// Action slots up to the level's tier hold their own index; the rest are set to -1 and
		// stay unused.
		while (i3 <4) {
			if (i3 <= tierFor(i1))
				actionStates[i3] = 0 + i3;
			else
				actionStates[i3] = -1;
			i3++;
		} 
		fillWeights();
		if(getCurrentLevel() <= 0 && gameMode == 0) 
			paletteData[2] = 0;
		// The last palette entry comes from byte 3 of the level entry, so it must be set before
		// loadSnapshot reads the palette.
		paletteData[cellData.length-1] = levelData[i1 * 8 + 3];
        grid.loadSnapshot(shortTable, levelData[i1 * 8 + 0], paletteData, cellData.length);
		if (i1 == 0 || i1 == 1) {
			setPaused2(true);
			introLevel = i1;
		}
		flashTicks = 0;
		dropTicks = 0;
		defaultSpeed = 3;
		busy = true;
		awaitingInput = true;
		int i6 = 0;
		int i7 = getKindAt(i1);
		compact = i7 != 0;
		autoPlay = true;
		phaseOneReady = gameMode > 0;
		phase = 0;
		if (compact) {
			if(levelData[getCurrentLevel() * 8 + 6] > 0) {
				phase = 1;
				setLastMove(getLastMove() + 1);
			} else {
				phase = 0;
			}
			setAnimTarget(0, -12, 6, true, 0, 0, false);
			setAnimTarget(0, 0, 6, false, 0, 500, false);
			setAnimTarget(1, 200, 6, true, 0, 0, false);
			setAnimTarget(1, 188, 6, false, 0, 500, false);
			Timers.reset(7);
			Timers.reset(8);
			grid.selectKind(i7 - 1);
		}
		// board option bits: a fixed map replaces the low bits with its own from the map table
		boardFlags &= ~0x2000;
		boardFlags |= 8;
		if (compact) {
			// A fixed map clears bits 0x4007 and puts in its own bits from column 4 of its map
			// row.
			boardFlags &= ~0x4007;
			boardFlags |= mapData[i7 - 1][4];
		}
		if(!isLevelUnlocked(getCurrentLevel()) && (gameMode != 0 || getCurrentLevel() != 11))
			grid.solve();
		if(gameMode == 2) {
			// Mode 2 sets byte 3 to 40 after the snapshot, so weights are rebuilt from the new
			// last palette entry.
			levelData[i1 * 8 + 3] = 40;
			paletteData[cellData.length - 1] = levelData[i1 * 8 + 3];
            grid.buildWeights(paletteData, cellData.length);
			grid.writeBits(35, cellData.length - 1, 0, 7);
		}
		grid.markRoots();
		grid.collectPaths(tileData);
		pieceLocked = false;
		grid.swapped = false;
		// The cursor starts at the root found from the center cell, giving column and row from the
		// index using the width.
		int i4 = grid.cellIndex(grid.getWidth() >> 1, grid.getHeight() >> 1);
		int i8 = grid.findRoot(i4, 0, true);
		cursorCol = i8 % grid.getWidth();
		cursorY = i8 / grid.getWidth();
		Timers.reset(0);
		Timers.reset(1);
		Timers.reset(2);
		Timers.reset(6);
		Timers.reset(3);
		setMoves(0);
		setTimerTicks(0);
		blinkOn = false;
		grid.clearPicked();
		((Screen)this).prepareLevel();
		grid.applyBits24();
       // Overlays are made again for each level so none carry over from the last board.
       cellOverlays = new AnimationTrack[grid.getWidth() * grid.getHeight()];
        cursorSprite2 = new AnimationTrack(imagePool, 1, true);
        cursorSprite2.setPlayMode(1);
        cursorSprite = new AnimationTrack(imagePool, 4, true);
        cursorSprite.setPlayMode(1);
        grid.resetTimers();
        layoutCells();
		if(isFixedMap()) {
            columnHeights = fontLarge.getFrameBounds(0);
            columnHeights[0] = 88 + columnHeights[0];
            // The panel y is centered in the gap above the board; a fixed map moves it down a
            // further half cell.
            columnHeights[1] = ((originY - boardWidth) >> 1) + columnHeights[1] + (cellSize2 >> 1);
            gaugeBounds = fontLarge.getFrameBounds(3);
            gaugeBounds[0] = 88 + gaugeBounds[0];
            gaugeBounds[1] = ((originY - boardWidth) >> 1) + gaugeBounds[1] + (cellSize2 >> 1);
		} else {
            columnHeights = fontLarge.getFrameBounds(1);
            columnHeights[0] = 88 + columnHeights[0];
            columnHeights[1] = ((originY - boardWidth) >> 1) + columnHeights[1];
            gaugeBounds = fontLarge.getFrameBounds(2);
            gaugeBounds[0] = 88 + gaugeBounds[0];
            gaugeBounds[1] = ((originY - boardWidth) >> 1) + gaugeBounds[1];
		}

		if(gameMode != 0 && getCurrentLevel() == 11)
			grid.writeBits(44, 0, 5, 96);
		// Outside mode 2 this overrides the score set earlier: 5 above level 23, else 3.
		if (getMode() != 2)
			if (i1 > 23)
				setScore(5);
			else
				setScore(3);
    }

	public void resetCounters() {
		bonusScore = 0;
		cellCount = 0;
		hintIndex = 0;
		animFrame = 0;
		animDelay = 0;
	}

	public void accumulateStats() {
		lineCount += bonusScore;
		comboCount += cellCount;
		hintCount2 += animFrame;
		moveCount += animDelay;
		if (hintIndex > bestValue)
			bestValue = hintIndex;
	}

    
    /**
     * Passing true clears bits by ANDing with j, so j must already be the inverted mask (see the
     * -17 use below); false ORs j in. Index -1 is ignored.
     */
    private void setFlag(int i, int j, boolean flag) {
        if(i != -1)
            if(flag)
                bonusTable[i] &= j;
            else
                bonusTable[i] |= j;
    }

    private void setFlagAt(int i, int j, int k, boolean flag) {
        setFlag(cellIndex(i, j), k, flag);
    }

    private int cellIndex(int i, int j) {
        int k = 0;
        int l = originX - 2 * cellSize2;
        int i1 = originY - 3 * cellSize2;
        // Converts a pixel position to an index in a 12-column grid whose origin sits two cells
        // left of and three cells above the board; e.g. with cellSize2 16 and originX 40, x 8 is
        // column 0. Positions outside the table give -1.
        k = (i - l) / cellSize2 + ((j - i1) / cellSize2) * 12;
        if(k < 0 || k >= bonusTable.length)
            return -1;
        return k;
    }

    private int flagAt(int i, int j) {
        int k = -1;
        int l = cellIndex(i, j);
        if(l != -1)
            k = bonusTable[l];
        return k;
    }
   
    public static void setClipRect(Graphics graphics1, int x1, int x2, int x3, int x4, int x5, int x6, int x7, int x8) {
    	// Two rectangles overlap when the gap between their centers, doubled, is less than the
    	// summed sizes on both axes; e.g. x 0 width 10 and x 5 width 10 give |(0-5)*2+10-10| = 10
    	// < 20.
    	if(Math.abs((x1 - x5 << 1) + x3 - x7) < x3 + x7
    			&& Math.abs((x2 - x6 << 1) + x4 - x8) < x4 + x8) {
    			int ai[] = new int[4];
    			ai[0] = ai[1] = ai[2] = ai[3] = 0;
    			// The clip starts at the later left edge and ends at the earlier right edge;
    			// height is worked out the same way below.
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
    		// With no overlap the clip is set empty so nothing is drawn.
    		graphics1.setClip(0, 0, 0, 0);
    	}
    }

    private final void drawClippedBoard(Graphics g,int board_x, int board_y,int board_w,int board_h)
    {
    		int board_clip_HT[];
    		Object obj = null;
    		int ai[] = borderImages.getFrameBounds(0);
    	
    		if(overlaps(board_x, board_y, board_w,board_h, 0, originY + cellSize2 - ai[3], ai[2], ai[3]))
    			drawBoardBackground(g);
    		if(isFixedMap())
    		{
    			int i = g.getClipX();
    			int j = g.getClipY();
    			int k = g.getClipWidth();
    			int l = g.getClipHeight();
    			// Limits the sprites to the board columns plus one border-frame width on each
    			// side, over the full 208-pixel height.
    			setClipRect(g, i, j, k, l, originX - borderImages.getFrameBounds(7)[2], 0, grid.getWidth() * cellSize2 + borderImages.getFrameBounds(7)[2] * 2, 208);
    			board_clip_HT = bossGraphics.getFrameBounds(0 + getBossIndex());
    			if(overlaps(board_x, board_y, board_w, board_h, getAnimX(1) + board_clip_HT[0], getAnimY(1) + board_clip_HT[1], board_clip_HT[2], board_clip_HT[3]))
    				rightArrow.paint(g, getAnimX(1), getAnimY(1));
    			board_clip_HT = bonusSprites.getFrameBounds(0);
    			if(overlaps(board_x, board_y, board_w, board_h, getAnimX(0) + board_clip_HT[0], getAnimY(0) + board_clip_HT[1], board_clip_HT[2], board_clip_HT[3]))
    			leftArrow.paint(g, getAnimX(0), getAnimY(0));
    		}
    }
    

    private final void paintCellSlot(Graphics g, int i, int j, boolean flag, boolean flag1) {
        int k = flagAt(i, j);
        // Paints the slot when forced or when its 0x10 redraw bit is set; the low four bits select
        // the border frame through cellTypeMap.
        if(k != -1 && (flag || (k & 0x10) != 0)) {
            int l = g.getClipX();
            int i1 = g.getClipY();
            int j1 = g.getClipWidth();
            int k1 = g.getClipHeight();
            int l1 = i;
            int i2 = j;
            int j2 = cellSize2;
            int k2 = cellSize2;
            // Intersects the cell with the current clip so the board redraw below stays inside
            // this cell; the old clip is restored afterwards.
            int l2 = Math.max(i, l);
            int i3 = Math.max(j, i1);
            int j3 = Math.min(i + cellSize2, l + j1) - l2;
            int k3 = Math.min(j + cellSize2, i1 + k1) - i3;
            // Clears bit 0x10 (-17 is ~0x10) before drawing, so a slot marked for redraw is
            // painted only once until it is marked again.
            setFlagAt(i, j, -17, true);
            g.setClip(l2, i3, j3, k3);
            borderImages.drawFrame(g, cellTypeMap[k & 0xf], -1, i, j);
           drawClippedBoard(g, l2, i3, j3, k3);
            if(isFixedMap()) {
                int i4 = cellIndex(i, j);
                // Column and row in the 12-wide slot grid; columns 1 and 10 on rows 6 to 11 get
                // extra edge frames on a fixed map.
                int j4 = i4 % 12;
                int k4 = i4 / 12;
                if(j4 == 1 && k4 >= 6 && k4 <= 11)
                    borderImages.drawFrame(g, 19, -1, i + cellSize2, j);
                if(j4 == 10 && k4 >= 6 && k4 <= 11)
                    borderImages.drawFrame(g, 20, -1, i, j);
            }
            g.setClip(l, i1, j1, k1);
        } else if(flag1 && cellTypeMap[0] > 0)
            borderImages.drawFrame(g, cellTypeMap[0], -1, i, j);
    }
    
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
        int k2 = originX - 2 * cellSize2;
        // Snaps the start back onto the slot grid so every painted cell lines up with the slots
        // used by cellIndex.
        k2 = i - (i - k2) % cellSize2;
        int l2 = originY - 3 * cellSize2;
        // The top strip passes flag1 true and keeps its own y, because it starts at 0, not on a
        // slot boundary.
        if(!flag1)
            j -= (j - l2) % cellSize2;
        for(; j < j2; j += cellSize2) {
            for(int i3 = k2; i3 < i2; i3 += cellSize2)
                paintCellSlot(g, i3, j, flag, flag1);

        }

        g.setClip(i1, j1, k1, l1);
    }
    
    
    private final void drawBoardBackground(Graphics graphics1) {
        int ai[] = borderImages.getFrameBounds(0);
        borderImages.drawFrame(graphics1, 0, -1, (176 - ai[2]) / 2, 0);
    }

	public final void drawBackground(Graphics graphics) {
		int j2 = originY;
		int k2 = 3*cellSize2;
		int l2 = (grid.getHeight() - 3) * cellSize2;
        int i3_my = grid.getWidth() * cellSize2;
        if(flagByte != 0)
            ;
        if(awaitingInput) {
            int ai[] = null;
            if(awaitingInput) {
            	graphics.setColor(Colors.menuColors[levelForCell(getCurrentLevel())]);
            	graphics.fillRect(0, 0, 176, 208);
			}
            cacheDirty = false;
            clipAndPaint(graphics, getMapClip());
            ai = borderImages.getFrameBounds(0);
            // The strip above the board starts below the background image when the board is lower
            // than it, otherwise it takes the boardWidth band above the board.
            if(originY > ai[3]) {
                drawRegionCells(graphics, 0, ai[3], 176, originY - ai[3], compact || awaitingInput, false);
            } else{
            	drawRegionCells(graphics, 0, originY - boardWidth, 176, boardWidth, compact || awaitingInput, false);
            }
            drawRegionCells(graphics, 0, j2, originX, k2, compact || awaitingInput, false);
            drawRegionCells(graphics, originX + i3_my, j2, 176 - (originX + i3_my), k2, compact || awaitingInput, false);
            drawRegionCells(graphics, 0, j2 + k2, originX, l2, awaitingInput, false);
            drawRegionCells(graphics, originX + i3_my, j2 + k2, 176 - (originX + i3_my), l2, awaitingInput, false);
            drawRegionCells(graphics, 0, j2 + k2 + l2, 176, 208 - (j2 + k2 + l2 + getPanelHeight()), awaitingInput, false);
            
            // Only an image narrower than 174 pixels leaves side gaps, which are filled at half of
            // the leftover width each.
            if(ai[2] < 174) {
                drawRegionCells(graphics, 0, 0, 176 - ai[2] >> 1, ai[3], awaitingInput, true);
                drawRegionCells(graphics, 176 - (176 - ai[2] >> 1), 0, 176 - ai[2] >> 1, ai[3], awaitingInput, true);
            }
        }
    }
    
	public void drawOverlay(Graphics graphics) {
	}

	public abstract void setMessage(char[] chars, int i);

	public abstract int drawTextBlock(Graphics graphics, char[][] text, int i, int j,
			GraphicalFont font, int k, int l, int x1, int x2);

	public abstract void drawHeader(Graphics graphics, char[] stateStartMessage, char[] time);

	public abstract GraphicalFont getLabelFont();

	public abstract GraphicalFont getTitleFont();

	public abstract GraphicalFont getBottomFont();

	public abstract char[] getItemNames();

	

	public int getLevelNumber() {
		return hintTimer;
	}

	public void setLevelNumber(int i) {
		hintTimer = i;
	}

	public int getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(int elapsedTime2) {
		elapsedTime = elapsedTime2;
	}

	/**
	 * Mode 2 keeps its level in hintTimer, the same field getLevelNumber uses; other modes use
	 * clock.
	 */
	public int getCurrentLevel() {
		if (getMode() == 2)
			return hintTimer;
		else
			return clock;
	}

	public void setCurrentLevel(int i) {
		if (getMode() == 2)
			hintTimer = i;
		else
			clock = i;
	}

	public final boolean isFixedMap() {
		return compact;
	}
	private static byte defaultSpeed = 3;
	private static byte firstPickX = -1;
	public static long startTime = -1L, clearStart = -1L;
	public static byte gameMode = 0, difficulty = 1, livesUsed = 0, cursorKind = 0;
	public static boolean flagA = false,
		flagB = false, flagC = false, flagE = false;
	public static byte[] stepPattern = {1, 2, 3, 1, 2, 3};
	public static boolean flagF = true, soundOn = true,
		flagH = false, allowActions = false;
	public static boolean canSwap = true, flagK = true;
	
	private byte flagByte;
	public byte focusIndex;
	public byte[] cellValues;
	private static int lives, frameCount, scoreBase;
	
    public int getLives() {
		return lives;
	}

	public int getScore() {
		return frameCount;
	}
	
	/**
	 * Capped at 99; values below zero are not checked.
	 */
	public void setLives(int i) {
		if (i > 99)
			i = 99;
		lives = i;
	}

	public static void setScoreBase(int i) {
		if (i > 99)
			i = 99;
		scoreBase = i;
	}

	public static int getScoreBase() {
		return scoreBase;
	}
	/**
	 * Capped at 99. A drop in the value adds the difference to cellCount and sets dirty; e.g. 5 to
	 * 3 adds 2.
	 */
	public void setScore(int i) {
		if (i > 99)
			i = 99;
		if (frameCount > i) {
			cellCount += (frameCount - i);
			dirty = true;
		}
		if (!compact)
			dirtyFlag = true;
		frameCount = i;
	}

	public final int getCellSize() {
		return cellSize2;
	}

	public int getBlockCount() {
		return blockCount;
	}

	public void setBlockCount(int i) {
		blockCount = i;
	}

	public int getTimerTicks() {
		return pendingCount;
	}

	public void setTimerTicks(int i) {
		pendingCount = i;
	}

	public int getMoves() {
		return cellSize;
	}

	public void setMoves(int i) {
		if (!compact)
			dirtyFlag = true;
		cellSize = i;
	}

	public int getPanelHeight() {
		if (panelImages != null)
			return panelImages.getFrameBounds(2)[3];
		else
			return getLabelFont().getHeight();
	}

	/**
	 * With flag set, the sequence is set up with 3 and 2 in place of 0 and 0.
	 */
	public final void addSprite(int i, int j, boolean flag) {
		cellOverlays[i] = new AnimationTrack(imagePool, j, true);
		int i1 = 0;
		int j1 = 0;
		if (flag) {
			i1 = 3;
			j1 = 2;
		}
		cellOverlays[i].setSequence(j, i1, j1, true);
	}

	private final void updateSprites(int k1) {
		int l1 = grid.getWidth() * grid.getHeight();
		for (int i2 = 0; i2 < l1; i2++)

		{
			// In special mode, cells with bit 24 set get an overlay for selections 1, 2, 5 and 8;
			// bit 11 is set so the cell is redrawn.
			if (isSpecialMode()
					&& (grid.readBitsOf(i2, 24, 1 << 24) == 1)) {
				if (getSelection() == 1 || getSelection() == 2
						|| getSelection() == 5 || getSelection() == 8)

				{
					if (cellOverlays[i2] == null) {
						cellOverlays[i2] = new AnimationTrack(imagePool, 0, true);

						cellOverlays[i2].setSequence(0, 1, 0, true);
					} else {
						cellOverlays[i2].advance(k1);
					}
					grid.writeBits(i2, 1, 11, 1 << 11);
				}
			} else {
				// Other overlays run to their end and are then dropped, and their cells are still
				// marked for redraw.
				if (cellOverlays[i2] != null) {
					cellOverlays[i2].advance(k1);
					if (cellOverlays[i2].isFinished())
						cellOverlays[i2] = null;
					grid.writeBits(i2, 1, 11, 1 << 11);
				}
			}
			// Bit 27 drops the cell's overlay at once and is then cleared, so it acts a single
			// time.
			if (grid.readBitsOf(i2, 27, 1 << 27) == 1) {
				grid.writeBits(i2, 0, 27, 1 << 27);
				cellOverlays[i2] = null;
			}
		}
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int i) {
		mode = i;
	}

	/**
	 * Only rows 0 and 1 of moveOffsets are checked; each holds two column and row pairs.
	 */
	public boolean isTargetCell(int i, int j, int k) {
		if (i >= 2)
			return false;
		if (j == moveOffsets[i][0] && k == moveOffsets[i][1])
			return true;
		return j == moveOffsets[i][2] && k == moveOffsets[i][3];
	}

	public void setPaused2(boolean flag) {
		// pausedFlag always ends up equal to flag; this first assignment is overwritten straight
		// away.
		if (!isSpecialMode())
			pausedFlag = false;
		pausedFlag = flag;
	}

	public boolean isSpecialMode() {
		if (getMode() != 2)
			return false;
		return loaded;
	}

	public void setLoaded(boolean flag) {
		loaded = flag;
	}

	public void triggerEvent(int i, boolean flag) {
		eventId = i;
		// Keeps the current state in nextState so it can be returned to after the event.
		nextState = getState();
		setLastAction(6);
		bossActive = true;
		eventFlag = flag;
		((TextBase)this).setHint(null);
	}


}
