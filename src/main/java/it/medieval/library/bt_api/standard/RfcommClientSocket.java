package it.medieval.library.bt_api.standard;

import it.medieval.library.bt_api.IRfcommClientSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * Internal RFCOMM client specific socket implementation.
 */
final class RfcommClientSocket extends RfcommASocket implements IRfcommClientSocket {

  // **************
  // * Variables  *
  // **************

  private final String address;
  private final int port;

  // *************
  // * Methods   *
  // *************

  /**
   * Standard constructor.
   */
  public RfcommClientSocket(String address,int port,boolean secure) throws Throwable {
    // The base constructor creates the native socket here, but nothing is connected until connect
    // is called.
    super();
    this.address = address;
    this.port = port;
  }

  /**
   * Built-in conversion from server socket generated client.
   */
  RfcommClientSocket(Object instance) {
    super(instance);
    // A socket obtained from accept has no stored address or port; connect is only meaningful for
    // sockets built with the public constructor.
    address = null;
    port = -1;
  }

  // ********************
  // * Overrides        *
  // ********************

  /**
   * @see it.medieval.library.bt_api.IRfcommClientSocket#connect()
   *
   * @exception java.lang.Throwable     Bluetooth core or unchecked exception.
   */
  @Override
  public final boolean connect() throws Throwable {
    return hw_rfcomm_socket.getInstance().connect(instance,address,port);
  }

  /**
   * @see it.medieval.library.bt_api.IRfcommClientSocket#isConnected()
   *
   * @exception java.lang.Throwable     Bluetooth core or unchecked exception.
   */
  @Override
  public final boolean isConnected() throws Throwable {
    // 3 asks for both directions, the same value that isConnected(int) accepts alongside 1 and 2.
    return isConnected(3);
  }

  /**
   * @see it.medieval.library.bt_api.IRfcommClientSocket#isConnected(int)
   *
   * @exception java.security.InvalidParameterException  Given 'type' fields do not contain valid flags.
   * @exception java.lang.Throwable                      Bluetooth core or unchecked exception.
   */
  @Override
  public final boolean isConnected(int type) throws Throwable {

    // Check parameters value to make a fast exit
    if (type != 3 &&
        type != 1 &&
        type != 2) {
      throw new InvalidParameterException("bt_api->standard->RfcommClientSocket->isConnected)"+
                                          " Invalid 'type' parameter!");
    }

    return hw_rfcomm_socket.getInstance().isConnected(instance,type);
  }

  /**
   * @see it.medieval.library.bt_api.IRfcommClientSocket#shutdown()
   *
   * @exception java.lang.Throwable     Bluetooth core or unchecked exception.
   */
  @Override
  public final boolean shutdown() throws Throwable {
    // 3 shuts down both directions, matching the default of isConnected().
    return shutdown(3);
  }

  /**
   * @see it.medieval.library.bt_api.IRfcommClientSocket#shutdown(int)
   *
   * @exception java.security.InvalidParameterException  Given 'type' parameter is out of range.
   * @exception java.lang.Throwable                      Bluetooth core or unchecked exception.
   */
  @Override
  public final boolean shutdown(int sd) throws Throwable {

    // Check parameters value to make a fast exit
    if (sd != 3 &&
        sd != 1 &&
        sd != 2) {
      throw new InvalidParameterException("bt_api->standard->RfcommClientSocket->shutdown)"+
                                          " Invalid 'type' parameter!");
    }

    return hw_rfcomm_socket.getInstance().shutdown(instance,sd);
  }

  /**
   * @see it.medieval.library.bt_api.IRfcommClientSocket#openInputStream()
   *
   * @exception java.lang.Throwable     Bluetooth core or unchecked exception.
   */
  @Override
  public final InputStream openInputStream() throws Throwable {
    return hw_rfcomm_socket.getInstance().getInputStream(instance);
  }

  /**
   * @see it.medieval.library.bt_api.IRfcommClientSocket#openOutputStream()
   *
   * @exception java.lang.Throwable     Bluetooth core or unchecked exception.
   */
  @Override
  public final OutputStream openOutputStream() throws Throwable {
    return hw_rfcomm_socket.getInstance().getOutputStream(instance);
  }

}
