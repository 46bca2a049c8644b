package com.sylatra;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Sends GPX tracks and the web track list to the tracks portal, next to the phone_*.php calls of
 * WebSessionTask. A track is known to the portal by the MD5 hex of its GPX file, the same id the
 * track list (TrackXmlWriter) gives it.
 */
public abstract class TracksHttpUtils {
    private static final String TAG = "TracksHttpUtils";

    /**
     * Asks whether the portal already has this GPX file: GET phone_track_exists.php?track_id=md5,
     * answered by exactly "<yes/>" when it does.
     */
    public static boolean checkExists(String filePath) throws IOException {
        URL url = new UrlBuilder(System.getProperty("sylatra.portal", "https://www.tracks-portal.example") + "/mytracks/phone_track_exists.php")
                .put("track_id", md5Hex(new File(filePath)))
                .toUrl();
        SylatraLog.logDebug(TAG, url.toString());
        HttpURLConnection urlConnection = openConnection(url);
        try {
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("Bad response " + responseCode);
            }
            return "<yes/>".equals(FileUtils.readAll(urlConnection.getInputStream()));
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Uploads a GPX file: POST phone_upload_track.php?track_id=md5 with the file as the body. The
     * reply is <track id="..."/>; the id is returned (null when the reply has none) and is what a
     * shared track link points at.
     */
    public static String uploadTrack(String filePath, HttpDownloader.ProgressListener listener) throws IOException {
        File file = new File(filePath);
        URL url = new UrlBuilder(System.getProperty("sylatra.portal", "https://www.tracks-portal.example") + "/mytracks/phone_upload_track.php")
                .put("track_id", md5Hex(file))
                .toUrl();
        SylatraLog.logDebug(TAG, url.toString());
        HttpURLConnection urlConnection = openConnection(url);
        try {
            postFile(urlConnection, file, "application/gpx+xml", listener);
            return readTrackId(urlConnection.getInputStream());
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Sends the track list of a web session: POST phone_upload_tracks.php?session_id=key with the
     * tracks.xml file as the body.
     */
    public static void uploadTrackList(String filePath, String key, HttpDownloader.ProgressListener listener) throws IOException {
        URL url = new UrlBuilder(System.getProperty("sylatra.portal", "https://www.tracks-portal.example") + "/mytracks/phone_upload_tracks.php")
                .put("session_id", key)
                .toUrl();
        SylatraLog.logDebug(TAG, url.toString());
        HttpURLConnection urlConnection = openConnection(url);
        try {
            postFile(urlConnection, new File(filePath), "text/xml", listener);
        } finally {
            urlConnection.disconnect();
        }
    }

    private static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(20000);
        urlConnection.setAllowUserInteraction(false);
        urlConnection.setRequestProperty("User-Agent", "TrackApp for Android/3.70");
        return urlConnection;
    }

    /**
     * Streams the file as the request body and fails on any reply but 200. The listener gets the
     * percentage sent; returning false stops the upload.
     */
    static void postFile(HttpURLConnection urlConnection, File file, String contentType,
                                 HttpDownloader.ProgressListener listener) throws IOException {
        long length = file.length();
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", contentType);
        urlConnection.setFixedLengthStreamingMode(length);
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            OutputStream out = urlConnection.getOutputStream();
            byte[] buffer = new byte[8192];
            long sent = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                sent += n;
                if (listener != null && length != 0 && !listener.onProgress((int) (sent * 100 / length))) {
                    throw new IOException("Upload cancelled");
                }
            }
            out.close();
        } finally {
            FileUtils.close(in);
        }
        int responseCode = urlConnection.getResponseCode();
        if (responseCode != 200) {
            throw new IOException("Bad response " + responseCode);
        }
    }

    private static String readTrackId(InputStream inputStream) throws IOException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, null);
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG && "track".equals(parser.getName())) {
                    return parser.getAttributeValue(null, "id");
                }
            }
            return null;
        } catch (XmlPullParserException e) {
            throw new IOException("Bad reply", e);
        } finally {
            FileUtils.close(inputStream);
        }
    }

    private static String md5Hex(File file) throws IOException {
        try {
            return FileUtils.md5Hex(file);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
