package app.bluetooth;

import android.bluetooth.IBluetoothCallback;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

import app.bluetooth2.ReflectionUtil;
import bluetooth.RemoteDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Wrapper class for the system Bluetooth service interface and methods.
 */
final class IBluetoothWrapper
{
    // Static fields
    private static IBluetoothWrapper instance;



    /**
     * Cleans-up the IBluetooth service wrapper instance.
     */
    public static final synchronized void release(Context context)
    {
        // Only drops the cached instance; the Context is not used.
        if (IBluetoothWrapper.instance != null)
        {
            // Clean-up instance
            IBluetoothWrapper.instance = null;
        }
    }

    /**
     * Gets the IBluetooth service wrapper instance. It must be {@linkplain #init(Context) initialized} first.
     */
    public static final synchronized IBluetoothWrapper getInstance()
    {
        // Null before init or after release.
        return IBluetoothWrapper.instance;
    }

    /**
     * Initializes the IBluetooth service wrapper instance.
     */
    public static final synchronized void init(Context context) throws Exception
    {
        // Construction needs ParcelUuidApi to be initialized first, because its ParcelUuid class
        // is used in the signature lookups.
        if (IBluetoothWrapper.instance == null)
        {
            IBluetoothWrapper.instance = new IBluetoothWrapper();
        }
    }

    /**
     * Checks if the IBluetooth service wrapper instance has already been initialized.
     */
    public static final synchronized boolean isInitialized()
    {
        return (IBluetoothWrapper.instance != null);
    }


    // System interface
    private final Class<?> interfaceClass;

    // Optional system methods
    private final Method addRfcommServiceRecordMethod, removeServiceRecordMethod;

    // System version
    private final boolean usesCallbackOverload;

    // System methods
    private final Method fetchRemoteUuidsMethod;


    /**
     * Constructor.
     */
    private IBluetoothWrapper() throws Exception
    {
        //
        // Load the Bluetooth service interface
        //
        // Check for the Bluetooth service interface
        try
        {
            // Obtain the interface
            this.interfaceClass = Class.forName("android.bluetooth.IBluetooth");
        }
        catch (Throwable e)
        {
            // Processing failed
            throw new Exception("bt_api->version2->bt_ibluetooth->constructor) Can't correctly load the IBluetooth interface.\n\nReason:\n" + e.toString());
        }

        //
        // Load the Bluetooth service interface's methods
        //
        // Check for the optional service record methods
        try
        {
            // Obtain the optional service record methods
            this.addRfcommServiceRecordMethod = ReflectionUtil.findMethod(this.interfaceClass, false, "addRfcommServiceRecord", String.class, ParcelUuidApi.getInstance().parcelUuidClass, int.class, IBinder.class);
            // Both service-record methods are optional, so construction continues with null fields
            // when they are absent.
            this.removeServiceRecordMethod = ReflectionUtil.findMethod(this.interfaceClass, false, "removeServiceRecord", int.class);

            // Check for the variants of the 'fetchRemoteUuids' method
            {
                // Variant #1: try to obtain the 'IBluetoothCallback' signature first
                Method method = ReflectionUtil.findMethod(this.interfaceClass, false, "fetchRemoteUuids", String.class, ParcelUuidApi.getInstance().parcelUuidClass, IBluetoothCallback.class);
                boolean flag;
                // The callback signature is tried first; only if it is absent is the
                // BluetoothDevice signature looked up as required, so construction fails when
                // neither exists.
                if (method == null)
                {
                    // Variant #2: obtain the 'BluetoothDevice'-based signature
                    method = ReflectionUtil.findMethod(this.interfaceClass, true, "fetchRemoteUuids", Class.forName("android.bluetooth.BluetoothDevice"));

                    // Only 'BluetoothDevice' signature found: set the flag to false
                    flag = false;
                }
                else
                {
                    // 'IBluetoothCallback' signature found: set the flag to true
                    flag = true;
                }
                // Set the 'usesCallbackOverload' flag
                this.usesCallbackOverload = flag;
                // usesCallbackOverload records which signature this method has, and
                // fetchRemoteUuids must pass arguments that match it.
                this.fetchRemoteUuidsMethod = method;
            }
        }
        catch (Throwable e)
        {
            // Processing failed
            throw new Exception("bt_api->version2->bt_ibluetooth->constructor) Can't correctly load the IBluetooth methods.\n\nReason:\n" + e.toString());
        }
    }


    // Public methods
    public final int addRfcommServiceRecord(Object thiz, String name, UUID uuid, int channelOrPsm) throws IllegalAccessException
    {
        try
        {
            // Returns -1 when the platform has no addRfcommServiceRecord, so callers must treat a
            // negative handle as "no record".
            if (this.addRfcommServiceRecordMethod == null)
            {
                // Not available
                return (-1);
            }

            Object nativeUuid;
            // A null UUID is passed through as null instead of being converted.
            if (uuid != null)
            {
                // Convert the UUID into its native form
                nativeUuid = ParcelUuidApi.getInstance().newParcelUuid(uuid);
            }
            else
            {
                // Set UUID as null
                nativeUuid = null;
            }

            // Invoke the method
            return ((Integer) this.addRfcommServiceRecordMethod.invoke(thiz, name, nativeUuid, channelOrPsm, new Binder()));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
        catch (Throwable e)
        {
            // The UUID conversion declares Throwable: rethrow it as is
            throw sneakyThrow(e);
        }
    }

    public final boolean fetchRemoteUuids(Object thiz, RemoteDevice remoteDevice, UUID uuid, IBluetoothCallback callback) throws IllegalAccessException
    {
        try
        {
            // The two branches pass different arguments that must match the signature found: an
            // identifier, UUID and callback, or the native device alone. The uuid and callback
            // arguments are ignored in the second branch.
            if (this.usesCallbackOverload)
            {
                // Variant #1: pass the remote device's string identifier, the UUID and the callback
                Object nativeUuid;
                if (uuid != null)
                {
                    // Convert the UUID into its native form
                    nativeUuid = ParcelUuidApi.getInstance().newParcelUuid(uuid);
                }
                else
                {
                    // Set UUID as null
                    nativeUuid = null;
                }

                // Attempt to invoke the method
                return ((Boolean) this.fetchRemoteUuidsMethod.invoke(thiz, remoteDevice.getAddress(), nativeUuid, callback));
            }

            // Assume variant #2: pass the BluetoothDevice native instance
            return ((Boolean) this.fetchRemoteUuidsMethod.invoke(thiz, remoteDevice.getDevice()));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
        catch (Throwable e)
        {
            // The UUID conversion declares Throwable: rethrow it as is
            throw sneakyThrow(e);
        }
    }

    /**
     * Does nothing when the platform lacks removeServiceRecord, so removal cannot be confirmed.
     */
    public final void removeServiceRecord(Object thiz, int handle) throws IllegalAccessException
    {
        try
        {
            if (this.removeServiceRecordMethod != null)
            {
                // Invoke the method
                this.removeServiceRecordMethod.invoke(thiz, handle);
            }
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }


    // Private methods
    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast lets the unwrapped target exception propagate without being declared.
        throw (T) thrown;
    }

}
