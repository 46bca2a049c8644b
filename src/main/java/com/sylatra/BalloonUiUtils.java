/*
 * Builds the action-menu dialogs shown on the map for places, spots, long-presses and the current
 * location, and passes each picked item id to a matching handler through a lambda that captures
 * the activity, map and target. The handlers turn a choice into an intent: the dialer, a browser,
 * a share chooser, or the spot editor, meeting editor or registration prompt started for a result.
 * A place whose details are not yet loaded is first fetched in the background by PlaceDetailsTask,
 * and its menu opens only if the progress dialog was not cancelled. The handlers read shared state
 * from AppState (registration), TrackManager (tracking) and MapListHolder (the spot list, which
 * they change and then notify).
 */
package com.sylatra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

/**
 * Static helpers that display the balloon action menus/dialogs within the
 * map view activity.
 */
public abstract class BalloonUiUtils {
    /**
     * Call is offered only when the place has a phone number, and details and share only when it
     * has a URL; create meeting is always offered, and the place name is the dialog title.
     */
    private static void showPlaceMenu(Activity activity, Place place, MapInfo mapInfo) {
        final ActionMenuBuilder menuBuilder = new ActionMenuBuilder(activity, 0);
        menuBuilder.setOnItemSelectedListener(item -> onPlaceMenuItem(activity, mapInfo, place, item));

        if (place.phone != null) {
            menuBuilder.addItem(R.string.select_call_place, R.drawable.ic_menu_call, R.id.call);
        }
        if (place.url != null) {
            menuBuilder.addItem(R.string.select_show_place_details, R.drawable.ic_menu_info_details, R.id.show_details);
            menuBuilder.addItem(R.string.select_share_place, R.drawable.ic_menu_share, R.id.share_place);
        }
        menuBuilder.addItem(R.string.select_create_meeting_here, R.drawable.ic_menu_meeting, R.id.create_meeting);

        menuBuilder.createDialog(place.name).show();
    }

    /**
     * Ids other than the four handled here do nothing, since there is no default branch.
     */
    private static void onPlaceMenuItem(Activity activity, MapInfo mapInfo, Place place, int item) {
        switch (item) {
            case R.id.call:
                // Dials the international form of the number rather than the raw phone field; if
                // that returns null, no intent is started. ACTION_DIAL opens the dialer with the
                // number filled in but does not place the call.
                String internationalPhone = place.getInternationalPhone();
                if (internationalPhone != null) {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(
                            "tel:" + internationalPhone));
                    activity.startActivity(dialIntent);
                }
                break;
            case R.id.show_details:
                // Checked again so that a null URL never reaches Uri.parse.
                if (place.url != null) {
                    Intent detailsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(place.url));
                    // With this category, only activities that declare themselves browsable can
                    // receive the intent.
                    detailsIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    activity.startActivity(detailsIntent);
                }
                break;
            case R.id.share_place:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                // The shared text falls back from address to vicinity to an empty string, then
                // adds the phone and the URL on their own lines; e.g. address null, vicinity "Main
                // St", phone "555", no URL gives "Main St\n555".
                String addressTxt = place.address;
                if (addressTxt == null) {
                    addressTxt = place.vicinity;
                    if (addressTxt == null) {
                        addressTxt = "";
                    }
                }

