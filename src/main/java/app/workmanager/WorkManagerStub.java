/*
 * Dispatches incoming binder transactions to the abstract service methods. Code 1 reads a callback
 * binder and two strings, calls startWork, and replies with its boolean result; code 2 reads a
 * callback binder and calls registerCallback. Both write a no-exception marker to the reply, and
 * unknown codes return false so the base class can handle them.
 */
package app.workmanager;

import android.os.Parcel;

import app.binder.BinderStub;
import app.binder.ParcelHelper;
import app.dynamic.ObjectWrapper;

public abstract class WorkManagerStub extends BinderStub implements WorkManagerService {

	public WorkManagerStub() {
		super("com.google.android.gms.ads.internal.util.IWorkManagerUtil");
	}

	@Override
	protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
		switch(code) {
			case(1): {
				ObjectWrapper callback = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
				String uniqueWorkName = data.readString();
				String qry = data.readString();
				// Checked before the method runs, so a parcel with extra data is rejected before
				// startWork is called.
				ParcelHelper.enforceNoDataAvail(data);
				boolean result = startWork(callback, uniqueWorkName, qry);
				reply.writeNoException();
				ParcelHelper.writeBoolean(reply, result);
				break;
			}
			case(2): {
				ObjectWrapper callback = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
				ParcelHelper.enforceNoDataAvail(data);
				registerCallback(callback);
				reply.writeNoException();
				break;
			}
			default:
				return (false);
		}
		return (true);
	}
}
