/*
 * Schedules Google Drive backup work through WorkManager and runs it. Most static enqueue helpers
 * first check the user's backup setting and choose a network constraint. Per-file requests carry
 * absolute paths and MIME types as two parallel string arrays, which buildInputData writes and
 * readFileEntries reads back. UploadFiles and DeleteFiles pass those entries to DriveBackupManager
 * and retry on IOException. Upload and Download run a whole backup or restore as a foreground task
 * through the shared DriveBackupWorker.doWork, which publishes an integer "progress" value
 * starting at 0. Both full runs share the unique work name "backup" and are told apart by their
 * tags.
 */
package com.sylatra;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.gson.stream.MalformedJsonException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

public abstract class DriveBackupWorkers {
    private static final String TAG = "DriveBackupWorkers";
    /**
     * DriveRestoreActivity's observer compares tags against the literals "upload" and "download",
     * so changing these values breaks its progress display.
     */
    private static final String TAG_UPLOAD = "upload";
    private static final String TAG_DOWNLOAD = "download";

    /**
     * Shared doWork for full backup and restore runs. Subclasses supply the sync call, the
     * notification icon and the notification title; this class handles sign-in failure, foreground
     * promotion, progress and error reporting.
     */
    public static abstract class DriveBackupWorker extends Worker {
        public DriveBackupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);

