/*
 * Backs up the user's maps, track databases and places database to Google Drive and restores them,
 * publishing totals, progress state and errors through LiveData. One shared instance owns a
 * one-thread executor, so jobs queued by its async methods run one at a time off the caller's
 * thread and report with postValue. Backup, selective backup and delete all start the same way:
 * fetch the full listing of non-trashed Drive files, resolve the backup folder id, then match each
 * local file to a remote one by file name alone. Restore walks that listing and routes files to
 * local directories by name pattern.
 */
package com.sylatra;

import static com.sylatra.SylatraLog.logDebug;
import static com.sylatra.SylatraLog.logInfo;
import static com.sylatra.SylatraLog.logWarning;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.gson.stream.MalformedJsonException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;

public class DriveBackupManager {

    /**
     * Shared singleton, so the LiveData fields below are app-wide state seen by every observer of
     * the backup.
     */
    public static final DriveBackupManager instance = new DriveBackupManager();

    /**
     * Holds the latest totals; uploadFile changes the current object in place and reposts it, so
     * observers receive the same instance again with new counts.
     */
    public final MutableLiveData<BackupStats> backupInfo = new MutableLiveData<>();
    /**
     * Starts false. Only updateDataPresence sets it, and only ever to true, when map or track
     * files exist on the device.
     */
    public final MutableLiveData<Boolean> backupInProgress = new MutableLiveData<>(false);
    /**
     * Receives the IOExceptions caught in updateBackupInfo; the other Drive methods throw theirs
     * to the caller instead.
     */
    public final MutableLiveData<Exception> error = new MutableLiveData<>();

    /**
     * A single worker thread, so an info update and a data-presence check queued back to back
     * never overlap.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Polled before each file in backup and restore with the percentage of files reached so far.
     */
    interface ProgressListener {
        // return true to cancel
        boolean onProgress(int percent);
    }

    /**
     * Pairs a local file with the MIME type sent to Drive; the type also decides which counter a
     * created file bumps in the totals.
     */
    static class BackupEntry {
        final File file;
        final String mimeType;

        BackupEntry(File file, String mimeType) {
            this.file = file;
            this.mimeType = mimeType;
        }
    }

    /**
     * Creates the file in the backup folder when no listed Drive file has the same name, otherwise
     * replaces the match's content unless checksums agree. The listing passed in is fetched once
     * per run and is not updated after a create. Only the create branch moves the live totals:
     * size grows by the local length, and a map-info or track-data type adds one map or track;
     * updates leave them as they are.
     */
    private void uploadFile(File localFile, String mimeType, Drive drive, String parent, List<com.google.api.services.drive.model.File> files) throws IOException {
        String name = localFile.getName();
        // The match runs over the whole listing, which was not filtered by parent folder.
        com.google.api.services.drive.model.File driveFile = findDriveFile(files, name);
        com.google.api.services.drive.model.File driveMetadata = new com.google.api.services.drive.model.File();
        driveMetadata.setMimeType(mimeType);
        final FileContent mediaContent = new FileContent(mimeType, localFile);
        if (driveFile == null) {
            logInfo("DriveBackup", "backing up " + name + ": create file");
            driveMetadata.setName(name);
            driveMetadata.setParents(Collections.singletonList(parent));
            drive.files().create(driveMetadata, mediaContent)
                    .setFields("id")
                    .execute();
            // Totals only move when a value is already published; while it is null they stay
            // untouched until computeBackupStats counts them from Drive.
            if (backupInfo.getValue() != null) {
                backupInfo.getValue().sizeBytes += localFile.length();
                if ("application/vnd.com.sylatra.map-info".equals(mimeType)) {
                    backupInfo.getValue().mapCount += 1;
                } else if ("application/vnd.com.sylatra.track-data".equals(mimeType)) {
                    backupInfo.getValue().trackCount += 1;
                }
                backupInfo.postValue(backupInfo.getValue());
            }
        } else {
            String localMd5 = FileUtils.md5HexOrEmpty(localFile);
            String remoteMd5 = driveFile.getMd5Checksum();
            // A null Drive checksum never equals the local string, so such a file is uploaded
            // again rather than skipped.
            if (localMd5.equals(remoteMd5)) {
                logInfo("DriveBackup", "backing up " + name + ": skip file, content is the same");
            } else {
                logInfo("DriveBackup", "backing up " + name + ": update file");
                drive.files().update(driveFile.getId(), driveMetadata, mediaContent).execute();
            }
        }
    }

