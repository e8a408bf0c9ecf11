/*
 * Runs the in-game pause menu on top of LocalizedTextBase. createGameMenu builds screens by id
 * through beginMenu, addItem and build, or delegates to createSubMenu. onGameMenuSelect and
 * handleGameMenuCommand react to item choices and soft keys, and resumePlay restarts the play
 * clock and sets the soft key labels for the current state. Subclasses supply texts, level and
 * chapter data, the font and the screen stack.
 */
package unnamed;

public abstract class InputHandler extends LocalizedTextBase 
{
	public abstract void setFullRepaint(boolean b);
	public abstract int getMode();
	public abstract void setVisible(boolean b);
	public abstract int getState();
	public abstract char[] getMoreText();		
	public abstract char[] getPowerUpText();		
	public abstract char[] getSkipText();	
	public final PagedTextState createGameMenu(int menuId, int mode) 
    {
		// Ids with no case return the current menu unchanged.
		PagedTextState menu = currentMenu();
		switch (menuId) 
		{
			case 21:
			case 22:
			case 60:
				menu = createSubMenu(menuId, mode);
				break;

			case 47:
				char[][] str = null;
				// Turns the absolute level into a position within its chapter; if getChapter gives
				// 2 for level 23 and each chapter holds 10, index is 3, shown as chapter 3, level
				// 4.
				int index = getCurrentLevel();
				int count = getChapter(getCurrentLevel());
				for (int i = 0; i<count; i++)
					index-=getChapterSize(i);
				str = new char[2][];
				
				str[0] = (Integer.toString(count+1)).toCharArray();
				str[1] = (Integer.toString(index+1)).toCharArray();
				
				char[] buffer = TextBank.formatArgs(getText(4), str);
				// Wrapped to 176 pixels; mode 0 keeps the first two lines joined by a newline,
				// other modes only the first.
				char[][] res = TextBank.wrapText(getFont(),buffer, 176);  
				if (GameBoard.gameMode == 0)
					res[0] = (new String (res[0])+"\n"+new String (res[1])).toCharArray();
				else
					res[0] = (new String (res[0])).toCharArray();
			
				
				beginMenu(47, 1, res[0], getOkText(), -2, getReturnText(), -1);
				// Item values are the action codes onGameMenuSelect reads: 0 resumes and 3 toggles
				// sound; item 1 exists only in mode 0.
				addItem(47, 0, getText(3), null, -1);
				
				if (GameBoard.gameMode == 0)
					addItem(47, 1, getText(131300), null, 48);
				
				addItem(47, 3, 
						 isSoundEnabled() ? getText(18) : getText(19), null, -1);
								
		    	addItem(47, 4, getText(16), null, 50);
				addItem(47, 5, getText(2), null, 49);
				menu = build();
				break;


			case 48:
				// Confirmation screens 48 and 49 return to 47 on the negative key.
				beginMenu(48, 65538, null, getYesText(), -2, getNoText(), 47);
				addItem(48, 0, getText(131303), null, -1);
				menu = build();    	
				break;
			case 49:
				beginMenu(49, 65538, null, getYesText(), -2, getNoText(), 47);
				addItem(49, 0, getText(36), null, -1);
				menu = build();    	
				break;
				
			case 50:
				
				menu = createSubMenu(menuId, 47);
				break;

			case 54:
				beginMenu(54, 131072, null, null, -3, getReturnText(), -1);
				addItem(54, 0, getText(36), null, -3);
				menu = build();
				// Screen 54 clears the waiting flag once built; handleGameMenuCommand sets it again when leaving
				// for 47.
				setInitialized(false);
				break;

		}
		return menu;		
	}
	
	/**
	 * Submenu screens are rebuilt through navigate after a state change.
	 */
	public void refreshGameMenu(PagedTextState currentMenu, int oldMenuState) {
		     switch (oldMenuState) 
			 {
				case 22:
				case 21:
				case 60:
					navigate(oldMenuState);
					break;							
				}		
		}	
		
