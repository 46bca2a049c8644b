// Stand-in for the Google Maps SDK: v3.GoogleMapHandle is GoogleMap, the map of a v3.MapLifecycle
// view. Nothing is drawn; the map keeps the markers, polylines, camera, map type, padding and
// listeners the app sets so that they can be read back. Letters as the app calls them:
// a = addMarker, b = addPolyline, c = animateCamera, d = clear, e = getCameraPosition,
// f = getMapType, g = getMaxZoomLevel, h = getMinZoomLevel, i = getMyLocation, j = getProjection,
// k = getUiSettings, l = isMyLocationEnabled, m = moveCamera, n = setInfoWindowAdapter,
// o = setMapType, p = setMyLocationEnabled, q = setOnCameraChangeListener,
// r = setOnCameraIdleListener, s = setOnInfoWindowClickListener, t = setOnMapClickListener,
// u = setOnMapLoadedCallback, v = setOnMapLongClickListener, w = setOnMarkerClickListener,
// x = setOnMyLocationChangeListener, y = setPadding, z = snapshot.
// The camera moves at once (no animation). The my-location layer follows the fused location
// stand-in (u3).
package v3;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes the markers, polylines, padding, listeners and shown info window as public fields for
 * tests to read, where the real GoogleMap keeps such state behind its setters and callbacks; the
 * zoom limits and the my-location layer are simplified as marked below.
 */
public final class GoogleMapHandle extends c_2 {
    /**
     * Fixed limits; on the real map only the minimum is the same everywhere, while the maximum
     * depends on the map type and the camera position.
     */
    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private int markerCount;

    public final List<x3.Marker> markers = new ArrayList<>();
    public final List<x3.Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = 1;
    public int paddingLeft, paddingTop, paddingRight, paddingBottom;

    private Object infoWindowAdapter;
    /** The view the adapter made for the marker whose info window is shown, or null. */
    public View infoWindow;
    public x3.Marker infoWindowMarker;

    public OnCameraChangeListener cameraChangeListener;
    public Runnable cameraIdleListener;
    public OnInfoWindowClickListener infoWindowClickListener;
    public OnMapClickListener mapClickListener;
    public OnMapClickListener mapLongClickListener;
    public OnMarkerClickListener markerClickListener;
    public OnMyLocationChangeListener myLocationChangeListener;

    private u3.b_2 locationClient;
    private Location myLocation;
    private final u3.e_2 locationCallback = new u3.e_2() {
        @Override
        public void b(LocationResult result) {
            myLocation = result.getLastLocation();
            if (myLocation != null && myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(myLocation);
            }
        }
    };

    GoogleMapHandle(View view) {
        this.view = view;
    }

    @Override
    public x3.Marker a(x3.h_2 options) {
        x3.Marker marker = new x3.Marker("m" + markerCount++, this, options);
        markers.add(marker);
        return marker;
    }

