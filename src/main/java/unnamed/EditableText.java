package unnamed;

public abstract class EditableText extends MenuBuilder {

    /**
     * Represents the current input text.
     */
    private char[] text;
    /**
     * Maximum number of characters in the text field.
     */
    private int limit;
    /**
     * If it's demo mode.
     */
    private boolean demoMode;

    /**
     * 
     * Check demo mode.
     */
    public final void checkDemoMode() {
        // Demo mode is on when the UNITYDEMOMODE property exists, whatever its value.
        demoMode = AppMidlet.getInstance().getAppProperty("UNITYDEMOMODE") != null;
    }

    /**
     * 
     * Get current text to show on the surface.
     *
     * @param trunc
     * @return text
     */
    public final char[] getDisplayText(boolean trunc) {
        // A null text is replaced by an empty array, so callers always receive an array.
        if (text == null) {
            text = new char[0];
        }
        char[] s = text;
        // Truncated output is always 12 characters: the first 9 followed by "...". Text of up to
        // 12 characters is returned unchanged.
        if (trunc && s.length > 12) {
            s = new char[12];
            System.arraycopy(text, 0, s, 0, 12);
            String last = "...";
            System.arraycopy(last.toCharArray(), 0, s, 12 - last.length(), last.length());
        }
        return s;
    }

    /**
     * Sets the text.
     *
     * @param t
     */
    public final void setEntryText(char[] t) {
        // The array is stored as given, so later changes by the caller show up here.
        text = t;
    }

    /**
     * Providing demo restrictions.
     *
     * @return demoLock
     */
    public final boolean isDemoLocked() {
        // Demo restrictions apply only until the stored upgrade flag is set.
        return demoMode && !SettingsStore.getBoolean("bce_isUpgraded");
    }

    /**
     * Get the character limit for this screen.
     * 
     * @return the character limit
     */
    public final int getLimit() {
        return limit;
    }

    /**
     * Set the character limit for this screen.
     * 
     * @param limit the character limit
     */
    public final void setLimit(int limit) {
        this.limit = limit;
    }
}
