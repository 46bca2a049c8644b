// Stand-in for the Google Maps SDK: x3.VisibleRegion; the field r is latLngBounds, the box the
// map view shows.
package x3;

import com.google.android.gms.maps.model.LatLngBounds;

public final class VisibleRegion {
    public final LatLngBounds r;

    public VisibleRegion(LatLngBounds bounds) {
        r = bounds;
    }
}
