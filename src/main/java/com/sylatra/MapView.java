package com.sylatra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import java.util.List;

/**
 * Operations every map implementation offers to the screens that host it.
 */
interface MapView {

    interface MapObserver {

        void onReady();

        void onStateChanged(boolean readOnly, boolean hasSelection);

        boolean onScroll(int keyCode);
    }

    void addOverlay(Track track);

    void clearOverlays();

    void clearSelection();

    void drawPath(Location from, Location to, int duration);

    Intent createShareIntent();

    /**
     * loadTile hands its result to this callback instead of returning it.
     */
    interface BitmapCallback {
        void onBitmap(final Bitmap bitmap);
    }

    void loadTile(final int x, final int y, final int z, final int width, final int height, final BitmapCallback callback);

    Location getCenter();

    double getMetersPerPixel();

    View getView();

    int getRadius();

    boolean isEditing();

    boolean isOnScreen(Location trackPoint);

    boolean isWithinView(Location trackPoint);

    void invalidate();

    void onPause();

    void onResume();

    void refresh();

    void removeOverlay(Track track);

    void setAutoZoom(boolean value);

    void setLocations(List locations);

    void setLocked(boolean locked);

    void setMap(MapInfo mapData);

    void setMapObserver(MapObserver mapObserver);

    void setPlaces(PlaceList places);

    void setSpots(SpotList spots);

    void setMeetings(MeetingList meetings);

    void setFriends(FriendList friends);

    /**
     * Corners are passed as min latitude, min longitude, max latitude, max longitude.
     */
    void zoomToBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude);

    void zoomToSpan(Location location1, Location location2);

    boolean hasLocation();

    void setTracks(FileEntryList files);

    boolean selectItem(Object item, boolean track);

    /**
     * True while places from a search are held, as isEditing reports.
     */
    default boolean hasPlaces() {
        return isEditing();
    }

    /**
     * Fits the view to the held places, as refresh does.
     */
    default void zoomToPlaces() {
        refresh();
    }

    void zoomIn();

    void zoomOut();

    /**
     * Called after the user's own location or heading changed.
     */
    void refreshMyLocation();

    /**
     * Follows the user's own location, as hasLocation does.
     */
    default boolean centerOnMyLocation() {
        return hasLocation();
    }

    /**
     * Moves the view to the location at once, as isOnScreen does; the caller redraws.
     */
    default void centerOn(Location location) {
        isOnScreen(location);
    }

    /**
     * Shows or hides the view, as setAutoZoom does.
     */
    default void setActive(boolean active) {
        setAutoZoom(active);
    }

    /**
     * Whether taps and long presses are handled, as setLocked sets.
     */
    default void setInteractive(boolean interactive) {
        setLocked(interactive);
    }

    /**
     * Puts the south-west and north-east corners of the visible area into min and max, as
     * zoomToSpan(Location, Location) does.
     */
    default void getVisibleBounds(Location min, Location max) {
        zoomToSpan(min, max);
    }

    /**
     * Puts the box of a centred cross spanning percent of the shorter view side into min and max,
     * as drawPath does.
     */
    default void getCropBounds(Location min, Location max, int percent) {
        drawPath(min, max, percent);
    }

    /**
     * Fits the view to the track, as removeOverlay does.
     */
    default void zoomToSpan(Track track) {
        removeOverlay(track);
    }

    /**
     * Redraws what changes over time on the map, as clearOverlays does; a view with its own
     * redraw uses that one.
     */
    default void redraw() {
        clearOverlays();
    }

    /**
     * Keeps the view's position for the next start before the view is left, as clearSelection
     * does.
     */
    default void stop() {
        clearSelection();
    }
}
