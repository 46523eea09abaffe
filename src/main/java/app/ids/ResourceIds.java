/*
 * Holds a single integer resource identifier constant.
 */
package app.ids;

public final class ResourceIds {
    public static final int resourceId = 2131361795;
}
