package unnamed;

/**
 * Small stack of up to five numeric steppers, each stored as seven shorts in stateData.
 */
public abstract class StateStack extends InputHandler {

   private short[] stateData;
   private int stackTop;
   public byte phase = 0;

   /**
    * Must run before pushState; 35 shorts is five entries of seven.
    */
   public final void resetStack() {
      stackTop = -1;
      stateData = new short[35];
   }

   /**
    * Slots: 0 current, 1 delta = totalDuration/speedFactor, 2 max = stepSize-delta, 3 speedFactor,
    * 4 stepSize, 5 direction, 6 waitForInput. A full stack overwrites the top entry.
    */
   public final void pushState(int totalDuration, int stepSize, int speedFactor, int direction, boolean waitForInput) {
      stackTop = Math.min(stackTop + 1, 4);

      // seven shorts per stack entry
      int offset = stackTop * 7;
      if (speedFactor != 0) {
         // For example, totalDuration 100 and speedFactor 10 give delta 10, so stepSize 50 gives
         // max 40.
         short delta = (short)(totalDuration / speedFactor);
         stateData[offset + 1] = delta;
         stateData[offset + 2] = (short)(stepSize - delta);
      } else {
         stateData[offset + 2] = 0;
         stateData[offset + 1] = 0;
      }

      stateData[offset + 3] = (short)speedFactor;
      stateData[offset + 4] = (short)stepSize;
      stateData[offset + 0] = 0;
      stateData[offset + 6] = (short)(waitForInput ? 1 : 0);
      stateData[offset + 5] = (short)direction;
   }

   public final void popState() {
      // Never goes below entry 0, so the bottom entry stays active once pushed.
      stackTop = Math.max(stackTop - 1, 0);
   }

   /**
    * Moves the top value on key input and reports whether it changed; manual mode jumps by delta,
    * otherwise it moves by 1 within 0..max.
    */
   public final boolean stepValue(int unused1, int unused2) {
      boolean progressed = false;
      if (stackTop != -1) {
         int offset = stackTop * 7;
         boolean forward = stateData[offset + 5] == 1;
         short current = stateData[offset + 0];
         short maxBound = stateData[offset + 2];
         short totalRange = stateData[offset + 4];
         short delta = stateData[offset + 1];
         boolean manualAdvance = stateData[offset + 6] == 1;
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

         stateData[offset + 0] = current;
         progressed = oldValue != current;
      }

      return progressed;
   }

   public final boolean isComplete() {
      if (stackTop != -1) {
         boolean result = false;
         int offset = stackTop * 7;
         short current = stateData[offset + 0];
         short totalRange = stateData[offset + 4];
         short delta = stateData[offset + 1];
         // Done once current reaches stepSize - delta; an empty stack counts as done.
         if (current >= totalRange - delta) {
            result = true;
         }

         return result;
      }
      return true;
   }

   public final boolean isZero() {
      if (stackTop != -1) {
         return stateData[stackTop * 7 + 0] == 0;
      }
      return true;
   }

   /**
    * These getters assume a pushed entry; on an empty stack the index is negative and throws.
    */
   public final int getProduct() {
      int offset = stackTop * 7;
      return stateData[offset + 0] * stateData[offset + 3];
   }

   public final int getDelta() {
      return stateData[stackTop * 7 + 1];
   }

   public final int getValue() {
      int offset = stackTop * 7;
      return stateData[offset + 0];
   }
}
