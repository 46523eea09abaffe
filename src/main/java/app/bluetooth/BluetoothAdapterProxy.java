package app.bluetooth;

import android.bluetooth.IBluetoothCallback;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import v1.BluetoothDevice;
import v1.BluetoothService;
import v1.BtConnection;
import v1.BtConstants;
import v1.BtServerSocket;
import v1.ChannelCallback;
import v1.DiscoveryListener;
import v1.HexCodec;
import v1.ScanListener;
import v1.StateListener;

/**
 * Single shared facade over the Android Bluetooth adapter; every call is passed on to the wrapper
 * and service singletons.
 */
final class BluetoothAdapterProxy implements BluetoothService {
   private BluetoothAdapterProxy() {}

   private static BluetoothAdapterProxy instance = null;

   /**
    * Synchronized so that racing first calls still create only one instance.
    */
   public static final synchronized BluetoothAdapterProxy getInstance() {
      if(instance == null)
         instance = new BluetoothAdapterProxy();
      return instance;
   }

   @Override
   public final BtServerSocket listen(boolean iSecure, int iChannel) throws java.lang.IllegalAccessException {
      BluetoothAdapterWrapper wrapper = BluetoothAdapterWrapper.getInstance();
      Object socket;
      if(iSecure)
         socket = wrapper.listenUsingRfcommOn(iChannel);
      else
         socket = wrapper.listenUsingInsecureRfcommOn(iChannel);
      return new ServerConnection(socket, iChannel);
   }

   @Override
   public final boolean isDiscovering() throws java.lang.IllegalAccessException {
      // Reports true if either the local flag or the adapter says discovery is running, so a
      // search started by either side is seen.
      return AdapterService.getInstance().discovering.get() || BluetoothAdapterWrapper.getInstance().isDiscovering();
   }

   @Override
   public final BluetoothDevice[] getBondedDevices() {
      return AdapterService.getInstance().getBondedDevices();
   }

   @Override
   public final boolean hasScanMode(int mode) {
      // Compares the wrapper's discovery start count with the given mode, not the adapter's scan
      // mode.
      return BluetoothAdapterWrapper.getInstance().discoveryStartCount.get() == mode;
   }

   @Override
   public final synchronized boolean stopDiscovery(boolean iFlag) throws java.lang.IllegalAccessException {
      AdapterService adapterService = AdapterService.getInstance();
      synchronized(adapterService.discoveryFlag) {
         boolean success = BluetoothAdapterWrapper.getInstance().startDiscovery();
         if(success) {
            adapterService.discoveryFlag.set(false);
            adapterService.notifyDiscoveryStopped();
         }
         return success;
      }
   }

   @Override
   public final boolean hasProfile(int iMode) throws java.lang.IllegalAccessException {
      return BluetoothAdapterWrapper.getInstance().setScanMode(iMode);
   }

   public final BluetoothDevice createRemoteDevice(final String iAddress, String iName, int iDeviceClass, int iRssi) throws java.lang.IllegalAccessException {
      try {
         if(iAddress == null)
            throw new NullPointerException("bt_api->version2->al_LocalDevice->createRemoteDevice) Given Bluetooth address is null!");
         if(!HexCodec.isValidAddress(iAddress))
            throw new Exception("bt_api->version2->al_LocalDevice->createRemoteDevice) Invalid Bluetooth address format given (" + iAddress + ").");
         return AdapterService.getInstance().createDevice(iAddress, iName, iDeviceClass, iRssi);
      } catch(Throwable error) { throw errorCheck(error); }
   }

