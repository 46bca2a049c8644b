/*
 * Manages recorded tracks through a process-wide static instance: the lazily loaded list of stored
 * tracks, the one track currently recording and the last stopped track. Starting and stopping a
 * recording creates or finishes the track file, starts or stops TrackingService, and records the
 * file path in the "cur_track" preference so a recording can be resumed after the process
 * restarts. Changes are announced through the TrackObservable notifier. The stored list is guarded
 * by synchronizing on the list itself, and its loaded flag decides whether the next read goes to
 * disk.
 */
package com.sylatra;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import resources.Strings;

public abstract class TrackManager {
    /**
     * Set through setInstance; subclasses supply getNotification.
     */
    public static TrackManager instance;

    public static void setInstance(TrackManager instance) {
        TrackManager.instance = instance;
    }

    /**
     * Guarded by its own monitor; its loaded flag marks whether loadTracks has already read the
     * tracks directory.
     */
    private final FileEntryList tracks = new FileEntryList();
    private final TrackObservable notifier = new TrackObservable();
    private Track currentTrack;
    private Track lastStoppedTrack;

    public void addTrack(Track track) {
        synchronized (tracks) {
            // getTracks loads the list from disk first if needed, so the duplicate check by file
            // covers all stored tracks; a new track goes to the front, and a duplicate is still
            // passed to TrackStore and the notifier.
            if (getTracks().findByFile(track.getFile()) == null)
                getTracks().add(0, track);
        }
        TrackStore.insertTrack(track);
        getNotifier().notifyFlagged(track, false);
    }

    public void sendLocationUpdate(Context context, Location loc, String extra) {
        // Locations are forwarded to TrackingService only while a track is recording; otherwise
        // they are dropped.
        if (currentTrack == null)
            return;
        Intent trackingIntent = new Intent(context, TrackingService.class);
        trackingIntent.putExtra("location", loc);
        trackingIntent.putExtra("name", extra);
        ContextCompat.startForegroundService(context, trackingIntent);
    }

    public abstract IdNotification getNotification();

    public void clearAll(Context context) {
        // Each deleteTrack call removes the head of the list, so the loop drains it before the
        // database files are deleted.
        while (!tracks.isEmpty()) {
            deleteTrack(context, tracks.get(0));
        }
        TrackStore.deleteDatabaseFiles();
    }

    public void deleteTrack(Context context, Track track) {
        // Deleting the recording track stops tracking with a null name, which deletes its file and
        // discards it instead of keeping it.
        if (track == getCurrentTrack())
            stopTracking(context, null, false);
        else {
            track.getFile().delete();
            // Also removes the "-journal" file that may sit beside the track database.
            new File(track.getFile().getAbsolutePath() + "-journal").delete();
            TrackStore.deleteTrack(track);
            synchronized (tracks) {
                tracks.remove(track);
            }
            if (track == currentTrack) {
                currentTrack = null;
            }
            if (track == lastStoppedTrack)
                lastStoppedTrack = null;

            // Observers are told of the deleted track so they can drop it from their views.
            getNotifier().notifyUpdated(track);
        }
    }

    public FileEntryList getActiveTracks() {
        // Returns a new list with the recording track first and the last stopped one second, never
        // the same instance twice; empty when neither exists.
        FileEntryList ret = new FileEntryList();
        if (currentTrack != null)
            ret.add(currentTrack);
        if (lastStoppedTrack != null && lastStoppedTrack != currentTrack)
            ret.add(lastStoppedTrack);
        return ret;
    }

    public Track getCurrentTrack() {
        return currentTrack;
    }

    public TrackObservable getNotifier() {
        return notifier;
    }

    /**
     * Told by TrackingService of each point and event added to the recording track.
     */
    public interface TrackListener {
        void onPointAdded(Track track, TrackPoint point);

        void onEventAdded(Track track, TrackEvent event);
    }

    /**
     * Passes the recording updates to the observers: a new point as the track's new location, a new
     * event as changed track data.
     */
    private final TrackListener trackListener = new TrackListener() {
        @Override
        public void onPointAdded(Track track, TrackPoint point) {
            getNotifier().notifyLocated(track, point);
        }

        @Override
        public void onEventAdded(Track track, TrackEvent event) {
            getNotifier().notifyDataChanged(track, event);
        }
    };

