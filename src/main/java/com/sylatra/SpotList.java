/*
 * Keeps the saved map markers as an in-memory list mirrored in a SQLite table named locations,
 * stored in a file under the places data directory. load rebuilds the list from the table. insert,
 * update and delete each change one row and the matching list entry, then queue an upload of the
 * whole database file. deleteAll removes the file itself. Each of these calls opens and closes its
 * own database handle through openDatabase. GPX export writes the list out as waypoints, and GPX
 * import adds waypoints through insert, skipping any whose rounded coordinates match a marker
 * already in the list.
 */
package com.sylatra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.Observable;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SpotList extends ArrayList<MapMarker> {
	/**
	 * Compares the accuracy field, which sortByDistance first fills with each marker's distance to
	 * a reference point, so an ascending sort puts the nearest marker first.
	 */
	private static int compareByDistance(MapMarker a, MapMarker b) {
		return Double.compare(a.accuracy, b.accuracy);
	}

	/**
	 * Example: 12.34567891 times 1e7 is 123456789.1, which rounds to 123456789 and divides back to
	 * 12.3456789.
	 */
	private static double roundCoordinate(double value) {
		// round to the 7th digit after the decimal point
		return Math.round(value * 10000000) / 10000000d;
	}

	public boolean hasChanged;

	/**
	 * Returns null when the directory is missing, when SQLite reports "not an error", or when the
	 * open yields null; any other SQLException propagates. The caller must close the returned
	 * handle.
	 */
	private SQLiteDatabase openDatabase() {
		final File db = getDbFile();
		if (db == null)
			return null;

		SQLiteDatabase d;
		try {
			d = SQLiteDatabase.openOrCreateDatabase(db, null);
		} catch (SQLException e) {
			// a failure reported as "not an error" leaves the database unavailable
			if (e.getMessage() != null && e.getMessage().contains("not an error"))
				return null;
			throw e;
		}

		if (d == null) {
			SylatraLog.logError("SpotList", "db is null");
			return null;
		}

		// IF NOT EXISTS lets every open run this, so a new or recreated file has the table before
		// any query reaches it.
		d.execSQL("CREATE TABLE IF NOT EXISTS locations ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "type INTEGER, "
			+ "lat REAL, "
			+ "lon REAL,"
			+ "zoom INTEGER,"
			+ "acc REAL, "
			+ "map_id VARCHAR,"
			+ "x_pos REAL,"
			+ "y_pos REAL,"
			+ "name VARCHAR,"
			+ "descr VARCHAR"
			+ " );");
		return d;
	}

	/**
	 * The result of mkdirs is ignored; the exists check alone decides whether a path or null comes
	 * back.
	 */
	public static File getDbFile() {
		final File dir = AppDirectories.INSTANCE.getPlacesDataDir();
		dir.mkdirs();
		if (!dir.exists())
			return null;
		return new File(dir, "myplaces.db");
	}

	public void load() {
		// Clearing comes first, so the list is left empty when the database can't be opened.
		clear();

		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = openDatabase();
			if (db == null)
				return;

			c = db.rawQuery(
					"SELECT * " +
					" FROM locations ORDER BY _id ASC", null);

			final int _id = c.getColumnIndexOrThrow("_id");
			final int type = c.getColumnIndexOrThrow("type");
			final int lat = c.getColumnIndexOrThrow("lat");
			final int lon = c.getColumnIndexOrThrow("lon");
			final int zoom = c.getColumnIndexOrThrow("zoom");
			final int acc = c.getColumnIndexOrThrow("acc");
			final int map_id = c.getColumnIndexOrThrow("map_id");
			final int x_pos = c.getColumnIndexOrThrow("x_pos");
			final int y_pos = c.getColumnIndexOrThrow("y_pos");
			final int name = c.getColumnIndexOrThrow("name");
			final int descr = c.getColumnIndexOrThrow("descr");

			// Columns map to fields as in insert and update: type to name, acc to altitude, map_id
			// to note, x_pos to scale, y_pos to rotation, name to description and descr to
			// category. All three methods must change together. Rows arrive oldest _id first,
			// while insert puts new markers at index 0.
			while (c.moveToNext()) {
				final MapMarker spot = new MapMarker();
				spot.id = c.getInt(_id);
				spot.name = c.getString(type);
				spot.latitude = c.getDouble(lat);
				spot.longitude = c.getDouble(lon);
				spot.zoom = c.getInt(zoom);
				spot.altitude = c.getDouble(acc);
				spot.note = c.getString(map_id);
				spot.scale = c.getDouble(x_pos);
				spot.rotation = c.getDouble(y_pos);
				spot.description = c.getString(name);
				spot.category = c.getString(descr);
				this.add(spot);
			}
		} finally {
			if (c != null && !c.isClosed())
				c.close();
			if (db != null && db.isOpen())
				db.close();
		}
	}

	/**
	 * Overwrites each marker's accuracy with its distance in meters to location, so any earlier
	 * accuracy value is lost.
	 */
	public void sortByDistance(Location location) {
		// update accuracy with distance from location
		for (MapMarker spot : this) {
			spot.accuracy = spot.getLocation().distanceTo(location);
		}

		// sort by distance
		Collections.sort(this, (a, b) -> compareByDistance(a, b));
	}

	/**
	 * Fields are copied into the cached marker before the database opens, so a false return for an
	 * unavailable database still leaves them changed. zoom is not copied and keeps its stored
	 * value. Returns false when no marker has that id.
	 */
	public boolean update(MapMarker newValue) {
		MapMarker spot = findById(newValue.id);
		if (spot == null)
			return false;

		spot.name = newValue.name;
		spot.description = newValue.description;
		spot.category = newValue.category;
		spot.note = newValue.note;
		spot.scale = newValue.scale;
		spot.rotation = newValue.rotation;
		spot.latitude = newValue.latitude;
		spot.longitude = newValue.longitude;
		spot.altitude = newValue.altitude;
		spot.clearLocation(); // clear previously cached location info

		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			if (db == null)
				return false;

			ContentValues values = new ContentValues();
			values.put("type", spot.name);
			values.put("lat", spot.latitude);
			values.put("lon", spot.longitude);
			values.put("zoom", spot.zoom);
			values.put("acc", spot.altitude);
			values.put("map_id", spot.note);
			values.put("x_pos", spot.scale);
			values.put("y_pos", spot.rotation);
			values.put("name", spot.description);
			values.put("descr", spot.category);
			// A row count of zero is not checked, so the method still returns true.
			db.update("locations", values, "_id=" + spot.id, null);
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}

		Context ctx = AppContext.instance.context;
		// requireNonNull throws if the data directory can't be created.
		DriveBackupWorkers.enqueueUploadFile(ctx, Preconditions.requireNonNull(getDbFile()), "application/vnd.com.sylatra.places");
		return true;
	}

	/**
	 * The row id from db.insert becomes spot.id, so later update and delete calls can find the row
	 * by its id.
	 */
	public boolean insert(MapMarker spot) {
		long rc;
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			if (db == null)
				return false;

			ContentValues values = new ContentValues();
			values.put("type", spot.name);
			values.put("lat", spot.latitude);
			values.put("lon", spot.longitude);
			values.put("zoom", spot.zoom);
			values.put("acc", spot.altitude);
			values.put("map_id", spot.note);
			values.put("x_pos", spot.scale);
			values.put("y_pos", spot.rotation);
			values.put("name", spot.description);
			values.put("descr", spot.category);
			rc = db.insert("locations", null, values);
			spot.id = rc;
			add(0, spot);
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}

		Context ctx = AppContext.instance.context;
		DriveBackupWorkers.enqueueUploadFile(ctx, Preconditions.requireNonNull(getDbFile()), "application/vnd.com.sylatra.places");
		return true;
	}

	/**
	 * Deletes the whole file rather than its rows; the next openDatabase creates a new empty
	 * table. The list is cleared even if deleting the file fails.
	 */
	public void deleteAll() {
		File f = getDbFile();
		if (f != null) {
			if (!f.delete())
				SylatraLog.logError("SpotList", "failed to delete db file");

			Context ctx = AppContext.instance.context;
			DriveBackupWorkers.enqueueDeleteFile(ctx, f, "application/vnd.com.sylatra.places");
		}
		clear();
	}

	/**
	 * Returns true once the DELETE has run, whether or not a row matched.
	 */
	public boolean delete(MapMarker spot) {
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			if (db == null)
				return false;

			db.delete("locations", "_id=" + spot.id, null);
			remove(spot);
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}

		Context ctx = AppContext.instance.context;
		DriveBackupWorkers.enqueueUploadFile(ctx, Preconditions.requireNonNull(getDbFile()), "application/vnd.com.sylatra.places");
		return true;
	}

	/**
	 * dispatchChanged calls onChanged on each registered listener in order while it holds the lock
	 * on mObservers.
	 */
	public static class SpotObservable extends Observable {
		void dispatchChanged() {
			synchronized (mObservers) {
				for (Iterator<ChangeListener> iterator = mObservers.iterator(); iterator.hasNext(); ) {
					final ChangeListener listener = iterator.next();
					listener.onChanged();
				}
			}
		}

		public void addObserver(ChangeListener caller) {
			super.registerObserver(caller);
		}

		@Override
		public void registerObserver(Object observer) {
			// The cast makes any observer that isn't a ChangeListener throw ClassCastException.
			addObserver((ChangeListener) observer);
		}
	}

	public interface ChangeListener {
		void onChanged();
	}

	public interface ProgressListener {
		boolean onProgress(int percent);
	}

	/**
	 * Mode "wt" truncates the target before writing. Coordinates are rounded to 7 decimals.
	 * Non-empty description and category go into CDATA name and desc elements.
	 */
	public void exportGpx(Uri uri, ProgressListener progressListener) throws FileNotFoundException {
		final Context ctx = AppContext.instance.context;

		try (PrintStream out = new PrintStream(new BufferedOutputStream(ctx.getContentResolver().openOutputStream(uri, "wt")))) {
			out.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
			out.append("<gpx\n");
			out.append(" version=\"1.1\"\n");
			out.append(" creator=\"Sylatra for Android\"\n");
			out.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
			out.append(" xmlns=\"http://www.topografix.com/GPX/1/1\"\n");
			out.append(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");

			int counter = 0;
			int progress = 0;
			for (MapMarker spot : this) {
				out.append("<wpt lat=\"").append(String.valueOf(roundCoordinate(spot.latitude))).append("\" lon=\"").append(String.valueOf(roundCoordinate(spot.longitude))).append("\">\n");
				if (!TextUtils.isEmpty(spot.description)) {
					out.append("<name><![CDATA[").append(spot.description).append("]]></name>\n");
				}

				if (!TextUtils.isEmpty(spot.category)) {
					out.append("<desc><![CDATA[").append(spot.category).append("]]></desc>\n");
				}
				out.append("</wpt>\n");

				++counter;
				// Integer percent. With 3 markers this gives 33, 66 and 100; with 300 markers each
				// percent is reported only once, because a value is passed only when it changes.
				final int p = counter * 100 / this.size();
				if (p != progress) {
					progressListener.onProgress(progress = p);
				}
			}
			out.append("</gpx>");
		}
	}

	public MapMarker findByLatLon(double latitude, double longitude) {
		for (MapMarker spot : this) {
			// Matches only exactly equal doubles; importGpx uses the rounded variant.
			if (spot.latitude == latitude && spot.longitude == longitude) {
				return spot;
			}
		}
		return null;
	}

	/**
	 * Rounds both sides to 7 decimals before comparing, so coordinates that differ only beyond
	 * that still match.
	 */
	private MapMarker findByRoundedLatLon(double latitude, double longitude) {
		final double lat = roundCoordinate(latitude);
		final double lon = roundCoordinate(longitude);
		for (MapMarker spot : this) {
			if (roundCoordinate(spot.latitude) == lat && roundCoordinate(spot.longitude) == lon) {
				return spot;
			}
		}
		return null;
	}

	/**
	 * Walks the pull-parser events. A wpt start tag creates a marker from its lat and lon
	 * attributes, and name and desc text inside it become the trimmed description and category. A
	 * wpt end tag inserts the marker unless a rounded match already exists. Any parse, number or
	 * I/O failure becomes a ServerException; markers inserted before the failure stay saved.
	 */
	public int importGpx(Uri file, ProgressListener progressListener) throws ServerException, XmlPullParserException {
		final XmlPullParser parser;
		final Context ctx = AppContext.instance.context;

		parser = XmlPullParserFactory.newInstance().newPullParser();
		try (InputStream stream = new BufferedInputStream(Preconditions.requireNonNull(ctx.getContentResolver().openInputStream(file)))) {
			parser.setInput(stream, null);

			int eventType;
			try {
				eventType = parser.getEventType();
			} catch (Exception e) {
				throw new ServerException(R.string.error_cannot_import_spots, e);
			}

			int counter = 0;
			MapMarker currentSpot = null;

			while (true) {
				final String name;
				try {
					if (eventType == XmlPullParser.END_DOCUMENT) {
						break;
					}
					name = parser.getName();
				} catch (Exception e) {
					throw new ServerException(R.string.error_cannot_import_spots, e);
				}

				try {
					if (eventType == XmlPullParser.START_TAG) {
						if ("wpt".equals(name)) {
							currentSpot = new MapMarker();
							currentSpot.latitude = Double.parseDouble(parser.getAttributeValue(null, "lat"));
							currentSpot.longitude = Double.parseDouble(parser.getAttributeValue(null, "lon"));
						} else if (currentSpot != null) {
							if ("name".equals(name)) {
								// Steps onto the element's text. For an empty element this lands
								// on its END_TAG instead, and skipping that tag does no harm
								// because only wpt end tags are acted on.
								parser.next();
								if (parser.getEventType() == XmlPullParser.TEXT)
									currentSpot.description = HtmlUtils.trimOrNull(parser.getText());
							} else if ("desc".equals(name)) {
								parser.next();
								if (parser.getEventType() == XmlPullParser.TEXT)
									currentSpot.category = HtmlUtils.trimOrNull(parser.getText());
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						// insert also adds the marker to this list, so a repeated point later in
						// the same file is skipped too.
						if ("wpt".equals(name) && findByRoundedLatLon(currentSpot.latitude, currentSpot.longitude) == null) {
							insert(currentSpot);
							++counter;
						}
					}

					eventType = parser.next();
				} catch (Exception e) {
					throw new ServerException(R.string.error_cannot_import_spots, e);
				}
			}
			return counter; // return number of imported spots
		} catch (IOException e) {
			throw new ServerException(R.string.error_cannot_import_spots, e);
		}
	}

	/**
	 * Linear scan; returns the first marker with that id, or null.
	 */
	public MapMarker findById(long id) {
		for (final MapMarker spot : this) {
			if (spot.id == id)
				return spot;
		}
		return null;
	}
}
