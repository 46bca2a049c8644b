package com.sylatra;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app name with its version and the about text. Opened from the "About" entry of the
 * preferences.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("AboutActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        ActivityUtils.ignoreActivity(this);
        ActivityUtils.setTitleText(this, getString(R.string.pref_title_about));

        // Without a version name only the app name is shown, as in the preference summary.
        String versionText = getString(R.string.app_name);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null) {
                versionText += " " + info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            SylatraLog.logErrorWithThrowable("AboutActivity", "Failed to get package info", e);
        }
        ((TextView) findViewById(R.id.version)).setText(versionText);
    }

    @Override
    public void onDestroy() {
        SylatraLog.logScreenDestroy("AboutActivity");
        super.onDestroy();
    }
}
