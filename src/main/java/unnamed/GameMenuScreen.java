/*
 * Builds and drives the front-end menus of a game: the language and sound prompts at startup, the
 * timed splash screens, the main menu, level pickers, settings, help dialogs, name entry and a
 * ten-entry high-score table. createMenu turns a menu key into a PagedTextState through beginMenu,
 * addItem and build. Item selections arrive in onAction, soft-key choices in handleMenuCommand,
 * and timed menus in handleMenuTick and handleMenuTimeout, and these handlers move on by calling
 * navigate with the next key. The static sprite banks and text page 1 are loaded by loadResources
 * and freed by releaseMenuResources. The names and highScores arrays form one table, kept in
 * descending score order by insertScore.
 */
package unnamed;

import com.ixtatec.jq2009.JQ2009;

import javax.microedition.lcdui.Image;

/**
 * Base of the menu screen. Every PagedTextState it returns is built by beginMenu/addItem calls
 * followed by build(), and the instance is cast to the other screen types it works with.
 */
public abstract class GameMenuScreen extends ScreenBase
{
   /**
    * Splash logo image; handleMenuTimeout clears it when timed menu 3 ends.
    */
   private Image logoImage;
   /**
    * Score last given to submitHighScore; setHighScores resets it to 0, and closing the score list
    * in onAction sets it to -1.
    */
   private int submittedScore;
   /**
    * Scores parallel to names, highest first; index i of both arrays describes the same entry.
    */
   private int[] highScores;
   private char[][] names;
   /**
    * Seconds left on the sound prompt; showSplash sets it to 10 and each type-1 tick in
    * handleMenuTick lowers it by one.
    */
   private int countdown;
   /**
    * Value returned by insertScore for the last submitted score, or -1 when the score did not
    * enter the table.
    */
   private int scoreRank;
   /**
    * Toggled on every tick of the timed menus 3 and 4, so drawing code can blink text on those
    * screens.
    */
   public boolean textBlinkOn;

   public int selectedIndex;
   /**
    * Cached in showSplash so the main menu offers its catalog entry only when the application
    * property exists.
    */
   private boolean hasCatalogUrl;
   private Image licensorImage;
   private Image splashImage;
   public static ImageBank menuSprites;
   public static boolean firstRun = true;
   /**
    * Guards initLanguageConfig so the language setup from the first-run picker is applied once per
    * instance.
    */
   private boolean languageConfigured;

   public GameMenuScreen()
   {
      super();
      textBlinkOn = true;
      selectedIndex = 0;
      languageConfigured = false;
   }

   public final void showSplash()
   {
      // The countdown starts at 10, so the prompt shows 10 down to 0 and moves on at the eleventh
      // tick, when it drops below zero.
      setSplashImage(ResourceLoader.loadImage("/splash.png"));
      // The same property is read again in handleMenuCommand when the user confirms opening the
      // catalog.
      hasCatalogUrl = AppMidlet.getInstance().getAppProperty("UNITYGAMECATALOGURL") != null;
      countdown = 10;
   }

   public final boolean loadResources()
   {
      // Text page 1 stays loaded until releaseMenuResources unloads it.
      loadText(1);

      // The sprite banks are static and loaded only once; releaseMenuResources clears the menu bank so
      // it loads again on the next call, while the arrow bank stays for the in-game menus.
      if(menuSprites == null) {
         menuSprites = ImageBank.load("/menu.uspac", "/menuglow.png,/menubg1.png,/menubg2.png,/menubg3.png,/storycorners.png,/storydirt1.png,/storyhoriz.png,/storyvert.png", null);
      }

      if(GameBoard.arrowSprites == null) {
         GameBoard.arrowSprites = ImageBank.load("/skbar.uspac", "/skbar.png,/arrows.png", null);
      }

      return true;
   }

   private final char[][] getCountdownText()
   {
      // One argument slot holding the countdown digits, for example "7" when seven ticks remain.
      char[][] countText = new char[1][];
      countText[0] = Integer.toString(countdown).toCharArray();
      // One of two prompt texts is chosen by the current sound setting, and the countdown is laid
      // out into it as its single argument.
      return layoutLines(getText(isSoundEnabled() ? 65715 : 65714), countText, 1025, 1, -1);
   }

