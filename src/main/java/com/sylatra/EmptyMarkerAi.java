/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.sylatra;

public abstract class EmptyMarkerAi {}
