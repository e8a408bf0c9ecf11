/*
 * Adds empty pointer hooks for subclasses and passes key-state queries straight to the parent
 * class.
 */
package unnamed;

public abstract class PointerCanvas extends CommandScreen {
   public boolean pointerDown = false;

   public boolean isKeyDown(int code) {
      return super.isKeyDown(code);
   }

   public void pointerPressed(int x, int y) {
   }

   public void pointerDragged(int x, int y) {
   }

   public void pointerReleased(int x, int y) {
   }
}