   public final PagedTextState createMenu(int menuKey, int previousKey)
   {
      // Fallback result: when a case builds nothing, such as key 0 with only one language, the
      // current menu is returned unchanged. Cases 9 and 13 also read this previous menu before it
      // is replaced.
      PagedTextState menu = currentMenu();

      switch(menuKey) {
         case 0:
            // With a single language the picker is skipped and the fallback menu is returned.
            if(hasMultipleLanguages()) {
               beginMenu(0, 1, "".toCharArray(), getOkText(), -2, null, -3);
               for(int i = 0; i < TextBank.languageCount(); ++i) {
                  addItem(0, i, TextBank.getLangName(i), (char[][])null, -1);
               }

               menu = build();
            }
            break;
         case 1:
            beginMenu(1, 1025, null, getOkText(), -2, null, -3);
            addItem(1, 0, getText(5), (char[][])null, -1);
            addItem(1, 1, getText(6), (char[][])null, -1);
            menu = build();
            // The title is set after build because handleMenuTick rewrites it on every countdown
            // tick.
            menu.setTitles(getCountdownText());
            // Preselects the row that matches the current setting: row 0 when sound is on, row 1
            // when it is off.
            menu.setCurrentIndex(isSoundEnabled() ? 0 : 1);
            break;
         case 3:
            beginMenu(3, 36896, null, null, -3, null, -3);
            addItem(3, 0, getText(65713), (char[][])null, -1);
            menu = build();
            // Menus 3 and 4 tick every 600 to drive textBlinkOn, and their timeouts (2000 here,
            // 10000 in menu 4) pass control to handleMenuTimeout.
            menu.setTickPeriod(600);
            menu.setTimeout(2000);
            break;
         case 4:
            beginMenu(4, 38976, null, null, -3, null, -3);
            addItem(4, 0, getText(65713), (char[][])null, -1);
            menu = build();
            menu.setTickPeriod(600);
            menu.setTimeout(10000);
            break;
         case 5:
            setMode(2);
            GameBoard.gameMode = 0;
            // firstRun is static, so the menu music starts at most once while the class stays
            // loaded, however often the main menu is rebuilt.
            if(isSoundEnabled() && firstRun == true) {
               play(0, 0);
               firstRun = false;
            }
            beginMenu(5, 1, getText(65718), getOkText(), -2, getLabel(), 24);
            setSplashImage(null);
            // A current level outside every chapter is treated as no saved game, so progress and
            // the player name are cleared.
            if(getChapter(getCurrentLevel()) == -1) {
               resetGame();
               setPlayerName(new char[0]);
            }
            // The continue row (value 0) appears only when a name exists or the demo lock is on.
            // In those cases the new-game row opens confirmation menu 27 first; otherwise it has
            // no target and onAction sends option 2 to name entry.
            boolean flag = getPlayerName().length != 0 || isDemoLocked();
            if(flag) {
               addItem(5, 0, getText(65724), (char[][])null, -1);
            }

            // Each row's last argument is the menu key it opens; rows whose value onAction does
            // not handle rely on that key.
            addItem(5, 2, getText(65728), (char[][])null, flag ? 27 : -1);
            addItem(5, 1, getText(65729), (char[][])null, 10);
            boolean levelsLocked = isDemoLocked();
            addItem(5, 10, getText(28), (char[][])null, 55);
            addItem(5, 3, getText(29), (char[][])null, 6);
            boolean locked = isLocalized();
            addItem(5, 4, getText(65723), (char[][])null, 13);
            // Catalog row only when showSplash found the catalog URL property.
            if(hasCatalogUrl()) {
               addItem(5, 5, getText(65726), (char[][])null, 16);
            }

            addItem(5, 8, getText(20), (char[][])null, 18);
            addItem(5, 7, getText(16), (char[][])null, 20);
            addItem(5, 9, getText(17), (char[][])null, 24);
            menu = build();
            break;
         case 6:
            beginMenu(6, 1, getText(29), getOkText(), -2, getReturnText(), 5);
            addItem(6, 1, getText(30), (char[][])null, 8);
            addItem(6, 2, getText(31), (char[][])null, 7);
            menu = build();
            break;
         case 7:
            beginMenu(7, 2, getText(31), null, -2, getReturnText(), 6);
            // Six label and value pairs, each value on the line after its label and a blank line
            // between pairs.
            addItem(7, 0, (new StringBuffer()).append(new String(getText(105))).append("\n").append(getTotalScore()).append("\n").append("\n").append(new String(getText(106))).append("\n").append(piecesCleared).append("\n").append("\n").append(new String(getText(107))).append("\n").append(coinsSpent).append("\n").append("\n").append(new String(getText(108))).append("\n").append(bestValue).append("\n").append("\n").append(new String(getText(109))).append("\n").append(fourLines).append("\n").append("\n").append(new String(getText(110))).append("\n").append(fiveLines).toString().toCharArray(), (char[][])null, -1);
            menu = build();
            break;
         case 8:
            // The OK key is offered only when the first entry is unlocked, because the cursor
            // starts on that entry.
            beginMenu(8, 1, getText(30), !getAchieved()[0] && !isAllUnlocked() ? null : getOkText(), -2, getReturnText(), 6);
            // Exactly 18 entries, so getAchieved() must have at least 18 flags. Locked entries show
            // title 145 with action -3, and the prefix marks whether the entry was visited.
            for(int msgKey = 0; msgKey < 18; ++msgKey) {
               // With isAllUnlocked every entry gets its real title and action 9, but the prefix
               // below still follows only the achieved flag.
               int titleKey = !getAchieved()[msgKey] && !isAllUnlocked() ? 145 : 67 + msgKey;
               int param = !getAchieved()[msgKey] && !isAllUnlocked() ? -3 : 9;
               if(getAchieved()[msgKey]) {
                  String msg = new String(getText(titleKey));
                  addItem(8, msgKey, (new StringBuffer().append(":  ").append(msg)).toString().toCharArray(), (char[][])null, param);
               } else {
                  String msg = new String(getText(titleKey));
                  addItem(8, msgKey, (new StringBuffer().append(";  ").append(msg)).toString().toCharArray(), (char[][])null, param);
               }
            }
            menu = build();
            break;
         case 9:
            // Still reads the list menu 8 that is being left. Its current value v picks title 67+v
            // and body 49+v; for example, entry 3 gives title 70 and body 52. Return goes back to
            // 8 through handleMenuCommand.
            beginMenu(9, 2, getText(67 + menu.getCurrentValue()), null, -3, getReturnText(), -1);
            addItem(9, 0, getText(49 + menu.getCurrentValue()), (char[][])null, -3);
            menu = build();
            break;
         case 10:
            GameBoard.gameMode = 0;
            setMode(2);
            beginMenu(10, 1, getText(65737), getOkText(), -2, getReturnText(), 5);
            addItem(10, 0, getText(65738), (char[][])null, 11);
            addItem(10, 1, getText(65739), (char[][])null, 12);
            menu = build();
            break;
         case 11:
            beginMenu(11, 1, getText(65738), getOkText(), -2, getReturnText(), 10);
            // flatMode is a level's index across all chapters in order, and startCursor counts the
            // rows added.
            int flatMode = 0;
            int startCursor = 0;
            String singlePlayerLabel = new String(getText(65740));
            String rivalLabel = new String(getText(65741));
            for(int groupId = 0; groupId < getChapterCount(); ++groupId) {
               for(int col = 0; col < getChapterSize(groupId); ++col) {
                  // Single-player levels are listed up to the highest reached level, and never
                  // fewer than levels 0 and 1, unless everything is unlocked.
                  if(flatMode <= Math.max(getHighestLevel(), 1) || isAllUnlocked()) {
                     if(getDuelKind(flatMode) == 0) {
                        String modeLabel = "";
                        // levelData holds 8 values per level; a positive value at offset 5 marks a
                        // level with a rival.
                        if(GameBoard.levelData[flatMode * 8 + 5] > 0) {
                           modeLabel = rivalLabel;
                        } else {
                           modeLabel = singlePlayerLabel;
                        }

                        int localColumn = flatMode;

                        // Subtracts the sizes of earlier chapters to get the position inside the
                        // chapter. With chapter sizes 4 and 4, level 6 gives 6-4=2 and is shown as
                        // entry 3.
                        for(int k = 0; k < groupId; ++k) {
                           localColumn -= getChapterSize(k);
                        }

                        String skillFg2 = new String(getText(144));
                        char[][] levelNumberText = { Integer.toString(getChapter(flatMode) + 1).toCharArray(), Integer.toString(localColumn + 1).toCharArray() };
                        addItem(11, flatMode, (new StringBuffer().append(skillFg2).append(" ").append(modeLabel)).toString().toCharArray(), levelNumberText, -1);
                        startCursor += 1;
                     }
                  }

                  flatMode += 1;
               }
            }

            // If no level qualified, the menu is restarted as style 2 with one message row.
            // onAction ignores style-2 menus, so choosing that row starts nothing.
            if(startCursor == 0) {
               beginMenu(11, 2, getText(65738), null, -2, getReturnText(), 10);
               addItem(11, 0, getText(65745), (char[][])null, -1);
            }

            menu = build();
            break;
         case 12:
            beginMenu(12, 1, getText(65739), getOkText(), -2, getReturnText(), 10);
            flatMode = 0;
            startCursor = 0;
            String easy = new String(getText(65743));
            String hard = new String(getText(65744));
            String both = new String(getText(65742));
            for(int evenness = 0; evenness < getChapterCount(); ++evenness) {
               for(int col = 0; col < getChapterSize(evenness); ++col) {
                  // Here startCursor counts every duel level seen, listed or not, so text key
                  // 146+startCursor follows the level's position among all duel levels.
                  if(getDuelKind(flatMode) != 0) {
                     // The first duel level is always listed. Later ones are listed only up to the
                     // highest reached level, with no minimum of 1 as in menu 11, unless all are
                     // unlocked.
                     if(startCursor == 0 || flatMode <= getHighestLevel() || isAllUnlocked()) {
                        char[] difficultyText = getText(146 + startCursor);
                        String skillFg2 = new String(difficultyText);
                        String orderingText = null;
                        // Rival levels read secondGoalTargets to choose between the hard and easy
                        // labels; levels without a rival get the third label.
                        if(GameBoard.levelData[flatMode * 8 + 5] > 0) {
                           if(secondGoalTargets[flatMode] > 0) {
                              orderingText = (new StringBuffer()).append(skillFg2).append(" ").append(hard).toString();
                           } else {
                              orderingText = (new StringBuffer()).append(skillFg2).append(" ").append(easy).toString();
                           }
                        } else {
                           orderingText = (new StringBuffer()).append(skillFg2).append(" ").append(both).toString();
                        }

                        addItem(12, flatMode, orderingText.toCharArray(), (char[][])null, -1);
                     }

                     startCursor += 1;
                  }

                  flatMode += 1;
               }
            }

            menu = build();
            break;
         case 13:
            if(!isLocalized()) {
            }

            beginMenu(13, 1, getText(65723), getOkText(), -2, getReturnText(), 5);
            // Language row (value 0) only for localized builds. Row values are 0, 1, 3 and 2,
            // which are the options onAction checks.
            if(isLocalized()) {
               addItem(13, 0, getText(65720), (char[][])null, -1);
            }
            addItem(13, 1, isSoundEnabled() ? getText(18) : getText(19), (char[][])null, -1);
            addItem(13, 3, isTutorialActive() ? getText(65746) : getText(65747), (char[][])null, -1);
            if(!isDemoLocked()) {
               addItem(13, 2, getText(65734), (char[][])null, 15);
            }

            PagedTextState settingsMenu = build();

            // onAction rebuilds menu 13 after toggling sound or the tutorial, and copying the old
            // index keeps the cursor on the row just toggled.
            if(previousKey == 13) {
               settingsMenu.setCurrentIndex(menu.getCurrentIndex());
            }

            menu = settingsMenu;
            break;
         case 15:
            // Yes goes through onAction case 15, which resets progress; No returns to settings.
            beginMenu(15, 2, null, getYesText(), -2, getNoText(), 13);
            addItem(15, 0, getText(65735), (char[][])null, -1);
            menu = build();
            break;
         case 16:
            int cancelParam = 65538;
            beginMenu(16, cancelParam, null, getYesText(), -1, getNoText(), 5);
            addItem(16, 0, getText(65716), (char[][])null, -1);
            menu = build();
            break;
         case 17:
            GameBoard.gameMode = 0;
            setMode(2);
            beginMenu(17, 2, null, getDoneText(), -1, getReturnText(), 5);
            addItem(17, 0, getText(47), (char[][])null, -1);
            menu = build();
            break;
         case 18:
            // A call with its own key as previousKey is a refresh: the list keeps its scroll
            // position and only the left key changes, and it disappears once the end is reached.
            if(previousKey == menuKey) {
               menu = currentMenu();
               if(isScrolledToEnd()) {
                  menu.setLeftSoftKey(null, -3);
               } else {
                  menu.setLeftSoftKey(getMoreText(), -2);
               }
            } else {
               menu = buildListMenu(18, null, -2, getReturnText(), 5, previousKey);
            }
            break;
         case 19:
            // Same refresh rule as 18, but at the end the left key becomes Done, which onAction
            // case 19 treats as leaving the list.
            if(previousKey == menuKey) {
               menu = currentMenu();
               if(isScrolledToEnd()) {
                  menu.setLeftSoftKey(getDoneText(), -2);
               } else {
                  menu.setLeftSoftKey(getMoreText(), -2);
               }
            } else {
               menu = buildListMenu(19, getMoreText(), -2, null, -3, previousKey);
            }
            break;
         case 20:
            menu = createSubMenu(menuKey, 5);
            break;
         case 21:
         case 22:
         case 60:
            menu = createSubMenu(menuKey, previousKey);
            break;
         case 23:
            // About box arguments: title, version and vendor from the abstract getters, in that
            // order.
            char[][] texts = new char[3][];
            texts[0] = getTitle().toCharArray();
            texts[1] = getAppVersion().toCharArray();
            texts[2] = getAppVendor().toCharArray();
            menu = buildDialog(23, 256, 65722, 65721, texts, previousKey);
            break;
         case 24:
            int cancelParam2 = 65538;
            beginMenu(24, cancelParam2, null, getYesText(), -1, getNoText(), 5);
            addItem(24, 0, getText(1), (char[][])null, -1);
            menu = build();
            break;
         case 25:
            beginMenu(25, 2, null, null, -3, null, -3);
            addItem(25, 0, getText(65736), (char[][])null, -3);
            menu = build();
            // Timeout 0 makes handleMenuTimeout case 25 run, which destroys the application.
            menu.setTimeout(0);
            break;
         case 26:
            beginMenu(26, 1, getText(65720), getOkText(), -2, getReturnText(), 13);
            for(int i = 0; i < TextBank.languageCount(); ++i) {
               addItem(26, i, TextBank.getLangName(i), (char[][])null, -1);
            }

            menu = build();
            break;
         case 27:
            int cancelParam3 = 65538;
            beginMenu(27, cancelParam3, null, getYesText(), -1, getNoText(), 5);
            addItem(27, 0, getText(65733), (char[][])null, -1);
            menu = build();
            break;
         case 28:
            char[] text = getTypedText();
            if(hasRoom()) {
               // When there is room, a copy gets one extra cell: '*' when the cursor is visible, a
               // space otherwise, so the line keeps its length in both blink phases. For example,
               // "AB" is shown as "AB*" or "AB ".
               char[] newText = new char[text.length + 1];
               System.arraycopy(text, 0, newText, 0, text.length);
               newText[text.length] = isCursorVisible() ? '*' : ' ';
               text = newText;
            }
            // With text typed the keys are OK and Delete; with none there is no left key and the
            // right key is Return. handleMenuCommand matches these same getter results.
            beginMenu(28, 4, null, (getTypedText()).length != 0 ? getOkText() : null, (getTypedText()).length != 0 ? -1 : -3, (getTypedText()).length != 0 ? getDeleteText() : getReturnText(), -1);
            addItem(28, 0, getText(65717), (char[][])null, -3);
            addItem(28, 1, text, (char[][])null, -3);
            menu = build();
            // Row 1 is the typed name, so the cursor sits on the text rather than the prompt.
            menu.setCurrentIndex(1);
            break;
         case 29:
            beginMenu(29, 2, null, getDoneText(), -2, null, -3);
            addItem(29, 0, getText(65719), (char[][])null, -1);
            menu = build();
            break;
         case 55:
            setMode(1);
            beginMenu(55, 1, getText(28), getOkText(), -2, getReturnText(), 5);
            // Starting a versus series clears both win counters and the round index.
            GameBoard.player1Wins = 0;
            GameBoard.player2Wins = 0;
            GameBoard.roundIndex = 0;
            addItem(55, 0, getText(32), (char[][])null, 56);
            addItem(55, 1, getText(33), (char[][])null, 57);
            addItem(55, 2, getText(34), (char[][])null, 58);
            menu = build();
            break;
         case 56:
         case 57:
         case 58:
            // Runs twice, each time swapping slot 0 and slot 4 of roundModes with a random
            // partner at dir and dir+3, where dir is 0 to 2. Both halves use the same dir so the
            // two triples stay aligned.
            int midiChannel = 0;
            while(midiChannel < 2) {
               int dir = 0;
               dir = Math.abs(((GameScreen)this).getRandom().nextInt()) % 3;
               byte temp = GameBoard.roundModes[0];
               GameBoard.roundModes[0] = GameBoard.roundModes[dir];
               GameBoard.roundModes[dir] = temp;
               temp = GameBoard.roundModes[4];
               GameBoard.roundModes[4] = GameBoard.roundModes[dir + 3];
               GameBoard.roundModes[dir + 3] = temp;
               ++midiChannel;
            }
            // The three series lengths differ only in roundCount: 1, 3 or 5 rounds.
            GameBoard.gameMode = 1;
            switch(menuKey) {
               case 56:
                  GameBoard.roundCount = 1;
                  break;
               case 57:
                  GameBoard.roundCount = 3;
                  break;
               case 58:
                  GameBoard.roundCount = 5;
                  break;
            }
            beginMenu(menuKey, 1, null, null, -2, null, 55);
            // Collects the duel levels that pass the same rule as menu 12, in order; index ends as
            // their count.
            int[] indexes = new int[20];
            int index = 0;
            flatMode = 0;
            startCursor = 0;
            for(int i = 0; i < getChapterCount(); ++i) {
               for(int m = 0; m < getChapterSize(i); ++m) {
                  if(getDuelKind(flatMode) != 0) {
                     if(startCursor == 0 || flatMode <= getHighestLevel() || isAllUnlocked()) {
                        indexes[index] = flatMode;
                        ++index;
                     }

                     ++startCursor;
                  }

                  ++flatMode;
               }
            }

            menu = build();
            setMode(1);
            // Picks one collected level at random. For example, levels {3, 7, 9} with a random
            // value of 10 give 10 % 3 = 1, so level 7. The match then starts at once through
            // screen state 8.
            setCurrentLevel(indexes[Math.abs(((GameScreen)this).getRandom().nextInt()) % index]);
            setScreenState(8);
            break;
      }

      return menu;
   }

