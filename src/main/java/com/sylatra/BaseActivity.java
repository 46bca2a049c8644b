/*
 * Base activity that makes the action bar's up arrow act like back and routes runtime permission
 * results through EasyPermissions. Request results are forwarded to EasyPermissions, which then
 * calls onPermissionsGranted or onPermissionsDenied on this activity. A denial that includes a
 * permanently denied permission opens the app settings dialog, since the system will no longer
 * show the request prompt for it.
 */
package com.sylatra;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.AppSettingsDialog;

public abstract class BaseActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks
{
    @Override
    public void onPermissionsDenied(int requestCode, List perms) {
        // Ordinary denials are ignored here; only permanently denied permissions lead to the
        // settings dialog, because asking again would not show a prompt.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showDeniedPermissions(requestCode, perms);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // enabled only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Without this forwarding EasyPermissions never learns the result, and neither permission
        // callback would be called.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public boolean onSupportNavigateUp() {
            // Up navigation is handled as a back press rather than a jump to a parent activity;
            // returning true marks the event as consumed.
            onBackPressed();
            return true;
    }

    public void showSettingsRationale(String permissions) {
        // The rationale joins the caller's text with the settings tip, e.g. "Camera" becomes
        // "Camera." followed by a new line and the tip.
        new AppSettingsDialog.Builder(this)
                .setRationale(permissions + ".\n" + getString(R.string.tip_open_permission_settings))
                .setPositiveButton(getString(R.string.btn_settings))
                .setOpenInNewTask(true)
                .build()
                .show();
    }

    public void showDeniedPermissions(int requestCode, List perms) {
        // Uses the library's default rationale; requestCode and perms do not change what the
        // dialog shows.
        new AppSettingsDialog.Builder(this)
                .setOpenInNewTask(true)
                .build()
                .show();
    }

    /**
     * Left empty so subclasses can override it to react to granted permissions.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List perms) {

    }
}
