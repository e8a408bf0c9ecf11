/*
 * Runs a game canvas as a stack of numbered screen states whose top entry decides what update,
 * drawScreenState and the menu callbacks do. Entering a state through setScreenState,
 * pushScreenState or popScreenState calls onScreenStateChanged, which often queues numbered
 * loading events. update then works through that queue in slices of about 100 ms, and getProgress
 * turns the share of events done into a fixed-point bar value. Loading states wait until
 * getProgress returns -4096 before moving on. Saving and loading of settings and progress use
 * DataOutput/DataInput streams in a fixed field order that both sides must share.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas: runs the state machine, the queue of loading events,
 * save data and the hooks for menus and pointer input.
 */
public class GameScreen extends DialogPanel implements GameConstants
{
	/**
	 * Time of the last forced System.gc(); update compares it against a 3000 ms interval.
	 */
	private long lastGcMillis = 0L;
	/**
	 * When true, update skips event processing and clears queuedTotal instead; nothing shown here
	 * sets it to true.
	 */
	private boolean processingEvents = false;
	
	/**
	 * Circular buffer of pending event ids, starting at queueHead and holding queueCount entries.
	 * It is set to null once update drains it, and queueEvent allocates a new one when the count
	 * is zero.
	 */
	private int[] eventQueue;
	private int queueHead;
	private int queueCount;
	/**
	 * Events queued since the queue was last empty. It stays non-zero for one update after
	 * draining, so getProgress can report a full bar before falling to -4096.
	 */
	private int queuedTotal;
	/**
	 * Progress kept in 4096ths by flushEvents, so a re-queued load continues the bar from this
	 * point instead of restarting at zero.
	 */
	private int progressBase;
	/**
	 * Set by flushEvents so that getProgress holds at progressBase; the next queueEvent clears it.
	 */
	private boolean progressDone;
	/**
	 * Filled with the exception message when a game-loading step (events 6 to 10) throws inside
	 * processEvent.
	 */
	public String errorMessage = null;
	
	private int[] stateStack = new int[10]; // index stackTop holds the current state
	private int stackTop = 0;

	private GraphicalFont mainFont;
	private GraphicalFont labelFont;
	private GraphicalFont digitFont;
	private GraphicalFont bottomFont;
	
	private Image loadingImage;
	
	public char[] okText;
	public char[] hintText;
	public char[] yesText;
	public char[] doneText;
	public char[] noText;
	public char[] returnText;
	public char[] pauseText;
	public char[] deleteText;
	public char[] bufferA;
	public char[] bufferB;
	public char[] extraText;
	public char[] skipText;
	public char[] powerUpText;
	public char[] moreText;
	public char[] cachedText;
	
	private char[] playerName;
	private int resumeMenuId; // menu shown again when returning from state 11
	private Random random;
	
	public static int totalSessions = 0;
	
	public int levelIndex = 0;
	
	public static int frameCounter2 = 0;
	public static int lastTickMillis = 0;

	// METHODS 	

	private final void readFlags(DataInputStream i) throws IOException
	{
		// The array is sized from the current tutorial flags, so the count read must equal the
		// count writeFlags wrote for the stream to stay aligned.
		boolean u[] = new boolean[getTutorialPending().length];
		for (int j=0; j<u.length; j++) u[j]=i.readBoolean();
		setTutorialPending(u);
		setTipShown(i.readBoolean());
		setLoading(i.readBoolean());
	}

	public final void loadState(DataInputStream i) throws IOException
	{
		// Fields are read in exactly the order saveState writes them; reordering either side
		// shifts every later value.
		setPlayerName(i.readUTF().toCharArray());
		// A count of zero (written when no score table existed) gives empty name and score arrays.
		int nlen = i.readInt();
		setNames(new char[nlen][]);
		setHighScores(new int[nlen]);
		for (int j=0; j<nlen; j++)
		{
			getNames()[j] = i.readUTF().toCharArray();
			getHighScores()[j] = i.readInt();
		}
		setEntryText(i.readUTF().toCharArray());
		setLimit(i.readInt());
		setLevelNumber(i.readInt());
		setHighestLevel(i.readInt());
		readPowerUpSlots(i);
		setSavedCoins(i.readInt());
		setTotalScore(i.readInt());
		readFlagSet(i);
		readCounters(i);
		readFlags(i);
	}

	/**
	 * Reads exactly 18 visited flags. writeFlagSet writes getAchieved().length flags, so the two
	 * sides stay in step only while that array holds 18 entries.
	 */
	private final void readFlagSet(DataInputStream i) throws IOException
	{
		for (int j=0; j<18; j++) getAchieved()[j] = i.readBoolean();
	}

	private final void readCounters(DataInputStream i) throws IOException
	{
		// Same order as writeCounters: five ints followed by one boolean.
		piecesCleared = i.readInt();
		coinsSpent = i.readInt();
		bestValue = i.readInt();
		fourLines = i.readInt();
		fiveLines = i.readInt();
		everAssisted = i.readBoolean();
	}
	
	/**
	 * Always reads four ints. writePowerUpSlots writes as many as getActionStates() returns, so a
	 * save and a load only match while that array has four entries.
	 */
	private final void readPowerUpSlots(DataInputStream i) throws IOException
	{
		for (int j=0; j<4; j++)
		{
			setActionState(j, i.readInt());
		}
	}
	
	public void readSettings(DataInputStream i) throws IOException
	{
		// Reads the three values in the order writeSettings writes them.
		setSoundEnabled(i.readBoolean());
		TextBank.setLanguage(i.readInt());
		setTutorialOn(i.readBoolean());
	}
	
	private void writeFlags(DataOutputStream o) throws IOException
	{
		// Writes the tutorial flags, then the tip flag, then the loaded flag, matching the three
		// reads in readFlags.
		boolean[] u = getTutorialPending();
		boolean[] s = {isTipShown()};
		for (int j=0; j<u.length; j++) o.writeBoolean(u[j]);
		for (int j=0; j<s.length; j++) o.writeBoolean(s[j]);
		o.writeBoolean(isLoaded());
	}
	
