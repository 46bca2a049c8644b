// Stand-in for Google Play services Tasks: com.google.android.gms.tasks.Task, a result that is
// set later, with success, failure and completion listeners. The app calls it by its real names
// and by the minified letters c = addOnCompleteListener, e = addOnFailureListener,
// g = addOnSuccessListener, l = getException, m = getResult, q = isSuccessful.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    /**
     * In Play services these factories live in Tasks and completion goes through
     * TaskCompletionSource; here Task itself has the factories and setters.
     */
    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <T> Task<T> forException(Exception exception) {
        Task<T> task = new Task<>();
        task.setException(exception);
        return task;
    }

    public void setResult(T result) {
        finish(result, null);
    }

    public void setException(Exception exception) {
        finish(null, exception);
    }

    private void finish(T result, Exception exception) {
        List<OnCompleteListener<T>> toRun;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            this.result = result;
            this.exception = exception;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
            notifyAll();
        }
        for (OnCompleteListener<T> listener : toRun) {
            run(listener);
        }
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public boolean q() {
        return isSuccessful();
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Exception l() {
        return getException();
    }

    public synchronized T getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            // A failed task throws IllegalStateException here, where Play services throws
            // RuntimeExecutionException.
            throw new IllegalStateException("Task failed", exception);
        }
        return result;
    }

    public T m() {
        return getResult();
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        boolean runNow;
        synchronized (this) {
            runNow = complete;
            if (!runNow) {
                listeners.add(listener);
            }
        }
        if (runNow) {
            run(listener);
        }
        return this;
    }

    /** Listeners added without an executor run on the main thread, as Play services runs them. */
    private void run(OnCompleteListener<T> listener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onComplete(this);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        }
    }

    /**
     * The activity is ignored; in Play services the listener is removed when that activity stops.
     */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<T> c(OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                listener.onSuccess(task.result);
            }
        });
    }

    public Task<T> g(OnSuccessListener<? super T> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return addOnCompleteListener(task -> {
            if (task.exception != null) {
                listener.onFailure(task.exception);
            }
        });
    }

    public Task<T> e(OnFailureListener listener) {
        return addOnFailureListener(listener);
    }

    /** Blocks until the task completes; used by the Tasks.await stand-in. */
    public synchronized T await() throws java.util.concurrent.ExecutionException, InterruptedException {
        // Unlike Tasks.await in Play services, which throws IllegalStateException on the main
        // thread, this waits on any thread, and a task that never completes blocks it forever.
        while (!complete) {
            wait();
        }
        if (exception != null) {
            throw new java.util.concurrent.ExecutionException(exception);
        }
        return result;
    }
}
