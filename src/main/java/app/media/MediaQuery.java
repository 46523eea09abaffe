package app.media;

import android.net.Uri;

/**
 * Base class used to query for media objects, relative to different
 * object types, such as videos, images, audios, ...
 */
abstract class MediaQuery {

    /**
     * Returns the main object query projection.
     */
    public abstract String[] getProjection();

    /**
     * Returns the thumbnail data query projection.
     */
    public abstract String[] getDataProjection();

    /**
     * Returns the URI of the main media table, in the internal store if internal is true, else in
     * the external store.
     */
    public abstract Uri getContentUri(boolean internal);
    /**
     * Returns the URI of the thumbnail or album art table, in the same store.
     */
    public abstract Uri getDataUri(boolean internal);

    /**
     * Returns the sort order for thumbnail queries,
     * or {@code null} to use the default order.
     */
    public abstract String getSortOrder();
}
