/*
 * Deprecated interface for template-based ads and their click and load callbacks.
 */
package ads.nativead;

@Deprecated
public interface CustomTemplateAd {
    String getCustomTemplateId();

    interface OnCustomClickListener {
        void onCustomClick(CustomTemplateAd customTemplateAd, String str);
    }

    interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(CustomTemplateAd customTemplateAd);
    }
}