    /**
     * Removes the Drive file whose name equals the local file's name; the local file need not
     * exist, and a name with no remote match is only logged.
     */
    private void deleteRemoteFile(File localFile, String mimeType, Drive drive, String parent, List<com.google.api.services.drive.model.File> files) throws IOException {
        String name = localFile.getName();
        com.google.api.services.drive.model.File driveFile = findDriveFile(files, name);
        if (driveFile == null) {
            logInfo("DriveBackup", "delete file " + name + ": skip");
        } else {
            logInfo("DriveBackup", "delete file " + name);
            drive.files().delete(driveFile.getId()).execute();
        }
    }

    /**
     * Linear scan returning the first name match, so when Drive holds two files with one name only
     * the earlier one in listing order is ever compared, updated or deleted.
     */
    private static com.google.api.services.drive.model.File findDriveFile(List<com.google.api.services.drive.model.File> files, String filename) {
        for (com.google.api.services.drive.model.File f : files) {
            if (filename.equals(f.getName())) {
                return f;
            }
        }
        return null;
    }

    /**
     * Gathers every page of the non-trashed listing. The requested fields include md5Checksum and
     * size, which uploadFile, restoreFile and computeBackupStats read from these objects.
     */
    private List<com.google.api.services.drive.model.File> listAllDriveFiles(Drive service) throws IOException {
        ArrayList<com.google.api.services.drive.model.File> all = new ArrayList<>();
        FileList files = service.files().list()
                .setQ("trashed=false")
                .setFields("nextPageToken, files(name, id, mimeType, fileExtension, md5Checksum, size, trashed)")
                .execute();
        // Stops when a page has no file list or no next page token; an empty token string counts
        // as the last page.
        while (files != null) {
            List<com.google.api.services.drive.model.File> batch = files.getFiles();
            if (batch == null)
                break;

            all.addAll(batch);
            String nextPageToken = files.getNextPageToken();
            if (TextUtils.isEmpty(nextPageToken)) {
                break;
            }
            files = service.files().list()
                    .setQ("trashed=false")
                    .setPageToken(nextPageToken)
                    .setFields("nextPageToken, files(name, id, mimeType, fileExtension, md5Checksum, size, trashed)")
                    .execute();
        }
        return all;
    }

    /**
     * Uses the first non-trashed folder named "Sylatra App Data" in the listing, otherwise creates
     * one at the root. Throws FileNotFoundException when the folder id comes back null.
     */
    private String getOrCreateBackupFolder(Drive service) throws IOException {
        FileList foundFiles = service.files().list()
                .setFields("*")
                .setQ("mimeType='application/vnd.google-apps.folder' and trashed=false")
                .execute();
        // A null listing or file list falls straight through to creating a new folder.
        if (foundFiles != null && foundFiles.getFiles() != null) {
            for (com.google.api.services.drive.model.File f : foundFiles.getFiles()) {
                if (f.getName().equals("Sylatra App Data")) {
                    logInfo("DriveBackup", "drive folder: " + f.getId());
                    if (f.getId() == null) throw new FileNotFoundException("drive folder Id is null");
                    return f.getId();
                }
            }
        }
        // create folder
        logInfo("DriveBackup", "create drive folder");
        // The new folder goes under the Drive root with the folder MIME type, so later runs find
        // it through the folder query above.
        com.google.api.services.drive.model.File backupFolder = new com.google.api.services.drive.model.File()
                .setParents(Collections.singletonList("root"))
                .setMimeType("application/vnd.google-apps.folder")
                .setName("Sylatra App Data");
        com.google.api.services.drive.model.File created = service.files().create(
                backupFolder
        ).execute();
        logInfo("DriveBackup", "folder created " + created.getId());
        if (created.getId() == null) throw new FileNotFoundException("drive folder Id is null");
        return created.getId();
    }

    /**
     * Lists the files of one map that exist on disk: its map-info file, compressed points file and
     * two image paths. Uploaded maps, offline maps and the online source singleton yield an empty
     * list, so they are never backed up.
     */
    public static List<BackupEntry> collectExistingMapFiles(MapInfo map) {

        List<BackupEntry> result = new ArrayList<>();

        if (map.isUploaded()) {
            return result;
        }
        if (map.isOffline()) {
            return result;
        }

        if (map == OnlineMapSource.INSTANCE) {
            return result;
        }

        File mapFile = map.getMapFile();
        if (mapFile.exists()) {
            result.add(new BackupEntry(mapFile, "application/vnd.com.sylatra.map-info"));
        }

        File compressedFile = map.getCompressedFile();
        if (compressedFile.exists()) {
            result.add(new BackupEntry(compressedFile, "application/vnd.com.sylatra.map-points"));
        }

        File asset = new File(map.getStoragePath());
        if (asset.exists()) {
            result.add(new BackupEntry(asset, "image/*"));
        }
        File thumb = new File(map.getDataPath());
        if (thumb.exists()) {
            result.add(new BackupEntry(thumb, "image/*"));
        }

        return result;
    }

