package com.sylatra;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * The SQLite file of one track (a .db in the tracks data directory). Table "track" holds one row
 * with the track's summary, which is all the track list needs. Table "locations" holds the fixes
 * in the order they were recorded, and the named events between them. Loading replays the rows
 * through the Track, the same way TrackingService fed them, so the running totals and each
 * point's distance along the track come back as they were.
 */
public class TrackDatabase {
    private static final String CREATE_TRACK_TABLE = "CREATE TABLE IF NOT EXISTS track (_id INTEGER PRIMARY KEY, "
            + "name TEXT, label TEXT, kind INTEGER, start_time INTEGER, end_time INTEGER, created_time INTEGER, "
            + "moving_time INTEGER, last_moving_time INTEGER, distance REAL, ascent REAL, descent REAL, "
            + "max_speed REAL, min_altitude REAL, max_altitude REAL, north REAL, south REAL, east REAL, west REAL, "
            + "min_heart_rate INTEGER, max_heart_rate INTEGER, point_count INTEGER, first_place TEXT, "
            + "last_place TEXT, tags TEXT, tz_id TEXT, tz_name TEXT, tz_raw_offset INTEGER, tz_dst_offset INTEGER);";
    /**
     * event_type is null for a plain fix. segment is 1 for a point that starts a new segment, which
     * is read back as a GpsLocation.
     */
    private static final String CREATE_LOCATIONS_TABLE = "CREATE TABLE IF NOT EXISTS locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "time INTEGER, latitude REAL, longitude REAL, altitude REAL, accuracy REAL, speed REAL, bearing REAL, "
            + "heart_rate INTEGER, segment INTEGER, event_type INTEGER, title TEXT);";

    private final File file;
    private SQLiteDatabase db;

    public TrackDatabase(File file) {
        this.file = file;
    }

    /**
     * Opens an existing track file. A missing or unreadable file throws.
     */
    public void openDatabase() {
        db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        createTables();
    }

    /**
     * Opens the track file, creating it when it does not exist yet.
     */
    public void createDatabase() {
        File dir = file.getParentFile();
        if (dir != null) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        createTables();
    }

    private void createTables() {
        db.execSQL(CREATE_TRACK_TABLE);
        db.execSQL(CREATE_LOCATIONS_TABLE);
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    /**
     * Safe to call when opening failed or the database is already closed.
     */
    public void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
        db = null;
    }

    /**
     * Returns the track's summary without its points, or null when the file holds no track row.
     */
    public Track readTrackInfo() {
        Cursor cursor = db.query("track", null, null, null, null, null, null, "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Track track = new Track(file);
            track.name = getString(cursor, "name");
            track.label = getString(cursor, "label");
            track.kind = getInt(cursor, "kind");
            track.startTime = getLong(cursor, "start_time");
            track.endTime = getLong(cursor, "end_time");
            track.createdTime = getLong(cursor, "created_time");
            track.movingTime = getLong(cursor, "moving_time");
            track.lastMovingTime = getLong(cursor, "last_moving_time");
            track.distance = getDouble(cursor, "distance");
            track.ascent = getDouble(cursor, "ascent");
            track.descent = getDouble(cursor, "descent");
            track.maxSpeed = getDouble(cursor, "max_speed");
            track.minAltitude = getDouble(cursor, "min_altitude");
            track.maxAltitude = getDouble(cursor, "max_altitude");
            track.north = getDouble(cursor, "north");
            track.south = getDouble(cursor, "south");
            track.east = getDouble(cursor, "east");
            track.west = getDouble(cursor, "west");
            track.minHeartRate = getInt(cursor, "min_heart_rate");
            track.maxHeartRate = getInt(cursor, "max_heart_rate");
            track.pointCount = getLong(cursor, "point_count");
            track.firstPlace = getString(cursor, "first_place");
            track.lastPlace = getString(cursor, "last_place");
            track.setTags(getString(cursor, "tags"));
            String timeZoneId = getString(cursor, "tz_id");
            if (timeZoneId != null) {
                track.locationInfo = new TimeZoneInfo(timeZoneId, getString(cursor, "tz_name"),
                        getInt(cursor, "tz_raw_offset"), getInt(cursor, "tz_dst_offset"));
            }
            return track;
        } finally {
            cursor.close();
        }
    }

