package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Menu engine: builds menus, dialogs and text pages as PagedTextState objects, keeps the current
 * one, runs its keys and timers once per frame and paints it through the DialogPanel hooks.
 * Each state carries its menu id. Soft key actions: -2 selects the current item, -1 is a
 * command, -3 is none, 0 or more opens that menu. Item targets: 0 or more opens that menu, -1
 * selects it, -3 makes it unselectable.
 */
public abstract class MenuBuilder extends MultiTapTextInput {

	/**
	 * The name entry menu; while it is shown the keys go to the multi-tap text input.
	 */
	private static final int NAME_MENU = 28;
	/**
	 * Tick period for pages that set no orientation, so the sound prompt counts down in seconds.
	 */
	private static final int DEFAULT_TICK = 1000;

	private PagedTextState current;
	private int entryId;
	private int entryKind;
	private char[] entryTitle;
	private char[] leftSoftLabel;
	private int leftSoftAction;
	private char[] rightSoftLabel;
	private int rightSoftAction;
	/**
	 * One Object[] {text, args, int[] {value, target}} per added item.
	 */
	private final Vector items = new Vector();
	private int elapsed;
	private int tickTime;
	private boolean timedOut;
	/**
	 * True until the first frame of a newly shown state has run.
	 */
	private boolean fresh;

	/**
	 * Builds the state for a menu id; previousId is the id shown so far.
	 */
	public abstract PagedTextState buildView(int menuId, int previousId);

	/**
	 * Called when the scroll position of a text page moves, and once when the page is first shown.
	 */
	public abstract void onMenuScroll(PagedTextState state, int menuId);

	/**
	 * Called when the current item is selected.
	 */
	public abstract void onMenuSelect(PagedTextState state, int menuId);

	/**
	 * Called once when the page has been shown for getTimeout() ms.
	 */
	public abstract void onMenuTimeout(PagedTextState state, int menuId);

	/**
	 * Called every getTickPeriod() ms (every second when it is 0).
	 */
	public abstract void onMenuTick(PagedTextState state, int menuId);

	/**
	 * Called for a soft key with action -1; label is that soft key's text, compared by reference.
	 */
	public abstract void onMenuCommand(PagedTextState state, int menuId, Object label);

	/**
	 * Fills the arguments into text and wraps it into lines.
	 */
	public abstract char[][] layoutLines(char[] text, char[][] args, int kind, int menuId, int itemIndex);

	/**
	 * Paints a menu page (menu states).
	 */
	public abstract void paintDialog(Graphics g, PagedTextState state, int menuId);

	/**
	 * Paints an in-game menu page over the game scene.
	 */
	public abstract void paintPage(Graphics g, PagedTextState state, int menuId);

	/**
	 * Returns the current menu; before any menu is shown it is an empty state with id -1.
	 */
	public final PagedTextState currentMenu() {
		if (current == null) {
			// The first call also resets the StateStack through clear.
			clear();
		}
		return current;
	}

	/**
	 * Returns the id of the current menu.
	 */
	public final int currentId() {
		return currentMenu().getMenuId();
	}

	/**
	 * Starts a new menu: title (may be null) and the two soft keys with their actions.
	 */
	public final void beginMenu(int menuId, int kind, char[] title, char[] textA, int actA, char[] textB, int actB) {
		entryId = menuId;
		entryKind = kind;
		entryTitle = title;
		leftSoftLabel = textA;
		leftSoftAction = actA;
		rightSoftLabel = textB;
		rightSoftAction = actB;
		items.removeAllElements();
	}

	/**
	 * Adds an item to the menu started by beginMenu; value is what getCurrentValue returns for it.
	 */
	public final void addItem(int menuId, int value, char[] text, char[][] args, int target) {
		// value and target travel in one int[] so build reads both back with the item.
		items.addElement(new Object[] { text, args, new int[] { value, target } });
	}

	/**
	 * Lays out the started menu into a new state, its cursor on the first selectable item. Extent
	 * starts at -1 (no timeout).
	 */
	public final PagedTextState build() {
		PagedTextState state = new PagedTextState();
		int count = items.size();
		int first = -1;
		state.initBuffers(count);
		// Slot 0 holds the menu id; clear writes -1 into the same slot.
		state.getStateInts()[0] = entryId;
		state.setKind(entryKind);
		state.setTitles(entryTitle == null ? null : layoutLines(entryTitle, null, entryKind, entryId, -1));
		state.setLeftSoftKey(leftSoftLabel, leftSoftAction);
		state.setRightSoftKey(rightSoftLabel, rightSoftAction);
		state.setTimeout(-1);
		for (int i = 0; i < count; i++) {
			Object[] item = (Object[])items.elementAt(i);
			int[] ints = (int[])item[2];
			state.setPage(i, layoutLines((char[])item[0], (char[][])item[1], entryKind, entryId, i), ints[0]);
			state.setTarget(i, ints[1]);
			// Items with target -3 are skipped. If every item is -3, Math.max below puts the
			// cursor on item 0.
			if (first == -1 && ints[1] != -3) {
				first = i;
			}
		}
		state.setCurrentIndex(Math.max(first, 0));
		// Emptied so no items carry over to the next menu.
		items.removeAllElements();
		return state;
	}

