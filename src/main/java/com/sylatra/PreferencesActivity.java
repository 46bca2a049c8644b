/*
 * Builds the main settings screen in code. It holds an about entry with the version, tell-a-friend
 * sharing, the profile or a registration prompt, privacy settings, display, tracking, Drive backup
 * and a problem report. The activity logs the visit and supplies the fragment, whose
 * onCreatePreferences builds and installs the screen. Registration is read once per build, so the
 * profile target and the presence of privacy settings stay fixed until the screen is built again.
 */
package com.sylatra;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

public class PreferencesActivity extends SettingsActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Analytics.INSTANCE.logEvent("Preferences");
	}

	@Override
	BasePreferenceFragment createSettingsFragment() {
		return new PreferencesFragment();
	}

	public static class PreferencesFragment extends BasePreferenceFragment
	{
		
		private PreferenceScreen createScreen()
		{
			final Context context = requireContext();
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
			UserInfo trackingInfo = AppState.INSTANCE.getUserInfo();

			{
				Preference preference = new Preference(context);
				preference.setTitle(R.string.pref_title_about);
				preference.setIntent(new Intent(context, AboutActivity.class));
				
				// When the version name is null, the about entry has no summary. When the package
				// lookup fails, the error is logged and the entry is still added.
				try 
				{
					PackageManager pm = context.getPackageManager();
				    PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
				    if(info.versionName != null){
				    	preference.setSummary(getString(R.string.app_name) + " " +info.versionName);
				    }
				} 
				catch (PackageManager.NameNotFoundException e) 
				{
					SylatraLog.logErrorWithThrowable("PreferencesActivity", "Failed to get package info", e);
				}
				screen.addPreference(preference);
			}

			{
				Preference preference = new Preference(context);
				preference.setTitle(R.string.pref_title_tell_a_friend);
				preference.setOnPreferenceClickListener(pref -> this.onTellFriendClicked(context, pref));
				screen.addPreference(preference);
			}

			
			{
				Preference preference = new Preference(context);
				preference.setTitle(R.string.title_my_profile);
					Intent intent;
					// Registered users open their profile; others get the registration prompt
					// along with a prompt text id.
					if (trackingInfo.isRegistered()) {
						intent = new Intent(context, MyProfileActivity.class);
					} else {
						intent = new Intent(context, RegistrationPromptActivity.class);
						intent.putExtra("prompt_text_id", R.string.lbl_registration_prompt);
					}

					preference.setIntent(intent);
				screen.addPreference(preference);
			}

			// Privacy settings are listed only for registered users.
			if (trackingInfo.isRegistered())
			{
				Preference preference = new Preference(context);
				preference.setTitle(R.string.pref_cat_privacy_settings);
				preference.setIntent(new Intent(context, PrivacySettingsActivity.class));
				screen.addPreference(preference);
			}

			{
				Preference preference = new Preference(context);
				preference.setTitle(R.string.pref_cat_display);
				preference.setIntent(new Intent(context, DisplaySettingsActivity.class));
				screen.addPreference(preference);
			}

			{
				Preference preference = new Preference(context);
				preference.setTitle(R.string.pref_cat_gps_tracking);
				preference.setIntent(new Intent(context, TrackingSettingsActivity.class));
				screen.addPreference(preference);
			}

			{
				Preference preference = new Preference(context);
				preference.setTitle(R.string.title_google_drive_backup);
				preference.setIntent(new Intent(context, DriveBackupActivity.class));
				screen.addPreference(preference);
			}

			{
				Preference preference = new Preference(context);
				preference.setTitle(R.string.pref_title_report_problem);
				preference.setOnPreferenceClickListener(pref -> this.onReportProblemClicked(pref));
				screen.addPreference(preference);
			}

			
			return screen;
		}

	    private boolean onTellFriendClicked(final Context context, Preference preference)
		{
	    	// Returning true tells the preference framework that the click was handled.
	    	Intent intent = ActivityUtils.createShareIntent(context);
	    	this.startActivity(intent);
			return true;
		}

	    private boolean onReportProblemClicked(Preference preference)
		{
	    	// The same fixed version string goes to the problem log and into the mail body.
	    	SylatraLog.reportProblem("3.70");
	    	String subject = getString(R.string.email_report_problem_subject);

	    	// The body reads, for example, "Sylatra: 3.70\nDevice: <maker>, <model>, SDK30", with
	    	// no space after "SDK".
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("Sylatra: ");
	    	sb.append("3.70");
	    	sb.append("\nDevice: ");
	    	sb.append(Build.MANUFACTURER);
	    	sb.append(", ");
	    	sb.append(Build.MODEL);
	    	sb.append(", SDK");
	    	sb.append(Build.VERSION.SDK_INT);
	    	
	    	// The installation id follows the LogID label, then the description text from
	    	// resources sits between blank lines.
	    	sb.append("\nLogID: ");
	    	sb.append(AppContext.instance.getInstallationId());
	    	sb.append("\n\n");
	    	sb.append(getString(R.string.map_problem_description));
	    	sb.append("\n\n");
	    	
	    	String messageText = sb.toString();

	    	// The mail is composed through the hosting activity, so the fragment must be attached
	    	// when this runs.
	    	EmailHelper.sendEmail(this.requireActivity(), subject, messageText);
	    	return true;
		}
		
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// The whole screen is built in code each time the fragment creates its preferences.
			PreferenceScreen screen = createScreen();
			setPreferenceScreen(screen);
		}
	}

}
