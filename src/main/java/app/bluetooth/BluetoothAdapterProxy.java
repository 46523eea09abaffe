/*
 * Implements the Bluetooth service interface as a lazily created singleton that forwards nearly
 * every call to shared helpers. Adapter operations go to BluetoothAdapterWrapper, per-device
 * socket and channel work goes to BluetoothDeviceWrapper, and device records and listener lists go
 * to BluetoothStateReceiver. Lookups by address are validated here and then resolved through the
 * receiver's getOrCreateDevice. Discovery start and cancel both lock the receiver's scanning flag
 * and change it only when the adapter call succeeds. A channel search runs a worker thread that
 * waits for a platform callback and then reports the channel to the caller's ReadCallback.
 */
package app.bluetooth;

import android.bluetooth.IBluetoothCallback;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bluetooth2.AdapterStateListener;
import app.bluetooth2.BluetoothDevice;
import app.bluetooth2.BluetoothService;
import app.bluetooth2.BtConnection;
import app.bluetooth2.BtConstants;
import app.bluetooth2.BtServerSocket;
import app.bluetooth2.ConnectionListener;
import app.bluetooth2.DiscoveryListener;
import app.bluetooth2.HexCodec;
import app.bluetooth2.ReadCallback;
import bluetooth.BluetoothAdapterWrapper;
import bluetooth.BluetoothStateReceiver;
import bluetooth.RemoteDevice;
import bluetooth.ReservedUuids;
import bluetooth.ServerSocketConnection;
import bluetooth.SocketConnection;

final class BluetoothAdapterProxy implements BluetoothService {
   private BluetoothAdapterProxy() {}

   /**
    * Created on the first getInstance call and never cleared afterwards.
    */
   private static BluetoothAdapterProxy instance = null;

   /**
    * Synchronized so that two threads making the first call at the same time still end up sharing
    * a single instance.
    */
   public static final synchronized BluetoothAdapterProxy getInstance() {
      if(instance == null)
         instance = new BluetoothAdapterProxy();
      return instance;
   }

   /**
    * A secure request listens with listenRfcommOn and any other request uses the insecure variant.
    * The requested channel is stored in the returned connection.
    */
   @Override
   public final BtServerSocket listen(boolean iSecure, int iChannel) throws java.lang.IllegalAccessException {
      BluetoothAdapterWrapper wrapper = BluetoothAdapterWrapper.getInstance();
      Object socket;
      if(iSecure)
         socket = wrapper.listenRfcommOn(iChannel);
      else
         socket = wrapper.listenInsecureRfcommOn(iChannel);
      return new ServerSocketConnection(socket, iChannel);
   }

   /**
    * Reports true while the receiver still has a discovery notification pending, even if the
    * adapter itself has already stopped discovering.
    */
   @Override
   public final boolean isDiscovering() throws java.lang.IllegalAccessException {
      return BluetoothStateReceiver.getInstance().pendingNotify.get() || BluetoothAdapterWrapper.getInstance().isDiscovering();
   }

   @Override
   public final BluetoothDevice[] getKnownDevices() {
      return BluetoothStateReceiver.getInstance().getDevices();
   }

   @Override
   public final boolean isEnabledBy(int mode) {
      // Compares the wrapper's enable key with the given mode, not the adapter's scan mode.
      return BluetoothAdapterWrapper.getInstance().enableKey.get() == mode;
   }

   /**
    * Holds both this object's lock and the receiver's scanning lock, so it cannot interleave with
    * cancelDiscovery on the flag.
    */
   @Override
   public final synchronized boolean startDiscovery() throws java.lang.IllegalAccessException {
      BluetoothStateReceiver adapterService = BluetoothStateReceiver.getInstance();
      synchronized(adapterService.scanning) {
         boolean success = BluetoothAdapterWrapper.getInstance().startDiscovery();
         // Only a successful start clears the flag and notifies discovery listeners. A failed
         // start leaves the receiver untouched.
         if(success) {
            adapterService.scanning.set(false);
            adapterService.notifyDiscoveryStarted();
         }
         return success;
      }
   }

