package com.sylatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;
import java.util.List;

import m1.a0_2;
import m1.z_2;

/**
 * Signs in with the DRIVE_FILE scope and starts a restore through DriveBackupWorkers. It then
 * follows the "backup" unique work to show progress and the outcome.
 */
public class DriveRestoreActivity extends BaseActivity {
    private static final String TAG = "DriveRestoreActivity";

    private View restoreButton;
    private TextView progressText;

    private GoogleSignInClient signInClient;

    private Drive driveService;

    /**
     * origin is carried through so that a sign-in started by startRestore resumes the restore once
     * it succeeds.
     */
    private void handleSignInResult(Intent result, int origin) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .g((GoogleSignInAccount account) -> onSignInSuccess(origin, account)).e((Exception error) -> onSignInFailure(error));
    }

    private void onSignInSuccess(int origin, GoogleSignInAccount signedInAccount) {
        startDriveClient(signedInAccount, origin);
    }

    private void onSignInFailure(Exception error) {
        Log2.logErrorWithThrowable(TAG, "unable to sign in", error);
        Toast.makeText(getApplicationContext(), getString(R.string.google_signin_failed, error.getLocalizedMessage()), Toast.LENGTH_LONG).show();
    }

    private void onRestoreClicked(View view) {
        startRestore();
    }

    private void startDriveClient(GoogleSignInAccount signedInAccount, int origin) {
        Log2.logDebug(TAG, "signed in as " + signedInAccount.K0());

        k5.a_2 credential = k5.a_2.d(this, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.c(signedInAccount.J0());

        // Once driveService is set, startRestore enqueues instead of asking for sign-in again;
        // only its null state is checked there.
        driveService = new Drive.Builder(f5.a_2.a(), new r5.a_2(), credential).setApplicationName("Northmap").build();

        // 2 is both the request code for sign-in and the marker that a restore was requested.
        if (origin == 2) {
            startRestore();
        }
    }

    private void startSignIn(int origin) {
        Log2.logDebug(TAG, "request sign-in");

        // An account that is already signed in skips the sign-in screen and proceeds directly.
        GoogleSignInAccount signedInAccount = DriveBackupManager.instance.getSignedInAccount(this);
        if (signedInAccount == null) {
            startActivityForResult(signInClient.z(), origin);
        } else {
            startDriveClient(signedInAccount, origin);
        }
    }

    /**
     * Without a driveService this goes through sign-in, and startDriveClient calls back here with
     * origin 2. The second pass finds driveService set, so it does not loop.
     */
    private void startRestore() {
        if (driveService != null) {
            DriveBackupWorkers.replaceDownloadWork(this);
            // The restore state is written only when shouldUpdateDriveRestoreState() allows it.
            if (AppState.INSTANCE.getUserInfo().shouldUpdateDriveRestoreState()) {
                AppState.INSTANCE.getUserInfo().setDriveRestoreState(1);
            }
        } else {
            startSignIn(2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                // A cancelled sign-in or a missing result Intent is ignored silently, and the
                // button stays usable.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        handleSignInResult(data, requestCode);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.logScreenCreate(TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_drive_restore);

        // Clears any Drive backup notification when the screen opens.
        ImageCache.INSTANCE.cancelDriveBackupNotification(getApplicationContext());

        restoreButton = findViewById(R.id.restore);
        progressText = findViewById(R.id.restore_progress);

        if (signInClient == null) {
            // Configure sign-in to request DRIVE_FILE scope.
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.y)
                            .b()
                            .e(new Scope(DriveScopes.DRIVE_FILE))
                            .a();

            signInClient = GoogleSignIn.getClient(this, signInOptions);
        }

        restoreButton.setOnClickListener((view) -> onRestoreClicked(view));

        a0_2.f(this).g("backup")
                .i(this, new Observer<List<z_2>>() {
                    // Set once any ENQUEUED or RUNNING work is seen. A SUCCEEDED or FAILED record
                    // left from before this screen opened therefore shows no toast and does not
                    // close the screen.
                    boolean sawWork = false;

                    @Override
                    public void onChanged(@Nullable List<z_2> workInfoList) {
                        if (workInfoList == null) {
                            return;
                        }

                        // Each entry overwrites the views, so with several entries the last one
                        // decides what is shown.
                        for (z_2 workInfo : workInfoList) {
                            if (workInfo.c() == z_2.c_2.ENQUEUED ||
                                    workInfo.c() == z_2.c_2.RUNNING) {
                                sawWork = true;
                                int progress = workInfo.b().h("progress", 0);
                                // Upload work hides the percentage but still disables the button,
                                // so no restore can start during a backup.
                                if (workInfo.d().contains("upload")) {
                                    progressText.setVisibility(View.INVISIBLE);
                                } else if (workInfo.d().contains("download")) {
                                    progressText.setText(getString(R.string.restore_progress, progress));
                                    progressText.setVisibility(View.VISIBLE);

                                    restoreButton.setVisibility(View.INVISIBLE);
                                }
                                restoreButton.setEnabled(false);
                            } else {
                                progressText.setVisibility(View.INVISIBLE);

                                restoreButton.setVisibility(View.VISIBLE);
                                restoreButton.setEnabled(true);

                                ImageCache.INSTANCE.cancelDriveBackupNotification(getApplicationContext());
                                if (sawWork) {
                                    if (workInfo.c() == z_2.c_2.SUCCEEDED) {
                                        if (workInfo.d().contains("download")) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.restore_complete), Toast.LENGTH_LONG).show();
                                            // Only a finished download closes the screen; a
                                            // finished upload just re-enables the button.
                                            finish();
                                        }
                                    } else if (workInfo.c() == z_2.c_2.FAILED) {
                                        String reason = workInfo.a().j("failure_reason");
                                        if (workInfo.d().contains("download")) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.lbl_drive_restore_failed, reason), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        Log2.logScreenDestroy(TAG);
        super.onDestroy();
    }
}
