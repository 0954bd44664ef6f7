package cz.d1x.dxutils.buffer.memory;

import cz.d1x.dxutils.buffer.Buffer;
import cz.d1x.dxutils.buffer.Bufferable;
import cz.d1x.dxutils.buffer.KeyFlushStrategy;
import cz.d1x.dxutils.lock.Locked;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"ResultOfMethodCallIgnored", "WeakerAccess", "unused"})
public class MemoryBuffer<K, V extends Bufferable> implements Buffer<K, V> {

    private final Locked<Map<K, Locked<List<V>>>> valuesMap = new Locked<>(new HashMap<>());
    private final KeyFlushStrategy<K, V> flushStrategy;
    private final boolean flushLocksValue;
    private final String name;

    protected MemoryBuffer(MemoryBufferBuilder<K, V> builder) {
        this.flushStrategy = builder.getFlushStrategy();
        this.flushLocksValue = builder.isFlushLocksValue();
        this.name = builder.getName();
    }

    @Override
    public void put(K key, V... values) {
        put(key, Arrays.asList(values));
    }

    @Override
    public void put(K key, Collection<V> values) {
        // A read lock is tried first so appends to an existing key do not block other readers of
        // the map. The values are written while the map lock is held, so a concurrent clear or
        // remove cannot take the key's list out of the map in between.
        Locked<List<V>> value = valuesMap.readWithReturn(map -> {
            Locked<List<V>> current = map.get(key);
            if (current != null) {
                // write new values to the list
                current.write(v -> v.addAll(values));
            }
            return current;
        });
        if (value == null) {
            // add new list with the values
            valuesMap.write(map -> map.computeIfAbsent(key, k -> newValuesList()).write(v -> v.addAll(values)));
        }
        // any value that invokes flush will flush the key
        if (values.stream().anyMatch(Bufferable::invokesFlush)) {
            flush(key);
        }
    }

    @Override
    public Set<K> keys() {
        return valuesMap.readWithReturn(map -> new HashSet<>(map.keySet()));
    }

    @Override
    public Map<K, Integer> size() {
        Map<K, Integer> sizes = new HashMap<>();
        // Each list's size is read under its own lock while the map read lock is held, so no key
        // is added or removed during the pass.
        valuesMap.read(map -> map.keySet().forEach(key -> {
            Locked<List<V>> value = map.get(key);
            sizes.put(key, value.readWithReturn(List::size));
        }));
        return sizes;
    }

    @Override
    public boolean isClear() {
        return valuesMap.readWithReturn(Map::isEmpty);
    }

    @Override
    public boolean flush() {
        // A null key collection means every key present at the time of the call.
        return flushKeys(null);
    }

    @Override
    public boolean flush(K... keys) {
        return flushKeys(Arrays.asList(keys));
    }

    @Override
    public boolean clear() {
        return removeKeys(null);
    }

    @Override
    public Map<K, List<V>> clearWithoutFlush() {
        return removeKeysWithoutFlush(null);
    }

    @Override
    public boolean remove(K... keys) {
        return removeKeys(Arrays.asList(keys));
    }

    @Override
    public Map<K, List<V>> removeWithoutFlush(K... keys) {
        return removeKeysWithoutFlush(Arrays.asList(keys));
    }

    @Override
    public String toString() {
        return name != null ? name : super.toString();
    }

    private boolean flushKeys(Collection<K> keys) {
        // Cleared by any key whose flush does not succeed; the remaining keys are still flushed.
        AtomicBoolean allFlushesOk = new AtomicBoolean(true);
        // flush entry keys
        Collection<K> keysToFlush = valuesMap.readWithReturn(map -> resolveKeys(keys, map));
        keysToFlush.forEach(key -> {
            Locked<List<V>> data = valuesMap.readWithReturn(map -> map.get(key));
            flushData(key, data, allFlushesOk);
        });
        return allFlushesOk.get();
    }

