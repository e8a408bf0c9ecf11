/*
 * Hands a URL to the platform, then destroys the screen; if the request throws, destroy is skipped
 * and the error is ignored.
 */
package unnamed;

public abstract class PlatformBase extends KeyInputBase {

   public final void openUrl(String url) {
      try {
         AppMidlet.getInstance().platformRequest(url);
         this.destroy();
      } catch (Exception ex) {
         ;
      }
   }
}
