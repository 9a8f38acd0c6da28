/*
 * Loads binary blocks from numbered resources into a static slot table and keeps them until
 * released. Resource numbers 39 through 55 map to slots 0 through 16. Loading an already filled
 * slot does no I/O.
 */
import java.io.DataInputStream;

abstract class BlockCache
{
  private static byte[][] blocks = new byte[17][];

  public static final byte[] getBlock(int id)
  {
    return blocks[id];
  }

  public static final int loadBlock(int resource)
  {
    int id = resource - 39;
    if (blocks[id] == null)
    {
      try
      {
        DataInputStream input = new DataInputStream(Utils.loadResource(resource));
        try
        {
          // The count byte is read but not stored: for a count byte of 2 the array is 4 + 3*3 = 13
          // bytes, filled from the bytes that follow.
          int bytes = 4 + ((input.readUnsignedByte() & 0xFF) + 1) * 3;
          blocks[id] = new byte[bytes];
          input.readFully(blocks[id]);
        }
        catch (Exception e)
        {
        }
        input.close();
      }
      catch (Exception e)
      {
      }
    }

    // Returns the slot index, which getBlock expects, while releaseBlock expects the resource
    // number again.
    return id;
  }

  public static final void releaseBlock(int id)
  {
    // Clearing the slot lets a later loadBlock read the resource again.
    blocks[id - 39] = null;
  }
}
