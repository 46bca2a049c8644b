/*
 * Drives the backup, restore, preferences and display screens through Robolectric controllers,
 * while the replacement server from AppTest stands in for Google Drive; its files are seeded and
 * read through server.store() under the store's lock. Every screen is opened through start, which
 * checks the intent's target and records the controller so that closeScreens can close it after
 * each test. freshStart resets sign-in, the cached map list and the Drive files before each test.
 * Tests that run background work call startWorkManager first, which gives them Wi-Fi and a
 * WorkManager of their own. Helpers find preferences by title or key and tap dialog items the way
 * a user would.
 */
package com.sylatra;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import replacement.server.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drive backup and restore, the preferences hub and the display settings. */
public class BackupSettingsTest extends AppTest {
    /**
     * The OAuth scope given to every fake Google account, both in signIn and in the restore that
     * is meant to fail.
     */
    private static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";
    /**
     * Taken when the test instance is created, so it is the application Robolectric built for this
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Static because start is static. It holds every controller opened in the current test until
     * closeScreens runs.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Each test starts the app anew: the singletons outlive the test's application. */
    @Before
    public void freshStart() {
        // Clearing the signed-in account means each test starts unsigned, which j66 relies on to
        // see the sign-in request.
        GoogleSignIn.setSignedInAccount(null);
        MapListHolder.INSTANCE.invalidate();
        // The server's handlers run on their own threads, so the store is only touched while
        // holding its lock, as everywhere else in this class.
        synchronized (server.store()) {
            server.store().driveFiles.clear();
        }
    }

