/*
 * Picks one of two Bluetooth backends, version2Allocator or standardAllocator, and exposes it
 * through static calls. initialize sets the backend up once, and each caller registers its
 * Context. cleanup tears the backend down only when the last registered Context is removed, so the
 * calls work as a shared reference count. getLocalDevice hands out the chosen backend's local
 * device and throws unless initialize has succeeded first. All shared state is guarded by the
 * class lock through the synchronized static methods.
 */
package it.medieval.library.bt_api;

import android.content.Context;
import android.util.Log;

import it.medieval.library.bt_api.standard.standardAllocator;
import it.medieval.library.bt_api.version2.version2Allocator;

import java.util.HashSet;

public final class BluetoothHardware {
 /*HELPERS*/
    private static final int METHOD_NONE = 0;
    private static final int METHOD_STANDARD = 1;
    private static final int METHOD_VERSION2 = 2;
    /**
     * Defaults to 0, which equals METHOD_NONE, so the first detectMethod call probes and later
     * calls reuse the cached choice.
     */
    private static int cur_method;

    private static boolean initialized = false;
    /**
     * A set, so registering the same Context twice counts once and a single cleanup with it
     * removes it.
     */
    private static final HashSet<Context> context_hash = new HashSet<Context>();

 /*ACCESSORS*/
    /**
     * Gives the information if the hardware was initialized.
     *
     * @return "true" if initialized; "false" otherwise.
     */
    public static final synchronized boolean isInitialized() {
        return initialized;
    }

 /*MUTATORS*/
    public static final synchronized void initialize(final Context context) throws Exception {
        if (!isInitialized()) {
            switch (detectMethod()) {
                case METHOD_VERSION2:
                    version2Allocator.initialize(context);
                    break;
                case METHOD_STANDARD:
                    standardAllocator.initialize(context);
                    break;
                default:
                    return;
            }
            // The flag and the first Context are recorded only after the backend's initialize
            // returns; if it throws, nothing is recorded and the next call tries again.
            initialized = true;
            context_hash.add(context);
            Log.d("BtLib", "Bluetooth library initialized!");
        }
        else {
            // Already set up: the extra Context is only counted, with no further backend call.
            context_hash.add(context);
        }
    }

    public static final synchronized void cleanup(final Context context) throws Exception {
        if (isInitialized()) {
            context_hash.remove(context);
            // Teardown waits for the set to empty; the Context passed here is the one handed to
            // the backend's cleanup.
            if (context_hash.isEmpty()) {
                switch (detectMethod()) {
                    case METHOD_VERSION2:
                        version2Allocator.cleanup(context);
                        break;
                    case METHOD_STANDARD:
                        standardAllocator.cleanup(context);
                        break;
                    default:
                        return;

                }
                initialized = false;
                Log.d("BtLib", "Bluetooth library destroyed.");
            }
        }
    }

 /*METHODS*/
    public static final ILocalDevice getLocalDevice() throws Exception {
        // isInitialized and detectMethod each take the class lock, so this method needs no lock of
        // its own.
        if (isInitialized()) {
            switch (detectMethod()) {
                case METHOD_VERSION2:
                    return version2Allocator.getLocalDevice();
                case METHOD_STANDARD:
                    return standardAllocator.getLocalDevice();
                default:
                    return null;
            }
        }
        throw new Exception("bt_api->BluetoothHardware) Bluetooth layer is not initialized!");
    }

 /*PRIVATE METHODS*/
    /**
     * Determines the current system method.
     *
     * @return "1" if we use the standard methods; "2" if we use new methods (version2Allocator).
     */
    private static final synchronized int detectMethod() {
        if (cur_method == METHOD_NONE) {
            // All seven classes must load; a failure in any Class.forName call, including a
            // LinkageError, falls into the catch and selects the standard backend.
            try {
                //Verify if all the classes are in the layer
                final Class<?> parcelUuidClass = Class.forName("android.os.ParcelUuid");
                final Class<?> ibluetoothClass = Class.forName("android.bluetooth.IBluetooth");
                final Class<?> bluetoothAdapterClass = Class.forName("android.bluetooth.BluetoothAdapter");
                final Class<?> bluetoothDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");
                final Class<?> bluetoothClassClass = Class.forName("android.bluetooth.BluetoothClass");
                final Class<?> bluetoothSocketClass = Class.forName("android.bluetooth.BluetoothSocket");
                final Class<?> bluetoothServerSocketClass = Class.forName("android.bluetooth.BluetoothServerSocket");

                cur_method = (parcelUuidClass != null && ibluetoothClass != null && bluetoothAdapterClass != null && bluetoothDeviceClass != null &&
                    bluetoothClassClass != null && bluetoothSocketClass != null && bluetoothServerSocketClass != null) ? METHOD_VERSION2 : METHOD_STANDARD;
            }
            catch (Throwable ex) {
                cur_method = METHOD_STANDARD;
            }
        }
        return cur_method;
    }
}