                if (place.phone != null) {
                    addressTxt += "\n" + place.phone;
                }
                if (place.url != null) {
                    addressTxt += "\n" + place.url;
                }

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, place.name);
                // The same text goes into both the title and the text extras, so the receiving app
                // finds it under either key.
                shareIntent.putExtra(Intent.EXTRA_TITLE, addressTxt);
                shareIntent.putExtra(Intent.EXTRA_TEXT, addressTxt);

                activity.startActivity(Intent.createChooser(shareIntent,
                    activity.getString(R.string.title_share_via_)));
                break;

            case R.id.create_meeting:
                // Unregistered users get the registration prompt with request code 13 instead;
                // every meeting path in this class uses 26 and every spot editor path uses 39, so
                // the result handler tells them apart by code alone.
                if (AppState.INSTANCE.isRegistered()) {
                    Intent meetingIntent = new Intent(activity.getApplicationContext(), MeetingPlaceActivity.class);
                    MeetingInfo newMeeting = new MeetingInfo();
                    newMeeting.mapId = mapInfo.getMapId();
                    newMeeting.place = place.name;
                    // Unlike the other meeting paths, this one passes no guiCenter or guiScale
                    // extras; it does store the place name as the meeting place.
                    newMeeting.setLocation(place.getLocation());

                    meetingIntent.putExtra("meeting", newMeeting);
                    activity.startActivityForResult(meetingIntent, 26);
                } else {
                    Intent promptIntent = new Intent(activity.getApplicationContext(), RegistrationPromptActivity.class);
                    promptIntent.putExtra("prompt_text_id", R.string.lbl_registration_prompt_meetings);
                    activity.startActivityForResult(promptIntent, 13);
                }
                break;
        }
    }

    /**
     * The long-pressed map coordinates mapX and mapY are stored in the spot's scale and rotation
     * fields, and the map id in its note. The spot starts with empty name, description and
     * category and altitude 0, and is then handed to the spot editor for completion.
     */
    private static void onMapLongPressMenuItem(Activity activity, MapInfo mapInfo, Location location, double mapX, double mapY, int item) {
        switch (item) {
            case R.id.add_spot:
                MapMarker spot = new MapMarker();
                spot.name = "";
                spot.description = "";
                spot.category = "";
                spot.note = mapInfo.getMapId();
                spot.scale = mapX;
                spot.rotation = mapY;
                spot.latitude = location.getLatitude();
                spot.longitude = location.getLongitude();
                spot.altitude = 0;

                Intent addSpotIntent = new Intent(activity.getApplicationContext(), SpotPlaceActivity.class);
                addSpotIntent.putExtra("spot", spot);
                // The guiCenterX, guiCenterY and guiScale extras copy mapInfo's scaleX, scaleY and
                // scale; every spot-editor launch and most meeting launches here pass the same
                // three.
                addSpotIntent.putExtra("guiCenterX", mapInfo.scaleX);
                addSpotIntent.putExtra("guiCenterY", mapInfo.scaleY);
                addSpotIntent.putExtra("guiScale", mapInfo.scale);
                activity.startActivityForResult(addSpotIntent, 39);
                break;

            case R.id.create_meeting:
                if (AppState.INSTANCE.isRegistered()) {
                    Intent meetingIntent = new Intent(activity.getApplicationContext(), MeetingPlaceActivity.class);
                    MeetingInfo newMeeting = new MeetingInfo();
                    newMeeting.mapId = mapInfo.getMapId();
                    newMeeting.setLocation(location);

                    meetingIntent.putExtra("meeting", newMeeting);
                    meetingIntent.putExtra("guiCenterX", mapInfo.scaleX);
                    meetingIntent.putExtra("guiCenterY", mapInfo.scaleY);
                    meetingIntent.putExtra("guiScale", mapInfo.scale);
                    activity.startActivityForResult(meetingIntent, 26);
                } else {
                    Intent promptIntent = new Intent(activity.getApplicationContext(), RegistrationPromptActivity.class);
                    promptIntent.putExtra("prompt_text_id", R.string.lbl_registration_prompt_meetings);
                    activity.startActivityForResult(promptIntent, 13);
                }
                break;
        }
    }

    /**
     * The location may be null; add spot and create meeting then show a toast instead of opening
     * an editor, while tracking and send location do not depend on it.
     */
    private static void onLocationMenuItem(Activity activity, Location location, MapInfo mapInfo, MapView mapView, int item) {
        switch (item) {
            case R.id.add_waypoint:
                TrackDialogs.showAddWaypointDialog(activity);
                break;

            case R.id.stop_tracking:
                TrackDialogs.showSaveTrackDialog(activity);
                break;

            case R.id.start_tracking:
                // Tracking starts only if ensureLocationEnabled returns true.
                if (TrackDialogs.ensureLocationEnabled(activity)) {
                    TrackManager.instance.startTracking(activity);
                }
                break;

            case R.id.add_spot:
                if (location != null) {
                    MapMarker spot = new MapMarker();
                    spot.name = "";
                    spot.description = "";
                    spot.category = "";
                    spot.note = mapInfo.getMapId();
                    spot.latitude = location.getLatitude();
                    spot.longitude = location.getLongitude();
                    // Unlike the long-press path, no map coordinates are known here, so
                    // findNearest fills the MapPoint, which starts at 0,0, from the latitude and
                    // longitude. Its x and y then go into scale and rotation in the same way.
                    MapInfo.MapPoint mapPoint = new MapInfo.MapPoint(0.0, 0.0);
                    mapInfo.findNearest(spot.latitude, spot.longitude, mapPoint);
                    spot.scale = mapPoint.x;
                    spot.rotation = mapPoint.y;
                    spot.altitude = 0;

                    Intent intent = new Intent(activity.getApplicationContext(), SpotPlaceActivity.class);
                    intent.putExtra("spot", spot);
                    intent.putExtra("guiCenterX", mapInfo.scaleX);
                    intent.putExtra("guiCenterY", mapInfo.scaleY);
                    intent.putExtra("guiScale", mapInfo.scale);
                    activity.startActivityForResult(intent, 39);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.toast_no_location_available), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.send_location:
                // createShareIntent may return null; then nothing is logged and no chooser is
                // shown.
                Intent shareIntent = mapView.createShareIntent();
                if (shareIntent != null) {
                    Analytics.INSTANCE.logEvent("Send location");

                    activity.startActivity(Intent.createChooser(shareIntent,
                            activity.getString(R.string.title_share_via_)));
                }
                break;

            case R.id.create_meeting:
                if (location != null) {
                    if (AppState.INSTANCE.isRegistered()) {
                        Intent meetingIntent = new Intent(activity.getApplicationContext(), MeetingPlaceActivity.class);
                        MeetingInfo newMeeting = new MeetingInfo();
                        newMeeting.mapId = mapInfo.getMapId();
                        newMeeting.setLocation(location);

                        meetingIntent.putExtra("meeting", newMeeting);
                        meetingIntent.putExtra("guiCenterX", mapInfo.scaleX);
                        meetingIntent.putExtra("guiCenterY", mapInfo.scaleY);
                        meetingIntent.putExtra("guiScale", mapInfo.scale);
                        activity.startActivityForResult(meetingIntent, 26);
                    } else {
                        Intent promptIntent = new Intent(activity.getApplicationContext(), RegistrationPromptActivity.class);
                        promptIntent.putExtra("prompt_text_id", R.string.lbl_registration_prompt_meetings);
                        activity.startActivityForResult(promptIntent, 13);
                    }
                } else {
                    Toast.makeText(activity, activity.getString(R.string.toast_no_location_available), Toast.LENGTH_LONG).show();
                }
                break;

            // adjust_location is added to the menu only when the activity is a MapViewActivity, so
            // that item always finds a target in this branch.
            default:
                // map-view-specific items (e.g. adjust location) are dispatched back
                if (activity instanceof MapViewActivity) {
                    ((MapViewActivity) activity).onMenuItemSelected(item);
                }
                break;
        }
    }

    /**
     * Changes made in the spot editor come back through request code 39; deletion is done here
     * directly.
     */
    private static void onSpotMenuItem(Activity activity, MapInfo mapInfo, MapMarker spot, int item) {
        switch (item) {
            case R.id.delete_spot:
                MapListHolder holder = MapListHolder.INSTANCE;
                // Observers are notified after the delete so that views showing the spot list
                // refresh. The toast still reads the description from the spot object it holds.
                holder.getSpots().delete(spot);
                holder.observers.dispatchChanged();

                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.toast_spot_deleted, spot.description), Toast.LENGTH_LONG).show();
                break;

            case R.id.edit_spot:
                Intent intent = new Intent(activity.getApplicationContext(), SpotPlaceActivity.class);
                intent.putExtra("spot", spot);
                intent.putExtra("guiCenterX", mapInfo.scaleX);
                intent.putExtra("guiCenterY", mapInfo.scaleY);
                intent.putExtra("guiScale", mapInfo.scale);
                activity.startActivityForResult(intent, 39);
                break;

            case R.id.create_meeting:
                if (AppState.INSTANCE.isRegistered()) {
                    Intent meetingIntent = new Intent(activity.getApplicationContext(), MeetingPlaceActivity.class);
                    MeetingInfo newMeeting = new MeetingInfo();
                    newMeeting.mapId = mapInfo.getMapId();
                    // The meeting is placed at the spot's own location.
                    newMeeting.setLocation(spot.getLocation());

                    meetingIntent.putExtra("meeting", newMeeting);
                    meetingIntent.putExtra("guiCenterX", mapInfo.scaleX);
                    meetingIntent.putExtra("guiCenterY", mapInfo.scaleY);
                    meetingIntent.putExtra("guiScale", mapInfo.scale);
                    activity.startActivityForResult(meetingIntent, 26);
                } else {
                    Intent promptIntent = new Intent(activity.getApplicationContext(), RegistrationPromptActivity.class);
                    promptIntent.putExtra("prompt_text_id", R.string.lbl_registration_prompt_meetings);
                    activity.startActivityForResult(promptIntent, 13);
                }
                break;
        }
    }

    /**
     * Fetches the place details off the UI thread behind a progress dialog, then shows the place
     * menu. The cancelled flag is set by the dialog's cancel listener and checked when the result
     * arrives, so a dismissed dialog suppresses the menu.
     */
    private static class PlaceDetailsTask extends AsyncProgressTask {
        private final Place place;
        private final MapInfo mapInfo;
        boolean cancelled;

        PlaceDetailsTask(Activity activity, Place place, MapInfo mapInfo) {
            super(activity);
            this.place = place;
            this.mapInfo = mapInfo;
        }

        private void markCancelled(DialogInterface di) {
            cancelled = true;
        }

        @Override
        public DialogInterface.OnCancelListener getCancelListener() {
            // Returned to AsyncProgressTask as the cancel listener of the progress dialog.
            return (final DialogInterface di) -> markCancelled(di);
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_refreshing_friends_list);
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            // The result is always null, because computeResult returns null; the cast to String
            // still succeeds.
            showPlaceIfActive(activity, (String) result);
        }

        /**
         * The menu is built from the place object itself, which fetchDetails has filled in, not
         * from the passed id.
         */
        protected void showPlaceIfActive(Activity activity, String businessId) {
            if (!cancelled) {
                showPlaceMenu(activity, place, mapInfo);
            }
        }

        /**
         * A ServerException is logged and swallowed, so the menu still opens with whatever fields
         * the place already has; no other exception is caught.
         */
        @Override
        protected String computeResult() {
            try {
                place.fetchDetails();
            } catch (ServerException ex) {
                SylatraLog.logWarningWithThrowable("BalloonUiUtils", "PlaceDetailsTask", ex);
            }
            return null;
        }
    }

    /**
     * x and y are captured by the listener and arrive in the handler as mapX and mapY; the dialog
     * has an empty title.
     */
    static void showMapLongPressMenu(final Activity activity, final Location location, double x, double y, MapInfo mapInfo) {
        ActionMenuBuilder menuBuilder = new ActionMenuBuilder(activity, 0);
        menuBuilder.setOnItemSelectedListener(item -> onMapLongPressMenuItem(activity, mapInfo, location, x, y, item));

        menuBuilder.addItem(R.string.select_add_spot, R.drawable.ic_menu_star, R.id.add_spot);
        menuBuilder.addItem(R.string.select_create_meeting_here, R.drawable.ic_menu_meeting, R.id.create_meeting);

        menuBuilder.createDialog("").show();
    }

    static void showLocationMenu(final Activity activity, MapView mapView, final Location location, final MapInfo mapInfo) {
        final ActionMenuBuilder menuBuilder = new ActionMenuBuilder(activity, 0);
        menuBuilder.setOnItemSelectedListener(item -> onLocationMenuItem(activity, location, mapInfo, mapView, item));

        // The tracking items depend only on whether tracking is active: add waypoint and stop
        // while recording, start otherwise. They appear even when there is no location.
        if (TrackManager.instance.isTracking()) {
            menuBuilder.addItem(R.string.select_add_waypoint, R.drawable.ic_menu_add_waypoint, R.id.add_waypoint);
            menuBuilder.addItem(R.string.select_stop_tracking, R.drawable.ic_menu_stop, R.id.stop_tracking);
        } else {
            menuBuilder.addItem(R.string.select_start_tracking, R.drawable.ic_menu_start, R.id.start_tracking);
        }

        // Send location, add spot and create meeting need a fix, so they are added only when a
        // location exists.
        if (location != null) {
            menuBuilder.addItem(R.string.menu_send_location, R.drawable.ic_menu_send, R.id.send_location);

            // Adjust location is offered only for maps that are not uploaded, not offline and not
            // an OnlineMapSource, and only inside MapViewActivity, which handles the item in the
            // default branch.
            if (!mapInfo.isUploaded() && !mapInfo.isOffline() && !(mapInfo instanceof OnlineMapSource) && activity instanceof MapViewActivity) {
                menuBuilder.addItem(R.string.menu_adjust_location, R.drawable.ic_menu_edit, R.id.adjust_location);
            }

            menuBuilder.addItem(R.string.select_add_spot, R.drawable.ic_menu_star, R.id.add_spot);
            menuBuilder.addItem(R.string.select_create_meeting_here, R.drawable.ic_menu_meeting, R.id.create_meeting);
        }

        menuBuilder.createDialog("").show();
    }

    /**
     * The content URI is built by appending the thumbnail's image id to the external images
     * collection URI. If no app can view it, the exception's message is shown as a toast.
     */
    static void openImage(final Activity activity, PhotoThumbnail thumbnail) {
        Intent viewImageintent = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, thumbnail.imageId));
        try {
            activity.startActivity(viewImageintent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity.getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The place's loaded flag decides whether details must be fetched first or the menu can open
     * at once.
     */
    static void showPlaceMenuOrFetch(final Activity activity, final Place place, final MapInfo mapInfo) {
        if (!place.loaded) {
            // The task takes no parameters, so an empty Void array is passed.
            AsyncTaskRunner.execute(new PlaceDetailsTask(activity, place, mapInfo), new Void[0]);
        } else {
            showPlaceMenu(activity, place, mapInfo);
        }
    }

    /**
     * Every spot gets the same three items, whatever its contents.
     */
    static void showSpotMenu(final Activity activity, final MapMarker spot, final MapInfo mapInfo) {
        final ActionMenuBuilder menuBuilder = new ActionMenuBuilder(activity, 0);
        menuBuilder.setOnItemSelectedListener(item -> onSpotMenuItem(activity, mapInfo, spot, item));

        menuBuilder.addItem(R.string.select_create_meeting_here, R.drawable.ic_menu_meeting, R.id.create_meeting);
        menuBuilder.addItem(R.string.select_edit_spot, R.drawable.ic_menu_edit, R.id.edit_spot);
        menuBuilder.addItem(R.string.select_delete_spot, R.drawable.ic_menu_delete, R.id.delete_spot);

        menuBuilder.createDialog("").show();
    }

    static void showLocationSettings(final Activity activity, final Location location, MapInfo mapInfo) {
        TrackSyncManager.instance.showSyncDialog(activity);
    }
}