    /** Screens left open would keep observing the singletons in the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) screen.close();
        // Emptied so that the next test does not close these controllers a second time.
        opened.clear();
    }

    /**
     * Backs up one track and the places database to Drive, checks that the reopened screen shows
     * the backup's size, and signs out through the change-account dialog, which finishes the
     * screen.
     */
    @Test
    public void j66_driveBackupScreen() throws Exception {
        startWorkManager();
        File track = writeTrack("20240501_walk.db", "Walk");
        DriveBackupActivity activity = openDriveBackup(openMap()).get();
        // Not signed in: choosing an automatic mode asks for sign-in; cancelling it sets the mode back to off.
        activity.findViewById(R.id.auto_backup).performClick();
        // Item 1 of the mode dialog is an automatic mode. With no account, it starts the sign-in
        // intent checked below instead of keeping the choice.
        chooseItem(1);
        Intent signIn = lastStarted(activity);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        // A cancelled result with no data. The mode stays at 1, whose label reads as off.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals(1, AppState.INSTANCE.getUserInfo().getGoogleDriveBackupMode());
        assertEquals(context.getString(R.string.auto_backup_off), text(activity, R.id.auto_backup_mode));

        // From here on the account exists both in AccountManager and as the signed-in Google
        // account.
        signIn("walker@example.com");
        activity.findViewById(R.id.backup).performClick();
        // The backup runs off the main thread, so waitUntil keeps idling the main looper until the
        // completion toast is posted.
        waitUntil(() -> context.getString(R.string.backup_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("walker@example.com", text(activity, R.id.backup_account));
        // The backup creates an app-data folder on Drive. The track's bytes must match the local
        // file, and the folder must be its only parent.
        Store.DriveFile folder = driveFile("Sylatra App Data");
        Store.DriveFile backedUp = driveFile("20240501_walk.db");
        assertArrayEquals(Files.readAllBytes(track.toPath()), backedUp.content);
        assertEquals(Collections.singletonList(folder.id), backedUp.parents);
        assertNotNull(driveFile("myplaces.db"));
        // Opened again, the screen shows what the backup holds.
        DriveBackupActivity reopened = start(DriveBackupActivity.class, new Intent(context, DriveBackupActivity.class)).get();
        // The size line is filled in asynchronously. Its ending names the single track written at
        // the start of the test.
        waitUntil(() -> text(reopened, R.id.backup_size).endsWith(", 1 track"));

        reopened.findViewById(R.id.change_backup_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(reopened.isFinishing());
        assertNull(DriveBackupManager.instance.getSignedInAccount(context));
    }

    /**
     * Seeds Drive with the files of a track and of a saved map and deletes them locally, then
     * restores twice. The first attempt uses an account that is missing from AccountManager and
     * fails; the second uses a full sign-in and brings back every byte.
     */
    @Test
    public void j67_restoreFromDrive() throws Exception {
        startWorkManager();
        // A backup made on another phone: a track and a map with its picture and thumbnail.
        File track = writeTrack("20240502_ride.db", "Ride");
        MapInfo lake = new MapInfo("mymap42", "Lake");
        lake.save();
        // The map's picture lives at its storage path and its thumbnail at its data path. Both get
        // small known contents to compare after the restore.
        File picture = new File(lake.getStoragePath()), thumb = new File(lake.getDataPath());
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        Files.write(thumb.toPath(), new byte[] {4, 5});
        List<File> files = Arrays.asList(track, lake.getMapFile(), picture, thumb);
        List<byte[]> contents = new ArrayList<>();
        // Each file becomes a Drive entry whose id is "remote-" plus its name. Its bytes are kept
        // in contents, in the same order as files, and the local copy is deleted so that only a
        // restore can bring it back.
        for (File f : files) {
            Store.DriveFile remote = new Store.DriveFile();
            remote.name = f.getName();
            remote.content = Files.readAllBytes(f.toPath());
            contents.add(remote.content);
            synchronized (server.store()) {
                remote.id = "remote-" + remote.name;
                server.store().driveFiles.put(remote.id, remote);
            }
            assertTrue(f.delete());
        }
        // lastStarted(map) yields the restore screen's intent, and start checks that it targets
        // DriveRestoreActivity.
        MapViewActivity map = start(MapViewActivity.class, new Intent(context, MapViewActivity.class)).get();
        map.onMenuItemSelected(R.id.restore_backup);
        DriveRestoreActivity restore = start(DriveRestoreActivity.class, lastStarted(map)).get();

        // The Google account is no longer on the phone: the restore fails and says why.
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("rider@example.com", Collections.singleton(new Scope(DRIVE_FILE))));
        restore.findViewById(R.id.restore).performClick();
        // Formatting the failure string with an empty argument gives the message the real toast
        // must start with. String.valueOf turns a missing toast into "null", so the check keeps
        // polling instead of throwing.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(context.getString(R.string.lbl_drive_restore_failed, "")));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("BadUsername"));
        // The failed restore wrote nothing back.
        assertFalse(track.exists());

        signIn("rider@example.com");
        restore.findViewById(R.id.restore).performClick();
        waitUntil(restore::isFinishing);
        assertEquals(context.getString(R.string.restore_complete), ShadowToast.getTextOfLatestToast());
        // files and contents share their order, so index i pairs each restored file with the bytes
        // it had before it was deleted; the file name serves as the assertion message.
        for (int i = 0; i < files.size(); i++) {
            assertArrayEquals(files.get(i).getName(), contents.get(i), Files.readAllBytes(files.get(i).toPath()));
        }
        // The restored track is known to TrackManager. The map is looked up in MyMaps only after
        // refreshMapStorage.
        assertNotNull(TrackManager.instance.getTracks().findByFile(track));
        MapRepository.INSTANCE.refreshMapStorage();
        assertEquals("Lake", MapRepository.INSTANCE.getMyMaps().findById("mymap42").getName());
    }

    /**
     * Checks the background upload work. It fails with notification 9 when no account is signed
     * in, uploads once signed in after the backup screen is left, and removes a deleted track from
     * Drive.
     */
    @Test
    public void j68_automaticBackupWork() throws Exception {
        startWorkManager();
        File walk = writeTrack("20240503_walk.db", "Walk");
        openMap();
        // Automatic backup is on but the user has signed out of Google: the work fails with a notification.
        AppState.INSTANCE.getUserInfo().setGoogleDriveBackupMode(3);
        DriveBackupWorkers.enqueueUploadWork(context);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The work runs on the single-thread executor set up by startWorkManager, so the
        // notification is polled for.
        waitUntil(() -> shadowOf(notifications).getNotification(9) != null);
        // The notification's content intent is unwrapped to the Intent it would start. The same
        // intent later opens the backup screen.
        Intent open = shadowOf(shadowOf(notifications).getNotification(9).contentIntent).getSavedIntent();
        assertEquals(DriveBackupActivity.class.getName(), open.getComponent().getClassName());
        // The failed work uploaded nothing.
        assertNull(driveFile(walk.getName()));

        // Signed in, the mode raised from manual to always: leaving the screen starts a full backup.
        AppState.INSTANCE.getUserInfo().setGoogleDriveBackupMode(1);
        signIn("walker@example.com");
        ActivityController<DriveBackupActivity> backup = start(DriveBackupActivity.class, open);
        backup.get().findViewById(R.id.auto_backup).performClick();
        // Item 2 of the mode dialog is the mode the comment above calls always.
        chooseItem(2);
        // Walking the lifecycle down to destroy is how this test leaves the screen.
        backup.pause().stop().destroy();
        waitUntil(() -> driveFile(walk.getName()) != null);

        // A deleted track is deleted from the backup too.
        TrackManager.instance.deleteTrack(context, TrackManager.instance.getTracks().findByFile(walk));
        // The deletion reaches Drive asynchronously, so the file's absence is polled for.
        waitUntil(() -> driveFile(walk.getName()) == null);
    }

    /**
     * The backup prompt is absent at start until the user is registered, appears again while it is
     * left unanswered, and after Cancel records mode 1 and stops appearing.
     */
    @Test
    public void j69_backupPromptAtStart() throws Exception {
        writeTrack("20240504_hike.db", "Hike");
        // Not registered: no prompt.
        MapRepository.INSTANCE.setActiveMap("online");
        ActivityController<MapViewActivity> first = start(MapViewActivity.class, new Intent(context, MapViewActivity.class));
        assertNull(backupPrompt());
        first.pause().stop().destroy();

        // Registering the user on the replacement server is what makes the prompt appear on the
        // next map start.
        logIn();
        MapViewActivity map = openMap();
        waitUntil(() -> backupPrompt() != null);
        backupPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DriveBackupActivity.class.getName(), lastStarted(map).getComponent().getClassName());
        // Still undecided at the next start; after Cancel (manual backup) the start after it asks no more.
        closeScreens();
        ActivityController<MapViewActivity> second = start(MapViewActivity.class, new Intent(context, MapViewActivity.class));
        waitUntil(() -> backupPrompt() != null);
        backupPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, AppState.INSTANCE.getUserInfo().getGoogleDriveBackupMode());
        second.pause().stop().destroy();
        openMap();
        assertNull(backupPrompt());
    }

