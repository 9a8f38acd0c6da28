import java.io.DataInputStream;

abstract class StringTable
{
  private static String[] strings = null;

  public static final void loadStrings(int resource)
  {
    try
    {
      DataInputStream input = new DataInputStream(Utils.openResource(resource));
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

  public static final String getString(int id)
  {
    return strings[id];
  }
}
