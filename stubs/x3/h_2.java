// Stand-in for the Google Maps SDK: x3.h_2 is the minified spelling of MarkerOptions, the
// settings a marker is added with. J0 = anchor, U0 = icon, V0 = infoWindowAnchor, Z0 = position,
// a1 = title, b1 = visible. The readable x3.MarkerOptions extends it.
package x3;

import com.google.android.gms.maps.model.LatLng;

public class h_2 {
    LatLng position;
    b_2 icon;
    String title;
    boolean visible = true;
    float anchorU = 0.5f, anchorV = 1f;
    float infoWindowAnchorU = 0.5f, infoWindowAnchorV = 0f;

    public h_2 J0(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public h_2 U0(b_2 icon) {
        this.icon = icon;
        return this;
    }

    public h_2 V0(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
        return this;
    }

    public h_2 Z0(LatLng position) {
        this.position = position;
        return this;
    }

    public h_2 a1(String title) {
        this.title = title;
        return this;
    }

    public h_2 b1(boolean visible) {
        this.visible = visible;
        return this;
    }
}
