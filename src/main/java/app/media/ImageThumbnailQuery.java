/*
 * Supplies the two MediaStore queries that link images to their thumbnails. The first lists each
 * image's id and file path, and the second lists thumbnail rows with the image id they belong to
 * and the thumbnail path. The boolean argument picks the internal or the external store for both
 * queries.
 */
package app.media;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Media query object, used to query image objects.
 */
final class ImageThumbnailQuery extends MediaQuery {

    @Override
    public final String[] getProjection() {
        // Order matters: MediaArtIndex reads column 0 as the key and column 1 as the file path.
        return new String[] {
                MediaStore.Images.Media._ID, // Media object id.
                MediaStore.Images.Media.DATA            // Image file path.
                };
    }

    @Override
    public final Uri getContentUri(boolean internal) {
        return internal ?
                MediaStore.Images.Media.INTERNAL_CONTENT_URI :
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public final String getSortOrder() {
        // Thumbnail rows come back ordered by kind, so one image's thumbnails are visited kind by
        // kind.
        return MediaStore.Images.Thumbnails.KIND;
    }

    @Override
    public final String[] getDataProjection() {
        return new String[] {
                MediaStore.Images.Thumbnails.IMAGE_ID, // Media object id.
                MediaStore.Images.Thumbnails.DATA                         // Thumbnail file path.
        };
    }

    @Override
    public final Uri getDataUri(boolean internal) {
        return internal ?
                MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI :
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    }
}