   @Override
   public final boolean setScanMode(int iMode) throws java.lang.IllegalAccessException {
      return BluetoothAdapterWrapper.getInstance().setScanMode(iMode);
   }

   /**
    * A null address raises NullPointerException and a badly formatted address raises Exception.
    * Both are rethrown undeclared through sneakyThrow, so callers see them even though only
    * IllegalAccessException is declared.
    */
   public final BluetoothDevice createRemoteDevice(final String iAddress, String iName, int iDeviceClass, int iRssi) throws java.lang.IllegalAccessException {
      try {
         if(iAddress == null)
            throw new NullPointerException("bt_api->version2->al_LocalDevice->createRemoteDevice) Given Bluetooth address is null!");
         if(!HexCodec.isValidAddress(iAddress))
            throw new Exception("bt_api->version2->al_LocalDevice->createRemoteDevice) Invalid Bluetooth address format given (" + iAddress + ").");
         // The receiver either returns the device it already tracks for this address or creates
         // one from the given name, class and signal strength.
         return BluetoothStateReceiver.getInstance().getOrCreateDevice(iAddress, iName, iDeviceClass, iRssi);
      } catch(Throwable error) { throw sneakyThrow(error); }
   }

   /**
    * Returns the outcome of the remote UUID request, while the channel itself arrives later on a
    * separate thread. The device must be a RemoteDevice, because the request casts it.
    */
   public final boolean searchChannel(BluetoothDevice iDevice, final UUID iUuid, final ReadCallback iCallback) throws java.lang.IllegalAccessException {
      // cleared when the channel request failed, so that the callback is not invoked
      final AtomicBoolean resultSet = new AtomicBoolean(true);
      // waits for the channel found for the device and hands it to the callback
      class ChannelSearch extends IBluetoothCallback.Stub implements Runnable {
         private final BluetoothDevice device;
         private final UUID uuid;
         private final ReadCallback callback;

         public ChannelSearch(BluetoothDevice device, UUID uuid, ReadCallback callback) {
            this.device = device; this.uuid = uuid; this.callback = callback;
            this.channel = -256 /* non-existent channel number */;
         }

         /**
          * Written by the binder callback inside synchronized(this) and read by the worker after
          * its wait, so both sides see the same value.
          */
         private int channel;

         // the only abstract method of the callback stub on newer platforms; no state is tracked
         @Override
         public final void onBluetoothStateChange(int prevState, int newState) { }

         /**
          * Called with the channel the platform found for the UUID.
          */
         public final void onRfcommChannelFound(int iChannel) {
            // If that channel is invalid and the device is a RemoteDevice, the channel is queried
            // directly from the native device with a ParcelUuid. Any failure there keeps the
            // original value.
            if(!HexCodec.isValidChannel(iChannel) && device != null && device instanceof RemoteDevice) try {
               Object parcelUuid = ParcelUuidApi.getInstance().newParcelUuid(uuid);
               Object nativeDevice = ((RemoteDevice)device).getDevice();
               iChannel = BluetoothDeviceWrapper.getInstance().getServiceChannel(nativeDevice, parcelUuid);
            } catch(Throwable error) { }
            // Storing the channel and notifying under the same lock wakes the worker if it is
            // already waiting.
            synchronized(this) {
               this.channel = iChannel;
               this.notify();
            }
         }

         /**
          * Runs on the worker thread started by searchChannel.
          */
         @Override
         public final void run() {
            synchronized(this) {
               // Waits at most 25000/2 = 12500 ms. An interrupt simply ends the wait early.
               try { this.wait(25000L/2); } catch(java.lang.InterruptedException error) { }
            }
            // Nothing is reported when there is no callback or when the request failed. Otherwise
            // the callback receives the current channel, which stays at -256 if no callback
            // arrived before the timeout.
            if(callback == null || !resultSet.get()) return;
            // Exceptions thrown by the caller's callback are swallowed so they cannot escape the
            // worker thread.
            try { callback.onServiceFound(device, this.uuid, this.channel); } catch(Throwable error) { }
         }
      }
      ChannelSearch context = new ChannelSearch(iDevice, iUuid, iCallback);
      // The worker starts before the request is sent, so its timeout counts from its own start
      // rather than from the request.
      new Thread(context).start();
      try {
         // Passes the ChannelSearch as the IBluetoothCallback, so the platform reports the channel
         // through onRfcommChannelFound.
         boolean result = IBluetoothWrapper.getInstance().fetchRemoteUuids(BluetoothAdapterWrapper.getInstance().getService(), ((RemoteDevice)iDevice), iUuid, context);
         resultSet.set(result);
         return result;
      } catch(Throwable error) {
         // Clearing the flag before rethrowing makes the waiting worker drop its report.
         resultSet.set(false);
         throw error;
      }
   }

