// Stand-in for the Google Maps SDK: com.google.android.gms.maps.GoogleMapOptions, the options a
// map view is created with. The app passes only the defaults.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public GoogleMapOptions() {
    }
}
