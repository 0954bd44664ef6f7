package cz.d1x.dxutils.buffer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects values per key until they are flushed.
 */
public interface Buffer<K, V extends Bufferable> {

    void put(K key, V... values);

    void put(K key, Collection<V> values);

    Set<K> keys();

    Map<K, Integer> size();

    boolean isClear();

    /**
     * Flushes every key; false when a flush failed and its values were kept.
     */
    boolean flush();

    boolean flush(K... keys);

    /**
     * Flushes and removes every key; a key whose flush fails stays.
     */
    boolean clear();

    /**
     * Removes every key without flushing and returns the removed values.
     */
    Map<K, List<V>> clearWithoutFlush();

    boolean remove(K... keys);

    Map<K, List<V>> removeWithoutFlush(K... keys);
}
