/*
 * Drives the app's meeting screens under Robolectric against a replacement server, seeding
 * meetings directly in the server store and checking both what the screens show and what the store
 * holds afterwards. logIn registers the app user only while me is null, adds two friends on the
 * server, and then logs in on every call. Wizard helpers chain the steps: each activity's next
 * started intent is checked by start and used to build the following activity, and results are
 * handed back up with receiveResult. Loads and sends are asynchronous, so the tests poll with
 * waitUntil, and dialog clicks are completed by idling the main looper.
 */
package com.sylatra;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import replacement.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating, listing, editing, repeating, cancelling and answering meetings, and
 * finding a meeting on the map. The app user registers through AppState once and logs in as the
 * app does in each test; the two friends and the meetings others host are server users and data.
 */
public class MeetingsTest extends AppTest {
    /**
     * Set by the first logIn that finds me null and reused by later calls; bert and cora are
     * friends of me on both sides.
     */
    private static Store.User me, bert, cora;
    /**
     * Milliseconds in one day, 24 * 3600 * 1000 = 86,400,000; the L on the last factor makes the
     * product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** Registers the app user once (with two friends on the server), then logs in as the app does. */
    private static void logIn() throws Exception {
        // Email and password are set on every call because login needs them even when registration
        // is skipped.
        UserInfo user = AppState.INSTANCE.getUserInfo();
        user.email = "hanna@example.org";
        user.password = "secret";
        // me doubles as the registered flag: only while it is null does the app register and the
        // server gain the two friends.
        if (me == null) {
            user.firstName = "Hanna";
            user.lastName = "Host";
            AppState.INSTANCE.register();
            // The new user is looked up by email after register so that friendships can be written
            // straight into the server's store.
            Store store = server.store();
            me = store.findByEmail(user.email);
            bert = befriend(store.addUser("bert@example.org", "b", "Bert", "Brown"));
            cora = befriend(store.addUser("cora@example.org", "c", "Cora", "Clark"));
        }
        // Runs after the optional registration, so every test starts logged in with the same
        // account; save then persists the user info.
        AppState.INSTANCE.login();
        user.save();
    }

    private static Store.User befriend(Store.User f) {
        // The friendship is written into both users' maps, so each side lists the other.
        me.friends.put(f.id, Store.FRIEND);
        f.friends.put(me.id, Store.FRIEND);
        return f;
    }

    /** A meeting as the server holds it after its host created it. */
    private static Store.Meeting meeting(Store.User host, String title, long time, double lat, double lon, String mapId, Store.User... guests) {
        // rev starts at 1; j55 expects an edit through the app to raise it to 2. Every attribute,
        // numbers included, is stored as a string.
        Store.Meeting m = server.store().newMeeting();
        m.rev = 1;
        m.attrs.put("hostid", host.id);
        m.attrs.put("title", title);
        m.attrs.put("mapid", mapId);
        m.attrs.put("lat", Double.toString(lat));
        m.attrs.put("lon", Double.toString(lon));
        m.attrs.put("time", Long.toString(time));
        m.attrs.put("state", "A");
        // Each guest becomes an invitee map holding only a userid and no reply state; the host is
        // an invitee only if passed among the guests.
        for (Store.User g : guests) {
            Map<String, String> i = new LinkedHashMap<>();
            i.put("userid", g.id);
            m.invitees.add(i);
        }
        return m;
    }

    /**
     * Linear scan by title that returns the first match in the map's iteration order, or null, so
     * the tests keep their titles unique.
     */
    private static Store.Meeting serverMeeting(String title) {
        for (Store.Meeting m : server.store().meetings.values()) {
            if (title.equals(m.attrs.get("title"))) return m;
        }
        return null;
    }

    /**
     * Returns the user's invitee entry or null; j55 relies on null to show the new host is not
     * among the invitees.
     */
    private static Map<String, String> invitee(Store.Meeting m, Store.User u) {
        for (Map<String, String> i : m.invitees) {
            if (u.id.equals(i.get("userid"))) return i;
        }
        return null;
    }

