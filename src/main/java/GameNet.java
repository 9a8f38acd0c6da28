import java.io.IOException;

import javax.microedition.io.Connection;

abstract class GameNet {
   public static int state;
   public static String error;
   public static boolean isHost = false;
   public static Object bufferLock = new Object();
   public static Object signal = new Object();
   public static volatile byte[] received;
   static BluetoothLink link;

   public static final int receive(byte[] buffer, long timeout) {
      do {
         if (!BluetoothLink.connected) {
            error = BluetoothLink.error;
            return 3;
         }

         while(received == null) {
            synchronized(signal) {
               try {
                  signal.wait(timeout);
               } catch (InterruptedException e) {
               }
            }

            if (!BluetoothLink.connected) {
               error = BluetoothLink.error;
               return 3;
            }

            if (received == null) {
               error = null;
               return 7;
            }
         }

         synchronized(bufferLock) {
            System.arraycopy(received, 0, buffer, 0, Main.min(received.length, buffer.length));
            received = null;
         }
      } while(false);

      return 0;
   }

   public static final int send(byte[] data) {
      try {
         BluetoothLink current = link;
         BluetoothLink.connection.send(data);
         return 0;
      } catch (IOException e) {
         error = e.toString();
         return 3;
      }
   }

   public static final String errorMessage(int code) {
      String text;
      switch(code) {
      case 0:
         text = StringTable.get(0);
         break;
      case 1:
         text = StringTable.get(1);
         break;
      case 2:
         text = StringTable.get(2);
         break;
      case 3:
         text = StringTable.get(5);
         break;
      case 4:
         text = StringTable.get(3);
         break;
      case 5:
         text = StringTable.get(4);
         break;
      case 6:
      case 7:
      default:
         text = StringTable.get(7);
         break;
      case 8:
         text = StringTable.get(6);
      }

      if (error != null) {
         text = Main.joinMessage(text, error);
      }

      return text;
   }

   public static final void host() {
      isHost = true;
      state = 3;
      (new Thread(new BluetoothLink(1))).start();
   }

   public static final void stopServer() {
      BluetoothServer.stop();
   }

   public static final void join() {
      isHost = false;
      state = 1;
      (new Thread(new BluetoothLink(3))).start();
   }

   public static final void search() {
      state = 2;
      (new Thread(new BluetoothLink(4))).start();
   }

   public static final void connect() {
      state = 3;
      (new Thread(new BluetoothLink(5))).start();
   }

   public static final void pauseLink() {
      BluetoothLink.stopReading();
   }

   public static final void resumeLink() {
      BluetoothLink.startReading();
   }

   public static final void tick() {
      if (state != 0 && state != 1 && state != 2 && state != 3) {
         if (state == 4) {
            Main.syncFrame();
            state = 5;
            Main.startMatch();
         } else if (state != 6 && state == 5 && !Main.showDialog() && !Main.paused) {
            Main.syncFrame();
         }
      }

   }

   public static final void disconnect() {
      try {
         BluetoothServer.stop();
         ((Connection)BluetoothLink.connection).close();
      } catch (Exception e) {
      }

      state = 0;
   }

   public static final void onConnected() {
      Main.showScreen(19, 306, 0);
      state = 4;
   }

   public static final void onConnectionLost() {
      disconnect();
      if (Main.phase == 3) {
         Main.returnToMenu();
      } else {
         Main.showScreen(19, 301, 1);
      }
   }
}
