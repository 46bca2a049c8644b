package com.sylatra;

/**
 * A plain holder with package-private fields; unset values are 0 and null.
 */
public class GeoPoint {
    /**
     * Holds latitude of a point
     */
    double latitude;
    /**
     * Holds longitude of a point
     */
    double longitude;

    Route detail;
}
