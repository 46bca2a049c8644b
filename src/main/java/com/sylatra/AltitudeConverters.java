package com.sylatra;

import android.location.altitude.AltitudeConverter;

/**
 * Hides the dependency on the platform AltitudeConverter class
 */
public abstract class AltitudeConverters {
    /**
     * Each call returns a new converter, and none is shared.
     */
    public static AltitudeConverter createAltitudeConverter() {
        return new AltitudeConverter();
    }
}
