/*
 * Looks up an approximate device location from its public IP by fetching JSON over HTTP and
 * reading the lat and lon fields. It returns null on a non-200 response, an I/O error or
 * unparseable JSON, logging the last two, and always disconnects the connection in the finally
 * block.
 */
package com.sylatra;

import android.location.Location;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IpLocationProvider {
    public static Location loadLocation() {
        HttpURLConnection urlConnection = null;
        try {
            // The base URL can be overridden by the sylatra.iplocation system property; "/json/"
            // is appended to whichever base is used.
            URL url = new URL(System.getProperty("sylatra.iplocation", "http://ip-api.com") + "/json/");
            urlConnection = (HttpURLConnection)url.openConnection();

            urlConnection.setRequestProperty("User-Agent", "TrailMaps for Android/3.70");
            urlConnection.setAllowUserInteraction(false);
            // Connect and read each time out after 30 000 ms, so a stalled service makes the call
            // fail rather than hang indefinitely.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            urlConnection.connect();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                String json;
                try {
                    // The stream is closed even when reading fails.
                    json = FileUtils.readAll(in);
                } finally {
                    in.close();
                }
                JSONObject jOb = new JSONObject(json);
                Location location = new Location("ip");
                // getDouble throws JSONException when a key is missing or not numeric; that is
                // logged as an error, whereas I/O failures are logged only as warnings.
                location.setLatitude(jOb.getDouble("lat"));
                location.setLongitude(jOb.getDouble("lon"));
                return location;
            }
        } catch (IOException e) {
            SylatraLog.logWarningWithThrowable("IpLocationProvider", "failed to load location", e);
        } catch (JSONException e) {
            SylatraLog.logErrorWithThrowable("IpLocationProvider", "failed to load location", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null; // Failed to load location
    }
}