	public final boolean saveState(DataOutputStream o) throws IOException
	{
		o.writeUTF(new String(getPlayerName()));
		// A null score table is written as length zero. getNames() must have at least as many
		// entries as getHighScores(), because both are indexed by the same j.
		o.writeInt((getHighScores()==null)?0:getHighScores().length);
		for (int j=0; j<((getHighScores()==null)?0:getHighScores().length); j++)
		{
			o.writeUTF(new String(getNames()[j]));
			o.writeInt(getHighScores()[j]);
		}
		// The entry text is stored through getDisplayText(false), and loadState restores it with
		// setEntryText.
		o.writeUTF(new String(getDisplayText(false)));
		o.writeInt(getLimit());
		o.writeInt(getLevelNumber());
		o.writeInt(getHighestLevel());
		writePowerUpSlots(o);
		o.writeInt(getSavedCoins());
		o.writeInt(getTotalScore());
		writeFlagSet(o);
		writeCounters(o);
		writeFlags(o);
		
		// Returns true whenever no IOException escapes; write failures propagate to the caller.
		return true;
	}
	
	private final void writeFlagSet(DataOutputStream o) throws IOException
	{
		for (int j=0; j<getAchieved().length; j++)
		{
			o.writeBoolean(getAchieved()[j]);
		}
	}
	
	private final void writeCounters(DataOutputStream o) throws IOException
	{
		o.writeInt(piecesCleared);
		o.writeInt(coinsSpent);
		o.writeInt(bestValue);
		o.writeInt(fourLines);
		o.writeInt(fiveLines);
		o.writeBoolean(everAssisted);
	}
	
	private final void writePowerUpSlots(DataOutputStream o) throws IOException
	{
		int[] values = getActionStates();
		for (int i=0; i<values.length; i++)
		{
			o.writeInt(values[i]);
		}
	}
	
	public final boolean writeSettings(DataOutputStream o) throws IOException
	{
		// Field order here must match readSettings: sound flag, language index, tutorial flag.
		o.writeBoolean(isSoundEnabled());
		o.writeInt(TextBank.getLanguage());
		o.writeBoolean(isTutorialActive());
		
		return true;
	}
	
	public final void onTick(int keyCode)
	{
		// Forwards the key code unchanged to update, which does the per-frame work.
		update(keyCode);
	}

	/** Updates game state. Called repeatedly in game loop. */
	public final void update( int keyCode )
	{
		// In debug mode update returns at once, so no events, garbage collection or state logic
		// run.
		if (Colors.debugMode)
		{
			if (getWidth() >= getHeight())
			{
			}
			return;
		}
		
		int state = getScreenState();
		
		// if we are processing events, do some more and advance the progress bar
		if ( processingEvents == false && queueCount > 0 )
		{
			// we process as much events as possible in 100ms before we refresh screen
			final int MAX_EVENT_PROCESS_TIME = 100;

			long time = System.currentTimeMillis();
			do
			{
				// A false result stops loading with an exception naming the event. Events 6 to 10
				// catch their own errors, so they only get here if loadGameStep returns false.
				if( processEvent( eventQueue[ queueHead ] ) == false )
				{
					throw new IllegalArgumentException( "Unable to load event id = " + eventQueue[ queueHead ] );
				}

				// Advances the head around the ring, for example from index 9 to 0 when the buffer
				// length is 10.
				queueHead = (queueHead + 1) % eventQueue.length;
				// When the last event is consumed the buffer is released, but queuedTotal is kept,
				// so this frame still reports 4096 and the next frame takes the else branch.
				if ( --queueCount <= 0 )
				{
					queueCount = 0;
					eventQueue = null;
					break;
				}
			} while ( System.currentTimeMillis() - time < MAX_EVENT_PROCESS_TIME );
		}
		else
		{
			// Clearing the total makes getProgress return -4096, the signal the loading states
			// below wait for.
			queuedTotal = 0;
		}
		
		// call gc() periodically
		if ( System.currentTimeMillis() - lastGcMillis > 3000 )
		{
			System.gc();
			lastGcMillis = System.currentTimeMillis();
		}
		
		switch( state )
		{
		case 0:
			// State 0 loads the splash image once and stays until the queue reports nothing
			// pending.
			if ( loadingImage == null )
			{
				setLoadingImage( ResourceLoader.loadImage( "/iplay.png" ) );
			}

			if ( getProgress() == -4096 )
			{
				setScreenState( 1 );
			}
			
			setMode( 2 );
			break;
		
		case 1:
		case 9:
			// In states 1 and 9, key 19 ends the app. Both states then fall into the state 2 check
			// and move to state 4 once loading is finished.
			if (isKeyDown(19))
			{
				destroy();
			}
			// fall through
			
		case 2:
			// check if we are still processing events
			if( getProgress() == -4096 )
			{
				if ( getLoadingImage() != null )
				{
					setLoadingImage( null );
				}
				setScreenState( 4 );
			}
			break;

		case 3:
			// State 3 goes to state 5 after its queued events, the text load and event 10, have
			// finished.
			if ( getProgress() == -4096 )
			{
				setScreenState( 5 );
			}
			break;

		case 4:
		case 5:
		case 6:
		// State 11 is the pushed pop-up menu. Key 19 goes through handleBackKey, which ends the app
		// in that state.
		case 11:
			// In the menu states, key 19 is passed to handleBackKey before the normal menu input
			// for the same key code.
			if (isKeyDown(19))
			{
				handleBackKey();
			}
			
			handleMenuInput( keyCode );
			break;

		case 7:
			updateBoard( keyCode );
			break;

		case 8:
			// Key 19 during a game load sets state 2, which queues event 4 and drops the game
			// resources, because old state 8 is one of the release cases.
			if (isKeyDown(19))
			{
				setScreenState( 2 );
			}
			
			// A finished game load moves into state 7; onScreenStateChanged takes no action for
			// that change, because it only sets up play when coming from state 6.
			if( getProgress() == -4096 )
			{
				setScreenState( 7 );
			}
			break;

		case 10:
			if ( getProgress() == -4096 )
			{
				setScreenState( 4 );
			}
			break;
			
		default:
			break;
		}
	}

	/** Draws current state to given graphics context. */
	public final void drawContent( Graphics g )
	{
		drawScreenState( g );
	}

