// Stands in for the callback interface of the licence app's service: the answer of a licence
// check. The stand-in LicenseService only ever calls onLicenseInvalid.
package license;

public interface LicenseCallback {
	void onLicenseValid();

	void onLicenseInvalid();

	abstract class Stub implements LicenseCallback {}
}
