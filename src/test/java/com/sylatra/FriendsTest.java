/*
 * Tests the friends features against the replacement server. Before each test a GPS fix is
 * simulated and a fresh server user logs in through the login screen. Other users are created
 * directly in server.store(), and friend links them both ways. The helper as sends actions for a
 * second user over HTTP, and deliverPush hands the app the last push the server queued for a user.
 * Effects are read back from the store, the Friends singleton, toasts, dialogs and notifications,
 * with waitUntil polling while background calls finish.
 */
package com.sylatra;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import replacement.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends and location sharing, with a second user driven through the server's actions. */
public class FriendsTest extends AppTest {
    /**
     * The simulated own position. Friends are placed at latitude offsets from it and always at
     * this longitude.
     */
    private static final double LAT = 46.5547, LON = 15.6459;
    /**
     * Static, so the counter keeps rising across the class's tests and every user in the server's
     * store gets a distinct address and password.
     */
    private static int users;

    private Application app;
    private Store.User me;

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted before the fix is simulated and before the login runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // Both the wall clock and the elapsed-realtime clock are set to now, so the fix is current
        // by either measure.
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(here);
        me = user("Me");
        login();
    }

    /** Logs in as {@code me} through the login screen. */
    private void login() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(me.email);
        ((EditText) login.findViewById(R.id.password)).setText(me.password);
        login.findViewById(R.id.login).performClick();
        // The login talks to the server in the background; the screen finishing marks its end.
        waitUntil(login::isFinishing);
    }

    /** Reads the server's state as its handlers change it: under the store's lock. */
    private static boolean stored(java.util.function.BooleanSupplier condition) {
        synchronized (server.store()) {
            return condition.getAsBoolean();
        }
    }

    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static Store.User user(String name) {
        // For example, the class's first call, user("Me"), makes me1 with password pw1, and the
        // next user made gets 2.
        int n = ++users;
        return server.store().addUser(name.toLowerCase() + n + "@example.com", "pw" + n, name, "Doe");
    }

    /** A friend of the user who shares the position (lat null: none known yet). */
    private Store.User friend(String name, Double lat) {
        // The friendship and the location sharing are recorded in both directions.
        Store.User f = user(name);
        me.friends.put(f.id, Store.FRIEND);
        f.friends.put(me.id, Store.FRIEND);
        f.sharesWith.add(me.id);
        me.sharesWith.add(f.id);
        // With lat null the friend has no position; otherwise the position is stamped with the
        // current time.
        if (lat != null) {
            f.lat = lat;
            f.lon = LON;
            f.time = System.currentTimeMillis();
        }
        return f;
    }

    /** Sends one action as the other user's own client would. */
    private static String as(Store.User u, String action, String... kv) throws IOException {
        // Authenticates first and pulls the st attribute out of the reply: a reply containing
        // st="abc" gives abc. If the pattern does not match, replaceAll leaves the whole reply.
        String st = get("AUTHENTICATION&userid=" + u.id + "&password=" + u.password).replaceAll("(?s).* st=\"([^\"]+)\".*", "$1");
        StringBuilder q = new StringBuilder(action + "&userid=" + u.id + "&st=" + st);
        // kv holds name and value pairs, so its length must be even. For example, as(cy, "INVITE",
        // "friendid", id) appends &friendid= followed by the id.
        for (int i = 0; i < kv.length; i += 2) q.append('&').append(kv[i]).append('=').append(kv[i + 1]);
        return get(q.toString());
    }

    private static String get(String query) throws IOException {
        // The query is put into the URL as given, without encoding.
        try (InputStream in = new URL(server.baseUrl() + "/?action=" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Hands the app the last push the server sent to this user, as the messaging service does. */
    private void deliverPush(Store.User to) {
        // Drains the services started so far, so that started below only sees starts caused by
        // this delivery.
        while (shadowOf(app).getNextStartedService() != null) {
            // services started before are not this push's
        }
        // The newest push queued for the user is the one delivered.
        com.google.firebase.messaging.FirebaseMessaging.l().deliver(app, "sender", to.pushes.get(to.pushes.size() - 1));
        // Runs the FcmService start recorded by the delivery, with flags 0 and start id 1.
        Robolectric.buildService(FcmService.class, started(FcmService.class)).create().startCommand(0, 1);
    }

    /** The next service start of that class (others started meanwhile are passed over). */
    private Intent started(Class<?> service) {
        // Services of other classes are consumed and dropped on the way. Returns null when none
        // matches.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (service.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private UserInfoActivity details(Store.User u) {
        return Robolectric.buildActivity(UserInfoActivity.class, new Intent().putExtra("userid", u.id)).setup().get();
    }

    private static void command(Activity a, int index) {
        // Taps row index of the screen's command list.
        shadowOf((ListView) a.findViewById(R.id.commands)).performItemClick(index);
    }

    private static void press(android.app.Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Idles so that the button's handler runs.
        ShadowLooper.idleMainLooper();
    }

    private static android.app.Notification notification(int id) {
        android.app.NotificationManager nm = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Returns null if no notification with that id has been posted.
        return shadowOf(nm).getNotification(id);
    }

    private Friend known(Store.User u) {
        // Returns null when the user is not in the app's friend list.
        return Friends.instance.getFriendList().findByUserId(u.id);
    }

    private static FriendsActivity friendsScreen() {
        return Robolectric.buildActivity(FriendsActivity.class).setup().get();
    }

    private static String names(ListView list) {
        StringBuilder b = new StringBuilder();
        // Appends each display name followed by ';', for example "Ava Doe;Bo Doe;" for two rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(((Friend) list.getAdapter().getItem(i)).getDisplayName()).append(';');
        return b.toString();
    }

    /**
     * Opens the friends screen from the map and checks the cached list, the refresh, the help and
     * profile menu items, and the toast shown while own sharing is off.
     */
    @Test
    public void j45_friendsList() throws Exception {
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class).setup().get();
        map.findViewById(R.id.friends).performClick();
        assertEquals(FriendsActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        // the cached list first; refresh posts the position, then fetches the list
        friend("Bo", null);
        // Bo is fetched into the cache before the screen opens. Ava is added on the server
        // afterwards, so she appears only after the refresh.
        Friends.instance.fetchFriends();
        FriendsActivity a = friendsScreen();
        ListView list = a.findViewById(android.R.id.list);
        assertEquals("Bo Doe;", names(list));
        friend("Ava", LAT + 0.01);
        shadowOf(a).clickMenuItem(R.id.refresh);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Ava Doe;Bo Doe;", names(list));
        // The refresh posted the simulated own position to the server.
        assertEquals(LAT, me.lat, 1e-6);

        shadowOf(a).clickMenuItem(R.id.help);
        assertEquals("file:///android_asset/myfriends.htm", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        shadowOf(a).clickMenuItem(R.id.my_profile);
        assertEquals(MyProfileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // not sharing: the screen says so
        AppState.INSTANCE.getUserInfo().setShareLocation(false);
        ShadowToast.reset();
        friendsScreen();
        assertEquals(text(R.string.toast_you_not_sharing_location), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Own sharing: unticking ends the user's session on the server, ticking again posts the
     * position, and without location permission ticking asks for it.
     */
    @Test
    public void j46_ownSharing() throws Exception {
        friend("Bo", LAT);
        Friends.instance.fetchFriends();
        FriendsActivity a = friendsScreen();
        CheckBox share = a.findViewById(R.id.share_location);
        assertTrue(share.isChecked());

        share.performClick();
        assertEquals(text(R.string.toast_location_sharing_disabled), ShadowToast.getTextOfLatestToast());
        assertFalse(AppState.INSTANCE.getUserInfo().isShared());
        // The sessions are read under the store's lock through stored.
        waitUntil(() -> stored(() -> server.store().sessions.values().stream().noneMatch(s -> s.userId.equals(me.id))));

        // Cleared so that the next posted position shows up as a change.
        me.lat = null;
        share.performClick();
        assertEquals(text(R.string.toast_location_sharing_enabled), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> me.lat != null);
        assertEquals(LON, me.lon, 1e-6);

        // background location missing: the rationale line opens the app's settings
        TextView rationale = a.findViewById(R.id.share_location_rationale);
        assertEquals(android.view.View.VISIBLE, rationale.getVisibility());
        rationale.performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // no location permission: the box shows off; ticking it asks for the permission (49)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a = friendsScreen();
        share = a.findViewById(R.id.share_location);
        assertFalse(share.isChecked());
        share.performClick();
        assertTrue(AppState.INSTANCE.getUserInfo().isShared());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(49, shadowOf(a).getLastRequestedPermission().requestCode);
        // refused for good: the settings rationale is offered
        a.onRequestPermissionsResult(49, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {-1});
        assertEquals("pub.devrel.easypermissions.AppSettingsDialogHolderActivity",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The icon in a friend's row toggles sharing with that friend, both on the server and in the
     * Friend object, but only while own sharing is on.
     */
    @Test
    public void j47_shareWithFriend() throws Exception {
        Store.User bo = friend("Bo", LAT);
        Friends.instance.fetchFriends();
        FriendsActivity a = friendsScreen();
        ListView list = a.findViewById(android.R.id.list);
        // Creates the row views so that getChildAt(0) exists.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.icon).performClick();
        waitUntil(() -> !me.sharesWith.contains(bo.id));
        Friend f = Friends.instance.getFriendList().findByUserId(bo.id);
        assertFalse(f.isShared());

        list.getChildAt(0).findViewById(R.id.icon).performClick();
        waitUntil(() -> me.sharesWith.contains(bo.id));
        assertTrue(f.isShared());

        // with one's own sharing off the icon does nothing
        ((CheckBox) a.findViewById(R.id.share_location)).performClick();
        list.getChildAt(0).findViewById(R.id.icon).performClick();
        assertTrue(f.isShared());
    }

    /**
     * Adding a friend. With sharing off, the user is asked to turn it on first. AddFriendsActivity
     * then offers nearby users who allow invitations. Inviting Cy marks her invited on the server,
     * puts an invitation in her inbox and gives her status 2 in the app.
     */
    @Test
    public void j48_addFriend() throws Exception {
        Store.User cy = user("Cy");
        cy.nearbyInvitations = true;
        cy.lat = LAT + 0.001;
        cy.lon = LON;
        AppState.INSTANCE.getUserInfo().setShareLocation(false);
        FriendsActivity a = friendsScreen();
        // sharing is off: the user is asked to turn it on first; "no" goes nowhere
        a.findViewById(R.id.add_friend).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.add_friend).performClick();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppState.INSTANCE.getUserInfo().isShared());
        ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(11, add.requestCode);

        AddFriendsActivity adding = Robolectric.buildActivity(AddFriendsActivity.class, add.intent).setup().get();
        ListView list = adding.findViewById(android.R.id.list);
        // The contacts permission (request 51) is refused, which leaves the nearby users.
        adding.onRequestPermissionsResult(51, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {-1});
        // users nearby who allow it are offered (other users of this class are near too)
        waitUntil(() -> names(list).contains("Cy Doe;"));
        // Finds Cy Doe's position by splitting names on ';'.
        shadowOf(list).performItemClick(java.util.Arrays.asList(names(list).split(";")).indexOf("Cy Doe"));
        Intent details = shadowOf(adding).getNextStartedActivity();
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, details).setup().get();
        ListView commands = info.findViewById(R.id.commands);
        // A user who is not yet a friend is offered one command, and it sends the invitation.
        assertEquals(1, commands.getAdapter().getCount());
        shadowOf(commands).performItemClick(0);
        waitUntil(() -> Integer.valueOf(Store.INVITED).equals(me.friends.get(cy.id)));
        assertEquals("invitation", cy.inbox.get(0).type);
        waitUntil(() -> known(cy) != null);
        assertEquals(2, known(cy).status);
    }

    /**
     * The friend details screen: viewing a positioned friend on the map, pinging a friend with no
     * position, linking a contact, changing the icon colour and removing the friend.
     */
    @Test
    public void j49_friendDetails() throws Exception {
        // an unknown user closes the screen
        assertTrue(Robolectric.buildActivity(UserInfoActivity.class, new Intent().putExtra("userid", "999999")).create().get().isFinishing());

        Store.User ava = friend("Ava", LAT + 0.01);
        Store.User bo = friend("Bo", null);
        Friends.instance.fetchFriends();
        FriendsActivity fa = friendsScreen();
        ListView list = fa.findViewById(android.R.id.list);
        shadowOf(fa).clickMenuItem(R.id.refresh);
        waitUntil(() -> known(ava).getLocation() != null);
        // a fresh position: view the friend on the online map (result 2 goes up through the list)
        shadowOf(list).performItemClick(0);
        ShadowActivity.IntentForResult open = shadowOf(fa).getNextStartedActivityForResult();
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, open.intent).setup().get();
        assertEquals("Ava Doe", ((TextView) info.findViewById(R.id.name)).getText().toString());
        // the position shows as distance and age
        assertEquals(android.view.View.VISIBLE, info.findViewById(R.id.location_data).getVisibility());
        // The fix was just taken, so its age reads as a duration of 0.
        assertEquals(text(R.string.lbl_ago, CoordinateFormat.formatDuration(info, 0)), ((TextView) info.findViewById(R.id.time)).getText().toString());
        command(info, 0);
        // Result code 2 carries Ava's id back, and the friends screen finishes on receiving it.
        assertEquals(2, shadowOf(info).getResultCode());
        assertEquals(ava.id, shadowOf(info).getResultIntent().getStringExtra("user_id"));
        shadowOf(fa).receiveResult(open.intent, 2, shadowOf(info).getResultIntent());
        assertTrue(fa.isFinishing());

        // no position: ping
        command(details(bo), 0);
        // Bo has no position, so command 0 sends a ping; the server records a push for Bo naming
        // this user.
        waitUntil(() -> stored(() -> bo.pushes.stream().anyMatch(p -> me.id.equals(p.get("ping")))));
        // link a contact: a pick without data is refused
        info = details(bo);
        command(info, 1);
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // An OK result with no contact data gives the cannot-read toast.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertEquals(text(R.string.toast_cannot_read_contact_data), ShadowToast.getTextOfLatestToast());
        // change the map icon colour
        command(info, 2);
        android.app.Dialog colours = ShadowDialog.getLatestDialog();
        // Row 3 is picked, so the friend's colour must equal what ColorPickerAdapter gives for
        // position 3.
        shadowOf(((AlertDialog) colours).getListView()).performItemClick(3);
        ShadowLooper.idleMainLooper();
        assertEquals(new ColorPickerAdapter(info, known(bo)).getColor(3), known(bo).color);
        // remove, after confirming
        info = details(bo);
        command(info, 3);
        // Command 3 removes Bo once the positive button is pressed; he then leaves both the
        // server's list and the app's list.
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> !me.friends.containsKey(bo.id));
        waitUntil(() -> known(bo) == null);
    }

    /**
     * Invitations: Cy's is accepted and Dee's rejected. An invitation sent to Eve is cancelled
     * after she has already accepted it, which brings up the surprise dialog, after which she is
     * no longer a friend on the server.
     */
    @Test
    public void j49_invitationAnswers() throws Exception {
        Store.User cy = user("Cy"), dee = user("Dee"), eve = user("Eve");
        as(cy, "INVITE", "friendid", me.id);
        // Each invitation is delivered before the next action, so the push handed over is the one
        // that action queued.
        deliverPush(me);
        as(dee, "INVITE", "friendid", me.id);
        deliverPush(me);
        waitUntil(() -> known(cy) != null && known(dee) != null);
        // received: accept, or reject after confirming
        command(details(cy), 0);
        waitUntil(() -> Integer.valueOf(Store.FRIEND).equals(me.friends.get(cy.id)));
        assertTrue(stored(() -> me.sharesWith.contains(cy.id) && cy.sharesWith.contains(me.id)));
        command(details(dee), 1);
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> !me.friends.containsKey(dee.id));

        // sent, and accepted meanwhile: cancelling it meets error 315 and the surprise question
        UserInfoActivity.friend = Friends.instance.findFriends(eve.email).findByUserId(eve.id);
        command(Robolectric.buildActivity(UserInfoActivity.class).setup().get(), 0);
        waitUntil(() -> known(eve) != null);
        // Eve accepts while the app still shows the invitation as sent.
        as(eve, "RESPONDINVITE", "friendid", me.id, "accept", "1");
        UserInfoActivity info = details(eve);
        command(info, 0);
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && text(R.string.title_surprise).equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString()));
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> !me.friends.containsKey(eve.id));
        assertTrue(info.isFinishing());
    }

    /**
     * The friends bar on the map: one entry for Ava, a tap moves the camera to her, and a long
     * press pins her.
     */
    @Test
    public void j50_friendsBar() throws Exception {
        Store.User ava = friend("Ava", LAT + 0.01);
        Friends.instance.fetchFriends();
        AppState.INSTANCE.updatePosition(false);
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class).setup().get();
        map.onBackPressed();
        android.view.ViewGroup bar = map.findViewById(R.id.friends_gallery);
        waitUntil(() -> bar.getChildCount() == 1);
        // a tap shows the friend
        bar.getChildAt(0).performClick();
        // Compares the camera target's latitude with Ava's, within 1e-6.
        waitUntil(() -> Math.abs(camera(map).latitude - (LAT + 0.01)) < 1e-6);
        // a long press offers to pin the friend to the bar
        bar.getChildAt(0).performLongClick();
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        // Item 0 of the long-press menu pins the friend.
        shadowOf(((AlertDialog) menu).getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertTrue(known(ava).pinned);
        assertEquals(text(R.string.toast_pin_to_friends_bar, "Ava Doe"), ShadowToast.getTextOfLatestToast());
    }

    private static com.google.android.gms.maps.model.LatLng camera(Activity a) {
        return find(a.getWindow().getDecorView()).getMap().e().target;
    }

    /**
     * Depth-first search from v; returns the first ActivityMapView in tree order, or null.
     */
    private static ActivityMapView find(android.view.View v) {
        if (v instanceof ActivityMapView) return (ActivityMapView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ActivityMapView found = find(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Background sharing. A login keeps the server's sharing. Getpos pushes start location updates
     * only with background location. A ping shows a notification, and only friends still shared
     * with see the new position.
     */
    @Test
    public void j51_backgroundSharing() throws Exception {
        Store.User ava = friend("Ava", LAT + 0.01), bo = friend("Bo", null);
        // a login on a fresh phone keeps the server's sharing; the user unticks Bo
        login();
        assertTrue(known(ava).isShared());
        assertTrue(known(bo).isShared());
        ListView list = friendsScreen().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        // Row 1 is Bo; tapping his icon stops sharing with him.
        list.getChildAt(1).findViewById(R.id.icon).performClick();
        waitUntil(() -> stored(() -> !me.sharesWith.contains(bo.id) && me.sharesWith.contains(ava.id)));
        // a getpos push while the app may not start from the background does nothing
        as(ava, "GETPOS", "att", "1");
        deliverPush(me);
        // Without background location, the getpos push starts no location service.
        assertNull(started(UpdateLocationService.class));
        // a ping then asks the user with a notification
        as(ava, "PING", "friendid", me.id, "msg", "hi");
        deliverPush(me);
        // The ping's message "hi" is appended to notification 4's text after " - ".
        assertEquals(text(R.string.notification_asks_you_to_share_your_location) + " - hi",
                shadowOf(notification(4)).getContentText().toString());

        // with background location: a 30-s burst sends a fresh position
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        as(ava, "GETPOS", "att", "1");
        deliverPush(me);
        Intent burst = started(UpdateLocationService.class);
        assertNotNull(burst);
        // Running the burst service posts notification 1.
        Robolectric.buildService(UpdateLocationService.class, burst).create().startCommand(0, 1);
        assertNotNull(notification(1));
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // periodic updates: with a push token and the automatic frequency, every 29 min without GPS
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).stream().anyMatch(r -> r.getIntervalMillis() == 1740000));
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(LAT + 0.002);
        moved.setLongitude(LON);
        moved.setAccuracy(4);
        moved.setTime(System.currentTimeMillis());
        moved.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // The moved fix is reported to the server, as the next wait checks.
        shadowOf(lm).simulateLocation(moved);
        waitUntil(() -> me.lat != null && Math.abs(me.lat - (LAT + 0.002)) < 1e-6);
        // A GETPOS sent as Ava lists this user; sent as Bo, for whom sharing was stopped, it does
        // not.
        assertTrue(as(ava, "GETPOS").contains("userid=\"" + me.id + "\""));
        assertFalse(as(bo, "GETPOS").contains("userid=\"" + me.id + "\""));
    }

    /**
     * Friend requests and removals arrive as pushes. Each posts a notification whose intent opens
     * the right screen and updates the app's friend list.
     */
    @Test
    public void j52_friendshipNotifications() throws Exception {
        Store.User ava = friend("Ava", null), cy = user("Cy");
        Friends.instance.fetchFriends();
        // a friend request: the notification opens the requester's details
        as(cy, "INVITE", "friendid", me.id);
        deliverPush(me);
        waitUntil(() -> notification(2) != null);
        assertEquals("Cy Doe", shadowOf(notification(2)).getContentTitle().toString());
        Intent open = shadowOf(notification(2).contentIntent).getSavedIntent();
        assertEquals(cy.id, open.getStringExtra("userid"));
        // A received invitation gives the user status 3 in the app.
        assertEquals(3, known(cy).status);

        // removed by a friend: the notification opens the friends list
        as(ava, "REMOVEFRIEND", "friendid", me.id);
        deliverPush(me);
        waitUntil(() -> notification(3) != null);
        assertEquals(text(R.string.notification_removed_you_from_friends_list), shadowOf(notification(3)).getContentText().toString());
        assertNull(known(ava));
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class,
                shadowOf(notification(3).contentIntent).getSavedIntent()).setup().get();
        Intent next;
        // Skips started intents that have no component until the one naming a screen.
        do {
            next = shadowOf(map).getNextStartedActivity();
        } while (next.getComponent() == null);
        assertEquals(FriendsActivity.class.getName(), next.getComponent().getClassName());
    }
}
