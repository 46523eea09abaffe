package app.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import v1.BtConnection;

/**
 * Wraps a native Bluetooth socket. The connected flag reflects only this object's own connect and
 * close calls.
 */
final class Connection implements BtConnection {
   private final Object socket;
   private final int port;

   private boolean connected;

   public Connection(Object iNativeConnection, int port) {
      this.socket = iNativeConnection;
      this.port = port;
   }

   private final synchronized boolean isConnected() { return this.connected;  }
   private final synchronized void setConnected(boolean val) { this.connected = val; }

   @Override
   public final boolean connect() throws java.lang.IllegalAccessException {
      // If the native connect throws, the flag stays false.
      BluetoothSocketApi.getInstance().connect(socket);
      setConnected(true);
      return true;
   }

   @Override
   public final boolean setTimeout(int iTimeout) { return true; }

   @Override
   public final String getAddress() throws java.lang.IllegalAccessException {
      BluetoothSocketApi api = BluetoothSocketApi.getInstance();
      return api.getAddress(socket);
   }

   // any failure other than an IOException is reported as an IOException
   @Override
   public final void close() {
      try {
         boolean secure; try { secure = BluetoothDeviceWrapper.getInstance().isTrustSupported(); }
                         catch(Throwable error)   { secure = false; }

         try {
           // When the trust check reports true, the native socket is left open but the connection
           // is still marked as not connected.
           if(secure == false)
              BluetoothSocketApi.getInstance().close(socket);

           setConnected(false); // change status
         } catch(IOException error) { throw error; } catch(Throwable error) { throw new IOException(error.toString()); }
      } catch(Throwable error) { throw errorCheck(error); }
   }

   @Override
   public final boolean isActive() { return isConnected(); }

   @Override
   public final OutputStream openOutputStream() throws java.lang.IllegalAccessException {
      BluetoothSocketApi api = BluetoothSocketApi.getInstance();
      return api.getOutputStream(socket);
   }

   @Override
   public final InputStream openInputStream() throws java.lang.IllegalAccessException {
      BluetoothSocketApi api = BluetoothSocketApi.getInstance();
      return api.getInputStream(socket);
   }

   /**
    * Prefers the port the socket reports and falls back to the channel given at creation.
    */
   @Override
   public final int getChannel() { return (BluetoothSocketApi.getInstance().hasPort()==true) ? BluetoothSocketApi.getInstance().getPort(socket) : this.port; }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException errorCheck(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
