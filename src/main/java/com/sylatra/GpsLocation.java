/*
 * TrackPoint subtype with no state of its own; both constructors hand an Android Location or an
 * existing TrackPoint to the superclass.
 */
package com.sylatra;

import android.location.Location;

public class GpsLocation extends TrackPoint {

    public GpsLocation(Location location) {
        super(location);
    }

    public GpsLocation(TrackPoint location) {
        super(location);
    }
}
