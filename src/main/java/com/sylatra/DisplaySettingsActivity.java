/*
 * Builds a display settings screen in code whose controls start from the shared UserInfo held by
 * AppState and write every change straight back to it. The activity gets this fragment from
 * createSettingsFragment. onCreatePreferences first swaps the placeholder labels in the static
 * entry arrays for localized strings, then calls buildScreen. Each list preference keeps its
 * summary equal to the chosen label, while the check boxes only flip a boolean. None of the
 * preferences persist to SharedPreferences, and only a distance unit change also pushes settings
 * through WearManager.
 */
package com.sylatra;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

/**
 * Activity allows the user to modify display settings
 */
public class DisplaySettingsActivity extends SettingsActivity {
    /**
     * Called by the settings activity to get the fragment it hosts; a new instance is returned on
     * each call.
     */
    @Override
    BasePreferenceFragment createSettingsFragment() {
        return new PreferencesFragment();
    }

    public static class PreferencesFragment extends BasePreferenceFragment {
        /**
         * These labels are placeholders that onCreatePreferences overwrites with localized strings
         * before the screen is built; position i must stay paired with distanceUnitValues[i].
         */
        private static final CharSequence[] distanceUnitEntries =
                new CharSequence[]{ "Feet/Miles", "Meters/Kilometers", "Meters/Miles", "Nautical" };
        // Each value is the long distance unit followed by the short one
        private static final CharSequence[] distanceUnitValues =
                new CharSequence[]{ "14", "28", "18", "38" };

        /**
         * Placeholder labels replaced in onCreatePreferences; each index pairs with the same index
         * in orientationValues.
         */
        private static final CharSequence[] orientationEntries =
                new CharSequence[]{ "Use device settings", "Portrait", "Landscape" };
        /**
         * Stored as decimal strings of the Configuration orientation constants so that
         * onOrientationChanged can turn them back into ints with Integer.parseInt.
         */
        private static final CharSequence[] orientationValues =
                new CharSequence[]{ Integer.toString(Configuration.ORIENTATION_UNDEFINED),
                                    Integer.toString(Configuration.ORIENTATION_PORTRAIT),
                                    Integer.toString(Configuration.ORIENTATION_LANDSCAPE) };
        /**
         * Placeholder labels replaced in onCreatePreferences, in the same order as
         * locationMarkerValues.
         */
        private static final CharSequence[] locationMarkerEntries =
                new CharSequence[]{ "Circle", "Arrow" };
        /**
         * These strings are parsed straight into the marker id that UserInfo stores, so "0" and
         * "1" must stay valid integers.
         */
        private static final CharSequence[] locationMarkerValues =
                new CharSequence[]{ Integer.toString(0),
                                    Integer.toString(1) };
        /**
         * Turns the chosen value into its list index and stores the matching long/short pair. For
         * example, choosing "18" gives index 2, so setDistanceUnits(1, 8) runs, which matches the
         * digits buildScreen later joins back into "18". The summary is set from the same index so
         * it shows the localized label. Returning true lets the ListPreference keep the new value.
         */
        private static boolean onDistanceUnitsChanged(UserInfo settings, Preference preference, Object newValue) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue((String) newValue);
            preference.setSummary(listPreference.getEntries()[index]);

            switch (index) {
                case 0:
                    settings.setDistanceUnits(1, 4);
                    break;
                case 1:
                    settings.setDistanceUnits(2, 8);
                    break;
                case 2:
                    settings.setDistanceUnits(1, 8);
                    break;
                case 3:
                    settings.setDistanceUnits(3, 8);
                    break;
            }

            // Only distance units are forwarded here; the other handlers change UserInfo alone.
            WearManager.INSTANCE.sendSettings();

            // With persistence off, accepting the change touches only the in-memory preference
            // value; UserInfo is the only lasting store.
            return true;
        }



        /**
         * The summary comes from the list index, while the stored marker is the value string
         * parsed as an int; for example, "1" stores 1.
         */
        private static boolean onLocationMarkerChanged(UserInfo settings, Preference preference, Object newValue) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue((String) newValue);
            preference.setSummary(listPreference.getEntries()[index]);

            settings.setLocationMarker(Integer.parseInt(newValue.toString()));

