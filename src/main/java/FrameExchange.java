/**
 * Swaps one 7-byte frame per call in lockstep: the host sends and then waits for a reply, while
 * the client waits and then replies. Byte 0 holds a frame id, byte 1 a sequence number, bytes 2 to
 * 5 an int payload and byte 6 a key state. Two buffers take turns holding built frames, so a frame
 * the peer asks for again is resent unchanged. reset must run before the first exchange. State 0
 * turns the exchange off, in state 1 the host sends a random seed, and in state 2 the client sends
 * no input.
 */
abstract class FrameExchange
{
  public static int state;
  private static int localInput;
  public static int sequence;
  public static byte[] rxBuffer;
  private static int lastSeq;
  public static boolean inSync;
  public static boolean waiting;
  private static int bufferIndex;
  private static byte[] bufferA;
  private static byte[] bufferB;

  public static final void reset()
  {
    state = 0;
    sequence = 0;
    lastSeq = 0;
    rxBuffer = new byte[7];
    bufferIndex = 0;
    bufferA = new byte[7];
    bufferB = new byte[7];
    bufferA[0] = (byte) 0xFF; // mark empty
    bufferB[0] = (byte) 0xFF;
  }

  public static final int exchange()
  {
    if (state == 0)
    {
      return 0;
    }

    int frameId;
    int res;
    byte[] txBuffer;

    if (GameNet.isHost)
    {
      frameId = lastSeq; // must check unsigned values

      // If the id the peer last asked for is still held in a buffer, that frame is resent instead
      // of reading new input.
      if ((bufferA[0] & 0xFF) == frameId)
      {
        txBuffer = bufferA;
      }
      else if ((bufferB[0] & 0xFF) == frameId)
      {
        txBuffer = bufferB;
      }
      else
      {
        // Otherwise a new frame goes into the buffers in turn: bufferIndex 0 picks A, 1 picks B
        // and 2 picks A again.
        txBuffer = bufferIndex % 2 == 0 ? bufferA : bufferB;
        bufferIndex++;

        if (state != 1)
        {
          localInput = Utils.firstController().getInput();
          IntCodec.writeInt(localInput, txBuffer, 2);
          txBuffer[6] = Utils.firstController().getKeyState();
        }
        else
        {
          // The host seeds its own generator with the value it sends, so both sides can share one
          // random seed.
          int random = Utils.randomRange(0, 0xFFFF);
          IntCodec.writeInt(random, txBuffer, 2);
          Utils.setRandomSeed(random);
        }
        txBuffer[0] = (byte) frameId;
      }

      txBuffer[1] = (byte) sequence;

      // send message
      res = GameNet.send(txBuffer);
      if (res != 0)
      {
        return res;
      }

      // receive message
      rxBuffer = new byte[7];
      // Waits up to 3000 ms, and any nonzero result is returned to the caller as it is.
      res = GameNet.receive(rxBuffer, 3000L);
      if (res != 0)
      {
        return res;
      }

      // check for duplicate reply
      int duplicate = (rxBuffer[0] + 1) & 0xFF;
      int request = sequence & 0xFF;
      if (duplicate == request)
      {
        // receive message
        res = GameNet.receive(rxBuffer, 3000L);
        if (res != 0)
        {
          return res;
        }
      }

      lastSeq = rxBuffer[1] & 0xFF; // receivedId
    }
    else
    {
      // receive message
      rxBuffer = new byte[7];
      res = GameNet.receive(rxBuffer, 3000L);
      if (res != 0)
      {
        return res;
      }

      // check for duplicate
      int duplicate = (rxBuffer[0] + 1) & 0xFF;
      int request = sequence & 0xFF;
      if (duplicate == request)
      {
        // receive message again
        res = GameNet.receive(rxBuffer, 3000L);
        if (res != 0)
        {
          return res;
        }
      }

      frameId = lastSeq = rxBuffer[1] & 0xFF; // receivedId
      if ((bufferA[0] & 0xFF) == frameId)
      {
        txBuffer = bufferA;
      }
      else if ((bufferB[0] & 0xFF) == frameId)
      {
        txBuffer = bufferB;
      }
      else
      {
        txBuffer = bufferIndex % 2 == 0 ? bufferA : bufferB;
        bufferIndex++;
        if (state != 2)
        {
          localInput = Utils.firstController().getInput();
          IntCodec.writeInt(localInput, txBuffer, 2);
          txBuffer[6] = Utils.firstController().getKeyState();
        }

        txBuffer[0] = (byte) frameId; // receivedId
      }
      // When the host's byte 0 equals the low byte of sequence, the reply carries sequence+1, and
      // otherwise the current sequence.
      if (rxBuffer[0] == (byte) sequence)
      {
        txBuffer[1] = (byte) (sequence + 1);
      }
      else
      {
        txBuffer[1] = (byte) sequence;
      }

      // send message
      res = GameNet.send(txBuffer);
      if (res != 0)
      {
        return res;
      }
    }

    return 0;
  }
}
