package unnamed;

/**
 * Multi-tap text input for keypad.
 *
 */
public abstract class MultiTapTextInput extends PointerCanvas {

    /**
     * Entered text.
     */
    private char[] typedText;
    /**
     * Entered digits.
     */
    private char[] pending;
    /**
     * Maximum size of text.
     */
    private int maxLength;
    /**
     * Upper bound on the number of entries in pending; processKeys stops accepting digits once
     * pending reaches it.
     */
    private int pendingLimit;
    /**
     * Index is the key code: key i cycles through keyMap[i]; entry 10 is null, so key 10 is
     * handled before the key loop in update and never reaches it.
     */
    public char[][] keyMap;
    public char[] digits;
    /**
     * Milliseconds until the current multi-tap character is committed; 0 means no commit is
     * waiting.
     */
    private int keyTimer;
    private boolean lowerCase;
    /**
     * Key whose character is still being cycled, or -1 when the last character is committed.
     */
    private int activeKey;
    private int keyIndex;
    /**
     * True while a character is uncommitted; the cursor blink stops and hasRoom reports false
     * meanwhile.
     */
    private boolean busy;
    private boolean cursorVisible;
    private int blinkTimer;
    
    /**
     * Initialize the keymap.
     */
    public final void initKeyMap() {
        digits = "0123456789".toCharArray();
        keyMap = new char[][]{
                    "0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(),
                    "def3".toCharArray(), "ghi4".toCharArray(), "jkl5".toCharArray(), "mno6".toCharArray(),
                    "pqrs7".toCharArray(), "tuv8".toCharArray(), "wxyz9".toCharArray(), null,
                    "_".toCharArray()
                };
        // Both buffers start empty so length checks and backspace work before any key press.
        typedText = new char[0];
        pending = new char[0];
        activeKey = -1;
        setPendingLimit(10);
        setMaxLength(15);
    }

    /**
     * Called when the text or the cursor changes.
     */
    public abstract void onTextChanged();

    /**
     * Called when the fire key is pressed.
     */
    public abstract void onUpKey();

    /**
     * Cancel text entry.
     *
     */
    public abstract void onDownKey();

    /**
     * Returns text
     *
     * @return char[]
     */
    public final char[] getTypedText() {
        return typedText;
    }

    /**
     * Returns hasRoom
     */
    public final boolean hasRoom() {
        return !busy && typedText.length < getMaxLength();
    }

    /**
     * Return cursorVisible
     *
     * @return cursorVisible
     */
    public final boolean isCursorVisible() {
        return cursorVisible;
    }
    
        /**
     * This method performs backspace.
     *
     * @return backspace
     */
    public final boolean backspace() {
        // Removing a character also drops any uncommitted key state, so the next press starts a
        // fresh character.
        boolean backspace = false;
        if (typedText.length != 0) {
            char[] nt = new char[typedText.length - 1];
            System.arraycopy(typedText, 0, nt, 0, typedText.length - 1);
            typedText = nt;
            onTextChanged();
            backspace = true;
            keyIndex = 0;
            activeKey = -1;
        }
        return backspace;
    }

    /**
     * Deletes pending numbers
     *
     * @return deletePending
     */
    public final boolean deletePending() {
        boolean deletePending = false;
        if (pending.length != 0) {
            char[] pending2 = new char[pending.length - 1];
            System.arraycopy(pending, 0, pending2, 0, pending.length - 1);
            pending = pending2;
            onTextChanged();
            deletePending = true;
        }
        return deletePending;
    }