    /**
     * Searches all dialogs shown so far, not only the latest, for one that is still showing and
     * whose message is the backup education text. Returns null when there is none.
     */
    private AlertDialog backupPrompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && context.getString(R.string.google_drive_backup_education).contentEquals(message.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Checks the preferences hub: the profile entry, the About summary and screen, the share
     * intent and the problem-report mail.
     */
    @Test
    public void j73_preferencesHub() throws Exception {
        PreferencesActivity prefs = openPreferences(openMap());
        // Not registered: My profile leads to the registration prompt and there is no privacy entry.
        assertNull(preference(prefs, R.string.pref_cat_privacy_settings));
        assertEquals(RegistrationPromptActivity.class.getName(), tap(prefs, R.string.title_my_profile).getComponent().getClassName());

        // The version is the app name followed by " 3.70". It is shown both as the About summary
        // and on the About screen.
        String version = context.getString(R.string.app_name) + " 3.70";
        assertEquals(version, preference(prefs, R.string.pref_title_about).getSummary().toString());
        AboutActivity about = start(AboutActivity.class, tap(prefs, R.string.pref_title_about)).get();
        assertEquals(version, text(about, R.id.version));

        // The tapped entry starts a chooser. The share intent itself travels in its EXTRA_INTENT,
        // and the same holds for the mail intent below.
        Intent share = tap(prefs, R.string.pref_title_tell_a_friend).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(context.getString(R.string.invite_friend_text), share.getStringExtra(Intent.EXTRA_TEXT));

        Intent mail = tap(prefs, R.string.pref_title_report_problem).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + context.getString(R.string.support_email), mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body begins with the app version and device, and carries the installation id on
        // its own LogID line.
        assertTrue(body, body.startsWith("Sylatra: 3.70\nDevice: "));
        assertTrue(body, body.contains("\nLogID: " + AppState.INSTANCE.getUserInfo().getInstallationId() + "\n"));
    }

    /**
     * Sets display settings and checks their effects: distance formatting, the settings data item,
     * and the map's orientation, keep-screen-on and compass after a restart.
     */
    @Test
    public void j74_displaySettings() throws Exception {
        MapRepository.INSTANCE.setActiveMap("online");
        ActivityController<MapViewActivity> mapController = start(MapViewActivity.class, new Intent(context, MapViewActivity.class));
        MapViewActivity map = mapController.get();
        PreferencesActivity prefs = openPreferences(map);
        DisplaySettingsActivity display = start(DisplaySettingsActivity.class, tap(prefs, R.string.pref_cat_display)).get();
        // The value "28" gives the long and short distance units that are asserted below as 2 and
        // 8.
        choose(display, "distance_units", "28");
        choose(display, "display_orientation", Integer.toString(Configuration.ORIENTATION_LANDSCAPE));
        // Clicking these two entries ends with the compass hidden and the screen kept on, as the
        // map checks at the end.
        setting(display, "showcompass").performClick();
        setting(display, "keepscreenon").performClick();

        assertEquals("2.5 km", AppState.INSTANCE.getUserInfo().formatDistance(2500));
        // Reads the JSON stored as UTF-8 under "settingsData" in the item at /sylatra/settings.
        JSONObject wear = new JSONObject(new String(e4.o_2.a(dataItem("/sylatra/settings")).b().b("settingsData").getData(), StandardCharsets.UTF_8));
        assertEquals(2, wear.getInt("distance_units_long"));
        assertEquals(8, wear.getInt("distance_units_short"));

        // The map screen goes through stop and restart so that it picks up the new settings when
        // it resumes.
        mapController.pause().stop().restart().start().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, map.getRequestedOrientation());
        assertTrue(map.findViewById(R.id.location).getKeepScreenOn());
        assertEquals(View.GONE, map.findViewById(R.id.compass).getVisibility());
    }