   /**
    * Only the scrolling lists and dialogs are rebuilt on refresh, which updates their More, Done
    * or empty left key as they scroll.
    */
   public void refreshMenu(PagedTextState menu, int menuKey)
   {
      if(menuKey == 22 || menuKey == 60 || menuKey == 21 || menuKey == 23 || menuKey == 18 || menuKey == 19) {
         navigate(menuKey);
      }
   }

   public final PagedTextState createSubMenu(int menuKey, int previousKey)
   {
      PagedTextState menu = null;

      switch(menuKey) {
         case 20:
         case 50:
            // Help menu shared by keys 20 and 50; previousKey decides where Return goes.
            beginMenu(menuKey, 1, getText(16), getOkText(), -2, getReturnText(), previousKey);
            addItem(menuKey, 0, getText(22), (char[][])null, 21);
            addItem(menuKey, 1, getText(21), (char[][])null, 22);
            addItem(menuKey, 3, getText(23), (char[][])null, 60);
            // The about row (value 2, opening 23) is added only under key 20.
            if(menuKey == 20) {
               addItem(menuKey, 2, getText(65722), (char[][])null, 23);
            }

            menu = build();
            break;
         case 21:
            int textParam = 174;
            menu = buildDialog(menuKey, 256, 22, 25, (char[][])null, previousKey);
            break;
         case 22:
            menu = createDialogMenu(menuKey, previousKey);
            break;
         case 60:
            menu = buildDialog(menuKey, 256, 23, 24, (char[][])null, previousKey);
            break;
      }

      return menu;
   }

