/*
 * Draws the loading screen in the mode chosen by create: mode 1 is a black screen with a progress
 * bar, and mode 0 is a white splash with a logo, adding a badge once loadTimer reaches 666 and the
 * bar once it reaches 2000.
 */
import javax.microedition.lcdui.Graphics;

abstract class LoadingScreen {
   private static int mode;

   public static final int create(int mode) {
      int group = Utils.createWidget(8);
      LoadingScreen.mode = mode;
      return group;
   }

   public static final void draw(int tick, Graphics g) {
      // For example, 4 of 10 items loaded gives 98 * 5 / 10 = 49, and a zero total gives 0 instead
      // of dividing.
      int progress = Utils.loadTotal > 0?98 * (Utils.loadedCount + 1) / Utils.loadTotal:0;
      if (mode == 1) {
         Utils.fillRectColor(g, 0, 0, 128, 160, 0);
         Utils.drawProgressBar(g, 15, 139, 98, 6, progress, 16777215, 2307919, 16122422, 10160655);
      } else if (mode == 0) {
         int logo = Utils.ensureImage(0);
         Utils.fillRectColor(g, 0, 0, 128, 160, 16777215);
         Utils.drawImage(logo, g, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
         int badge = Utils.ensureImage(2);
         if (Utils.loadTimer >= 666) {
            // The badge sits 40 right of and 49 below the top-left corner of the centred logo.
            int top = (160 - Utils.imageHeight(logo)) / 2;
            Utils.drawImage(badge, g, (128 - Utils.imageWidth(logo)) / 2 + 40, top + 49, Graphics.TOP | Graphics.LEFT);
         }

         if (Utils.loadTimer >= 2000) {
            Utils.drawProgressBar(g, 15, 139, 98, 6, progress, 491968, 7785976, 173033, 16777215);
         }
      }

   }
}
