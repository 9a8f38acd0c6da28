/*
 * Tests the rules of the game's Bluetooth exchange without a second phone. Link implements
 * L2CAPConnection from a queue the test fills and keeps a list of what the game sends. linked
 * starts the game's BluetoothLink reader on that Link, localInput installs a side-0 controller
 * with fixed keys, and exchanging puts FrameExchange into a match under way. Each test queues
 * packets, calls exchange once, and inspects the sent packets and rxBuffer. The last two tests
 * check GameNet's receive timeout, how it reports a lost link, and its error texts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.bluetooth.L2CAPConnection;

import org.junit.Test;

/** The rules the Bluetooth match rests on, over a scripted link in place of the other phone. */
public class NetRulesTest
{
  /** The other phone's end of an L2CAP link: packets to deliver, and those sent to it. */
  static final class Link implements L2CAPConnection
  {
    /**
     * Packets for the game to read; receive blocks on take until the test adds one, and an empty
     * array stands for a lost link.
     */
    final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<byte[]>();
    /**
     * Each packet the game sent, in order.
     */
    final List<byte[]> sent = new ArrayList<byte[]>();

    public int receive(byte[] buffer) throws IOException
    {
      try
      {
        // take blocks, so a receive on the reader thread waits until the test queues a packet.
        byte[] packet = incoming.take();
        if (packet.length == 0)
        {
          throw new IOException("link lost");
        }
        // The caller's buffer must hold the whole packet, or arraycopy throws.
        System.arraycopy(packet, 0, buffer, 0, packet.length);
        return packet.length;
      }
      catch (InterruptedException e)
      {
        throw new IOException(e.toString());
      }
    }

    public synchronized void send(byte[] data)
    {
      // Cloned so that later writes into the caller's array do not change what was recorded.
      sent.add(data.clone());
    }

    public int getReceiveMTU()
    {
      return 128;
    }

    public int getTransmitMTU()
    {
      return 128;
    }

    public boolean ready()
    {
      // True only while a packet is queued, so a poll through ready never blocks.
      return !incoming.isEmpty();
    }

    public void close()
    {
    }
  }

  private final Link link = new Link();

  /** The game at its main menu, its Bluetooth reader started on the scripted link. */
  private Phone linked() throws Exception
  {
    Phone phone = new Phone();
    phone.toMainMenu();
    // BluetoothLink is loaded through the MIDlet class loader, so it is the same class the running
    // game uses.
    Constructor<?> reader = phone.gameClass("BluetoothLink").getConstructor(L2CAPConnection.class);
    Thread thread = new Thread((Runnable) reader.newInstance(link));
    // Daemon, so a reader still blocked in take does not keep the JVM alive after the tests.
    thread.setDaemon(true);
    thread.start();
    // Waits for the reader to set connected before any test sends.
    while (!(Boolean) phone.get("BluetoothLink", "connected"))
    {
      Thread.sleep(10);
    }
    return phone;
  }

  /** A match side whose first controller sends the given key input. */
  private static void localInput(Phone phone, int input) throws Exception
  {
    Class<?> unit = phone.gameClass("Unit");
    // Unit's no-argument constructor is not public, so it is opened by reflection.
    Constructor<?> create = unit.getDeclaredConstructor();
    create.setAccessible(true);
    Object controller = create.newInstance();
    Phone.invoke(controller, "setInput", input);
    // Only slot 0 gets a controller; slot 1 stays null.
    Object controllers = Array.newInstance(unit, 2);
    Array.set(controllers, 0, controller);
    phone.set("Utils", "controllers", controllers);
  }

  private static byte[] packet(int ack, int sequence, int input)
  {
    // Byte 0 carries the ack, byte 1 the sequence and byte 5 the input, with the rest zero;
    // packet(0, 1, 0x20) is {0, 1, 0, 0, 0, 0x20, 0}.
    return new byte[] { (byte) ack, (byte) sequence, 0, 0, 0, (byte) input, 0 };
  }

  /** The frame exchange of a match under way, on the host's side or the joiner's. */
  private static void exchanging(Phone phone, boolean host) throws Exception
  {
    phone.set("GameNet", "isHost", host);
    // reset runs before state is set, so the exchange starts from fresh counters at sequence 0
    // unless a test sets another.
    Phone.invoke(phone.gameClass("FrameExchange"), "reset");
    phone.set("FrameExchange", "state", 3);
  }