    public TrackListener getTrackListener() {
        return trackListener;
    }

    public Track getLastStoppedTrack() {
        return lastStoppedTrack;
    }

    public FileEntryList getTracks() {
        // Loads lazily on first use, without a per-track listener.
        return loadTracks(null);
    }

    interface TrackLoadListener {
        void onTrackLoaded(Track track);
    }

    /**
     * Under the list lock, the first call reads every .db file in the tracks directory except the
     * recording one. When TrackStore's records match the files, file order is taken from the
     * records and the listener is told of each track as it loads; otherwise the listener is not
     * called, the list is sorted by time and the stored index is rebuilt. Later calls return the
     * cached list until resetTracks.
     */
    public FileEntryList loadTracks(TrackLoadListener loadListener) {
        synchronized (tracks) {
            if (!tracks.loaded) {
                ArrayList<TrackStore.TrackRecord> records = TrackStore.loadTracks();

                File[] files = AppDirectories.INSTANCE.getTracksDataDir().listFiles(new FileSuffixFilter(".db") {
                    @Override
                    public boolean accept(File file) {
                        // Skip the currently active track
                        if (currentTrack != null && file.equals(currentTrack.getFile()))
                            return false;

                        // Files other than the recording track are accepted or rejected by the
                        // suffix filter itself.
                        return super.accept(file);
                    }
                });

                // Relies on matchesFiles having confirmed one stored record per file, since
                // records are indexed by the same positions below.
                boolean haveFiles = TrackStore.matchesFiles(records, files);
                if (haveFiles) {
                    // The stored records match the files; take the file order from the records.
                    for (int i = 0; i < files.length; i++)
                        files[i] = new File(AppDirectories.INSTANCE.getTracksDataDir(), records.get(i).file);
                }

                ArrayList<TrackStore.TrackRecord> newTracks = new ArrayList<TrackStore.TrackRecord>();

                // listFiles returns null when the directory is missing or unreadable, leaving the
                // list empty.
                if (files != null) for (File file : files) {
                    if (currentTrack != null && file.equals(currentTrack.getFile()))
                        continue;
                    // The in-memory last stopped track is reused instead of reread, so the list
                    // holds the same object that getActiveTracks returns.
                    if (lastStoppedTrack != null && file.equals(lastStoppedTrack.getFile())) {
                        tracks.add(lastStoppedTrack);
                        if (loadListener != null && haveFiles)
                            loadListener.onTrackLoaded(lastStoppedTrack);
                        continue;
                    }
                    TrackDatabase db = new TrackDatabase(file);
                    Track track = null;
                    try {
                        db.openDatabase();
                        track = db.readTrackInfo();
                    } catch (Exception e) {
                        SylatraLog.logWarningWithThrowable("TracksManager", "getTracks " + file.getName(), e);
                    } finally {
                        // The database is closed even when reading fails; the failure is logged
                        // and the file counts as unreadable.
                        db.close();
                    }

                    if (track != null) {
                        tracks.add(track);
                        if (loadListener != null && haveFiles)
                            loadListener.onTrackLoaded(track);
                        newTracks.add(new TrackStore.TrackRecord(track.startTime, file.getName()));
                        SylatraLog.logDebug("TracksManager", "added track entry " + track.startTime + ", " + file.getName());
                    } else {
                        // Store a "bad" index entry
                        newTracks.add(new TrackStore.TrackRecord(0, file.getName()));
                        SylatraLog.logDebug("TracksManager", "added empty track entry " + file.getName());
                    }
                }

                if (!haveFiles) {
                    // Runs only when the stored index did not match: the list is sorted and the
                    // index overwritten so the next load can use stored order.
                    tracks.sortByTime();
                    TrackStore.replaceAllTracks(newTracks);
                    SylatraLog.logDebug("TracksManager", "save tracks db, " + newTracks.size() + " records saved");
                }

                SylatraLog.logInfo("TracksManager", tracks.size() + " tracks loaded");
                // Set last so that later calls return the cached list instead of rescanning the
                // directory.
                tracks.loaded = true;
            }
        }

        return tracks;
    }

    public String getTracksVersion() {
        // The version is a millisecond timestamp as text, or "0" before updateTracksVersion has
        // ever run.
        return Long.toString(AppContext.instance.getPrefs().getLong("tracks_version", 0));
    }

