// Stands in for the ads SDK's ad listener (the SDK's AdListener, which the app names
// it.medieval.blueftp.AdListener): the callbacks of a banner load. The placeholder AdView only
// ever calls onAdFailedToLoad.
package it.medieval.blueftp;

import com.google.android.gms.ads.LoadAdError;

public abstract class AdListener {
	public void onAdFailedToLoad(final LoadAdError error) {}

	public void onAdLoaded() {}
}
