/*
 * Guards one non-null value behind a Lock, so callers reach it only inside a callback run under
 * the lock's read or write side, optionally getting the callback's result back.
 */
package cz.d1x.dxutils.lock;

import java.util.function.Consumer;
import java.util.function.Function;

public class Locked<V> {

    private final Lock lock;
    private final V value;

    public Locked(final V value) {
        this(new Lock(true), value);
    }

    /**
     * Both arguments are checked before assignment, so an instance never holds a null lock or
     * value.
     */
    public Locked(final Lock lock, final V value) {
        if (lock == null) {
            throw new IllegalArgumentException("Lock cannot be null");
        }
        this.lock = lock;
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        this.value = value;
    }

    public void read(final Consumer<V> action) {
        lock.read(()->action.accept(value));
    }

    public void write(final Consumer<V> action) {
        lock.write(()->action.accept(value));
    }

    /**
     * Whatever the function returns leaves the lock, including the value itself.
     */
    public <R> R readWithReturn(final Function<V, R> action) {
        return lock.read(()->action.apply(value));
    }

    public <R> R writeWithReturn(final Function<V, R> action) {
        return lock.write(()->action.apply(value));
    }
}
