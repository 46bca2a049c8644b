// Stand-in for fused location (Google Play services): com.google.android.gms.location
// .LocationRequest; Y0 = setPriority, X0 = setInterval, W0 = setFastestInterval. The values are
// kept for reading back; the stand-in client (u3.b_2) delivers every location it is given.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    public long interval = 3600000;
    public long fastestInterval = 600000;
    public float smallestDisplacement;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest Y0(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest X0(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest W0(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}
