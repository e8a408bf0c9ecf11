package unnamed;

/**
 * Colour tables as 0xRRGGBB ints; the two gauge tables differ only in their sixth entry.
 */
public class Colors {

	public static final int[] rightGaugeColors = { 13110789, 440579, 14606046, 12518350, 209087, 10263190, 10247229 };
	public static final int[] leftGaugeColors = { 13110789, 440579, 14606046, 12518350, 209087, 14127616, 10247229 };
	public static final int[] flashColors = { 15192713, 15192713, 15192713, 15192713, 15192713 };
	public static final int[] backgroundColors = { 1420461, 6515503, 15707217 };
	public static boolean debugMode = false;
}
