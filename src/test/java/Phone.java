import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator runs it: Headless starts the MIDlet Utils from the
 * built jar through its own MIDlet class loader. The test then stops the
 * game's 83 ms loop and steps it itself, one tick and one paint at a time.
 */
final class Phone
{
  /**
   * Key codes handed to keyPressed: digits go as their characters ('5' is 53), the other keys as
   * these negative codes.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  final Class<?> game;
  final Object screen;
  private final Image frame;

  Phone(String... options) throws Exception
  {
    String[] args = new String[options.length + 1];
    System.arraycopy(options, 0, args, 0, options.length);
    // Headless takes its options first and the MIDlet class name last.
    args[options.length] = "Utils";
    Headless.main(args);
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    game = midlet.getClass();
    screen = get("screen");
    frame = Image.createImage(128, 160);
    // The static loop thread is read before stop, then joined for up to 5 s, so that once it has
    // ended only the test ticks the game.
    Field field = screen.getClass().getDeclaredField("thread");
    field.setAccessible(true);
    Thread loop = (Thread) field.get(null);
    invoke(screen, "stop");
    loop.join(5000);
  }

  /** One frame: the game's tick, then its paint. */
  void tick(int frames) throws Exception
  {
    for (int i = 0; i < frames; i++)
    {
      synchronized (screen)
      {
        call("tick");
      }
      invoke(screen, "paint", frame.getGraphics());
    }
  }

  /** Ticks until the static field holds the value, failing after a minute of game time. */
  void tickUntil(String field, Object value) throws Exception
  {
    // 720 ticks at 83 ms are about 60 s of game time.
    for (int i = 0; i < 720 && !value.equals(get(field)); i++)
    {
      tick(1);
    }
    // Checked again so that running out of ticks fails rather than returning.
    if (!value.equals(get(field)))
    {
      throw new AssertionError(field + " is " + get(field) + ", not " + value);
    }
  }

  /** The action id of the screen on show (the game's screen ids), -1 for a match. */
  int screen() throws Exception
  {
    int widget = getInt("activeWidget");
    return widget == -1 ? -1 : ((int[]) get("widgetActions"))[widget];
  }

  /** Ticks until the screen with that id is on show and done fading in. */
  void waitFor(int screen) throws Exception
  {
    // Only the screen id is checked after the loop, so a fade still running after 720 ticks
    // passes.
    for (int i = 0; i < 720 && (screen() != screen || getInt("transitionTime") > 0); i++)
    {
      tick(1);
    }
    if (screen() != screen)
    {
      throw new AssertionError("screen " + screen() + " is on show, not " + screen);
    }
  }

  /** Ticks until the match is on show again (after its loading screen). */
  void waitForMatch() throws Exception
  {
    // Unlike waitFor, this returns without failing when 720 ticks pass.
    for (int i = 0; i < 720 && (((int[]) get("widgetTypes"))[getInt("activeWidget")] != 1 || getInt("transitionTime") > 0); i++)
    {
      tick(1);
    }
  }

  /** From the start to the main menu: English, sound off. */
  void toMainMenu() throws Exception
  {
    // Screen 0 is the language list, where FIRE takes English; on screen 2, the sound question,
    // SOFT_RIGHT answers no; 3 is the main menu.
    waitFor(0);
    press(FIRE);
    waitFor(2);
    press(SOFT_RIGHT);
    waitFor(3);
  }

  /** Picks the list item with that text. */
  void choose(String item) throws Exception
  {
    String[] items = (String[]) get("listItems");
    int at = java.util.Arrays.asList(items).indexOf(item);
    if (at < 0)
    {
      throw new AssertionError(item + " is not in " + java.util.Arrays.toString(items));
    }
    // A press moves the selection by one, so presses repeat until it lands on the item.
    while (getInt("listSelection") != at)
    {
      press(getInt("listSelection") < at ? DOWN : UP);
      tick(8);
    }
    press(FIRE);
  }

  /** A new career with the first team, on to match select. */
  void startCareer() throws Exception
  {
    toMainMenu();
    choose("New game");
    waitFor(14);
    press(SOFT_LEFT);
    waitFor(7);
  }

  /** Starts the match chosen in match select, with a fixed seed so that a run repeats, and ticks until it begins. */
  void startMatch() throws Exception
  {
    call("setRandomSeed", 7);
    press(SOFT_LEFT);
    tickUntil("matchPhase", 1);
  }

  /** A new game started with all matches opened by their code, in the first match of the Beach Cup at its first serve. */
  static Phone inMatch() throws Exception
  {
    Phone phone = new Phone();
    phone.startCareer();
    phone.type("2556282437"); // ALLMATCHES
    phone.press(RIGHT);
    phone.tick(10);
    phone.startMatch();
    phone.tickUntil("matchPhase", 2);
    return phone;
  }

  /** Plays until the match is over. */
  void playMatch() throws Exception
  {
    // At most 20000 frames; stage stays 3 while the match runs.
    for (int i = 0; i < 20000 && getInt("stage") == 3; i++)
    {
      play();
    }
  }

  void hold(int key, int frames) throws Exception
  {
    invoke(screen, "keyPressed", key);
    tick(frames);
    invoke(screen, "keyReleased", key);
  }

  void type(String digits) throws Exception
  {
    for (char c : digits.toCharArray())
    {
      // The char widens to its code, which for a digit is the key code of that number key.
      press(c);
    }
  }

  /**
   * One tick held and one released, so the game sees the key down for a frame.
   */
  void press(int key) throws Exception
  {
    invoke(screen, "keyPressed", key);
    tick(1);
    invoke(screen, "keyReleased", key);
    tick(1);
  }

