package bluetooth;

import android.content.Context;

import app.bluetooth2.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wrapper class for the system Bluetooth adapter and associated types.
 */
public final class BluetoothAdapterWrapper
{
    // Static fields
    private static BluetoothAdapterWrapper instance;


    /**
     * Cleans-up the Bluetooth adapter wrapper instance.
     */
    public static final synchronized void releaseInstance(Context context)
    {
        // Only drops the cached instance; the Context is not used, and a later init builds a fresh
        // wrapper by resolving every method again.
        if (BluetoothAdapterWrapper.instance != null)
        {
            // Clean-up instance
            BluetoothAdapterWrapper.instance = null;
        }
    }

    /**
     * Gets the Bluetooth adapter wrapper instance. It must be {@linkplain #createInstance(Context) initialized} first.
     */
    public static final synchronized BluetoothAdapterWrapper getInstance()
    {
        // Returns null until createInstance has succeeded or after releaseInstance, so callers must
        // check isAvailable or handle null.
        return BluetoothAdapterWrapper.instance;
    }

    /**
     * Initializes the Bluetooth adapter wrapper instance and obtains the Bluetooth adapter.
     */
    public static final synchronized void createInstance(Context context) throws Exception
    {
        // Repeated init calls keep the first instance; if the constructor throws, the field stays
        // null and init can be retried.
        if (BluetoothAdapterWrapper.instance == null)
        {
            BluetoothAdapterWrapper.instance = new BluetoothAdapterWrapper();
        }
    }

    /**
     * Checks if the Bluetooth adapter wrapper instance has already been initialized.
     */
    public static final synchronized boolean isAvailable()
    {
        // Synchronized with init and release, so the answer reflects a completed init or release,
        // never a half-built instance.
        return (BluetoothAdapterWrapper.instance != null);
    }


    // Adapter fields
    public final AtomicInteger enableKey;

    // System adapter types
    final Class<?> adapterClass;

    // System instances
    private final Object adapter;

    // System methods
    private final Method cancelDiscoveryMethod, disableMethod, enableMethod, getAddressMethod, getBondedDevicesMethod,
            getDiscoverableTimeoutMethod, getNameMethod, getScanModeMethod, getStateMethod, isDiscoveringMethod,
            isEnabledMethod, getRemoteDeviceMethod, setDiscoverableTimeoutMethod, setNameMethod, setScanModeMethod,
            setScanModeWithDurationMethod, startDiscoveryMethod, listenUsingRfcommOnMethod,
            listenUsingRfcommWithServiceRecordMethod,listenUsingInsecureRfcommOnMethod,
            listenUsingInsecureRfcommWithServiceRecordMethod;

    // System fields
    private final Field serviceField;


