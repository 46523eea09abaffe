package app.bluetooth;

import android.content.Context;

import v1.BluetoothService;

public final class BluetoothApi {

    /**
     * The socket and server socket APIs are not released here, so their singletons stay after
     * release.
     */
    public static final void release(final Context appCtx) {

        AdapterService.release(appCtx);

        ParcelUuidApi.release(appCtx);

        IBluetoothWrapper.release(appCtx);
        BluetoothAdapterWrapper.release(appCtx);
        BluetoothDeviceWrapper.release(appCtx);
        BluetoothClassWrapper.release(appCtx);

        BluetoothEnumMapper.release();
    }



    //if returned value is not null, the whole android bluetooth api has been loaded, so bluetooth host scan and client can operate without issues
    public static final BluetoothService getLocalDevice() throws Exception {
        if (!AdapterService.isInitialized() || !ParcelUuidApi.isInitialized() || !IBluetoothWrapper.isInitialized() || !BluetoothAdapterWrapper.isInitialized()
            || !BluetoothDeviceWrapper.isInitialized() || !BluetoothClassWrapper.isInitialized() || !BluetoothSocketApi.isInitialized() || !BluetoothServerSocketApi.isInitialized() || !BluetoothEnumMapper.isInitialized()) {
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
        BluetoothAdapterWrapper.init(appCtx);
        BluetoothDeviceWrapper.init(appCtx);
        BluetoothClassWrapper.init(appCtx);

        //init bluetooth socket class and methods
        BluetoothSocketApi.init(appCtx);

        //init bluetooth server socket
        BluetoothServerSocketApi.init(appCtx);

        //hand the loaded adapter, device and socket classes to the enum mapper
        BluetoothEnumMapper.init(BluetoothAdapterWrapper.getInstance().adapterClass, BluetoothDeviceWrapper.getInstance().deviceClass, BluetoothSocketApi.getInstance().socketClass);

        // Runs last, after every wrapper and the enum mapper are initialized.
        AdapterService.init(appCtx);
    }

}
