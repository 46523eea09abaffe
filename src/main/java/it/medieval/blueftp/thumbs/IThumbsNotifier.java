/*
 * Callback contract with three notifications about a FileItem: one carrying a Drawable, one a
 * thumbnail name, one a running flag.
 */
package it.medieval.blueftp.thumbs;

import android.graphics.drawable.Drawable;

import it.medieval.library.file.FileItem;

public interface IThumbsNotifier
{
    public void notifyThumbnailLoaded(FileItem it, Drawable draw);
    public void notifyThumbnailStored(FileItem it, String thumb_name);
    public void notifyThumbnailState(FileItem it, boolean running);
}