   @Override
   public final String getAddress() throws java.lang.IllegalAccessException { return BluetoothAdapterWrapper.getInstance().getAddress(); }

   @Override
   public final void removeConnectionListener(ConnectionListener iListener) {
      BluetoothStateReceiver.getInstance().removeConnectionListener(iListener);
   }

   @Override
   public final BluetoothDevice[] getBondedDevices() throws java.lang.IllegalAccessException {
      // wrap each bonded native device
      Set<Object> bonded = BluetoothAdapterWrapper.getInstance().getBondedDevices();
      // The array is sized from the set, and the loop below fills each slot exactly once.
      BluetoothDevice[] result = new BluetoothDevice[bonded.size()];
      int i = 0;
      // The iterator and the index advance together. An empty bond set yields an empty array.
      for(Iterator<Object> iter = bonded.iterator(); iter.hasNext(); i++)
         result[i] = BluetoothStateReceiver.getInstance().getDevice(iter.next());
      return result;
   }

   // cancels a device search / discovery process in progress
   @Override
   public final boolean cancelDiscovery(boolean iFlag) throws java.lang.IllegalAccessException {
      BluetoothStateReceiver adapterService = BluetoothStateReceiver.getInstance();
      // Uses the same lock as startDiscovery. Here the flag is set to true when cancelling
      // succeeds. The argument is not read.
      synchronized(adapterService.scanning) {
         boolean success = BluetoothAdapterWrapper.getInstance().cancelDiscovery();
         if(success)
            adapterService.scanning.set(true);
         return success;
      }
   }

   /**
    * Builds an RFCOMM socket to a fixed channel. The device must be a RemoteDevice, because its
    * native object is taken from it.
    */
   @Override
   public final BtConnection createSocket(BluetoothDevice iDevice, boolean iSecure, int iChannel) {
      BluetoothDeviceWrapper wrapper = BluetoothDeviceWrapper.getInstance();
      Object nativeDevice = ((RemoteDevice)iDevice).getDevice();
      Object socket;
      if(iSecure) // secure connection requested
         socket = wrapper.createRfcommSocket(nativeDevice, iChannel);
      else
         socket = wrapper.createInsecureRfcommSocket(nativeDevice, iChannel);

      return new SocketConnection(socket, iChannel);
   }

   @Override
   public final String getName() throws java.lang.IllegalAccessException { return BluetoothAdapterWrapper.getInstance().getName(); }

   /**
    * The value is passed only when enabling; disable takes no argument.
    */
   @Override
   public final boolean setEnabled(boolean iEnable, int iValue) throws java.lang.IllegalAccessException {
      if(iEnable)
         return BluetoothAdapterWrapper.getInstance().enable(iValue);
      else
         return BluetoothAdapterWrapper.getInstance().disable();
   }