    public boolean isLastTrack(Track track) {
        String lastTrackPath = AppContext.instance.getPrefs().getString("last_track", "");
        // Compares absolute paths with the "last_track" preference, which stopTracking sets only
        // for tracks that are kept.
        return track.getFile().getAbsolutePath().equals(lastTrackPath);
    }

    public boolean isTracking() {
        return currentTrack != null;
    }

    public void resetTracks() {
        synchronized (tracks) {
            // Clearing the flag makes the next getTracks or loadTracks call rescan the directory.
            tracks.loaded = false;
            tracks.clear();
        }
    }

    public void restartIfNeeded(Context context) {
        // Only acts when nothing is recording in memory but "cur_track" still names a file, i.e. a
        // recording was not stopped before the process ended.
        if (currentTrack != null)
            return;
        if (!TextUtils.isEmpty(AppContext.instance.getPrefs().getString("cur_track", ""))) {
            SylatraLog.logInfo("TracksManager", "restartCurrentTrackIfNeeded.startServiceForTrackRestart");
            ContextCompat.startForegroundService(context, new Intent(context, TrackingService.class));
        }
    }

    public void resumeTrack(Context context, Track track) {
        SylatraLog.logInfo("TracksManager", "resumeTrack " + track);
        currentTrack = track;
        // Marked so that stopTracking does not call TrackStore.insertTrack for it.
        track.isImported = true;
        lastStoppedTrack = null;
        if (tracks.loaded)
            tracks.remove(track);
        ContextCompat.startForegroundService(context, new Intent(context, TrackingService.class));
        getNotifier().notifySelected(currentTrack);
    }

    public void setLastStoppedTrack(Track lastStoppedTrack) {
        // Setting the same instance is a no-op, so its points are not cleared.
        if (this.lastStoppedTrack == lastStoppedTrack)
            return;
        if (this.lastStoppedTrack != null) {
            // The previous last stopped track's points are dropped when it is replaced.
            this.lastStoppedTrack.clearPoints();
        }
        // The recording track is never also the last stopped one; passing it stores null instead.
        if (lastStoppedTrack != currentTrack)
            this.lastStoppedTrack = lastStoppedTrack;
        else
            this.lastStoppedTrack = null;
    }

    public boolean startTracking(Context context) {
        SylatraLog.logInfo("TracksManager", "startTracking");

        // Precondition: nothing may be recording; a second start throws instead of replacing the
        // current track.
        if (currentTrack != null)
            throw new RuntimeException("current track is not null when starting the track");

        // File names follow "year-month-day hour.minute.second" in local time; Locale.US keeps the
        // digits ASCII regardless of device language.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US);
        File dir = AppDirectories.INSTANCE.getTracksDataDir();
        dir.mkdirs();
        // mkdirs failure is detected by checking existence afterwards; the user gets a storage
        // error toast and no track is created.
        if (!dir.exists()) {
            Toast.makeText(context.getApplicationContext(), context.getString(Strings.storageError), Toast.LENGTH_LONG).show();
            return false;
        }

        // Create track file
        File file = new File(dir, format.format(new Date()) + ".db");
        currentTrack = new Track(file);
        currentTrack.initLists();
        // The path is saved before the service starts so that a process restart can find and
        // resume the recording.
        AppContext.instance.getPrefs().edit().putString("cur_track", file.getAbsolutePath()).apply();

        ContextCompat.startForegroundService(context, new Intent(context, TrackingService.class));

        getNotifier().notifySelected(currentTrack);

        Analytics.INSTANCE.logEvent("Start tracking");
        return true;
    }

