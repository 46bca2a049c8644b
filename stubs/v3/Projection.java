// Stand-in for the Google Maps SDK: Projection, between screen points of the map view and
// latitude/longitude, in Web Mercator at the stand-in map's camera; a = fromScreenLocation,
// b = getVisibleRegion, c = toScreenLocation.
package v3;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class Projection {
    private final GoogleMapHandle map;

    Projection(GoogleMapHandle map) {
        this.map = map;
    }

    public LatLng a(Point point) {
        double scale = map.worldSize(map.e().zoom);
        double[] center = GoogleMapHandle.toWorld(map.e().target);
        double x = center[0] + (point.x - map.centerX()) / scale;
        double y = center[1] + (point.y - map.centerY()) / scale;
        return GoogleMapHandle.fromWorld(x, Math.max(0, Math.min(1, y)));
    }

    public x3.VisibleRegion b() {
        LatLng northwest = a(new Point(0, 0));
        LatLng southeast = a(new Point(map.width(), map.height()));
        return new x3.VisibleRegion(new LatLngBounds(
                new LatLng(southeast.latitude, northwest.longitude),
                new LatLng(northwest.latitude, southeast.longitude)));
    }

    public Point c(LatLng latLng) {
        double scale = map.worldSize(map.e().zoom);
        double[] center = GoogleMapHandle.toWorld(map.e().target);
        double[] p = GoogleMapHandle.toWorld(latLng);
        return new Point((int) Math.round(map.centerX() + (p[0] - center[0]) * scale),
                (int) Math.round(map.centerY() + (p[1] - center[1]) * scale));
    }
}