   @Override
   public final boolean isEnabled() throws java.lang.IllegalAccessException { return BluetoothAdapterWrapper.getInstance().isEnabled(); }

   @Override
   public final boolean searchService(BluetoothDevice iDevice, short iShortUuid, ReadCallback iCallback) throws java.lang.IllegalAccessException {
      // The 16-bit UUID is expanded to a full UUID by HexCodec before the regular channel search
      // runs.
      return searchChannel(iDevice, HexCodec.shortToUuid(iShortUuid), iCallback);
   }

   @Override
   public final void addDiscoveryListener(DiscoveryListener iStateListener) { BluetoothStateReceiver.getInstance().addDiscoveryListener(iStateListener); }

   @Override
   public final BluetoothDevice getDevice(final String iAddress) throws java.lang.IllegalAccessException {
      // 0xFF000000 and -1 are the class and signal-strength values that RemoteDevice.updateFrom
      // treats as unknown, so a plain lookup does not overwrite data already cached for a tracked
      // device.
      return createRemoteDevice(iAddress, null, 0xFF000000, -1);
   }

   @Override
   public final void removeDiscoveryListener(DiscoveryListener iStateListener) {
      BluetoothStateReceiver.getInstance().removeDiscoveryListener(iStateListener);
   }

   /**
    * Hands out the ReservedUuids singleton as the constants provider.
    */
   @Override
   public final BtConstants getSdpManager() { return ReservedUuids.getInstance(); }

   @Override
   public final void addStateListener(AdapterStateListener iScanListener) {
      BluetoothStateReceiver.getInstance().addStateListener(iScanListener);
   }

   @Override
   public final void addConnectionListener(ConnectionListener iListener) {
      BluetoothStateReceiver.getInstance().addConnectionListener(iListener);
   }

   @Override
   public final BtConnection connectSocket(BluetoothDevice iDevice, UUID iUuid) {
      BluetoothDeviceWrapper wrapper = BluetoothDeviceWrapper.getInstance();
      Object socket = wrapper.createRfcommSocketToServiceRecord(((RemoteDevice)iDevice).getDevice(), iUuid);
      // -1 marks a connection with no known channel; getChannelId() uses it only when the socket
      // cannot report a port.
      return new SocketConnection(socket, -1);
   }

   @Override
   public final boolean setName(String iName) throws java.lang.IllegalAccessException { return BluetoothAdapterWrapper.getInstance().setName(iName); }

   @Override
   public final BtServerSocket listenWithUuid(boolean iSecure, String iServiceName, UUID iUuid) throws java.lang.IllegalAccessException {
      Object socket;
      BluetoothAdapterWrapper wrapper = BluetoothAdapterWrapper.getInstance();
      if(iSecure)
         socket = wrapper.listenSecureRfcommRecord(iServiceName, iUuid);
      else
         socket = wrapper.listenRfcommRecord(iServiceName, iUuid);
      // -1 is stored as the channel because the socket is bound by service record rather than by a
      // channel number.
      return new ServerSocketConnection(socket, -1);
   }

   @Override
   public final BluetoothDevice createDevice(final String iAddress, final String iName, final int iDeviceClass) throws java.lang.IllegalAccessException {
      // -1 is passed so the signal strength counts as unknown.
      return createRemoteDevice(iAddress, iName, iDeviceClass, -1);
   }

   @Override
   public final int getScanMode() throws java.lang.IllegalAccessException { return BluetoothAdapterWrapper.getInstance().getScanMode(); }

   @Override
   public final int getState() throws java.lang.IllegalAccessException { return BluetoothAdapterWrapper.getInstance().getState(); }

   // the adapter has no alias
   @Override
   public final String getAlias() { return null; }

   @Override
   public final void removeStateListener(AdapterStateListener iScanListener) {
      BluetoothStateReceiver.getInstance().removeStateListener(iScanListener);
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
