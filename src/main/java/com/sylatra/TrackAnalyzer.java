/*
 * Turns a recorded track into ski statistics. analyze converts the track's timed locations into
 * points, derives each point's speed and uphill or downhill direction over sliding distance
 * windows, asks OsmData for nearby ways, and picks a main way per point by weighting the ways seen
 * around it. Consecutive points sharing a main way become segments, which are merged, dropped when
 * too short, adjusted around vehicle segments and split once at the longest long stop. The points
 * and segments fields are shared state filled by analyze, which the constructor runs, and
 * buildStats groups those segments into runs, lifts and a per-segment list.
 */
package com.sylatra;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TrackAnalyzer {

    /**
     * Per-location working record; distance and duration describe the step to the next kept point,
     * so the last point keeps both at zero.
     */
    private static class TrackPoint {
        double latitude;
        double longitude;
        double altitude;
        long time;
        /**
         * The location's speed, or, when no location in the track has a speed, metres over
         * milliseconds times 1000, i.e. metres per second.
         */
        float smoothedSpeed;
        /**
         * Speed over roughly 50 m of track on either side, set in analyze; the first point and
         * points too close to the end are never windowed and keep the location speed.
         */
        float rawSpeed;
        /**
         * Signed altitude change in whole metres across a window of about 100 m on either side;
         * zero unless altitude strictly rises or falls through the point by at least 15 m.
         */
        int direction;
        double distance;
        long duration;
        /**
         * Candidate ways returned by OsmData for this position and direction.
         */
        HashSet<Route> ways;
        /**
         * Way chosen by the distance-weighted window; null for points the window never reaches, or
         * when none of the point's own ways carries weight.
         */
        Route mainWay;
    };

    /**
     * Inclusive range of point indices on one way, whose statistics must be refreshed with
     * computeStats after any index changes.
     */
    private class Segment {
        int startIndex;
        int startTrimIndex;
        int endIndex;
        int endTrimIndex;
        /**
         * Metres over every step in the range, paused ones included; set to -1 to mark a pause
         * segment.
         */
        double distance;
        /**
         * Metres counted only at moving points, each taking the mean of its own and the previous
         * step.
         */
        double roadDistance;
        /**
         * Moving time in milliseconds; zero together with distance -1 marks a pause segment.
         */
        long duration;
        /**
         * Time of slow points near the start; for vehicle segments it becomes the reported wait
         * time.
         */
        long startPauseDuration;
        long endPauseDuration;
        /**
         * Longest run of consecutive slow points closed by a moving point inside the range,
         * bounded by longestPauseStart and longestPauseEnd.
         */
        long longestPause;
        int longestPauseStart;
        int longestPauseEnd;
        /**
         * Replaced for every final segment by computePeakSpeed at the end of analyze, so the value
         * from computeStats is only temporary.
         */
        double peakSpeed;
        Route way;

        /**
         * Resets and recomputes all statistics over the range; endIndex serves as the "no open
         * pause" marker for pauseStart and as the default for the trim and pause indices. The
         * loops stop before endIndex, so the last point's step is not counted.
         */
        void computeStats() {
            /* raw computed stats include paused segments */
            distance = 0;
            roadDistance = 0;
            peakSpeed = 0;
            duration = 0;
            startPauseDuration = 0;
            endPauseDuration = 0;
            longestPause = 0;
            longestPauseStart = longestPauseEnd = startTrimIndex = endTrimIndex = endIndex;

            int pauseStart = endIndex;
            int pauseEnd = endIndex;
            long pauseDuration = 0;

            // The straight-line span between the end points limits how far the start and end pause
            // scans reach.
            double straightDistance = GeoUtils.distanceMeters(points.get(startIndex).latitude, points.get(startIndex).longitude,
                    points.get(endIndex).latitude, points.get(endIndex).longitude);

            for (int i = startIndex; i < endIndex; ++i) {
                TrackPoint prevPoint = points.get(i);
                // At track index 0 the point itself serves as previous, so its averages use only
                // its own step.
                if (i > 0) {
                    prevPoint = points.get(i - 1);
                }
                TrackPoint point = points.get(i);
                distance += point.distance;
                // below about 3 km/h the point counts as a pause
                if (point.rawSpeed < 0.833333F) {
                    if (pauseStart == endIndex) {
                        // Each point adds the mean of its own and the previous step's duration,
                        // weighting it by half the time on either side.
                        pauseDuration = (point.duration + prevPoint.duration) / 2;
                        pauseStart = i;
                        pauseEnd = i;
                    } else {
                        pauseDuration += (point.duration + prevPoint.duration) / 2;
                        pauseEnd = i;
                    }
                } else {
                    duration += (point.duration + prevPoint.duration) / 2;
                    roadDistance += (point.distance + prevPoint.distance) / 2;

                    // A pause is only measured once a moving point closes it; a slow run still
                    // open at endIndex is never compared and cannot become longestPause.
                    if (pauseDuration > longestPause) {
                        longestPauseStart = pauseStart;
                        longestPauseEnd = pauseEnd;
                        longestPause = pauseDuration;
                    }
                    pauseStart = endIndex;
                    pauseEnd = endIndex;
                    pauseDuration = 0;
                }
                // Points whose location gave no speed fall back to their raw windowed speed.
                if (point.smoothedSpeed == 0) {
                    if (point.rawSpeed > peakSpeed) {
                        peakSpeed = point.rawSpeed;
                    }
                } else if (point.smoothedSpeed > peakSpeed) {
                    peakSpeed = point.smoothedSpeed;
                }
            }
            /*
             * Sum the pauses near the segment start and end (within half the straight distance, at most 200 m, or until
             * a moving point) and remember the last slow point found as trim index.
             */
            for (int i = startIndex; i < endIndex; ++i) {
                TrackPoint point = points.get(i);
                // Stops at the first moving point farther than half the straight span, capped at
                // 200 m, from the start; e.g. a 300 m span searches 150 m, and slow points past
                // that range still count until such a moving point appears.
                if (GeoUtils.distanceMeters(point.latitude, point.longitude, points.get(startIndex).latitude, points.get(startIndex).longitude) > Math
                        .min(straightDistance / 2, 200)
                        && point.rawSpeed >= 0.833333F) {
                    break;
                }
                // Full step durations are summed here, unlike the halved means of the main loop.
                if (point.rawSpeed < 0.833333F) {
                    startPauseDuration += point.duration;
                    startTrimIndex = i;
                }
            }
            // Mirror of the start scan, walking back from endIndex, which is included here, down
            // to startIndex plus one.
            for (int i = endIndex; i > startIndex; --i) {
                TrackPoint point = points.get(i);
                if (GeoUtils.distanceMeters(point.latitude, point.longitude, points.get(endIndex).latitude, points.get(endIndex).longitude) > Math
                        .min(straightDistance / 2, 200)
                        && point.rawSpeed >= 0.833333F) {
                    break;
                }
                if (point.rawSpeed < 0.833333F) {
                    endPauseDuration += point.duration;
                    endTrimIndex = i;
                }
            }
        }

        Route getWay() {
            return way;
        }

        TrackPoint firstPoint() {
            return points.get(startIndex);
        }

        long startTime() {
            return firstPoint().time;
        }

        /**
         * Positive when the segment ends higher than it starts.
         */
        double altitudeChange() {
            return lastPoint().altitude - firstPoint().altitude;
        }

        TrackPoint lastPoint() {
            return points.get(endIndex);
        }

        long endTime() {
            return lastPoint().time;
        }

        /**
         * Metres per second from metres and moving milliseconds; distance includes paused steps
         * while duration does not, and a zero duration, as in a pause segment, yields 0.
         */
        double averageSpeed() {
            return getDuration() > 0 ? distance * 1000 / getDuration() : 0;
        }

        long getDuration() {
            return duration;
        }

        double getPeakSpeed() {
            return peakSpeed;
        }

        /**
         * A wayless segment needs over 400 m of moving distance; a segment on a way needs over a
         * quarter of the way's length, e.g. more than 300 m on a 1200 m way.
         */
        boolean isValid() {
            if (way == null && roadDistance > 400) {
                return true;
            }
            if (way != null && roadDistance > 0 && roadDistance > way.length * 25.0 / 100.0) {
                return true;
            }
            return false;
        }

        /**
         * Highest speed held over five consecutive points: a ring buffer keeps the last five
         * smoothed speeds, seeded with the first point's, and the result is the largest of their
         * minimums. For speeds 10, 12, 30, 11, 12 the lone 30 is ignored and the result is 10.
         */
        double computePeakSpeed() {
            final int MIN_SPEED_POINTS = 5;
            double[] speedPoints = new double[MIN_SPEED_POINTS];
            for (int i = 0; i < MIN_SPEED_POINTS; ++i) {
                speedPoints[i] = firstPoint().smoothedSpeed;
            }
            double peakSpeed = 0;
            for (int i = startIndex; i < endIndex; ++i) {
                TrackPoint point = points.get(i);
                // The slot comes from the absolute point index, which still cycles through all
                // five slots.
                speedPoints[i % MIN_SPEED_POINTS] = point.smoothedSpeed;

                double avgMin = speedPoints[0];
                for (int j = 0; j < MIN_SPEED_POINTS; ++j) {
                    avgMin = Math.min(avgMin, speedPoints[j]);
                }
                if (avgMin > peakSpeed) {
                    peakSpeed = avgMin;
                }
            }
            return peakSpeed;
        }
    };

    /**
     * Metres of steps on points heading downhill or whose main way is in foot mode; reported as
     * downhill distance.
     */
    private double offRoadDistance;
    /**
     * Copied from the track's descent and reported as downhill drop.
     */
    private int totalCount;
    /**
     * Cap for reported peak speeds: the track's own maximum, or the highest smoothed point speed
     * when that is zero.
     */
    private double maxSpeed;
    private ArrayList<TrackPoint> points;
    private ArrayList<Segment> segments;

    public TrackAnalyzer(Track track, OsmData osmData) {
        analyze(track, osmData);
    }

    /**
     * Orders runs by moving time, then count, then length, each descending.
     */
    private static int comparePoints(SkiTrackStats.RunEntry r1, SkiTrackStats.RunEntry r2) {
        int diff;
        if ((diff = Double.compare(r2.movingTime, r1.movingTime)) != 0)
            return diff;
        if ((diff = r2.count - r1.count) != 0)
            return diff;
        return Double.compare(r2.length, r1.length);
    }

    /**
     * Orders lifts by count and total use time, both descending, then by name ascending.
     */
    private static int compareWays(SkiTrackStats.LiftEntry l1, SkiTrackStats.LiftEntry l2) {
        int diff;

        if ((diff = l2.count - l1.count) != 0)
            return diff;
        if (l2.totalUseTime != l1.totalUseTime)
            return Long.compare(l2.totalUseTime, l1.totalUseTime);
        return l1.name.compareTo(l2.name);
    }

    /**
     * Modes 1 to 5 map to themselves, 6 to 9 shift up by one and anything else gives 0; 6 is never
     * returned, which keeps it free for pause segments in buildStats.
     */
    private static int mapRoadClass(int mode) {
        switch (mode) {
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 3;
        case 4:
            return 4;
        case 5:
            return 5;
        case 6:
            return 7;
        case 7:
            return 8;
        case 8:
            return 9;
        case 9:
            return 10;
        }
        return 0;
    }

    /**
     * Rebuilds points and segments from scratch, so calling it again discards earlier results. The
     * windows below read points 0 and 1 unconditionally, so the track needs at least two locations
     * with a non-zero time.
     */
    public void analyze(Track track, OsmData osmData) {
        points = new ArrayList<>();
        segments = new ArrayList<>();
        offRoadDistance = 0;
        totalCount = 0;
        maxSpeed = 0;

        /* convert track locations to internal points */
        TrackPoint prevPoint = null;
        boolean hasSmoothedSpeed = false;

        for (Location trackPoint : track.getPoints()) {
            TrackPoint point = new TrackPoint();
            point.time = trackPoint.getTime();
            // Locations with time 0 are skipped entirely; steps are measured between the kept
            // neighbours.
            if (point.time == 0)
                continue;
            point.latitude = trackPoint.getLatitude();
            point.longitude = trackPoint.getLongitude();
            point.altitude = trackPoint.getAltitude();
            point.smoothedSpeed = trackPoint.getSpeed();
            point.rawSpeed = point.smoothedSpeed; // temporarily set raw speed to speed
            if (point.smoothedSpeed != 0) {
                hasSmoothedSpeed = true;
            }
            // Step values are stored on the earlier point of each pair.
            if (prevPoint != null) {
                prevPoint.duration = point.time - prevPoint.time;
                prevPoint.distance = GeoUtils.distanceMeters(prevPoint.latitude, prevPoint.longitude, point.latitude, point.longitude);
            }
            points.add(point);
            prevPoint = point;
        }
        final int NUM_POINTS = points.size();

        // Only when every location lacks a speed are all speeds derived from steps; a single
        // non-zero speed keeps the location speeds for every point.
        if (!hasSmoothedSpeed) {
            for (Object p : points) {
                ((TrackPoint) p).smoothedSpeed = (float) (((TrackPoint) p).distance * 1000 / ((TrackPoint) p).duration);
            }
        }

        /* assign raw speeds */
        {
            long start = System.currentTimeMillis();
            int begin = 0;
            int low = 1;
            int high = 2;
            final int SMOOTHING_DISTANCE = 50;
            // Three indices slide along the track with begin trailing low and high leading it;
            // lowDist, dist and sub hold cumulative metres from point 0 to low, high and begin.
            // The point at low is assigned once the track from it to high exceeds 50 m.
            double d, lowDist = points.get(begin).distance, dist = lowDist + points.get(low).distance;
            double sub = 0;
            while (high < NUM_POINTS) {
                TrackPoint pointBegin = points.get(begin);
                TrackPoint pointHigh = points.get(high);

                while (low < high && dist - lowDist > SMOOTHING_DISTANCE) {
                    TrackPoint point = points.get(low);
                    d = GeoUtils.distanceMeters(pointBegin.latitude, pointBegin.longitude, pointHigh.latitude, pointHigh.longitude);
                    // Straight-line distance from begin to high over their time gap, so zigzags
                    // between them lower the speed.
                    point.rawSpeed = (float) (d * 1000 / (pointHigh.time - pointBegin.time));
                    lowDist += point.distance;
                    low++;
                }
                if (low < NUM_POINTS) {
                    // begin is pulled forward until it lies no more than 50 m of track behind low.
                    while (begin < low && lowDist - sub > SMOOTHING_DISTANCE) {
                        sub += points.get(begin).distance;
                        begin++;
                    }
                    // high is pushed forward until it lies at least 50 m of track ahead of low;
                    // the last point's step, which is zero, is not added.
                    while (high < NUM_POINTS && dist - lowDist < SMOOTHING_DISTANCE) {
                        if (high < NUM_POINTS - 1) {
                            TrackPoint point = points.get(high);
                            dist += point.distance;
                        }
                        high++;
                    }
                }
            }

            long end = System.currentTimeMillis();
            SylatraLog.logInfo("TrackAnalyzer", "  assign speeds for track points: " + (end - start) + " ms");
        }

        /* assign direction for points */
        {
            long start = System.currentTimeMillis();
            int begin = 0;
            int low = 1;
            int high = 2;
            final int SMOOTHING_DISTANCE = 100;
            double lowDist = points.get(begin).distance, dist = lowDist + points.get(low).distance;
            double sub = 0;
            while (high < NUM_POINTS) {
                TrackPoint pointBegin = points.get(begin);
                TrackPoint pointHigh = points.get(high);

                while (low < high && dist - lowDist > SMOOTHING_DISTANCE) {
                    TrackPoint point = points.get(low);
                    // Only altitude strictly monotonic through begin, the point and high counts;
                    // e.g. 1500, 1490, 1470 gives -30, while a rise of 10 m is treated as flat.
                    if (pointBegin.altitude < point.altitude && point.altitude < pointHigh.altitude) {
                        // Uphill
                        point.direction = (int) (pointHigh.altitude - pointBegin.altitude);
                        if (point.direction < 15)
                        {
                            point.direction = 0;
                        }
                    } else if (pointBegin.altitude > point.altitude && point.altitude > pointHigh.altitude) {
                        // Downhill
                        point.direction = (int) (pointHigh.altitude - pointBegin.altitude);
                        if (point.direction > -15) {
                            point.direction = 0;
                        }
                    } else {
                        point.direction = 0;
                    }
                    lowDist += point.distance;
                    low++;
                }
                if (low < NUM_POINTS) {
                    while (begin < low && lowDist - sub > SMOOTHING_DISTANCE) {
                        sub += points.get(begin).distance;
                        begin++;
                    }
                    while (high < NUM_POINTS && dist - lowDist < SMOOTHING_DISTANCE) {
                        if (high < NUM_POINTS - 1) {
                            TrackPoint point = points.get(high);
                            dist += point.distance;
                        }
                        high++;
                    }
                }
            }
            long end = System.currentTimeMillis();
            SylatraLog.logInfo("TrackAnalyzer", "  assign directions for track points: " + (end - start) + " ms");
        }

        {
            /* assign ways/direction to track points */
            long start = System.currentTimeMillis();
            // Candidate ways depend on each point's direction, so directions must be assigned
            // before this query.
            for (Object p : points) {
                ((TrackPoint) p).ways = osmData.queryWays(((TrackPoint) p).latitude, ((TrackPoint) p).longitude, ((TrackPoint) p).direction, 50);
            }
            long end = System.currentTimeMillis();

            SylatraLog.logInfo("TrackAnalyzer", "  assign ways for track points: " + (end - start) + " ms");
        }

        /* assign main way for all points taken over an interval */
        {
            long start = System.currentTimeMillis();
            int begin = 0;
            int low = 1;
            int high = 2;
            final int SMOOTHING_DISTANCE = 100;
            double sub = 0;
            double lowDist = points.get(begin).distance;
            double dist = lowDist + points.get(low).distance;
            // Each way's weight is the track length in metres, between begin and high, of the
            // points whose ways include it.
            Map<Route, Double> waysWeight = new HashMap<>();

            while (high < NUM_POINTS) {
                while (low < high && dist - lowDist > SMOOTHING_DISTANCE) {
                    TrackPoint currentPoint = points.get(low);

                    // The point takes the heaviest way among those near the point itself; map
                    // order decides which candidate a tie is first compared against.
                    Route maxRoute = null;
                    double maxValue = 0;
                    for (Map.Entry<Route, Double> entry : waysWeight.entrySet()) {
                        if (currentPoint.ways.contains(entry.getKey())) {
                            if (entry.getValue() > maxValue) {
                                maxValue = entry.getValue();
                                maxRoute = entry.getKey();
                            } else if (entry.getValue() == maxValue) {
                                /* tie: the nearest point having only one of both ways decides, looking ahead first, then back */
                                boolean ok = false;
                                // The look-ahead starts at high, skips points near both ways and
                                // gives up at the first point near neither.
                                for (int i = high; i < NUM_POINTS; ++i) {
                                    TrackPoint point = points.get(i);
                                    boolean inStart = point.ways.contains(maxRoute);
                                    boolean addInStart = point.ways.contains(entry.getKey());
                                    if (inStart && !addInStart) {
                                        ok = true;
                                        break;
                                    } else if (!inStart && addInStart) {
                                        ok = true;
                                        maxValue = entry.getValue();
                                        maxRoute = entry.getKey();
                                        break;
                                    } else if (inStart || addInStart) {
                                        continue;
                                    } else {
                                        break;
                                    }
                                }
                                if (!ok) {
                                    // The look-back starts at begin and walks toward the first
                                    // point under the same rules.
                                    for (int i = begin; i >= 0; i--) {
                                        TrackPoint point = points.get(i);
                                        boolean inStart = point.ways.contains(maxRoute);
                                        boolean addInStart = point.ways.contains(entry.getKey());
                                        if (inStart && !addInStart) {
                                            ok = true;
                                            break;
                                        } else if (!inStart && addInStart) {
                                            ok = true;
                                            maxValue = entry.getValue();
                                            maxRoute = entry.getKey();
                                            break;
                                        } else if (inStart || addInStart) {
                                            continue;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                                if (!ok) {
                                    /* prefer the shorter one */
                                    if (maxRoute.length > entry.getKey().length) {
                                        maxValue = entry.getValue();
                                        maxRoute = entry.getKey();
                                    }
                                }
                            }
                        }
                    }

                    currentPoint.mainWay = maxRoute;
                    lowDist += currentPoint.distance;
                    low++;
                }
                if (low < NUM_POINTS) {
                    // Leaving points subtract their step from each of their ways; a way leaves the
                    // map when its weight reaches zero.
                    while (begin < low && lowDist - sub > SMOOTHING_DISTANCE) {
                        TrackPoint pointBegin = points.get(begin);
                        for (Route route : pointBegin.ways) {
                            Double value = waysWeight.get(route);
                            if (value == null) {
                                continue;
                            }
                            value -= pointBegin.distance;
                            if (value <= 0) {
                                waysWeight.remove(route);
                            } else {
                                waysWeight.put(route, value);
                            }
                        }
                        sub += pointBegin.distance;

                        begin++;
                    }
                    // Entering points add their step to every way near them.
                    while (high < NUM_POINTS && dist - lowDist < SMOOTHING_DISTANCE) {
                        if (high < NUM_POINTS - 1) {
                            TrackPoint point = points.get(high);

                            for (Route route : point.ways) {
                                Double value = waysWeight.get(route);
                                if (value == null) {
                                    value = (double) 0;
                                }
                                value += point.distance;
                                waysWeight.put(route, value);
                            }
                            dist += point.distance;
                        }
                        high++;
                    }
                }
            }

            long end = System.currentTimeMillis();
            SylatraLog.logInfo("TrackAnalyzer", "  assign main way for track points: " + (end - start) + " ms");
        }

        /* split track by segments */
        {
            long start = System.currentTimeMillis();

            Segment segment = null;
            int index = 0;
            Route way = null;
            Segment previous = null;
            /* a segment ends where the main way changes; a dropped segment with the same way extends the next one */
            for (Object p : points) {
                TrackPoint point = (TrackPoint) p;
                // Ways are compared by reference, so a different Route object opens a new segment.
                if (way != point.mainWay || segment == null) {
                    if (segment != null) {
                        // previous holds only the last closed segment that was rejected and not
                        // merged; when it shares this way, its points are folded into this
                        // segment.
                        if (previous != null && previous.getWay() == segment.getWay()) {
                            segment.startIndex = previous.startIndex;
                        }

                        /* check if want to append this segment to an existing one */
                        if (!segments.isEmpty() && segments.get(segments.size() - 1).getWay() == segment.getWay()) {
                            /* merge with previous */
                            segments.get(segments.size() - 1).endIndex = segment.endIndex;
                            // Validity is rechecked on the combined range; if still too short, the
                            // earlier accepted segment is removed as well.
                            segments.get(segments.size() - 1).computeStats();
                            if (!segments.get(segments.size() - 1).isValid()) {
                                segments.remove(segments.size() - 1);
                            }
                            segment = null;
                        } else {
                            segment.computeStats();
                            if (segment.isValid()) {
                                segments.add(segment);
                                segment = null;
                            }
                        }
                        // Added or merged segments were set to null first, so previous keeps only
                        // a rejected one.
                        previous = segment;
                    }
                    segment = new Segment();
                    segment.startIndex = index;
                    way = point.mainWay;
                    segment.way = way;
                }
                segment.endIndex = index;
                index++;
            }
            // The last open segment is closed with the same merge-or-add rules, without the
            // previous look-back.
            if (segment != null) {
                /* check last segment */
                if (!segments.isEmpty() && segments.get(segments.size() - 1).getWay() == segment.getWay()) {
                    /* merge with previous */
                    segments.get(segments.size() - 1).endIndex = segment.endIndex;
                    segments.get(segments.size() - 1).computeStats();
                    if (!segments.get(segments.size() - 1).isValid()) {
                        segments.remove(segments.size() - 1);
                    }
                } else {
                    segment.computeStats();
                    if (segment.isValid()) {
                        segments.add(segment);
                    }
                }
            }

            long end = System.currentTimeMillis();
            SylatraLog.logInfo("TrackAnalyzer", "  split track by segments: " + (end - start) + " ms");
        }

        /* move the slow points between a segment and a following vehicle segment into the vehicle segment */
        int i = 1;
        while (i < segments.size()) {
            Segment segment = segments.get(i - 1);
            Segment nextSegment = segments.get(i);
            Route way = nextSegment.getWay();

            // Slow points before a vehicle segment count as waiting for it: its start moves back
            // over them, not past point 0, and the preceding segment's end moves back off them,
            // not past its start, so the wait lands in the vehicle segment's startPauseDuration.
            if (way != null && way.isVehicleMode()) {
                while (true) {
                    TrackPoint point = points.get(nextSegment.startIndex);
                    if (point.rawSpeed < 0.833333F && nextSegment.startIndex != 0) {
                        nextSegment.startIndex--;
                    } else {
                        break;
                    }
                }
                while (true) {
                    TrackPoint point = points.get(segment.endIndex);
                    if (point.rawSpeed < 0.833333F && segment.endIndex > segment.startIndex) {
                        segment.endIndex--;
                    } else {
                        break;
                    }
                }
                segment.computeStats();
                nextSegment.computeStats();
                // If the shortened earlier segment is now too short it is dropped, and i stays put
                // so the new neighbouring pair is checked.
                if (!segment.isValid()) {
                    segments.remove(i - 1);
                    continue;
                }
            }
            i++;
        }

        /* insert a pause segment at the longest stop, either inside a segment or between two segments */
        int minDistanceStart = segments.size();
        // segments.size() means "no candidate" for both indices; at most one pause segment is
        // inserted, for the single longest stop over 15 minutes.
        int minPauseStart = segments.size();
        long minPauseDuration = 15 * 60 * 1000; // ignore the stop under 15 minutes
        Segment prevSegment = null;
        int index = 0;

        for (Segment segment : segments) {
            if (prevSegment != null) {
                long pause = segment.startTime() - prevSegment.endTime();
                // A gap counts the time between the segments plus the trailing and leading pauses;
                // e.g. 10 min between them with 3 min on each side gives 16 min, beating the 15
                // min floor. A gap candidate clears any inside candidate, and vice versa below.
                if (pause + prevSegment.endPauseDuration + segment.startPauseDuration > minPauseDuration) {
                    minPauseDuration = pause + prevSegment.endPauseDuration + segment.startPauseDuration;
                    minPauseStart = segments.size();
                    minDistanceStart = index;
                }
            }
            // Inside candidate: the longest pause within one segment beats the best so far.
            if (segment.longestPause > minPauseDuration) {
                minDistanceStart = segments.size();
                minPauseDuration = segment.longestPause;
                minPauseStart = index;
            }
            index++;
            prevSegment = segment;
        }

        // Inside case: the segment is cut into the part before the pause, the pause itself and the
        // part after, which keeps the same way.
        if (minPauseStart != segments.size()) {
            /* split current segment at pause start */
            Segment minPauseSegment = segments.get(minPauseStart);
            Segment newSegment = new Segment();
            newSegment.startIndex = minPauseSegment.longestPauseEnd;
            newSegment.endIndex = minPauseSegment.endIndex;
            newSegment.way = minPauseSegment.way;

            Segment pauseSegment = new Segment();
            pauseSegment.startIndex = minPauseSegment.longestPauseStart;
            pauseSegment.endIndex = minPauseSegment.longestPauseEnd;
            // The original is shortened only after the copies above have read its old bounds.
            minPauseSegment.endIndex = minPauseSegment.longestPauseStart;
            minPauseSegment.computeStats();
            pauseSegment.computeStats();
            /* special fixup to mark this segment as a pause segment */
            pauseSegment.distance = -1; /* means it is a pause/unused segment */
            pauseSegment.duration = 0; /* means it is a pause/unused segment */

            newSegment.computeStats();

            // The new pieces go right after the original, keeping segments in track order.
            segments.add(minPauseStart + 1, pauseSegment);
            segments.add(minPauseStart + 2, newSegment);
        } else if (minDistanceStart != segments.size()) {
            /* trim the pauses at the end and start of the neighbouring segments and put a pause segment between them */
            Segment newSegment = new Segment();
            // Gap case: minDistanceStart is the later segment, so it is at least 1 here.
            Segment segment = segments.get(minDistanceStart - 1);
            long trimDuration = 0;

            // Steps are dropped from the end until their durations cover endPauseDuration; e.g. 60
            // s of end pause with 20 s steps removes three points. endPauseDuration itself is
            // refreshed only by the computeStats call after the loop.
            while (trimDuration < segment.endPauseDuration && segment.endIndex > segment.startIndex) {
                trimDuration += segment.lastPoint().duration;
                segment.endIndex--;
            }
            segment.computeStats();
            segment = segments.get(minDistanceStart);
            trimDuration = 0;
            while (trimDuration < segment.startPauseDuration && segment.startIndex < segment.endIndex) {
                trimDuration += segment.firstPoint().duration;
                segment.startIndex++;
            }
            segment.computeStats();

            // The pause segment spans from the trimmed end to the trimmed start and has no way.
            newSegment.startIndex = segments.get(minDistanceStart - 1).endIndex;
            newSegment.endIndex = segments.get(minDistanceStart).startIndex;
            /* special fixup to mark this segment as a pause segment */
            newSegment.computeStats();
            newSegment.distance = -1;
            newSegment.duration = 0;
            segments.add(minDistanceStart, newSegment);
        }

        /* compute return stats */
        for (Object p : points) {
            // Downhill direction or a foot-mode main way counts toward offRoadDistance.
            if (((TrackPoint) p).direction < 0 || ((((TrackPoint) p).mainWay != null) && ((TrackPoint) p).mainWay.isFootMode())) {
                offRoadDistance += ((TrackPoint) p).distance;
            }
        }
        /* use the values stored in track */
        totalCount = (int) track.descent;
        // The track's own maximum is preferred; the scan below runs only when it is zero.
        maxSpeed = track.getMaxSpeed();
        if (maxSpeed == 0) {
            for (Object p : points) {
                if (((TrackPoint) p).smoothedSpeed > maxSpeed) {
                    maxSpeed = ((TrackPoint) p).smoothedSpeed;
                }
            }
        }
        // Every final segment gets its sustained five-point peak here, so buildStats never sees
        // the single-point peak from computeStats.
        for (Object s : segments) {
            Segment segment = (Segment) s;
            segment.peakSpeed = segment.computePeakSpeed();
        }
    }

    /**
     * Reads the points and segments left by analyze without changing them, so it can be called
     * repeatedly.
     */
    public SkiTrackStats buildStats() {
        SkiTrackStats result = new SkiTrackStats();

        double totalDistance = 0;
        long totalDuration = 0;

        for (Object s : segments) {
            Segment segment = (Segment) s;
            // Only segments with a net altitude loss count toward the downhill average.
            if (!(segment.altitudeChange() < 0)) {
                continue;
            }
            // Positive distance excludes pause segments marked with -1.
            if (segment.distance > 0) {
                totalDistance += segment.distance;
                totalDuration += segment.getDuration();
            }
        }
        result.downhillDistance = (int) offRoadDistance;
        result.downhillDrop = totalCount;
        // Average downhill speed in metres per second from metres and moving milliseconds.
        result.downhillAvgSpeed = totalDuration > 0 ? totalDistance * 1000 / totalDuration : 0;

        /* runs */
        HashMap<Route, SkiTrackStats.RunEntry> map = new HashMap<>();

        for (Object s : segments) {
            Segment segment = (Segment) s;
            Route way = segment.getWay();
            // Runs are all non-vehicle segments except pause segments; wayless segments, uphill
            // ones included, share one entry under the null key.
            if (way != null && way.isVehicleMode() || !(segment.distance >= 0)) {
                continue;
            }
            SkiTrackStats.RunEntry entry = map.get(way);
            if (entry == null) {
                entry = new SkiTrackStats.RunEntry();
                map.put(way, entry);
                if (way != null) {
                    entry.name = way.title;
                    entry.type = mapRoadClass(way.mode);
                } else {
                    entry.name = AppContext.instance.context.getString(R.string.unnamed_run);
                    entry.type = 2;
                }
            }
            entry.count += 1;
            entry.movingTime += segment.getDuration();
            result.downhillTime += segment.getDuration();
            entry.length += segment.distance;
            // An entry's maximum is its best segment peak, capped at the track maximum.
            if (segment.getPeakSpeed() > entry.maxSpeed) {
                entry.maxSpeed = Math.min(maxSpeed, segment.getPeakSpeed());
            }
        }

        result.runs.addAll(map.values());
        /* lifts */
        HashMap<Route, SkiTrackStats.LiftEntry> mapLifts = new HashMap<>();

        for (Object s : segments) {
            Segment segment = (Segment) s;
            Route way = segment.getWay();
            // A lift ride counts only when the segment covers at least half the lift length, e.g.
            // 500 m of a 1000 m lift.
            if (way == null || !way.isVehicleMode() || !(segment.distance >= way.length / 2.0)) {
                continue;
            }
            SkiTrackStats.LiftEntry entry = mapLifts.get(way);
            if (entry == null) {
                entry = new SkiTrackStats.LiftEntry();
                mapLifts.put(way, entry);
                entry.name = way.title;
                entry.type = mapRoadClass(way.mode);
            }
            entry.count += 1;
            // Wait time is the slow time at the segment start, including the waiting points moved
            // in during analyze.
            entry.totalWaitTime += segment.startPauseDuration;
            entry.totalUseTime += segment.getDuration();
        }

        result.lifts.addAll(mapLifts.values());

        /* segments */
        for (Object s : segments) {
            Segment segment = (Segment) s;
            Route way = segment.getWay();
            SkiTrackStats.SegmentEntry new_segment = new SkiTrackStats.SegmentEntry();
            new_segment.startTime = segment.startTime();
            new_segment.movingTime = segment.getDuration();
            new_segment.indexBegin = segment.startIndex;
            new_segment.indexEnd = segment.endIndex;
            // Pause segments are recognised by the -1 distance marker and get type 6, which
            // mapRoadClass never produces.
            if (segment.distance == -1) {
                new_segment.type = 6;
                new_segment.name = AppContext.instance.context.getString(R.string.unnamed_segment);
            } else if (way == null) {
                // Wayless segments get type 1 when they end higher than they start, otherwise 2,
                // and no name.
                if (segment.altitudeChange() > 0) {
                    new_segment.type = 1;
                } else {
                    new_segment.type = 2;
                }
            } else {
                new_segment.type = mapRoadClass(way.mode);
                new_segment.name = way.title;
            }
            // Wait time is reported only for entry types that count as lifts.
            if (segment.startPauseDuration > 0 && new_segment.isLiftType()) {
                new_segment.waitTime = segment.startPauseDuration;
            }
            new_segment.avgSpeed = segment.averageSpeed();
            new_segment.maxSpeed = Math.min(maxSpeed, segment.getPeakSpeed());
            result.segments.add(new_segment);
        }

        // Runs and lifts come from HashMap values in no set order, so sorting gives them a fixed
        // order.
        Collections.sort(result.runs, (r1, r2) -> comparePoints(r1, r2));
        Collections.sort(result.lifts, (l1, l2) -> compareWays(l1, l2));

        return result;
    }
}
