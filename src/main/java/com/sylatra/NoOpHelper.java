package com.sylatra;

/**
 * Holds an empty method that has no effect.
 */
public abstract class NoOpHelper {
	/**
	 * Returns at once and touches no state.
	 */
	public static void doNothing() {}
}