    /**
     * Flattens the existing files of every map in the repository's own-maps collection into one
     * list.
     */
    private List<BackupEntry> collectAllMaps() {
        List<BackupEntry> result = new ArrayList<>();
        AbstractCollection<MapInfo> myMaps = MapRepository.INSTANCE.getMyMaps();
        logInfo("DriveBackup", myMaps.size() + " maps on device");

        for (MapInfo map : myMaps) {
            result.addAll(collectExistingMapFiles(map));
        }

        return result;
    }

    /**
     * Picks the .db files in the tracks data directory, leaving out the current track's file so
     * the one being recorded is not uploaded. listFiles returns null when the directory cannot be
     * read, which gives an empty list.
     */
    private List<BackupEntry> collectTrackFiles() {
        List<BackupEntry> result = new ArrayList<>();
        final Track track = TrackManager.instance.getCurrentTrack();
        File tracksDir = AppDirectories.INSTANCE.getTracksDataDir();
        File[] files = tracksDir.listFiles(new FileSuffixFilter(new String[]{".db"}) {
            @Override
            public boolean accept(File file) {
                if (track != null && file.equals(track.getFile())) return false; // exclude current track
                return super.accept(file);
            }
        });
        if (files != null) {
            for (File file : files) {
                result.add(new BackupEntry(file, "application/vnd.com.sylatra.track-data"));
            }
        }
        return result;
    }

    /**
     * Same eligibility rules as collectExistingMapFiles, but always lists all four entries without
     * checking that they exist. backupFiles skips missing ones with a warning, and deleteFiles
     * needs only their names.
     */
    public static List<BackupEntry> collectMapFiles(MapInfo map) {

        List<BackupEntry> result = new ArrayList<>();

        if (map.isUploaded()) {
            return result;
        }
        if (map.isOffline()) {
            return result;
        }

        if (map == OnlineMapSource.INSTANCE) {
            return result;
        }

        result.add(new BackupEntry(map.getMapFile(), "application/vnd.com.sylatra.map-info"));
        result.add(new BackupEntry(map.getCompressedFile(), "application/vnd.com.sylatra.map-points"));
        result.add(new BackupEntry(new File(map.getStoragePath()), "image/*"));
        result.add(new BackupEntry(new File(map.getDataPath()), "image/*"));

        return result;
    }

    /**
     * Running totals; sizeBytes is a long because it sums the byte sizes of every listed file.
     */
    public static class BackupStats {
        long sizeBytes;
        int mapCount;
        int trackCount;
    }

    /**
     * Cached totals from preferences are published first when no value is set yet, so there is
     * something to show before the Drive listing finishes. Fresh totals then replace them and are
     * saved. The Drive calls throw IOException, which is caught here, so all of them
     * end up in error.
     */
    private void updateBackupInfo(Drive drive) {
        // Cached values default to zero, so with nothing saved yet the UI shows zero maps, tracks
        // and bytes until the listing returns.
        if (backupInfo.getValue() == null) {
            BackupStats stored = new BackupStats();
            AppContext app = AppContext.instance;
            stored.sizeBytes = app.getPrefs().getLong("google_drive_backup_size", 0);
            stored.mapCount = app.getPrefs().getInt("google_drive_backup_maps_count", 0);
            stored.trackCount = app.getPrefs().getInt("google_drive_backup_tracks_count", 0);
            backupInfo.postValue(stored);
        }
        try {
            BackupStats value = computeBackupStats(drive);
            backupInfo.postValue(value);
            AppContext.instance.getPrefs().edit()
                    .putLong("google_drive_backup_size", value.sizeBytes)
                    .putInt("google_drive_backup_maps_count", value.mapCount)
                    .putInt("google_drive_backup_tracks_count", value.trackCount)
                    .apply();
        } catch (IOException e) {
            error.postValue(e);
            SylatraLog.logErrorWithThrowable("DriveBackup", "updateBackupInfo", e);
        }
    }

    /**
     * Queues the update on the single worker; failures arrive through error rather than being
     * thrown to the caller.
     */
    public void updateBackupInfoAsync(Drive drive) {
        executor.execute(() -> {
            updateBackupInfo(drive);
        });
    }

    /**
     * Runs both collectors, which read the map repository and the tracks directory, which is why
     * it is queued on the executor. The check short-circuits: when any map file exists the tracks
     * directory is not scanned.
     */
    private void updateDataPresence() {
        if (!collectAllMaps().isEmpty() || !collectTrackFiles().isEmpty()) {
            backupInProgress.postValue(true);
        }
    }

