/*
 * Gathers settings for a memory buffer through chained setters: the required flush strategy,
 * whether flushing a key blocks puts to it, and an optional name. build then hands the builder
 * itself to the buffer's constructor, which reads these settings back through the getters.
 */
package cz.d1x.dxutils.buffer.memory;

import cz.d1x.dxutils.buffer.Bufferable;
import cz.d1x.dxutils.buffer.KeyFlushStrategy;

/**
 * Creates a {@link MemoryBuffer}.
 */
public class MemoryBufferBuilder<K, V extends Bufferable> {

    private final KeyFlushStrategy<K, V> flushStrategy;
    /**
     * Off unless set, and name stays null unless given.
     */
    private boolean flushLocksValue = false;
    private String name = null;

    public MemoryBufferBuilder(final KeyFlushStrategy<K, V> flushStrategy) {
        this.flushStrategy = flushStrategy;
    }

    /**
     * When true, puts to a key wait while that key is flushed.
     */
    public MemoryBufferBuilder<K, V> flushLocksValue(final boolean flushLocksValue) {
        this.flushLocksValue = flushLocksValue;
        return this;
    }

    public MemoryBufferBuilder<K, V> name(final String name) {
        this.name = name;
        return this;
    }

    public MemoryBuffer<K, V> build() {
        return new MemoryBuffer<>(this);
    }

    public KeyFlushStrategy<K, V> getFlushStrategy() {
        return flushStrategy;
    }

    public boolean isFlushLocksValue() {
        return flushLocksValue;
    }

    public String getName() {
        return name;
    }
}
