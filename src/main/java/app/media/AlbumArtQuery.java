package app.media;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Media query object, used to query audio objects.
 */
final class AlbumArtQuery extends MediaQuery {

    @Override
    public final String[] getProjection() {
        // ALBUM_ID comes first because it is the key matched against album ids in the album art
        // table.
        return new String[] {
                MediaStore.Audio.Media.ALBUM_ID, // Album id.
                MediaStore.Audio.Media.DATA      // Audio file path.
                };
    }

    @Override
    public final Uri getContentUri(boolean internal) {
        return internal ?
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI :
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public final String getSortOrder() {
        return null;
    }

    @Override
    public final String[] getDataProjection() {
        // The album _ID is the key; ALBUM_ART is the album art file path.
        return new String[] {
                MediaStore.Audio.Albums._ID,       // Media object id.
                MediaStore.Audio.AlbumColumns.ALBUM_ART                      // Thumbnail file path.
        };
    }

    @Override
    public final Uri getDataUri(boolean internal) {
        // The album art table has its own URIs, separate from the audio media table used in
        // getContentUri().
        return internal ?
                // *** NB: Media.INTERNAL_CONTENT_URI is NOT the same of
                // Audio.Albums.INTERNAL_CONTENT_URI !!!
                MediaStore.Audio.Albums.INTERNAL_CONTENT_URI :
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    }
}
