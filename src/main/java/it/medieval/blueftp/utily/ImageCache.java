package it.medieval.blueftp.utily;

import android.graphics.drawable.Drawable;

import app.support.ResourceUtils;

/**
 * This class is used to store every accessed image by the application to avoid
 * to ask each one many times to the image loader. That responds to the identifier
 * of the image by the resource ID.
 */
public final class ImageCache extends DataCache<Drawable> {
 /*CONSTRUCTORS*/
    public ImageCache() {
        super();
    }

 /*ENVIRONMENTS*/
    @Override
    protected final Drawable retrieveData(final int resourceID) {
        // Each ID is loaded once and the same Drawable instance is then returned to every caller.
        return ResourceUtils.getDrawable2(resourceID);
    }
}
