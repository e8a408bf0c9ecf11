/*
 * Shows the start screen as soon as it is constructed, then passes each MIDlet lifecycle call on
 * to that screen: startApp starts its thread, pauseApp pauses it, and destroyApp shuts it down
 * with true.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class AppMidlet extends MIDlet {

    private static CommandScreen currentScreen;
    /**
     * The active instance
     */
    private static AppMidlet instance;

    public AppMidlet(CommandScreen startScreen) {
        // Set here, so getInstance returns null until a subclass constructor has run.
        instance = this;
        currentScreen = startScreen;
        Display.getDisplay(this).setCurrent(startScreen);
    }

    /**
     * Get the active instance
     *
     * @return the active instance
     */
    public static AppMidlet getInstance() {
        return instance;
    }



    public void startApp() {
        currentScreen.startThread();
    }

    public void pauseApp() {
        currentScreen.pause();
    }

    public void destroyApp(boolean unconditional) {
        currentScreen.shutdown(true);
    }
    
}
