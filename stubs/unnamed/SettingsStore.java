package unnamed;

import java.util.Hashtable;

/**
 * STAND-IN for the outside purchase component that writes the upgrade flag ("bce_isUpgraded").
 * That component is not part of this project. This stand-in answers "not upgraded" (false) for
 * every key, unless a test's own call to set has stored a value.
 */
public final class SettingsStore {

	private static final Hashtable values = new Hashtable();

	/**
	 * The stored flag, or false when nothing was stored.
	 */
	public static boolean getBoolean(String key) {
		return Boolean.TRUE.equals(values.get(key));
	}

	/**
	 * Stores a flag; only tests call this.
	 */
	public static void set(String key, boolean value) {
		values.put(key, value ? Boolean.TRUE : Boolean.FALSE);
	}
}
