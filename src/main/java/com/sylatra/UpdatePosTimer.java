/*
 * Repeats position updates on a widening schedule until a deadline passes. Messages with what == 1
 * arrive on the main looper and hand AppState.updatePosition to one background thread. Each update
 * then posts back to the main thread to queue the next message. start must be called first; stop,
 * or passing the deadline, ends the cycle.
 */
package com.sylatra;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UpdatePosTimer extends Handler {

    /**
     * A single thread, so updates run one at a time.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final boolean background;

    private long deadlineMillis;
    private long intervalMillis;
    private long currentDelayMillis;

    private boolean running;

    public UpdatePosTimer(boolean background) {
        super(Looper.getMainLooper());
        this.background = background;
    }

    private void scheduleNextUpdate() {
        if (!running)
            return;

        if (deadlineMillis < System.currentTimeMillis()) {
            // abort if it has been too long
            stop();
            return;
        }

        // grow the delay by a second each time, up to the interval
        currentDelayMillis = Math.min(currentDelayMillis + 1000, intervalMillis);
        // E.g. an interval of 10000 ms gives delays of 5000, 6000, 7000 and so on, up to 10000.
        sendEmptyMessageDelayed(1, currentDelayMillis);
    }

    private void performUpdate() {
        try {
            // A ServerException is only logged; the next update is scheduled anyway.
            AppState.INSTANCE.updatePosition(this.background);
        } catch (ServerException e) {
            SylatraLog.logErrorWithThrowable("UpdatePosTimer", "failed to update pos", e);
        }
        // Posting back puts scheduling and the timer fields on the main thread.
        post(() -> scheduleNextUpdate());
    }

    public void start(long intervalMillis, long deadline) {
        this.intervalMillis = intervalMillis;
        this.running = true;
        this.currentDelayMillis = intervalMillis / 2;
        // deadline is a duration from now, not a clock time.
        this.deadlineMillis = System.currentTimeMillis() + deadline;

        sendEmptyMessageDelayed(1, this.currentDelayMillis);
    }

    public void stop() {
        this.running = false;
        removeMessages(1);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 1)
            return;

        // Drops a message already taken from the queue after stop ran.
        if (!running)
            return;

        executor.execute(() -> performUpdate());
    }
}
