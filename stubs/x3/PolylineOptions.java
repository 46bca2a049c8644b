// Stand-in for the Google Maps SDK: x3.PolylineOptions; J0 = add, K0 = color, W0 = width.
package x3;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;
    float width = 10f;

    public PolylineOptions J0(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions K0(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions W0(float width) {
        this.width = width;
        return this;
    }
}
