package com.sylatra;

import android.location.Location;

/**
 * The copy constructor also carries the three extra fields. The Location-only constructor leaves
 * them at zero.
 */
public class TrackPoint extends Location {
    /**
     * Offset subtracted from the altitude.
     */
    public double altitudeOffset;

    public double bearing;

    public int satelliteCount;

    public double getAltitudeAboveOffset() {
        return getAltitude() - altitudeOffset;
    }

    public TrackPoint() {
        // Empty provider name.
        super("");
    }

    public TrackPoint(Location location) {
        super(location);
    }

    public TrackPoint(TrackPoint trackPoint) {
        super(trackPoint);
        altitudeOffset = trackPoint.altitudeOffset;
        bearing = trackPoint.bearing;
        satelliteCount = trackPoint.satelliteCount;
    }

}
