package it.medieval.library.bt_api;

/**
 * This class implements a server (incoming) socket for Bluetooth devices.
 * An application uses the server socket to listen for connections from client
 * applications and then open a client I/O stream pair.
 */

public interface IRfcommServerSocket extends IRfcommASocket {
 /*CONSTRAINTS*/
    /**
     * Infinite waiting time.
     *
     * @see accept(int)
     */
    int TIME_INFINITE = -1;

 /*ACCESSORS*/
    /**
     * Obtains if the socket is closeable during an accept call.
     *
     * @return "true" if it is possible, or "false" otherwise.
     */
    boolean isAcceptCloseable();
    /**
     * Obtains if the socket is listening.
     *
     * @return "true" if it is listening, or "false" otherwise.
     */
    boolean isListening() throws Throwable;
    /**
     * Obtains the remaining waiting time of the current accept call.
     *
     * @return the time in milliseconds, or TIME_INFINITE.
     */
    int getRemainingAcceptWaitingTimeMs() throws Throwable;

 /*MUTATORS*/
    /**
     * Binds the server socket to the given local Bluetooth device.
     *
     * @return "true" if is is done; "false" otherwise.
     */
    boolean bind(IDevice local) throws Throwable;
    /**
     * Activates incoming connections in the queue and set the queue length.
     *
     * @return "true" if is is done; "false" otherwise.
     */
    boolean listen(int backlog) throws Throwable;
    /**
     * Waits for a remote Bluetooth socket connection and accepts it when it appears.
     * This method should be executed on a separate thread from the main UI thread.
     *
     * @return a client connection socket; "null" if is not available.
     */
    IRfcommClientSocket accept() throws Throwable;
    /**
     * Waits for a remote Bluetooth socket connection and accepts it when it appears.
     * This method should be executed on a separate thread from the main UI thread.
     *
     * @param tmout    Time-out period to wait in that request in milliseconds.
     * @return a client connection socket; "null" if is not available on the time-out.
     */
    IRfcommClientSocket accept(int tmout) throws Throwable;
}