            return true;
        }

        /**
         * Same pattern as the marker handler: the label is found by index, and the value string is
         * parsed into the Configuration orientation int that UserInfo keeps.
         */
        private static boolean onOrientationChanged(UserInfo settings, Preference preference, Object newValue) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue((String) newValue);
            preference.setSummary(listPreference.getEntries()[index]);
            settings.setDisplayOrientation(Integer.parseInt(newValue.toString()));
            return true;
        }

        /**
         * A CheckBoxPreference delivers a Boolean, so toString followed by parseBoolean yields the
         * new checked state; the same conversion repeats in the check box handlers below.
         */
        private static boolean onKeepScreenOnChanged(UserInfo settings, Preference preference, Object newValue) {
            settings.setKeepScreenOn(Boolean.parseBoolean(newValue.toString()));
            return true;
        }
        private static boolean onShowMapScaleChanged(UserInfo settings, Preference preference, Object newValue) {
            settings.setShowMapScale(Boolean.parseBoolean(newValue.toString()));
            return true;
        }
        private static boolean onShowCompassChanged(UserInfo settings, Preference preference, Object newValue) {
            settings.setShowCompass(Boolean.parseBoolean(newValue.toString()));
            return true;
        }
        private static boolean onShowCurrentAltitudeChanged(UserInfo settings, Preference preference, Object newValue) {
            settings.setShowCurrentAltitude(Boolean.parseBoolean(newValue.toString()));
            return true;
        }
        private static boolean onShowCurrentSpeedChanged(UserInfo settings, Preference preference, Object newValue) {
            settings.setShowCurrentSpeed(Boolean.parseBoolean(newValue.toString()));
            return true;
        }
        private static boolean onShowZoomButtonsChanged(UserInfo settings, Preference preference, Object newValue) {
            settings.setShowZoomButtons(Boolean.parseBoolean(newValue.toString()));
            return true;
        }

        /**
         * Creates every preference in code, in the order they appear on screen. Each one starts
         * from the current UserInfo value and gets a listener that writes back to that same
         * UserInfo instance.
         */
        private PreferenceScreen buildScreen() {
            final Context context = requireContext();
            PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(context);
            // Fetched once and captured by every listener lambda, so all handlers update the same
            // object.
            UserInfo settings = AppState.INSTANCE.getUserInfo();

            ListPreference distanceUnits = new ListPreference(context);
            distanceUnits.setEntries(distanceUnitEntries);
            distanceUnits.setEntryValues(distanceUnitValues);
            distanceUnits.setDialogTitle(R.string.pref_title_distance_units);
            distanceUnits.setKey("distance_units");
            distanceUnits.setTitle(R.string.pref_title_distance_units);
            // Cleared first and then replaced with the label of the current value once that value
            // is known.
            distanceUnits.setSummary("");
            // Not persistent, so neither setValue below nor a user change writes to
            // SharedPreferences; UserInfo alone holds the setting.
            distanceUnits.setPersistent(false);
            // The listener is attached before setValue, but a value set from code does not go
            // through the change listener, so the handler runs only on user choices.
            distanceUnits.setOnPreferenceChangeListener((preference, newValue) -> onDistanceUnitsChanged(settings, preference, newValue));
            // Rebuilds the entry value by joining long and short units as digits; for example,
            // long 2 and short 8 give "28", which is index 1. The stored pair must match one of
            // the four values for the summary lookup to find an index.
            String unitValue = Integer.toString(settings.getDistanceUnitsLong()) + Integer.toString(settings.getDistanceUnitsShort());
            distanceUnits.setValue(unitValue);
            distanceUnits.setSummary(distanceUnits.getEntries()[distanceUnits.findIndexOfValue(unitValue)]);
            preferenceScreen.addPreference(distanceUnits);

            ListPreference locationMarkerStyle = new ListPreference(context);
            locationMarkerStyle.setEntries(locationMarkerEntries);
            locationMarkerStyle.setEntryValues(locationMarkerValues);
            locationMarkerStyle.setDialogTitle(R.string.pref_title_your_location_marker);
            locationMarkerStyle.setKey("location_marker");
            locationMarkerStyle.setTitle(R.string.pref_title_your_location_marker);
            locationMarkerStyle.setSummary("");
            locationMarkerStyle.setPersistent(false);
            locationMarkerStyle.setOnPreferenceChangeListener((preference, newValue) -> onLocationMarkerChanged(settings, preference, newValue));
            // The unitValue variable is reused to hold the marker id as a string that must equal
            // one of locationMarkerValues.
            unitValue = Integer.toString(settings.getLocationMarker());
            locationMarkerStyle.setValue(unitValue);
            locationMarkerStyle.setSummary(locationMarkerStyle.getEntries()[locationMarkerStyle.findIndexOfValue(unitValue)]);
            preferenceScreen.addPreference(locationMarkerStyle);

            ListPreference displayOrientation = new ListPreference(context);
            displayOrientation.setEntries(orientationEntries);
            displayOrientation.setEntryValues(orientationValues);
            displayOrientation.setDialogTitle(R.string.pref_title_display_orientation);
            displayOrientation.setKey("display_orientation");
            displayOrientation.setTitle(R.string.pref_title_display_orientation);
            displayOrientation.setSummary("");
            displayOrientation.setPersistent(false);
            displayOrientation.setOnPreferenceChangeListener((preference, newValue) -> onOrientationChanged(settings, preference, newValue));
            // The stored orientation is turned back into a string so it can be matched against
            // orientationValues.
            unitValue = Integer.toString(settings.getDisplayOrientation());
            displayOrientation.setValue(unitValue);
            displayOrientation.setSummary(displayOrientation.getEntries()[displayOrientation.findIndexOfValue(unitValue)]);
            preferenceScreen.addPreference(displayOrientation);

            // The check boxes follow one pattern: a fixed key and title, no persistence, a
            // listener into UserInfo, and the checked state read from UserInfo.
            CheckBoxPreference keepMapOnScreen =
                    new CheckBoxPreference(context);
            keepMapOnScreen.setKey("keepscreenon");
            keepMapOnScreen.setTitle(R.string.pref_keep_screen_on);
            keepMapOnScreen.setPersistent(false);
            keepMapOnScreen.setOnPreferenceChangeListener((preference, newValue) -> onKeepScreenOnChanged(settings, preference, newValue));
            keepMapOnScreen.setChecked(settings.isKeepScreenOn());
            preferenceScreen.addPreference(keepMapOnScreen);

            CheckBoxPreference showMapScale =
                    new CheckBoxPreference(context);
            showMapScale.setKey("showmapscale");
            showMapScale.setTitle(R.string.pref_show_map_scale);
            // Only the map scale box has a fixed summary line.
            showMapScale.setSummary(R.string.pref_lbl_show_map_scale);
            showMapScale.setPersistent(false);
            showMapScale.setOnPreferenceChangeListener((preference, newValue) -> onShowMapScaleChanged(settings, preference, newValue));
            showMapScale.setChecked(settings.isShowMapScale());
            preferenceScreen.addPreference(showMapScale);

            CheckBoxPreference showMapCompass =
                    new CheckBoxPreference(context);
            showMapCompass.setKey("showcompass");
            showMapCompass.setTitle(R.string.pref_show_compass);
            showMapCompass.setPersistent(false);
            showMapCompass.setOnPreferenceChangeListener((preference, newValue) -> onShowCompassChanged(settings, preference, newValue));
            showMapCompass.setChecked(settings.isShowCompass());
            preferenceScreen.addPreference(showMapCompass);

            CheckBoxPreference showCurrentAltitude =
                    new CheckBoxPreference(context);
            showCurrentAltitude.setKey("showcurrentaltitude");
            showCurrentAltitude.setTitle(R.string.pref_show_current_altitude);
            showCurrentAltitude.setPersistent(false);
            showCurrentAltitude.setOnPreferenceChangeListener((preference, newValue) -> onShowCurrentAltitudeChanged(settings, preference, newValue));
            showCurrentAltitude.setChecked(settings.isShowCurrentAltitude());
            preferenceScreen.addPreference(showCurrentAltitude);

            CheckBoxPreference showCurrentSpeed =
                    new CheckBoxPreference(context);
            showCurrentSpeed.setKey("showcurrentspeed");
            showCurrentSpeed.setTitle(R.string.pref_show_current_speed);
            showCurrentSpeed.setPersistent(false);
            showCurrentSpeed.setOnPreferenceChangeListener((preference, newValue) -> onShowCurrentSpeedChanged(settings, preference, newValue));
            showCurrentSpeed.setChecked(settings.isShowCurrentSpeed());
            preferenceScreen.addPreference(showCurrentSpeed);

            CheckBoxPreference showZoomButtons =
                    new CheckBoxPreference(context);
            showZoomButtons.setKey("showzoombuttons");
            showZoomButtons.setTitle(R.string.pref_show_zoom_buttons);
            showZoomButtons.setPersistent(false);
            showZoomButtons.setOnPreferenceChangeListener((preference, newValue) -> onShowZoomButtonsChanged(settings, preference, newValue));
            showZoomButtons.setChecked(settings.isShowZoomButtons());
            preferenceScreen.addPreference(showZoomButtons);

            return preferenceScreen;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Overwrites the shared static arrays in place with strings from resources, so the
            // labels follow the current locale each time the fragment is created. This must run
            // before buildScreen hands the arrays to the list preferences.
            distanceUnitEntries[0] = getString(R.string.distance_units_feet_miles);
            distanceUnitEntries[1] = getString(R.string.distance_units_meters_kilometers);
            distanceUnitEntries[2] = getString(R.string.distance_units_meters_miles);
            distanceUnitEntries[3] = getString(R.string.distance_units_nautical);

            orientationEntries[0] = getString(R.string.pref_lbl_display_auto);
            orientationEntries[1] = getString(R.string.pref_lbl_display_portrait);
            orientationEntries[2] = getString(R.string.pref_lbl_display_landscape);

            locationMarkerEntries[0] = getString(R.string.pref_lbl_your_location_marker_circle);
            locationMarkerEntries[1] = getString(R.string.pref_lbl_your_location_marker_arrow);

            // The screen built in code replaces any XML resource, and rootKey is not used.
            setPreferenceScreen(buildScreen());
        }
    }

}