    private boolean removeKeys(Collection<K> keys) {
        AtomicBoolean allRemovesOk = new AtomicBoolean(true);
        // flush entry keys and remove
        valuesMap.write(map -> {
            Collection<K> keysToRemove = resolveKeys(keys, map);
            keysToRemove.forEach(key -> {
                Locked<List<V>> remainingData = map.get(key);
                boolean flushed = flushData(key, remainingData, allRemovesOk);
                if (flushed) {
                    // remove key once its data were flushed
                    map.remove(key);
                }
            });
        });
        return allRemovesOk.get();
    }

    private Map<K, List<V>> removeKeysWithoutFlush(Collection<K> keys) {
        Map<K, List<V>> removedValues = new HashMap<>();
        // remove entry keys
        valuesMap.write(map -> {
            Collection<K> keysToRemove = resolveKeys(keys, map);
            keysToRemove.forEach(key -> {
                Locked<List<V>> removedData = map.remove(key);
                if (removedData != null) {
                    // The caller gets a new list, not the buffer's own list.
                    removedValues.put(key, new ArrayList<>(removedData.readWithReturn(v -> v)));
                }
            });
        });
        return removedValues;
    }

    private boolean flushData(K key, Locked<List<V>> value, AtomicBoolean allFlushesOk) {
        // call is executed inside write lock if the map could be modified
        if (value == null) {
            //nothing to do - the map was cleared
            return true;
        }
        // In this mode puts to the same key block until the strategy returns.
        if (flushLocksValue) {
            // flush inside locked method, refrain from using if possible
            return value.writeWithReturn(v -> {
                if (v.isEmpty()) {
                    //nothing to do - the map was cleared
                    return true;
                }
                // The strategy gets a copy; the buffered values are cleared only after it returns
                // true.
                List<V> valuesCopy = new ArrayList<>(v);
                boolean flushed = false;
                try {
                    flushed = flushStrategy.flushKey(key, valuesCopy);
                    if (flushed) {
                        // flush is ok, clear buffered values
                        v.clear();
                    }
                    return flushed;
                } finally {
                    // Also runs when flushKey throws, so the failure is recorded before the
                    // exception propagates.
                    if (!flushed) {
                        allFlushesOk.set(false);
                    }
                }
            });
        } else {
            // flush outside of the locked method
            // copy values to be flushed and clear the key's buffer
            List<V> valuesToFlush = copyValuesAndClear(value);
            if (valuesToFlush.isEmpty()) {
                //nothing to do - the map was cleared
                return true;
            }
            boolean flushed = false;
            try {
                // execute flush
                flushed = flushStrategy.flushKey(key, valuesToFlush);
                return flushed;
            } finally {
                if (!flushed) {
                    // return list back to the map if flushed data still exist
                    returnValuesToMap(key, valuesToFlush);
                    allFlushesOk.set(false);
                }
            }
        }
    }

    private Collection<K> resolveKeys(Collection<K> keysParam, Map<K, Locked<List<V>>> map) {
        // if no keys were passed, flush them all
        if (keysParam == null) {
            // Copied because removeKeys removes entries from this map while iterating the keys.
            keysParam = new HashSet<>(map.keySet());
        }
        return keysParam;
    }

    private List<V> copyValuesAndClear(Locked<List<V>> data) {
        return data.writeWithReturn(v -> {
            List<V> valuesCopy = new ArrayList<>(v);
            v.clear();
            return valuesCopy;
        });
    }

    private void returnValuesToMap(K key, List<V> values) {
        valuesMap.write(map -> {
            // hold write lock until the end of method; the key may have been removed meanwhile
            Locked<List<V>> actualValue = map.computeIfAbsent(key, k -> newValuesList());
            actualValue.write(v -> {
                // preserve values received while flushing
                List<V> actualValues = new ArrayList<>(v);
                v.clear();
                // put kept values
                v.addAll(values);
                // put current stored values if any
                v.addAll(actualValues);
            });
        });
    }

    private Locked<List<V>> newValuesList() {
        return new Locked<>(new ArrayList<>());
    }
}
