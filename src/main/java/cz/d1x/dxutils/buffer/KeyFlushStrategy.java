package cz.d1x.dxutils.buffer;

import java.util.List;

/**
 * Writes out the buffered values of one key.
 */
public interface KeyFlushStrategy<K, V extends Bufferable> {

    /**
     * Returns true when the values were flushed, false to keep them in the buffer.
     */
    boolean flushKey(K key, List<V> values);
}
