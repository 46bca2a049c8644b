/*
 * Declares an empty abstract type that can be used only through subclasses.
 */
package com.sylatra;

public abstract class BaseHolder {
}
