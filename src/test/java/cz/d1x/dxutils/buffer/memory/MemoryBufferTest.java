/*
 * Checks the memory buffer through its public calls. The tests cover varargs and collection puts,
 * key and size reports, whole and partial flushes, and flushes triggered by a value. They also
 * cover values kept when a flush fails or throws, clear and remove keeping failed keys, a put
 * racing a clear, and removal without flushing. Most tests share the flushed map, which the
 * recording strategy fills with the texts of each key it flushes successfully.
 */
package cz.d1x.dxutils.buffer.memory;

import cz.d1x.dxutils.buffer.Bufferable;
import cz.d1x.dxutils.buffer.KeyFlushStrategy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MemoryBufferTest {

    /**
     * JUnit creates a new test instance for each test method by default, so this map starts empty
     * in every test.
     */
    private final Map<String, List<String>> flushed = new HashMap<>();

    @Test
    void putsAndReportsKeysSizesAndName() {
        // recording(true) succeeds for every key, including "b".
        MemoryBuffer<String, Item> buffer = new MemoryBufferBuilder<>(recording(true)).name("events").build();
        assertTrue(buffer.isClear());
        buffer.put("a", item("1"), item("2"));
        buffer.put("b", Collections.singletonList(item("3")));
        buffer.put("a", Collections.singletonList(item("4")));
        assertFalse(buffer.isClear());
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), buffer.keys());
        // The second put to "a" appends to its two values instead of replacing them, giving 3.
        assertEquals(3, (int) buffer.size().get("a"));
        assertEquals(1, (int) buffer.size().get("b"));
        assertEquals("events", buffer.toString());
        // No item here invokes a flush, so nothing has reached the strategy yet.
        assertTrue(flushed.isEmpty());
    }

    @Test
    void flushesAllOrSomeKeysInOrder() {
        MemoryBuffer<String, Item> buffer = new MemoryBufferBuilder<>(recording(true)).build();
        buffer.put("a", item("1"), item("2"));
        buffer.put("b", item("3"));
        assertTrue(buffer.flush("a"));
        // Only the named key is passed, with its values in put order; "b" keeps its single value.
        assertEquals(Collections.singletonMap("a", Arrays.asList("1", "2")), flushed);
        assertEquals(1, (int) buffer.size().get("b"));
        buffer.put("a", item("4"));
        assertTrue(buffer.flush());
        assertEquals(Arrays.asList("4"), flushed.get("a"));
        assertEquals(Arrays.asList("3"), flushed.get("b"));
        // A flushed key is still reported, with size zero, unlike a removed key.
        assertEquals(0, (int) buffer.size().get("a"));
        assertEquals(0, (int) buffer.size().get("b"));
    }

    @Test
    void valueThatInvokesFlushFlushesItsKey() {
        MemoryBuffer<String, Item> buffer = new MemoryBufferBuilder<>(recording(true)).build();
        buffer.put("b", item("0"));
        // Item "2" invokes flush, so "a" is flushed with both values from this call, while "b" is
        // left alone.
        buffer.put("a", item("1"), new Item("2", true));
        assertEquals(Collections.singletonMap("a", Arrays.asList("1", "2")), flushed);
        assertEquals(0, (int) buffer.size().get("a"));
        assertEquals(1, (int) buffer.size().get("b"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void failedFlushKeepsValuesInOrder(final boolean flushLocksValue) {
        // The holder lets the strategy reach the buffer, which does not exist yet when the lambda
        // is created.
        List<MemoryBuffer<String, Item>> holder = new ArrayList<>();
        MemoryBuffer<String, Item> buffer = new MemoryBufferBuilder<String, Item>((key, values) -> {
            holder.get(0).put(key, item("late"));
            return false;
        }).flushLocksValue(flushLocksValue).build();
        holder.add(buffer);
        buffer.put("a", item("1"), item("2"));
        assertFalse(buffer.flush());
        // In both lock modes, the kept values must stay in order, and the put made during the
        // flush goes after them: 1, 2, late.
        assertEquals(Arrays.asList("1", "2", "late"), values(buffer, "a"));

        MemoryBuffer<String, Item> throwing = new MemoryBufferBuilder<String, Item>((key, values) -> {
            throw new IllegalStateException("down");
        }).flushLocksValue(flushLocksValue).build();
        throwing.put("a", item("1"), item("2"));
        // The exception must reach the caller of flush, and the key's values must stay buffered.
        assertThrows(IllegalStateException.class, () -> throwing.flush("a"));
        assertEquals(Arrays.asList("1", "2"), values(throwing, "a"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void clearAndRemoveKeepKeysWhoseFlushFails(final boolean flushLocksValue) {
        // recording(false) refuses key "b", so only "b" ever fails.
        MemoryBuffer<String, Item> buffer = new MemoryBufferBuilder<>(recording(false)).flushLocksValue(flushLocksValue).build();
        buffer.put("a", item("1"));
        buffer.put("b", item("2"));
        buffer.put("c", item("3"));
        assertTrue(buffer.remove("a"));
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), buffer.keys());
        // The flush of "b" fails, so clear reports false; "c" is flushed and removed, while "b"
        // stays.
        assertFalse(buffer.clear());
        assertEquals(Collections.singleton("b"), buffer.keys());
        // remove behaves the same way: the failed key and its value remain.
        assertFalse(buffer.remove("b"));
        assertEquals(Arrays.asList("2"), values(buffer, "b"));
        assertEquals(Arrays.asList("1"), flushed.get("a"));
        assertEquals(Arrays.asList("3"), flushed.get("c"));
    }

    @Test
    void failedFlushReturnsValuesToAKeyRemovedDuringTheFlush() {
        List<MemoryBuffer<String, Item>> holder = new ArrayList<>();
        MemoryBuffer<String, Item> buffer = new MemoryBufferBuilder<String, Item>((key, values) -> {
            // The strategy removes its own key while it is being flushed; after the failure, the
            // values must still come back under "a".
            holder.get(0).removeWithoutFlush(key);
            return false;
        }).build();
        holder.add(buffer);
        buffer.put("a", item("1"), item("2"));
        assertFalse(buffer.flush());
        assertEquals(Arrays.asList("1", "2"), texts(buffer.clearWithoutFlush().get("a")));
    }

    @Test
    void putDuringClearIsNotLost() throws InterruptedException {
        List<Item> flushedItems = Collections.synchronizedList(new ArrayList<>());
        // ArrayList.addAll returns true only when it added something, so an empty value list would
        // count as a failed flush.
        MemoryBuffer<String, Item> buffer = new MemoryBufferBuilder<String, Item>((key, values) -> flushedItems.addAll(values)).build();
        Thread clearing = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                buffer.clear();
            }
        });
        clearing.start();
        // Puts race the background clears; the final count must equal the number of puts, so no
        // value is lost or flushed twice.
        for (int i = 0; i < 100000; i++) {
            buffer.put("a", item("1"));
        }
        clearing.interrupt();
        clearing.join();
        // After the join, this clear flushes whatever was put after the last background clear.
        buffer.clear();
        assertEquals(100000, flushedItems.size());
    }

    @Test
    void removesWithoutFlushAndReturnsTheValues() {
        MemoryBuffer<String, Item> buffer = new MemoryBufferBuilder<>(recording(true)).build();
        buffer.put("a", item("1"), item("2"));
        buffer.put("b", item("3"));
        buffer.put("c", item("4"));
        // The absent key "x" is skipped and does not appear in the returned map.
        Map<String, List<Item>> removed = buffer.removeWithoutFlush("a", "x");
        assertEquals(Collections.singleton("a"), removed.keySet());
        assertEquals(Arrays.asList("1", "2"), texts(removed.get("a")));
        removed = buffer.clearWithoutFlush();
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), removed.keySet());
        assertTrue(buffer.isClear());
        assertTrue(flushed.isEmpty());
    }

    /**
     * Records each flush; fails for key "b" unless failingKeyFlushes.
     */
    private KeyFlushStrategy<String, Item> recording(final boolean failingKeyFlushes) {
        return (key, values) -> {
            // With failingKeyFlushes false, key "b" is refused and left out of flushed.
            if (!failingKeyFlushes && key.equals("b")) {
                return false;
            }
            flushed.put(key, texts(values));
            return true;
        };
    }

    private static List<String> values(final MemoryBuffer<String, Item> buffer, final String key) {
        // This reads a key by removing it without a flush, so the key must be present; a missing
        // key gives null, and texts would then throw.
        return texts(buffer.removeWithoutFlush(key).get(key));
    }

    private static List<String> texts(final List<Item> items) {
        List<String> texts = new ArrayList<>();
        items.forEach(i -> texts.add(i.text));
        return texts;
    }

    private static Item item(final String text) {
        return new Item(text, false);
    }

    /**
     * A test value whose flag decides whether putting it flushes its key.
     */
    private static class Item implements Bufferable {
        private final String text;
        private final boolean invokesFlush;

        Item(final String text, final boolean invokesFlush) {
            this.text = text;
            this.invokesFlush = invokesFlush;
        }

        @Override
        public boolean invokesFlush() {
            return invokesFlush;
        }
    }
}
