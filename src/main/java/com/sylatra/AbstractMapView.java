/*
 * Draws server map clusters as markers on a Google map and reacts to taps on them. setMapMarkers
 * passes renderMarkers to the inherited a() callback. renderMarkers rebuilds markerGroups and
 * reuses markers already at the same position with the same type. Clicks and info-window requests
 * look up the cluster in markerGroups by marker.a(), so both depend on the latest render. setUpMap
 * must run before any render because it creates both icons and the balloon. The thumbnail loader
 * exists only between window attach and detach.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractMapView extends ActivityMapView {
    /**
     * Maps marker.a() of each drawn marker to its cluster, and is cleared and refilled on every
     * render.
     */
    private final HashMap<String, ClusterDescriptor> markerGroups = new HashMap<>();

    private BalloonLayout balloonLayout;
    /**
     * Set once restoreCameraPosition has run while a map exists, so later calls skip the restore.
     */
    private boolean balloonReady;
    private x3.b_2 singleIcon;
    private x3.b_2 multiIcon;
    /**
     * Recorded on selection and cleared by map clicks; when a thumbnail finishes loading, m() is
     * called on this marker.
     */
    private x3.g_2 selectedMarker;
    /**
     * Markers from the last render, keyed by the exact LatLng used to place them, so the next
     * render can find and reuse them.
     */
    private HashMap<LatLng, x3.g_2> markersByPosition = new HashMap<>();
    private ImageLoader thumbLoader;

    public AbstractMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    /**
     * Walks the list in order and gives each cluster a position. It reuses the previous marker at
     * that LatLng if the type matches and otherwise adds a new one. Old markers left unmatched get
     * g() before the map is swapped.
     */
    private void renderMarkers(ArrayList<ClusterDescriptor> list, v3.c_2 map) {
        HashMap<LatLng, x3.g_2> newMarkersByPosition = new HashMap<>();

        markerGroups.clear();

        Point lastPoint = null;
        for (ClusterDescriptor cluster : list) {
            LatLng loc = new LatLng(
                    cluster.getLocation().getLatitude(),
                    cluster.getLocation().getLongitude());
            Point p = map.j().c(loc);
            // Overlap distance is 10 dp in pixels; at density 2 it is 20 px, making the threshold
            // below about 28.2 px.
            float isectSize = DisplayUtil.getDensity(getContext()) * 10;
            // Only the preceding cluster in list order is checked, not all earlier ones. At
            // density 2, points 10 px apart in x and y give 200 < 795.24, so this point moves 20
            // px each way.
            if (lastPoint != null) {
                // markers too close on screen get shifted so both stay clickable
                if ((p.x - lastPoint.x) * (p.x - lastPoint.x) + (p.y - lastPoint.y) * (p.y - lastPoint.y) <
                        (1.41f * isectSize) * (1.41f * isectSize)) {
                    p.x += isectSize;
                    p.y += isectSize;
                    loc = map.j().a(p);
                    // The shifted pixel point is turned back into a LatLng and rounded to six
                    // decimals, e.g. 48.1234567 becomes 48.123457; that rounded value is the key
                    // stored for the next render.
                    loc = new LatLng(
                            Math.round(loc.latitude * 1e6) / 1e6,
                            Math.round(loc.longitude * 1e6) / 1e6);
                }
            }
            x3.g_2 oldMarker = markersByPosition.get(loc);
            x3.b_2 icon = cluster.getMaps().size() > 1 ? multiIcon : singleIcon;
            // The type is stored on the marker through a1() and compared with d() on the next
            // render. A cluster that switches between one and several maps therefore gets a new
            // marker with the other icon.
            String type = cluster.getMaps().size() > 1 ? "milti" : "single";
            x3.g_2 marker;
            if (oldMarker == null || !type.equals(oldMarker.d())) {
                marker = map.a(new x3.h_2().Z0(loc).U0(icon).a1(type));
                newMarkersByPosition.put(loc, marker);
            } else {
                marker = oldMarker;
                newMarkersByPosition.put(loc, marker);
                // Removing the reused marker keeps it out of the leftover loop below.
                markersByPosition.remove(loc);
            }
            markerGroups.put(marker.a(), cluster);
            // The possibly shifted point becomes the reference for the next cluster.
            lastPoint = p;
        }

        // Entries still here were not matched by any cluster this round.
        for (x3.g_2 marker : markersByPosition.values()) {
            marker.g();
        }
        markersByPosition = newMarkersByPosition;
    }

    private void onMarkerClick(x3.g_2 marker) {
        ClusterDescriptor group = markerGroups.get(marker.a());
        if (group == null) {
            return;
        }
        // Several maps zoom to their bounding box. The start values are the coordinate extremes,
        // so the first map sets all four: maps at (10, 20) and (12, 18) give lat 10..12 and lon
        // 18..20.
        if (group.getMaps().size() > 1) {
            double minLat = 90;
            double maxLat = -90;
            double minLon = 180;
            double maxLon = -180;
            for (MapInfo mapInfo : group.getMaps()) {
                UserMap m = mapInfo.getInfo();
                minLat = Math.min(minLat, m.lat);
                maxLat = Math.max(maxLat, m.lat);
                minLon = Math.min(minLon, m.lon);
                maxLon = Math.max(maxLon, m.lon);
            }
            zoomToBox(minLat, maxLat, minLon, maxLon);
        } else {
            final Intent intent = new Intent(getContext(), MapInfoActivity.class);
            intent.putExtra("tag", ServerMapsActivity.isSearchEnabled(getContext()) ? "Map (with search)" : "Map (no search)");
            // The chosen map is handed over through a static field of MapInfoActivity rather than
            // the intent, so it is set before the activity starts.
            MapInfoActivity.currentMap = group.getMaps().get(0);
            ((Activity) getContext()).startActivityForResult(intent, 9);
        }
        // Reached only for markers whose cluster is in markerGroups.
        marker.e();
    }

    /**
     * Only records the selection; the result is always false.
     */
    private boolean onMarkerSelected(x3.g_2 marker) {
        selectedMarker = marker;
        return false;
    }

    private void clearSelection(LatLng latLng) {
        selectedMarker = null;
    }

    @Override
    public void restoreCameraPosition() {
        // Restores only until a map exists; while getMap() is null, the next call tries again.
        if (!balloonReady) {
            super.restoreCameraPosition();
            balloonReady = getMap() != null;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created at most once per attachment; detaching destroys it and sets it to null, so the
        // next attach builds a fresh one.
        if (thumbLoader == null) {
            thumbLoader = new ImageLoader(0, R.drawable.thumb_loading) {
                @Override
                public void onImageLoaded() {
                    if (selectedMarker != null) {
                        selectedMarker.m();
                    }
                }
            };
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        thumbLoader.destroy();
        thumbLoader = null;
    }

    public void setMapMarkers(ArrayList<ClusterDescriptor> list) {
        // renderMarkers runs inside the callback given to the inherited a(), with h as its map;
        // the list is captured by reference.
        a(h -> renderMarkers(list, h));
    }

    @Override
    public void setUpMap(v3.GoogleMapHandle map) {
        super.setUpMap(map);

        singleIcon = x3.c_2.b(R.drawable.ic_marker_map_pin);
        multiIcon = x3.c_2.b(R.drawable.ic_marker_maps_pin);
        // attachToRoot is false, so the balloon is not added to this view; one instance is
        // refilled for every marker.
        balloonLayout = (BalloonLayout) LayoutInflater.from(getContext()).inflate(R.layout.map_info_balloon, this, false);

        // a() returns null, while b() fills the shared balloon from the marker's cluster.
        map.n(new v3.c_2.a_2() {
            @Override
            public View a(x3.g_2 marker) {
                return null;
            }

            @Override
            public View b(x3.g_2 marker) {
                final ClusterDescriptor group = markerGroups.get(marker.a());
                if (group == null) {
                    return null;
                }
                ImageView thumb = (ImageView) balloonLayout.findViewById(R.id.thumb);
                if (group.getMaps().size() > 1) {
                    thumb.setVisibility(View.GONE);
                    // The tag holds the data path of the shown thumbnail, or an empty string when
                    // none is shown.
                    thumb.setTag("");
                } else {
                    MapInfo mapInfo = group.getMaps().get(0);
                    String dataPath = mapInfo.getDataPath();
                    if (dataPath != null) {
                        thumb.setVisibility(View.VISIBLE);
                        thumb.setTag(dataPath);
                        // While the view is detached the loader is null, so no image is requested.
                        if (thumbLoader != null) {
                            thumbLoader.displayImage(mapInfo.getThumbPath(), dataPath, thumb);
                        }
                    } else {
                        thumb.setVisibility(View.GONE);
                        thumb.setTag("");
                    }
                }
                // The cluster subtitle goes into the title slot and the title into the info slot.
                balloonLayout.setTitle(group.getSubtitle());
                balloonLayout.setInfo(group.getTitle());
                // Balloon width is capped at two thirds of this view, e.g. 600 px for a 900 px
                // view.
                balloonLayout.setMaxWidth(getWidth() * 2 / 3);
                balloonLayout.setMarkerHeight(0);
                balloonLayout.setTipHeight(DisplayUtil.dpToPx(getContext(), 10));
                return balloonLayout;
            }
        });
        // These listeners read markerGroups, so they act only on markers from the latest render.
        map.s(this::onMarkerClick);
        map.w(this::onMarkerSelected);
        map.t(this::clearSelection);
    }

    @Override
    public int getDefaultZoom() {
        return 5;
    }

    @Override
    public String getPrefKey() {
        return "server_";
    }
}
