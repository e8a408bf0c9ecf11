package unnamed;

/**
 * Key helper: the logical keys of play and menus, each a digit key paired with a direction key.
 */
public abstract class KeyCodes extends EditableText {

	public static final int KEY_UP = 2;
	public static final int KEY_DOWN = 8;
	public static final int KEY_LEFT = 4;
	public static final int KEY_RIGHT = 6;
	public static final int KEY_FIRE = 5;

	/**
	 * True while the digit key or its paired direction key is down (2 up, 8 down, 4 left, 6 right,
	 * 5 fire; the direction slots of KeyInputBase are 15 to 18 and fire 14).
	 */
	public boolean isKeyPressed(int key) {
		// Any key other than 2, 8, 4 or 6 pairs with the fire slot 14, so isKeyPressed(1) is also
		// true while fire is down.
		int direction = key == KEY_UP ? 15 : key == KEY_DOWN ? 16 : key == KEY_LEFT ? 17 : key == KEY_RIGHT ? 18 : 14;
		return isKeyDown(key) || isKeyDown(direction);
	}
}