    /**
     * Unregistered users are skipped entirely, leaving backupInProgress untouched.
     */
    public void refreshDataStatus() {
        if (!AppState.INSTANCE.getUserInfo().isRegistered()) {
            return; // user is not logged in
        }
        executor.execute(this::updateDataPresence);
    }

    /**
     * Asks for the backup prompt only while the backup mode is undecided.
     */
    public void checkBackup() {
        // The data-presence check runs only when the user's Drive-backup flag reports off.
        if (AppState.INSTANCE.getUserInfo().isGoogleDriveBackupOff()) {
            refreshDataStatus();
        }
    }

    /**
     * Downloads a Drive file over the local path unless the local file exists and its MD5 equals
     * Drive's checksum. FileOutputStream truncates an existing file before the download writes
     * into it, and try-with-resources closes the stream even when the download throws.
     */
    private void restoreFile(File localFile, com.google.api.services.drive.model.File remoteFile, Drive drive) throws IOException {
        if (localFile.exists()) {
            String localMd5 = FileUtils.md5HexOrEmpty(localFile);
            String remoteMd5 = remoteFile.getMd5Checksum();
            if (localMd5.equals(remoteMd5)) {
                logInfo("DriveBackup", "restore " + localFile.getAbsolutePath() + ": skip");
                return; // file is already there and up to date
            }
        }
        logInfo("DriveBackup", "restore " + localFile.getAbsolutePath() + ": download");

        // download
        try (OutputStream outputStream = new FileOutputStream(localFile)) {
            drive.files().get(remoteFile.getId())
                    .executeMediaAndDownloadTo(outputStream);
        }
    }

    /**
     * Full backup of every eligible map file, every finished track database and the places
     * database when present, uploaded in that order. Listing and folder lookup come before any
     * upload, so an IOException there aborts with nothing sent. Cancelling breaks before the
     * current file and keeps files already uploaded.
     */
    void backup(Drive drive, ProgressListener listener) throws IOException {
        logInfo("DriveBackup", "backing up");
        List<com.google.api.services.drive.model.File> files = listAllDriveFiles(drive);
        String parentId = getOrCreateBackupFolder(drive);
        logInfo("DriveBackup", "discovered " + files.size() + " files in drive");
        logInfo("DriveBackup", "backup folder id:" + parentId);

        List<BackupEntry> backupFiles = new ArrayList<>();
        backupFiles.addAll(collectAllMaps());
        backupFiles.addAll(collectTrackFiles());

        File dbFile = SpotList.getDbFile();
        if (dbFile != null) {
            backupFiles.add(new BackupEntry(dbFile, "application/vnd.com.sylatra.places"));
        }

        int total = backupFiles.size();
        int index = 0;
        for (BackupEntry backupFile : backupFiles) {
            index++;
            // The percentage counts the current file, so three entries report 33, 66 and 100; with
            // no entries the loop never runs and the division is never reached.
            int percent = (index * 100) / total;
            if (listener.onProgress(percent)) {
                logInfo("DriveBackup", "backup cancelled");
                break;
            }
            uploadFile(backupFile.file, backupFile.mimeType, drive, parentId, files);
        }
    }

    /**
     * Uploads only the given entries, skipping any whose local file is missing; created files
     * raise the live totals just as in a full backup.
     */
    void backupFiles(Drive drive, List<BackupEntry> entries) throws IOException {
        List<com.google.api.services.drive.model.File> files = listAllDriveFiles(drive);
        String parentId = getOrCreateBackupFolder(drive);
        for (BackupEntry backupFile : entries) {
            if (backupFile.file.exists()) {
                uploadFile(backupFile.file, backupFile.mimeType, drive, parentId, files);
            } else {
                logWarning("DriveBackup", "backupFiles: local file " + backupFile.file.getAbsolutePath() + " is missing");
            }
        }
    }

    /**
     * Deletes the remote copies named by the entries; the folder is still resolved, and created if
     * absent, though deletion matches names across the whole listing.
     */
    void deleteFiles(Drive drive, List<BackupEntry> entries) throws IOException {
        List<com.google.api.services.drive.model.File> files = listAllDriveFiles(drive);
        String parentId = getOrCreateBackupFolder(drive);
        for (BackupEntry backupFile : entries) {
            deleteRemoteFile(backupFile.file, backupFile.mimeType, drive, parentId, files);
        }
    }

