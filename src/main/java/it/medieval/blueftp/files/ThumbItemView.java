package it.medieval.blueftp.files;

import android.graphics.drawable.Drawable;

/**
 * An item view that can show a thumbnail and a busy indicator for our thumbnail loader.
 */
public interface ThumbItemView extends FileItemView {

    /**
     * Called on the UI thread once the loader delivers a thumbnail.
     */
    public void setThumbnail(Drawable drawable);

    public void setBusy(boolean busy);
}
