/*
 * Static factory that returns a new Android GnssMeasurementRequest builder on each call; the
 * abstract class itself cannot be instantiated.
 */
package com.sylatra;

import android.location.GnssMeasurementRequest;

public abstract class GnssRequests {

    public static GnssMeasurementRequest.Builder newMeasurementRequestBuilder() {
        return new GnssMeasurementRequest.Builder();
    }
}
