/**
 * Packs an int big-endian into frame bytes 2 to 5 and reads it back, so 258 is stored as 0, 0, 1,
 * 2. reportError sends code 8 to action 301, and any other code shows errorMessage text with
 * action 304.
 */
abstract class IntCodec
{
  // always reads bytes 2..5, whatever the offset
  public static final int readInt(byte[] buffer, int offset)
  {
    int i = 0;
    i <<= 8;
    i += buffer[2] & 255;
    i <<= 8;
    i += buffer[3] & 255;
    i <<= 8;
    i += buffer[4] & 255;
    i <<= 8;
    i += buffer[5] & 255;
    return i;
  }

  // always writes bytes 2..5, whatever the offset
  public static final void writeInt(int i, byte[] txBuffer, int offset)
  {
    txBuffer[2] = (byte) (i >> 24);
    txBuffer[3] = (byte) (i >> 16);
    txBuffer[4] = (byte) (i >> 8);
    txBuffer[5] = (byte) (i & 255);
  }

  public static void reportError(int res)
  {
    if (res == 8)
    {
      Utils.scheduleAction(19, 301, 0);
    }
    else
    {
      Utils.infoText = GameNet.errorMessage(res);
      Utils.scheduleAction(19, 304, 0);
    }
  }
}
