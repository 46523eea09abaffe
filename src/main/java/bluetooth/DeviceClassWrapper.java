package bluetooth;

import android.content.Context;
import android.os.Parcel;

import app.bluetooth2.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Wrapper class for the system Bluetooth class-of-device types and methods.
 */
public final class DeviceClassWrapper
{
    // Static fields
    private static DeviceClassWrapper instance;



    /**
     * Cleans-up the Bluetooth class-of-device wrapper instance.
     */
    public static final synchronized void release(Context context)
    {
        // Only drops the cached instance; the Context is not used.
        if (DeviceClassWrapper.instance != null)
        {
            // Clean-up instance
            DeviceClassWrapper.instance = null;
        }
    }

    /**
     * Gets the Bluetooth class-of-device wrapper instance. It must be {@linkplain #initialize(Context) initialized} first.
     */
    public static final synchronized DeviceClassWrapper getInstance()
    {
        // Null before init or after release.
        return DeviceClassWrapper.instance;
    }

    /**
     * Initializes the Bluetooth class-of-device wrapper instance.
     */
    public static final synchronized void initialize(Context context) throws Exception
    {
        // The check and the assignment both run under the class lock, so concurrent calls build at
        // most one wrapper.
        if (DeviceClassWrapper.instance == null)
        {
            // Keeps the first instance; a constructor failure leaves the field null, so init can
            // be retried.
            DeviceClassWrapper.instance = new DeviceClassWrapper();
        }
    }

    /**
     * Checks if the Bluetooth class-of-device wrapper instance has already been initialized.
     */
    public static final synchronized boolean isAvailable()
    {
        // Synchronized with init and release, so the result reflects a completed call.
        return (DeviceClassWrapper.instance != null);
    }


    // System CREATOR instance
    private final Object creator;


    // System field
    private final Field classField;


    // System types, constructor & methods
    private final Class<?> bluetoothClass, creatorClass;
    /**
     * Resolved at construction with an int parameter; a missing constructor makes the whole
     * wrapper fail to initialize.
     */
    private final Constructor<?> constructor;
    /**
     * Looked up on the CREATOR's runtime class rather than on a declared interface, because the
     * CREATOR object is obtained by reflection.
     */
    private final Method createFromParcelMethod;


    /**
     * Constructor.
     */
    private DeviceClassWrapper() throws Exception
    {
        //
        // Load the Bluetooth class type
        //
        // Check for the system's Bluetooth class type
        try
        {
            // Obtain the class type
            this.bluetoothClass = Class.forName("android.bluetooth.BluetoothClass");
        }
        catch (Throwable e)
        {
            // Processing failed
            throw new Exception("bt_api->version2->bt_class->constructor) Can't correctly load the Bluetooth class-of-device class.\n\nReason:\n" + e.toString());
        }
        // Load the Bluetooth class's constructor & fields
        // Check for the system's Bluetooth class's constructor & fields
        try
        {
            // Obtain the constructor & field
            this.constructor = ReflectionUtil.findConstructor(this.bluetoothClass, true, int.class);
            // Reading mClass directly gives the raw class-of-device integer without invoking any
            // BluetoothClass method.
            this.classField = ReflectionUtil.findField(this.bluetoothClass, true, "mClass");
        }
        catch (Throwable e)
        {
            // Processing failed
            throw new Exception("bt_api->version2->bt_class->constructor) Can't correctly load the Bluetooth class-of-device fields.\n\nReason:\n" + e.toString());
        }

        //
        // Load the Bluetooth class's CREATOR instance & type
        //
        // Check for the system's Bluetooth class's CREATOR instance & type
        try
        {
            // Obtain the CREATOR
            this.creator = ReflectionUtil.findField(this.bluetoothClass, true, "CREATOR").get(null);

            // Obtain the CREATOR's type
            this.creatorClass = this.creator.getClass();
        }
        catch (Throwable e)
        {
            // Processing failed
            throw new Exception("bt_api->version2->bt_class->constructor) Can't correctly load the Bluetooth class-of-device CREATOR instance and class.\n\nReason:\n" + e.toString());
        }
        // Load the Bluetooth class's CREATOR's methods
        // Check for the system's Bluetooth class's CREATOR's methods
        try
        {
            // Obtain the methods
            this.createFromParcelMethod = ReflectionUtil.findMethod(this.creatorClass, true, "createFromParcel", Parcel.class);
        }
        catch (Throwable e)
        {
            // Processing failed
            throw new Exception("bt_api->version2->bt_class->constructor) Can't correctly load the Bluetooth class-of-device CREATOR methods.\n\nReason:\n" + e.toString());
        }
    }


    // Public methods
    public final int getClassValue(Object bluetoothClassInstance) throws IllegalAccessException
    {
        // The argument must be a BluetoothClass instance; a null or foreign object makes
        // Field.getInt throw rather than return a default.
        return (this.classField.getInt(bluetoothClassInstance));
    }
}
