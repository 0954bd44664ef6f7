/*
 * Wraps one ReentrantReadWriteLock so that callers run an action under its shared read lock or its
 * exclusive write lock. The Runnable forms adapt to the Supplier forms by returning null. Every
 * call ends in run, which releases the lock in a finally block, so an action that throws never
 * leaves it held.
 */
package cz.d1x.dxutils.lock;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/**
 * Runs actions under the read or the write lock of a reentrant read/write lock.
 */
public class Lock {

    private final ReadWriteLock lock;

    /**
     * With fair set, waiting threads get the lock in roughly arrival order instead of by barging.
     */
    public Lock(final boolean fair) {
        this.lock = new ReentrantReadWriteLock(fair);
    }

    public void read(final Runnable action) {
        read(() -> {
            action.run();
            return null;
        });
    }

    public void write(final Runnable action) {
        write(() -> {
            action.run();
            return null;
        });
    }

    public <R> R read(final Supplier<R> action) {
        return run(lock.readLock(), action);
    }

    public <R> R write(final Supplier<R> action) {
        return run(lock.writeLock(), action);
    }

    private static <R> R run(final java.util.concurrent.locks.Lock lock, final Supplier<R> action) {
        lock.lock();
        try {
            return action.get();
        } finally {
            lock.unlock();
        }
    }
}
