// Stand-in for the Google Maps SDK: v3.CameraUpdateFactory; a = newLatLng, b = newLatLngBounds,
// c = newLatLngZoom, d = zoomIn, e = zoomOut.
package v3;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Needs no Maps initialization, unlike Google's factory, which throws without it.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate a(LatLng target) {
        return map -> new CameraPosition(target, map.e().zoom);
    }

    public static CameraUpdate b(LatLngBounds bounds, int padding) {
        return map -> map.fit(bounds, padding);
    }

    public static CameraUpdate c(LatLng target, float zoom) {
        return map -> new CameraPosition(target, map.clampZoom(zoom));
    }

    public static CameraUpdate d() {
        return map -> new CameraPosition(map.e().target, map.clampZoom(map.e().zoom + 1));
    }

    public static CameraUpdate e() {
        return map -> new CameraPosition(map.e().target, map.clampZoom(map.e().zoom - 1));
    }
}
