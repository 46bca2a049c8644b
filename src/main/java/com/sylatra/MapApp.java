/*
 * Application subclass that sets up app-wide services once per process and wires global listeners.
 * The constructor sets logging flags and the bundled map list resource before onCreate runs.
 * onCreate then initialises crash reporting and analytics, AppContext and directories, user info,
 * wear sync, notification channels, map sources and locale strings. It also registers observers
 * that turn track, meeting and friend events into notifications, backup jobs and wear messages.
 * applyLocale reloads localized strings at start and again whenever the configuration's language
 * changes.
 */
package com.sylatra;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.Locale;

public class MapApp extends Application {

    /**
     * Holds the title, checksum, path and message read later in onCreate; the server address can
     * be replaced through the sylatra.server system property.
     */
    protected UploadItem appInfo = new UploadItem("Wayfarer", "sylatra", System.getProperty("sylatra.server", "https://www.wayfarer.example"));
    /**
     * Compared with the current language in applyLocale, so strings are reloaded only when it
     * differs.
     */
    public String languageTag = "";

    /**
     * These static settings are made in the constructor, so they are in place before onCreate and
     * before any other component of the process uses logging or the map repository.
     */
    public MapApp() {
        SylatraLog.debugEnabled = false;

        SylatraLog.crashReportingEnabled = true;

        SylatraLog.hideSensitive = true;

        MapRepository.INSTANCE.serverMapsResId = R.raw.maps;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SylatraLog.logInfo("MapApp", "onCreate 3.70");

        FirebaseApp.q(this);
        FirebaseCrashlytics.a().e(true);
        FirebaseAnalytics.getInstance(this).b(true);

        // One-time cleanup: on the first start without the "fixed" flag, ZoomTables.data is
        // deleted from the files directory. The flag is written whether or not the file existed,
        // so later starts skip this block.
        SharedPreferences prefs = getSharedPreferences("google_maps_bug_20200423", MODE_PRIVATE);
        if (!prefs.contains("fixed")) {
            File zoomTablesFile = new File(getFilesDir(), "ZoomTables.data");
            if (!zoomTablesFile.delete()) {
                SylatraLog.logInfo("MapApp", "no ZoomTables.data");
            } else {
                SylatraLog.logInfo("MapApp", "ZoomTables.data deleted");
            }

            prefs.edit().putBoolean("fixed", true).apply();

        }

        // AppContext is initialised before the calls below that use AppContext.instance, such as
        // getInstallationId and getPrefs.
        AppContext.instance.init(
                this,
                appInfo.title,
                appInfo.checksum,
                "Wayfarer for Android/3.70");
        AppDirectories.INSTANCE.init(this, appInfo.path);


        AppState.INSTANCE.resetUserInfo();

        WearManager wear = WearManager.INSTANCE;
        wear.registerListener();

        NotificationHelper.INSTANCE.createChannels(this);

        FirebaseCrashlytics.a().f(AppContext.instance.getInstallationId());

        SharedPreferences appPrefs = AppContext.instance.getPrefs();

        // Zero is the default when no sync time was stored.
        MapRepository.INSTANCE.lastServerSync = appPrefs.getLong("server_maps_update", 0);

        AppInfo.instance.load(this, appPrefs);
        // Applies when the installed version differs from the stored one, a sync time exists and
        // versionCode is below 45. The last sync time is then reset to 0 and saved, matching the
        // state of an install that never stored one.
        if (AppInfo.instance.previousVersion != AppInfo.instance.versionCode && MapRepository.INSTANCE.lastServerSync != 0 && AppInfo.instance.versionCode < 45) {
            MapRepository.INSTANCE.lastServerSync = 0;
            appPrefs.edit().putLong("server_maps_update", MapRepository.INSTANCE.lastServerSync).apply();
        }
        MapRepository.INSTANCE.message = appInfo.message;

        // onFcmTokenTask receives the completed Task<String> from this chain.
        FirebaseMessaging.l().o().c(MapApp::onFcmTokenTask);

        applyLocale();

        OnlineMapSource.loadMapTypes();

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Whenever the default network becomes active, OnlineMapSource.resetDownloadTimes runs.
        cm.addDefaultNetworkActiveListener(OnlineMapSource::resetDownloadTimes);

        // Tracking and friend location sharing both build the same tracking notification with the
        // same id, 1.
        TrackManager.setInstance(new TrackManager() {
            @Override
            public IdNotification getNotification() {
                Notification notification = NotificationHelper.INSTANCE.buildTrackingNotification(MapApp.this.getApplicationContext());
                return new IdNotification(1, notification);
            }
        });

        Friends.setForegroundConfig(new Friends() {
            @Override
            public IdNotification getNotification() {
                Notification notification = NotificationHelper.INSTANCE.buildTrackingNotification(MapApp.this.getApplicationContext());
                return new IdNotification(1, notification);
            }
        });

        // Location updates are scheduled at startup only for a registered, sharing user, and only
        // after the friend list loads with at least one shared friend (see refreshIfSignedIn).
        if (AppState.INSTANCE.isRegistered() && AppState.INSTANCE.isSharing()) {
            Friends.friends.whenLoaded(MapApp::refreshIfSignedIn);
        }

        wear.syncFriends();
        wear.sendSettings();
        // syncDataItems is handed to AsyncTaskRunner rather than called inline.
        AsyncTaskRunner.executeRunnable(wear::syncDataItems);

        TrackObservable.TrackObserver trackObserver = new TrackObservable.TrackObserver() {
            // Elapsed-realtime stamp of the last heart-rate request, used to limit requests to one
            // every 15 seconds.
            long lastHeartRateTime;

            @Override
            public void onTrackLocated(Track track, Location loc) {
                WearManager wear = WearManager.INSTANCE;
                if (wear.isAvailable() && TrackingPrefs.instance.isRecordHeartRate()) {
                    // Example: a request sent at 100000 ms blocks further ones until
                    // elapsedRealtime passes 115000.
                    if (lastHeartRateTime + 15_000 < SystemClock.elapsedRealtime()) {
                        lastHeartRateTime = SystemClock.elapsedRealtime();
                        wear.sendMessage("/track/get_heart_rate", new byte[0]);
                    }
                }
            }

            @Override
            public void onTrackUpdated(Track track) {
                // An updated track's backup copy is queued for deletion; onTrackFlagged later
                // queues the upload of the file.
                DriveBackupWorkers.enqueueDeleteFile(MapApp.this, track.getFile(), "application/vnd.com.sylatra.track-data");
            }

            @Override
            public void onTrackSelected(Track track) {
                NotificationHelper.INSTANCE.updateLocationNotification(MapApp.this);

                WearManager wear = WearManager.INSTANCE;
                wear.sendMessage("/track/start", new byte[0]);

                // Selecting a track requests heart rate at once and resets the stamp that
                // onTrackLocated checks.
                if (TrackingPrefs.instance.isRecordHeartRate()) {
                    lastHeartRateTime = SystemClock.elapsedRealtime();
                    wear.sendMessage("/track/get_heart_rate", new byte[0]);
                }
            }

            @Override
            public void onTrackFlagged(Track track, boolean change) {
                // The track may be null; then only the notification update and the stop message to
                // the watch happen.
                if (track != null) {
                    DriveBackupWorkers.enqueueUploadFile(MapApp.this, track.getFile(), "application/vnd.com.sylatra.track-data");
                    if (change)
                        NotificationHelper.INSTANCE.showTrackingStopped(MapApp.this, track);
                }

                NotificationHelper.INSTANCE.updateLocationNotification(MapApp.this);
                WearManager.INSTANCE.sendMessage("/track/stop", new byte[0]);
            }

            @Override
            public void onDataChanged(Track track, TrackPoint newPoint) {
            }
        };
        TrackManager.instance.getNotifier().registerObserver(trackObserver);

        MeetingList.MeetingListener meetingObserver = new MeetingList.MeetingListener() {
            @Override
            public void onMeetingUpdated(MeetingInfo meeting, MeetingList meetingList) {
                // Meeting notifications are shown only for meetings the user does not host. For
                // actions, nothing is shown when the action string equals the user's own id.
                if (!meeting.isHost()) {
                    NotificationHelper.INSTANCE.showMeetingNotification(AppContext.instance.context, AppContext.instance.context.getString(R.string.notification_new_meeting_request), R.drawable.notification_friendship_true, meeting);
                }
            }

            @Override
            public void onMeetingAction(MeetingInfo meeting, String action) {
                if (!action.equals(AppState.INSTANCE.getUserId())) {
                    NotificationHelper.INSTANCE.showMeetingNotification(AppContext.instance.context, AppContext.instance.context.getString(R.string.notification_meeting_updated), R.drawable.notification_friendship_true, meeting);
                }
            }

            @Override
            public void onMeetingChanged(MeetingInfo meeting) {
                if (!meeting.isHost()) {
                    NotificationHelper.INSTANCE.showMeetingNotification(AppContext.instance.context, AppContext.instance.context.getString(R.string.notification_meeting_cancelled), R.drawable.notification_friendship_false, meeting);
                }
            }

            @Override
            public void onListRefreshed(MeetingList meetingList) {
            }
        };
        MeetingsManager.instance.registerObserver(meetingObserver);

        // Any change to a friend or their location resends the friend list to the watch; clearing
        // the list only refreshes the location notification.
        FriendList.FriendListListener friendObserver = new FriendList.FriendListListener() {
            @Override
            public void onFriendChanged(FriendList friendList, Friend friend) {
                WearManager.INSTANCE.syncFriends();
            }

            @Override
            public void onFriendUpdated(FriendList friendList, Friend friend) {
                WearManager.INSTANCE.syncFriends();
            }

            @Override
            public void onLocationChanged(Friend friend) {
                WearManager.INSTANCE.syncFriends();
            }

            @Override
            public void onCleared() {
                NotificationHelper.INSTANCE.updateLocationNotification(MapApp.this);
            }
        };
        Friends.friends.addListener(friendObserver);

        // Turns each friendship event into a notification: an accepted invitation passes true,
        // while rejection and removal pass false, and a request uses its own builder.
        Friends.FriendEventListener friendEventObserver = new Friends.FriendEventListener() {
            @Override
            public void onInvitationAccepted(Friend friend) {
                NotificationHelper.INSTANCE.showFriendshipResponse(AppContext.instance.context, friend.getDisplayName(), R.string.notification_accepted_your_invitation, true);
            }

            @Override
            public void onInvitationRejected(Friend friend) {
                NotificationHelper.INSTANCE.showFriendshipResponse(AppContext.instance.context, friend.getDisplayName(), R.string.notification_rejected_your_invitation, false);
            }

            @Override
            public void onFriendRequest(Friend friend) {
                NotificationHelper.INSTANCE.showFriendshipRequest(AppContext.instance.context, friend);
            }

            @Override
            public void onRemovedFromFriends(Friend friend) {
                NotificationHelper.INSTANCE.showFriendshipResponse(AppContext.instance.context, friend.getDisplayName(), R.string.notification_removed_you_from_friends_list, false);
            }
        };
        Friends.friends.addFriendEventListener(friendEventObserver);

        SylatraLog.logInfo("MapApp", "onCreate ended");
    }

