// Stands in for the ads SDK's ad listener: the callbacks of a banner load. The placeholder AdView
// only ever calls onAdFailedToLoad.
package com.google.android.gms.ads;

/**
 * Only two callbacks; the SDK class also has onAdOpened, onAdClosed and others.
 */
public abstract class AdListener {
	public void onAdFailedToLoad(final LoadAdError error) {}

	public void onAdLoaded() {}
}
