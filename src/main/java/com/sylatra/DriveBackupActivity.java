/*
 * Lets the user sign in to a Google account with the drive.file scope, build a Drive client for
 * it, and start backup or restore through DriveBackupWorkers while showing progress and results.
 * Backup or restore without a client goes through requestSignIn. Its request code carries the
 * pending action through onActivityResult and handleSignInResult into onAccountSignedIn, which
 * sets driveService and resumes that action. onCreate checks for an account already signed in and
 * observes DriveBackupManager's backupInfo and error as well as WorkManager's unique "backup"
 * work. The automatic backup mode lives in UserInfo. Failed sign-in sets it back to 1, and
 * onDestroy enqueues an upload when the user raised the mode during the visit.
 */
package com.sylatra;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.Collections;
import java.util.List;

/**
 * Lets the user back up and restore data on Google Drive.
 */
public class DriveBackupActivity extends BaseActivity {
    private static final String TAG = "DriveBackupActivity";

    /**
     * The single OAuth scope requested both from Google sign-in and for the Drive credential.
     */
    private static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.file";

    /**
     * Request codes 1 and 2 make onAccountSignedIn resume a backup or restore. Codes 3 and 4 only
     * sign in and refresh backup stats.
     */
    private static final int REQUEST_CODE_INITIAL_DRIVE_SIGN_IN = 1;
    private static final int REQUEST_CODE_RESTORE_DRIVE_SIGN_IN = 2;
    private static final int REQUEST_CODE_CHANGE_AUTO_DRIVE_SIGN_IN = 3;
    private static final int REQUEST_CODE_UNDO_CHANGE_AUTO_DRIVE_SIGN_IN = 4;

    private GoogleSignInClient signInClient;
    private TextView accountText;
    private View changeAccountView;
    private TextView backupSizeText;
    private TextView autoBackupModeText;
    private View backupButton;
    private View restoreButton;
    private TextView backupProgressText;
    private TextView restoreProgressText;
    /**
     * Mode read after checkSignIn in onCreate; onDestroy compares against it to decide whether to
     * start an upload.
     */
    private int autoBackupModeAtStart;
    /**
     * Null means no account is signed in; backup, restore and the size display all check it.
     */
    private Drive driveService;

    /**
     * With a client, this replaces any pending upload work. Without one, it asks for sign-in with
     * code 1, and onAccountSignedIn calls back here once the client exists, which then takes the
     * upload branch.
     */
    private void startBackupOrSignIn() {
        if (driveService != null) {
            DriveBackupWorkers.replaceUploadWork(this);
        } else {
            requestSignIn(REQUEST_CODE_INITIAL_DRIVE_SIGN_IN);
        }
    }

    /**
     * Runs from onCreate. An account that is already signed in gets a client through code 4, which
     * starts nothing. With no account, automatic backup is forced to mode 1 and the label is
     * refreshed.
     */
    private void checkSignIn() {
        SylatraLog.logDebug(TAG, "check sign-in");

        GoogleSignInAccount signedInAccount = DriveBackupManager.instance.getSignedInAccount(this);
        if (signedInAccount != null) {
            onAccountSignedIn(signedInAccount, REQUEST_CODE_UNDO_CHANGE_AUTO_DRIVE_SIGN_IN);
        } else {
            AppState.INSTANCE.getUserInfo().setGoogleDriveBackupMode(1);
            updateAutoBackupModeText();
        }
    }