    /**
     * Constructor.
     */
    private BluetoothAdapterWrapper() throws Exception
    {
        //
        // Load the Bluetooth adapter class & instance
        //
        // Check for the system's Bluetooth adapter type
        try
        {
            // Obtain the class type
            this.adapterClass = Class.forName("android.bluetooth.BluetoothAdapter");
        }
        catch (Throwable e)
        {
            // Processing failed
            throw new Exception("bt_api->version2->bt_adapter->constructor) Can't correctly load the Bluetooth adapter class.\n\nReason:\n" + e.toString());
        }

        // Check for the system's Bluetooth adapter instance
        try
        {
            // Obtain the instance
            this.adapter = ReflectionUtil.findMethod(adapterClass, true, "getDefaultAdapter").invoke(null);
            // A null default adapter is turned into an exception so the catch below reports the
            // device as lacking Bluetooth, and a constructed wrapper never holds a null adapter.
            if (this.adapter == null)
            {
                // Not supported
                throw new Exception("NULL value returned.");
            }
        }
        catch (Throwable e)
        {
            // Processing failed
            throw new Exception("bt_api->version2->bt_adapter->constructor) Can't correctly obtain the Bluetooth adapter instance: maybe Bluetooth is not supported?\n\nReason:\n" + e.toString());
        }

        // Check for the system's Bluetooth service instance
        try
        {
            // Obtain the instance field
            this.serviceField = ReflectionUtil.findField(adapterClass, true, "mService");
        }
        catch (Throwable e)
        {
            // Processing failed
            throw new Exception("bt_api->version2->bt_adapter->constructor) Can't correctly obtain the Bluetooth service instance.\n\nReason:\n" + e.toString());
        }

        //
        // Load the associated methods
        //
        // Check for the system's Bluetooth adapter methods
        try
        {
            // Obtain the methods
            this.getStateMethod = ReflectionUtil.findMethod(adapterClass, true, "getState");
            this.isEnabledMethod = ReflectionUtil.findMethod(adapterClass, true, "isEnabled");
            this.enableMethod = ReflectionUtil.findMethod(adapterClass, true, "enable");
            this.disableMethod = ReflectionUtil.findMethod(adapterClass, true, "disable");

            this.getAddressMethod = ReflectionUtil.findMethod(adapterClass, true, "getAddress");
            this.getNameMethod = ReflectionUtil.findMethod(adapterClass, true, "getName");
            this.setNameMethod = ReflectionUtil.findMethod(adapterClass, true, "setName", String.class);

            this.getScanModeMethod = ReflectionUtil.findMethod(adapterClass, true, "getScanMode");
            this.setScanModeMethod = ReflectionUtil.findMethod(adapterClass, true, "setScanMode", int.class);
            // The two-int setScanMode overload and setDiscoverableTimeout(int) are optional: newer
            // platforms lack them.
            this.setScanModeWithDurationMethod = ReflectionUtil.findMethod(adapterClass, false, "setScanMode", int.class, int.class);

            this.getDiscoverableTimeoutMethod = ReflectionUtil.findMethod(adapterClass, true, "getDiscoverableTimeout");
            this.setDiscoverableTimeoutMethod = ReflectionUtil.findMethod(adapterClass, false, "setDiscoverableTimeout", int.class);

            this.startDiscoveryMethod = ReflectionUtil.findMethod(adapterClass, true, "startDiscovery");
            this.cancelDiscoveryMethod = ReflectionUtil.findMethod(adapterClass, true, "cancelDiscovery");
            this.isDiscoveringMethod = ReflectionUtil.findMethod(adapterClass, true, "isDiscovering");

            this.getBondedDevicesMethod = ReflectionUtil.findMethod(adapterClass, true, "getBondedDevices");
            this.getRemoteDeviceMethod = ReflectionUtil.findMethod(adapterClass, true, "getRemoteDevice", String.class);

            // The channel-based listen methods take a raw RFCOMM channel number and are required,
            // so a platform lacking them makes construction fail.
            this.listenUsingRfcommOnMethod = ReflectionUtil.findMethod(adapterClass, true, "listenUsingRfcommOn", int.class);
            this.listenUsingInsecureRfcommOnMethod = ReflectionUtil.findMethod(adapterClass, true, "listenUsingInsecureRfcommOn", int.class);
            this.listenUsingRfcommWithServiceRecordMethod = ReflectionUtil.findMethod(adapterClass, true, "listenUsingRfcommWithServiceRecord", String.class, UUID.class);
            // The insecure service-record lookup passes false, so a missing method leaves this
            // field null instead of failing construction; listenRfcommRecord checks for that
            // null and falls back to the secure variant.
            this.listenUsingInsecureRfcommWithServiceRecordMethod = ReflectionUtil.findMethod(adapterClass, false, "listenUsingInsecureRfcommWithServiceRecord", String.class, UUID.class);
        }
        catch (Throwable e)
        {
            // Processing failed
            throw new Exception("bt_api->version2->bt_adapter->constructor) Can't correctly load the Bluetooth adapter methods.\n\nReason:\n" + e.toString());
        }

        // No key stored yet
        this.enableKey = new AtomicInteger(Integer.MIN_VALUE);
    }


