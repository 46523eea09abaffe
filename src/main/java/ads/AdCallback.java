package ads;

/**
 * AdCallback contains methods invoked for ad events.
 */
public abstract class AdCallback {

    /**
     * Optional events have empty defaults; only show failure and loading must be implemented.
     */
    public void onAdOpened() {}

    public void onAdClosed() {}

    /**
     * @param adError the associated error
     */
    public abstract void onAdFailedToShow(AdapterError adError);

    public void onAdClicked() {}

    public abstract void onAdLoaded();

    public void onAdImpression() {}

    public void onAdLeftApplication() {}

}
