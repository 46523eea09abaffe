/*
 * Holds native ad request options as an immutable snapshot made by Builder. Builder starts from
 * fixed defaults: not muted, no image URLs, orientation -1, AdChoices placement 0, a single image,
 * aspect ratio 1 and no video options. Each setter overwrites one value without checks and returns
 * the builder, so calls can be chained. build copies every current value into a new
 * NativeAdOptions. Setter calls made after build therefore do not change options that were already
 * built.
 */
package ads.nativead;

import ads.VideoOptions;

/**
 * Immutable options created by {@link Builder}.
 */
public final class NativeAdOptions {
    private final VideoOptions videoOptions;
    private final boolean startMuted;
    private final boolean returnUrlsForImageAssets;
    private final boolean requestMultipleImages;
    private final int adChoicesPlacement;
    private final int mediaAspectRatio;
    private final int imageOrientation;

    /**
     * Copies each value through Builder's static accessors. The marker argument is not read, and
     * build passes null for it.
     */
    NativeAdOptions(Builder builder, OptionsMarker optionsMarker) {
        this.returnUrlsForImageAssets = Builder.getReturnUrlsForImageAssets(builder);
        this.imageOrientation = Builder.getImageOrientation(builder);
        this.adChoicesPlacement = Builder.getAdChoicesPlacement(builder);
        this.requestMultipleImages = Builder.getRequestMultipleImages(builder);
        this.mediaAspectRatio = Builder.getMediaAspectRatio(builder);
        this.videoOptions = Builder.getVideoOptions(builder);
        this.startMuted = Builder.getStartMuted(builder);
    }

    public int getMediaAspectRatio() {
        return this.mediaAspectRatio;
    }

    @Deprecated
    public int getImageOrientation() {
        return this.imageOrientation;
    }

    public int getAdChoicesPlacement() {
        return this.adChoicesPlacement;
    }

    public VideoOptions getVideoOptions() {
        return this.videoOptions;
    }

    public boolean getRequestMultipleImages() {
        return this.requestMultipleImages;
    }

    public boolean getReturnUrlsForImageAssets() {
        return this.returnUrlsForImageAssets;
    }

    public final boolean getStartMuted() {
        return this.startMuted;
    }

    /**
     * Mutable and reusable. Each build call takes a fresh copy of whatever values are set at that
     * moment.
     */
    public static final class Builder {
        private VideoOptions videoOptions;
        private boolean startMuted;
        private boolean returnUrlsForImageAssets;
        private int imageOrientation;
        private int adChoicesPlacement;
        private boolean requestMultipleImages;
        private int mediaAspectRatio;

        /**
         * Video options are left null, so getVideoOptions returns null unless setVideoOptions was
         * called.
         */
        public Builder() {
            this.startMuted = false;
            this.returnUrlsForImageAssets = false;
            // A value of -1 means no orientation was chosen. It stays -1 unless
            // setImageOrientation is called.
            this.imageOrientation = -1;
            this.adChoicesPlacement = 0;
            this.requestMultipleImages = false;
            // The aspect ratio starts at 1 and is kept unless setMediaAspectRatio replaces it.
            this.mediaAspectRatio = 1;
        }

        /**
         * Each static accessor lets the NativeAdOptions constructor read the builder's private
         * fields.
         */
        static int getMediaAspectRatio(Builder builder) {
            return builder.mediaAspectRatio;
        }

        static int getImageOrientation(Builder builder) {
            return builder.imageOrientation;
        }

        static int getAdChoicesPlacement(Builder builder) {
            return builder.adChoicesPlacement;
        }

        static VideoOptions getVideoOptions(Builder builder) {
            return builder.videoOptions;
        }

        static boolean getRequestMultipleImages(Builder builder) {
            return builder.requestMultipleImages;
        }

        static boolean getReturnUrlsForImageAssets(Builder builder) {
            return builder.returnUrlsForImageAssets;
        }

        static boolean getStartMuted(Builder builder) {
            return builder.startMuted;
        }

        /**
         * Returns a new snapshot on every call. For example, build, then setStartMuted(true), then
         * build again gives two objects: the first reports false and the second reports true.
         */
        public NativeAdOptions build() {
            return new NativeAdOptions(this, null);
        }

        /**
         * Stores any int as given, with no range check.
         */
        public Builder setMediaAspectRatio(int i) {
            this.mediaAspectRatio = i;
            return this;
        }

        @Deprecated
        public Builder setImageOrientation(int i) {
            this.imageOrientation = i;
            return this;
        }

        public Builder setAdChoicesPlacement(int i) {
            this.adChoicesPlacement = i;
            return this;
        }

        public Builder setStartMuted(boolean z) {
            this.startMuted = z;
            return this;
        }

        public Builder setRequestMultipleImages(boolean z) {
            this.requestMultipleImages = z;
            return this;
        }

        public Builder setReturnUrlsForImageAssets(boolean z) {
            this.returnUrlsForImageAssets = z;
            return this;
        }

        /**
         * Stores the reference as given. Passing null brings back the default of no video options.
         */
        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }
    }
}
