// Stand-in for the Google Maps SDK: x3.Polyline, a line kept on the stand-in map; a = getPoints
// (a copy), b = remove, c = setPoints.
package x3;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final v3.GoogleMapHandle map;
    private List<LatLng> points;
    public final int color;
    public final float width;

    public Polyline(v3.GoogleMapHandle map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
    }

    public List<LatLng> a() {
        return new ArrayList<>(points);
    }

    public void b() {
        map.removePolyline(this);
    }

    public void c(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }
}