    /**
     * The request code is captured so the async success callback still knows which action to
     * resume.
     */
    private void handleSignInResult(Intent result, final int requestCode) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleSignInAccount -> onSignedIn(requestCode, googleSignInAccount))
                .addOnFailureListener(this::onSignInFailed);
    }

    /**
     * Shows the library's localized message in a long toast; the backup mode was already left as
     * it was.
     */
    private void onSignInFailed(Exception exception) {
        SylatraLog.logErrorWithThrowable(TAG, "unable to sign in", exception);

        Toast.makeText(getApplicationContext(), getString(R.string.google_signin_failed, exception.getLocalizedMessage()), Toast.LENGTH_LONG).show();
    }

    private void onSignedIn(int requestCode, GoogleSignInAccount googleSignInAccount) {
        onAccountSignedIn(googleSignInAccount, requestCode);
    }

    private void onConfirmSignOut(DialogInterface dialog, int item) {
        signOut();
    }

    private static void onCancelSignOut(DialogInterface dialog, int item) {
        dialog.cancel();
    }

    /**
     * The confirm text includes the account name currently shown in accountText.
     */
    private void showSignOutDialog(View v) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.title_please_confirm)
                .setMessage(getString(R.string.message_sign_out_google_account,
                        accountText.getText()))
                .setCancelable(true)
                .setPositiveButton(R.string.btn_yes,
                        (dialog, item) -> onConfirmSignOut(dialog, item))
                .setNegativeButton(R.string.btn_no,
                        (dialog, item) -> onCancelSignOut(dialog, item))
                .create()
                .show();
    }

    /**
     * Dialog positions map to modes by adding one: 0 to 1, 1 to 2, 2 to 3. Any choice other than
     * the first then requests sign-in with code 3. If an account is already known, requestSignIn
     * builds the client directly and shows no sign-in UI.
     */
    private void onAutoBackupModeSelected(DialogInterface dialog, int item) {
        switch(item)
        {
            case 0:
                AppState.INSTANCE.getUserInfo().setGoogleDriveBackupMode(1);
                break;

            case 1:
                AppState.INSTANCE.getUserInfo().setGoogleDriveBackupMode(2);
                break;

            case 2:
                AppState.INSTANCE.getUserInfo().setGoogleDriveBackupMode(3);
                break;
        }
        dialog.dismiss();
        updateAutoBackupModeText();

        if (item > 0) {
            requestSignIn(REQUEST_CODE_CHANGE_AUTO_DRIVE_SIGN_IN);
        }
    }

    /**
     * Maps the stored mode back to a dialog position; any mode other than 2 or 3 preselects the
     * first option.
     */
    private void showAutoBackupDialog(View v) {
        String[] options = {
                getString(R.string.auto_backup_off),
                getString(R.string.auto_backup_wifi),
                getString(R.string.auto_backup_always),
        };

        int currentMode;
        switch(AppState.INSTANCE.getUserInfo().getGoogleDriveBackupMode()) {
            case 2:
                currentMode = 1;
                break;
            case 3:
                currentMode = 2;
                break;
            default:
                currentMode = 0;
                break;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.backup_automatically));
        // Choosing an item calls onAutoBackupModeSelected right away; the dialog has no confirm
        // button.
        builder.setSingleChoiceItems(options,
                currentMode,
                this::onAutoBackupModeSelected);
        builder.create().show();
    }

    private void onBackupClicked(View v) {
        startBackupOrSignIn();
    }

    private void onRestoreClicked(View v) {
        startRestore();
    }

    /**
     * Shows "---" when there is no Drive client or the backup is empty. Otherwise the short file
     * size is joined with plural map and track labels, each only when its count is above zero. For
     * example, 3 maps and 0 tracks give the two-item form with the size and the map label.
     */
    private void updateBackupSize(DriveBackupManager.BackupStats backupStats) {
        String sizeText;
        if (driveService == null || backupStats.sizeBytes == 0) {
            sizeText = "---";
        } else {
            if (backupStats.mapCount > 0 && backupStats.trackCount > 0) {
                sizeText = getString(R.string.lbl_3item_list, Formatter.formatShortFileSize(getBaseContext(), backupStats.sizeBytes),
                        AppContext.instance.plurals.getQuantityString(R.plurals.lbl_n_maps, backupStats.mapCount, backupStats.mapCount),
                        AppContext.instance.plurals.getQuantityString(R.plurals.lbl_n_tracks, backupStats.trackCount, backupStats.trackCount));
            } else if (backupStats.mapCount > 0) {
                sizeText = getString(R.string.lbl_2item_list, Formatter.formatShortFileSize(getBaseContext(), backupStats.sizeBytes),
                        AppContext.instance.plurals.getQuantityString(R.plurals.lbl_n_maps, backupStats.mapCount, backupStats.mapCount));
            } else if (backupStats.trackCount > 0) {
                sizeText = getString(R.string.lbl_2item_list, Formatter.formatShortFileSize(getBaseContext(), backupStats.sizeBytes),
                        AppContext.instance.plurals.getQuantityString(R.plurals.lbl_n_tracks, backupStats.trackCount, backupStats.trackCount));
            } else {
                sizeText = Formatter.formatShortFileSize(getBaseContext(), backupStats.sizeBytes);
            }
        }

        backupSizeText.setText(sizeText);
    }

    /**
     * Only UserRecoverableAuthIOException is acted on; any other error from DriveBackupManager is
     * ignored here.
     */
    private void handleRecoverableError(Exception error) {
        if (error instanceof UserRecoverableAuthIOException) {
            // If the error is recoverable, launch an intent to hand control to the user to
            // authenticate or grant permissions.
            startActivity(((UserRecoverableAuthIOException) error).getIntent());
        }
    }

    /**
     * Fires on success and on failure of sign-out alike, so the screen closes either way.
     */
    private void onSignOutComplete(Task<Void> task) {
        finish();
    }

    private static void onSignOutFailed(Exception error) {
        SylatraLog.logErrorWithThrowable(TAG, "unable to sign out", error);
    }

    /**
     * Builds the Drive client from the account before checking the request code. Because
     * driveService is already set, startBackupOrSignIn and startRestore take their worker branches
     * and do not ask for sign-in again. Codes 3 and 4 start no work. Each code ends with
     * pushDriveService, which refreshes the backup stats.
     */
    private void onAccountSignedIn(GoogleSignInAccount account, int requestCode) {
        SylatraLog.logDebug(TAG, "signed in as " + account.K0());

        changeAccountView.setVisibility(View.VISIBLE);
        accountText.setText(account.K0());

        // Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DRIVE_SCOPE));
        credential.setSelectedAccount(account.getAccount());
        driveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("TrailAtlas").setRootUrl(System.getProperty("sylatra.googleapis", "https://www.googleapis.com") + "/")
                        .build();

        switch (requestCode) {
            case REQUEST_CODE_INITIAL_DRIVE_SIGN_IN:
                startBackupOrSignIn();
                break;
            case REQUEST_CODE_RESTORE_DRIVE_SIGN_IN:
                startRestore();
                break;
        }

        pushDriveService();
    }

    /**
     * Launches the sign-in UI only when no account is found; its result comes back through
     * onActivityResult with the same code.
     */
    private void requestSignIn(int requestCode) {
        SylatraLog.logDebug(TAG, "request sign-in");

        GoogleSignInAccount signedInAccount = DriveBackupManager.instance.getSignedInAccount(this);
        if (signedInAccount == null) {
            startActivityForResult(signInClient.getSignInIntent(), requestCode);
        } else {
            onAccountSignedIn(signedInAccount, requestCode);
        }
    }

    /**
     * Mirrors startBackupOrSignIn for download work, resuming after sign-in through code 2.
     */
    private void startRestore() {
        if (driveService != null) {
            DriveBackupWorkers.replaceDownloadWork(this);
        } else {
            requestSignIn(REQUEST_CODE_RESTORE_DRIVE_SIGN_IN);
        }
    }

    /**
     * Local state is cleared at once rather than in the sign-out callback, so the screen shows no
     * account even before sign-out finishes.
     */
    private void signOut() {
        SylatraLog.logDebug(TAG, "sign out");

        if (signInClient != null) {
            signInClient.signOut()
                    .addOnCompleteListener(this, this::onSignOutComplete)
                    .addOnFailureListener(DriveBackupActivity::onSignOutFailed);
        }
        driveService = null;
        changeAccountView.setVisibility(View.INVISIBLE);
        accountText.setText("---");
        backupSizeText.setText("---");
    }

    /**
     * Modes 2 and 3 get the wifi and always labels; every other value shows as off.
     */
    private void updateAutoBackupModeText() {
        int textResource;
        switch(AppState.INSTANCE.getUserInfo().getGoogleDriveBackupMode()) {
            case 2:
                textResource = R.string.auto_backup_wifi;
                break;
            case 3:
                textResource = R.string.auto_backup_always;
                break;
            default:
                textResource = R.string.auto_backup_off;
                break;
        }

        autoBackupModeText.setText(textResource);
    }

    /**
     * Asks DriveBackupManager to reload stats, which come back through the backupInfo observer set
     * in onCreate.
     */
    private void pushDriveService() {
        if (driveService != null) {
            DriveBackupManager.instance.updateBackupInfoAsync(driveService);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // All four sign-in codes are handled alike here; the code is passed on so
        // onAccountSignedIn can pick the follow-up action.
        switch (requestCode) {
            case REQUEST_CODE_INITIAL_DRIVE_SIGN_IN:
            case REQUEST_CODE_RESTORE_DRIVE_SIGN_IN:
            case REQUEST_CODE_CHANGE_AUTO_DRIVE_SIGN_IN:
            case REQUEST_CODE_UNDO_CHANGE_AUTO_DRIVE_SIGN_IN:
                // A cancelled sign-in or one that returns no data counts as failure.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    handleSignInResult(data, requestCode);
                } else {
                    // Sign-in did not complete, turn automatic backup off.
                    AppState.INSTANCE.getUserInfo().setGoogleDriveBackupMode(1);
                    updateAutoBackupModeText();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate(TAG);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.google_drive_backup);

        // Removes any leftover backup notification, since this screen now shows progress itself.
        NotificationHelper.INSTANCE.cancelDriveBackupNotification(getApplicationContext());

        accountText = findViewById(R.id.backup_account);
        changeAccountView = findViewById(R.id.change_backup_account);
        backupSizeText = findViewById(R.id.backup_size);
        autoBackupModeText = findViewById(R.id.auto_backup_mode);
        backupButton = findViewById(R.id.backup);
        restoreButton = findViewById(R.id.restore);
        backupProgressText = findViewById(R.id.backup_progress);
        restoreProgressText = findViewById(R.id.restore_progress);

        if (signInClient == null) {
            // The sign-in options add the Drive scope so the same account can later authorize the
            // Drive credential.
            signInClient =
                    GoogleSignIn.getClient(this,
                            new GoogleSignInOptions.Builder(GoogleSignInOptions.y)
                                    .b()
                                    .requestScopes(new Scope(DRIVE_SCOPE))
                                    .build());
        }

        accountText.setText("---");
        changeAccountView.setVisibility(View.INVISIBLE);
        changeAccountView.setOnClickListener(v -> showSignOutDialog(v));

        updateAutoBackupModeText();
        // checkSignIn runs before autoBackupModeAtStart is read, so a reset to mode 1 for a
        // missing account counts as the starting mode.
        checkSignIn();

        UserInfo userInfo = AppState.INSTANCE.getUserInfo();
        autoBackupModeAtStart = userInfo.getGoogleDriveBackupMode();

        findViewById(R.id.auto_backup).setOnClickListener(v -> showAutoBackupDialog(v));
        backupButton.setOnClickListener(v -> onBackupClicked(v));
        restoreButton.setOnClickListener(v -> onRestoreClicked(v));

        backupSizeText.setText("---");

        DriveBackupManager backupManager = DriveBackupManager.instance;
        // Both observers are tied to this activity's lifecycle and stop on destroy.
        backupManager.backupInfo.observe(this, (backupStats) -> updateBackupSize(backupStats));
        backupManager.error.observe(this, (error) -> handleRecoverableError(error));

        // sawRunning belongs to this observer instance, so a result toast appears only for work
        // that was seen queued or running while this screen was open. Work that finished earlier
        // causes no toast.
        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData("backup").observe(this, new Observer<List<WorkInfo>>() {
            boolean sawRunning;

            @Override
            public void onChanged(List<WorkInfo> workStatusList) {
                if (workStatusList != null) {
                    for (WorkInfo workStatus : workStatusList) {
                        // While work is queued or running, the matching progress text replaces its
                        // button and both buttons are disabled; the upload and download tags
                        // decide which side is shown.
                        if (workStatus.getState() == WorkInfo.State.ENQUEUED ||
                                workStatus.getState() == WorkInfo.State.RUNNING) {
                            sawRunning = true;

                            // The worker reports percent done under the "progress" key; 0 is used
                            // until the first report.
                            int progress = workStatus.getProgress().getInt("progress", 0);
                            if (workStatus.getTags().contains("upload")) {
                                backupProgressText.setText(getString(R.string.backup_progress, progress));
                                backupProgressText.setVisibility(View.VISIBLE);
                                backupButton.setVisibility(View.INVISIBLE);

                                restoreProgressText.setVisibility(View.INVISIBLE);
                            } else if (workStatus.getTags().contains("download")) {
                                restoreProgressText.setText(getString(R.string.restore_progress, progress));
                                restoreProgressText.setVisibility(View.VISIBLE);
                                restoreButton.setVisibility(View.INVISIBLE);

                                backupProgressText.setVisibility(View.INVISIBLE);
                            }

                            backupButton.setEnabled(false);
                            restoreButton.setEnabled(false);
                        } else {
                            backupProgressText.setVisibility(View.INVISIBLE);
                            restoreProgressText.setVisibility(View.INVISIBLE);
                            backupButton.setVisibility(View.VISIBLE);
                            restoreButton.setVisibility(View.VISIBLE);

                            backupButton.setEnabled(true);
                            restoreButton.setEnabled(true);

                            NotificationHelper.INSTANCE.cancelDriveBackupNotification(getApplicationContext());

                            if (sawRunning) {
                                if (workStatus.getState() == WorkInfo.State.SUCCEEDED) {
                                    if (workStatus.getTags().contains("upload")) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.backup_complete), Toast.LENGTH_LONG).show();
                                    } else if (workStatus.getTags().contains("download")) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.restore_complete), Toast.LENGTH_LONG).show();
                                    }
                                } else if (workStatus.getState() == WorkInfo.State.FAILED) {
                                    // The worker's reason string is put into the failure toast for
                                    // upload or restore.
                                    String failureReason = workStatus.getOutputData().getString("failure_reason");
                                    if (workStatus.getTags().contains("upload")) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.lbl_drive_backup_failed_, failureReason), Toast.LENGTH_LONG).show();
                                    } else if (workStatus.getTags().contains("download")) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.lbl_drive_restore_failed, failureReason), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Any mode reported as off is stored as 1. An upload is enqueued only when the mode is now 2
     * or 3, is higher than at start, and a Drive client exists. For example, going from 1 to 2
     * enqueues an upload, while going from 3 to 2 does not.
     */
    @Override
    public void onDestroy() {
        SylatraLog.logScreenDestroy(TAG);

        super.onDestroy();

        UserInfo userInfo = AppState.INSTANCE.getUserInfo();
        if (userInfo.isGoogleDriveBackupOff()) {
            userInfo.setGoogleDriveBackupMode(1);
        }

        int currentBackupMode = userInfo.getGoogleDriveBackupMode();
        if ((currentBackupMode == 3
                || currentBackupMode == 2)
                && currentBackupMode > autoBackupModeAtStart && driveService != null) {
            DriveBackupWorkers.enqueueUploadWork(this);
        }
    }
}
