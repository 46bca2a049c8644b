/*
 * Reads and writes tracking settings as typed getters and setters over the preference file
 * AppContext.init opened, so init must run first. The autostop flags, the two autostop locations
 * with their place texts, heart-rate recording and three update thresholds are each stored under a
 * fixed key. Each getter supplies its own default. Changing the distance or time threshold while a
 * track is recording also sends a start intent to TrackingService.
 */
package com.sylatra;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.core.content.ContextCompat;

public class TrackingPrefs {

    public static final TrackingPrefs instance = new TrackingPrefs();

    private SharedPreferences getPrefs() {
        return AppContext.instance.getPrefs();
    }

    public boolean isAutostopAtStart() {
        return getPrefs().getBoolean("tracking_autostop_at_start", false);
    }

    public boolean isAutostopInactive() {
        return getPrefs().getBoolean("tracking_autostop_inactive", false);
    }

    public Location getAutostopLocation1() {
        float lat = getPrefs().getFloat("tracking_autostop_lat_1", 0);
        float lon = getPrefs().getFloat("tracking_autostop_lon_1", 0);
        // Each location is stored as two floats, with 0/0 meaning none. A location at exactly
        // latitude 0 and longitude 0 therefore reads back as null, and stored values keep only
        // float precision.
        if (lat == 0 && lon == 0) return null;
        Location result = new Location("");
        result.setLatitude(lat);
        result.setLongitude(lon);
        return result;
    }

    public Location getAutostopLocation2() {
        float lat = getPrefs().getFloat("tracking_autostop_lat_2", 0);
        float lon = getPrefs().getFloat("tracking_autostop_lon_2", 0);
        if (lat == 0 && lon == 0) return null;
        Location result = new Location("");
        result.setLatitude(lat);
        result.setLongitude(lon);
        return result;
    }

    public String getAutostopPlace1() {
        return getPrefs().getString("tracking_autostop_place_1", null);
    }

    public String getAutostopPlace2() {
        return getPrefs().getString("tracking_autostop_place_2", null);
    }

    public boolean isRecordHeartRate() {
        // When nothing is stored, heart rate is recorded, accuracy is 50, distance is 5 and time
        // is 0.
        return getPrefs().getBoolean("record_track_heart_rate", true);
    }

    public int getTrackAccuracy() {
        return getPrefs().getInt("update_track_accuracy", 50);
    }

    public int getTrackDistance() {
        return getPrefs().getInt("update_track_distance", 5);
    }

    public int getTrackTime() {
        return getPrefs().getInt("update_track_time", 0);
    }

    public void setAutostopAtStart(boolean autostopAtStart) {
        getPrefs().edit().putBoolean("tracking_autostop_at_start", autostopAtStart).apply();
    }

    public void setAutostopInactive(boolean autostopInactive) {
        getPrefs().edit().putBoolean("tracking_autostop_inactive", autostopInactive).apply();
    }

    public void setAutostopLocation1(Location location) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // A null location is stored as 0/0, which the matching getter turns back into null.
        if (location == null) {
            editor.putFloat("tracking_autostop_lat_1", 0);
            editor.putFloat("tracking_autostop_lon_1", 0);
        } else {
            editor.putFloat("tracking_autostop_lat_1", (float) location.getLatitude());
            editor.putFloat("tracking_autostop_lon_1", (float) location.getLongitude());
        }
        editor.apply();
    }

    public void setAutostopLocation2(Location location) {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (location == null) {
            editor.putFloat("tracking_autostop_lat_2", 0);
            editor.putFloat("tracking_autostop_lon_2", 0);
        } else {
            editor.putFloat("tracking_autostop_lat_2", (float) location.getLatitude());
            editor.putFloat("tracking_autostop_lon_2", (float) location.getLongitude());
        }
        editor.apply();
    }

    public void setAutostopPlace1(String text) {
        getPrefs().edit().putString("tracking_autostop_place_1", text).apply();
    }

    public void setAutostopPlace2(String text) {
        getPrefs().edit().putString("tracking_autostop_place_2", text).apply();
    }

    public void setRecordHeartRate(boolean enabled) {
        getPrefs().edit().putBoolean("record_track_heart_rate", enabled).apply();
    }

    public void setTrackAccuracy(int value) {
        getPrefs().edit().putInt("update_track_accuracy", value).apply();
    }

    public void setTrackDistance(int value) {
        // An unchanged value returns early, so no write happens and the service is not contacted.
        if (getTrackDistance() == value) return;
        getPrefs().edit().putInt("update_track_distance", value).apply();
        // The intent goes out only while TrackManager reports tracking. Otherwise the new value is
        // just stored.
        if (TrackManager.instance.isTracking()) {
            ContextCompat.startForegroundService(AppContext.instance.context, new Intent(AppContext.instance.context, TrackingService.class));
        }
    }

    public void setTrackTime(int value) {
        if (getTrackTime() == value) return;
        getPrefs().edit().putInt("update_track_time", value).apply();
        if (TrackManager.instance.isTracking()) {
            ContextCompat.startForegroundService(AppContext.instance.context, new Intent(AppContext.instance.context, TrackingService.class));
        }
    }
}
