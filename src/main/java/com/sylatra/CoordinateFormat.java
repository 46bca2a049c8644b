package com.sylatra;

import android.content.Context;
import android.location.Location;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats coordinates, distances, speeds, altitudes, times and durations for display, using the
 * unit strings of UiStrings. Unit codes are those of the display settings: short units 4 = feet and
 * 8 = meters; long units 1 = miles, 2 = kilometers and 3 = nautical miles.
 */
public abstract class CoordinateFormat extends UiStrings {

    private static final double METERS_PER_FOOT = 0.3048;
    private static final double METERS_PER_MILE = 1609.344;
    private static final double METERS_PER_NAUTICAL_MILE = 1852.0;

    /**
     * The number and date formats follow the locale of the last reloadStrings call. They are not
     * thread-safe, so every use holds the class lock.
     */
    private static NumberFormat numberFormat = NumberFormat.getInstance();
    private static DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    // The log line prefix stays the same in every locale.
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * The units a text is formatted in: units is the short unit (4 feet, 8 meters) and longUnits
     * the long one (1 miles, 2 kilometers, 3 nautical miles).
     */
    public static class ExportOptions {
        public final int units;
        public final int longUnits;

        public ExportOptions(int shortUnits, int longUnits) {
            this.units = shortUnits;
            this.longUnits = longUnits;
        }
    }

    /**
     * Rebuilds the locale dependent formats. Called after UiStrings.loadStrings on a change of
     * language.
     */
    public static synchronized void reloadStrings() {
        numberFormat = NumberFormat.getInstance();
        timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    }

    private static synchronized String formatNumber(double value, int maxFractionDigits) {
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(maxFractionDigits);
        return numberFormat.format(value);
    }

    /**
     * Same as formatDuration(context, ms, false).
     */
    public static String formatDuration(Context context, long ms) {
        return formatDuration(context, ms, false);
    }

    /**
     * Whole minutes as "2h 5m", or with days once a day is reached. Below one minute the text is
     * "less than a minute", or "< 1 minute" when shortText is set.
     */
    public static String formatDuration(Context context, long ms, boolean shortText) {
        long minutes = ms / 60000L;
        if (minutes < 1) {
            return shortText ? lessThanOneMinute : lessThanAMinute;
        }
        long hours = minutes / 60;
        minutes = minutes % 60;
        if (hours < 24) {
            return String.format(hoursMinutes, hours, minutes);
        }
        return String.format(daysHoursMinutes, hours / 24, hours % 24, minutes);
    }

    public static String formatShortDistance(double meters, int shortUnits) {
        if (shortUnits == 4) {
            return Math.round(meters / METERS_PER_FOOT) + " " + feetUnit;
        }
        return Math.round(meters) + " " + meterUnit;
    }

    /**
     * Two decimals below 10, one below 100 and none above, e.g. "1.25 km", "12.5 km", "125 km".
     */
    public static String formatLongDistance(double meters, int longUnits) {
        double value = meters / metersPerLongUnit(longUnits);
        int digits = value < 10 ? 2 : value < 100 ? 1 : 0;
        return formatNumber(value, digits) + " " + longUnitName(longUnits);
    }

    /**
     * With shortBelowOneUnit set, a distance shorter than one long unit is given in the short unit,
     * e.g. 800 m rather than 0.8 km, or 2000 ft rather than 0.38 mi.
     */
    public static String formatDistance(double meters, int shortUnits, int longUnits, boolean shortBelowOneUnit) {
        if (shortBelowOneUnit && meters < metersPerLongUnit(longUnits)) {
            return formatShortDistance(meters, shortUnits);
        }
        return formatLongDistance(meters, longUnits);
    }

    public static String formatDistance(double meters, ExportOptions options) {
        return formatDistance(meters, options.units, options.longUnits, true);
    }

    /**
     * The speed is in meters per second and is shown in the speed unit of the long unit.
     */
    public static String formatSpeed(double metersPerSecond, ExportOptions options) {
        double value;
        if (options.longUnits == 1) {
            value = metersPerSecond * 3600 / METERS_PER_MILE;
        } else if (options.longUnits == 3) {
            value = metersPerSecond * 3600 / METERS_PER_NAUTICAL_MILE;
        } else {
            value = metersPerSecond * 3.6;
        }
        return formatNumber(value, 1) + " " + speedUnitName(options.longUnits);
    }

    public static String formatAltitude(double meters, ExportOptions options) {
        if (options.units == 4) {
            return Math.round(meters / METERS_PER_FOOT) + " " + feetUnit;
        }
        return Math.round(meters) + " " + meterUnit;
    }

    public static String speedUnitName(int longUnits) {
        if (longUnits == 1) return milesPerHour;
        if (longUnits == 3) return knots;
        return kmPerHour;
    }

    public static String elevationUnitName(int shortUnits) {
        return shortUnits == 4 ? feetUnit : meterUnit;
    }

    private static String longUnitName(int longUnits) {
        if (longUnits == 1) return milesUnit;
        if (longUnits == 3) return nauticalMilesUnit;
        return kilometerUnit;
    }

    private static double metersPerLongUnit(int longUnits) {
        if (longUnits == 1) return METERS_PER_MILE;
        if (longUnits == 3) return METERS_PER_NAUTICAL_MILE;
        return 1000.0;
    }

    /**
     * Date and time in the time zone of the place when it is known, otherwise in the device's.
     */
    public static synchronized String formatTime(long time, TimeZoneInfo timeZone) {
        timeFormat.setTimeZone(timeZone != null ? TimeZone.getTimeZone(timeZone.timeZoneId) : TimeZone.getDefault());
        return timeFormat.format(new Date(time));
    }

    /**
     * The prefix of a log line, e.g. "2024-03-05 14:07:09.120".
     */
    public static String formatTimestamp(long time) {
        synchronized (timestampFormat) {
            return timestampFormat.format(new Date(time));
        }
    }

    /**
     * Decimal degrees with a point, e.g. "47.123456", which parseCoordinate reads back.
     */
    public static String formatCoordinate(double degrees) {
        return String.format(Locale.US, "%.6f", degrees);
    }

    /**
     * Reads degrees as "47.5", "47:30" or "47:30:00", with an optional leading minus. Throws
     * IllegalArgumentException or NullPointerException for text that is not a coordinate.
     */
    public static double parseCoordinate(String text) {
        return Location.convert(text);
    }
}
