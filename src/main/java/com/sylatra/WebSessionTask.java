/*
 * Runs one step of a phone-to-web-portal session on an AsyncTask background thread. Each nested
 * subclass implements performWork by combining the shared helpers, which call portal endpoints
 * (connect, disconnect, check, confirm) and send tracks through TracksHttpUtils. Progress text is
 * appended to WebSessionManager's log as steps start and finish, and the session id and location
 * are saved or cleared there. doInBackground runs performWork, turns an IOException into failure,
 * and always reports back through WebSessionManager.requestSession and cancelState.
 */
package com.sylatra;

import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class WebSessionTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "WebSessionTask";

    /**
     * Receives true when the task finished without being cancelled and false otherwise. The value
     * is posted from the worker thread, so observers receive it later on the main thread.
     */
    public final MutableLiveData<Boolean> cancelState = new MutableLiveData<>();

    abstract void performWork() throws IOException;

    void logMessage(String message) {
        WebSessionManager.INSTANCE.appendLog(message);
    }

    /**
     * Calls the abort endpoint for sessionId. Only an HTTP 200 clears the stored session. Every
     * failure, including the IOException for a bad status, goes through rethrow unchanged, so
     * callers can receive an IOException even though only two subtypes are declared.
     */
    void disconnect(String sessionId) throws UnsupportedEncodingException, MalformedURLException {
        try {
            logMessage("\ndisconnecting...");

            // The portal base comes from the system property sylatra.portal, with a built-in
            // default when it is unset.
            URL url = new UrlBuilder(System.getProperty("sylatra.portal", "https://www.tracks-portal.example") + "/mytracks/phone_abort.php")
                    .put("session_id", sessionId)
                    .toUrl();
            SylatraLog.logDebug(TAG, url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setRequestProperty("User-Agent", "TrackApp for Android/3.70");

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                logMessage(" FAILED: " + responseCode);

                throw new IOException("Bad response " + responseCode);
            }

            logMessage(" OK");

            WebSessionManager.INSTANCE.clearSession();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Registers key with the portal, sending the installation id and the local tracks version. On
     * success it saves the session and returns the version from the response's tracks element, or
     * null when that element is absent or unreadable.
     */
    String connect(String key) throws IOException {
        logMessage("\nconnecting...");

        AppState appState = AppState.instance;
        UrlBuilder url = new UrlBuilder(System.getProperty("sylatra.portal", "https://www.tracks-portal.example") + "/mytracks/phone_connect.php")
                .put("v", "1")
                .put("session_id", key)
                .put("installation_id", appState.getUserInfo().getInstallationId())
                .put("tracks_version", TrackManager.instance.getTracksVersion());
        String gcmRegId = AppContext.instance.getGcmRegId();
        // The push token is added, with dtype 1, only when it is non-empty. Its presence later
        // raises the track limit in syncTracks.
        if (!TextUtils.isEmpty(gcmRegId)) {
            url.putInt("dtype", 1).
                    put("tok", gcmRegId);
        }
        URL url2 = url.toUrl();
        SylatraLog.logDebug(TAG, url2.toString());
        HttpURLConnection urlConnection = (HttpURLConnection) url2.openConnection();
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(20000);
        urlConnection.setAllowUserInteraction(false);
        urlConnection.setRequestProperty("User-Agent", "TrackApp for Android/3.70");

        int responseCode = urlConnection.getResponseCode();
        if (responseCode == 200) {
            InputStream inputStream = urlConnection.getInputStream();
            String newVersion;
            // The finally block closes the stream and disconnects even when parsing throws.
            try {
                newVersion = parseTracksVersion(inputStream);
            } finally {
                inputStream.close();
                urlConnection.disconnect();
            }

            logMessage(" OK");

            String location = null;
            Location currentLocation = appState.getCurLocation();
            if (currentLocation != null) {
                // A fix reported with accuracy under 200 m gets a street address. For example, 150
                // m gives an address, while 250 m or no accuracy gives an area name looked up from
                // a box collapsed to the single point.
                if (currentLocation.hasAccuracy() && currentLocation.getAccuracy() < 200) {
                    location = GeoUtils.addressText(AppContext.instance.context,
                            currentLocation.getLatitude(),
                            currentLocation.getLongitude());
                } else {
                    location = GeoUtils.areaName(AppContext.instance.context,
                            currentLocation.getLatitude(),
                            currentLocation.getLongitude(),
                            currentLocation.getLatitude(),
                            currentLocation.getLongitude());
                }
            }
            // With no current fix the location stays null and is still saved, next to the session
            // id.
            WebSessionManager.INSTANCE.saveSessionLocation(location);
            WebSessionManager.INSTANCE.saveSessionId(key);
            return newVersion;
        } else if (responseCode == 409) {
            logMessage(" FAILED");
            throw new IOException("Bad QR code, please scan QR code again");
        } else {
            logMessage(" FAILED: " + urlConnection.getResponseMessage() + " (" + responseCode + ")");
            throw new IOException("Connection failed");
        }
    }

    /**
     * Returns true only when the whole response body equals <yes/>. Extra whitespace or any other
     * text counts as a dead session, and a non-200 status throws instead.
     */
    boolean checkSession(String key) throws IOException {
        URL url = new UrlBuilder(System.getProperty("sylatra.portal", "https://www.tracks-portal.example") + "/mytracks/phone_check.php")
                .put("session_id", key)
                .toUrl();
        SylatraLog.logDebug(TAG, url.toString());
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(20000);
        urlConnection.setAllowUserInteraction(false);
        urlConnection.setRequestProperty("User-Agent", "TrackApp for Android/3.70");

        int responseCode = urlConnection.getResponseCode();
        if (responseCode != 200) {
            throw new IOException("Bad response " + responseCode);
        }

        logMessage(" OK");

        InputStream inputStream = urlConnection.getInputStream();
        String responseText = FileUtils.readAll(inputStream);
        return "<yes/>".equals(responseText);
    }

    /**
     * Walks parser events up to the first start tag named tracks and returns its version
     * attribute, or null if that attribute is absent. For example, <r><tracks version="7"/></r>
     * gives "7". Parse and read errors are logged and also yield null, and a null encoding lets
     * the parser detect it.
     */
    private String parseTracksVersion(InputStream inputStream) {
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(inputStream, null);
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG && "tracks".equals(parser.getName())) {
                    return parser.getAttributeValue("", "version");
                }
            }
        } catch (XmlPullParserException e) {
            SylatraLog.logErrorWithThrowable(TAG, "failed to parse tracks version", e);
        } catch (IOException e) {
            SylatraLog.logErrorWithThrowable(TAG, "failed to parse tracks version", e);
        }
        return null;
    }

    /**
     * Compares the local tracks version with the server's. When they match, nothing is uploaded:
     * the confirm call is made only if confirmRequired, and the analytics event is logged either
     * way. A null server version, as connect returns after a parse failure, never matches and so
     * takes the full upload path.
     */
    void syncTracks(String key, String tracksVersion, boolean confirmRequired) throws IOException {
        String localTracksVersion = TrackManager.instance.getTracksVersion();

        if (localTracksVersion.equals(tracksVersion)) {
            logMessage("\ntracks up to date");
            if (confirmRequired) {
                confirmTracks(key);
            }
            Analytics.INSTANCE.logEvent("Web session confirm tracks");
        } else {
            logMessage("\nchecking tracks...");

            FileEntryList tracks = TrackManager.instance.getTracks();

            logMessage(" " + tracks.size());

            AppContext app = AppContext.instance;

            boolean hasDeviceToken = !TextUtils.isEmpty(app.getGcmRegId());
            // The cap is 512 tracks with a push token and 6 without. For example, 10 local tracks
            // and no token give the first 6, and 3 tracks give 3.
            int trackListLimit = hasDeviceToken ? 512 : 6;
            trackListLimit = Math.min(trackListLimit, tracks.size());
            // The tracks are cut to the first N in getTracks order before sorting, so which tracks
            // are sent depends on that order, not on time.
            tracks = new FileEntryList(tracks.subList(0, trackListLimit));
            // сортируем треки по времени трекинга
            tracks.sortByTime();

            // tracks.xml in the tracks directory is rewritten on every sync before it is uploaded.
            File tracksFile = new File(AppDirectories.INSTANCE.getTracksDir(), "tracks.xml");

            new TrackXmlWriter(tracks).writeTracks(app.context, AppState.instance.getUserInfo().getFormatOptions(), tracksFile);

            // Cancellation is checked after the list file is written and before any network
            // upload; a cancelled task returns without an error.
            if (isCancelled()) return;

            // without a device token the track files are uploaded one by one
            if (!hasDeviceToken) {
                // Tracks whose GPX file is missing locally are skipped. checkExists stops files
                // the server already has from being uploaded again.
                for (Track track : tracks) {
                    File trackFile = new GpxTrackExporter().getOutputFile(AppContext.instance.context, track);

                    if (trackFile.exists()) {
                        logMessage("\nchecking track '" + track.name + "'...");
                        if (TracksHttpUtils.checkExists(trackFile.getAbsolutePath())) {
                            logMessage(" OK");
                        } else {
                            logMessage("\nuploading track '" + track.name + "'...");
                            TracksHttpUtils.uploadTrack(trackFile.getAbsolutePath(), null);

                            logMessage(" OK");
                        }
                    }
                }
            }

            logMessage("\nsending track list...");

            // The track list is sent after any per-track uploads, using key as the session.
            TracksHttpUtils.uploadTrackList(tracksFile.getAbsolutePath(), key, null);

            logMessage(" OK");

            Analytics.INSTANCE.logEventWithParam("Web session upload tracks", "Tracks count", Integer.toString(tracks.size()));
        }
    }

    /**
     * Follows the same request pattern as disconnect against the confirm endpoint, but changes no
     * local session state on success.
     */
    void confirmTracks(String key) throws UnsupportedEncodingException, MalformedURLException {
        try {
            logMessage("\nconfirming tracks...");

            URL url = new UrlBuilder(System.getProperty("sylatra.portal", "https://www.tracks-portal.example") + "/mytracks/phone_confirm_tracks.php")
                    .put("session_id", key)
                    .toUrl();
            SylatraLog.logDebug(TAG, url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setRequestProperty("User-Agent", "TrackApp for Android/3.70");

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                logMessage(" FAILED: " + responseCode);
                throw new IOException("Bad response " + responseCode);
            }

            logMessage(" OK");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Finds, among the first 512 tracks, the first one whose label equals hash, and uploads its
     * GPX file. If nothing matches, the result is logged and the method returns normally without
     * an exception.
     */
    void uploadTrack(String hash) throws IOException {
        logMessage("\nchecking track " + hash + "...");

        FileEntryList tracks = TrackManager.instance.getTracks();

        int trackListLimit = 512;
        trackListLimit = Math.min(trackListLimit, tracks.size());
        tracks = new FileEntryList(tracks.subList(0, trackListLimit));

        for (Track track : tracks) {
            File trackFile = new GpxTrackExporter().getOutputFile(AppContext.instance.context, track);
            // A missing label is filled in lazily with the MD5 hex of the GPX file and kept on the
            // Track object, so later searches reuse it. If hashing fails, the label stays null and
            // this track cannot match.
            if (track.label == null && trackFile.exists()) {
                try {
                    track.label = FileUtils.md5Hex(trackFile);
                } catch (Exception e) {
                    SylatraLog.logError(TAG, "failed to calculate hash for " + trackFile.getAbsolutePath());
                }
            }
            // hash must be non-null, since equals is called on it; the first match wins and ends
            // the search.
            if (hash.equals(track.label)) {
                logMessage(" OK");
                logMessage("\nuploading track '" + track.name + "'...");
                TracksHttpUtils.uploadTrack(trackFile.getAbsolutePath(), null);
                logMessage(" OK");
                return;
            }
        }

        SylatraLog.logError(TAG, "cannot find track for " + hash);
        logMessage(" NOT FOUND");
    }

    /**
     * Only an IOException marks the task as failed. Other runtime exceptions propagate after the
     * finally block has still run.
     */
    protected Void doInBackground(Void... params) {
        boolean success = true;
        try {
            performWork();
        } catch (IOException e) {
            SylatraLog.logError(TAG, "ex:" + e);
            logMessage("\n" + e.getMessage());
            success = false;
        } finally {
            // The finally block ensures WebSessionManager hears the outcome of every task, whether
            // it succeeded, failed or was cancelled.
            WebSessionManager.INSTANCE.requestSession(this, success);
            cancelState.postValue(!isCancelled());
        }
        return null;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is rethrown unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    /**
     * Clears the log, ends any previous session, connects, and then syncs against the version the
     * server returned, without a confirm step.
     */
    static class ConnectTask extends WebSessionTask {
        final String sessionId;
        final String prevSessionId;

        ConnectTask(String sessionId, String prevSessionId) {
            this.sessionId = sessionId;
            this.prevSessionId = prevSessionId;
        }

        @Override
        void performWork() throws IOException {
            WebSessionManager.INSTANCE.clearLog();
            if (prevSessionId != null) {
                disconnect(prevSessionId);
            }
            String newTracksVersion = connect(sessionId);
            // connect has already saved the new session when this check runs, so cancelling here
            // skips only the track sync.
            if (isCancelled()) return;
            syncTracks(sessionId, newTracksVersion, false);
        }
    }

    /**
     * Passes confirmRequired as true, so an up-to-date version still triggers the confirm request.
     */
    static class SyncTracksTask extends WebSessionTask {
        final String sessionId;
        final String tracksVersion;

        SyncTracksTask(String sessionId, String tracksVersion) {
            this.sessionId = sessionId;
            this.tracksVersion = tracksVersion;
        }

        @Override
        void performWork() throws IOException {
            syncTracks(sessionId, tracksVersion, true);
        }
    }

    static class UploadTrackTask extends WebSessionTask {
        final String sessionId;
        final String trackHash;

        UploadTrackTask(String sessionId, String trackHash) {
            this.sessionId = sessionId;
            this.trackHash = trackHash;
        }

        @Override
        void performWork() throws IOException {
            uploadTrack(trackHash);
        }
    }

    static class DisconnectTask extends WebSessionTask {
        final String sessionId;

        DisconnectTask(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        void performWork() throws UnsupportedEncodingException, MalformedURLException {
            disconnect(sessionId);
        }
    }

    static class CheckSessionTask extends WebSessionTask {
        final String sessionId;

        CheckSessionTask(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        void performWork() throws IOException {
            boolean sessionLive = checkSession(sessionId);

            // Only a definite answer other than <yes/> clears the session. Network errors and bad
            // statuses throw before this point and leave the session stored.
            if (sessionLive == false) {
                WebSessionManager.INSTANCE.clearSession();
            }
        }
    }
}