   public final PagedTextState createDialogMenu(int menuKey, int previousKey)
   {
      // Two argument texts for dialog 21/27: the skip text first, then the power-up text.
      char[][] buffer1 = new char[2][];
      buffer1[0] = getSkipText();
      buffer1[1] = getPowerUpText();
      int labelParam = 21;
      int textParam = 27;
      return buildDialog(menuKey, 256, 21, 27, buffer1, previousKey);
   }

   public final PagedTextState buildDialog(int menuKey, int style, int titleKey, int textKey, char[][] extraTexts, int previousKey)
   {
      PagedTextState menu;

      // Refresh of an open dialog: the text stays and only the left key changes, showing More
      // until scrolled to the end and then nothing.
      if(previousKey == menuKey) {
         menu = currentMenu();
         if(isScrolledToEnd()) {
            menu.setLeftSoftKey(null, -3);
         } else {
            menu.setLeftSoftKey(getMoreText(), -2);
         }
      } else {
         beginMenu(menuKey, style, getText(titleKey), getMoreText(), -2, getReturnText(), previousKey);
         addItem(menuKey, 0, getText(textKey), extraTexts, -1);
         menu = build();
      }

      return menu;
   }

   public final PagedTextState buildListMenu(int menuKey, char[] optionA, int paramA, char[] optionB, int paramB, int previousKey)
   {
      // Title is text 20 for both score lists; the caller chooses the soft keys.
      beginMenu(menuKey, 128, getText(20), optionA, paramA, optionB, paramB);
      // Rows are numbered from 1, and each row's value is its rank, i + 1.
      int nameCount = countEntries();
      for(int i = 0; i < nameCount; ++i) {
         int col;
         // shorten the name until the line fits on a single row, at most down to the marker alone
         for(col = 0; col < 3 && layoutLines(formatLine(i + 1, getNames()[i], getHighScores()[i], col), (char[][])null, 0, menuKey, i + 1).length != 1; ++col) {
            ;
         }
         addItem(menuKey, i + 1, formatLine(i + 1, getNames()[i], getHighScores()[i], col), (char[][])null, -1);
      }

      return build();
   }

