/*
 * Runs the main map screen: it shows the chosen map in one of three map views (empty, picture or
 * Google), draws friends, meetings, tracks, places and spots over it, and hosts the tracking
 * panel, compass, maps dropdown and navigation drawer. selectMap picks the view through
 * selectMapView, swaps the active flags and feeds every overlay list into it. switchMode moves the
 * screen between normal viewing, anchor-point adjustment and tile-area download, and each mode
 * changes the toolbar, the footers and whether the map takes gestures. Results from child screens
 * are often stored in pendingAction, which onResume runs after it has reselected the active map.
 * Background work runs in static nested tasks that hold the activity, and each clears its own
 * field on the activity when its result arrives.
 */
package com.sylatra;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.material.navigation.NavigationView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import mapsdk.MapRendererInitializer;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the listener interfaces of the friends, tracks, meetings, map lists, spots, compass,
 * map repository and runtime-permission sources. Those callbacks can arrive off the main thread,
 * so most of them hand their work to runOnUiThread before touching views.
 */
public class MapViewActivity  extends BaseActivity implements FriendList.FriendListListener, TrackObservable.TrackObserver,
        MeetingList.MeetingListener, MapList.MapsListener, SpotList.ChangeListener, CompassSensorListener.AzimuthListener, MapRepository.MapsChangeListener, EasyPermissions.PermissionCallbacks {

    /**
     * Static, so every instance of this screen shares it. selectMap, onMenuItemSelected and
     * onFriendsClicked set it to false, so any user choice or map selection turns it off for the
     * rest of the process.
     */
    protected static boolean allowAutoSelect = true;
    /**
     * Request codes passed to startActivityForResult. onActivityResult branches on them, so each
     * value has to stay distinct. The complete-registration and registration-for-tracking codes
     * share one branch there.
     */
    private static final int REQ_CODE_PREFERENCES = 3;
    private static final int REQ_CODE_SELECT_MAP = 9;
    private static final int REQ_CODE_COMPLETE_REGISTRATION = 10;
    private static final int REQ_CODE_REGISTRATION_FOR_TRACKING = 12;
    private static final int REQ_CODE_REGISTRATION_PROMPT = 13;
    private static final int REQ_CODE_MY_PROFILE = 14;
    private static final int REQ_CODE_GET_MAPS = 8;
    private static final int REQ_CODE_ENTER_OFFLINE_MAP_INFO = 21;
    private static final int REQ_CODE_CREATE_MAP = 22;
    private static final int REQ_CODE_GET_PLACES = 32;
    private static final int REQ_CODE_GET_MEETINGS = 25;
    private static final int REQ_CODE_GET_MEETING_PLACE = 26;
    private static final int REQ_CODE_GET_TRACKS = 24;
    private static final int REQ_CODE_GET_SPOTS = 37;
    private static final int REQ_CODE_GET_TRACK = 53;

    /**
     * Request codes given to EasyPermissions. onPermissionsGranted, onPermissionsDenied and
     * showDeniedPermissions switch on them to resume or cancel the action that needed the
     * permission.
     */
    private static final int PERM_REQ_ACCESS_FINE_LOCATION = 43;
    private static final int PERM_REQ_START_TRACKING = 44;
    private static final int PERM_REQ_TRACK_PHOTOS = 48;
    private static final int PERM_REQ_RESUME_TRACKING = 54;
    private static final int PERM_REQ_NOTIFICATION = 55;

    /**
     * Custom action put on the intent that openInstallMaps sends to MyMapsActivity when more than
     * one map update is pending.
     */
    private static final String ACTION_INSTALL_MAP = "com.sylatra.intent.action.INSTALL_MAP";

    /**
     * Values of the mode field. switchMode changes it, and mapView.setInteractive gets true only
     * in MODE_MAP_VIEW, so the map ignores gestures while adjusting a location or choosing a
     * download area.
     */
    private static final int MODE_MAP_VIEW = 0;
    private static final int MODE_ADJUST_LOCATION = 1;
    private static final int MODE_DOWNLOAD_TILES = 2;

    /**
     * Extra read from the friends screen result to find the map the chosen friend should be shown
     * on.
     */
    private static final String EXTRA_MAP_ID = "map_id";

    /**
     * Static and incremented at the start of every onResume, so it counts resumes of all instances
     * in the process.
     */
    protected static long resumeCount;
    /**
     * Static time of last use in milliseconds. onCreate loads it from the "activity" preference
     * only while it is still zero. onResume updates it in memory, and onPause updates it both in
     * memory and in preferences. onCreate compares it with the clock to decide whether a new
     * analytics session begins.
     */
    private static long lastActivityTime;

    /**
     * Map currently shown, or null when nothing is selected and the empty view is active. It is
     * set by selectMap, and by the spots result branch of onActivityResult, which assigns it
     * directly.
     */
    protected MapInfo currentMap;
    /**
     * The active view, always one of emptyMapView, pictureView or googleMapView. It starts as the
     * empty view and is swapped only in selectMap, which deactivates the old view before
     * activating the new one.
     */
    protected MapView mapView;
    /**
     * Created in onCreate only when checkPlayServices succeeds, otherwise null. The lifecycle
     * forwards in onStart, onResume, onPause, onStop, onDestroy, onLowMemory and
     * onSaveInstanceState are guarded by null checks.
     */
    protected ActivityMapView googleMapView;
    protected MapPictureView pictureView;
    private MapEmptyView emptyMapView;

    private NavigationView navigationView;
    /**
     * Toolbar dropdown that lists the installed maps from mapsAdapter. onMapSpinnerItemSelected
     * treats its last row as the entry that opens the map download screen.
     */
    private ListPopupWindow mapsPopup;
    private MapListAdapter mapsAdapter;
    /**
     * Thumbnail loader shared with mapsAdapter and released in onDestroy.
     */
    private ImageLoader imageLoader;

    /**
     * Running background tasks, one field per kind. A new task of the same kind cancels the old
     * one first. Tasks that clear their field do so when their result arrives, and onDestroy
     * cancels and clears all five.
     */
    private PhotoImportTask photoTask;
    private PlacesTask placesTask;
    private MeetingsLoadTask meetingsTask;
    private FriendsLoadTask friendsTask;
    private WeatherTask weatherTask;

    /**
     * Current screen mode, one of the MODE_ constants. Change it only through switchMode so that
     * the toolbar, footers and map interactivity stay in step.
     */
    int mode = MODE_MAP_VIEW;

    private ImageButton trackingControl;
    private ImageButton friendsButton;
    private ViewGroup navHeader;
    private TextView subtitleView;
    private TextView titleView;
    private View spinnerIcon;

    private View trackingPanel;
    private TextView trackingInfo;
    private ImageView trackingGraphIcon;
    private TextView trackingDiff;
    private View trackingDiffSeparator;
    private View trackGraphScaleType;
    /**
     * Elevation or speed graph of the current track, or of the last stopped one when nothing is
     * being recorded. Its plum marker is the position the map centres on when the graph opens or
     * is scrolled.
     */
    private TrackGraphView trackGraph;
    private ViewGroup trackGraphPanel;
    private TextView currentSpeed;
    private TextView currentEle;
    private View currentEleIcon;
    private CompassViewLarge compass;
    private NavInfoPopup compassPopup;
    private ImageButton meetingButton;
    private ImageButton listPlacesButton;
    private ImageButton clearPlacesButton;
    private LinearLayout friendsGallery;

    private View locationButton;
    private View zoomControls;
    private View zoomInButton;
    private View zoomOutButton;

    private View footerNormal;
    private View footerAdjust;
    private TextView downloadTilesInfo;
    private View footerDownload;

    private View reticle;
    private View cropView;
    private ScaleView scaleView;

    /**
     * Requests location fixes for locationListener in onResume and removes them in onPause.
     * onCreate reads its last known location to seed AppState.
     */
    private LocationTracker trackLocator;
    private LocationListener locationListener;

    /**
     * Compass sensor source that calls onAzimuthChanged. It listens only between onResume and
     * onPause.
     */
    private CompassSensorListener mapDrawerPresenter;

    /**
     * Last query received with ACTION_SEARCH. onSearchRequested uses it to prefill the next
     * search.
     */
    private String searchQuery;


    /**
     * Work queued by onActivityResult, such as selecting a friend, place, spot or meeting, or
     * zooming to a track. Android delivers results before onResume, and onResume runs this only
     * after selectMap has chosen the view for the active map, so the work acts on that view. It is
     * cleared after one run.
     */
    private Runnable pendingAction;
    /**
     * Offline map under creation. startOfflineMap sets it, openMapNameScreen reads its data path
     * and details, and downloadOfflineMap takes it and clears it. A null value there means the
     * flow was lost and the user is asked to try again.
     */
    private OfflineMapDownloader pendingMap;

    /**
     * Tracks whether photosObserver is registered with the content resolver, so register and
     * unregister each run at most once per state change.
     */
    private boolean photosObserverRegistered;
    private final PhotosObserver photosObserver = new PhotosObserver(new Handler(Looper.getMainLooper()));

    /**
     * Orientation preference last applied. onStart compares it with the stored preference and
     * applies it again only when it has changed.
     */
    private int savedOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Static flags so that each first-time analytics event is sent at most once per process.
     */
    private static boolean firstTimeEnterSent;
    private static boolean firstTimeDownloadSent;
    private static boolean firstTimeMapSelectedSent;

    /**
     * Final local copies of friends and meetings. They are refilled in place with clear and
     * addAll, so the map views keep holding the same list objects.
     */
    private final FriendList friends = new FriendList();
    private final MeetingList meetings = new MeetingList();

    /**
     * Position polling started in onResume with the two given intervals and stopped in onPause.
     */
    private final UpdatePosTimer locationPoller = new UpdatePosTimer(true);
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Refreshes the sync label once a second. It posts itself again only while updateSyncLabel
     * returns text, so a null label ends the loop. Every starter calls removeCallbacks first so
     * only one chain runs, and onPause removes it.
     */
    private final Runnable trackTimeTicker = new Runnable() {

        @Override
        public void run() {
            String desc = TrackSyncManager.instance.updateSyncLabel();
            if (desc != null) {
                trackingDiff.setText(desc);
                handler.postDelayed(this, 1000);
                mapView.redraw();
            }
        }
    };

    /**
     * Single listener instances shared by every friend button in the gallery. Each button carries
     * its Friend in the view tag.
     */
    private final FriendClickListener friendClickListener = new FriendClickListener();
    private final FriendLongClickListener friendLongClickListener = new FriendLongClickListener();

    /**
     * Static, so the adjust-location explanation dialog appears only on the first request in the
     * process. Later requests go straight to doAdjustLocation.
     */
    private static boolean showAdjustPrompt = true;

    /**
     * Queued as pendingAction after the friends screen returns. false is passed as the second
     * argument, the same as for places and spots.
     */
    private void selectFriend(Friend friend) {
        mapView.selectItem(friend, false);
    }

    /**
     * Runs on the main thread through postTrackingInfoUpdate. It describes the current track, or
     * the last stopped one when nothing is recording. An empty description falls back to the
     * "tracking" label while recording and to the plain track label otherwise. With no track at
     * all the text is cleared, and the graph is refreshed with the same track, null included.
     */
    private void updateTrackingInfo(){
        mapView.addOverlay(TrackManager.instance.getCurrentTrack());

        Track track = TrackManager.instance.getCurrentTrack();
        Track lastTrack = TrackManager.instance.getLastStoppedTrack();
        if (track == null) {
            track = lastTrack;
        }
        if (track != null) {
            String desc = track.describe(this, AppState.INSTANCE.getUserInfo().getFormatOptions(), false);
            if (TextUtils.isEmpty(desc)) {
                if (TrackManager.instance.isTracking()) {
                    desc = getString(R.string.notification_tracking_1_);
                } else {
                    desc = getString(R.string.lbl_track);
                }
            }

            trackingInfo.setText(desc);
        } else {
            trackingInfo.setText("");
        }
        trackGraph.refreshTrack(track);
    }

    private void selectMeeting(MeetingInfo  meeting) {
        mapView.selectItem(meeting, false);
    }

    /**
     * Runs on the main thread after a track starts. It shows the panel and menu state for
     * recording, redraws the active tracks, centres on the user and points the graph at the new
     * track. The ticker is removed and then posted with a 1 ms delay, so the first sync label
     * appears almost at once and only one ticker chain exists.
     */
    private void onTrackStartedUi() {
        updateTrackingUi();
        updateMenuVisibility();

        mapView.setTracks(TrackManager.instance.getActiveTracks());
        mapView.centerOnMyLocation();

        trackGraph.setTrack(TrackManager.instance.getCurrentTrack());
        handler.removeCallbacks(trackTimeTicker);
        handler.postDelayed(trackTimeTicker, 1);
    }

    /**
     * Queued as pendingAction after the track list returns with a chosen track. It does nothing
     * when no stopped track is set.
     */
    private void zoomToTrack() {
        Track track = TrackManager.instance.getLastStoppedTrack();
        if (track != null) {
            mapView.zoomToSpan(track);
        }
    }

    /**
     * Runs on the main thread after a track stops. When neither a current nor a stopped track is
     * left, the graph panel collapses and the plum is hidden. The graph is then set to the last
     * stopped track, which can be null.
     */
    private void onTrackStoppedUi() {
        updateTrackingUi();
        updateMenuVisibility();

        mapView.setTracks(TrackManager.instance.getActiveTracks());

        if ((TrackManager.instance.getLastStoppedTrack() == null) && (TrackManager.instance.getCurrentTrack() == null)) {
            trackGraphPanel.setVisibility(View.GONE);
            trackingGraphIcon.setImageResource(R.drawable.ic_arrow_up);
            trackGraph.setPlumActive(View.GONE);
        }
        trackGraph.setTrack(TrackManager.instance.getLastStoppedTrack());
    }

    private void selectSpot(MapMarker spot) {
        mapView.selectItem(spot, false);
    }

    /**
     * Completion callback of mapView.loadTile in startOfflineMap, so pendingMap must still be set
     * when it runs. The thumbnail is saved into the map's data folder and then recycled, so the
     * bitmap must not be used afterwards. The screen returns to map view, and MapNameActivity
     * receives the map's details and bounds. Its result comes back under
     * REQ_CODE_ENTER_OFFLINE_MAP_INFO and leads to downloadOfflineMap.
     */
    private void openMapNameScreen(Location locationMin, Location locationMax, Location locationCenter, Bitmap thumb) {
        if (thumb != null) {
            StartNewMapActivity.saveThumbnail(thumb, pendingMap.getDataPath());
            thumb.recycle();
        }
        switchMode(MODE_MAP_VIEW);
        Intent nameIntent = new Intent(getApplicationContext(), MapNameActivity.class);
        nameIntent.putExtra("id", pendingMap.getMapId());
        nameIntent.putExtra("name", pendingMap.getInfo().name);
        nameIntent.putExtra("descr", pendingMap.getInfo().description);
        nameIntent.putExtra("thumb-file", pendingMap.getInfo().getThumbFilePath());
        nameIntent.putExtra("new", true);
        nameIntent.putExtra("online", true);
        nameIntent.putExtra("location_min", locationMin);
        nameIntent.putExtra("location_max", locationMax);
        nameIntent.putExtra("location_center", locationCenter);
        startActivityForResult(nameIntent, REQ_CODE_ENTER_OFFLINE_MAP_INFO);
    }

    private void selectPlace(Place place) {
        mapView.selectItem(place, false);
    }

    /**
     * Friends source callback. Passing null keeps the stored list and only re-renders it.
     */
    @Override
    public void onCleared() {
        refreshFriends(null);
    }

    /**
     * Called on the main thread through refreshFriends. A null argument keeps the current entries.
     * When sharing is off the map gets an empty list, while the gallery still receives
     * this.friends and then clears itself because sharing is off.
     */
    private void setFriendsList(FriendList friends) {
        if (friends != null) {
            this.friends.clear();
            this.friends.addAll(friends);
        }
        if (AppState.INSTANCE.isSharing()) {
            mapView.setFriends(this.friends);
        } else {
            mapView.setFriends(new FriendList());
        }

        refreshFriendsGallery(this.friends);
    }

    /**
     * Called for every new point of a recorded track, possibly off the main thread, so the text
     * refresh is posted.
     */
    @Override
    public void onDataChanged(Track track, TrackPoint e) {
        postTrackingInfoUpdate();
    }

    private void refreshMap() {
        mapView.zoomToPlaces();
    }

    @Override
    public void onMeetingUpdated(MeetingInfo meeting, MeetingList meetings) {
        refreshMeetings(meetings);
    }

    /**
     * Main-thread side of refreshMeetings. A null argument keeps the current entries. The same
     * list object is passed to the map each time.
     */
    private void setMeetingsList(MeetingList meetings) {
        if (meetings != null) {
            this.meetings.clear();
            this.meetings.addAll(meetings);
        }
        mapView.setMeetings(this.meetings);
    }

    /**
     * Cancel button handler for the adjust-location footer.
     */
    protected void onCancelAdjustLocation() {
        SylatraLog.logInfo("MapViewAvtivity", "onCancelAdjustLocation");
        switchMode(MODE_MAP_VIEW);
    }

    /**
     * Positive button of the first-time adjust explanation. It closes the dialog and then checks
     * that a usable location fix exists.
     */
    private void onContinueAdjust(DialogInterface dialog, int which) {
        dialog.cancel();
        doAdjustLocation();
    }

    /**
     * Without the fine location permission it asks for it, and on success onPermissionsGranted
     * calls this method again. Otherwise it lets the active view try to centre on the user first.
     * When that returns false, the last known fix is used: with no fix a toast is shown, with no
     * installed map near the fix the user is offered the online map, and otherwise the user picks
     * from the nearby maps.
     */
    private void locateMe() {
        SylatraLog.logInfo("MapViewAvtivity", "locateMe");
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (! EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this, getString(R.string.my_location_permission_rationale), PERM_REQ_ACCESS_FINE_LOCATION, permissions);
            return;
        }
        if (mapView.centerOnMyLocation()) {
            return;
        }
        Location loc = AppState.INSTANCE.getCurLocation();
        if (loc == null) {
            ActivityUtils.showToast(this, getString(R.string.toast_no_location_available), Toast.LENGTH_SHORT);
        } else {
            MapList maps = MapRepository.INSTANCE.getMyMaps().filterNear(loc);

            if (maps.isEmpty()) {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
                builder.setMessage(R.string.message_would_you_like_to_see_online_map_instead_).setCancelable(true).setPositiveButton(R.string.btn_yes, (dialog, which) -> onShowOnlineMap(dialog, which)).setNegativeButton(R.string.btn_no, (dialog, which) -> onCancelLocateDialog(dialog, which));
                AlertDialog dlg = builder.create();
                dlg.setTitle(getString(R.string.title_you_are_not_on_current_map));
                dlg.show();
            } else {
                // The online map is inserted at index 0 so that the dialog's item index matches
                // the maps list that onMapPicked reads.
                maps.add(0, OnlineMapSource.INSTANCE);

                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.title_please_pick_a_map);

                // -1 means no item is preselected in the single-choice list.
                builder.setSingleChoiceItems(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, maps), -1, (dialog, which) -> onMapPicked(maps, dialog, which));
                builder.create().show();
            }
        }
    }

    /**
     * Clears the selected map item before switching views, so no stale selection is carried onto
     * the online map.
     */
    private void onShowOnlineMap(DialogInterface dialog, int which) {
        mapView.selectItem(null, false);
        selectMap(OnlineMapSource.INSTANCE);
        mapView.centerOnMyLocation();
        dialog.cancel();
    }

    /**
     * which is the dialog row index, and it maps straight into maps because the list adapter was
     * built from the same MapList.
     */
    private void onMapPicked(MapList maps, DialogInterface dialog, int which) {
        dialog.dismiss();
        mapView.selectItem(null, false);
        selectMap((MapInfo) maps.get(which));
        mapView.centerOnMyLocation();
    }

    private static void onCancelLocateDialog(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    /**
     * Runs once the drawer has closed. Every item goes through the options-menu path, and the fade
     * transition is applied to all items except starting and stopping tracking.
     */
    private void onMenuItemSelectedDeferred(MenuItem item) {
        onOptionsItemSelected(item);
        if (item.getItemId() != R.id.stop_tracking && item.getItemId() != R.id.start_tracking) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * A map id of "-1" stands for the online map. If the meeting's map is not installed but the
     * meeting has a location, the online map is used instead; with neither, a toast is shown and
     * the meeting is still selected. Removing and adding the meeting moves it to the end of the
     * shared list. The map changes only when the target differs from currentMap.
     */
    private void locateMeeting(MeetingInfo meeting) {
        SylatraLog.logInfo("MapViewAvtivity", "locateMeeting");
        if (meeting == null) { return; }

        String mapId = meeting.mapId;
        if ("-1".equals(mapId)) {
            mapId = OnlineMapSource.INSTANCE.getMapId();
        }

        MapRepository mapRepository = MapRepository.INSTANCE;
        MapList maps = mapRepository.getMyMaps();
        MapInfo map = maps.findById(mapId);
        if (map == null && meeting.getLocation() != null) {
            map = OnlineMapSource.INSTANCE;
        }
        if (map == null) {
            ActivityUtils.showToastResId(this, R.string.toast_cannot_show_meeting_location, Toast.LENGTH_SHORT);
        } else {
            mapRepository.setActiveMap(map.getMapId());
        }

        this.meetings.remove(meeting);
        this.meetings.add(meeting);

        if (map != null && map != currentMap) {
            selectMap(map);
        }

        mapView.selectItem(meeting, true);
    }

    @Override
    public void onMeetingAction(MeetingInfo meeting, String action) {
        refreshMeetings(null);
    }

    /**
     * Callback from MapRendererInitializer.initialize. It only logs which renderer was loaded.
     */
    private static void logRendererVersion(MapRendererInitializer.MapRenderer renderer) {
        SylatraLog.logInfo("MapViewAvtivity", "map renderer version: " + renderer);
    }

    /**
     * Closes the drawer and hands the item to the toggle listener, so its action runs only as the
     * drawer settles closed. Returning true marks the item as handled.
     */
    private boolean onNavigationItemSelected(DrawerLayout drawer, DrawerToggleListener drawerToggle, final MenuItem item) {
        drawer.closeDrawer(Gravity.START, true);
        drawerToggle.setPendingAction(() -> onMenuItemSelectedDeferred(item));
        return true;
    }

    /**
     * Pushes the profile row below the system bars. The base padding comes from the dimension
     * resource on every call, so insets never add up: with 16 px base and a 24 px top inset the
     * padding is 40, and a second call with the same inset still gives 40. The insets are returned
     * unconsumed so other listeners see them too.
     */
    private WindowInsetsCompat onApplyWindowInsets(View profileView, View navHeader, WindowInsetsCompat insets) {
        int topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;

        profileView.setPadding(profileView.getPaddingLeft(), getResources().getDimensionPixelSize(R.dimen.nav_header_padding) + topInset,
                profileView.getPaddingRight(), profileView.getPaddingBottom());
        return insets;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("MapViewAvtivity");

        super.onCreate(savedInstanceState);

        SharedPreferences prefs = AppContext.instance.getPrefs();
        // The online map type is restored from preferences before any map is selected, so
        // selectMapView can already tell whether the online map should use the Google view.
        OnlineMapSource.INSTANCE.setMapType(prefs.getInt("online_map_type", OnlineMapSource.getDefaultMapId()));
        // Created here but inactive until startListening in onResume.
        mapDrawerPresenter = new CompassSensorListener(this);

        View root = getLayoutInflater().inflate(R.layout.activity_main, null);

        setContentView(root);

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Subclass of the drawer toggle that also refreshes the profile header and drawer menu
        // each time the drawer finishes opening, so registration and tracking changes made
        // elsewhere show up.
        DrawerToggleListener drawerToggle = new DrawerToggleListener(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                updateNavHeader();
            }
        };
        drawer.addDrawerListener(drawerToggle);
        // Matches the toolbar drawer icon to the drawer's current state.
        drawerToggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(item -> onNavigationItemSelected(drawer, drawerToggle, item));
        // Header view 0 holds the profile, download, create and tile-download rows wired below.
        navHeader = (ViewGroup) navigationView.getHeaderView(0);
        updateNavHeader();

        View profile = navHeader.findViewById(R.id.my_profile);
        ViewCompat.setOnApplyWindowInsetsListener(navHeader, (v, insets) -> onApplyWindowInsets(profile, v, insets));

        profile.setOnClickListener(v -> onProfileClicked(drawer, drawerToggle, v));

        View downloadMap = navHeader.findViewById(R.id.download_map);
        downloadMap.setOnClickListener(v -> onDownloadMapClicked(drawer, drawerToggle, v));

        View createMap = navHeader.findViewById(R.id.create_map);
        createMap.setOnClickListener(v -> onCreateMapClicked(drawer, drawerToggle, v));

        View downloadTiles = navHeader.findViewById(R.id.download_tiles);
        downloadTiles.setOnClickListener(v -> onDownloadTilesClicked(drawer, drawerToggle, v));

        // The stored server map count is floored at 14300 and then rounded down to whole hundreds:
        // 15678 gives 15600, and a stored 9000 gives 14300.
        int numMaps = Math.max(prefs.getInt("total_maps_on_server", 14300), 14300);
        numMaps = (numMaps / 100) *100;
        ((TextView) navHeader.findViewById(R.id.download_map_info)).setText(AppContext.instance.plurals.format(R.plurals.lbl_all_maps, numMaps, Integer.valueOf(numMaps)));

        // Runs after every layout pass. updateTrackGraphHeight requests a new layout only when the
        // computed height differs, so this cannot loop.
        root.getViewTreeObserver().addOnGlobalLayoutListener(this::updateTrackGraphHeight);

        imageLoader = new ImageLoader(R.drawable.thumb_map_default, R.drawable.thumb_loading);
        // showMapMenu is the adapter's callback for a map row. It opens the map info screen, or
        // the area-creation flow for the online map.
        mapsAdapter = new MapListAdapter(imageLoader, this::showMapMenu);

        mapsPopup = new ListPopupWindow(this);
        mapsPopup.setAdapter(mapsAdapter);
        mapsPopup.setAnchorView(findViewById(R.id.spinner_anchor));
        // Modal, so touches outside close the popup instead of reaching the map.
        mapsPopup.setModal(true);

        mapsPopup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.maps_dropdown_background));
        mapsPopup.setVerticalOffset(getResources().getDimensionPixelSize(R.dimen.list_popup_offset));

        titleView = toolbar.findViewById(R.id.title);
        subtitleView = toolbar.findViewById(R.id.subtitle);
        spinnerIcon = toolbar.findViewById(R.id.spinner_icon);
        // The toolbar is passed through so the map switch can be posted on it after the popup
        // closes.
        mapsPopup.setOnItemClickListener((parent, view, position, id) -> onMapSpinnerItemSelected(toolbar, parent, view, position, id));

        View spinner = toolbar.findViewById(R.id.spinner);
        spinner.setOnClickListener(v -> onSpinnerClicked(v));

        ActivityUtils.ignoreActivity(this);

        reticle = root.findViewById(R.id.reticle);
        footerAdjust = root.findViewById(R.id.footer_adjust_location);
        cropView = root.findViewById(R.id.cropview);
        downloadTilesInfo = root.findViewById(R.id.download_tiles_info);
        footerDownload = root.findViewById(R.id.footer_download_tiles);
        footerNormal = root.findViewById(R.id.footer_nomal);
        scaleView = root.findViewById(R.id.scale_view);

        Button button = root.findViewById(R.id.cancel_adjust_location);
        button.setOnClickListener(v -> onCancelAdjustClicked(v));

        button = root.findViewById(R.id.add_anchor);
        button.setOnClickListener(v -> onAddAnchorClicked(v));

        button = root.findViewById(R.id.cancel_download_tiles);
        button.setOnClickListener(v -> onCancelDownloadTilesClicked(v));

        button = root.findViewById(R.id.start_download_tiles);
        button.setOnClickListener(v -> onStartDownloadTilesClicked(v));

        // Both fields point to the empty view until selectMap installs another view.
        mapView = emptyMapView = root.findViewById(R.id.emptyview);
        pictureView = root.findViewById(R.id.pictureview);
        pictureView.container = root.findViewById(R.id.pictureviewholder);
        // The Google view is built only when Play services are available. The renderer is
        // initialised before the view exists, and onCreate receives the saved state, as the map
        // view lifecycle requires. initMap prepares it while it stays inactive.
        if (AppContext.instance.checkPlayServices()) {
            MapRendererInitializer.initialize(this, MapRendererInitializer.MapRenderer.LEGACY, MapViewActivity::logRendererVersion);
            googleMapView = new ActivityMapView(this, new GoogleMapOptions());
            googleMapView.container = findViewById(R.id.googleview2);
            googleMapView.container.addView(googleMapView);
            googleMapView.onCreate(savedInstanceState);
            googleMapView.initMap();
        }

        // One observer is shared by all three views. Its reusable Location, UserMap and
        // DecimalFormat fields avoid allocating new objects on every onReady call.
        MapView.MapObserver mapViewObserver = new MapView.MapObserver() {
            private final Location topLeft = new Location("");
            private final Location bottomRight = new Location("");
            private final UserMap downloadInfo = new UserMap();
            private final DecimalFormat decimalFormat = new DecimalFormat("0.00");

            // The progress indicator shows only when remain is 0 and is hidden for any other
            // value.
            @Override
            public boolean onScroll(int remain) {
                View pb = findViewById(R.id.progress);
                if (pb != null) {
                    pb.setVisibility(remain == 0 ? View.VISIBLE : View.GONE);
                }
                return true;
            }

            // Runs when a view has finished drawing a map. With the scale option on, the scale bar
            // gets the current metres per pixel and is metric unless the map is imperial. In
            // download mode it measures the crop rectangle with margin 90 and shows the estimated
            // zip size in MiB with two decimals, with the highest zoom: tileZip 5,242,880 shows as
            // "5.00".
            @Override
            public void onReady() {
                if (currentMap != null) {
                    if (AppState.INSTANCE.getUserInfo().isShowMapScale()) {
                        scaleView.updateScale(mapView.getMetersPerPixel(), ! currentMap.isImperial());
                    }

                    if (mode == MODE_DOWNLOAD_TILES) {
                        mapView.getCropBounds(topLeft, bottomRight, 90);
                        OnlineMapSource.INSTANCE.fillOfflineMap(topLeft.getLongitude(), topLeft.getLatitude(), bottomRight.getLongitude(), bottomRight.getLatitude(), downloadInfo);
                        String str = getString(R.string.lbl_download_info, decimalFormat.format(downloadInfo.tileZip / (float) (1024 * 1024)), Integer.valueOf(downloadInfo.geoZMax));
                        downloadTilesInfo.setText(str);
                    }
                }
            }

            // The view reports whether it can zoom further in or out, and the buttons follow.
            @Override
            public void onStateChanged(boolean zoomInEnabled, boolean zoomOutEnabled) {
                zoomInButton.setEnabled(zoomInEnabled);
                zoomOutButton.setEnabled(zoomOutEnabled);
            }
        };

        // All three views get the observer, but only the empty view starts active. selectMap moves
        // the active flag later.
        pictureView.setMapObserver(mapViewObserver);
        if (googleMapView != null) {
            googleMapView.setMapObserver(mapViewObserver);
        }
        emptyMapView.setMapObserver(mapViewObserver);

        emptyMapView.setActive(true);
        if (googleMapView != null) { googleMapView.setActive(false); }
        pictureView.setActive(false);


        locationButton = root.findViewById(R.id.location);
        locationButton.setOnClickListener(v -> onLocationClicked(v));

        zoomInButton = root.findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(v -> onZoomInClicked(v));

        zoomOutButton = root.findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(v -> onZoomOutClicked(v));

        zoomControls = root.findViewById(R.id.zoom_controls);

        friendsButton = root.findViewById(R.id.friends);
        friendsButton.setOnClickListener(v -> onFriendsClicked(v));

        compassPopup = new NavInfoPopup(this);
        currentSpeed = root.findViewById(R.id.current_speed);
        currentEle = root.findViewById(R.id.current_ele);
        currentEleIcon = root.findViewById(R.id.current_ele_icon);
        compass = root.findViewById(R.id.compass);
        // Settings for the compact on-screen compass: two text scales, black text with shadow, and
        // a dial that does not turn with the sensor heading.
        compass.smallTextScale = 8;
        compass.largeTextScale = 13;
        compass.textColor = Color.BLACK;
        compass.shadowEnabled = true;
        compass.rotateWithCompass = false;

        trackGraphPanel = root.findViewById(R.id.track_graph_panel);
        // The graph panel draws in a software layer with the drawing cache turned off.
        trackGraphPanel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        trackGraphPanel.setDrawingCacheEnabled(false);

        trackingPanel = root.findViewById(R.id.tracking_panel);
        trackingInfo = root.findViewById(R.id.tracking_info);
        // Tapping either the tracking text or the arrow icon opens or closes the graph panel.
        trackingInfo.setOnClickListener(v -> onTrackGraphToggle(v));

        trackingGraphIcon = root.findViewById(R.id.tracking_graph);
        trackingGraphIcon.setOnClickListener(v -> onTrackGraphToggle(v));

        trackingDiffSeparator = root.findViewById(R.id.tracking_diff_separator);
        trackingDiff = root.findViewById(R.id.tracking_diff);
        trackingDiff.setOnClickListener(v -> onTrackingDiffClicked(v));

        trackingControl = root.findViewById(R.id.tracking_control);

        trackGraph = root.findViewById(R.id.track_graph);
        TrackGraphScrollView parentScroller = root.findViewById(R.id.track_graph_scroller);

        // A long press opens the popup for trimming the end of a stopped track.
        trackGraph.setOnLongClickListener(v -> onTrackGraphLongClick(v));
        trackGraph.setParentScroller(parentScroller);
        // Moving the plum along the graph moves the map with it through onPlumChanged.
        trackGraph.setPlumListener((location, active) -> onPlumChanged(location, active));
        trackGraphScaleType = root.findViewById(R.id.track_graph_scale_type);
        // Switches the graph's x axis between distance and time.
        trackGraphScaleType.setOnClickListener(v -> onTrackingControlDefault(v));

        // One listener opens the navigation popup from the compass, the elevation text and the
        // speed text.
        View.OnClickListener listener = v -> onCompassClicked(v);
        compass.setOnClickListener(listener);
        currentEle.setOnClickListener(listener);
        currentSpeed.setOnClickListener(listener);

        trackingControl.setOnClickListener(v -> onTrackingControlClicked(v));

        meetingButton = root.findViewById(R.id.meeting);
        meetingButton.setOnClickListener(v -> onMeetingClicked(v));

        listPlacesButton = root.findViewById(R.id.list_places);
        listPlacesButton.setOnClickListener(v -> onListPlacesClicked(v));

        clearPlacesButton = root.findViewById(R.id.clear_places);
        clearPlacesButton.setOnClickListener(v -> onClearPlacesClicked(v));

        friendsGallery = root.findViewById(R.id.friends_gallery);

        // Each fix updates the shared location, redraws the user's marker and the navigation
        // popup, and reads the stored location back from AppState. Speed and elevation text are
        // cleared when the fix lacks them. Elevation goes through seaLevelAltitude, and its icon
        // is turned INVISIBLE rather than GONE so the row keeps its size.
        locationListener= new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                SylatraLog.logDebug("MapViewAvtivity", "LocationListener.onLocationChanged " + SylatraLog.describeLocation(location));
                AppState.INSTANCE.updateCurLocation(location);
                mapView.refreshMyLocation();
                Location loc = AppState.INSTANCE.getCurLocation();
                compassPopup.updateValues();
                if (loc.hasSpeed()) {
                    currentSpeed.setText(AppState.INSTANCE.getUserInfo().formatSpeed(loc.getSpeed()));
                } else {
                    currentSpeed.setText("");
                }
                if (loc.hasAltitude()) {
                    currentEle.setText(AppState.INSTANCE.getUserInfo().formatElevation(ElevationGrid.seaLevelAltitude(loc)));
                    // The icon is shown only when the user enabled the altitude display and a map
                    // is selected.
                    if (AppState.INSTANCE.getUserInfo().isShowCurrentAltitude() && currentMap != null) {
                        currentEleIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    currentEle.setText("");
                    currentEleIcon.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                SylatraLog.logDebug("MapViewAvtivity", "LocationListener.onStatusChanged: " + provider + " status:" + status);
            }

            @Override
            public void onProviderEnabled(String provider) {
                SylatraLog.logDebug("MapViewAvtivity", "LocationListener.onProviderEnabled: " + provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                SylatraLog.logDebug("MapViewAvtivity", "LocationListener.onProviderDisabled: " + provider);
            }
        };
        trackLocator = new LocationTracker(this);
        // Seeds the shared location with the last known fix so location-based features work before
        // the first update arrives.
        AppState.INSTANCE.updateCurLocation(trackLocator.getLastLocation());

        // Each registration here is paired with an unregistration in onDestroy. Track and
        // repository map listeners are instead tied to onResume and onPause.
        Friends.instance.addListener(this);
        MeetingsManager.instance.registerObserver(this);
        MapListHolder.INSTANCE.addListener(this);
        MapRepository.INSTANCE.registerMyMapsObserver(this);

        // Initial background loads of friends and meetings. Their results reach setFriendsList and
        // setMeetingsList on the main thread.
        friendsTask = new FriendsLoadTask(this);
        AsyncTaskRunner.execute(friendsTask);
        meetingsTask = new MeetingsLoadTask(this);
        AsyncTaskRunner.execute(meetingsTask);

        // Only portrait and landscape lock the orientation here. Any other stored value leaves the
        // manifest default, whereas onStart sets UNSPECIFIED for such values.
        savedOrientation = AppState.INSTANCE.getUserInfo().getDisplayOrientation();
        switch (savedOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }

        long time = System.currentTimeMillis();
        // Zero means this is the first creation in the process, so the last time is read from
        // preferences.
        if (lastActivityTime == 0) {
            lastActivityTime = prefs.getLong("activity", 0);
        }
        // a new session starts after four hours without activity
        if (lastActivityTime + 14400000L < time) {
            // Worked example: with a stored time of 1,000,000 ms, a session is counted only once
            // the clock passes 15,400,000 ms. The new time is stored at once so that recreating
            // the screen does not count the session again.
            lastActivityTime = time;
            prefs.edit().putLong("activity", lastActivityTime).apply();

            Map<String, String> params = new HashMap<>();
            // "N/A" is reported for unregistered users; registered users report whether sharing is
            // on.
            String status = "N/A";
            if (AppState.INSTANCE.isRegistered()) {
                status = AppState.INSTANCE.isSharing() ? "Yes" : "No";
            }
            params.put("Sharing", status);
            MapList maps = MapRepository.INSTANCE.getMyMaps();
            MapInfo map = maps.findById(MapRepository.INSTANCE.getActiveMap());
            if (map != null) {
                // The map type is reported by checking the online map first, then offline maps,
                // then uploaded and local picture maps.
                status = map == OnlineMapSource.INSTANCE ? OnlineMapSource.INSTANCE.current.name :
                        map.isOffline() ? "Offline" :
                                map.isUploaded() ? "Picture (Cloudmaps)" :
                                        "Picture (local)";
                params.put("Map", status);
            }
            int cnt = maps.size();
            // Map counts are bucketed: 37 maps report "> 20", exactly 100 reports "> 50", and 7
            // reports "7".
            if (cnt > 100) {
                status = "> 100";
            } else if (cnt > 50) {
                status = "> 50";
            } else if (cnt > 20) {
                status = "> 20";
            } else if (cnt > 10) {
                status = "> 10";
            } else {
                status = Integer.toString(cnt);
            }
            params.put("Maps count", status);

            // This local variable shadows the mode field for the rest of this block, so mode here
            // is the backup mode, not the screen mode.
            int mode = AppState.INSTANCE.getUserInfo().getGoogleDriveBackupMode();
            switch (mode) {
                case 0:
                    status = "Undecided";
                    break;
                case 1:
                    status = "Manual";
                    break;
                case 2:
                    status = "Wi-Fi";
                    break;
                case 3:
                    status = "Always";
                    break;
                default:
                    status = "unknown:" + AppState.INSTANCE.getUserInfo().getGoogleDriveBackupMode();
                    break;
            }
            params.put("Drive backup", status);

            Analytics.INSTANCE.logEventWithParams("Session", params);
        }

        // Sent once per process, and only on the first install.
        if (AppInfo.instance.firstInstall) {
            if (!firstTimeEnterSent) {
                firstTimeEnterSent = true;
                Analytics.INSTANCE.logEvent("First-time user - enter");
            }
        }

        // Lets the track manager restart recording if it was left running.
        TrackManager.instance.restartIfNeeded(this);

        LocationTracker.promptEnableGps(this);

        DriveBackupManager backupMgr = DriveBackupManager.instance;
        // Observed through the activity lifecycle, so the callback fires only while the screen is
        // started. showBackupPrompt reacts only to true.
        backupMgr.backupInProgress.observe(this, value -> showBackupPrompt(value));
        backupMgr.checkBackup();

        // The launch intent is handled here, and later ones arrive through onNewIntent.
        handleIntent(getIntent());

        // Diagnostic logging of permission state and whether a rationale is needed. It does not
        // change behaviour.
        SylatraLog.logInfo("MapViewAvtivity", "permission.ACCESS_FINE_LOCATION=" + ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) +
                " need-rationale=" + ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION));
        SylatraLog.logInfo("MapViewAvtivity", "permission.ACCESS_COARSE_LOCATION=" + ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) +
                " need-rationale=" + ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SylatraLog.logInfo("MapViewAvtivity", "permission.ACCESS_BACKGROUND_LOCATION=" + ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) +
                    " need-rationale=" + ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        }
        SylatraLog.logInfo("MapViewAvtivity", "permission.READ_CONTACTS=" + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) +
                " need-rationale=" + ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS));
        SylatraLog.logInfo("MapViewAvtivity", "permission.READ_EXTERNAL_STORAGE=" + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) +
                " need-rationale=" + ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE));
        SylatraLog.logInfo("MapViewAvtivity", "permission.POST_NOTIFICATIONS=" + ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) +
                " need-rationale=" + ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SylatraLog.logInfo("MapViewAvtivity", "permission.READ_MEDIA_IMAGES=" + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) +
                    " need-rationale=" + ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES));
            SylatraLog.logInfo("MapViewAvtivity", "permission.READ_MEDIA_VIDEO=" + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) +
                    " need-rationale=" + ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_VIDEO));
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asked only when missing. The result needs no follow-up, since showDeniedPermissions
            // ignores this request code.
            String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
            if (!EasyPermissions.hasPermissions(this, permissions)) {
                EasyPermissions.requestPermissions(this, getString(R.string.notifications_permission_rationale), PERM_REQ_NOTIFICATION, permissions);
            }
        }
    }

    /**
     * Backup mode 1 is the value the session analytics label "Manual".
     */
    private static void disableDriveBackup(DialogInterface dlg, int which) {
        dlg.cancel();
        AppState.INSTANCE.getUserInfo().setGoogleDriveBackupMode(1);
    }

    private void openDriveBackup(DialogInterface dlg, int which) {
        startActivity(new Intent(this, DriveBackupActivity.class));
    }

    /**
     * The shared value is reset to false before the dialog appears, so each true signal produces
     * one prompt. The dialog is not cancelable, so the user has to choose one of its two buttons.
     */
    private void showBackupPrompt(Boolean inProgress) {
        if (Boolean.TRUE.equals(inProgress)) {
            DriveBackupManager.instance.backupInProgress.setValue(Boolean.FALSE);
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(R.string.google_drive_backup_education)
                    .setCancelable(false)
                    .setPositiveButton(R.string.menu_preferences, (dialog, which) -> openDriveBackup(dialog, which))
                    .setNegativeButton(R.string.btn_cancel, (dlg, which) -> disableDriveBackup(dlg, which));
            builder.create().show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_view_menu, menu);
        return true;
    }

    /**
     * Forwards destroy to the Google view, cancels the background tasks and clears their fields,
     * releases the thumbnail loader and removes the four listeners added in onCreate.
     */
    @Override
    public void onDestroy() {
        SylatraLog.logScreenDestroy("MapViewAvtivity");

        super.onDestroy();
        if (googleMapView != null) { googleMapView.onDestroy(); }
        if (friendsTask != null) {
            friendsTask.cancel(true);
            friendsTask = null;
        }
        if (meetingsTask != null) {
            meetingsTask.cancel(true);
            meetingsTask = null;
        }
        if (photoTask != null) {
            photoTask.cancel(true);
            photoTask = null;
        }
        if (placesTask != null) {
            placesTask.cancel(true);
            placesTask = null;
        }
        if (weatherTask != null) {
            weatherTask.cancel(true);
            weatherTask = null;
        }

        imageLoader.destroy();
        Friends.instance.removeListener(this);
        MeetingsManager.instance.unregisterObserver(this);
        MapListHolder.INSTANCE.removeListener(this);
        MapRepository.INSTANCE.unregisterMyMapsObserver(this);
    }

    /**
     * Passes low-memory events to the Google map view, whose lifecycle is managed by hand.
     */
    @Override
    public void onLowMemory() {
        SylatraLog.logInfo("MapViewAvtivity", "onLowMemory");
        super.onLowMemory();
        if (googleMapView != null) { googleMapView.onLowMemory(); }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SylatraLog.logInfo("MapViewAvtivity", "onNewIntent " + intent);
        handleIntent(intent);
    }

    /**
     * For the elevation item the check mark is set to the opposite of the current flag, and
     * onElevation then flips the flag itself, so both end up the same. This reads currentMap, so a
     * map has to be selected when this item is used.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.elevation) {
            item.setChecked(!currentMap.getInfo().elevationFlag);
        }

        return onMenuItemSelected(item.getItemId());
    }

    /**
     * Pause runs in a fixed order: store the activity time, detach the track and repository
     * listeners, stop the compass, save the picture view state, pause the Google view, stop
     * location updates, remember the shown map as active so onResume reselects it, stop the view,
     * the poller and the ticker, and finally leave any special mode.
     */
    @Override
    public void onPause() {
        SylatraLog.logInfo("MapViewAvtivity", "onPause");

        lastActivityTime = System.currentTimeMillis();
        AppContext.instance.getPrefs().edit().putLong("activity", lastActivityTime).apply();

        TrackManager.instance.getNotifier().unregisterObserver(this);
        MapRepository.INSTANCE.setMapsListener(null);
        mapDrawerPresenter.stopListening(this);
        pictureView.saveMapState();
        if (googleMapView != null) { googleMapView.onPause(); }
        trackLocator.removeLocationUpdates(locationListener);
        if (currentMap != null) {
            MapRepository.INSTANCE.setActiveMap(currentMap.getMapId());
        }
        mapView.stop();

        locationPoller.stop();
        handler.removeCallbacks(trackTimeTicker);

        // Adjust and download modes are left on pause, so the screen always resumes in normal map
        // view.
        switchMode(MODE_MAP_VIEW);
        super.onPause();
        SylatraLog.logInfo("MapViewAvtivity", "onPause: ended");
    }

    /**
     * Returning false in adjust mode hides the menu entirely. Download mode shows only the
     * download-type entry, and normal mode shows entries based on the selected map.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mode == MODE_ADJUST_LOCATION) {
            return false;

        } else if (mode == MODE_DOWNLOAD_TILES) {
            menu.findItem(R.id.map_download_type).setVisible(true);
            menu.findItem(R.id.map_layers).setVisible(false);
            menu.findItem(R.id.info).setVisible(false);
        } else {
            menu.findItem(R.id.map_download_type).setVisible(false);
            if (currentMap == null) {
                menu.findItem(R.id.map_layers).setVisible(false);
                menu.findItem(R.id.info).setVisible(false);
            } else {
                menu.findItem(R.id.map_layers).setVisible(currentMap == OnlineMapSource.INSTANCE);
                menu.findItem(R.id.info).setVisible(currentMap != OnlineMapSource.INSTANCE);
                menu.findItem(R.id.map_options).setVisible(currentMap != OnlineMapSource.INSTANCE);
                menu.findItem(R.id.news).setVisible(currentMap != OnlineMapSource.INSTANCE && !TextUtils.isEmpty(currentMap.getTwitter()));
                menu.findItem(R.id.elevation).setVisible(currentMap.getInfo().hasElevation);
                menu.findItem(R.id.elevation).setChecked(currentMap.getInfo().elevationFlag);
                menu.findItem(R.id.ski_report).setVisible(! TextUtils.isEmpty(currentMap.getSkiReportUrl()));
                menu.findItem(R.id.weather).setVisible(false);

                URL website = null;
                String web = currentMap.getInfo().web;
                if (! TextUtils.isEmpty(web)) {
                    try {
                        website = new URL(web);
                    } catch (MalformedURLException e1) {
                        try {
                            website = new URL("https://" + web);
                        } catch (MalformedURLException e2) {
                            website = null;
                        }
                    }
                }
                menu.findItem(R.id.website).setVisible(website != null);
            }
        }
        // Both place entries stay hidden in every mode.
        menu.findItem(R.id.places_all).setVisible(false);
        menu.findItem(R.id.places_search).setVisible(false);

        return true;
    }

    @Override
    protected void onResume() {
        resumeCount++;
        SylatraLog.logInfo("MapViewAvtivity", "onResume");
        super.onResume();

        if (googleMapView != null) { googleMapView.onResume(); }
        lastActivityTime = System.currentTimeMillis();

        TrackManager.instance.getNotifier().registerObserver(this);
        MapRepository.INSTANCE.setMapsListener(this);
        trackLocator.requestBestLocationUpdates(0L, 0.0f, locationListener);
        mapDrawerPresenter.startListening(this);

        SharedPreferences prefs = AppContext.instance.getPrefs();
        if (googleMapView != null)
            googleMapView.setMapType(prefs.getInt("gmap_type", OnlineMapSource.getDefaultMapId()));

        // Storage is refreshed before reading the map list, so maps added or removed while the
        // screen was hidden are seen.
        MapRepository.INSTANCE.refreshMapStorage();
        MapList maps = MapRepository.INSTANCE.getMyMaps();
        String mapId = MapRepository.INSTANCE.getActiveMap();
        MapInfo search = maps.findById(mapId);
        // When the stored active id matches no installed map, the newest map is chosen if there is
        // more than one map or the id is not empty. With one map and an empty id, search stays
        // null and the empty view is shown.
        if ((search == null) && ((maps.size() > 1) || (! "".equals(mapId)))) {
            search = maps.newest();
        }
        // Taken before selectMap replaces currentMap, and compared below so the location
        // permission is asked for only when the shown map changed.
        String prevMapId = currentMap != null ? currentMap.getMapId() : "";
        selectMap(search);

        pictureView.restoreMapState();
        AppState.INSTANCE.schedulePosUpdateIfNeeded(true, false);

        locationPoller.start(12000L, 99000L);

        // Runs after selectMap, so the selection or zoom queued by onActivityResult applies to the
        // view that was just made active.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
        MeetingInfo recent = null;
        try {
            recent = MeetingsManager.instance.loadMeetings().findNextActive();
        } catch (ServerException e) {
            SylatraLog.logErrorWithThrowable("MapViewAvtivity", "onResume: failed to get most actual meeting", e);
        }
        // The button shows the next active meeting only when it starts within 24 hours (86,400,000
        // ms): red when it starts within one hour (3,600,000 ms), blue otherwise. A meeting in 30
        // minutes shows red, one in 5 hours shows blue, and one in 2 days hides the button.
        if ((recent != null) && (recent.time < System.currentTimeMillis() + 86400000L)) {
            if (recent.time < System.currentTimeMillis() + 3600000L) {
                meetingButton.setImageResource(R.drawable.btn_meeting_red);
            } else {
                meetingButton.setImageResource(R.drawable.btn_meeting_blue);
            }
            meetingButton.setVisibility(View.VISIBLE);
        } else {
            meetingButton.setVisibility(View.GONE);
        }

        if (AppState.INSTANCE.isSharing()) {
            friendsButton.setImageResource(R.drawable.btn_people_on);
        } else {
            friendsButton.setImageResource(R.drawable.btn_people_off);
        }

        // Overlay controls follow the user's display options only while a map is shown. Without a
        // map they are all hidden.
        UserInfo user = AppState.INSTANCE.getUserInfo();
        if (currentMap != null) {
            compass.setVisibility(user.isShowCompass() ? View.VISIBLE : View.GONE);
            currentEle.setVisibility(user.isShowCurrentAltitude() ? View.VISIBLE : View.GONE);
            // The elevation icon also needs elevation text already present, so it stays hidden
            // until a fix with altitude has arrived.
            currentEleIcon.setVisibility(user.isShowCurrentAltitude() && ! TextUtils.isEmpty(currentEle.getText()) ? View.VISIBLE : View.GONE);
            currentSpeed.setVisibility(user.isShowCurrentSpeed() ? View.VISIBLE : View.GONE);
            zoomControls.setVisibility(user.isShowZoomButtons() ? View.VISIBLE : View.GONE);
            scaleView.setVisibility(user.isShowMapScale() ? View.VISIBLE : View.GONE);
            if (! currentMap.getMapId().equals(prevMapId)) {
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                if (! EasyPermissions.hasPermissions(this, permissions)) {
                    EasyPermissions.requestPermissions(this, getString(R.string.my_location_permission_rationale), PERM_REQ_ACCESS_FINE_LOCATION, permissions);
                }
            }
        } else {
            compass.setVisibility(View.GONE);
            currentEle.setVisibility(View.GONE);
            currentEleIcon.setVisibility(View.GONE);
            currentSpeed.setVisibility(View.GONE);
            zoomControls.setVisibility(View.GONE);
            scaleView.setVisibility(View.GONE);
        }
        locationButton.setKeepScreenOn(user.isKeepScreenOn());

        // The ticker restarts only when both a current track and a stopped track exist, the case
        // in which a sync label is shown.
        if ((TrackManager.instance.getCurrentTrack() != null) && (TrackManager.instance.getLastStoppedTrack() != null)) {
            handler.removeCallbacks(trackTimeTicker);
            handler.postDelayed(trackTimeTicker, 1000);
        }

        NotificationHelper.INSTANCE.cancelTrackingStoppedNotification(getApplicationContext());

        // Syncs the installed maps with the active map id, then offers pending map updates.
        MapRepository.INSTANCE.syncMyMaps(MapRepository.INSTANCE.getActiveMap());
        checkMapUpdates();

        SylatraLog.logInfo("MapViewAvtivity", "onResume: ended");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (googleMapView != null) { googleMapView.onSaveInstanceState(outState); }
    }

    /**
     * Prefills the system search with the last query. Returning true reports that the search was
     * started.
     */
    @Override
    public boolean onSearchRequested() {
        SylatraLog.logInfo("MapViewAvtivity", "onSearchRequested");
        startSearch(searchQuery, true, null, false);
        return true;
    }

    @Override
    public void onStart() {
        SylatraLog.logInfo("MapViewAvtivity", "onStart");
        super.onStart();

        // Applies the orientation again when the preference changed while the screen was stopped.
        // Unknown values unlock the orientation.
        if (savedOrientation != AppState.INSTANCE.getUserInfo().getDisplayOrientation()) {
            savedOrientation = AppState.INSTANCE.getUserInfo().getDisplayOrientation();
            switch (savedOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;

                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        }

        if (AppState.INSTANCE.getUserInfo().isTrackingShowPhotos()) {
            FileEntryList list = TrackManager.instance.getActiveTracks();
            // Photos are imported only when active tracks exist and the storage permission is
            // granted; 0 is PackageManager.PERMISSION_GRANTED. Any previous import is cancelled
            // first.
            if ((! list.isEmpty()) && (ContextCompat.checkSelfPermission(this, CameraPhotoLoadTask.storagePermission) == 0)){
                if (photoTask != null) { photoTask.cancel(true); }
                photoTask = new PhotoImportTask(this, list);
                AsyncTaskRunner.execute(photoTask);
            }
        }

        if (googleMapView != null) { googleMapView.onStart(); }
    }

    @Override
    public void onStop() {
        SylatraLog.logInfo("MapViewAvtivity", "onStop");
        super.onStop();
        // The photo observer lives only between start and stop. It is registered again through
        // updatePhotoObserver, which selectMap calls from onResume.
        if (photosObserverRegistered) {
            getContentResolver().unregisterContentObserver(photosObserver);
            photosObserverRegistered = false;
        }
        if (googleMapView != null) { googleMapView.onStop(); }
    }

    /**
     * Despite its name, this callback logs and handles a track start. The UI work is moved to the
     * main thread and the info text is scheduled as well.
     */
    @Override
    public void onTrackSelected(Track track) {
        SylatraLog.logInfo("MapViewAvtivity", "onTrackStarted");
        runOnUiThread(this::onTrackStartedUi);
        postTrackingInfoUpdate();
    }

    /**
     * Handles a track stop in the same way as onTrackSelected handles a start.
     */
    @Override
    public void onTrackFlagged(Track track, boolean emergency) {
        SylatraLog.logInfo("MapViewAvtivity", "onTrackStopped");
        runOnUiThread(this::onTrackStoppedUi);
        postTrackingInfoUpdate();
    }

    @Override
    public void onTrackLocated(Track track, Location lastLoc) {
        postTrackingInfoUpdate();
        // When a stopped track is being compared with a recording whose first point has just
        // arrived, sync mode 1 is applied once.
        if ((TrackManager.instance.getCurrentTrack() != null) &&
                (TrackManager.instance.getLastStoppedTrack() != null) &&
                (track.getPoints() != null) &&
                (track.getPoints().size() == 1)) {
            TrackSyncManager.instance.applySyncMode(1, false);
        }
    }

    @Override
    public void onTrackUpdated(Track track) {
    }

    /**
     * The choice is stored before the system dialog appears. A later denial switches it off again
     * in onPermissionsDenied or showDeniedPermissions.
     */
    private void onTrackPhotosPermissionYes(String[] permission, DialogInterface dialog, int which) {
        AppState.INSTANCE.getUserInfo().setTrackingShowPhotos(true);
        EasyPermissions.requestPermissions(this, getString(R.string.track_photos_permission_rationale), PERM_REQ_TRACK_PHOTOS, permission);
    }

    private static void onTrackPhotosDenied(DialogInterface dialog, int which) {
        AppState.INSTANCE.getUserInfo().setTrackingShowPhotos(false);
        dialog.cancel();
    }

    private static void onDismissDialog(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    /**
     * Called after tracking starts and after the tracks screen returns OK.
     */
    private void requestPhotoTracking() {
        String[] permissions = {CameraPhotoLoadTask.storagePermission};
        // The user is asked only when photo tracking is enabled and the storage permission is
        // missing. isTrackingPhotosUnset chooses between the yes/no question and the polite
        // rationale.
        if (AppState.INSTANCE.getUserInfo().isTrackingShowPhotos() && ! EasyPermissions.hasPermissions(this, permissions)) {
            if (AppState.INSTANCE.getUserInfo().isTrackingPhotosUnset()) {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
                builder.setMessage(R.string.track_photos_question).setCancelable(true).setPositiveButton(R.string.btn_yes, (dialog, which) -> onTrackPhotosPermissionYes(permissions, dialog, which)).setNegativeButton(R.string.btn_no, (dialog, which) -> onTrackPhotosDenied(dialog, which));
                builder.create().show();
            } else {
                EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, PERM_REQ_TRACK_PHOTOS, permissions)
                        .setRationale(getString(R.string.track_photos_permission_polite_rationale))
                        .setNegativeButtonText(R.string.btn_no)
                        .setPositiveButtonText(R.string.btn_yes)
                        .build());
            }
        }
    }

    /**
     * Back is handled in priority order: an open drawer closes, a special mode returns to map
     * view, an open graph panel collapses, and with no map selected the online map is shown with
     * its controls and a location permission request. Only after all of these does back leave the
     * screen.
     */
    @Override
    public void onBackPressed() {
        SylatraLog.logInfo("MapViewAvtivity", "onBackPressed");
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);

        } else if (mode != MODE_MAP_VIEW){
            switchMode(MODE_MAP_VIEW);

        } else if (trackGraphPanel.getVisibility() == View.VISIBLE) {
            trackGraphPanel.setVisibility(View.GONE);
            trackingGraphIcon.setImageResource(R.drawable.ic_arrow_up);
            trackGraph.setPlumActive(View.GONE);

        } else if (currentMap == null) {
            MapRepository.INSTANCE.setActiveMap("online");
            selectMap(OnlineMapSource.INSTANCE);
            UserInfo user = AppState.INSTANCE.getUserInfo();
            compass.setVisibility(user.isShowCompass() ? View.VISIBLE : View.GONE);
            currentEle.setVisibility(user.isShowCurrentAltitude() ? View.VISIBLE : View.GONE);
            currentEleIcon.setVisibility(user.isShowCurrentAltitude() && ! TextUtils.isEmpty(currentEle.getText()) ? View.VISIBLE : View.GONE);
            currentSpeed.setVisibility(user.isShowCurrentSpeed() ? View.VISIBLE : View.GONE);
            zoomControls.setVisibility(user.isShowZoomButtons() ? View.VISIBLE : View.GONE);
            scaleView.setVisibility(user.isShowMapScale() ? View.VISIBLE : View.GONE);

            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            if (! EasyPermissions.hasPermissions(this, permissions)) {
                EasyPermissions.requestPermissions(this, getString(R.string.my_location_permission_rationale),
                        PERM_REQ_ACCESS_FINE_LOCATION, permissions);
            }

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Lets the maps dropdown rows lay out again for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        SylatraLog.logInfo("MapViewAvtivity", "onConfigurationChanged");
        super.onConfigurationChanged(config);
        mapsAdapter.notifyDataSetChanged();
    }

    /**
     * Context menu items go through the same dispatcher as every other menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return onMenuItemSelected(item.getItemId());
    }

    /**
     * Friend and meeting callbacks can arrive off the main thread. refreshFriends and
     * refreshMeetings post the update there.
     */
    @Override
    public void onFriendUpdated(FriendList friends, Friend friend) {
        refreshFriends(friends);
    }

    @Override
    public void onMeetingChanged(MeetingInfo meeting) {
        refreshMeetings(null);
    }

    @Override
    public void onListRefreshed(MeetingList meetings) {
        refreshMeetings(meetings);
    }

    @Override
    public void onFriendChanged(FriendList friends, Friend friend) {
        refreshFriends(friends);
    }

    /**
     * Acts only when the repository reports an update and maps are pending. The update signature
     * is saved before the dialog is shown. One pending map opens its info page from the dialog,
     * while several open the install list.
     */
    private void checkMapUpdates() {
        MapRepository mapRepository = MapRepository.INSTANCE;
        if (mapRepository.hasMapsUpdate() && ! mapRepository.getPendingMaps().isEmpty()) {
            mapRepository.saveUpdateSignature();
            if (mapRepository.getPendingMaps().size() == 1) {
                MapInfo map = (MapInfo) mapRepository.getPendingMaps().get(0);
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
                builder.setMessage(getResources().getString(R.string.message_1_map_update, map.getName())).setCancelable(true).setPositiveButton(R.string.btn_ok, (dialog, which) -> openMapInfo(map, dialog, which));
                AlertDialog dlg = builder.create();
                dlg.setTitle(getString(R.string.app_name));
                dlg.show();
            } else {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
                // The pending count is passed twice: once to choose the plural form and once as
                // the format argument.
                builder.setMessage(AppContext.instance.plurals.format(R.plurals.message_n_map_updates, mapRepository.getPendingMaps().size(), mapRepository.getPendingMaps().size())).setCancelable(true).setPositiveButton(R.string.btn_ok, (dialog, which) -> openInstallMaps(dialog, which));
                AlertDialog dlg = builder.create();
                dlg.setTitle(getString(R.string.app_name));
                dlg.show();
            }
        }
    }

    /**
     * Repository callback moved to the main thread before it shows dialogs.
     */
    @Override
    public void onMapsChanged() {
        runOnUiThread(this::checkMapUpdates);
    }

    /**
     * Reselects the map only when the updated map is the one on screen.
     */
    @Override
    public void onMapUpdated(MapInfo map) {
        runOnUiThread(() -> refreshSelectedMap(map));
    }

    @Override
    public void onMapsReplaced(MapList newMaps) {
    }


    /**
     * Spot list changes are applied on the main thread.
     */
    @Override
    public void onChanged() {
        runOnUiThread(this::updateSpots);
    }

    @Override
    public void onLocationChanged(Friend friend) {
        refreshFriends(null);
    }

    /**
     * Opens the info screen through a view URI that carries the map's uid as the map parameter.
     */
    private void openMapInfo(MapInfo map, DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent myIntent = new Intent(getApplicationContext(), MapInfoActivity.class);
        myIntent.setAction(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse("cloudmaps://app/?map=" + map.info.uid));
        startActivity(myIntent);
    }

    private void openInstallMaps(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent myIntent = new Intent(getApplicationContext(), MyMapsActivity.class);
        myIntent.setAction(ACTION_INSTALL_MAP);
        startActivity(myIntent);
    }

    /**
     * The user's marker is redrawn only when updateHeading reports that the heading changed. The
     * popup's accuracy check and the compass animation run on every reading.
     */
    @Override
    public void onAzimuthChanged(float azimuth) {
        if (CompassView.updateHeading(azimuth)) {
            mapView.refreshMyLocation();
        }
        compassPopup.checkCompassAccuracy();

        compass.startRotation();
    }

    @Override
    public void onAccuracyChanged(int accuracy) {
    }

    /**
     * The observer is registered only while recording, with photos enabled and the storage
     * permission granted, and is removed as soon as any of these stops holding. The flag makes
     * repeated calls harmless. Descendant URIs are watched so each single new image is reported.
     */
    void updatePhotoObserver() {
        if ((TrackManager.instance.isTracking()) && (AppState.INSTANCE.getUserInfo().isTrackingShowPhotos()) &&
                (ContextCompat.checkSelfPermission(MapViewActivity.this, CameraPhotoLoadTask.storagePermission) == 0)) {
            if (! photosObserverRegistered) {
                photosObserverRegistered = true;
                getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, photosObserver);
            }
        } else {
            if (photosObserverRegistered) {
                getContentResolver().unregisterContentObserver(photosObserver);
                photosObserverRegistered = false;
            }
        }
    }

    /**
     * Each granted request resumes the action that needed it: starting a track with the location
     * check, photo prompt and toast; locating the user again; or resuming the last stopped track
     * if it still exists and nothing is recording.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List perms) {
        SylatraLog.logInfo("MapViewAvtivity", "onPermissionsGranted: requestCode=" + requestCode + " perms=" + perms);
        switch (requestCode) {
            case PERM_REQ_START_TRACKING:
                if (TrackDialogs.ensureLocationEnabled(this)) {
                    if (TrackManager.instance.startTracking(this)) {
                        requestPhotoTracking();
                        Toast.makeText(this, R.string.toast_tracking_started, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case PERM_REQ_ACCESS_FINE_LOCATION:
                locateMe();
                break;

            case PERM_REQ_RESUME_TRACKING:
                if ((TrackManager.instance.getLastStoppedTrack() != null) && ! TrackManager.instance.isTracking()) {
                    if (TrackDialogs.ensureLocationEnabled(this)) {
                        TrackManager.instance.resumeTrack(this, (Track) Preconditions.requireNonNull(TrackManager.instance.getLastStoppedTrack()));
                        Toast.makeText(this, R.string.toast_tracking_started, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Turns the photos option off when storage access is refused, so photo import is not
     * attempted.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List perms) {
        super.onPermissionsDenied(requestCode, perms);
        if (requestCode == PERM_REQ_TRACK_PHOTOS) {
            AppState.INSTANCE.getUserInfo().setTrackingShowPhotos(false);
        }
    }

    /**
     * Permanently refused location requests lead to a rationale that points to settings. Refused
     * photo access turns the option off, a refused notification request is ignored, and any other
     * code goes to the base class.
     */
    @Override
    public void showDeniedPermissions(int requestCode, List perms) {
        SylatraLog.logInfo("MapViewAvtivity", "onPermissionsPermanentlyDenied: requestCode=" + requestCode + " perms=" + perms);
        switch (requestCode) {
            case PERM_REQ_START_TRACKING:
            case PERM_REQ_RESUME_TRACKING:
                showSettingsRationale(getString(R.string.tracking_location_permission_rationale));
                break;

            case PERM_REQ_ACCESS_FINE_LOCATION:
                showSettingsRationale(getString(R.string.my_location_permission_rationale));
                break;

            case PERM_REQ_TRACK_PHOTOS:
                AppState.INSTANCE.getUserInfo().setTrackingShowPhotos(false);
                break;

            case PERM_REQ_NOTIFICATION:
                break;

            default:
                super.showDeniedPermissions(requestCode, perms);
                break;
        }
    }

    /**
     * Does nothing when the mode is unchanged. Download mode reads currentMap's subtitle, so
     * callers must select a map first; onDownloadTiles and onTilesMapTypeChosen do. Adjust mode
     * adds 50 percent margins to the picture view, and normal mode sets them back to 0.
     */
    protected void switchMode(int mode) {
        if (this.mode == mode) {
            return;
        }
        SylatraLog.logInfo("MapViewAvtivity", "switchMode: " + mode);

        this.mode = mode;
        mapView.setInteractive(mode == MODE_MAP_VIEW);
        invalidateOptionsMenu();

        if (mode == MODE_DOWNLOAD_TILES) {
            titleView.setText(R.string.title_download_map_area);
            subtitleView.setText(currentMap.getSubtitle());
            subtitleView.setVisibility(TextUtils.isEmpty(currentMap.getSubtitle()) ? View.GONE : View.VISIBLE);
            spinnerIcon.setVisibility(View.GONE);
        } else if (mode == MODE_ADJUST_LOCATION) {
            titleView.setText(R.string.title_adjust_location);
            subtitleView.setText(R.string.lbl_adjust_location);
            subtitleView.setVisibility(View.VISIBLE);
            spinnerIcon.setVisibility(View.GONE);
        } else {
            if (currentMap != null) {
                titleView.setText(currentMap.getName());
                subtitleView.setText(currentMap.getSubtitle());
                subtitleView.setVisibility(TextUtils.isEmpty(currentMap.getSubtitle()) ? View.GONE : View.VISIBLE);
                spinnerIcon.setVisibility(View.VISIBLE);
            } else {
                titleView.setText("");
                subtitleView.setText("");
                spinnerIcon.setVisibility(View.GONE);
            }
        }

        // Each mode shows exactly one footer: the download footer with the crop frame, the adjust
        // footer with the reticle, or the normal footer with the tracking panel.
        if (mode == MODE_DOWNLOAD_TILES) {
            footerNormal.setVisibility(View.GONE);
            trackingPanel.setVisibility(View.GONE);
            footerAdjust.setVisibility(View.GONE);
            reticle.setVisibility(View.GONE);
            footerDownload.setVisibility(View.VISIBLE);
            cropView.setVisibility(View.VISIBLE);
            ActivityUtils.showToastResId(this, R.string.toast_pan_and_zoom_select_area, Toast.LENGTH_SHORT);
        } else if (mode == MODE_ADJUST_LOCATION) {
            footerNormal.setVisibility(View.GONE);
            trackingPanel.setVisibility(View.GONE);
            footerAdjust.setVisibility(View.VISIBLE);
            reticle.setVisibility(View.VISIBLE);
            footerDownload.setVisibility(View.GONE);
            cropView.setVisibility(View.GONE);
            pictureView.setMarginsPercent(50);
        } else {
            footerAdjust.setVisibility(View.GONE);
            footerNormal.setVisibility(View.VISIBLE);
            updateTrackingUi();
            reticle.setVisibility(View.GONE);
            footerDownload.setVisibility(View.GONE);
            cropView.setVisibility(View.GONE);
            pictureView.setMarginsPercent(0);
        }
    }

    /**
     * Called after a repository update. It reselects the map only if it is still the one shown.
     */
    private void refreshSelectedMap(MapInfo map) {
        if ((map != null) && (map == currentMap)) {
            selectMap(map);
        }
    }

    private void selectMapFromList(MapInfo map) {
        selectMap(map);
    }

    /**
     * No map gives the empty view. The online map uses the Google view only when that view exists
     * and the current online type is a Google type. Every other map, including the online map with
     * another type, uses the picture view.
     */
    private MapView selectMapView(MapInfo map) {
        if (map == null) {
            return emptyMapView;
        }
        OnlineMapSource onlineMap = OnlineMapSource.INSTANCE;
        if (map == onlineMap && googleMapView != null && OnlineMapSource.isGoogleMapType(onlineMap.getCurrentId())) {
            return googleMapView;
        }
        return pictureView;
    }

    /**
     * Central map switch. It updates the title and drawer menu, records use time, refreshes the
     * dropdown, shows map-dependent controls in normal mode, stops the old view and swaps in the
     * new one, and then supplies friends, meetings, tracks, places, spots, the graph and the photo
     * observer. Calling it again with the same map rebuilds the layers, which PlacesTask and
     * onElevation rely on.
     */
    protected void selectMap(MapInfo map) {
        allowAutoSelect = false;
        SylatraLog.logInfo("MapViewAvtivity", "selectMap: " + (map != null ? map.getName() : "empty"));
        String prevMapId = currentMap != null ? currentMap.getMapId() : "";
        currentMap = map;
        updateMenuVisibility();
        if (currentMap != null) {
            if (mode == MODE_DOWNLOAD_TILES) {
                ActivityUtils.setTitleText(this, getString(R.string.title_download_map_area));
            } else {
                ActivityUtils.setTitleText(this, currentMap.getName());
            }
            currentMap.fileTimeCopy = System.currentTimeMillis();
            // The "used" plus id preference is written only when switching to another map. The
            // in-memory fileTimeCopy is updated on every call.
            if (! currentMap.getMapId().equals(prevMapId)) {
                AppContext.instance.getPrefs().edit().putLong("used" + currentMap.getMapId(), currentMap.fileTimeCopy).apply();
            }
        } else {
            ActivityUtils.setTitleText(this, "");
            ActivityUtils.setSubtitle(this, null);
        }
        if (currentMap != null) {
            // The dropdown keeps its previous items while no map is selected.
            mapsAdapter.setItems(MapRepository.INSTANCE.getMyMaps());
        }
        spinnerIcon.setVisibility(mode == MODE_MAP_VIEW && currentMap != null ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();

        if (currentMap != null) {
            titleView.setText(currentMap.getName());
            subtitleView.setText(currentMap.getSubtitle());
            subtitleView.setVisibility(TextUtils.isEmpty(currentMap.getSubtitle()) ? View.GONE : View.VISIBLE);
        } else {
            titleView.setText("");
            subtitleView.setText("");
        }

        // Sent once per process, for the first installed map a first-time user opens; the online
        // map does not count.
        if (currentMap != null && AppInfo.instance.firstInstall && !firstTimeMapSelectedSent && currentMap != OnlineMapSource.INSTANCE) {
            firstTimeMapSelectedSent = true;
            Analytics.INSTANCE.logEventWithParam("First-time user - map selected", "Map type", currentMap.getDisplayName());
        }

        if (mode == MODE_MAP_VIEW) {
            if (currentMap == null) {
                friendsButton.setVisibility(View.GONE);
                locationButton.setVisibility(View.GONE);
                trackingPanel.setVisibility(View.GONE);
                zoomControls.setVisibility(View.GONE);
            } else {
                friendsButton.setVisibility(View.VISIBLE);
                locationButton.setVisibility(View.VISIBLE);
                zoomControls.setVisibility(View.VISIBLE);
                updateTrackingUi();
            }
        }

        // The old view is stopped before it is swapped out. Only the new view is marked active,
        // and it then receives the map and all overlays.
        mapView.stop();
        MapView newView = selectMapView(map);
        if (newView != mapView) {
            mapView.setActive(false);
            mapView = newView;
            newView.setActive(true);
        }
        mapView.setInteractive(mode == MODE_MAP_VIEW);
        mapView.setMap(currentMap);
        // Friends are drawn only while sharing is on. Otherwise an empty list replaces them.
        if (AppState.INSTANCE.isSharing()) {
            mapView.setFriends(friends);
        } else {
            mapView.setFriends(new FriendList());
        }
        mapView.setMeetings(meetings);
        mapView.setTracks(TrackManager.instance.getActiveTracks());
        mapView.setPlaces(PlacesActivity.places);
        if (AppState.INSTANCE.getUserInfo().isShowSpots()) {
            mapView.setSpots(MapListHolder.INSTANCE.getSpots());
        } else {
            mapView.setSpots(new SpotList());
        }

        updateTrackingUi();
        refreshFriendsGallery(friends);

        // The place buttons appear only when the view reports places to show.
        if (mapView.hasPlaces()) {
            clearPlacesButton.setVisibility(View.VISIBLE);
            listPlacesButton.setVisibility(View.VISIBLE);
        } else {
            clearPlacesButton.setVisibility(View.GONE);
            listPlacesButton.setVisibility(View.GONE);
        }

        Track track = TrackManager.instance.getCurrentTrack();
        if (track == null) {
            track = TrackManager.instance.getLastStoppedTrack();
        }
        trackGraph.setTrack(track);
        if (track == null) {
            trackGraphPanel.setVisibility(View.GONE);
            trackingGraphIcon.setImageResource(R.drawable.ic_arrow_up);
            trackGraph.setPlumActive(View.GONE);
        }
        // The axis-type button is shown only for a track with positive duration.
        trackGraphScaleType.setVisibility(track == null || track.getDuration() <= 0L ? View.GONE : View.VISIBLE);

        updatePhotoObserver();
    }

    /**
     * Handles launch intents. A friendship route opens the friends screen for registered users. A
     * view intent selects a meeting by its appid extra, loads a track file by path, starts or
     * stops tracking for the tracking host by its last path segment, or otherwise imports the data
     * as a track file. A search intent stores the query and searches places.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // ignore intents replayed when the activity is launched from recent apps
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }
        String action = intent.getAction();
        if ("friendship".equals(intent.getStringExtra("route"))) {
            if (AppState.INSTANCE.isRegistered()) {
                startActivityForResult(new Intent(getApplicationContext(), FriendsActivity.class), REQ_CODE_COMPLETE_REGISTRATION);
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            String meetingId = intent.getStringExtra("appid");
            String trackPath = intent.getStringExtra("track");
            if (meetingId != null) {
                MeetingInfo meeting;
                try {
                    meeting = MeetingsManager.instance.loadMeetings().findById(meetingId);
                } catch (ServerException e) {
                    SylatraLog.logErrorWithThrowable("MapViewAvtivity", "failed to get meetings", e);
                    meeting = null;
                }
                if (meeting != null) {
                    locateMeeting(meeting);
                }
            } else if (trackPath != null) {
                AsyncTaskRunner.execute(new TrackLoadTask(this, trackPath));
            } else {
                Uri data = intent.getData();
                if (data != null) {
                    if (data.getHost() != null && data.getHost().equals("tracking.cloudmaps.example")) {
                        String command = data.getLastPathSegment();
                        if ("start".equals(command)) {
                            onMenuItemSelected(R.id.start_tracking);
                        } else if ("stop".equals(command)) {
                            onMenuItemSelected(R.id.stop_tracking);
                        }
                    } else {
                        AsyncTaskRunner.execute(new TrackImportTask(this, data));
                    }
                }
            }
        } else if (Intent.ACTION_SEARCH.equals(action)) {
            searchPlaces("", searchQuery = intent.getStringExtra("query"));
        }
    }

    /**
     * For installed maps the map is handed to MapInfoActivity through its static field, and
     * is_current tells it whether the map is on screen. The online map instead starts the flow for
     * saving an area offline.
     */
    private void showMapMenu(MapInfo map) {
        if (map != OnlineMapSource.INSTANCE) {
            Intent mapIntent = new Intent(getApplicationContext(), MapInfoActivity.class);
            mapIntent.putExtra("is_current", map == currentMap);
            MapInfoActivity.currentMap = map;
            startActivityForResult(mapIntent, REQ_CODE_SELECT_MAP);
        } else {
            onCreateMapArea();
        }
    }

    /**
     * The last row is the download entry. For a map row the title shows the tapped map at once,
     * but offline maps switch only at 100 percent loaded, so the title can show a map that is not
     * selected.
     */
    private void onMapSpinnerItemSelected(Toolbar toolbar, AdapterView<?> parent, View view, int position, long id) {

        if (position == (mapsAdapter.getCount() - 1)) {
            onMenuItemSelected(R.id.download_map);
            mapsPopup.dismiss();

        } else {
            final MapInfo map = mapsAdapter.getItem(position);
            if (map == null) {
                titleView.setText("");
                subtitleView.setText("");
                subtitleView.setVisibility(View.GONE);
            } else {
                titleView.setText(map.getName());
                subtitleView.setText(map.getSubtitle());
                subtitleView.setVisibility(TextUtils.isEmpty(map.getSubtitle()) ? View.GONE : View.VISIBLE);
            }

            mapsPopup.dismiss();

            // From the list, offline maps can be selected only once fully loaded (100 percent). The
            // post runs the switch on a later main-thread pass, after the popup has been
            // dismissed.
            if ((map != null) && (map != currentMap) && (! map.isOffline() || (map.getInfo().percentLoaded == 100))) {
                toolbar.post(() -> selectMapFromList(map));
            }
        }
    }

    /**
     * Opens only in normal mode. With more than 6 maps the list is limited to 6.25 rows plus the
     * background padding, so a partly visible row shows that it scrolls: with 64 px rows and 16 px
     * padding the height is 416 px. show is called again after a height change so the open popup
     * takes the new size.
     */
    private void onSpinnerClicked(View v) {
        if (mode != MODE_MAP_VIEW) { return; }

        mapsPopup.show();
        if (mapsAdapter.getCount() > 6) {
            Drawable d = mapsPopup.getBackground();
            Rect pad = new Rect();
            if (d != null) {
                d.getPadding(pad);
            }
            int height = (int) (getResources().getDimensionPixelSize(R.dimen.maps_popup_item_heigth) * 6.25f + pad.height());
            if (mapsPopup.getHeight() != height) {
                mapsPopup.setHeight(height);
                mapsPopup.show();
            }
        } else if (mapsPopup.getHeight() != ViewGroup.LayoutParams.WRAP_CONTENT) {
            mapsPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mapsPopup.show();
        }
    }

    /**
     * Most branches only set the active map and queue pendingAction, leaving onResume to reselect
     * the map and run the action. The numeric result codes are the values the child screens return
     * for a chosen item.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SylatraLog.logInfo("MapViewAvtivity", "onActivityResult");
        // Result 2 carries the chosen friend and map. The local list is filled from the friends
        // source if it is still empty, and the friend is moved to the end before being queued for
        // selection.
        if ((requestCode == REQ_CODE_COMPLETE_REGISTRATION) || (requestCode == REQ_CODE_REGISTRATION_FOR_TRACKING)) {
            if ((resultCode == 2) && (data != null)) {
                mapView.selectItem(null, false);

                String friendId = data.getStringExtra("user_id");
                String mapId = data.getStringExtra(EXTRA_MAP_ID);

                MapRepository mapRepository = MapRepository.INSTANCE;
                MapList maps = mapRepository.getMyMaps();
                MapInfo map = maps.findById(mapId);
                if ((map != null) && (currentMap != map)) {
                    mapRepository.setActiveMap(map.getMapId());
                }

                if (this.friends.isEmpty()) {
                    this.friends.addAll(Friends.instance.getFriends());
                }
                Friend friend = this.friends.findByUserId(friendId);
                if (friend != null) {
                    this.friends.remove(friend);
                    this.friends.add(friend);
                    pendingAction = () -> selectFriend(friend);
                }
            }
        } else if (requestCode == REQ_CODE_GET_TRACK) {
            if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                AsyncTaskRunner.execute(new TrackDialogs.ExportTrackTask(this, new File((String) Preconditions.requireNonNull(data.getStringExtra("file"))), data.getData(), TrackExporter.forMimeType(data.getStringExtra("mime"))));
            }
        } else if (requestCode == REQ_CODE_GET_PLACES) {
            // Result 5 selects the named place, and result 6 zooms to all places.
            if ((resultCode == 5) && (data != null)) {
                String place = data.getStringExtra("place_id");
                final Place pi = PlacesActivity.places.findByExactName(place);
                mapView.selectItem(null, false);

                pendingAction = () -> selectPlace(pi);

            } else if (resultCode == 6) {
                pendingAction = () -> refreshMap();
            }
        } else if (requestCode == REQ_CODE_GET_MEETINGS) {
            // Meetings are loaded directly if none are held yet. The map id comes from the result
            // or from the meeting, "-1" means online, and a meeting with a location falls back to
            // the online map.
            if ((resultCode == 7) && (data != null)) {
                String meetingId = data.getStringExtra("meeting_id");
                if (meetings.isEmpty()) {
                    try {
                        this.meetings.addAll(MeetingsManager.instance.loadMeetings());
                    } catch (ServerException e) {
                        SylatraLog.logErrorWithThrowable("MapViewAvtivity", "onActivityResult: failed getting meetings", e);
                    }
                }
                MeetingInfo meeting = meetings.findById(meetingId);
                if (meeting != null) {
                    mapView.selectItem(null, false);

                    String mapId = data.getStringExtra("map_id");
                    if (mapId == null) {
                        mapId = meeting.mapId;
                    }
                    if ("-1".equals(mapId)) {
                        mapId = OnlineMapSource.INSTANCE.getMapId();
                    }

                    MapRepository mapRepository = MapRepository.INSTANCE;
                    MapList maps = mapRepository.getMyMaps();
                    MapInfo map = maps.findById(mapId);
                    if (map == null && meeting.getLocation() != null) {
                        map = OnlineMapSource.INSTANCE;
                    }
                    if (map == null) {
                        ActivityUtils.showToastResId(this, R.string.toast_cannot_show_meeting_location, Toast.LENGTH_SHORT);
                    } else {
                        mapRepository.setActiveMap(map.getMapId());
                    }

                    compassPopup.dismiss();

                    meetings.remove(meeting);
                    this.meetings.add(meeting);

                    pendingAction = () -> selectMeeting(meeting);
                }
            }
        } else if (requestCode == REQ_CODE_GET_SPOTS) {
            // A spot that the shown picture map cannot place is looked up on the map whose id is
            // in the spot's note. If that map cannot place it either, or loading its points fails,
            // the online map is used. This sets the active map only, and onResume switches to it.
            if ((resultCode == 9) && (data != null)) {
                long spotId = data.getLongExtra("spot_id", -1);
                MapMarker spot = MapListHolder.INSTANCE.getSpots().findById(spotId);
                if (spot != null) {
                    mapView.selectItem(null, false);

                    if (currentMap == null) {
                        MapRepository mapRepository = MapRepository.INSTANCE;
                        MapList maps = mapRepository.getMyMaps();
                        currentMap = maps.findById(mapRepository.getActiveMap());
                    }
                    if (currentMap != null && currentMap != OnlineMapSource.INSTANCE) {
                        MapInfo.MapPoint pt = new MapInfo.MapPoint(0, 0);
                        if (! currentMap.findNearest(spot.getLocation().getLatitude(), spot.getLocation().getLongitude(), pt)) {
                            MapList maps = MapRepository.INSTANCE.getMyMaps();
                            MapInfo map = maps.findById(spot.note);
                            MapInfo spotMap = OnlineMapSource.INSTANCE;
                            if (map != null) {
                                try {
                                    map.ensurePoints();
                                    if (map.findNearest(spot.getLocation().getLatitude(), spot.getLocation().getLongitude(), pt)) {
                                        spotMap = map;
                                    }
                                } catch (ServerException e) {
                                    spotMap = OnlineMapSource.INSTANCE;
                                }
                            }
                            MapRepository.INSTANCE.setActiveMap(spotMap.getMapId());
                        }
                    }

                    pendingAction = () -> selectSpot(spot);
                }
            }
        } else if (requestCode == REQ_CODE_GET_TRACKS) {
            // Result 3 means a track was chosen: the active map becomes the track's map or the
            // online map, the graph opens unless recording, and zooming is queued. RESULT_OK
            // centres on the user and checks photo tracking.
            if (resultCode == 3) {
                mapView.selectItem(null, false);

                String mapId = data.getStringExtra("map_id");
                MapList maps = MapRepository.INSTANCE.getMyMaps();
                MapInfo map = maps.findById(mapId);
                MapRepository.INSTANCE.setActiveMap((map != null) ? map.getMapId() : OnlineMapSource.INSTANCE.getMapId());

                compassPopup.dismiss();
                if (! TrackManager.instance.isTracking()) {
                    trackGraphPanel.setVisibility(View.VISIBLE);
                    trackingGraphIcon.setImageResource(R.drawable.ic_arrow_down);
                }

                pendingAction = () -> zoomToTrack();
            } else if (resultCode == Activity.RESULT_OK) {
                mapView.centerOnMyLocation();

                requestPhotoTracking();
            }

        } else if (requestCode == REQ_CODE_ENTER_OFFLINE_MAP_INFO) {
            // Needs pendingMap still set, from startOfflineMap.
            if ((resultCode == Activity.RESULT_OK) && (data != null) && (pendingMap != null)) {
                String name = data.getStringExtra("name");
                String desc = data.getStringExtra("descr");
                downloadOfflineMap(name, desc);
            }
        } else if (requestCode == REQ_CODE_GET_MAPS) {
            // The online map type is read again because the maps screen may have changed it.
            SharedPreferences prefs = AppContext.instance.getPrefs();
            OnlineMapSource.INSTANCE.setMapType(prefs.getInt("online_map_type", OnlineMapSource.INSTANCE.getCurrentId()));

        } else if (requestCode == REQ_CODE_SELECT_MAP) {
            if (resultCode == 1) {
                mapsPopup.dismiss();
            }

        }
    }

    private static void onDismissRemoveDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * The confirmation text shows the distance and duration that would be cut, in parentheses.
     */
    private void removeTrackEnding() {
        SylatraLog.logInfo("MapViewAvtivity", "onRemoveTrackEnding");
        String message = getString(R.string.lbl_remove_track_ending,
                "(" + AppState.INSTANCE.getUserInfo().formatDistance(trackGraph.getEndingDistance()) + ", " + CoordinateFormat.formatDuration(this, trackGraph.getEndingDuration()) + ")");
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(message).setCancelable(true).setPositiveButton(R.string.btn_yes, (dialog, which) -> onRemoveEndingConfirmed(dialog, which))
                .setNegativeButton(R.string.btn_no, (dialog, which) -> onDismissRemoveDialog(dialog, which));
        AlertDialog dlg = builder.create();
        dlg.setTitle(getString(R.string.btn_remove_track_ending));
        dlg.show();
    }

    /**
     * The cut time is the track start plus the duration before the plum. A start of 1,000,000 ms
     * and a beginning duration of 600,000 ms truncate at 1,600,000 ms.
     */
    private void onRemoveEndingConfirmed(DialogInterface dialog, int which) {
        AsyncTaskRunner.execute(new TruncateTrackTask(this, trackGraph.getTrack(), trackGraph.getTrack().startTime + trackGraph.getBeginningDuration()));
        dialog.cancel();
    }

    private void onRemoveEndingClicked(PopupWindow popupWindow, View v) {
        popupWindow.dismiss();
        removeTrackEnding();
    }

    /**
     * The popup is not offered while the graph shows the live recording. It spans the full width,
     * has the graph's height and is placed at the panel's window position, so it covers the graph.
     */
    private void onStartTrackEdit() {
        SylatraLog.logInfo("MapViewAvtivity", "onStartTrackEdit");
        Track track = TrackManager.instance.getCurrentTrack();
        if (track == trackGraph.getTrack()) { return; }

        View root = getLayoutInflater().inflate(R.layout.track_edit_popup, null);
        PopupWindow popupWindow = new PopupWindow(getBaseContext());
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(trackGraph.getHeight());
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        Drawable background = new BitmapDrawable(getResources());
        popupWindow.setBackgroundDrawable(background);
        popupWindow.setContentView(root);

        Button button = root.findViewById(R.id.remove_track_ending);
        // The button text has a line break and then the same distance and duration shown in the
        // confirmation.
        button.setText(getString(R.string.btn_remove_track_ending) + "\n(" + AppState.INSTANCE.getUserInfo().formatDistance(trackGraph.getEndingDistance()) + ", " + CoordinateFormat.formatDuration(this, trackGraph.getEndingDuration()) + ")");
        button.setOnClickListener(v -> onRemoveEndingClicked(popupWindow, v));

        int[] screenLoc = {0, 0};
        trackGraphPanel.getLocationInWindow(screenLoc);
        popupWindow.showAtLocation(trackGraphPanel, Gravity.TOP | Gravity.LEFT, screenLoc[0], screenLoc[1]);
    }

    private void onTrackingDiffClicked(View v) {
        TrackSyncManager.instance.showSyncDialog(this);
    }

    /**
     * Callable from any thread. The text update always runs on the main thread.
     */
    private void postTrackingInfoUpdate() {
        runOnUiThread(this::updateTrackingInfo);
    }

    private boolean onTrackGraphLongClick(View v) {
        onStartTrackEdit();
        return true;
    }

    /**
     * Opening the panel also shows the plum and centres the map on it. Closing hides the plum.
     */
    private void onTrackGraphToggle(View v) {

        if (trackGraphPanel.getVisibility() == View.VISIBLE) {
            trackGraphPanel.setVisibility(View.GONE);
            trackingGraphIcon.setImageResource(R.drawable.ic_arrow_up);
            trackGraph.setPlumActive(View.GONE);

        } else {
            trackGraphPanel.setVisibility(View.VISIBLE);
            trackingGraphIcon.setImageResource(R.drawable.ic_arrow_down);
            trackGraph.setPlumActive(View.VISIBLE);
            mapView.centerOn(trackGraph.getPlumLocation());
        }
    }

    /**
     * For example, with a 1400 px window the cap is 400 px, so a 300 px resource gives 300 px and
     * a 500 px resource gives 400 px. The layout is requested only on change, which stops the
     * global layout listener from looping.
     */
    private void updateTrackGraphHeight() {
        // the graph takes at most 2/7 of the window height
        int height = Math.min(getResources().getDimensionPixelSize(R.dimen.track_graph_height),
                getWindow().getDecorView().getHeight() * 2 / 7);
        if (height != trackGraphPanel.getLayoutParams().height) {
            trackGraphPanel.getLayoutParams().height = height;
            trackGraphPanel.requestLayout();
        }
    }

    private void openDownloadMap() {
        onMenuItemSelected(R.id.download_map);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * These drawer rows, like the profile row, close the drawer and leave the action to the toggle
     * listener, which runs it once the drawer has settled.
     */
    private void onDownloadMapClicked(DrawerLayout drawer, DrawerToggleListener drawerToggle, View v) {
        drawer.closeDrawer(Gravity.START, true);
        drawerToggle.setPendingAction(this::openDownloadMap);
    }

    private void openCreateMap() {
        onMenuItemSelected(R.id.create_map);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void onCreateMapClicked(DrawerLayout drawer, DrawerToggleListener drawerToggle, View v) {
        drawer.closeDrawer(Gravity.START, true);
        drawerToggle.setPendingAction(this::openCreateMap);
    }

    private void openDownloadTiles() {
        onMenuItemSelected(R.id.download_tiles);
    }

    private void onDownloadTilesClicked(DrawerLayout drawer, DrawerToggleListener drawerToggle, View v) {
        drawer.closeDrawer(Gravity.START, true);
        drawerToggle.setPendingAction(this::openDownloadTiles);
    }

    /**
     * Goes straight into download mode when the online map is shown and its type is available.
     * Otherwise the user picks a type first, and onTilesMapTypeChosen enters the mode.
     */
    private void onDownloadTiles() {
        SylatraLog.logInfo("MapViewAvtivity", "onDownloadTiles");
        if (currentMap != null && currentMap == OnlineMapSource.INSTANCE && OnlineMapSource.INSTANCE.isCurrentAvailable()) {
            switchMode(MODE_DOWNLOAD_TILES);
            return;
        }
        OnlineMapModeDialog.showMapTypes(this, null, false, true, mt -> onTilesMapTypeChosen(mt));
    }

    private void onTrackingControlClicked(View v) {
        showTrackingMenu();
    }

    /**
     * Axis type 0 means distance and anything else means time, matching the toast shown.
     */
    private void onTrackingControlDefault(View v){
        trackGraph.toggleXAxisType();
        ActivityUtils.showToastResId(getApplicationContext(), trackGraph.getXAxisType() == 0 ? R.string.toast_distance_scale_selected : R.string.toast_time_scale_selected, Toast.LENGTH_SHORT);
    }

    /**
     * The popup drops below the toolbar, offset by the activity padding on both axes.
     */
    private void onCompassClicked(View v) {
        compassPopup.showAsDropDown(findViewById(R.id.toolbar),
                getResources().getDimensionPixelSize(R.dimen.activity_padding),
                getResources().getDimensionPixelSize(R.dimen.activity_padding));
    }

    private void onLocationClicked(View v) {
        locateMe();
    }

    private void onAdjustLocation(){
        SylatraLog.logInfo("MapViewAvtivity", "onAdjustLocation");
        if (showAdjustPrompt) {
            showAdjustPrompt = false;
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(getString(R.string.message_adjust_location)).setCancelable(true).setPositiveButton(R.string.btn_continue, (dialog, which) -> onContinueAdjust(dialog, which));
            AlertDialog dlg = builder.create();
            dlg.setTitle(getString(R.string.title_adjust_location));
            dlg.show();
        } else {
            doAdjustLocation();
        }
    }

    /**
     * getAccuracy is in metres. Fixes that carry no accuracy are accepted, 45 m is accepted, and
     * 80 m is rejected because it exceeds 60.
     */
    private void doAdjustLocation() {
        SylatraLog.logInfo("MapViewAvtivity", "doAdjustLocation");
        Location loc = AppState.INSTANCE.getCurLocation();
        if (loc == null) {
            ActivityUtils.showToast(this, getString(R.string.toast_no_location_available), Toast.LENGTH_SHORT);
        } else if (! loc.hasAccuracy() || (loc.getAccuracy() <= 60)) {
            switchMode(MODE_ADJUST_LOCATION);
        } else {
            ActivityUtils.showToast(this, getString(R.string.toast_location_not_accurate), Toast.LENGTH_SHORT);
        }
    }

    /**
     * The anchor is added and saved locally. Maps not yet uploaded are queued for Drive backup,
     * and uploaded maps of registered users send their points in SaveMapTask. The upload step runs
     * whether or not the local save succeeded, and the screen returns to map view at the end.
     */
    private void doOkAdjustLocation(AnchorPoint pt) {
        currentMap.getPoints().addPoint(pt);
        currentMap.refreshPoints();
        try {
            currentMap.save();
            if (! currentMap.isUploaded()) {
                DriveBackupWorkers.enqueueUploadFiles(this, currentMap);
            }
            ActivityUtils.showToastResId(this, R.string.toast_location_updated, Toast.LENGTH_SHORT);
        } catch (Exception e) {
            ActivityUtils.showToast(this, getString(R.string.toast_map_save_failure), Toast.LENGTH_LONG);
            SylatraLog.logErrorWithThrowable("MapViewAvtivity", "doOkAdjustLocation: failed to save map", e);
        }

        if (currentMap.isUploaded() && (AppState.INSTANCE.isRegistered())) {
            SaveMapTask saveTask = new SaveMapTask(this, currentMap);
            AsyncTaskRunner.execute(saveTask);
        }
        switchMode(MODE_MAP_VIEW);
    }

    /**
     * Uploads the anchor points of an uploaded map and saves it again off the main thread. The
     * result is null on success or the error's message, and only a message produces a toast.
     */
    private static class SaveMapTask extends AsyncProgressTask {

        private final MapInfo map;

        SaveMapTask(MapViewActivity activity, MapInfo map) {
            super(activity);
            this.map = map;
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onUploaded((MapViewActivity) activity, (String)result);
        }

        protected void onUploaded(MapViewActivity activity, String message){
            if (message != null) {
                ActivityUtils.showToast(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected String computeResult() {
            try {
                map.uploadPoints();
                map.save();
                return null;
            } catch (Exception e) {
                SylatraLog.logErrorWithThrowable("MapViewAvtivity", "failed post new points / to save map", e);
                return e.getLocalizedMessage();
            }
        }
    }

    private void onCancelAdjustClicked(View v){
        onCancelAdjustLocation();
    }

    /**
     * Opens the map's news page, with the map's handle appended to the address.
     */
    private void openNewsPage(){
        SylatraLog.logInfo("MapViewAvtivity", "onNews");
        Analytics.INSTANCE.logEvent("Show news");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + currentMap.getTwitter())));
    }

    private void onAddAnchorClicked(View v){
        onOkAdjustLocation();
    }

    /**
     * Uses the visible bounds. Only the online map yields download info; other maps pass null.
     * Download mode shows the restricted type list, and other modes show all types. The choice
     * goes to onMapTypeChosen.
     */
    private void onCreateMapArea(){
        Location min = new Location("");
        Location max = new Location("");

        mapView.getVisibleBounds(min, max);

        final UserMap dlInfo = (currentMap == OnlineMapSource.INSTANCE) ?
                OnlineMapSource.INSTANCE.createOfflineMap(min.getLongitude(), min.getLatitude(), max.getLongitude(), max.getLatitude())
                : null;

        OnlineMapModeDialog.OnMapTypeChosen callback = mt -> onMapTypeChosen(dlInfo, min, max, mt);

        if (mode == MODE_DOWNLOAD_TILES) {
            OnlineMapModeDialog.showMapTypes(this, null, false, true, callback);
        } else {
            OnlineMapModeDialog.showAllMapTypes(this, dlInfo, (currentMap == OnlineMapSource.INSTANCE), callback);
        }
    }

    /**
     * Uses the same accuracy rule as doAdjustLocation. The anchor joins the picture position under
     * the reticle, the picture view's centre, with the current fix.
     */
    protected void onOkAdjustLocation(){
        SylatraLog.logInfo("MapViewAvtivity", "onOkAdjustLocation");
        AppState appState = AppState.INSTANCE;
        Location netLoc = appState.getCurLocation();
        if (netLoc == null) {
            ActivityUtils.showToast(this, getString(R.string.toast_no_location_available), Toast.LENGTH_SHORT);
            return;
        }
        if (netLoc.hasAccuracy() && (netLoc.getAccuracy() > 60)) {
            ActivityUtils.showToast(this, getString(R.string.toast_location_not_accurate), Toast.LENGTH_SHORT);
            return;
        }

        AnchorPoint pt = new AnchorPoint();
        pt.local = true;
        pt.userId = appState.getUserIdNumber();
        pt.planarX = pictureView.getCenterX();
        pt.planarY = pictureView.getCenterY();
        pt.lat = netLoc.getLatitude();
        pt.lon = netLoc.getLongitude();
        pt.accuracy = netLoc.getAccuracy();

        // Example: a ratio of 0.3 asks for confirmation, 0.6 is refused, and 0.2 is saved at once.
        double dist = currentMap.distanceRatio(pt);
        // distanceRatio decides the outcome: above 0.5 the point is rejected, from just over
        // 0.25 up to 0.5 the user must confirm, and 0.25 or less is saved at once.
        if (dist > 0.5) {
            ActivityUtils.showToastResId(this, R.string.toast_the_location_you_adding_is_way_off, Toast.LENGTH_LONG);

        } else if (dist > 0.25) {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(R.string.message_this_location_seems_a_little_bit_off).setCancelable(true).setPositiveButton(R.string.btn_yes, (dialog, which) -> confirmOkAdjustLocation(pt, dialog, which)).setNegativeButton(R.string.btn_no, (dialog, which) -> onDismissDialog(dialog, which));
            AlertDialog dlg = builder.create();
            dlg.setTitle(R.string.title_please_confirm);
            dlg.show();
        } else {
            doOkAdjustLocation(pt);
        }
    }

    private void confirmOkAdjustLocation(AnchorPoint pt, DialogInterface dialog, int which) {
        doOkAdjustLocation(pt);
    }

    private void onCancelDownloadTilesClicked(View v){
        switchMode(MODE_MAP_VIEW);
    }

    /**
     * The margin 90 matches the one onReady uses for its size estimate, so the downloaded area is
     * the one whose size was shown.
     */
    private void onStartDownloadTilesClicked(View v){
        Location min = new Location("");
        Location max = new Location("");

        mapView.getCropBounds(min, max, 90);

        final UserMap dlInfo = OnlineMapSource.INSTANCE.createOfflineMap(min.getLongitude(), min.getLatitude(), max.getLongitude(), max.getLatitude());
        startOfflineMap(dlInfo, min, max);

        switchMode(MODE_MAP_VIEW);
    }

    /**
     * The chosen type itself is not used here. Selecting the online map first gives switchMode a
     * map whose subtitle it can read.
     */
    private void onTilesMapTypeChosen(OnlineMapSource.MapType mt) {
        selectMap(OnlineMapSource.INSTANCE);
        switchMode(MODE_DOWNLOAD_TILES);
    }

    /**
     * A null type means "save this area offline". Any other type switches the online map to that
     * type, setting the Google view's type when it is a Google type.
     */
    private void onMapTypeChosen(UserMap dlInfo, Location min, Location max, OnlineMapSource.MapType mt) {
        if (mt == null) {
            startOfflineMap(dlInfo, min, max);
        } else {
            if (OnlineMapSource.isGoogleMapType(mt.id)) {
                googleMapView.setMapType(mt.id);
            }
            selectMap(OnlineMapSource.INSTANCE);
        }
        mapsPopup.dismiss();
    }

    /**
     * Null download info is logged and ignored. Otherwise the whole visible view is rendered as a
     * thumbnail, and the name screen opens when it is ready.
     */
    private void startOfflineMap(UserMap dlInfo, Location min, Location max) {
        if (dlInfo == null) {
            SylatraLog.logError("MapViewAvtivity", "startOfflineMap downloadInfo is null");
            return;
        }
        pendingMap = new OfflineMapDownloader();
        pendingMap.setInfo(dlInfo);
        final Location loc = new Location("");
        loc.setLatitude(dlInfo.lat);
        loc.setLongitude(dlInfo.lon);
        mapView.loadTile(0, 0, mapView.getView().getWidth(), mapView.getView().getHeight(), 0, thumb -> openMapNameScreen(min, max, loc, thumb));
    }

    /**
     * Takes pendingMap and clears it before moving on, so a second result cannot install the same
     * map twice. MapInfoActivity receives the map through its static field, with the install flag
     * set.
     */
    private void downloadOfflineMap(String name, String description) {
        SylatraLog.logInfo("MapViewAvtivity", "downloadOfflineMap: name=" + name + " description=" + description);
        MapInfo map = pendingMap;
        if (map == null) {
            ActivityUtils.showToast(this, "Sorry, try again", Toast.LENGTH_LONG);
            return;
        }
        pendingMap = null;
        map.getInfo().name = name;
        map.getInfo().description = description;
        Intent intent = new Intent(getApplicationContext(), MapInfoActivity.class);
        MapInfoActivity.currentMap = map;
        intent.putExtra("install", true);
        startActivityForResult(intent, REQ_CODE_SELECT_MAP);
    }

    /**
     * While recording, the menu offers waypoint, stop and zoom. With a stopped track it offers
     * zoom, hide, share, send and export, plus resume for the most recent track and stats where
     * available, and the title is the track's name. The track list entry is always added.
     */
    private void showTrackingMenu() {
        SylatraLog.logInfo("MapViewAvtivity", "showTrackingMenu");

        ActionMenuBuilder builder = new ActionMenuBuilder(this, 0);
        builder.setOnItemSelected(this::onMenuItemSelected);

        String title = null;
        if (TrackManager.instance.isTracking()) {
            builder.addItem(R.string.select_add_waypoint, R.drawable.ic_menu_add_waypoint, R.id.add_waypoint);
            builder.addItem(R.string.select_stop_tracking, R.drawable.ic_menu_stop, R.id.stop_tracking);
            builder.addItem(R.string.select_zoom_to_track, R.drawable.ic_menu_zoom, R.id.zoom_to_track);

        } else if (TrackManager.instance.getLastStoppedTrack() != null) {
            builder.addItem(R.string.select_zoom_to_track, R.drawable.ic_menu_zoom, R.id.zoom_to_track);
            builder.addItem(R.string.select_hide_track, R.drawable.ic_menu_hide, R.id.hide_tracks);
            builder.addItem(R.string.select_share_track, R.drawable.ic_menu_share, R.id.share_track);
            builder.addItem(R.string.select_send_track, R.drawable.ic_menu_send, R.id.send_track);
            builder.addItem(R.string.select_export_to_file, R.drawable.ic_menu_save, R.id.export_track);
            if (!TrackManager.instance.isTracking() && TrackManager.instance.isLastTrack(TrackManager.instance.getLastStoppedTrack())) {
                builder.addItem(R.string.select_resume_tracking, R.drawable.ic_menu_start, R.id.resume_track);
            }
            if (TrackManager.instance.getLastStoppedTrack().isInPlace()) {
                builder.addItem(R.string.select_track_stats, R.drawable.ic_menu_track_stats, R.id.track_stats);
            }
            title = TrackManager.instance.getLastStoppedTrack().getName(this);
        }

        builder.addItem(R.string.select_my_tracks, R.drawable.ic_menu_tracking, R.id.track_list);

        if (title == null) {
            title = getString(R.string.title_tracking);
        }
        builder.createDialog(title).show();
    }

    /**
     * Shared dispatcher for the drawer, options, context and tracking menus and for tracking
     * intents. It returns false for unknown ids so the caller can fall back.
     */
    public boolean onMenuItemSelected(int itemId) {
        allowAutoSelect = false;
        SylatraLog.logInfo("MapViewAvtivity", "onMenuItemSelected: id=" + itemId);
        switch (itemId) {
            case R.id.add_waypoint:
                TrackDialogs.showAddWaypointDialog(this);
                return true;
            case R.id.adjust_location:
                onAdjustLocation();
                return true;
            case R.id.call:
                onCall();
                return true;
            case R.id.create_map:
                startActivityForResult(new Intent(getApplicationContext(), StartNewMapActivity.class), REQ_CODE_CREATE_MAP);
                // With no map shown, the active map is set to online, so the online map appears
                // when this screen resumes.
                if (currentMap == null) {
                    MapRepository.INSTANCE.setActiveMap("online");
                }
                return true;
            case R.id.create_meeting:
                if (AppState.INSTANCE.isRegistered()) {
                    startActivityForResult(new Intent(getApplicationContext(), MeetingPlaceActivity.class), REQ_CODE_GET_MEETING_PLACE);
                } else {
                    Intent intent = new Intent(getApplicationContext(), RegistrationPromptActivity.class);
                    intent.putExtra("prompt_text_id", R.string.lbl_registration_prompt_meetings);
                    startActivityForResult(intent, REQ_CODE_REGISTRATION_PROMPT);
                }
                return true;
            case R.id.download_map:
                startActivityForResult(new Intent(getApplicationContext(), ServerMapsActivity.class), REQ_CODE_GET_MAPS);
                if (currentMap == null) {
                    MapRepository.INSTANCE.setActiveMap("online");
                }
                if (AppInfo.instance.firstInstall && !firstTimeDownloadSent) {
                    firstTimeDownloadSent = true;
                    Analytics.INSTANCE.logEvent("First-time user - maps");
                }
                return true;
            case R.id.download_tiles:
                onDownloadTiles();
                return true;
            case R.id.elevation:
                onElevation();
                return true;
            case R.id.export_track: {
                Track track = TrackManager.instance.getLastStoppedTrack();
                if (track != null) {
                    TrackDialogs.saveTrackAs(this, track);
                }
                return true;
            }
            case R.id.help:
                if (currentMap == null) {
                    ActivityUtils.openHelpPage(this, "start.htm");
                } else {
                    ActivityUtils.openHelpPage(this, "map.htm");
                }
                return true;
            // Hiding clears the stopped track, redraws the active tracks and collapses the graph
            // when nothing is left to show.
            case R.id.hide_tracks:
                TrackManager.instance.setLastStoppedTrack(null);
                mapView.setTracks(TrackManager.instance.getActiveTracks());
                updateTrackingUi();
                if ((TrackManager.instance.getLastStoppedTrack() == null) && (TrackManager.instance.getCurrentTrack() == null)) {
                    trackGraphPanel.setVisibility(View.GONE);
                    trackingGraphIcon.setImageResource(R.drawable.ic_arrow_up);
                    trackGraph.setPlumActive(View.GONE);
                }
                return true;
            case R.id.map_download_type:
            case R.id.map_layers:
            case R.id.map_options:
                showMapMenu(currentMap);
                return true;
            case R.id.meetings:
                if (AppState.INSTANCE.isRegistered()) {
                    startActivityForResult(new Intent(getApplicationContext(), MeetingsActivity.class), REQ_CODE_GET_MEETINGS);
                } else {
                    Intent intent = new Intent(getApplicationContext(), RegistrationPromptActivity.class);
                    intent.putExtra("prompt_text_id", R.string.lbl_registration_prompt_meetings);
                    startActivityForResult(intent, REQ_CODE_REGISTRATION_PROMPT);
                }
                return true;
            case R.id.my_places: {
                Intent intent = new Intent(getApplicationContext(), SpotsActivity.class);
                intent.putExtra("map_id", currentMap.getMapId());
                startActivityForResult(intent, REQ_CODE_GET_SPOTS);
                return true;
            }
            case R.id.my_profile:
                if (AppState.INSTANCE.isRegistered()) {
                    startActivityForResult(new Intent(getApplicationContext(), MyProfileActivity.class), REQ_CODE_MY_PROFILE);
                } else {
                    Intent intent = new Intent(getApplicationContext(), RegistrationPromptActivity.class);
                    intent.putExtra("prompt_text_id", R.string.lbl_registration_prompt);
                    startActivityForResult(intent, REQ_CODE_REGISTRATION_PROMPT);
                }
                return true;
            case R.id.news:
                openNewsPage();
                return true;
            case R.id.places_all:
                showPlaces("");
                return true;
            case R.id.places_food:
                showPlaces("restaurant");
                return true;
            case R.id.places_search:
                onSearchRequested();
                return true;
            case R.id.preferences:
                startActivityForResult(new Intent(getApplicationContext(), PreferencesActivity.class), REQ_CODE_PREFERENCES);
                return true;
            case R.id.restore_backup:
                startActivity(new Intent(this, DriveRestoreActivity.class));
                return true;
            case R.id.resume_track: {
                Track track = TrackManager.instance.getLastStoppedTrack();
                // Resuming needs the fine location permission. If it is missing, the request code
                // PERM_REQ_RESUME_TRACKING lets onPermissionsGranted finish the resume.
                if (track != null && !TrackManager.instance.isTracking()) {
                    String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                    if (!EasyPermissions.hasPermissions(this, permissions)) {
                        EasyPermissions.requestPermissions(this, getString(R.string.tracking_location_permission_rationale), PERM_REQ_RESUME_TRACKING, permissions);
                    } else if (TrackDialogs.ensureLocationEnabled(this)) {
                        TrackManager.instance.resumeTrack(this, track);
                        Toast.makeText(this, R.string.toast_tracking_started, Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
            case R.id.send_location:
                onSendLocation();
                return true;
            case R.id.send_track: {
                Track track = TrackManager.instance.getLastStoppedTrack();
                if (track != null) {
                    TrackDialogs.shareTrack(this, track);
                }
                return true;
            }
            case R.id.share_track: {
                Track track = TrackManager.instance.getLastStoppedTrack();
                if (track != null) {
                    TrackDialogs.shareTrackOnline(this, track);
                }
                return true;
            }
            case R.id.ski_report:
                onSkiReport();
                return true;
            case R.id.start_tracking:
                // Starting asks for the permission first if needed. Otherwise it needs location
                // enabled and a successful start before it prompts for photos and shows the toast.
                if (!TrackManager.instance.isTracking()) {
                    String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                    if (!EasyPermissions.hasPermissions(this, permissions)) {
                        EasyPermissions.requestPermissions(this, getString(R.string.tracking_location_permission_rationale), PERM_REQ_START_TRACKING, permissions);
                    } else if (TrackDialogs.ensureLocationEnabled(this) && TrackManager.instance.startTracking(this)) {
                        requestPhotoTracking();
                        Toast.makeText(this, R.string.toast_tracking_started, Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            case R.id.stop_tracking:
                if (TrackManager.instance.isTracking()) {
                    TrackDialogs.showSaveTrackDialog(this);
                }
                return true;
            case R.id.track_list:
            case R.id.tracking:
                startActivityForResult(new Intent(getApplicationContext(), TrackingActivity.class), REQ_CODE_GET_TRACKS);
                return true;
            case R.id.track_stats: {
                Intent intent = new Intent(this, TrackStatsActivity.class);
                Track track = TrackManager.instance.getLastStoppedTrack();
                if (track != null) {
                    intent.putExtra("file", track.getFile().getAbsolutePath());
                    intent.putExtra("name", track.name);
                    startActivity(intent);
                }
                return true;
            }
            case R.id.weather:
                onWeather();
                return true;
            case R.id.website:
                onViewWebsite();
                return true;
            case R.id.zoom_to_track: {
                Track track = TrackManager.instance.getCurrentTrack();
                if (track != null) {
                    mapView.zoomToSpan(track);
                } else {
                    Track lastTrack = TrackManager.instance.getLastStoppedTrack();
                    if (lastTrack != null) {
                        mapView.zoomToSpan(lastTrack);
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * The panel is shown while recording, with the red overflow icon, or when a stopped track
     * exists. The sync state is refreshed, and when synced the diff label and a translucent white
     * separator (alpha 0x66) are shown; otherwise the separator becomes fully transparent.
     */
    private void updateTrackingUi() {
        if (currentMap == null) {
            trackingPanel.setVisibility(View.GONE);
            trackingControl.setImageResource(R.drawable.ic_action_overflow);
        } else if (TrackManager.instance.isTracking()) {
            trackingPanel.setVisibility(View.VISIBLE);
            trackingControl.setImageResource(R.drawable.ic_action_overflow_red);
            trackingInfo.setVisibility(View.VISIBLE);
        } else if (TrackManager.instance.getLastStoppedTrack() != null) {
            trackingPanel.setVisibility(View.VISIBLE);
            trackingControl.setImageResource(R.drawable.ic_action_overflow);
            trackingInfo.setVisibility(View.VISIBLE);
        } else {
            trackingPanel.setVisibility(View.GONE);
            trackingControl.setImageResource(R.drawable.ic_action_overflow);
            trackingInfo.setVisibility(View.GONE);
        }
        TrackSyncManager.instance.onTracksChanged();
        if (TrackSyncManager.instance.isSynced()) {
            trackingDiff.setVisibility(View.VISIBLE);
            trackingDiffSeparator.setBackgroundColor(0x66FFFFFF);
        } else {
            trackingDiff.setVisibility(View.GONE);
            trackingDiffSeparator.setBackgroundColor(0x00FFFFFF);
        }
        postTrackingInfoUpdate();
    }

    /**
     * Delivers weather for the map centre. A valid result opens the weather screen and is cached
     * per map, except for the online map; picture maps that are not offline use their own name as
     * the city. The result is handed over through WeatherActivity's static field.
     */
    private static class WeatherTask extends LocationLoadTask {

        WeatherTask(MapViewActivity activity, Location loc) {
            super(activity, loc);
        }

        @Override
        public void onLocationLoaded(WeatherInfo result) {
            MapViewActivity activity = (MapViewActivity) getActivity();
            if (activity == null) { return; }
            activity.weatherTask = null;

            if ((result != null) && result.isValid()) {
                Intent intent = new Intent(activity.getApplicationContext(), WeatherActivity.class);
                intent.putExtra("map_id", activity.currentMap.getMapId());
                intent.putExtra("location", activity.mapView.getCenter());
                if (activity.currentMap != OnlineMapSource.INSTANCE) {
                    if (! activity.currentMap.isOffline()) {
                        result.city = activity.currentMap.getName();
                    }
                    WeatherInfo.cache.put(activity.currentMap, result);
                }
                WeatherActivity.currentWeather = result;
                activity.startActivity(intent);
            } else {
                ActivityUtils.showToast(activity.getApplicationContext(), activity.getString(R.string.toast_no_weather), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Any earlier request is cancelled. A cached result updated at time t is reused for a request
     * at t plus 2 minutes and delivered synchronously, while at t plus 4 minutes a new load
     * starts.
     */
    private void onWeather(){
        SylatraLog.logInfo("MapViewAvtivity", "onWeather");
        Analytics.INSTANCE.logEvent("Show weather");
        if (weatherTask != null) {
            weatherTask.cancel(true);
            weatherTask = null;
        }

        Location loc = mapView.getCenter();
        if (loc == null){
            ActivityUtils.showToast(getApplicationContext(), getString(R.string.toast_no_weather), Toast.LENGTH_LONG);
            return;
        }

        weatherTask = new WeatherTask(this, loc);

        WeatherInfo cached = (WeatherInfo) WeatherInfo.cache.get(currentMap);
        // cached weather is reused for three minutes
        if ((cached != null) && cached.isValid() && (cached.updatedAt + 180000L > System.currentTimeMillis())) {
            weatherTask.onLocationLoaded(cached);
        } else {
            AsyncTaskRunner.execute(weatherTask);
        }
    }

    private void showPlaces(String type) {
        searchPlaces(type, null);
    }

    /**
     * Type "list" reopens the places already held instead of searching, and is not logged to
     * analytics. Other types search around the map centre with a radius of at least 50, so a view
     * radius of 20 searches 50.
     */
    private void searchPlaces(String type, String query) {
        SylatraLog.logInfo("MapViewAvtivity", "onPlaces, query=" + query);
        if (!"list".equals(type)) {
            if ("restaurant".equals(type)) {
                Analytics.INSTANCE.logEventWithParam("Show places", "Type", "Food");
            } else if (TextUtils.isEmpty(query)) {
                Analytics.INSTANCE.logEventWithParam("Show places", "Type", "Any");
            } else {
                Analytics.INSTANCE.logEventWithParam("Show places", "Type", "Search");
            }
        }
        Location center = mapView.getCenter();
        if (center == null) {
            ActivityUtils.showToast(getApplicationContext(),
                    getString(R.string.toast_no_places, NearbySearchTask.describeSearch(this, type, query)), Toast.LENGTH_LONG);
            return;
        }
        if (placesTask != null) {
            placesTask.cancel(true);
            placesTask = null;
        }
        placesTask = new PlacesTask(this, currentMap, center, Math.max(50, mapView.getRadius()), type, query);
        if ("list".equals(type)) {
            placesTask.onResultReady(PlacesActivity.places);
        } else {
            AsyncTaskRunner.execute(placesTask);
        }
    }

    private void onSkiReport() {
        SylatraLog.logInfo("MapViewAvtivity", "onSkiReport");
        Analytics.INSTANCE.logEvent("Show ski conditions");
        String url = currentMap.getSkiReportUrl();
        if (url != null){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    private void onViewWebsite() {
        SylatraLog.logInfo("MapViewAvtivity", "onViewWebsite");
        Analytics.INSTANCE.logEvent("Show website");
        String web = currentMap.getInfo().web;
        if (! TextUtils.isEmpty(web)) {
            URL website;
            try {
                website = new URL(web);
            } catch (MalformedURLException e1) {
                try {
                    website = new URL("https://" + web);
                } catch (MalformedURLException e2) {
                    SylatraLog.logErrorWithThrowable("MapViewAvtivity", "onViewWebsite: malformed url", e2);
                    website = null;
                }
            }
            if (website != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website.toExternalForm())));
            }
        }
    }

    /**
     * Nothing is logged or started when the view offers no share intent.
     */
    private void onSendLocation(){
        SylatraLog.logInfo("MapViewAvtivity", "onSendLocation");
        Intent sendIntent = mapView.createShareIntent();
        if (sendIntent == null) {
            return;
        }
        Analytics.INSTANCE.logEvent("Send location");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.title_share_via_)));
    }

    /**
     * Separators are stripped from the number before it is put in the dial URI.
     */
    private void onCall(){
        SylatraLog.logInfo("MapViewAvtivity", "onCall");
        Analytics.INSTANCE.logEvent("Show dial");
        String dial = currentMap.getInfo().phone;
        if (dial != null){
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(dial))));
        }
    }

    /**
     * The elevation flag is flipped, and setMap is called again so the view redraws with the new
     * setting.
     */
    private void onElevation() {
        SylatraLog.logInfo("MapViewAvtivity", "onElevation");
        currentMap.getInfo().elevationFlag = ! currentMap.getInfo().elevationFlag;
        mapView.setMap(currentMap);
    }

    private void onFriendsClicked(View v) {
        allowAutoSelect = false;
        if (AppState.INSTANCE.isRegistered()) {
            Intent intent = new Intent(getApplicationContext(), FriendsActivity.class);
            startActivityForResult(intent, REQ_CODE_COMPLETE_REGISTRATION);
        } else {
            Intent intent = new Intent(getApplicationContext(), RegistrationPromptActivity.class);
            intent.putExtra("prompt_text_id", R.string.lbl_registration_prompt_friends);
            startActivityForResult(intent, REQ_CODE_REGISTRATION_PROMPT);
        }
    }

    /**
     * Reloads meetings to find the next active one. A failed load only logs, and the button then
     * does nothing.
     */
    private void onMeetingClicked(View v) {
        MeetingInfo meeting;
        try {
            meeting = MeetingsManager.instance.loadMeetings().findNextActive();
        } catch (ServerException e) {
            SylatraLog.logErrorWithThrowable("MapViewAvtivity", "failed to get recent meeting", e);
            meeting = null;
        }
        if (meeting != null) {
            locateMeeting(meeting);
        }
    }

    /**
     * Replaces the shared place list with an empty one and hides both place buttons.
     */
    private void onClearPlacesClicked(View v) {
        PlacesActivity.places = new PlaceList();
        mapView.setPlaces(PlacesActivity.places);

        clearPlacesButton.setVisibility(View.GONE);
        listPlacesButton.setVisibility(View.GONE);
    }

    private void onListPlacesClicked(View v) {
        showPlaces("list");
    }

    private void onZoomOutClicked(View v) {
        mapView.zoomOut();
    }

    private void onZoomInClicked(View v) {
        mapView.zoomIn();
    }

    private void onProfileClicked(DrawerLayout drawer, DrawerToggleListener drawerToggle, View v) {
        drawer.closeDrawer(Gravity.START, true);
        drawerToggle.setPendingAction(this::onProfile);
    }

    private void onProfile() {
        if (AppState.INSTANCE.isRegistered()) {
            Intent intent = new Intent(getBaseContext(), MyProfileActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            Intent intent = new Intent(getApplicationContext(), RegistrationPromptActivity.class);
            intent.putExtra("prompt_text_id", R.string.lbl_registration_prompt);
            startActivityForResult(intent, REQ_CODE_REGISTRATION_PROMPT);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Loads the friend list in the background. On result it clears the activity's field and
     * updates friends on the main thread.
     */
    private static class FriendsLoadTask extends AsyncProgressTask {

        FriendsLoadTask(MapViewActivity activity) {
            super(activity);
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onFriendsLoaded((MapViewActivity) activity, (FriendList) result);
        }

        protected void onFriendsLoaded(MapViewActivity activity, FriendList friends) {
            activity.friendsTask = null;
            activity.refreshFriends(friends);
        }

        @Override
        protected FriendList computeResult() {
            return Friends.instance.getFriends();
        }
    }

    /**
     * runOnUiThread runs at once when already on the main thread and posts otherwise.
     */
    private void refreshFriends(final FriendList friends) {
        runOnUiThread(() -> setFriendsList(friends));
    }

    private void refreshMeetings(final MeetingList meetings) {
        runOnUiThread(() -> setMeetingsList(meetings));
    }

    /**
     * A server error is stored in the background step and returns null. The result step then shows
     * the error instead of replacing the meetings.
     */
    private static class MeetingsLoadTask extends AsyncProgressTask {

        private String errorMessage;

        MeetingsLoadTask(MapViewActivity activity) {
            super(activity);
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onMeetingsLoaded((MapViewActivity) activity, (MeetingList) result);
        }

        protected void onMeetingsLoaded(MapViewActivity activity, final MeetingList meetings) {
            activity.meetingsTask = null;
            if (errorMessage == null) {
                activity.refreshMeetings(meetings);
            } else {
                ActivityUtils.showToast(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected MeetingList computeResult() {
            try {
                return MeetingsManager.instance.loadMeetings();
            } catch (ServerException e) {
                errorMessage = e.getLocalizedMessage();
                SylatraLog.logErrorWithThrowable("MapViewAvtivity", "failed to get meetings", e);
                return null;
            }
        }
    }

    /**
     * Applies new spots only while they are shown. When hidden, the empty list set by selectMap
     * stays in place.
     */
    private void updateSpots(){
        if (AppState.INSTANCE.getUserInfo().isShowSpots()) {
            mapView.setSpots(MapListHolder.INSTANCE.getSpots());
        }
    }

    private static class PlacesTask extends NearbySearchTask {

        PlacesTask(MapViewActivity activity, MapInfo map, Location loc, int radius, String type, String query) {
            super(activity, map, loc, radius, type, query);
        }

        /**
         * An empty result or a zero result count shows a "no places" toast. Otherwise the results
         * become the shared list: "list" opens the places screen with the search parameters, while
         * other types reselect the map so the place buttons appear and then zoom to the places.
         */
        @Override
        public void onResultReady(PlaceList result) {
            MapViewActivity activity = (MapViewActivity) getActivity();
            if (activity == null) { return; }
            activity.placesTask = null;

            if ((result == null) || result.isEmpty() || (result.getResultCount() <= 0)) {
                ActivityUtils.showToast(activity.getApplicationContext(), activity.getString(R.string.toast_no_places, NearbySearchTask.describeSearch(activity, type, query)), Toast.LENGTH_LONG);
            } else {
                PlacesActivity.places = result;
                if ("list".equals(type)) {
                    Intent intent = new Intent(getAppContext(), PlacesActivity.class);
                    intent.putExtra("map_id", activity.currentMap.getMapId());
                    intent.putExtra("location", location);
                    intent.putExtra("radius", radius);
                    intent.putExtra("type", type);
                    intent.putExtra("query", query);
                    activity.startActivityForResult(intent, REQ_CODE_GET_PLACES);

                } else {
                    activity.selectMap(activity.currentMap); // just to update enabling of List button
                    activity.mapView.zoomToPlaces();
                }
            }
        }
    }

    private static class TrackImportTask extends AsyncProgressTask {

        private final Uri uri;
        private String errorMessage;

        TrackImportTask(MapViewActivity activity, Uri uri) {
            super(activity);
            this.uri = uri;
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_importing_track, "");
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onTracksImported((MapViewActivity) activity, (FileEntryList) result);
        }

        /**
         * With no tracks, a missing error message is replaced by the generic "no tracks imported"
         * text. Otherwise the count is shown and the user is offered to view the first imported
         * track.
         */
        protected void onTracksImported(MapViewActivity activity, FileEntryList tracks) {
            if ((tracks == null) || tracks.isEmpty()) {
                if (errorMessage == null) {
                    errorMessage = activity.getString(R.string.toast_no_tracks_imported);
                }
                ActivityUtils.showToast(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            } else {
                Analytics.INSTANCE.logEvent("Import tracks");
                ActivityUtils.showToast(activity.getApplicationContext(), AppContext.instance.plurals.format(R.plurals.toast_n_tracks_imported, tracks.size(), tracks.size()), Toast.LENGTH_LONG);

                TrackDialogs.showViewTrackOnMap(activity, (Track) tracks.get(0), (track, mapId) -> onImported(activity, track, mapId));
            }
        }

        /**
         * The target map is the id the user picked, or the online map when none matches. The
         * imported track becomes the stopped track before selectMap, so the graph and layers pick
         * it up. The ticker restarts when a recording is also running.
         */
        private static void onImported(MapViewActivity activity, Track track, String mapId) {
            activity.mapView.setTracks(null);

            MapInfo targetMap = OnlineMapSource.INSTANCE;
            MapList list = MapRepository.INSTANCE.getMyMaps();
            MapInfo found = list.findById(mapId);
            if (found != null) {
                targetMap = found;
            }
            TrackManager.instance.setLastStoppedTrack(track);
            activity.selectMap(targetMap);
            activity.mapView.zoomToSpan(track);

            if ((TrackManager.instance.getCurrentTrack() != null) && (TrackManager.instance.getLastStoppedTrack() != null)) {
                activity.handler.removeCallbacks(activity.trackTimeTicker);
                activity.handler.postDelayed(activity.trackTimeTicker, 1000);
            }
        }

        @Override
        protected FileEntryList computeResult() {
            // Any import error is kept as the toast message, and null is returned.
            FileEntryList tracks = null;
            try {
                tracks = GpxImporter.importUri(getAppContext(), uri, null);
            } catch (Exception e) {
                errorMessage = e.getLocalizedMessage();
            }
            return tracks;
        }
    }

    private static class TrackLoadTask extends AsyncProgressTask {

        final String path;

        TrackLoadTask(MapViewActivity activity, String path) {
            super(activity);
            this.path = path;
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_loading_track_);
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onTrackLoaded((MapViewActivity) activity, (Track) result);
        }

        protected void onTrackLoaded(MapViewActivity activity, Track track) {
            if (track == null) {
                Toast.makeText(activity.getApplicationContext(), activity.getText(R.string.error_cannot_import_track), Toast.LENGTH_LONG).show();
            } else {
                TrackManager.instance.setLastStoppedTrack(track);
                activity.compassPopup.dismiss();
                if (! TrackManager.instance.isTracking()) {
                    activity.trackGraphPanel.setVisibility(View.VISIBLE);
                    activity.trackingGraphIcon.setImageResource(R.drawable.ic_arrow_down);
                    activity.trackGraph.setPlumActive(View.VISIBLE);
                }
                activity.mapView.setTracks(TrackManager.instance.getActiveTracks());
                activity.mapView.zoomToSpan(track);
                activity.trackGraph.setTrack(TrackManager.instance.getLastStoppedTrack());

                activity.updateTrackingUi();
            }
        }

        /**
         * A Track already held by the manager for the same file is reused, so both share one
         * object. Otherwise the header is read from the database. Points are loaded only when
         * missing, followed by elevation and speed smoothing. Any error returns null, and the
         * database is closed in every case.
         */
        @Override
        protected Track computeResult() {
            TrackDatabase source = new TrackDatabase(new File(path));
            Track track = null;
            for (Track scan : TrackManager.instance.getTracks()) {
                if (path.equals(scan.getFile().getAbsolutePath())) {
                    track = scan; break;
                }
            }
            try {
                source.openDatabase();
                if (track == null) {
                    track = source.readTrackInfo();
                }
                if ((track != null) && (track.getPoints() == null)) {
                    source.loadTrack(track, null);
                    track.applyElevation();
                    track.smoothSpeeds();
                }
                return track;
            } catch (Exception e) {
                return null;
            } finally {
                source.close();
            }
        }
    }

    private static class PhotoImportTask extends CameraPhotoLoadTask {

        PhotoImportTask(MapViewActivity activity, List tracks) {
            super(activity, tracks);
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onPhotosLoaded((MapViewActivity) activity, (List) result);
        }

        /**
         * The base class attaches the photos, then the view draws the inherited items and the
         * field is cleared.
         */
        protected void onPhotosLoaded(MapViewActivity activity, List photos){
            super.attachResults(activity, photos);
            activity.mapView.setLocations(items);
            activity.photoTask = null;
        }
    }

    private static class TruncateTrackTask extends AsyncProgressTask {

        private String errorMessage;
        private final Track track;
        private final long time;

        TruncateTrackTask(MapViewActivity activity, Track track, long time) {
            super(activity);
            this.track = track;
            this.time = time;
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_wait);
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onTruncated((MapViewActivity) activity, (Void) result);
        }

        /**
         * Errors only produce a toast. The graph is set to null and back to force a reload of the
         * shortened track, then scrolled to its end, and the map and info text are refreshed.
         */
        protected void onTruncated(MapViewActivity activity, Void result) {
            if (errorMessage != null) {
                ActivityUtils.showToast(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            }
            activity.trackGraph.setTrack(null);
            activity.trackGraph.setTrack(track);
            activity.trackGraph.scrollToEnd();
            activity.mapView.setTracks(TrackManager.instance.getActiveTracks());
            activity.trackingInfo.setText(track.describe(activity, AppState.INSTANCE.getUserInfo().getFormatOptions(), false));
        }

        @Override
        protected Void computeResult() {
            // Only the background step cuts the track. An exception's message is kept for
            // onTruncated to show.
            try {
                track.truncateAt(time);
            } catch (Exception e) {
                errorMessage = e.getMessage();
            }
            return null;
        }
    }

    /**
     * Rows show a MenuItemEntry's title, with the subtitle on a second line in small HTML when
     * present. Recycled views are reused.
     */
    private class LocationItemAdapter extends ArrayAdapter {

        private LocationItemAdapter(ArrayList list) {
            super(MapViewActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            TextView text = convertView.findViewById(android.R.id.text1);

            MenuItemEntry item = (MenuItemEntry) getItem(position);
            if (item == null) {
                text.setText("");
            } else if (item.subtitle == null){
                text.setText(item.title);
            } else {
                text.setText(Html.fromHtml(item.title + "<br/><small>" + item.subtitle + "</small>"));
            }

            return convertView;
        }
    }

    /**
     * The class does not override equals, so the long-press handler matches chosen rows by object
     * identity.
     */
    private static class MenuItemEntry {

        private String title;
        private String subtitle;

        MenuItemEntry(String title) {
            this.title = title;
        }

        MenuItemEntry(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    private class FriendClickListener implements View.OnClickListener {

        private void onMapChosen(MapList maps, Friend friend, DialogInterface dialog, int which) {
            dialog.dismiss();
            mapView.selectItem(null, false);
            selectMap((MapInfo) maps.get(which));
            mapView.selectItem(friend, true);
        }

        @Override
        public void onClick(View v) {
            if (currentMap == null) {
                return;
            }
            Friend friend = (Friend) v.getTag();
            if (currentMap != OnlineMapSource.INSTANCE) {
                MapInfo.MapPoint pt = new MapInfo.MapPoint(0.0, 0.0);
                if (! currentMap.findNearest(friend.getLocation().getLatitude(), friend.getLocation().getLongitude(), pt)) {
                    MapList maps = MapRepository.INSTANCE.getMyMaps().filterNear(friend.getLocation());
                    maps.add(0, OnlineMapSource.INSTANCE);
                    AlertDialog.Builder builder = new MaterialAlertDialogBuilder(MapViewActivity.this);
                    builder.setTitle(getString(R.string.title_show_x_on_, friend.getDisplayName()));
                    builder.setIcon(friend.getDrawable(MapViewActivity.this, getResources().getDimensionPixelSize(R.dimen.user_gallery_thumb_size)));
                    builder.setSingleChoiceItems(new ArrayAdapter<>(MapViewActivity.this, android.R.layout.simple_list_item_1, maps), -1,
                            (dialog, which) -> onMapChosen(maps, friend, dialog, which));
                    builder.create().show();
                } else {
                    mapView.selectItem(friend, true);
                }
            } else {
                mapView.selectItem(friend, true);
            }
        }
    }

    private class FriendLongClickListener implements View.OnLongClickListener {

        /**
         * which indexes the same list the adapter shows, and the chosen entry is matched against
         * the four entries built in onLongClick.
         */
        private void onItemChosen(ArrayList list, MenuItemEntry contactItem, Friend friend, MenuItemEntry viewOnMapItem, MapList maps,
                                  MenuItemEntry pinItem, MenuItemEntry unpinItem, DialogInterface dialog, int which) {
            MenuItemEntry chosen = (MenuItemEntry) list.get(which);
            if (contactItem.equals(chosen)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(friend.contact));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (viewOnMapItem.equals(chosen)) {
                if (! maps.isEmpty()) {
                    mapView.selectItem(null, false);
                    selectMap((MapInfo) maps.get(0));
                    mapView.selectItem(friend, false);
                }
            } else if (pinItem.equals(chosen)) {
                friend.pinned = true;
                friend.save();
                ActivityUtils.showToast(getApplicationContext(), getString(R.string.toast_pin_to_friends_bar, friend.getDisplayName()), Toast.LENGTH_SHORT);
            } else if (unpinItem.equals(chosen)) {
                friend.pinned = false;
                friend.save();
                ActivityUtils.showToast(getApplicationContext(), getString(R.string.toast_unpin_from_friends_bar, friend.getDisplayName()), Toast.LENGTH_SHORT);
            }
            dialog.cancel();
        }

        @Override
        public boolean onLongClick(View view) {
            // Offers contact only when the friend has one. Viewing on the online map is offered
            // from a picture map, or on the first installed map near the friend when that is not
            // the one shown. Pin or unpin is always offered, depending on the current state.
            Friend friend = (Friend) view.getTag();
            MenuItemEntry contactItem = new MenuItemEntry(getString(R.string.select_call_text_email));
            MenuItemEntry viewOnMapItem = new MenuItemEntry("");
            MenuItemEntry pinItem = new MenuItemEntry(getString(R.string.select_pin_to_friends_bar),
                    getString(R.string.lbl_pin_to_friends_bar));
            MenuItemEntry unpinItem = new MenuItemEntry(getString(R.string.select_unpin_from_friends_bar),
                    getString(R.string.lbl_unpin_from_friends_bar));
            ArrayList list = new ArrayList<>();
            String contact = friend.contact;
            if (contact != null && !"".equals(contact)) {
                list.add(contactItem);
            }
            MapList maps = new MapList();
            if (currentMap != OnlineMapSource.INSTANCE) {
                viewOnMapItem.title = getString(R.string.select_view_on_online_map);
                list.add(viewOnMapItem);
                maps.add(OnlineMapSource.INSTANCE);
            } else {
                MapList containing = MapRepository.INSTANCE.getMyMaps().filterNear(friend.location);
                if (! containing.isEmpty()) {
                    MapInfo map = (MapInfo) containing.get(0);
                    if (map != currentMap) {
                        viewOnMapItem.title = getString(R.string.select_view_on_xxx_map, map.getName());
                        list.add(viewOnMapItem);
                        maps.add(map);
                    }
                }
            }
            if (friend.pinned) {
                list.add(unpinItem);
            } else {
                list.add(pinItem);
            }
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(MapViewActivity.this);
            builder.setTitle(friend.getDisplayName());
            builder.setIcon(friend.getDrawable(MapViewActivity.this, getResources().getDimensionPixelSize(R.dimen.user_gallery_thumb_size)));
            builder.setSingleChoiceItems(new LocationItemAdapter(list), -1,
                    (dialog, which) -> onItemChosen(list, contactItem, friend, viewOnMapItem, maps, pinItem, unpinItem, dialog, which));
            builder.create().show();
            return true;
        }
    }

    class PhotosObserver extends ContentObserver {
        /**
         * Id of the last image handled. Repeated notifications for the same image do not start the
         * import again.
         */
        long lastPhotoId = -1L;

        PhotosObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // -1 stays when the URI has no numeric id, so the import below is skipped.
            long photoId = -1L;
            try {
                photoId = ContentUris.parseId(uri);
            } catch (Exception e) {
                // the uri does not point to a single photo
            }
            Track track = TrackManager.instance.getCurrentTrack();
            // A new image id during a recording cancels any running import and imports again for
            // the current track only.
            if (photoId > 0L && photoId != lastPhotoId && track != null) {
                lastPhotoId = photoId;
                if (photoTask != null) {
                    photoTask.cancel(true);
                }
                photoTask = new PhotoImportTask(MapViewActivity.this, Collections.singletonList(track));
                AsyncTaskRunner.execute(photoTask);
            }
            SylatraLog.logDebug("MapViewAvtivity", "PhotosContentObserver:onChange:" + uri + " " + selfChange + " " + photoId);
        }
    }

    /** Runs a pending action once the drawer has been closed. */
    private abstract static class DrawerToggleListener extends ActionBarDrawerToggle {
        /**
         * Set when a drawer item is chosen. Whichever callback sees the drawer nearly or fully
         * closed first runs it and clears it, so it runs at most once.
         */
        private Runnable pendingAction;

        DrawerToggleListener(Activity activity, DrawerLayout drawer, Toolbar toolbar, int openDescRes, int closeDescRes) {
            super(activity, drawer, toolbar, openDescRes, closeDescRes);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);
            Runnable action = pendingAction;
            // 0 is the drawer's idle state, reached after the close animation ends.
            if (action != null && newState == 0) {
                action.run();
                pendingAction = null;
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);
            // Below 0.1 the drawer is almost closed, so the action starts before the animation
            // finishes.
            if (slideOffset < 0.1) {
                Runnable action = pendingAction;
                if (action != null) {
                    action.run();
                    pendingAction = null;
                }
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            Runnable action = pendingAction;
            if (action != null) {
                action.run();
                pendingAction = null;
            }
        }

        void setPendingAction(Runnable action) {
            pendingAction = action;
        }
    }

    /**
     * Only moves made by the user while scrolling the graph clear the selection and recentre the
     * map.
     */
    private void onPlumChanged(Location loc, boolean scrolling) {
        if (scrolling) {
            mapView.selectItem(null, false);
            mapView.centerOn(loc);
            mapView.redraw();
        }
    }

    /**
     * The gallery is cleared first, so with no map, no list or sharing off it stays empty. Friends
     * are sorted by distance from the current location, and those without a location are skipped.
     * On a picture map, unpinned friends it cannot place are left out, while pinned friends are
     * always shown.
     */
    private void refreshFriendsGallery(FriendList friends) {
        friendsGallery.removeAllViews();
        if (currentMap == null) { return; }
        if (friends == null) { return; }
        if (! AppState.INSTANCE.isSharing()) { return; }

        FriendList sorted = new FriendList();
        sorted.addAll(friends);
        sorted.sortByDistance(AppState.INSTANCE.getCurLocation());
        for (Friend friend : sorted) {
            if (friend.getLocation() == null) { continue; }

            if ((currentMap != OnlineMapSource.INSTANCE) && ! friend.pinned) {
                MapInfo.MapPoint pt = new MapInfo.MapPoint(0, 0);
                if (! currentMap.findNearest(friend.getLocation().getLatitude(), friend.getLocation().getLongitude(), pt)) {
                    continue;
                }
            }

            ImageButton button = new ImageButton(this);
            button.setImageDrawable(friend.getDrawable(this, getResources().getDimensionPixelSize(R.dimen.user_gallery_thumb_size)));
            button.setBackgroundResource(R.drawable.btn_small_round);
            button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            button.setTag(friend);
            button.setOnClickListener(friendClickListener);
            button.setOnLongClickListener(friendLongClickListener);

            friendsGallery.addView(button);
        }
    }

    private void updateNavHeader() {
        updateProfileHeader();
        updateMenuVisibility();
    }

    /**
     * Drawer entries for tracking, places, meetings and preferences need a selected map, and
     * restore appears only without one. Exactly one of start and stop is shown while a map is
     * selected, depending on whether a track is recording.
     */
    private void updateMenuVisibility() {
        final Menu menu = navigationView.getMenu();
        menu.findItem(R.id.tracking).setVisible(currentMap != null);
        menu.findItem(R.id.my_places).setVisible(currentMap != null);
        menu.findItem(R.id.meetings).setVisible(currentMap != null);
        menu.findItem(R.id.preferences).setVisible(currentMap != null);
        menu.findItem(R.id.restore_backup).setVisible(currentMap == null);
        menu.findItem(R.id.help).setVisible(false);

        MenuItem start = menu.findItem(R.id.start_tracking);
        MenuItem stop = menu.findItem(R.id.stop_tracking);
        boolean tracking = TrackManager.instance.isTracking();
        start.setVisible((currentMap != null) && ! tracking);
        stop.setVisible((currentMap != null) && tracking);
    }

    /**
     * The profile image is decoded from its file on every refresh, and the default thumbnail is
     * used when decoding fails or the user is not registered.
     */
    private void updateProfileHeader() {
        ImageView thumb = navHeader.findViewById(R.id.my_profile_thumb);
        TextView name = navHeader.findViewById(R.id.my_profile_name);
        TextView email = navHeader.findViewById(R.id.my_profile_email);

        UserInfo userInfo = AppState.INSTANCE.getUserInfo();
        if (userInfo.isRegistered()) {
            Bitmap image = BitmapFactory.decodeFile(userInfo.getFilePath());
            if (image != null) {
                thumb.setImageBitmap(image);
            } else {
                thumb.setImageResource(R.drawable.thumb_user_default);
            }
            name.setText(userInfo.getDisplayName());
            name.setVisibility(View.VISIBLE);
            email.setText(userInfo.email);
        } else {
            thumb.setImageResource(R.drawable.thumb_user_default);
            name.setVisibility(View.GONE);
            email.setText(R.string.lbl_tap_to_register);
        }
    }
}