    /**
     * When the task's first check fails, this logs a warning, adding the throwable when one is
     * present, and stops. Otherwise the token is stored through setGcmRegId only when it is
     * non-null and differs from the stored id, so an unchanged token causes no write.
     */
    private static void onFcmTokenTask(Task<String> task) {
        if (!task.q()) {
            if (task.l() == null)
                SylatraLog.logWarning("MapApp", "FCM registration failed");
            else
                SylatraLog.logWarningWithThrowable("MapApp", "FCM registration failed", task.l());
            return;
        }

        // Get new FCM registration token
        String token = task.m();

        SylatraLog.logInfo("MapApp", "FCM registration token: " + token);

        if (token != null && !token.equals(AppContext.instance.getGcmRegId())) {
            SylatraLog.logInfo("MapApp", "FCM registration token changed, old token: " + AppContext.instance.getGcmRegId());
            AppContext.instance.setGcmRegId(token);
        }
    }

    /**
     * A null list, or one with no shared friend, schedules nothing.
     */
    private static void refreshIfSignedIn(FriendList friends) {
        if (friends != null && friends.hasSharedFriend()) {
            AppState.INSTANCE.scheduleUpdateLocationService();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLocale();
    }

    /**
     * Returns early when the language equals languageTag. Otherwise it records the new language
     * and reloads UiStrings, the coordinate format strings and the online map type's display name.
     * For example, switching from en to de reloads once, while a configuration change that keeps
     * de, such as a rotation, returns at once.
     */
    private void applyLocale() {
        Resources resources = getResources();
        Locale locale = resources.getConfiguration().locale;
        if (locale.getLanguage().equals(languageTag)) return;

        languageTag = locale.getLanguage();
        UiStrings.loadStrings(resources);
        CoordinateFormat.reloadStrings();
        OnlineMapSource.INSTANCE.getCurrentMapType().name = resources.getString(R.string.online_map);
    }
}