   public final void releaseMenuResources()
   {
      // Undoes loadResources: text page 1 and the menu sprite bank are dropped so the next
      // loadResources reloads them.
      TextBank.unloadPage(1);
      clear();
      menuSprites = null;
      GameBoard.menuGraphics = null;
      System.gc();
   }

   /**
    * The language setup runs at most once per instance because of languageConfigured.
    */
   private void initLanguageConfig(char[] s)
   {
      if(languageConfigured) {
         return;
      }

      if(s != null) {
          // A language pair from the text bank configures that language; with no pair the
          // configuration is loaded instead.
          LanguageConfig.initLanguage(AppMidlet.getInstance(), new String(s));
      } else {
          LanguageConfig.loadLanguage(AppMidlet.getInstance());
      }

      languageConfigured = true;
   }

   public final void onAction(PagedTextState menu, int menuKey)
   {
      // The value passed to addItem for the selected row, not its position.
      int option = menu.getCurrentValue();

      switch(menuKey) {
         case 0:
            if(hasMultipleLanguages()) {
               TextBank.setLanguage(option);
               // Only this first-run path goes through the once-only guard; menu 26 below calls
               // LanguageConfig directly on every change.
               initLanguageConfig(TextBank.getLangPair(option));
               saveSettings(-1);
               setScreenState(10);
            }
            break;
         case 1:
            setSoundEnabled(option == 0);
            // && stops early, so if saving the game fails the settings are not saved, and the
            // save-error menu 29 is shown.
            if(saveGame(-1) && saveSettings(-1)) {
               navigate(3);
            } else {
               navigate(29);
            }
            break;
         case 3:
         case 4:
            handleMenuTimeout(menuKey);
            break;
         case 5:
            // Values 0 (continue) and 2 (new game without confirmation) are handled here; value 1
            // opens the level menu 10.
            if(option == 0) {
                setMode(2);
                setScreenState(8);
            } else if(option == 2) {
                navigate(28);
            } else if(option == 1) {
                navigate(10);
            }

            break;
         case 6:
            navigate(6);
            break;
         case 8:
            navigate(8);
            break;
         case 11:
            // Kind 2 is the style of the empty-list message built in createMenu, so selecting it
            // starts nothing.
            if(menu.getKindMasked() != 2) {
                setMode(0);
                setCurrentLevel(option);
                setScreenState(8);
            }
            break;
         case 12:
            // option >= 0 also blocks rows whose value is negative.
            if(menu.getKindMasked() != 2 && option >= 0) {
                setMode(1);
                setCurrentLevel(option);
                setScreenState(8);
            }
            break;
         case 13:
            if(hasMultipleLanguages() && option == 0) {
                navigate(26);
            } else if(option == 1) {
                // Toggles and saves at once, restarts music when sound was turned on, then
                // rebuilds 13 so the row text shows the new state.
                setSoundEnabled(!isSoundEnabled());
                saveSettings(-1);
                if(isSoundEnabled()) {
                    play(0, 0);
                }
                navigate(13);
            } else if(option == 3) {
                setTutorialOn(!isTutorialActive());
                saveSettings(-1);
                navigate(13);
            }
            break;
         case 15:
            resetProgress();
            saveGame(-1);
            navigate(5);
            break;
         case 18:
         case 21:
         case 22:
         case 23:
         case 60:
            navigate(menuKey);
            break;
         case 19:
            // Before the end, a refresh scrolls the list further; at the end, the submitted score
            // is reset to -1 and the main menu opens.
            if(!isScrolledToEnd()) {
                navigate(menuKey);
            } else {
                setSubmittedScore(-1);
                navigate(5);
            }
            break;
         case 26:
            if(hasMultipleLanguages()) {
               TextBank.setLanguage(option);
               char[] langPair = TextBank.getLangPair(option);
               if(langPair != null) {
                   LanguageConfig.initLanguage(AppMidlet.getInstance(), new String(langPair));
               } else {
                   LanguageConfig.loadLanguage(AppMidlet.getInstance());
               }

               // Unlike case 0, the screen state is set before settings are saved.
               setScreenState(9);
               saveSettings(-1);
            }
            break;
         case 29:
            navigate(3);
            break;
         case 56:
         case 57:
         case 58:
            if(menu.getKindMasked() != 2 && option >= 0) {
                setMode(1);
                setCurrentLevel(option);
                setScreenState(8);
            }
            break;
      }
   }

