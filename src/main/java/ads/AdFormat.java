package ads;

/**
 * UNKNOWN covers ad types outside the five named formats.
 */
public enum AdFormat {
    /** Represents ad format for Banner ads. */
    BANNER,
    /** Represents ad format for Interstitial ads. */
    INTERSTITIAL,
    /** Represents ad format for Rewarded ads. */
    REWARDED,
    /** Represents ad format for Rewarded Interstitial ads. */
    REWARDED_INTERSTITIAL,
    /** Represents ad format for Native ads. */
    NATIVE,
    /** Represents ad format for an unknown ad type. */
    UNKNOWN
}