    public void stopTracking(Context context, String name, boolean edits) {
        SylatraLog.logInfo("TracksManager", "stopTracking");
        // Cleared first so that a later restart does not resume a track that is being stopped.
        AppContext.instance.getPrefs().edit().putString("cur_track", "").apply();

        if (lastStoppedTrack != null) {
            // Clear last known location of last track
            lastStoppedTrack.lastLocation = null;
        }

        Track track = currentTrack;
        // Cleared before the service stops so isTracking is false and sendLocationUpdate ignores
        // further locations.
        currentTrack = null;
        context.stopService(new Intent(context, TrackingService.class));

        if (track != null) {
            track.markEnd();

            // A null name discards the track and deletes its file; a non-null name keeps it,
            // stores it as "last_track", renames it in its database if changed, lists and indexes
            // it, and makes it the last stopped track.
            if (name != null) {
                AppContext.instance.getPrefs().edit().putString("last_track", track.getFile().getAbsolutePath()).apply();

                if (!name.equals(track.name)) {
                    track.name = name;
                    // Write the new name to the track database
                    TrackDatabase db = new TrackDatabase(track.getFile());
                    db.openDatabase();
                    db.writeTrackInfo(track);
                    db.close();
                }

                synchronized (tracks) {
                    // Added only if the list is already loaded; otherwise the next load picks the
                    // file up from disk.
                    if (tracks.loaded && tracks.findByFile(track.getFile()) == null)
                        tracks.add(0, track);
                }

                // Resumed and restarted tracks are marked imported and are not inserted into
                // TrackStore here.
                if (!track.isImported)
                    TrackStore.insertTrack(track);

                lastStoppedTrack = track;

                // Report the track length category
                String lengthCategory;
                // Thresholds are in metres, as the labels show, and exclusive: 12000 gives "> 10
                // km", while exactly 1000 gives "> 100 m".
                if (track.distance > 100000) {
                    lengthCategory = "> 100 km";
                } else if (track.distance > 50000) {
                    lengthCategory = "> 50 km";
                } else if (track.distance > 20000) {
                    lengthCategory = "> 20 km";
                } else if (track.distance > 10000) {
                    lengthCategory = "> 10 km";
                } else if (track.distance > 5000) {
                    lengthCategory = "> 5 km";
                } else if (track.distance > 1000) {
                    lengthCategory = "> 1 km";
                } else if (track.distance > 100) {
                    lengthCategory = "> 100 m";
                } else {
                    lengthCategory = "< 100 m";
                }

                // Tracking settings are attached to the event only for tracks longer than 1000 m.
                if (track.distance > 1000) {
                    TrackingPrefs prefs = TrackingPrefs.instance;
                    String parameters = prefs.getTrackAccuracy() + "_" + prefs.getTrackTime() + "_" + prefs.getTrackDistance();
                    Analytics.INSTANCE.logEventWith2Params("Stop tracking", "Length", lengthCategory, "Setings", parameters);
                } else {
                    Analytics.INSTANCE.logEventWithParam("Stop tracking", "Length", lengthCategory);
                }
            } else {
                track.getFile().delete();
                Analytics.INSTANCE.logEventWithParam("Stop tracking", "Length", "discarded");
            }
        }

        // Observers are notified even when nothing was recording, in which case the track passed
        // is null.
        getNotifier().notifyFlagged(track, edits);
    }

    // Restores the current track from the file saved in the preferences.
    public Track restartCurrentTrack() {
        SylatraLog.logInfo("TracksManager", "restartCurrentTrack " + currentTrack);
        // Returns the in-memory recording track if there is one; otherwise rebuilds it from the
        // file named in "cur_track".
        if (currentTrack != null)
            return currentTrack;

        String lastTrackFile = AppContext.instance.getPrefs().getString("cur_track", "");
        if (TextUtils.isEmpty(lastTrackFile)) {
            SylatraLog.logInfo("TracksManager", "restartCurrentTrack: no track");
            return null;
        }

        TrackDatabase db = new TrackDatabase(new File(lastTrackFile));
        try {
            db.openDatabase();
            currentTrack = db.readTrackInfo();
        } catch (Exception e) {
            SylatraLog.logErrorWithThrowable("TracksManager", "restartCurrentTrack", e);
            // A read failure returns null and leaves "cur_track" set.
            return null;
        } finally {
            db.close();
        }

        if (currentTrack == null) {
            return null;
        }

        currentTrack.initLists();
        // Marked imported like a resumed track, and removed from the loaded list so the recording
        // track does not appear there too.
        currentTrack.isImported = true;
        if (tracks.loaded) {
            Track trackInMemory = tracks.findByFile(currentTrack.getFile());
            if (trackInMemory != null) {
                tracks.remove(trackInMemory);
            }
        }

        getNotifier().notifySelected(currentTrack);
        return currentTrack;
    }

    public void updateTracksVersion() {
        // Stamps the current time so getTracksVersion returns a new value after each change.
        AppContext.instance.getPrefs().edit().putLong("tracks_version", System.currentTimeMillis()).apply();
    }
}
