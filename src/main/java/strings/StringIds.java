/*
 * Each constant copies the R.string id of the same name, so renaming or removing one of those
 * string resources stops this class from compiling until its constant follows.
 */
package strings;

import com.sylatra.R;

/**
 * String resource ids that UiStrings.loadStrings reads into its unit and status texts.
 */
public final class StringIds {
    public static final int less_than_a_minute = R.string.less_than_a_minute;
    /**
     * These two names are near-identical but are separate resources with different ids, so
     * swapping one for the other changes the text a reader gets.
     */
    public static final int less_than_one_minute = R.string.less_than_one_minute;
    public static final int hours_minutes = R.string.hours_minutes;
    public static final int days_hours_minutes = R.string.days_hours_minutes;
    public static final int km_per_hour = R.string.km_per_hour;
    public static final int miles_per_hour = R.string.miles_per_hour;
    public static final int knots = R.string.knots;
    public static final int one_meter = R.string.one_meter;
    public static final int meters = R.string.meters;
    public static final int meter_unit = R.string.meter_unit;
    public static final int kilometer_unit = R.string.kilometer_unit;
    public static final int feet_unit = R.string.feet_unit;
    public static final int miles_unit = R.string.miles_unit;
    public static final int nautical_miles_unit = R.string.nautical_miles_unit;
    /**
     * The constants from here on are status texts, and the ones above are duration, speed and
     * distance units; the order carries no meaning.
     */
    public static final int offline = R.string.offline;
    public static final int updating_location = R.string.updating_location;
    public static final int at_preposition = R.string.at_preposition;
    public static final int downloading = R.string.downloading;
    public static final int installing = R.string.installing;
    public static final int uploading_to_sylatra = R.string.uploading_to_sylatra;
    public static final int custom_map = R.string.custom_map;
    public static final int installed_update_available = R.string.installed_update_available;
    public static final int update_available = R.string.update_available;
    public static final int new_version_available = R.string.new_version_available;
    public static final int installed = R.string.installed;

    /**
     * The class only holds constants, so the private constructor keeps it from being instantiated.
     */
    private StringIds() {
    }
}
