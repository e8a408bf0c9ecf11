/*
 * Holds a rectangular tile board as one packed int per cell and runs its rules: selecting and
 * swapping two cells, finding lines of three or more, clearing them, dropping tiles into gaps and
 * animating per-cell pixel offsets. reset builds an eight-slot neighbour table that chain walks,
 * fills and swap searches read instead of doing row and column arithmetic. Field reads and writes
 * go through readBitsOf and writeBits, which use simulatedValues while simulating is set and
 * values otherwise, so beginPass must come before a trial sequence and endPass after it to score
 * it and return to the live board. Moves are two-phase: tryPick and resolvePair exchange kinds and
 * queue offsets, stepOffsets shrinks those offsets each frame and updates settled, and
 * resolvePair's second phase waits until both picked cells have no offset.
 */
package unnamed;

/**
 * Each cell packs several fields into one int: kind in bits 0-2 (7 means empty),
 * state in bits 3-4 (3 means there is no cell), remaining hits in bits 5-6,
 * match and redraw flags above them.
 */
public class Board {
	
	/**
	 * Copy of one row of world.mapData, filled by selectDuelRow; getAiSkill reads entry 3, so
	 * selectDuelRow must run first and that row needs at least four entries.
	 */
	public short[] duelParams;
	
	/**
	 * The default 11 by 11 applies only to the no-argument constructor; the other constructor
	 * overwrites both values before reset builds the arrays.
	 */
	private int width = 11;
	private int height = 11;
	/**
	 * Number of levels found by loadLayout (highest level plus one); collectSwaps sizes its
	 * per-level array with it, so every cell's level field must stay below it.
	 */
	private int groupCount = 1;
	private int cellCount;
	private int neighborSlotCount;
	
	/**
	 * Two shorts per cell: cellIndex*2 is the horizontal pixel offset and cellIndex*2+1 the
	 * vertical one; a cell is drawn displaced by them and stepOffsets walks both back to 0.
	 */
	private short[] offsets;
	/**
	 * True when the last stepOffsets call found no cell with an offset; applyMove clears it, and
	 * tryPick refuses picks while it is false unless world.hintWobble is set.
	 */
	private boolean settled;
	public int[] values;
	/**
	 * Scratch copy of values filled by beginPass; while simulating is set, every readBitsOf and
	 * writeBits goes here instead of to values.
	 */
	private int[] simulatedValues;
	/**
	 * Eight byte slots per cell with neighbour indices in the order left, right, up, down,
	 * up-left, up-right, down-right, down-left, and -1 past the edge. Byte storage holds every
	 * index only while cellCount is at most 128; the default 11 by 11 gives 121.
	 */
	private byte[] neighbors;
	/**
	 * Per-kind weights in thousandths, built by buildWeights and consumed by pickWeighted; the
	 * array index is the kind that gets written into a cell.
	 */
	private short[] weights;
	/**
	 * Routes readBitsOf, writeBits and valueAt to simulatedValues and makes hasOffset and
	 * applyMove inert; set by beginPass, cleared by endPass and flipped briefly by countStates.
	 */
	private boolean simulating;
	private int score;
	/**
	 * Selected cells: slot 0 is the first pick, slot 1 the swap partner, -1 means none. Byte
	 * storage limits them the same way as neighbors.
	 */
	private byte[] picked = new byte[2];
	/**
	 * Slot 0 of the pair that resolvePair last finished, kept after picked is cleared.
	 */
	private byte last;
	
	public int duelRow;
	/**
	 * True between resolvePair's two phases: set when the kinds are exchanged and offsets queued,
	 * cleared once the swapped cells have stopped and been tested.
	 */
	public boolean swapped;
	private GameBoard world;
	/**
	 * Counts cells of aimedGoalKind removed by clearMatched during a pass when the board flags
	 * masked with 0x4007 equal 1; beginPass zeroes it and endPass returns it as the score in that
	 * mode.
	 */
	private int tally;
	/**
	 * Slots 0 and 1 of the goal kinds; clearMatched, harvest and clearFlaggedStep add a removed
	 * cell of these kinds to the world's goal or rival counters.
	 */
	private int firstGoalKind;
	private int secondGoalKind;
	private int aimedGoalKind;
	/**
	 * Set by resolvePair when the kind that moved into slot 0 is empty, that is when the second
	 * pick was an empty cell; such a swap counts as a move.
	 */
	private boolean emptySwap;
	/**
	 * Number of shares already cleared in the current clearFlaggedStep run; reset to 0 when a run
	 * starts or ends.
	 */
	private int passes;
	/**
	 * Rectangle left, top, right, bottom in cells, set by setRect and read by spreadFromArea.
	 */
	private int[] spreadArea;
	/**
	 * Counts down once per stepOffsets call; spreadRectTimed sets it to the push strength and
	 * clearFlaggedStep waits while it is above 0.
	 */
	private int timer;
	private boolean clearMarked;
	/**
	 * Bitmask of kinds that produced a spread (bit n for kind n), or -1 when there has been none
	 * since reset or addSpreadKind(-1).
	 */
	private int spreadKinds;
	/**
	 * Three bytes per cell; stepOffsets takes channel 0 as the horizontal step and channel 1 as
	 * the vertical step when they are above 0, and zeroes each channel when its axis reaches 0.
	 */
	private byte[] slideSpeeds;
	/**
	 * Number of kind-5 cells in the array being written, kept by writeBits; tryFill and
	 * assignEmpty refuse a new kind-5 cell while it is 5 or more.
	 */
	private int coinCount;
	/**
	 * coinCount at beginPass, put back by endPass because the simulated writes move coinCount too.
	 */
	private int savedCoinCount;
	
	public Board() {
		reset();
	}
	
	/**
	 * picked is set to -1 after reset because reset does not touch it and a new byte[2] holds 0,
	 * which tryPick would read as cell 0 already picked.
	 */
	public Board(GameBoard board, int columns, int rows) {
		world = board;
		width = columns;
		height = rows;
		reset();
		picked[0] = -1;
		picked[1] = -1;
	}
	
	/**
	 * Slots 0 and 1 set the two goal kinds; any other slot sets the aimed kind used during
	 * simulated passes. getGoalKind reads with the same slot rule.
	 */
	public final void setGoalKind(int slot, int value) {
		if(slot == 0) {
			firstGoalKind = value;
		}
		else if (slot == 1) {
			secondGoalKind = value;
		}
		else {
			aimedGoalKind = value;
		}
	}
	
	public final int getGoalKind(int slot) {
		if(slot == 0) {
			return firstGoalKind;
		}
		else if (slot == 1) {
			return secondGoalKind;
		}
		else {
			return aimedGoalKind;
		}
	}
	
	/**
	 * Rebuilds every per-cell array for width and height, so any earlier cell data, offsets and
	 * slide speeds are lost. firstGoalKind is drawn from world.getCellData(), which needs at least two entries
	 * or the modulo divides by zero.
	 */
	public final void reset() {
		coinCount = 0;
		int offset = 0;
		int inner = 0;
		int base;
		int far;
		int space;
		int nothing;
		spreadKinds = -1;
		spreadArea = new int[4];
		emptySwap = false;
		settled = true;
		// Math.abs of Integer.MIN_VALUE stays negative, so firstGoalKind can come out negative in
		// that one case.
		firstGoalKind = Math.abs(((GameScreen)world).getRandom().nextInt()) % (world.getCellData().length - 1);
		// Every array below is reallocated here, so cellCount and neighborSlotCount always match
		// the current width and height.
		cellCount = width * height;
		neighborSlotCount = cellCount * 8;
		values = new int[cellCount];
		simulatedValues = new int[cellCount];
		neighbors = new byte[neighborSlotCount];
		offsets = new short[cellCount * 2];
		slideSpeeds = new byte[cellCount * 3];
		// eight neighbour slots per cell: left, right, up, down, up-left, up-right, down-right, down-left
		while(inner < height) {
			while(offset < width) {
				int count = inner * width;
				int value = offset + count;
				int index = value * 8;
				// A fresh cell is zeroed, then gets kind 7 (empty), state 0 and the redraw flag;
				// kind 7 replacing kind 0 leaves coinCount alone.
				values[value] = 0;
				writeBits(value, 7, 0, 7);
				writeBits(value, 0, 3, 24);
				writeBits(value, 1, 11, 2048);
				// The left neighbour is -1 when value-1 falls into the previous row: with width
				// 11, cell 11 (column 0, row 1) gives 10, which is below the row start 11.
				base = value - 1;
				if(base < count) {
					base = -1;
				}
				far = value + 1;
				if(far >= count + width) {
					far = -1;
				}
				space = inner - 1;
				if(space < 0) {
					space = -1;
				}
				else {
					space = value - width;
				}
				nothing = inner + 1;
				if(nothing >= height) {
					nothing = -1;
				}
				else {
					nothing = value + width;
				}
				neighbors[index + 0] = (byte)base;
				neighbors[index + 1] = (byte)far;
				neighbors[index + 2] = (byte)space;
				neighbors[index + 3] = (byte)nothing;
				// Diagonals come from the vertical neighbour plus or minus one, and only when the
				// matching horizontal neighbour exists, so no diagonal wraps to another row. With
				// width 11, cell 12 gets up 1, up-left 0 and up-right 2.
				neighbors[index + 4] = (byte)(neighbors[index + 0] > -1 &&
						neighbors[index + 2] > -1 ? neighbors[index + 2] - 1 : -1);
				neighbors[index + 5] = (byte)(neighbors[index + 1] > -1 && 
						neighbors[index + 2] > -1 ? neighbors[index + 2] + 1 : -1);
				// Slot 7 is down-left and slot 6 down-right, matching applyMove's direction 7 (x
				// negative, y positive) and direction 6 (both positive).
				neighbors[index + 7] = (byte)(neighbors[index + 0] > -1 && 
						neighbors[index + 3] > -1 ? neighbors[index + 3] - 1 : -1);
				neighbors[index + 6] = (byte)(neighbors[index + 1] > -1 && 
						neighbors[index + 3] > -1 ? neighbors[index + 3] + 1 : -1);
				offset++;
			}
			offset = 0;
			inner++;
		}
	}
	
	/**
	 * Start of the cell's eight slots in neighbors; unlike cellIndex there is no bounds check.
	 */
	public int cellOffset(int columnIndex, int rowIndex) {
		return (columnIndex + rowIndex * width) * 8;
	}
	
	/**
	 * Row-major index, or -1 outside the board; valueAt, readOffsets and applyRange rely on that
	 * -1.
	 */
	public int cellIndex(int columnIndex, int rowIndex) {
		if(columnIndex > -1 && columnIndex < width && rowIndex > -1 && rowIndex < height) {
			return columnIndex + rowIndex * width;
		}
		return -1;
	}
	
	/**
	 * target needs room for eight bytes; off the board nothing is copied and the result is false.
	 */
	public boolean copyNeighbors(int columnIndex, int rowIndex, byte[] target) {
		if(columnIndex > -1 && columnIndex < width && rowIndex > -1 && rowIndex < height) {
			System.arraycopy(neighbors, cellOffset(columnIndex, rowIndex), target, 0, 8);
			return true;
		}
		return false;
	}
	
