/*
 * Keeps an index of recorded tracks in a small SQLite file named tracks.list in the tracks data
 * directory, one row per track holding its start time and file name. Every operation opens the
 * database, does its work and closes it again, and the synchronized static methods share the class
 * lock so writers do not interleave. Inserts and deletes bump the track manager's version and
 * swallow any exception, while a full replace lets exceptions reach its caller.
 */
package com.sylatra;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class TrackStore {

    /**
     * One row of the index; file is the bare file name, not a path.
     */
    public static class TrackRecord {
        public final long time;
        public final String file;

        TrackRecord(long time, String file) {
            this.time = time;
            this.file = file;
        }
    }

    /**
     * Stores the track's start time and file name; an exception before the version bump skips it
     * and is swallowed.
     */
    public static synchronized void insertTrack(Track track) {
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            ContentValues values = new ContentValues();
            values.put("time", track.startTime);
            values.put("file", track.getFile().getName());
            db.insert("tracks", null, values);
            TrackManager.instance.updateTracksVersion();
        } catch (Exception ignored){
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * True only when both are present, have equal length and every file name appears among the
     * records. Duplicates are not paired off: records a and b against files a and a have equal
     * size and both names are found, so the result is true.
     */
    public static boolean matchesFiles(ArrayList<TrackRecord> tracks, File[] files) {
        if (files == null || tracks == null) return false;
        if (tracks.size() != files.length) return false;
        for (File file : files) {
            String name = file.getName();
            boolean found = false;
            Iterator<TrackStore.TrackRecord> it = tracks.iterator();
            while (it.hasNext()) {
                TrackStore.TrackRecord track = it.next();
                if (name.equals(track.file)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Deletes the database file first so old rows never mix with the new ones, then inserts every
     * record in one transaction. On an exception endTransaction rolls back the uncommitted inserts
     * and the exception propagates.
     */
    public static synchronized void replaceAllTracks(ArrayList<TrackStore.TrackRecord> tracks) {
        deleteDatabaseFiles();
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            db.beginTransaction();
            Iterator<TrackStore.TrackRecord> it = tracks.iterator();
            while (it.hasNext()) {
                TrackStore.TrackRecord track = it.next();
                ContentValues values = new ContentValues();
                values.put("time", track.time);
                values.put("file", track.file);
                db.insert("tracks", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public static synchronized void deleteTrack(Track track) {
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            db.delete("tracks", "file=?", new String[]{track.getFile().getName()});
            TrackManager.instance.updateTracksVersion();
        } catch (Exception ignored) {
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    private static synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databaseFile(), null);
        // Creates the table on first open; journal mode is switched off on every open and the
        // returned cursor is closed at once.
        db.execSQL("CREATE TABLE IF NOT EXISTS tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, file VARCHAR );");
        Cursor cursor = db.rawQuery("PRAGMA journal_mode=OFF", null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return db;
    }

    /**
     * Makes the directory before returning the path, so SQLite can create the file on first open.
     */
    private static synchronized File databaseFile() {
        File dataDir = AppDirectories.INSTANCE.getTracksDataDir();
        //noinspection ResultOfMethodCallIgnored
        dataDir.mkdirs();
        return new File(dataDir, "tracks.list");
    }

    /**
     * Returns records newest first by start time. A missing file gives an empty list without
     * creating the database, and a read error part-way returns the rows read so far.
     */
    public static ArrayList<TrackRecord> loadTracks() {
        ArrayList<TrackRecord> result = new ArrayList<>();
        File dbFile = databaseFile();
        if (!dbFile.exists()) return result;

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            cursor = db.rawQuery("SELECT *  FROM tracks ORDER BY time DESC", null);
            int timeColumn = cursor.getColumnIndexOrThrow("time");
            int fileColumn = cursor.getColumnIndexOrThrow("file");

            while (cursor.moveToNext()) {
                long time = cursor.getLong(timeColumn);
                String file = cursor.getString(fileColumn);

                result.add(new TrackRecord(time, file));
            }
        } catch (Exception ignored){
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Removes the database and its rollback journal; failed deletes are ignored.
     */
    public static synchronized void deleteDatabaseFiles() {
        //noinspection ResultOfMethodCallIgnored
        databaseFile().delete();
        File journal = new File(databaseFile().getAbsolutePath() + "-journal");
        //noinspection ResultOfMethodCallIgnored
        journal.delete();
    }

}
