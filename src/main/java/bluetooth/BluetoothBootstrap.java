/*
 * Brings up and takes down the Bluetooth layer, which is a set of static singletons that reach
 * platform classes through reflection. initialize builds them in a fixed order and registers the
 * state receiver last. getLocalDevice hands out the adapter only when every part reports itself
 * ready. teardown unregisters the receiver first and then releases the cached parts.
 */
package bluetooth;

import android.content.Context;

import app.bluetooth2.BluetoothService;

/**
 * High-level initialization helpers for the v3 Bluetooth layer.
 */
public final class BluetoothBootstrap {

    /**
     * Releases the cached parts of the Bluetooth layer.
     */
    public static final void teardown(Context context) {
        // Unregistering first stops state broadcasts from reaching parts that are about to be
        // released.
        BluetoothStateReceiver.unregister(context);
        UuidConverter.release(context);
        IBluetoothApi.release(context);
        BluetoothAdapterWrapper.releaseInstance(context);
        BluetoothDeviceApi.release(context);
        DeviceClassWrapper.release(context);
        BluetoothConstants.reset();
    }

    public static final BluetoothService getLocalDevice() throws Exception {
        // If any one of these nine checks fails, the call throws, so callers must have a fully
        // completed initialize before asking for the device.
        if (!BluetoothStateReceiver.isCreated()
                || !UuidConverter.isInitialized()
                || !IBluetoothApi.isInitialized()
                || !BluetoothAdapterWrapper.isAvailable()
                || !BluetoothDeviceApi.isInitialized()
                || !DeviceClassWrapper.isAvailable()
                || !BluetoothSocketClient.isInitialized()
                || !ServerSocketBridge.isInitialized()
                || !BluetoothConstants.isInitialized()) {
            throw new Exception("bt_api->version3->version3Allocator->getLocalDevice) Bluetooth layer is not initialized!");
        }
        return BluetoothAdapterImpl.getInstance();
    }

    public static final void initialize(Context context) throws Exception {
        // If any step throws, the later steps do not run and the receiver is not registered. The
        // parts already built stay in place, so a repeat call rebuilds only the ones still
        // missing.
        UuidConverter.init(context);
        IBluetoothApi.init(context);
        BluetoothAdapterWrapper.createInstance(context);
        BluetoothDeviceApi.init(context);
        DeviceClassWrapper.initialize(context);
        BluetoothSocketClient.init(context);
        ServerSocketBridge.init(context);
        // This step reads class objects from three instances built above, so it has to run after
        // them.
        BluetoothConstants.init(
                BluetoothAdapterWrapper.getInstance().adapterClass,
                BluetoothDeviceApi.getInstance().deviceClass,
                BluetoothSocketClient.getInstance().socketClass);
        BluetoothStateReceiver.register(context);
    }
}