	/**
	 * Draws the current game state.
	 * @param g Graphics context
	 */
	public final void drawScreenState( Graphics g )
	{
		// A pending full redraw clears the 176 by 208 screen to white and skips the normal drawing
		// for that frame.
		if ( redrawNeeded )
		{
			g.setColor(0x00ffffff); //white
			g.fillRect(0, 0, 176, 208);
			redrawNeeded = false;
			return;
		}
		
		final int state = getScreenState();
		switch( state )
		{
		case 1:
		case 2:
		case 3:
		case 8:
		case 9:
		case 10:
		{
			// State 1 draws a white screen with the loading image centred at 88,104, the middle of
			// the 176 by 208 area. The other loading states use a plain filled background.
			if ( state != 1 )
			{
				g.setColor( 16245963 );
				g.fillRect(0, 0, 176, 208);
			}
			else
			{
				g.setColor( 16777215 );
				g.fillRect(0, 0, 176, 208);

				if ( getLoadingImage() != null )
				{
					g.drawImage( getLoadingImage(), 88, 104, Graphics.HCENTER | Graphics.VCENTER );
				}
			}

			// The bar is drawn only while something is queued. Once getProgress returns -4096,
			// only the background shows.
			final int progress = getProgress();
			if( progress != -4096 )
			{
				final int BAR_Y = 176;
				final int BAR_WIDTH = 123;
				final int BAR_HEIGHT = 8;
				if ( state != 1 )
				{
					// The loading text is centred on x 88 by subtracting half its width, and it
					// sits one font height above the bar.
					final char[] text = getText(0);
					g.setColor( 0x0 );
					getFont().drawString( g, text, 0, text.length, 88 - (getFont().getTextWidth( text, 0, text.length ) >> 1), BAR_Y - getFont().getHeight(), Graphics.LEFT | Graphics.TOP );
				}

				g.setColor( 0 );
				// The bar outline starts at x 26; the fill starts two pixels further in so that
				// the border stays visible.
				g.drawRect( 26, BAR_Y + 1, BAR_WIDTH, BAR_HEIGHT );

				// bar fill is 120 pixels wide at full progress
				g.setColor( 11206665 );
				// Progress is in 4096ths, so the width scales in proportion: a progress of 2048
				// fills half the width of a full bar.
				g.fillRect( 28, BAR_Y + 3, FixedMath.multiplyFixed( 491520, progress ) >> 12, BAR_HEIGHT - 3 );
			}
			break;
		}

		case 4:
		case 5:
		case 11:
			paintMenu(g);
			break;

		case 6:
			paintList(g);
			break;

		case 7:
			paintScreen(g);
			break;
			
		default:
			break;
		}
	}

	public final void onSuspend()
	{
		final int state = getScreenState();
		// Every suspend forces a full repaint when drawing resumes.
		setFullRepaint(true);

		if ( state == 8 )
		{
			// A game load in progress is cut short and restarted. flushEvents keeps the progress
			// reached so far, and setting state 8 again (old state 8, not 6) clears the game,
			// resets the stack and queues events 6 to 10 from scratch.
			flushEvents();
			setScreenState( 8 );
		}
		else if ( state == 7 )
		{
			setFullRepaint(true);
			// The screen is repainted synchronously before the pause handling, so it is already
			// redrawn when the suspend returns.
			setRedrawNeeded(true);
			
			System.gc();
			
			repaint();
			serviceRepaints();
			
			// Game states in the break list are left as they are. State 6 only sets visibility,
			// and every other state opens the pause menu.
			switch (getState())
			{
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
			case 15:
				break;
			case 6:
				setVisible(true);
				break;
			default:
				openPauseMenu();
				break;
			}
			
			// A piece the player was holding is dropped unless the grid has a clear marked or it
			// is not the human's turn.
			if ( !getGrid().isClearMarked() && isHumanTurn() )
			{
				dropPickedPiece();
			}
		}
		else if ( state == 4 )
		{
			final int ind = currentId();
			// Only menus 1, 3 and 4 are remembered. Pushing state 11 shows the pop-up, and popping
			// it later lets onScreenStateChanged navigate back to the stored menu.
			if ( ind == 3 || ind == 4 || ind == 1 )
			{
				setResumeMenuId( currentId() );
				pushScreenState( 11 );
			}
		}
	}

	public final void onPauseTimed( long onTime, long offTime )
	{
		FrameTimer.sync( onTime, offTime );
		setFullRepaint(true);
				
		// A negative stoppedElapsed marks the game clock as running; only the first pause records
		// the elapsed time, so repeated pauses keep the first value.
		if (GameBoard.stoppedElapsed < 0L)
		{
			GameBoard.stoppedElapsed = System.currentTimeMillis() - GameBoard.startTime;
		}
	}
	
	public final void onShutdown(boolean overridePause)
	{
		setFullRepaint(true);
		
		if (GameBoard.stoppedElapsed < 0L)
		{
			GameBoard.stoppedElapsed = System.currentTimeMillis() - GameBoard.startTime;
		}
		
		// In state 7, when getState() is 11 and the mode is 2, the level counter is advanced
		// before saving.
		if ( getScreenState() == 7 && getState() == 11 && getMode() == 2 )
		{
			setCurrentLevel(getCurrentLevel()+1);
		}
		
		// Settings and game are both saved on shutdown, and then the empty onPause2 hook runs.
		saveSettings(-1);
		saveGame(-1);
		
		onPause2();
	}
	
	public int getFrameDelay()
	{
		// Menu 3 on the main menu screen runs at a 50 ms frame delay; every other case uses 125
		// ms.
		if (getScreenState() == 4 && currentMenu().getMenuId() == 3)
		{
			return 50;
		}
		else
		{
			return 125;
		}
	}
	
