/*
 * Provides a base settings fragment that removes reserved icon space from every preference on the
 * installed screen and handles runtime-permission results through EasyPermissions. Results reach
 * onRequestPermissionsResult, which passes them to EasyPermissions. EasyPermissions then calls
 * back onPermissionsGranted or onPermissionsDenied on this fragment, and the denied path opens the
 * app-settings dialog.
 */
package com.sylatra;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;

public class BasePreferenceFragment extends PreferenceFragmentCompat implements EasyPermissions.PermissionCallbacks {
    /**
     * Walks the group depth first, clearing reserved icon space on each preference and recursing
     * into nested groups; a null group is ignored.
     */
    private static void disablePreferences(PreferenceGroup group) {
        if (group == null) {
            return;
        }

        int preferenceCount = group.getPreferenceCount();
        for (int i = 0; i < preferenceCount; ++i) {
            final Preference preference = group.getPreference(i);
            preference.setIconSpaceReserved(false);
            if (preference instanceof PreferenceGroup) {
                disablePreferences((PreferenceGroup)preference);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Subclasses must build their screen themselves, because the framework asks for
        // preferences during creation and this version throws.
        throw new RuntimeException("call not allowed");
    }

    @Override
    public void setPreferenceScreen(PreferenceScreen prefScreen) {
        super.setPreferenceScreen(prefScreen);
        disablePreferences(prefScreen);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List perms) {
    }

    public void showRationaleDialog(String rationaleFormat) {
        new AppSettingsDialog.Builder(this)
                .setRationale(rationaleFormat + ".\n" + getString(R.string.tip_open_permission_settings))
                .setPositiveButton(getString(R.string.btn_settings))
                .setOpenInNewTask(true)
                .build().show();
    }

    public void showDeniedDialog(int requestCode, List perms) {
        new AppSettingsDialog.Builder(this)
                .build().show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List perms) {
        // Denials that can still be asked about again get no dialog.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showDeniedDialog(requestCode, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
