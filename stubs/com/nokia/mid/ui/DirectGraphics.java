// Stand-in for Nokia UI API's DirectGraphics, which no registry serves: draws
// an image flipped and rotated through MIDP 2's Graphics.drawRegion.
// A manipulation is a counter-clockwise rotation (0, 90, 180, 270) followed by
// the flips FLIP_HORIZONTAL and FLIP_VERTICAL.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Nokia's DirectGraphics is an interface with more methods; this class offers only drawImage.
 */
public class DirectGraphics
{
  public static final int FLIP_HORIZONTAL = 0x2000;
  public static final int FLIP_VERTICAL = 0x4000;

  // by counter-clockwise quarter turns
  private static final int[] ROTATIONS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 };
  private static final int[] MIRRORED = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

  private final Graphics g;

  DirectGraphics(Graphics g)
  {
    this.g = g;
  }

  public void drawImage(Image image, int x, int y, int anchor, int manipulation)
  {
    boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
    int angle = manipulation & 0x1FFF;
    if ((manipulation & FLIP_VERTICAL) != 0)
    {
      // a vertical flip is a horizontal one turned half round
      mirror = !mirror;
      angle += 180;
    }
    int turns = (angle / 90) % 4;
    int transform = mirror ? MIRRORED[turns] : ROTATIONS[turns];
    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
  }
}
