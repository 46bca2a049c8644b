/*
 * Holds a count and a timestamp that are always set together, with one shared DEFAULT instance.
 */
package com.sylatra;

public class ValueHolder {
    public static final ValueHolder DEFAULT = new ValueHolder();
    private int count;
    private long timestamp;

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setCountAndTimestamp(int count, long timestamp) {
        this.count = count;
        this.timestamp = timestamp;
    }
}
