/*
 * Holds one shared integer constant, zero, in an abstract class.
 */
package com.sylatra;

public abstract class Constants {
    public static final int ZERO = 0;
}
