/*
 * Drives the app's tracking features through its real activities, its service and the Robolectric
 * shadows of the Android system services, then checks the results both on screen and by reading
 * the track files back with readTrack. The fields lat and time are shared by fix and seedTrack and
 * only move forward, so each new fix or seeded point lies further north and later than the one
 * before. Starting tracking needs two steps: a drawer tap makes the app ask for TrackingService,
 * and runService then builds the service from that recorded intent. stopService must follow each
 * stop the app requests. The helpers idle the main looper so that posted work has run before the
 * asserts.
 */
package com.sylatra;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording, saving, resuming, listing, viewing, trimming and comparing tracks from
 * the map screen and the track list. TrackingService runs as Android would run it; fixes come
 * through the system LocationManager, which LocationTracker uses since nothing sets its fused flag.
 */
public class TrackRecordingTest extends AppTest {
    /**
     * Its shadow records the services started and stopped, the popups and the granted permissions
     * that the helpers read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controller from the latest runService or direct build; stopService destroys it,
     * and j26 sends it a second command.
     */
    private ServiceController<TrackingService> service;
    /**
     * Replaced by each openMap call; j30 uses it to pause and restart the map around the track
     * list.
     */
    private ActivityController<MapViewActivity> mapScreen;
    /**
     * Latitude of the latest fix or seeded point; each metre north adds 1/111000 degree, so a 20 m
     * step adds about 0.00018.
     */
    private double lat = 46.0;
    /** Time of the next fix. The app reads the wall clock, so fixes are stamped from an hour ago on. */
    private long time = System.currentTimeMillis() - 3600000L;

