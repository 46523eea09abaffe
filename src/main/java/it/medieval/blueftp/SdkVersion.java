package it.medieval.blueftp;

import android.os.Build;

/**
 * This class is a wrapper to check if the device SDK version is, respectively:
 * (strictly) before; equal; (strictly) after; before or equal; not equal; after or equal, the desired SDK version.
 */
public final class SdkVersion
{
    /**
     * The comparison used to determine the correct result for the SDK version check.
     */
    public enum SdkComparison
    {
        /**
         * The device SDK version is strictly lower.
         */
        BEFORE( 1 ),

        /**
         * The device SDK version is equal.
         */
        EQUAL( 2 ),

        /**
         * Strictly greater.
         */
        AFTER( 4 ),

        /**
         * Lower or equal.
         */
        BEFORE_OR_EQUAL( BEFORE.value | EQUAL.value ),

        /**
         * Different.
         */
        NOT_EQUAL( BEFORE.value | AFTER.value ),

        /**
         * Greater or equal.
         */
        AFTER_OR_EQUAL( AFTER.value | EQUAL.value );

        /**
         * A bit mask: BEFORE is 1, EQUAL is 2 and AFTER is 4. The combined constants are ORs of
         * these.
         */
        private final int value;

        private SdkComparison( final int value )
        {
            this.value = value;
        }
    }

    /**
     * The Android device SDK version, evaluated once when the class is loaded.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    /**
     * This method wraps the device SDK version to get its position respect of the desired SDK version.
     *
     * @param sdk The desired SDK version.
     * @param flags The flags with the expected position of the device SDK version respect the desired SDK version.
     * @return True if the device SDK version position is the one that is specified, false otherwise.
     */
    public static final boolean checkSdkVersion( final int sdk, final SdkComparison ... flags )
    {
        // The flags are ORed together; duplicates make no difference. For example BEFORE plus
        // EQUAL gives 3, which means less than or equal.
        int type = 0;

        for ( final SdkComparison flag : flags )
        {
            type |= flag.value;
        }

        switch ( type )
        {
            // No flags (0) and AFTER_OR_EQUAL (6) both mean at least the given version, so a bare
            // call is an at-least check.
            case 6 :
            case 0 :
                return ( SDK >= sdk );

            case 4 :
                return ( SDK > sdk );

            case 3 :
                return ( SDK <= sdk );

            case 5 :
                return ( SDK != sdk );

            case 2 :
                return ( SDK == sdk );

            case 1 :
                return ( SDK < sdk );
        }

        // A mask of 7, meaning all three positions, matches every version.
        return true;
    }

    /**
     * This method compares the device SDK version with API 5 (by default: at least API 5).
     *
     * @param flags The flags with the expected position of the device SDK version respect this SDK version.
     * @return True if the device SDK version position is the one that is specified, false otherwise.
     */
    public static final boolean isAtLeastApi5( final SdkComparison ... flags )
    {
        return checkSdkVersion( Build.VERSION_CODES.ECLAIR, flags );
    }

    /**
     * This method compares the device SDK version with API 11 (by default: at least API 11).
     *
     * @param flags The flags with the expected position of the device SDK version respect this SDK version.
     * @return True if the device SDK version position is the one that is specified, false otherwise.
     */
    public static final boolean isAtLeastApi11( final SdkComparison ... flags )
    {
        return checkSdkVersion( Build.VERSION_CODES.HONEYCOMB, flags );
    }

    /**
     * This method compares the device SDK version with API 14 (by default: at least API 14).
     *
     * @param flags The flags with the expected position of the device SDK version respect this SDK version.
     * @return True if the device SDK version position is the one that is specified, false otherwise.
     */
    public static final boolean isAtLeastApi14( final SdkComparison ... flags )
    {
        return checkSdkVersion( Build.VERSION_CODES.ICE_CREAM_SANDWICH, flags );
    }

    /**
     * This method compares the device SDK version with API 16 (by default: at least API 16).
     *
     * @param flags The flags with the expected position of the device SDK version respect this SDK version.
     * @return True if the device SDK version position is the one that is specified, false otherwise.
     */
    public static final boolean isAtLeastApi16( final SdkComparison ... flags )
    {
        return checkSdkVersion( Build.VERSION_CODES.JELLY_BEAN, flags );
    }

    /**
     * This method compares the device SDK version with API 21 (by default: at least API 21).
     *
     * @param flags The flags with the expected position of the device SDK version respect this SDK version.
     * @return True if the device SDK version position is the one that is specified, false otherwise.
     */
    public static final boolean isAtLeastApi21( final SdkComparison ... flags )
    {
        return checkSdkVersion( Build.VERSION_CODES.LOLLIPOP, flags );
    }

    /**
     * This method compares the device SDK version with API 23 (by default: at least API 23).
     *
     * @param flags The flags with the expected position of the device SDK version respect this SDK version.
     * @return True if the device SDK version position is the one that is specified, false otherwise.
     */
    public static final boolean isAtLeastApi23( final SdkComparison ... flags )
    {
        return checkSdkVersion( Build.VERSION_CODES.M, flags );
    }

    /**
     * This method compares the device SDK version with API 24 (by default: at least API 24).
     *
     * @param flags The flags with the expected position of the device SDK version respect this SDK version.
     * @return True if the device SDK version position is the one that is specified, false otherwise.
     */
    public static final boolean isAtLeastApi24( final SdkComparison ... flags )
    {
        return checkSdkVersion( Build.VERSION_CODES.N, flags );
    }

    /**
     * This method compares the device SDK version with API 26 (by default: at least API 26).
     *
     * @param flags The flags with the expected position of the device SDK version respect this SDK version.
     * @return True if the device SDK version position is the one that is specified, false otherwise.
     */
    public static final boolean isAtLeastApi26( final SdkComparison ... flags )
    {
        return checkSdkVersion( Build.VERSION_CODES.O, flags );
    }

    /**
     * This method compares the device SDK version with API 28 (by default: at least API 28).
     *
     * @param flags The flags with the expected position of the device SDK version respect this SDK version.
     * @return True if the device SDK version position is the one that is specified, false otherwise.
     */
    public static final boolean isAtLeastApi28( final SdkComparison ... flags )
    {
        return checkSdkVersion( Build.VERSION_CODES.P, flags );
    }

    /**
     * This method compares the device SDK version with API 30 (by default: at least API 30).
     *
     * @param flags The flags with the expected position of the device SDK version respect this SDK version.
     * @return True if the device SDK version position is the one that is specified, false otherwise.
     */
    public static final boolean isAtLeastApi30( final SdkComparison ... flags )
    {
        return checkSdkVersion( Build.VERSION_CODES.R, flags );
    }

    /**
     * This method compares the device SDK version with API 31 (by default: at least API 31).
     *
     * @param flags The flags with the expected position of the device SDK version respect this SDK version.
     * @return True if the device SDK version position is the one that is specified, false otherwise.
     */
    public static final boolean isAtLeastApi31( final SdkComparison ... flags )
    {
        return checkSdkVersion( Build.VERSION_CODES.S, flags );
    }

    /**
     * This method compares the device SDK version with API 33 (by default: at least API 33).
     *
     * @param flags The flags with the expected position of the device SDK version respect this SDK version.
     * @return True if the device SDK version position is the one that is specified, false otherwise.
     */
    public static final boolean isAtLeastApi33( final SdkComparison ... flags )
    {
        return checkSdkVersion( Build.VERSION_CODES.TIRAMISU, flags );
    }
}