	public void onCommand(String text)
	{
		// Board flags are read first so that the blast codes below can OR bits into them.
		int temp = getBoardFlags();
		final int BLAST_RADIUS = 1 << 13;
		final int COLOR_BLAST = 1 << 12;
		final int ONE_THOUSAND_POINTS = (int)1e3;

		// Menu 5 of the main menu accepts the progress codes; every other screen accepts the
		// in-game codes.
		if ( getScreenState() == 4 && currentId() == 5 )
		{
			if (text.equals("#2946")) //skip to next level
			{
				// The loop adds the sizes of every chapter up to and including the current one,
				// giving the first index of the next chapter. For example, with chapter sizes 10
				// and 10 and a level in chapter 0, the index becomes 10.
				int current2 = getChapter(getCurrentLevel());
				int index = 0;
				for (int z=0; z<=current2; z++) //convert level back to an index
				{
					index += getChapterSize(z);
				}
				setHighestLevel(Math.max(index, getHighestLevel()));
				setCurrentLevel(index);
				// In the last chapter the computed index is one past the end, so it is pulled back
				// to the final level.
				if (current2 >= (getChapterCount() - 1)) --index; //end
				setCurrentLevel(index);
				saveGame(-1);
			}
			else if (text.indexOf("#4686") == 0) // select level
			{
				//format: "#4686" + world digit + level number
				int world = Integer.parseInt(text.substring(5, 6));
				// processEvent registers these codes as the world number followed by a two-digit
				// level. For example, "#4686103" gives world 1, level 3, and current level 0 + 2 =
				// 2.
				int level = Integer.parseInt(text.substring(6));
				int index = 0;
				for (int z=0; z<world-1; z++)
				{
					index += getChapterSize(z);
				}
				
				// Levels are 1-based in the code, so 1 is subtracted to get the index inside the
				// chapter.
				setCurrentLevel(index + (level-1));
				saveGame(-1);
			}
			else if (text.equals("#3000")) //erase scores
			{
				setEntryText(null);
				saveGame(-1);
			}
			else if (text.equals("#6736"))
			{
				setAllUnlocked(!isAllUnlocked());
			}
			else if (text.equals("#2973")) //finish game
			{
				everAssisted = true;
			}
		}
		else
		{
			if (text.equals("#8946")) //blast
			{
				// The cheat flags are ORed into the boardFlags value taken at the start, and every
				// path writes it back at the end, unchanged if no code matched.
				temp |= BLAST_RADIUS;
			}
			else if (text.equals("#2646"))
			{
				setCoins(getCoins() + 10);
			}
			else if (text.equals("#5673")) //color_blast
			{
				temp |= COLOR_BLAST;
			}
			else if (text.equals("#8463"))
			{
				setClockPercent(85);
			}
			else if (text.indexOf("#7267") == 0)
			{
				//format: "#7267" + multiplier
				int move = Integer.parseInt(text.substring(5));
				// Each unit of the trailing digit adds 10000 points; for example "#72673" adds
				// 30000.
				setLevelScore(getLevelScore() + (ONE_THOUSAND_POINTS * 10 * move));
			}
			else if (text.equals("#2335")) //points
			{
				piecesCleared += 9000;
			}
			else if (getState() == 7 && text.equals("#8398"))
			{
				shownAchievement = 1;
			}
		}
		
		setBoardFlags(temp);
	}
	
	/// END METHODS


	/// OPERATIONS

	/** Loads the MIDI music. */
	public final void loadSounds()
	{
		// Entries come in pairs of resource path and MIME type, and pair i becomes sound id i/2;
		// an empty path leaves that id without data.
		final String[] SFX_DATA =
		{
			"/menu.mid",        "audio/midi",
			"",                 "audio/midi",
			"/illegal.mid",     "audio/midi",
			"/outoftime.mid",   "audio/midi",
			"",                 "audio/midi",
			"/win.mid",         "audio/midi",
			"/lose.mid",        "audio/midi",
			"",                 "audio/midi",
			"/illegal.mid",     "audio/midi",
			"",                 "audio/midi",
			"/nomoves.mid",     "audio/midi",
			"",                 "audio/midi",
			"",                 "audio/midi",
			"/powerup.mid",     "audio/midi",
			"",                 "audio/midi",
			"/fallingcoin.mid", "audio/midi",
		};

		// reset all
		init( SFX_DATA.length >> 1, SFX_DATA.length >> 1 );

		// With 16 pairs, init reserves 16 slots. Each non-empty path loads only if its slot has no
		// data yet, so calling this again does not reload sounds.
		for( int i = 0; i < SFX_DATA.length; i += 2 )
		{
			if( SFX_DATA[ i ] != "" && hasData( i >> 1 ) == false )
			{
				loadResource( SFX_DATA[ i ], SFX_DATA[ i + 1 ], i >> 1 );
			}
		}
	}
	
	/**
	 * Sets the current state.
	 * @param s The state to set
	 */
	public final void setScreenState( int s )
	{
		// This replaces the top of the stack without changing its depth, then runs the entry logic
		// for the new state.
		final int old = stateStack[ stackTop ];
		stateStack[ stackTop ] = s;
		onScreenStateChanged( old, s );
	}

	/**
	 * Push a state to the stack. A pushed state can be popped off the stack and therefore can be used for things like pop
	 * up menus.
	 * @param newState The state to push
	 */
	public final void pushScreenState( int newState )
	{
		final int old = stateStack[ stackTop ];
		// The previous state stays below the new one. stateStack has 10 slots, so the stack can
		// hold at most nine pushes above the base state.
		stateStack[ ++stackTop ] = newState;
		onScreenStateChanged( old, newState );
	}

	/**
	 * Pops off the last pushed state.
	 */
	public final int popScreenState()
	{
		// The state being left is read before the decrement and the state being returned to after
		// it; that state is also the return value.
		onScreenStateChanged( stateStack[ stackTop ], stateStack[ --stackTop ] );
		return stateStack[ stackTop ];
	}

	/**
	 * Returns the current state.
	 * @return The state currently set
	 */
	public final int getScreenState()
	{
		return stateStack[ stackTop ];
	}

