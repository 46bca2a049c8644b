/*
 * Holds the user-facing texts as shared static fields that start with English defaults.
 * loadStrings replaces every one of them from the app resources. Until loadStrings runs, code that
 * reads these fields gets the English texts, and once it runs all readers see the resource values.
 * The duration texts are format patterns that take numbered integer arguments.
 */
package com.sylatra;

import android.content.res.Resources;

import strings.StringIds;

public abstract class UiStrings {

    protected static String lessThanAMinute = "less than a minute";
    protected static String lessThanOneMinute = "< 1 minute";
    /**
     * Positional patterns for String.format. For example, 2 and 5 give "2h 5m", and 1, 2 and 3 in
     * the days pattern give "1d 2h 3m". Resource versions must keep the same argument order and
     * types.
     */
    protected static String hoursMinutes = "%1$dh %2$dm";
    protected static String daysHoursMinutes = "%1$dd %2$dh %3$dm";
    protected static String kmPerHour = "km/h";
    protected static String milesPerHour = "mph";
    protected static String knots = "kn";
    protected static String oneMeter = "1 meter";
    protected static String meters = "meters";
    protected static String meterUnit = "m";
    protected static String kilometerUnit = "km";
    protected static String feetUnit = "ft";
    protected static String milesUnit = "mi";
    protected static String nauticalMilesUnit = "NM";
    protected static String offline = "Offline";
    protected static String updatingLocation = "Updating location...";
    protected static String atPreposition = "at";
    protected static String downloading = "Downloading...";
    protected static String installing = "Installing...";
    protected static String uploadingToSylatra = "Uploading to Sylatra";
    protected static String customMap = "Your custom map";
    protected static String installedUpdateAvailable = "Installed, update available";
    protected static String updateAvailable = "Update available";
    protected static String newVersionAvailable = "New version available";
    protected static String installed = "Installed";

    /**
     * The fields are assigned one at a time. If a lookup throws, such as
     * Resources.NotFoundException for a missing id, the fields before it hold resource texts and
     * the rest keep their earlier values.
     */
    public static void loadStrings(Resources res) {
        lessThanAMinute = res.getString(StringIds.less_than_a_minute);
        lessThanOneMinute = res.getString(StringIds.less_than_one_minute);
        hoursMinutes = res.getString(StringIds.hours_minutes);
        daysHoursMinutes = res.getString(StringIds.days_hours_minutes);
        kmPerHour = res.getString(StringIds.km_per_hour);
        milesPerHour = res.getString(StringIds.miles_per_hour);
        knots = res.getString(StringIds.knots);
        oneMeter = res.getString(StringIds.one_meter);
        meters = res.getString(StringIds.meters);
        meterUnit = res.getString(StringIds.meter_unit);
        kilometerUnit = res.getString(StringIds.kilometer_unit);
        feetUnit = res.getString(StringIds.feet_unit);
        milesUnit = res.getString(StringIds.miles_unit);
        nauticalMilesUnit = res.getString(StringIds.nautical_miles_unit);
        offline = res.getString(StringIds.offline);
        updatingLocation = res.getString(StringIds.updating_location);
        atPreposition = res.getString(StringIds.at_preposition);
        downloading = res.getString(StringIds.downloading);
        installing = res.getString(StringIds.installing);
        uploadingToSylatra = res.getString(StringIds.uploading_to_sylatra);
        customMap = res.getString(StringIds.custom_map);
        installedUpdateAvailable = res.getString(StringIds.installed_update_available);
        updateAvailable = res.getString(StringIds.update_available);
        newVersionAvailable = res.getString(StringIds.new_version_available);
        installed = res.getString(StringIds.installed);
    }

}
