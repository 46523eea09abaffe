/*
 * Deprecated abstract accessors for a native ad's assets: text, images, icon, rating, price and
 * extras. A nested listener receives a loaded ad.
 */
package ads.nativead;

import ads.BaseDialog;

import java.util.List;

@Deprecated
public abstract class UnifiedNativeAd {

    public abstract String getHeadline();

    public abstract List<ApiLevel> getImages();

    public abstract String getBody();

    public abstract ApiLevel getIcon();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract String getStore();

    public abstract Double getStarRating();

    public abstract String getPrice();

    @Deprecated
    public abstract BaseDialog getVideoController();

    public abstract Object getExtras();

    @Deprecated
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
