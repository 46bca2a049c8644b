// Stand-in for the Google Maps SDK: v3.MapLifecycle is MapView, the view that holds a map
// (v3.GoogleMapHandle). Lifecycle calls by letter and by name: a/getMapAsync, b/onCreate,
// c/onDestroy, d/onLowMemory, e/onPause, f/onResume, g/onSaveInstanceState, h/onStart, i/onStop.
// The map is ready once onCreate has run; callbacks asked for before that run then, later ones
// at once.
package v3;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMapOptions;

import java.util.ArrayList;
import java.util.List;

public class MapLifecycle extends FrameLayout {
    private final GoogleMapHandle map;
    private boolean created;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public MapLifecycle(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMapHandle(this);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) {
            callback.onMapReady(map);
        } else {
            pending.add(callback);
        }
    }

    public void a(OnMapReadyCallback callback) {
        getMapAsync(callback);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (!created) {
            created = true;
            List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
            pending.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(map);
            }
        }
    }

    public void b(Bundle savedInstanceState) {
        onCreate(savedInstanceState);
    }

    /** Stops the my-location layer's updates. */
    public void onDestroy() {
        map.p(false);
    }

    public void c() {
        onDestroy();
    }

    public void onLowMemory() {
    }

    public void d() {
    }

    public void onPause() {
    }

    public void e() {
    }

    public void onResume() {
    }

    public void f() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void g(Bundle outState) {
    }

    public void onStart() {
    }

    public void h() {
    }

    public void onStop() {
    }

    public void i() {
    }

    public interface OnMapReadyCallback {
        void onMapReady(GoogleMapHandle map);
    }
}
