/*
 * Gives reflective access to android.bluetooth.BluetoothServerSocket. The constructor looks up the
 * class, one constructor, the accept, timed accept and close methods and the mSocket field, and
 * the wrapper methods invoke them on server socket objects passed in as plain Object. A single
 * shared instance is built by init, and getInstance returns null until init has succeeded.
 * Invocation failures are unwrapped, so callers see the exception the socket itself threw rather
 * than an InvocationTargetException.
 */
package app.bluetooth;

import android.content.Context;

import app.bluetooth2.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

//reflective access to android.bluetooth.BluetoothServerSocket
final class BluetoothServerSocketApi {

    /**
     * Shared singleton; it stays null until a constructor call completes, so a failed init can be
     * retried by calling init again.
     */
    private static BluetoothServerSocketApi instance = null;

    private final Class<?> serverSocketClass;

    private final Constructor<?> serverSocketConstructor;

    private final Method acceptMethod, acceptTimeoutMethod, closeMethod;

    private final Field socketField;


    /**
     * Lookups run in two stages, each rethrowing any Throwable as an Exception that names the
     * stage and carries the cause's text. The final fields are assigned only after every lookup
     * has succeeded, so a failing constructor leaves no partly filled instance.
     */
    private BluetoothServerSocketApi() throws Exception {
        //load server socket class
        final Class<?> tmpServerSocketClass;
        try {
            tmpServerSocketClass = Class.forName("android.bluetooth.BluetoothServerSocket");
        } catch (final Throwable x) {
            throw new Exception("bt_api->version2->bt_socketserver->constructor) Can't correctly " +
                                "load the Bluetooth server socket class.\n\n" +
                                "Reason:\n" + x.toString());
        }

        //load socket constructor, methods and fields
        Constructor<?> tmpServerSocketConstructor;
        Method tmpAcceptMethod, tmpAcceptTimeoutMethod, tmpCloseMethod;
        Field tmpSocketField;
        try {
            // Constructor taking (int, boolean, boolean, int), held for building server sockets
            // directly.
            tmpServerSocketConstructor = ReflectionUtil.findConstructor(tmpServerSocketClass, true, int.class, boolean.class, boolean.class, int.class);
            tmpAcceptMethod = ReflectionUtil.findMethod(tmpServerSocketClass, true, "accept");
            // Overload of accept taking an int timeout, separate from the no-argument accept found
            // just above.
            tmpAcceptTimeoutMethod = ReflectionUtil.findMethod(tmpServerSocketClass, true, "accept", int.class);
            tmpCloseMethod = ReflectionUtil.findMethod(tmpServerSocketClass, true, "close");
            tmpSocketField = ReflectionUtil.findField(tmpServerSocketClass, true, "mSocket");
        } catch (final Throwable x) {
            throw new Exception("bt_api->version2->bt_socketserver->constructor) Can't correctly " +
                                "load the Bluetooth server socket methods.\n\n" +
                                "Reason:\n" + x.toString());
        }


        //assign
        serverSocketClass = tmpServerSocketClass;

        serverSocketConstructor = tmpServerSocketConstructor;

        acceptMethod = tmpAcceptMethod;
        acceptTimeoutMethod = tmpAcceptTimeoutMethod;
        closeMethod = tmpCloseMethod;

        socketField = tmpSocketField;
    }



    /**
     * Synchronized so concurrent callers build at most one instance; once it exists, further calls
     * do nothing.
     */
    public static final synchronized void init(final Context appCtx) throws Exception {
        if (instance == null) instance = new BluetoothServerSocketApi();
    }

    public static final synchronized boolean isInitialized() {
        return instance != null;
    }



    public static final synchronized BluetoothServerSocketApi getInstance() {
        return instance;
    }



    /**
     * Returns whatever the underlying accept returns; a checked exception it raises, such as an
     * IOException, is rethrown unchanged although this method does not declare it.
     */
    public final Object accept(final Object serverSocket) throws IllegalAccessException {
        try {
            return acceptMethod.invoke(serverSocket);
        } catch (final InvocationTargetException x) {
            throw sneakyThrow(ReflectionUtil.unwrapException(x));
        }
    }

    public final Object acceptWithTimeout(final Object serverSocket, final int timeout) throws IllegalAccessException {
        try {
            return acceptTimeoutMethod.invoke(serverSocket, timeout);
        } catch (final InvocationTargetException x) {
            throw sneakyThrow(ReflectionUtil.unwrapException(x));
        }
    }

    /**
     * Unlike accept, close declares Throwable and rethrows the unwrapped cause directly.
     */
    public final void close(final Object serverSocket) throws Throwable {
        try {
            closeMethod.invoke(serverSocket);
        } catch (final InvocationTargetException x) {
            throw ReflectionUtil.unwrapException(x);
        }
    }

    /**
     * Reads mSocket from the given server socket; an access failure is rethrown unchecked through
     * sneakyThrow.
     */
    public final Object getSocket(final Object serverSocket) {
        try {
            return socketField.get(serverSocket);
        } catch (final IllegalAccessException x) {
            throw sneakyThrow(x);
        }
    }

    //rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast erases to Throwable, so the exception is thrown as is. At the call
        // sites T is inferred as RuntimeException, which lets checked exceptions pass without a
        // throws clause; the return type only lets callers write throw sneakyThrow(x), and nothing
        // is ever returned.
        throw (T)thrown;
    }
}
