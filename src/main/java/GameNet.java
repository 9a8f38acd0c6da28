/*
 * Keeps the shared network status and fronts the Bluetooth link. host, join, search and connect
 * set state and start a BluetoothLink thread with a mode number. tick, run by the game loop, moves
 * state 4 to 5 and keeps network updates going. Packets arrive in received and are signalled on
 * signal, and receive copies them out under bufferLock. Methods return small codes with the
 * details in error, which errorMessage turns into text.
 */
import java.io.IOException;

abstract class GameNet {
   /**
    * 0 idle, 1 joining, 2 searching, 3 hosting or connecting, 4 just connected, 5 running.
    */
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
            error = BluetoothLink.lastError;
            return 3;
         }

         // Only one wait is made: if nothing has arrived when it ends the call returns 7, and a
         // timeout of 0 waits until notified.
         while(received == null) {
            synchronized(signal) {
               try {
                  signal.wait(timeout);
               } catch (InterruptedException e) {
               }
            }

            if (!BluetoothLink.connected) {
               error = BluetoothLink.lastError;
               return 3;
            }

            if (received == null) {
               error = null;
               return 7;
            }
         }

         synchronized(bufferLock) {
            // A longer packet is cut to the buffer's length; a shorter one leaves the buffer's
            // tail as it was.
            System.arraycopy(received, 0, buffer, 0, Utils.min(received.length, buffer.length));
            received = null;
         }
      } while(false);

      return 0;
   }

   public static final int send(byte[] data) {
      try {
         BluetoothLink.connection.send(data);
         return 0;
      } catch (IOException e) {
         error = e.toString();
         return 3;
      }
   }

   public static final String errorMessage(int code) {
      String text;
      // Codes 3, 4, 5 and 8 use texts 5, 3, 4 and 6, while 6, 7 and unknown codes share text 7.
      switch(code) {
      case 0:
         text = Text.get(0);
         break;
      case 1:
         text = Text.get(1);
         break;
      case 2:
         text = Text.get(2);
         break;
      case 3:
         text = Text.get(5);
         break;
      case 4:
         text = Text.get(3);
         break;
      case 5:
         text = Text.get(4);
         break;
      case 6:
      case 7:
      default:
         text = Text.get(7);
         break;
      case 8:
         text = Text.get(6);
      }

      if (error != null) {
         text = Utils.replaceString(text, error);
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

   public static final void cancelJoin() {
      BluetoothLink.cancelInquiry();
   }

   public static final void cancelSearch() {
      BluetoothLink.cancelServiceSearch();
   }

   public static final void tick() {
      if (state != 0 && state != 1 && state != 2 && state != 3) {
         // After onConnected, one tick updates the network, marks the game running and resumes
         // play.
         if (state == 4) {
            Utils.updateNetwork();
            state = 5;
            Utils.resumeGame();
         } else if (state != 6 && state == 5 && !Utils.isTransitioning() && !Utils.paused) {
            Utils.updateNetwork();
         }
      }

   }

   public static final void disconnect() {
      try {
         BluetoothServer.stop();
         // Failures, including no open connection, are ignored so that state always returns to 0.
         BluetoothLink.connection.close();
      } catch (Exception e) {
      }

      state = 0;
   }

   public static final void onConnected() {
      Utils.scheduleAction(19, 306, 0);
      state = 4;
   }

   public static final void onConnectionLost() {
      disconnect();
      if (Utils.stage == 3) {
         Utils.quitMatch();
      } else {
         Utils.scheduleAction(19, 301, 1);
      }
   }
}
