package app.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * ResourceUtils class used to load resources.
 *
 */
public final class ResourceUtils {
    /**
     * Static application resources.
     */
    private static Resources         resources;

    /**
     * Gets string resource from resources object using specified identifier.
     *
     * @param id string resource identifier
     * @return string resource or empty string for error
     */
    public static final String getString2(final int id) {
        // Every getter returns a default ("" , empty array or null) when init has not run or the
        // id is missing.
        String pop = "";

        try {

            /** Sync with init(Context) and getResources() methods. **/
            pop = getResources().getString(id);
        } catch (final Throwable t) {}

        /** Retrieve string data or return default value. **/
        return pop;
    }

    /**
     * Same as {@link #getString2(int)}.
     */
    public static final String getString(final int id) {
        return getString2(id);
    }

    /**
     * Gets integer array resource from resources object using specified identifier.
     *
     * @param id integer array resource identifier
     * @return integer array resource or empty array for error
     */
    public static final int[] getIntArray(final int id) {
        int[] pop = new int[0];

        try {

            /** Sync with init(Context) and getResources() methods. **/
            pop = getResources().getIntArray(id);
        } catch (final Throwable t) {}

        return pop;
    }

    /**
     * Gets string array resource from resources object using specified identifier.
     *
     * @param id string array resource identifier
     * @return string array resource or empty array for error
     */
    public static final String[] getStringArray2(final int id) {
        String[] pop = new String[0];

        try {

            /** Sync with init(Context) and getResources() methods. **/
            pop = getResources().getStringArray(id);
        } catch (final Throwable t) {}


        /** Retrieve string array data or return default value. **/
        return pop;
    }

    /**
     * Gets text resource from resources object using specified identifier.
     *
     * @param id text resource identifier
     * @return text resource or empty string for error
     */
    public static final CharSequence getText2(final int id) {
        CharSequence pop = "";

        try {

            /** Sync with init(Context) and getResources() methods. **/
            pop = getResources().getText(id);
        } catch (final Throwable t) {}


        /** Retrieve text data or return default value. **/
        return pop;
    }

    /**
     * Gets drawable resource from resources object using specified identifier.
     *
     * @param id drawable resource identifier
     * @return drawable resource or null for error
     */
    public static final Drawable getDrawable2(final int id) {
        Drawable pop = null;

        try {

            /** Sync with init(Context) and getResources() methods. **/
            pop = getResources().getDrawable(id);
        } catch (final Throwable t) {}


        /** Retrieve drawable data or return default value. **/
        return pop;
    }

    /**
     * Initializes resources from context.
     */
    public static final synchronized void init(final Context ctx) {
        try {

            // Later calls replace the stored resources.
            resources = ctx.getResources();
        } catch (final Throwable t) {}
    }

    /**
     * Gets application resources.
     *
     * @return the stored resources, or null if not initialized
     */
    public static final synchronized Resources getResources() {
        return resources;
    }
}
