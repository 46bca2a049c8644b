/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.sylatra;

public abstract class UiBase {
}
