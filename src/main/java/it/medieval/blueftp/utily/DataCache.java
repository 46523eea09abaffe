package it.medieval.blueftp.utily;

import java.util.HashMap;

/**
 * This class represent a cache of objects. Every object is composed of a
 * pair of a resource id and a private structure built copying the real data by it.
 * For instance, the cache could contain an image for every images resource id.
 * So the real data could be a Drawable class for each resource id.
 */
abstract class DataCache<T> {
 /*HELPERS*/
    private final HashMap<Integer, T> table;

 /*CONSTRUCTORS*/
    public DataCache() {
        super();
        table = new HashMap<Integer, T>();
    }

 /*ACCESSORS*/
    public final synchronized T getData(final int resourceID) {
        // A null from retrieveData is stored but still reads as a miss, so that resource is
        // fetched again on every call. The synchronized method makes the lookup and the insert one
        // step, so two threads never fetch the same ID twice.
        T ret = table.get(resourceID);
        if (ret == null) {
            ret = retrieveData(resourceID);
            table.put(resourceID, ret);
        }
        return ret;
    }
    /**
     * Called only on a cache miss, with this cache's lock held.
     */
    protected abstract T retrieveData(final int resourceID);
}
