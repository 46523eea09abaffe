/*
 * Caches reflective handles to the platform Bluetooth server socket class and invokes them on
 * socket objects passed in as plain Object. init builds the single instance once, and getInstance
 * returns it, or null before init. Lookup failures become checked exceptions carrying the cause.
 * Call failures are unwrapped and rethrown without being declared.
 */
package bluetooth;

import android.content.Context;

import app.bluetooth2.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class ServerSocketBridge {

    /**
     * Null until init succeeds. Nothing in this class clears it.
     */
    private static ServerSocketBridge instance;
    private final Class<?> serverSocketClass;
    private final Constructor<?> acceptWithTimeoutConstructor;
    private final Method acceptMethod;
    private final Method acceptTimeoutMethod;
    private final Method closeMethod;
    private final java.lang.reflect.Field socketField;

    /**
     * The two try blocks give different messages for a missing class and for missing members.
     */
    private ServerSocketBridge() throws Exception {
        try {
            this.serverSocketClass = Class.forName("android.bluetooth.BluetoothServerSocket");
        } catch (Throwable e) {
            throw new Exception("bt_api->version3->bt_socketserver->constructor) Can't correctly load the Bluetooth server socket class.\n\nReason:\n" + e.toString());
        }
        try {
            this.acceptWithTimeoutConstructor = ReflectionUtil.findConstructor(this.serverSocketClass, false, Integer.TYPE, Boolean.TYPE, Boolean.TYPE, Integer.TYPE);
            this.acceptMethod = ReflectionUtil.findMethod(this.serverSocketClass, true, "accept");
            this.acceptTimeoutMethod = ReflectionUtil.findMethod(this.serverSocketClass, true, "accept", Integer.TYPE);
            this.closeMethod = ReflectionUtil.findMethod(this.serverSocketClass, true, "close");
            this.socketField = ReflectionUtil.findField(this.serverSocketClass, true, "mSocket");
        } catch (Throwable e) {
            throw new Exception("bt_api->version3->bt_socketserver->constructor) Can't correctly load the Bluetooth server socket methods.\n\nReason:\n" + e.toString());
        }
    }

    /**
     * The synchronized method and the inner block take the same class monitor, and the lock is
     * reentrant.
     */
    public static final synchronized ServerSocketBridge getInstance() {
        ServerSocketBridge serverSocketBridge;
        synchronized (ServerSocketBridge.class) {
            serverSocketBridge = instance;
        }
        return serverSocketBridge;
    }

    public static final synchronized void init(Context context) throws Exception {
        synchronized (ServerSocketBridge.class) {
            // If the constructor throws, the field stays null, so a later init tries again.
            if (instance == null) {
                instance = new ServerSocketBridge();
            }
        }
    }

    public static final synchronized boolean isInitialized() {
        boolean initialized;
        synchronized (ServerSocketBridge.class) {
            initialized = instance != null;
        }
        return initialized;
    }

    /**
     * The exception thrown by accept itself reaches the caller unwrapped, even a checked one such
     * as an I/O error, without being declared here.
     */
    public final Object accept(Object socketInstance) throws IllegalAccessException {
        try {
            try {
                return this.acceptMethod.invoke(socketInstance, new Object[0]);
            } catch (InvocationTargetException ite) {
                throw ReflectionUtil.unwrapException(ite);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final Object acceptWithTimeout(Object socketInstance, int timeout) throws IllegalAccessException {
        try {
            try {
                // The int timeout is boxed to match the single-int accept overload looked up in
                // the constructor.
                return this.acceptTimeoutMethod.invoke(socketInstance, timeout);
            } catch (InvocationTargetException ite) {
                throw ReflectionUtil.unwrapException(ite);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Unlike accept, this method declares Throwable, so the unwrapped cause is thrown directly.
     */
    public final void close(Object socketInstance) throws Throwable {
        try {
            this.closeMethod.invoke(socketInstance, new Object[0]);
        } catch (InvocationTargetException ite) {
            throw ReflectionUtil.unwrapException(ite);
        }
    }

    public final Object getSocket(Object socketInstance) {
        try {
            // Reads the mSocket field of the given server socket. Any access failure is rethrown
            // unchanged.
            return this.socketField.get(socketInstance);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throw always happens and never returns. The
        // RuntimeException return type lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