	/**
	 * Called when state is changed.
	 * @param old The previous state
	 * @param newState The new state
	 */
	public final void onScreenStateChanged( int old, int newState )
	{
		switch ( newState )
		{
		// Startup order: level data, fonts, demo check, splash and resources, then variable reset
		// (event 1). Event 1 runs before settings (14) and saved game (13), so loaded data
		// replaces the defaults. Text, glyph labels, metrics, sounds and resources follow.
		case 1:
			queueEvent( 17 );
			queueEvent( 16 );
			queueEvent( 12 );
			queueEvent( 3 );
			queueEvent( 1 );
			queueEvent( 14 );
			queueEvent( 13 );
			queueEvent( 0 );
			queueEvent( 15 );
			queueEvent( 5 );
			queueEvent( 2 );
			queueEvent( 4 );
			break;

		case 2:
			// Leaving the game screens (6, 7 or 8) releases and flushes game resources before the
			// menu data is reloaded.
			if ( old == 6 || old == 7 || old == 8 )
			{
				releaseResources();
				flush();
			}
			setLeftKeyLabel( (char[]) null );
			setRightKeyLabel( null );
			queueEvent( 4 );
			break;

		case 3:
			if ( old == 6 || old == 7 || old == 8 )
			{
				releaseResources();
				flush();
			}
			setLeftKeyLabel( (char[]) null );
			setRightKeyLabel( null );
			loadText( 1 );
			queueEvent( 10 );
			break;

		case 4:
			setMode( 2 );
			if ( old == 5 )
			{
				navigate( 5 );
			}
			else if ( old == 2 )
			{
				if ( isSoundEnabled() )
				{
					play( 0, 0 );
				}
				navigate( 5 );
			}
			else if( old == 1 )
			{
				// With a single language, or with no language chosen and no localization, language
				// 0 is set. The language menu appears only while several languages exist and none
				// is chosen.
				if ( (hasMultipleLanguages() && TextBank.getLanguage() == -1 && !isLocalized()) || !hasMultipleLanguages() )
				{
					TextBank.setLanguage( 0 );
				}
				
				if ( hasMultipleLanguages() && TextBank.getLanguage() == -1 )
				{
					navigate( 0 ); // show languages menu
				}
				else
				{
					navigate( 1 );
				}
			}
			else if ( old == 9 )
			{
				play( 0, 0 );
				navigate( 13 );
			}
			else if ( old == 10 )
			{
				navigate( 1 );
			}
			else if ( old == 11 )
			{
				navigate( getResumeMenuId() );
			}
			break;

		case 5:
			if ( !isDemoLocked() )
			{
				navigate( 19 );
			}
			break;

		case 6:
			if ( old != 7 && old != 8 )
			{
				break;
			}
			if ( old == 7 )
			{
				stopAll();
			}
			navigate( 47 );
			break;

		case 7:
			// Play setup (soft-key labels, timers) runs only when coming back from the in-game
			// menu, state 6.
			if ( old == 8 || old != 6 )
			{
				break;
			}
			stopSound( 0 );
			if ( GameBoard.gameMode <= 0 && getCurrentLevel() != 0 )
			{
				setLeftKeyLabel( getPowerUpText() );
			}
			else
			{
				setLeftKeyLabel( (char[]) null );
			}
			setRightKeyLabel( getPauseText() );
			resumeTimers();
			break;

		case 8:
			// Coming from any state except the in-game menu resets the game and queues the five
			// game-loading steps; leaving the main menu also frees its resources.
			if ( old != 6 )
			{
				clear();
				resetStack();
				if ( old == 4 )
				{
					releaseMenuResources();
				}
				queueEvent( 6 );
				queueEvent( 7 );
				queueEvent( 8 );
				queueEvent( 10 );
				queueEvent( 9 );
			}
			stopSound( 0 );
			setLeftKeyLabel( (char[]) null );
			setRightKeyLabel( null );
			break;

		case 9:
		case 10:
			queueEvent( 0 );
			queueEvent( 4 );
			stopSound( 0 );
			break;

		case 11:
			navigate( 2 );
			break;
			
		default:
			break;
		}
	}

	/**
	 * Queue an event.
	 * @param event The event to queue
	 */
	public final void queueEvent( int event )
	{
		// Any new event cancels a hold set by flushEvents, so getProgress goes back to counting
		// from progressBase.
		progressDone = false;

		// no events processing;
		if ( queueCount == 0 )
		{
			// The first event after an empty queue stops all sound and starts a fresh ten-slot
			// buffer with the total reset.
			stopAll();
			eventQueue = new int[ 10 ];
			queueHead = 0;
			queuedTotal = 0;
		}

		// check if we need to create more space.
		// we create the space and linearize the data.
		if ( queueCount == eventQueue.length )
		{
			// When the ring is full it grows by 10 and is laid out again from index 0. For
			// example, with length 10 and head 7, slots 7 to 9 move to 0 to 2, slots 0 to 6 move
			// to 3 to 9, and the new event goes in slot 10.
			int[] data = new int[ eventQueue.length + 10 ];
			int tailSize = eventQueue.length - queueHead;
			// copy tail part
			System.arraycopy( eventQueue, queueHead, data, 0, tailSize );

			// copy head part
			System.arraycopy( eventQueue, 0, data, tailSize, queueHead );

			eventQueue = data;
			queueHead = 0; //reset
		}

		// add event to event queue
		int queueTail = (queueHead + queueCount) % eventQueue.length;
		eventQueue[ queueTail ] = event;

		queueCount++;
		queuedTotal++;
	}

	/**
	 * Discard all remaining events, keeping the progress reached so far.
	 */
	public final void flushEvents()
	{
		// This adds the finished share of the remaining span to the base. For example, with base 0
		// and 4 of 10 events done, the base becomes about 4096 × 4 / 10 = 1638.
		progressBase += FixedMath.divideFixed( FixedMath.multiplyFixed( 4096 - progressBase, ((queuedTotal - queueCount) << 12) ), (queuedTotal << 12) );
		progressDone = true;

		queueCount = 0;
	}

	/** @return Fixed-point progress from 0 to 4096, or -4096 if nothing is queued. */
	public final int getProgress()
	{
		// A total of zero means no load is active, and the loading states treat -4096 as done.
		if( queuedTotal == 0 )
		{
			return -4096;
		}
		else
		{
			final int DONE = FixedMath.divideFixed( (queuedTotal - queueCount) << 12, queuedTotal << 12 );

			// With no base, the result is the plain done fraction. While held, it is the base.
			// Otherwise the current queue fills the span above the base: with base 1638, the value
			// goes from 1638 at the start to 4096 when the queue is done.
			return progressBase == 0 ?
							DONE :
								progressDone ?
												progressBase :
												progressBase + FixedMath.multiplyFixed( 4096 - progressBase, DONE );
		}
	}