	/**
	 * Builds the menu through buildView and makes it current, with its soft key labels; a new state
	 * restarts the page timers.
	 */
	public final void navigate(int menuId) {
		// Read before current changes, so buildView is given the id shown so far.
		PagedTextState state = buildView(menuId, currentId());
		if (state == null) {
			return;
		}
		// When buildView returns the state already shown, its timers and fresh flag keep running,
		// so the timeout is not restarted.
		if (state != current) {
			elapsed = 0;
			tickTime = 0;
			timedOut = false;
			fresh = true;
		}
		current = state;
		((TextBase)this).setLeftKeyLabel(state.getLeftSoftLabel());
		((TextBase)this).setRightKeyLabel(state.getRightSoftLabel());
	}

	/**
	 * Drops the current menu and every scroll entry.
	 */
	public final void clear() {
		current = new PagedTextState();
		current.initBuffers(0);
		current.getStateInts()[0] = -1;
		current.setTimeout(-1);
		items.removeAllElements();
		((StateStack)this).resetStack();
	}

	/**
	 * Runs one frame of the current menu: text entry on the name menu, the tick and timeout hooks,
	 * the soft keys (21 left, 22 right), FIRE or 5 (the left soft key's action, or the item when it
	 * has none), UP/DOWN or 2/8 on lists and the scroll keys of StateStack on text pages.
	 */
	public final void handleMenuInput(int deltaMs) {
		// Decided once, before the hooks run, and used for the whole frame.
		boolean typing = currentId() == NAME_MENU;
		if (typing) {
			updateText(deltaMs);
		}
		PagedTextState state = currentMenu();
		int menuId = state.getMenuId();
		// A period of 0 or less falls back to one second.
		int period = state.getTickPeriod() > 0 ? state.getTickPeriod() : DEFAULT_TICK;
		elapsed += deltaMs;
		tickTime += deltaMs;
		if (tickTime >= period) {
			// Reset to 0 rather than reduced by the period. With a period of 1000 and a frame of
			// 1300, the next tick still waits a full 1000 ms.
			tickTime = 0;
			onMenuTick(state, menuId);
			// A hook may navigate away; the replaced state gets no further handling this frame.
			if (state != current) {
				return;
			}
		}
		// timedOut makes the timeout fire once per shown state; a timeout of -1 never fires.
		if (!timedOut && state.getTimeout() >= 0 && elapsed >= state.getTimeout()) {
			timedOut = true;
			onMenuTimeout(state, menuId);
		}
		if (state != current) {
			return;
		}
		int kind = state.getKindMasked();
		boolean list = kind == 1 || kind == 4 || kind == 8;
		// Text pages keep their scroll entry on top of the StateStack (DialogPanel.updateLayout).
		if (!list && kind != 0 && (((StateStack)this).scrollByKeys(0, 0) | fresh)) {
			fresh = false;
			onMenuScroll(state, menuId);
			if (state != current) {
				return;
			}
		}
		// Also cleared for list pages, which never reach the scroll hook.
		fresh = false;
		int[] ints = state.getStateInts();
		// Soft keys win over FIRE and arrows; only one action runs per frame.
		if (isKeyDown(21)) {
			runAction(state, menuId, ints[3], state.getLeftSoftLabel());
		} else if (isKeyDown(22)) {
			runAction(state, menuId, ints[4], state.getRightSoftLabel());
		} else if (isKeyDown(14) || (!typing && isKeyDown(5))) {
			// FIRE repeats the left soft key's action unless that action is -3.
			if (ints[3] != -3) {
				runAction(state, menuId, ints[3], state.getLeftSoftLabel());
			} else {
				runAction(state, menuId, -2, null);
			}
		} else if (list && !typing) {
			if (isKeyDown(15) || isKeyDown(2)) {
				moveCursor(state, false);
			} else if (isKeyDown(16) || isKeyDown(8)) {
				moveCursor(state, true);
			}
		}
	}

	/**
	 * Runs a soft key action; -2 acts on the current item by its target.
	 */
	private void runAction(PagedTextState state, int menuId, int action, char[] label) {
		if (action == -2) {
			// A menu with no items ignores a select.
			if (state.getTargets().length == 0) {
				return;
			}
			action = state.getTargets()[state.getCurrentIndex()];
			if (action == -1) {
				onMenuSelect(state, menuId);
				return;
			}
		} else if (action == -1) {
			onMenuCommand(state, menuId, label);
			return;
		}
		// -3 and any other negative action does nothing.
		if (action >= 0) {
			navigate(action);
		}
	}

	/**
	 * Moves the cursor to the next or previous selectable item, wrapping round; it stays put when
	 * no item is selectable.
	 */
	private void moveCursor(PagedTextState state, boolean down) {
		int[] targets = state.getTargets();
		// At most one full round. On a list of only -3 items the cursor ends where it started.
		for (int i = 0; i < targets.length; i++) {
			if (down) {
				state.nextPage();
			} else {
				state.prevPage();
			}
			if (targets[state.getCurrentIndex()] != -3) {
				return;
			}
		}
	}

	/**
	 * Paints the current menu in the menu states (4, 5, 11).
	 */
	public final void paintMenu(Graphics g) {
		paintDialog(g, currentMenu(), currentId());
	}

	/**
	 * Paints the current in-game menu (state 6).
	 */
	public final void paintList(Graphics g) {
		paintPage(g, currentMenu(), currentId());
	}
}
