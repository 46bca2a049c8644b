/*
 * Turns GPX XML into Track objects, saves each to its own track database and registers it with
 * TrackManager. importFile and importUri open a stream and hand it to parseStream. importUri first
 * returns an already imported track if its database file is in the cached list. parseStream runs a
 * pull-parser state machine in which start tags set flags and a field code, text events fill the
 * current point, and end tags commit points and tracks. Waypoints are gathered separately and
 * attached to every parsed track. Nothing is written until the whole document has parsed.
 */
package com.sylatra;

import android.content.Context;
import android.net.Uri;

import com.sylatra.ServerErrors.ServerErrorCode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class GpxImporter {
    /**
     * Reads only the date and whole seconds, and the UTC zone makes those fields count as UTC. The
     * fractional part and the offset that follow are handled through zonePattern.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Matches what is left after the seconds: an optional fraction, then Z, a ±hh:mm offset, or
     * nothing. For ".250+02:00" the groups are ".250", "+", "02" and "00".
     */
    private static final Pattern zonePattern = Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * A Stack iterates from the bottom, so nodes are compared from the root element down;
     * {"gpx","metadata","name"} matches only a name inside metadata inside the root gpx.
     */
    private static boolean matchesPath(Collection path, String[] nodes) {
        if (path.size() != nodes.length) {
            return false;
        }
        int i = 0;
        for (String node : (Collection<String>) path) {
            if (!node.equals(nodes[i])) {
                return false;
            }
            ++i;
        }
        return true;
    }

    public static FileEntryList importFile(File src, Track.Filter filter) throws ServerException, FileNotFoundException, XmlPullParserException {
        InputStream inputStream = new BufferedInputStream(new FileInputStream(src));
        try {
            // The file's own name becomes the id, so the first track is stored as
            // <tracksDir>/<fileName>.db. The stream is closed even when parsing throws.
            return parseStream(inputStream, src.getName(), filter);
        } finally {
            FileUtils.close(inputStream);
        }
    }

    public static FileEntryList importUri(Context context, Uri src, Track.Filter filter) throws ServerException, FileNotFoundException, XmlPullParserException {
        // The loaded cache is needed to detect an earlier import of the same source, so an
        // unloaded cache fails with NOT_READY.
        FileEntryList cachedTracks = TrackManager.instance.getTracks();
        if (!cachedTracks.loaded) {
            throw new ServerException(ServerErrorCode.NOT_READY);
        }
        String id;
        try {
            // File URIs use their last path segment as the id. Other URIs use the MD5 hex of the
            // whole URI string, so the same URI always maps to the same database name.
            if ("file".equalsIgnoreCase(src.getScheme())) {
                id = src.getLastPathSegment();
            } else {
                id = FileUtils.md5HexOfString(src.toString());
            }
        } catch (Exception e) {
            SylatraLog.logErrorWithThrowable("TrackImportGpx", "importOrOpenUri", e);
            throw new ServerException(ServerErrorCode.NOT_READY);
        }
        // Only the first track's name (no numeric suffix) is checked, matching how parseStream
        // names the first trk.
        File trackFile = new File(AppDirectories.INSTANCE.getTracksDataDir(), id + ".db");
        Track track = cachedTracks.findByFile(trackFile);
        if (track != null) {
            // A cached track without points is filled from its database first. A load failure
            // becomes PARSE_FAILED, and the database is closed either way.
            if (!track.hasPoints()) {
                TrackDatabase db = new TrackDatabase(track.getFile());
                try {
                    db.openDatabase();
                    db.loadTrack(track, null);
                } catch (Exception e) {
                    throw new ServerException(ServerErrorCode.PARSE_FAILED, e);
                } finally {
                    db.close();
                }
            }
            FileEntryList result = new FileEntryList();
            result.add(track);
            return result;
        }

        InputStream inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(src));
        try {
            return parseStream(inputStream, id, filter);
        } finally {
            FileUtils.close(inputStream);
        }
    }

    private static FileEntryList parseStream(InputStream src, String id, Track.Filter filter) throws ServerException, XmlPullParserException {
        // Checked again here because importFile reaches this method without any readiness check.
        FileEntryList cachedTracks = TrackManager.instance.getTracks();
        if (!cachedTracks.loaded) {
            throw new ServerException(ServerErrorCode.NOT_READY);
        }

        FileEntryList result = new FileEntryList();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(src, null);
        String name = null;
        // Track files are named from this prefix: the first trk gives prefix.db, the second
        // prefix1.db, and the third prefix2.db.
        String prefix = AppDirectories.INSTANCE.getTracksDataDir() + File.separator + id;
        ArrayList<TrackEvent> trackEvents = new ArrayList<>();
        // Field codes: 0 ignores text, 1 is a name, 2 elevation, 3 time, 4 speed and 5 heart rate.
        int field = 0;
        int trackId = 0;
        boolean inTrkPt = false;
        boolean inWpt = false;
        boolean segmentStart = false;
        Track track = null;
        TrackPoint location = new TrackPoint();
        String trkName = null;
        // Stack of open element names, used only to recognise the document-level name.
        Stack<String> path = new Stack<>();

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                String tagName;

                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    path.push(tagName);
                    if ("trk".equals(tagName)) {
                        // trackId is still 0 for the first track, so no suffix is added; it is
                        // incremented after the check.
                        File file = new File(prefix + (trackId == 0 ? "" : trackId) + ".db");
                        if (file.exists()) {
                            // Aborts the whole import before anything has been saved, because
                            // saving happens only after the loop.
                            throw new ServerException(ServerErrorCode.ALREADY_EXISTS);
                        }
                        ++trackId;
                        track = new Track(file);
                        // The document-level name is the default. A name element inside this trk
                        // overwrites it in the text branch.
                        track.name = trkName;
                        track.initLists();
                        field = 0;
                    } else if ("trkpt".equals(tagName)) {
                        inTrkPt = true;
                        location = new TrackPoint();
                        // A missing lat or lon makes parseDouble throw, which ends the import as
                        // PARSE_FAILED.
                        location.setLatitude(Double.parseDouble(parser.getAttributeValue(null, "lat")));
                        location.setLongitude(Double.parseDouble(parser.getAttributeValue(null, "lon")));
                        field = 0;
                    } else if ("wpt".equals(tagName)) {
                        inWpt = true;
                        location = new TrackPoint();
                        location.setLatitude(Double.parseDouble(parser.getAttributeValue(null, "lat")));
                        location.setLongitude(Double.parseDouble(parser.getAttributeValue(null, "lon")));
                        field = 0;
                    } else if ("name".equals(tagName)) {
                        field = 1;
                    } else if ("trkseg".equals(tagName)) {
                        field = 0;
                        // the next track point opens a new segment
                        segmentStart = true;
                    } else if ((inTrkPt || inWpt) && ("ele".equals(tagName))) {
                        // Elevation, time, speed and heart rate are recognised only inside a trkpt
                        // or wpt.
                        field = 2;
                    } else if ((inTrkPt || inWpt) && ("time".equals(tagName))) {
                        field = 3;
                    } else if ((inTrkPt || inWpt) && ("gpxtpx:speed".equals(tagName) || "sylatra:speed".equals(tagName))) {
                        field = 4;
                    } else if ((inTrkPt || inWpt) && ("gpxtpx:hr".equals(tagName))) {
                        field = 5;
                    } else {
                        field = 0;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = parser.getName();
                    // Pops only when the end tag matches the top of the stack, so an unmatched end
                    // tag leaves the path unchanged.
                    if (path.size() > 0 && tagName.equals(path.peek()))
                        path.pop();
                    if (inWpt && ("wpt".equals(tagName))) {
                        inWpt = false;
                        // A closed waypoint becomes a TrackEvent with code 1 and its name, and is
                        // held until the tracks are complete.
                        trackEvents.add(new TrackEvent(location, 1, name));
                        location = null;
                        name = null;
                    }
                    if (track != null) {
                        // While a trkpt is open, only its own end tag matters. The end tags of
                        // ele, time and similar children fall through without touching the trk
                        // branch.
                        if (inTrkPt) {
                            if ("trkpt".equals(tagName)) {
                                inTrkPt = false;
                                if (segmentStart) {
                                    // The first point after each trkseg start is replaced by a
                                    // GpsLocation built from it before being appended.
                                    location = new GpsLocation(location);
                                    segmentStart = false;
                                }
                                track.appendPoint(location);
                            }
                        } else if ("trk".equals(tagName)) {
                            if (track.getFirstPoint() != null) {
                                // location still refers to the most recently closed point, so maps
                                // near that point become the track's tags.
                                Collection<MapInfo> mapInfos = MapRepository.INSTANCE.getMyMaps().filterNear(location);
                                for (MapInfo record : mapInfos) {
                                    track.addTag(record.getMapId());
                                }
                            }
                            track.markStart();
                            track.markEnd();
                            result.add(track);

                            track = null;
                        }
                    }
                    // Resetting here makes text that follows a closed child element, such as
                    // whitespace before the next tag, fall into case 0 and be ignored.
                    field = 0;
                } else if (eventType == XmlPullParser.TEXT || eventType == XmlPullParser.CDSECT) {
                    if (inTrkPt || inWpt) {
                        // Inside a trkpt, name text is ignored; only waypoints keep their name.
                        switch (field) {
                            case 1:
                                if (inWpt)
                                    name = HtmlUtils.trimOrNull(parser.getText());
                                break;
                            case 2: // elevation
                                // A non-numeric elevation, speed or heart rate throws and fails
                                // the whole import.
                                location.setAltitude(Double.parseDouble(parser.getText()));
                                break;
                            case 3: // time stamp
                                try {
                                    long dateTime = parseXmlDateTime(parser.getText());
                                    location.setTime(dateTime);
                                } catch (Exception ex) {
                                    // A bad timestamp is only logged, and the point is kept
                                    // without a time.
                                    SylatraLog.logErrorWithThrowable("TrackImportGpx", "importTracks", ex);
                                }
                                break;
                            case 4:
                                location.setSpeed(Float.parseFloat(parser.getText()));
                                break;
                            case 5:
                                location.heartRate = Integer.parseInt(parser.getText());
                                break;
                        }
                    } else if (field == 1) {
                        // Outside points, a name inside a trk renames that track. Otherwise only
                        // gpx/name or gpx/metadata/name is kept as the default for later tracks.
                        if (track != null) {
                            track.name = HtmlUtils.trimOrNull(parser.getText());
                        } else if (matchesPath(path, new String[] { "gpx" , "name" }) || matchesPath(path, new String[] { "gpx" , "metadata", "name" })) {
                            trkName = HtmlUtils.trimOrNull(parser.getText());
                        }
                    }
                }
            }
        } catch (ServerException ex) {
            // Rethrown unchanged so that ALREADY_EXISTS reaches the caller instead of being
            // wrapped as PARSE_FAILED.
            throw ex;
        } catch (Exception ex) {
            throw new ServerException(ServerErrorCode.PARSE_FAILED, ex);
        }

        // Every waypoint is attached to every track, and with no trk at all the waypoints are
        // dropped.
        for (Track tr : result) {
            for (TrackEvent trackEvent : trackEvents) {
                tr.addEvent(trackEvent);
            }
        }
        for (Track tr : result) {
            // Runs only after a complete parse, so a failed document writes no database and
            // registers no track.
            TrackDatabase db = new TrackDatabase(tr.getFile());
            db.saveTrack(tr);
            TrackManager.instance.addTrack(tr);
        }
        return result;
    }

    /**
     * Returns epoch milliseconds in UTC. For "…T10:15:30.250+02:00" the format consumes up to the
     * seconds, then 250 ms is added and the offset of 7,200,000 ms is subtracted.
     */
    private static long parseXmlDateTime(String cp) {
        ParsePosition pp = new ParsePosition(0);
        // With a ParsePosition, parse returns null instead of throwing, and the error index is
        // reported in the message.
        Date d = dateFormat.parse(cp, pp);
        if (d == null) {
            throw new IllegalArgumentException("Invalid XML dateTime value: " + cp
                    + " (at position " + pp.getErrorIndex() + ")");
        }
        // The whole remainder must match, so trailing text after the zone is rejected.
        Matcher m = zonePattern.matcher(cp.substring(pp.getIndex()));
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid XML dateTime value: " + cp);
        }
        long time = d.getTime();
        String secfr = m.group(1);
        if (secfr != null) {
            // The fraction is scaled and truncated: ".250" adds 250 ms and ".9999" adds 999.
            time += (long) (Float.parseFloat(secfr) * 1000f);
        }
        String sign = m.group(2);
        String hours = m.group(3);
        String mins = m.group(4);
        if (sign != null && hours != null && mins != null) {
            boolean plus = sign.equals("+");
            int h = Integer.parseInt(hours);
            int m2 = Integer.parseInt(mins);
            // Offsets with more than 14 hours or more than 59 minutes are rejected.
            if (h > 14 || m2 > 59) {
                throw new IllegalArgumentException("Bad timezone: " + cp);
            }
            long zone = 60000L * (m2 + 60L * h);
            // A positive offset means local time is ahead of UTC, so it is subtracted; "-05:30"
            // adds 19,800,000 ms.
            time += plus ? -zone : zone;
        }
        return time;
    }
}