    // Public methods
    public final boolean cancelDiscovery() throws IllegalAccessException
    {
        // InvocationTargetException is unwrapped so callers see the exception thrown by the
        // platform method itself rather than the reflection wrapper; IllegalAccessException is
        // left to the declared throws clause.
        try
        {
            return ((Boolean) this.cancelDiscoveryMethod.invoke(this.adapter));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final boolean disable() throws IllegalAccessException
    {
        try
        {
            // Attempt to disable the Bluetooth adapter
            boolean res = ((Boolean) this.disableMethod.invoke(this.adapter));
            // The stored value is reset to the Integer.MIN_VALUE marker only on a successful
            // disable; a failed disable keeps it.
            if (res)
            {
                // Reset the stored key
                this.enableKey.set(Integer.MIN_VALUE);
            }
            return (res);
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    /**
     * The parameter is stored in enableKey when enabling succeeds, so Integer.MIN_VALUE
     * is refused: it would be indistinguishable from the "nothing stored" state set by the
     * constructor and by disable.
     */
    public final boolean enable(int timeoutMs) throws IllegalAccessException
    {
        // Check that the parameter is not a reserved value
        if (timeoutMs == Integer.MIN_VALUE)
        {
            // Integer.MIN_VALUE is reserved as the 'no key' marker
            throw new IllegalArgumentException("bt_api->version2->bt_adapter->enable) Integer.MIN_VALUE is a reserved key!");
        }

        try
        {
            // Attempt to enable the Bluetooth adapter
            boolean res = ((Boolean) this.enableMethod.invoke(this.adapter));
            // The value is stored only when the platform reports success, so a refused enable
            // leaves the previous value in place.
            if (res)
            {
                // Store the given key
                this.enableKey.set(timeoutMs);
            }
            return (res);
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final String getAddress() throws IllegalAccessException
    {
        try
        {
            return ((String) this.getAddressMethod.invoke(this.adapter));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final Set<Object> getBondedDevices() throws IllegalAccessException
    {
        try
        {
            // The unchecked cast trusts that the platform returns a Set; the elements are the
            // platform's device objects, exposed only as Object.
            return ((Set<Object>) this.getBondedDevicesMethod.invoke(this.adapter));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final String getName() throws IllegalAccessException
    {
        try
        {
            return ((String) this.getNameMethod.invoke(this.adapter));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final Object getRemoteDevice(String address) throws IllegalAccessException
    {
        try
        {
            // The address string is passed through unchanged; validating it and raising any error
            // for a malformed address are left to the platform method.
            return (this.getRemoteDeviceMethod.invoke(this.adapter, address));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    /**
     * The platform's integer scan mode is translated through BluetoothConstants before being
     * returned, so callers never see the raw platform value.
     */
    public final int getScanMode() throws IllegalAccessException
    {
        try
        {
            // Attempt to obtain the scan mode of the Bluetooth adapter
            int nativeMode = ((Integer) this.getScanModeMethod.invoke(this.adapter));

            // Decode the mode's value
            return (BluetoothConstants.getInstance().fromScanMode(nativeMode));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    /**
     * IllegalAccessException is rethrown undeclared, so this method has no throws clause even
     * though reading the field can fail.
     */
    public final Object getService()
    {
        try
        {
            // Obtain the Bluetooth service instance of this adapter
            return (this.serviceField.get(this.adapter));
        }
        catch (IllegalAccessException e)
        {
            // Rethrow the original exception
            throw sneakyThrow(e);
        }
    }

    public final int getState() throws IllegalAccessException
    {
        try
        {
            // Attempt to obtain the state of the Bluetooth adapter
            int nativeState = ((Integer) this.getStateMethod.invoke(this.adapter));

            // Decode the state's value
            return (BluetoothConstants.getInstance().fromState(nativeState));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final boolean isDiscovering() throws IllegalAccessException
    {
        try
        {
            return ((Boolean) this.isDiscoveringMethod.invoke(this.adapter));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final boolean isEnabled() throws IllegalAccessException
    {
        try
        {
            return ((Boolean) this.isEnabledMethod.invoke(this.adapter));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final Object listenInsecureRfcommOn(int channel) throws IllegalAccessException
    {
        try
        {
            return (this.listenUsingInsecureRfcommOnMethod.invoke(this.adapter, channel));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final Object listenRfcommRecord(String name, UUID uuid) throws IllegalAccessException
    {
        try
        {
            // Uses the insecure variant whenever it was found, so callers get the insecure
            // listener when the platform has one and the secure listener only when it does not.
            if (this.listenUsingInsecureRfcommWithServiceRecordMethod != null)
            {
                // Insecure mode available
                return (this.listenUsingInsecureRfcommWithServiceRecordMethod.invoke(this.adapter, name, uuid));
            }
            else
            {
                // Secure mode only
                return (this.listenUsingRfcommWithServiceRecordMethod.invoke(this.adapter, name, uuid));
            }
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final Object listenRfcommOn(int channel) throws IllegalAccessException
    {
        try
        {
            return (this.listenUsingRfcommOnMethod.invoke(this.adapter, channel));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final Object listenSecureRfcommRecord(String name, UUID uuid) throws IllegalAccessException
    {
        try
        {
            return (this.listenUsingRfcommWithServiceRecordMethod.invoke(this.adapter, name, uuid));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final boolean setName(String name) throws IllegalAccessException
    {
        try
        {
            return ((Boolean) this.setNameMethod.invoke(this.adapter, name));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    /**
     * The mode is encoded through BluetoothConstants before the one-argument setScanMode overload
     * is invoked; the two-argument overload is not used here. Newer platforms return a status code
     * (0 = success) instead of a boolean.
     */
    public final boolean setScanMode(int discoverableMode) throws IllegalAccessException
    {
        try
        {
            // Obtain the enumeration encoder
            BluetoothConstants encoder = BluetoothConstants.getInstance();

            // Encode the mode's value
            Object nativeScanMode = encoder.toScanMode(discoverableMode);

            Object res = this.setScanModeMethod.invoke(this.adapter, nativeScanMode);
            return (res instanceof Integer) ? (((Integer) res) == 0) : ((Boolean) res);
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final boolean startDiscovery() throws IllegalAccessException
    {
        try
        {
            return ((Boolean) this.startDiscoveryMethod.invoke(this.adapter));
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
        // The cast is unchecked, so at run time the original throwable propagates unchanged even
        // when it is a checked exception the caller never declared; the RuntimeException return
        // type only lets call sites write "throw sneakyThrow(...)" so the compiler sees the path
        // end.
        throw (T) thrown;
    }

}
