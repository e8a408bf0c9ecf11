package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameBoard extends Screen {

   public static final byte[] ROW_OFFSETS = new byte[]{0, 11, 22};
   public boolean redrawNeeded;
   private byte[] cellData;
   private boolean[] achieved;
   private int tickCount;
   public boolean finished;
   public int lineCount;
   public int comboCount;
   public int bestValue;
   public int hintCount2;
   public int moveCount;
   private int dragStartX;
   private int dragStartY;
   public int pathCount;
   public int pieceTotal;
   private boolean started;
   private boolean offsetsDirty;
   // 8 ints per slot: x, y, fromX, fromY, toX, toY, startTime, duration (-1 when idle)
   private int[] animSlots;
   private boolean gameOver;
   private boolean active;
   private int timer;
   private int phase2;
   private Board grid;
   private int originX;
   private int originY;
   private static ImageBank tileImages;
   private static ImageBank borderImages;
   public static ImageBank hudImages;
   public static ImageBank iconImage;
   private int offset;
   private boolean blinkOn;
   private boolean awaitingInput;
   public int phase;
   private boolean autoPlay;
   private boolean phaseOneReady;
   private int[] markers;
   private int energy;
   private int rightCount;
   private int dragOriginY;
   private int mode;
   private byte[] weights;
   public static byte[] levelData;
   private int score;
   private int cellSize;
   private int boardWidth;
   private int cursor;
   private boolean dirtyArc;
   private boolean dirtyFlag;
   private char[][] textLines;
   private int firstVisible;
   private int lineHeight;
   private GraphicalFont font;
   private char[][] titleLines;
   public static AnimationTrack bgImages;
   public static AnimationTrack rightArrow;
   private AnimationTrack flashSprite;
   private int action;
   private byte[] pathData;
   private int lastMove;
   private int undoCount;
   private int lastSelected;
   private boolean[] keysPressed;
   private boolean soundOn2;
   private boolean gameOver2;
   private boolean vibrate;
   private boolean eventFlag;
   private boolean busy;
   private int[] columnHeights;
   private int[] gaugeBounds;
   private boolean initialized;
   public static int frameCounter;
   private static byte currentScreen = 0;
   private static byte fromRow = 0;
   private static byte defaultCol = 0;
   private static byte defaultRow = 0;
   public static int stageCount = 0;
   public static boolean primaryOption = true;
   public static boolean secondaryOption = true;
   public byte[] cellValues;
   private static int globalTick;
   public int columns;
   public int hudScale;

   public void showLevel(int eventId) {
      this.triggerEvent(eventId, false);
   }

   /**
    * A level counts as unlocked only in special mode, and then only levels 0 and 1.
    */
   public boolean isLevelUnlocked(int level) {
      if (!this.isSpecialMode()) {
         return false;
      } else {
         return level < 2;
      }
   }

   /**
    * Gives every cell an equal weight of 100.
    */
   private void fillWeights() {
      for(int index = 0; index < this.cellData.length; ++index) {
         this.weights[index] = 100;
      }

   }

   /**
    * Stores a target for slot 0 or 1. Slot 0 is shifted by (originX - 12, originY - 58); other
    * slots get the same Y shift but a negated X shift, and center drops both shifts.
    */
   public void setAnimTarget(int slot, int toX, int toY, boolean instant, int startTime, int duration, boolean center) {
      int offsetY = this.originY - 58;
      int offsetX = this.originX - 12;
      if(slot != 0) {
         offsetX = -offsetX;
      }

      if(center) {
         offsetX = offsetY = 0;
      }

      // An instant move jumps straight to the target and marks the slot idle (duration -1), so
      // advanceAnim leaves it alone.
      if(instant) {
         this.animSlots[slot * 8 + 0] = toX + offsetX;
         this.animSlots[slot * 8 + 1] = toY + offsetY;
         this.animSlots[slot * 8 + 6] = 0;
         this.animSlots[slot * 8 + 7] = -1;
      } else {
         // The start point is the current position, so a target set mid-flight continues from
         // where the sprite is now rather than jumping back.
         this.animSlots[slot * 8 + 2] = this.animSlots[slot * 8 + 0];
         this.animSlots[slot * 8 + 3] = this.animSlots[slot * 8 + 1];
         this.animSlots[slot * 8 + 4] = toX + offsetX;
         this.animSlots[slot * 8 + 5] = toY + offsetY;
         this.animSlots[slot * 8 + 6] = startTime;
         this.animSlots[slot * 8 + 7] = duration;
      }

   }

   public final int getBoardRight() {
      int boardWidth = this.boardWidth;
      return originX - borderImages.getFrameData(19)[2];
   }

   public int getAnimX(int slot) {
      return this.animSlots[slot * 8 + 0];
   }

   public int getAnimY(int slot) {
      return this.animSlots[slot * 8 + 1];
   }

   /**
    * Only slots 0 and 1 are checked; a slot is busy while its duration field is anything other
    * than -1.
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
    * startTime. It sets awaitingInput whenever a slot moved or finished.
    */
   public void advanceAnim(int time) {
      for(int slot = 0; slot < 2; ++slot) {
         if(this.animSlots[slot * 8 + 7] != -1) {
            // At or after startTime + duration the slot snaps exactly to its target and goes idle,
            // so rounding in the interpolation never leaves it short.
            if(time >= this.animSlots[slot * 8 + 6] + this.animSlots[slot * 8 + 7]) {
               this.animSlots[slot * 8 + 0] = this.animSlots[slot * 8 + 4];
               this.animSlots[slot * 8 + 1] = this.animSlots[slot * 8 + 5];
               this.animSlots[slot * 8 + 7] = -1;
               this.awaitingInput = true;
            } else if(time - this.animSlots[slot * 8 + 6] > 0) {
               int elapsed = time - this.animSlots[slot * 8 + 6];
               // Integer interpolation. Going from x 0 to 100 over 200 ticks, 50 ticks in gives 50
               // * 100 / 200 = 25. Division truncates toward zero, and duration is never 0 here
               // because the branch above already finished the slot.
               int delta = elapsed * (this.animSlots[slot * 8 + 4] - this.animSlots[slot * 8 + 2]) / this.animSlots[slot * 8 + 7];
               this.animSlots[slot * 8 + 0] = this.animSlots[slot * 8 + 2] + delta;
               delta = elapsed * (this.animSlots[slot * 8 + 5] - this.animSlots[slot * 8 + 3]) / this.animSlots[slot * 8 + 7];
               this.animSlots[slot * 8 + 1] = this.animSlots[slot * 8 + 3] + delta;
               this.awaitingInput = true;
            }
         }
      }

   }

   public int getSelection() {
      return this.lastSelected;
   }

   /**
    * -1 always clears the selection. Any other index is accepted only if its keysPressed flag is
    * set. On a change, the previously selected entry's flag is cleared.
    */
   public boolean setSelection(int selection) {
      if (selection != -1 && !this.keysPressed[selection]) {
         return false;
      } else {
         if (selection != this.lastSelected && this.lastSelected >= 0) {
            this.keysPressed[this.lastSelected] = false;
         }

         this.lastSelected = selection;
         this.grid.applyBits24();
         return true;
      }
   }

   public int getAction() {
      return this.action;
   }

   /**
    * Picks a target cell for the chosen action type and stores it as a column (index % 8) and a
    * row (index / 8) in the static cursor fields. Type 1 is honoured only on level 11 and
    * otherwise acts as type 0.
    */
   public void setAction(int actionType) {
      try {
         if(actionType == 1) {
            if(this.getCurrentLevel() != 11) {
               actionType = 0;
            } else {
               currentScreen = 4;
               fromRow = 5;
            }
         }

         // pair receives two cell indices for action 2; -1 in pair[0] means nothing was found.
         int[] pair = new int[] {0, 0};
         int i;
         if(actionType == 2) {
            // The mask is 0x4007, so this holds only when the low three bits equal 1 and bit 14 is
            // clear. Only then are the searches limited to the kinds counted by the grid.
            if((this.energy & 16391) == 1) {
               if(this.hasRightCharges()) {
                  this.findBestPair(this.grid.values, pair, this.grid.getCounter(0), this.levelValue(0) - this.rightCount, this.grid.getCounter(1), this.levelValue(1) - this.dragOriginY);
               } else {
                  this.findBestPair(this.grid.values, pair, this.grid.getCounter(0), this.levelValue(0) - this.rightCount, -1, 0);
               }
            } else {
               this.findBestPair(this.grid.values, pair, -1, 0, -1, 0);
            }

            // When no cell is found, the method returns here, before action is assigned, so the
            // previous action stays in force.
            if(pair[0] < 0) {
               return;
            }

            currentScreen = (byte)(pair[0] % 8);
            fromRow = (byte)(pair[0] / 8);
            defaultCol = (byte)(pair[1] % 8);
            defaultRow = (byte)(pair[1] / 8);
         } else if(actionType == 0) {
            if((this.energy & 16391) == 1) {
               if(this.hasRightCharges()) {
                  i = this.findBestCell(this.grid.values, this.grid.getCounter(0), this.levelValue(0) - this.rightCount, this.grid.getCounter(1), this.levelValue(1) - this.dragOriginY);
               } else {
                  i = this.findBestCell(this.grid.values, this.grid.getCounter(0), this.levelValue(0) - this.rightCount, -1, 0);
               }
            } else {
               i = this.findBestCell(this.grid.values, -1, 0, -1, 0);
            }

            if(i < 0) {
               return;
            }

            currentScreen = (byte)(i % 8);
            fromRow = (byte)(i / 8);
         } else if(actionType == 3) {
            if((this.energy & 16391) == 1) {
               if(this.hasRightCharges()) {
                  i = this.findFirstCell(this.grid.values, this.grid.getCounter(0), this.levelValue(0) - this.rightCount, this.grid.getCounter(1), this.levelValue(1) - this.dragOriginY);
               } else {
                  i = this.findFirstCell(this.grid.values, this.grid.getCounter(0), this.levelValue(0) - this.rightCount, -1, 0);
               }
            } else {
               i = this.findFirstCell(this.grid.values, -1, 0, -1, 0);
            }

            if(i < 0) {
               // When no cell qualifies, a random column from 0 to 7 and a random row from 3 to 7
               // are chosen.
               currentScreen = (byte)(Math.abs(this.random().nextInt()) % 8);
               fromRow = (byte)(Math.abs(this.random().nextInt()) % 5 + 3);
            } else {
               currentScreen = (byte)(i % 8);
               fromRow = (byte)(i / 8);
            }
         }

         this.action = actionType;
      } catch (RuntimeException e) {
         e.printStackTrace();
         return;
      }
   }

   public final boolean isPhaseReady() {
      // This is the exact negation of isPhaseDone.
      return (this.phase != 0 || !this.autoPlay) && (this.phase != 1 || !this.phaseOneReady);
   }

   public final boolean isStateActive() {
      return this.phase != 0;
   }

   public int getLastMove() {
      return this.lastMove;
   }

   public void setLastMove(int lastMove) {
      this.lastMove = lastMove;
   }

   public int getUndoCount() {
      return this.undoCount;
   }

   public void setUndoCount(int undoCount) {
      this.undoCount = undoCount;
   }

   public boolean[] getUnlocked() {
      return this.keysPressed;
   }

   public void setUnlocked(boolean[] keysPressed) {
      this.keysPressed = keysPressed;
   }

   public void setUnlockedAt(int index, boolean value) {
      this.keysPressed[index] = value;
   }

   public boolean isSoundOn() {
      return this.soundOn2;
   }

   public void setSoundOn(boolean soundOn2) {
      this.soundOn2 = soundOn2;
   }

   public void setVibrate(boolean vibrate) {
      this.vibrate = vibrate;
   }

   private void setTitle(char[] text) {
      this.wrapText(text, (char[][])null);
      this.setLastAction(0);
   }

   public byte[] getCellData() {
      return this.cellData;
   }

   private final void drawFrame(Graphics g) {
      // Resets the clip to the full 176x208 screen before drawing the two side borders level with
      // row 3.
      g.setClip(0, 0, 176, 208);
      borderImages.drawSprite(g, 17, -1, 3, 3 * this.cellSize + this.originY);
      borderImages.drawSprite(g, 18, -1, 173, 3 * this.cellSize + this.originY);
   }

   private void wrapText(char[] text, char[][] args) {
      char[] formatted = TextBank.formatArgs(text, args);
      // Title text wraps to 156 pixels, leaving a 10-pixel margin on each side.
      this.titleLines = TextBank.wrapText(((InputHandler)this).getFont(), formatted, 176 - 2 * 10);
   }

   private void layoutText(char[] text) {
      this.font = ((InputHandler)this).getFont();
      this.textLines = TextBank.wrapText(this.font, text, 176 - 0 - 0);
      this.firstVisible = 0;
      // This is the number of lines that fit in 80 pixels, not a pixel height. With a font 14 high
      // that gives 80 / 16 = 5 lines, since each line takes 2 extra pixels.
      this.lineHeight = 80 / (2 + this.font.getHeight());
      ((Bridge)this).setText(((InputHandler)this).getEmptyText());
      // The scroll hint appears only when the text has more lines than fit on screen.
      if(this.firstVisible + this.lineHeight < this.textLines.length) {
         ((Bridge)this).setHint(((InputHandler)this).getDescription());
      } else {
         ((Bridge)this).setHint((char[])null);
      }

   }

   public ImageBank getMenuFont() {
      return iconImage;
   }

   public AnimationTrack getSubFont() {
      return this.flashSprite;
   }

   /**
    * Row-major layout. With a grid width of 8 and cellSize 20, cell 11 is at column 3, row 1,
    * which is originX + 60 and originY + 20.
    */
   public final int getCellX(int cell) {
      return this.originX + cell % this.grid.getWidth() * this.cellSize;
   }

   public final int getCellY(int cell) {
      return this.originY + cell / this.grid.getWidth() * this.cellSize;
   }

   public final void handleKey(int key) {
      switch(key) {
      case 1:
      case 12:
      case 13:
      case 15:
         ((InputHandler)this).setLevel(2);
         break;
      case 2:
         if(this.getCurrentLevel() == 0) {
            this.setLastAction(1);
         } else {
            ((InputHandler)this).setLevel(2);
         }
         break;
      case 3:
         if(this.isLevelStart(this.getCurrentLevel())) {
            this.setLastAction(2);
         } else {
            ((InputHandler)this).setLevel(2);
         }
         break;
      case 11:
         // levelData holds 8 bytes per level. The level is advanced only when it is the last one,
         // so the index can reach one past the final level.
         if(this.getCurrentLevel() == levelData.length / 8 - 1) {
            this.setCurrentLevel(this.getCurrentLevel() + 1);
         }

         ((InputHandler)this).setLevel(2);
         break;
      default:
         this.beginLevel();
      }

   }

   public final void checkHit(int x, int y, int w, int h) {
      // A hit on the column area marks both regions dirty; a hit on the gauge marks only the arc.
      // The gauge is tested only when its bounds exist.
      if(overlaps(x, y, w, h, this.columnHeights[0], this.columnHeights[1], this.columnHeights[2], this.columnHeights[3])) {
         this.dirtyFlag = this.dirtyArc = true;
      } else if(this.gaugeBounds != null && overlaps(x, y, w, h, this.gaugeBounds[0], this.gaugeBounds[1], this.gaugeBounds[2], this.gaugeBounds[3])) {
         this.dirtyArc = true;
      }

   }

   public boolean[] getVisited() {
      return this.achieved;
   }

   public void setScrollOffset(int scrollOffset) {
      this.dragStartX = scrollOffset;
   }

   /**
    * Clears every visited flag along with the path, piece and drag counters, the scroll offset and
    * the finished flag.
    */
   public void resetState() {
      for(int index = 0; index < this.getVisited().length; ++index) {
         this.getVisited()[index] = false;
      }

      this.pathCount = this.pieceTotal = this.dragStartY = 0;
      this.setScrollOffset(0);
      this.finished = false;
   }

   public void resetCounters2() {
      this.lineCount = 0;
      this.comboCount = 0;
      this.bestValue = 0;
      this.hintCount2 = 0;
      this.moveCount = 0;
   }

   public void setReady(boolean ready) {
      this.gameOver = ready;
   }

   public boolean isReady() {
      return this.gameOver;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public boolean isActive() {
      return this.active;
   }

   public void setMovePending(boolean awaitingInput) {
      this.awaitingInput = awaitingInput;
   }

   public void setRedrawNeeded(boolean redrawNeeded) {
      this.redrawNeeded = redrawNeeded;
   }

   public abstract void setLevelText(char[] text);

   public void setVisible(boolean visible) {
      this.eventFlag = visible;
   }

   public void setInitialized(boolean initialized) {
      this.initialized = initialized;
   }

   public boolean isLoaded() {
      return this.gameOver2;
   }

   public void setLoading(boolean loading) {
      this.gameOver2 = loading;
   }

   public final void flushGrid() {
      this.grid.clearPicked();
      this.blinkOn = false;
   }

   public void setPaused(boolean paused) {
      this.started = paused;
   }

   public void setHidden(boolean hidden) {
      this.offsetsDirty = hidden;
   }

   public int getStartIndex() {
      return this.phase2;
   }

   public Board getGrid() {
      return this.grid;
   }

   public final boolean isPhaseDone() {
      return this.phase == 0 && this.autoPlay || this.phase == 1 && this.phaseOneReady;
   }

   /**
    * Only the low three bits hold the kind. Kind 7 breaks every run in the searches below.
    */
   public int getCellType(int value) {
      return (value & 7) >> 0;
   }

   /**
    * Scans rows and then columns from the highest index down for runs of two of the same kind. It
    * collects the cell that would extend a run to three and returns the candidate seen most often.
    * If there are none, it returns the first run cell found, then any cell of a wanted kind, then
    * -1. With both kinds at -1, any kind may start a run; otherwise a kind must match kind1 or
    * kind2 and have a positive count.
    */
   public int findBestCell(int[] cells, int kind1, int count1, int kind2, int count2) {
      int bestKind = -1;
      boolean inRun = false;
      int firstCell = -1;
      int candCount = 0;
      // At most cells.length / 3 distinct candidates are expected.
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

            // A run is considered only for the two cells just seen; after the second cell the
            // search for the next run starts afresh.
            inRun = false;
         } else if((kind1 != -1 || kind2 != -1) && (kind != kind1 || count1 <= 0) && (kind != kind2 || count2 <= 0)) {
            inRun = false;
         } else {
            inRun = true;
            bestKind = kind;
         }
      }

      // The column pass uses hudScale as the row count, scanning each column bottom to top.
      for(idx = this.columns - 1; idx >= 0; --idx) {
         for(int kind2Row = this.hudScale - 1; kind2Row >= 0; --kind2Row) {
            kind = this.getCellType(cells[kind2Row * this.columns + idx]);
            if(kind == 7) {
               inRun = false;
            } else if(kind2Row == this.hudScale - 1) {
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

                  if(kind2Row < this.hudScale - 3 && this.getCellType(cells[(kind2Row + 2) * this.columns + idx]) != 7 && this.getCellType(cells[(kind2Row + 3) * this.columns + idx]) == bestKind) {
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

         // Scanning from the newest candidate down with a strict comparison means that, on a tie,
         // the later-added candidate wins.
         for(kind = candCount - 1; kind >= 0; --kind) {
            if(idx == -1 || candScores[kind] > candScores[idx]) {
               idx = kind;
            }
         }

         return candCells[idx];
      }
   }

   /**
    * Counts repeat hits on a cell instead of storing it twice. Returns the new number of distinct
    * entries.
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
    * Each pairs entry holds a cell, the kind found there, the kind that cell would complete, and a
    * hit count. The result is two cells that are not next to each other horizontally or
    * vertically. When nothing qualifies and both kinds were given, the search repeats with no kind
    * filter.
    */
   public void findBestPair(int[] cells, int[] pair, int kind1, int count1, int kind2, int count2) {
      int runKind = -1;
      int inRun = 0;
      int bestPair = 0;
      int pairCount = 0;
      // At most cells.length / 3 distinct pair entries are expected.
      int[][] pairs = new int[cells.length / 3][4];
      pair[0] = -1;
      pair[1] = -1;

      for(int idx = cells.length - 1; idx >= 0; --idx) {
         int kind = this.getCellType(cells[idx]);
         if(kind == 7) {
            inRun = 0;
         }

         if(idx % this.columns == this.columns - 1) {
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
         for(int row = this.hudScale - 1; row >= 0; --row) {
            int kind = this.getCellType(cells[row * this.columns + col]);
            if(kind == 7) {
               inRun = 0;
            } else if(row == this.hudScale - 1) {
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

                  if(row < this.hudScale - 2) {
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
               // Cells whose indices differ by 1 or by a full row are next to each other, so they
               // never form a pair.
               if(Math.abs(pairs[first][0] - pairs[second][0]) != 1 && Math.abs(pairs[first][0] - pairs[second][0]) != this.columns) {
                  int pairScore = 0;
                  if(pairs[second][1] == pairs[first][2]) {
                     pairScore += (pairs[first][3] << 1) + 1;
                  } else if(pairs[second][2] == pairs[first][1]) {
                     pairScore += (pairs[second][3] << 1) + 1;
                  }

                  if(pairScore > bestScore) {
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
    * Entries are merged only when both the cell and the completed kind match; the same cell
    * completing another kind gets its own entry.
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
    * Counts the cells of each requested kind. With a filter, it returns the first cell found,
    * scanning from the highest index, of whichever kind has more cells; a tie goes to kind2. With
    * no filter, it returns the first cell of the most common kind, or -1 when no cell has a
    * counted kind.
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
         // Counting is done per kind value; only kinds below cellData.length are tallied.
         int[] totals = new int[this.cellData.length];
         int[] firsts = new int[this.cellData.length];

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

         // Scanning down with a strict comparison means the highest kind index wins a tie.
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
