/*
 * Keeps at most capacity entries and drops the least recently read or written one; get and put are
 * synchronized.
 */
package com.sylatra;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache {
    private LinkedHashMap map;

    private int capacity;

    public LruCache(int capacity) {
        this.capacity = capacity;

        // Sized so capacity entries fit without rehashing: capacity 100 gives ceil(133.3)+1 = 135.
        int hashTableCapacity = (int)Math.ceil(capacity / 0.75f) + 1;
        map = new LinkedHashMap(hashTableCapacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                // Runs after each insert, so a put that exceeds capacity evicts the least recently
                // accessed entry.
                return size() > LruCache.this.capacity;
            }
        };
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized void put(Object key, Object value) {
        map.put(key, value);
    }
}
