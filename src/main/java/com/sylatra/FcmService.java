/*
 * Handles Firebase push messages and token updates. Message data keys are checked in a fixed
 * order. A non-empty "websession" value starts WebSessionService with an action code chosen from
 * its query parameters. Otherwise, "getpos" starts a location burst, "ping" starts a burst or
 * shows a sharing-request notification, and "invitation" or "meeting" schedules a position update.
 * A burst needs the "share_location" preference and permission to start a foreground service from
 * the background. On Android S and later, a refused foreground start is caught and handled rather
 * than rethrown.
 */
package com.sylatra;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class FcmService extends FirebaseMessagingService {
    private static final String TAG = "FcmService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Each lookup below yields null when the message lacks that key.
        Map<String, String> extras = message.J0();
        final String pos_id = extras.get("getpos");
        final String ping_id = extras.get("ping");
        final String invitation_id = extras.get("invitation");
        final String meeting_id = extras.get("meeting");
        final String websession_data = extras.get("websession");
        final String userid = extras.get("userid");

        SylatraLog.logInfo(TAG,
                "message received, priority=" + message.N0() + " original_priority=" + message.M0() + " from=" + message.K0() + " extras=" + extras);

        // A websession message takes priority: the other keys are ignored and the last push time
        // is not updated.
        if (!TextUtils.isEmpty(websession_data)) {
            SylatraLog.logInfo(TAG, "webSession parameters: " + websession_data);
            Map<String, String> params = HtmlUtils.parseQuery(websession_data);
            final String session = params.get("session");
            // Without a "session" parameter, nothing is started.
            if (!TextUtils.isEmpty(session)) {
                Intent intent = new Intent(FcmService.this, WebSessionService.class);
                intent.putExtra("session_id", session);

                // "track" maps to 5 plus "track_id", "logout" to 3, and "refresh" to 4 plus
                // "tracks_version". Any other or missing action starts the service without an
                // "action" extra.
                String action = params.get("action");
                if ("track".equals(action)) {
                    intent.putExtra("action", 5);
                    intent.putExtra("track_id", params.get("id"));
                } else if ("logout".equals(action)) {
                    intent.putExtra("action", 3);
                } else if ("refresh".equals(action)) {
                    intent.putExtra("action", 4);
                    intent.putExtra("tracks_version", params.get("version"));
                }

                ContextCompat.startForegroundService(FcmService.this, intent);
            }
        } else {
            SharedPreferences preferences = AppContext.instance.getPrefs();
            boolean locationSharingEnabled = preferences.getBoolean("share_location", false);

            // Recorded for every message that is not a websession message, even one that matches
            // no branch below.
            Friends.instance.setLastPushTime(System.currentTimeMillis());

            // "getpos" wins over "ping", and "ping" wins over "invitation" or "meeting", when a
            // message carries several.
            if (pos_id != null) {
                boolean allowedToStartForegroundServiceFromBackground = UpdateLocationService.allowedToStartFromBackground(FcmService.this);
                if (locationSharingEnabled && allowedToStartForegroundServiceFromBackground) {
                    SylatraLog.logInfo(TAG, "starting burst service for getpos");

                    Intent intent = new Intent(FcmService.this, UpdateLocationService.class);
                    // The burst extra carries the current time in milliseconds.
                    intent.putExtra("burst", System.currentTimeMillis());
                    try {
                        ContextCompat.startForegroundService(FcmService.this, intent);
                    } catch (Exception e) {
                        // Any other exception, and every exception below S, is rethrown.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // a refused foreground start is only logged on these versions
                            if (ForegroundStartExceptions.isForegroundStartNotAllowed(e)) {
                                SylatraLog.logErrorWithThrowable(TAG, "failed to start foreground service for getpos", e);
                            } else {
                                throw e;
                            }
                        } else {
                            throw e;
                        }
                    }
                } else {
                    // Without sharing enabled or background-start permission, a getpos request is
                    // only logged, with no notification.
                    SylatraLog.logInfo(TAG, "locationSharingEnabled:" + locationSharingEnabled + " allowedToStartForegroundServiceFromBackground:" + allowedToStartForegroundServiceFromBackground);
                }
            } else if (ping_id != null) {
                // The per-friend check can only turn sharing off. If no friend matches either id,
                // the global preference stands; a found friend that is not shared blocks the
                // burst.
                boolean locationSharingEnabledForFriend = locationSharingEnabled;
                if (locationSharingEnabled) {
                    Friend friend = null;
                    if (userid != null) {
                        // prefer userid over the ping sender id
                        friend = Friends.instance.getFriends().findByUserId(userid);
                    }
                    if (friend == null) {
                        // fall back to the ping sender id
                        friend = Friends.instance.getFriends().findByUserId(ping_id);
                    }

                    if (friend != null && !friend.isShared()) {
                        locationSharingEnabledForFriend = false;
                    }
                }

                boolean allowedToStartForegroundServiceFromBackground = UpdateLocationService.allowedToStartFromBackground(FcmService.this);
                if (locationSharingEnabledForFriend && allowedToStartForegroundServiceFromBackground) {
                    SylatraLog.logInfo(TAG, "starting burst service for ping");

                    Intent intent = new Intent(FcmService.this, UpdateLocationService.class);
                    intent.putExtra("burst", System.currentTimeMillis());
                    try {
                        ContextCompat.startForegroundService(FcmService.this, intent);
                    } catch (Exception e) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // a refused foreground start falls back to a notification on these versions
                            if (ForegroundStartExceptions.isForegroundStartNotAllowed(e)) {
                                SylatraLog.logErrorWithThrowable(TAG, "failed to start foreground service for ping", e);
                                NotificationHelper.INSTANCE.showLocationSharingRequest(getApplicationContext(), ping_id, getString(R.string.notification_asks_you_to_share_your_location));
                            } else {
                                throw e;
                            }
                        } else {
                            throw e;
                        }
                    }
                } else {
                    // When no burst is possible, the user is asked by notification instead.
                    SylatraLog.logInfo(TAG, "locationSharingEnabled:" + locationSharingEnabled + " locationSharingEnabledForFriend:" + locationSharingEnabledForFriend + " allowedToStartForegroundServiceFromBackground:" + allowedToStartForegroundServiceFromBackground);

                    String text = getString(R.string.notification_asks_you_to_share_your_location);
                    // The optional "msg" text is URL-decoded. If it contains "Start Northmap?",
                    // the base text is shown alone. Otherwise "Ping from <id>." is removed and any
                    // remainder is appended after " - ". Example: ping_id "42" and msg
                    // "Ping%20from%2042.%20hi" decode to "Ping from 42. hi", leaving "hi", so the
                    // text becomes the base string followed by " - hi".
                    String message_text = extras.get("msg");
                    if (message_text != null) {
                        try {
                            message_text = URLDecoder.decode(message_text, "UTF-8");
                            if (message_text != null && !message_text.contains("Start Northmap?")) {
                                message_text = message_text.replace("Ping from " + ping_id + ".", "").trim();
                                if (!"".equals(message_text)) {
                                    text += " - " + message_text;
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            SylatraLog.logErrorWithThrowable(TAG, "failed to decode text", e);
                        }
                    }
                    NotificationHelper.INSTANCE.showLocationSharingRequest(getApplicationContext(), ping_id, text);
                }
            } else if (invitation_id != null || meeting_id != null) {
                // Invitations and meetings start no service here; they only schedule a position
                // update.
                AppState.INSTANCE.schedulePosUpdate(false, true);
            }
        }
    }

    /**
     * Logs that a token arrived without logging its value, then stores it with setGcmRegId on the
     * shared AppContext.
     */
    @Override
    public void t(String token) {
        SylatraLog.logInfo(TAG, "new token received");
        AppContext.instance.setGcmRegId(token);
    }
}
