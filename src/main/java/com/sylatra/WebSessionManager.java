package com.sylatra;

import androidx.lifecycle.MutableLiveData;

/**
 * State of the link between the phone and the tracks web portal: the session id and the place it
 * was connected from (kept in the preferences, so a restart still knows the session), and the log
 * of the session steps shown by WebSessionActivity. WebSessionTask updates it from a background
 * thread, so the observed values are posted.
 */
public class WebSessionManager {
    public static final WebSessionManager INSTANCE = new WebSessionManager();

    /**
     * The outcome of a WebSessionTask: the task, and force is true when its work succeeded.
     */
    public static class SessionRequest {
        public final WebSessionTask listener;
        public final boolean force;

        SessionRequest(WebSessionTask listener, boolean force) {
            this.listener = listener;
            this.force = force;
        }
    }

    /**
     * True while a session is stored.
     */
    public final MutableLiveData<Boolean> sessionId = new MutableLiveData<>();
    public final MutableLiveData<String> sessionLocation = new MutableLiveData<>();
    /**
     * Posted on every change of the log, true when it is not empty.
     */
    public final MutableLiveData<Boolean> hasLog = new MutableLiveData<>();
    /**
     * The last finished task.
     */
    public final MutableLiveData<SessionRequest> pendingLogin = new MutableLiveData<>();

    private final StringBuilder log = new StringBuilder();

    public boolean hasSession() {
        return getSessionId() != null;
    }

    public String getSessionId() {
        return AppContext.instance.getPrefs().getString("web_session_id", null);
    }

    public String getSessionLocation() {
        return AppContext.instance.getPrefs().getString("web_session_location", null);
    }

    public void saveSessionId(String id) {
        AppContext.instance.getPrefs().edit().putString("web_session_id", id).apply();
        sessionId.postValue(id != null);
    }

    public void saveSessionLocation(String location) {
        AppContext.instance.getPrefs().edit().putString("web_session_location", location).apply();
        sessionLocation.postValue(location);
    }

    public void clearSession() {
        AppContext.instance.getPrefs().edit().remove("web_session_id").remove("web_session_location").apply();
        sessionId.postValue(false);
        sessionLocation.postValue(null);
    }

    public void appendLog(String text) {
        synchronized (log) {
            log.append(text);
        }
        hasLog.postValue(true);
    }

    public void clearLog() {
        synchronized (log) {
            log.setLength(0);
        }
        hasLog.postValue(false);
    }

    public CharSequence getLog() {
        synchronized (log) {
            return log.toString();
        }
    }

    /**
     * Reports a finished task to the observers of pendingLogin.
     */
    public void requestSession(WebSessionTask task, boolean success) {
        pendingLogin.postValue(new SessionRequest(task, success));
    }
}
