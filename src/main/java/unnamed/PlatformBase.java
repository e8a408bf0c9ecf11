package unnamed;

import javax.microedition.midlet.MIDlet;

public abstract class PlatformBase extends KeyInputBase {

   /**
    * Destroys the app after the request is made; if the request throws, the app keeps running.
    */
   public final void openUrl(String url) {
      try {
         ((MIDlet)AppMidlet.getInstance()).platformRequest(url);
         this.destroy();
      } catch (Exception ex) {
         ;
      }
   }
}
