// Stands in for the binder interface of the licence app's service (it.medieval.license/.ALicense)
// that the send screen binds to: it always refuses, a registered callback is told at once that
// the licence is not valid, so the purchase notice and the ads stay in force.
package license;

import android.os.IBinder;

public interface LicenseService {
	void registerCallback(LicenseCallback callback);

	final class Stub {
		public static LicenseService asInterface(final IBinder binder) {
			// The binder is ignored, even when null; generated AIDL asInterface returns null for a
			// null binder.
			return new LicenseService() {
				@Override
				public void registerCallback(final LicenseCallback callback) {
					callback.onLicenseInvalid();
				}
			};
		}
	}
}
