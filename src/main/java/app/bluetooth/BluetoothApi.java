package app.bluetooth;

import android.content.Context;

import app.bluetooth2.BluetoothService;
import bluetooth.BluetoothAdapterWrapper;
import bluetooth.BluetoothBootstrap;
import bluetooth.BluetoothConstants;
import bluetooth.BluetoothStateReceiver;
import bluetooth.DeviceClassWrapper;

public final class BluetoothApi {

    /**
     * The socket and server socket APIs are not released here, so their singletons stay after
     * release. The adapter service (receiver), adapter and class wrappers and the enum mapper are
     * the v3 ones, released with the v3 layer.
     */
    public static final void release(final Context appCtx) {

        ParcelUuidApi.release(appCtx);

        IBluetoothWrapper.release(appCtx);
        BluetoothDeviceWrapper.release(appCtx);

        BluetoothBootstrap.teardown(appCtx);
    }



    //if returned value is not null, the whole android bluetooth api has been loaded, so bluetooth host scan and client can operate without issues
    public static final BluetoothService getLocalDevice() throws Exception {
        if (!BluetoothStateReceiver.isCreated() || !ParcelUuidApi.isInitialized() || !IBluetoothWrapper.isInitialized() || !BluetoothAdapterWrapper.isAvailable()
            || !BluetoothDeviceWrapper.isInitialized() || !DeviceClassWrapper.isAvailable() || !BluetoothSocketApi.isInitialized() || !BluetoothServerSocketApi.isInitialized() || !BluetoothConstants.isInitialized()) {
            throw new Exception("bt_api->version2->version2Allocator->getLocalDevice) Bluetooth layer is not initialized!");
        }

        return BluetoothAdapterProxy.getInstance();
    }



    /**
     * Order matters: the enum mapper needs the adapter, device and socket classes already loaded.
     * A failure stops later steps but leaves earlier singletons set.
     */
    public static final void initialize(final Context appCtx) throws Exception {

        ParcelUuidApi.init(appCtx);

        //init all BluetoothAdapter API classes
        IBluetoothWrapper.init(appCtx);
        BluetoothDeviceWrapper.init(appCtx);

        //init bluetooth socket class and methods
        BluetoothSocketApi.init(appCtx);

        //init bluetooth server socket
        BluetoothServerSocketApi.init(appCtx);

        // Runs last: the adapter and class wrappers, the enum mapper and the adapter service
        // (receiver) are the v3 ones, initialized with the v3 layer.
        BluetoothBootstrap.initialize(appCtx);
    }

}
