/*
 * Declares an empty abstract class with no members, usable only as a base type.
 */
package com.sylatra;

public abstract class AbstractBase22 {
}
