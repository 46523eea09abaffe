// Stands in for the ads SDK's request parameters that ads.AdRequest.Builder fills in (keywords,
// test devices, network extras, targeting flags). The stand-in ads load nothing, so the values are
// taken and dropped.
package sdk;

import android.os.Bundle;

import java.util.Date;

public final class RequestParams {
	public void addKeyword(final String keyword) {}

	public void addTestDevice(final String id) {}

	public void removeTestDevice(final String id) {}

	public void addNetworkExtras(final Class<Object> networkExtrasClass, final Bundle networkExtras) {}

	public void setBirthday(final Date birthday) {}

	public void setGender(final int gender) {}

	public void setTagForChildDirectedTreatment(final boolean tag) {}

	public void setTagForUnderAgeOfConsent(final boolean tag) {}
}
