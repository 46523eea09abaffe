package app.bluetooth;

import android.content.Context;
import android.os.Parcel;

import app.bluetooth2.ReflectionUtil;
import bluetooth.BluetoothConstants;
import bluetooth.DeviceClassWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Wrapper class for the system Bluetooth device types and methods.
 */
final class BluetoothDeviceWrapper
{
    // Static fields
    private static BluetoothDeviceWrapper instance;



    /**
     * Cleans-up the Bluetooth device wrapper instance.
     */
    public static final synchronized void release(Context context)
    {
        // Only drops the cached instance; the Context is not used.
        if (BluetoothDeviceWrapper.instance != null)
        {
            // Clean-up instance
            BluetoothDeviceWrapper.instance = null;
        }
    }

    /**
     * Gets the Bluetooth device wrapper instance. It must be {@linkplain #init(Context) initialized} first.
     */
    public static final synchronized BluetoothDeviceWrapper getInstance()
    {
        // Null before init or after release.
        return BluetoothDeviceWrapper.instance;
    }

    /**
     * Initializes the Bluetooth device wrapper instance.
     */
    public static final synchronized void init(Context context) throws Exception
    {
        if (BluetoothDeviceWrapper.instance == null)
        {
            // Keeps the first instance; a failed construction leaves the field null so init can be
            // retried.
            BluetoothDeviceWrapper.instance = new BluetoothDeviceWrapper();
        }
    }

    /**
     * Checks if the Bluetooth device wrapper instance has already been initialized.
     */
    public static final synchronized boolean isInitialized()
    {
        return (BluetoothDeviceWrapper.instance != null);
    }


    // System type
    final Class<?> deviceClass;

    // System version
    private final Boolean trustMode;
    private final Object creator;

    // System types, constructor & methods
    private final Class<?> creatorClass;
    /**
     * Resolved with a String parameter and required at construction.
     */
    private final Constructor<?> constructor;
    private final Method authorizeServiceMethod, cancelBondProcessMethod, cancelPairingUserInputMethod,
            createBondMethod, createInsecureRfcommSocketMethod, createRfcommSocketMethod,
            createRfcommSocketToServiceRecordMethod, getAddressMethod, getBluetoothClassMethod, getBondStateMethod,
            getNameMethod, getServiceChannelMethod, getTrustStateMethod, fetchUuidsWithSdpMethod,
            getUuidsMethod, removeBondMethod, setPairingConfirmationMethod, setPasskeyMethod,
            setPinMethod, setTrustMethod, createFromParcelMethod;


