/*
 * Keeps the device user's server session and position, and runs the calls that register, log in,
 * log out, update the profile and exchange positions with the server. One shared instance holds
 * the auth token and auth time, each cached in memory and loaded lazily from preferences, plus the
 * user record, the last sent location, GCM token and version code. Authenticated calls go through
 * makeAuthenticatedRequest, which re-authenticates when the session is old or rejected. Position
 * exchanges run on background threads started by schedulePosUpdate and are serialized by one lock.
 * Results are parsed as XML, and any error element becomes a ServerException.
 */
package com.sylatra;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Xml;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class AppState {
    /**
     * Both this field and INSTANCE refer to the same single object, so callers may use either
     * name.
     */
    public static final AppState instance = new AppState();
    public static final AppState INSTANCE = instance;

    /**
     * Volatile because schedulePosUpdate writes it on the caller's thread while updatePos writes
     * it on a PosUpdateThread, and updateCurLocation reads it to throttle updates.
     */
    private volatile long lastPosUpdateTime = 0;
    /**
     * -1 means not yet read from preferences; getAuthTime replaces it with the stored value, or 0
     * if none was stored.
     */
    private long authTime = -1;
    /**
     * Null means not yet read from preferences; getAuthToken then loads it, using an empty string
     * when nothing is stored.
     */
    private String authToken;
    private final UserInfo userInfo = new UserInfo();
    /**
     * Copy of the last position actually sent to the server; null until the first successful
     * update, and compared against by schedulePosUpdateIfNeeded.
     */
    private volatile Location sentLocation;

    /**
     * Held for the whole request and parse in updatePos, so overlapping PosUpdateThreads send and
     * apply results one at a time.
     */
    private final Object lock = new Object();

    // Last successfully sent GCM token, and the version code stored with it
    protected String lastSentToken = "";
    /**
     * 0 means the version has not yet been sent; updatePos looks it up and sends it only while
     * this is 0, and stores it after a successful exchange.
     */
    private int cachedVersionCode;

    /**
     * Kept as one fixed instance so stopUpdateLocationService can pass the same object to
     * removePendingTask that scheduleUpdateLocationService queued.
     */
    private final Runnable serviceStarter = AppState::startUpdateLocationServiceRunnable;

    /**
     * Updates memory first and then writes synchronously with commit; a failed write is only
     * logged, so the in-memory token stays in use for this process.
     */
    private void setAuthToken(String authToken) {
        this.authToken = authToken;
        if(!AppContext.instance.getPrefs().edit().putString("auth_token", this.authToken).commit())
            SylatraLog.logWarning("Me", "setAuthToken: prefs commit failed");
    }

    /**
     * Same pattern as setAuthToken: the memory value always changes, and the stored one only if
     * commit succeeds.
     */
    private void setAuthTime(long authTime) {
        this.authTime = authTime;
        if(!AppContext.instance.getPrefs().edit().putLong("auth_time", this.authTime).commit())
            SylatraLog.logWarning("Me", "setAuthTime: prefs commit failed");
    }

    /**
     * Sends the current position and settings with a GETPOS request and, when the friend list
     * reports changes, applies the friend positions, messages and meetings in the reply. att adds
     * an att=1 flag; overrideSharing lets the request go out even when the user or all friends are
     * not sharing, though coordinates are still only included while the user shares.
     */
    private void updatePos(boolean att, boolean overrideSharing) throws ServerException {
        if(!userInfo.isRegistered()) {
            SylatraLog.logDebug("Me", "updatePos: not registered");
            return;
        }

        // With overrideSharing false, both this check and the next one must pass, i.e. the user
        // shares and at least one friend is shared with.
        if(!userInfo.isShared() && !overrideSharing) {
            SylatraLog.logDebug("Me", "updatePos: not sharing");
            return;
        }

        FriendList flist = Friends.instance.getFriendList();

        if(!flist.hasSharedFriend() && !overrideSharing) {
            SylatraLog.logDebug("Me", "updatePos: not sharing for all");
            return;
        }
        // The early returns above run without the lock; only the request and the parsing of its
        // reply are serialized.
        synchronized (lock) {
            Location loc = getCurLocation();
            // Read once before the request, so the decision to parse the reply is not affected by
            // changes made while the request runs.
            boolean change = flist.hasChanges;
            // Friend count before the reply is applied; compared afterwards to detect going from
            // no friends to some, or the reverse.
            boolean oldHasMarkers = Friends.instance.getFriendCount() > 0;
            SylatraLog.logDebug("Me", "updatePos: start");
            try {
                try {
                    RequestBuilder request = new RequestBuilder().setAction("GETPOS");

                    // Coordinates, accuracy, speed and age go out only when a location is known
                    // and the user shares. Speed is rounded to three decimals, e.g. 1.23456
                    // becomes round(1234.56) = 1235, then 1.235.
                    if (loc != null && userInfo.isShared()) {
                        request.putDouble("lat", loc.getLatitude());
                        request.putDouble("lon", loc.getLongitude());
                        if (loc.hasAccuracy())
                            request.putDouble("acc", loc.getAccuracy());

                        // Compute speed
                        if (loc.hasSpeed())
                            request.putDouble("v", Math.round(loc.getSpeed() * 1000.0) / 1000.0);
                        else
                            request.putInt("v", 0);

                        // Age of the fix in seconds
                        long dt = SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos();
                        // Integer division truncates to whole seconds, e.g. 2,700,000,000 ns gives
                        // 2; a fix younger than one second gives 0 and is not sent.
                        dt /= 1_000_000_000L;
                        if (dt > 0)
                            request.putLong("dt", dt);
                    }

                    // Nearby invitation setting
                    if(userInfo.isNearbyInvitations())
                        request.putInt("prcy", 1);
                    else
                        request.putInt("prcy", 0);

                    // att is sent only when true; no att parameter means the flag is off.
                    if (att)
                        request.putInt("att", 1);

                    // Check what GCM token we (should) use
                    String tok = AppContext.instance.getGcmRegId();
                    // The token goes out only when it differs from the last one recorded after a
                    // successful update, so an unchanged token is not resent.
                    if (tok != null && !tok.equals(lastSentToken)) {
                        request.putParam("tok", tok);
                        request.putInt("gcm", 1);
                    }

                    // Version
                    int version = this.cachedVersionCode;
                    // A failed lookup is only logged, leaving version at 0, so the version is
                    // looked up and sent again next time.
                    if(version == 0) {
                        try {
                            AppContext app = AppContext.instance;
                            PackageInfo packageInfo = app.context.getPackageManager().getPackageInfo(app.context.getPackageName(), 0);
                            version = packageInfo.versionCode;
                            request.putInt("ver", version);
                        } catch (PackageManager.NameNotFoundException e) {
                            SylatraLog.logErrorWithThrowable("Me", "updatePos: error getting package info ", e);
                        }
                    }

                    // May authenticate first, and re-authenticates and resends once if the reply
                    // carries error 301 or 321.
                    InputStream st = makeAuthenticatedRequest(request);

                    // The reply is parsed only when the friend list was flagged as changed before
                    // the request.
                    if (change) {
                        boolean loc_found = false;
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser xpp = factory.newPullParser();
                        xpp.setInput(st, null);

                        // Every friend with shareLocation starts flagged; each one named in the
                        // reply is unflagged below, so the ones left flagged were not reported.
                        for (Friend f : flist)
                            f.selectedFlag = f.shareLocation;

                        for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                            if (eventType == XmlPullParser.START_TAG) {
                                String tagname = xpp.getName();

                                if ("error".equals(tagname)) {
                                    ServerException e = ServerException.fromXml(xpp);
                                    // Error 301 or 321 triggers a fresh authenticate before the
                                    // error is rethrown, so the next call has a new token.
                                    if (e.errorCode == 301 || e.errorCode == 321)
                                        authenticate();
                                    throw e;
                                } else if ("loc".equals(tagname)) {
                                    loc_found = true;
                                } else if ("friend".equals(tagname)) {
                                    // update information about this friend
                                    if (userInfo.isShared()) {
                                        // Friends not in the local list are ignored; a listed
                                        // friend is unflagged even if location sharing with them
                                        // is off.
                                        Friend friend = flist.findByUserId(xpp.getAttributeValue(null, "userid"));
                                        if (friend != null) {
                                            if (friend.shareLocation) {
                                                friend.updateLocation(xpp);
                                                Location friend_loc = friend.getLocation();
                                                if(friend_loc != null)
                                                    SylatraLog.logDebug("Me", "updatePos: updated " + friend.getDisplayName()
                                                            + ", last seen " + (System.currentTimeMillis() - friend_loc.getTime()) + "ms ago");
                                            }
                                            // Clearing the flag keeps this friend from being
                                            // marked stale after parsing.
                                            friend.selectedFlag = false;
                                        }
                                    }

                                } else if ("msg".equals(tagname)) {
                                    // Each msg element is parsed from its attributes alone and
                                    // handed to Friends.
                                    XmlMessage m = new XmlMessage();
                                    m.parseAttributes(xpp);
                                    Friends.instance.addMessage(m);
                                }
                                else if("app".equals(tagname))
                                    MeetingsManager.instance.onMeetingReceived(xpp);
                            }
                        }

                        // Staleness is applied only when the reply contained a loc element;
                        // without it no friend is marked stale.
                        if (loc_found) {
                            for (Friend f : flist) {
                                if (f.selectedFlag)
                                    f.markLocationStale();
                            }
                        }

                        // Reschedules the location service when the friend count crosses zero in
                        // either direction, e.g. from 0 friends before the reply to 2 after, while
                        // the user is still registered and sharing.
                        if (oldHasMarkers != (Friends.instance.getFriendCount() > 0) && userInfo.isRegistered() && userInfo.isShared()) {
                            SylatraLog.logInfo("Me", "updatePos: scheduleUpdateLocationService");
                            scheduleUpdateLocationService();
                        }
                    } else {
                        // The reply is not read when there are no changes, so the stream is just
                        // closed.
                        st.close();
                    }
                    // Recorded only after a successful exchange; exceptions skip this, the sent
                    // location, token and version updates.
                    lastPosUpdateTime = System.currentTimeMillis();
                    if(loc != null && userInfo.isShared())
                        sentLocation = new Location(loc);
                    // After this, the same token is not sent again on later updates.
                    lastSentToken = tok;
                    cachedVersionCode = version;
                } catch (IOException | XmlPullParserException e) {
                    SylatraLog.logWarningWithThrowable("Me", "updatePos: failed", e);
                    // Parse and network failures are wrapped so callers see a single
                    // ServerException type.
                    throw new ServerException(ErrorCodes.ErrorCode.POSITION_UPDATE_FAILED, e);
                }
            } finally {
                SylatraLog.logDebug("Me", "updatePos: finished");
            }
        }
        // Runs after the lock is released and only on success, since any exception leaves the
        // method before this point.
        Friends.instance.listeners.notifyListeners();
    }

    /**
     * Lazily loads the stored time; with nothing stored it returns 0, so the three-hour age check
     * in makeAuthenticatedRequest fails and forces authentication.
     */
    private long getAuthTime() {
        if(authTime < 0)
            authTime = AppContext.instance.getPrefs().getLong("auth_time", 0);
        return authTime;
    }

    /**
     * Starts UpdateLocationService in the foreground only when the service itself allows it;
     * otherwise it only logs.
     */
    private static void startUpdateLocationServiceRunnable() {
        AppContext app = AppContext.instance;
        if(UpdateLocationService.allowedToStartForegroundService(app.context))
            ContextCompat.startForegroundService(app.context, new Intent(app.context, UpdateLocationService.class));
        else
            SylatraLog.logInfo("Me", "startUpdateLocationServiceRunnable: not allowed");
    }

    /**
     * Stores loc only when LocationComparator rates it better than the current one, and returns
     * whether it did. A position update is scheduled on the first location or when the throttle
     * interval has passed, whether or not loc was better; a null loc returns false with no side
     * effects.
     */
    public boolean updateCurLocation(Location loc) {
        SylatraLog.logDebug("Me", "setCurLocation: " + SylatraLog.describeLocation(loc) + " old:" + SylatraLog.describeLocation(userInfo.location));
        if (loc == null)
            return false;

        boolean first = false;
        if (userInfo.location == null) {
            SylatraLog.logInfo("Me", "setCurLocation: first update");
            first = true;
        }

        boolean better = true;
        if (LocationComparator.isBetterLocation(loc, userInfo.location)) {
            SylatraLog.logDebug("Me", "setCurLocation: new location is better");
            userInfo.location = new Location(loc);
        } else {
            better = false;
            SylatraLog.logDebug("Me", "setCurLocation: new location is not better");
        }

        // The interval is getUpdateFrequency() times 900 ms, e.g. 60 gives 54,000 ms;
        // schedulePosUpdate resets lastPosUpdateTime, so further calls within that window do not
        // schedule again.
        if(lastPosUpdateTime + userInfo.getUpdateFrequency() * 900L < System.currentTimeMillis() || first) {
            SylatraLog.logDebug("Me", "setCurLocation: schedule pos update");
            schedulePosUpdate(false, false);
        }
        return better;
    }

    /**
     * Stops a running service and also removes a start that is still queued, so a pending
     * foreground start cannot restart it afterwards.
     */
    public void stopUpdateLocationService() {
        SylatraLog.logInfo("Me", "stopUpdateLocationService");
        AppContext app = AppContext.instance;
        app.context.stopService(new Intent(app.context, UpdateLocationService.class));
        // Relies on serviceStarter being the same object that was queued.
        app.removePendingTask(serviceStarter);
    }

    /**
     * Public entry for a position update that respects the user's sharing settings.
     */
    public void updatePosition(boolean att) throws ServerException {
        try {
            updatePos(att, false);
        } catch (ServerException e) {
            // Rethrows the same exception object through sneakyThrow.
            throw sneakyThrow(e);
        }
    }


    /**
     * Opens a new session with the stored credentials and saves the token from the reply's ok
     * element. The auth time is stored before the request, so a failed attempt still counts as
     * recent for the three-hour check. ServerException escapes through sneakyThrow without a
     * throws clause.
     */
    public void authenticate() {
        // Step 1: authenticate
        setAuthTime(System.currentTimeMillis());

        try {
            try {
                // The request body is the friend id list, sent alongside the user id and
                // credential.
                RequestBuilder request = new RequestBuilder()
                        .post()
                        .setAction("AUTHENTICATION")
                        .putParam("userid", getUserId())
                        .putInt("dtype", 1)
                        .setXmlBody(Friends.instance.getFriendList().buildFriendIdList());

                // Only one credential is sent, chosen in this order: password, then Facebook id,
                // then Google id; with none set, no credential parameter is added.
                if (!TextUtils.isEmpty(userInfo.password))
                    request.putParam("password", userInfo.password);
                else if (!TextUtils.isEmpty(userInfo.facebookId))
                    request.putParam("fbid", userInfo.facebookId);
                else if (!TextUtils.isEmpty(userInfo.googleId))
                    request.putParam("gid", userInfo.googleId);

                // try-with-resources closes the response stream even when an error element throws.
                try (InputStream st = request.openConnection().getInputStream()) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(st, null);

                for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String el = xpp.getName();
                        if ("error".equals(el)) {
                            ServerException e = ServerException.fromXml(xpp);
                            // These five codes reset the user to unregistered, clear the friend
                            // list and notify listeners before the error is rethrown.
                            if (e.errorCode == 302 || e.errorCode == 317 || e.errorCode == 322 || e.errorCode == 301 || e.errorCode == 308) {
                                userInfo.setUnregistered();
                                Friends.instance.getFriendList().clear();
                                Friends.instance.listeners.notifyListeners();
                            }
                            throw e;
                        } else if ("ok".equals(el)) {
                            // The token is stored with commit as soon as the ok element is seen.
                            setAuthToken(xpp.getAttributeValue(null, "st"));
                        }
                    }
                }
                }
            } catch (XmlPullParserException | IOException e) {
                SylatraLog.logWarningWithThrowable("Me", "authenticate: failed", e);
                // Parse and network failures become AUTHENTICATION_FAILED, keeping the cause.
                throw new ServerException(ErrorCodes.ErrorCode.AUTHENTICATION_FAILED, e);
            }
        } catch (ServerException e) {
            // Lets checked ServerException leave a method that declares no throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Update the user password on the server, must be in registered state.
     * @param password The new password
     * @throws ServerException Any errors from server or clientside.
     */
    public void updatePassword(String password) throws ServerException {
        if (!userInfo.isRegistered())
            throw new ServerException(ErrorCodes.ErrorCode.NOT_REGISTERED);

        // The request repeats every current user attribute and swaps in only the new password.
        String body;
        try {
            XmlSerializer xmlserializer = Xml.newSerializer();
            StringWriter stringwriter = new StringWriter();
            xmlserializer.setOutput(stringwriter);
            xmlserializer.startDocument("UTF-8", true);
            xmlserializer.startTag("", "user");
            UserInfo.writeUserAttributes(xmlserializer, userInfo.userId, userInfo.firstName, userInfo.lastName,
                    userInfo.email, userInfo.phone,
                    password, userInfo.facebookId, userInfo.googleId);
            xmlserializer.endTag("", "user");
            xmlserializer.endDocument();
            stringwriter.close();
            body = stringwriter.toString();
        } catch (IOException e) {
            SylatraLog.logWarningWithThrowable("Me", "updateMyInfo: failed", e);
            throw new ServerException(ErrorCodes.ErrorCode.USER_UPDATE_FAILED, e);
        }

        // Local password and storage change only after the server reply has no error element, so a
        // failure leaves the old password in place.
        try {
            InputStream st = makeAuthenticatedRequest(new RequestBuilder()
                    .post()
                    .setAction("UPDATEUSER")
                    .setXmlBody(body));

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(st, null);

            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
                if (eventType == XmlPullParser.START_TAG)
                    if ("error".equals(xpp.getName()))
                        throw ServerException.fromXml(xpp);

        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("Me", "updateMyInfo: failed", e);
            throw new ServerException(ErrorCodes.ErrorCode.USER_UPDATE_FAILED, e);
        }

        // Success
        userInfo.password = password;
        userInfo.save();
    }


    /**
     * Same flow as updatePassword: the body carries the new name, surname, email and phone with
     * the other stored attributes, and the local copy is changed and saved only after the server
     * accepts it.
     */
    public void updateProfile(String name, String surname, String email, String phone) throws ServerException {
        if (!userInfo.isRegistered())
            throw new ServerException(ErrorCodes.ErrorCode.NOT_REGISTERED);

        String body;
        try {
            XmlSerializer xmlserializer = Xml.newSerializer();
            StringWriter stringwriter = new StringWriter();
            xmlserializer.setOutput(stringwriter);
            xmlserializer.startDocument("UTF-8", true);
            xmlserializer.startTag("", "user");
            UserInfo.writeUserAttributes(
                    xmlserializer,
                    userInfo.userId,
                    name,
                    surname,
                    email,
                    phone,
                    userInfo.password,
                    userInfo.facebookId,
                    userInfo.googleId
            );
            xmlserializer.endTag("", "user");
            xmlserializer.endDocument();
            stringwriter.close();
            body = stringwriter.toString();
        } catch (IOException e) {
            SylatraLog.logWarningWithThrowable("Me", "updateMyInfo: failed", e);
            throw new ServerException(ErrorCodes.ErrorCode.USER_UPDATE_FAILED, e);
        }

        // Any error element in the reply is thrown as is; parse or network failures become
        // USER_UPDATE_FAILED.
        try {
            InputStream st = makeAuthenticatedRequest(new RequestBuilder()
                    .post()
                    .setAction("UPDATEUSER")
                    .setXmlBody(body));

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(st, null);

            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
                if (eventType == XmlPullParser.START_TAG)
                    if ("error".equals(xpp.getName()))
                        throw ServerException.fromXml(xpp);

        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("Me", "updateMyInfo: failed", e);
            throw new ServerException(ErrorCodes.ErrorCode.USER_UPDATE_FAILED, e);
        }

        // Success
        userInfo.firstName = name;
        // These assignments happen only after a reply without an error element.
        userInfo.lastName = surname;
        userInfo.email = email;
        userInfo.phone = phone;
        userInfo.save();
    }


    /**
     * Uploads the image file at userInfo's file path as the raw request body with type image/jpeg;
     * a read failure of that file surfaces as PICTURE_UPDATE_FAILED through the IOException
     * branch.
     */
    public void updatePicture() throws ServerException {
        if (!userInfo.isRegistered())
            throw new ServerException(ErrorCodes.ErrorCode.NOT_REGISTERED);

        try {
            InputStream st = makeAuthenticatedRequest(new RequestBuilder()
                    .post()
                    .setAction("SETPIC")
                    .setRawBody(FileUtils.readBytes(new File(userInfo.getFilePath())), "image/jpeg"));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(st, null);

            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
                if (eventType == XmlPullParser.START_TAG)
                    if ("error".equals(xpp.getName()))
                        throw ServerException.fromXml(xpp);

        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("Me", "updateMyPicture: failed", e);
            throw new ServerException(ErrorCodes.ErrorCode.PICTURE_UPDATE_FAILED, e);
        }
    }

    /**
     * Loads once from preferences; a missing stored token gives an empty string, which makes
     * makeAuthenticatedRequest authenticate before sending.
     */
    public String getAuthToken() {
        if(authToken == null)
            authToken = AppContext.instance.getPrefs().getString("auth_token", "");
        return authToken;
    }

    /**
     * On the first call with no location stored, fills it from LocationTracker's best last known
     * location; this may remain null.
     */
    public Location getCurLocation() {
        if (userInfo.location == null) {
            userInfo.location = LocationTracker.getBestLastLocation(AppContext.instance.context);
            if(userInfo.location != null)
                SylatraLog.logInfo("Me", "getCurLocation: first location assigned to " + SylatraLog.describeLocation(userInfo.location));
        }
        return userInfo.location;
    }


    public long getLastPosUpdateTime() {
        return lastPosUpdateTime;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public boolean isSharing() {
        return userInfo.isShared();
    }

    public String getUserId() {
        return userInfo.getUserId();
    }

    /**
     * Parses the user id as an int, returning 2 when it cannot be parsed.
     */
    public int getUserIdNumber() {
        try {
            return Integer.parseInt(getUserId());
        } catch(Exception ex) {
            return 2;
        }
    }

    /**
     * Reloads the user record from its stored form, replacing in-memory changes.
     */
    public void resetUserInfo() {
        userInfo.load();
    }

    public boolean isRegistered() {
        return userInfo.isRegistered();
    }

    //==============================
    // PUBLIC API
    //==============================

    public void login() throws ServerException {
        // Step 0: recover the user data
        try {
            // Recovery identifies the user by email and needs one credential, chosen in the same
            // order as authenticate.
            RequestBuilder request = new RequestBuilder()
                    .setAction("RECOVERY")
                    .putParam("userid", userInfo.email);

            // With no credential at all, the explicit ServerException is not caught below and
            // reaches the caller unchanged.
            if (!TextUtils.isEmpty(userInfo.password))
                request.putParam("password", userInfo.password);
            else if(!TextUtils.isEmpty(userInfo.facebookId))
                request.putParam("fbid", userInfo.facebookId);
            else if(!TextUtils.isEmpty(userInfo.googleId))
                request.putParam("gid", userInfo.googleId);
            else
                throw new ServerException("Fatal error, reinstall");

            // Every user element in the reply is loaded into userInfo; an error element stops the
            // login.
            try (InputStream st = request.openConnection().getInputStream()) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(st, null);

            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
                if (eventType == XmlPullParser.START_TAG) {
                    String tagname = xpp.getName();
                    if ("error".equals(tagname))
                        throw ServerException.fromXml(xpp);
                    else if ("user".equals(tagname))
                        userInfo.loadFromXml(xpp);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("Me", "login: failed", e);
            throw new ServerException(ErrorCodes.ErrorCode.AUTHENTICATION_FAILED, e);
        }

        // Authenticate on server
        authenticate();

        // Refresh friends
        try {
            // Friends, meetings and the profile photo are fetched best-effort: a failure in each
            // is logged and the next step still runs.
            Friends.instance.refreshFriends();
        } catch (Exception e) {
            SylatraLog.logWarningWithThrowable("Me", "login: failed to refresh friends", e);
        }

        // Download meetings
        try {
            MeetingsManager.instance.refreshMeetings();
        } catch (Exception e) {
            SylatraLog.logWarningWithThrowable("Me", "login: failed to refresh meetings", e);
        }

        // Download profile photo
        try {
            userInfo.downloadPicture();
        } catch (Exception e) {
            SylatraLog.logWarningWithThrowable("Me", "login: failed to download profile photo", e);
        }

        // Start location updates, if sharing
        if (userInfo.isRegistered() && userInfo.isShared())
            scheduleUpdateLocationService();
    }

    /**
     * Sends LOGOUT with the current session and, on success, resets the auth time to 0.
     */
    public void logout() throws ServerException {
        try {
            InputStream st = makeAuthenticatedRequest(new RequestBuilder().post().setAction("LOGOUT"));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(st, null);

            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
                if (eventType == XmlPullParser.START_TAG)
                    if ("error".equals(xpp.getName()))
                        throw ServerException.fromXml(xpp);
            // An auth time of 0 makes the next authenticated request authenticate first, since the
            // session then looks older than three hours.
            setAuthTime(0);
        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("Me", "logout: failed", e);
            throw new ServerException(ErrorCodes.ErrorCode.LOGOUT_FAILED, e);
        }
    }

    /**
     * Sends request with the user id and session token and returns the reply as a stream. It
     * authenticates first when the stored time is more than 10,800,000 ms (three hours) old or the
     * token is empty. A reply with error 301 or 321 causes one re-authentication and one resend,
     * whose stream is returned directly; other error elements are left for the caller to find when
     * it parses the returned stream.
     */
    public InputStream makeAuthenticatedRequest(RequestBuilder request) throws ServerException, IOException, XmlPullParserException {
        if (!isRegistered())
            throw new ServerException(ErrorCodes.ErrorCode.NOT_REGISTERED);

        // Example: with auth time 0 the age is the whole clock value, far above three hours, so
        // authenticate runs.
        if(System.currentTimeMillis() - getAuthTime() > 3 * 60 * 60 * 1000 || TextUtils.isEmpty(getAuthToken())) {
            authenticate();
            if(!isRegistered()) {
                SylatraLog.logWarning("Me", "makeAuthenticatedRequest: not registered (after authentication)");
                throw new ServerException(ErrorCodes.ErrorCode.AUTHENTICATION_FAILED);
            }
        }

        // Set after any re-authentication above, so the freshest token is used.
        request.putParam("userid", AppState.instance.getUserId()).putParam("st", AppState.instance.getAuthToken());

        // Read the whole stream into a string, in case we need to re-authenticate
        String st = FileUtils.readAll(request.openConnection().getInputStream());
        // Parses a copy of the buffered reply only to look for errors; the buffered text is still
        // available to return afterwards.
        XmlPullParser xpp1 = XmlPullParserFactory.newInstance().newPullParser();
        xpp1.setInput(new ByteArrayInputStream(st.getBytes(StandardCharsets.UTF_8)), null);

        boolean needputauth = false;
        // Authentication errors trigger re-authentication; if it leaves the user unregistered the
        // call fails with AUTHENTICATION_FAILED.
        for (int eventType = xpp1.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp1.next())
            if (eventType == XmlPullParser.START_TAG && "error".equals(xpp1.getName())) {
                ServerException e = ServerException.fromXml(xpp1);
                if (e.errorCode == 301 || e.errorCode == 321) {
                    authenticate();
                    needputauth = true;
                    if(!isRegistered()) {
                        SylatraLog.logWarning("Me", "makeAuthenticatedRequest: not registered (after authentication)");
                        throw new ServerException(ErrorCodes.ErrorCode.AUTHENTICATION_FAILED);
                    }
                }
            }

        // Parameters are set again with the new token before the single resend.
        if (needputauth) {
            request.putParam("userid", AppState.instance.getUserId()).putParam("st", AppState.instance.getAuthToken());
            return request.openConnection().getInputStream();
        }
        // Returns a fresh stream over the same UTF-8 bytes that were checked.
        return new ByteArrayInputStream(st.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Registers the current user data and accepts the user id in the reply only when it parses to
     * an integer above 2, e.g. "1" or a non-numeric id is rejected with INVALID_USER_ID. A user
     * element without a userid attribute is rejected too.
     */
    public void register() throws ServerException {
        if (userInfo.isRegistered())
            throw new ServerException(ErrorCodes.ErrorCode.ALREADY_REGISTERED);

        String body;
        try {
            XmlSerializer xmlserializer = Xml.newSerializer();
            StringWriter stringwriter = new StringWriter();
            xmlserializer.setOutput(stringwriter);
            xmlserializer.startDocument("UTF-8", true);
            xmlserializer.startTag("", "user");
            // Attributes
            userInfo.writeAttributes(xmlserializer);
            xmlserializer.endTag("", "user");
            xmlserializer.endDocument();
            stringwriter.close();
            body = stringwriter.toString();
        } catch (IOException e) {
            SylatraLog.logWarningWithThrowable("Me", "register: failed", e);
            throw new ServerException(ErrorCodes.ErrorCode.USER_UPDATE_FAILED, e);
        }

        try {
            // try-with-resources closes the stream even when an error or invalid id throws inside
            // the loop.
            try (InputStream st = (new RequestBuilder().post().setAction("REGISTRATION").setXmlBody(body)).openConnection().getInputStream()) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(st, null);

            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String n = xpp.getName();
                    if ("error".equals(n))
                        throw ServerException.fromXml(xpp);
                    if ("user".equals(n)) {
                        // Check user id for validity
                        String uid = xpp.getAttributeValue(null, "userid");
                        // A parse failure sets the id to 0, so it falls into the rejection branch
                        // below.
                        if (uid != null) {
                            int i;
                            try {
                                i = Integer.parseInt(uid);
                            } catch (Exception e) {
                                SylatraLog.logErrorWithThrowable("Me", "register: failed to parse user id " + uid, e);
                                i = 0;
                            }
                            if (i > 2)
                                userInfo.setUserId(uid);
                            else {
                                SylatraLog.logError("Me", "register: invalid user id " + uid);
                                throw new ServerException(ErrorCodes.ErrorCode.INVALID_USER_ID);
                            }
                        } else {
                            throw new ServerException(ErrorCodes.ErrorCode.INVALID_USER_ID);
                        }
                    }
                }
            }
            }
            if (userInfo.isRegistered()) {
                // Seconds since install decide the bucket; thresholds are 2,592,000, 604,800,
                // 86,400 and 3,600 seconds, e.g. 172,800 s (two days) logs "1 day - 1 week".
                long since_install = (System.currentTimeMillis() - AppInfo.instance.installTime) / 1000;
                if (since_install > 30 * 24 * 60 * 60)
                    Analytics.INSTANCE.logEventWithParam("Registered", "Since install", "> 1 month");
                else if (since_install > 7 * 24 * 60 * 60)
                    Analytics.INSTANCE.logEventWithParam("Registered", "Since install", "1 week - 1 month");
                else if (since_install > 24 * 60 * 60)
                    Analytics.INSTANCE.logEventWithParam("Registered", "Since install", "1 day - 1 week");
                else if (since_install > 60 * 60)
                    Analytics.INSTANCE.logEventWithParam("Registered", "Since install", "1 hour - 1 day");
                else
                    Analytics.INSTANCE.logEventWithParam("Registered", "Since install", "<1 hour");

            } else {
                throw new ServerException(ErrorCodes.ErrorCode.REGISTRATION_FAILED);
            }

            // The location service starts only after registration succeeds and sharing is on.
            if (userInfo.isRegistered() && userInfo.isShared())
                scheduleUpdateLocationService();
        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("Me", "register: failed", e);
            throw new ServerException(ErrorCodes.ErrorCode.REGISTRATION_FAILED, e);
        }
    }

    /**
     * Unauthenticated request that takes only the email; any error element in the reply is thrown.
     */
    public void requestPassword(String email) throws ServerException {
        try {
            InputStream st = (new RequestBuilder().setAction("GETPASSWORD").putParam("userid", email)).openConnection().getInputStream();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(st, null);

            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
                if (eventType == XmlPullParser.START_TAG && "error".equals(xpp.getName()))
                    throw ServerException.fromXml(xpp);
        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("Me", "getPassword: failed", e);
            throw new ServerException(ErrorCodes.ErrorCode.PASSWORD_REQUEST_FAILED, e);
        }
    }

    /**
     * Runs one updatePos on its own thread; failures are dropped because nothing waits on the
     * result.
     */
    private class PosUpdateThread extends Thread {
        private final boolean attFlag, overrideSharing;

        PosUpdateThread(boolean att, boolean overrideS) {
            attFlag = att;
            overrideSharing = overrideS;
        }

        @Override
        public void run() {
            try {
                updatePos(attFlag, overrideSharing);
            } catch (ServerException e) {
                // ignore
            }
        }
    }

    /**
     * Sets lastPosUpdateTime before the thread starts, so updateCurLocation's throttle counts from
     * this scheduling even if the request later fails.
     */
    public void schedulePosUpdate(boolean att, boolean overrideSharing) {
        lastPosUpdateTime = System.currentTimeMillis();
        SylatraLog.logDebug("Me", "schedulePosUpdate: att=" + att + " override-sharing=" + overrideSharing);
        (new PosUpdateThread(att, overrideSharing)).start();
    }

    /**
     * Schedules only when the current location is better than the last sent one, as rated by
     * LocationComparator; sentLocation is null until the first successful update.
     */
    public void schedulePosUpdateIfNeeded(boolean att, boolean overrideSharing) {
        Location loc = getCurLocation();
        if(LocationComparator.isBetterLocation(loc, sentLocation))
            schedulePosUpdate(att, overrideSharing);
        else
            SylatraLog.logDebug("Me", "schedulePosUpdateIfNeeded: skip because " + SylatraLog.describeLocation(loc)
                    + " is not better than " + SylatraLog.describeLocation(sentLocation));
    }

    /**
     * Hands the shared serviceStarter to runWhenForeground instead of starting the service
     * directly.
     */
    public void scheduleUpdateLocationService() {
        SylatraLog.logInfo("Me", "scheduleUpdateLocationService");
        AppContext.instance.runWhenForeground(serviceStarter);
    }

    /**
     * Sends the friend id list with SHARELOC; a reply that has neither an error nor an ok element
     * also fails with AUTHENTICATION_FAILED.
     */
    public void sendLocationSharingSettings() throws ServerException {
        try {
            InputStream st = makeAuthenticatedRequest(new RequestBuilder()
                    .post()
                    .setAction("SHARELOC")
                    .setXmlBody(Friends.instance.getFriendList().buildFriendIdList()));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(st, null);

            boolean ok = false;
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
                if (eventType == XmlPullParser.START_TAG) {
                    String const_tag_name = xpp.getName();
                    if ("error".equals(const_tag_name))
                        throw ServerException.fromXml(xpp);
                    else if ("ok".equals(const_tag_name))
                        ok = true;
                }

            // Reached without an exception only when no error element was seen, so a missing ok
            // counts as failure.
            if (!ok)
                throw new ServerException(ErrorCodes.ErrorCode.AUTHENTICATION_FAILED);
        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("Me", "sendLocationSharingSettings: failed", e);
            throw new ServerException(ErrorCodes.ErrorCode.AUTHENTICATION_FAILED, e);
        }
    }

    // Passes a checked exception on to the caller without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is to a type variable, erased at runtime, so no cast check happens; T is
        // inferred as RuntimeException at the call sites, so the compiler asks for no throws
        // clause.
        throw (T) thrown;
    }
}
