/*
 * Builds the tracking settings screen in code and keeps each control in step with the shared
 * TrackingPrefs and UserInfo stores. The activity supplies a fragment whose createPreferenceScreen
 * reads the current values, fills list and checkbox preferences, and wires change listeners that
 * write each choice straight back, since no preference here saves itself. Heart-rate availability
 * comes from two WearManager LiveData values that the fragment observes, and showing photos
 * depends on a storage permission handled through EasyPermissions callbacks. Autostop locations
 * are picked in SelectPlaceActivity under request codes 35 and 36; onActivityResult stores the
 * result and starts a geocoding task that may replace the coordinate summary with an address.
 */
package com.sylatra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.List;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Settings activity whose only own job is to choose the tracking fragment; hosting and the rest of
 * the screen come from SettingsActivity.
 */
public class TrackingSettingsActivity extends SettingsActivity {

    /**
     * Called by the base activity to get the fragment it shows; a new fragment is returned on each
     * call.
     */
    @Override
    @NonNull
    BasePreferenceFragment createSettingsFragment() {
        return new TrackingSettingsFragment();
    }

    /**
     * Fragment that builds its whole preference tree in createPreferenceScreen instead of from
     * XML. It keeps the two location lists and two checkboxes in fields because the result,
     * permission and LiveData callbacks must reach them after the screen is built.
     */
    public static class TrackingSettingsFragment extends BasePreferenceFragment {

        /**
         * The three distance arrays run in parallel: index i of either label array names the value
         * at index i of distanceValues, which is always stored in meters. For example, value "10"
         * is at index 5 and shows as "10 meters" or "33 feet".
         */
        private final static CharSequence[] distanceEntriesMeters = {"1 meter", "2 meters", "3 meters", "4 meters", "5 meters", "10 meters", "20 meters", "50 meters", "100 meters"};
        private final static CharSequence[] distanceEntriesFeet = {"3 feet", "6 feet", "10 feet", "13 feet", "16 feet", "33 feet", "66 feet", "164 feet", "328 feet"};
        private final static CharSequence[] distanceValues = {"1", "2", "3", "4", "5", "10", "20", "50", "100"};

        /**
         * Parallel arrays of labels and seconds; "0" is shown as "Fastest" and "60" (index 9) as
         * "1 minute".
         */
        private final static CharSequence[] timeEntries = {"Fastest", "1 second", "2 seconds", "3 seconds", "4 seconds", "5 seconds", "10 seconds", "20 seconds", "30 seconds", "1 minute", "2 minutes", "5 minutes", "10 minutes", "15 minutes"};
        private final static CharSequence[] timeValues = {"0", "1", "2", "3", "4", "5", "10", "20", "30", "60", "120", "300", "600", "900"};

        /**
         * Accuracy labels and values in meters, matched by index like the distance arrays; value
         * "50" (index 2) shows as "50 meters" or "164 feet".
         */
        private final static CharSequence[] accuracyEntriesMeters = {"10 meters", "20 meters", "50 meters", "100 meters", "200 meters"};
        private final static CharSequence[] accuracyEntriesFeet = {"33 feet", "66 feet", "164 feet", "328 feet", "656 feet"};
        private final static CharSequence[] accuracyValues = {"10", "20", "50", "100", "200"};

        /**
         * Options for an autostop location that is already set: "0" opens the place picker again
         * and "1" clears the stored location.
         */
        private final static CharSequence[] autostopLocationEntries = {"Select new location", "Remove location"};
        private final static CharSequence[] autostopLocationValues = {"0", "1"};

        /**
         * Kept as fields so onActivityResult and the change handlers can update the summaries of
         * these rows after the screen is built.
         */
        private ListPreference startLocationPref;
        private ListPreference stopLocationPref;

        /**
         * Fields because onPermissionsDenied and the two LiveData observers change these
         * checkboxes after creation.
         */
        private CheckBoxPreference showPhotosPref;
        private CheckBoxPreference heartRatePref;

