/*
 * Maps a numeric code, or its decimal text, to a foreground start policy for startServiceCompat.
 */
package app.transfer;

/**
 * Policies for starting a service in the foreground.<br>
 * <br>
 */
public enum ForegroundPolicy
{
    // - public enums ------------------------------------------------------------------------------------------------------------------------------------

    AUTOMATIC,
    ALWAYS,
    NEVER,
    OFF;

    // - public static methods ---------------------------------------------------------------------------------------------------------------------------

    public static ForegroundPolicy fromCode(final int code)
    {
        switch (code)
        {
            case -1:
                return ForegroundPolicy.OFF;
            case 1:
                return ForegroundPolicy.ALWAYS;
            case 2:
                return ForegroundPolicy.NEVER;
            default:
                return ForegroundPolicy.AUTOMATIC;
        }
    }

    public static ForegroundPolicy parse(final String text)
    {
        // Unparseable text, including null, keeps 0 and gives AUTOMATIC; "1" gives ALWAYS and "7"
        // falls to the default, AUTOMATIC.
        int value = 0;

        try
        {
            value = Integer.parseInt(text);
        }
        catch (final Throwable ignored)
        {
            // nop
        }

        return fromCode(value);
    }
}
