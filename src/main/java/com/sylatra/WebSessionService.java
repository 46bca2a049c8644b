/*
 * Runs web-session tasks in the foreground, one at a time. Each start command shows an ongoing
 * notification, then reads an action code and a session id from the intent. It turns these into a
 * connect, disconnect, sync or upload task, or performs logout directly. A new task cancels the
 * one before it, and tasks run on a single background thread. The service stops itself when the
 * current task reports through its cancelState, or at once when nothing is running.
 */
package com.sylatra;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebSessionService extends LifecycleService {
    /**
     * A single thread, so tasks run in submission order and never overlap.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * The task currently in charge, or null when idle; onTaskFinished compares against it to
     * ignore tasks that were replaced.
     */
    private WebSessionTask task;
    /**
     * Passing the newest start id to stopSelf stops the service even when further commands arrived
     * after the finished task began.
     */
    private int lastStartId;

    public WebSessionService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SylatraLog.logInfo("WebSessionService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SylatraLog.logInfo("WebSessionService", "onDestroy");
        // Removes the notification as the service goes away.
        stopForeground(true);
        ((ExecutorService) executor).shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        lastStartId = startId;
        WebSessionTask newTask = null;
        SylatraLog.logInfo("WebSessionService", "onStartCommand");
        String notificationTitle = AppContext.instance.context.getString(R.string.app_name);
        // Tapping the notification opens the web session screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, WebSessionActivity.class), NotificationHelper.pendingIntentFlags);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "location_access")
                .setSmallIcon(R.drawable.notification_web)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setContentText("Web session in progress")
                .setContentTitle(notificationTitle)
                .build();
        // Called on every command before the action is read, so the service always meets the
        // foreground requirement of startForegroundService, even when it then stops straight away.
        startForeground(7, notification);

        // actions: 1 start, 2 disconnect, 3 logout, 4 refresh, 5 upload track
        int action = intent.getIntExtra("action", 0);
        if (action == 2) {
            // Disconnect uses the stored session id, not one taken from the intent.
            if (WebSessionManager.INSTANCE.getSessionId() != null) {
                Analytics.INSTANCE.logEvent("Web session disconnect");
                newTask = new WebSessionTask.DisconnectTask(WebSessionManager.INSTANCE.getSessionId());
            } else {
                SylatraLog.logError("WebSessionService", "no session to disconnect");
            }
        } else {
            String sessionId = intent.getStringExtra("session_id");
            if (sessionId == null) {
                SylatraLog.logError("WebSessionService", "null session ID, current is " + WebSessionManager.INSTANCE.getSessionId());
            } else if (action == 1) {
                Analytics.INSTANCE.logEvent("Web session start");
                String previousSessionId = WebSessionManager.INSTANCE.getSessionId();
                // The stored session is cleared before connecting, and the previous id is passed
                // on to the task.
                WebSessionManager.INSTANCE.clearSession();
                newTask = new WebSessionTask.ConnectTask(sessionId, previousSessionId);
            } else if (action == 4) {
                Analytics.INSTANCE.logEvent("Web session refresh");
                // A refresh for an id other than the stored one disconnects that id instead of
                // syncing.
                if (!sessionId.equals(WebSessionManager.INSTANCE.getSessionId())) {
                    newTask = new WebSessionTask.DisconnectTask(sessionId);
                    SylatraLog.logError("WebSessionService", "invalid session " + sessionId + ", current is " + WebSessionManager.INSTANCE.getSessionId());
                } else {
                    newTask = new WebSessionTask.SyncTracksTask(sessionId, intent.getStringExtra("tracks_version"));
                }
            } else if (action == 5) {
                Analytics.INSTANCE.logEvent("Web session upload track");
                // The same id check as for refresh; a mismatch disconnects instead of uploading.
                if (!sessionId.equals(WebSessionManager.INSTANCE.getSessionId())) {
                    newTask = new WebSessionTask.DisconnectTask(sessionId);
                    SylatraLog.logError("WebSessionService", "invalid session " + sessionId + ", current is " + WebSessionManager.INSTANCE.getSessionId());
                } else {
                    String trackOriginalId = intent.getStringExtra("track_id");
                    if (!TextUtils.isEmpty(trackOriginalId)) {
                        newTask = new WebSessionTask.UploadTrackTask(sessionId, trackOriginalId);
                    } else {
                        SylatraLog.logError("WebSessionService", "no track id specified for " + sessionId);
                    }
                }
            } else if (action == 3) {
                Analytics.INSTANCE.logEvent("Web session logout");
                if (!sessionId.equals(WebSessionManager.INSTANCE.getSessionId())) {
                    SylatraLog.logError("WebSessionService", "invalid session " + sessionId + ", current is " + WebSessionManager.INSTANCE.getSessionId());
                } else {
                    // Logout runs inline without a task, so when nothing else is running it falls
                    // into the stop branch below.
                    WebSessionManager.INSTANCE.clearSession();
                    WebSessionManager.INSTANCE.appendLog("\ndisconnected");
                }
            } else {
                SylatraLog.logError("WebSessionService", "invalid action " + action + " for session " + sessionId);
            }
        }
        if (newTask != null) {
            if (task != null) {
                SylatraLog.logInfo("WebSessionService", "cancel task " + task.getClass().getName());
                // Only the newest task is kept, and the previous one is cancelled.
                task.cancel(true);
            }
            task = newTask;
            SylatraLog.logInfo("WebSessionService", "start task " + task.getClass().getName());
            // The captured copy lets the observer tell which task reported, since task may be
            // replaced before this one finishes.
            WebSessionTask finalTask = task;
            // Observed with the service as lifecycle owner, so the observer is removed when the
            // service is destroyed.
            task.cancelState.observe(this, (value) -> {
                onTaskFinished(finalTask, startId, value);
            });
            task.executeOnExecutor(executor);
        } else if (task == null) {
            stopForeground(true);
            stopSelf(startId);
            SylatraLog.logInfo("WebSessionService", "stop service, no task to run");
        }
        // Not sticky, so if the process is killed the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    private void onTaskFinished(WebSessionTask finishedTask, int startId, Boolean canceled) {
        SylatraLog.logInfo("WebSessionService", "task " + task.getClass().getName() + " finished, result is " + canceled);
        // A replaced task still reports here but is ignored, so it cannot stop the service while
        // the newer task runs.
        if (finishedTask == task) {
            stopForeground(true);
            stopSelf(lastStartId);
            task = null;
            SylatraLog.logInfo("WebSessionService", "stop service after task finished");
        }
    }
}
