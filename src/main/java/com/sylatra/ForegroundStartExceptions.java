/*
 * Tests whether an object is the platform exception thrown when a foreground service is not
 * allowed to start.
 */
package com.sylatra;

import android.app.ForegroundServiceStartNotAllowedException;

public abstract class ForegroundStartExceptions {

    public static boolean isForegroundStartNotAllowed(Object obj) {
        return obj instanceof ForegroundServiceStartNotAllowedException;
    }
}
