/*
 * Gives reflective access to android.bluetooth.BluetoothSocket. The constructor resolves the
 * class, seven methods and the mPort and mAddress fields once, and the instance methods apply them
 * to socket objects passed in as Object. A single instance is built by init and read through
 * getInstance, which returns null until init has succeeded. Invocation failures are unwrapped so
 * callers receive the socket's own exception; for most methods it is rethrown without being
 * declared.
 */
package app.bluetooth;

import android.content.Context;

import app.bluetooth2.ReflectionUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class BluetoothSocketApi {

    /**
     * Null until init completes; init assigns it only after the constructor returns, so a failed
     * attempt leaves it null and a later init tries again.
     */
    private static BluetoothSocketApi instance = null;

    /**
     * Package-private, unlike the other members, so code in this package can read the resolved
     * class.
     */
    final Class<?> socketClass;

    private final Method closeMethod, connectMethod, bindListenMethod, getRemoteDeviceMethod, getInputStreamMethod, getOutputStreamMethod, throwErrnoNativeMethod;

    private final Field portField, addressField;


    /**
     * Resolution runs in three stages: class, methods, then fields. Each stage turns any Throwable
     * into an Exception whose message names the stage and includes the cause's text.
     */
    private BluetoothSocketApi() throws Exception {

        //load socket class
        final Class<?> tmpSocketClass;
        try {
            tmpSocketClass = Class.forName("android.bluetooth.BluetoothSocket");
        } catch (final Throwable x) {
            throw new Exception("bt_api->version2->bt_socketclient->constructor) Can't correctly " +
                                "load the Bluetooth client socket class.\n\n" +
                                "Reason:\n" + x.toString());
        }

        //load socket methods
        Method tmpCloseMethod, tmpConnectMethod, tmpBindListenMethod, tmpGetInputStreamMethod, tmpGetOutputStreamMethod, tmpGetRemoteDeviceMethod, tmpThrowErrnoNativeMethod;
        try {
            tmpCloseMethod = ReflectionUtil.findMethod(tmpSocketClass, true, "close");
            tmpConnectMethod = ReflectionUtil.findMethod(tmpSocketClass, true, "connect");
            tmpBindListenMethod = ReflectionUtil.findMethod(tmpSocketClass, true, "bindListen");
            tmpGetRemoteDeviceMethod = ReflectionUtil.findMethod(tmpSocketClass, true, "getRemoteDevice");
            tmpGetInputStreamMethod = ReflectionUtil.findMethod(tmpSocketClass, true, "getInputStream");
            tmpGetOutputStreamMethod = ReflectionUtil.findMethod(tmpSocketClass, true, "getOutputStream");
            // Looked up with false as the second argument, unlike the other methods;
            // throwErrnoNative takes an int.
            tmpThrowErrnoNativeMethod = ReflectionUtil.findMethod(tmpSocketClass, false, "throwErrnoNative", int.class);
        } catch (final Throwable x) {
            throw new Exception("bt_api->version2->bt_socketclient->constructor) Can't correctly " +
                                "load the Bluetooth client socket methods.\n\n" +
                                "Reason:\n" + x.toString());
        }

        //load socket fields
        Field tmpPortField, tmpAddressField;
        try {
            // mPort is also looked up with false; hasPort reports whether this lookup yielded a
            // field.
            tmpPortField = ReflectionUtil.findField(tmpSocketClass, false, "mPort");
            tmpAddressField = ReflectionUtil.findField(tmpSocketClass, true, "mAddress");
        } catch (final Throwable x) {
            throw new Exception("bt_api->version2->bt_socketclient->constructor) Can't correctly " +
                                "load the Bluetooth client socket fields.\n\n" +
                                "Reason:\n" + x.toString());
        }


        //assign
        socketClass = tmpSocketClass;
        closeMethod = tmpCloseMethod;
        connectMethod = tmpConnectMethod;
        bindListenMethod = tmpBindListenMethod;
        getInputStreamMethod = tmpGetInputStreamMethod;
        getOutputStreamMethod = tmpGetOutputStreamMethod;
        getRemoteDeviceMethod = tmpGetRemoteDeviceMethod;
        throwErrnoNativeMethod = tmpThrowErrnoNativeMethod;

        portField = tmpPortField;
        addressField = tmpAddressField;
    }



    /**
     * Synchronized and idempotent: once an instance exists, further calls return without
     * rebuilding it.
     */
    public static final synchronized void init(final Context appCtx) throws Exception {
        if (instance == null) instance = new BluetoothSocketApi();
    }

    public static final synchronized boolean isInitialized() {
        return instance != null;
    }



    public static final synchronized BluetoothSocketApi getInstance() {
        return instance;
    }



    /**
     * Declares Throwable and rethrows the cause directly, whereas connect and the stream getters
     * hide it through sneakyThrow.
     */
    public final void close(final Object socket) throws Throwable {
        try {
            closeMethod.invoke(socket);
        } catch (final InvocationTargetException x) {
            throw ReflectionUtil.unwrapException(x);
        }
    }

    /**
     * Blocks as long as the underlying connect does; an IOException from a failed connection
     * reaches the caller undeclared.
     */
    public final void connect(final Object socket) throws IllegalAccessException {
        try {
            connectMethod.invoke(socket);
        } catch (final InvocationTargetException x) {
            throw sneakyThrow(ReflectionUtil.unwrapException(x));
        }
    }

    /**
     * Reads mAddress directly without calling any socket method; the cast assumes the field holds
     * a String.
     */
    public final String getAddress(final Object socket) throws IllegalAccessException {
        return (String)addressField.get(socket);
    }

    public final InputStream getInputStream(final Object socket) throws IllegalAccessException {
        try {
            return (InputStream)getInputStreamMethod.invoke(socket);
        } catch (final InvocationTargetException x) {
            throw sneakyThrow(ReflectionUtil.unwrapException(x));
        }
    }

    public final OutputStream getOutputStream(final Object socket) throws IllegalAccessException {
        try {
            return (OutputStream)getOutputStreamMethod.invoke(socket);
        } catch (final InvocationTargetException x) {
            throw sneakyThrow(ReflectionUtil.unwrapException(x));
        }
    }

    /**
     * Dereferences portField without a null check, so it is usable only when hasPort returns true.
     */
    public final int getPort(final Object socket) {
        try {
            return portField.getInt(socket);
        } catch (final IllegalAccessException x) {
            throw sneakyThrow(x);
        }
    }

    final boolean hasPort() {
        return portField != null;
    }

    //rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Throws the given throwable unchanged. The generic parameter is inferred as
        // RuntimeException at the call sites, so checked exceptions escape without a throws
        // clause, and the return type exists only to allow throw sneakyThrow(x).
        throw (T)thrown;
    }
}
