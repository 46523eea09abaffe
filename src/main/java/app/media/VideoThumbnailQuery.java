/*
 * Supplies the two MediaStore queries that link videos to their thumbnails, in the same shape as
 * the image query. The video table's id and path use MediaStore constants directly. The thumbnail
 * table's URIs and column names are read by reflection once, when the class loads; if any lookup
 * fails, all five stay null.
 */
package app.media;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Media query implementation, used to get video file thumbnails.
 */
final class VideoThumbnailQuery extends MediaQuery {
    private static final Uri internalThumbnailUri;
    private static final Uri externalThumbnailUri;

    private static final String videoIdColumn;
    private static final String dataColumn;
    private static final String kindColumn;

    /**
     * Static initializer, used to find video thumbnail statics.
     */
    static {
        Class<?> thumbnailClass;
        Uri xInternalUri;
        Uri xExternalUri;
        String xVideoIdColumn;
        String xDataColumn;
        String xKindColumn;

        // These symbols may not be available on every platform version, so use reflection to obtain them.
        xInternalUri = null;
        xExternalUri = null;
        xVideoIdColumn = xDataColumn = xKindColumn = null;
        try {
            // Reflection needs the binary name, so nested classes are joined with '$'.
            thumbnailClass = Class.forName("android.provider.MediaStore$Video$Thumbnails");

            // These are static fields, so get takes a null instance.
            xInternalUri = (Uri) thumbnailClass.getField("INTERNAL_CONTENT_URI").get(null);
            xExternalUri = (Uri) thumbnailClass.getField("EXTERNAL_CONTENT_URI").get(null);

            xVideoIdColumn = (String) thumbnailClass.getField("VIDEO_ID").get(null);
            xDataColumn    = (String) thumbnailClass.getField("DATA").get(null);
            xKindColumn    = (String) thumbnailClass.getField("KIND").get(null);
        } catch (Throwable thr) {
            // Resets every value so a partial lookup never leaves some names set and others null.
            xInternalUri = xExternalUri = null;
            xVideoIdColumn = xDataColumn = xKindColumn = null;
        }
        // Each static final field may be assigned only once, so the values are gathered in locals
        // and copied here after the try block.
        internalThumbnailUri = xInternalUri;
        externalThumbnailUri = xExternalUri;

        videoIdColumn = xVideoIdColumn;
        dataColumn = xDataColumn;
        kindColumn = xKindColumn;
    }

    @Override
    public final String[] getProjection() { // Video projection.
        return new String[]{
                MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA // Video object infos.
        };
    }

    @Override
    public final Uri getContentUri(boolean internal) {
        return internal ?
                MediaStore.Video.Media.INTERNAL_CONTENT_URI :
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public final String[] getDataProjection() {
        // Entries are null when the reflective lookup failed; appendNotNullColumns in
        // MediaArtIndex skips null columns.
        return new String[] {
                videoIdColumn,          // Media object id.
                dataColumn              // Thumbnail file path.
        };
    }

    @Override
    public final Uri getDataUri(boolean internal) {
        // Returns null when the lookup failed; MediaArtIndex builds this query only when
        // SdkVersion.isAtLeastApi5 holds.
        return internal ? internalThumbnailUri : externalThumbnailUri;
    }

    @Override
    public final String getSortOrder() {
        return kindColumn;
    }
}