    private static MapViewActivity openMap() {
        // The active map is set before the activity is built, so MapViewActivity opens on the
        // online map.
        MapRepository.INSTANCE.setActiveMap("online");
        return Robolectric.buildActivity(MapViewActivity.class).setup().get();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails early when the intent targets a different activity than expected, instead of
        // building the wrong screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static MeetingsActivity openMeetings(MapViewActivity map) throws Exception {
        // The menu item starts the meetings list; its intent is taken from the map's shadow and
        // launched.
        map.onMenuItemSelected(R.id.meetings);
        return start(MeetingsActivity.class, shadowOf(map).getNextStartedActivity());
    }

    /** Waits for the meeting in the list and taps its row, which opens its menu. */
    private static void tapMeeting(MeetingsActivity list, String title) throws Exception {
        ListView view = list.getListView();
        // A one-element array lets the lambda store the found row, since locals captured by a
        // lambda must be effectively final.
        int[] row = {-1};
        // The list fills asynchronously, so it is polled until the titled row appears; the
        // assignment and the test share one expression.
        waitUntil(() -> (row[0] = rowOf(view, title)) >= 0);
        // Position and id are both the row index; no row view is needed for the click to reach the
        // list's listener.
        view.performItemClick(null, row[0], row[0]);
    }

    private static MeetingInfo shown(MeetingsActivity list, String title) {
        // Assumes the row is present, since rowOf gives -1 otherwise; callers use it once the
        // meeting is known to be listed.
        return (MeetingInfo) list.getListView().getAdapter().getItem(rowOf(list.getListView(), title));
    }

