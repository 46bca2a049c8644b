/*
 * Shows location privacy settings: a share-location checkbox, an optional background-location
 * entry, an update-frequency list and a nearby-invitations checkbox, ordered 0 to 3. The
 * preference framework persists none of them; each change handler writes straight to the shared
 * UserInfo. The frequency list and nearby invitations are enabled only while sharing is on, and
 * fine location must be granted, requested under code 49, before sharing can change. On Android 11
 * and later, each resume adds or removes the background entry depending on granted permissions.
 */
package com.sylatra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import java.util.List;
import pub.devrel.easypermissions.EasyPermissions;

public class PrivacySettingsActivity extends SettingsActivity {

	@Override
	BasePreferenceFragment createSettingsFragment() {
		return new PrivacySettingsFragment();
	}

	public static class PrivacySettingsFragment extends BasePreferenceFragment {

		/**
		 * Parallel to values by index. The placeholder labels are replaced with localized strings
		 * in onCreatePreferences before the list is built, and being static, the array is shared
		 * by every fragment instance.
		 */
		private final static CharSequence entries[] = { "Automatic", "Every 1 minute", "Every 2 minutes", "Every 3 minutes", "Every 5 minutes", "Every 10 minutes", "Every 15 minutes", "Every 30 minutes" };

		/**
		 * Stored frequencies as strings; the list shows the label at the same index for each one.
		 */
		private final static CharSequence values[] = { "180", "60", "120", "181", "300", "600", "900", "1800" };

		private CheckBoxPreference shareLocationPref;
		private Preference backgroundLocationPref;
		private CheckBoxPreference nearbyInvitePref;
		private ListPreference updateFrequencyPref;

		private PreferenceScreen createScreen() {
			Context context = requireContext();
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
			final UserInfo trackingInfo = AppState.INSTANCE.getUserInfo();

			final String locationPermissions[] = new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
			};
			// The checkbox starts checked only when sharing is stored as on and fine location is
			// granted, and the same value enables the two dependent entries.
			boolean canShareLocation = trackingInfo.isShared() && EasyPermissions.hasPermissions(context, locationPermissions);

			shareLocationPref = new CheckBoxPreference(context);
			shareLocationPref.setOrder(0);
			shareLocationPref.setKey("sharelocation");
			shareLocationPref.setTitle(R.string.pref_title_share_location);
			shareLocationPref.setSummaryOn(R.string.pref_lbl_you_are_sharing_your_location_with_your_friends);
			shareLocationPref.setSummaryOff(R.string.pref_lbl_you_are_not_sharing_your_location_with_your_friends);
			shareLocationPref.setPersistent(false);
			shareLocationPref.setOnPreferenceChangeListener((pref, selectedValue) -> onShareLocationChanged(context, locationPermissions, trackingInfo, pref, selectedValue));
			shareLocationPref.setChecked(canShareLocation);
			screen.addPreference(shareLocationPref);

			updateFrequencyPref = new ListPreference(context);
			updateFrequencyPref.setOrder(2);
			updateFrequencyPref.setEntries(entries);
			updateFrequencyPref.setEntryValues(values);
			updateFrequencyPref.setDialogTitle(R.string.title_location_update_frequency);
			updateFrequencyPref.setKey("update_frequency");
			updateFrequencyPref.setTitle(R.string.pref_title_location_update);
			updateFrequencyPref.setSummary("");
			updateFrequencyPref.setPersistent(false);
			updateFrequencyPref.setOnPreferenceChangeListener((pref, selectedValue) -> onUpdateFrequencyChanged(trackingInfo, pref, selectedValue));

			String location_update_interval_value = Integer.toString(trackingInfo.getUpdateFrequency());
			updateFrequencyPref.setValue(location_update_interval_value);
			// Precondition: the stored frequency must equal one of the strings in values, because
			// the summary is read at the matching index.
			int newValueIndex = updateFrequencyPref.findIndexOfValue(location_update_interval_value);
			updateFrequencyPref.setSummary(updateFrequencyPref.getEntries()[newValueIndex]);
			
			updateFrequencyPref.setEnabled(canShareLocation);
			screen.addPreference(updateFrequencyPref);

			nearbyInvitePref = new CheckBoxPreference(context);
			nearbyInvitePref.setOrder(3);
			nearbyInvitePref.setTitle(R.string.pref_title_allow_nearby_invitations);
			nearbyInvitePref.setSummaryOn(R.string.pref_lbl_sylatra_users_near_you_can_send_friendship_invitations);
			nearbyInvitePref.setSummaryOff(R.string.pref_lbl_you_are_not_visible_to_nearby_sylatra_users);
			nearbyInvitePref.setPersistent(false);
			nearbyInvitePref.setOnPreferenceChangeListener((pref, selectedValue) -> onNearbyInvitesChanged(trackingInfo, pref, selectedValue));
			nearbyInvitePref.setChecked(trackingInfo.isNearbyInvitations());
			nearbyInvitePref.setEnabled(canShareLocation);
			screen.addPreference(nearbyInvitePref);


			return screen;
		}

