/*
 * Holds one static method that does nothing when called.
 */
package com.sylatra;

public abstract class NoOps {
    public static void doNothing() {
    }
}
