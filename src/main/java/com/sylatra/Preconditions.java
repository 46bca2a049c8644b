/*
 * Static checks that throw unchecked exceptions: IllegalArgumentException for a false condition
 * and NullPointerException for a null reference.
 */
package com.sylatra;

public abstract class Preconditions {
    public static void checkArgument(boolean b) {
        if (!b) {
            throw new IllegalArgumentException();
        }
    }

    // throws NullPointerException when obj is null
    public static <T> T requireNonNull(T obj) {
        obj.getClass();
        return obj;
    }
}