    /**
     * Totals every listed non-trashed file, not only those in the backup folder; a file whose size
     * comes back null adds nothing to sizeBytes. Each map contributes at most one map-info file,
     * so counting that type counts maps: two fully backed-up maps and three tracks give mapCount 2
     * and trackCount 3.
     */
    BackupStats computeBackupStats(Drive drive) throws IOException {
        BackupStats stats = new BackupStats();
        List<com.google.api.services.drive.model.File> files = listAllDriveFiles(drive);
        for (com.google.api.services.drive.model.File file : files) {
            logDebug("DriveBackup", file.getName() + " " + file.getMimeType() + " " + file.getFileExtension() + " " + file.getSize());
            if (file.getSize() != null) {
                stats.sizeBytes += file.getSize();
            }
            if ("application/vnd.com.sylatra.map-info".equals(file.getMimeType())) {
                stats.mapCount += 1;
            } else if ("application/vnd.com.sylatra.track-data".equals(file.getMimeType())) {
                stats.trackCount += 1;
            }
        }
        logInfo("DriveBackup", "backup size:" + stats.sizeBytes + ", maps:" + stats.mapCount + ", tracks:" + stats.trackCount);
        return stats;
    }

    /**
     * Null when nobody has signed in or when the scope check below does not find the Drive file
     * scope; createDriveService then returns null as well.
     */
    GoogleSignInAccount getSignedInAccount(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            return null;
        }
        if (!account.N0().contains(new Scope(DriveScopes.DRIVE_FILE))) {
            return null;
        }
        return account;
    }

    /**
     * Builds a Drive client authorized for the drive-file OAuth scope for the signed-in account,
     * or null without one. The root URL comes from the system property sylatra.googleapis when
     * set, otherwise the public Google APIs host, with a slash appended.
     */
    Drive createDriveService(Context context) {
        GoogleSignInAccount account = getSignedInAccount(context);
        if (account == null) {
            return null;
        }
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context,
                Collections.singleton(DriveScopes.DRIVE_FILE)
        );
        credential.setSelectedAccount(account.J0());
        return new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential
        ).setApplicationName("Sylatra").setRootUrl(System.getProperty("sylatra.googleapis", "https://www.googleapis.com") + "/").build();
    }

    /**
     * Restores each listed file whose name fits a known pattern and ignores the rest. Unlike
     * backup it does not resolve the backup folder, so matching files anywhere in the listing are
     * restored.
     */
    void restore(Drive drive, ProgressListener listener) throws IOException {
        logInfo("DriveBackup", "restoring");

        List<com.google.api.services.drive.model.File> files = listAllDriveFiles(drive);

        logInfo("DriveBackup", "discovered " + files.size() + " files in drive");

        boolean mapsDbUpdated = false;
        boolean placesDbUpdated = false;
        int total = files.size();
        int index = 0;
        for (com.google.api.services.drive.model.File file : files) {
            index++;
            // Inside the loop total is at least one, so the division never sees zero; two files
            // report 50 then 100.
            int percent = (index * 100) / total;
            if (listener.onProgress(percent)) {
                logInfo("DriveBackup", "restore cancelled");
                break;
            }
            String name = file.getName();
            // Branch order matters: a name starting with mymap wins even if it ends in .db, and
            // myplaces.db is tested before the general .db rule so the places database is not
            // written into the tracks directory. Images are told apart by a .thumb. fragment in
            // the name.
            if (name.startsWith("mymap")) {
                if (name.contains(".thumb.")) {
                    File localFile = new File(AppDirectories.INSTANCE.getThumbsDir(), name);
                    restoreFile(localFile, file, drive);
                } else {
                    File localFile = new File(AppDirectories.INSTANCE.getMapsDir(), name);
                    restoreFile(localFile, file, drive);
                }
            } else if (name.equals("myplaces.db")) {
                File dbFile = SpotList.getDbFile();
                // With no local places database file the remote copy is skipped and its flag stays
                // false.
                if (dbFile != null) {
                    restoreFile(dbFile, file, drive);
                    placesDbUpdated = true;
                }
            } else if (name.endsWith(".db")) {
                File localFile = new File(AppDirectories.INSTANCE.getTracksDataDir(), name);
                restoreFile(localFile, file, drive);
                mapsDbUpdated = true;
            }
        }
        // Track databases were replaced under the track manager, so it reloads them; a restored
        // places database invalidates the map list holder.
        if (mapsDbUpdated) TrackManager.instance.resetTracks();
        if (placesDbUpdated) MapListHolder.INSTANCE.invalidate();

        MapRepository m = MapRepository.INSTANCE;
        // Falls back to the online map when no active map is set.
        if (TextUtils.isEmpty(m.getActiveMap())) {
            m.setActiveMap("online");
        }
    }

}
