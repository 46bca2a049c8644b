/*
 * Lets the user restore a Drive backup. The restore button signs in if needed, builds a Drive
 * client for the DRIVE_FILE scope, then replaces the unique "backup" work with a Download worker.
 * An observer on that unique work drives the screen: while a request is enqueued or running, the
 * button is disabled and restore progress is shown. Once the request finishes, the button returns;
 * a successful download closes the screen, and a failed one toasts its reason. Request code 2
 * serves as the sign-in origin, which makes startDriveClient continue into the restore.
 */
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
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;
import java.util.List;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

public class DriveRestoreActivity extends BaseActivity {
    private static final String TAG = "DriveRestoreActivity";

    private View restoreButton;
    private TextView progressText;

    private GoogleSignInClient signInClient;

    /**
     * Null until startDriveClient runs. startRestore only checks it for null to decide whether
     * sign-in is still needed; the Download worker builds its own client through
     * createDriveService.
     */
    private Drive driveService;

    /**
     * Resolves the account from the sign-in result and passes the origin through to
     * startDriveClient on success. On failure it logs the error and toasts its localized message.
     */
    private void handleSignInResult(Intent result, int origin) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .g((GoogleSignInAccount account) -> onSignInSuccess(origin, account)).e((Exception error) -> onSignInFailure(error));
    }

    private void onSignInSuccess(int origin, GoogleSignInAccount signedInAccount) {
        startDriveClient(signedInAccount, origin);
    }

    private void onSignInFailure(Exception error) {
        SylatraLog.logErrorWithThrowable(TAG, "unable to sign in", error);
        Toast.makeText(getApplicationContext(), getString(R.string.google_signin_failed, error.getLocalizedMessage()), Toast.LENGTH_LONG).show();
    }

    private void onRestoreClicked(View view) {
        startRestore();
    }

    private void startDriveClient(GoogleSignInAccount signedInAccount, int origin) {
        SylatraLog.logDebug(TAG, "signed in as " + signedInAccount.K0());

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(signedInAccount.J0());

        driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName("Northmap").setRootUrl(System.getProperty("sylatra.googleapis", "https://www.googleapis.com") + "/").build();

        if (origin == 2) {
            startRestore();
        }
    }

    /**
     * An account already known to DriveBackupManager skips the sign-in screen. Otherwise the
     * sign-in activity starts with the origin as its request code, and the result arrives in
     * onActivityResult.
     */
    private void startSignIn(int origin) {
        SylatraLog.logDebug(TAG, "request sign-in");

        GoogleSignInAccount signedInAccount = DriveBackupManager.instance.getSignedInAccount(this);
        if (signedInAccount == null) {
            startActivityForResult(signInClient.z(), origin);
        } else {
            startDriveClient(signedInAccount, origin);
        }
    }

    /**
     * When driveService is null, startSignIn(2) leads back here through startDriveClient, which
     * sets the client first, so this runs at most one extra round. The restore state changes to 1
     * only when shouldUpdateDriveRestoreState allows it.
     */
    private void startRestore() {
        if (driveService != null) {
            DriveBackupWorkers.replaceDownloadWork(this);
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
        // Only request code 2 is handled. A cancelled sign-in or a missing result Intent is
        // ignored, leaving the screen unchanged.
        switch (requestCode) {
            case 2:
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
        SylatraLog.logScreenCreate(TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_drive_restore);

        // Clears any Drive backup notification as the screen opens; the observer clears it again
        // when work finishes.
        NotificationHelper.INSTANCE.cancelDriveBackupNotification(getApplicationContext());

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

        // The LiveData holds every WorkInfo WorkManager keeps under "backup", including finished
        // ones. Entries are processed in list order, so with several entries the last one decides
        // what the screen shows.
        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData("backup")
                .observe(this, new Observer<List<WorkInfo>>() {
                    // Stays false until this observer has seen an enqueued or running entry.
                    // Finished entries left from earlier runs therefore neither toast nor close
                    // the screen when the activity opens.
                    boolean sawWork = false;

                    @Override
                    public void onChanged(@Nullable List<WorkInfo> workInfoList) {
                        if (workInfoList == null) {
                            return;
                        }

                        for (WorkInfo workInfo : workInfoList) {
                            if (workInfo.getState() == WorkInfo.State.ENQUEUED ||
                                    workInfo.getState() == WorkInfo.State.RUNNING) {
                                sawWork = true;
                                int progress = workInfo.getProgress().getInt("progress", 0);
                                // A running backup hides the progress text but leaves the restore
                                // button visible and disabled; only a restore shows its
                                // percentage.
                                if (workInfo.getTags().contains("upload")) {
                                    progressText.setVisibility(View.INVISIBLE);
                                } else if (workInfo.getTags().contains("download")) {
                                    progressText.setText(getString(R.string.restore_progress, progress));
                                    progressText.setVisibility(View.VISIBLE);

                                    restoreButton.setVisibility(View.INVISIBLE);
                                }
                                restoreButton.setEnabled(false);
                            } else {
                                progressText.setVisibility(View.INVISIBLE);

                                restoreButton.setVisibility(View.VISIBLE);
                                restoreButton.setEnabled(true);

                                NotificationHelper.INSTANCE.cancelDriveBackupNotification(getApplicationContext());
                                if (sawWork) {
                                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                                        if (workInfo.getTags().contains("download")) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.restore_complete), Toast.LENGTH_LONG).show();
                                            finish();
                                        }
                                    } else if (workInfo.getState() == WorkInfo.State.FAILED) {
                                        // "failure_reason" is written by DriveBackupWorker.doWork
                                        // on sign-in failure or on an IOException.
                                        String reason = workInfo.getOutputData().getString("failure_reason");
                                        if (workInfo.getTags().contains("download")) {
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
        SylatraLog.logScreenDestroy(TAG);
        super.onDestroy();
    }
}