	/**
	 * Only slots 0 to 3 are checked, so a diagonal cell does not count as adjacent for tryPick's
	 * swap rule.
	 */
	public boolean hasNeighbor(int cellIndex, int targetIndex) {
		int offset = cellIndex * 8;
		for(int counter = 0; counter < 4; counter++) {
			if(neighbors[offset + counter] == targetIndex) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the whole packed int from the active array, or -1 off the board; -1 has every bit
	 * set, so callers must test for it before decoding fields.
	 */
	public int valueAt(int columnIndex, int rowIndex) {
		int value = cellIndex(columnIndex, rowIndex);
		if(value > -1) {
			if(simulating) {
				return simulatedValues[value];
			}
			return values[value];
		}
		return -1;
	}
	
	/**
	 * readBits on the active array's cell; there is no check for -1, so callers test the index
	 * first.
	 */
	public final int readBitsOf(int index, int shift, int mask) {
		if(simulating) {
			return readBits(simulatedValues[index], shift, mask);
		}
		return readBits(values[index], shift, mask);
	}
	
	/**
	 * Mask then shift: for the redraw field (shift 11, mask 2048) a stored 2048 gives 1. Every
	 * mask used in this class stays below bit 31, so the signed shift never brings in sign bits.
	 */
	public final int readBits(int value, int shift, int mask) {
		return (value & mask) >> shift;
	}
	
	/**
	 * Clears the masked bits of target and ORs in the new field. With target 15, shift 0, mask 7
	 * and bits 2: (15|7)^7 is 8, and 8|2 gives 10.
	 */
	public final int packBits(int target, int shift, int mask, int bits) {
		return (target | mask) ^ mask | (((bits << shift) & mask));
	}
	
	/**
	 * Writes a field into the active array (simulatedValues while simulating is set, values otherwise); a
	 * cellIndex of -1 is ignored, so callers can pass a missing neighbour unchecked.
	 */
	public final void writeBits(int cellIndex, int bits, int shift, int mask) {
		if(cellIndex != -1) {
			// A write to the kind field keeps coinCount equal to the number of cells whose kind is 5;
			// the old kind has to be read before it is overwritten.
			if(shift == 0) {
				if(bits != 5 && readBitsOf(cellIndex, 0, 7) == 5) {
					coinCount--;
				}
				if(bits == 5 && readBitsOf(cellIndex, 0, 7) != 5) {
					coinCount++;
				}
			}
			// The & mask drops bits above the field, so an over-large value never spills into the
			// next field: writing 9 into kind (mask 7) stores 1.
			if(simulating) {
				simulatedValues[cellIndex] = (simulatedValues[cellIndex] | mask) ^ mask;
				simulatedValues[cellIndex] |= (bits << shift) & mask;
			}
			else {
				// Only writes to values, not to simulatedValues, can set clearMarked through bit 21.
				if(shift == 21 && bits == 1) {
					setClearMarked(true);
				}
				values[cellIndex] = (values[cellIndex] | mask) ^ mask;
				values[cellIndex] |= (bits << shift) & mask;
			}
		}
	}
	
	public boolean hasOffset(int cellIndex) {
		if(cellIndex != -1) {
			// Inside a pass (simulating) this always reports no offset, so no animation can block a
			// simulated move.
			return !simulating && (offsets[cellIndex << 1] != 0 || offsets[(cellIndex << 1) + 1] != 0);
		}
		return false;
	}
	
	/**
	 * Copies the two pixel offsets whatever simulating is; off the board target is left untouched
	 * and the result is false.
	 */
	public boolean readOffsets(int columnIndex, int rowIndex, short[] target) {
		int value = cellIndex(columnIndex, rowIndex);
		if(value != -1) {
			target[0] = offsets[value * 2 + 0];
			target[1] = offsets[value * 2 + 1];
			return true;
		}
		return false;
	}
	
	/**
	 * Offsets in whole cells (isSteps) and replaces rather than adds to the previous offset.
	 */
	public void queueMove(int left, int direction, int amountSteps, int targetIndex) {
		applyMove(left, direction, amountSteps, true, false, targetIndex);
	}
	
	/**
	 * Sets the pixel offset of a cell. isSteps multiplies amount by the cell size. A direction of
	 * -1 with a targetIndex sets the full column and row distance to the target instead. add
	 * accumulates onto the previous offset. Nothing changes while simulating is set.
	 */
	public void applyMove(int cellIndex, int direction, int amountSteps, boolean isSteps,
			boolean add, int targetIndex) {
		int size = world.getCellSize();
		int amount = amountSteps;
		if(isSteps) {
			amount *= size;
		}
		short previousLeft = offsets[(cellIndex << 1) + 0];
		short previousRight = offsets[(cellIndex << 1) + 1];
		if(!simulating) {
			// With a target and direction -1 the cell is displaced by the full distance to the
			// target. Width 11, cell size 20, cell 12 towards 13: leftDistance (2-1)*20 is 20 and
			// rightDistance 0, so the cell is drawn where 13 is and slides home as stepOffsets
			// shrinks the offset.
			if(targetIndex != -1 && direction == -1) {
				int leftDistance = 0;
				int rightDistance = 0;
				int leftSource = 0;
				int leftDest = 0;
				int rightSource = 0;
				int rightDest = 0;
				leftSource = cellIndex % getWidth();
				leftDest = targetIndex % getWidth();
				rightSource = cellIndex / getWidth();
				rightDest = targetIndex / getWidth();
				leftDistance = (leftDest - leftSource) * size;
				rightDistance = (rightDest - rightSource) * size;
				offsets[(cellIndex << 1) + 0] = (short)leftDistance;
				offsets[(cellIndex << 1) + 1] = (short)rightDistance;
			}
			else {
				// Directions follow the neighbour slot order (0 left, 1 right, 2 up, 3 down, then
				// the diagonals), so a slot from findNeighborSlot can be passed straight in. The
				// offset places the cell towards that side; tryFill's direction 2 draws a dropped
				// tile one cell higher so it appears to fall.
				switch(direction) {
				case 0:
					offsets[(cellIndex << 1) + 0] = (short)-amount;
					break;
				case 1:
					offsets[(cellIndex << 1) + 0] = (short)amount;
					break;
				case 2:
					offsets[(cellIndex << 1) + 1] = (short)-amount;
					break;
				case 3:
					offsets[(cellIndex << 1) + 1] = (short)amount;
					break;
				case 4:
					offsets[(cellIndex << 1) + 0] = (short)-amount;
					offsets[(cellIndex << 1) + 1] = (short)-amount;
					break;
				case 5:
					offsets[(cellIndex << 1) + 0] = (short)amount;
					offsets[(cellIndex << 1) + 1] = (short)-amount;
					break;
				case 6:
					offsets[(cellIndex << 1) + 0] = (short)amount;
					offsets[(cellIndex << 1) + 1] = (short)amount;
					break;
				case 7:
					offsets[(cellIndex << 1) + 0] = (short)-amount;
					offsets[(cellIndex << 1) + 1] = (short)amount;
					break;
				default:
					break;
				}
			}
			// Any queued move clears settled, which stops picking until stepOffsets sees no more
			// motion.
			settled = false;
			// previousLeft and previousRight were read before the overwrite, so add sums the old
			// offset with the new one.
			if(add) {
				offsets[(cellIndex << 1) + 0] += previousLeft;
				offsets[(cellIndex << 1) + 1] += previousRight;
			}
		}
	}
	
	/**
	 * An index difference of plus or minus 1 moves both cells on x, a larger one on y; with a
	 * positive amount each cell is displaced towards the other. The slide speed on that axis
	 * becomes 1, so stepOffsets brings them back one pixel per call.
	 */
	public void nudgePair(int leftIndex, int rightIndex, int amount) {
		int delta = leftIndex - rightIndex;
		if(delta == -1) {
			offsets[(leftIndex << 1) + 0] += (short)amount;
			offsets[(rightIndex << 1) + 0] += (short)-amount;
			setSlideSpeed(leftIndex, 1, 0);
			setSlideSpeed(rightIndex, 1, 0);
		}
		else if(delta == 1) {
			offsets[(leftIndex << 1) + 0] += (short)-amount;
			offsets[(rightIndex << 1) + 0] += (short)amount;
			setSlideSpeed(leftIndex, 1, 0);
			setSlideSpeed(rightIndex, 1, 0);
		}
		else if(delta < -1) {
			offsets[(leftIndex << 1) + 1] += (short)amount;
			offsets[(rightIndex << 1) + 1] += (short)-amount;
			setSlideSpeed(leftIndex, 1, 1);
			setSlideSpeed(rightIndex, 1, 1);
		}
		else if(delta > 1) {
			offsets[(leftIndex << 1) + 1] += (short)-amount;
			offsets[(rightIndex << 1) + 1] += (short)amount;
			setSlideSpeed(leftIndex, 1, 1);
			setSlideSpeed(rightIndex, 1, 1);
		}
	}
	
	public void clearOffset(int cellIndex) {
		offsets[(cellIndex << 1) + 0] = 0;
		offsets[(cellIndex << 1) + 1] = 0;
	}
	
	/**
	 * Java's % keeps the sign of nextInt, so each offset becomes one of -3 to 1 pixels; every cell
	 * gets new values, state-3 cells included.
	 */
	public void shakeOffsets() {
		int counter = 0;
		while(counter < offsets.length >> 1) {
			offsets[(counter << 1) + 0] = (short)(((GameScreen)world).getRandom().nextInt() % 3 - 1);
			offsets[(counter << 1) + 1] = (short)(((GameScreen)world).getRandom().nextInt() % 3 - 1);
			counter++;
		}
	}
	
	/**
	 * A cell with an offset gets its redraw flag and the world rect around its displaced centre
	 * invalidated, then the neighbours it overlaps are flagged too. The result tells stepOffsets
	 * whether the cell was still moving.
	 */
	public boolean redrawSlidingCell(int cellIndex) {
		boolean moved = false;
		int offsetBase = cellIndex << 1;
		if(hasOffset(cellIndex)) {
			writeBits(cellIndex, 1, 11, 2048);
			world.invalidateRect(world.getCellX(cellIndex) + offsets[offsetBase + 0] - 
					(world.getCellSize() >> 1), world.getCellY(cellIndex) + 
					offsets[offsetBase + 1] - (world.getCellSize() >> 1), world.getCellSize(), 
					world.getCellSize());
			moved = true;
		}
		int neighborBase = cellIndex * 8;
		byte up = neighbors[neighborBase + 2];
		byte upLeftIndex = neighbors[neighborBase + 4];
		byte upRightIndex = neighbors[neighborBase + 5];
		byte left = neighbors[neighborBase + 0];
		byte right = neighbors[neighborBase + 1];
		byte down = neighbors[neighborBase + 3];
		if(moved) {
			// Negative y means drawn above its slot, so the cell above is flagged, plus the
			// diagonal and side cell on the side of any horizontal offset; a straight move flags
			// one neighbour, a diagonal one three.
			if(offsets[offsetBase + 1] < 0) {
				writeBits(up, 1, 11, 2048);
				world.invalidateHud(world.getCellX(up), world.getCellY(up), world.getCellSize(), 
						world.getCellSize());
				if(offsets[offsetBase + 0] < 0) {
					writeBits(upLeftIndex, 1, 11, 2048);
					world.invalidateHud(world.getCellX(upLeftIndex), world.getCellY(upLeftIndex), 
							world.getCellSize(), world.getCellSize());
					writeBits(left, 1, 11, 2048);
					world.invalidateHud(world.getCellX(left), world.getCellY(left), world.getCellSize(), 
							world.getCellSize());
				}
				else if(offsets[offsetBase + 0] > 0) {
					writeBits(upRightIndex, 1, 11, 2048);
					world.invalidateHud(world.getCellX(upRightIndex), world.getCellY(upRightIndex), 
							world.getCellSize(), world.getCellSize());
					writeBits(right, 1, 11, 2048);
					world.invalidateHud(world.getCellX(right), world.getCellY(right), world.getCellSize(), 
							world.getCellSize());
				}
			}
			else {
				if(offsets[offsetBase + 1] > 0) {
					writeBits(down, 1, 11, 2048);
					world.invalidateHud(world.getCellX(down), world.getCellY(down), world.getCellSize(), 
							world.getCellSize());
				}
				else {
					if(offsets[offsetBase + 0] < 0) {
						writeBits(left, 1, 11, 2048);
						world.invalidateHud(world.getCellX(left), world.getCellY(left), 
								world.getCellSize(), world.getCellSize());
					}
					else {
						if(offsets[offsetBase + 0] > 0) {
							writeBits(right, 1, 11, 2048);
							world.invalidateHud(world.getCellX(right), world.getCellY(right), 
									world.getCellSize(), world.getCellSize());
						}
					}
				}
			}
		}
		return moved;
	}
	
	/**
	 * Moves every offset towards 0 by deltaLeft horizontally and deltaRight vertically, or by the
	 * cell's own slide speed when set, never overshooting 0. redrawSlidingCell runs before the
	 * step, so settled becomes true only on a call where every offset was already 0. Example:
	 * offset -20 with step 8 goes -12, -4, 0, and the call after that reports settled.
	 */
	public boolean stepOffsets(int deltaLeft, int deltaRight) {
		int moved = 0;
		int offs = 0;
		int timerOffs = 0;
		// timer counts down once per call, however many cells move.
		if(timer > 0) {
			timer--;
		}
		int mx = deltaLeft;
		int my = deltaRight;
		while (offs < offsets.length) {
			int dx = mx;
			int dy = my;
			if(slideSpeeds[timerOffs + 0] > 0) {
				dx = slideSpeeds[timerOffs + 0];
			}
			if(slideSpeeds[timerOffs + 1] > 0) {
				dy = slideSpeeds[timerOffs + 1];
			}
			if(redrawSlidingCell(offs / 2)) {
				moved++;
			}
			if(offsets[offs + 0] > 0) {
				offsets[offs + 0] -= dx;
				if(offsets[offs + 0] < 0) {
					offsets[offs + 0] = 0;
				}
			}
			else {
				if(offsets[offs + 0] < 0) {
					offsets[offs + 0] += dx;
					if(offsets[offs + 0] > 0) {
						offsets[offs + 0] = 0;
					}
				}
			}
			if(offsets[offs + 1] < 0) {
				// A root cell (bit 10, set by markRoots) pushed at speed 3 is clamped to at most
				// 10 pixels above its slot before this step.
				if(readBitsOf(offs / 2, 10, 1024) == 1) {
					if(offsets[offs + 1] < -10 && slideSpeeds[timerOffs + 1] == 3) {
						offsets[offs + 1] = -10;
					}
				}
				offsets[offs + 1] += dy;
				if(offsets[offs + 1] > 0) {
					offsets[offs + 1] = 0;
				}
			}
			if(offsets[offs + 1] > 0) {
				offsets[offs + 1] -= dy;
				if(offsets[offs + 1] < 0) {
					offsets[offs + 1] = 0;
				}
			}
			// Speeds reset once an axis reaches 0, so the next move on that cell falls back to the
			// deltas passed in.
			if(offsets[offs + 1] == 0) {
				slideSpeeds[timerOffs + 1] = 0;
			}
			if(offsets[offs + 0] == 0) {
				slideSpeeds[timerOffs + 0] = 0;
			}
			offs += 2;
			timerOffs += 3;
		}
		settled = moved == 0;
		return settled;
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}
	
	public void clearPicked() {
		if(picked[1] != -1) {
			picked[1] = -1;
		}
		if(picked[0] != -1) {
			picked[0] = -1;
		}
	}
	
	public boolean tryPickAt(int columnIndex, int rowIndex) {
		return tryPick(cellIndex(columnIndex, rowIndex));
	}
	
	/**
	 * Picking only works while the board is settled or the world's hintWobble is set. A locked cell (hits
	 * > 0), an empty cell or -1 clears the selection and returns false.
	 */
	public boolean tryPick(int cellIndex) {
		boolean success = true;
		if(settled || world.hintWobble) {
			if(cellIndex != -1 && readBitsOf(cellIndex, 5, 96) == 0) {
				// First pick: an empty cell cannot start a selection, and any stale partner is
				// dropped.
				if(picked[0] == -1) {
					if(readBitsOf(cellIndex, 0, 7) != 7) {
						picked[0] = (byte)cellIndex;
						if(picked[1] != -1) {
							picked[1] = -1;
						}
					}
					else {
						success = false;
						clearPicked();
					}
				}
				else {
					// Second pick: the kind is not checked, so the partner may be empty, which
					// resolvePair reports through emptySwap. With freeSwap any cell qualifies;
					// otherwise a non-adjacent cell becomes the new first pick.
					if(GameBoard.freeSwap) {
						picked[1] = (byte)cellIndex;
					}
					else {
						if(hasNeighbor(picked[0], cellIndex)) {
							picked[1] = (byte)cellIndex;
						}
						else {
							picked[0] = (byte)cellIndex;
						}
					}
				}
			}
			else {
				success = false;
				clearPicked();
			}
		}
		return success;
	}
	
	/**
	 * Returns the slot 0 to 7 under which targetIndex sits among cellIndex's neighbours, usable as
	 * an applyMove direction, or -1. For a non-neighbour the -1 sends applyMove into its
	 * target-distance branch, so freeSwap pairs far apart still animate.
	 */
	public int findNeighborSlot(int cellIndex, int targetIndex) {
		if(cellIndex != -1 && targetIndex != -1) {
			int counter = 0;
			while(counter < 8) {
				if(neighbors[cellIndex * 8 + counter] == targetIndex) {
					return counter;
				}
				counter++;
			}
		}
		return -1;
	}
	
	/**
	 * Called repeatedly: the first call with both picks exchanges their kinds and queues slides; a
	 * later call, once neither cell has an offset, tests both for matches and keeps the swap or
	 * swaps back. Returns true only from that second phase when the move counted: a match, an
	 * empty partner or a freeSwap.
	 */
	public boolean resolvePair(boolean immediate) {
		boolean moved = false;
		int temp = 0;
		if(picked[0] != -1 && picked[1] != -1) {
			// temp holds slot 0's original kind for both the exchange and the swap back.
			temp = readBitsOf(picked[0], 0, 7);
			if(!swapped && !hasOffset(picked[0]) && !hasOffset(picked[1])) {
				writeBits(picked[0], readBitsOf(picked[1], 0, 7), 0, 7);
				writeBits(picked[1], temp, 0, 7);
				writeBits(picked[0], readBitsOf(picked[1], 11, 2048), 11, 2048);
				writeBits(picked[1], temp, 0, 7);
				// Each cell is displaced towards its partner's square, so the exchanged kinds
				// appear to slide across.
				queueMove(picked[0], findNeighborSlot(picked[0], picked[1]), 1, picked[1]);
				queueMove(picked[1], findNeighborSlot(picked[1], picked[0]), 1, picked[0]);
				swapped = true;
			}
			else {
				if(swapped && !hasOffset(picked[0]) && !hasOffset(picked[1])) {
					// After the exchange slot 0 holds the kind that came from slot 1, so kind 7
					// here means the second pick was empty.
					emptySwap = readBitsOf(picked[0], 0, 7) == 7;
					// The single | makes both tryCell calls run, so both cells get their match
					// flags even when the first already matched; the || then adds emptySwap.
					if(tryCell(picked[0], true, immediate) | tryCell(picked[1], true, immediate) || emptySwap) {
						moved = true;
					}
					if(!moved) {
						// freeSwap grants one unmatched swap: it makes the move count and is
						// switched off.
						if(GameBoard.freeSwap) {
							moved = true;
							GameBoard.freeSwap = false;
						}
						else {
							// no match: swap the pair back
							writeBits(picked[0], readBitsOf(picked[1], 0, 7), 0, 7);
							writeBits(picked[1], temp, 0, 7);
							queueMove(picked[0], findNeighborSlot(picked[0], picked[1]), 
									1, picked[1]);
							queueMove(picked[1], findNeighborSlot(picked[1], picked[0]), 
									1, picked[0]);
							if(world.isSoundEnabled()) {
								world.play(8, 0);
							}
						}
					}
					// The pair is released in every outcome of the second phase, so the next
					// tryPick starts a new selection.
					last = picked[0];
					picked[0] = -1;
					picked[1] = -1;
					swapped = false;
				}
			}
		}
		return moved;
	}
	
	public boolean isSwapped() {
		return swapped;
	}
	
	/**
	 * Handles every cell with a horizontal (bit 8) or vertical (bit 9) match flag: the flags are
	 * cleared, a cell with hits left loses one, and a cell with none is emptied (kind 7) or, with
	 * freeze, given bit 21 for harvest. valid and passive choose which counters and state changes
	 * go with a removal, and immediate gates most world updates. Returns true when any flagged
	 * cell was seen.
	 */
	public boolean clearMatched(boolean passive, boolean valid, boolean immediate, boolean freeze) {
		boolean destroyed = false;
		int state = world.getBoardFlags();
		int counter = 0;
		while(counter < cellCount) {
			if(readBitsOf(counter, 8, 256) == 1 || readBitsOf(counter, 9, 512) == 1) {
				writeBits(counter, 0, 8, 256);
				writeBits(counter, 0, 9, 512);
				int stage = readBitsOf(counter, 5, 96);
				int thisFreeze = readBitsOf(counter, 3, 24);
				int thisKind = readBitsOf(counter, 0, 7);
				if(valid) {
					if(passive) {
						if(stage == 0) {
							// GameBoard.lastLevel counts removals in this branch even during a
							// pass.
							GameBoard.lastLevel++;
							if(freeze) {
								writeBits(counter, 1, 21, 2097152);
							}
							else {
								writeBits(counter, 7, 0, 7);
							}
							if(!simulating) {
								world.levelPiecesCleared++;
							}
							// Goals are counted only when the board flags masked with 0x4007 (the
							// mode below) equal 1, the cell's state is not 3 and the clear is
							// immediate; a kind matching neither goal kind adds nothing.
							if((state & 0x4007) == 1 && thisFreeze != 3 && immediate) {
								if(thisKind == firstGoalKind) {
									world.setGoalCount(0, world.getGoalCount(0) + 1);
								}
								else {
									if(thisKind == secondGoalKind) {
										world.setGoalCount(1, world.getGoalCount(1) + 1);
									}
								}
							}
							// A kind whose getCellData entry is 5 pays a coin to the world when
							// immediate, otherwise to GameBoard's opponent total.
							if(world.getCellData()[thisKind] == 5 && thisFreeze != 3) {
								if(immediate) {
									world.setCoins(world.getCoins() + 1);
								}
								else {
									GameBoard.setOpponentCoins(GameBoard.getOpponentCoins() + 1);
								}
							}
							// Outside mode 1 an immediate clear resets the state field to 0.
							if(thisFreeze != 3 && immediate && (state & 0x4007) != 1) {
								writeBits(counter, 0, 3, 24);
							}
						}
						else {
							writeBits(counter, stage - 1, 5, 96);
						}
					}
					else {
						// Non-passive branch: goal counts go to the rival counters, or during a
						// pass to tally when the kind is aimedGoalKind.
						if(stage == 0) {
							GameBoard.lastScore++;
							if(freeze) {
								writeBits(counter, 1, 21, 2097152);
							}
							else {
								writeBits(counter, 7, 0, 7);
							}
							if(immediate) {
								if((state & 0x4007) == 1 && thisFreeze != 3) {
									if(simulating) {
										if(thisKind == aimedGoalKind) {
											tally++;
										}
									}
									else if(thisKind == firstGoalKind) {
										world.setRivalGoalCount(0, world.getRivalGoalCount(0) + 1);
									}
									else if(thisKind == secondGoalKind) {
										world.setRivalGoalCount(1, world.getRivalGoalCount(1) + 1);
									}
								}
								// State becomes 2 when it is 0 or 1 outside modes 1 and 2, or when
								// it is 1 in mode 2; mode 1, a state of 2 or 3, or state 0 in mode
								// 2 leave it. Example: mode 2 with state 1 gives 2, mode 2 with
								// state 0 stays 0.
								if(thisFreeze != 3 && ((state & 0x4007) == 2 && thisFreeze != 0 && 
										thisFreeze != 2 || (state & 0x4007) != 2 && (state & 0x4007) != 1) && 
										thisFreeze != 2) {
									writeBits(counter, 2, 3, 24);
								}
							}
						}
						else {
							writeBits(counter, stage - 1, 5, 96);
						}
					}
				}
				else {
					// Without valid: when the world has no first goal, an immediate clear steps
					// the state field down by one with 45 pending points, and every immediate
					// clear of a non-empty, non-state-3 cell adds 5 more.
					if(stage == 0) {
						if(freeze) {
							writeBits(counter, 1, 21, 2097152);
						}
						else {
							writeBits(counter, 7, 0, 7);
						}
						if(!simulating) {
							world.levelPiecesCleared++;
						}
						if(world.hasFirstGoal()) {
							if(immediate && thisFreeze != 3) {
								if(immediate && thisKind == firstGoalKind) {
									world.setGoalCount(0, world.getGoalCount(0) + 1);
								}
							}
						}
						else {
							if(thisFreeze > 0 && thisFreeze != 3 && immediate) {
								writeBits(counter, thisFreeze - 1, 3, 24);
								world.setPendingPoints(world.getPendingPoints() + 45);
							}
						}
						if(thisKind != 7 && world.getCellData()[thisKind] == 5 && 
								thisFreeze != 3) {
							if(immediate) {
								world.setCoins(world.getCoins() + 1);
							}
							else {
								GameBoard.setOpponentCoins(GameBoard.getOpponentCoins() + 1);
							}
						}
						if(thisKind != 7 && thisFreeze != 3 && immediate) {
							world.setPendingPoints(world.getPendingPoints() + 5);
						}
					}
					else if(immediate) {
						// Hits come off only when immediate here, while the match flags above were
						// cleared regardless.
						writeBits(counter, stage - 1, 5, 96);
					}
				}
				// destroyed is true even when a cell only lost a hit, so callers loop until no
				// flags remain.
				destroyed = true;
				writeBits(counter, 1, 11, 2048);
			}
			counter++;
		}
		return destroyed;
	}
	
	/**
	 * A run of four or more marks other cells of the same kind: 2 + (run-4)%3 cells, so run 4
	 * gives 2, 5 gives 3, 6 gives 4 and 7 gives 2, capped by how many cells of that kind lie
	 * outside the run.
	 */
	private final void trySpread(int index, int mask, int leftCount, int rightCount) {
		int run = 1 + leftCount + rightCount;
		int kind = readBitsOf(index, 0, 7);
		if(run >= 4) {
			addSpreadKind(kind);
			int amount = 2 + (run - 4) % 3;
			byte[] cells = cellsOfKind(readBitsOf(index, 0, 7));
			if(cells != null && cells.length - (leftCount + rightCount + 1) < amount) {
				amount = cells.length - (leftCount + rightCount + 1);
			}
			spreadTo(index, amount, mask, leftCount, rightCount);
		}
	}
	
	/**
	 * Each chosen cell gets bits 25 and 20 plus a redraw through a one-column applyRange;
	 * passiveState -1 adds no sprite. FrameTimer 6 is restarted, which clearFlaggedStep measures
	 * before its next share.
	 */
	private final void spreadTo(int sourceIndex, int amount, int mask, int leftCount, int rightCount) {
		byte[] cells = pickSpreadCells(amount, sourceIndex, mask, leftCount, rightCount);
		if(cells != null) {
			int passiveState = -1;
			int counter = 0;
			while(counter < cells.length) {
				int spawnRow = cells[counter] / width;
				int inverseMask = cells[counter] % width;
				applyRange(spawnRow, inverseMask, inverseMask, 25, 33554432, 1, true, 
						passiveState, false);
				applyRange(spawnRow, inverseMask, inverseMask, 20, 1048576, 1, true, 
						passiveState, false);
				counter++;
			}
			FrameTimer.reset(6);
		}
	}
	
	/**
	 * Draws count distinct random cells of the source's kind outside the run. A chosen entry gets
	 * 0x80 in the local array after its value is stored in out, so later draws skip it. Returns
	 * null when the run holds every cell of that kind. The draw loop repeats until it finds a free
	 * cell, so count must not exceed the cells outside the run, which trySpread's cap keeps.
	 */
	private final byte[] pickSpreadCells(int count, int sourceIndex, int mask, int leftCount, 
			int rightCount) {
		int counter = 0;
		int picked = 0;
		byte[] out = null;
		byte[] cells = cellsOfKind(readBitsOf(sourceIndex, 0, 7));
		if(leftCount + rightCount + 1 == cells.length) {
			return null;
		}
		if(cells != null) {
			out = new byte[Math.min(cells.length, count)];
			while(counter < out.length) {
				for(picked = Math.abs(((GameScreen)world).getRandom().nextInt()) % cells.length; 
						isInRun(sourceIndex, mask, leftCount, rightCount, cells[picked]) || 
						(cells[picked] & 0x80) != 0; picked = Math.abs(((GameScreen)world).
						getRandom().nextInt()) % cells.length) {
				}
				out[counter] = cells[picked];
				cells[picked] |= 0x80;
				counter++;
			}
			return out;
		}
		return null;
	}
	
	/**
	 * Vertical runs (mask 512) step a full row: with width 11, source 25, leftCount 1 and
	 * rightCount 1 it tests 14, 25 and 36. Horizontal runs test the contiguous range.
	 */
	private final boolean isInRun(int sourceIndex, int mask, int leftCount, int rightCount, 
			int targetIndex) {
		if(sourceIndex == -1) {
			return false;
		}
		int counter = 0;
		int start = 0;
		int end = 0;
		if(mask == 512) {
			start = sourceIndex - width * leftCount;
			end = sourceIndex + width * rightCount;
		}
		else {
			start = sourceIndex - leftCount;
			end = sourceIndex + rightCount;
		}
		counter = start;
		while(counter <= end) {
			if(targetIndex == counter) {
				return true;
			}
			if(mask == 512) {
				counter += width - 1;
			}
			counter++;
		}
		return false;
	}
	
	/**
	 * Looks for a line of three or more through the cell, horizontally unless it already has bit 8
	 * and vertically unless it has bit 9, and flags the line for clearMatched. speedRun adds both
	 * line lengths, minus one for the shared cell when both match, so a 3 by 3 cross gives 5; it
	 * stays 0 unless immediate, so only live matches earn the 4 to 7 bonuses.
	 */
	public boolean tryCell(int index, boolean pause, boolean immediate) {
		boolean flagTriggered = false;
		int leftCount = 0;
		int rightCount = 0;
		int speedRun = 0;
		// Kind 5 never spreads.
		int isFive = readBitsOf(index, 0, 7) == 5 ? 1 : 0;
		// A cell already flagged belongs to a line found from another member, so that line is not
		// counted twice.
		if(readBitsOf(index, 8, 256) == 0) {
			leftCount = countChain(index, 0);
			rightCount = countChain(index, 1);
			int run = 1 + leftCount + rightCount;
			if(run >= 3) {
				speedRun += immediate ? run : 0;
				if(immediate && isFive == 0) {
					trySpread(index, 256, leftCount, rightCount);
				}
				writeBits(index, 1, 8, 256);
				markChain(index, 0);
				markChain(index, 1);
				flagTriggered = true;
			}
		}
		if(readBitsOf(index, 9, 512) == 0) {
			leftCount = countChain(index, 2);
			rightCount = countChain(index, 3);
			int run = 1 + leftCount + rightCount;
			if(run >= 3) {
				speedRun += immediate ? run : 0;
				if(flagTriggered) {
					speedRun--;
				}
				if(immediate && isFive == 0) {
					trySpread(index, 512, leftCount, rightCount);
				}
				writeBits(index, 1, 9, 512);
				markChain(index, 2);
				markChain(index, 3);
				flagTriggered = true;
			}
		}
		// In a duel these runs change only world flags and line counters, not the level score.
		if(speedRun == 6) {
			if(!world.isDuel()) {
				world.setLevelScore(world.getLevelScore() + 500);
			}
			world.setSixMatched(true);
		}
		if(speedRun == 7) {
			if(!world.isDuel()) {
				world.setLevelScore(world.getLevelScore() + 1000);
			}
			world.setSevenMatched(true);
		}
		if(speedRun == 4) {
			if(world.turn == 0) {
				world.playerFourLines++;
			}
			world.levelFourLines++;
			if(!world.isDuel()) {
				world.setLevelScore(world.getLevelScore() + 100);
			}
		}
		if(speedRun == 5) {
			if(world.turn == 0) {
				world.playerFiveLines++;
			}
			world.levelFiveLines++;
			if(!world.isDuel()) {
				world.setLevelScore(world.getLevelScore() + 200);
			}
		}
		return flagTriggered;
	}
	
	/**
	 * Writes the pair and, when there is room, a -1 terminator after it, returning the new write
	 * position; a null target or fewer than two free bytes changes nothing. With length 4 and
	 * offset 2 the pair fills bytes 2 and 3 and no terminator fits.
	 */
	public int appendPair(byte[] target, int offset, int leftIndex, int rightIndex) {
		if(target == null) {
			return offset;
		}
		if(offset > target.length - 2) {
			return offset;
		}
		target[offset++] = (byte)leftIndex;
		target[offset++] = (byte)rightIndex;
		if(offset < target.length) {
			target[offset] = -1;
		}
		return offset;
	}
	
	/**
	 * Finds swaps of two adjacent cells that would make a line of three and writes each as a pair
	 * into output (null just checks). Rows are scanned bottom to top and each cell with a move
	 * marks its level. If a level has none, empty-cell swaps are tried; failing that, that level's
	 * bit-15 cells get a match flag and the result is false; otherwise the pairs are shuffled and
	 * the result is true.
	 */
	public boolean collectSwaps(byte[] output) {
		boolean[] redundant = new boolean[groupCount];
		int described = 0;
		for(int empty = 0; empty < redundant.length; empty++) {
			redundant[empty] = false;
		}
		if(output != null) {
			output[0] = -1;
		}
		int offset = 0;
		for(int inner = height - 1; inner > -1; inner--) {
			for(; offset < width; offset++) {
				int used = cellIndex(offset, inner);
				int cached = readBitsOf(used, 0, 7);
				int generated = readBitsOf(used, 3, 24);
				// Empty and state-3 cells are never the moving piece; a missing neighbour reads as
				// kind 7, so it never matches.
				if(cached != 7 && generated != 3) {
					int overflow = used * 8;
					int scratch = readBitsOf(used, 12, 28672);
					byte up = neighbors[overflow + 2];
					byte down = neighbors[overflow + 3];
					byte left = neighbors[overflow + 0];
					byte right = neighbors[overflow + 1];
					int upKind = 7;
					int downKind = 7;
					int leftKind = 7;
					int rightKind = 7;
					if(up != -1) {
						upKind = readBitsOf(up, 0, 7);
					}
					if(down != -1) {
						downKind = readBitsOf(down, 0, 7);
					}
					if(left != -1) {
						leftKind = readBitsOf(left, 0, 7);
					}
					if(right != -1) {
						rightKind = readBitsOf(right, 0, 7);
					}
					// Patterns where this cell is the gap between two equal neighbours: swapping
					// in a same-kind side cell with no hits completes a line through this
					// position.
					if(readBitsOf(used, 5, 96) == 0) {
						if(downKind == upKind && downKind != 7) {
							if(leftKind == upKind && readBitsOf(left, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, used, left);
							}
							if(rightKind == upKind && readBitsOf(right, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, used, right);
							}
						}
						if(leftKind == rightKind && leftKind != 7) {
							if(leftKind == upKind && readBitsOf(up, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, used, up);
							}
							if(rightKind == downKind && readBitsOf(down, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, used, down);
							}
						}
					}
					// This cell and the one above already match: a same-kind cell next to the cell
					// below (its down, left or right neighbour) can be swapped into it to make
					// three.
					if(cached == upKind && cached != 7) {
						if(down != -1 && downKind != 7 && readBitsOf(down, 5, 96) == 0) {
							byte close = neighbors[down * 8 + 3];
							if(close != -1 && cached == readBitsOf(close, 0, 7) && 
									readBitsOf(close, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, down, close);
							}
							byte solid = neighbors[down * 8 + 0];
							if(solid != -1 && cached == readBitsOf(solid, 0, 7) && 
									readBitsOf(solid, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, down, solid);
							}
							byte dead = neighbors[down * 8 + 1];
							if(dead != -1 && cached == readBitsOf(dead, 0, 7) && 
									readBitsOf(dead, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, down, dead);
							}
						}
						// Same idea upward: the cell two above, if present and without hits, can
						// take a matching kind from its own up, left or right neighbour.
						byte close = -1;
						if(up != -1 && upKind != 7) {
							close = neighbors[up * 8 + 2];
						}
						if(close != -1 && readBitsOf(close, 5, 96) == 0 && 
								readBitsOf(close, 3, 24) != 3) {
							byte solid = neighbors[close * 8 + 2];
							if(solid != -1 && cached == readBitsOf(solid, 0, 7) && 
									readBitsOf(solid, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, close, solid);
							}
							byte dead = neighbors[close * 8 + 0];
							if(dead != -1 && cached == readBitsOf(dead, 0, 7) && 
									readBitsOf(dead, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, close, dead);
							}
							byte across = neighbors[close * 8 + 1];
							if(across != -1 && cached == readBitsOf(across, 0, 7) && 
									readBitsOf(across, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, close, across);
							}
						}
					}
					// Horizontal mirror of the two checks above, extending a left-hand pair to the
					// right or past the cell two to the left.
					if(cached == leftKind && cached != 7) {
						if(right != -1 && rightKind != 7 && readBitsOf(right, 5, 96) == 0) {
							byte close = neighbors[right * 8 + 1];
							if(close != -1 && cached == readBitsOf(close, 0, 7) && 
									readBitsOf(close, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, right, close);
							}
							byte solid = neighbors[right * 8 + 2];
							if(solid != -1 && cached == readBitsOf(solid, 0, 7) && 
									readBitsOf(solid, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, right, solid);
							}
							byte dead = neighbors[right * 8 + 3];
							if(dead != -1 && cached == readBitsOf(dead, 0, 7) && 
									readBitsOf(dead, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, right, dead);
							}
						}
						byte close = -1;
						if(left != -1 && leftKind != 7) {
							close = neighbors[left * 8 + 0];
						}
						if(close != -1 && readBitsOf(close, 5, 96) == 0 && 
								readBitsOf(close, 3, 24) != 3) {
							byte solid = neighbors[close * 8 + 0];
							if(solid != -1 && cached == readBitsOf(solid, 0, 7) && 
									readBitsOf(solid, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, close, solid);
							}
							byte dead = neighbors[close * 8 + 2];
							if(dead != -1 && cached == readBitsOf(dead, 0, 7) && 
									readBitsOf(dead, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, close, dead);
							}
							byte across = neighbors[close * 8 + 3];
							if(across != -1 && cached == readBitsOf(across, 0, 7) && 
									readBitsOf(across, 5, 96) == 0) {
								redundant[scratch] = true;
								described = appendPair(output, described, close, across);
							}
						}
					}
				}
			}
			offset = 0;
		}
		boolean incremental = true;
		for(int generated = 0; generated < redundant.length; generated++) {
			if(!redundant[generated]) {
				// An empty cell with a filled neighbour that has no hits counts as a move: the
				// level loop stops here and those pairs overwrite output from index 0.
				if(collectEmptySwaps(output, 0)) {
					break;
				}
				// no move in this group: mark its flagged cells as matched
				int inner = 0;
				for(int row = height - 1; row > -1; row--) {
					for(; inner < width; inner++) {
						int used = cellIndex(inner, row);
						int scratch = -1;
						if(used != -1 && readBitsOf(used, 3, 24) != 3 && readBitsOf(used, 0, 7) != 7) {
							scratch = readBitsOf(used, 12, 28672);
						}
						if(scratch == generated && readBitsOf(used, 15, 32768) != 0) {
							writeBits(used, 1, 8, 256);
						}
					}
					inner = 0;
				}
				// Once any level has been flagged, the result is false and the shuffle below is
				// skipped.
				incremental = false;
			}
		}
		if(incremental) {
			// Swaps each pair with a randomly chosen pair; with 6 bytes there are 3 pairs and the
			// partner starts at 0, 2 or 4. The modulo by the pair count runs only inside the loop,
			// so zero pairs means no division.
			int inner = described >> 1;
			for(int position = 0; position < described; position += 2) {
				int used = Math.abs(((GameScreen)world).getRandom().nextInt() % inner) << 1;
				byte scratch = output[position];
				output[position] = output[used];
				output[used] = scratch;
				scratch = output[position + 1];
				output[position + 1] = output[used + 1];
				output[used + 1] = scratch;
			}
		}
		return incremental;
	}
	
	/**
	 * Calls tryCell on every third column, starting one column further right on each row going up.
	 * Any horizontal line of three covers a visited column, and since the start cycles through 0,
	 * 1 and 2, each column is visited every third row, so any vertical line of three is reached as
	 * well without testing every cell.
	 */
	public boolean markAllMatches(boolean passive, boolean immediate) {
		boolean changed = false;
		int counter = 0;
		int counter2 = height - 1;
		int offset = 0;
		while(counter2 > -1) {
			while(counter < width) {
				changed |= tryCell(cellIndex(counter, counter2), passive, immediate);
				counter += 3;
			}
			if(++offset >= 3) {
				offset = 0;
			}
			counter = offset;
			counter2--;
		}
		return changed;
	}
	
	/**
	 * Counts same-kind cells in a row from the cell along one neighbour slot, not counting the
	 * cell itself; an empty start or a differing first neighbour gives 0. An A followed by A A A B
	 * to its right returns 3.
	 */
	public int countChain(int index, int direction) {
		int counter = readBitsOf(index, 0, 7);
		int neighborIndex = index * 8;
		int chain = 0;
		if(counter != 7) {
			while(neighbors[neighborIndex + direction] != -1 && 
					readBitsOf(neighbors[neighborIndex + direction], 0, 7) == counter) {
				neighborIndex = neighbors[neighborIndex + direction] * 8;
				chain++;
			}
		}
		return chain;
	}
	
	/**
	 * Flags the cells countChain counted: bit 8 for slots 0 and 1, bit 9 for slots 2 and 3;
	 * tryCell flags the start cell itself. Other slots walk the chain without writing.
	 */
	public void markChain(int index, int direction) {
		int counter = readBitsOf(index, 0, 7);
		for(int neighborIndex = index * 8; neighbors[neighborIndex + direction] != -1 && 
				readBitsOf(neighbors[neighborIndex + direction], 0, 7) == counter; 
				neighborIndex = neighbors[neighborIndex + direction] * 8) {
			if(direction <= 1) {
				writeBits(neighbors[neighborIndex + direction], 1, 8, 256);
			}
			else {
				if(direction <= 3) {
					writeBits(neighbors[neighborIndex + direction], 1, 9, 512);
				}
			}
		}
	}
	
	/**
	 * One gravity step: rows from bottom to top, each from the middle column out to the left and
	 * then to the right; with width 11 that is columns 5 down to 0, then 6 to 10. Each empty cell
	 * takes at most one tile per call, so callers repeat until it returns false; while simulating
	 * the result is false.
	 */
	public boolean fillStep(boolean powerUp) {
		boolean changed = false;
		int offset = height - 1;
		while(offset > -1) {
			int counter = width >> 1;
			int counter2 = counter + 1;
			while(counter > -1) {
				changed |= tryFill(cellIndex(counter, offset), powerUp);
				counter--;
			}
			while(counter2 < width) {
				changed |= tryFill(cellIndex(counter2, offset), powerUp);
				counter2++;
			}
			offset--;
		}
		return !simulating && (!settled || changed);
	}
	
	/**
	 * An empty present cell pulls the tile from the present cell directly above when that tile has
	 * no hits and is not moving; a moving one counts as blocked so the caller keeps stepping. When
	 * the cell above is missing, state 3 or has hits, a root cell (bit 10) with powerUp draws a
	 * new kind from the weights. Returns true for any move or block.
	 */
	public boolean tryFill(int index, boolean powerUp) {
		int moved = 0;
		int blocked = 0;
		int neighborIndex = index * 8;
		byte upper = neighbors[neighborIndex + 2];
		byte lower = neighbors[neighborIndex + 3];
		int targetItemIndex = readBitsOf(index, 0, 7);
		if(targetItemIndex == 7 && readBitsOf(index, 3, 24) != 3) {
			if(upper != -1 && readBitsOf(upper, 3, 24) != 3 && 
					readBitsOf(upper, 5, 96) == 0) {
				int offset = readBitsOf(upper, 0, 7);
				if(offset != 7) {
					if(!hasOffset(upper)) {
						writeBits(upper, 7, 0, 7);
						writeBits(index, offset, 0, 7);
						queueMove(index, 2, 1, -1);
						moved = 1;
					}
					else {
						blocked = 1;
					}
				}
			}
			else {
				if(powerUp && moved == 0 && blocked == 0 && readBitsOf(index, 10, 1024) == 1) {
					int newKind = pickWeighted();
					// Kind 5 is redrawn while the cell has hits or five kind-5 cells already
					// exist.
					while((readBitsOf(index, 5, 96) != 0 && newKind == 5) || newKind == 5 && coinCount >= 5) {
						newKind = pickWeighted();
					}
					writeBits(index, newKind, 0, 7);
					queueMove(index, 2, 1, -1);
					moved = 1;
				}
			}
		}
		// A kind-5 cell whose lower neighbour is missing or state 3, with no present cell further
		// down, is emptied and handed to the world once it has stopped moving.
		if(targetItemIndex == 5 && (lower == -1 || readBitsOf(lower, 3, 24) == 3) && 
				!hasCellAtOrBelow(lower) && !hasOffset(index)) {
			moved = 1;
			writeBits(index, 7, 0, 7);
			if(!simulating) {
				((GameScreen)world).onCoinDropped(3, world.getCellX(index), world.getCellY(index), 
						world.getJewelSprite(), world.getCellData()[5]);
			}
		}
		if(moved != 0) {
			writeBits(index, 1, 11, 2048);
		}
		return moved != 0 || blocked != 0;
	}
	
	/**
	 * Uses the first maxLength entries (or all of them) and scales each to thousandths of their
	 * sum, truncating: source 1, 3 gives 250 and 750, and 1, 1, 1 gives 333 each, 999 in all. The
	 * sum must not be 0.
	 */
	public void buildWeights(byte[] source, int maxLength) {
		int counter = 0;
		int total = 0;
		int lengthBias = maxLength;
		if(lengthBias > source.length) {
			lengthBias = source.length;
		}
		counter = 0;
		while(counter < lengthBias) {
			total += source[counter];
			counter++;
		}
		weights = new short[lengthBias];
		counter = 0;
		while(counter < lengthBias) {
			weights[counter] = (short)(source[counter] * 1000 / total);
			counter++;
		}
	}
	
	/**
	 * Rolls 0 to 999 and subtracts weights in order until the roll drops below 0, returning the
	 * kind reached. With weights 250 and 750, roll 100 stops at 0 and roll 300 goes on to 1. The
	 * index never passes the last kind, so a roll left over by truncation lands there: weights 333
	 * each with roll 999 give 2.
	 */
	public int pickWeighted() {
		int index = -1;
		if(index == -1) {
			int roll = Math.abs(((GameScreen)world).getRandom().nextInt() % 1000);
			for(; roll >= 0 && index < weights.length - 1; index++, roll -= weights[index]) {
			}
			index %= weights.length;
		}
		return index;
	}
	
	/**
	 * True for any on-board cell whose state is not 3, whatever its kind.
	 */
	public boolean isPlayable(int columnIndex, int rowIndex) {
		int index = cellIndex(columnIndex, rowIndex);
		if(index != -1 && readBitsOf(index, 3, 24) != 3) {
			return true;
		}
		return false;
	}
	
	/**
	 * For each target a negative entry sums the state field, otherwise it counts cells equal to
	 * it. paired gets the same from the other array by flipping simulating around the read.
	 */
	public void countStates(int[] targetValues, int[] output, int[] paired) {
		int hasPaired = paired != null ? 1 : 0;
		int counter = 0;
		while(counter < height * width) {
			int mask = readBitsOf(counter, 3, 24);
			if(mask != 3) {
				int targetCounter = 0;
				while(targetCounter < targetValues.length) {
					if(targetValues[targetCounter] < 0) {
						output[targetCounter] += mask;
					}
					else {
						if(mask == targetValues[targetCounter]) {
							output[targetCounter]++;
						}
					}
					targetCounter++;
				}
			}
			// The second read flips simulating so the same readBitsOf hits the other array, then
			// flips it back before the next cell.
			if(hasPaired != 0) {
				simulating = !simulating;
				int pairedMask = readBitsOf(counter, 3, 24);
				if(pairedMask != 3) {
					int targetCounter = 0;
					while(targetCounter < targetValues.length) {
						if(targetValues[targetCounter] < 0) {
							paired[targetCounter] += pairedMask;
						}
						else {
							if(pairedMask == targetValues[targetCounter]) {
								paired[targetCounter]++;
							}
						}
						targetCounter++;
					}
				}
				simulating = !simulating;
			}
			counter++;
		}
	}
	
	/**
	 * Sums the hits field over every present cell of the active array.
	 */
	public int sumHits() {
		int counter = 0;
		int offset = 0;
		int total = 0;
		int index = 0;
		int bits = 0;
		while(offset < height) {
			while(counter < width) {
				if(readBitsOf(index, 3, 24) != 3) {
					bits = readBitsOf(index, 5, 96);
					if(bits != 0) {
						total += bits;
					}
				}
				index++;
				counter++;
			}
			counter = 0;
			offset++;
		}
		return total;
	}
	
	/**
	 * Each source short holds targetX in bits 0-3, kind 4-6, state 7-9, hits 10-11 and group
	 * 12-15. The group's low bit is the flag and the rest is its level. groupCount becomes the
	 * highest level plus one.
	 */
	public boolean loadLayout(short[] source, int levelOffset, byte[] weightsSource, 
			int weightsLength) {
		int column = 0;
		int row = 0;
		int offset = 0;
		// levelOffset picks a block of width*height shorts: with 11 by 11 and levelOffset 2,
		// reading starts at 242.
		int levelBase = height * width * levelOffset;
		int maxLevel = 0;
		buildWeights(weightsSource, weightsLength);
		while(row < height) {
			while(column < width) {
				short candidate = source[offset + levelBase];
				int targetX = candidate & 0xf;
				int cellKind = (candidate >> 4) & 0x7;
				int cellState = (candidate >> 7) & 0x7;
				int hits = (candidate >> 10) & 0x3;
				int group = (candidate >> 12) & 0xf;
				writeBits(offset, cellState, 3, 24);
				// A state-3 cell becomes an empty hole with no hits; its level and flag bits are
				// not written.
				if(cellState == 3) {
					writeBits(offset, 0, 5, 96);
					writeBits(offset, 7, 0, 7);
				}
				else {
					writeBits(offset, hits, 5, 96);
					writeBits(offset, cellKind, 0, 7);
					// Group 5 (binary 101) gives flag 1 and level 2.
					int groupFlag = group & 1;
					int level = group >> 1;
					if(level > maxLevel) {
						maxLevel = level;
					}
					writeBits(offset, level, 12, 28672);
					writeBits(offset, groupFlag, 15, 32768);
				}
				// targetX lands in bits 16-19 for every cell, hole or not.
				writeBits(offset, targetX, 16, 983040);
				writeBits(offset, 1, 11, 2048);
				offset++;
				column++;
			}
			column = 0;
			row++;
		}
		groupCount = maxLevel + 1;
		return true;
	}
	
	/**
	 * The row is copied, so writes to duelParams leave world.mapData unchanged.
	 */
	public final void selectDuelRow(int modeIndex) {
		duelRow = modeIndex;
		duelParams = new short[world.mapData[duelRow].length];
		System.arraycopy(world.mapData[duelRow], 0, duelParams, 0, world.mapData[duelRow].length);
	}
	
	/**
	 * Copies values into simulatedValues and redirects all reads and writes there so the simulation leaves
	 * the live board untouched. coinCount is saved because the pass changes it.
	 */
	public void beginPass() {
		savedCoinCount = coinCount;
		System.arraycopy(values, 0, simulatedValues, 0, values.length);
		simulating = true;
		tally = 0;
		score = 0;
	}
	
	/**
	 * Restores coinCount and clears simulating. In mode 1 the score is tally; otherwise
	 * countStates runs while still simulating, so the local values receives simulated counts and
	 * paired the live ones, and the score is the gain in state-2 cells plus the loss in state-0
	 * cells. Example: simulated 10 state-0 and 5 state-2, live 12 and 3: steps -2, reverse 2,
	 * score 4.
	 */
	public int endPass() {
		coinCount = savedCoinCount;
		if((world.getBoardFlags() & 0x4007) == 1) {
			simulating = false;
			score = tally;
		}
		else {
			int[] values = new int[2];
			int[] paired = new int[2];
			countStates(new int[] { 0, 2 }, values, paired);
			int steps = values[0];
			int reverse = values[1];
			steps -= paired[0];
			reverse -= paired[1];
			simulating = false;
			score = reverse - steps;
		}
		return score;
	}
	
	public int getAiSkill() {
		return duelParams[3];
	}

	/**
	 * With random only empty present cells get a weighted kind; without it every present cell is
	 * redrawn. Kind 5 is redrawn while the cell has hits in the live values array, five kind-5
	 * cells exist, or nothing present lies beneath it, so a new kind-5 cell is never placed where
	 * tryFill would drop it straight away.
	 */
	public final boolean assignEmpty(boolean random) {
		boolean changed = false;
		int counter = 0;
		while(counter < simulatedValues.length) {
			if(readBitsOf(counter, 3, 24) != 3) {
				int empty = readBitsOf(counter, 0, 7) == 7 ? 1 : 0;
				if(random && empty != 0 || !random) {
					int index = pickWeighted();
					byte indexBelow = neighbors[counter * 8 + 3];
					int cellBuffer = 0;
					if(index == 5 && (indexBelow == -1 || readBitsOf(indexBelow, 3, 24) == 3)) {
						cellBuffer = !hasCellAtOrBelow(indexBelow) ? 1 : 0;
					}
					int freezeStage = readBits(values[counter], 5, 96) != 0 ? 1 : 0;
					while((freezeStage != 0 && index == 5) || index == 5 && (coinCount >= 5 || cellBuffer != 0)) {
						index = pickWeighted();
					}
					writeBits(counter, index, 0, 7);
					changed = true;
				}
			}
			counter++;
		}
		return changed;
	}

	/**
	 * Fills and settles the board in simulatedValues until at least four possible swaps exist (eight pair
	 * bytes). Then it copies the kind, hits, level, flag and state fields of values over simulatedValues
	 * and makes that the live board. 1120 selects the 0x60 and 0x400 bits under copyFields' tests, so
	 * only hits is copied.
	 */
	public final void fillPlayable() {
		int state = 1;
		byte[] pairs = new byte[512];
		beginPass();
		int pairBytes;
		// refill until fewer than eight pair bytes is no longer the case
		for (; state != 0; state = pairBytes < 8 ? 1 : 0) {
			// Each round redraws every present cell, then clears and refills matches until none
			// remain, so the board starts without a ready-made line.
			assignEmpty(false);
			try {
				markAllMatches(false, false);
			} catch (Exception ex) {
			}
			for (boolean cleared = clearMatched(true, true, false, false); cleared; 
					cleared = clearMatched(true, true, false, false)) {
				assignEmpty(true);
				markAllMatches(false, false);
			}
			collectSwaps(pairs);
			// Counts pair bytes up to the -1 terminator left by collectSwaps and appendPair; 8
			// bytes are four pairs.
			for (pairBytes = 0; pairs[pairBytes] != -1; pairBytes++) {
			}
		}
		// endPass restores the pre-pass coinCount, so the count of the generated board is kept
		// aside and put back.
		int keptDepth = coinCount;
		endPass();
		coinCount = keptDepth;
		copyFields(values, simulatedValues, 1120);
		// The generated cells become the live board; simulating is already off after endPass.
		System.arraycopy(simulatedValues, 0, values, 0, simulatedValues.length);
	}
	
	public boolean isEmptySwap() {
		return emptySwap;
	}
	
	public void setEmptySwap(boolean state) {
		emptySwap = state;
	}

	/**
	 * A field is copied only when positions contains all of its mask bits; each copied field is
	 * cleared in secondArray and rebuilt with packBits, which clears it once more before ORing in
	 * the value from firstArray.
	 */
	private final void copyFields(int[] firstArray, int[] secondArray, int positions) {
		int bits = 0;
		for (int index = 0; index < firstArray.length; index++) {
			if ((0x60 & positions) == 96) {
				bits = readBits(firstArray[index], 5, 96);
				secondArray[index] &= ~0x60;
				secondArray[index] |= packBits(secondArray[index], 5, 96, bits);
			}
			if ((7 & positions) == 7) {
				bits = readBits(firstArray[index], 0, 7);
				secondArray[index] &= ~7;
				secondArray[index] |= packBits(secondArray[index], 0, 7, bits);
			}
			if ((0x7000 & positions) == 28672) {
				bits = readBits(firstArray[index], 12, 28672);
				secondArray[index] &= ~0x7000;
				secondArray[index] |= packBits(secondArray[index], 12, 28672, bits);
			}
			if ((0x8000 & positions) == 32768) {
				bits = readBits(firstArray[index], 15, 32768);
				secondArray[index] &= ~0x8000;
				secondArray[index] |= packBits(secondArray[index], 15, 32768, bits);
			}
			if ((0x18 & positions) == 24) {
				bits = readBits(firstArray[index], 3, 24);
				secondArray[index] &= ~0x18;
				secondArray[index] |= packBits(secondArray[index], 3, 24, bits);
			}
		}
	}

	/**
	 * Sets bit 10 on each present cell with no present cell above it, and flagIndex keeps one bit
	 * per column (1 << column) so each column gets at most one. Bit 10 is what lets tryFill spawn
	 * new kinds.
	 */
	public final void markRoots() {
		int flagIndex = 0;
		for (int index = 0; index < values.length; index++) {
			if (readBitsOf(index, 3, 24) != 3 && (flagIndex & 1 << index % width) == 0
					&& !hasCellAbove(index)) {
				writeBits(index, 1, 10, 1024);
				flagIndex |= 1 << index % width;
			}
		}
	}

	/**
	 * Walks along one neighbour slot past state-3 cells and returns the first other cell, or -1 at
	 * the edge. skipOwner starts the walk at index itself, so a present index returns itself.
	 */
	public final int findPresentCell(int index, int direction, boolean skipOwner) {
		int neighbor = neighbors[index * 8 + direction];
		if (skipOwner) {
			neighbor = index;
		}
		while (neighbor != -1 && readBitsOf(neighbor, 3, 24) == 3) {
			neighbor = neighbors[neighbor * 8 + direction];
		}
		return neighbor;
	}

	/**
	 * Writes matchBits into the field at shift clearBits, mask flagIndex, on every present cell
	 * whose kind equals compare, with a redraw when layer is set and a sprite when fontIndex is 0
	 * or more.
	 */
	public final void applyToCells(int compare, int clearBits, int flagIndex, int matchBits,
			boolean layer, int fontIndex, boolean useSubFont) {
		applyBlock(clearBits, flagIndex, matchBits, 0, 7, compare, true, layer,
				fontIndex, useSubFont);
	}

	/**
	 * Sets bit 20 on every present cell of that kind, with redraws only on the live board; kind 7
	 * is ignored so empty cells are never targeted.
	 */
	public final void targetCellsOfKind(int targetIndex, boolean onTop) {
		if (targetIndex == 7) {
			return;
		}
		applyToCells(targetIndex, 20, 1048576, 1, !simulating, -1, false);
	}

	/**
	 * Writes value into one field on each present cell from fromColumn to toColumn in one row; an
	 * off-board toColumn makes end -1, so nothing is written.
	 */
	public final void applyRange(int row, int fromColumn, int toColumn, int shift, int mask,
			int value, boolean markDirty, int spriteIndex, boolean spriteFlag) {
		if (fromColumn <= toColumn && row >= 0 && row < height) {
			int index = cellIndex(fromColumn, row);
			int end = cellIndex(toColumn, row);
			for (; index <= end; index++) {
				if (readBitsOf(index, 3, 24) != 3) {
					writeBits(index, value, shift, mask);
					if (markDirty) {
						writeBits(index, 1, 11, 2048);
					}
					if (spriteIndex >= 0) {
						world.addSprite(index, spriteIndex, spriteFlag);
					}
				}
			}
		}
	}

	/**
	 * Clears bit 20 on every present cell that has it, with redraws on the live board and a sprite
	 * when flag is 0 or more.
	 */
	public final void unmarkTargets(int flag, boolean release) {
		applyBlock(20, 1048576, 0, 20, 1048576, 1, true, !simulating, flag, release);
	}

	/**
	 * Copies bit 20 into bit 21 on present cells; on the live board writeBits sets clearMarked as
	 * soon as one such cell is written.
	 */
	public final void markTargetsForClear() {
		applyBlock(21, 2097152, 1, 20, 1048576, 1, true, false, -1, false);
	}

	/**
	 * Takes every cell with bit 21: clears bits 20 and 21, then removes one hit or, with none
	 * left, empties the cell. star counts the old kind towards the goal counters of whichever side
	 * isOpponentTurn reports; queue sets state 2 on the computer's turn and 0 otherwise. Returns
	 * true when any cell was emptied, and always clears clearMarked.
	 */
	public final boolean harvest(boolean queue, boolean star, boolean skip) {
		boolean failCount = false;
		int cellIndex = 0;
		int cellValue = 0;
		int cellState = 0;
		for (cellIndex = 0; cellIndex < values.length; cellIndex++) {
			if (readBitsOf(cellIndex, 21, 2097152) != 1) {
				continue;
			}
			cellValue = readBitsOf(cellIndex, 5, 96);
			cellState = readBitsOf(cellIndex, 0, 7);
			writeBits(cellIndex, 0, 20, 1048576);
			writeBits(cellIndex, 0, 21, 2097152);
			if (!simulating) {
				writeBits(cellIndex, 1, 11, 2048);
			}
			if (cellValue != 0) {
				writeBits(cellIndex, cellValue - 1, 5, 96);
			}
			else {
				failCount = true;
				writeBits(cellIndex, 7, 0, 7);
				if (star) {
					boolean stateActive = world.isOpponentTurn();
					if (cellState == firstGoalKind) {
						if (stateActive) {
							world.setRivalGoalCount(0, world.getRivalGoalCount(0) + 1);
						}
						else {
							world.setGoalCount(0, world.getGoalCount(0) + 1);
						}
					}
					else if (cellState == secondGoalKind) {
						if (stateActive) {
							world.setRivalGoalCount(1, world.getRivalGoalCount(1) + 1);
						}
						else {
							world.setGoalCount(1, world.getGoalCount(1) + 1);
						}
					}
				}
				if (queue) {
					readBitsOf(cellIndex, 3, 24);
					if (world.isComputerTurn()) {
						writeBits(cellIndex, 2, 3, 24);
					}
					else {
						writeBits(cellIndex, 0, 3, 24);
					}
				}
			}
		}
		setClearMarked(false);
		return failCount;
	}

	public final boolean hasTargets() {
		for (int index = 0; index < values.length; index++) {
			if (readBitsOf(index, 3, 24) != 3 && readBitsOf(index, 20, 1048576) == 1) {
				return true;
			}
		}
		return false;
	}
		
	/**
	 * Returns indices of cells whose field equals matchBits when exclude is true, or differs from
	 * it when exclude is false, skipping state-3 cells when freezeState is set; null when there
	 * are none. presentCells thus gets state not 3, linkedCells state 0 or 1, and cellsOfKind the
	 * present cells of one kind.
	 */
	private final byte[] collectCells(int clearBits, int flagIndex, int matchBits, boolean freezeState, 
		boolean exclude) {
		byte[] result = null;
		int count = 0;
		int counterIndex = 0;
		int mask = 0;
		result = new byte[values.length];
		while (counterIndex < values.length) {
			mask = readBitsOf(counterIndex, clearBits, flagIndex);
			if (mask == matchBits && exclude || mask != matchBits && !exclude) {
				if (freezeState) {
					if (readBitsOf(counterIndex, 3, 24) != 3) {
						result[count++] = (byte)counterIndex;
					}
				}
				else {
					result[count++] = (byte)counterIndex;
				}
			}
			counterIndex++;
		}
		if (count > 0) {
			byte[] trimmed = new byte[count];
			System.arraycopy(result, 0, trimmed, 0, count);
			return trimmed;
		}
		return null;
	}

	public final byte[] presentCells() {
		return collectCells(3, 24, 3, false, false);
	}

	public final byte[] linkedCells() {
		return collectCells(3, 24, 2, true, false);
	}

	private final byte[] cellsOfKind(int owner) {
		return collectCells(0, 7, owner, true, true);
	}

	public final boolean clearMarkedStep(int index, boolean copy) {
		return clearFlaggedStep(index, 21, 2097152, copy, true);
	}

	/**
	 * Clears flagged cells in shares over several calls, each more than 150 of FrameTimer 6's
	 * units after the last. index is the number of shares; -1 uses one per flagged cell and
	 * restarts the count. Each share is max(left/remaining, left%remaining): 10 flagged with index
	 * 4 give 2, 2, 3, then 3 on the fourth call. After the last share it returns false while the
	 * push timer runs.
	 */
	public final boolean clearFlaggedStep(int index, int filterOne, int filterTwo, boolean updateState,
			boolean countKeys) {
		if (FrameTimer.elapsed(6) <= 150L) {
			return false;
		}
		FrameTimer.reset(6);
		byte[] pairs = collectCells(filterOne, filterTwo, 1, true, true);
		if (pairs == null) {
			if (21 == filterOne) {
				setClearMarked(false);
			}
			return true;
		}
		if (index == -1) {
			index = pairs.length;
			passes = 0;
		}
		int remaining = index - passes;
		int counter = Math.max(pairs.length / remaining, pairs.length % remaining);
		int counterIndex = 0;
		while(counterIndex < counter) {
			int pick = Math.abs(((GameScreen)world).getRandom().nextInt()) % pairs.length;
			// The 0x80 mark on the local copy keeps a cell from being picked twice in one call.
			while ((pairs[pick] & 0x80) != 0) {
				pick = Math.abs(((GameScreen)world).getRandom().nextInt()) % pairs.length;
			}
			int before = readBitsOf(pairs[pick], 0, 7);
			writeBits(pairs[pick], 0, 20, 1048576);
			writeBits(pairs[pick], 0, filterOne, filterTwo);
			writeBits(pairs[pick], 1, 11, 2048);
			int current = readBitsOf(pairs[pick], 5, 96);
			if (current != 0) {
				writeBits(pairs[pick], current - 1, 5, 96);
			}
			else {
				writeBits(pairs[pick], 7, 0, 7);
				// A tile that really disappears pushes its eight surrounding cells outward with
				// strength 3 through a one-ring spreadRect, which also starts the timer.
				if (before != 7) {
					spreadRect(pairs[pick] % width, pairs[pick] / width, pairs[pick] % width,
							pairs[pick] / width, 1, 3, 2);
				}
				if (countKeys) {
					boolean stateActive = world.isOpponentTurn();
					if (before == firstGoalKind) {
						if (stateActive) {
							world.setRivalGoalCount(0, world.getRivalGoalCount(0) + 1);
						}
						else {
							world.setGoalCount(0, world.getGoalCount(0) + 1);
						}
					}
					else if (before == secondGoalKind) {
						if (stateActive) {
							world.setRivalGoalCount(1, world.getRivalGoalCount(1) + 1);
						}
						else {
							world.setGoalCount(1, world.getGoalCount(1) + 1);
						}
					}
				}
				if (updateState) {
					if (world.isComputerTurn()) {
						writeBits(pairs[pick], 2, 3, 24);
					}
					else {
						writeBits(pairs[pick], 0, 3, 24);
					}
				}
			}
			pairs[pick] |= 0x80;
			counterIndex++;
		}
		if (passes != index - 1 && counter != pairs.length) {
			passes++;
			return false;
		}
		passes = 0;
		if (hasTimer()) {
			return false;
		}
		if (21 == filterOne) {
			setClearMarked(false);
		}
		return true;
	}

	/**
	 * For each present cell, reads the field at testShift and testMask; when it equals exclude and
	 * freezeState is set, or differs and freezeState is not, writes matchBits into the field at
	 * shift clearBits, mask flagIndex. match adds a redraw, and a finalOffset of 0 or more adds a
	 * world sprite with exclude2.
	 */
	private final void applyBlock(int clearBits, int flagIndex, int matchBits, int testShift, int testMask,
			int exclude, boolean freezeState, boolean match, int finalOffset, boolean exclude2) {
		for (int counterIndex = 0; counterIndex < values.length; counterIndex++) {
			if (readBitsOf(counterIndex, 3, 24) != 3) {
				int value = readBitsOf(counterIndex, testShift, testMask);
				if (value == exclude && freezeState || value != exclude && !freezeState) {
					writeBits(counterIndex, matchBits, clearBits, flagIndex);
					if (match) {
						writeBits(counterIndex, 1, 11, 2048);
					}
					if (finalOffset >= 0) {
						world.addSprite(counterIndex, finalOffset, exclude2);
					}
				}
			}
		}
	}

	/**
	 * Direction comes first; there is no bounds check, and a missing neighbour gives -1.
	 */
	public final int neighborAt(int direction, int index) {
		return neighbors[index * 8 + direction];
	}

	/**
	 * Empties each listed present, non-empty cell and clears its bits 20 and 21, whatever its
	 * hits.
	 */
	public final void clearCells(int[] indices) {
		for (int index = 0; index < indices.length; index++) {
			if (readBitsOf(indices[index], 3, 24) != 3
					&& readBitsOf(indices[index], 0, 7) != 7) {
				writeBits(indices[index], 0, 20, 1048576);
				writeBits(indices[index], 0, 21, 2097152);
				writeBits(indices[index], 7, 0, 7);
				writeBits(indices[index], 1, 11, 2048);
			}
		}
	}

	/**
	 * Moves the bit-24 mark set by markPositions into bit 27 with a redraw, on every cell of the
	 * active array.
	 */
	public void applyBits24() {
		for (int index = 0; index < values.length; index++) {
			if (readBitsOf(index, 24, 16777216) == 1) {
				writeBits(index, 0, 24, 16777216);
				writeBits(index, 1, 27, 134217728);
				writeBits(index, 1, 11, 2048);
			}
		}
	}

	/**
	 * Each entry is a column, row pair; positions off the board are skipped.
	 */
	public void markPositions(int[][] positions) {
		for (int index = 0; index < positions.length; index++) {
			int cell = cellIndex(positions[index][0], positions[index][1]);
			if (cell != -1) {
				writeBits(cell, 1, 24, 16777216);
				writeBits(cell, 1, 11, 2048);
			}
		}
	}

	public final void spreadFromArea(int steps, int power, int clump) {
		spreadRect(spreadArea[0], spreadArea[1], spreadArea[2], spreadArea[3], steps, power, clump);
	}

	/**
	 * sides 15 sets all four side bits, so the push goes every way.
	 */
	public final void spreadRect(int left, int top, int right, int bottom, int rings, int strength,
			int falloff) {
		spreadRectTimed(left, top, right, bottom, rings, strength, falloff, 15);
	}

	/**
	 * timer takes the initial strength, so hasTimer stays true for that many stepOffsets calls.
	 * Each ring lies one cell further out and is falloff pixels weaker: strength 6, falloff 2 and
	 * three rings push at 6, 4 and 2.
	 */
	public final void spreadRectTimed(int left, int top, int right, int bottom, int rings, int strength,
			int falloff, int sides) {
		timer = strength;
		int remainingStrength = strength;
		for (int ring = 0; ring < rings; ring++) {
			spreadDirections(left, top, right, bottom, remainingStrength, sides);
			left--;
			top--;
			right++;
			bottom++;
			remainingStrength -= falloff;
		}
	}

	/**
	 * Pushes the ring just outside the rectangle away from it by strength pixels: bit 2 moves the
	 * row above up, 4 the column on the right rightward, 8 the row below down, 1 the column on the
	 * left leftward. Corner cells lie on two sides and get one push per axis. Only present,
	 * non-empty cells without hits move, each with slide speed 3 on its axis.
	 */
	public final void spreadDirections(int left, int top, int right, int bottom, int strength,
			int sides) {
		int from = 0;
		int to = 0;
		int index = 0;
		int position = 0;
		left--;
		top--;
		right++;
		bottom++;
		// A side whose row or column lies off the board is skipped entirely; the others are
		// clipped to the board.
		if ((sides & 2) != 0 && top >= 0) {
			from = Math.max(left, 0);
			to = Math.min(right, width - 1);
			index = cellIndex(from, top);
			for (position = from; position <= to; position++) {
				if (readBitsOf(index, 3, 24) != 3
						&& readBitsOf(index, 0, 7) != 7
						&& readBitsOf(index, 5, 96) == 0) {
					applyMove(index, 2, strength, false, false, -1);
					setSlideSpeed(index, 3, 1);
					writeBits(index, 1, 11, 2048);
				}
				index++;
			}
		}
		if ((sides & 4) != 0 && right < width) {
			from = Math.max(top, 0);
			to = Math.min(bottom, height - 1);
			index = cellIndex(right, from);
			for (position = from; position <= to; position++) {
				if (readBitsOf(index, 3, 24) != 3
						&& readBitsOf(index, 0, 7) != 7
						&& readBitsOf(index, 5, 96) == 0) {
					applyMove(index, 1, strength, false, false, -1);
					setSlideSpeed(index, 3, 0);
					writeBits(index, 1, 11, 2048);
				}
				index += width;
			}
		}
		if ((sides & 8) != 0 && bottom < height) {
			to = Math.min(right, width - 1);
			from = Math.max(left, 0);
			index = cellIndex(to, bottom);
			for (position = to; position >= from; position--) {
				if (readBitsOf(index, 3, 24) != 3
						&& readBitsOf(index, 0, 7) != 7
						&& readBitsOf(index, 5, 96) == 0) {
					applyMove(index, 3, strength, false, false, -1);
					setSlideSpeed(index, 3, 1);
					writeBits(index, 1, 11, 2048);
				}
				index--;
			}
		}
		if ((sides & 1) != 0 && left >= 0) {
			to = Math.min(bottom, height - 1);
			from = Math.max(top, 0);
			index = cellIndex(left, to);
			for (position = to; position >= from; position--) {
				if (readBitsOf(index, 3, 24) != 3
						&& readBitsOf(index, 0, 7) != 7
						&& readBitsOf(index, 5, 96) == 0) {
					applyMove(index, 0, strength, false, false, -1);
					setSlideSpeed(index, 3, 0);
					writeBits(index, 1, 11, 2048);
				}
				index -= width;
			}
		}
	}

	public void setRect(int left, int top, int right, int bottom) {
		spreadArea[0] = left;
		spreadArea[1] = top;
		spreadArea[2] = right;
		spreadArea[3] = bottom;
	}

	public final boolean hasTimer() {
		return timer > 0;
	}

	public boolean isClearMarked() {
		return clearMarked;
	}

	public void setClearMarked(boolean state) {
		clearMarked = state;
	}

	public int getSpreadKinds() {
		return spreadKinds;
	}

	/**
	 * -1 resets spreadKinds; otherwise the bit for the kind is set, starting from 0 the first time.
	 */
	public void addSpreadKind(int index) {
		if (index == -1) {
			spreadKinds = index;
		}
		else {
			spreadKinds = spreadKinds == -1 ? 0 : spreadKinds;
			spreadKinds |= 1 << index;
		}
	}

	/**
	 * Drops every per-cell speed, so stepOffsets uses the passed deltas for all cells.
	 */
	public final void resetSlideSpeeds() {
		slideSpeeds = new byte[cellCount * 3];
	}

	/**
	 * Channel 0 is horizontal and 1 vertical as stepOffsets reads them; a value of 0 lets the
	 * default delta apply.
	 */
	public final void setSlideSpeed(int targetIndex, int value, int channel) {
		slideSpeeds[targetIndex * 3 + channel] = (byte)value;
	}

	public final boolean isSimulating() {
		return simulating;
	}

	/**
	 * For each empty present cell, every neighbour in all eight slots that holds a kind and has no
	 * hits forms a pair appended from reachableIndex on. Returns true when at least one such pair
	 * exists, even with a null array.
	 */
	public final boolean collectEmptySwaps(byte[] reachableArray, int reachableIndex) {
		int index = 0;
		int directionIndex = 0;
		int neighbor = 0;
		boolean blocked = false;
		for (index = 0; index < values.length; index++) {
			if (readBitsOf(index, 3, 24) != 3 && readBitsOf(index, 0, 7) == 7) {
				for (directionIndex = 0; directionIndex < 8; directionIndex++) {
					neighbor = neighborAt(directionIndex, index);
					if (neighbor != -1 && readBitsOf(neighbor, 0, 7) != 7
							&& readBitsOf(neighbor, 5, 96) == 0) {
						if (reachableArray != null && reachableIndex < reachableArray.length) {
							reachableIndex = appendPair(reachableArray, reachableIndex, index, neighbor);
						}
						blocked = true;
					}
				}
			}
		}
		return blocked;
	}

	/**
	 * The downward walk starts at targetIndex itself, so a present targetIndex counts.
	 */
	private final boolean hasCellAtOrBelow(int targetIndex) {
		if (targetIndex == -1) {
			return false;
		}
		return findPresentCell(targetIndex, 3, true) != -1;
	}

	/**
	 * The walk starts at the cell above, so the cell itself is not counted.
	 */
	private final boolean hasCellAbove(int currentIndex) {
		if (currentIndex == -1) {
			return false;
		}
		return findPresentCell(currentIndex, 2, false) != -1;
	}

	/**
	 * Clears bits 10, 20, 21, 25, 26 and 27 on every cell of the active array; tryFill cannot
	 * spawn again until markRoots runs.
	 */
	public final void resetAll() {
		int index = 0;
		for (index = 0; index < values.length; index++) {
			writeBits(index, 0, 20, 1048576);
			writeBits(index, 0, 21, 2097152);
			writeBits(index, 0, 25, 33554432);
			writeBits(index, 0, 26, 67108864);
			writeBits(index, 0, 27, 134217728);
			writeBits(index, 0, 10, 1024);
		}
	}

	/**
	 * Returns the array itself, so the caller sees later picks and its writes change the
	 * selection.
	 */
	public final byte[] getPicked() {
		return picked;
	}

	public byte getLast() {
		return last;
	}
}
