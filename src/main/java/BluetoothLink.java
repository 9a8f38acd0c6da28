/*
 * Runs one Bluetooth job per thread, chosen by the constructor's mode. Mode 0 receives 7-byte
 * packets over an L2CAP connection and hands each one to GameNet. Mode 1 starts the host server,
 * and mode 3 scans for devices. Mode 4 searches those devices for the game service, mode 5
 * connects to the first service found, and mode 6 tears the session down. Devices, services, the
 * agent and the listener are static and shared between steps, so modes 3, 4 and 5 must run in that
 * order. Result codes are 0 for success, 1 for a Bluetooth state error, 3 for an open failure, 4
 * for no devices, 5 for no services, 6 for another error and 8 for a cancel.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothLink implements Runnable, DiscoveryListener
{
  /**
   * Set false under the GameNet.signal lock just before notify, so a thread woken there sees the
   * disconnect.
   */
  static volatile boolean connected = false;
  static String lastError;
  public static L2CAPConnection connection;

  private static DiscoveryAgent agent;
  private static DiscoveryListener listener;
  private static volatile boolean inquiryDone;
  private static volatile boolean inquiryCancelled;
  private static volatile int searchId;
  private static volatile boolean searchDone;
  private static volatile boolean searchCancelled;
  private static Vector devices;
  private static Vector services;

  private int mode;

  public BluetoothLink(int mode)
  {
    this.mode = mode;
  }
  
  /**
   * Used only as the discovery listener, and it starts each scan with empty device and service
   * lists.
   */
  private BluetoothLink()
  {
    mode = 2;
    devices = new Vector();
    services = new Vector();
  }

  public BluetoothLink(L2CAPConnection connection)
  {
    mode = 0;
    BluetoothLink.connection = connection;
  }

  /**
   * Makes the local device non-discoverable, then runs a GIAC inquiry. It blocks on the listener's
   * monitor until inquiryCompleted sets inquiryDone and notifies. The lock is held from before
   * startInquiry until wait releases it, so that notify can only run after the wait begins or
   * after inquiryDone is already true.
   */
  private static int discoverDevices()
  {
    LocalDevice local;
    try
    {
      local = LocalDevice.getLocalDevice();
      local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
    }
    catch (BluetoothStateException ex)
    {
      GameNet.error = ex.toString();
      return 1;
    }

    agent = local.getDiscoveryAgent();
    listener = new BluetoothLink();
    try
    {
      synchronized (listener)
      {
	inquiryDone = false;
	agent.startInquiry(DiscoveryAgent.GIAC, listener);
	// The loop re-checks the flag, so interrupts and spurious wakeups just wait again.
	while (!inquiryDone)
	{
	  try
	  {
	    listener.wait();
	  }
	  catch (InterruptedException ex)
	  {
	  }
	}

	if (inquiryCancelled)
	{
	  GameNet.error = null;
	  return 8;
	}
      }
    }
    catch (BluetoothStateException ex)
    {
      GameNet.error = ex.toString();
      return 1;
    }

    if (devices.size() == 0)
    {
      GameNet.error = null;
      return 4;
    }
    else
    {
      GameNet.error = null;
      return 0;
    }
  }

  /**
   * Searches the found devices one at a time, each with the same lock-and-wait handshake as the
   * inquiry. Records from every device build up in services, and a cancel during any search
   * returns 8 at once.
   */
  private static int searchServices()
  {
    searchId = -1;
    try
    {
      Enumeration elements = devices.elements();
      while (elements.hasMoreElements())
      {
	RemoteDevice device = (RemoteDevice) elements.nextElement();
	synchronized (listener)
	{
	  searchDone = false;
	  // The search asks for attributes 0x100 to 0x102 along with the defaults and matches only
	  // this one service UUID. The id is kept so cancelServiceSearch can stop the current search,
	  // and serviceSearchCompleted resets it to -1.
	  searchId = agent.searchServices(new int[]{0x100, 0x101, 0x102}, new UUID[]{new UUID("177c33e0635411dbbd130800200c9a66", false)}, device, listener);
	  while (!searchDone)
	  {
	    try
	    {
	      listener.wait();
	    }
	    catch (InterruptedException ex)
	    {
	    }
	  }

	  if (searchCancelled)
	  {
	    GameNet.error = null;
	    return 8;
	  }
	}
      }
    }
    catch (BluetoothStateException ex)
    {
      GameNet.error = ex.toString();
      return 1;
    }

    if (services.size() == 0)
    {
      GameNet.error = null;
      return 5;
    }
    else
    {
      GameNet.error = null;
      return 0;
    }
  }

  public static void cancelInquiry()
  {
    if (listener != null)
    {
      // Ends the inquiry with INQUIRY_TERMINATED, which makes discoverDevices return 8.
      agent.cancelInquiry(listener);
    }
  }

  public static void cancelServiceSearch()
  {
    if (searchId != -1)
    {
      agent.cancelServiceSearch(searchId);
    }
  }

  /**
   * Opens the connection without authentication or encryption, then publishes a mode-0 link in
   * GameNet.link. Its receive thread starts before success is returned.
   */
  private static int connectService(ServiceRecord record)
  {
    try
    {
      L2CAPConnection connection = (L2CAPConnection) Connector.open(record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
      GameNet.link = new BluetoothLink(connection);
      (new Thread(GameNet.link)).start();
      GameNet.error = null;
      return 0;
    }
    catch (IOException ex)
    {
      GameNet.error = "Connector.open: " + ex.toString();
      return 3;
    }
    catch (Exception ex)
    {
      GameNet.error = ex.toString();
      return 6;
    }
  }

  public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
  {
    // Only devices of major class 0x200 are kept, and a device reported twice is stored once.
    if (deviceClass.getMajorDeviceClass() == 0x200 && !devices.contains(device))
    {
      devices.addElement(device);
    }
  }

  public final void servicesDiscovered(int transactionId, ServiceRecord[] records)
  {
    int i = records.length;
    // Records are added in reverse order of the array.
    while (--i >= 0)
    {
      services.addElement(records[i]);
    }
  }

  public final void inquiryCompleted(int discType)
  {
    inquiryDone = true;
    // Read by discoverDevices after it wakes, to tell a cancel apart from a normal end.
    inquiryCancelled = (discType == DiscoveryListener.INQUIRY_TERMINATED);
    synchronized (this)
    {
      this.notify();
    }
  }

  public final void serviceSearchCompleted(int transactionId, int responseCode)
  {
    searchId = -1;
    searchDone = true;
    // Read by searchServices after it wakes, to stop the search loop with code 8.
    searchCancelled = (responseCode == DiscoveryListener.SERVICE_SEARCH_TERMINATED);
    synchronized (this)
    {
      this.notify();
    }
  }

  public final void run()
  {
    switch (mode)
    {
      case 0:
        connected = true;
        try
        {
          byte[] packet = new byte[7];
          for (;;)
	  {
            connection.receive(packet);

            synchronized (GameNet.bufferLock)
            {
              // Written under bufferLock, and the consumer is then woken through GameNet.signal.
              GameNet.received = packet;
            }
            synchronized (GameNet.signal)
            {
              GameNet.signal.notify();
            }
          }
        }
        catch (IOException ex)
        {
          lastError = ex.toString();
          synchronized (GameNet.signal)
          {
            connected = false;
            GameNet.signal.notify();
          }
        }
        break;

      case 1:
        try
        {
          // On success the state becomes 0x0005 and the net game starts. Any other code goes to
          // reportError, and an unexpected exception is reported as 6.
          int result = BluetoothServer.startServer();
          synchronized (Utils.screen)
          {
            switch (result)
            {
              case 0:
                GameNet.state = 0x0005;
                Utils.startNetGame();
                break;
              default:
                IntCodec.reportError(result);
                break;
            }
          }
        }
        catch (Exception e)
        {
          GameNet.error = e.toString();
          IntCodec.reportError(6);
        }
        break;

      case 3:
        try
        {
          // 0 moves on to action 310, a cancel (8) goes to action 301, and any other code shows
          // its message with action 304.
          int result = discoverDevices();
          synchronized (Utils.screen)
          {
            switch (result)
            {
              case 0:
                Utils.scheduleAction(19, 310, 0);
                break;
              case 8:
                Utils.scheduleAction(19, 301, 0);
                break;
              default:
                Utils.infoText = GameNet.errorMessage(result);
                Utils.scheduleAction(19, 304, 0);
                break;
            }
          }
        }
        catch (Exception e)
        {
          GameNet.error = e.toString();
          IntCodec.reportError(6);
        }
        break;

      case 4:
        try
        {
          int result = searchServices();
          synchronized (Utils.screen)
          {
            switch (result)
	    {
              case 0:
                // Finding at least one service leads to action 307, which mode 5 needs because it
                // reads services.elementAt(0).
                Utils.scheduleAction(19, 307, 0);
                break;
              case 8:
                Utils.scheduleAction(19, 301, 0);
                break;
              default:
                Utils.infoText = GameNet.errorMessage(result);
                Utils.scheduleAction(19, 304, 0);
                break;
            }
          }
        }
        catch (Exception e)
        {
          GameNet.error = e.toString();
          IntCodec.reportError(6);
        }
        break;

      case 5:
        try
        {
          // With no stored service, elementAt throws, and this is caught and reported as code 6.
          int result = connectService((ServiceRecord) services.elementAt(0));
          synchronized (Utils.screen)
          {
            switch (result)
            {
              case 0:
                GameNet.state = 0x0005;
                Utils.startNetGame();
                break;
              default:
                IntCodec.reportError(result);
                break;
            }
          }
        }
        catch (Exception e)
        {
          GameNet.error = e.toString();
          IntCodec.reportError(6);
        }
        break;

      case 6:
        try
        {
          if (GameNet.isHost)
          {
            BluetoothServer.stop();
          }
          else
          {
            // The result of the connect is ignored here.
            connectService((ServiceRecord) services.elementAt(0));
          }
          GameNet.state = 0x0004;
        }
        catch (Exception e)
        {
          GameNet.error = e.toString();
        }
        // The state ends at 0x0004 whether or not the teardown threw.
        GameNet.state = 0x0004;
        break;
    }
  }
}
