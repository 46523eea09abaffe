package ads;

/**
 * AdLoadCallback contains methods invoked for the outcome of loading an ad.
 *
 * @param <AdT> Type of the loaded ad.
 */
public abstract class AdLoadCallback<AdT> {

    /**
     * Called when an ad has loaded.
     *
     * @param ad the loaded ad
     */
    public abstract void onAdLoaded(AdT ad);

    /**
     * Called when loading an ad failed.
     *
     * @param adError the associated error
     */
    public abstract void onAdFailedToLoad(AdapterError adError);

}
