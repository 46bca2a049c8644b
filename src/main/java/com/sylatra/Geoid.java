package com.sylatra;

import android.location.Location;
import android.location.altitude.AltitudeConverter;
import android.os.Build;

import java.io.IOException;

/**
 * The geoid height (WGS84 ellipsoid minus mean sea level) from the platform's geoid model, which
 * AltitudeConverter has from API 34 on.
 */
public abstract class Geoid {

    private static AltitudeConverter converter;

    private static synchronized AltitudeConverter getConverter() {
        if (converter == null) {
            converter = AltitudeConverters.createAltitudeConverter();
        }
        return converter;
    }

    /**
     * Meters to subtract from an ellipsoid altitude to get the height above sea level. Before
     * API 34, or when the model cannot be read, this is 0, so altitudes stay as they are. The
     * model may be read from storage, so this should not run on the main thread.
     */
    public static double height(double lat, double lon) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return 0;
        }
        // An ellipsoid altitude of 0 gets a sea level altitude of minus the geoid height.
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(0);
        try {
            getConverter().addMslAltitudeToLocation(AppContext.instance.context, location);
        } catch (IOException e) {
            SylatraLog.logWarningWithThrowable("Geoid", "geoid model not available", e);
            return 0;
        }
        return -location.getMslAltitudeMeters();
    }
}