    /**
     * Constructor.
     */
    private BluetoothDeviceWrapper() throws Exception
    {
        //
        // Load the Bluetooth device type
        //
        // Check for the system's Bluetooth device type
        try
        {
            // Obtain the class type
            this.deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
        }
        catch (Throwable e)
        {
            // Processing failed
            throw new Exception("bt_api->version2->bt_device->constructor) Can't correctly load the Bluetooth device class.\n\nReason:\n" + e.toString());
        }
        // Load the Bluetooth device's methods
        // Check for the system's Bluetooth device's methods
        try
        {
            // Obtain the methods
            this.constructor = ReflectionUtil.findConstructor(this.deviceClass, true, String.class);
            this.getAddressMethod = ReflectionUtil.findMethod(this.deviceClass, true, "getAddress");
            this.getNameMethod = ReflectionUtil.findMethod(this.deviceClass, true, "getName");
            this.getBluetoothClassMethod = ReflectionUtil.findMethod(this.deviceClass, true, "getBluetoothClass");
            this.getBondStateMethod = ReflectionUtil.findMethod(this.deviceClass, true, "getBondState");
            // Looking up this method requires ParcelUuidApi to be initialized first, because its
            // ParcelUuid class is the parameter type.
            this.getServiceChannelMethod = ReflectionUtil.findMethod(this.deviceClass, false, "getServiceChannel", ParcelUuidApi.getInstance().parcelUuidClass);
            this.getUuidsMethod = ReflectionUtil.findMethod(this.deviceClass, true, "getUuids");
            this.fetchUuidsWithSdpMethod = ReflectionUtil.findMethod(this.deviceClass, true, "fetchUuidsWithSdp");
            this.cancelPairingUserInputMethod = ReflectionUtil.findMethod(this.deviceClass, true, "cancelPairingUserInput");
            this.createBondMethod = ReflectionUtil.findMethod(this.deviceClass, true, "createBond");
            this.cancelBondProcessMethod = ReflectionUtil.findMethod(this.deviceClass, true, "cancelBondProcess");
            this.removeBondMethod = ReflectionUtil.findMethod(this.deviceClass, true, "removeBond");
            getTrustStateMethod = ReflectionUtil.findMethod(this.deviceClass, false, "getTrustState");
            setPairingConfirmationMethod = ReflectionUtil.findMethod(this.deviceClass, true, "setPairingConfirmation", boolean.class);
            setPasskeyMethod = ReflectionUtil.findMethod(this.deviceClass, true, "setPasskey", int.class);
            setPinMethod = ReflectionUtil.findMethod(this.deviceClass, true, "setPin", byte[].class);
            createRfcommSocketMethod = ReflectionUtil.findMethod(this.deviceClass, true, "createRfcommSocket", int.class);
            createInsecureRfcommSocketMethod = ReflectionUtil.findMethod(this.deviceClass, true, "createInsecureRfcommSocket", int.class);
            createRfcommSocketToServiceRecordMethod = ReflectionUtil.findMethod(this.deviceClass, true, "createRfcommSocketToServiceRecord", UUID.class);
            // Looked up as optional like getServiceChannel and getTrustState, so these fields may
            // be null after construction.
            authorizeServiceMethod = ReflectionUtil.findMethod(this.deviceClass, false, "authorizeService", String.class, boolean.class, boolean.class);
            {
                // Try to obtain the boolean-based method first
                Method method = ReflectionUtil.findMethod(this.deviceClass, false, "setTrust", boolean.class);
                Boolean flag;
                // The probe order matters: the boolean setTrust signature wins when both exist,
                // and the byte signature is tried only if it is absent.
                if (method == null)
                {
                    // Try to obtain the byte-based method
                    method = ReflectionUtil.findMethod(this.deviceClass, false, "setTrust", byte.class);
                    if (method != null)
                    {
                        // Only the byte-based method found: set the flag to true
                        flag = Boolean.TRUE;
                    }
                    else
                    {
                        // Neither of the two methods found: set the flag to null
                        flag = null;
                    }
                }
                else
                {
                    // The boolean-based method found: set the flag to false
                    flag = Boolean.FALSE;
                }
                this.setTrustMethod = method;
                // trustMode is FALSE for the boolean signature, TRUE for the byte signature and
                // null when neither exists; setTrustMethod is null exactly when trustMode is null.
                this.trustMode = flag;
            }
        }
        catch (Throwable e)
        {
            // Processing failed
            throw new Exception("bt_api->version2->bt_device->constructor) Can't correctly load the Bluetooth device methods.\n\nReason:\n" + e.toString());
        }

        //
        // Load the Bluetooth device's CREATOR instance & type
        //
        // Check for the system's Bluetooth device's CREATOR instance & type
        try
        {
            // Obtain the CREATOR
            this.creator = ReflectionUtil.findField(this.deviceClass, true, "CREATOR").get(null);

            // Obtain the CREATOR's type
            this.creatorClass = this.creator.getClass();
        }
        catch (Throwable e)
        {
            // Processing failed
            throw new Exception("bt_api->version2->bt_device->constructor) Can't correctly load the Bluetooth device CREATOR instance and class.\n\nReason:\n" + e.toString());
        }
        // Load the Bluetooth device's CREATOR's methods
        // Check for the system's Bluetooth device's CREATOR's methods
        try
        {
            // Obtain the methods
            this.createFromParcelMethod = ReflectionUtil.findMethod(this.creatorClass, true, "createFromParcel", Parcel.class);
        }
        catch (Throwable e)
        {
            // Processing failed
            throw new Exception("bt_api->version2->bt_device->constructor) Can't correctly load the Bluetooth device CREATOR methods.\n\nReason:\n" + e.toString());
        }
    }


