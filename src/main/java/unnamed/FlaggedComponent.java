package unnamed;

/**
 * Component with a bit set of flags; bit 1 is the active flag.
 */
public abstract class FlaggedComponent extends LoopCanvas implements SoundControl {

   public int flags = 0;

   public boolean hasFlag(int flag) {
      return (flags & flag) > 0;
   }

   /**
    * Changing bit 1 always calls stopAll and bit 2 always calls stopVibration, whether the bit is being
    * set or cleared.
    */
   public void setFlags(int flag, boolean to) {
      flags = to ? flags | flag : flags & ~flag;
      if ((flag & 1) > 0) {
         stopAll();
      }

      if ((flag & 2) > 0) {
         stopVibration();
      }

   }

   public void setSoundEnabled(boolean active) {
      setFlags(1, active);
   }

   public boolean isSoundEnabled() {
      return hasFlag(1);
   }

   public abstract void onResume();

   public abstract void onPause();

   public abstract void stopVibration();

   public abstract void stopAll();
}