        /**
         * Reads every current value first, then adds rows in display order: an optional
         * battery-saver warning, the three list settings, the heart-rate and photo checkboxes, and
         * an autostop category. Each row has setPersistent(false), so the framework never writes
         * to SharedPreferences; the change listeners write to TrackingPrefs or UserInfo instead.
         */
        @NonNull
        private PreferenceScreen createPreferenceScreen() {
            final Context context = requireContext();
            PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(context);

            final UserInfo prefs = AppState.instance.getUserInfo();

            final TrackingPrefs trackingPrefs = TrackingPrefs.instance;

            // The warning row is added only while battery saver is on; its state is checked once,
            // when the screen is built.
            if (TrackDialogs.isBatterySaverOn(context)) {
                // Anonymous subclass whose only change is drawing the title and summary in red
                // after the normal bind; the null checks cover a layout without those views.
                final Preference batterySaverPref = new Preference(context) {
                    @Override
                    public void onBindViewHolder(@SuppressLint("RestrictedApi") PreferenceViewHolder holder) {
                        super.onBindViewHolder(holder);

                        final TextView title = (TextView) holder.findViewById(android.R.id.title);
                        if (title != null) {
                            title.setTextColor(0xFFD32F2F);
                        }

                        final TextView summary = (TextView) holder.findViewById(android.R.id.summary);
                        if (summary != null) {
                            summary.setTextColor(0xFFf44336);
                        }
                    }
                };
                batterySaverPref.setTitle(R.string.tracking_battery_saver_warning_title);
                batterySaverPref.setSummary(R.string.tracking_battery_saver_warning_summary);
                batterySaverPref.setOnPreferenceClickListener(pref -> openBatterySaverSettings(context, pref));

                preferenceScreen.addPreference(batterySaverPref);
            }

            final ListPreference trackDistance = new ListPreference(context);
            // A unit system equal to 4 selects the feet labels; the stored values stay the same
            // either way, so only the displayed text changes.
            trackDistance.setEntries(prefs.getUnitSystem() == 4 ? distanceEntriesFeet : distanceEntriesMeters);
            trackDistance.setEntryValues(distanceValues);
            trackDistance.setDialogTitle(R.string.pref_title_distance_between_track_points);
            trackDistance.setKey("update_track_distance");
            trackDistance.setTitle(R.string.pref_title_distance_between_track_points);
            trackDistance.setSummary("");
            trackDistance.setPersistent(false);
            trackDistance.setOnPreferenceChangeListener((pref, newValue) -> onDistanceChanged(pref, newValue));

            final String updateTrackDistanceValue = Integer.toString(trackingPrefs.getTrackDistance());

            // The summary is set from the matching label, which requires the stored distance to be
            // one of distanceValues. Example: a stored 20 becomes "20", found at index 6, giving
            // "20 meters".
            trackDistance.setValue(updateTrackDistanceValue);
            final int updateTrackPos = trackDistance.findIndexOfValue(updateTrackDistanceValue);
            trackDistance.setSummary(trackDistance.getEntries()[updateTrackPos]);

            preferenceScreen.addPreference(trackDistance);

            final ListPreference trackTime = new ListPreference(context);
            trackTime.setEntries(timeEntries);
            trackTime.setEntryValues(timeValues);
            trackTime.setDialogTitle(R.string.pref_title_time_between_track_points);
            trackTime.setKey("update_track_time");
            trackTime.setTitle(R.string.pref_title_time_between_track_points);
            trackTime.setSummary("");
            trackTime.setPersistent(false);
            trackTime.setOnPreferenceChangeListener((pref, newValue) -> onTimeChanged(pref, newValue));

            // Same steps as the distance row: the stored seconds pick an index in timeValues, and
            // the label at that index becomes the summary, for example 300 to index 11 to "5
            // minutes".
            String updateTrackTimeValue = Integer.toString(trackingPrefs.getTrackTime());

            trackTime.setValue(updateTrackTimeValue);
            int updateTimePos = trackTime.findIndexOfValue(updateTrackTimeValue);
            trackTime.setSummary(trackTime.getEntries()[updateTimePos]);

            preferenceScreen.addPreference(trackTime);

            final ListPreference trackAccuracy = new ListPreference(context);
            trackAccuracy.setEntries(prefs.getUnitSystem() == 4 ? accuracyEntriesFeet : accuracyEntriesMeters);
            trackAccuracy.setEntryValues(accuracyValues);
            trackAccuracy.setDialogTitle(R.string.pref_title_minimum_accuracy);
            trackAccuracy.setKey("update_track_accuracy");
            trackAccuracy.setTitle(R.string.pref_title_minimum_accuracy);
            trackAccuracy.setSummary("");
            trackAccuracy.setPersistent(false);
            trackAccuracy.setOnPreferenceChangeListener((pref, newValue) -> onAccuracyChanged(pref, newValue));

            // The stored accuracy must be one of accuracyValues for its index to pick a label; 200
            // maps to index 4, shown as "200 meters" or "656 feet".
            String updateTrackAccuracyValue = Integer.toString(trackingPrefs.getTrackAccuracy());

            trackAccuracy.setValue(updateTrackAccuracyValue);
            int updateAccuracyPos = trackAccuracy.findIndexOfValue(updateTrackAccuracyValue);
            trackAccuracy.setSummary(trackAccuracy.getEntries()[updateAccuracyPos]);

            preferenceScreen.addPreference(trackAccuracy);

            heartRatePref = new CheckBoxPreference(context);
            heartRatePref.setTitle(R.string.pref_title_record_heart_rate);
            heartRatePref.setSummary(R.string.pref_lbl_record_heart_rate);
            heartRatePref.setPersistent(false);

            // Starts disabled; the two observers below enable it only once both WearManager values
            // are known.
            heartRatePref.setEnabled(false);

            final WearManager wearManager = WearManager.INSTANCE;
            // Asks the watch side for its permission state; the reply is expected to arrive
            // through the nodeList LiveData observed next.
            wearManager.sendMessage("/check_heart_rate_permission", null);

            // Observed with the fragment as lifecycle owner, so updates stop when the fragment is
            // destroyed and a current value is delivered when it becomes active.
            wearManager.nodeList.observe(this, hasPermission -> {
                updateHeartRatePermission((Boolean) hasPermission);
            });

            wearManager.connectedNode.observe(this, node -> {
                updateHeartRateDevice(context, (e4.s_2)node);
            });

            // The change listener may return false, which leaves the box unchecked while the watch
            // permission dialog is shown.
            heartRatePref.setOnPreferenceChangeListener((pref, newValue) -> onHeartRateToggled(context, pref, newValue));

            preferenceScreen.addPreference(heartRatePref);

            showPhotosPref = new CheckBoxPreference(context);
            showPhotosPref.setTitle(R.string.pref_title_track_show_photos);
            showPhotosPref.setSummary(R.string.pref_lbl_track_show_photos);
            showPhotosPref.setPersistent(false);
            showPhotosPref.setOnPreferenceChangeListener((pref, newValue) -> onShowPhotosChanged(context, prefs, pref, newValue));

            boolean hasShowPhotosValue = prefs.isTrackingShowPhotos();

            // Shown as checked only if the stored setting is on and the storage permission is
            // granted (checkSelfPermission returns 0 for granted), so a permission revoked outside
            // the app shows as off without changing the stored value.
            showPhotosPref.setChecked(hasShowPhotosValue && ContextCompat.checkSelfPermission(context, CameraPhotoLoadTask.storagePermission) == 0);

            preferenceScreen.addPreference(showPhotosPref);

            // category start
            final PreferenceCategory autostopCat = new PreferenceCategory(context);
            autostopCat.setTitle(R.string.pref_cat_gps_tracking_autostop);

            preferenceScreen.addPreference(autostopCat);

            final CheckBoxPreference autostoPStart = new CheckBoxPreference(context);
            autostoPStart.setKey("tracking_autostop_at_start");
            autostoPStart.setTitle(R.string.pref_title_autostop_at_start);
            autostoPStart.setSummary(R.string.pref_lbl_autostop_at_start);
            autostoPStart.setPersistent(false);
            // Both autostop checkboxes only forward the new boolean to TrackingPrefs and accept
            // the change.
            autostoPStart.setOnPreferenceChangeListener((pref, newValue) -> onAutostopAtStartChanged(pref, newValue));

            autostoPStart.setChecked(trackingPrefs.isAutostopAtStart());

            autostopCat.addPreference(autostoPStart);

            final CheckBoxPreference autostopInactive = new CheckBoxPreference(context);
            autostopInactive.setKey("tracking_autostop_inactive");
            autostopInactive.setTitle(R.string.pref_title_autostop_when_not_moving);
            autostopInactive.setSummary(R.string.pref_lbl_autostop_when_not_moving);
            autostopInactive.setPersistent(false);
            autostopInactive.setOnPreferenceChangeListener((pref, newValue) -> onAutostopInactiveChanged(pref, newValue));

            autostopInactive.setChecked(trackingPrefs.isAutostopInactive());

            autostopCat.addPreference(autostopInactive);

            // Overrides the click: with no first location stored, the list dialog is skipped and
            // the place picker opens directly under request code 35; with a location stored, the
            // usual select-or-remove dialog appears.
            startLocationPref = new ListPreference(context) {
                @Override
                protected void onClick() {
                    Location location1 = trackingPrefs.getAutostopLocation1();
                    if (location1 == null) {
                        final Intent intent = new Intent(context, SelectPlaceActivity.class);
                        startActivityForResult(intent, 35);
                    } else {
                        super.onClick();
                    }
                }
            };

            startLocationPref.setEntries(autostopLocationEntries);
            startLocationPref.setEntryValues(autostopLocationValues);
            startLocationPref.setDialogTitle(R.string.pref_title_autostop_at_location);
            // The keys "1" and "2" only distinguish the two rows; the values are never written
            // under these keys because the preference does not persist.
            startLocationPref.setKey("1");
            startLocationPref.setTitle(R.string.pref_title_autostop_at_location_1);
            startLocationPref.setSummary(R.string.pref_lbl_autostop_at_location_not_specified);
            startLocationPref.setPersistent(false);
            startLocationPref.setOnPreferenceChangeListener((pref, newValue) -> onStartLocationChanged(context, pref, newValue));

            // Value "1" (remove) marks no location so the list shows the right choice. With a
            // location, a stored place name is shown as is; without one, the summary shows
            // coordinates and a geocoding task may replace them with an address.
            Location autoStopLocation1 = trackingPrefs.getAutostopLocation1();
            if (autoStopLocation1 == null) {
                startLocationPref.setValue(autostopLocationValues[1].toString());
                startLocationPref.setSummary(R.string.pref_lbl_autostop_at_location_not_specified);
            } else {
                startLocationPref.setValue(autostopLocationValues[0].toString());
                String address = trackingPrefs.getAutostopPlace1();
                if (!TextUtils.isEmpty(address)) {
                    startLocationPref.setSummary(address);
                } else {
                    startLocationPref.setSummary(Location.convert(autoStopLocation1.getLatitude(), Location.FORMAT_DEGREES) + ", " + Location.convert(autoStopLocation1.getLongitude(), Location.FORMAT_DEGREES));
                    // The task holds the preference only weakly, so a closed screen does not keep
                    // it in memory.
                    AsyncTaskRunner.execute(new StartLocationAddressTask(requireActivity(), startLocationPref, autoStopLocation1), new Void[0]);
                }
            }
            autostopCat.addPreference(startLocationPref);

            // Mirror of the start-location row for the second location, using request code 36 and
            // the Location2 and Place2 fields of TrackingPrefs.
            stopLocationPref = new ListPreference(context) {
                @Override
                protected void onClick() {
                    Location location2 = trackingPrefs.getAutostopLocation2();
                    if (location2 == null) {
                        final Intent intent = new Intent(context, SelectPlaceActivity.class);
                        startActivityForResult(intent, 36);
                    } else {
                        super.onClick();
                    }
                }
            };

            stopLocationPref.setEntries(autostopLocationEntries);
            stopLocationPref.setEntryValues(autostopLocationValues);
            stopLocationPref.setDialogTitle(R.string.pref_title_autostop_at_location);
            stopLocationPref.setKey("2");
            stopLocationPref.setTitle(R.string.pref_title_autostop_at_location_2);
            stopLocationPref.setSummary(R.string.pref_lbl_autostop_at_location_not_specified);
            stopLocationPref.setPersistent(false);
            stopLocationPref.setOnPreferenceChangeListener((pref, newValue) -> onStopLocationChanged(context, pref, newValue));

            // Same choice as for the first location: value "1" when none is stored, else a stored
            // place name, or coordinates plus a geocoding task that may fill in an address.
            Location autoStopLocation2 = trackingPrefs.getAutostopLocation2();
            if (autoStopLocation2 == null) {
                stopLocationPref.setValue(autostopLocationValues[1].toString());
                stopLocationPref.setSummary(R.string.pref_lbl_autostop_at_location_not_specified);
            } else {
                stopLocationPref.setValue(autostopLocationValues[0].toString());
                String address = trackingPrefs.getAutostopPlace2();
                if (!TextUtils.isEmpty(address)) {
                    stopLocationPref.setSummary(address);
                } else {
                    stopLocationPref.setSummary(Location.convert(autoStopLocation2.getLatitude(), Location.FORMAT_DEGREES) + ", " + Location.convert(autoStopLocation2.getLongitude(), Location.FORMAT_DEGREES));
                    AsyncTaskRunner.execute(new StopLocationAddressTask(requireActivity(), stopLocationPref, autoStopLocation2), new Void[0]);
                }
            }
            autostopCat.addPreference(stopLocationPref);

            return preferenceScreen;
        }

