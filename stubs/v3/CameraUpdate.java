// Stand-in for the Google Maps SDK: CameraUpdate, a camera move made by v3.CameraUpdateFactory and
// applied by the stand-in map's c (animateCamera) and m (moveCamera).
package v3;

import com.google.android.gms.maps.model.CameraPosition;

public interface CameraUpdate {
    CameraPosition apply(GoogleMapHandle map);
}