   /**
    * Returns at once; the callback runs later on its own thread, after a channel is found or the
    * wait runs out.
    */
   public final boolean createRfcommChannel(BluetoothDevice iDevice, final UUID iUuid, final ChannelCallback iCallback) throws java.lang.IllegalAccessException {
      // cleared when the channel request failed, so that the callback is not invoked
      final AtomicBoolean resultSet = new AtomicBoolean(true);
      // waits for the channel found for the device and hands it to the callback
      class ChannelSearch extends IBluetoothCallback.Stub implements Runnable {
         private final BluetoothDevice device;
         private final UUID uuid;
         private final ChannelCallback callback;

         public ChannelSearch(BluetoothDevice device, UUID uuid, ChannelCallback callback) {
            this.device = device; this.uuid = uuid; this.callback = callback;
            // Reported to the callback if no channel arrives before the wait ends.
            this.channel = -256 /* non-existent channel number */;
         }

         private int channel;

         @Override
         public final void onRfcommChannelFound(int iChannel) {
            // If the reported channel is not valid, asks the device itself for the service channel
            // of this UUID; any failure there leaves the reported value unchanged.
            if(!HexCodec.isValidChannel(iChannel) && device != null && device instanceof RemoteDevice) try {
               Object parcelUuid = ParcelUuidApi.getInstance().newParcelUuid(uuid);
               Object nativeDevice = ((RemoteDevice)device).getNativeDevice();
               iChannel = BluetoothDeviceWrapper.getInstance().getServiceChannel(nativeDevice, parcelUuid);
            } catch(Throwable error) { }
            // Sets the channel and wakes the waiting thread under the same lock, so run() reads
            // the value written here.
            synchronized(this) {
               this.channel = iChannel;
               this.notify();
            }
         }

         @Override
         public final void run() {
            synchronized(this) {
               // Waits at most 12.5 seconds (25000 / 2 ms); an interrupt or timeout goes on with
               // whatever channel is set by then.
               try { this.wait(25000L/2); } catch(java.lang.InterruptedException error) { }
            }
            // The flag may be cleared after the thread started, so it is checked only once the
            // wait is over.
            if(callback == null || !resultSet.get()) return;
            try { callback.onChannelResult(device, this.uuid, this.channel); } catch(Throwable error) { }
         }
      }
      ChannelSearch context = new ChannelSearch(iDevice, iUuid, iCallback);
      // The thread starts before the request is sent so that it is already waiting on the object
      // when the result comes back.
      new Thread(context).start();
      try {
         // Casts without a check, so a device not made by this package throws ClassCastException.
         boolean result = IBluetoothWrapper.getInstance().fetchRemoteUuids(BluetoothAdapterWrapper.getInstance().getService(), ((RemoteDevice)iDevice), iUuid, context);
         resultSet.set(result);
         return result;
      } catch(Throwable error) {
         resultSet.set(false);
         throw error;
      }
   }

   @Override
   public final String getAddress() throws java.lang.IllegalAccessException { return BluetoothAdapterWrapper.getInstance().getAddress(); }

   @Override
   public final void removeDiscoveryListener(DiscoveryListener iListener) {
      AdapterService.getInstance().removeDiscoveryListener(iListener);
   }

   @Override
   public final BluetoothDevice[] getBondedDevicesArray() throws java.lang.IllegalAccessException {
      // wrap each bonded native device
      Set<Object> bonded = BluetoothAdapterWrapper.getInstance().getBondedDevices();
      // The array size comes from the set size; the fill loop assumes the set does not change
      // while it runs.
      BluetoothDevice[] result = new BluetoothDevice[bonded.size()];
      int i = 0;
      for(Iterator<Object> iter = bonded.iterator(); iter.hasNext(); i++)
         result[i] = AdapterService.getInstance().deviceFor(iter.next());
      return result;
   }

   // cancels a device search / discovery process in progress
   @Override
   public final boolean cancelDiscovery() throws java.lang.IllegalAccessException {
      AdapterService adapterService = AdapterService.getInstance();
      // Uses the same lock as stopDiscovery. Here the flag is set to true when cancelling
      // succeeds.
      synchronized(adapterService.discoveryFlag) {
         boolean success = BluetoothAdapterWrapper.getInstance().cancelDiscovery();
         if(success)
            adapterService.discoveryFlag.set(true);
         return success;
      }
   }

   @Override
   public final BtConnection connect(BluetoothDevice iDevice, boolean iSecure, int iChannel) {
      BluetoothDeviceWrapper wrapper = BluetoothDeviceWrapper.getInstance();
      // Only devices of type RemoteDevice are accepted; any other type throws ClassCastException.
      Object nativeDevice = ((RemoteDevice)iDevice).getNativeDevice();
      Object socket;
      if(iSecure) // secure connection requested
         socket = wrapper.createRfcommSocket(nativeDevice, iChannel);
      else
         socket = wrapper.createInsecureRfcommSocket(nativeDevice, iChannel);

      return new Connection(socket, iChannel);
   }

