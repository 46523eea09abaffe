/*
 * Wraps a platform server socket held as a plain Object and reaches it only through
 * ServerSocketBridge. accept and acceptNext hand each connected socket to a new SocketConnection
 * carrying the same port. The open flag starts true and is cleared only after the bridge closes
 * the socket. getChannelId prefers the port read from the live socket over the one given to the
 * constructor.
 */
package bluetooth;

import java.io.IOException;

import app.bluetooth2.Addressable;
import app.bluetooth2.BtConnection;
import app.bluetooth2.BtServerSocket;

// internal object for bt_api
public final class ServerSocketConnection implements BtServerSocket {
   private final Object server;
   private final int port;

   private boolean open;

   public ServerSocketConnection(final Object iNativeConnection, int port) {
      this.server = iNativeConnection;
      this.port = port;
      this.open = true;
   }

   private final synchronized boolean isOpenFlag() { return this.open; }
   private final synchronized void setOpen(boolean val) { this.open = val; }

   @Override
   public final boolean listen(int iTimeout) { return true; } // timeout is ignored for server sockets

   // every device is accepted
   @Override
   public final boolean bind(Addressable iDevice) {
      return true;
   }

   @Override
   public final BtConnection accept(int time) throws java.lang.IllegalAccessException {
      // create a connection for the accepted socket
      Object connectedSocket = null;
      ServerSocketBridge api = ServerSocketBridge.getInstance();
      // A null result from the bridge is passed on as null, not wrapped.
      connectedSocket = api.acceptWithTimeout(server, time);
      if(connectedSocket == null) return null;
      return new SocketConnection(connectedSocket, port);
   }

   @Override
   public final void close() {
      try {
         try {
            ServerSocketBridge.getInstance().close(server);
            // Reached only if the bridge's close returned normally, so a failed close leaves
            // isListening true.
            setOpen(false);
         } catch(IOException error) { throw error; } catch(Throwable error) { throw new IOException(error.toString()); }
      } catch(Throwable error) { throw sneakyThrow(error); }
   }

   @Override
   public final boolean isListening() { return isOpenFlag(); }

   @Override
   public final BtConnection acceptNext() throws java.lang.IllegalAccessException {
      Object connectedSocket = null;
      ServerSocketBridge api = ServerSocketBridge.getInstance();
      connectedSocket = api.accept(server);
      if(connectedSocket == null) return null;
      return new SocketConnection(connectedSocket, port);
   }

   @Override
   public final boolean isAcceptCloseable() { return true; }

   @Override
   public final int getChannelId() {
      // Falls back to the constructor port when the port field is not available or the bridge
      // returns no socket.
      if(BluetoothSocketClient.getInstance().hasPortField()) { // if the port is available, fetch the actual port that is used
         Object socket = ServerSocketBridge.getInstance().getSocket(server);
         if(socket != null)
            return BluetoothSocketClient.getInstance().getPort(socket);
      }
      return this.port;
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable, checked or not, is thrown unchanged.
      // The RuntimeException return type only lets callers write throw sneakyThrow(...).
      throw (T) thrown;
   }
}
