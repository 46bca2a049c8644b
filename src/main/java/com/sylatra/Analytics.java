package com.sylatra;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Product analytics events, sent through Firebase Analytics. Safe to call from any thread.
 */
public class Analytics {

    public static final Analytics INSTANCE = new Analytics();

    private Analytics() {
    }

    public void logEvent(String event) {
        send(event, new Bundle());
    }

    public void logEventWithParam(String event, String key, String value) {
        Bundle params = new Bundle();
        put(params, key, value);
        send(event, params);
    }

    public void logEventWith2Params(String event, String key1, String value1, String key2, String value2) {
        Bundle params = new Bundle();
        put(params, key1, value1);
        put(params, key2, value2);
        send(event, params);
    }

    public void logEventWith3Params(String event, String key1, String value1, String key2, String value2,
                                    String key3, String value3) {
        Bundle params = new Bundle();
        put(params, key1, value1);
        put(params, key2, value2);
        put(params, key3, value3);
        send(event, params);
    }

    public void logEventWithParams(String event, Map<String, String> values) {
        Bundle params = new Bundle();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            put(params, entry.getKey(), entry.getValue());
        }
        send(event, params);
    }

    private void send(String event, Bundle params) {
        FirebaseAnalytics.getInstance(AppContext.instance.context).logEvent(toName(event), params);
    }

    /**
     * Firebase keeps string values of at most 100 characters.
     */
    private static void put(Bundle params, String key, String value) {
        if (value != null && value.length() > 100) {
            value = value.substring(0, 100);
        }
        params.putString(toName(key), value);
    }

    /**
     * Firebase accepts names of up to 40 letters, digits and underscores that start with a
     * letter, so "Create offline map (started)" is sent as "Create_offline_map_started".
     */
    static String toName(String text) {
        String name = text.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^[^A-Za-z]+|_+$", "");
        return name.length() > 40 ? name.substring(0, 40) : name;
    }
}
