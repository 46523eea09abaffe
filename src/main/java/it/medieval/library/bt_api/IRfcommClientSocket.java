package it.medieval.library.bt_api;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements a client (outgoing) socket for Bluetooth devices.
 * An application uses the client socket to connect to an application with a
 * server socket.
 *
 * After the client socket connected on the server socket,
 * the application can get an IO stream.
 */

public interface IRfcommClientSocket extends IRfcommASocket {
 /*CONSTRAINTS*/
    /**
     * Used as parameter for verify availability in sending and receiving.
     *
     * @see isConnected()
     */
    int TYPE_ANY = 0x03;
    /**
     * The input and output bits can be combined, and TYPE_ANY equals TYPE_BOTH (0x03).
     */
    int TYPE_INPUT = 0x01;
    int TYPE_OUTPUT = 0x02;
    int TYPE_BOTH = TYPE_INPUT|TYPE_OUTPUT;

 /*ACCESSORS*/
    /**
     * Obtains if the socket is connected.
     *
     * @return "true" if it is connected, or "false" otherwise.
     */
    boolean isConnected() throws Throwable;
    /**
     * Obtains if the socket is connected in input and/or output.
     *
     * @param type    TYPE_INPUT, TYPE_OUTPUT or TYPE_BOTH.
     * @return "true" if it is connected, or "false" otherwise.
     */
    boolean isConnected(int type) throws Throwable;
    /**
     * Obtains the IO input stream associated with the socket.
     *
     * @return input stream governing the socket.
     */
    InputStream openInputStream() throws Throwable;
    /**
     * Obtains the IO output stream associated with the socket.
     *
     * @return output stream governing the socket.
     */
    OutputStream openOutputStream() throws Throwable;

 /*MUTATORS*/
    /**
     * Connects to a remote Bluetooth socket.
     * Remember that this method should be executed on a separate thread from the main UI thread.
     *
     * @return "true" if connected; "false" otherwise.
     */
    boolean connect() throws Throwable;
    /**
     * Disables input and output data of the RFCOMM channel.
     *
     * @return "true" if success; "false" otherwise.
     */
    boolean shutdown() throws Throwable;
    /**
     * Disables input, output data or both of the RFCOMM channel.
     *
     * @param type    TYPE_INPUT, TYPE_OUTPUT or TYPE_BOTH.
     * @return "true" if success; "false" otherwise.
     */
    boolean shutdown(int type) throws Throwable;
}
