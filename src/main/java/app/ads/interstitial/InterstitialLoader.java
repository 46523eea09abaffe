/*
 * Loads one interstitial ad each time it runs, handing the stored ad unit id, request and listener
 * to a new InterstitialAdClient. All inputs are fixed at construction, so run takes no arguments
 * and can be queued as a Runnable. An IllegalStateException from the load is reported through
 * ErrorReporter rather than leaving run, while any other exception still propagates.
 */
package app.ads.interstitial;

import android.content.Context;

import ads.AdRequest;

import adsupport.ErrorReporter;
import adsupport.InterstitialAdClient;

public final class InterstitialLoader implements Runnable {

    public final Context context;
    public final String adUnitId;
    public final AdRequest adRequest;
    public final InterstitialRequest listener;

    public InterstitialLoader(Context context, String adUnitId, AdRequest adRequest, InterstitialRequest listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.listener = listener;
    }

    @Override
    public final void run() {
        final Context context = this.context;
        final String adUnitId = this.adUnitId;
        final AdRequest adRequest = this.adRequest;
        final InterstitialRequest listener = this.listener;

        try { new InterstitialAdClient(context, adUnitId).load(adRequest.getRequest(), listener); }
        catch (IllegalStateException e) { ErrorReporter.get(context).report(e, "InterstitialAd.load"); }
    }

}
