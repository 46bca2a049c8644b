/*
 * Displays app data on a Google map as markers and polylines: meetings, places, spots, friends,
 * recorded tracks with their events, and track photos. Every marker is entered in markerItems with
 * the item it shows, so the info-window adapter, the click handlers and selection can branch on
 * that item's type. Public setters hand their work as lambdas to a(...), inherited from
 * MapLifecycle, which passes them a GoogleMapHandle. initMap leads through onMapReady to setUpMap,
 * which loads the icons and the shared balloon, registers the listeners and creates the
 * own-location marker. Two fields are shared state: selection, the chosen item, and trackedUser,
 * the user whose position a 2-second poller keeps on screen. clearSelection saves the camera to
 * preferences and restoreCameraPosition reads it back.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import v3.GoogleMapHandle;
import v3.MapLifecycle;

/**
 * Marker bookkeeping uses three maps. markerItems maps marker to item, userMarkers maps user id to
 * marker, and trackMarkers maps track to its TrackGroup. Code that removes a marker also removes
 * its entries from these maps.
 */
public class ActivityMapView extends MapLifecycle implements MapView {
    /**
     * Parent view that setAutoZoom adds this view to or removes it from; it is assigned from
     * outside and must be set before setAutoZoom is called.
     */
    public ViewGroup container;

    /**
     * One balloon is reused for every info window, and each create*Balloon method rewrites only
     * some of its settings. Settings it leaves alone, such as padding in place and spot balloons,
     * keep whatever the previously built balloon set.
     */
    private BalloonLayout balloon;

    /**
     * Set by onMapReady and returned by getMap; methods that read it through getMap return early
     * while it is still null.
     */
    private GoogleMapHandle map;

    /**
     * These icon fields are filled in setUpMap and stay null until it has run, so markers should
     * only be built after the map is ready.
     */
    private x3.BitmapDescriptor waypointIcon;
    private x3.BitmapDescriptor startIcon;
    private x3.BitmapDescriptor endIcon;
    private x3.BitmapDescriptor meetingIcon;
    private x3.BitmapDescriptor spotIcon;
    private x3.BitmapDescriptor placeIcon;
    private x3.BitmapDescriptor posRedIcon;
    private x3.BitmapDescriptor posBlueIcon;

    /**
     * Like waypointIcon, this is built straight from its resource id in setUpMap instead of going
     * through loadIcon.
     */
    private x3.BitmapDescriptor photoIcon;

    /**
     * Places shown on the map; non-empty while editing.
     */
    private PlaceList places = new PlaceList();

    /**
     * The selected object, or null.
     */
    private Object selection = null;

    /**
     * The followed user, if any. The map is periodically moved to keep this user on screen.
     */
    private Friend trackedUser;

    /**
     * Whether clicks on the map and on marker balloons are handled.
     */
    private boolean clickEnabled = true;

    /**
     * Marker at the current location, drawn with an empty bitmap; used to show the own balloon.
     */
    private x3.Marker myLocationMarker;

    /* The item shown by each marker */
    private final HashMap markerItems = new HashMap();

    /**
     * Keyed by user id so updateFriendMarkers can reuse a friend's marker across updates instead
     * of creating a new one each time.
     */
    private final HashMap userMarkers = new HashMap();

    /**
     * Track-specific state (markers and polylines drawn in {@link #setTracks(FileEntryList)}).
     */
    private final HashMap trackMarkers = new HashMap();

    /**
     * Camera changes notify this observer; while it is null the camera listener does nothing.
     */
    private MapObserver mapObserver;

    /**
     * Time when last location was set in {@link #isOnScreen(Location)}.
     */
    private long lastLocationSetTime;

    /* ================ */

    public ActivityMapView(Context context, GoogleMapOptions googleMapOptions) {
        // No map work happens here; the map is only set up once initMap has been called.
        super(context, googleMapOptions);
    }

    /**
     * Zoom used by restoreCameraPosition when no centre is stored and a current or last known
     * location exists.
     */
    public int getDefaultZoom() {
        return 10;
    }

    /**
     * Suffix added to every camera preference key written by clearSelection and read by
     * restoreCameraPosition.
     */
    public String getPrefKey() {
        return "";
    }

    /**
     * isWithinView uses this method and isOnScreen uses moveCamera. The two differ only in which
     * map method receives the camera update.
     */
    private static void animateCamera(Location location, GoogleMapHandle map) {
        map.m(v3.CameraUpdateFactory.a(toLatLng(location)));
    }

    /**
     * Old meeting markers are removed first, so calling this again replaces the markers rather
     * than stacking them. Meetings without a location, or for which isRecent is false, get no
     * marker.
     */
    private void addMeetingMarkers(MeetingList meetings, GoogleMapHandle map) {
        removeMarkersOfType(MeetingInfo.class);

        for (MeetingInfo meeting : (Iterable<MeetingInfo>) meetings) {
            if (meeting.getLocation() == null) {
                continue;
            }
            if (!meeting.isRecent()) {
                continue;
            }

            LatLng point = toLatLng(meeting.getLocation());
            x3.Marker marker = map.a(new x3.MarkerOptions().Z0(point).U0(meetingIcon));
            markerItems.put(marker, meeting);
        }
    }

    /**
     * The displayed flag is set before the location check, so a place with no location is still
     * marked displayed even though no marker is added for it.
     */
    private void addPlaceMarkers(PlaceList places, GoogleMapHandle map) {
        removeMarkersOfType(Place.class);

        for (Place place : (Iterable<Place>) places) {
            place.displayed = true;

            if (place.getLocation() == null) {
                continue;
            }

            // The marker is placed from the latitude and longitude fields, while the skip test
            // above uses getLocation().
            LatLng point = new LatLng(place.latitude, place.longitude);
            x3.Marker marker = map.a(new x3.MarkerOptions().Z0(point).
                    J0(0.5f, 0.5f).V0(0.5f, 0.2f).U0(placeIcon));
            markerItems.put(marker, place);
        }
    }

    /**
     * Works like addPlaceMarkers: previous spot markers are removed first, and spots without a
     * location are skipped.
     */
    private void addSpotMarkers(SpotList spots, GoogleMapHandle map) {
        removeMarkersOfType(MapMarker.class);

        for (MapMarker spot : (Iterable<MapMarker>) spots) {
            if (spot.getLocation() == null) {
                continue;
            }

            LatLng point = new LatLng(spot.latitude, spot.longitude);
            x3.Marker marker = map.a(new x3.MarkerOptions().Z0(point).
                    J0(0.5f, 0.5f).V0(0.5f, 0.2f).U0(spotIcon));
            markerItems.put(marker, spot);
        }

    }

