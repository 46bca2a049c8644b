// Stand-in for Firebase Crashlytics: com.google.firebase.crashlytics.FirebaseCrashlytics;
// a = getInstance, c = log, e = setCrashlyticsCollectionEnabled, f = setUserId. Nothing is sent
// anywhere; the last log lines, the recorded exceptions, the user id and the setting are kept.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics {
    private static final int MAX_LOG_LINES = 64;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public final List<String> logLines = new ArrayList<>();
    public final List<Throwable> exceptions = new ArrayList<>();
    public volatile String userId;
    public volatile boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public static FirebaseCrashlytics a() {
        return INSTANCE;
    }

    public void c(String message) {
        synchronized (logLines) {
            logLines.add(message);
            if (logLines.size() > MAX_LOG_LINES) {
                logLines.remove(0);
            }
        }
    }

    public void e(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void f(String id) {
        userId = id;
    }

    public void recordException(Throwable throwable) {
        synchronized (exceptions) {
            exceptions.add(throwable);
            if (exceptions.size() > MAX_LOG_LINES) {
                exceptions.remove(0);
            }
        }
    }
}