   public void showMainMenu()
   {
      setScreenState(8);
   }

   public final void handleMenuTimeout(int paramInt)
   {
      // Reached both from menu timeouts and from onAction cases 3 and 4, so a key press skips the
      // wait.
      switch(paramInt) {
         case 3:
            // The licensor and logo images are dropped before the next splash to free memory.
            setLicensorImage(null);
            setLogoImage(null);
            navigate(4);
            break;
         case 4:
            // Demo-locked builds skip the main menu and go straight to screen state 8.
            if(isDemoLocked()) {
               showMainMenu();
            } else {
               navigate(5);
            }
            setSplashImage(null);
            break;
         case 25:
            JQ2009.noOp();
            destroy();
            break;
      }
   }

   public final void handleMenuTick(int evtKey)
   {
      switch(evtKey) {
         case 1:
            // Below zero, the current sound choice is kept, both saves are tried (settings first)
            // and play moves on. Otherwise only the title digits are updated.
            --countdown;
            if(countdown < 0) {
               if(saveSettings(-1) && saveGame(-1)) {
                  navigate(3);
               } else {
                  navigate(29);
               }
            } else {
               currentMenu().setTitles(getCountdownText());
            }
            break;
         case 3:
         case 4:
            textBlinkOn = !textBlinkOn;
      }
   }