            // Progress is reset to 0 when the worker is constructed, so an observer sees 0 before
            // doWork starts; doWork sets 100 only on success.
            Data progressData = new Data.Builder().putInt("progress", 0).build();
            setProgressAsync(progressData);
        }

        /**
         * The three-argument ForegroundInfo form with FOREGROUND_SERVICE_TYPE_DATA_SYNC is used only
         * from API 29, where foreground service types exist. Older versions get the two-argument form.
         */
        private ForegroundInfo buildForegroundInfo() {
            final Context context = getApplicationContext();
            // The cancel action is built from this worker's own getId(), so it targets only this run.
            PendingIntent cancelPendingIntent = WorkManager.getInstance(context).createCancelPendingIntent(getId());
            Intent viewIntent = new Intent(context, DriveBackupActivity.class);
            PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, NotificationHelper.pendingIntentFlags);
            // Title and ticker both come from the subclass's getNotificationTitle(). setOngoing
            // keeps the notification from being swiped away while the work runs.
            Notification notification = new NotificationCompat.Builder(context, "drive_backup_progress")
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(getNotificationTitle()))
                    .setTicker(context.getString(getNotificationTitle()))
                    .setSmallIcon(getNotificationIcon())
                    .setOngoing(true)
                    .setContentIntent(viewPendingIntent)
                    .addAction(android.R.drawable.ic_delete, context.getString(R.string.btn_cancel), cancelPendingIntent).build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Both branches use notification id 8, so Upload and Download runs share one
                // foreground notification slot.
                return new ForegroundInfo(8, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                return new ForegroundInfo(8, notification);
            }
        }

        @NonNull
        @Override
        public Result doWork() {
            Drive driveService;
            driveService = DriveBackupManager.instance.createDriveService(getApplicationContext());
            // Sign-in is checked before setForegroundAsync, so a missing account ends the run
            // without showing the progress notification. The run reports a failure notification
            // and a "failure_reason" output, which DriveRestoreActivity toasts for restore runs.
            if (driveService == null) {
                NotificationHelper.INSTANCE.showDriveBackupFailure(getApplicationContext(), getApplicationContext().getString(R.string.error_google_sign_in));
                return Result.failure(new Data.Builder().putString("failure_reason", getApplicationContext().getString(R.string.error_google_sign_in)).build());
            }

            ForegroundInfo foregroundInfo = buildForegroundInfo();
            // The returned future is not awaited, so the sync below can start while promotion to a
            // foreground service is still pending.
            setForegroundAsync(foregroundInfo);

            try {
                // The listener republishes each progress value and returns isStopped(), so
                // performSync can read the worker state between steps.
                performSync(driveService, (progress) -> {
                    setProgressAsync(new Data.Builder().putInt("progress", progress).build());
                    return isStopped();
                });
            } catch (IOException e) {
                SylatraLog.logErrorWithThrowable(TAG, "work failed", e);
                DriveBackupManager.instance.error.postValue(e);
                NotificationHelper.INSTANCE.showDriveBackupError(getApplicationContext(), e);
                return ListenableWorker.Result.failure(new Data.Builder().putString("failure_reason", e.getLocalizedMessage()).build());
            }

            // Reached only when performSync returns without throwing.
            Data progressData = new Data.Builder().putInt("progress", 100).build();
            setProgressAsync(progressData);

            return ListenableWorker.Result.success();
        }

        /**
         * Implementations may declare narrower IOException subclasses.
         */
        abstract void performSync(@NonNull Drive driveService, @NonNull DriveBackupManager.ProgressListener progress) throws IOException;

        @DrawableRes
        abstract int getNotificationIcon();

        @StringRes
        abstract int getNotificationTitle();
    }

    /**
     * Uploads the specific files listed in its input Data. It extends Worker directly, not
     * DriveBackupWorker, so it shows no foreground notification, publishes no progress and retries
     * on IOException instead of failing at once.
     */
    public static class UploadFiles extends Worker {
        public UploadFiles(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            Data data = getInputData();

            DriveBackupManager dbm = DriveBackupManager.instance;
            Drive driveService;
            driveService = dbm.createDriveService(getApplicationContext());
            // A missing account fails the request immediately; this path never retries.
            if (driveService == null) {
                NotificationHelper.INSTANCE.showDriveBackupFailure(getApplicationContext(), getApplicationContext().getString(R.string.error_google_sign_in));
                return Result.failure(new Data.Builder().putString("failure_reason", getApplicationContext().getString(R.string.error_google_sign_in)).build());
            }

            // readFileEntries throws IllegalArgumentException when the arrays are missing or
            // mismatched. The call sits outside the try, so that exception never becomes a retry.
            List<DriveBackupManager.BackupEntry> files = readFileEntries(data);
            try {
                dbm.backupFiles(driveService, files);
            } catch (IOException e) {
                // getRunAttemptCount() is 0 on the first run, so counts 0 through 8 return retry
                // and the tenth run, with count 9, returns failure. Only a
                // UserRecoverableAuthIOException also notifies the user; other I/O errors retry
                // silently.
                SylatraLog.logErrorWithThrowable(TAG, "work failed while UploadFiles, attempt #" + getRunAttemptCount(), e);
                if (e instanceof UserRecoverableAuthIOException) {
                    NotificationHelper.INSTANCE.showDriveBackupError(getApplicationContext(), e);
                }
                // Result.failure() once getRunAttemptCount() exceeds 8, Result.retry() for earlier
                // attempts.
                return getRunAttemptCount() > 8 ? Result.failure() : Result.retry();
            }

            return Result.success();
        }
    }

    /**
     * Same input format, error handling and getRunAttemptCount() limit as UploadFiles, but calls
     * deleteFiles.
     */
    public static class DeleteFiles extends Worker {
        public DeleteFiles(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            Data data = getInputData();

            DriveBackupManager dbm = DriveBackupManager.instance;
            Drive driveService = dbm.createDriveService(getApplicationContext());
            if (driveService == null) {
                NotificationHelper.INSTANCE.showDriveBackupFailure(getApplicationContext(), getApplicationContext().getString(R.string.error_google_sign_in));
                return Result.failure(new Data.Builder().putString("failure_reason", getApplicationContext().getString(R.string.error_google_sign_in)).build());
            }

            List<DriveBackupManager.BackupEntry> files = readFileEntries(data);
            try {
                dbm.deleteFiles(driveService, files);
            } catch (IOException e) {
                SylatraLog.logErrorWithThrowable(TAG, "work failed while DeleteFiles, attempt #" + getRunAttemptCount(), e);
                if (e instanceof UserRecoverableAuthIOException) {
                    NotificationHelper.INSTANCE.showDriveBackupError(getApplicationContext(), e);
                }
                return getRunAttemptCount() > 8 ? Result.failure() : Result.retry();
            }

            return Result.success();
        }
    }

    /**
     * Full-backup variant: it delegates to DriveBackupManager.backup and uses the system upload
     * icon with the backup_in_progress title.
     */
    public static class Upload extends DriveBackupWorker {
        public Upload(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @Override
        void performSync(@NonNull Drive driveService, @NonNull DriveBackupManager.ProgressListener progress) throws IOException {
            DriveBackupManager.instance.backup(driveService, progress);
        }

        @Override
        int getNotificationIcon() {
            return android.R.drawable.stat_sys_upload;
        }

        @Override
        int getNotificationTitle() {
            return R.string.backup_in_progress;
        }
    }

    /**
     * Full-restore variant: it delegates to DriveBackupManager.restore with the download icon and
     * the restore_in_progress title.
     */
    public static class Download extends DriveBackupWorker {
        public Download(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @Override
        void performSync(@NonNull Drive driveService, @NonNull DriveBackupManager.ProgressListener progress) throws IOException {
            DriveBackupManager.instance.restore(driveService, progress);
        }

        @Override
        int getNotificationIcon() {
            return android.R.drawable.stat_sys_download;
        }

        @Override
        int getNotificationTitle() {
            return R.string.restore_in_progress;
        }
    }

    /**
     * Encodes entries as two parallel arrays: "files" holds absolute paths and "mimes" holds MIME
     * types at the same index. For example, three entries give two arrays of length 3, with entry
     * 2 at index 2 in both. An empty list yields two empty arrays, which readFileEntries accepts.
     * The whole payload must fit within Data.MAX_DATA_BYTES, which caps how many paths one request
     * can carry.
     */
    private static Data buildInputData(List<DriveBackupManager.BackupEntry> files) {
        String[] filesArray = new String[files.size()];
        String[] mimesArray = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            filesArray[i] = files.get(i).file.getAbsolutePath();
            mimesArray[i] = files.get(i).mimeType;
        }

        return new Data.Builder()
                .putStringArray("files", filesArray)
                .putStringArray("mimes", mimesArray)
                .build();
    }

    /**
     * Does nothing while Drive backup is off. Otherwise it requires any connection, or an
     * unmetered one if the user chose that. Each call enqueues an independent request without a
     * unique name, so repeated calls for the same file queue repeated uploads.
     */
    public static void enqueueUploadFile(Context context, File source, String mimeType) {
        if (!AppState.INSTANCE.getUserInfo().isGoogleDriveBackupOn()) {
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(AppState.INSTANCE.getUserInfo().isDriveBackupUnmeteredOnly() ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(UploadFiles.class)
                .setConstraints(constraints)
                .setInputData(buildInputData(Collections.singletonList(new DriveBackupManager.BackupEntry(source, mimeType))))
                .build();
        WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
    }

    /**
     * Like enqueueUploadFile, but sends every entry that collectExistingMapFiles returns for the
     * map in one request.
     */
    public static void enqueueUploadFiles(Context context, MapInfo mapData) {
        if (!AppState.INSTANCE.getUserInfo().isGoogleDriveBackupOn()) {
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(AppState.INSTANCE.getUserInfo().isDriveBackupUnmeteredOnly() ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(UploadFiles.class)
                .setConstraints(constraints)
                .setInputData(buildInputData(DriveBackupManager.collectExistingMapFiles(mapData)))
                .build();
        WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
    }

    /**
     * KEEP under the unique name "backup" means this request is dropped whenever unfinished work
     * with that name exists, whether a backup or a restore.
     */
    public static void enqueueUploadWork(Context context) {
        if (!AppState.INSTANCE.getUserInfo().isGoogleDriveBackupOn()) {
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(AppState.INSTANCE.getUserInfo().isDriveBackupUnmeteredOnly() ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(Upload.class)
                .setConstraints(constraints)
                .addTag(TAG_UPLOAD)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("backup", ExistingWorkPolicy.KEEP, oneTimeWorkRequest);
    }

    /**
     * This skips the backup-setting check and sets no network constraint. REPLACE cancels any
     * unfinished "backup" work, including a running restore, before enqueueing this one.
     */
    public static void replaceUploadWork(Context context) {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(Upload.class)
                .addTag(TAG_UPLOAD)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("backup", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
    }

    /**
     * Same gating and constraint as enqueueUploadFile, but the request runs DeleteFiles.
     */
    public static void enqueueDeleteFile(Context context, File source, String mimeType) {
        if (!AppState.INSTANCE.getUserInfo().isGoogleDriveBackupOn()) {
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(AppState.INSTANCE.getUserInfo().isDriveBackupUnmeteredOnly() ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(DeleteFiles.class)
                .setConstraints(constraints)
                .setInputData(buildInputData(Collections.singletonList(new DriveBackupManager.BackupEntry(source, mimeType))))
                .build();
        WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
    }

    public static void enqueueDeleteFiles(Context context, MapInfo mapData) {
        if (!AppState.INSTANCE.getUserInfo().isGoogleDriveBackupOn()) {
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(AppState.INSTANCE.getUserInfo().isDriveBackupUnmeteredOnly() ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();

        // The entries come from collectMapFiles, whereas enqueueUploadFiles uses
        // collectExistingMapFiles.
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(DeleteFiles.class)
                .setConstraints(constraints)
                .setInputData(buildInputData(DriveBackupManager.collectMapFiles(mapData)))
                .build();
        WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
    }

    /**
     * Inverse of buildInputData: it pairs names[i] with mimes[i]. Missing arrays, or arrays of
     * different lengths, throw IllegalArgumentException rather than yielding a partial list.
     */
    private static List<DriveBackupManager.BackupEntry> readFileEntries(Data data) {
        List<DriveBackupManager.BackupEntry> files = new ArrayList<>();
        String[] names = data.getStringArray("files");
        String[] mimes = data.getStringArray("mimes");
        if (names == null || mimes == null || names.length != mimes.length) {
            throw new IllegalArgumentException();
        }

        for (int i = 0; i < names.length; i++) {
            files.add(new DriveBackupManager.BackupEntry(new File(names[i]), mimes[i]));
        }
        return files;
    }

    /**
     * Shares the unique name "backup" with the upload work. Starting a restore therefore cancels
     * any pending or running backup, and a later enqueueUploadWork is dropped while the restore is
     * unfinished. Like replaceUploadWork, it sets no network constraint.
     */
    public static void replaceDownloadWork(Context context) {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(Download.class)
                .addTag(TAG_DOWNLOAD)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("backup", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
    }
}
