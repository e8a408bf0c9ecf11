package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Game board screen: score gauges, timer gauge, action rows and the board's side borders.
 */
public abstract class GameBoard extends Screen {
	private byte[] cellData;
	private int cellCount;
	private int[] actionStates;
	private int cursor;
	private int phase2;
	private Board grid;
	private int originX;
	private int originY;
	private static ImageBank imagePool;
	private static ImageBank borderImages;
	private ImageBank cursorSprite3;
	private static ImageBank fontLarge;
	public static ImageBank iconImage;
	private boolean awaitingInput;
	public int phase;
	private boolean compact;
	private int energy;
	private int leftCount;
	private int leftSecondary;
	private int rightCount;
	private int dragOriginY;
	private int tickCounter;
	private boolean autoRefresh;
	private int auxState;
	public static byte[] levelData;
	private int animStep;
	private int fullscreenCenterY;
	private int fullscreenCenterX;
	private int leftTextX;
	private int leftTextY;
	private int rightTextX;
	private int rightTextY;
	private int scoreX;
	private int scoreY;
	private int hintX;
	private int hintY;
	private boolean dirtyArc;
	private boolean dirtyFlag;
	private char[][] messageLines;
	public static SharedData sharedData;
	private boolean optionFlag;
	private boolean labelEnabled;
	private int cellWidth;
	private int[] scoreBounds;
	private int[] gaugeBounds;
	public static int frameCounter;
	public static long startTime = -1L;
	public static long endTime = -1L;
	public static byte flashCounter = 0;
	public static byte gameMode = 0;
	public static boolean soundOn = true;
	private byte flagByte;
	public byte focusIndex;

	/**
	 * Draws a text panel that opens while progress runs up to 200, with an optional
	 * image above it once fully open.
	 *
	 * @param g           the graphics context to draw into
	 * @param lines       the text lines to render
	 * @param progress    opening progress; 200 and above means fully open
	 * @param imageIndex  frame drawn above the panel, or a negative value for none
	 */
	private final void drawCell(Graphics g, char[][] lines, int progress, int imageIndex) {
		int lineHeight = ((InputHandler) this).getFont().getHeight();
		int lineCount = lines.length;
		int width = 176;
		int height = lineHeight * lineCount - (lineHeight >> 1);
		int left = 0;
		int available = 208 - this.getPanelHeight();
		// The panel sits a quarter of the free height above its bottom. For example, with a panel
		// height of 48, the free height is 160 and top = 160 - 40 - height.
		int top = available - available * 25 / 100 - height;
		if(imageIndex >= 0) {
			// The image is drawn 20 pixels above the panel, offset by its frame's y bound. If that
			// would land above the screen, the panel is pushed down by the overflow.
			int overflow = top - 10 - 10 + imagePool.getFrameBounds(imageIndex)[1];
			if(overflow < 0) {
				top -= overflow;
			}
		}

		if(progress < 200) {
			int middle = top + (height >> 1);
			// The open height grows linearly with progress. At 100 it is half the full text
			// height, minus half a line.
			int openHeight = progress * (lineHeight * lineCount) / 200 - (lineHeight >> 1);
			this.paintMenuBar(g, left, middle - (openHeight >> 1), width, openHeight, null);
			this.drawHeader(g, null, null);
		}
		else {
			if(imageIndex >= 0) {
				imagePool.drawFrame(g, imageIndex, -1, 88, top - 10 - 10);
			}

			this.paintMenuBar(g, left, top, width, height, lines);
			char[] text = ((TextBase) this).getText();
			char[] hint = ((TextBase) this).getHint();
			this.drawHeader(g, text, hint);
		}
	}