   @Override
   public final String getName() throws java.lang.IllegalAccessException { return BluetoothAdapterWrapper.getInstance().getName(); }

   @Override
   public final boolean setDiscoverable(boolean iEnable, int iValue) throws java.lang.IllegalAccessException {
      if(iEnable)
         return BluetoothAdapterWrapper.getInstance().enable(iValue);
      else
         return BluetoothAdapterWrapper.getInstance().disable();
   }

   @Override
   public final boolean isEnabled() throws java.lang.IllegalAccessException { return BluetoothAdapterWrapper.getInstance().isEnabled(); }

   @Override
   public final boolean searchChannel(BluetoothDevice iDevice, short iShortUuid, ChannelCallback iCallback) throws java.lang.IllegalAccessException {
      return createRfcommChannel(iDevice, HexCodec.uuidFromShort(iShortUuid), iCallback);
   }

   @Override
   public final void addStateListener(StateListener iStateListener) { AdapterService.getInstance().addStateListener(iStateListener); }

   @Override
   public final BluetoothDevice getRemoteDevice(final String iAddress) throws java.lang.IllegalAccessException {
      // 0xFF000000 and -1 are the "unknown" values for class and RSSI, and later scan updates will
      // replace them.
      return createRemoteDevice(iAddress, null, 0xFF000000, -1);
   }

   @Override
   public final void removeStateListener(StateListener iStateListener) {
      AdapterService.getInstance().removeStateListener(iStateListener);
   }

   @Override
   public final BtConstants getConstants() { return UuidRegistry.getInstance(); }

   @Override
   public final void addScanListener(ScanListener iScanListener) {
      AdapterService.getInstance().addScanListener(iScanListener);
   }

   @Override
   public final void addDiscoveryListener(DiscoveryListener iListener) {
      AdapterService.getInstance().addDiscoveryListener(iListener);
   }

   @Override
   public final BtConnection createConnectionForUuid(BluetoothDevice iDevice, UUID iUuid) {
      BluetoothDeviceWrapper wrapper = BluetoothDeviceWrapper.getInstance();
      Object socket = wrapper.createRfcommSocketToServiceRecord(((RemoteDevice)iDevice).getNativeDevice(), iUuid);
      // -1 marks a connection with no known channel; getChannel() uses it only when the socket
      // cannot report a port.
      return new Connection(socket, -1);
   }

   @Override
   public final boolean setName(String iName) throws java.lang.IllegalAccessException { return BluetoothAdapterWrapper.getInstance().setName(iName); }

   @Override
   public final BtServerSocket listenForService(boolean iSecure, String iServiceName, UUID iUuid) throws java.lang.IllegalAccessException {
      Object socket;
      BluetoothAdapterWrapper wrapper = BluetoothAdapterWrapper.getInstance();
      if(iSecure)
         socket = wrapper.listenUsingRfcommWithServiceRecord(iServiceName, iUuid);
      else
         socket = wrapper.listenWithServiceRecord(iServiceName, iUuid);
      // -1 means no fixed channel was requested when listening by service record.
      return new ServerConnection(socket, -1);
   }

   @Override
   public final BluetoothDevice createDevice(final String iAddress, final String iName, final int iDeviceClass) throws java.lang.IllegalAccessException {
      return createRemoteDevice(iAddress, iName, iDeviceClass, -1);
   }

   @Override
   public final int getScanMode() throws java.lang.IllegalAccessException { return BluetoothAdapterWrapper.getInstance().getScanMode(); }

   @Override
   public final int getDiscoverableTimeout() throws java.lang.IllegalAccessException { return BluetoothAdapterWrapper.getInstance().getDiscoverableTimeout(); }

   @Override
   public final void removeScanListener(ScanListener iScanListener) {
      AdapterService.getInstance().removeScanListener(iScanListener);
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException errorCheck(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