    // Public methods
    public final boolean cancelBondProcess(Object deviceInstance) throws IllegalAccessException
    {
        try
        {
            return ((Boolean) this.cancelBondProcessMethod.invoke(deviceInstance));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final boolean cancelPairingUserInput(Object deviceInstance) throws IllegalAccessException
    {
        try
        {
            return ((Boolean) this.cancelPairingUserInputMethod.invoke(deviceInstance));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final boolean createBond(Object deviceInstance) throws IllegalAccessException
    {
        try
        {
            return ((Boolean) this.createBondMethod.invoke(deviceInstance));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    /**
     * Both reflection exceptions are rethrown undeclared, so the method declares nothing; the
     * result is the platform's socket object, exposed only as Object.
     */
    public final Object createInsecureRfcommSocket(Object deviceInstance, int channel)
    {
        try
        {
            return (this.createInsecureRfcommSocketMethod.invoke(deviceInstance, channel));
        }
        catch (InvocationTargetException e)
        {
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
        catch (IllegalAccessException e)
        {
            throw sneakyThrow(e);
        }
    }

    public final Object createRfcommSocket(Object deviceInstance, int channel)
    {
        try
        {
            return (this.createRfcommSocketMethod.invoke(deviceInstance, channel));
        }
        catch (InvocationTargetException e)
        {
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
        catch (IllegalAccessException e)
        {
            throw sneakyThrow(e);
        }
    }

    public final Object createRfcommSocketToServiceRecord(Object deviceInstance, UUID uuid)
    {
        try
        {
            return (this.createRfcommSocketToServiceRecordMethod.invoke(deviceInstance, uuid));
        }
        catch (InvocationTargetException e)
        {
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
        catch (IllegalAccessException e)
        {
            throw sneakyThrow(e);
        }
    }

    public final String getAddress(Object deviceInstance) throws IllegalAccessException
    {
        try
        {
            return ((String) this.getAddressMethod.invoke(deviceInstance));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final int getDeviceClass(Object deviceInstance) throws IllegalAccessException
    {
        try
        {
            // If the platform returns no BluetoothClass, the null is passed on and reading the
            // field fails there.
            Object bluetoothClassInstance = this.getBluetoothClassMethod.invoke(deviceInstance);
            // Requires DeviceClassWrapper to be initialized as well; otherwise getInstance
            // returns null and this call fails.
            return (DeviceClassWrapper.getInstance().getClassValue(bluetoothClassInstance));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    /**
     * Both reflection failures are rethrown undeclared, so no throws clause is needed; the raw
     * bond state is decoded through BluetoothConstants.
     */
    public final int getBondState(Object deviceInstance)
    {
        try
        {
            // Obtain the BluetoothDevice's int value of the bond state
            int nativeBondState = ((Integer) this.getBondStateMethod.invoke(deviceInstance));

            // Decode the bond state's int value
            return (BluetoothConstants.getInstance().fromBondState(nativeBondState));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
        catch (IllegalAccessException e)
        {
            throw sneakyThrow(e);
        }
    }

    public final String getName(Object deviceInstance) throws IllegalAccessException
    {
        try
        {
            return ((String) this.getNameMethod.invoke(deviceInstance));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    /**
     * May throw NullPointerException if the optional getServiceChannel method was not found;
     * target exceptions are rethrown unwrapped through the declared Throwable.
     */
    public final int getServiceChannel(Object deviceInstance, Object uuidInstance) throws Throwable
    {
        try
        {
            return ((Integer) this.getServiceChannelMethod.invoke(deviceInstance, uuidInstance));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw ReflectionUtil.unwrapException(e);
        }
    }

    public final boolean isTrustSupported()
    {
        // Always reported as unsupported
        return false;
    }

    public final boolean removeBond(Object deviceInstance) throws IllegalAccessException
    {
        try
        {
            return ((Boolean) this.removeBondMethod.invoke(deviceInstance));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final boolean setPairingConfirmation(Object deviceInstance, boolean confirm) throws IllegalAccessException
    {
        try
        {
            return ((Boolean) this.setPairingConfirmationMethod.invoke(deviceInstance, confirm));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw sneakyThrow(ReflectionUtil.unwrapException(e));
        }
    }

    public final boolean setPin(Object deviceInstance, byte[] pin) throws Throwable
    {
        try
        {
            // The cast to Object makes the byte array a single argument; otherwise varargs would
            // spread its bytes as separate arguments.
            return ((Boolean) this.setPinMethod.invoke(deviceInstance, (Object) pin));
        }
        catch (InvocationTargetException e)
        {
            // Unwrap and throw the original exception
            throw ReflectionUtil.unwrapException(e);
        }
    }


    // Private methods
    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast lets a checked exception escape without being declared; the return
        // type only allows "throw sneakyThrow(...)" at call sites.
        throw (T) thrown;
    }

}
