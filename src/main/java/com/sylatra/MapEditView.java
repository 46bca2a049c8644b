/*
 * Shows a map for editing the anchor points of one MapInfo. It draws a marker for each point, plus
 * an optional cross marker for a center location, and reports marker and map clicks to the owning
 * MapEditActivity as point selections. Marker drawing always goes through scheduleMarkerUpdate,
 * which gets the map asynchronously and rebuilds every marker from editMap and the activity's
 * current selection. setUpMap loads the icons before the first rebuild, so it must run before
 * markers can be drawn. The camera is fitted to the points whenever the map, the edited map or the
 * saved camera position changes.
 */
package com.sylatra;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import v3.c_2;

public class MapEditView extends ActivityMapView implements EditMapView {

    protected MapEditActivity activity;

    private MapInfo editMap;

    private x3.g_2 centerMarker;
    private x3.b_2 redMarkerIcon;
    private x3.b_2 blueMarkerIcon;
    private x3.b_2 grayMarkerIcon;
    private x3.b_2 crossMarkerIcon;

    /**
     * Maps the key from marker.a() to the AnchorPoint it draws. It is rebuilt from scratch on each
     * updateMarkers, so it only holds markers currently on the map.
     */
    private final HashMap markerPoints = new HashMap();

    public MapEditView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    private void addCenterMarker(Location org, c_2 map) {
        x3.h_2 options = new x3.h_2();
        options.Z0(new LatLng(org.getLatitude(), org.getLongitude()));
        options.J0(0.5f, 0.5f);
        options.U0(crossMarkerIcon);
        centerMarker = map.a(options);
    }

    private boolean onMarkerClick(x3.g_2 marker) {
        // A key that is not in the map, such as the center marker's, yields null, which clears the
        // selection.
        AnchorPoint point = (AnchorPoint) markerPoints.get(marker.a());
        activity.setSelectedPoint(point);
        return false;
    }

    private void onMapClick(LatLng point) {
        activity.setSelectedPoint(null);
    }

    private static void onMapLongClick(LatLng point) {
    }

    private void onCameraChange(CameraPosition pos) {
        // The camera can move before the activity field is assigned, so the null check keeps early
        // events from failing.
        if (null != activity) {
            activity.scheduleCenterUpdate();
        }
    }

    private void updateMarkers(c_2 map) {
        // map.d() is called and the lookup is cleared before anything is re-added. With editMap
        // null the method returns here, before the center marker is recreated.
        map.d();
        markerPoints.clear();

        if (editMap == null) return;

        // The center marker is re-added at its last position, centerMarker.b(), and the field then
        // points to the new marker object.
        if (centerMarker != null) {
            x3.h_2 options = new x3.h_2();
            options.Z0(centerMarker.b());
            options.J0(0.5f, 0.5f);
            options.U0(crossMarkerIcon);
            centerMarker = map.a(options);
        }

        for (AnchorPoint point : editMap.getPoints()) {
            // Inactive points are drawn only when showAll is set: gray, blue for the selected
            // point by identity, red otherwise.
            if (!point.local && !activity.showAll) continue;
            x3.b_2 icon = !point.local ? grayMarkerIcon : point == activity.getSelectedPoint() ? blueMarkerIcon : redMarkerIcon;
            x3.h_2 options = new x3.h_2();
            options.Z0(new LatLng(point.lat, point.lon));
            options.J0(0.5f, 0.5f);
            options.U0(icon);
            x3.g_2 marker = map.a(options);
            markerPoints.put(marker.a(), point);
        }
    }

    private void scheduleMarkerUpdate() {
        getMapAsync(this::updateMarkers);
    }

    private void zoomToTracks() {
        if (editMap == null) return;
        // The bounds start inverted, so the first point sets all four values. For example, points
        // (10, 20) and (12, 18) give a box of latitude 10 to 12 and longitude 18 to 20.
        double minLat = 90;
        double maxLat = -90;
        double minLon = 180;
        double maxLon = -180;
        for (AnchorPoint point : editMap.getPoints()) {
            minLat = Math.min(minLat, point.lat);
            maxLat = Math.max(maxLat, point.lat);
            minLon = Math.min(minLon, point.lon);
            maxLon = Math.max(maxLon, point.lon);
        }
        // With no points the bounds stay unused. The view falls back to the location ExifHelper
        // reads from the map's storage path and does nothing if that is null.
        if (editMap.getPoints().size() == 0) {
            Location location = ExifHelper.readLocation(editMap.getStoragePath());
            if (location != null) {
                isWithinView(location);
            }
        } else {
            zoomToBox(minLat, maxLat, minLon, maxLon);
        }
    }

    @Override
    public void restoreCameraPosition() {
        super.restoreCameraPosition();
        zoomToTracks();
    }

    @Override
    public void setEditMap(MapInfo editMap) {
        this.editMap = editMap;
        zoomToTracks();
        scheduleMarkerUpdate();
    }

    @Override
    public void setMap(MapInfo mapInfo) {
        // Only the online source is accepted. Any other MapInfo fails the precondition before the
        // superclass sees it.
        Preconditions.checkArgument(mapInfo == OnlineMapSource.INSTANCE);
        super.setMap(OnlineMapSource.INSTANCE);
        zoomToTracks();
        scheduleMarkerUpdate();
    }

    protected void setOtherViewCenter(Location org) {
        if (org == null) {
            if (centerMarker != null) {
                centerMarker.g();
                centerMarker = null;
            }
        } else {
            if (centerMarker != null) {
            	centerMarker.i(new LatLng(org.getLatitude(), org.getLongitude()));
            } else {
                getMapAsync(map -> addCenterMarker(org, map));
            }
        }
    }

	/**
	 * The argument is ignored. updateMarkers reads the selection from activity.getSelectedPoint(),
	 * so the activity must hold the new selection before the rebuild runs.
	 */
	public void setSelectedPoint(AnchorPoint anchorPoint) {
        scheduleMarkerUpdate();
    }

    @Override
    public void setUpMap(v3.GoogleMapHandle map) {
        super.setUpMap(map);
        // The icons are loaded before the handlers are registered and before the first
        // scheduleMarkerUpdate, because updateMarkers reads every one of them.
        redMarkerIcon = loadIcon(R.drawable.ic_marker_target_red);
        blueMarkerIcon = loadIcon(R.drawable.ic_marker_target_blue);
        grayMarkerIcon = loadIcon(R.drawable.ic_marker_target_gray);
        crossMarkerIcon = loadIcon(R.drawable.ic_marker_cross);

        map.u(this::zoomToTracks);
        map.w(this::onMarkerClick);
        map.t(this::onMapClick);
        map.v(MapEditView::onMapLongClick);
        map.q(this::onCameraChange);

        zoomToTracks();
        scheduleMarkerUpdate();
    }

}
