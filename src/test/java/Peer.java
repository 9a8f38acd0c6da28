/**
 * The other phone of the two-player test, in a process of its own (one MicroEmulator and
 * one Bluetooth device a process): from the main menu it joins a game, plays its side
 * until the frame exchange reaches the given sequence number, prints the match as it
 * stands then, and goes on until its match pauses.
 */
public final class Peer
{
  public static void main(String[] args) throws Exception
  {
    Phone phone = new Phone();
    phone.toMainMenu();
    phone.choose("Two players");
    phone.waitFor(20);
    phone.choose("Join a game");
    int sequence = Integer.parseInt(args[0]);
    long end = System.currentTimeMillis() + 120000;
    // Runs until stage 3 has reached the given sequence, or for 120 s at most.
    while (System.currentTimeMillis() < end && (phone.getInt("stage") != 3 || (Integer) phone.get("FrameExchange", "sequence") < sequence))
    {
      phone.play();
      if (phone.getInt("stage") != 3)
      {
        // Only while searching; once stage is 3 the match runs without sleeping so it keeps up
        // with the host.
        Thread.sleep(20); // while the other phone is found
      }
    }
    System.out.println("PEER " + Phone.describe(phone));
    while (System.currentTimeMillis() < end && !(Boolean) phone.get("paused"))
    {
      phone.tick(1);
    }
    System.out.println("PEER paused " + phone.get("paused"));
    // Exits with status 0, which the host checks, and ends the process even while other threads
    // still run.
    System.exit(0);
  }
}
