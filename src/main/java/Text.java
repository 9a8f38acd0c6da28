/*
 * Loads a string table made of a count byte followed by that many UTF strings, which get then
 * reads by index. Errors are ignored, which keeps whatever was loaded so far.
 */
import java.io.DataInputStream;

abstract class Text
{
  private static String[] strings = null;

  public static final void load(int resource)
  {
    try
    {
      DataInputStream input = new DataInputStream(Utils.loadResource(resource));
      strings = new String[input.readUnsignedByte()];
      for (int i = 0; i < strings.length; i++)
      {
        strings[i] = input.readUTF();
      }
      input.close();
      System.gc();
    }
    catch (Exception e)
    {
    }
  }

  public static final String get(int id)
  {
    return strings[id];
  }
}
