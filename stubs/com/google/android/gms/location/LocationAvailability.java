// Stand-in for fused location (Google Play services): com.google.android.gms.location
// .LocationAvailability, whether locations can be delivered.
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
