// Stand-in for the Google Maps SDK: x3.g_2 is the minified spelling of Marker, a marker kept on
// the stand-in map. a = getId, b = getPosition, c = getTag, d = getTitle, e = hideInfoWindow,
// f = isInfoWindowShown, g = remove, h = setIcon, i = setPosition, j = setTag, k = setTitle,
// l = setVisible, m = showInfoWindow. The map creates x3.Marker, the readable spelling, which
// extends this class.
package x3;

import com.google.android.gms.maps.model.LatLng;

public class g_2 {
    private final String id;
    private final v3.GoogleMapHandle map;
    public LatLng position;
    public b_2 icon;
    public String title;
    public boolean visible;
    public final float anchorU, anchorV;
    public final float infoWindowAnchorU, infoWindowAnchorV;
    private Object tag;
    private boolean infoWindowShown;

    g_2(String id, v3.GoogleMapHandle map, h_2 options) {
        this.id = id;
        this.map = map;
        position = options.position;
        icon = options.icon;
        title = options.title;
        visible = options.visible;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        infoWindowAnchorU = options.infoWindowAnchorU;
        infoWindowAnchorV = options.infoWindowAnchorV;
    }

    public String a() {
        return id;
    }

    public LatLng b() {
        return position;
    }

    public Object c() {
        return tag;
    }

    public String d() {
        return title;
    }

    public void e() {
        if (infoWindowShown) {
            infoWindowShown = false;
            map.hideInfoWindow((Marker) this);
        }
    }

    public boolean f() {
        return infoWindowShown;
    }

    public void g() {
        e();
        map.removeMarker((Marker) this);
    }

    public void h(b_2 icon) {
        this.icon = icon;
    }

    public void i(LatLng position) {
        this.position = position;
    }

    public void j(Object tag) {
        this.tag = tag;
    }

    public void k(String title) {
        this.title = title;
    }

    public void l(boolean visible) {
        this.visible = visible;
    }

    public void m() {
        infoWindowShown = map.showInfoWindow((Marker) this);
    }
}