		@SuppressLint("InlinedApi")
		private boolean onShareLocationChanged(Context context, final String[] locationPermissions, UserInfo trackingInfo, Preference pref, Object newValue) {
			// Without fine location, the permission is requested under code 49 and false is
			// returned, so the checkbox keeps its old state and nothing is stored.
			if (!EasyPermissions.hasPermissions(context, locationPermissions)) {
				EasyPermissions.requestPermissions(this, getString(R.string.share_location_permission_rationale), 49, locationPermissions);
				return false;
			}

			// newValue is the checkbox's proposed state; its string form is parsed back to a
			// boolean.
			boolean isShared = Boolean.parseBoolean(newValue.toString());

			updateFrequencyPref.setEnabled(isShared);
			nearbyInvitePref.setEnabled(isShared);
			// The background entry exists only for some Android versions and permission states, so
			// it may be null here.
			if (backgroundLocationPref != null) {
				backgroundLocationPref.setEnabled(isShared);
			}
			trackingInfo.setShareLocation(isShared);
			return true;
		}

		private static boolean onUpdateFrequencyChanged(UserInfo trackingInfo, Preference pref, Object newValue) {

			ListPreference listPref = (ListPreference) pref;

			String location_update_interval_value = (String) newValue;
			// For example, choosing "600" finds index 5, shows that label as the summary and
			// stores 600.
			int newValueIndex = listPref.findIndexOfValue(location_update_interval_value);
			pref.setSummary(listPref.getEntries()[newValueIndex]);

			trackingInfo.setUpdateFrequency(Integer.parseInt(newValue.toString()));
			return true;
		}

		private static boolean onNearbyInvitesChanged(UserInfo trackingInfo, Preference pref, Object newValue) {
			boolean isNearbyInvites = Boolean.parseBoolean(newValue.toString());
			trackingInfo.setNearbyInvitations(isNearbyInvites);
			return true;
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// Must run before createScreen, which hands these labels to the list preference and
			// reads one back for the summary.
			entries[0] = getString(R.string.update_freq_automatic);
			entries[1] = getString(R.string.update_freq_every_1_minute);
			entries[2] = getString(R.string.update_freq_every_2_minutes);
			entries[3] = getString(R.string.update_freq_every_3_minutes);
			entries[4] = getString(R.string.update_freq_every_5_minutes);
			entries[5] = getString(R.string.update_freq_every_10_minutes);
			entries[6] = getString(R.string.update_freq_every_15_minutes);
			entries[7] = getString(R.string.update_freq_every_30_minutes);
			
			PreferenceScreen screen = createScreen();
			setPreferenceScreen(screen);
		}


		private boolean onBackgroundLocationClicked(Preference preference) {
			// When the system still offers a rationale, the permission is requested directly under
			// code 50. Otherwise the app details page in system settings opens in a new task that
			// stays out of history and recents.
			if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
				this.requestPermissions(new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 50);
			}
			else {
				Intent intent = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.setData(Uri.parse("package:" + this.requireContext().getPackageName()))
						.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			}
			return true;
		}

		private void updateBackgroundLocationPref() {
			// Below Android 11 (API level R) nothing happens, so the field stays null there.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				return;
			}

			PreferenceGroup screen = this.getPreferenceScreen();
			if (screen == null) {
				return;
			}

			Context context = requireContext();
			// Looking the entry up by key first stops repeated resumes from adding it twice, and
			// it refreshes the field that onShareLocationChanged uses.
			backgroundLocationPref = screen.findPreference("sharebkglocationrationale");
			// The entry appears only when fine location is granted but background location is not;
			// in every other case an existing entry is removed.
			if (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (backgroundLocationPref == null) {
					backgroundLocationPref = new Preference(context);
					backgroundLocationPref.setIconSpaceReserved(false);
					backgroundLocationPref.setOrder(1);
					backgroundLocationPref.setKey("sharebkglocationrationale");
					backgroundLocationPref.setPersistent(false);
					// The summary embeds the system's label for the background permission option
					// and is rendered as HTML.
					backgroundLocationPref.setSummary(Html.fromHtml(getString(R.string.share_bkg_location_permission_rationale, context.getPackageManager().getBackgroundPermissionOptionLabel())));
					backgroundLocationPref.setOnPreferenceClickListener(preference -> this.onBackgroundLocationClicked(preference));
					
					screen.addPreference(backgroundLocationPref);
				}
			}
			else {
				if (backgroundLocationPref != null) {
					screen.removePreference(backgroundLocationPref);
				}
			}
		}

		@Override
		public void showDeniedDialog(int requestCode, List perms) {
			// Code 49 shows the share-location rationale again, code 50 shows nothing, and other
			// codes fall back to the base dialog.
			switch (requestCode) {
			case 49:
				showRationaleDialog(getString(R.string.share_location_permission_rationale));
				break;
			case 50:
				break;
			default:
				super.showDeniedDialog(requestCode, perms);
				break;
			}
		}

		@Override
		public void onResume() {
			super.onResume();

			// Refreshing here picks up permission changes made in system settings while the screen
			// was hidden.
			updateBackgroundLocationPref();
		}

		@Override
		public void onPermissionsGranted(int requestCode, List perms) {
			// After fine location is granted, the checkbox and dependents are re-synced from the
			// stored sharing flag rather than switched on, so the user must check the box again.
			if (requestCode == 49 && shareLocationPref != null) {
				UserInfo trackingInfo = AppState.INSTANCE.getUserInfo();
				boolean isShared = trackingInfo.isShared();
				shareLocationPref.setChecked(isShared);
				if (nearbyInvitePref != null) {
					nearbyInvitePref.setEnabled(isShared);
				}
				if (updateFrequencyPref != null) {
					updateFrequencyPref.setEnabled(isShared);
				}
			}
			
		}
	}
}
