/*
 * Fixes AdLoadCallback to the Interstitial type as an abstract base for interstitial load
 * listeners.
 */
package app.ads.interstitial;

import ads.AdLoadCallback;

public abstract class InterstitialRequest extends AdLoadCallback<Interstitial> {

}