   public final void handleMenuCommand(PagedTextState menu, int menuKey, Object selection)
   {
      switch(menuKey) {
         case 9:
            // Choices are compared by identity, so the getters must return the same array objects
            // that were passed to beginMenu.
            if(selection == getReturnText()) {
               navigate(8);
            }
            break;
         case 14:
            if(selection == getYesText()) {
               onStart(AppMidlet.getInstance(), this);
            }
            navigate(13);
            break;
         case 16:
            if(selection == getYesText()) {
                saveSettings(-1);
                saveGame(-1);
                // The settings and game are saved before the catalog URL is opened.
                openUrl(AppMidlet.getInstance().getAppProperty("UNITYGAMECATALOGURL"));
            }
            break;
         case 17:
            setScreenState(8);
            break;
         case 24:
            if(selection == getYesText()) {
               navigate(25);
            }
            break;
         case 27:
            if(selection == getYesText()) {
               // Confirmed new game: the reset is saved before name entry, so an aborted entry
               // still leaves a cleared save.
               resetGame();
               saveGame(-1);
               navigate(28);
            } else if(selection == getNoText()) {
               navigate(5);
            }
            break;
         case 28:
            if(selection == getOkText()) {
               // OK with an empty name does nothing; in practice the OK key is only shown when
               // text exists.
               if((getTypedText()).length > 0) {
                  setPlayerName(getTypedText());
                  setScreenState(8);
                  saveGame(-1);
               }
            } else if(selection == getDeleteText()) {
               backspace();
            } else if(selection == getReturnText()) {
               navigate(5);
            }
            break;
      }
   }

   public final void onTextChanged()
   {
      // Rebuilds the current menu so name entry shows the new text and soft keys.
      navigate(currentId());
   }

   public final void onUpKey()
   {
   }

   public final void onDownKey()
   {
   }

   /**
    * A null or empty name is stored as "DEFAULT". The insert position goes to scoreRank and the raw
    * score goes to submittedScore.
    */
   public final void submitHighScore(char[] paramArrayOfChar, int error)
   {
      if(paramArrayOfChar == null || paramArrayOfChar.length == 0) {
         paramArrayOfChar = "DEFAULT".toCharArray();
      }

      setScoreRank(insertScore(paramArrayOfChar, error));
      setSubmittedScore(error);

      // insertScore gives -1 only when nothing changed, so any other result means the table needs
      // saving.
      if(getScoreRank() != -1) {
         saveGame(-1);
      }
   }