    public x3.Polyline b(x3.PolylineOptions options) {
        x3.Polyline polyline = new x3.Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public void c(CameraUpdate update) {
        m(update);
    }

    @Override
    public void d() {
        if (infoWindowMarker != null) {
            infoWindowMarker.e();
        }
        markers.clear();
        polylines.clear();
    }

    public CameraPosition e() {
        return camera;
    }

    public int f() {
        return mapType;
    }

    public float g() {
        return MAX_ZOOM;
    }

    public float h() {
        return MIN_ZOOM;
    }

    public Location i() {
        return locationClient != null ? myLocation : null;
    }

    @Override
    public Projection j() {
        return projection;
    }

    public UiSettings k() {
        return uiSettings;
    }

    public boolean l() {
        return locationClient != null;
    }

    public void m(CameraUpdate update) {
        camera = update.apply(this);
        if (cameraChangeListener != null) {
            cameraChangeListener.a(camera);
        }
        if (cameraIdleListener != null) {
            cameraIdleListener.run();
        }
    }

    public void n(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void n(c_2.a_2 adapter) {
        infoWindowAdapter = adapter;
    }

    public void o(int type) {
        mapType = type;
    }

    /**
     * Makes no permission check, unlike the real setMyLocationEnabled, which throws
     * SecurityException when the app holds no location permission.
     */
    public void p(boolean enabled) {
        if (enabled && locationClient == null) {
            locationClient = u3.f_2.a(view.getContext());
            myLocation = locationClient.e().getResult();
            locationClient.b(LocationRequest.create(), locationCallback, Looper.getMainLooper());
        } else if (!enabled && locationClient != null) {
            locationClient.d(locationCallback);
            locationClient = null;
            myLocation = null;
        }
    }

    public void q(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void r(Runnable listener) {
        cameraIdleListener = listener;
    }

    public void s(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void t(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** The stand-in map has nothing to render, so it counts as loaded at once. */
    public void u(Runnable callback) {
        callback.run();
    }

    public void v(OnMapClickListener listener) {
        mapLongClickListener = listener;
    }

    public void w(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void x(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void y(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /** Hands over an empty image of the view's size (nothing is drawn), or null before layout. */
    public void z(SnapshotReadyCallback callback) {
        callback.onSnapshotReady(width() > 0 && height() > 0
                ? Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888) : null);
    }

    public void removeMarker(x3.Marker marker) {
        markers.remove(marker);
    }

    public void removePolyline(x3.Polyline polyline) {
        polylines.remove(polyline);
    }

    /** Builds the info window of the marker with the app's adapter; returns whether it is shown. */
    public boolean showInfoWindow(x3.Marker marker) {
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            infoWindowMarker.e();
        }
        View window = null;
        if (infoWindowAdapter instanceof InfoWindowAdapter) {
            window = ((InfoWindowAdapter) infoWindowAdapter).b(marker);
            if (window == null) {
                window = ((InfoWindowAdapter) infoWindowAdapter).a(marker);
            }
        } else if (infoWindowAdapter instanceof c_2.a_2) {
            window = ((c_2.a_2) infoWindowAdapter).b(marker);
            if (window == null) {
                window = ((c_2.a_2) infoWindowAdapter).a(marker);
            }
        }
        infoWindow = window;
        infoWindowMarker = marker;
        return true;
    }

    public void hideInfoWindow(x3.Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindow = null;
        }
    }

    // ---- camera geometry (Web Mercator, 256 dp tiles) ----

    int width() {
        return view.getWidth();
    }

    int height() {
        return view.getHeight();
    }

    double centerX() {
        return paddingLeft + (width() - paddingLeft - paddingRight) / 2.0;
    }

    double centerY() {
        return paddingTop + (height() - paddingTop - paddingBottom) / 2.0;
    }

    double worldSize(float zoom) {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    static double[] toWorld(LatLng latLng) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latLng.latitude))));
        return new double[] {(latLng.longitude + 180) / 360,
                0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    CameraPosition fit(LatLngBounds bounds, int padding) {
        if (width() == 0 || height() == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double[] sw = toWorld(bounds.southwest);
        double[] ne = toWorld(bounds.northeast);
        double dx = ne[0] - sw[0];
        if (dx < 0) {
            dx += 1;
        }
        double dy = sw[1] - ne[1];
        double w = width() - paddingLeft - paddingRight - 2 * padding;
        double h = height() - paddingTop - paddingBottom - 2 * padding;
        double unit = worldSize(0);
        double zoom = MAX_ZOOM;
        if (dx > 0) {
            zoom = Math.min(zoom, Math.log(w / (dx * unit)) / Math.log(2));
        }
        if (dy > 0) {
            zoom = Math.min(zoom, Math.log(h / (dy * unit)) / Math.log(2));
        }
        return new CameraPosition(fromWorld(sw[0] + dx / 2, ne[1] + dy / 2), clampZoom((float) zoom));
    }

    public interface InfoWindowAdapter {
        View a(x3.Marker marker);

        View b(x3.Marker marker);
    }

    public interface OnCameraChangeListener {
        void a(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(x3.Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(x3.Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