    /**
     * Update method.
     *
     * @param time elapsed milliseconds
     */
    public final void updateText(int time) {
        if (!busy) {
            // Blinking pauses while a character is uncommitted; the cursor toggles every 500 ms
            // otherwise.
            blinkTimer -= time;
            if (blinkTimer < 0) {
                blinkTimer = 500;
                cursorVisible = !cursorVisible;
                onTextChanged();
            }
        }
        // Key 10 toggles case; during an uncommitted character it rewrites that character in the
        // new case and restarts its commit timer.
        if (isKeyDown(10)) {
            lowerCase = !lowerCase;
            if (activeKey >= 0) {
                if (busy) {
                    replaceLastChar(keyMap[activeKey][keyIndex]);
                }
                keyTimer = 2000;
            }
        } else if (isKeyDown(15)) {

            onUpKey();
        } else if (isKeyDown(16)) {
            onDownKey();

        } else if (isKeyDown(17)) {
            backspace();
        } else {
            for (int i = 0; i < keyMap.length; i++) {
                if (isKeyDown(0 + i)) {
                    // Pressing the same key again cycles its letters, e.g. on "abc2" four presses
                    // go a, b, c, 2 and a fifth wraps back to a. Single-character keys never cycle
                    // and always append a new character.
                    if (activeKey == i && keyMap[i].length > 1) {
                        keyIndex = (keyIndex + 1) % keyMap[i].length;
                        replaceLastChar(keyMap[i][keyIndex]);
                    } else if (typedText.length < getMaxLength()) {
                        activeKey = i;
                        keyIndex = 0;
                        busy = true;
                        appendChar(keyMap[i][0]);
                        onTextChanged();
                    }
                    // Single-character keys get 1 ms so they commit on this same update, since
                    // time is subtracted right below.
                    keyTimer = keyMap[i].length > 1 ? 2000 : 1;
                }
            }
            // The commit countdown runs only when no special key was pressed this update.
            if (keyTimer > 0) {
                keyTimer -= time;
                // On expiry the character is committed: cursor shown at once and the blink
                // restarted.
                if (keyTimer <= 0) {
                    keyTimer = 0;
                    activeKey = -1;
                    blinkTimer = 500;
                    cursorVisible = true;
                    keyIndex = 0;
                    busy = false;
                    onTextChanged();
                }
            }
        }
    }

    /**
     * This method will only update pending numbers.
     *
     * @param time elapsed milliseconds
     */
    public final void processKeys(int time) {
        // Digit-only variant of update: no multi-tap, digits go to pending and key 17 removes from
        // pending instead of text.
        if (!busy) {
            blinkTimer -= time;
            if (blinkTimer < 0) {
                blinkTimer = 500;
                cursorVisible = !cursorVisible;
                onTextChanged();
            }
        }
        if (isKeyDown(15)) {

            onUpKey();
        } else if (isKeyDown(16)) {

            onDownKey();
        } else if (isKeyDown(17)) {
            deletePending();
        } else if (pending.length < getPendingLimit()) {
            for (int i = 0; i < digits.length; i++) {
                if (isKeyDown(0 + i)) {
                    appendPending(digits[i]);
                    onTextChanged();
                }
            }
        }
    }

    /**
     * Writes current char into a string.
     *
     * @param ch
     */
    private void replaceLastChar(char ch) {
        // Assumes typedText is non-empty, which holds because it runs only after appendChar for the
        // active key.
        typedText[typedText.length - 1] = lowerCase ? ch : Character.toUpperCase(ch);
        onTextChanged();
    }

    /**
     * Adds new character to the end of string.
     *
     * @param ch char to add
     */
    private void appendChar(char ch) {
        // The array grows by one per character, so typedText.length is always the exact text length.
        char[] nt = new char[typedText.length + 1];
        System.arraycopy(typedText, 0, nt, 0, typedText.length);
        nt[typedText.length] = lowerCase ? ch : Character.toUpperCase(ch);
        typedText = nt;
    }

    /**
     * It will add the pressed numbers into the char array but will not print
     * them.
     *
     * @param digit
     */
    private void appendPending(char digit) {
        char[] pending2 = new char[pending.length + 1];
        System.arraycopy(pending, 0, pending2, 0, pending.length);
        pending2[pending.length] = digit;
        pending = pending2;
    }

    /**
     * @return the pendingLimit
     */
    public final int getPendingLimit() {
        return pendingLimit;
    }

    /**
     * Pending limit.
     *
     * @param pendingLimit the pendingLimit to set
     */
    public final void setPendingLimit(int pendingLimit) {
        this.pendingLimit = pendingLimit;
    }

    /**
     * @return the maxLength
     */
    public final int getMaxLength() {
        return maxLength;
    }

    /**
     * @param maxLength the maxLength to set
     */
    public final void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
