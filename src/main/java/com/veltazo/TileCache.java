/*
 * Least-recently-used cache of tile objects keyed by level and tile coordinates, where put reports
 * which value was pushed out. The access-ordered map calls removeEldestEntry after each new
 * insertion, and that method stores the dropped value in a field that put reads back. Every public
 * method is synchronized, which also guards the shared lookup key.
 */
package com.veltazo;

import java.util.LinkedHashMap;
import java.util.Map;

public class TileCache {

    private class LruMap extends LinkedHashMap {

        public LruMap(int capacity) {
            super(capacity, 0.75f, true);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            boolean tooBig = (size() > capacity);
            if(tooBig) {
            	evicted = eldest.getValue();
            } else {
            	evicted = null;
            }
            return tooBig;
        }
    }

    /**
     * Reused by get so a lookup allocates no key; put allocates a fresh key because the map keeps
     * it.
     */
    private CacheKey scratchKey = new CacheKey(0, 0, 0);
    private LinkedHashMap map;
    private int capacity;
    private Object evicted = null;

    public TileCache(int capacity) {
        this.capacity = capacity;
        map = new LruMap(capacity);
    }

    public synchronized void clear() {
        map.clear();
    }

    public synchronized Object get(int z, int tx, int ty) {
        scratchKey.set(z, tx, ty);
        return map.get(scratchKey);
    }

    // Returns the value evicted by this insertion, or null
    public synchronized Object put(int zoom, int tx, int ty, Object o) {
        evicted = null;
        map.put(new CacheKey(zoom, tx, ty), o);
        return evicted;
    }

    public static class CacheKey {
        int level;
        int row;
        int column;

        CacheKey(int z, int tx, int ty) {
            set(z, tx, ty);
        }

        void set(int z, int tx, int ty) {
            level = z;
            row = tx;
            column = ty;
        }

        @Override
        public boolean equals(Object o) {
            CacheKey key = (CacheKey) o;
            return level == key.level && row == key.row && column == key.column;
        }

        @Override
        public int hashCode() {
            // Level 2, row 3, column 1 packs to 2 | 768 | 65536 = 66306.
            return (level) | (row << 8) | (column << 16);
        }
    }
	

}