    private static int rowOf(ListView view, String title) {
        // Compares the titles of the adapter's MeetingInfo items; -1 means the meeting is not
        // shown, which j56 waits for after a delete.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (title.equals(((MeetingInfo) view.getAdapter().getItem(i)).title)) return i;
        }
        return -1;
    }

    /** Place (map centre as it opens) and participants steps; returns the time step's intent. */
    private static Intent throughPlaceAndParticipants(MeetingPlaceActivity place, int... tapRows) {
        // Select accepts the place as shown, the map centre the step opens with.
        place.findViewById(R.id.select).performClick();
        MeetingParticipantsActivity participants = start(MeetingParticipantsActivity.class, shadowOf(place).getNextStartedActivity());
        ListView friends = participants.getListView();
        // Each tapped row toggles one friend; getView builds the row view passed with the click.
        // With no rows given, the participants carried in from the meeting stay as they are.
        for (int i : tapRows) {
            friends.performItemClick(friends.getAdapter().getView(i, null, friends), i, i);
        }
        participants.findViewById(R.id.select).performClick();
        // The time step's intent is returned unstarted, so callers can both read its extras and
        // start it.
        return shadowOf(participants).getNextStartedActivity();
    }

    /** Time and details steps: sets the title and sends. */
    private static void save(Intent toTime, String title) throws Exception {
        MeetingTimeActivity time = start(MeetingTimeActivity.class, toTime);
        DatePicker date = time.findViewById(R.id.date);
        // GregorianCalendar rolls an overflowing day into the next month, so 30 January plus 2
        // becomes 1 February; two days ahead keeps the meeting in the future.
        Calendar day = new GregorianCalendar(date.getYear(), date.getMonth(), date.getDayOfMonth() + 2);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The same button is pressed after the date and again after the title; the second press
        // sends the meeting.
        Button select = time.findViewById(R.id.select);
        select.performClick();
        ((EditText) time.findViewById(R.id.title)).setText(title);
        select.performClick();
        // Sending is asynchronous and the step finishes only after it completes, so finishing is
        // awaited before the result code is read.
        waitUntil(time::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(time).getResultCode());
    }

    /** Taps a dialog button; the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The dialog posts its click to the main looper, so idling it makes the click's effect
        // visible to the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private static LatLng camera(Activity a) {
        // Read with a tolerance of 1e-6 degrees to check where the map was centred.
        return findGoogleView(a.getWindow().getDecorView()).getMap().e().target;
    }

    private static ActivityMapView findGoogleView(View v) {
        // Depth-first search of the view tree; returns the first ActivityMapView found, or null
        // when there is none.
        if (v instanceof ActivityMapView) return (ActivityMapView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ActivityMapView found = findGoogleView(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void j53_createMeeting() throws Exception {
        MapViewActivity map = openMap();
        // mistake: not registered yet, so the registration prompt opens instead
        map.onMenuItemSelected(R.id.create_meeting);
        // The prompt is recognised by its target class and by the prompt_text_id extra; the
        // default of 0 would fail the match.
        Intent prompt = shadowOf(map).getNextStartedActivity();
        assertEquals(RegistrationPromptActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(R.string.lbl_registration_prompt_meetings, prompt.getIntExtra("prompt_text_id", 0));
        logIn();

        // After logIn the same menu item opens the first wizard step instead of the prompt.
        map.onMenuItemSelected(R.id.create_meeting);
        MeetingPlaceActivity place = start(MeetingPlaceActivity.class, shadowOf(map).getNextStartedActivity());
        place.findViewById(R.id.select).performClick();
        Intent toParticipants = shadowOf(place).getNextStartedActivity();
        MeetingParticipantsActivity participants = start(MeetingParticipantsActivity.class, toParticipants);
        Button next = participants.findViewById(R.id.select);
        ListView friends = participants.getListView();
        // The friends list loads asynchronously; exactly two friends, bert and cora, are expected.
        waitUntil(() -> friends.getAdapter().getCount() == 2);
        // mistake: nobody chosen yet, so Next stays disabled
        assertFalse(next.isEnabled());
        for (int i = 0; i < 2; i++) {
            friends.performItemClick(friends.getAdapter().getView(i, null, friends), i, i);
        }
        assertTrue(next.isEnabled());
        // The label is prefixed with the number chosen in brackets and two spaces: two taps give
        // "[2]  " followed by the Next text.
        assertEquals("[2]  " + map.getString(R.string.btn_next), next.getText().toString());
        next.performClick();
        Intent toTime = shadowOf(participants).getNextStartedActivity();
        save(toTime, "Lunch");
        // The meeting is found by its title in the server store, which proves the send reached the
        // server.
        Store.Meeting m = serverMeeting("Lunch");
        assertNotNull(m);
        assertEquals(me.id, m.attrs.get("hostid"));
        assertEquals(2, m.invitees.size());
        // The date was moved two days ahead, so the stored time is strictly later than now.
        assertTrue(Long.parseLong(m.attrs.get("time")) > System.currentTimeMillis());
        // the guests hear of it
        assertEquals(m.id, bert.pushes.get(bert.pushes.size() - 1).get("meeting"));
        // OK passes up the wizard
        shadowOf(participants).receiveResult(toTime, Activity.RESULT_OK, null);
        // Receiving RESULT_OK from the step below makes each wizard step finish, so the whole
        // wizard closes.
        assertTrue(participants.isFinishing());
        shadowOf(place).receiveResult(toParticipants, Activity.RESULT_OK, null);
        assertTrue(place.isFinishing());

        // Cancel on the time step returns 8 all the way up, and nothing is sent
        int meetings = server.store().meetings.size();
        // The earlier participants intent is reused to start a fresh step, with only the first
        // friend tapped.
        MeetingParticipantsActivity again = start(MeetingParticipantsActivity.class, toParticipants);
        again.getListView().performItemClick(again.getListView().getAdapter().getView(0, null, again.getListView()), 0, 0);
        again.findViewById(R.id.select).performClick();
        Intent toTime2 = shadowOf(again).getNextStartedActivity();
        MeetingTimeActivity time = start(MeetingTimeActivity.class, toTime2);
        time.findViewById(R.id.cancel).performClick();
        // Cancel sets result code 8 on the time step; the participants step passes the same code
        // on and finishes too.
        assertEquals(8, shadowOf(time).getResultCode());
        shadowOf(again).receiveResult(toTime2, 8, null);
        assertEquals(8, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
        assertEquals(meetings, server.store().meetings.size());
    }

    @Test
    public void j54_meetingsList() throws Exception {
        MapViewActivity map = openMap();
        // mistake: not registered yet, so the registration prompt opens instead
        map.onMenuItemSelected(R.id.meetings);
        assertEquals(RegistrationPromptActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        logIn();
        // Seeded before the list opens, so the first load already contains it.
        meeting(me, "Picnic", System.currentTimeMillis() + 3 * DAY, 47.1, 8.1, "online", bert, cora);

        MeetingsActivity list = openMeetings(map);
        tapMeeting(list, "Picnic");
        pick(R.string.select_add_to_calendar);
        Intent event = shadowOf(list).getNextStartedActivity();
        // Add to calendar starts an ACTION_EDIT intent whose location joins the stored coordinates
        // as lat,lon: 47.1 and 8.1 give "47.1,8.1".
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Picnic", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("47.1,8.1", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // a meeting arranged meanwhile shows after a refresh from the menu
        meeting(bert, "Hike", System.currentTimeMillis() + 4 * DAY, 47.2, 8.2, "online", me);
        shadowOf(list).clickMenuItem(R.id.refresh);
        tapMeeting(list, "Hike");
        // the guest may reply; the host's items are not offered
        pick(R.string.select_reply_meeting);
        ShadowDialog.getLatestDialog().dismiss();

        tapMeeting(list, "Picnic");
        // Show on map finishes the list with result code 7 and the meeting's id in the meeting_id
        // extra.
        pick(R.string.select_show_on_map);
        assertTrue(list.isFinishing());
        assertEquals(7, shadowOf(list).getResultCode());
        assertEquals(serverMeeting("Picnic").id, shadowOf(list).getResultIntent().getStringExtra("meeting_id"));
    }

    @Test
    public void j55_editOrRepeatMeeting() throws Exception {
        logIn();
        Store.Meeting dinner = meeting(me, "Dinner", System.currentTimeMillis() + 5 * DAY, 48.1, 11.5, "online", bert);
        Store.Meeting quiz = meeting(bert, "Quiz", System.currentTimeMillis() + 6 * DAY, 48.2, 11.6, "online", me);
        // Set before the list opens, so Quiz loads already cancelled.
        quiz.attrs.put("state", "C");
        MeetingsActivity list = openMeetings(openMap());

        // edit: the wizard opens on the meeting, with its guest chosen; Cora is added
        tapMeeting(list, "Dinner");
        pick(R.string.select_edit_meeting);
        MeetingPlaceActivity place = start(MeetingPlaceActivity.class, shadowOf(list).getNextStartedActivity());
        // bert comes preselected from the meeting and row 1 adds the second friend, so the intent
        // carries two invitees.
        Intent toTime = throughPlaceAndParticipants(place, 1);
        assertEquals(2, ((MeetingInfo) toTime.getParcelableExtra("meeting")).invitees.size());
        save(toTime, "Dinner at eight");
        assertEquals("Dinner at eight", dinner.attrs.get("title"));
        // The edit raised rev from 1 to 2, and the place step accepted its centre as shown, so the
        // stored latitude stays 48.1.
        assertEquals(2, dinner.rev);
        assertEquals(2, dinner.invitees.size());
        assertEquals(48.1, Double.parseDouble(dinner.attrs.get("lat")), 1e-6);

        // repeat a cancelled meeting someone else hosted: a new one, hosted by the user
        int before = server.store().meetings.size();
        tapMeeting(list, "Quiz");
        pick(R.string.select_repeat_meeting);
        place = start(MeetingPlaceActivity.class, shadowOf(list).getNextStartedActivity());
        // No rows are tapped, so the invitees come from Quiz: its host bert is invited, while the
        // user, now the host, is not an invitee.
        save(throughPlaceAndParticipants(place), "Quiz again");
        assertEquals(before + 1, server.store().meetings.size());
        Store.Meeting again = serverMeeting("Quiz again");
        assertEquals(me.id, again.attrs.get("hostid"));
        assertNotNull(invitee(again, bert));
        assertNull(invitee(again, me));
        // The repeated meeting stays cancelled.
        assertEquals("C", quiz.attrs.get("state"));
    }

    @Test
    public void j56_cancelMeeting() throws Exception {
        logIn();
        // The user hosts it with both friends, which offers the cancel item.
        Store.Meeting games = meeting(me, "Board games", System.currentTimeMillis() + 7 * DAY, 46.9, 7.4, "online", bert, cora);
        MeetingsActivity list = openMeetings(openMap());

        // mistake: "don't cancel" keeps the meeting
        tapMeeting(list, "Board games");
        pick(R.string.select_cancel_meeting);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button leaves the server state at "A".
        assertEquals("A", games.attrs.get("state"));

        tapMeeting(list, "Board games");
        pick(R.string.select_cancel_meeting);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment)).setText("Sorry, ill");
        // The positive button sends the comment; the toast appears at once, while the list updates
        // after the server answers.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(list.getString(R.string.toast_cancelling_meeting), ShadowToast.getTextOfLatestToast());
        // Polls until the reloaded MeetingInfo reports cancelled, after which the store is
        // checked.
        waitUntil(() -> shown(list, "Board games").isCancelled());
        assertEquals("C", games.attrs.get("state"));
        assertEquals("Sorry, ill", games.attrs.get("comment"));
        // The cancel reaches the guests: cora's latest push names this meeting.
        assertEquals(games.id, cora.pushes.get(cora.pushes.size() - 1).get("meeting"));

        // a cancelled meeting offers delete, which takes it off the list
        tapMeeting(list, "Board games");
        pick(R.string.select_delete_meeting);
        // Deleting is also asynchronous, so the test waits until rowOf no longer finds the row.
        waitUntil(() -> rowOf(list.getListView(), "Board games") < 0);
    }

    @Test
    public void j57_replyToMeeting() throws Exception {
        logIn();
        // bert hosts and the user is invited, so the list offers a reply.
        Store.Meeting concert = meeting(bert, "Concert", System.currentTimeMillis() + 8 * DAY, 52.5, 13.4, "online", me, cora);
        MeetingsActivity list = openMeetings(openMap());

        tapMeeting(list, "Concert");
        pick(R.string.select_reply_meeting);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // radio_no together with the comment is stored on the server as state REJECTED.
        dialog.findViewById(R.id.radio_no).performClick();
        ((EditText) dialog.findViewById(R.id.comment)).setText("Busy that night");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Polls the list's own-invitee rsvpState until the reply has come back from the server.
        waitUntil(() -> "REJECTED".equals(shown(list, "Concert").getOwnInvitee().rsvpState));
        assertEquals("REJECTED", invitee(concert, me).get("state"));
        assertEquals("Busy that night", invitee(concert, me).get("comment"));
        assertEquals(concert.id, bert.pushes.get(bert.pushes.size() - 1).get("meeting"));

        // mistake: the host cancels meanwhile; changing the reply then fails with a message
        concert.attrs.put("state", "C");
        tapMeeting(list, "Concert");
        pick(R.string.select_change_reply_meeting);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog opens with the earlier answer already selected.
        assertTrue(((android.widget.RadioButton) dialog.findViewById(R.id.radio_no)).isChecked());
        dialog.findViewById(R.id.radio_yes).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The server refuses the change and the app shows error_cancelled; the stored reply stays
        // REJECTED.
        waitUntil(() -> list.getString(R.string.error_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("REJECTED", invitee(concert, me).get("state"));
    }

    /** The server's push for the meeting reaches the app, which fetches it and notifies; returns the notification's intent. */
    private static Intent notified(Store.Meeting m, String text) throws Exception {
        // Builds the push for the meeting, starts the service that handles it, and waits for the
        // notification; the intent it returns is handed to the map.
        Application app = RuntimeEnvironment.getApplication();
        // The push carries only the meeting id, so the app has to fetch the meeting before it can
        // notify.
        FirebaseMessaging.l().deliver(app, "server", Map.of("meeting", m.id));
        // Delivering the push starts a service intent; building FcmService from it and calling
        // startCommand runs the handling.
        Robolectric.buildService(FcmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 5 is polled until its text matches, because fetching is asynchronous and
        // a later post with the same id replaces the earlier one.
        waitUntil(() -> shadowOf(manager).getNotification(5) != null
                && text.equals(shadowOf(shadowOf(manager).getNotification(5)).getContentText().toString()));
        Notification n = shadowOf(manager).getNotification(5);
        assertEquals(app.getString(R.string.notification_new_meeting_request), shadowOf(n).getContentTitle().toString());
        // Removed so that a later call starts with no notification 5 posted.
        manager.cancel(5);
        // The content intent's saved intent is what the map receives through onNewIntent when the
        // notification is tapped.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void j58_meetingDetailsAndMap() throws Exception {
        logIn();
        // Twenty minutes ahead falls within the hour, which the button shows with its red
        // drawable.
        Store.Meeting coffee = meeting(bert, "Coffee", System.currentTimeMillis() + 20 * 60 * 1000, 47.37, 8.54, "online", me, cora);
        Intent fromNotification = notified(coffee, "\"Coffee\" organized by Bert Brown");
        MapViewActivity map = openMap();

        // the meeting button shows the next meeting, red within the hour, and finds it
        android.widget.ImageButton button = map.findViewById(R.id.meeting);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(R.drawable.btn_meeting_red, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Clicking the button centres the map on Coffee, at 47.37, 8.54.
        button.performClick();
        waitUntil(() -> Math.abs(camera(map).latitude - 47.37) < 1e-6);
        assertEquals(8.54, camera(map).longitude, 1e-6);

        // its balloon opens the details, with the guest's button
        v3.GoogleMapHandle handle = findGoogleView(map.getWindow().getDecorView()).getMap();
        x3.Marker balloon = null;
        // Picks the marker at the meeting's latitude; if several matched, the last one would win.
        for (x3.Marker marker : handle.markers) {
            if (Math.abs(marker.position.latitude - 47.37) < 1e-6) balloon = marker;
        }
        // The info-window click starts MeetingInfoActivity, which the map's shadow records.
        handle.infoWindowClickListener.onInfoWindowClick(balloon);
        MeetingInfoActivity info = start(MeetingInfoActivity.class, shadowOf(map).getNextStartedActivity());
        // The user is a guest: the reply button is visible and the host's edit button is gone.
        assertEquals(View.VISIBLE, info.findViewById(R.id.reply_meeting).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.edit_meeting).getVisibility());

        // the notification finds it too
        Location elsewhere = new Location("");
        // The map is moved to 10, 10 first, so the following wait shows that the notification
        // itself recentred the map.
        elsewhere.setLatitude(10);
        elsewhere.setLongitude(10);
        findGoogleView(map.getWindow().getDecorView()).isOnScreen(elsewhere);
        map.onNewIntent(fromNotification);
        waitUntil(() -> Math.abs(camera(map).latitude - 47.37) < 1e-6);

        // mistake: a meeting on an unknown map without a position cannot be shown; the map stays
        Intent nowhere = notified(meeting(bert, "Nowhere", System.currentTimeMillis() + 9 * DAY, 0, 0, "9999", me),
                "\"Nowhere\" organized by Bert Brown");
        // Nowhere has mapid 9999 and a position of 0, 0, so the app cannot show it: it shows a
        // toast and keeps the online map.
        map.onNewIntent(nowhere);
        assertEquals(map.getString(R.string.toast_cannot_show_meeting_location), ShadowToast.getTextOfLatestToast());
        assertEquals(OnlineMapSource.INSTANCE, map.currentMap);
    }
}