	/**
	 * Clips the graphics context to the given rectangle, redraws the board background
	 * (and everything else in compact mode) and restores the previous clip.
	 *
	 * @param g     the graphics context to draw into
	 * @param clip  x, y, width and height of the clip
	 */
	private void clipAndPaint(Graphics g, int[] clip) {
		// The caller's clip is saved so it can be restored after the background repaint is
		// confined to the given rectangle.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		this.drawBoardBackground(g);
		if(this.compact) {
			this.paintAll(g);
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
	public final void drawBackground(Graphics g, boolean detailed) {
		int centerX = 88;
		// Shift binds looser than minus, so this is (originY - fullscreenCenterX) / 2. The gauge
		// is centred vertically in the strip above the board.
		int centerY = this.originY - this.fullscreenCenterX >> 1;
		if(this.isFixedMap()) {
			centerY += this.fullscreenCenterY >> 1;
		}

		GraphicalFont font = this.getHudFont();
		int spareX = 0;
		int spareY = 0;
		int leftSecondarySweep = 0;
		int rightSecondarySweep = 0;
		if(gameMode != 0) {
			this.dirtyFlag = true;
		}

		if(this.dirtyFlag || this.awaitingInput || this.dirtyArc) {
			if(this.flagByte != 0) {
			}

			if(this.awaitingInput || this.dirtyFlag) {
				this.clipAndPaint(g, this.getViewClip());
			}

			if(detailed) {
				int spareA = 0;
				int leftSecondaryValue = 0;
				int spareB = 0;
				int rightSecondaryValue = 0;
				if((this.dirtyFlag || this.awaitingInput) && !this.hasRightCharges()) {
					fontLarge.drawFrame(g, 0, -1, centerX, centerY);
				}

				int leftValue;
				int rightValue;
				int leftSweep;
				int rightSweep;
				// The masked test keeps only bit 14 and the low three bits of energy. The
				// count-based gauge is used only when those bits equal exactly 1; any other value
				// takes the board-share branch below.
				if((this.energy & 0x4007) == 1) {
					if(gameMode != 1) {
						leftValue = this.leftCount;
						leftSecondaryValue = this.leftSecondary;
						rightValue = this.rightCount;
						rightSecondaryValue = this.dragOriginY;
						if(this.hasRightCharges()) {
							// With right charges the two counts share the circle, so each one gets
							// at most 90 degrees instead of 180. For example, leftCount 5 of a
							// level value of 10 sweeps 45 degrees here and 90 without right
							// charges.
							leftSweep = this.leftCount * 90 / this.levelValue(0);
							rightSweep = this.rightCount * 90 / this.levelValue(0);
							leftSecondarySweep = this.leftSecondary * 90 / this.levelValue(1);
							rightSecondarySweep = this.dragOriginY * 90 / this.levelValue(1);
						}
						else {
							leftSweep = this.leftCount * 180 / this.levelValue(0);
							rightSweep = this.rightCount * 180 / this.levelValue(0);
						}
					}
					else {
						leftValue = this.leftCount;
						rightValue = this.rightCount;
						if(this.phase == 0) {
							// The 30-second countdown shrinks from 180 degrees to 0. At 15000 ms
							// elapsed it is 90 degrees. Past 30 s the result goes negative.
							leftSweep = (int)((30000L - FrameTimer.getElapsed(0)) * 180L / 30000L);
							rightSweep = 180;
						}
						else {
							leftSweep = 0;
							rightSweep = (int)((30000L - FrameTimer.getElapsed(0)) * 180L / 30000L);
						}
					}
				}
				else {
					// The gauge shows each side's share of the board. Kinds 0 and 2 are the two
					// sides; kind 1 only counts toward the total.
					int[] kinds = { 0, 1, 2 };
					int[] counts = new int[kinds.length];
					this.grid.countByType(kinds, counts, null);
					int first = counts[0];
					int second = counts[1];
					int third = counts[2];
					// If all three counts are zero, this integer division throws
					// ArithmeticException, which paintBoard catches. For example, counts 30, 10
					// and 60 give 30% and 60%, and sweeps of 108 and 216 degrees.
					leftValue = first * 100 / (first + second + third);
					rightValue = third * 100 / (first + second + third);
					leftSweep = first * 360 / (first + second + third);
					rightSweep = third * 360 / (first + second + third);
				}

				// dirtyArc is cleared here, so the arcs are redrawn only when something marked
				// them dirty or a full repaint is under way.
				if(this.dirtyArc || this.awaitingInput || this.dirtyFlag) {
					this.dirtyArc = false;
					this.drawArcs(g, centerX, centerY, leftSweep, rightSweep, leftSecondarySweep, rightSecondarySweep);
				}

				if(this.dirtyFlag || this.awaitingInput) {
					int textY = centerY - 2;
					if(this.hasRightCharges()) {
						int secondaryY = centerY + font.getHeight() / 2 - 2;
						char[] leftSecondaryText;
						// Once a side reaches the level value, the empty text replaces the number,
						// so no zero or negative remainder is shown.
						if((this.energy & 0x4007) == 1 && leftSecondaryValue >= this.levelValue(1)) {
							leftSecondaryText = ((InputHandler) this).getEmptyText();
						}
						else {
							leftSecondaryText = Integer.toString(this.levelValue(1) - leftSecondaryValue).toCharArray();
						}

						font.drawString(g, leftSecondaryText, 0, leftSecondaryText.length, centerX + this.leftTextX, secondaryY + this.leftTextY + 0, 3);
						char[] rightSecondaryText;
						if((this.energy & 0x4007) == 1 && rightSecondaryValue >= this.levelValue(1)) {
							rightSecondaryText = ((InputHandler) this).getEmptyText();
						}
						else {
							rightSecondaryText = Integer.toString(this.levelValue(1) - rightSecondaryValue).toCharArray();
						}

						font.drawString(g, rightSecondaryText, 0, rightSecondaryText.length, centerX + this.rightTextX, secondaryY + this.rightTextY + 0, 3);
						textY = centerY - font.getHeight() / 2 + 0;
					}

					char[] leftText;
					if(gameMode == 1) {
						leftText = Integer.toString(leftValue).toCharArray();
					}
					else if((this.energy & 0x4007) == 1 && leftValue >= this.levelValue(0)) {
						leftText = ((InputHandler) this).getEmptyText();
					}
					else {
						// Math.abs keeps the text positive if the count ever passes the level
						// value outside the masked mode.
						leftText = Integer.toString(Math.abs(this.levelValue(0) - leftValue)).toCharArray();
					}

					font.drawString(g, leftText, 0, leftText.length, centerX + this.leftTextX, textY + this.leftTextY + (this.hasRightCharges() ? 0 : 0), 3);
					char[] rightText;
					if(gameMode == 1) {
						rightText = Integer.toString(rightValue).toCharArray();
					}
					else if((this.energy & 0x4007) == 1 && rightValue >= this.levelValue(0)) {
						rightText = ((InputHandler) this).getEmptyText();
					}
					else {
						rightText = Integer.toString(Math.abs(this.levelValue(0) - rightValue)).toCharArray();
					}

					font.drawString(g, rightText, 0, rightText.length, centerX + this.rightTextX, textY + this.rightTextY + (this.hasRightCharges() ? 0 : 0), 3);
				}
			}
			else {
				fontLarge.drawFrame(g, 1, -1, centerX, centerY);
				char[][] spareLines = new char[1][];
				char[][] scoreText = new char[1][];
				int panelWidth = fontLarge.getFrameBounds(6)[2];
				scoreText[0] = Integer.toString(this.getScore()).toCharArray();
				int scoreWidth = font.getTextWidth(scoreText[0], 0, scoreText[0].length);
				int[] iconBounds = fontLarge.getFrameBounds(8);
				if(this.isSpecialMode() && this.labelEnabled) {
					iconImage.drawFrame(g, 26, -1, centerX + this.scoreX + (panelWidth >> 1) - (-scoreWidth - 2 >> 1), centerY + this.scoreY + ((InputHandler) this).getFont().getHeight());
				}

				int iconShift = 0;
				if(this.hasLeftCharges()) {
					char[] remaining;
					if(this.leftCount >= this.levelValue(0)) {
						remaining = ((InputHandler) this).getEmptyText();
					}
					else {
						remaining = Integer.toString(this.levelValue(0) - this.leftCount).toCharArray();
					}

					font.drawString(g, remaining, 0, remaining.length, centerX + this.scoreX + (panelWidth >> 1) + (panelWidth >> 2) + (scoreWidth >> 1) - 4,
							centerY + this.scoreY + (this.scoreBounds[3] - ((InputHandler) this).getFont().getHeight() >> 1) + 0, 1);
				}
				else {
					iconShift = fontLarge.getFrameBounds(8)[2] / 2;
				}

				font.drawString(g, scoreText[0], 0, scoreText[0].length, centerX + this.scoreX + (panelWidth >> 1) - (panelWidth >> 3) - (scoreWidth + iconBounds[2] + 2 >> 1) + iconShift,
						centerY + this.scoreY + (this.scoreBounds[3] - ((InputHandler) this).getFont().getHeight() >> 1) + 0, 4);
				fontLarge.drawFrame(g, 8, -1, centerX + this.scoreX + (panelWidth >> 1) - (panelWidth >> 3) - (-scoreWidth + iconBounds[2] - 2 >> 1) + iconShift, centerY + (-iconBounds[3] >> 1));
				int blocks = this.getBlockCount();
				if(this.getMode() == 0) {
					blocks = 0;
				}

				int moves = this.getMoves();
				// In states 11 and 12 of mode 2, moves are left out of the shown total.
				if((this.getState() == 12 || this.getState() == 11) && this.getMode() == 2) {
					moves = 0;
				}

				scoreText[0] = Integer.toString(moves + blocks).toCharArray();
				font.drawString(g, scoreText[0], 0, scoreText[0].length, centerX + this.hintX, centerY + this.hintY + 0, 1);
			}

			// Only dirtyFlag is cleared here. awaitingInput is cleared by paintBoard after the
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
		// The arcs are drawn with the full 176x208 screen as the clip, whatever clip the caller
		// set.
		g.setClip(0, 0, 176, 208);
		int[] bounds;
		if(this.hasRightCharges()) {
			bounds = fontLarge.getFrameBounds(11);
			bounds[0] += 0;
			bounds[1] += 0;
			bounds[2] += 0;
			bounds[3] += 0;
		}
		else {
			bounds = fontLarge.getFrameBounds(3);
		}

		g.setColor(1247767);
		// The full circle is filled first with the empty-gauge colour, inset one pixel so the
		// frame outline stays visible. The coloured sweeps are drawn on top of it.
		g.fillArc(x + bounds[0] + 1, y + bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, 0, 360);
		if(this.hasRightCharges()) {
			int[] colors = new int[4];
			// A full side is clamped to its 90-degree quarter and drawn in colour 6. A partial
			// side above 4 degrees loses 3 degrees, leaving a gap before the quarter's end.
			if(leftSweep >= 90) {
				leftSweep = 90;
				colors[0] = Colors.themeLight[6];
			}
			else {
				if(leftSweep > 4) {
					leftSweep -= 3;
				}

				colors[0] = Colors.themeLight[this.grid.getCounter(0)];
			}

			if(leftSecondarySweep >= 90) {
				leftSecondarySweep = 90;
				colors[1] = Colors.themeLight[6];
			}
			else {
				if(leftSecondarySweep > 4) {
					leftSecondarySweep -= 3;
				}

				colors[1] = Colors.themeLight[this.grid.getCounter(1)];
			}

			if(rightSweep >= 90) {
				rightSweep = 90;
				colors[2] = Colors.themeDark[6];
			}
			else {
				if(rightSweep > 4) {
					rightSweep -= 3;
				}

				colors[2] = Colors.themeDark[this.grid.getCounter(0)];
			}

			if(rightSecondarySweep >= 90) {
				rightSecondarySweep = 90;
				colors[3] = Colors.themeDark[6];
			}
			else {
				if(rightSecondarySweep > 4) {
					rightSecondarySweep -= 3;
				}

				colors[3] = Colors.themeDark[this.grid.getCounter(1)];
			}

			g.setColor(colors[0]);
			// Each side's two counts grow in opposite directions from the same start angle, so
			// they meet in the middle of that half.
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
			if((this.energy & 0x4007) == 1) {
				colors[0] = Colors.themeLight[this.grid.getCounter(0)];
				colors[1] = Colors.themeDark[this.grid.getCounter(0)];
			}
			else {
				colors[0] = Colors.themeLight[5];
				colors[1] = Colors.themeDark[5];
			}

			g.setColor(colors[0]);
			// Both sweeps start at the bottom (-90) and grow in opposite directions up either
			// side.
			g.fillArc(x + bounds[0] + 1, y + bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, -90, -leftSweep);
			g.setColor(colors[1]);
			g.fillArc(x + bounds[0] + 1, y + bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, -90, rightSweep);
		}

		int spareA = 0;
		int spareB = 0;
		int spareC = 0;
		int spareD = 0;
		if(gameMode != 2 && (this.energy & 0x4007) == 1) {
			if(this.hasRightCharges()) {
				fontLarge.drawFrame(g, 11, -1, x, y);
			}
			else {
				fontLarge.drawFrame(g, 9, -1, x, y);
			}

			int pieceY = y;
			int leftFrame = 0;
			if(this.hasRightCharges()) {
				byte rightCell = this.cellData[this.grid.getCounter(1)];
				// Sprite frames from 32 up are grouped by piece code, each group being
				// cellData.length - 1 frames long. For example, with 6 cells, code 2 and counter
				// 3, the frame is 32 + 10 + 3 = 45.
				int rightFrame = 32 + this.getPieceCode(this.grid.getCounter(1)) * (this.cellData.length - 1) + this.grid.getCounter(1);
				leftFrame = 32 + this.getPieceCode(this.grid.getCounter(0)) * (this.cellData.length - 1) + this.grid.getCounter(0);
				int[] frameBounds = this.cursorSprite3.getFrameBounds(rightFrame);
				int rightY = y + frameBounds[3] / 2 + 1 + frameBounds[1];
				this.cursorSprite3.drawFrame(g, rightFrame, -1, x - frameBounds[0] - (frameBounds[2] >> 1), rightY - frameBounds[1] - (frameBounds[3] >> 1));
				// With two pieces shown, the right piece goes below the centre and the left piece
				// is moved above it by the same half height.
				pieceY = y - frameBounds[3] / 2 - 1 + frameBounds[1];
			}

			int frame = this.cellData[this.grid.getCounter(0)];
			if(!this.hasRightCharges()) {
				frame = 32 + this.cellData[this.grid.getCounter(0)];
				byte pieceCode = this.getPieceCode(this.grid.getCounter(0));
				if(pieceCode > 0) {
					frame = 32 + pieceCode * (this.cellData.length - 1) + this.grid.getCounter(0);
				}
			}
			else if(leftFrame > 0) {
				frame = leftFrame;
			}
			else {
				byte pieceCode = this.getPieceCode(this.grid.getCounter(0));
				if(pieceCode > 0) {
					// This alternate layout uses groups of 10 frames starting at 12 for piece
					// codes 1 and up.
					frame = 12 + (pieceCode - 1) * 10 + this.cellData[this.grid.getCounter(0)];
				}
			}

			int[] frameBounds = this.cursorSprite3.getFrameBounds(frame);
			this.cursorSprite3.drawFrame(g, frame, -1, x - frameBounds[0] - (frameBounds[2] >> 1), pieceY - frameBounds[1] - (frameBounds[3] >> 1));
		}
		else {
			GraphicalFont font = this.getTimerFont();
			fontLarge.drawFrame(g, 9, -1, x, y);
			String spareText = "";
			if(gameMode != 3 && gameMode != 2) {
				// levelData holds 8 bytes per level. Byte 2 is the level length that drawGauge
				// multiplies by 60000 ms. The shown value counts down by one every two ticks.
				char[] text = Integer.toString(levelData[this.getCurrentLevel() * 8 + 2] - this.tickCounter / 2).toCharArray();
				font.drawString(g, text, 0, text.length, x, y - font.getHeight() / 2, 17);
			}
			else {
				int visible = 1;
				String clock;
				if(startTime == -1L) {
					clock = "0:00";
				}
				else {
					int spareSeconds = 0;
					int seconds = (int)FrameTimer.getElapsed(0) / 1000;
					// past the display limit the clock stops at 9:59 and blinks
					if(seconds > 599) {
						if(seconds % 2 == 0) {
							visible = 0;
						}

						seconds = 599;
					}

					// Seconds under 10 get a leading zero. For example, 65 s shows as "1:05".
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
		int centerY = this.originY - this.fullscreenCenterX >> 1;
		int spareA = 0;
		// The full level time maps to 350 degrees. For example, a 2-minute level at 60000 ms
		// elapsed gives 175 degrees.
		int elapsedSweep = (int)FrameTimer.getElapsed(0) * 350 / (levelData[this.getCurrentLevel() * 8 + 2] * 60000);
		int spareB = 0;
		// Flashing starts once the remaining time drops under a quarter of the level length, i.e.
		// length × 15000 ms.
		if((int)(levelData[this.getCurrentLevel() * 8 + 2] * 60000 - FrameTimer.getElapsed(0)) < levelData[this.getCurrentLevel() * 8 + 2] * 15000) {
			// Timer 2 runs a 750 ms cycle of five 150 ms colour steps. When it runs past the
			// cycle, the default case restarts it.
			switch((int)FrameTimer.getElapsed(2) / 150) {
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
		// The elapsed part is painted over the gauge, starting at 95 degrees and running
		// clockwise. The extra 10 degrees means a sliver is covered even at time zero.
		g.fillArc(this.gaugeBounds[0] + 1, this.gaugeBounds[1] + 1, this.gaugeBounds[2] - 2, this.gaugeBounds[3] - 2, 95, -(elapsedSweep + 10));
		if(this.hasLeftCharges()) {
			fontLarge.drawFrame(g, 10, -1, centerX, centerY);
			int pieceY = centerY;
			byte cell = this.cellData[this.grid.getCounter(0)];
			int frame = 32 + this.cellData[this.grid.getCounter(0)];
			byte pieceCode = this.getPieceCode(this.grid.getCounter(0));
			if(pieceCode > 0) {
				frame = 32 + pieceCode * (this.cellData.length - 1) + this.grid.getCounter(0);
			}

			int[] frameBounds = this.cursorSprite3.getFrameBounds(frame);
			this.cursorSprite3.drawFrame(g, frame, -1, centerX - frameBounds[0] - (frameBounds[2] >> 1), pieceY - frameBounds[1] - (frameBounds[3] >> 1));
		}
		else {
			fontLarge.drawFrame(g, 2, -1, centerX, centerY);
		}

		if(this.isSpecialMode()) {
			((Screen) this).drawIcon(4, centerX, centerY + (this.gaugeBounds[3] >> 1));
			if(this.getSelection() == 4) {
			}
		}
	}

	/**
	 * Paints the whole board screen layer by layer; runtime errors are printed and ignored.
	 *
	 * @param g  the graphics context to draw into
	 */
	public void paintBoard(Graphics g) {
		// Any RuntimeException while painting, including a zero divisor in the gauges, is printed
		// and the rest of the frame is skipped.
		try {
			// With autoRefresh set, every frame is treated as a full repaint, so the gauges redraw
			// all their parts.
			if(this.autoRefresh) {
				this.awaitingInput = true;
			}

			this.drawBackdrop(g);
			this.paintMap(g, true);
			this.drawBackground(g, this.compact);
			this.drawOverlay(g);
			if(this.getState() == 7) {
				char[] text = ((TextBase) this).getText();
				char[] hint = ((TextBase) this).getHint();
				if(gameMode <= 0 && this.getCurrentLevel() != 0 && this.phase == 0) {
					this.drawHeader(g, text, hint);
				}
				else {
					this.drawHeader(g, null, hint);
				}
			}

			this.paintPending(g);
			if(!this.compact) {
				this.drawGauge(g);
			}

			// This is cleared only after drawBackground and drawGauge have run, so both see the
			// same full-repaint request.
			this.awaitingInput = false;
			this.drawCursorLayer(g);
			this.paintEmpty(g);
			if(this.isFixedMap()) {
				this.drawFrame(g);
			}

			if(this.getState() != 9 && this.getState() != 8) {
				((Screen) this).paintOverlay(g);
			}

			this.drawPieces(g);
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
		if(!this.compact) {
		}

		int centerOffset = this.fullscreenCenterX;
		int frameWidth = borderImages.getFrameBounds(19)[2];
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(this.originX - borderImages.getFrameBounds(7)[2] - 1, 0, 1, 208);
		// The right line sits just outside the last column. Its x is originX + columns ×
		// fullscreenCenterY + the border frame width, mirroring the left line.
		g.fillRect(this.originX + this.grid.getWidth() * this.fullscreenCenterY + borderImages.getFrameBounds(7)[2], 0, 1, 208);
	}

	/**
	 * Returns the pixel width of the longest action label across the four action rows.
	 *
	 * @return the pixel width of the longest label
	 */
	private final int maxLabelWidth() {
		int widest = 0;
		int row = 0;
		while(row < 4) {
			// Label text ids start at 38 and are indexed by each row's action state.
			char[] label = ((LocalizedTextBase) this).getText(38 + this.actionStates[row]);
			int width = ((InputHandler) this).getFont().getTextWidth(label, 0, label.length);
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
		GraphicalFont font = ((InputHandler) this).getFont();
		int labelWidth = font.getTextWidth(label, 0, label.length);
		labelWidth += 7;
		char[] valueText = Integer.toString(value).toCharArray();
		int valueWidth = font.getTextWidth(valueText, 0, valueText.length);
		int spare = 0;
		if(highlighted) {
			int lit = 1;
			// After endTime is set, the row shows white for the first 1.5 s, then alternates every
			// 5 draws until 3.5 s, then stays lit.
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
				g.setColor(Colors.flashColors[this.levelForCell(this.getLevelNumber())]);
			}
			else {
				g.setColor(16777215);
			}

			g.fillRect(1 + x, y - rowHeight, this.cellWidth - 2 + 7, rowHeight);
		}

		font.drawString(g, label, 0, label.length, x + 2, y - rowHeight + 1, 20);
		if(showValue) {
			font.drawString(g, valueText, 0, valueText.length, x + labelWidth + 2, y - rowHeight + 1, 20);
			// The icon is placed past the label and three value widths, not right after the value
			// text.
			fontLarge.drawFrame(g, 8, -1, x + labelWidth + valueWidth + (valueWidth << 1) + 2, y - (rowHeight >> 1) - (fontLarge.getFrameBounds(8)[3] >> 1));
		}
	}

	/**
	 * Recalculates {@link #cellWidth} from the widest action label, room for three digits and the icon.
	 */
	public final void layoutCells() {
		GraphicalFont font = ((InputHandler) this).getFont();
		int labelWidth = this.maxLabelWidth();
		int iconWidth = fontLarge.getFrameBounds(8)[2];
		char[] sample = Integer.toString(3).toCharArray();
		int digitWidth = font.getTextWidth(sample, 0, sample.length);
		// The width covers the longest label, three digits measured on "3", the icon and 4 pixels
		// of padding.
		this.cellWidth = labelWidth + (digitWidth << 1) + digitWidth + iconWidth + 4;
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
	private final void drawScoreBox(Graphics g, int offsetA, int offsetB, int x, int y) {
		GraphicalFont font = ((InputHandler) this).getFont();
		int lift = 0;
		g.setColor(0);
		g.drawRect(x, y - 1 - font.getHeight() - 2, this.cellWidth - 1 + 7, font.getHeight() + 2 + 1);
		g.setColor(16777215);
		g.fillRect(x + 1, y - font.getHeight() - 2, this.cellWidth - 2 + 7, font.getHeight() + 2);
		char[][] args = new char[1][];
		// When getRecordIndex returns -1 the current score is shown; otherwise the best score is
		// shown.
		if(this.getRecordIndex() == -1) {
			args[0] = new StringBuffer().append(" ").append(this.getScore()).toString().toCharArray();
		}
		else {
			args[0] = new StringBuffer().append(" ").append(getBestScore()).toString().toCharArray();
		}

		char[][] lines = TextUtil.wrap(font, TextUtil.format(((LocalizedTextBase) this).getText(48), args), 176);
		int textWidth = font.getTextWidth(lines[0], 0, lines[0].length);
		int bounce = 0;
		long elapsed = FrameTimer.getElapsed(11);
		// For the first second after timer 11 resets, the icon moves between -2 and +2 pixels
		// every 50 ms.
		if(elapsed < 1000L) {
			if(elapsed % 100L < 50L) {
				bounce = -2;
			}
			else {
				bounce = 2;
			}
		}

		int spare = 0;
		int iconWidth = fontLarge.getFrameBounds(8)[2];
		fontLarge.drawFrame(g, 8, -1, x + (offsetA + offsetB + this.cellWidth - (iconWidth + textWidth) >> 1) - 4,
				y + bounce - ((font.getHeight() >> 1) + 1) - (iconWidth >> 1) - lift / 4);
		font.drawString(g, lines[0], 0, lines[0].length, x + (offsetA + offsetB + this.cellWidth - (textWidth - iconWidth) >> 1), y - (font.getHeight() + 1) - lift / 4, 20);
	}
}
