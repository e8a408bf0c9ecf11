/*
 * Moves the top entry of a stack of scroll steppers with the keys each frame. pushScroll works out
 * an entry's page step and limit, scrollByKeys changes only the top entry's position, and the
 * query methods read it back. Each entry holds 0 position, 1 page step, 2 step-mode limit, 3
 * pixels per step, 4 range, 5 direction and 6 page-mode flag.
 */
package unnamed;

/**
 * Small stack of up to five numeric steppers, each stored as seven shorts in scrollData.
 */
public abstract class StateStack extends InputHandler {

   private short[] scrollData;
   private int stackTop;
   public byte phase = 0;

   /**
    * Must run before pushScroll; 35 shorts is five entries of seven.
    */
   public final void resetStack() {
      stackTop = -1;
      scrollData = new short[35];
   }

   public final void pushScroll(int totalDuration, int stepSize, int speedFactor, int direction, boolean waitForInput) {
      // A push past the fifth entry overwrites the top one. Example: totalDuration 40, speedFactor
      // 8 and stepSize 12 give a page step of 5 and a limit of 7; a zero speedFactor sets both to
      // zero instead of dividing.
      stackTop = Math.min(stackTop + 1, 4);

      // seven shorts per stack entry
      int offset = stackTop * 7;
      if (speedFactor != 0) {
         short delta = (short)(totalDuration / speedFactor);
         scrollData[offset + 1] = delta;
         scrollData[offset + 2] = (short)(stepSize - delta);
      } else {
         scrollData[offset + 2] = 0;
         scrollData[offset + 1] = 0;
      }

      scrollData[offset + 3] = (short)speedFactor;
      scrollData[offset + 4] = (short)stepSize;
      scrollData[offset + 0] = 0;
      scrollData[offset + 6] = (short)(waitForInput ? 1 : 0);
      scrollData[offset + 5] = (short)direction;
   }

   public final void popScroll() {
      // Stops at 0, so after the first push only resetStack empties the stack.
      stackTop = Math.max(stackTop - 1, 0);
   }

   /**
    * Both parameters are ignored. Page mode moves by the page step, up to range - 1. Otherwise the
    * position moves one step at a time between 0 and the limit; direction 1 uses down/up and any
    * other value right/left. Returns whether the position changed.
    */
   public final boolean scrollByKeys(int unused1, int unused2) {
      boolean progressed = false;
      if (stackTop != -1) {
         int offset = stackTop * 7;
         boolean forward = scrollData[offset + 5] == 1;
         short current = scrollData[offset + 0];
         short maxBound = scrollData[offset + 2];
         short totalRange = scrollData[offset + 4];
         short delta = scrollData[offset + 1];
         boolean manualAdvance = scrollData[offset + 6] == 1;
         short oldValue = current;
         if (manualAdvance) {
            if ((isKeyPressed(KEY_FIRE) || isKeyPressed(KEY_RIGHT) || isKeyDown(21)) && current < totalRange - delta) {
               current = (short)Math.min(current + delta, totalRange - 1);
            }

            if (isKeyPressed(KEY_LEFT)) {
               current = (short)Math.max(current - delta, 0);
            }
         } else if (isKeyPressed(forward ? KEY_DOWN : KEY_RIGHT)) {
            if (current < maxBound) {
               current = (short)Math.min(current + 1, maxBound);
            }
         } else if (isKeyPressed(forward ? KEY_UP : KEY_LEFT)) {
            current = (short)Math.max(current - 1, 0);
         }

         scrollData[offset + 0] = current;
         progressed = oldValue != current;
      }

      return progressed;
   }

   public final boolean isScrolledToEnd() {
      if (stackTop != -1) {
         boolean result = false;
         int offset = stackTop * 7;
         short current = scrollData[offset + 0];
         short totalRange = scrollData[offset + 4];
         short delta = scrollData[offset + 1];
         // With a range of 12 and a page step of 5, positions 7 and above count as the end.
         if (current >= totalRange - delta) {
            result = true;
         }

         return result;
      }
      return true;
   }

   public final boolean isScrolledToTop() {
      if (stackTop != -1) {
         return scrollData[stackTop * 7 + 0] == 0;
      }
      return true;
   }

   public final int getScrollOffset() {
      int offset = stackTop * 7;
      return scrollData[offset + 0] * scrollData[offset + 3];
   }

   public final int getVisibleLines() {
      return scrollData[stackTop * 7 + 1];
   }

   public final int getTopLine() {
      int offset = stackTop * 7;
      return scrollData[offset + 0];
   }
}
