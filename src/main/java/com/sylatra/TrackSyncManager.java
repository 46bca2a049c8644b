/*
 * Keeps one shared comparison between the track being recorded and the last stopped track,
 * measuring the time difference between them. onTracksChanged pairs the two tracks and starts
 * synchronization. applySyncMode computes four offsets that fix where the tracks are aligned: at
 * their starts in mode 0, at a common point found in the background in mode 1, or at the current
 * track's newest point in mode 2. updateSyncLabel uses those offsets to move the stopped track's
 * marker, compute syncOffset and return the text to display. Only one background task runs at a
 * time: a new request cancels the old one, and the dialog does not open while a task is running.
 * The chosen mode is saved in preferences under track_sync_mode.
 */
package com.sylatra;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class TrackSyncManager {
  /**
   * Single shared instance through which callers reach all sync state.
   */
  public static TrackSyncManager instance = new TrackSyncManager();

  /**
   * Counts updateSyncLabel calls while a task runs, which drives the one-to-three dot animation.
   */
  private int animStep;
  /**
   * The time difference in milliseconds that updateSyncLabel formats. It is positive when the
   * current track has spent longer since the match point than the stopped track needed to cover
   * the same distance.
   */
  public long syncOffset;

  /**
   * The pair last seen by onTracksChanged, where trackA is the current track and trackB the last
   * stopped one. They are used only to detect changes and the just-stopped case.
   */
  private Track trackA;
  private Track trackB;

  private boolean synced;
  // 0: start of track, 1: common track point, 2: current location
  private int syncMode = 0;
  /**
   * These four offsets describe the match point. lengthOffset is the elapsed time on the current
   * track, timeOffset the elapsed time on the stopped track, distanceOffset the distance on the
   * current track, and elevationOffset the distance along the stopped track. When all four are
   * zero, the tracks are aligned at their starts.
   */
  private long lengthOffset = 0L;
  private long timeOffset = 0L;
  private double distanceOffset = 0L;
  private double elevationOffset = 0L;
  /**
   * Holds the running mode 1 or mode 2 computation, or null. While it is non-null, updateSyncLabel
   * shows the dot animation instead of an offset.
   */
  private AsyncTask syncTask;

  public boolean isSynced() {
    return synced;
  }

  /**
   * Called when the current or last stopped track may have changed. It re-pairs the tracks, clears
   * their anchors, and then either restarts synchronization or resets every offset.
   */
  public void onTracksChanged() {
    Track currentTrack = TrackManager.instance.getCurrentTrack();
    Track lastTrack = TrackManager.instance.getLastStoppedTrack();
    // The track that was current has just stopped and no new one has begun. In that case only its
    // marker is cleared, and the pairing and offsets are kept.
    if (lastTrack != null && lastTrack == trackA && currentTrack == null) {
      trackA.setLastLocation(null);
      return;
    }

    // Nothing changed
    if (trackA == currentTrack && trackB == lastTrack) {
      return;
    }

    trackA = currentTrack;
    trackB = lastTrack;
    if (currentTrack != null) {
      currentTrack.anchor = null;
    }
    if (lastTrack != null) {
      lastTrack.anchor = null;
    }
    if (currentTrack != null && lastTrack != null) {
      synced = true;
      // Mode 0 resets the offsets synchronously, then mode 1 starts the background search for a
      // common point without a toast. If that search fails, mode 0 stays in effect.
      applySyncMode(0, false);
      applySyncMode(1, false);
      updateSyncLabel();
    } else {
      synced = false;
      // Preferences are written only when the stored mode is not already 0.
      if (syncMode != 0) {
        AppContext.instance.getPrefs().edit().putLong("track_sync_mode", 0L).apply();
      }
      syncMode = 0;
      syncOffset = 0L;
      lengthOffset = 0L;
      timeOffset = 0L;
      distanceOffset = 0L;
      elevationOffset = 0L;
    }
  }

  /**
   * Switches to mode 0, 1 or 2; any other value only clears the anchor and cancels the running
   * task. In modes 1 and 2, the previous offsets and mode stay until the task succeeds, and
   * showError decides whether a failed search shows a toast.
   */
  public void applySyncMode(int mode, final boolean showError) {
    final Track first = TrackManager.instance.getCurrentTrack();
    final Track second = TrackManager.instance.getLastStoppedTrack();
    if (first == null || second == null) {
      return;
    }
    // The anchor is cleared up front, so a failed search in mode 1 or 2 leaves the current track
    // without an anchor.
    first.anchor = null;

    // The background code reads only these copies; the live tracks are written only in
    // onPostExecute, on the main thread.
    final Track firstCopy = first.copy();
    final Track secondCopy = second.copy();

    if (syncTask != null) {
      // A cancelled AsyncTask does not run onPostExecute, so results from an earlier request
      // cannot overwrite a newer one.
      syncTask.cancel(true);
      syncTask = null;
    }

    switch (mode) {
      case 0:
        lengthOffset = 0L;
        timeOffset = 0L;
        elevationOffset = 0L;
        distanceOffset = 0L;
        first.anchor = null;
        syncMode = 0;
        AppContext.instance.getPrefs().edit().putLong("track_sync_mode", syncMode).apply();
        updateSyncLabel();
        break;
      case 1:
        syncTask = new AsyncTask<Void, Void, Void>() {
          TrackPoint joinPoint;
          long newTimeOffset;
          long newLengthOffset;
          double newElevationOffset;
          double newDistanceOffset;

          @Override
          protected Void doInBackground(Void... paramVarArgs) {
            joinPoint = Track.findJoinPoint(firstCopy, secondCopy);
            if (joinPoint != null) {
              TrackPoint pointOnB = secondCopy.nearestPoint(joinPoint);
              TrackPoint pointOnA = firstCopy.nearestPoint(joinPoint);
              // Both nearest points are required. If either is missing, the join point is dropped
              // and the attempt counts as a failure.
              if (pointOnB != null && pointOnA != null) {
                // For example, if the join point lies 15 minutes into the stopped track and 12
                // minutes into the current one, timeOffset becomes 15 minutes and lengthOffset
                // becomes 12 minutes.
                newTimeOffset = pointOnB.getTime() - secondCopy.startTime;
                newLengthOffset = pointOnA.getTime() - firstCopy.startTime;
                newElevationOffset = pointOnB.distance;
                newDistanceOffset = pointOnA.distance;
              } else {
                joinPoint = null;
              }
            }
            return null;
          }

          @Override
          protected void onPostExecute(Void aVoid) {
            if (joinPoint != null) {
              first.anchor = joinPoint;
              timeOffset = newTimeOffset;
              lengthOffset = newLengthOffset;
              elevationOffset = newElevationOffset;
              distanceOffset = newDistanceOffset;
              syncMode = 1;
              AppContext.instance.getPrefs().edit().putLong("track_sync_mode", syncMode).apply();
              updateSyncLabel();
            } else {
              if (showError) {
                Toast.makeText(AppContext.instance.context, R.string.toast_cannot_find_common_location,
                    Toast.LENGTH_LONG).show();
              }
            }
            syncTask = null;
          }
        };
        AsyncTaskRunner.execute(syncTask, new Void[0]);
        break;
      case 2:
        syncTask = new AsyncTask<Void, Void, Void>() {
          private boolean found;
          private TrackPoint anchorPoint;
          private long newTimeOffset;
          private long newLengthOffset;
          private double newElevationOffset;
          private double newDistanceOffset;

          @Override
          protected Void doInBackground(Void... paramVarArgs) {
            found = false;
            TrackPoint p = firstCopy.getLastPoint();
            if (p != null) {
              // The current track's newest point is matched to the nearest point on the stopped
              // track. The current side's offsets then become its whole duration and distance so
              // far.
              TrackPoint joinPoint = secondCopy.nearestPoint(firstCopy.getLastPoint());
              if (joinPoint != null) {
                anchorPoint = p;
                found = true;

                newTimeOffset = joinPoint.getTime() - secondCopy.startTime;
                newLengthOffset = firstCopy.endTime - firstCopy.startTime;
                newElevationOffset = joinPoint.distance;
                newDistanceOffset = firstCopy.distance;
              }
            }
            return null;
          }

          @Override
          protected void onPostExecute(Void aVoid) {
            if (found) {
              first.anchor = anchorPoint;
              timeOffset = newTimeOffset;
              lengthOffset = newLengthOffset;
              elevationOffset = newElevationOffset;
              distanceOffset = newDistanceOffset;
              syncMode = 2;
              AppContext.instance.getPrefs().edit().putLong("track_sync_mode", syncMode).apply();
              updateSyncLabel();
            } else {
              if (showError) {
                Toast.makeText(AppContext.instance.context, R.string.toast_cannot_find_common_location,
                    Toast.LENGTH_LONG).show();
              }
            }
            syncTask = null;
          }
        };
        AsyncTaskRunner.execute(syncTask, new Void[0]);
        break;
    }
  }

  public void showSyncDialog(Context context) {
    Track currentTrack = TrackManager.instance.getCurrentTrack();
    Track lastTrack = TrackManager.instance.getLastStoppedTrack();
    if (currentTrack == null || lastTrack == null) {
      return;
    }
    if (syncTask != null) {
      return;
    }

    ArrayList<String> choices = new ArrayList<String>();
    choices.add(context.getString(R.string.option_sync_start_of_track));
    choices.add(context.getString(R.string.option_sync_common_track_point));
    choices.add(context.getString(R.string.option_sync_current_location));

    // Show a dialog box to provide options for syncing
    AlertDialog.Builder b = new MaterialAlertDialogBuilder(context);
    b.setTitle(R.string.title_sync_tracks);

    // Preselect based on last used sync mode
    int checkedItem = -1;
    // No case covers mode 2, so checkedItem stays -1 and no option is preselected.
    switch (syncMode) {
      case 0:
        checkedItem = 0;
        break;
      case 1:
        checkedItem = 1;
        break;
    }
    b.setSingleChoiceItems(choices.toArray(new CharSequence[0]), checkedItem,
        (dialog, which) -> onSyncChoice(dialog, which));
    b.create().show();
  }

  /**
   * The list position maps straight to the mode number. The tracks are checked again because they
   * can change while the dialog is open, and the dialog closes whether or not a mode was applied.
   */
  private void onSyncChoice(DialogInterface dialog, int which) {
    Track currentTrack = TrackManager.instance.getCurrentTrack();
    Track lastTrack = TrackManager.instance.getLastStoppedTrack();
    if (currentTrack != null && lastTrack != null) {
      switch (which) {
        case 0:
          applySyncMode(0, true);
          break;
        case 1:
          applySyncMode(1, true);
          break;
        case 2:
          applySyncMode(2, true);
          break;
      }
    }

    dialog.cancel();
  }

  /**
   * Returns null when either track is missing, a dot animation while a task runs, and otherwise a
   * signed elapsed-time label. As side effects it moves the stopped track's last location and
   * updates syncOffset.
   */
  public String updateSyncLabel() {
    Track currentTrack = TrackManager.instance.getCurrentTrack();
    Track lastTrack = TrackManager.instance.getLastStoppedTrack();
    if (currentTrack == null || lastTrack == null) {
      return null;
    }

    if (syncTask != null) {
      animStep++;
      // Once animStep wraps past Integer.MAX_VALUE the remainder can be negative, which falls
      // through to the empty string.
      switch (animStep % 3) {
        case 0:
          return ".";
        case 1:
          return "..";
        case 2:
          return "...";
      }
      return "";
    }

    long now = System.currentTimeMillis();
    long startTime = currentTrack.startTime;
    long currentLength = now - startTime;
    double currentDistance = currentTrack.distance;

    // Set last position
    if (currentLength - lengthOffset + timeOffset <= lastTrack.endTime - lastTrack.startTime) {
      // Maps elapsed time since the match onto the stopped track. With lengthOffset 10 minutes,
      // timeOffset 15 minutes and 12 minutes recorded, the marker goes 17 minutes into the stopped
      // track, but only while that stays within its duration.
      TrackPoint p = lastTrack.pointAtOffset(currentLength - lengthOffset + timeOffset);
      if (p != null) {
        lastTrack.setLastLocation(p);
      }
    }

    // Set sync offset from the distance covered
    if (currentDistance - distanceOffset + elevationOffset <= lastTrack.distance) {
      // Looks up the stopped track's time at the same distance past the match. If the current
      // track covered 2 km since the match in 10 minutes and the stopped track took 9, syncOffset
      // is +1 minute. Past the stopped track's total distance, syncOffset keeps its previous
      // value.
      long elapsedSeconds = lastTrack.timeAtDistance(currentDistance - distanceOffset + elevationOffset);
      syncOffset = currentLength - lengthOffset - (elapsedSeconds - timeOffset);
    }

    // Return offset to be shown in the UI
    String result;
    // The division truncates toward zero, so offsets from -999 to 999 ms show as an unsigned zero,
    // and 65000 ms shows as "+01:05".
    if (syncOffset / 1000 > 0) {
      result = "+" + DateUtils.formatElapsedTime(syncOffset / 1000);
    } else if (syncOffset / 1000 < 0) {
      result = "-" + DateUtils.formatElapsedTime(-syncOffset / 1000);
    } else {
      result = DateUtils.formatElapsedTime(0);
    }
    return result;
  }
}
