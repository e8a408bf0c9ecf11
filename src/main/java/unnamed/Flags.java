package unnamed;

/**
 * Bit test used by the dialog painter on menu kinds.
 */
public final class Flags {

	/**
	 * True when any bit of flag is set in value.
	 */
	public static boolean hasFlag(int flag, int value) {
		// Any shared bit counts: hasFlag(6, 2) is true although bit 4 of 6 is clear.
		return (value & flag) != 0;
	}
}
