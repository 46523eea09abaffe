package it.medieval.library.bt_api.standard;

import it.medieval.library.bt_api.BluetoothUtils;
import it.medieval.library.bt_api.IDevice;
import it.medieval.library.bt_api.IRfcommClientSocket;
import it.medieval.library.bt_api.IRfcommServerSocket;

import java.io.FileDescriptor;

/**
 * Internal RFCOMM server specific socket implementation.
 */
final class RfcommServerSocket extends RfcommASocket implements IRfcommServerSocket {

  // **************
  // * Variables  *
  // **************

  private final int port;

  // *************
  // * Methods   *
  // *************

  /**
   * Standard constructor.
   */
  public RfcommServerSocket(int port,boolean secure) throws Throwable {
    super();
    this.port = port;
  }

  /**
   * @see it.medieval.library.bt_api.IRfcommServerSocket#isAcceptCloseable()
   */
  @Override
  public final boolean isAcceptCloseable() {
    // A pending accept cannot be interrupted by closing this socket.
    return false;
  }

  /**
   * @see it.medieval.library.bt_api.IRfcommServerSocket#isListening()
   *
   * @exception java.lang.Throwable     Bluetooth core or unchecked exception.
   */
  @Override
  public final boolean isListening() throws Throwable {
    return hw_rfcomm_socket.getInstance().isListening(instance);
  }

  /**
   * Bind this socket to the given <b>device</b> parameter (or a <em>null</em> value
   * to bind to all addresses), using the configured port if it is a valid RFCOMM
   * channel, otherwise letting the core assign one.
   *
   * @param remote  A remote device or null to bind to all available adapters on the local machine.
   *
   * @return        The operation result status.
   *
   * @exception java.lang.Throwable     Bluetooth core or unchecked exception.
   */
  @Override
  public final boolean bind(IDevice remote) throws Throwable {

    // Use the given port if valid, else let the core assign one.
    return BluetoothUtils.validRFCOMMChannel(port) ?
                hw_rfcomm_socket.getInstance().bind(instance,remote != null ? remote.getAddress() : null,port) :
                hw_rfcomm_socket.getInstance().bind(instance,remote != null ? remote.getAddress() : null);
  }

  /**
   * Start listening for incoming connections.
   * <p>Remember calling the <b>bind</b> method before starting a listen operation and
   * before calling the <b>accept</b> method for any incoming connection.
   *
   * @param backlog  Amount of queued connections to keep in memory (if supported by the device BT adapter).
   * @return         The operation result status.
   *
   * @exception java.lang.Throwable     Bluetooth core or unchecked exception.
   */
  @Override
  public final boolean listen(int backlog) throws Throwable {
    return hw_rfcomm_socket.getInstance().listen(instance,backlog);
  }

  /**
   * Accept a waiting incoming connection.
   *
   * @return         Incoming connection client socket.
   *
   * @exception java.lang.Throwable     Bluetooth core or unchecked exception.
   */
  @Override
  public final IRfcommClientSocket accept() throws Throwable {
    // A timeout of -1 is passed through unchanged to the core.
    return accept(-1);
  }

  /**
   * Accept a waiting incoming connection.
   *
   * @return         Incoming connection client socket, or null if none was accepted.
   *
   * @exception java.lang.Throwable     Bluetooth core or unchecked exception.
   */
  @Override
  public final IRfcommClientSocket accept(int timeout) throws Throwable {
    Object        instance;
    FileDescriptor fd;

    // A fresh native object receives the accepted connection; this.instance stays the listening
    // socket.
    instance = hw_rfcomm_socket.getInstance().newInstance();
    fd = hw_rfcomm_socket.getInstance().accept(this.instance,instance,timeout);

    // A null descriptor means nothing was accepted, and the new native object is not wrapped in a
    // socket.
    return fd != null ? new RfcommClientSocket(instance) : null;
  }

  /**
   * @see it.medieval.library.bt_api.IRfcommServerSocket#getRemainingAcceptWaitingTimeMs()
   */
  @Override
  public final int getRemainingAcceptWaitingTimeMs() throws Throwable {
    return hw_rfcomm_socket.getInstance().getRemainingAcceptWaitingTimeMs(instance);
  }

}