   /**
    * Inserts or updates a name in the descending score table held by getNames()/getHighScores(). If
    * the name is already present, it returns that index and raises its count only when the score
    * is higher. Otherwise it inserts at the first slot whose count is below the score and returns
    * that slot plus one. It returns -1 when the score beats no slot and the name is not already in
    * the table.
    */
   public final int insertScore(char[] value, int score)
   {
      int ret = -1;

      for(int i = 0; i < getHighScores().length; ++i) {
         String curName = new String(value);
         // An existing name is checked before the score comparison at every slot, so a name never
         // appears twice. An existing entry returns its index, even when the new score is lower.
         if(getNames()[i] != null && curName.equals(new String(getNames()[i]))) {
            if(score > getHighScores()[i]) {
               getHighScores()[i] = score;
            }
            return i;
         }
         else if(score > getHighScores()[i]) {
            // By default the shift drops the last entry. If the same name appears further down,
            // the shift stops at that slot so the old entry is overwritten instead of duplicated.
            int copyEnd = getHighScores().length - 1;
            if(getNames()[i] != null) {
               int j = i + 1;
               boolean ok = false;

               while(j < getHighScores().length && !ok) {
                  if(getNames()[j] != null && curName.equals(new String(getNames()[j]))) {
                     copyEnd = j;
                     ok = true;
                  }
                  ++j;
               }
            }
            // For example, names A,B,C,D with scores 50,40,30,20 and C scoring 45: at i=1, C is
            // found at 2, so only B moves down. The result is A,C,B,D with 50,45,40,20, and the
            // method returns 2.
            System.arraycopy(getNames(), i, getNames(), i + 1, copyEnd - i);
            System.arraycopy(getHighScores(), i, getHighScores(), i + 1, copyEnd - i);
            getNames()[i] = value;
            getHighScores()[i] = score;
            ret = i + 1;
            break;
         }
      }

      return ret;
   }

   public final int countEntries()
   {
      int nameCount;
      // Counts names from slot 0 until the first empty slot, up to 10.
      for(nameCount = 0; nameCount < 10 && getNames()[nameCount] != null; ++nameCount) {
         ;
      }
      return nameCount;
   }

   private boolean hasCatalogUrl()
   {
      return hasCatalogUrl;
   }

   public final Image getLogoImage()
   {
      return logoImage;
   }

   public void setLogoImage(Image paramImage)
   {
      logoImage = paramImage;
   }

   public final Image getLicensorImage()
   {
      if(logoImage == null) {
         setLicensorImage(ResourceLoader.loadImage("/licensor.png"));
      }
      return licensorImage;
   }

   public void setLicensorImage(Image paramImage)
   {
      licensorImage = paramImage;
   }

   public final char[][] getNames()
   {
      return names;
   }

   public final void setNames(char[][] paramArrayOfChar)
   {
      names = paramArrayOfChar;
   }

   public final int[] getHighScores()
   {
      return highScores;
   }

   /**
    * Setting new high scores resets submittedScore and scoreRank to 0.
    */
   public final void setHighScores(int[] paramArrayOfInt)
   {
      highScores = paramArrayOfInt;
      // A new table resets both values that describe the last submission to 0.
      setSubmittedScore(0);
      setScoreRank(0);
   }

   private void setSubmittedScore(int paramInt)
   {
      submittedScore = paramInt;
   }

   public final int getScoreRank()
   {
      return scoreRank;
   }

   private void setScoreRank(int paramInt)
   {
      scoreRank = paramInt;
   }

   public final boolean isTextBlinkOn()
   {
      return textBlinkOn;
   }

   public char[] formatLine(int i, char[] paramArrayOfChar, int j, int k)
   {
      StringBuffer localStringBuffer = new StringBuffer();
      // Rank, text 65732, the shortened name, text 65731, then the score. For example, rank 2,
      // "BOB", 1200 and k=0 give "2" + text + " BOB " + text + " 1200".
      localStringBuffer.append(i);
      localStringBuffer.append(getText(65732));
      localStringBuffer.append(" ");
      localStringBuffer.append(truncate(paramArrayOfChar, 3 - k));
      localStringBuffer.append(" ");
      localStringBuffer.append(getText(65731));
      localStringBuffer.append(" ");
      localStringBuffer.append(j);
      return localStringBuffer.toString().toCharArray();
   }

   /**
    * Names longer than max are cut to max characters and followed by the marker text 26. A name
    * that fits is appended whole.
    */
   private char[] truncate(char[] value, int max)
   {
      StringBuffer localStringBuffer = new StringBuffer();
      // With max 0 a non-empty name becomes the marker alone; an empty name gives an empty result.
      if(value.length > max) {
         localStringBuffer.append(value, 0, max);
         localStringBuffer.append(getText(26));
      } else if(value.length > 0) {
         localStringBuffer.append(value, 0, value.length);
      }
      return localStringBuffer.toString().toCharArray();
   }

   /**
    * Supply the three argument texts of the about dialog, menu 23.
    */
   public abstract String getTitle();
   public abstract String getAppVersion();
   public abstract String getAppVendor();
   /**
    * Called when the reset confirmed in menu 15 goes through, just before the game is saved.
    */
   public abstract void resetProgress();

   public Image getSplashImage()
   {
      return splashImage;
   }

   public void setSplashImage(Image backgroundImg)
   {
       splashImage = backgroundImg;
   }

   /**
    * Read by the main menu to decide whether the continue row is shown.
    */
   public abstract char[] getPlayerName();
}