  Object get(String name) throws Exception
  {
    Field field = game.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  /** The match as both phones must see it: sequence, ball time, height and depth, the scores from this side. */
  static String describe(Phone phone) throws Exception
  {
    int[] ball = (int[]) phone.get("ball");
    return phone.get("FrameExchange", "sequence") + " " + phone.get("ballTime") + " " + ball[1] + " " + ball[2] + " "
        + java.util.Arrays.toString((int[]) phone.get("score"));
  }

  /** One of the game's classes (GameNet, FrameExchange ...), as MicroEmulator's MIDlet class loader holds it. */
  Class<?> gameClass(String name) throws Exception
  {
    // Loaded through the game's class loader: the same name on the test's class path would be
    // another class with its own statics.
    return game.getClassLoader().loadClass(name);
  }

  /** A static field of one of the game's classes. */
  Object get(String className, String name) throws Exception
  {
    Field field = gameClass(className).getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  void set(String className, String name, Object value) throws Exception
  {
    Field field = gameClass(className).getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  int getInt(String name) throws Exception
  {
    return ((Number) get(name)).intValue();
  }

  Object call(String name, Object... args) throws Exception
  {
    return invoke(game, name, args);
  }

  /**
   * One frame of a player on side 0, as a person plays: skips a message with fire,
   * makes the tutorial's moves, serves with 5, moves the player in the ball's lane under it (4 and 6 the front
   * player, 1 and 3 the back one) and jumps (5, 2) when the game reads that a jump
   * now meets the ball.
   */
  void play() throws Exception
  {
    int phase = getInt("matchPhase");
    if (get("messageText") != null && getInt("messageTicks") > 0)
    {
      press(FIRE);
      return;
    }
    boolean tutorial = getInt("matchType") == 1;
    if (tutorial && phase >= 2 && phase <= 5)
    {
      // Phase 2 presses '6', 3 '4', 4 '3' and 5 '1'.
      press("6431".charAt(phase - 2)); // the tutorial's moves, one player at a time
      return;
    }
    // The conditional binds looser than &&: outside the tutorial, serve only in phase 2 when side
    // 0 serves.
    if (tutorial ? phase == 8 : phase == 2 && getInt("server") == 0)
    {
      press('5');
      return;
    }
    if (tutorial ? phase == 6 || phase == 7 : phase == 5)
    {
      Object team = ((Object[]) get("players"))[0];
      Object[] units = (Object[]) field(team, "players");
      Object controller = ((Object[]) get("controllers"))[0];
      int[] target = (int[]) get("ballTarget");
      // Unit 0 jumps with '2', unit 1 with '5'.
      int[] jumps = { '2', '5' };
      // No jump in tutorial phase 6; there only moving is checked.
      for (int i = 0; phase != 6 && i < 2; i++)
      {
        if (jumpMeetsBall(units[i]))
        {
          press(jumps[i]);
          return;
        }
      }
      // Only a ball landing on side 0's half, at negative x, moves a player: unit 0 if the landing
      // depth is positive, else unit 1.
      if (target[0] < 0)
      {
        int i = target[2] > 0 ? 0 : 1;
        // Within 262144 of x 0 the lane is -131072, else -393216; a landing at -300000 sends the
        // player to -393216.
        boolean near = Math.abs(target[0]) < 262144;
        int x = ((int[]) field(units[i], "pos"))[0];
        // A press only while the player stands (state 0) and is not yet on the lane.
        if (x != (near ? -131072 : -393216) && (Integer) field(units[i], "state") == 0)
        {
          press(i == 0 ? (near ? '3' : '1') : (near ? '6' : '4'));
          return;
        }
      }
    }
    tick(1);
  }

  /** Whether a jump started now sends the ball over the net, by the game's own contact rule. */
  private boolean jumpMeetsBall(Object unit) throws Exception
  {
    if ((Integer) field(unit, "state") > 1)
    {
      return false;
    }
    int[] pos = (int[]) field(unit, "pos");
    int[] ball = new int[3];
    // Tries a jump that meets the ball k frames from now, k from 1 to 12; the body rises 26214 a
    // frame to 157284 at k 6 and is back at 0 at k 12.
    for (int k = 1; k <= 12; k++)
    {
      // Ball time advances by ballSpeed each frame.
      call("ballPositionAt", getInt("ballTime") + k * getInt("ballSpeed"), ball);
      int[] body = { pos[0], (k <= 6 ? k : 12 - k) * 26214, pos[2] };
      // The last argument is 4 while rising, 5 from the top on.
      int hit = (Integer) invoke(unit, "checkContact", ball, body, k < 6 ? 4 : 5);
      if (hit == 2 || hit == 3 || hit == 5)
      {
        return true;
      }
    }
    return false;
  }

  /** A field of an object of the game's. */
  static Object field(Object target, String name) throws Exception
  {
    // getDeclaredField sees only the object's own class, not fields it inherits.
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }

  /** A method of a class (static) or of an object, by name and argument count. */
  static Object invoke(Object target, String name, Object... args) throws Exception
  {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Method method : type.getDeclaredMethods())
    {
      // The first method with that name and count is taken; getDeclaredMethods has no set order,
      // so overloads of equal count are not told apart, and inherited methods are not searched.
      if (method.getName().equals(name) && method.getParameterCount() == args.length)
      {
        method.setAccessible(true);
        try
        {
          // Boxed arguments such as Integer are unboxed to int parameters.
          return method.invoke(target instanceof Class ? null : target, args);
        }
        catch (InvocationTargetException e)
        {
          // Rethrows the game's own exception or error unwrapped, so a test fails on it directly.
          if (e.getCause() instanceof Exception)
          {
            throw (Exception) e.getCause();
          }
          throw (Error) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(type.getName() + "." + name);
  }
}
