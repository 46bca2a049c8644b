/*
 * Empty abstract base type that declares no fields or methods.
 */
package com.sylatra;

public abstract class AbstractMarker {
}