        /**
         * Opens the system battery saver screen on API level 22 and up; on older levels the click
         * does nothing. A device without that screen gets a long toast with the exception message
         * instead of a crash. Returns false, so the click is reported as not consumed.
         */
        private static boolean openBatterySaverSettings(Context context, Preference preference) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    context.startActivity(new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS));
                } catch (final ActivityNotFoundException e) {
                    Toast.makeText(context.getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
            return false;
        }

        /**
         * Looks up the label for the new value to update the summary, then saves the number.
         * Example: "50" is at index 7, so the summary becomes "50 meters" or "164 feet" and 50 is
         * stored. Returning true lets the list keep the new value.
         */
        private static boolean onDistanceChanged(@NonNull Preference preference, Object newValue) {
            final ListPreference listPreference = (ListPreference) preference;
            final int pos = listPreference.findIndexOfValue((String) newValue);
            preference.setSummary(listPreference.getEntries()[pos]);
            TrackingPrefs.instance.setTrackDistance(Integer.parseInt(newValue.toString()));
            return true;
        }

        /**
         * The checkbox passes a Boolean, turned into text and parsed back to a boolean before it
         * is saved.
         */
        private static boolean onAutostopAtStartChanged(@NonNull Preference pref, Object newValue) {
            final boolean isChecked = Boolean.parseBoolean(newValue.toString());
            TrackingPrefs.instance.setAutostopAtStart(isChecked);
            return true;
        }

        private static boolean onAutostopInactiveChanged(@NonNull Preference pref, Object newValue) {
            final boolean isChecked = Boolean.parseBoolean(newValue.toString());
            TrackingPrefs.instance.setAutostopInactive(isChecked);
            return true;
        }

        /**
         * Index 0 ("Select new location") opens the picker under request code 35 with the current
         * location as the "location" extra so it can start there; the result is handled in
         * onActivityResult. Any other index clears both the location and the place name and resets
         * the summary. True is returned either way, so picking "0" sets the list value even if the
         * picker is later cancelled.
         */
        private boolean onStartLocationChanged(@NonNull Context context, @NonNull Preference pref, Object newValue) {
            final ListPreference listPreference = (ListPreference) pref;
            final int pos = listPreference.findIndexOfValue((String) newValue);
            if (pos == 0) {
                final Intent intent = new Intent(context, SelectPlaceActivity.class);
                intent.putExtra("location", TrackingPrefs.instance.getAutostopLocation1());
                startActivityForResult(intent, 35);
            } else {
                startLocationPref.setSummary(R.string.pref_lbl_autostop_at_location_not_specified);
                TrackingPrefs trackingPrefs = TrackingPrefs.instance;
                trackingPrefs.setAutostopLocation1(null);
                trackingPrefs.setAutostopPlace1(null);
            }
            return true;
        }

        /**
         * Same as onStartLocationChanged for the second location: index 0 opens the picker under
         * request code 36, any other index clears Location2 and Place2.
         */
        private boolean onStopLocationChanged(@NonNull Context context, @NonNull Preference pref, Object newValue) {
            final ListPreference listPreference = (ListPreference) pref;
            final int pos = listPreference.findIndexOfValue((String) newValue);
            if (pos == 0) {
                final Intent intent = new Intent(context, SelectPlaceActivity.class);
                intent.putExtra("location", TrackingPrefs.instance.getAutostopLocation2());
                startActivityForResult(intent, 36);
            } else {
                stopLocationPref.setSummary(R.string.pref_lbl_autostop_at_location_not_specified);
                TrackingPrefs trackingPrefs = TrackingPrefs.instance;
                trackingPrefs.setAutostopLocation2(null);
                trackingPrefs.setAutostopPlace2(null);
            }
            return true;
        }

        /**
         * Same steps as onDistanceChanged, with seconds; "0" is at index 0, so the summary reads
         * "Fastest" and 0 is stored.
         */
        private static boolean onTimeChanged(@NonNull Preference preference, Object newValue) {
            final ListPreference listPreference = (ListPreference) preference;
            final int pos = listPreference.findIndexOfValue((String) newValue);
            preference.setSummary(listPreference.getEntries()[pos]);
            TrackingPrefs.instance.setTrackTime(Integer.parseInt(newValue.toString()));
            return true;
        }

        /**
         * Same steps as onDistanceChanged for accuracy in meters; "100" maps to index 3, shown as
         * "100 meters" or "328 feet".
         */
        private static boolean onAccuracyChanged(@NonNull Preference preference, Object newValue) {
            final ListPreference listPreference = (ListPreference) preference;
            final int pos = listPreference.findIndexOfValue((String) newValue);
            preference.setSummary(listPreference.getEntries()[pos]);
            TrackingPrefs.instance.setTrackAccuracy(Integer.parseInt(newValue.toString()));
            return true;
        }

        /**
         * Receives the nodeList value. A null value changes nothing. Otherwise the row is enabled
         * only if a connected node is known too, and checked only when the value is true and
         * recording is stored as on, so a stored "on" without permission shows as off.
         */
        private void updateHeartRatePermission(Boolean hasPermission) {
            SylatraLog.logInfo("TrackingSettingsActivity", "hasHeartRatePermission:" + hasPermission);
            if (hasPermission != null) {
                heartRatePref.setEnabled(WearManager.INSTANCE.connectedNode.getValue() != null);
                heartRatePref.setChecked((hasPermission && TrackingPrefs.instance.isRecordHeartRate()));
            }
        }

        /**
         * Receives the connectedNode value. A null node changes nothing; otherwise the row is
         * enabled only if the nodeList value is known too, and the summary names the device using
         * node.w0().
         */
        private void updateHeartRateDevice(Context context, e4.s_2 node) {
            SylatraLog.logInfo("TrackingSettingsActivity", "connectedNode:" + node);
            if (node != null) {
                heartRatePref.setEnabled(WearManager.INSTANCE.nodeList.getValue() != null);
                heartRatePref.setSummary(context.getString(R.string.pref_lbl_record_heart_rate_from_device, node.w0()));
            }
        }

        /**
         * Positive-button handler: sends the request message to the watch and tells the user, by a
         * short toast, to look at it. The dialog and button arguments exist only to match the
         * listener shape.
         */
        private static void requestHeartRatePermission(@NonNull Context context, DialogInterface dialog, int which) {
            WearManager.INSTANCE.sendMessage("/request_heart_rate_permission", null);
            ActivityUtils.showToastResId(context, R.string.toast_check_your_watch, Toast.LENGTH_SHORT);
        }

        private static void cancelDialog(@NonNull DialogInterface dialog, int which) {
            dialog.cancel();
        }

        /**
         * Unchecking always saves false and is accepted. Checking depends on the nodeList value:
         * when it is null, nothing is saved but true is still returned; when it is false, a
         * rationale dialog is shown and false is returned so the box stays unchecked; when it is
         * true, true is saved and accepted.
         */
        private static boolean onHeartRateToggled(@NonNull Context context, @NonNull Preference pref, Object newValue) {
            boolean isChecked = Boolean.parseBoolean(newValue.toString());
            boolean allowSetValue = true;
            if (isChecked) {
                final WearManager wearManager = WearManager.INSTANCE;
                if (wearManager.nodeList.getValue() != null) {
                    // The value is cast to Boolean here, so nodeList must hold a Boolean whenever
                    // it is not null.
                    if (!(Boolean)wearManager.nodeList.getValue()) {
                        SylatraLog.logInfo("TrackingSettingsActivity", "ask permission on wear");
                        final AlertDialog.Builder dialogBuilder = new MaterialAlertDialogBuilder(context);
                        dialogBuilder
                                .setMessage(R.string.heart_rate_permission_rationale)
                                .setCancelable(true)
                                .setPositiveButton(R.string.btn_open_on_watch, (dialog, which) -> requestHeartRatePermission(context, dialog, which))
                                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> cancelDialog(dialog, which));

                        dialogBuilder.create().show();

                        allowSetValue = false;
                    } else {
                        TrackingPrefs.instance.setRecordHeartRate(isChecked);
                    }
                }

            } else {
                TrackingPrefs.instance.setRecordHeartRate(isChecked);
            }
            return allowSetValue;
        }

        /**
         * Always returns true, so the box follows the tap; the stored setting is written in every
         * branch, before any permission result.
         */
        private boolean onShowPhotosChanged(@NonNull Context context, UserInfo prefs, @NonNull Preference pref, Object newValue) {
            final boolean isChecked = Boolean.parseBoolean(newValue.toString());

            if (isChecked) {
                // When EasyPermissions.hasPermissions reports false, the setting is stored and
                // request code 48 is passed on with the photo rationale. A denial turns it off
                // again. Returning true still checks the box.
                if (!EasyPermissions.hasPermissions(context, CameraPhotoLoadTask.storagePermission)) {
                    prefs.setTrackingShowPhotos(isChecked);
                    EasyPermissions.requestPermissions(this, context.getString(R.string.track_photos_permission_rationale), 48, CameraPhotoLoadTask.storagePermission);
                } else {
                    prefs.setTrackingShowPhotos(isChecked);
                }
            } else {
                prefs.setTrackingShowPhotos(isChecked);
            }

            return true;
        }

        /**
         * Only builds and installs the generated screen; savedInstanceState and rootKey are not
         * used.
         */
        @SuppressLint("RestrictedApi")
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferenceScreen(createPreferenceScreen());
        }

        /**
         * Request 48 gets the photo rationale text; every other request code falls back to the
         * base dialog.
         */
        @Override
        public void showDeniedDialog(int requestCode, @NonNull List perms) {
            if (requestCode != 48) {
                super.showDeniedDialog(requestCode, perms);
            } else {
                showRationaleDialog(getString(R.string.track_photos_permission_rationale));
            }
        }

        @Override
        public void onPermissionsDenied(int requestCode, @NonNull List perms) {
            super.onPermissionsDenied(requestCode, perms);
            // 48 is the photos request. A denial unchecks the box that was checked when the
            // request went out and turns the stored setting off.
            if (requestCode == 48) {
                showPhotosPref.setChecked(false);
                AppState.instance.getUserInfo().setTrackingShowPhotos(false);
            }
        }

        /**
         * Codes 35 and 36 carry the picked place for the first and second autostop location. On
         * RESULT_OK with data, the location is stored, its coordinates become the place text and
         * summary, the list value is set to "0", and a geocoding task may then replace the text
         * with an address. A cancelled picker leaves everything unchanged.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, final Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 35) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The picker must return a "location" extra; requireNonNull makes its absence
                    // fail here instead of later.
                    Location location1 = Preconditions.requireNonNull(data.<Location>getParcelableExtra("location"));
                    TrackingPrefs trackingPrefs = TrackingPrefs.instance;
                    trackingPrefs.setAutostopLocation1(location1);
                    // The coordinate text is stored as the place name first, so a name is saved
                    // even if geocoding finds nothing.
                    String text = Location.convert(location1.getLatitude(), Location.FORMAT_DEGREES) + ", " + Location.convert(location1.getLongitude(), Location.FORMAT_DEGREES);
                    trackingPrefs.setAutostopPlace1(text);
                    startLocationPref.setSummary(text);
                    startLocationPref.setValue(autostopLocationValues[0].toString());

                    AsyncTaskRunner.execute(new StartLocationAddressTask(requireActivity(), startLocationPref, location1), new Void[0]);
                }
            } else if (requestCode == 36) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Location location2 = Preconditions.requireNonNull(data.<Location>getParcelableExtra("location"));
                    TrackingPrefs trackingPrefs = TrackingPrefs.instance;
                    trackingPrefs.setAutostopLocation2(location2);
                    String text = Location.convert(location2.getLatitude(), Location.FORMAT_DEGREES) + ", " + Location.convert(location2.getLongitude(), Location.FORMAT_DEGREES);
                    trackingPrefs.setAutostopPlace2(text);
                    stopLocationPref.setSummary(text);
                    stopLocationPref.setValue(autostopLocationValues[0].toString());

                    AsyncTaskRunner.execute(new StopLocationAddressTask(requireActivity(), stopLocationPref, location2), new Void[0]);
                }
            }
        }
    }

    /**
     * Base for the two geocoding tasks: it turns a Location into up to two address lines and
     * writes them into a preference summary. Subclasses decide which TrackingPrefs place field
     * also gets the text.
     */
    private static abstract class LocationAddressTask extends AsyncProgressTask {

        private final Location location;
        /**
         * A weak reference so the task does not keep the preference, and the screen that owns it,
         * alive; if it has been collected, the summary update is skipped.
         */
        private final WeakReference preferenceRef;

        LocationAddressTask(Activity activity, ListPreference preference, Location loc) {
            super(activity);
            location = loc;
            preferenceRef = new WeakReference(preference);
        }

        /**
         * Leaves the summary untouched when the text is null or empty, so the coordinates shown
         * earlier stay visible after a failed lookup.
         */
        protected void updatePreferenceSummary(Activity activity, String arg) {
            ListPreference listPreference = (ListPreference) preferenceRef.get();
            if (listPreference != null && !TextUtils.isEmpty(arg)) {
                listPreference.setSummary(arg);
            }
        }

        @Override
        protected String computeResult() {

            Geocoder geocoder = new Geocoder(AppContext.instance.context);

            try {
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i <= Math.min(1, address.getMaxAddressLineIndex()); i++) {
                        if (sb.length() != 0) {
                            sb.append("\n");
                        }
                        sb.append(address.getAddressLine(i));
                    }
                    return sb.toString();
                }
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * Geocoding task for the first autostop location: shows the address on its row and saves it as
     * Place1.
     */
    private static class StartLocationAddressTask extends LocationAddressTask {

        StartLocationAddressTask(Activity activity, ListPreference preference, Location loc) {
            super(activity, preference, loc);
        }

        @Override
        protected void onResult(Activity a, Object result) {
            // The result is cast to String, so the base computeResult value is expected to be a
            // String or null.
            updatePreferenceSummary(a, (String) result);
        }

        @Override
        protected void updatePreferenceSummary(Activity a, String arg) {
            super.updatePreferenceSummary(a, arg);
            // Called after the summary update and even when arg is null or empty, so the stored
            // Place1 always takes whatever the lookup returned.
            TrackingPrefs.instance.setAutostopPlace1(arg);
        }
    }

    /**
     * Geocoding task for the second autostop location, the same as StartLocationAddressTask but
     * writing Place2.
     */
    private static class StopLocationAddressTask extends LocationAddressTask {
        StopLocationAddressTask(Activity activity, ListPreference preference, Location loc) {
            super(activity, preference, loc);
        }

        @Override
        protected void onResult(Activity a, Object result) {
            updatePreferenceSummary(a, (String) result);
        }

        @Override
        protected void updatePreferenceSummary(Activity a, String arg) {
            super.updatePreferenceSummary(a, arg);
            // As in the start task, the stored Place2 takes the lookup result even when it is null
            // or empty.
            TrackingPrefs.instance.setAutostopPlace2(arg);
        }
    }
}
