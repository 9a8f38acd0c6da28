/*
 * Full-screen canvas whose own thread calls Utils.tick and repaints at one frame per 83 ms. Hiding
 * the screen pauses it and clears held keys, and showing it resumes. stop ends the loop by
 * clearing the thread field, and key events become bit masks in pressedKeys.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends FullCanvas implements Runnable
{
  public static int pressedKeys;

  /**
   * The loop runs only while this field still names the running thread, so start, then stop and
   * start again, leaves a single loop running.
   */
  private static volatile Thread thread;
  private static volatile boolean paused;

  public GameScreen()
  {
    setFullScreenMode(true);
    DeviceControl.setLights(0, 100);
  }

  public final synchronized void start()
  {
    thread = new Thread(this);
    thread.start();
  }

  public final synchronized void stop()
  {
    thread = null; // the loop in run() ends on its next check
    this.notify(); // conditionally break wait
  }

  public final synchronized void pause()
  {
    paused = true;
    Utils.stopAllSounds();
    // Cleared so that keys held when the screen was hidden don't stay set.
    pressedKeys = 0;
  }

  public final synchronized void resume()
  {
    paused = false;
    this.notify(); // break wait
    Utils.updateMusic();
  }

  public final synchronized void paint(Graphics g)
  {
    // Painting is clipped to a 128 by 160 area.
    g.setClip(0, 0, 128, 160);
    Utils.paint(g);
  }

  public final void run()
  {
    Thread currentThread = Thread.currentThread();
    while (currentThread == thread)
    {
      // The loop also ends when stop clears the thread, since stop notifies the waiting thread.
      while (paused && currentThread == thread)
      {
        try
        {
          synchronized (this)
          {
            this.wait(); // pause
          }
        }
        catch (Exception e)
        {
        }
      }

      if (paused)
      {
        continue; // to pause check
      }

      long time = System.currentTimeMillis();

      synchronized (this)
      {
        Utils.tick();
      }

      if (currentThread == thread) // check conditional stop
      {
        repaint();
        serviceRepaints();

        // For example, if a tick and paint take 30 ms the thread waits 53 ms, and if they take 90
        // ms it only yields.
        long spare = 83L - (System.currentTimeMillis() - time);
        if (spare > 0L) // wait out the rest of the 83 ms frame
        {
          try
          {
            synchronized (this)
            {
              this.wait(spare);
            }
          }
          catch (Exception e)
          {
            // ignore
          }
        }
        else
        {
          Thread.yield();
        }
      }
    }
  }

  public static final int gameActionMask(int key)
  {
    int gameAction = Utils.screen.getGameAction(key);

    // Direction and fire bits (0x40 to 0x400) don't overlap the keypad bits of keyCodeMask (0x01
    // to 0x20).
    if (gameAction == Canvas.UP)
      return 0x0040;
    if (gameAction == Canvas.DOWN)
      return 0x0080;
    if (gameAction == Canvas.RIGHT)
      return 0x0200;
    if (gameAction == Canvas.LEFT)
      return 0x0100;
    if (gameAction == Canvas.FIRE)
      return 0x0400;

    return 0x0000;
  }

  public static final int keyCodeMask(int key)
  {
    if (key == Canvas.KEY_NUM4)
      return 8;
    if (key == Canvas.KEY_NUM6)
      return 0x0010;
    if (key == Canvas.KEY_NUM5)
      return 0x0020;
    if (key == Canvas.KEY_NUM1)
      return 0x0002;
    if (key == Canvas.KEY_NUM3)
      return 0x0004;
    if (key == Canvas.KEY_NUM2)
      return 0x0001;

    return 0;
  }

  public final synchronized void keyPressed(int key)
  {
    // Key codes -6 and -7 go to onSoftKey as 0 and 1 and skip the mask update.
    if (key == -6)
    {
      Utils.onSoftKey(0);
      return;
    }
    if (key == -7)
    {
      Utils.onSoftKey(1);
      return;
    }

    pressedKeys |= gameActionMask(key);

    Utils.onKey(key);
  }

  public final synchronized void keyReleased(int key)
  {
    // Release clears exactly the bits that the matching press set.
    pressedKeys &= ~gameActionMask(key);

    Utils.onKeyReleased(key);
  }

  public final synchronized void hideNotify()
  {
    pause();
  }

  public final synchronized void showNotify()
  {
    resume();
  }
}
