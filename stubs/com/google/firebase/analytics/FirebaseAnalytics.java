// Stand-in for Firebase Analytics: com.google.firebase.analytics.FirebaseAnalytics;
// b = setAnalyticsCollectionEnabled. Nothing is sent anywhere; the setting and the last events
// logged while collection is on are kept.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private static final int MAX_EVENTS = 64;

    public volatile boolean collectionEnabled = true;
    /** Logged events, oldest first: the name, then the parameters. */
    public final List<Object[]> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void b(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            return;
        }
        synchronized (events) {
            events.add(new Object[] {name, params == null ? null : new Bundle(params)});
            if (events.size() > MAX_EVENTS) {
                events.remove(0);
            }
        }
    }
}
