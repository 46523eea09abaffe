/*
 * Adds the java.util.Map interface to SimpleArrayMap, which stores keys and values interleaved in
 * mArray and counts entries in mSize. The entry, key and value views all come from one
 * MapCollections helper that m() creates lazily. Its callbacks read and change this map directly.
 */
package support.collect;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ArrayMap<K, V> extends SimpleArrayMap<K, V> implements Map<K, V> {

    MapCollections<K, V> h;

    private MapCollections<K, V> m() {
        if (h == null) {
            h = new MapCollections<K, V>() {
                @Override protected int colGetSize() {
                    return mSize;
                }

                @Override protected Object colGetEntry(int index, int offset) {
                    // The key of entry i is at mArray[2i] and its value at mArray[2i+1]; offset 0
                    // picks the key and 1 the value, so entry 3's value is at index 7.
                    return mArray[(index<<1) + offset];
                }

                @Override protected int colIndexOfKey(Object key) {
                    return indexOfKey(key);
                }

                @Override protected int colIndexOfValue(Object value) {
                    return indexOfValue(value);
                }

                @Override protected Map<K, V> colGetMap() {
                    return ArrayMap.this;
                }

                @Override protected void colPut(K key, V value) {
                    ArrayMap.this.put(key, value);
                }

                @Override protected V colSetValue(int index, V value) {
                    return setValueAt(index, value);
                }

                @Override protected void colRemoveAt(int index) {
                    removeAt(index);
                }

                @Override protected void colClear() {
                    ArrayMap.this.clear();
                }
            };
        }
        return h;
    }

    @Override public Set<Entry<K, V>> entrySet() {
        return m().getEntrySet();
    }

    @Override public Set<K> keySet() {
        return m().getKeySet();
    }

    @Override public void putAll(Map<? extends K, ? extends V> map) {
        // Grows storage once for the case where no key is already present, then inserts entries
        // one by one. Duplicate keys simply overwrite and leave spare capacity.
        ensureCapacity(mSize + map.size());
        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override public Collection<V> values() {
        return m().getValues();
    }
}
