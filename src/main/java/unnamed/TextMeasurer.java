package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A font that measures and draws character runs; GraphicalFont is one.
 */
public interface TextMeasurer {

	int getHeight();

	/**
	 * Width of the run chars[start] to chars[start + length - 1], as drawString draws it.
	 */
	int getTextWidth(char[] chars, int start, int length);

	void drawString(Graphics g, char[] chars, int start, int length, int x, int y, int anchor);
}