	/**
	 * Process given event, returning true on success.
	 * @param event The event to process
	 * @return True if event processed successfully
	 */
	public final boolean processEvent( int event )
	{
		// Only events 3, 4 and 6 to 10 can change this value. Every other event reports success.
		boolean success = true;

		switch ( event )
		{
			case 0:
				loadText( 0 );
				break;

			// initialize variables
			case 1:
				setRandom(new Random());

				setSoundEnabled( false );
				setTutorialOn( true );
				// Registers the command strings that onCommand compares against.
				addCommand( "#8946" );
				addCommand( "#2946" );
				addCommand( "#2646" );
				addCommand( "#5673" );
				addCommand( "#8463" );
				addCommand( "#6736" );
				addCommand( "#2973" );
				for ( int i=1; i<10; i++ )
					addCommand( "#7267" + Integer.toString( i ) );
				addCommand( "#2335" );
				// Level codes use a 1-based world number and a level number padded to two digits.
				// For example, world index 0, level 5 gives "#4686105".
				for ( int world=0; world<getChapterCount(); world++ )
					for ( int level=1; level<getChapterSize(world)+1; level++ )
						addCommand( "#4686" + (world + 1) + "" + (level < 10 ? "0" + Integer.toString( level ) : Integer.toString( level )) ); //level select
				addCommand( "#8398" );
				addCommand( "#3000" );

				// language is chosen later
				TextBank.setLanguage( -1 );
				// Language -1 marks that no language has been chosen yet; onScreenStateChanged
				// checks for it when entering state 4 from state 1.
				initKeyMap();

				setMaxLength( 10 );
				
				resetProgress();
				
				break;

			case 2:
				loadSounds();
				break;

			case 3:
				// The splash event falls through so that it also loads resources and returns their
				// result.
				showSplash();
				// fall through
				
			case 4:
				success = loadResources();
				break;

			case 5:
				initMetrics();
				break;

			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				// A throwing load step records its message and leaves success at true, so update
				// carries on with the queue instead of throwing.
				try
				{
					success = loadGameStep( event );
					break;
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					errorMessage = e.getMessage();
					break;
				}

			case 11:
				saveGame( -1 );
				break;

			case 12:
				checkDemoMode();
				break;

			case 13:
				loadGame();
				break;

			case 14:
				loadSettings();
				break;

			case 15:
				setOkText( Glyphs.getGlyph( 0 ) );
				setHintText( Glyphs.getGlyph( 4 ) );
				setYesText( Glyphs.getGlyph( 0 ) );
				setDoneText( Glyphs.getGlyph( 0 ) );
				setNoText( Glyphs.getGlyph( 1 ) );
				setReturnText( Glyphs.getGlyph( 1 ) );
				setPauseText( Glyphs.getGlyph( 5 ) );
				setDeleteText( Glyphs.getGlyph( 2 ) );
				setBufferA( Glyphs.getGlyph( 10 ) );
				setBufferB( Glyphs.getGlyph( 1 ) );
				setExtraText( Glyphs.getGlyph( 8 ) );
				setSkipText( Glyphs.getGlyph( 9 ) );
				setPowerUpText( Glyphs.getGlyph( 11 ) );
				setMoreText( Glyphs.getGlyph( 7 ) );
				setCachedText( Glyphs.getGlyph( 8 ) );
				break;

			case 16:
				TextBank.loadLanguageTable();

				loadFonts();
				// The renderer and the main font share id 72. loadFonts must run first, because it
				// registers the files for ids 72, 73, 74 and 432.
				setRenderer( new GraphicalFont( 72 ) );
				setMainFont( new GraphicalFont( 72 ) );
				setLabelFont( new GraphicalFont( 74 ) );
				setDigitFont( new GraphicalFont( 73 ) );
				setBottomFont( new GraphicalFont( 432 ) );
				break;

			// load level data
			case 17:
				loadLevelData();
				break;

			default:
				break;
		}
		return success;
	}

	/// END OPERATIONS

	/// EVENTS
	
	public void resetProgress()
	{
		// This restores a new-player state: level, coins and totals go to zero, and a ten-entry
		// default score table is filled from 200000 down to 20000 in steps of 20000.
		setSixMatched(false);
		
		// reset game state variables;
		setHighestLevel( 0 );
		setCurrentLevel( 0 );
		setCoins( 0 );
		setSavedCoins( 0 );
		setTotalScore( 0 );
		// The assisted flag starts as true on a reset.
		everAssisted = true;

		setNames( new char[ 10 ][] );
		setHighScores( new int[ 10 ] );

		// default score table
		insertScore( getText(65748), 200000 );
		insertScore( getText(65749), 180000 );
		insertScore( getText(65750), 160000 );
		insertScore( getText(65751), 140000 );
		insertScore( getText(65752), 120000 );
		insertScore( getText(65753), 100000 );
		insertScore( getText(65754), 80000 );
		insertScore( getText(65755), 60000 );
		insertScore( getText(65756), 40000 );
		insertScore( getText(65757), 20000 );
		
		setPlayerName( new char[0] );
		resetAchievements();
		resetTotalStats();
		resetFlags();
	}
	
	public void resetFlags()
	{
		// Every tutorial entry is marked pending again, and the tip and loading flags are cleared.
		for (int i=0; i<getTutorialPending().length; i++)
		{
			setTutorialPendingAt(i, true);
		}
		setTipShown(false);
		setLoading(false);
	}

	@Override
	public PagedTextState buildView( final int actionIndex, final int rowIndex )
	{
		final int state = getScreenState();
		PagedTextState toReturn = null;

		// The current menu is captured before a new one is built, so updateLayout can relate the
		// new view to the old one.
		PagedTextState ts = currentMenu();

		if ( state == 1 ||
				state == 2 ||
				state == 3 ||
				state == 4 ||
				state == 5 )
		{
			toReturn = createMenu( actionIndex, rowIndex );
		}
		else if ( state == 6 || state == 8 )
		{
			toReturn = createGameMenu( actionIndex, rowIndex );
		}
		else if ( state == 11 )
		{
			// The pop-up in state 11 is a menu with a single item; selecting it pops the state.
			beginMenu( 2, 2, null, (char[]) null, -3, null, -3 );

			addItem( 2, 0, getText( 65713 ), (char[][]) null, -1 );

			toReturn = build();
		}
		
		updateLayout( toReturn, ts );

		// Action 5 always ends on state 4, the main menu screen, unless that state is already
		// current.
		if ( actionIndex == 5 && state != 4 )
		{
			setScreenState( 4 );
		}

		return toReturn;
	}

