/*
 * Declares three callbacks for a FileItem, carrying a drawable, a path string or a begin flag.
 */
package app.media;

import android.graphics.drawable.Drawable;

import app.filesystem.FileItem;

public interface ThumbnailListener {
    void onImageLoaded(final FileItem item, final Drawable drawable);

    void onPathLoaded(FileItem item, final String path);

    void onStatusChanged(final FileItem item, final boolean begin);
}
