/*
 * Runs the two-player mode over BlueCove's emulator stack. The first test makes this process's
 * phone the host and starts a second JVM running Peer to join it. It then steps the host through
 * the frame exchange and compares the match state each side prints at the same sequence number.
 * The second test needs no peer: Join ends on a status screen, and both Host and Join can be
 * cancelled back to the two-player menu. tickWhile waits on Bluetooth work that runs beside the
 * stepped game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.BeforeClass;
import org.junit.Test;

/** Two players on BlueCove's emulated stack; this process serves the emulator's RMI service. */
public class BluetoothTest
{
  /**
   * Runs once, before any Phone in this class starts, so BlueCove reads these properties when the
   * first MIDlet starts.
   */
  @BeforeClass
  public static void emulatedStack()
  {
    System.setProperty("bluecove.stack", "emulator");
    System.setProperty("bluecove.emu.rmiRegistry", "true");
    System.setProperty("bluecove.emulator.properties", "bluetooth.properties");
  }

  /**
   * Both tests start Host or Join from screen 20, the screen that "Two players" leads to.
   */
  private static Phone multiplayerMenu() throws Exception
  {
    Phone phone = new Phone();
    phone.toMainMenu();
    phone.choose("Two players");
    phone.waitFor(20);
    return phone;
  }

  /** Ticks, as slowly as a phone, until the static field of the class holds something else. */
  private static void tickWhile(Phone phone, String className, String field, Object value) throws Exception
  {
    // The limit is wall-clock time, not ticks; on timeout the loop just ends, and the caller's
    // next assertion reports the failure.
    long end = System.currentTimeMillis() + 60000;
    // Objects.equals lets the value be null, as when waiting for the notifier to be set.
    while (java.util.Objects.equals(value, phone.get(className, field)) && System.currentTimeMillis() < end)
    {
      phone.tick(1);
      // The sleep gives the Bluetooth threads, which run outside the stepped loop, time to
      // progress between ticks.
      Thread.sleep(20);
    }
  }

  @Test
  public void hostAndJoinerShareTheSeedAndPlayInLockstepAndAPausePausesBoth() throws Exception
  {
    Phone host = multiplayerMenu();
    host.choose("Host a game");
    // The host must be advertised before the peer process starts its search.
    tickWhile(host, "BluetoothServer", "notifier", null); // advertised
    // stderr is merged into stdout, so one reader drains all of the peer's output and reads its
    // PEER lines.
    Process peer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dbluecove.stack=emulator", "-Dsun.reflect.inflationThreshold=2147483647",
        "-cp", System.getProperty("java.class.path"), "Peer", "120").redirectErrorStream(true).start();
    BufferedReader said = new BufferedReader(new InputStreamReader(peer.getInputStream()));
    tickWhile(host, "Utils", "stage", 0);
    assertEquals(1, host.getInt("netMode"));
    // 120 is the same number passed to Peer, so both sides describe the match at the same
    // exchanged frame.
    while ((Integer) host.get("FrameExchange", "sequence") < 120)
    {
      host.play();
    }
    String mine = Phone.describe(host);
    String line;
    while ((line = said.readLine()) != null && !line.startsWith("PEER "))
    {
    }
    // describe yields "sequence ballTime height depth [a, b]", and the limit of 5 keeps the spaced
    // score text whole in the last field. Only the first four fields are compared, because each
    // side reports the score from its own side.
    String[] ours = mine.split(" ", 5);
    String[] theirs = line.substring(5).split(" ", 5);
    assertEquals(mine + " / " + line, ours[0] + ours[1] + ours[2] + ours[3], theirs[0] + theirs[1] + theirs[2] + theirs[3]);

    // Pausing the host must pause the peer too; the peer prints "PEER paused true" once its own
    // paused flag is set.
    host.press(Phone.SOFT_RIGHT);
    host.waitFor(15);
    while ((line = said.readLine()) != null && !line.startsWith("PEER paused"))
    {
    }
    assertEquals("PEER paused true", line);
    // Quitting from the pause menu, then confirming, must return to screen 3 with GameNet state 0.
    // The peer ends with System.exit(0).
    host.choose("Quit match");
    host.waitFor(16);
    host.press(Phone.SOFT_LEFT);
    host.waitFor(3);
    assertEquals(0, host.get("GameNet", "state"));
    assertEquals(0, peer.waitFor());
  }

  @Test
  public void noPhoneFoundIsAStatusAndHostAndJoinCanBeCancelled() throws Exception
  {
    Phone phone = multiplayerMenu();
    phone.choose("Host a game");
    phone.waitFor(21);
    tickWhile(phone, "BluetoothServer", "notifier", null);
    phone.press(Phone.SOFT_RIGHT);
    tickWhile(phone, "Utils", "activeWidget", phone.getInt("activeWidget"));
    assertEquals(20, phone.screen());

    phone.choose("Join a game");
    phone.waitFor(22);
    tickWhile(phone, "Utils", "activeWidget", phone.getInt("activeWidget"));
    assertEquals(25, phone.screen());
    assertEquals("No phone found.", phone.get("infoText"));
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor(20);

    Object listener = phone.get("BluetoothLink", "listener");
    phone.choose("Join a game");
    tickWhile(phone, "BluetoothLink", "listener", listener); // a new inquiry
    Thread.sleep(500);
    phone.press(Phone.SOFT_RIGHT);
    tickWhile(phone, "Utils", "activeWidget", phone.getInt("activeWidget"));
    assertEquals(20, phone.screen());
  }
}
