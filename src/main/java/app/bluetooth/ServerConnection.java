package app.bluetooth;

import java.io.IOException;

import v1.Addressable;
import v1.BtConnection;
import v1.BtServerSocket;

// internal object for bt_api
final class ServerConnection implements BtServerSocket {
   private final Object server;
   private final int port;

   private boolean open;

   public ServerConnection(final Object iNativeConnection, int port) {
      this.server = iNativeConnection;
      this.port = port;
      this.open = true;
   }

   private final synchronized boolean isOpen() { return this.open; }
   private final synchronized void setOpen(boolean val) { this.open = val; }

   @Override
   public final boolean setTimeout(int iTimeout) { return true; } // timeout is ignored for server sockets

   // every device is accepted
   @Override
   public final boolean accepts(Addressable iDevice) {
      return true;
   }

   @Override
   public final BtConnection accept(int time) throws java.lang.IllegalAccessException {
      // create a connection for the accepted socket
      Object connectedSocket = null;
      BluetoothServerSocketApi api = BluetoothServerSocketApi.getInstance();
      connectedSocket = api.acceptWithTimeout(server, time);
      // A null from the native accept, such as on a timeout, is passed on as null rather than as
      // an error.
      if(connectedSocket == null) return null;
      return new Connection(connectedSocket, port);
   }

   @Override
   public final void close() {
      try {
         try {
            BluetoothServerSocketApi.getInstance().close(server);
            // Marked closed only if the native close worked; any other failure comes out as an
            // IOException.
            setOpen(false);
         } catch(IOException error) { throw error; } catch(Throwable error) { throw new IOException(error.toString()); }
      } catch(Throwable error) { throw errorCheck(error); }
   }

   @Override
   public final boolean isActive() { return isOpen(); }

   @Override
   public final BtConnection accept() throws java.lang.IllegalAccessException {
      Object connectedSocket = null;
      BluetoothServerSocketApi api = BluetoothServerSocketApi.getInstance();
      connectedSocket = api.accept(server);
      if(connectedSocket == null) return null;
      return new Connection(connectedSocket, port);
   }

   @Override
   public final boolean isAvailable() { return true; }

   @Override
   public final int getChannel() {
      if(BluetoothSocketApi.getInstance().hasPort()) { // if the port is available, fetch the actual port that is used
         // Asks for the live port only when the socket API supports it and a socket exists;
         // otherwise gives the requested channel, which is -1 for service-record servers.
         Object socket = BluetoothServerSocketApi.getInstance().getSocket(server);
         if(socket != null)
            return BluetoothSocketApi.getInstance().getPort(socket);
      }
      return this.port;
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException errorCheck(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