    /**
     * Returns the first item of e4.w_2.b(null) whose URI path equals path, or null.
     */
    private static e4.k_2 dataItem(String path) {
        for (e4.k_2 item : e4.w_2.b(null).items.values()) {
            if (path.equals(item.getUri().getPath())) return item;
        }
        return null;
    }

    /**
     * The online map is made active before the start, so the screen opens on a map.
     */
    private static MapViewActivity openMap() {
        MapRepository.INSTANCE.setActiveMap("online");
        return start(MapViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), MapViewActivity.class)).get();
    }

    /**
     * Checking the intent's target catches lastStarted returning some other screen. The controller
     * is recorded before setup so that closeScreens reaches it.
     */
    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller.setup();
    }

    /**
     * Selecting the menu item only records a started intent; start builds the preferences screen
     * from it.
     */
    private static PreferencesActivity openPreferences(MapViewActivity map) {
        map.onMenuItemSelected(R.id.preferences);
        return start(PreferencesActivity.class, lastStarted(map)).get();
    }

    private ActivityController<DriveBackupActivity> openDriveBackup(MapViewActivity map) {
        return start(DriveBackupActivity.class, tap(openPreferences(map), R.string.title_google_drive_backup));
    }

    /**
     * Only the screen's direct children are searched, matched by their title text; the result is
     * null when none matches.
     */
    private Preference preference(SettingsActivity activity, int title) {
        PreferenceScreen screen = ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container)).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (context.getString(title).contentEquals(screen.getPreference(i).getTitle())) return screen.getPreference(i);
        }
        return null;
    }

    /** Taps the entry and returns the activity it starts. */
    private Intent tap(SettingsActivity activity, int title) {
        preference(activity, title).performClick();
        return lastStarted(activity);
    }

    /**
     * T is inferred at the call site, so a preference of another type fails there with a
     * ClassCastException.
     */
    private static <T extends Preference> T setting(SettingsActivity activity, String key) {
        return ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container)).findPreference(key);
    }

    /** Picks a value in a list setting as its dialog does. */
    private static void choose(SettingsActivity activity, String key, String value) {
        ListPreference list = setting(activity, key);
        // callChangeListener lets the app's listener refuse the value. Only an accepted value is
        // stored.
        if (list.callChangeListener(value)) list.setValue(value);
    }

    /** Taps an item of the latest single-choice dialog. */
    private static void chooseItem(int index) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks row index with id index, then idles so the choice's handler runs.
        items.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /** Registers the app user on the server as the registration screen does. */
    private static void logIn() throws Exception {
        UserInfo user = AppState.INSTANCE.getUserInfo();
        user.email = "walker@example.com";
        user.password = "secret";
        user.firstName = "Wanda";
        user.lastName = "Walker";
        AppState.INSTANCE.register();
        user.save();
    }

    /**
     * The phone is on Wi-Fi. The manifest's startup provider does not run here, and a WorkManager
     * would outlive the test's application: each test gets its own, as each start of the app does.
     */
    private void startWorkManager() {
        // The active network gets Wi-Fi with internet, validated and unmetered capabilities, so
        // network constraints on the work can be met.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // A single-thread executor runs the work, and setDelegate replaces the WorkManager
        // instance the app will obtain.
        androidx.work.Configuration config = new androidx.work.Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
    }

    /**
     * Returns the first stored Drive file with that name, or null.
     */
    private Store.DriveFile driveFile(String name) {
        synchronized (server.store()) {
            for (Store.DriveFile f : server.store().driveFiles.values()) {
                if (name.equals(f.name)) return f;
            }
        }
        return null;
    }

    private void signIn(String email) {
        // The account is added to AccountManager as well as signed in. j67 shows that a signed-in
        // account alone makes the restore fail.
        shadowOf(AccountManager.get(context)).addAccount(new Account(email, "com.google"));
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount(email, Collections.singleton(new Scope(DRIVE_FILE))));
    }

    /**
     * Creates a track database in the tracks directory holding one track, which starts an hour
     * (3600000 ms) before now and ends now, and returns its file.
     */
    private static File writeTrack(String fileName, String name) {
        File file = new File(AppDirectories.INSTANCE.getTracksDataDir(), fileName);
        TrackDatabase db = new TrackDatabase(file);
        db.createDatabase();
        Track track = new Track(file);
        track.name = name;
        track.startTime = System.currentTimeMillis() - 3600000;
        track.endTime = System.currentTimeMillis();
        db.writeTrackInfo(track);
        db.close();
        return file;
    }
}
