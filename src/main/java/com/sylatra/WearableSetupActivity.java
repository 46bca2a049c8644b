/*
 * Lets the user start and stop a simulated track feed to a wearable. Start sends a start message
 * and launches a TrackSender. The sender loads the first stored track once. On each run it appends
 * one more point to a running statistics track, sends that track's distance and duration as JSON,
 * waits, and reschedules itself while its running flag stays set. Stop sends a stop message and
 * clears the flag, so the sender ends after its current step.
 */
package com.sylatra;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WearableSetupActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wearable_setup);

        findViewById(R.id.start_heart_rate).setOnClickListener((view) -> {
            startTracking(view);
        });
        findViewById(R.id.stop_heart_rate).setOnClickListener(this::stopTracking);
    }

    /**
     * The only sender this screen controls; each start replaces it.
     */
    TrackSender trackSender;

    private void startTracking(View view) {
        WearManager.INSTANCE.sendMessage("/track/start", new byte[0]);
        // Tells the previous sender to stop before replacing it, so it ends after its current step
        // instead of feeding alongside the new one.
        if (trackSender != null) {
            trackSender.running = false;
        }
        trackSender = new TrackSender();
        trackSender.running = true;
        AsyncTaskRunner.executeRunnable(trackSender);
    }

    private void stopTracking(View view) {
        WearManager.INSTANCE.sendMessage("/track/stop", new byte[0]);
        if (trackSender != null) {
            trackSender.running = false;
        }
    }

    /**
     * Each run handles one point and then queues itself again, so the work is spread over repeated
     * executions; the fields keep the track and the position between runs.
     */
    static class TrackSender implements Runnable {
        Track track;
        Track trackStats;
        int pointIndex;
        boolean running;

        @Override
        public void run() {
            // Loading happens only on the first run. track stays null when no tracks exist, and
            // the check below reports that case.
            if (track == null) {
                FileEntryList trackList = TrackManager.instance.getTracks();
                if (!trackList.isEmpty()) {
                    track = trackList.get(0);
                    // Points are read from the track's database only when they are not already in
                    // memory; the database is closed whatever the outcome.
                    if (!track.hasPoints()) {
                        TrackDatabase td = new TrackDatabase(track.getFile());
                        try {
                            td.openDatabase();
                            td.loadTrack(track, null);
                        } catch (Exception e) {
                            SylatraLog.logErrorWithThrowable("WearableSetupActivity", "cannot read track data", e);
                        } finally {
                            td.close();
                        }
                    }
                }
                // A fresh, empty track gathers the points sent so far, so the reported distance
                // and duration grow with each step.
                trackStats = new Track();
                trackStats.initLists();
            }
            if (track == null || track.getPoints() == null) {
                SylatraLog.logError("WearableSetupActivity", "track is not initialized");
                return;
            }
            List<TrackPoint> points = track.getPoints();
            // Once every point has been sent, the sender returns without rescheduling, which ends
            // the feed.
            if (pointIndex >= points.size()) {
                SylatraLog.logWarning("WearableSetupActivity", "track ended");
                return;
            }
            TrackPoint point = points.get(pointIndex);
            trackStats.appendPoint(point);
            JSONObject trackInfo = new JSONObject();
            try {
                trackInfo.put("distance", trackStats.getDistance());
                trackInfo.put("duration", trackStats.getDuration());
            } catch (JSONException e) {
                SylatraLog.logErrorWithThrowable("WearableSetupActivity", "failed to create track info json", e);
                return;
            }
            byte[] trackInfoBytes = trackInfo.toString().getBytes(StandardCharsets.UTF_8);
            WearManager.INSTANCE.sendMessage("/track/info", trackInfoBytes);
            // The 2.5-second pause paces the feed. It is skipped after the last point and after
            // stop, so the final step finishes without waiting; an interrupt is only logged.
            if (pointIndex < points.size() - 1 && running) {
                TrackPoint nextPoint = points.get(pointIndex + 1);
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    SylatraLog.logWarning("WearableSetupActivity", "interrupted");
                }
            }
            // For example, a 3-point track sends info after points 0, 1 and 2, and the fourth run
            // reaches the end check.
            pointIndex += 1;
            if (running) {
                AsyncTaskRunner.executeRunnable(this);
            }
        }
    }
}