  private int exchange(Phone phone) throws Exception
  {
    return (Integer) Phone.invoke(phone.gameClass("FrameExchange"), "exchange");
  }

  @Test
  public void theJoinerAnswersEachFrameOnceAndResendsItForARepeatedRequest() throws Exception
  {
    Phone phone = linked();
    exchanging(phone, false);
    localInput(phone, 0x20);

    // The host sends frame 0 with input 4. The joiner answers with ack 0, sequence 1 and its own
    // input 0x20, and keeps the host's input in rxBuffer[5].
    link.incoming.add(packet(0, 0, 4));
    assertEquals(0, exchange(phone));
    assertArrayEquals(packet(0, 1, 0x20), link.sent.get(0)); // acknowledges frame 0, asks for 1
    assertEquals(4, ((byte[]) phone.get("FrameExchange", "rxBuffer"))[5]);

    // The local input changes, yet a repeated request for frame 0 gets the first answer again,
    // still 0x20, so a frame's answer is fixed once sent.
    localInput(phone, 0x08);
    link.incoming.add(packet(0, 0, 4)); // the host did not get the answer and asks again
    assertEquals(0, exchange(phone));
    assertArrayEquals(packet(0, 1, 0x20), link.sent.get(1));
  }

  @Test
  public void theHostSkipsAReplyToThePreviousFrame() throws Exception
  {
    Phone phone = linked();
    exchanging(phone, true);
    // With the host at sequence 5, the reply acking 4 is dropped. The one acking 5 fills rxBuffer,
    // and the host's own packet carries sequence 5 and input 0x10.
    phone.set("FrameExchange", "sequence", 5);
    localInput(phone, 0x10);

    link.incoming.add(packet(4, 7, 1)); // answers frame 4: a duplicate
    link.incoming.add(packet(5, 8, 2));
    assertEquals(0, exchange(phone));
    assertEquals(5, ((byte[]) phone.get("FrameExchange", "rxBuffer"))[0]);
    assertEquals(2, ((byte[]) phone.get("FrameExchange", "rxBuffer"))[5]);
    assertEquals(5, link.sent.get(0)[1]);
    assertEquals(0x10, link.sent.get(0)[5]);
  }

  @Test
  public void receiveTimesOutAndReportsALostLink() throws Exception
  {
    Phone phone = linked();
    Class<?> net = phone.gameClass("GameNet");
    byte[] buffer = new byte[7];
    // With nothing queued, a 100 ms receive returns 7 and leaves error null.
    assertEquals(7, Phone.invoke(net, "receive", buffer, 100L));
    assertNull(phone.get("GameNet", "error"));

    // The empty packet makes Link throw. receive then returns 3, error holds the exception text,
    // and errorMessage(3) prefixes "Connection failed: ".
    link.incoming.add(new byte[0]);
    assertEquals(3, Phone.invoke(net, "receive", buffer, 3000L));
    assertEquals("java.io.IOException: link lost", phone.get("GameNet", "error"));
    assertEquals("Connection failed: java.io.IOException: link lost", Phone.invoke(net, "errorMessage", 3));
  }

  @Test
  public void errorMessagesNameTheFailureAndItsDetail() throws Exception
  {
    Phone phone = new Phone();
    phone.toMainMenu();
    Class<?> net = phone.gameClass("GameNet");
    // The texts pair with the codes by position: 4 gives "No phone found.", 5 "No game found.", 8
    // "Cancelled." and 7 "Connection error.".
    String[] texts = { "No phone found.", "No game found.", "Cancelled.", "Connection error." };
    int[] codes = { 4, 5, 8, 7 };
    for (int i = 0; i < codes.length; i++)
    {
      assertEquals(texts[i], Phone.invoke(net, "errorMessage", codes[i]));
    }
    // Codes 1 and 2 append the stored error detail after their own text.
    phone.set("GameNet", "error", "no radio");
    assertEquals("Bluetooth is not available: no radio", Phone.invoke(net, "errorMessage", 1));
    assertEquals("Bluetooth is not allowed: no radio", Phone.invoke(net, "errorMessage", 2));
  }
}
