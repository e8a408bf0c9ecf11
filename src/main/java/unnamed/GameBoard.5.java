package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameBoard extends Screen {

    private boolean randomStep;
    private int[] achievementBonus;
    private int[] statValues;
    private boolean[] achievementUnlocked;
    private int[] earnedAchievements;
    public int earnedCount;
    public int bonusPoints;
    private int chainLength;
    public boolean assisted;
    public boolean everAssisted;
    public int matchPoints;
    private int failStreak;
    private int chainCount;
    public int comboRecord;
    public int bonusCount;
    private int movesBase;
    private boolean pendingAchievement4;
    private boolean pendingAchievement5;
    private boolean enabled;
    public int shownAchievement;
    private int tick;
    private int offset;
    private Board board;
    private byte[] movePath;
    private static ImageBank boardImages;
    private ImageBank images;
    private static ImageBank pieceImages;
    private static ImageBank effectImages;
    public static ImageBank menuImages;
    public static ImageBank arrowImages;
    private int delay;
    private int cursorX;
    private int cursorY;
    private boolean needsRepaint;
    private int pathIndex;
    private byte targetCell;
    private byte targetNeighbour;
    private int[] slots;
    private boolean pieceSelected;
    private boolean moveDone;
    private int gameFlags;
    private int playerScore;
    private int opponentScore;
    private int frame;
    public static byte[] levelData;
    private int counter;
    private char[][] menuLines;
    private int scrollTop;
    private int visibleLines;
    private GraphicalFont listFont;
    private char[][] messageLines;
    private int messageIcon;
    private int returnState;
    public static AnimationTrack introAnimation;
    public static AnimationTrack effectAnimation;
    private AnimationTrack animation;
    private int animFrame;
    private boolean loaded;
    private boolean showBackground;
    private int messageTextId;
    public static int globalState;

    private static byte round = 0;
    public static byte matchMode = 0;
    public static byte roundCount = 1;
    public static byte player1Wins = 0;
    public static byte player2Wins = 0;
    public static boolean sessionActive = false;
    public byte[] customValues;

    // Moves the cursor one step toward the next cell of the recorded path.
    private final void stepAutoMove() {
        byte cell = -1;
        int found = 0;
        byte pairedCell = -1;
        int levelType = this.getLevelType(this.getCurrentLevel());
        // Action -1 drives the path move; any other action only steers the cursor to the first
        // recorded cell and then ends the turn.
        if (this.getAction() == -1) {
            // Levels of type 6: look for a cell pair that occurs twice in the path
            if (levelType == 6) {
                for (int first = 0; first < this.movePath.length - 2 && this.movePath[first] != -1 && this.movePath[first + 1] != -1; first += 2) {
                    if (this.movePath[first] > 0 && this.movePath[first + 1] > 0 && found == 0) {
                        // For each cell pair, search later pairs for an identical one; only
                        // strictly positive cells count, and -1 in either slot ends the path.
                        for (int second = first + 2; second < this.movePath.length && this.movePath[second] != -1 && this.movePath[second + 1] != -1; second += 2) {
                            if (this.movePath[second] > 0 && this.movePath[second + 1] > 0 && this.movePath[first] == this.movePath[second] && this.movePath[first + 1] == this.movePath[second + 1]) {
                                cell = this.movePath[first];
                                pairedCell = this.movePath[first + 1];

                                try {
                                    // A cell gap above 6 is treated as a vertical pair, so the
                                    // horizontal neighbours of the cell are checked; otherwise the
                                    // pair is horizontal and the cells above and below are
                                    // checked. Cells are numbered row * 8 + column.
                                    if (Math.abs(cell - pairedCell) > 6) {
                                        int value = this.board.getCell(cell / 8, cell % 8);
                                        int field = this.board.getField(value, 3, 24);
                                        int leftValue = this.board.getCell((cell - 1) / 8, (cell - 1) % 8);
                                        int leftField = this.board.getField(leftValue, 3, 24);
                                        int rightValue = this.board.getCell((cell + 1) / 8, (cell + 1) % 8);
                                        int rightField = this.board.getField(rightValue, 3, 24);
                                        // The duplicated pair is taken only when the cell or one
                                        // of its two neighbours has field value other than 2; if
                                        // all three are 2 the search goes on.
                                        if (field != 2 || leftField != 2 || rightField != 2) {
                                            found = 1;
                                        }
                                    } else {
                                        int value = this.board.getCell(cell / 8, cell % 8);
                                        int field = this.board.getField(value, 3, 24);
                                        int upValue = this.board.getCell((cell - 8) / 8, (cell - 8) % 8);
                                        int upField = this.board.getField(upValue, 3, 24);
                                        int downValue = this.board.getCell((cell + 8) / 8, (cell + 8) % 8);
                                        int downField = this.board.getField(downValue, 3, 24);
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

            // Without a duplicated pair, an explicit target cell wins over the recorded path
            // position.
            if (found == 0) {
                if (this.targetCell != -1) {
                    cell = this.targetCell;
                } else {
                    cell = this.movePath[this.pathIndex];
                }
            }
        } else {
            cell = this.movePath[0];
        }

        // A negative cell means the path is exhausted or unset; the index is cleared and the
        // cursor steers toward cell 0.
        if (cell < 0) {
            this.pathIndex = -1;
            cell = 0;
        }

        byte neighbour = -1;
        if (this.getAction() == -1) {
            if (found != 0) {
                neighbour = pairedCell;
            } else if (this.targetCell != -1) {
                neighbour = this.targetNeighbour;
            } else {
                // Path entries come in pairs, so the neighbour of the cell at pathIndex sits at
                // pathIndex + 1.
                neighbour = this.movePath[this.pathIndex + 1];
            }
        }

        // Only one axis moves per call: column first, then row, so the cursor reaches the target
        // in single steps over several frames.
        int column = cell % this.board.getWidth();
        int row = cell / this.board.getWidth();
        if (column < this.cursorX) {
            int previous = this.cursorX;
            this.moveCursor(false, false, true, false, false);
            // If moveCursor wraps past the edge or overshoots the target column, the step is
            // forced to exactly one cell.
            if (this.cursorX > previous || this.cursorX < column) {
                this.cursorX = previous - 1;
            }
        } else if (column > this.cursorX) {
            int previous = this.cursorX;
            this.moveCursor(false, false, false, true, false);
            if (this.cursorX < previous || this.cursorX > column) {
                this.cursorX = previous + 1;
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
        } else if (this.pieceSelected) {
            byte[] neighbours = new byte[8];
            this.board.getNeighbours(this.cursorX, this.cursorY, neighbours);
            moved:
            {
                // A random step tries the four directions in turn from a random start, moving into
                // the first on-board cell that is not the wanted neighbour; it returns without
                // finishing the move, so the real step comes on a later call.
                if (this.randomStep) {
                    // Math.abs keeps the remainder in 0..3 except for Integer.MIN_VALUE, whose abs
                    // stays negative and gives 0.
                    int direction = Math.abs(this.getRandom().nextInt()) % 4;
                    int start = direction;
                    int x = this.cursorX;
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
                        // The candidate x, y keep drifting along each tried direction rather than
                        // being reset to the cursor, so later directions test cells further away.
                        if (this.board.isInside(x, y) && neighbours[direction] != neighbour) {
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
                            this.randomStep = false;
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
                    // If no direction was usable the random flag stays set and the next call tries
                    // again.
                    return;
                }

                // Neighbour slots 0..3 are left, right, up, down, matching the moveCursor argument
                // order.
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

            // Whether or not a step was taken, the automatic move is finished here and the phase
            // goes back to 0.
            this.board.setHighlight(false);
            this.moveDone = true;
            this.pathIndex = -1;
            this.setPhase(0);
        } else if (this.getAction() == -1) {
            this.moveCursor(false, false, false, false, true);
            this.pieceSelected = true;
        } else {
            this.moveDone = true;
            this.pathIndex = -1;
            this.setPhase(0);
            this.goToState(14);
            frameTimer.startTimer(8);
        }

    }

    /**
     * Source 0 reads byte 5 of the level's 8-byte record in levelData; any other source reads the
     * per-level customValues entry.
     */
    private final int getLevelTarget(int source) {
        return source == 0 ? levelData[this.getCurrentLevel() * 8 + 5] : this.customValues[this.getCurrentLevel()];
    }

    /**
     * Checks every achievement after a level ends and reports whether any was newly unlocked. Only
     * mode 2 evaluates anything; other modes always return false.
     */
    private final boolean checkAchievements(boolean levelWon) {
        int mode = this.getMode();
        boolean unlocked = false;
        if (mode == 2) {
            if (levelWon) {
                this.failStreak = 0;
            } else {
                ++this.failStreak;
            }

            // Achievement 3 needs 8000 moves gained since movesBase; movesBase is raised by
            // claimed bonuses so they do not count.
            if (!this.achievementUnlocked[3] && this.getMoves() - this.movesBase >= 8000) {
                this.unlockAchievement(3);
                unlocked = true;
            }

            if (!this.achievementUnlocked[8] && levelWon) {
                int level = this.getCurrentLevel();
                // Winning the last level of a chapter is detected by the next level belonging to a
                // different chapter.
                if (this.getChapter(level) != this.getChapter(level + 1)) {
                    this.unlockAchievement(8);
                    unlocked = true;
                }
            }

            if (!this.achievementUnlocked[9] && levelWon && !this.isVersus()) {
                int time = (int) frameTimer.getTime(0);
                // Byte 2 of the level record is the time limit in minutes; 3 gives 180000 ms. A
                // zero limit would divide by zero below.
                int limit = levelData[this.getCurrentLevel() * 8 + 2] * 60000;
                // Finishing with more than half the time left, e.g. 100000 of 180000 ms gives 55%,
                // unlocks 9; under 5% left unlocks 13.
                if ((limit - time) * 100 / limit > 50) {
                    this.unlockAchievement(9);
                    unlocked = true;
                }
            }

            if (!this.achievementUnlocked[13] && levelWon && !this.isVersus()) {
                int time = (int) frameTimer.getTime(0);
                int limit = levelData[this.getCurrentLevel() * 8 + 2] * 60000;
                if ((limit - time) * 100 / limit < 5) {
                    this.unlockAchievement(13);
                    unlocked = true;
                }
            }

            // Three or more failures in a row unlock 12; any win resets the streak above.
            if (!this.achievementUnlocked[12] && !levelWon && this.failStreak > 2) {
                this.unlockAchievement(12);
                unlocked = true;
            }

            if (!this.achievementUnlocked[14] && this.isVersus()) {
                int playerCount;
                int opponentCount;
                // Flag bits 0x4007 equal to 1 select a score-based versus game; otherwise the
                // board piece counts decide, owner 0 being the player and owner 2 the opponent.
                if ((this.gameFlags & 0x4007) == 1) {
                    playerCount = this.playerScore;
                    opponentCount = this.opponentScore;
                    int playerPercent = this.playerScore * 100 / this.getLevelTarget(0);
                    int opponentPercent = this.opponentScore * 100 / this.getLevelTarget(0);
                } else {
                    int[] owners = new int[]{0, 1, 2};
                    int[] counts = new int[owners.length];
                    this.board.countPieces(owners, counts, null);
                    int firstCount = counts[0];
                    int secondCount = counts[1];
                    int thirdCount = counts[2];
                    playerCount = firstCount;
                    opponentCount = thirdCount;
                    int firstPercent = firstCount * 100 / (firstCount + secondCount + thirdCount);
                    int thirdPercent = thirdCount * 100 / (firstCount + secondCount + thirdCount);
                }

                // Achievement 14 needs the opponent at 160% of the player's count or more, e.g. 10
                // against 16.
                if (opponentCount > playerCount && playerCount * 160 / 100 <= opponentCount) {
                    this.unlockAchievement(14);
                    unlocked = true;
                }
            }

            if (!this.achievementUnlocked[10] && levelWon) {
                int total = 0;
                int position = 0;

                // Levels whose record byte 1 is 0 form one sequence; being last in it (position
                // equals total) unlocks 10. With no such levels both are 0 and the test also
                // passes.
                for (int level = 0; level < this.getTotalCells(); ++level) {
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

            if ((!this.achievementUnlocked[11] || !this.achievementUnlocked[15]) && levelWon) {
                int total = 0;
                int position = 0;

                // Same rule over levels with byte 1 above 0, for 11, and for 15 when assistance
                // was never used.
                for (int level = 0; level < this.getTotalCells(); ++level) {
                    if (levelData[level * 8 + 1] > 0) {
                        ++total;
                        if (this.getCurrentLevel() == level) {
                            position = total;
                        }
                    }
                }

                if (position == total) {
                    if (!this.achievementUnlocked[11]) {
                        this.unlockAchievement(11);
                        unlocked = true;
                    }

                    if (!this.achievementUnlocked[15] && !this.everAssisted && !this.assisted) {
                        this.everAssisted = false;
                        this.unlockAchievement(15);
                        unlocked = true;
                    }
                }
            }

            if (!this.achievementUnlocked[16] && this.isVersus() && (this.gameFlags & 0x4007) != 1) {
                int[] owners = new int[]{0, 1, 2};
                int[] counts = new int[owners.length];
                this.board.countPieces(owners, counts, null);
                int firstCount = counts[0];
                int secondCount = counts[1];
                int thirdCount = counts[2];
                int playerCount = firstCount;
                int opponentCount = thirdCount;
                int playerPercent = firstCount * 100 / (firstCount + secondCount + thirdCount);
                int opponentPercent = thirdCount * 100 / (firstCount + secondCount + thirdCount);
                // Achievement 16 needs the player ahead and at least 25 percentage points more of
                // all pieces. A board with no pieces makes the divisions throw.
                if (playerCount > opponentCount && playerPercent - opponentPercent >= 25) {
                    this.unlockAchievement(16);
                    int levelValue = 0;
                    int level = this.getCurrentLevel();
                    if (this.getLevelType(level) != 0) {
                        // The bonus is a quarter of moves + (level + 1) * 100 + 7000, and 0 on
                        // type-0 levels; e.g. 2000 moves on level 4 gives (2000 + 500 + 7000) * 25
                        // / 100 = 2375.
                        levelValue = this.getMoves() + (level + 1) * 100 + 7000;
                    }

                    int reward = levelValue * 25 / 100;
                    // unlockAchievement has just appended this index, so earnedCount - 1 addresses
                    // it.
                    this.achievementBonus[this.earnedAchievements[this.earnedCount - 1]] = reward;
                    unlocked = true;
                }
            }

            if (!this.achievementUnlocked[17] && this.isVersus() && (this.gameFlags & 0x4007) == 1 && this.playerScore > this.opponentScore * 2) {
                this.unlockAchievement(17);
                int levelValue = 0;
                int level = this.getCurrentLevel();
                if (this.getLevelType(level) != 0) {
                    levelValue = this.getMoves() + (level + 1) * 100 + 7000;
                }

                int reward = levelValue * 25 / 100;
                this.achievementBonus[this.earnedAchievements[this.earnedCount - 1]] = reward;
                unlocked = true;
            }

            // Short-circuit: once something is unlocked the score checks are skipped this time,
            // and their chain counters are not reset.
            unlocked = unlocked || this.checkScoreAchievements();
        }

        return unlocked;
    }

    private final boolean checkScoreAchievements() {
        // In versus games only the local player earns score achievements.
        if (this.isVersus() && !this.isLocalPlayer()) {
            return false;
        } else {
            boolean unlocked = false;
            if (this.getMode() == 2) {
                if (!this.achievementUnlocked[4] && this.pendingAchievement4) {
                    this.unlockAchievement(4);
                    unlocked = true;
                }

                if (!this.achievementUnlocked[5] && this.pendingAchievement5) {
                    this.unlockAchievement(5);
                    unlocked = true;
                }

                if (!this.achievementUnlocked[1] && this.comboRecord >= 12) {
                    this.unlockAchievement(1);
                    unlocked = true;
                }

                if (!this.achievementUnlocked[2] && this.bonusCount >= 5) {
                    this.unlockAchievement(2);
                    unlocked = true;
                }

                if (!this.achievementUnlocked[0] && this.chainCount >= 10) {
                    this.unlockAchievement(0);
                    unlocked = true;
                }

                // The chain counters reset on each check, so achievement 0 needs 10 chains between
                // two checks.
                this.chainCount = 0;
                this.chainLength = 0;
                if (!this.achievementUnlocked[6] && this.matchPoints + this.bonusPoints >= 10000) {
                    this.unlockAchievement(6);
                    unlocked = true;
                }

                if (!this.achievementUnlocked[7] && this.matchPoints + this.bonusPoints >= 100000) {
                    this.unlockAchievement(7);
                    unlocked = true;
                }
            }

            return unlocked;
        }
    }

    /**
     * earnedAchievements is a stack of indices; callers check achievementUnlocked first, so an
     * index is pushed once.
     */
    private final void unlockAchievement(int index) {
        this.achievementUnlocked[index] = true;
        this.earnedAchievements[this.earnedCount] = index;
        ++this.earnedCount;
    }

    /**
     * Claims the bonus of the newest earned achievement on key 21 or fire, adding it to moves and
     * to movesBase so achievement 3 is not fed by bonuses; the last one moves to state 7.
     */
    private final void collectMoveBonus() {
        if (this.isKeyDown(21) || this.isKeyPressed(KeyCodes.FIRE)) {
            this.setMoves(this.getMoves() + this.achievementBonus[this.earnedAchievements[this.earnedCount - 1]]);
            this.movesBase += this.achievementBonus[this.earnedAchievements[this.earnedCount - 1]];
            frameTimer.startTimer(4);
            if (this.earnedCount > 1) {
                --this.earnedCount;
                this.needsRepaint = true;
            } else {
                this.earnedCount = 0;
                frameTimer.stopTimer(0);
                this.goToState(7);
                frameTimer.startTimer(7);
            }
        }

    }

    /**
     * Same as collectMoveBonus but adds to the block count and returns to returnState.
     */
    private final void collectBlockBonus() {
        if (this.isKeyDown(21) || this.isKeyPressed(KeyCodes.FIRE)) {
            this.setBlockCount(this.getBlockCount() + this.achievementBonus[this.earnedAchievements[this.earnedCount - 1]]);
            frameTimer.startTimer(4);
            if (this.earnedCount > 1) {
                --this.earnedCount;
                this.needsRepaint = true;
            } else {
                this.earnedCount = 0;
                frameTimer.stopTimer(0);
                this.goToState(this.returnState);
            }
        }

    }

    private final void applyResult(boolean flag, int value) {
    }

    /**
     * In mode 2 the level is advanced before chapters are compared, so previousChapter is the
     * chapter just finished.
     */
    private final void advanceLevel() {
        if (this.isKeyDown(21) || this.isKeyPressed(KeyCodes.FIRE)) {
            this.onMenuAction();
            frameTimer.stopTimer(0);
            if (this.getMode() == 2) {
                this.setCurrentLevel(this.getCurrentLevel() + 1);
                // Assistance used in any finished level sticks in everAssisted, which blocks
                // achievement 15 later.
                if (!this.everAssisted && this.assisted) {
                    this.everAssisted = true;
                }

                int chapter = this.getChapter(this.getCurrentLevel());
                int previousChapter = this.getChapter(this.getCurrentLevel() - 1);
                if (!this.isDemo() && this.getMoves() != 0) {
                    this.submitScore(this.getPlayerName(), this.getBlockCount());
                }

                // A new chapter drops all cached chapter art; the same chapter keeps board images,
                // and type-0 levels also drop pieces and animations.
                if (previousChapter != chapter) {
                    boardImages = null;
                    pieceImages = null;
                    effectImages = null;
                    introAnimation = null;
                    effectAnimation = null;
                    this.goToState(13);
                } else if (this.getLevelType(this.getCurrentLevel()) != 0) {
                    effectImages = null;
                    this.OnClick(8);
                } else {
                    pieceImages = null;
                    effectImages = null;
                    introAnimation = null;
                    effectAnimation = null;
                    this.OnClick(8);
                }
            } else {
                this.OnClick(2);
            }

            // Moves reset after the score submit, which only happens when moves are non-zero.
            this.setMoves(0);
        }

    }

    private final void handleLevelMenu() {
        this.onMenuAction();
        if (this.isKeyDown(22)) {
            frameTimer.stopTimer(0);
            this.OnClick(2);
        }

        if (this.isKeyDown(21) || this.isKeyPressed(KeyCodes.FIRE)) {
            frameTimer.stopTimer(0);
            this.goToState(4);
        }

    }

    public final void resetGame() {
        this.everAssisted = false;
        this.setCurrentLevel(0);
        this.setScore(0);
        this.setLives(0);
        this.setBlockCount(0);
        this.setLevelText(new char[0]);
    }

    private final void confirmReset() {
        if (this.isKeyDown(21) || this.isKeyPressed(KeyCodes.FIRE)) {
            this.resetGame();
            this.setLevelText(new char[0]);
            this.setFocus(-1);
            this.OnClick(2);
        }

    }

    /**
     * 176 x 208 is the drawing area assumed throughout this screen.
     */
    public final void paintBackground(Graphics graphics) {
        graphics.setColor(227, 202, 165);
        graphics.fillRect(0, 0, 176, 208);
    }

    public final void paintScreen(Graphics graphics) {
        try {
            int state = this.getState();
            switch (state) {
                case 0:
                case 5:
                    this.needsRepaint = true;
                    this.paint(graphics);
                    this.drawCell(graphics, this.messageLines, (int) frameTimer.getTime(4), this.messageIcon);
                    break;
                case 1:
                case 2:
                case 3:
                case 13:
                case 15: {
                    this.paintBackground(graphics);
                    int top = this.listFont.getHeight();
                    if (state == 3) {
                        int chapter = this.getChapter(this.getCurrentLevel());
                        char[][] args = new char[2][];
                        args[0] = Integer.toString(chapter + 1).toCharArray();
                        int level = this.getCurrentLevel();

                        // The level number shown is relative to its chapter, by subtracting the
                        // sizes of all earlier chapters.
                        for (int i = 0; i < chapter; ++i) {
                            level -= this.getChapterSize(i);
                        }

                        args[1] = Integer.toString(level + 1).toCharArray();
                        char[] title = TextBank.formatArgs(this.getText(144), args);
                        char[][] titleLines = TextBank.wrapText(this.listFont, title, 156);
                        this.drawTextLines(graphics, titleLines, 0, titleLines.length, this.listFont, 88, top + 0, 2, 17);
                        top += this.listFont.getHeight();
                    }

                    int space = 208 - top - this.getPanelHeight();
                    int centerY = top + (space >> 1);
                    int left = 0;
                    int right = 0;
                    boolean canScrollUp;
                    boolean canScrollDown;
                    if (state != 2) {
                        // Each line takes font height + 2; if scrolling is needed, one line's
                        // height is given up for the arrows and the fit is recomputed.
                        this.visibleLines = space / (2 + this.listFont.getHeight());
                        canScrollUp = this.scrollTop > 0;
                        canScrollDown = this.scrollTop + this.visibleLines < this.menuLines.length;
                        if (canScrollUp || canScrollDown) {
                            this.visibleLines = (space - this.listFont.getHeight()) / (2 + this.listFont.getHeight());
                            canScrollUp = this.scrollTop > 0;
                            canScrollDown = this.scrollTop + this.visibleLines < this.menuLines.length;
                        }
                    } else {
                        canScrollUp = this.scrollTop > 0;
                        canScrollDown = this.scrollTop + this.visibleLines < this.menuLines.length;
                    }

                    this.drawTextLines(graphics, this.menuLines, this.scrollTop, this.scrollTop + this.visibleLines, this.listFont, left + (176 - left - right >> 1), centerY, 2, 3);
                    int lineHeight = this.listFont.getHeight() + 2;
                    if (canScrollUp) {
                        int arrowY = centerY - (lineHeight * this.visibleLines >> 1);
                        arrowImages.drawFrame(graphics, 0, -1, 88, arrowY);
                    }

                    if (canScrollDown) {
                        int arrowY = centerY + (lineHeight * this.visibleLines >> 1);
                        arrowImages.drawFrame(graphics, 1, -1, 88, arrowY);
                    }

                    char[] headerText = this.getText();
                    char[] hint = canScrollUp || canScrollDown ? this.getHint() : null;
                    this.drawHeader(graphics, headerText, hint);
                    break;
                }
                case 6:
                    if (this.showBackground) {
                        this.paint(graphics);
                    }

                    this.drawCell(graphics, TextBank.wrapText(this.getFont(), this.getText(this.messageTextId), 156), (int) frameTimer.getTime(4), -1);
                    break;
                case 7:
                    this.paint(graphics);
                    break;
                case 8:
                case 9: {
                    String header = new String(this.getText(104)) + "\n";
                    String text = header + new String(this.getText(85 + this.earnedAchievements[this.earnedCount - 1])) + "\n"
                            + new String(this.getText(49 + this.earnedAchievements[this.earnedCount - 1])) + "\n"
                            + new String(this.getText(103));
                    char[][] args = new char[1][];
                    args[0] = Integer.toString(this.achievementBonus[this.earnedAchievements[this.earnedCount - 1]]).toCharArray();
                    char[] formatted = TextBank.formatArgs(text.toCharArray(), args);
                    char[][] lines = TextBank.wrapText(this.getFont(), formatted, 156);
                    this.paint(graphics);
                    this.drawCell(graphics, lines, (int) frameTimer.getTime(4), -1);
                    break;
                }
                case 10: {
                    char[][] args = null;
                    String text;
                    // shownAchievement is 1-based; values past the achievement count show a
                    // different text.
                    if (this.shownAchievement - 1 < this.achievementUnlocked.length) {
                        String description = new String(this.getText(85 + (this.shownAchievement - 1))) + "\n"
                                + new String(this.getText(49 + (this.shownAchievement - 1))) + "\n";
                        text = description + new String(this.getText(103));
                        args = new char[1][];
                        args[0] = Integer.toString(this.achievementBonus[this.shownAchievement - 1]).toCharArray();
                    } else {
                        text = new String(this.getText(131305));
                    }

                    char[] formatted = TextBank.formatArgs(text.toCharArray(), args);
                    char[][] lines = TextBank.wrapText(this.getFont(), formatted, 156);
                    this.paint(graphics);
                    this.drawCell(graphics, lines, (int) frameTimer.getTime(4), this.shownAchievement - 1 < this.achievementUnlocked.length ? -1 + TextBank.getLanguage() : -1);
                    break;
                }
                case 11:
                case 12: {
                    char[][] args = null;
                    int icon = -1;
                    String text;
                    if (state == 11) {
                        if (matchMode == 0) {
                            icon = -1;
                            boolean showExtra = this.getMode() == 2 || this.getMode() == 0;
                            int value = this.getBlockCount();
                            if (this.getMode() != 2) {
                                value = this.getMoves();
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
                    this.paint(graphics);
                    this.drawCell(graphics, lines, (int) frameTimer.getTime(4), icon);
                    break;
                }
                case 14:
                    this.drawState(graphics);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
        }

    }

    private final void paintMenuBar(Graphics graphics, int x, int y, int width, int height, char[][] lines) {
        graphics.setColor(16245963);
        graphics.fillRect(x, y - 2, width, height + 4);
        if (menuImages != null) {
            int[] frameInfo;
            int frameOffset;
            byte frameIndex;
            // Frame 13 borders the top edge, frame 14 the bottom edge
            for (frameIndex = 13; frameIndex <= 14; ++frameIndex) {
                frameInfo = menuImages.getFrameInfo(frameIndex);
                // The bottom strip is placed below the bar by its own frame height, read from
                // frame info slot 3.
                frameOffset = frameIndex == 13 ? 0 : height + frameInfo[3];

                // One extra tile covers the remainder when width is not a multiple of the tile
                // width.
                for (int tile = 0; tile < width / frameInfo[2] + 1; ++tile) {
                    menuImages.drawFrame(graphics, frameIndex, -1, x + tile * frameInfo[2], y + frameOffset);
                }
            }
        }

        if (lines != null) {
            this.drawTextLines(graphics, lines, 0, lines.length, this.getLabelFont(), x + (width >> 1), y + (height >> 1), 0, 3);
        }

    }
}
