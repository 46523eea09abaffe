/*
 * Keeps one table from integer handles to service UUIDs: negative handles for the platform's
 * reserved UUIDs, read once by reflection in the constructor, and non-negative handles for
 * services this code registers, keyed by the channel the Bluetooth API returns. isRegistered tells
 * the two kinds apart by the sign of the handle. registerService and unregisterService keep the
 * table in step with the records added to and removed from the adapter.
 */
package bluetooth;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import app.bluetooth2.BtConstants;

public final class ReservedUuids implements BtConstants {
   private static ReservedUuids instance;

   private final Hashtable<Integer, UUID> uuidsByHandle = new Hashtable<Integer, UUID>();

   private ReservedUuids() {
      // initialize the reserved uuid's mapping table
      try {
         Field field = Class.forName("android.bluetooth.BluetoothUuid").getDeclaredField("RESERVED_UUIDS");
         field.setAccessible(true);
         Object[] uuids = ((Object[]) field.get(null));
         if(uuids == null) return;

         // allocate the reserved handles
         int maxLength = uuids.length;
         // Reserved handles count down from -1, and a null entry uses no handle, so [A, null, B]
         // gives A -> -1 and B -> -2.
         int counter = -1;
         for(int i=0; i < maxLength ;i++) {
            Object entry = uuids[i];
            if(entry == null) continue;
            uuidsByHandle.put(counter, UuidConverter.getInstance().getUuid(entry));
            counter--;
         }
      } catch(Throwable error) { }
   }

   public static final synchronized ReservedUuids getInstance() {
      if(ReservedUuids.instance == null)
         ReservedUuids.instance = new ReservedUuids();
      return ReservedUuids.instance;
   }

   @Override
   public final boolean isRegistered(UUID iUuid, boolean iReserved) {
      // Locks the Hashtable so the iteration below cannot interleave with a put or remove, since
      // those synchronize on the same table.
      synchronized(uuidsByHandle) {
         if(iUuid == null) return false;

         Iterator<Map.Entry<Integer, UUID>> iter = uuidsByHandle.entrySet().iterator();
         for(;iter.hasNext() ;) {
            Map.Entry<Integer, UUID> entry = iter.next();
            if(!iUuid.equals(entry.getValue())) continue;

            // given "reserved" flag determines the execution path
            if(iReserved && entry.getKey().intValue() < 0) return true;
            if(!iReserved && entry.getKey().intValue() >= 0) return true;
         }
         return false;
      }
   }

   @Override
   public final void unregisterService(int iHandle) throws java.lang.IllegalAccessException {
      IBluetoothApi.getInstance().removeServiceRecord(BluetoothAdapterWrapper.getInstance().getService(), iHandle);
      uuidsByHandle.remove(iHandle);
   }

   @Override
   public final int registerService(String iServiceName, UUID iUuid, int iChannel) throws java.lang.IllegalAccessException {
      iChannel = IBluetoothApi.getInstance().addRfcommServiceRecord(BluetoothAdapterWrapper.getInstance().getService(), iServiceName, iUuid, iChannel);
      // A negative return is passed back but not stored. A repeated channel replaces the UUID held
      // for it.
      if(iChannel >= 0)
         uuidsByHandle.put(iChannel, iUuid);
      return iChannel;
   }
}
