/*
 * Hosts a Bluetooth L2CAP link. startServer makes the device generally discoverable, keeping the
 * prior mode, opens a named service and then calls acceptClient. acceptClient blocks until a
 * client connects and starts a BluetoothLink on its own thread. Result codes follow
 * GameNet.errorMessage, with the detail in GameNet.error. stop closes the notifier and restores
 * the saved mode.
 */
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

abstract class BluetoothServer {
   private static L2CAPConnectionNotifier notifier;
   private static int savedMode;

   public static final int startServer() {
      LocalDevice localDevice;
      try {
         savedMode = (localDevice = LocalDevice.getLocalDevice()).getDiscoverable();
         // Failure is reported only when the device refuses and is neither already in GIAC mode
         // nor in mode 0.
         if (!localDevice.setDiscoverable(DiscoveryAgent.GIAC) && localDevice.getDiscoverable() != DiscoveryAgent.GIAC && localDevice.getDiscoverable() != 0) {
            GameNet.error = "javax.bluetooth.LocalDevice.setDiscoverable(DiscoveryAgent.GIAC) failed, localDevice.getDiscoverable() == 0x" + Integer.toString(localDevice.getDiscoverable(), 16);
            return 3;
         }
      } catch (BluetoothStateException e) {
         GameNet.error = e.toString();
         return 1;
      }

      try {
         notifier = (L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:177c33e0635411dbbd130800200c9a66;ReceiveMTU=128;TransmitMTU=128;authenticate=false;authorize=false;encrypt=false;name=REALVOLLEY");
      } catch (SecurityException e) {
         GameNet.error = e.toString();
         return 2;
      } catch (IOException e) {
         GameNet.error = "Connector.open: " + e.toString();
         return 3;
      }

      // Sets attribute 8 of the service record to the one-byte unsigned value 255.
      localDevice.getRecord(notifier).setAttributeValue(8, new DataElement(DataElement.U_INT_1, 255L));
      return acceptClient();
   }

   public static final int acceptClient() {
      try {
         // Blocks until a client connects or the notifier fails.
         L2CAPConnection connection = notifier.acceptAndOpen();
         GameNet.link = new BluetoothLink(connection);
         (new Thread(GameNet.link)).start();
         GameNet.error = null;
         return 0;
      } catch (BluetoothStateException e) {
         GameNet.error = "acceptAndOpen: " + e.toString();
         return 2;
      } catch (IOException e) {
         GameNet.error = e.toString();
         return 8;
      }
   }

   public static final void stop() {
      try {
         if (notifier != null) {
            notifier.close();
         }

         // Errors are swallowed so a shutdown of a half-built server still returns normally.
         LocalDevice.getLocalDevice().setDiscoverable(savedMode);
      } catch (Exception e) {
      }

   }
}
