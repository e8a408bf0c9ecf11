/*
 * Plays frame sequences from an ImageBank's short table, keeping an origin, the current frame and
 * the draw rectangle derived from them. setSequence either switches at once, reading the first
 * frame from the sequence table, or queues a switch that advance applies at the next sequence
 * boundary. advance adds elapsed ticks and walks frames in playMode's direction. setFrame does not
 * refresh the rectangle, so updateBounds must follow it. paint draws at the coordinates the caller
 * gives, not at drawX/drawY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimationTrack 
{
	public ImageBank spriteBank;				
	public int originX;	
	public int originY;
	public int frame;	
	public int drawX;	
	public int drawY;
	public int frameWidth;
	public int frameHeight;
	public boolean animated;
	public boolean visible = true;
	public int playMode;
	public int queuedMode;
	public int seqIndex;
	public int queuedSeqIndex;
	public int frameCursor;
	public int queuedFrame;
	public int direction;
	private boolean finished;
	private int elapsed;
		
	/**
	 * When looping, value is a sequence index started in mode 1 at cursor 0, which needs a
	 * non-null bank; otherwise value is a fixed frame and seqIndex is -1.
	 */
	public AnimationTrack(ImageBank seq, int value, boolean looping) 
	{
		this.spriteBank = seq;
		this.animated = looping;
		
		if (looping)
			setSequence(value, 1, 0, true);
		else
		{
			seqIndex = -1;
			setFrame(value);
		}
		if (seq != null)
			setPosition(0, 0);
		
		finished = false;
	}

	public final ImageBank getSpriteBank() 
	{
		return this.spriteBank;
	}
	
	public final int getFrame() 
	{
		return this.frame;
	}
	
	public final void setFrame(int value) {
		this.frame = value;
	}
	
	public final int getSeqIndex() {
		return this.seqIndex;
	}
	
	public final void setPosition(int x, int y) 
	{
		this.originX = x;
		this.originY = y;
		updateBounds();
	}
		
	public final void updateBounds() 
	{
		if (getSpriteBank() != null) 
		{
			int i;
			short[] data = getSpriteBank().getData();

			// Frame records start after a 3-entry header, 7 entries each
			i = 3 + getFrame() * 7;
			
			// Entries 0 and 1 offset the origin and entries 2 and 3 give the size; for frame 2 the
			// record starts at 3 + 14 = 17, so drawX = originX + data[17].
			this.drawX = (this.originX + data[i + 0]);
			this.drawY = (this.originY + data[i + 1]);
			this.frameWidth = data[i + 2];
			this.frameHeight = data[i + 3];
		} 
		else 
		{
			// Without a bank, frameWidth and frameHeight keep their previous values.
			this.drawX = this.originX;
			this.drawY = this.originY;
		}
	}
	
	public final void setPlayMode(int mode) 
	{
		playMode = mode;
		
		switch (mode) 
		{
			// Modes 0-2 run forward, 3-4 run backward
			case 0:
			case 1:
			case 2:
				direction = 1;
				break;
				
			case 3:
			case 4:
				direction = -1;
				break;
				
			default:
				// With direction 0 the cursor never moves, and advance treats every step as a
				// boundary.
				direction = 0;
				break;
		}
	}

	public final void setSequence(int seq, int mode, int frame, boolean immediate) 
	{
		setFinished(false);
		if (immediate) 
		{
			// Switching now drops any pending queued switch.
			queuedSeqIndex = -1;
			seqIndex = seq;
			frameCursor = frame;
			elapsed = 0;
			setPlayMode(mode);
			
			short[] data = this.spriteBank.getData();
			setFrame(data[data[ImageBank.seqTableStart(data) + seqIndex * 2 + 0] + frame * 2 + 0]);
			
		} 
		else 
		{
			// Applied by advance only when a boundary sets shouldAdvance.
			queuedSeqIndex = seq;
			queuedMode = mode;
			queuedFrame = frame;
		}
	}	
	
	public final void paint(Graphics g, int x, int y) 
	{
		spriteBank.drawFrame(g, this.frame, -1, x, y);
	}

	/**
	 * Consumes frame durations from elapsed until one exceeds it. With durations 3,3 in mode 1 and
	 * elapsed 0, advance(4) passes frame 0 (4 >= 3), leaves elapsed at 1 and shows frame 1.
	 */
	public final void advance(int value)
	{
		if (animated)
		{
			elapsed += value;
			
			short[] data = getSpriteBank().getData();
			int dataOffset = ImageBank.seqTableStart(data);
			int recordPtr = dataOffset + (seqIndex) * 2;
			int seqLen = data[recordPtr + 1];
			int startIndex = data[recordPtr + 0];
			int idx = frameCursor;
			
			while (true)
			{
				int elapsedTicks = data[startIndex + idx * 2 + 1];

				if (elapsed < elapsedTicks)
				{
					frameCursor = idx;
					
					setFrame(data[startIndex + idx * 2]);	
					updateBounds();
					
					break;
				}
				
				idx += direction;
				boolean shouldAdvance = false;
		
				switch (playMode)
				{
					// forward, stop at the last frame
					case 0:					
						if (idx >= seqLen)
						{
							shouldAdvance = true;
							idx = seqLen - 1;
							setFinished(true);
						}
						break;

					// forward, loop
					case 1:
						if (idx >= seqLen)
						{
							idx = 0;
							shouldAdvance = true;
						}
						break;

					// back and forth
					case 2:	
						
						if (idx <= 0)
						{
							idx = 0;
							shouldAdvance = true;
							direction = 1;			
						}
						else if (idx >= seqLen - 1)
						{
							idx = seqLen - 1;
							shouldAdvance = true;
							direction = -1;							
						}

						break;
						
					// backward, stop at the first frame
					case 3:					
						if (idx < 0)
						{
							shouldAdvance = true;
							idx = 0;
							setFinished(true);
						}
						break;

					// backward, loop
					case 4:
						if (idx < 0)
						{
							shouldAdvance = true;
							idx = seqLen - 1;
						}
						break;

					default:
						shouldAdvance = true;
				}

				// A queued switch resets elapsed to 0 through setSequence, so the loop breaks
				// before subtracting.
				if (shouldAdvance && queuedSeqIndex != -1)
				{					
					setSequence(queuedSeqIndex, queuedMode, queuedFrame, true);
					break;
				}
				
				elapsed -= elapsedTicks;
			}			
		}
	}
	
	private void setFinished(boolean finished)
	{
		this.finished = finished;
	}

	public boolean isFinished()
	{
		return finished;
	}
}
