package it.medieval.library.bt_api;

import java.io.Closeable;
import java.io.FileDescriptor;

public interface IRfcommASocket extends Closeable {
 /*METHODS*/
    /**
     * Obtains the file descriptor of the socket.
     *
     * @return native file descriptor.
     */
    FileDescriptor getFileDescriptor() throws Throwable;
    /**
     * Obtains the port of the socket.
     *
     * @return port number.
     */
    int getPort() throws Throwable;
    /**
     * Obtains the native instance of the wrapped object, to use only in code
     * related to native implementation of Bluetooth.
     *
     * @return object of the native implementation of socket.
     */
    Object getNativeInstance();
}