    /**
     * Add polylines for the specified tracks and set the corresponding entries in {@link
     * #trackMarkers} to reflect them.
     */
    private void addTrackPolylines(FileEntryList tracks, GoogleMapHandle map) {
        // Iterate in reverse so that earlier list entries are painted on top
        for (int i = tracks.size() - 1; i >= 0; i--) {
            // A track with no points gets no TrackGroup, so a later addOverlay call for it finds
            // nothing and returns.
            Track track = (Track) tracks.get(i);
            if (!track.hasPoints()) {
                continue;
            }

            // The current track from TrackManager gets one colour and every other track gets the
            // second; updateTrackPolylines uses the same rule for segments it adds.
            int color;
            if (track == TrackManager.instance.getCurrentTrack()) {
                color = 0xFFFF0000;
            } else {
                color = 0xFF0000FF;
            }

            // The first segment exists before any point is read, and each GpsLocation point opens
            // a new segment and becomes its first point. Example: points A, G1, B, G2, with G1 and
            // G2 being GpsLocations, give the segments [A], [G1, B] and [G2]. If the first point
            // is a GpsLocation, the first segment stays empty. The width argument is four times
            // the display density.
            List polylineOptions = new ArrayList();
            x3.PolylineOptions curPolyline = new x3.PolylineOptions().K0(color).W0(DisplayUtil.getDensity(getContext()) * 4.0f);
            polylineOptions.add(curPolyline);

            List points = track.getPoints();
            if (points != null) {
                for (Iterator it = points.iterator(); it.hasNext(); ) {
                    Location location = (Location) it.next();

                    if (location instanceof GpsLocation) {
                        // A GpsLocation starts a new polyline segment
                        curPolyline = new x3.PolylineOptions().K0(color).W0(DisplayUtil.getDensity(getContext()) * 4.0f);
                        polylineOptions.add(curPolyline);
                    }
                    LatLng newPoint = toLatLng(location);
                    curPolyline.J0(newPoint);
                }
            }

            // One polyline is added to the group for each segment option, so a group always holds
            // at least one polyline. updateTrackPolylines depends on this.
            TrackGroup trackGroup = new TrackGroup();
            for (x3.PolylineOptions polylineOptions2 : (List<x3.PolylineOptions>) polylineOptions) {
                trackGroup.polylines.add(map.b(polylineOptions2));
            }
            // Both markers are created for every drawn track, even one with no lastLocation or
            // anchor, because setTracks later removes both without checking.
            trackGroup.startMarker = map.a(new x3.MarkerOptions().Z0(new LatLng(0, 0)).
                    J0(0.5f, 0.5f).b1(false).U0(posRedIcon));
            trackGroup.endMarker = map.a(new x3.MarkerOptions().Z0(new LatLng(0, 0)).
                    J0(0.5f, 0.5f).b1(false).U0(posRedIcon));

            // The icon chosen here is also recorded in the group, so updateTrackMarkers can skip
            // setting an icon that is already in place.
            if (track.lastLocation != null) {
                // show the marker at the track's last location
                trackGroup.startMarker.l(true);
                trackGroup.startMarker.i(toLatLng(track.lastLocation));
                if (track == TrackManager.instance.getCurrentTrack()) {
                    trackGroup.startMarker.h(posRedIcon);
                    trackGroup.startMarkerIcon = posRedIcon;
                } else {
                    trackGroup.startMarker.h(posBlueIcon);
                    trackGroup.startMarkerIcon = posBlueIcon;
                }
            }

            if (track.anchor != null) {
                trackGroup.endMarker.l(true);
                trackGroup.endMarker.i(toLatLng(track.anchor));
                if (track == TrackManager.instance.getCurrentTrack()) {
                    trackGroup.endMarker.h(posRedIcon);
                    trackGroup.endMarkerIcon = posRedIcon;
                } else {
                    trackGroup.endMarker.h(posBlueIcon);
                    trackGroup.endMarkerIcon = posBlueIcon;
                }
            }

            // Registering the group lets updateTrackPolylines, clearOverlays and setTracks find
            // this track's drawing later.
            trackMarkers.put(track, trackGroup);

            // Each event marker is queued through a(...) on its own instead of being added
            // directly with the map handle passed in.
            for (TrackEvent event : (List<TrackEvent>) track.getEvents()) {
                queuePlaceMarker(event, track);
            }

            // Photos are only queued while the user's show-photos setting is on.
            if (AppState.INSTANCE.getUserInfo().isTrackingShowPhotos()) {
                List segments = track.getSegments();
                if (segments != null) {
                    for (PhotoThumbnail photo : (List<PhotoThumbnail>) segments) {
                        // Keep the selection pointing at the reloaded photo with the same image
                        if (selection instanceof PhotoThumbnail &&
                                ((PhotoThumbnail) selection).imageId == photo.imageId) {
                            selection = photo;
                        }

                        queueTrackPhotoMarker(photo);
                    }
                }
            }
        }
    }

    /**
     * Copies a w by h window from the middle of the snapshot. Example: a 400x300 bitmap with w=200
     * and h=100 gives left=100 and top=100, so the source rectangle is (100,100)-(300,200), drawn
     * at 0,0 into the output.
     */
    private static void cropBitmapCenter(int w, int h, BitmapCallback callback, Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        int left = bitmap.getWidth() / 2 - w / 2;
        int top = bitmap.getHeight() / 2 - h / 2;
        canvas.drawBitmap(bitmap,
                new Rect(left, top, left + w, top + h), new RectF(0, 0, w, h), paint);
        callback.onBitmap(output);
    }

    /**
     * The marker's position comes from photo.location, so that location must not be null.
     */
    private void addTrackPhotoMarker(PhotoThumbnail photo, GoogleMapHandle map) {
        x3.Marker marker = map.a(new x3.MarkerOptions().Z0(new LatLng(photo.location.getLatitude(), photo.location.getLongitude())).
                J0(0.5f, 0.5f).V0(0.5f, 0.2f).U0(photoIcon));

        markerItems.put(marker, photo);

        // A photo that is still the selection after a reload gets the same m() call that
        // selectItem makes on a selected item's marker.
        if (selection == photo) {
            marker.m();
        }
    }

    /**
     * The show-photos setting is checked once per track, and each photo marker is queued
     * separately through a(...).
     */
    private void addTrackPhotoMarkers(List tracks, GoogleMapHandle map) {
        for (Iterator it = tracks.iterator(); it.hasNext(); ) {
            Track track = (Track) it.next();
            if (AppState.INSTANCE.getUserInfo().isTrackingShowPhotos()) {
                List segments = track.getSegments();
                if (segments != null)
                    for (PhotoThumbnail photo : (List<PhotoThumbnail>) segments)
                        queueTrackPhotoMarker(photo);
            }
        }
    }

    /**
     * Event type 0 takes the start icon, 2 takes the end icon, and every other type takes the
     * waypoint icon.
     */
    private void addPlaceMarker(TrackEvent event, Track track, GoogleMapHandle map) {
        x3.BitmapDescriptor icon;
        switch (event.type) {
            case 0:
                icon = startIcon;
                break;

            case 2:
                icon = endIcon;
                break;

            default:
                icon = waypointIcon;
                break;
        }

        x3.Marker marker = map.a(new x3.MarkerOptions().Z0(toLatLng(event)).U0(icon));
        markerItems.put(marker, event);
        // The track stored on the marker is read back through c() by the info-window adapter and
        // passed to createTrackEventBalloon.
        marker.j(track);
    }

    private static void moveCamera(Location location, GoogleMapHandle map) {
        map.c(v3.CameraUpdateFactory.a(toLatLng(location)));
    }

    /**
     * Moves the own-location marker, which has a blank icon, to each new fix so its balloon
     * follows the user.
     */
    private void onMyLocationChange(Location location) {
        myLocationMarker.i(toLatLng(location));

        // m() is called again only when f() holds for this marker and the user being followed is
        // the own user.
        if (myLocationMarker.f() && trackedUser == AppState.INSTANCE.getUserInfo()) {
            myLocationMarker.m();
        }
    }

    /**
     * The handle is stored before setUpMap runs, because restoreCameraPosition, called from
     * setUpMap, reads it through getMap and returns early while it is null.
     */
    private void onMapReady(GoogleMapHandle map) {
        this.map = map;
        setUpMap(map);
    }

