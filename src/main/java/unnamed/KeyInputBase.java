/*
 * Turns platform key events into state bytes that the game polls once per frame. Raw codes map to
 * 23 slots, and under keyLock a press sets bit 1 and a release sets bit 2. commitKeyState copies
 * the live bytes into frameKeyState, then tags keys still held with bit 4 and clears finished
 * presses. A key reads as down in the snapshot only on the first frame after it was pressed.
 */
package unnamed;

public abstract class KeyInputBase extends SoundManagerBase {

	private Object keyLock;
	private byte[] keyState;
	private long lastKeyTime;
	private byte[] frameKeyState;

	public final void initKeyState() {
		keyState = new byte[23];
		frameKeyState = new byte[23];
		keyLock = new Object();
	}

	public boolean isKeyDown(int flaggedCode) {
		// bit 27 asks for the live state and consumes the press
		boolean tap = (flaggedCode & 134217728) != 0;
		int keyCode = flaggedCode & -134217729;
		byte[] useState = tap ? keyState : frameKeyState;
		// A tap first checks the frame snapshot with the untagged code. Only if that fails does it
		// check the live byte, and a held key is then marked released so the next commit clears
		// it.
		if (tap && isKeyDown(keyCode)) {
			return true;
		}
		// Example: a press gives live 1; a commit shows 1 (down) and leaves 5; the next commit
		// shows 5 (not down). A press and release inside one frame gives 3, which shows as down
		// once and is then cleared.
		boolean held = (useState[keyCode] & 1) != 0 && (useState[keyCode] & 4) == 0;
		if (tap && held) {
			keyState[keyCode] = (byte)(keyState[keyCode] | 2);
		}

		return held;
	}

	private final int mapKeyCode(int k) {
		switch (k) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			return k - 48;
		case '#':
			return 11;
		case '*':
			return 10;
		case -11:
			return 20;
		case -8:
			return 19;
		case -7:
			return 22;
		case -6:
			return 21;
		case -5:
			return 14;
		case -4:
			return 18;
		case -3:
			return 17;
		case -2:
			return 16;
		case -1:
			return 15;
		default:
			return -1;
		}
	}

	public final void keyPressed(int key) {
		if (GameBase.suspended) {
			return;
		}
		onKeyPressed(key);
		lastKeyTime = System.currentTimeMillis();
		updateKeyState(key, 1);
	}

	public final void keyReleased(int key) {
		if (GameBase.suspended) {
			if (key == '5') {
				GameBase.suspended = false;
				showNotify();
			}

			return;
		}

		updateKeyState(key, 2);
	}

	/**
	 * A press overwrites the slot with 1. A release only marks a slot that is already pressed, so
	 * releases with no matching press are ignored.
	 */
	private void updateKeyState(int key, int pressed) {
		int keyCode = mapKeyCode(key);
		synchronized (keyLock) {
			if (keyCode != -1) {
				if (pressed == 1) {
					keyState[keyCode] = (byte)pressed;
				} else if (keyState[keyCode] != 0) {
					keyState[keyCode] = (byte)(keyState[keyCode] | pressed);
				}
			}

		}
	}

	/**
	 * Marks every held key as released so it clears at the next commit.
	 */
	public final void onFreeze() {
		synchronized (keyLock) {
			for (int i = 0; i < 23; i++) {
				if (keyState[i] != 0) {
					keyState[i] = (byte)(keyState[i] | 2);
				}
			}
		}

	}

	public final void commitKeyState() {
		synchronized (keyLock) {
			System.arraycopy(keyState, 0, frameKeyState, 0, 23);

			for (int i = 0; i < 23; i++) {
				if ((keyState[i] == 7) || (keyState[i] == 3)) {
					keyState[i] = 0;
				} else if (keyState[i] != 0) {
					keyState[i] = (byte)(keyState[i] | 4);
				}
			}

		}
	}

	public abstract void onKeyPressed(int i);
}