	@Override
	public void onMenuScroll( final PagedTextState toControl, final int pointerRow )
	{
		final int state = getScreenState();

		if ( state == 1
				|| state == 2
				|| state == 3
				|| state == 4
				|| state == 5 )
		{
			refreshMenu( toControl, pointerRow );
		}
		else if ( state == 6 || state == 8 )
		{
			refreshGameMenu( toControl, pointerRow );
		}
	}

	@Override
	public void onMenuSelect( final PagedTextState toControl, final int pointerRow )
	{
		final int state = getScreenState();

		if ( state == 4 || state == 5 )
		{
			onAction( toControl, pointerRow );
		}
		else if ( state == 6 )
		{
			onGameMenuSelect( toControl, pointerRow );
		}
		else if ( state == 11 )
		{
			// Going back to the state underneath runs onScreenStateChanged with old state 11; for
			// state 4 that navigates to the stored resume menu.
			popScreenState();
		}
	}

	@Override
	public void onMenuTimeout( final PagedTextState toControl, final int pointerRow )
	{
		final int state = getScreenState();
		if ( state == 4 || state == 5 )
		{
			handleMenuTimeout( pointerRow );
		}
	}

	@Override
	public void onMenuTick( final PagedTextState toControl, final int rowIndex )
	{
		final int state = getScreenState();

		if ( state == 4 || state == 5 )
		{
			handleMenuTick( rowIndex );
		}
	}

	@Override
	public void onMenuCommand( final PagedTextState toControl, final int commandId, final Object commandValue )
	{
		final int state = getScreenState();

		if ( state == 4 || state == 5 )
		{
			handleMenuCommand( toControl, commandId, commandValue );
		}
		else if ( state == 6 )
		{
			handleGameMenuCommand( commandId, commandValue );
		}
	}

	public final void loadFonts()
	{
		// Registers this object as the loader, then maps each font id to its metrics file and
		// image; the ids match the GraphicalFont constructors in processEvent.
		GraphicalFont.registerLoader( this );

		GraphicalFont.register( new int[]{ 72 }, "/proportionalplainmedium.font", "/proportionalplainmedium.png" );
		GraphicalFont.register( new int[]{ 74 }, "/basefont.font", "/basefont.png" );
		GraphicalFont.register( new int[]{ 73 }, "/digits2.font", "/digits2.png" );
		GraphicalFont.register( new int[]{ 432 }, "/skfont.font", "/skfont.png" );
	}
	
	/**
	 * Draws the frame bar: left end, repeated middle piece and right end.
	 */
	public final void drawFrameBar( final Graphics g, final int x, final int y, final int width )
	{
		// The width of frame 2 sets the step of each middle tile; frames 3 and 4 are the left and
		// right caps.
		final int SPACING = GameBoard.arrowSprites.getFrameBounds( 2 )[ 2 ];
		final int WIDTH = GameBoard.arrowSprites.getFrameBounds( 3 )[ 2 ];
		final int fill = width - WIDTH - GameBoard.arrowSprites.getFrameBounds( 4 )[ 2 ];

		// One extra tile is drawn so that the gap is covered when the fill is not a whole multiple
		// of the spacing.
		if ( fill > 0 )
			for ( int i = 0; i < (fill / SPACING) + 1; i++ )
				GameBoard.arrowSprites.drawFrame( g, 2, -1, x + WIDTH + (i * SPACING), y );

		// The caps are drawn after the middle tiles, so they paint over any tile that runs past
		// the ends.
		GameBoard.arrowSprites.drawFrame( g, 3, -1, x, y );

		GameBoard.arrowSprites.drawFrame( g, 4, -1, x + width, y );
	}
	
	public final void drawSoftKeyBar( final Graphics g, final char[] left, final char[] right )
	{
		final GraphicalFont FONT = getBottomFont();
		// Y centres the font vertically inside the panel at the bottom of the 208-pixel-high
		// screen.
		final int Y = (208 - getPanelHeight()) + ( (getPanelHeight() - FONT.getHeight()) >> 1 );
		
		// Resets the clip to the full screen so the bar can draw outside any clip left by earlier
		// drawing.
		g.setClip( 0, 0, 176, 208 );
		
		if ( getScreenState() == 7 && getState() == 7 )
		{
			g.setColor( 0xe3, 0xca, 0xa5 ); //nut brown
			g.fillRect( 0, 208 - getPanelHeight(), 176, getPanelHeight() );

			if ( GameBoard.arrowSprites != null )
			{
				drawFrameBar( g, 0, 208, 176 );
			}
		}
		else
		{
			g.setColor( 0xe3, 0xca, 0xa5 ); //nut brown
			g.fillRect( 0, 208 - getPanelHeight(), 176, getPanelHeight() );

			if ( GameBoard.arrowSprites != null )
			{
				drawFrameBar( g, 0, 208, 176 );
			}
		}

		if ( left != null )
		{
			FONT.drawString( g, left, 0, left.length, 10, Y, Graphics.LEFT | Graphics.TOP );
		}
		if ( right != null )
		{
			// The right label is aligned to the right edge with the same 10-pixel margin used for
			// the left label.
			FONT.drawString( g, right, 0, right.length, 176 - FONT.getTextWidth( right, 0, right.length ) - 10, Y, Graphics.LEFT | Graphics.TOP );
		}
	}
	
	/// END EVENTS
	
	/// OBJECTS
	
	public final String getAppVersion()
	{
		// Reads the application descriptor attribute and falls back to a placeholder when it is
		// missing; the vendor and title getters below use the same pattern.
		String version = AppMidlet.getInstance().getAppProperty("MIDlet-Version");
		if (version == null) version = "?.?.?";
		return version;
	}
	