    private void updateFriendMarkers(final FriendList friends, final GoogleMapHandle map) {
        // Counts the friends that have a location; the count decides the map padding at the end.
        int numUsers = 0;

        Iterator iterator = friends.iterator();
        while (iterator.hasNext()) {
            final Friend user = (Friend) iterator.next();
            final Location location = user.getLocation();
            if (location == null)
                continue;
            numUsers++;
            LatLng curPos = toLatLng(location);

            x3.Marker marker = (x3.Marker) userMarkers.get(user.getUserId());

            // Key for the marker's current icon. Example: revision 7 and colour 3 give "7:3", and
            // a change to either forces a new icon bitmap.
            String id = user.revision + ":" + user.color;

            if (marker != null && id.equals(marker.d())) {
                // Same icon as before, just move
                marker.i(curPos);
            } else {
                // If the cached icon is not there, or its from a different color => make a new icon
                Drawable icon = user.getIcon(getContext());
                // The friend's drawable is drawn at its intrinsic size into a new bitmap, which
                // becomes the marker icon.
                int width = icon.getIntrinsicWidth();
                int height = icon.getIntrinsicHeight();
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, width, height);
                icon.draw(canvas);

                // A known marker keeps its identity and gets the new icon and key; only a user
                // seen for the first time gets a new marker and a userMarkers entry.
                if (marker != null) {
                    marker.h(x3.BitmapDescriptorFactory.a(bitmap));
                    marker.k(id);
                    marker.i(curPos);
                } else {
                    marker = map.a(new x3.MarkerOptions().Z0(curPos).a1(id).U0(x3.BitmapDescriptorFactory.a(bitmap)));
                    userMarkers.put(user.getUserId(), marker);
                }
            }

            if (selection == user) {
                marker.m();
            }

            // For the followed user, a position within 48dp of any view edge, or off screen, calls
            // e() on the marker and moves the camera through isOnScreen.
            if (trackedUser == user) {
                int padding = DisplayUtil.dpToPx(getContext(), 48);
                Point p = map.j().c(curPos);
                if (p.x < padding || p.x > getWidth() - padding ||
                        p.y < padding || p.y > getHeight() - padding) {
                    marker.e();
                    isOnScreen(location);
                }
            }

            // Re-putting the same marker only replaces its item, so markerItems holds one entry
            // per friend marker.
            markerItems.put(marker, user);
        }

