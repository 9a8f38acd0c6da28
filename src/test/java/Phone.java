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
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  final Class<?> game;
  final Object screen;
  private final Image frame;

  Phone(String... options) throws Exception
  {
    String[] args = new String[options.length + 1];
    System.arraycopy(options, 0, args, 0, options.length);
    args[options.length] = "Utils";
    Headless.main(args);
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    game = midlet.getClass();
    screen = get("screen");
    frame = Image.createImage(128, 160);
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
    for (int i = 0; i < 720 && !value.equals(get(field)); i++)
    {
      tick(1);
    }
    if (!value.equals(get(field)))
    {
      throw new AssertionError(field + " is " + get(field) + ", not " + value);
    }
  }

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

  int getInt(String name) throws Exception
  {
    return ((Number) get(name)).intValue();
  }

  Object call(String name, Object... args) throws Exception
  {
    return invoke(game, name, args);
  }

  /** A method of a class (static) or of an object, by name and argument count. */
  static Object invoke(Object target, String name, Object... args) throws Exception
  {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Method method : type.getDeclaredMethods())
    {
      if (method.getName().equals(name) && method.getParameterCount() == args.length)
      {
        method.setAccessible(true);
        try
        {
          return method.invoke(target instanceof Class ? null : target, args);
        }
        catch (InvocationTargetException e)
        {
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
