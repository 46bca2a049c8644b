// Stand-in for the Google Maps SDK: v3.c_2 is the minified spelling of GoogleMap, as the map views
// that name it call it (a = addMarker, d = clear, j = getProjection), and c_2.a_2 is its
// InfoWindowAdapter (a = getInfoContents, b = getInfoWindow). The map itself is
// v3.GoogleMapHandle, the readable spelling, which extends this class.
package v3;

import android.view.View;

public abstract class c_2 {
    c_2() {
    }

    public abstract x3.Marker a(x3.h_2 options);

    public abstract void d();

    public abstract Projection j();

    public interface a_2 {
        View a(x3.g_2 marker);

        View b(x3.g_2 marker);
    }
}
