/*
 * Runs the frame loop and a keypad command layer on top of the key-state handling. On the event
 * thread, onKeyPressed matches typed sequences that start with '#' against the registered commands
 * and leaves any match in pendingCommand. run() takes that match at the start of the next frame,
 * then commits key state, ticks the subclass, repaints and sleeps out the frame delay. paint and
 * runTick both synchronise on this object, so drawContent never runs during onTick. Two built-in
 * commands toggle a text overlay that shows the frame rate and heap figures.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class CommandScreen extends PlatformBase {

   private int frameCount;
   private long lastFrameTime = 0L;
   public long elapsedMs = 0L;
   /**
    * Overlay rows: 0 shows frames per second, 1 free heap and 2 total heap; a null row is hidden.
    */
   private char[][] infoLines;
   /**
    * Index into commandList, set on the key thread and consumed by run(); -1 means nothing is
    * pending.
    */
   private int pendingCommand = -1;
   private int maxCommandLength = 0;
   private StringBuffer keyBuffer;
   private Vector commandList = new Vector();
   public static boolean debug = false;
   private TextMeasurer renderer;

   /**
    * Key state is built before onStart so the subclass can use it there. Registration order fixes
    * the indices: the first and third commands are the overlay toggles handled in run(), and only
    * the second reaches onCommand.
    */
   public CommandScreen() {
      this.infoLines = new char[3][];
      this.initKeyState();
      this.onStart();
      this.addCommand("#7377");
      this.addCommand("#3767");
      this.addCommand("#2006");
      this.setRunning(true);
   }

   public abstract int getFrameDelay();

   public final void addCommand(String command) {
      this.commandList.addElement(command);
      this.maxCommandLength = Math.max(command.length(), this.maxCommandLength);
   }

   public abstract void onCommand(String command);

   /**
    * '#' (35) always starts a fresh sequence. Digits are taken only while the sequence is shorter
    * than the longest command, '*' and '#' are always appended, and any other key abandons it. For
    * example '#','7','3','7','7' builds "#7377", which matches index 0 and queues it.
    */
   public final void onKeyPressed(int keyCode) {
      if (keyCode == 35) {
         this.keyBuffer = new StringBuffer();
      }

      if (this.keyBuffer != null) {
         if ((this.keyBuffer.length() < this.maxCommandLength && keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35) {
            this.keyBuffer.append((char)keyCode);
            int index = this.commandList.indexOf(this.keyBuffer.toString());
            if (index != -1) {
               this.keyBuffer = null;
               this.pendingCommand = index;
            }
         } else {
            this.keyBuffer = null;
         }
      }

   }

   public final synchronized void paint(Graphics g) {
      if (GameBase.suspended) {
         Font f = Font.getFont(0, 0, 8);
         Font font = g.getFont();
         g.setFont(f);
         String[] messages = new String[]{
            "Press 5 to Continue", 
            "Appuie sur 5 pour continuer", 
            "Premi 5 per continuare", 
            "Dr\u00fccke 5 zum Fortfahren", 
            "Pulsa 5 para continuar"};
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(16777215);
         int y = this.getHeight() / (g.getFont().getHeight() * messages.length) + g.getFont().getHeight() * 2;

         for (int i = 0; i < messages.length; i++) {
            g.drawString(
               messages[i], 
               (this.getWidth() >> 1) - (g.getFont().stringWidth(messages[1]) >> 1), 
               y, 
               20
            );
            y += 5 + Font.getDefaultFont().getHeight();
         }

         g.setFont(font);
      } else {
         this.drawContent(g);
         // The overlay is drawn only when row 0 or row 2 is on and a renderer is set. Rows sit at
         // fixed slots y = i * (font height + 1), so a hidden row leaves a gap.
         if (this.infoLines[0] != null || this.infoLines[2] != null) {
            if (this.renderer != null) {
               g.setClip(0, 0, 176, 208);
               int height = this.renderer.getHeight() + 1;
               int y = 0;

               for (int i = 0; i < 3; i++) {
                  char[] str = this.infoLines[i];
                  if (str != null) {
                     int width = this.renderer.getTextWidth(str, 0, str.length);
                     g.setColor(16711935);
                     g.fillRect(0, y, width, height);
                     g.setColor(0);
                     // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                     this.renderer.drawString(g, str, 0, str.length, 0, y, 20);
                  }

                  y += height;
               }
            }
         }
      }

   }

   public abstract void drawContent(Graphics g);

   public final void run() {
      this.initKeyState();
      this.lastFrameTime = System.currentTimeMillis();
      long fpsTimer = System.currentTimeMillis();
      int fps = 0;

      while (this.isRunning()) {
         // Each toggle switches a row between a "N/A" placeholder and null. Command 2 flips rows 1
         // and 2 together, and the timing code below overwrites the placeholders with live
         // figures.
         if (this.pendingCommand != -1) {
            if (this.pendingCommand == 0) {
               this.infoLines[0] = this.infoLines[0] == null ? "N/A".toCharArray() : null;
            } else if (this.pendingCommand == 2) {
               this.infoLines[2] = this.infoLines[1] = this.infoLines[2] == null ? "N/A".toCharArray() : null;
            } else {
               this.onCommand((String)this.commandList.elementAt(this.pendingCommand));
            }

            this.pendingCommand = -1;
         }

         this.commitKeyState();
         this.onStop();
         int frameDelay = this.getFrameDelay();
         this.runTick(frameDelay);
         refresh();
         ++fps;
         ++this.frameCount;
         this.checkPauseState();

         // always yield at least once per frame, then wait out the frame delay
         boolean first = true;
         while (true) {
            long now = System.currentTimeMillis();
            // Time left in this frame, counted from when the previous frame was stamped. With a 50
            // ms delay and 30 ms already spent, the thread sleeps 20 ms, then finds remaining <= 0
            // and closes the frame.
            int remaining = (int)(frameDelay - (now - this.lastFrameTime));
            if (first) {
               remaining = Math.max(1, remaining);
               first = false;
            }

            if (remaining <= 0) {
               this.lastFrameTime = now;
               char[][] l = this.infoLines;
               // Roughly once a second the frame count goes to row 0 if that row is shown, and the
               // count resets either way; the heap rows refresh every frame while row 2 is shown.
               if (now - fpsTimer > 1000L) {
                  fpsTimer = now;
                  if (l[0] != null) {
                     l[0] = Integer.toString(fps).toCharArray();
                  }

                  fps = 0;
               }

               if (l[2] != null) {
                  l[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                  l[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
               }
               break;
            }

            try {
               Thread.sleep(remaining);
            } catch (Exception e) {
               ;
            }
         }
      }

      // After the loop ends the subclass cleans up, then the MIDlet, if any, is told it is
      // destroyed.
      this.onLoopExit();
      if (AppMidlet.getInstance() != null) {
         AppMidlet.getInstance().notifyDestroyed();
      }

   }

   private synchronized void runTick(int delta) {
      this.onTick(delta);
   }

   public abstract void onTick(int deltaMs);

   public final void setRenderer(TextMeasurer r) {
      this.renderer = r;
   }
}
