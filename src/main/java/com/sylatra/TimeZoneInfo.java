/*
 * Holds the time zone data returned by an HTTP JSON time zone service for a location. fetch builds
 * the request, reads a 200 response into a new instance and returns null on any other status or on
 * a JSON or I/O failure.
 */
package com.sylatra;

import android.location.Location;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeZoneInfo {
	final String timeZoneId;
	final String timeZoneName;
	final int rawOffset;
	final int dstOffset;

	public TimeZoneInfo(String timeZoneId, String timeZoneName, int rawOffset, int dstOffset) {
		this.timeZoneId = timeZoneId;
		this.timeZoneName = timeZoneName;
		this.rawOffset = rawOffset;
		this.dstOffset = dstOffset;
	}

	/**
	 * The base URL can be overridden with the sylatra.mapsapi system property. Coordinates are
	 * cast to float, and the timestamp is the location time in whole seconds (5500 ms gives 5).
	 * Both timeouts are 30 seconds. A non-200 response returns null without logging, and the
	 * connection is always disconnected.
	 */
	public static TimeZoneInfo fetch(Location location) {
		try {
			final UrlBuilder urlBuilder = new UrlBuilder(System.getProperty("sylatra.mapsapi", "https://maps.googleapis.com") + "/maps/api/timezone/json")
					.put("location", ((float)location.getLatitude()) + "," + ((float)location.getLongitude()))
					.put("timestamp", Long.toString(location.getTime() / 1000))
					.put("key", "YOUR_GOOGLE_API_KEY");

			final HttpURLConnection connection = (HttpURLConnection) urlBuilder.toUrl().openConnection();
			try {
			connection.setRequestProperty("User-Agent", AppContext.instance.getToken());
			connection.setAllowUserInteraction(false);
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(30 * 1000);
			connection.connect();

			if (connection.getResponseCode() == 200) {
				String json = FileUtils.readAll(connection.getInputStream());
				final JSONObject root = new JSONObject(json);
				return new TimeZoneInfo(
						root.getString("timeZoneId"),
						root.getString("timeZoneName"),
						root.getInt("rawOffset"),
						root.getInt("dstOffset"));
			}
			} finally {
				connection.disconnect();
			}
		} catch (JSONException e) {
			SylatraLog.logErrorWithThrowable("TimeZoneInfo", "Failed to load timezone", e);
		} catch (IOException e) {
			SylatraLog.logWarningWithThrowable("TimeZoneInfo", "Failed to load timezone", e);
			// did not get data: ignore error
		}
		return null;
	}

	@Override
	public String toString() {
		return "LocationTimezone{" +
				"dstOffset=" + dstOffset +
				", rawOffset=" + rawOffset +
				", timeZoneId='" + timeZoneId + '\'' +
				", timeZoneName='" + timeZoneName + '\'' +
				'}';
	}
}
