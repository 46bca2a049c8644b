package com.sylatra;

import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The formats, conversions and comparisons that the jobs rest on, with the strings
 * MapApp loads.
 */
public class SharedRulesTest extends AppTest {

    @Test
    public void coordinateFormat_unitsAndDurations() {
        // The four unit systems of the display settings (long, short): below one long unit the
        // short unit is used, as ScaleView switches.
        assertEquals("984 ft", CoordinateFormat.formatDistance(300, 4, 1, true));
        assertEquals("1.24 mi", CoordinateFormat.formatDistance(2000, 4, 1, true));
        assertEquals("800 m", CoordinateFormat.formatDistance(800, 8, 2, true));
        assertEquals("1 km", CoordinateFormat.formatDistance(1000, 8, 2, true));
        assertEquals("1500 m", CoordinateFormat.formatDistance(1500, 8, 1, true));
        assertEquals("1800 m", CoordinateFormat.formatDistance(1800, 8, 3, true));
        assertEquals("2 NM", CoordinateFormat.formatDistance(3704, 8, 3, true));
        // Decimals: two below 10 units, one below 100, none above.
        assertEquals("0.8 km", CoordinateFormat.formatDistance(800, 8, 2, false));
        assertEquals("1.25 km", CoordinateFormat.formatLongDistance(1249.9, 2));
        assertEquals("12.3 km", CoordinateFormat.formatLongDistance(12345, 2));
        assertEquals("1,235 km", CoordinateFormat.formatLongDistance(1234567, 2));

        // Speed from m/s, in the speed unit of the long unit; altitude in the short unit.
        CoordinateFormat.ExportOptions metric = new CoordinateFormat.ExportOptions(8, 2);
        CoordinateFormat.ExportOptions imperial = new CoordinateFormat.ExportOptions(4, 1);
        CoordinateFormat.ExportOptions nautical = new CoordinateFormat.ExportOptions(8, 3);
        assertEquals("36 km/h", CoordinateFormat.formatSpeed(10, metric));
        assertEquals("22.4 mph", CoordinateFormat.formatSpeed(10, imperial));
        assertEquals("19.4 kn", CoordinateFormat.formatSpeed(10, nautical));
        assertEquals("328 ft", CoordinateFormat.formatAltitude(100, imperial));
        assertEquals("100 m", CoordinateFormat.formatAltitude(100.4, nautical));

        Context context = RuntimeEnvironment.getApplication();
        assertEquals("less than a minute", CoordinateFormat.formatDuration(context, 59999));
        assertEquals("< 1 minute", CoordinateFormat.formatDuration(context, 59999, true));
        assertEquals("0h 1m", CoordinateFormat.formatDuration(context, 60000));
        assertEquals("2h 5m", CoordinateFormat.formatDuration(context, (125 * 60 + 59) * 1000L));
        assertEquals("1d 2h 3m", CoordinateFormat.formatDuration(context, (26 * 60 + 3) * 60000L));
    }

    @Test
    public void geoUtils_conversionsDistanceAndGeoid() {
        assertEquals(36.0, GeoUtils.toKph(10), 1e-9);
        // One degree on the WGS84 ellipsoid at the equator: 110574 m north, 111319 m east.
        assertEquals(110574, GeoUtils.distanceMeters(0, 0, 1, 0), 2);
        assertEquals(111319, GeoUtils.distanceMeters(0, 0, 0, 1), 2);
        assertEquals(GeoUtils.distanceMeters(48, 11, 52, 13), GeoUtils.distanceMeters(52, 13, 48, 11), 1e-3);
        assertEquals(0, GeoUtils.distanceMeters(48, 11, 48, 11), 0);

        // The platform geoid: about +47 m over Munich, about -100 m at the Indian Ocean low.
        double munich = Geoid.height(48.14, 11.58);
        assertTrue("Munich " + munich, munich > 40 && munich < 55);
        double indianOcean = Geoid.height(5, 78);
        assertTrue("Indian Ocean " + indianOcean, indianOcean < -90 && indianOcean > -110);
    }

    @Test
    public void locationComparator_betterFix() {
        long t = 1_700_000_000_000L;
        Location current = fix("gps", t, 10);
        assertFalse(LocationComparator.isBetterLocation(null, current));
        assertTrue(LocationComparator.isBetterLocation(current, null));
        // More than two minutes decides whatever the accuracy.
        assertTrue(LocationComparator.isBetterLocation(fix("network", t + 120001, 1000), current));
        assertFalse(LocationComparator.isBetterLocation(fix("gps", t - 120001, 1), current));
        // Within two minutes: more accurate wins even when older.
        assertTrue(LocationComparator.isBetterLocation(fix("network", t - 60000, 5), current));
        assertTrue(LocationComparator.isBetterLocation(fix("network", t + 1000, 10), current));
        assertFalse(LocationComparator.isBetterLocation(fix("gps", t - 1000, 10), current));
        assertFalse(LocationComparator.isBetterLocation(fix("gps", t, 10), current));
        // Newer and less accurate: only from the same provider and by at most 200 m.
        assertTrue(LocationComparator.isBetterLocation(fix("gps", t + 120000, 210), current));
        assertFalse(LocationComparator.isBetterLocation(fix("gps", t + 1000, 211), current));
        assertFalse(LocationComparator.isBetterLocation(fix("network", t + 1000, 50), current));
        assertTrue(LocationComparator.isBetterLocation(fix(null, t + 1000, 50), fix(null, t, 10)));
        assertFalse(LocationComparator.isBetterLocation(fix(null, t + 1000, 50), current));
    }

    private static Location fix(String provider, long time, float accuracy) {
        Location l = new Location(provider);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }
}
