package it.medieval.blueftp.utily;

import app.support.ResourceUtils;

/**
 * This class is used to store every accessed integer array list by the application to
 * avoid to ask each one many times to the resource loader.
 */
public final class IntArrayCache extends DataCache<int[]> {
 /*CONSTRUCTORS*/
    public IntArrayCache() {
        super();
    }

 /*ENVIRONMENTS*/
    @Override
    protected final int[] retrieveData(final int resourceID) {
        // The array is cached and shared, so a caller that writes into it changes it for every
        // later caller.
        return ResourceUtils.getIntArray(resourceID);
    }
}
