package com.sylatra;

import android.content.Context;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Track {
    /**
     * Moving average of altitude over the last 10 locations, kept as a running sum so each call is
     * constant work.
     */
    private static class AltitudeSmoother {
        private double sum;

        private boolean full;

        private ArrayList window = new ArrayList();

        double smooth(Location location) {
            sum += location.getAltitude();
            window.add(location);
            while (window.size() > 10) {
                // full turns true only when an eleventh sample pushes one out, not when the tenth
                // arrives.
                full = true;
                Location removed = (Location) window.remove(0);
                sum -= removed.getAltitude();
            }
            // The window holds at least the sample just added, so the size is never zero here.
            return sum / window.size();
        }

        boolean isFull() {
            return full;
        }

        void reset() {
            window = new ArrayList();
            sum = 0;
            full = false;
        }
    }

    public static interface Filter {

        boolean accept(int index);
    }
    /**
     * The NW corner.
     */
    public double north = -90;

    /**
     * The SE corner.
     */
    public double south = 90;

    /**
     * The SE corner.
     */
    public double east = -180;

    /**
     * The NW corner.
     */
    public double west = 180;

    /**
     * The start time.
     */
    public long startTime;

    /**
     * The time at which the track was created.
     */
    public long createdTime;

    /**
     * The elapsed time at which the track was started.
     */
    public long startElapsedTime;

    /**
     * The end time.
     */
    public long endTime;

    /**
     * The highest altitude.
     */
    public double maxAltitude = -1000 * 1000;

    /**
     * The lowest altitude.
     */
    public double minAltitude = 1000 * 1000;

    /**
     * The max speed.
     */
    public double maxSpeed;

    /**
     * The total distance.
     */
    public double distance;

    /**
     * The moving time.
     */
    public long movingTime;

    /**
     * The last time we were moving.
     */
    public long lastMovingTime;

    /**
     * A descriptive label.
     */
    public String label;

    /**
     * The total ascent.
     */
    public double ascent;

    /**
     * The total descent.
     */
    public double descent;

    /**
     * True if the track is imported.
     */
    public boolean isImported;

    /**
     * The initial region names.
     */
    public String firstPlace;

    /**
     * The final region names.
     */
    public String lastPlace;

    /**
     * An anchor location.
     */
    public TrackPoint anchor;

    /**
     * The network location info.
     */
    public TimeZoneInfo locationInfo;

    /**
     * The list of track points.
     * This may be null if it's not currently loaded.
     */
    private List points;

    /**
     * The list of track events.
     */
    private List events;

    /**
     * The last known location.
     */
    public TrackPoint lastLocation;

    /**
     * The current smoothed altitude.
     */
    private double lastSmoothedAltitude;

    /**
     * The current elevation smoothing value.
     */
    private final AltitudeSmoother altitudeSmoother = new AltitudeSmoother();
    /**
     * The maximum heart rate.
     */
    public int maxHeartRate;
    /**
     * The minimum heart rate.
     */
    public int minHeartRate = Integer.MAX_VALUE;
    /**
     * The last accepted point.
     */
    private TrackPoint lastPoint;
    /**
     * The last valid speed.
     */
    private double previousSpeed;

    /**
     * Ring buffer of the last reported speeds, written at pointCount % 5.
     */
    private double[] speedWindow = new double[5];

    /**
     * A filter for incoming speed values.
     */
    private final SpeedFilter speedFilter = new SpeedFilter(3.0f);

    /**
     * The kind of activity.
     */
    public int kind;

    /**
     * Number of points.
     */
    public long pointCount;

    /**
     * The set of region ids.
     */
    private Set regionIds = new HashSet();
    /**
     * The track filename.
     */
    private final File file;
    /**
     * The track name.
     */
    public String name;
    private boolean hasSpeed;
    /**
     * Collections.binarySearch with these comparators needs points sorted by time (timeComparator)
     * or by cumulative distance (distanceComparator). timeKey and bearingKey only carry the search
     * value.
     */
    private final Comparator timeComparator = (Comparator<TrackPoint>) (a, b) -> compareTime(a, b);
    final TrackPoint timeKey = new TrackPoint();
    private final Comparator distanceComparator = (Comparator<TrackPoint>) (a, b) -> compareBearing(a, b);
    final TrackPoint bearingKey = new TrackPoint();
    /**
     * The track segments.
     */
    public List segments;

    /**
     * Compare two points by time.
     *
     * @param a the first point
     * @param b the second point
     * @return negative if a occurs before b
     */
    private static int compareTime(TrackPoint a, TrackPoint b) {
        // Compares instead of subtracting, because the long difference cast to int could overflow
        // and flip the sign.
        if (a.getTime() == b.getTime()) {
            return 0;
        }
        return a.getTime() > b.getTime() ? 1 : -1;
    }

    /**
     * Compare two points by their distance along the track.
     *
     * @param a the first point
     * @param b the second point
     * @return negative if a is nearer the start than b
     */
    private static int compareBearing(TrackPoint a, TrackPoint b) {
        double ab = a.distance;
        double bb = b.distance;
        return ab == bb ? 0 : ab > bb ? 1 : -1;
    }

    /**
     * Walks `from` summing distance along it. For each point it looks for a `to` point within 20 m
     * and minimises that distance plus the `to` point's stored distance. Returns null if either
     * track is unloaded or empty, or nothing matches.
     */
    public static TrackPoint findJoinPoint(Track from, Track to) {
        if (from.points == null || from.points.isEmpty()) {
            return null;
        }
        if (to.points == null || to.points.isEmpty()) {
            return null;
        }
        double dist = 0;
        TrackPoint best = null;
        double bestDist = 0;
        Location last = null;
        for (Iterator iter = from.points.iterator(); iter.hasNext(); ) {
            TrackPoint p = (TrackPoint) iter.next();
            if (last != null) {
                dist += last.distanceTo(p);
            }
            last = p;
            // Once the distance along `from` alone exceeds the best total, no later point can do
            // better.
            if (best != null && dist > bestDist) {
                break;
            }
            // The remaining budget limits how far along `to` the search goes, and -1 means no
            // limit until a first match. For example, bestDist 500 and dist 200 search 300 m of
            // `to`.
            double max = best == null ? -1 : bestDist - dist;
            TrackPoint end = to.nearestPointWithin(p, max);
            if (end != null && p.distanceTo(end) < 20) {
                if (dist + end.distance < bestDist || best == null) {
                    best = p;
                    bestDist = dist + end.distance;
                }
            }
        }
        return best;
    }

    private float recentAverageSpeed() {
        // Averages the first min(pointCount, 5) slots. With pointCount 3, slots 0..2 are averaged.
        int count = (int) Math.min(pointCount, speedWindow.length);
        float speed = 0;
        for (int i = 0; i < count; i++) {
            speed += speedWindow[i];
        }
        return speed / count;
    }

    /**
     * Gets the list of tags as a space-separated string.
     *
     * @return the string
     */
    public String joinTags() {
        StringBuilder result = new StringBuilder();
        for (Iterator i = regionIds.iterator(); i.hasNext(); ) {
            String tag = (String) i.next();
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(tag);
        }
        return result.toString();
    }

    /**
     * The bounding-box centre is used. On a track with no points the box is still inverted, so the
     * centre is (0, 0) and the strict box test cannot pass.
     */
    public MapList findRegions() {
        final Location center = new Location("");
        center.setLatitude((south + north) / 2);
        center.setLongitude((west + east) / 2);
        MapList result = new MapList();
        for (Iterator i = MapRepository.INSTANCE.getMyMaps().iterator(); i.hasNext(); ) {
            MapInfo region = (MapInfo) i.next();
            if (region == OnlineMapSource.INSTANCE) {
                continue;
            }

            if (regionIds != null && regionIds.contains(region.getId())) {
                result.add(region);
            } else if (region.getInfo().lat < north && region.getInfo().lat > south
                    && region.getInfo().lon < east && region.getInfo().lon > west) {
                result.add(region);
            } else if (GeoUtils.distance((south + north) / 2, (west + east) / 2,
                    region.getInfo().lat, region.getInfo().lon) < 10000) {
                MapInfo.MapPoint where = new MapInfo.MapPoint(0, 0);
                if (region.findNearest((north + south) / 2, (east + west) / 2, where)) {
                    result.add(region);
                }
            }
        }
        return result;
    }

    /**
     * Get the max speed.
     *
     * @return the speed in metres per second
     */
    public double getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Return the total time spent moving in ms.
     *
     * @return a duration
     */
    public long getMovingTime() {
        return movingTime;
    }

    public List getSegments() {
        return segments;
    }

    /**
     * Gets the number of points in this track.
     *
     * @return the number of points
     */
    public long getPointCount() {
        return pointCount;
    }

    /**
     * Get the start time in ms of the track.
     *
     * @return the start time
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Format the start time as a local string.
     *
     * @return a formatted string
     */
    public String getFormattedStartTime() {
        return formatTime(startTime);
    }

    /**
     * Return the filename for the track statistics.
     *
     * @return a filename
     */
    public File getStatsFile() {
        // Needs a track built with a file.
        return new File(file.getAbsolutePath() + ".stats");
    }

    /**
     * Return the name to use.
     *
     * @return the track name, or a default label if it has none
     */
    public String getName(Context context) {
        // A track without a name and with at most one point is labelled as a placemark.
        if (TextUtils.isEmpty(name)) {
            if (pointCount <= 1) {
                return context.getString(R.string.track_placemark_label);
            }
            return context.getString(R.string.track_default_name);
        }
        return name;
    }

    /**
     * Return the event list
     *
     * @return a list of events
     */
    public List<TrackEvent> getEvents() {
        return events;
    }

    /**
     * Determine if this track has the data available.
     *
     * @return true if it does
     */
    public boolean hasPoints() {
        return points != null;
    }

    /**
     * Ensure our lists have been initialized.
     */
    public void initLists() {
        points = new ArrayList();
        events = new ArrayList();
    }

    /**
     * Append an event location to the track.
     *
     * @param location the location to append
     */
    public void addEvent(TrackEvent location) {
        // Events with time 0 go only into events. Events outside [startTime, endTime] are dropped
        // from both lists. Points must be loaded.
        if (location.getTime() == 0) {
            // Time will not be correct so won't be part of the track
            events.add(location);
            return;
        }

        // Add to points at the appropriate location
        if (!(location.getTime() >= startTime && location.getTime() <= endTime)) {
            return;
        }

        // Find the point just before the new location.
        Track temp = new Track();
        // The accepted points before the event are replayed through a scratch track to get the
        // distance, moving time and max speed at the event.
        int i = 0;
        for (Iterator j = points.iterator(); j.hasNext(); ++i) {
            TrackPoint p = (TrackPoint) j.next();
            if (p.getTime() > location.getTime()) {
                break;
            }
            temp.acceptPoint(p);
        }
        temp.acceptPoint(location);
        location.geoidHeight = Geoid.height(location.getLatitude(), location.getLongitude());
        location.distance = temp.distance;
        location.movingTime = temp.movingTime;
        location.elapsedTime = location.getTime() - startTime;
        location.maxSpeed = temp.maxSpeed;
        // i counts points with time at or before the event, so inserting here keeps points in time
        // order for pointAtTime.
        points.add(i, location);
        events.add(location);
    }

    /**
     * Determine if we are in a place.
     *
     * @return true if we are in a place
     */
    public boolean isInPlace() {
        for (Iterator i = findRegions().iterator(); i.hasNext(); ) {
            MapInfo map = (MapInfo) i.next();
            if (map.getInfo().mapType == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mark the current end point as the track end-point
     */
    public void markEnd() {
        // The last point is replaced by an event carrying the final totals. The same object sits
        // in both points and events, and each call appends another event.
        if (points != null && !points.isEmpty()) {
            TrackPoint lastPoint = (TrackPoint) points.get(points.size() - 1);
            TrackEvent marked = new TrackEvent(lastPoint, 2, null);
            marked.geoidHeight = lastPoint.geoidHeight;
            marked.distance = distance;
            marked.movingTime = movingTime;
            marked.elapsedTime = marked.getTime() - startTime;
            marked.maxSpeed = maxSpeed;
            events.add(marked);
            points.set(points.size() - 1, marked);
        }
    }

    /**
     * Mark the current start point as the track start-point.
     */
    public void markStart() {
        // Like markEnd, but at the first point and without copying totals.
        if (points != null && !points.isEmpty()) {
            TrackPoint firstPoint = (TrackPoint) points.get(0);
            TrackPoint marked = new TrackEvent(firstPoint, 0, null);
            marked.geoidHeight = firstPoint.geoidHeight;
            events.add(marked);
            points.set(0, marked);
        }
    }

    /**
     * Filter and update our state for a new trackpoint.
     *
     * @param location the location to merge
     * @return true if the trackpoint was accepted
     */
    public boolean acceptPoint(TrackPoint location) {
        // Updates all running totals as a side effect, so points must arrive in non-decreasing
        // time order. A point earlier than the last accepted one is rejected. Some effects happen
        // before any rejection: the speed substitution on the caller's object and the hasSpeed
        // latch.
        if (location == null) {
            return false;
        }

        if (location.getSpeed() > 500) {
            return false;
        }

        if (location.getSpeed() > 127.9 && location.getSpeed() < 128.1) {
            // Replace a speed of 128 with the recent average speed
            location.setSpeed(recentAverageSpeed());
        }

        // Latches true on the first positive speed. After that, reported speeds are trusted and
        // computed speeds are not written back.
        if (!hasSpeed) {
            hasSpeed = location.getSpeed() > 0;
        }

        // At a SegmentStart no distance or time is added across the gap. Resetting the smoother
        // keeps the altitude jump between segments out of ascent and descent.
        if (lastPoint == null || location instanceof GpsLocation) {
            // First point or start of a new segment
            if (lastPoint == null) {
                startTime = location.getTime();
                createdTime = System.currentTimeMillis();
                startElapsedTime = SystemClock.elapsedRealtime();
                endTime = startTime;
            } else {
                endTime = location.getTime();
                altitudeSmoother.reset();
            }
            // A fresh object filled by set() at the end, so later changes to the caller's point do
            // not alter lastPoint.
            lastPoint = new TrackPoint();
        } else {
            endTime = location.getTime();
            double delta = lastPoint.distanceTo(location);
            long dt = location.getTime() - lastPoint.getTime();
            if (dt < 0) {
                SylatraLog.logWarning("Track", "new location time earlier than last time " + dt
                        + " old:" + SylatraLog.describeLocation(lastPoint)
                        + " new:" + SylatraLog.describeLocation(location));
                return false;
            }
            // Position jitter is dropped only after two points are accepted. For example, accuracy
            // 10 m drops moves under 15 m.
            if (delta < location.getAccuracy() * 1.5f && pointCount > 1) {
                // Ignore movement within the accuracy radius.
                return false;
            }
            // Metres and ms give m/s: 50 m in 10000 ms is 5 m/s. dt 0 yields 0 rather than
            // dividing by zero.
            double speed = dt == 0 ? 0 : delta * 1000 / dt;
            if (hasSpeed) {
                // Reject rapid changes in speed that likely indicate
                // a bad reading.
                if (speed > 10.0
                        && delta > 100) {
                    // This check runs only when the computed speed is over 10 m/s and the jump is
                    // over 100 m. 0.277778 m/s is 1 km/h. For example, a reported 5 m/s allows up
                    // to (5 + 0.277778) * 3 ≈ 15.8 m/s.
                    if (speed > (Math.max(location.getSpeed(),
                            lastPoint.getSpeed()) + 0.277778)
                            * 3) {
                        return false;
                    }
                }
            } else {
                // No reported speeds, use the calculated one.
                location.setSpeed((float) speed);
            }
            if (location.getTime() > 0) {
                // Reject implausible acceleration
                if (speed > previousSpeed && speed - previousSpeed > dt * 0.0098) {
                    return false;
                }
            }
            previousSpeed = speed;
            distance += delta;
            // Only intervals faster than 1 km/h count as moving time.
            if (speed > 0.277778) {
                movingTime += dt;
                lastMovingTime = location.getTime();
            }
            // Track instantaneousSpeed
            speedWindow[(int) (pointCount % speedWindow.length)] = location.getSpeed();
            // The same 9.8 m/s² bound is applied to the change in reported speed. Taking the
            // minimum over the 5 slots makes maxSpeed the highest speed held across the whole
            // window. For example, 4,6,7,6,5 gives 4. Slots not yet written are 0, so the first
            // few points cannot raise maxSpeed.
            if (Math.abs(lastPoint.getSpeed() - location.getSpeed()) < dt * 0.0098f) {
                double instantaneousSpeed = speedWindow[0];
                for (double s : speedWindow) {
                    instantaneousSpeed = Math.min(instantaneousSpeed, s);
                }
                // Only update the maximum while acceleration is plausible
                if (maxSpeed < instantaneousSpeed) {
                    maxSpeed = instantaneousSpeed;
                }
            }
        }
        // north/south end up as the max/min latitude and east/west as the max/min longitude. The
        // inverted starting values (-90/90, -180/180) let the first point set all four.
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // Update the bounding box
        if (lat > north) {
            north = lat;
        }
        if (lat < south) {
            south = lat;
        }
        if (lng < west) {
            west = lng;
        }
        if (lng > east) {
            east = lng;
        }
        // Update ascent and descent
        double altitude = location.getAltitude();
        // While the window is filling, the baseline just follows the average, so ascent and
        // descent start counting at the 11th point. A change counts only beyond ±10 from the
        // baseline, and the baseline moves only then. For example, baseline 100: smoothed 105 adds
        // nothing, and 112 adds 12 to ascent with baseline 112.
        double smoothedAltitude = altitudeSmoother.smooth(location);
        if (!altitudeSmoother.isFull()) {
            lastSmoothedAltitude = smoothedAltitude;
        } else {
            double delta = smoothedAltitude - lastSmoothedAltitude;
            if (delta > 10 || delta < -10) {
                if (delta > 0) {
                    ascent += delta;
                } else {
                    descent -= delta;
                }
                lastSmoothedAltitude = smoothedAltitude;
            }
        }
        // Min and max use the raw altitude, not the smoothed one.
        if (altitude > maxAltitude) {
            maxAltitude = altitude;
        }
        if (altitude < minAltitude) {
            minAltitude = altitude;
        }
        int hr = location.heartRate;
        // A heart rate of 0 is skipped, so it never becomes the minimum.
        if (hr != 0) {
            if (hr > maxHeartRate) {
                maxHeartRate = hr;
            }
            if (hr < minHeartRate) {
                minHeartRate = hr;
            }
        }
        lastPoint.set(location);
        ++pointCount;
        return true;
    }

    /**
     * Truncate this track at the specified end-time.
     *
     * @param endTime the new end time
     */
    public void truncateAt(long endTime) {
        // Rebuilds every total by replaying the kept points through appendPoint.
        TrackDatabase db = new TrackDatabase(getFile());
        try {
            db.openDatabase();
            db.deleteLocationsAfter(endTime);
            // resetTrack replaces the lists and the tag set, so the old ones must be captured
            // first.
            List oldPoints = points;
            List oldEvents = events;
            long startTime = this.startTime;
            long lastMovingTime = this.lastMovingTime;
            Set regionIds = this.regionIds;
            resetTrack();
            this.regionIds = regionIds;
            this.lastMovingTime = lastMovingTime;
            this.startTime = startTime;
            for (Iterator i = oldPoints.iterator(); i.hasNext(); ) {
                TrackPoint loc = (TrackPoint) i.next();
                if (loc.getTime() > endTime) {
                    break;
                }
                appendPoint(loc);
            }
            // Stops at the first event past endTime, so events are assumed to be in time order.
            for (Iterator i = oldEvents.iterator(); i.hasNext(); ) {
                Location loc = (TrackEvent) i.next();
                if (loc.getTime() > endTime) {
                    break;
                }
                events.add(loc);
            }
            // Tags the new last point as the end before the info is written.
            markEnd();
            db.writeTrackInfo(this);
        } finally {
            db.close();
        }
    }

    /**
     * Summary fields survive. hasPoints becomes false, and initLists is needed before appending
     * again.
     */
    public void clearPoints() {
        points = null;
        events = null;
    }

    /**
     * Reset statistics
     */
    public void resetTrack() {
        // Starts an empty track at the current time. file, name, label, kind, anchor,
        // locationInfo, lastLocation and hasSpeed are left as they are.
        startTime = System.currentTimeMillis();
        createdTime = startTime;
        startElapsedTime = SystemClock.elapsedRealtime();
        endTime = startTime;
        lastMovingTime = endTime;
        movingTime = 0;
        distance = 0;
        ascent = 0;
        descent = 0;
        maxSpeed = 0;
        north = -90;
        south = 90;
        east = -180;
        west = 180;
        maxAltitude = -1000 * 1000;
        minAltitude = 1000 * 1000;
        maxHeartRate = 0;
        minHeartRate = Integer.MAX_VALUE;
        pointCount = 0;
        regionIds = new HashSet();
        firstPlace = null;
        lastPlace = null;
        lastPoint = null;
        lastSmoothedAltitude = 0;
        altitudeSmoother.reset();
        speedWindow = new double[5];
        previousSpeed = 0;
        initLists();
    }

    /**
     * Set the tag from a string.
     *
     * @param list a space-separated list of tags
     */
    public void setTags(String list) {
        // The set is always replaced, and null leaves it empty. Runs of spaces give empty tokens,
        // which are skipped. The local array shadows the field.
        regionIds = new HashSet();
        if (list == null) {
            return;
        }
        String[] regionIds = list.split(" ");
        for (int i = 0; i < regionIds.length; i++) {
            String tag = regionIds[i];
            if (TextUtils.isEmpty(tag)) {
                continue;
            }
            this.regionIds.add(tag);
        }
    }

    /**
     * Set the last location.
     *
     * @param location the location to set; null clears it
     */
    public void setLastLocation(Location location) {
        // An existing TrackPoint is reused and overwritten, so holders of lastLocation see the
        // update.
        if (lastLocation == null) {
            if (location != null) {
                lastLocation = new TrackPoint();
                lastLocation.set(location);
            }
        } else if (location != null) {
            lastLocation.set(location);
        } else {
            lastLocation = null;
        }
    }

    /**
     * Populate altitudes using mapfile heights
     */
    public void applyElevation() {
        // Runs only if every point has |altitude| under 0.1. Uses the first matching region whose
        // elevation file exists and loads.
        List points = getPoints();
        if (points == null) {
            return;
        }
        // Only fill in altitudes when none were recorded.
        boolean anyPointHasAltitude = false;
        for (Iterator i = points.iterator(); i.hasNext() && !anyPointHasAltitude; ) {
            anyPointHasAltitude = Math.abs(((Location) i.next()).getAltitude()) >= 0.1;
        }
        if (anyPointHasAltitude) {
            return;
        }

        ElevationGrid elevation = null;
        for (Iterator i = findRegions().iterator(); i.hasNext(); ) {
            MapInfo region = (MapInfo) i.next();
            // Some maps do not have elevation information
            if (!region.hasElevation()) {
                continue;
            }
            File elevationFile = new File(region.getElevationPath());
            if (!elevationFile.exists()) {
                continue;
            }
            elevation = new ElevationGrid();
            try {
                elevation.load(elevationFile);
                break;
            } catch (ServerException e) {
                SylatraLog.logWarning("Track", "Failed to load elevation");
                elevation = null;
            }
        }

        // Elevation changed?
        if (elevation != null) {
            maxAltitude = -1000 * 1000;
            minAltitude = 1000 * 1000;
            ascent = 0;
            descent = 0;
            double last = 0;
            double lastGeoidHeight = 0;
            double lastSmoothed = 0;
            altitudeSmoother.reset();
            for (Iterator i = getPoints().iterator(); i.hasNext(); ) {
                TrackPoint p = (TrackPoint) i.next();
                double height = elevation.elevationAt(p.getLatitude(), p.getLongitude());
                // -32768 is treated as no data. The previous height is reused, which is 0 before
                // the first valid one.
                if (height == -32768) {
                    // No elevation, use previous
                    p.setAltitude(last);
                    p.geoidHeight = lastGeoidHeight;
                } else {
                    // Min and max use the terrain height, while the stored altitude adds the geoid
                    // height.
                    if (height > maxAltitude) {
                        maxAltitude = height;
                    }
                    if (height < minAltitude) {
                        minAltitude = height;
                    }
                    lastGeoidHeight = Geoid.height(p.getLatitude(), p.getLongitude());
                    p.setAltitude(height + lastGeoidHeight);
                    p.geoidHeight = lastGeoidHeight;
                    last = height;
                }
                double smoothed = altitudeSmoother.smooth(p);
                if (altitudeSmoother.isFull()) {
                    double delta = smoothed - lastSmoothed;
                    if (delta > 10 || delta < -10) {
                        if (delta > 0) {
                            ascent += delta;
                        } else {
                            descent -= delta;
                        }
                        lastSmoothed = smoothed;
                    }
                } else {
                    lastSmoothed = smoothed;
                }
            }
        }
    }

    /**
     * Runs only if no point has a non-zero speed. Each speed is smoothed with coefficient
     * dt/10000, capped at 1. For example, dt 2000 ms, smoothed 0 and raw 5 give 1.0. The speed is
     * stored on the earlier point of each pair, so the final point keeps 0.
     */
    public void smoothSpeeds() {
        List points = getPoints();
        if (points == null) {
            return;
        }
        boolean hasSpeed = false;
        for (Iterator i = points.iterator(); i.hasNext() && !hasSpeed; ) {
            Location p = (Location) i.next();
            hasSpeed = p.getSpeed() != 0;
        }
        if (hasSpeed) {
            return;
        }
        maxSpeed = 0;
        Location last = null;
        float accelSpeed = 0;
        for (Iterator i = getPoints().iterator(); i.hasNext(); ) {
            Location next = (Location) i.next();
            if (last != null) {
                float dist = last.distanceTo(next);
                long dt = next.getTime() - last.getTime();
                // A negative gap becomes 0, giving speed 0 and coefficient 0, so the smoothed
                // value does not change.
                if (dt < 0) {
                    dt = 0;
                }
                float nextSpeed = dt == 0 ? 0 : dist * 1000 / dt;
                float coef = dt / 10000f;
                if (coef > 1) {
                    coef = 1;
                }
                accelSpeed += coef * (nextSpeed - accelSpeed);
                last.setSpeed(accelSpeed);
                if (accelSpeed > maxSpeed) {
                    maxSpeed = accelSpeed;
                }
            }
            last = next;
        }
    }

    /**
     * Add the provided location to the track.
     *
     * @param location the location to add
     * @return true if the point was added
     */
    public boolean appendPoint(TrackPoint location) {
        if (!acceptPoint(location)) {
            return false;
        }
        location.geoidHeight = Geoid.height(location.getLatitude(),
                location.getLongitude());
        // Cumulative distance is stored so timeAtDistance can binary-search it.
        location.distance = distance;
        points.add(location);
        return true;
    }

    /**
     * Update the name for the location.
     *
     * @param location the location to use
     */
    public void updateLocationNames(Context context, Location location) {
        // Every nearby region is tagged. Geocoder.getFromLocation blocks on I/O, so this should
        // not run on the main thread. firstPlace is set once and lastPlace every time.
        AbstractCollection near = MapRepository.INSTANCE.getMyMaps()
                .filterNear(location);
        for (Iterator i = near.iterator(); i.hasNext(); ) {
            MapInfo region = (MapInfo) i.next();
            addTag(region.getId());
        }

        String locality = null;

        // Update name using the region we are in
        for (Iterator i = near.iterator(); i.hasNext(); ) {
            MapInfo region = (MapInfo) i.next();
            if (region.getInfo().mapType != 0) {
                locality = region.getName();
                break;
            }
        }
        // Otherwise fall back to the geocoder
        if (locality == null) {
            Geocoder geocoder = new Geocoder(AppContext.instance.context);
            try {
                List<Address> adds = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (adds != null && !adds.isEmpty()) {
                    locality = adds.get(0).getLocality();
                }
            } catch (Exception e) {
                // Geocoding is optional
            }
        }

        if (locality != null) {
            if (firstPlace == null) {
                firstPlace = locality;
            }
            if (lastPlace != null && !lastPlace.equals(locality)) {
            }
            lastPlace = locality;
        }
        if (locationInfo == null) {
            locationInfo = TimeZoneInfo.fetch(location);
        }
        generateName(context);
    }

    /**
     * Add a tag to the track.
     *
     * @param regionId the ID to add
     * @return true if the tag did not already exist
     */
    public boolean addTag(String regionId) {
        return regionIds.add(regionId);
    }

    /**
     * Append an event to the event list. Adds to the point list if necessary.
     *
     * @param event the event to add
     */
    public void appendEvent(TrackEvent event) {
        // The event goes into events even when its time is 0. It goes into points even if
        // acceptPoint rejects it.
        events.add(event);
        if (event.getTime() == 0) {
            // Time will not be correct so won't be part of the track
            return;
        }
        // Adjust time to overall time-line
        if (!points.isEmpty()) {
            Location last = (Location) points.get(points.size() - 1);
            // Clamping to the last point's time keeps points time-ordered and stops acceptPoint
            // rejecting it as earlier.
            if (event.getTime() < last.getTime()) {
                event.setTime(last.getTime());
            }
        }
        acceptPoint(event);
        event.geoidHeight = Geoid.height(event.getLatitude(), event.getLongitude());
        event.distance = distance;
        event.movingTime = movingTime;
        event.elapsedTime = event.getTime() - startTime;
        event.maxSpeed = maxSpeed;
        points.add(event);
    }

    /**
     * Generate a descriptive name based on the track content.
     *
     * @param context the context for string resources
     */
    public void generateName(Context context) {
        // Determine descriptive label
        String message = null;
        String away = null;
        if (!regionIds.isEmpty()) {
            MapList regions = MapRepository.INSTANCE.getMyMaps();
            // sortByTime reorders the shared region list in place. The first tagged region in that
            // order decides the name.
            regions.sortByTime();
            for (Iterator i = regions.iterator(); i.hasNext(); ) {
                MapInfo region = (MapInfo) i.next();
                if (regionIds.contains(region.getId())) {
                    away = region.getName();
                    switch (region.getInfo().mapType) {
                        case 0:
                            break;
                        case 1:
                            message = context.getString(R.string.track_place_label);
                            break;
                        case 2:
                            break;
                        case 3:
                            message = context.getString(R.string.track_walking);
                            break;
                    }
                    break;
                }
            }
        }
        if (message == null) {
            double speedKPH = GeoUtils.toKph(getAverageSpeed());
            // Average speed in km/h: over 30 is driving, between 0.01 and 3 is walking.
            if (speedKPH > 30) {
                message = context.getString(R.string.track_driving);
            } else if (speedKPH < 3 && speedKPH > 0.01) {
                message = context.getString(R.string.track_walking);
            }
        }
        if (away == null) {
            if (firstPlace != null && lastPlace != null
                    && !firstPlace.equals(lastPlace)) {
                away = context.getString(R.string.track_between_label,
                        firstPlace, lastPlace);
            } else if (firstPlace != null) {
                away = context.getString(R.string.track_away_label, firstPlace);
            } else if (lastPlace != null) {
                away = context.getString(R.string.track_away_label, lastPlace);
            }
        } else {
            away = context.getString(R.string.track_away_label, away);
        }
        name = "";
        if (message != null) {
            name += message;
        }
        if (away != null) {
            if (!"".equals(name)) {
                name += " ";
            }
            name += away;
        }
        SylatraLog.logDebug("Track", "track name: " + name);
    }

    /**
     * Copy the small fields of the provided Track into this one.
     *
     * @param track the source track
     */
    public void copyFrom(Track track) {
        // points, events and speedWindow are shared by reference, not copied. Names, tags, places,
        // hasSpeed, previousSpeed and the smoother state are not copied.
        points = track.points;
        events = track.events;
        startTime = track.startTime;
        endTime = track.endTime;
        movingTime = track.movingTime;
        distance = track.distance;
        ascent = track.ascent;
        descent = track.descent;
        maxSpeed = track.maxSpeed;
        north = track.north;
        south = track.south;
        east = track.east;
        west = track.west;
        maxAltitude = track.maxAltitude;
        minAltitude = track.minAltitude;
        maxHeartRate = track.maxHeartRate;
        minHeartRate = track.minHeartRate;
        pointCount = track.pointCount;
        lastPoint = track.lastPoint;
        lastSmoothedAltitude = track.lastSmoothedAltitude;
        speedWindow = track.speedWindow;
        lastMovingTime = track.lastMovingTime;
    }

    /**
     * Make a copy of this track including points
     *
     * @return the copy
     */
    public Track copy() {
        // initLists swaps the shared lists for new ones before copying. The point objects stay
        // shared, but the lists are independent.
        Track result = new Track(file);
        result.copyFrom(this);
        result.initLists();
        result.points.addAll(points);
        result.events.addAll(events);
        return result;
    }

    /**
     * Get the location nearest to the provided location.
     *
     * @param target the target
     * @return the nearest point to the target
     */
    public TrackPoint nearestPoint(Location target) {
        return nearestPointWithin(target, -1);
    }

    /**
     * Get the location nearest to the provided location within the provided
     * distance along the track.
     *
     * @param target the target
     * @param range  maximum distance from the first point, negative for no limit
     * @return the point or null if found nothing nearby
     */
    public TrackPoint nearestPointWithin(Location target, double range) {
        // Returns the closest point in the first run of consecutive points within 50 m of target,
        // stopping once distance grows or the run ends. range is measured by summing from the
        // first point. Ties go to the later point.
        if (points == null || points.isEmpty()) {
            return null;
        }
        Location last = null;
        double dist = 0;
        TrackPoint best = null;
        for (Iterator j = points.iterator(); j.hasNext(); ) {
            TrackPoint p = (TrackPoint) j.next();
            if (last != null) {
                dist += last.distanceTo(p);
            }
            last = p;
            if (range >= 0 && range < dist) {
                break;
            }
            if (p.distanceTo(target) < 50) {
                if (best == null) {
                    best = p;
                } else if (p.distanceTo(target)
                        <= best.distanceTo(target)) {
                    best = p;
                } else {
                    break;
                }
            } else if (best != null) {
                break;
            }
        }
        return best;
    }

    /**
     * Get the location nearest to the provided time
     *
     * @param target the target
     * @return the point or null
     */
    public TrackPoint pointAtTime(long target) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        if (target < startTime || target > endTime) {
            return null;
        }
        timeKey.setTime(target);
        // A miss gives the insertion point, so the first point at or after target is chosen,
        // clamped to the last point.
        int i = Collections.binarySearch(points, timeKey, timeComparator);
        if (i < 0) {
            i = -i - 1;
        }
        if (i >= points.size()) {
            i = points.size() - 1;
        }
        return (TrackPoint) points.get(i);
    }

    /**
     * Get the location index after the specified start-time
     *
     * @param fromStart the offset
     * @return the point or null
     */
    public TrackPoint pointAtOffset(long fromStart) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        // There is no range check here. Offsets past the end give the last point, and negative
        // ones give the first.
        timeKey.setTime(fromStart + startTime);
        int i = Collections.binarySearch(points, timeKey, timeComparator);
        if (i < 0) {
            i = -i - 1;
        }
        if (i >= points.size()) {
            i = points.size() - 1;
        }
        return (TrackPoint) points.get(i);
    }

    /**
     * Return the average speed of the track.
     *
     * @return a speed
     */
    public double getAverageSpeed() {
        // Metres over ms times 1000 gives m/s: 10000 m over 2,000,000 ms is 5 m/s. The result is
        // capped at maxSpeed, so it is 0 while maxSpeed is 0.
        if (movingTime == 0) {
            return 0;
        }
        return Math.min(maxSpeed, distance * 1000 / movingTime);
    }

    /**
     * Get the track file.
     *
     * @return the file
     */
    public File getFile() {
        return (File) Preconditions.requireNonNull(file);
    }

    /**
     * Get the distance of the track.
     *
     * @return a distance in metres
     */
    public double getDistance() {
        return distance;
    }

    /**
     * Get the duration of the track.
     *
     * @return the diff (ms) from start time to end time
     */
    public long getDuration() {
        return endTime - startTime;
    }

    /**
     * Find the relative time at the specified distance into the track.
     *
     * @param targetDistance the distance into the track
     * @return the relative time in ms
     */
    public long timeAtDistance(double targetDistance) {
        if (points == null || points.isEmpty()) {
            return -1;
        }
        bearingKey.distance = targetDistance;
        // Needs the stored distances to be non-decreasing, which appendPoint guarantees. A miss
        // picks the first point at or beyond the target distance.
        int index = Collections.binarySearch(points, bearingKey, distanceComparator);
        if (index < 0) {
            index = -index - 1;
        }
        // We may be between points or off the end
        if (index >= points.size()) {
            index = points.size() - 1;
        }
        TrackPoint p = (TrackPoint) points.get(index);
        return p.getTime() - startTime;
    }

    /**
     * Gets the time the track ended.
     *
     * @return the time.
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Get a filename for this track.
     *
     * @return a descriptive filename
     */
    public String getFileName(Context context) {
        // Locale.US fixes the digits. The time uses '.' instead of ':'. The characters / : * ? " <
        // > | are removed from the name.
        return new SimpleDateFormat("yyyy-MM-dd HH.mm",
                Locale.US).format(Long.valueOf(this.startTime))
                + ", "
                + getName(context)
                .replaceAll("[\\/:*?\"<>|]", "");
    }

    /**
     * Get the first location.
     *
     * @return a location or null if there are none
     */
    public TrackPoint getFirstPoint() {
        if (points != null && !points.isEmpty()) {
            return (TrackPoint) points.get(0);
        }
        return null;
    }

    /**
     * Generate a description.
     *
     * @param context  the context for string resources
     * @param locale   the units to use
     * @param showTime whether to include the start time
     * @return a summary
     */
    public String describe(Context context,
                           CoordinateFormat.ExportOptions locale, boolean showTime) {
        StringBuilder buffer = new StringBuilder();
        if (showTime && startTime != 0) {
            buffer.append(getFormattedStartTime());
        }
        if (distance > 0) {
            if (showTime && startTime != 0) {
                buffer.append("\n");
            }
            buffer.append(CoordinateFormat.formatDistance(distance, locale));
            long dt = endTime - startTime;
            if (dt > 0) {
                buffer.append(" ").append(context.getString(R.string.duration_prefix,
                        CoordinateFormat.formatDuration(context, dt, true)));
            }
        }
        if (ascent > 0) {
            buffer.append(", \u21E1").append(CoordinateFormat.formatAltitude(ascent, locale));
        }
        if (descent > 0) {
            buffer.append(", \u21E3").append(CoordinateFormat.formatAltitude(descent, locale));
        }
        if (getMaxSpeed() > 0) {
            buffer.append("\n").append(context.getString(R.string.track_info_format,
                    CoordinateFormat.formatSpeed(getAverageSpeed(), locale),
                    CoordinateFormat.formatSpeed(getMaxSpeed(), locale)));
        }
        if (maxHeartRate > 0) {
            if (getMaxSpeed() <= 0) {
                buffer.append("\n");
            } else {
                buffer.append(", ");
            }
            if (minHeartRate == maxHeartRate) {
                buffer.append(minHeartRate).append(" bpm");
            } else {
                buffer.append(minHeartRate).append("-")
                        .append(maxHeartRate).append(" bpm");
            }
        }
        return buffer.toString();
    }

    /**
     * Get the last location
     *
     * @return the location
     */
    public TrackPoint getLastPoint() {
        if (points != null && !points.isEmpty()) {
            return (TrackPoint) points.get(points.size() - 1);
        }
        return null;
    }

    /**
     * Get the track points.
     *
     * @return the points
     */
    public List<TrackPoint> getPoints() {
        return points;
    }

    /**
     * Gets the region in which the track mostly occurs.
     *
     * @return a region or NULL if it is small compared to the track or
     * not contained within it
     */
    public String getRegionName() {
        MapRepository map = MapRepository.INSTANCE;
        MapList regions = map.getMyMaps();
        MapInfo currentRegion = regions.findById(map.getActiveMap());
        if (currentRegion != null && !currentRegion.isAbsent()) {
            MapInfo.MapPoint where = new MapInfo.MapPoint(0, 0);
            if (currentRegion.findNearest((north + south) / 2,
                    (east + west) / 2, where)) {
                return currentRegion.getId();
            }
        }
        double area = 0;
        String tag = null;
        // RectF puts latitude on x and longitude on y. Both rectangles use this, so the
        // intersection is consistent. intersect() changes overlap only when they meet.
        RectF trackArea = new RectF((float) south, (float) west,
                (float) north, (float) east);
        for (Iterator i = regionIds.iterator(); i.hasNext(); ) {
            String id = (String) i.next();
            MapInfo region = regions.findById(id);
            if (region == null || region.isAbsent()) {
                continue;
            }
            region.refreshPoints();
            UserMap location =
                    region.getInfo();
            RectF regionArea = new RectF(
                    (float) location.minLatitude,
                    (float) location.minLongitude,
                    (float) location.maxLatitude,
                    (float) location.maxLongitude);
            RectF overlap = new RectF(regionArea);
            if (overlap.intersect(trackArea)) {
                double fullArea =
                        Math.abs(regionArea.right - regionArea.left)
                                * Math.abs(regionArea.bottom - regionArea.top);
                double regionTrackArea =
                        Math.abs(trackArea.right - trackArea.left)
                                * Math.abs(trackArea.bottom - trackArea.top);
                double regionOverlap =
                        Math.abs(overlap.right - overlap.left)
                                * Math.abs(overlap.bottom - overlap.top);
                // A region qualifies if the overlap exceeds 1/25 of its area and half the track
                // box. Region 100, track 10, overlap 6 qualifies (150 > 100 and 12 > 10). The
                // largest overlap wins.
                double ratio1 = regionOverlap * 25;
                double ratio2 = 2 * regionOverlap;
                if (ratio1 > fullArea && ratio2 > regionTrackArea) {
                    if (regionOverlap > area) {
                        tag = id;
                        area = regionOverlap;
                    }
                }
            }
        }
        return tag;
    }

    /**
     * Constructor.
     *
     * @param file the track file
     */
    public Track(File file) {
        this.file = file;
        startTime = System.currentTimeMillis();
        createdTime = startTime;
        startElapsedTime = SystemClock.elapsedRealtime();
        endTime = startTime;
        lastMovingTime = startTime;
    }

    /**
     * Constructor without a file.
     */
    public Track() {
        // Times stay 0. addEvent uses this as a scratch track.
        this.file = null;
    }

    @Override
    public String toString() {
        return name;
    }

    private String formatTime(long t) {
        return CoordinateFormat.formatTime(t, locationInfo);
    }

}