    /**
     * Replaces the summary row with the track's current values. Points are not touched.
     */
    public void writeTrackInfo(Track track) {
        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("name", track.name);
        values.put("label", track.label);
        values.put("kind", track.kind);
        values.put("start_time", track.startTime);
        values.put("end_time", track.endTime);
        values.put("created_time", track.createdTime);
        values.put("moving_time", track.movingTime);
        values.put("last_moving_time", track.lastMovingTime);
        values.put("distance", track.distance);
        values.put("ascent", track.ascent);
        values.put("descent", track.descent);
        values.put("max_speed", track.maxSpeed);
        values.put("min_altitude", track.minAltitude);
        values.put("max_altitude", track.maxAltitude);
        values.put("north", track.north);
        values.put("south", track.south);
        values.put("east", track.east);
        values.put("west", track.west);
        values.put("min_heart_rate", track.minHeartRate);
        values.put("max_heart_rate", track.maxHeartRate);
        values.put("point_count", track.pointCount);
        values.put("first_place", track.firstPlace);
        values.put("last_place", track.lastPlace);
        values.put("tags", track.joinTags());
        TimeZoneInfo timeZone = track.locationInfo;
        if (timeZone != null) {
            values.put("tz_id", timeZone.timeZoneId);
            values.put("tz_name", timeZone.timeZoneName);
            values.put("tz_raw_offset", timeZone.rawOffset);
            values.put("tz_dst_offset", timeZone.dstOffset);
        }
        db.insertWithOnConflict("track", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores one fix as it arrived, before the track decides whether to keep it.
     */
    public void addLocation(TrackPoint point) {
        db.insert("locations", null, locationValues(point));
    }

    /**
     * Stores an event (a named waypoint) at its place among the fixes.
     */
    public void addNamedLocation(TrackEvent event) {
        ContentValues values = locationValues(event);
        values.put("event_type", event.type);
        values.put("title", event.title);
        db.insert("locations", null, values);
    }

    /**
     * Removes the rows recorded after endTime: Track.truncateAt keeps the points up to endTime and
     * drops the ending. Events without a time are kept.
     */
    public void deleteLocationsAfter(long endTime) {
        db.delete("locations", "time>?", new String[]{Long.toString(endTime)});
    }

    /**
     * Loads a stored track for viewing: its points and events, with the end marked as when it was
     * stopped.
     */
    public void loadTrack(Track track, Track.Filter filter) {
        loadLocations(track, filter, false);
    }

    /**
     * Rebuilds the track from the rows. The first fix becomes the start event, each later fix goes
     * through appendPoint and each event through appendEvent, as TrackingService did while
     * recording. The name, tags, places and creation time of the summary are kept. With resume the
     * track goes on recording, so no end event is added.
     *
     * @param filter when not null, rows whose index it does not accept are skipped
     */
    public void loadLocations(Track track, Track.Filter filter, boolean resume) {
        String tags = track.joinTags();
        String firstPlace = track.firstPlace;
        String lastPlace = track.lastPlace;
        long createdTime = track.createdTime;
        long startTime = track.startTime;
        long endTime = track.endTime;
        track.resetTrack();

        Cursor cursor = db.query("locations", null, null, null, null, null, "_id");
        try {
            int typeColumn = cursor.getColumnIndexOrThrow("event_type");
            int titleColumn = cursor.getColumnIndexOrThrow("title");
            for (int index = 0; cursor.moveToNext(); index++) {
                if (filter != null && !filter.accept(index)) {
                    continue;
                }
                TrackPoint point = readLocation(cursor);
                if (!cursor.isNull(typeColumn)) {
                    track.appendEvent(new TrackEvent(point, cursor.getInt(typeColumn), cursor.getString(titleColumn)));
                } else if (track.getPointCount() == 0) {
                    track.appendEvent(new TrackEvent(point, 0, null));
                } else {
                    track.appendPoint(point);
                }
            }
        } finally {
            cursor.close();
        }

        track.setTags(tags);
        track.firstPlace = firstPlace;
        track.lastPlace = lastPlace;
        track.createdTime = createdTime;
        if (track.getPointCount() == 0) {
            track.startTime = startTime;
            track.endTime = endTime;
        }
        if (!resume) {
            track.markEnd();
        }
    }

    /**
     * Writes a whole track (an imported one) into a new file: its summary, its points in order and
     * its events. The start and end events are stored as plain fixes, since loading marks them
     * again. Opens and closes the file itself unless it is already open.
     */
    public void saveTrack(Track track) {
        boolean opened = !isOpen();
        if (opened) {
            createDatabase();
        }
        try {
            db.beginTransaction();
            try {
                db.delete("locations", null, null);
                List points = track.getPoints();
                if (points != null) {
                    for (Iterator i = points.iterator(); i.hasNext(); ) {
                        TrackPoint point = (TrackPoint) i.next();
                        if (point instanceof TrackEvent && ((TrackEvent) point).type == 1) {
                            addNamedLocation((TrackEvent) point);
                        } else {
                            addLocation(point);
                        }
                    }
                }
                // Events without a time are only in the event list.
                List events = track.getEvents();
                if (events != null) {
                    for (Iterator i = events.iterator(); i.hasNext(); ) {
                        TrackEvent event = (TrackEvent) i.next();
                        if (event.getTime() == 0) {
                            addNamedLocation(event);
                        }
                    }
                }
                writeTrackInfo(track);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            if (opened) {
                close();
            }
        }
    }

    private static ContentValues locationValues(TrackPoint point) {
        ContentValues values = new ContentValues();
        values.put("time", point.getTime());
        values.put("latitude", point.getLatitude());
        values.put("longitude", point.getLongitude());
        if (point.hasAltitude()) {
            values.put("altitude", point.getAltitude());
        }
        if (point.hasAccuracy()) {
            values.put("accuracy", point.getAccuracy());
        }
        if (point.hasSpeed()) {
            values.put("speed", point.getSpeed());
        }
        if (point.hasBearing()) {
            values.put("bearing", point.getBearing());
        }
        values.put("heart_rate", point.heartRate);
        values.put("segment", point instanceof GpsLocation ? 1 : 0);
        return values;
    }

    private static TrackPoint readLocation(Cursor cursor) {
        TrackPoint point = new TrackPoint();
        point.setTime(getLong(cursor, "time"));
        point.setLatitude(getDouble(cursor, "latitude"));
        point.setLongitude(getDouble(cursor, "longitude"));
        int column = cursor.getColumnIndexOrThrow("altitude");
        if (!cursor.isNull(column)) {
            point.setAltitude(cursor.getDouble(column));
        }
        column = cursor.getColumnIndexOrThrow("accuracy");
        if (!cursor.isNull(column)) {
            point.setAccuracy(cursor.getFloat(column));
        }
        column = cursor.getColumnIndexOrThrow("speed");
        if (!cursor.isNull(column)) {
            point.setSpeed(cursor.getFloat(column));
        }
        column = cursor.getColumnIndexOrThrow("bearing");
        if (!cursor.isNull(column)) {
            point.setBearing(cursor.getFloat(column));
        }
        point.heartRate = getInt(cursor, "heart_rate");
        if (getInt(cursor, "segment") != 0) {
            return new GpsLocation(point);
        }
        return point;
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    private static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    private static double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }
}