	public final void flush() 
	{
		clear();
	}
		
	/**
	 * Refreshes the soft key labels for the current state; a started clock that stoppedElapsed
	 * holds (the time elapsed when play stopped) goes on from there, and stoppedElapsed is cleared.
	 */
	public void resumePlay()
	{
		if (GameBoard.startTime > 0 && GameBoard.stoppedElapsed >= 0)
			GameBoard.startTime = System.currentTimeMillis()-GameBoard.stoppedElapsed;  
		GameBoard.stoppedElapsed = - 1;
		setFullRepaint(true);
		popScreenState();
		
		// In state 7 the power-up key appears only when gameMode is 0 or less and the level is not
		// 0.
		if (getState() == 7)
		{
			if (GameBoard.gameMode <= 0 && getCurrentLevel() != 0)
				setLeftKeyLabel(getPowerUpText());
			else
				setLeftKeyLabel(null);

 
			setRightKeyLabel(getPauseText());

		}		
		else if (getState() == 14)
		{
    		if (getMode() == 0)
			{
    			setLeftKeyLabel(getOkText());
    			setRightKeyLabel(getReturnText());
			}
			else
			{
				if (GameBoard.gameMode <= 0 && getCurrentLevel() != 0)
    				setLeftKeyLabel(getPowerUpText());
    			else 
    				setLeftKeyLabel(null);
    			setRightKeyLabel(getReturnText());				
			}
				
		}
		else 
		{
			if ( getState() == 6)
				setVisible(true);
			setLeftKeyLabel(getDoneText());
			setRightKeyLabel(null);
		}

	}

	public final void onGameMenuSelect(PagedTextState currentMenu, int menuId) 
	{
		int action = currentMenu.getCurrentValue();
				
		switch (menuId) {
		
			case 21:
			case 22:
			case 60:
				navigate(menuId);
			    break;

			case 47:  
				
				if (action == 0)
					resumePlay();
				
				if (action == 3)
				{
					setSoundEnabled(!isSoundEnabled());
					saveSettings(-1);
					
					 if (isSoundEnabled())
							play(2, 0);
										 
					 navigate(menuId);
					 // Reselects the sound item after the rebuild: in mode 0 the items are 0,1,3
					 // so it sits at position 2 (action-1); otherwise at position 1 (action-2).
					 if (GameBoard.gameMode != 0)
						 currentMenu().setCurrentIndex(action-2);
					 else
						 currentMenu().setCurrentIndex(action-1);

				}
				
				
				break;
			case 48:
				// Confirming screen 48 pops the pause state before restarting play.
				popScreenState();
				startPlay();
				break;
			case 49:
				quitToMenu();
				break;
			}
		}
		
	
	public final void handleGameMenuCommand(int menuId, Object eventData) 
	{
		switch (menuId) 
		{
			case 47:
				resumePlay();
				break;
				
			case 54:
				navigate(47);
				setInitialized(true);
				break;
		}
	}
	
	/**
	 * Requires the object to also be a StateStack; saves, then switches to screen state 2.
	 */
	public void quitToMenu()
	{
		clear();
		((StateStack)this).resetStack();
		popScreenState();
		saveGame(-1);
		setScreenState(2);	
	}	
	
	public abstract int getScreenState();

	public abstract void startPlay();
	
	public abstract PagedTextState createSubMenu(int menuId, int mode);

	public abstract char[] getReturnText();
	public abstract int getCurrentLevel();
	public abstract int getChapter(int j);
	public abstract GraphicalFont getFont();
	public abstract int getChapterSize(int i);
	public abstract void setInitialized(boolean b) ;
	public abstract char[] getLabel();
	public abstract char[] getNoText();
	public abstract char[] getDoneText();
	public abstract char[] getOkText();
	public abstract char[] getYesText();
	public abstract char[] getPauseText();
	public abstract char[] getDeleteText();
	public abstract char[] getHintText();	

	public abstract void pushScreenState(int i);

	public abstract int popScreenState();
	public abstract void setScreenState(int i);

}
