// Stand-in for Firebase Cloud Messaging: com.google.firebase.messaging.RemoteMessage, a message
// as carried in the MESSAGING_EVENT intent's extras: "from", "google.priority",
// "google.original_priority" ("high" or "normal"), every other string extra is data.
// J0 = getData, K0 = getFrom, M0 = getOriginalPriority, N0 = getPriority.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public Map<String, String> J0() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String K0() {
        return bundle.getString("from");
    }

    public int M0() {
        return priority(bundle.getString("google.original_priority", bundle.getString("google.priority")));
    }

    public int N0() {
        return priority(bundle.getString("google.priority"));
    }

    private static int priority(String value) {
        if ("high".equals(value)) {
            return PRIORITY_HIGH;
        }
        if ("normal".equals(value)) {
            return PRIORITY_NORMAL;
        }
        return PRIORITY_UNKNOWN;
    }
}
