/*
 * Binder interface for a one-way callback that carries the names of invalidated tables between
 * processes. Stub is the receiving side and dispatches incoming transactions to onInvalidation.
 * Proxy is the sending side and writes the same descriptor token and transaction code 1 that Stub
 * checks. asInterface picks the side: the local object when caller and callee share a process, and
 * a Proxy around the binder when they do not.
 */
package androidx.room;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MultiInstanceInvalidationCallback extends IInterface {

    void onInvalidation(String[] tables) throws RemoteException;

    public static abstract class Stub extends Binder implements MultiInstanceInvalidationCallback {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object, so
            // same-process callers skip parceling.
            attachInterface(this, "androidx.room.IMultiInstanceInvalidationCallback");
        }

        /**
         * A null binder gives null. A binder from this process gives the Stub itself. Any other
         * binder is wrapped in a new Proxy.
         */
        public static MultiInstanceInvalidationCallback asInterface(IBinder obj) {
            IInterface iInterface;
            if (obj == null) {
                return null;
            }
            iInterface = obj.queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
            if (iInterface != null && iInterface instanceof MultiInstanceInvalidationCallback) {
                return (MultiInstanceInvalidationCallback) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query by writing the interface name into the reply.
                case 1598968902:
                    reply.writeString("androidx.room.IMultiInstanceInvalidationCallback");
                    return true;
                case 1:
                    // Rejects the call unless the parcel starts with the token Proxy writes before
                    // the table names.
                    data.enforceInterface("androidx.room.IMultiInstanceInvalidationCallback");
                    // Nothing is written to reply, which matches the one-way send in Proxy.
                    onInvalidation(data.createStringArray());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements MultiInstanceInvalidationCallback {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public void onInvalidation(String[] tables) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationCallback");
                    obtain.writeStringArray(tables);
                    // Flag 1 makes the call one-way, so no reply parcel is passed and the sender
                    // does not wait for the receiver.
                    this.remote.transact(1, obtain, null, 1);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    obtain.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
