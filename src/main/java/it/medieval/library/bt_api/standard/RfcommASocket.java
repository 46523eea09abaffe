/*
 * Wraps one native RFCOMM socket object held in instance; every operation passes it to
 * hw_rfcomm_socket. One constructor allocates and creates a fresh native socket, the other adopts
 * an existing one, such as the connection object RfcommServerSocket.accept fills in.
 */
package it.medieval.library.bt_api.standard;

import it.medieval.library.bt_api.IRfcommASocket;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Internal RFCOMM abstract socket base implementation.
 */
class RfcommASocket implements IRfcommASocket {

  // **************
  // * Variables  *
  // **************

  protected final Object instance;

  // *************
  // * Methods   *
  // *************

  /**
   * Protected constructor.
   */
  protected RfcommASocket() throws Throwable {
    super();
    // Allocation must come before create(), which initialises the new native object.
    instance = hw_rfcomm_socket.getInstance().newInstance();
    hw_rfcomm_socket.getInstance().create(instance);
  }

  /**
   * No create() call here: the wrapped object is expected to be set up already.
   */
  protected RfcommASocket(Object instance) {
    super();
    this.instance = instance;
  }

  // *************
  // * Overrides *
  // *************

  /**
   * @see it.medieval.library.bt_api.IRfcommASocket#close()
   */
  @Override
  public final void close() throws IOException {

    try {
      hw_rfcomm_socket.getInstance().destroy(instance);
    }
    catch(java.io.IOException e) {
      // Passed through unchanged, preserving the original exception.
      throw e;
    }
    catch(Throwable t) {
      // Any other failure becomes an IOException carrying the original's toString(), since close()
      // may only throw IOException.
      throw new java.io.IOException(t.toString());
    }

  }

  /**
   * @see it.medieval.library.bt_api.IRfcommASocket#getNativeInstance()
   */
  @Override
  public final Object getNativeInstance() {
    return instance;
  }

  /**
   * @see it.medieval.library.bt_api.IRfcommASocket#getFileDescriptor()
   */
  @Override
  public final FileDescriptor getFileDescriptor() throws Throwable {
    return hw_rfcomm_socket.getInstance().getFileDescriptor(instance);
  }

  /**
   * @see it.medieval.library.bt_api.IRfcommASocket#getPort()
   */
  @Override
  public final int getPort() throws Throwable {
    return hw_rfcomm_socket.getInstance().getPort(instance);
  }

}
