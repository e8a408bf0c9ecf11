/*
 * Adds an empty MIDlet start hook for subclasses to override.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public abstract class MidletScreen extends GameBase {

	public void onStart(MIDlet midlet, Displayable view) {
	}
}
