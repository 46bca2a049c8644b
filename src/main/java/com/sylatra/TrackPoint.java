/*
 * A Location that carries three extra per-point values: an offset subtracted from the altitude, a
 * distance and a heart rate.
 */
package com.sylatra;

import android.location.Location;

public class TrackPoint extends Location {
    /**
     * Offset subtracted from the altitude.
     */
    public double geoidHeight;

    public double distance;

    public int heartRate;

    public double getAltitudeAboveOffset() {
        return getAltitude() - geoidHeight;
    }

    public TrackPoint() {
        super("");
    }

    public TrackPoint(Location location) {
        super(location);
    }

    /**
     * Unlike the Location constructor, this copies the three extra fields too.
     */
    public TrackPoint(TrackPoint trackPoint) {
        super(trackPoint);
        geoidHeight = trackPoint.geoidHeight;
        distance = trackPoint.distance;
        heartRate = trackPoint.heartRate;
    }

}
