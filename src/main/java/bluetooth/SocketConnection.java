/*
 * Wraps one platform Bluetooth socket held as a plain Object and passes connect, streams, address
 * and close to BluetoothSocketClient. A local connected flag, set by connect and cleared by close,
 * is all that isClosed reads. The flag starts false, so a socket made by ServerSocketConnection
 * reads as closed until connect is called on it.
 */
package bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.bluetooth2.BtConnection;

public final class SocketConnection implements BtConnection {
   private final Object socket;
   private final int port;

   private boolean connected;

   public SocketConnection(Object iNativeConnection, int port) {
      this.socket = iNativeConnection;
      this.port = port;
   }

   private final synchronized boolean isConnectedFlag() { return this.connected;  }
   private final synchronized void setConnected(boolean val) { this.connected = val; }

   @Override
   public final boolean connect() throws java.lang.IllegalAccessException {
      BluetoothSocketClient.getInstance().connect(socket);
      // Set only after the client's connect returns; if that throws, the flag keeps its old value.
      setConnected(true);
      return true;
   }

   @Override
   public final boolean shutdown(int iTimeout) { return true; }

   @Override
   public final String getRemoteAddress() throws java.lang.IllegalAccessException {
      BluetoothSocketClient api = BluetoothSocketClient.getInstance();
      return api.getRemoteAddress(socket);
   }

   // any failure other than an IOException is reported as an IOException
   @Override
   public final void close() {
      try {
         // If the trust check throws, the socket is treated as untrusted and closed.
         boolean secure; try { secure = BluetoothDeviceApi.getInstance().isTrusted(); }
                         catch(Throwable error)   { secure = false; }

         try {
           // When the device API reports trusted, the native socket is left open and only the flag
           // is cleared.
           if(secure == false)
              BluetoothSocketClient.getInstance().close(socket);

           setConnected(false); // change status
         } catch(IOException error) { throw error; } catch(Throwable error) { throw new IOException(error.toString()); }
      } catch(Throwable error) { throw sneakyThrow(error); }
   }

   @Override
   public final boolean isClosed() { return !isConnectedFlag(); }

   @Override
   public final OutputStream getOutputStream() throws java.lang.IllegalAccessException {
      BluetoothSocketClient api = BluetoothSocketClient.getInstance();
      return api.getOutputStream(socket);
   }

   @Override
   public final InputStream getInputStream() throws java.lang.IllegalAccessException {
      BluetoothSocketClient api = BluetoothSocketClient.getInstance();
      return api.getInputStream(socket);
   }

   @Override
   public final int getChannelId() { return (BluetoothSocketClient.getInstance().hasPortField()==true) ? BluetoothSocketClient.getInstance().getPort(socket) : this.port; }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
