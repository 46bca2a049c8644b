/*
 * Holds process-wide app state in one shared instance: the context and preference-file name given
 * to init, the server URL and token, a plurals helper, and a foreground flag tracked through the
 * process lifecycle. init must run first, because getPrefs, getInstallationId, the GCM id
 * accessors and checkPlayServices all use the context or preference name it stores.
 * runWhenForeground and the ON_START observer share pendingTasks and its lock. A task that arrives
 * while the app is in the background on Android 11 or later waits in the set until the next start.
 */
package com.sylatra;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AppContext {

    /**
     * Both fields refer to the same object, so code using either name shares all state.
     */
    public static final AppContext instance = new AppContext();
    public static final AppContext INSTANCE = instance;

    public Context context;
    public x7.a_2 plurals;

    private boolean inForeground;
    /**
     * The set is also the lock for inForeground checks and updates. Being a HashSet, it queues a
     * task that is added twice only once and runs queued tasks in no fixed order.
     */
    private final Set<Runnable> pendingTasks = new HashSet<Runnable>();
    private String prefsName;
    private String serverUrl;
    private String token;

    public void removePendingTask(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.remove(task);
        }
    }

    public String getGcmRegId() {
        // The registration id lives in its own preference file, not the one named in init. The
        // getter returns "" until setGcmRegId has stored a value.
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gcm", 0);
        return prefs.getString("regId", "");
    }

    public String getInstallationId() {
        SharedPreferences prefs = getPrefs();
        // On the first call a random UUID is generated and saved with its dashes. Every call
        // returns it with the dashes removed, so the result is always the same 32 hex characters
        // for the life of the preference file.
        String id = prefs.getString("installation_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installation_id", id).apply();
        }
        return id.replace("-", "");
    }

    public SharedPreferences getPrefs() {
        return context.getSharedPreferences(prefsName, 0);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getToken() {
        return token;
    }

    /**
     * The fields are assigned before anything else runs. If the plurals helper fails with either
     * caught exception, the error is logged and plurals keeps its previous value, which is null on
     * the first call.
     */
    public void init(Context context, String prefsName, String serverUrl, String token) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.prefsName = prefsName;
        this.token = token;
        try {
            this.plurals = new x7.a_2(context.getResources());
        } catch (SecurityException e) {
            SylatraLog.logErrorWithThrowable("AppContext", "failed to load plurals", e);
        } catch (NoSuchMethodException e) {
            SylatraLog.logErrorWithThrowable("AppContext", "failed to load plurals", e);
        }
        // The observer is added on every call, so calling init twice registers two observers.
        ProcessLifecycleOwner.get()
            .getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            void onBackground() {
                SylatraLog.logInfo("AppContext", "onBackground");
                inForeground = false;
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            void onForeground() {
                SylatraLog.logInfo("AppContext", "onForeground");
                List<Runnable> pending;
                // Setting the flag, copying the set and clearing it under one lock means a task
                // passed to runWhenForeground either lands in this snapshot or runs at once. It is
                // never left behind.
                synchronized (pendingTasks) {
                    inForeground = true;
                    pending = new ArrayList<Runnable>(pendingTasks);
                    pendingTasks.clear();
                }
                // The tasks run outside the lock and from a copy, so a task may call
                // runWhenForeground or removePendingTask without touching the list being iterated.
                for (Runnable task : pending) {
                    task.run();
                }
            }
        });
    }

    public boolean checkPlayServices() {
        try {
            // The method returns true only when api.g(context) returns 0. A nonzero result logs
            // one of two warnings, picked by api.j(result), and returns false. Any exception is
            // logged and also gives false.
            x2.k_2 api = x2.k_2.m();
            int result = api.g(context);
            if (result != 0) {
                if (api.j(result)) {
                    SylatraLog.logWarning("AppContext", "error play services availability " + result);
                } else {
                    SylatraLog.logWarning("AppContext", "play services not supported");
                }
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            SylatraLog.logErrorWithThrowable("AppContext", "failed to check play services", ex);
            return false;
        }
    }

    /** Runs the given task immediately if the app is in the foreground
     * or Android < 30, otherwise runs it when the next onForeground is called. */
    public void runWhenForeground(Runnable task) {
        boolean runNow;
        // The check and the add share the lock with onForeground, so a start event cannot slip in
        // between them and strand the task.
        synchronized (pendingTasks) {
            runNow = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || instance.inForeground;
            if (!runNow) {
                pendingTasks.add(task);
            }
        }
        if (runNow) {
            task.run();
        }
    }

    public void setGcmRegId(String regId) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gcm", 0);
        prefs.edit().putString("regId", regId).apply();
    }

}