	public final String getAppVendor()
	{
		String footer = AppMidlet.getInstance().getAppProperty("MIDlet-Vendor");
		if (footer == null) footer = "??";
		return footer;
	}
	
	public final String getTitle()
	{
		String title = AppMidlet.getInstance().getAppProperty("MIDlet-Name");
		if (title == null) title = "??";
		return title;
	}
	
	public final GraphicalFont getFont()
	{
		return mainFont;
	}

	private final void setMainFont( GraphicalFont mainFont )
	{
		this.mainFont = mainFont;
	}

	public final GraphicalFont getLabelFont()
	{
		return labelFont;
	}

	private final void setLabelFont( GraphicalFont labelFont )
	{
		this.labelFont = labelFont;
	}

	public final char[] getHintText()
	{
		return hintText;
	}

	private void setHintText( char[] hintText )
	{
		this.hintText = hintText;
	}

	public final char[] getReturnText()
	{
		return returnText;
	}

	private void setReturnText( char[] returnText )
	{
		this.returnText = returnText;
	}

	public final char[] getNoText()
	{
		return noText;
	}

	private void setNoText( char[] noText )
	{
		this.noText = noText;
	}

	public final char[] getOkText()
	{
		return okText;
	}
	
	private void setOkText( char[] okText )
	{
		this.okText = okText;
	}
	
	public final char[] getYesText()
	{
		return yesText;
	}

	private void setYesText( char[] yesText )
	{
		this.yesText = yesText;
	}

	public final char[] getDoneText()
	{
		return doneText;
	}

	private void setDoneText( char[] doneText )
	{
		this.doneText = doneText;
	}
	
	public final char[] getPauseText()
	{
		return pauseText;
	}

	private void setPauseText(char[] pauseText)
	{
		this.pauseText = pauseText;
	}

	/**
	 * Returns the player name that saveState writes first. setPlayerName stores into the same field.
	 */
	public final char[] getPlayerName()
	{
		return playerName;
	}
	
	public final void setPlayerName( char[] playerName )
	{
		this.playerName = playerName;
	}

	public final char[] getDeleteText()
	{
		return deleteText;
	}
	
	private void setDeleteText( char[] deleteText )
	{
		this.deleteText = deleteText;
	}
	
	public final Image getLoadingImage()
	{
		return loadingImage;
	}

	public final void setLoadingImage( Image loadingImage )
	{
		this.loadingImage = loadingImage;
	}

	private void setBufferA( char[] bufferA )
	{
		this.bufferA = bufferA;
	}

	private void setBufferB( char[] bufferB )
	{
		this.bufferB = bufferB;
	}

	private int getResumeMenuId()
	{
		return resumeMenuId;
	}

	private void setResumeMenuId( int resumeMenuId )
	{
		this.resumeMenuId = resumeMenuId;
	}
	
	private void setCachedText( char[] cachedText )
	{
		this.cachedText = cachedText;
	}
	
	public final char[] getMoreText()
	{
		return moreText;
	}

	private void setMoreText( char[] moreText )
	{
		this.moreText = moreText;
	}
	
	public char[] getLabel()
	{
		// Always returns null here.
		return null;
	}

	public void setExtraText( char[] extraText )
	{
		this.extraText = extraText;
	}

	public final Random getRandom()
	{
		return random;
	}

	private void setRandom( Random r )
	{
		random = r;
	}

	public GraphicalFont getDigitFont()
	{
		return digitFont;
	}

	public void setDigitFont( GraphicalFont digitFont )
	{
		this.digitFont = digitFont;
	}

	public GraphicalFont getBottomFont()
	{
		return bottomFont;
	}

	public void setBottomFont( GraphicalFont bottomFont )
	{
		this.bottomFont = bottomFont;
	}
	
	public final char[] getSkipText()
	{
		return skipText;
	}

	private void setSkipText( char[] skipText )
	{
		this.skipText = skipText;
	}

	public char[] getPowerUpText()
	{
		return powerUpText;
	}

	public void setPowerUpText(char[] powerUpText)
	{
		this.powerUpText = powerUpText;
	}
	
	/// END OBJECTS
	
	/// INPUT OPERATIONS
	
	/** Handles the back key for the current screen and menu. */
	public final void handleBackKey()
	{
		// Only states 4 and 6 reach the second switch below; state 11 ends the app, and every
		// other state does nothing.
		switch ( getScreenState() )
		{
			case 4:
				break;

			// State 6 also continues to the second switch, which then reads the menu id left by
			// any navigate call made here.
			case 6:
				switch( currentId() )
				{
				case 21:
				case 22:
				case 60:
					navigate( 50 );
					break;
				case 47:
					resumePlay();
					break;
				case 48:
				case 49:
				case 50:
				case 54:
					navigate( 47 );
					break;
				default:
					break;
				}
				break;

			// On the pushed pop-up, back ends the app instead of popping the state.
			case 11:
				destroy();
				return;

			default:
				return;
		}

		// Back from a top-level menu (0, 1, 3, 4 or 29) ends the app, and each submenu goes back
		// to the menu it belongs to.
		switch( currentId() )
		{
			case 0:
			case 1:
			case 3:
			case 4:
			case 29:
				destroy();
				break;
			case 5:
				navigate( 24 );
				break;
			case 6:
			case 10:
			case 13:
			case 18:
			case 20:
			case 24:
			case 27:
			case 55:
				navigate( 5 );
				break;
			case 7:
				navigate( 6 );
				break;
			case 8:
				navigate( 6 );
				break;
			case 9:
				navigate( 8 );
				break;
			case 11:
			case 12:
				navigate( 10 );
				break;
			case 15:
			case 26:
				navigate( 13 );
				break;
			case 21:
			case 22:
			case 23:
			case 60:
				navigate( 20 );
				break;
			case 28:
				// On menu 28, back deletes one typed character first and only leaves for menu 5
				// when the text is empty.
				if ( getTypedText().length > 0 )
				{
					backspace();
					break;
				}
				navigate( 5 );
				break;
			default:
				break;
		}
	}
	
	/// END INPUT OPERATIONS

	public void onPause2()
	{
	}
}
