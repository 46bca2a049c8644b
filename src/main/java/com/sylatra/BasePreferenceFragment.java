package com.sylatra;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.sylatra.PermissionSupport.PermissionHelper;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;

public class BasePreferenceFragment extends PreferenceFragmentCompat implements PermissionHelper.PermissionCallbacks {
    /**
     * Recurses into nested groups. A null group is ignored.
     */
    private static void disablePreferences(PreferenceGroup group) {
        if (group == null) {
            return;
        }

        int preferenceCount = group.W0();
        for (int i = 0; i < preferenceCount; ++i) {
            final Preference preference = group.V0(i);
            preference.y0(false);
            if (preference instanceof PreferenceGroup) {
                disablePreferences((PreferenceGroup)preference);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Subclasses must override this method, because the base implementation always throws.
        throw new RuntimeException("call not allowed");
    }

    @Override
    public void M0(PreferenceScreen prefScreen) {
        // The superclass handles the screen first, then every preference in it is walked.
        super.M0(prefScreen);
        disablePreferences(prefScreen);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List perms) {
    }

    public void showRationaleDialog(String rationaleFormat) {
        // A period and the settings tip are appended to the given text.
        new AppSettingsDialog.Builder(this)
                .d(rationaleFormat + ".\n" + getString(R.string.tip_open_permission_settings))
                .c(getString(R.string.btn_settings))
                .b(true)
                .a().d();
    }

    public void showDeniedDialog(int requestCode, List perms) {
        new AppSettingsDialog.Builder(this)
                .a().d();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List perms) {
        // The dialog appears only when some permission is permanently denied. Otherwise nothing is
        // shown.
        if (PermissionHelper.somePermanentlyDenied(this, perms)) {
            showDeniedDialog(requestCode, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are also passed to PermissionHelper with this fragment as the callback target.
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults, this);
    }
}
