/*
 * Maps long keys to lists of path strings, and the same path may appear more than once under one
 * key. A key exists only while its list is non-empty: add creates the list on first use, and
 * remove drops the key once its last path is gone.
 */
package app.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

final class KeyedStringIndex {
    private final HashMap<Long, ArrayList<String>> pathsByKey = new HashMap<>();

    /** Get a snapshot of paths for a key. */
    public final ArrayList<String> getPaths(final long key) {
        final ArrayList<String> paths = pathsByKey.get(key);
        // Returns a copy so callers can't change the stored list; an unknown key gives null, not
        // an empty list.
        return (paths != null) ? new ArrayList<String>(paths) : null;
    }

    public final boolean isEmpty() { return pathsByKey.isEmpty(); }
    /**
     * This is the map's live key view, so it reflects later add and remove calls.
     */
    public final Set<Long> keys() { return pathsByKey.keySet(); }

    /** Add a path to a key. */
    public final void add(final long key, final String path) {
        ArrayList<String> paths = pathsByKey.get(key);
        if (paths == null) {
            paths = new ArrayList<>();
            pathsByKey.put(key, paths);
        }
        paths.add(path);
    }

    /** Remove a path from a key. */
    public final void remove(final long key, final String path) {
        final ArrayList<String> paths = pathsByKey.get(key);
        if (paths != null) {
            final int index = paths.indexOf(path);
            // Only the first matching occurrence is removed, so a path added twice needs two
            // removals.
            if (index >= 0) paths.remove(index);
            if (paths.isEmpty()) pathsByKey.remove(key);
        }
    }
}
