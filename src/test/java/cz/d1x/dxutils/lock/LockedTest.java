/*
 * Checks Locked through its constructors and callbacks. The tests cover write and read, with and
 * without a returned result, and the rejection of null arguments with IllegalArgumentException.
 * They also check that a write holds off a concurrent read until it ends, and that the lock is
 * released after a write action throws.
 */
package cz.d1x.dxutils.lock;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.*;

class LockedTest {

    @Test
    void writesAndReadsTheValue() {
        Locked<List<String>> locked = new Locked<>(new ArrayList<>());
        locked.write(list -> list.add("a"));
        boolean added = locked.writeWithReturn(list -> list.add("b"));
        assertTrue(added);
        List<String> seen = new ArrayList<>();
        locked.read(seen::addAll);
        assertEquals(Arrays.asList("a", "b"), seen);
        assertEquals(2, (int) locked.readWithReturn(List::size));
    }

    @Test
    void refusesNullLockAndValue() {
        // Both a null first argument to the two-argument form and a null single value must be
        // refused.
        assertThrows(IllegalArgumentException.class, () -> new Locked<>(null, "value"));
        assertThrows(IllegalArgumentException.class, () -> new Locked<>(null));
    }

    @Test
    void writeExcludesReadsAndThrowingActionReleasesLock() throws Exception {
        Locked<List<String>> locked = new Locked<>(new ArrayList<>());
        // writing tells the test that the writer is inside its action; release lets the writer
        // finish.
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CompletableFuture<Void> writer = CompletableFuture.runAsync(() -> locked.write(list -> {
            writing.countDown();
            await(release);
            list.add("written");
        }));
        assertTrue(writing.await(5, TimeUnit.SECONDS));
        CompletableFuture<Integer> reader = CompletableFuture.supplyAsync(() -> locked.readWithReturn(List::size));
        // While the write is in progress, the read must not finish within 200 ms.
        assertThrows(TimeoutException.class, () -> reader.get(200, TimeUnit.MILLISECONDS));
        release.countDown();
        writer.get(5, TimeUnit.SECONDS);
        // Size 1 shows that the read ran only after the write added its element.
        assertEquals(1, (int) reader.get(5, TimeUnit.SECONDS));

        assertThrows(IllegalStateException.class, () -> locked.write(list -> {
            throw new IllegalStateException();
        }));
        // This runs on another thread because a write lock left held by the test thread would
        // still let that same thread re-enter; here it would make get time out.
        Integer size = CompletableFuture.supplyAsync(() -> locked.writeWithReturn(List::size)).get(5, TimeUnit.SECONDS);
        assertEquals(1, (int) size);
    }

    /**
     * The timeout result is ignored, and an interrupt is rethrown unchecked so the helper fits
     * inside lambdas.
     */
    private static void await(final CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
