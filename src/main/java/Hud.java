import javax.microedition.lcdui.Graphics;

abstract class Hud {
   private static int mode;

   public static final int start(int mode) {
      int group = Main.loadGroup(8);
      Hud.mode = mode;
      return group;
   }

   public static final void draw(int tick, Graphics g) {
      int progress = Main.queueDepth > 0?98 * (Main.eventsSinceTick + 1) / Main.queueDepth:0;
      if (mode == 1) {
         Main.fillRect(g, 0, 0, 128, 160, 0);
         Main.drawProgressBar(g, 15, 139, 98, 6, progress, 16777215, 2307919, 16122422, 10160655);
      } else if (mode == 0) {
         int logo = Main.image(0);
         Main.fillRect(g, 0, 0, 128, 160, 16777215);
         Main.drawImage(logo, g, 64, 80, 3);
         int badge = Main.image(2);
         if (Main.frameTicks >= 666) {
            int top = (160 - Main.imageHeight(logo)) / 2;
            Main.drawImage(badge, g, (128 - Main.imageWidth(logo)) / 2 + 40, top + 49, 20);
         }

         if (Main.frameTicks >= 2000) {
            Main.drawProgressBar(g, 15, 139, 98, 6, progress, 491968, 7785976, 173033, 16777215);
         }
      }

   }
}