        // Removes markers for friends that left the list or lost their location. The own-location
        // marker also maps to a Friend (the own user info), so it is skipped explicitly.
        ArrayList arrayList = new ArrayList();
        iterator = markerItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (!(entry.getValue() instanceof Friend))
                continue;
            if (entry.getKey() == myLocationMarker)
                continue;
            Friend user = (Friend) entry.getValue();
            if (friends.contains(user) && user.getLocation() != null)
                continue;
            ((x3.Marker) entry.getKey()).g();
            userMarkers.remove(user.getUserId());
            arrayList.add(entry.getKey());
        }
        // Removal is deferred to this second pass so markerItems is not changed while its entry
        // iterator is running.
        iterator = arrayList.iterator();
        for (; iterator.hasNext(); markerItems.remove(iterator.next())) ;

        // 48dp padding on the sides; top and bottom only while friends are shown
        final int paddingPx = DisplayUtil.dpToPx(getContext(), 48);
        map.y(paddingPx, numUsers == 0 ? 0 : paddingPx, paddingPx, numUsers == 0 ? 0 : paddingPx);
    }

    /**
     * The HTML title and text are turned into styled text. The maximum width is two thirds of the
     * view, for example 720 px in a 1080 px view, and is left as it was while the view has no
     * width yet.
     */
    private View createMeetingBalloon(MeetingInfo meeting) {
        balloon.setTitle(Html.fromHtml(meeting.getTitleHtml()));
        balloon.setInfo(Html.fromHtml(meeting.getDisplayText(getContext())));
        if (getWidth() != 0) {
            balloon.setMaxWidth(getWidth() * 2 / 3);
        }
        balloon.setMarkerHeight(0);
        balloon.setTipHeight(0);
        balloon.setPadding(0, 0, 0, DisplayUtil.dpToPx(getContext(), 4));
        return balloon;
    }

    /**
     * Place balloons show only the name, with an empty info line, and use a 10dp tip.
     */
    private View createLocationBalloon(Place place) {
        balloon.setTitle(place.name);
        balloon.setInfo("");
        if (getWidth() != 0) {
            balloon.setMaxWidth(getWidth() * 2 / 3);
        }
        balloon.setMarkerHeight(0);
        balloon.setTipHeight(DisplayUtil.dpToPx(getContext(), 10));
        return balloon;
    }

    /**
     * Falls back to the unnamed-place label when the spot has no description; the category fills
     * the info line.
     */
    private View createSpotBalloon(MapMarker spot) {
        balloon.setTitle(TextUtils.isEmpty(spot.description) ?
                getContext().getResources().getString(R.string.lbl_unnamed_place) : spot.description);
        balloon.setInfo(spot.category);
        if (getWidth() != 0) {
            balloon.setMaxWidth(getWidth() * 2 / 3);
        }
        balloon.setMarkerHeight(0);
        balloon.setTipHeight(DisplayUtil.dpToPx(getContext(), 10));
        return balloon;
    }


    /**
     * Title and info are cleared so only the thumbnail shows, scaled to the track_photo_thumb
     * dimension.
     */
    private View createTrackPhotoBalloon(PhotoThumbnail photo) {
        balloon.setTitle(null);
        balloon.setInfo(null);
        balloon.applyThumb(photo.getThumbnail(getContext()), getContext().getResources().getDimensionPixelSize(R.dimen.track_photo_thumb));
        if (getWidth() != 0) {
            balloon.setMaxWidth(getWidth() * 2 / 3);
        }
        balloon.setMarkerHeight(0);
        balloon.setTipHeight(DisplayUtil.dpToPx(getContext(), 10));
        balloon.setPadding(0, 0, 0, DisplayUtil.dpToPx(getContext(), 4));
        return balloon;
    }

    /**
     * The track can be null, and then describe receives no location info.
     */
    private View createTrackEventBalloon(TrackEvent event, Track track) {
        balloon.setTitle(event.getTitle(getContext()));
        balloon.setInfo(event.describe(getContext(), AppState.INSTANCE.getUserInfo().getFormatOptions(),
                track == null ? null : track.locationInfo));
        if (getWidth() != 0) {
            balloon.setMaxWidth(getWidth() * 2 / 3);
        }
        balloon.setMarkerHeight(0);
        balloon.setTipHeight(0);
        balloon.setPadding(0, 0, 0, DisplayUtil.dpToPx(getContext(), 4));
        return balloon;
    }

    /**
     * Builds the info line as the age text, then ", " and the speed when there is one, then a new
     * line and the accuracy when there is one. The age comes from user.location, so this needs a
     * user whose location is set.
     */
    private View createUserBalloon(Friend user) {
        balloon.setTitle(user.getDisplayName());

        AppState appState = AppState.INSTANCE;

        // Append "X ago" to tell how old this information is
        String info = getResources().getString(R.string.lbl_ago,
                CoordinateFormat.formatDuration(getContext(), System.currentTimeMillis() - user.location.getTime()));
        String speedText = user.getSpeedText(appState.getUserInfo().getFormatOptions());
        if (!TextUtils.isEmpty(speedText)) {
            info += ", " + speedText;
        }
        final String accuracyText = user.getAccuracyText(appState.getUserInfo().getFormatOptions());
        if (!TextUtils.isEmpty(accuracyText)) {
            info += "\n" + accuracyText;
        }

        balloon.setInfo(info);

        if (getWidth() != 0) {
            balloon.setMaxWidth(getWidth() * 2 / 3);
        }
        balloon.setMarkerHeight(0);
        balloon.setTipHeight(0);
        balloon.setPadding(0, 0, 0, DisplayUtil.dpToPx(getContext(), 4));
        return balloon;
    }

    /**
     * Returns null when there is no current location.
     */
    private View getMyBalloonOverlay() {
        AppState appState = AppState.INSTANCE;
        Location myLoc = appState.getCurLocation();
        if (myLoc != null) {
            balloon.setTitle(getContext().getString(R.string.my_location));
            balloon.setInfo(appState.getUserInfo().getAccuracyText(appState.getUserInfo().getFormatOptions()));
            if (getWidth() != 0) {
                balloon.setMaxWidth(getWidth() * 2 / 3);
            }
            balloon.setMarkerHeight(0);
            balloon.setTipHeight(DisplayUtil.dpToPx(getContext(), 10));
            return balloon;
        }
        return null;
    }

    /**
     * p(true) is only called when l() is false and fine location permission is granted, that is,
     * when checkSelfPermission returns 0 (PERMISSION_GRANTED). Then, if l() holds, the camera
     * moves to i(); isOnScreen ignores a null location.
     */
    private void enableMyLocation(GoogleMapHandle map) {
        if (!map.l() &&
                ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
            map.p(true);
        }
        if (map.l()) {
            isOnScreen(map.i());
        }
    }

    /**
     * Linear scan comparing by identity; returns the first marker whose item is this object, or
     * null.
     */
    private x3.Marker findMarkerFor(Object object) {
        for (Iterator iterator = markerItems.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (entry.getValue() == object) {
                return (x3.Marker) entry.getKey();
            }
        }
        return null;
    }

    /**
     * Any of the three missing preconditions, which are no user location, no map and no current
     * location, shows the same toast and returns null.
     */
    @Override
    public Intent createShareIntent() {

        AppState appState = AppState.INSTANCE;
        Intent myIntent;

        if (appState.getUserInfo().location == null) {
            Toast.makeText(getContext(), getContext().getString(R.string.toast_no_location_available), Toast.LENGTH_LONG).show();
            return null;
        } else {
            GoogleMapHandle map = getMap();
            if (map == null) {
                Toast.makeText(getContext(), getContext().getString(R.string.toast_no_location_available),
                        Toast.LENGTH_LONG).show();
                return null;
            }

            Location myLoc = appState.getCurLocation();
            if (myLoc == null) {
                Toast.makeText(getContext(), getContext().getString(R.string.toast_no_location_available),
                        Toast.LENGTH_LONG).show();
                return null;
            }

            // The link carries latitude, longitude and a time-stamped label in parentheses, and
            // its t parameter is "k" or "m" depending on the map type value.
            myIntent = new Intent(Intent.ACTION_SEND);
            Date d = new Date(System.currentTimeMillis());
            final String timeStamp = DateFormat.getTimeFormat(getContext()).format(d) + "," +
                    DateFormat.getDateFormat(getContext()).format(d);
            int type = map.f();

            String location = "https://maps.google.com/?q=" +
                    myLoc.getLatitude() + "," +
                    myLoc.getLongitude() + "(" +
                    getContext().getString(R.string.email_my_location_at_, timeStamp) + ")&t=" + (type == 4 ? "k" : "m");

            // replace spaces
            location = location.replace(' ', '+');

            myIntent.setType("text/plain");
            myIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.email_subject_i_am_here));
            myIntent.putExtra(Intent.EXTRA_TITLE, getContext().getString(R.string.email_subject_i_am_here) + " " + location);
            myIntent.putExtra(Intent.EXTRA_TEXT, location);
        }
        return myIntent;
    }

    public void initMap() {
        a(map -> onMapReady(map));
    }

    /**
     * Passes a snapshot taken through z() to cropBitmapCenter, which returns its centre w by h
     * region to the callback.
     */
    @Override
    public void loadTile(int left, int top, int width, int height, int zoom, final BitmapCallback callback) {
        final int w = width, h = height;
        a(map -> cropSnapshot(w, h, callback, map));
    }

    private static void cropSnapshot(int w, final int h, final BitmapCallback callback, GoogleMapHandle map) {
        map.z(bitmap -> cropBitmapCenter(w, h, callback, bitmap));
    }

    /**
     * Each setter copies its argument into a final local and hands the marker work to a(...) with
     * it.
     */
    @Override
    public void setMeetings(MeetingList meetings) {
        final MeetingList meetings_ = meetings;
        a(map -> addMeetingMarkers(meetings_, map));
    }

    @Override
    public void setPlaces(PlaceList places) {
        // The places list is stored right away, so isEditing and refresh see the new list even
        // before its markers are drawn.
        this.places = places;
        final PlaceList places_ = places;
        a(map -> addPlaceMarkers(places_, map));
    }

    @Override
    public void setSpots(SpotList spots) {
        final SpotList spots_ = spots;
        a(map -> addSpotMarkers(spots_, map));
    }

    @Override
    public void setFriends(FriendList friends) {
        final FriendList friends_ = friends;
        a(map -> updateFriendMarkers(friends_, map));
    }

    /**
     * Old track drawings and track event and photo markers are removed at once, before the new
     * tracks are queued. This order keeps the new groups from being wiped, and a null list only
     * clears.
     */
    @Override
    public void setTracks(FileEntryList tracks) {
        // Remove old tracks
        for (Iterator it = trackMarkers.values().iterator(); it.hasNext(); ) {
            TrackGroup markers = (TrackGroup) it.next();
            for (x3.Polyline polyline : (List<x3.Polyline>) markers.polylines) {
                polyline.b();
            }
            markers.startMarker.g();
            markers.endMarker.g();
        }
        trackMarkers.clear();

        // Remove previous track event and photo markers
        removeMarkersOfType(TrackEvent.class);

        removeMarkersOfType(PhotoThumbnail.class);

        if (tracks == null) {
            return;
        }

        final FileEntryList tracks_ = tracks;
        a(map -> addTrackPolylines(tracks_, map));
    }

    /**
     * Extends the drawing of an already shown track; see updateTrackPolylines.
     */
    @Override
    public void addOverlay(Track track) {
        final Track track_ = track;
        a(map -> updateTrackPolylines(track_, map));
    }

    /**
     * Update existing polylines to show newly recorded points.
     */
    private void updateTrackPolylines(Track track, GoogleMapHandle map) {
        // Tracks that were never drawn, or have no points, have no group and are left alone.
        TrackGroup trackGroup = (TrackGroup) trackMarkers.get(track);
        if (trackGroup == null)
            return;

        x3.Polyline lastPolyline = null;
        // Totals the entries in the lists a() returns for each polyline; points with an index at
        // or above this total are treated as new. Example: polylines of 4 and 3 give 7, so a track
        // with 9 points appends its points 7 and 8.
        int numPolypoints = 0;

        for (Iterator it = trackGroup.polylines.iterator(); it.hasNext(); ) {
            x3.Polyline polyline = (x3.Polyline) it.next();
            lastPolyline = polyline;
            numPolypoints += polyline.a().size();
        }

        // Cannot fire for a group built by addTrackPolylines, which always adds at least one
        // polyline.
        if (lastPolyline == null)
            throw new IllegalStateException("no polylines");

        List points = lastPolyline.a();

        List allPoints = track.getPoints();
        int numAllPoints = allPoints.size();
        if (numAllPoints > numPolypoints) {
            for (int i = numPolypoints; i < numAllPoints; i++) {
                Location loc = (Location) allPoints.get(i);

                // Before a new segment starts, the points gathered so far are written back to the
                // old last polyline with c(), then a new polyline becomes the one being extended.
                if (loc instanceof GpsLocation) {
                    // A GpsLocation starts a new polyline segment
                    lastPolyline.c(points);
                    int color = track == TrackManager.instance.getCurrentTrack() ? 0xFFFF0000 : 0xFF0000FF;
                    lastPolyline = map.b(new x3.PolylineOptions().K0(color).W0(DisplayUtil.getDensity(getContext()) * 4.0f));
                    trackGroup.polylines.add(lastPolyline);
                    points = lastPolyline.a();
                }
                points.add(toLatLng(loc));

                // New event points also get their own event marker, just as addTrackPolylines
                // queues them for loaded tracks.
                if (loc instanceof TrackEvent) {
                    queuePlaceMarker((TrackEvent) loc, track);
                }
            }
            // Writes the extended list back; without this the new points of the last segment would
            // not reach the polyline.
            lastPolyline.c(points);
        }
        // Runs even when no new points arrived, so markers still follow lastLocation and anchor
        // changes.
        updateTrackMarkers(track, trackGroup);
    }

    private static LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Moves the two markers to lastLocation and anchor, or calls l(false) when either is null. The
     * icon is only set again when it differs from the one recorded in the group.
     */
    private void updateTrackMarkers(Track track, TrackGroup trackGroup) {
        if (track.lastLocation != null) {
            trackGroup.startMarker.l(true);
            trackGroup.startMarker.i(toLatLng(track.lastLocation));
            if (track == TrackManager.instance.getCurrentTrack()) {
                if (trackGroup.startMarkerIcon != posRedIcon) {
                    trackGroup.startMarker.h(posRedIcon);
                    trackGroup.startMarkerIcon = posRedIcon;
                }
            } else {
                if (trackGroup.startMarkerIcon != posBlueIcon) {
                    trackGroup.startMarker.h(posBlueIcon);
                    trackGroup.startMarkerIcon = posBlueIcon;
                }
            }
        } else {
            trackGroup.startMarker.l(false);
        }

        if (track.anchor != null) {
            trackGroup.endMarker.l(true);
            trackGroup.endMarker.i(toLatLng(track.anchor));
            if (track == TrackManager.instance.getCurrentTrack()) {
                if (trackGroup.endMarkerIcon != posRedIcon) {
                    trackGroup.endMarker.h(posRedIcon);
                    trackGroup.endMarkerIcon = posRedIcon;
                }
            } else {
                if (trackGroup.endMarkerIcon != posBlueIcon) {
                    trackGroup.endMarker.h(posBlueIcon);
                    trackGroup.endMarkerIcon = posBlueIcon;
                }
            }
        } else {
            trackGroup.endMarker.l(false);
        }
    }

    private static void zoomIn(GoogleMapHandle map) {
        map.c(v3.CameraUpdateFactory.d());
    }

    private static void zoomOut(GoogleMapHandle map) {
        map.c(v3.CameraUpdateFactory.e());
    }

    /**
     * Photo markers are removed at once so repeated calls do not add duplicates; markers for the
     * new list are queued per photo.
     */
    @Override
    public void setLocations(List tracks) {
        // Remove previous photo markers if any, otherwise we keep creating duplicates
        removeMarkersOfType(PhotoThumbnail.class);

        if (tracks == null)
            return;

        final List tracks_ = tracks;
        a(map -> addTrackPhotoMarkers(tracks_, map));
    }

    private static void animateToBounds(GoogleMapHandle map, LatLngBounds bounds) {
        map.m(v3.CameraUpdateFactory.b(bounds, 0));
    }

    /**
     * Swaps the edges when they come in the wrong order, so any two corners work.
     */
    private void moveCameraToBounds(double south, double north, double west, double east, GoogleMapHandle map) {
        if (south > north) {
            double north_ = south;
            south = north;
            north = north_;
        }

        if (west > east) {
            double east_ = west;
            west = east;
            east = east_;
        }

        // Add padding, twice as much at the top, to leave room for balloons
        double startEndPadding = (Math.abs(north - south) / 10);
        south -= startEndPadding;
        north += 2.0 * startEndPadding;

        final LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));

        // Fitting bounds needs the view's size, so before layout the move is posted to run after
        // it.
        if (getWidth() == 0 || getHeight() == 0) {
            // The view hasn't been laid out yet, so the bounds cannot be fitted now. Do it later.
            post(() -> animateToBounds(map, bounds));
        } else {
            map.m(v3.CameraUpdateFactory.b(bounds, 0));
        }
    }

    /**
     * Removes all markers whose item is of the given class.
     */
    void removeMarkersOfType(Class cls) {
        // Matches the exact class through getClass(), so markers whose item is a subclass of cls
        // stay. Markers are collected first and removed after the scan, so the map is not changed
        // while it is being iterated.
        ArrayList arrayList = new ArrayList();
        for (Iterator it = markerItems.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            if (entry.getValue().getClass() == cls) {
                ((x3.Marker) entry.getKey()).g();
                arrayList.add(entry.getKey());
            }
        }
        for (Iterator it = arrayList.iterator(); it.hasNext(); ) {
            markerItems.remove(it.next());
        }
    }

    /**
     * The view is added to the container only when the container is empty, so repeated calls do
     * not add it twice; hiding empties the container.
     */
    @Override
    public void setAutoZoom(boolean zoom) {
        if (zoom) {
            container.setVisibility(VISIBLE);
            this.setVisibility(VISIBLE);
            /* Add to outside parent */
            if (container.getChildCount() == 0) {
                container.addView(this);
            }
        } else {
            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }
            this.setVisibility(GONE);
            container.setVisibility(GONE);
        }
    }

    /**
     * Reapplies updateTrackMarkers to every drawn track, so marker positions and icons catch up,
     * for example after the current track changes. This runs directly rather than through a(...).
     */
    @Override
    public void clearOverlays() {
        for (Iterator it = trackMarkers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            updateTrackMarkers((Track) entry.getKey(), ((TrackGroup) entry.getValue()));
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Queues the move to the own location, starts following the own user and clears the selection.
     * It always returns true.
     */
    @Override
    public boolean hasLocation() {
        a(map -> enableMyLocation(map));

        trackedUser = AppState.INSTANCE.getUserInfo();
        selection = null;
        return true; // GMap always know of a location

    }

    @Override
    public boolean isEditing() {
        // Editing mode is derived only from whether the places list is non-empty.
        return !places.isEmpty();
    }

    @Override
    public boolean isWithinView(Location location) {
        // A null location is ignored; otherwise the camera is animated there. It returns true
        // either way.
        if (location != null) {
            a(map -> animateCamera(location, map));
        }
        return true; // GMap always know of a location to show
    }

    /**
     * A tap on the map stops following and clears the selection even while clicks are disabled.
     */
    private void onMapClick(LatLng latLng) {
        trackedUser = null;
        selection = null;
    }

    /**
     * Needs the context to be an Activity, because it is cast before the long-press menu opens at
     * the pressed point.
     */
    private void onMapLongClick(LatLng latLng) {
        if (!clickEnabled)
            return;
        trackedUser = null;
        selection = null;

        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        BalloonUiUtils.showMapLongPressMenu((Activity) getContext(), location, 0.0, 0.0, OnlineMapSource.INSTANCE);
    }

    @Override
    public void setLocked(boolean lock) {
        // The flag read by onMapLongClick and onMarkerClick is set to the given value.
        clickEnabled = lock;
    }

    private void onMarkerClick(GoogleMapHandle map, x3.Marker marker) {
        if (!clickEnabled)
            return;
        Object item = markerItems.get(marker);

        // The own-location marker is checked first because its item is the own user, a Friend;
        // without this order it would open the friend screen.
        if (marker.equals(myLocationMarker)) {
            BalloonUiUtils.showLocationMenu((Activity) getContext(), ActivityMapView.this, map.i(), OnlineMapSource.INSTANCE);
        } else if (item instanceof Friend) {
            Friend user = (Friend) item;
            Intent intent = new Intent(getContext(), UserInfoActivity.class);
            // The friend is passed to UserInfoActivity through a static field that is set before
            // the activity starts.
            UserInfoActivity.friend = user;
            ((Activity) getContext()).startActivityForResult(intent, 12);
        } else if (item instanceof Place) {
            BalloonUiUtils.showPlaceMenuOrFetch((Activity) getContext(), (Place) item, OnlineMapSource.INSTANCE);
        } else if (item instanceof MapMarker) {
            BalloonUiUtils.showSpotMenu((Activity) getContext(), (MapMarker) item, OnlineMapSource.INSTANCE);
        } else if (item instanceof MeetingInfo) {
            final MeetingInfo meeting = (MeetingInfo) item;

            // Unregistered users get a registration prompt instead of the meeting screen.
            if (AppState.INSTANCE.isRegistered()) {
                Intent intent = new Intent(getContext(), MeetingInfoActivity.class);
                intent.putExtra("meeting_id", meeting.appId);
                ((Activity) getContext()).startActivityForResult(intent, 30);
            } else {
                Intent intent = new Intent(getContext(), RegistrationPromptActivity.class);
                intent.putExtra("prompt_text_id", R.string.lbl_registration_prompt_meetings);
                ((Activity) getContext()).startActivityForResult(intent, 13);
            }
        } else if (item instanceof TrackEvent) {
            // Track events have no click action
        } else if (item instanceof PhotoThumbnail) {
            BalloonUiUtils.openImage((Activity) getContext(), (PhotoThumbnail) item);
        }

        // Every marker except photo markers gets e() after the click, and the selection is
        // cleared.
        if (!(item instanceof PhotoThumbnail)) {
            marker.e();

            // Selection not needed after a hide
            selection = null;
        }
    }

    /**
     * Selecting a marker makes its item the selection. Friends, including the own marker whose
     * item is the own user, also become the followed user; any other item stops following.
     */
    private boolean onMarkerSelect(x3.Marker marker) {
        Object item = markerItems.get(marker);

        selection = item;
        if (item instanceof Friend) {
            trackedUser = (Friend) item;
        } else {
            trackedUser = null;
        }
        return false;
    }

    /**
     * Shows the balloon of the selected object again when its marker is on screen.
     */
    private void reshowSelectionBalloon(GoogleMapHandle map) {
        // The marker's screen point must lie within the view, edges included, for m() to be
        // called. Example: in a 1080x1920 view, a point at (1080, 500) qualifies and (1081, 500)
        // does not.
        Object selected = selection;
        if (selected != null) {
            x3.Marker marker = findMarkerFor(selected);
            if (marker != null && !marker.f()) {
                Point point = map.j().c(marker.b());
                if (point.x >= 0 && point.x <= getWidth() &&
                        point.y >= 0 && point.y <= getHeight()) {
                    marker.m();
                }
            }
        }
    }

    @Override
    public void removeOverlay(Track track) {
        // Fits the camera to the track's stored south, north, west and east bounds.
        zoomToBox(track.south, track.north, track.west, track.east);
    }

    @Override
    public void clearSelection() {
        GoogleMapHandle map = getMap();
        if (map == null)
            return;

        LatLng center = map.e().target;

        SharedPreferences.Editor editor = AppContext.instance.getPrefs().edit();
        // Coordinates are stored as integer micro-degrees; for example, 47.123456 is stored as
        // 47123456.
        editor.putInt("gmap_lat_center" + getPrefKey(), (int) (center.latitude * 1E6));
        editor.putInt("gmap_lon_center" + getPrefKey(), (int) (center.longitude * 1E6));

        // The zoom is stored with a density correction that restoreCameraPosition() undoes
        float zoom = (float) (map.e().zoom +
                (Math.log(DisplayUtil.getDensity(getContext())) / Math.log(2) + 1));
        editor.putFloat("gmap_zoom_f" + getPrefKey(), zoom);

        int mapType;
        // The map type from f() is folded into three stored values, 2 and 4 both becoming 2;
        // setMapType turns stored 2 back into 4.
        switch (map.f()) {
            case 2:
            case 4:
                mapType = 2;
                break;
            case 3:
                mapType = 3;
                break;
            default:
                mapType = 1;
                break;
        }
        editor.putInt("gmap_type" + getPrefKey(), mapType);
        editor.apply();
    }

    @Override
    public void drawPath(Location from, Location to, int color) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stop following the tracked user on any touch
        trackedUser = null;

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void refresh() {
        if (places.isEmpty())
            return;

        trackedUser = null;

        // One place is selected without animation; several places are fitted as a box.
        if (places.size() == 1) {
            selectItem(places.get(0), false);
        } else {
            places.computeBounds();

            double south = places.south, north = places.north;
            double west = places.west, east = places.east;

            GoogleMapHandle map = getMap();
            if (map != null) {
                // Do not zoom in closer than the currently visible area
                final LatLng topPointLatLng = map.j().a(new Point(getWidth() / 2, 0));
                final LatLng bottomPointLatLng = map.j().a(new Point(getWidth() / 2, getHeight()));
                final LatLng rightPointLatLng = map.j().a(new Point(getWidth(), getHeight() / 2));
                final LatLng leftPointLatLng = map.j().a(new Point(0, getHeight() / 2));

                north = Math.max(north, topPointLatLng.latitude);
                south = Math.min(south, bottomPointLatLng.latitude);
                east = Math.max(east, rightPointLatLng.longitude);
                west = Math.min(west, leftPointLatLng.longitude);
            }

            zoomToBox(south, north, west, east);
        }

    }

    @Override
    public void zoomToBox(double south, double north, double west, double east) {
        // Explicit zooms stop following first, so the poller does not pull the camera back.
        trackedUser = null;
        final double south_ = south, north_ = north, west_ = west, east_ = east;
        a(map -> moveCameraToBounds(south_, north_, west_, east_, map));
    }

    @Override
    public void zoomToSpan(Location start, Location end) {
        // Writes the visible region's corners into the two given Location objects, northeast into
        // end and southwest into start; nothing changes when there is no map.
        GoogleMapHandle map = getMap();
        if (map == null)
            return;

        x3.VisibleRegion bounds = map.j().b();
        end.setLatitude(bounds.r.northeast.latitude);
        end.setLongitude(bounds.r.northeast.longitude);
        start.setLatitude(bounds.r.southwest.latitude);
        start.setLongitude(bounds.r.southwest.longitude);
    }

    @Override
    public boolean selectItem(Object object, boolean isAnimated) {
        // Selection and following are cleared first, so a null object or the own user leaves
        // nothing selected.
        selection = null;
        trackedUser = null;

        if (object == null)
            return false;

        // The own user is handled through hasLocation, which follows the own location, and the
        // method returns false.
        if (object.equals(AppState.INSTANCE.getUserInfo())) {
            hasLocation();
            return false;
        }

        this.selection = object;
        if (object instanceof Place) {
            selectPlace((Place) object, isAnimated);
        } else if (object instanceof MapMarker) {
            selectSpot((MapMarker) object, isAnimated);
        } else if (object instanceof MeetingInfo) {
            selectMeeting((MeetingInfo) object, isAnimated);
        } else if (object instanceof Friend) {
            selectUser((Friend) object, isAnimated);
        }

        // Every non-null object other than the own user is stored as the selection and the method
        // returns true, even if its type has no select method or no marker.
        x3.Marker marker = findMarkerFor(object);
        if (marker != null) {
            marker.m();
        }

        return true;
    }

    /**
     * isAnimated true moves the camera through isOnScreen, which also stamps lastLocationSetTime;
     * false goes through isWithinView, which animates.
     */
    public boolean selectPlace(Place place, boolean isAnimated) {
        if (isAnimated) {
            isOnScreen(place.getLocation());
        } else {
            isWithinView(place.getLocation());
        }
        return true;
    }

    public boolean selectMeeting(MeetingInfo meeting, boolean isAnimated) {
        if (isAnimated) {
            isOnScreen(meeting.getLocation());
        } else {
            isWithinView(meeting.getLocation());
        }
        return true;
    }

    public boolean selectSpot(MapMarker location, boolean isAnimated) {
        if (isAnimated) {
            isOnScreen(location.getLocation());
        } else {
            isWithinView(location.getLocation());
        }
        return true;
    }

    /**
     * Unlike the other select methods, this one also makes the user the followed user for the
     * poller.
     */
    public boolean selectUser(Friend user, boolean isAnimated) {
        this.trackedUser = user;
        if (isAnimated) {
            isOnScreen(user.getLocation());
        } else {
            isWithinView(user.getLocation());
        }
        return true;
    }

    /**
     * Moves the camera to the given location.
     *
     * @param location Location to display.
     * @return always true
     */
    @Override
    public boolean isOnScreen(Location location) {
        if (location != null) {
            // The time stamp lets the poller skip its own move for 2 s after any move made here.
            lastLocationSetTime = System.currentTimeMillis();
            a(map -> moveCamera(location, map));
        }
        return true; // GMap always know of a location to show
    }

    @Override
    public void zoomOut() {
        a(map -> zoomOut(map));
    }

    @Override
    public void zoomIn() {
        a(map -> zoomIn(map));
    }

    @Override
    public void refreshMyLocation() {
    }

    /**
     * Returns the current selection, which selectItem, marker selection, reloaded photos and
     * clicks change.
     */
    public Object getSelObject() {
        return selection;
    }

    public void restoreCameraPosition() {
        final GoogleMapHandle map = getMap();
        if (map == null) {
            return;
        }

        SharedPreferences prefs = AppContext.instance.getPrefs();
        // A stored centre of exactly 0,0 is treated as no stored position.
        int lastLat = prefs.getInt("gmap_lat_center" + getPrefKey(), 0);
        int lastLon = prefs.getInt("gmap_lon_center" + getPrefKey(), 0);
        int lastMapType = prefs.getInt("gmap_type" + getPrefKey(), 1);
        setMapType(lastMapType);
        if (lastLat == 0 && lastLon == 0) {
            Location loc;

            // With no stored centre, the camera goes to i() when l() holds, else to the best last
            // known location, at getDefaultZoom(); with no location at all the camera stays.
            if (map.l()) {
                loc = map.i();
            } else {
                loc = null;
            }

            if (loc == null) {
                loc = LocationTracker.getBestLastLocation(getContext());
            }
            if (loc != null) {
                map.m(v3.CameraUpdateFactory.c(new LatLng(loc.getLatitude(), loc.getLongitude()), getDefaultZoom()));
            }
        } else {
            final float curZoom = map.h();
            float lastZoom;
            // Falls back to the integer gmap_zoom key when there is no float key; the density
            // correction is subtracted from either value.
            if (prefs.contains("gmap_zoom_f"))
                lastZoom = prefs.getFloat("gmap_zoom_f", curZoom);
            else
                lastZoom = (float) prefs.getInt("gmap_zoom", 1);
            // Undo the density correction applied when the zoom was stored
            lastZoom -= Math.log(DisplayUtil.getDensity(getContext())) / Math.log(2) + 1;
            // Don't go below the minimum zoom level
            if (lastZoom < map.h()) {
                lastZoom = map.h();
            }

            final float finalLastZoom = lastZoom;
            map.m(v3.CameraUpdateFactory.c(new LatLng(lastLat / 1E6, lastLon / 1E6), finalLastZoom));
        }
    }

    /**
     * Stored values 1, 2 and 3 become map types 1, 4 and 3; any other value leaves the map as it
     * is.
     */
    public void setMapType(int mapType) {
        GoogleMapHandle map = getMap();
        if (map == null) {
            return;
        }

        switch (mapType) {
            case 2:
                map.o(4);
                break;

            case 3:
                map.o(3);
                break;

            case 1:
                map.o(1);
                break;
        }
    }

    public void setUpMap(GoogleMapHandle map) {
        // Balloon and icons are loaded first, because the marker builders and the info-window
        // adapter use them once the listeners below start firing.
        balloon = (BalloonLayout) LayoutInflater.from(getContext()).inflate(R.layout.map_info_balloon, this, false);
        waypointIcon = x3.BitmapDescriptorFactory.b(R.drawable.ic_marker_track_waypoint);
        startIcon = loadIcon(R.drawable.ic_marker_track_start);
        endIcon = loadIcon(R.drawable.ic_marker_track_end);
        meetingIcon = loadIcon(R.drawable.ic_marker_meeting);
        spotIcon = loadIcon(R.drawable.ic_marker_spot);
        placeIcon = loadIcon(R.drawable.ic_marker_place);
        posRedIcon = loadIcon(R.drawable.ic_marker_track_pos_red);
        posBlueIcon = loadIcon(R.drawable.ic_marker_track_pos_blue);
        photoIcon = x3.BitmapDescriptorFactory.b(R.drawable.ic_marker_track_photo);
        // The base map type is set here before restoreCameraPosition() applies the stored type.
        map.o(1);
        // Runs after map.o(1), so a stored map type replaces that base type.
        restoreCameraPosition();
        map.k().g(false);
        map.k().a(false);
        map.k().c(false);
        map.k().h(true);
        map.k().d(false);
        map.k().e(true);
        map.k().f(false);
        map.k().b(false);
        // Fine location permission counts as granted when the check returns 0
        // (PERMISSION_GRANTED).
        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
            map.p(true);
        }
        map.n(new GoogleMapHandle.InfoWindowAdapter() {
            @Override
            public View a(x3.Marker marker) {
                return null;
            }

            // Clears the balloon, then builds it for the item's type; the own-location marker is
            // checked first because its item is also a Friend. Items of any other type give null.
            @Override
            public View b(x3.Marker marker) {
                Object item = markerItems.get(marker);
                balloon.hideContent();
                if (marker.equals(myLocationMarker)) {
                    return getMyBalloonOverlay();
                }
                if (item instanceof Friend) {
                    return createUserBalloon((Friend) item);
                }
                if (item instanceof Place) {
                    return createLocationBalloon((Place) item);
                }
                if (item instanceof MapMarker) {
                    return createSpotBalloon((MapMarker) item);
                }
                if (item instanceof MeetingInfo) {
                    return createMeetingBalloon((MeetingInfo) item);
                }
                if (item instanceof TrackEvent) {
                    return createTrackEventBalloon((TrackEvent) item, (Track) marker.c());
                }
                if (item instanceof PhotoThumbnail) {
                    return createTrackPhotoBalloon((PhotoThumbnail) item);
                }
                return null;
            }
        });
        map.s(marker -> onMarkerClick(map, marker));
        map.w(marker -> onMarkerSelect(marker));
        map.t(latLng -> onMapClick(latLng));
        map.v(latLng -> onMapLongClick(latLng));
        map.q(new GoogleMapHandle.OnCameraChangeListener() {
            // Both flags start false, so a first camera change at which neither zoom direction is
            // possible sends no state change.
            private boolean lastCanZoomIn;
            private boolean lastCanZoomOut;

            @Override
            public void a(CameraPosition position) {
                // onReady is sent on every camera change; onStateChanged is sent only when either
                // flag flips. Example: reaching g() turns canZoomIn false and sends one notice.
                if (mapObserver != null) {
                    mapObserver.onReady();
                    boolean canZoomIn = position.zoom < map.g();
                    boolean canZoomOut = position.zoom > map.h();
                    // Notify only when the zoom limits state changes
                    if (lastCanZoomIn != canZoomIn || lastCanZoomOut != canZoomOut) {
                        lastCanZoomIn = canZoomIn;
                        lastCanZoomOut = canZoomOut;
                        mapObserver.onStateChanged(canZoomIn, canZoomOut);
                    }
                }
            }
        });
        // Lets a selected item's balloon come back when its marker is in view again.
        map.r(() -> reshowSelectionBalloon(map));
        Location location;
        double latitude;
        double longitude;
        // The own marker starts at i() when l() holds and at 0,0 otherwise; onMyLocationChange
        // moves it later.
        if (map.l() && (location = map.i()) != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else {
            latitude = 0.0;
            longitude = 0.0;
        }
        // A new ARGB_8888 bitmap is fully transparent, so the 16dp marker is invisible and only
        // its balloon shows.
        Bitmap bitmap = Bitmap.createBitmap(DisplayUtil.dpToPx(getContext(), 16), DisplayUtil.dpToPx(getContext(), 16),
                Bitmap.Config.ARGB_8888);
        myLocationMarker = map.a(new x3.MarkerOptions().Z0(new LatLng(latitude, longitude)).J0(0.5f, 0.5f)
                .U0(x3.BitmapDescriptorFactory.a(bitmap)));
        // The own user is the item for this marker; several handlers test for this marker before
        // testing for a Friend.
        markerItems.put(myLocationMarker, AppState.INSTANCE.getUserInfo());
        map.x(newLocation -> onMyLocationChange(newLocation));
    }

    /**
     * Both queue helpers defer marker creation through a(...) with the captured arguments.
     */
    private void queueTrackPhotoMarker(PhotoThumbnail photo) {
        a(map -> addTrackPhotoMarker(photo, map));
    }

    private void queuePlaceMarker(TrackEvent event, Track track) {
        a(map -> addPlaceMarker(event, track, map));
    }

    /**
     * Returns null when the resource has no drawable; otherwise the drawable is drawn at its
     * intrinsic size into a bitmap descriptor.
     */
    protected x3.BitmapDescriptor loadIcon(int id) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), id);
        if (drawable == null)
            return null;

        int height = drawable.getIntrinsicHeight(), width = drawable.getIntrinsicWidth();

        drawable.setBounds(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return x3.BitmapDescriptorFactory.a(bitmap);
    }

    /**
     * Null until onMapReady has stored the handle.
     */
    public GoogleMapHandle getMap() {
        return map;
    }

    @Override
    public void setMapObserver(MapObserver observer) {
        this.mapObserver = observer;
    }

    @Override
    public Location getCenter() {
        // Returns null without a map; otherwise a Location with only the camera target's latitude
        // and longitude set.
        GoogleMapHandle map = getMap();
        if (map == null) {
            return null;
        }

        LatLng center = map.e().target;
        Location out = new Location("");
        out.setLatitude(center.latitude);
        out.setLongitude(center.longitude);
        return out;
    }

    @Override
    public double getMetersPerPixel() {
        // Converts the centre pixel and the pixel just right of it to coordinates and returns the
        // distance between them; it returns 0 without a map.
        GoogleMapHandle map = getMap();
        if (map == null) {
            return 0;
        }

        Point point = new Point(getWidth() / 2, getHeight() / 2);
        final LatLng centerLatLng = map.j().a(point);
        point.x++;
        final LatLng rightLatLng = map.j().a(point);

        return GeoUtils.distanceMeters(centerLatLng.latitude, centerLatLng.longitude, rightLatLng.latitude, rightLatLng.longitude);
    }

    @Override
    public int getRadius() {
        // Takes the larger of the distances from the centre to the top-centre and to the
        // left-centre points, cut to whole metres. Example: 1200.7 m and 900 m give 1200. It
        // returns 0 without a map.
        GoogleMapHandle map = getMap();
        if (map == null) {
            return 0;
        }

        Point point = new Point(getWidth() / 2, getHeight() / 2);
        final LatLng centerLatLng = map.j().a(point);
        point.y = 0;
        final LatLng topLatLng = map.j().a(point);
        point.x = 0;
        point.y = getHeight() / 2;
        final LatLng leftLatLng = map.j().a(point);
        final double radiusHorizontal = GeoUtils.distanceMeters(centerLatLng.latitude, centerLatLng.longitude, topLatLng.latitude, topLatLng.longitude);
        final double radiusVertical = GeoUtils.distanceMeters(centerLatLng.latitude, centerLatLng.longitude, leftLatLng.latitude, leftLatLng.longitude);

        return (int) Math.max(radiusHorizontal, radiusVertical);
    }

    @Override
    public void onAttachedToWindow() {
        // Starts the poller 2 s after the view is attached.
        super.onAttachedToWindow();
        // resume polling
        handler.postDelayed(locationPoller, 2000);
    }

    @Override
    public void onDetachedFromWindow() {
        // Removes the pending poller so nothing is posted after the view leaves the window.
        super.onDetachedFromWindow();
        // stop polling
        handler.removeCallbacks(locationPoller);
    }

    /**
     * Runs the poller that keeps the tracked user's location on screen.
     */
    private final Handler handler = new Handler();

    /**
     * checkLocation posts the poller again after each check, so polling repeats every 2 s for as
     * long as checks keep running, until onDetachedFromWindow removes it.
     */
    private final Runnable locationPoller = new Runnable() {

        private void checkLocation(final GoogleMapHandle map) {


            if (trackedUser != null) {
                // Example: with lastLocationSetTime at 10000 ms, a check at 11500 is skipped and
                // one at 12500 runs.
                if (lastLocationSetTime + 2000 < System.currentTimeMillis()) {
                    Location location;
                    // The own user's position comes from i() when l() holds; other users'
                    // positions come from their stored location.
                    if (trackedUser == AppState.INSTANCE.getUserInfo()) {
                        location = map.l() ? map.i() : null;
                    } else {
                        location = trackedUser.getLocation();
                    }
                    if (location != null) {
                        // The camera only moves when the position is within 48dp of an edge or
                        // beyond it, so small moves inside the view do not shift the map.
                        final int padding = DisplayUtil.dpToPx(getContext(), 48);
                        final Point point = map.j().c(toLatLng(location));
                        if (point.x < padding || point.x > ActivityMapView.this.getWidth() - padding ||
                                point.y < padding || point.y > ActivityMapView.this.getHeight() - padding) {
                            isOnScreen(location);
                        }
                    }
                }
            }
            handler.postDelayed(ActivityMapView.this.locationPoller, 2000);
        }

        @Override
        public void run() {
            a(map -> checkLocation(map));
        }
    };

    @Override
    public void setMap(MapInfo map) {
        // Only reloads the saved camera position.
        restoreCameraPosition();
    }

    /**
     * Set of markers and polylines for a single track.
     */
    static class TrackGroup {
        /**
         * Polylines in segment order; updateTrackPolylines only extends the last one or appends
         * new ones.
         */
        List polylines = new ArrayList();

        /**
         * Markers at the track's last location and at its anchor.
         */
        x3.Marker startMarker, endMarker;

        /**
         * The icons currently set on the two markers.
         */
        x3.BitmapDescriptor startMarkerIcon, endMarkerIcon;
    }
}
