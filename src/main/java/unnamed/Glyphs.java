/*
 * Returns a one-character array taken from a fixed twelve-symbol table by index.
 */
package unnamed;

public final class Glyphs {

	public static final int GLYPH_BASE = 8591;

	private Glyphs() {
		super();
	}

	public static char[] getGlyph(int index) {
		String glyphs = "╤╥←→╣╦╧↑↓╩╨╠";
		char c = glyphs.charAt(index);
		return new char[]{ c};
	}
}
