/*
 * Builds, posts and cancels the app's notifications through one shared INSTANCE. createChannels
 * registers the channel IDs that every builder names, so on Android O and later it must run before
 * anything is posted. Each kind of notification uses a fixed ID: 1 for the ongoing
 * location/tracking notice, 2 and 3 for friendship request and response, 4 for location sharing
 * requests, 5 for meetings, 6 for stopped tracks and 9 for Drive backup failures. Posting again
 * under an ID replaces the earlier notice, and the cancel methods remove them by the same IDs.
 */
package com.sylatra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

public class NotificationHelper {
    public static final NotificationHelper INSTANCE = new NotificationHelper();
    /**
     * FLAG_IMMUTABLE exists only from API 23. Every PendingIntent here except the meeting one
     * (request code 5) uses request code 0, and
     * extras are not part of PendingIntent matching. So calls with the same activity and action
     * share one PendingIntent, and FLAG_UPDATE_CURRENT gives it the latest call's extras.
     */
    public static final int pendingIntentFlags = (
            PendingIntent.FLAG_UPDATE_CURRENT |
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                            ? 0 : PendingIntent.FLAG_IMMUTABLE));

    /**
     * Does nothing below Android O, where channels do not exist. Calling it again re-registers the
     * same IDs, and Android keeps any user-changed settings of a channel that already exists.
     * Location access and backup progress use IMPORTANCE_NONE with lights, vibration and badges
     * off.
     */
    public void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel locationAccesschannel = new NotificationChannel(
                "location_access",
                context.getString(R.string.channel_name_location_access),
                NotificationManager.IMPORTANCE_NONE);
        locationAccesschannel.setDescription(
                context.getString(R.string.channel_description_location_access));
        locationAccesschannel.enableLights(false);
        locationAccesschannel.enableVibration(false);
        locationAccesschannel.setShowBadge(false);
        NotificationChannel friendshipRequestChannel = new NotificationChannel(
                "friendship_request",
                context.getString(R.string.channel_name_friendship_request),
                NotificationManager.IMPORTANCE_DEFAULT);
        NotificationChannel friendshipResponseChannel = new NotificationChannel(
                "friendship_response",
                context.getString(R.string.channel_name_friendship_response),
                NotificationManager.IMPORTANCE_DEFAULT);
        NotificationChannel locationSharingRequestChannel = new NotificationChannel(
                "location_sharing_request",
                context.getString(R.string.channel_name_location_sharing_request),
                NotificationManager.IMPORTANCE_DEFAULT);
        NotificationChannel meetingsChannel = new NotificationChannel(
                "meetings",
                context.getString(R.string.channel_name_meetings),
                NotificationManager.IMPORTANCE_DEFAULT);

        NotificationChannel trackingStoppedChannel = new NotificationChannel(
                "tracking_stopped",
                context.getString(R.string.channel_name_tracking_stopped),
                NotificationManager.IMPORTANCE_DEFAULT);
        trackingStoppedChannel.setDescription(
                context.getString(R.string.channel_description_tracking_stopped));

        NotificationChannel driveBackupChannel = new NotificationChannel(
                "drive_backup_progress",
                context.getString(R.string.channel_name_drive_backup),
                NotificationManager.IMPORTANCE_NONE);
        driveBackupChannel.enableLights(false);
        driveBackupChannel.enableVibration(false);
        driveBackupChannel.setShowBadge(false);
        NotificationChannel driveBackupFailureChannel = new NotificationChannel(
                "drive_backup_failure",
                context.getString(R.string.channel_name_drive_backup_failure),
                NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(locationAccesschannel);
        notificationManager.createNotificationChannel(friendshipRequestChannel);
        notificationManager.createNotificationChannel(friendshipResponseChannel);
        notificationManager.createNotificationChannel(locationSharingRequestChannel);
        notificationManager.createNotificationChannel(meetingsChannel);
        notificationManager.createNotificationChannel(trackingStoppedChannel);

        notificationManager.createNotificationChannel(driveBackupChannel);
        notificationManager.createNotificationChannel(driveBackupFailureChannel);
        // Removes the channels with IDs friendship and drive_backup; no builder here posts to
        // either of them.
        notificationManager.deleteNotificationChannel("friendship");
        notificationManager.deleteNotificationChannel("drive_backup");
    }

    /**
     * Builds the text of the ongoing notice from the sharing and tracking state and makes a tap
     * open MapViewActivity.
     */
    public Notification buildTrackingNotification(Context context) {
        int numberOfFriends = Friends.instance.getSharingFriendCount();
        String sharingLocation = "";
        AppState locationProvider = AppState.INSTANCE;
        // Sharing text appears only when sharing is on, the user's info is marked shared and the
        // update service is running. A friend count of zero picks a generic phrase; otherwise the
        // count is passed twice to the plural resource, once to choose the form and once to format
        // it.
        if (locationProvider.isSharing() && locationProvider.getUserInfo().isShared() &&
                UpdateLocationService.isServiceRunning()) {
            if (numberOfFriends == 0) {
                sharingLocation = context.getString(R.string.notification_sharing_location_with_friends);
            } else {
                sharingLocation = AppContext.instance.plurals.getQuantityString(R.plurals.notification_sharing_location_with_n_friends,
                        numberOfFriends, numberOfFriends);
            }
        }
        String tracking = "";
        TrackManager tracksManager = TrackManager.instance;
        // While tracking, the text becomes either the tracking-only string or the two-part string
        // with the sharing text inserted. For example, sharing with 3 friends while tracking gives
        // notification_tracking_2_ formatted with the 3-friend plural text.
        if (tracksManager.isTracking()) {
            if (TextUtils.isEmpty(sharingLocation)) {
                tracking = context.getString(R.string.notification_tracking_1_);
                sharingLocation = tracking;
            } else {
                tracking = context.getString(R.string.notification_tracking_2_, sharingLocation);
                sharingLocation = tracking;
            }
        }
        // Fallback when neither sharing nor tracking text applies, so the content text is never
        // empty.
        if (TextUtils.isEmpty(sharingLocation)) {
            sharingLocation = context.getString(R.string.user_updating);
        }
        Intent notificationIntent = new Intent(context, MapViewActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction(Intent.ACTION_MAIN);

        // Uses ACTION_MAIN on MapViewActivity with request code 0, which is the same PendingIntent
        // that showTrackingStopped builds for the last stopped track.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, notificationIntent, pendingIntentFlags);
        return new NotificationCompat.Builder(context, "location_access")
                .setSmallIcon(R.drawable.notification_sylatra)
                .setColor(ContextCompat.getColor(context,
                        R.color.colorPrimary)).setPriority(-1)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .setContentText(sharingLocation)
                .setContentTitle(context.getString(R.string.app_name)).build();
    }

    /**
     * Removes the backup failure notice that showDriveBackupFailed posts.
     */
    public void cancelDriveBackupNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(9);
    }

    /**
     * Removes the friendship request (2) and response (3) notices. The location sharing request
     * (4) is left in place.
     */
    public void cancelFriendshipNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2);
        notificationManager.cancel(3);
    }

    public void cancelMeetingNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(5);
    }

    public void cancelTrackingStoppedNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(6);
    }

    /**
     * A UserRecoverableAuthIOException carries the intent the user must complete to restore
     * access, and that intent becomes the tap target. Any other exception opens
     * DriveBackupActivity instead. A null localized message falls back to the generic failure
     * text.
     */
    public void showDriveBackupError(Context context, Exception e) {
        if (e instanceof UserRecoverableAuthIOException) {
            UserRecoverableAuthIOException userRecoverableAuthIOException = (UserRecoverableAuthIOException) e;
            showDriveBackupFailed(context, e.getLocalizedMessage(), userRecoverableAuthIOException.getIntent());
        } else {
            showDriveBackupFailed(context, e.getLocalizedMessage(), null);
        }
    }

    public void showDriveBackupFailure(Context context, String message) {
        showDriveBackupFailed(context, message, null);
    }

    /**
     * Posts under ID 9 with auto-cancel, so a newer failure replaces the previous one. A null
     * intent means DriveBackupActivity.
     */
    public void showDriveBackupFailed(Context context, String message, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent == null ? new Intent(context, DriveBackupActivity.class) : intent,
                pendingIntentFlags);
        // A null message gives the plain failure text; any other message is formatted into
        // lbl_drive_backup_failed_.
        if (message == null) {
            message = context.getString(R.string.lbl_drive_backup_failed);
        } else {
            message = context.getString(R.string.lbl_drive_backup_failed_, message);
        }
        notificationManager.notify(9,
                new NotificationCompat.Builder(context,
                        "drive_backup_failure")
                        .setSmallIcon(R.drawable.notification_sylatra)
                        .setColor(ContextCompat.getColor(context,
                                R.color.colorPrimary))
                        .setWhen(System.currentTimeMillis()).setDefaults(7)
                        .setAutoCancel(true)
                        .setTicker(message)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message).build());
    }

    /**
     * A tap opens UserInfoActivity with the friend's id in the userid extra. A second request
     * replaces notice 2, and because request code 0 is reused, it also updates the shared
     * PendingIntent to the newest user id.
     */
    public void showFriendshipRequest(Context context, Friend friend) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra("userid", friend.getUserId());
        // The text is resolved through the app-wide context, not the context argument.
        String message = AppContext.instance.context.getString(R.string.notification_wants_to_be_friends_on_sylatra);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingIntentFlags);
        notificationManager.notify(2,
                new NotificationCompat.Builder(context,
                        "friendship_request")
                        .setSmallIcon(R.drawable.notification_friendship_true)
                        .setColor(ContextCompat.getColor(context,
                                R.color.colorPrimary))
                        .setWhen(System.currentTimeMillis()).setDefaults(7)
                        .setAutoCancel(true)
                        .setTicker(friend.getDisplayName() + " " + message)
                        .setContentIntent(pendingIntent)
                        .setContentText(message)
                        .setContentTitle(friend.getDisplayName()).build());
    }

    /**
     * messageId is a string resource resolved for both the ticker and the content text. isPositive
     * only chooses the icon. A tap opens MapViewActivity with route set to friendship.
     */
    public void showFriendshipResponse(Context context, String sender, int messageId, boolean isPositive) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, MapViewActivity.class);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("route", "friendship");
        // This intent has the same action, component and request code as the one in
        // showLocationSharingRequest, so both notices share one PendingIntent carrying the same
        // route extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                pendingIntentFlags);
        notificationManager.notify(3,
                new NotificationCompat.Builder(context,
                        "friendship_response")
                        .setSmallIcon(isPositive ? R.drawable.notification_friendship_true : R.drawable.notification_friendship_false)
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(7)
                        .setAutoCancel(true)
                        .setTicker(sender + " " + context.getString(messageId))
                        .setContentIntent(pendingIntent)
                        .setContentText(context.getString(messageId))
                        .setContentTitle(sender).build());
    }

    /**
     * Keeps notice 1 in step with the current state. The condition mirrors the checks in
     * buildTrackingNotification, so the notice is posted while sharing or tracking and removed
     * otherwise.
     */
    public void updateLocationNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AppState locationProvider = AppState.INSTANCE;
        if ((locationProvider.isSharing() && locationProvider.getUserInfo().isShared() &&
                UpdateLocationService.isServiceRunning()) || TrackManager.instance.isTracking()) {
            notificationManager.notify(1, buildTrackingNotification(context));
        } else {
            notificationManager.cancel(1);
        }
    }

    /**
     * Posts under ID 4, so a newer request replaces an older one. The message is shown exactly as
     * given, after the sender's name in the ticker.
     */
    public void showLocationSharingRequest(Context context, String otherUserName, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, MapViewActivity.class);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("route", "friendship");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                pendingIntentFlags);
        notificationManager.notify(4,
                new NotificationCompat.Builder(context,
                        "location_sharing_request")
                        .setSmallIcon(R.drawable.notification_friendship_true)
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(7)
                        .setAutoCancel(true)
                        .setTicker(otherUserName + " " + message)
                        .setContentIntent(pendingIntent)
                        .setContentText(message)
                        .setContentTitle(otherUserName).build());
    }

    /**
     * The content text is the quoted title plus a space, followed by the organizer phrase when the
     * host is a known friend. With no title and an unknown host the text is empty. For example,
     * the title Lunch with a friend as host gives "Lunch" followed by the organized-by text.
     */
    public void showMeetingNotification(Context context, String title, int iconId, MeetingInfo meetingInfo) {
        String displayName;
        Friend friend = Friends.instance.getFriendList().findByUserId(meetingInfo.hostId);
        if (!TextUtils.isEmpty(meetingInfo.title)) {
            displayName = "\"" + meetingInfo.title + "\" ";
        } else {
            displayName = "";
        }
        if (friend != null) {
            displayName += AppContext.instance.context.getString(R.string.notification_meeting_organized_by,
                    friend.getDisplayName());
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, MapViewActivity.class);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("appid", meetingInfo.appId);
        // Request code 5 keeps this PendingIntent apart from the ones built with request code 0,
        // so they cannot change its appid extra. A later meeting still updates it to its own
        // appid.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 5, notificationIntent, pendingIntentFlags);
        notificationManager.notify(5,
                new NotificationCompat.Builder(context,
                        "meetings")
                        .setSmallIcon(iconId)
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(7)
                        .setAutoCancel(true)
                        .setTicker(title)
                        .setContentIntent(pendingIntent)
                        .setContentText(displayName)
                        .setContentTitle(title).build());
    }

    /**
     * The last stopped track opens the map in the normal way. Any other track is passed by file
     * path in the track extra with ACTION_VIEW.
     */
    public void showTrackingStopped(Context context, Track track) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, MapViewActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TrackManager tracksManager = TrackManager.instance;
        // This is a reference comparison, so only the very same Track object counts as the last
        // stopped one.
        if (tracksManager.getLastStoppedTrack() == track) {
            notificationIntent.setAction(Intent.ACTION_MAIN);
        } else {
            notificationIntent.putExtra("track", track.getFile().getAbsolutePath());
            notificationIntent.setAction(Intent.ACTION_VIEW);
        }
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, notificationIntent, pendingIntentFlags);
        notificationManager.notify(6,
                new NotificationCompat.Builder(context,
                        "tracking_stopped")
                        .setSmallIcon(R.drawable.notification_sylatra)
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        .setWhen(System.currentTimeMillis()).setDefaults(7)
                        .setAutoCancel(true)
                        .setTicker(context.getString(R.string.lbl_tracking_stopped, track.getName(context)))
                        .setContentIntent(pendingIntent)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.lbl_tracking_stopped, track.getName(context))).build());
    }
}
