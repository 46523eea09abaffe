/*
 * Tracks a set of Android Contexts around one shared setup of whichever Bluetooth backend the
 * platform supports. register sets up the backend on its first successful call and records the
 * context, unregister drops a context and releases the backend once none remain, and getHardware
 * returns the backend's BluetoothService only while enabled. All three use detectMode, which picks
 * the backend from the SDK level or, below API 28, from whether the legacy android.bluetooth
 * classes load, caching that probe in mode. getHardware throws unless register has succeeded
 * first.
 */
package app.bluetooth2;

import android.content.Context;
import android.os.Build;

import java.util.HashSet;

import app.bluetooth.BluetoothApi;
import bluetooth.BluetoothBootstrap;

public final class BluetoothController
{
    // detection results of detectMode()
    private static final int MODE_NONE = 0;
    private static final int MODE_ANDROID1 = 1;
    private static final int MODE_ANDROID2 = 2;
    private static final int MODE_ANDROID4 = 3;

    /**
     * Cached probe result; stays MODE_NONE until detectMode first runs below API 28, and is never
     * written on API 28 and later because that branch returns early.
     */
    private static int mode = MODE_NONE;
    private static boolean enabled = false;
    /**
     * A set, so registering the same context twice counts once and a single unregister removes it.
     */
    private static final HashSet<Context> contexts = new HashSet<>();
    
    
    public static final synchronized void register(final Context context) throws Exception
    {
        if (!BluetoothController.isEnabled())
        {
            // MODE_ANDROID2 : initialize BluetoothApi
            // MODE_ANDROID4 : initialize BluetoothBootstrap
            // any other mode : nothing to initialize
            switch (BluetoothController.detectMode())
            {
                case BluetoothController.MODE_ANDROID2:
                    BluetoothApi.initialize(context);
                    break;
                case BluetoothController.MODE_ANDROID4:
                    BluetoothBootstrap.initialize(context);
                    break;
                case BluetoothController.MODE_ANDROID1:
                case BluetoothController.MODE_NONE:
                default:
                    // Unsupported platforms leave enabled false and do not record the context, so
                    // getHardware keeps throwing.
                    return;
            }
            BluetoothController.enabled = true;
        }
        // Reached both after a first setup and when already enabled; only the first successful
        // call initializes the backend.
        BluetoothController.contexts.add(context);
    }
    
    public static final synchronized void unregister(final Context context)
    {
        if (BluetoothController.isEnabled())
        {
            BluetoothController.contexts.remove(context);
            // last registered context gone, release the Bluetooth layer
            if (BluetoothController.contexts.isEmpty())
            {
                // MODE_ANDROID2 : release BluetoothApi
                // MODE_ANDROID4 : tear down BluetoothBootstrap
                // any other mode : nothing to release
                switch (BluetoothController.detectMode())
                {
                    case BluetoothController.MODE_ANDROID2:
                        // The context passed to release is the one unregistered last, not
                        // necessarily the one that initialized the backend.
                        BluetoothApi.release(context);
                        break;
                    case BluetoothController.MODE_ANDROID4:
                        BluetoothBootstrap.teardown(context);
                        break;
                    case BluetoothController.MODE_ANDROID1:
                    case BluetoothController.MODE_NONE:
                    default:
                        return;
                }
                // Reached only after a release, so a later register initializes the backend again.
                BluetoothController.enabled = false;
            }
        }
    }
    
    public static final synchronized boolean isEnabled()
    {
        return BluetoothController.enabled;
    }
    
    private static final synchronized int detectMode()
    {
        // API 28 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)  
            return BluetoothController.MODE_ANDROID4;
        // detect once whether the legacy 'android.bluetooth' classes are present
        if (BluetoothController.mode == BluetoothController.MODE_NONE)
        {
            // Any failing lookup, or any other Throwable, selects MODE_ANDROID1 and caches it.
            try
            {
                // check required classes
                Class.forName("android.os.ParcelUuid");
                Class.forName("android.bluetooth.IBluetooth");
                Class.forName("android.bluetooth.BluetoothAdapter");
                Class.forName("android.bluetooth.BluetoothDevice");
                Class.forName("android.bluetooth.BluetoothClass");
                Class.forName("android.bluetooth.BluetoothSocket");
                Class.forName("android.bluetooth.BluetoothServerSocket");
                return BluetoothController.mode = BluetoothController.MODE_ANDROID2;
            }
            // missing classes or exception during detection
            catch (final Throwable _ex)
            {
                return BluetoothController.mode = BluetoothController.MODE_ANDROID1;
            }
        }
        // Returns the cached result, so the class probe runs only on the first call below API 28.
        return BluetoothController.mode;
    }
    
    public static final BluetoothService getHardware() throws Exception
    {
        // Throws until a register call on a supported platform has succeeded.
        if (!BluetoothController.isEnabled())
            throw new Exception("bt_api->BluetoothHardware) Bluetooth layer is not initialized!");
        // handle mode
        switch (BluetoothController.detectMode())
        {
            // return either BluetoothBootstrap (MODE_ANDROID4) or BluetoothApi (MODE_ANDROID2)
            case BluetoothController.MODE_ANDROID4:
                return BluetoothBootstrap.getLocalDevice();
            case BluetoothController.MODE_ANDROID2:
                return BluetoothApi.getLocalDevice();
            // no "known" mode, no Bluetooth hardware
            case BluetoothController.MODE_ANDROID1:
            case BluetoothController.MODE_NONE:
            default:
                return null;
        }
    }
}
