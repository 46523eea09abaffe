package ads;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;

import sdk.AdRequestConfig;
import sdk.RequestParams;

import java.util.Date;

/**
 * An ad request, built with {@link Builder}.
 */
public class AdRequest {


    /** Request configuration built from the builder's parameters. */
    protected final AdRequestConfig request;


    protected AdRequest(Builder builder) {
        // Parameters are read once at build time, so builder changes made after build() are not
        // seen.
        this.request = new AdRequestConfig(builder.params, null);
    }

    public AdRequestConfig getRequest() {
        return this.request;
    }


    public static class Builder {


        /**
         * One parameter set per builder; each build() wraps this same object.
         */
        protected final RequestParams params = new RequestParams();


        public Builder() {
            // Every request starts with this test device registered until the removal in
            // addNetworkExtras runs.
            params.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        }


        /**
         * Set the simple text keyword for ad request.
         *
         * @param keyword the simple text keyword
         * @return a reference to the builder object, to allow for method-call chaining.
         */
        public Builder addKeyword(String keyword) {
            params.addKeyword(keyword);
            return this;
        }


        /**
         * Set the network extras for ad request.
         *
         * @param networkExtrasClass Any particular network's networkExtras.class
         * @param networkExtras   the network extras to be passed on to an ad network
         * @return a reference to the builder object, to allow for method-call chaining.
         */
        public Builder addNetworkExtras(
            Class<Object> networkExtrasClass,
            Bundle networkExtras
        ) {
            // The extras are stored before the check, so they are kept even when the test device
            // is removed.
            params.addNetworkExtras(networkExtrasClass, networkExtras);
            // The device is removed only when the extras class is the AdMob adapter and the
            // "_emulatorLiveAds" flag is true; a null bundle throws here.
            if (
                networkExtrasClass.equals(AdMobAdapter.class) &&
                networkExtras.getBoolean("_emulatorLiveAds")
            ) {
                // The ID must match the one added in the constructor for this removal to take
                // effect.
                params.removeTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            }
            return this;
        }


        /**
         * @return an AdRequest constructed from the Builder.
         */
        public AdRequest build() {
            return new AdRequest(this);
        }


        /**
         * Forwards to the request parameters.
         */
        @Deprecated
        public final Builder addTestDevice(String id) {
            params.addTestDevice(id);
            return this;
        }


        /**
         * Forwards to the request parameters.
         */
        @Deprecated
        public final Builder setBirthday(Date birthday) {
            params.setBirthday(birthday);
            return this;
        }


        /**
         * Forwards to the request parameters.
         */
        @Deprecated
        public final Builder setGender(int gender) {
            params.setGender(gender);
            return this;
        }


        /**
         * Forwards to the request parameters.
         */
        @Deprecated
        public final Builder setTagForChildDirectedTreatment(
            boolean tagForChildDirectedTreatment
        ) {
            params.setTagForChildDirectedTreatment(tagForChildDirectedTreatment);
            return this;
        }


        /**
         * Forwards to the request parameters.
         */
        @Deprecated
        public final Builder setTagForUnderAgeOfConsent(
            boolean tagForUnderAgeOfConsent
        ) {
            params.setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent);
            return this;
        }


    }


}
