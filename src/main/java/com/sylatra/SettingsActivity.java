package com.sylatra;

import android.os.Bundle;

import java.util.List;

/**
 * Abstract base class for the settings activities.
 */
public abstract class SettingsActivity extends BaseActivity {

  /** Creates the settings fragment to use in the settings screen. */
  abstract BasePreferenceFragment createSettingsFragment();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The screen is logged before super.onCreate, and destruction is logged likewise in onDestroy.
    SylatraLog.logScreenCreate(getLocalClassName());
    super.onCreate(savedInstanceState);

    ActivityUtils.ignoreActivity(this);

    // The layout must supply settings_container before the fragment is placed into it.
    setContentView(R.layout.preferences);
    getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, createSettingsFragment()).commit();
  }

  @Override
  public void onDestroy() {
    SylatraLog.logScreenDestroy(getLocalClassName());
    super.onDestroy();
  }

  /**
   * Settings screens ignore the permission callbacks; their fragments handle permissions.
   */
  @Override
  public void onPermissionsGranted(int count, List items) {
  }

  @Override
  public void onPermissionsDenied(int count, List items) {
  }
}