    /**
     * The refused start comes first, and GPS is turned back on before the second tap, because the
     * shadow keeps the disabled provider between taps.
     */
    @Test
    public void j24_startTracking() throws Exception {
        MapViewActivity activity = openMap(null);
        // Mistake: GPS is off, so the app offers the location settings and does not start.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // tapDrawer closes the drawer, which runs the item, so the GPS check has already happened
        // when the message is read.
        tapDrawer(activity, R.id.start_tracking);
        assertEquals(app.getString(R.string.error_gps_disabled), dialogMessage());
        assertFalse(TrackManager.instance.isTracking());
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tapDrawer(activity, R.id.start_tracking);
        assertEquals(app.getString(R.string.toast_tracking_started), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.track_photos_question), dialogMessage());
        // The app has only asked Android for the service; the foreground notification and wake
        // lock can be checked only once runService has created it.
        runService();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(app.getSystemService(android.os.PowerManager.class)).getLatestWakeLock().isHeld());
        // Three fixes 10 s apart: one at the current latitude, then 20 m and 40 m north.
        fix(0);
        fix(20);
        fix(20);
        // Reading the file rather than the in-memory track shows that the points are written while
        // recording goes on.
        Track stored = readTrack(TrackManager.instance.getCurrentTrack().getFile());
        assertEquals(3, stored.getPointCount());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.stop_tracking).isVisible());
        assertFalse(drawer.findItem(R.id.start_tracking).isVisible());
    }

    /**
     * The first part stops with no fixes at all; the second saves a 40 m track under a typed name.
     */
    @Test
    public void j25_stopAndSaveTrack() throws Exception {
        MapViewActivity activity = openMap(null);
        // Mistake: stopping before any fix; the empty track is discarded with a toast.
        tapDrawer(activity, R.id.start_tracking);
        runService();
        // Taken while the track is current, so the file's removal can be checked after the
        // discard.
        File empty = TrackManager.instance.getCurrentTrack().getFile();
        tapDrawer(activity, R.id.stop_tracking);
        assertEquals(app.getString(R.string.toast_track_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(TrackManager.instance.isTracking());
        // stopService also asserts that the app asked for the stop before the file is checked.
        stopService();
        assertFalse(empty.exists());

        // Three fixes span 0 + 20 + 20 = 40 m, under 100 m, which is why the neutral button shows.
        File file = record(activity, 3);
        tapDrawer(activity, R.id.stop_tracking);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Under 100 m the track may also be discarded.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        ((EditText) dialog.findViewById(R.id.track_name)).setText("Morning walk");
        press(DialogInterface.BUTTON_POSITIVE);
        stopService();
        assertFalse(TrackManager.instance.isTracking());
        assertEquals("Morning walk", readTrack(file).name);
        assertEquals(file, TrackManager.instance.getLastStoppedTrack().getFile());
        assertTrue(TrackManager.instance.isLastTrack(TrackManager.instance.getLastStoppedTrack()));
        // Drops the in-memory list, so getTracks has to come from storage and still lists the
        // saved file first.
        TrackManager.instance.resetTracks();
        assertEquals(file, TrackManager.instance.getTracks().get(0).getFile());
        // Runs the panel update that the app posted to the main looper.
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tracking_panel).getVisibility());
    }

    @Test
    public void j26_addWaypoint() throws Exception {
        MapViewActivity map = openMap(null);
        tapDrawer(map, R.id.start_tracking);
        runService();
        // The track list sits on top of a running recording, and its add_waypoint button is the
        // one tested.
        TrackingActivity list = Robolectric.buildActivity(TrackingActivity.class).setup().get();
        // Mistake: no fix yet, so there is nothing to mark: a toast and no dialog.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        list.findViewById(R.id.add_waypoint).performClick();
        assertEquals(app.getString(R.string.toast_no_location_available), ShadowToast.getTextOfLatestToast());
        // The same latest dialog object means no new dialog was shown.
        assertEquals(before, ShadowDialog.getLatestDialog());

        fix(0);
        fix(20);
        list.findViewById(R.id.add_waypoint).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.waypoint_name)).setText("Old bridge");
        press(DialogInterface.BUTTON_POSITIVE);
        // The waypoint reaches the service as a start intent carrying a name extra; the test
        // delivers it itself with start id 2.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("Old bridge", intent.getStringExtra("name"));
        service.withIntent(intent).startCommand(0, 2);
        Track stored = readTrack(TrackManager.instance.getCurrentTrack().getFile());
        boolean found = false;
        for (TrackEvent event : stored.getEvents()) {
            // Any event of type 1 with this title counts; the order and number of the events are
            // not checked.
            found |= event.type == 1 && "Old bridge".equals(event.title);
        }
        assertTrue(found);
    }

    @Test
    public void j27_resumeLastTrack() throws Exception {
        MapViewActivity activity = openMap(null);
        // Records 40 m and then saves the track under the default name.
        File file = record(activity, 3);
        tapDrawer(activity, R.id.stop_tracking);
        press(DialogInterface.BUTTON_POSITIVE);
        stopService();

        // Mistake: GPS is off; resuming asks for the location settings and does not resume.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // tracking_control opens the action menu whose rows chooseItem searches by label.
        activity.findViewById(R.id.tracking_control).performClick();
        chooseItem(R.string.select_resume_tracking);
        assertEquals(app.getString(R.string.error_gps_disabled), dialogMessage());
        assertFalse(TrackManager.instance.isTracking());

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.findViewById(R.id.tracking_control).performClick();
        chooseItem(R.string.select_resume_tracking);
        // Resuming reuses the stored file and sets it as current before the service runs.
        assertEquals(file, TrackManager.instance.getCurrentTrack().getFile());
        runService();
        // The service loads the three stored points first; waiting here makes the new fixes come
        // after them.
        waitUntil(() -> TrackManager.instance.getCurrentTrack().getPointCount() == 3);
        // A 200 m jump, then 20 m, adds points 3 and 4 for a total of 5.
        fix(200);
        fix(20);
        Track stored = readTrack(file);
        assertEquals(5, stored.getPointCount());
        // The resumed part starts a new segment.
        assertTrue(stored.getPoints().get(3) instanceof GpsLocation);
    }

    @Test
    public void j28_autoStopAndCrashRecovery() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The process died while recording an hour ago: the service Android restarts stops the track.
        File stale = seedTrack("Stale walk", 3);
        // cur_track names the file being recorded, as the app would have left it when the process
        // died.
        AppContext.instance.getPrefs().edit().putString("cur_track", stale.getAbsolutePath()).apply();
        // Built with no intent, as when Android restarts a service itself.
        service = Robolectric.buildService(TrackingService.class, null).create().startCommand(0, 1);
        waitUntil(() -> TrackManager.instance.getLastStoppedTrack() != null);
        stopService();
        assertEquals(stale, TrackManager.instance.getLastStoppedTrack().getFile());
        assertFalse(TrackManager.instance.isTracking());
        // The preference is set to an empty string, not removed.
        assertEquals("", AppContext.instance.getPrefs().getString("cur_track", null));
        // The notification under id 6 carries the stopped label with the seeded name.
        assertEquals(app.getString(R.string.lbl_tracking_stopped, "Stale walk"),
                shadowOf(shadowOf(notifications).getNotification(6)).getContentText());

        // It died 17 minutes ago: the app's start brings the service back and recording goes on.
        time = System.currentTimeMillis() - 17 * 60000L;
        // Starting 17 minutes ago, the three points end 30 s later, about 16.5 minutes before now.
        File recent = seedTrack("Recent walk", 3);
        AppContext.instance.getPrefs().edit().putString("cur_track", recent.getAbsolutePath()).apply();
        // No intent is passed; the app's start finds cur_track and asks for the service that
        // runService then picks up.
        openMap(null);
        runService();
        waitUntil(() -> TrackManager.instance.isTracking() && TrackManager.instance.getCurrentTrack().getPointCount() == 3);
        assertEquals(recent, TrackManager.instance.getCurrentTrack().getFile());
        // Points 3 and 4 come 100 m and 120 m past the stored end.
        fix(100);
        fix(20);
        assertEquals(5, TrackManager.instance.getCurrentTrack().getPointCount());
        assertTrue(readTrack(recent).getPoints().get(3) instanceof GpsLocation);

        // With auto-stop on, a fix more than 15 minutes after the last movement stops the track
        // (6 m is GPS jitter within the fix's accuracy).
        TrackingPrefs.instance.setAutostopInactive(true);
        // Clears every notification, so the one read under id 6 afterwards can only come from the
        // auto-stop.
        notifications.cancelAll();
        fix(6);
        assertFalse(TrackManager.instance.isTracking());
        stopService();
        assertEquals(recent, TrackManager.instance.getLastStoppedTrack().getFile());
        // The jitter fix that stopped the track is not stored, so the count stays at 5.
        assertEquals(5, readTrack(recent).getPointCount());
        // The recording track's name is generated from its fixes.
        assertEquals(app.getString(R.string.lbl_tracking_stopped, TrackManager.instance.getLastStoppedTrack().getName(app)),
                shadowOf(shadowOf(notifications).getNotification(6)).getContentText());
    }

    @Test
    public void j28_autoStopAtLocation() throws Exception {
        // Starting 17 minutes back, as in the previous test, lets the app's start resume the
        // track.
        time = System.currentTimeMillis() - 17 * 60000L;
        File walk = seedTrack("Walk home", 3);
        AppContext.instance.getPrefs().edit().putString("cur_track", walk.getAbsolutePath()).apply();
        openMap(null);
        runService();
        waitUntil(() -> TrackManager.instance.isTracking() && TrackManager.instance.getCurrentTrack().getPointCount() == 3);
        // Auto-stop at location 1, 30 m ahead: the fixes within 50 m that come closer keep recording,
        // and the first one farther than the closest stops the track.
        TrackingPrefs.instance.setAutostopLocation1(point(lat + 30 / 111000.0, time));
        // The fixes are 20 m then 5 m from the target, each closer, so recording goes on; the next
        // 15 m puts the fix 10 m past the target, farther than the 5 m closest, so it stops.
        fix(10);
        fix(15);
        assertTrue(TrackManager.instance.isTracking());
        fix(15);
        assertFalse(TrackManager.instance.isTracking());
        stopService();
    }

    @Test
    public void j29_trackList() throws Exception {
        // Evening walk is seeded second, so its times are later and it heads the list.
        seedTrack("Morning run", 3);
        seedTrack("Evening walk", 3);
        TrackingActivity first = Robolectric.buildActivity(TrackingActivity.class).setup().get();
        ListView firstList = first.findViewById(android.R.id.list);
        // The list fills asynchronously, so the test waits for both rows.
        waitUntil(() -> firstList.getAdapter().getCount() == 2);
        assertEquals("Evening walk", rowTitle(firstList, 0));
        // Opened again, the list comes from the stored index, track by track, newest first.
        TrackManager.instance.resetTracks();
        TrackingActivity activity = Robolectric.buildActivity(TrackingActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(android.R.id.list);
        // Waits for the subtitle too, since it counts the tracks after loading.
        waitUntil(() -> list.getAdapter().getCount() == 2 && "2 tracks".equals(String.valueOf(activity.getSupportActionBar().getSubtitle())));
        assertEquals("Evening walk", rowTitle(list, 0));
        assertEquals("Morning run", rowTitle(list, 1));

        androidx.appcompat.widget.Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.menu_search).getActionView();
        // Filters by name without submitting the query.
        search.setQuery("run", false);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Morning run", rowTitle(list, 0));
        // Mistake: no track matches; the list is empty and the empty view holds no text.
        search.setQuery("swim", false);
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals("", ((TextView) activity.findViewById(android.R.id.empty)).getText().toString());
    }

    @Test
    public void j30_viewTrackOnMap() throws Exception {
        File file = seedTrack("Lake loop", 5);
        // Mistake: a link to a track file that is gone.
        openMap(new Intent(Intent.ACTION_VIEW).putExtra("track", new File(file.getParentFile(), "gone.db").getAbsolutePath()));
        // The toast only comes once the asynchronous import attempt has finished.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_cannot_import_track), ShadowToast.getTextOfLatestToast());

        MapViewActivity map = openMap(null);
        tapDrawer(map, R.id.tracking);
        // The drawer item opens the track list for a result; the test builds that activity from
        // the recorded intent.
        Intent open = shadowOf(map).getNextStartedActivityForResult().intent;
        // Pauses and stops the map, as happens when another activity covers it.
        mapScreen.pause().stop();
        TrackingActivity tracks = Robolectric.buildActivity(TrackingActivity.class, open).setup().get();
        ListView list = tracks.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        chooseItem(R.string.select_view_on_map);
        waitUntil(tracks::isFinishing);
        // The list finishes with result code 3; receiveResult hands the same code and data to the
        // map.
        assertEquals(3, shadowOf(tracks).getResultCode());
        shadowOf(map).receiveResult(open, 3, shadowOf(tracks).getResultIntent());
        // Runs the map's restart path, where the returned track is shown.
        mapScreen.restart().start().resume();
        idle();
        assertEquals(file, TrackManager.instance.getLastStoppedTrack().getFile());
        assertEquals(5, TrackManager.instance.getLastStoppedTrack().getPointCount());
        assertEquals(View.VISIBLE, map.findViewById(R.id.track_graph_panel).getVisibility());
        assertEquals(TrackManager.instance.getLastStoppedTrack(), ((TrackGraphView) map.findViewById(R.id.track_graph)).getTrack());
    }

    @Test
    public void j31_trackGraphAndTrimming() throws Exception {
        // Ten points span 90 s, enough to cut in the middle.
        File file = seedTrack("Hill climb", 10);
        MapViewActivity map = openMap(new Intent(Intent.ACTION_VIEW).putExtra("track", file.getAbsolutePath()));
        waitUntil(() -> TrackManager.instance.getLastStoppedTrack() != null);
        TrackGraphView graph = map.findViewById(R.id.track_graph);
        assertEquals(View.VISIBLE, map.findViewById(R.id.track_graph_panel).getVisibility());
        map.findViewById(R.id.track_graph_scale_type).performClick();
        assertEquals(app.getString(R.string.toast_time_scale_selected), ShadowToast.getTextOfLatestToast());

        // Mistake: the ending of the track being recorded cannot be removed.
        tapDrawer(map, R.id.start_tracking);
        runService();
        // The long click is handled but opens no popup.
        assertTrue(graph.performLongClick());
        assertNull(shadowOf(app).getLatestPopupWindow());
        tapDrawer(map, R.id.stop_tracking);
        stopService();

        // Scrub to the middle of the graph, then cut the ending there.
        idle();
        // Centres the graph in its scroller: for a graph 1000 px wide in a 400 px scroller, the
        // scroll is 300 px.
        map.findViewById(R.id.track_graph_scroller).scrollTo((graph.getWidth() - map.findViewById(R.id.track_graph_scroller).getWidth()) / 2, 0);
        // Drawing lets the graph work out its beginning duration from the scroll; the bitmap is at
        // least 1x1 because a zero size is rejected.
        graph.draw(new Canvas(Bitmap.createBitmap(Math.max(1, graph.getWidth()), Math.max(1, graph.getHeight()), Bitmap.Config.ARGB_8888)));
        // The cut time is the track start plus the time shown left of the scroll point.
        long cut = TrackManager.instance.getLastStoppedTrack().startTime + graph.getBeginningDuration();
        assertTrue(graph.getBeginningDuration() > 0);
        graph.performLongClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.remove_track_ending).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Trimming finishes asynchronously; the end time then equals the cut.
        waitUntil(() -> TrackManager.instance.getLastStoppedTrack().endTime == cut);
        Track stored = readTrack(file);
        assertTrue(stored.getPointCount() < 10);
        assertEquals(cut, stored.getLastPoint().getTime());
    }

    @Test
    public void j32_compareWithPreviousTrack() throws Exception {
        // Gives the new recording a previous track to compare against.
        File file = seedTrack("Yesterday", 5);
        MapViewActivity map = openMap(new Intent(Intent.ACTION_VIEW).putExtra("track", file.getAbsolutePath()));
        waitUntil(() -> TrackManager.instance.getLastStoppedTrack() != null);
        tapDrawer(map, R.id.start_tracking);
        TextView diff = map.findViewById(R.id.tracking_diff);
        // The difference label shows as soon as tracking starts, before the service runs.
        assertEquals(View.VISIBLE, diff.getVisibility());
        // Mistake: tapping while the common-point search still runs offers nothing.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        diff.performClick();
        assertEquals(before, ShadowDialog.getLatestDialog());
        runService();

        // The label begins with "." while the common-point search still runs.
        waitUntil(() -> !TrackSyncManager.instance.updateSyncLabel().startsWith("."));
        // Lets 2 s of looper time pass so the difference text is refreshed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Expects text such as "+01:23" or "00:45".
        assertTrue(diff.getText().toString(), diff.getText().toString().matches("[+-]?\\d\\d:\\d\\d"));
        diff.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Three options, the third of which compares at the current location.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals(app.getString(R.string.option_sync_current_location), dialog.getListView().getAdapter().getItem(2));
        // No fix yet: there is no current location to compare at.
        dialog.getListView().performItemClick(null, 2, 2);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(app.getString(R.string.toast_cannot_find_common_location)));
    }

    /**
     * Grants fine location so no permission request interrupts the test, selects the map named
     * "online", and runs the activity through setup before idling the looper.
     */
    private MapViewActivity openMap(Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapRepository.INSTANCE.setActiveMap("online");
        mapScreen = Robolectric.buildActivity(MapViewActivity.class, intent).setup();
        idle();
        return mapScreen.get();
    }

    /** Opens the drawer, taps the item and lets the drawer close, which runs the item. */
    private static void tapDrawer(MapViewActivity activity, int itemId) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // With no animation, both opening and closing take effect at once, so the item has run
        // when tapDrawer returns.
        drawer.openDrawer(Gravity.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        drawer.closeDrawer(Gravity.START, false);
    }

    /** Taps the row with the given label in the latest action menu. */
    private void chooseItem(int titleRes) {
        // Builds a fresh view for each row to read its command label, and clicks the first match;
        // if no row matches, it throws AssertionError.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (app.getString(titleRes).equals(((TextView) row.findViewById(R.id.command)).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + app.getString(titleRes));
    }

    /** Presses a dialog button; the dialog runs its listener from the main looper. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the listener that the click posted.
        idle();
    }

    private static String rowTitle(ListView list, int position) {
        // Builds the row's view anew and reads its text1 label.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reads the standard message view of the latest dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private LocationManager locationManager() {
        return app.getSystemService(LocationManager.class);
    }

    /** Starts recording from the drawer and feeds fixes 20 m apart; returns the track file. */
    private File record(MapViewActivity activity, int fixes) {
        tapDrawer(activity, R.id.start_tracking);
        runService();
        for (int i = 0; i < fixes; i++) {
            // The first fix does not move; three fixes span 40 m and 20 s.
            fix(i == 0 ? 0 : 20);
        }
        return TrackManager.instance.getCurrentTrack().getFile();
    }

    /** Runs the service the app asked to start, as Android would. */
    private void runService() {
        // Each call takes the next recorded start, and the assert checks that it is the tracking
        // service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), intent.getComponent().getClassName());
        // Start id 1, as for a first start.
        service = Robolectric.buildService(TrackingService.class, intent).create().startCommand(0, 1);
    }

    /** Android destroys the service the app stopped. */
    private void stopService() {
        // Takes the next recorded stop in the same way before destroying the service.
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    /** A GPS fix 10 s after the previous one, the given metres further north. */
    private void fix(double metresNorth) {
        // Advances the looper clock 10 s first, so the app's timed work runs between fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        lat += metresNorth / 111000.0;
        time += 10000L;
        Location location = point(lat, time);
        location.setProvider(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /**
     * Only the latitude varies, with longitude fixed at 7.0 and accuracy 5 m, so the distance
     * between points equals the metres moved north.
     */
    private static TrackPoint point(double latitude, long time) {
        TrackPoint point = new TrackPoint();
        point.setLatitude(latitude);
        point.setLongitude(7.0);
        point.setAccuracy(5);
        point.setTime(time);
        return point;
    }

    /** A stored track of fixes 20 m and 10 s apart, written as the app writes imports. */
    private File seedTrack(String name, int points) {
        File file = new File(AppDirectories.INSTANCE.getTracksDataDir(), name + ".db");
        Track track = new Track(file);
        track.initLists();
        for (int i = 0; i < points; i++) {
            time += 10000L;
            // The latitude is unchanged for the first point, so a seeded track starts where the
            // previous fix or track ended.
            TrackPoint point = point(lat += (i == 0 ? 0 : 20 / 111000.0), time);
            // The first point goes in as an event of type 0 with no title, the rest through
            // appendPoint.
            if (i == 0) {
                track.appendEvent(new TrackEvent(point, 0, null));
            } else {
                track.appendPoint(point);
            }
        }
        track.markEnd();
        track.name = name;
        // Written straight to the database file, with no service or activity involved.
        new TrackDatabase(file).saveTrack(track);
        return file;
    }

    /** Reads a track file back the way the app loads a track for viewing. */
    private static Track readTrack(File file) {
        TrackDatabase db = new TrackDatabase(file);
        // The database is opened, the track info read and the points loaded; the finally block
        // closes it even if loading throws.
        db.openDatabase();
        try {
            Track track = db.readTrackInfo();
            db.loadTrack(track, null);
            return track;
        } finally {
            db.close();
        }
    }

    private static void idle() {
        // Runs everything already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
