/*
 * Builds the dialogs and background tasks around GPS tracks: adding a waypoint, stopping and
 * naming the current track, choosing a map to view a track on, checking GPS and battery saver, and
 * importing, exporting and sharing tracks. Export entry points first ask for a format through
 * showExportFormatDialog, whose callback receives a KML or GPX exporter. They then run an
 * AsyncProgressTask subclass through AsyncTaskRunner. Each task's computeResult returns null on
 * success or an error message, which its showResult turns into a toast or a follow-up action.
 * Tracks, preferences and format options come from the shared TrackManager, AppContext, AppState
 * and TrackingPrefs instances.
 */
package com.sylatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public abstract class TrackDialogs {

    /**
     * Asks for a waypoint name and records a waypoint when OK is pressed. With no known location
     * it only shows a toast and opens no dialog. A location whose accuracy value is above the
     * tracking accuracy setting only produces a warning toast, and the dialog still opens.
     */
    static public void showAddWaypointDialog(final Context context) {
        final LayoutInflater li = LayoutInflater.from(context);
        final View addWaypointDialog = li.inflate(R.layout.waypoint_dialog, null);
        final EditText input = addWaypointDialog.findViewById(R.id.waypoint_name);
        input.setHint(R.string.hint_detecting_location_);
        final Location location = LocationTracker.getBestLastLocation(context);
        if (location == null) {
            Toast.makeText(context, context.getString(R.string.toast_no_location_available), Toast.LENGTH_LONG).show();
            return;
        } else if (location.getAccuracy() > TrackingPrefs.instance.getTrackAccuracy()) {
            Toast.makeText(context, context.getString(R.string.toast_location_not_accurate), Toast.LENGTH_LONG).show();
        }
        // Looks up an address for the location in the background; until it finishes, the field
        // shows the detecting-location hint.
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return GeoUtils.addressText(context, location.getLatitude(), location.getLongitude());
            }

            @Override
            protected void onPostExecute(String address) {
                input.setHint("");
                // The address is filled in only while the field is still empty, so a late result
                // never overwrites typed text; selectAll lets the first keystroke replace it and
                // scrollTo shows its start.
                if (address != null && "".equals(input.getText().toString())) {
                    input.setText(address);
                    input.selectAll();
                    input.scrollTo(0, 0);
                }
            }
        };

        AsyncTaskRunner.execute(task, new Void[0]);

        final AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
        alertDialogBuilder.setView(addWaypointDialog);
        alertDialogBuilder.setCancelable(true);
        // saveWaypoint reads the location again when OK is pressed, so the waypoint uses the
        // position at that moment, not the one the address was looked up for.
        alertDialogBuilder.setPositiveButton(R.string.btn_ok,
                (dialog, id) -> saveWaypoint(input, context, dialog, id));
        alertDialogBuilder.setNegativeButton(R.string.btn_cancel,
                (dialog, id) -> dismissWaypointDialog(dialog, id));
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // Require keyboard anyway.
        input.setFocusable(true);
        input.requestFocus();
        // Reapplies the always-visible keyboard mode each time the field regains focus.
        input.setOnFocusChangeListener((v, hasFocus) -> onWaypointFocusChanged(alertDialog, v, hasFocus));

        // Show the alert
        alertDialog.setTitle(context.getString(R.string.title_add_waypoint));
        alertDialog.show();

        final Window window = alertDialog.getWindow();
        if (window != null) {
            // getWindow can return null, so the keyboard mode is only set when a window exists.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Returns true only when the GPS provider is enabled and location power saving does not turn
     * GPS off with the screen. Otherwise it shows a non-cancelable dialog and returns false at
     * once; the user's answer in that dialog does not change the returned value. GPS is checked
     * first, so when both problems exist only the GPS dialog appears.
     */
    public static boolean ensureLocationEnabled(final Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            SylatraLog.logInfo("TrackingUiUtils", "GPS disabled");
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.error_gps_disabled)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_yes, (dialog, id) -> openLocationSettings(context, dialog, id))
                    .setNegativeButton(R.string.btn_no, (dialog, id) -> dismissGpsDialog(dialog, id));
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        } else if (isBatterySaverOn(context)) {
            SylatraLog.logInfo("TrackingUiUtils", "GPS disabled by battery saver");
            final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);
            builder.setMessage(context.getString(R.string.tracking_battery_saver_warning_summary))
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_settings, (dialog, id) -> openBatterySaverSettings(context, dialog, id));
            final AlertDialog alert = builder.create();
            alert.setTitle(context.getString(R.string.tracking_battery_saver_warning_title));
            alert.show();
            return false;
        }
        return true;
    }

    /**
     * Asks for an export format, then exports all tracks into the given folder through
     * startExportFromDocument.
     */
    public static void exportToDocument(Activity activity, final DocumentFile folder) {
        showExportFormatDialog(activity, exportFormat -> {
            TrackDialogs.startExportFromDocument(activity, folder, exportFormat);
        });
    }

    /**
     * Writes every track known to TrackManager into a document folder in one format, showing a
     * percentage in a horizontal progress bar.
     */
    private static class ExportTracksTask extends AsyncProgressTask {
        private final DocumentFile folder;
        private final TrackExporter format;

        ExportTracksTask(Activity activity, DocumentFile folder, TrackExporter format) {
            super(activity);
            this.folder = folder;
            this.format = format;
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_exporting_tracks);
        }

        @Override
        public int getProgressStyle() {
            return ProgressDialog.STYLE_HORIZONTAL;
        }

        @Override
        protected void showResult(Activity activity, Object result) {
            // result is the String returned by computeResult, where null means success.
            showExportResult(activity, (String) result);
        }

        protected void showExportResult(Activity activity, String error) {
            if (error != null) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            } else {
                // The success toast names the folder even when some tracks were skipped because
                // they already existed or could not be created.
                Toast.makeText(activity, activity.getString(R.string.toast_saved_to, folder.getName()), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * values[0] is the percentage published by computeResult; the progress dialog may be
         * absent, so it is checked first.
         */
        protected void updateProgressMessage(Integer... values) {
            if (getProgressDialog() != null) {
                getProgressDialog().setProgress(values[0]);
            }
        }

        @Override
        protected String computeResult() {
            // Progress is count * 100 / total, taken before count is incremented, so with 4 tracks
            // the bar shows 0, 25, 50 and 75. total is only divided by inside the loop, so an
            // empty track list never divides by zero.
            int total = TrackManager.instance.getTracks().size();
            int count = 0;
            for (Track track : TrackManager.instance.getTracks()) {
                final AppContext ctx = AppContext.instance;
                String fileName = track.getFileName(ctx.context) + format.getFileExtension();
                publishProgress(new Integer[]{count * 100 / total});
                count++;
                // check if already exported
                if (folder.findFile(fileName) != null) {
                    SylatraLog.logInfo("TrackingUiUtils", fileName + " already exported");
                    continue;
                }
                final DocumentFile trackFile = folder.createFile(format.getMimeType(), fileName);
                // createFile can return null; that track is logged and skipped while the loop
                // continues.
                if (trackFile == null) {
                    SylatraLog.logError("TrackingUiUtils", "failed to create track file");
                    continue;
                }
                SylatraLog.logInfo("TrackingUiUtils", trackFile.getName() + " canWrite:" + trackFile.canWrite() + " exists:" + trackFile.exists());

                final TrackDatabase db = new TrackDatabase(track.getFile());
                try {
                    // The track's points are loaded from its own database file before writing; the
                    // finally block closes that database for each track, on success and on error.
                    db.openDatabase();
                    db.loadTrack(track, null);

                    try (OutputStream out = ctx.context.getContentResolver().openOutputStream(trackFile.getUri())) {
                        // A null stream leaves the newly created file empty, and the loop moves on
                        // without reporting an error.
                        if (out != null) {
                            format.writeContent(ctx.context, AppState.INSTANCE.getUserInfo().getFormatOptions(), track, out, null);
                        }
                    }
                } catch (FileNotFoundException ex) {
                    // Either catch ends the whole export, so tracks after the failing one are not
                    // written. A FileNotFoundException is reported as an SD card access message;
                    // any other exception is reported by its own message.
                    return AppContext.instance.context.getString(R.string.error_access_sd_card);
                } catch (Exception ex) {
                    return ex.getLocalizedMessage();
                } finally {
                    db.close();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // The cast holds because computeResult only publishes Integer arrays.
            updateProgressMessage((Integer[]) values);
        }
    }
    /**
     * Imports GPX tracks from a collection of local files one at a time, showing the current file
     * name as progress text and counting the imported tracks.
     */
    public static class ImportFilesTask extends AsyncProgressTask {
        private final Collection files;
        /**
         * Accumulated by computeResult in the background and read by showImportResult once the
         * task has finished.
         */
        private int importedCount;

        ImportFilesTask(Activity activity, Collection files) {
            super(activity);
            this.files = files;
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_importing_tracks_);
        }

        @Override
        protected void showResult(Activity activity, Object result) {
            showImportResult(activity, (String) result);
        }

        protected void showImportResult(Activity activity, String error) {
            if (error != null) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            } else {
                Analytics.INSTANCE.logEvent("Import tracks");
                // Success with nothing imported gets its own message; otherwise a plural string is
                // chosen by the count, e.g. 3 selects the form for three tracks.
                if (importedCount == 0) {
                    Toast.makeText(activity, activity.getString(R.string.toast_no_tracks_imported), Toast.LENGTH_LONG).show();
                } else {
                    final AppContext ctx = AppContext.instance;
                    Toast.makeText(activity, ctx.plurals.getQuantityString(R.plurals.toast_n_tracks_imported, importedCount, importedCount), Toast.LENGTH_LONG).show();
                }
            }
        }

        protected void updateProgressMessage(String... values) {
            if (getProgressDialog() != null) {
                getProgressDialog().setMessage(values[0]);
            }
        }

        @Override
        protected String computeResult() {
            // The first exception stops the loop and becomes the error, so later files are not
            // imported and the count from earlier files is not shown.
            for (final File file : (Collection<File>) files) {
                final AppContext ctx = AppContext.instance;
                publishProgress(new String[]{ctx.context.getString(R.string.progress_importing_, file.getName())});
                try {
                        // The predicate returns true for every track number, so nothing is
                        // filtered out of any file.
                        Collection imported = GpxImporter.importFile(file, trackNumber -> true);
                        importedCount += imported.size();
                } catch (Exception ex) {
                    return ex.getLocalizedMessage();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // The cast holds because computeResult only publishes String arrays.
            updateProgressMessage((String[]) values);
        }
    }
    /**
     * Same import flow as ImportFilesTask, but reads content URIs through the application context
     * and shows no per-item progress text.
     */
    public static class ImportUrisTask extends AsyncProgressTask {
        private final Collection uris;
        private int importedCount;

        ImportUrisTask(Activity activity, Collection uris) {
            super(activity);
            this.uris = uris;
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_importing_tracks_);
        }

        @Override
        protected void showResult(Activity activity, Object result) {
            showImportResult(activity, (String) result);
        }

        protected void showImportResult(Activity activity, String error) {
            if (error != null) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            } else {
                Analytics.INSTANCE.logEvent("Import tracks");
                if (importedCount == 0) {
                    Toast.makeText(activity, activity.getString(R.string.toast_no_tracks_imported), Toast.LENGTH_LONG).show();
                } else {
                    final AppContext ctx = AppContext.instance;
                    Toast.makeText(activity, ctx.plurals.getQuantityString(R.plurals.toast_n_tracks_imported, importedCount, importedCount), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected String computeResult() {
            // As with files, the first failing URI ends the import, and its message replaces the
            // success toast.
            for (final Uri uri : (Collection<Uri>) uris) {
                try {
                        final AppContext ctx = AppContext.instance;
                        Collection imported = GpxImporter.importUri(ctx.context, uri, trackNumber -> true);
                        importedCount += imported.size();
                } catch (Exception ex) {
                    return ex.getLocalizedMessage();
                }
            }
            return null;
        }
    }

    /**
     * Runs the all-tracks export in the background; the task reports its outcome through
     * showResult.
     */
    public static void startExportTracks(Activity activity, DocumentFile folder, TrackExporter format) {
        AsyncTaskRunner.execute(new TrackDialogs.ExportTracksTask(activity, folder, format), new Void[0]);
    }

    /**
     * Asks for a format, then hands the track to TrackExportActivity with a suggested title and
     * MIME type.
     */
    static public void saveTrackAs(Activity activity, final Track track) {
        showExportFormatDialog(activity, format -> {
            launchTrackExportActivity(track, activity, format);
        });
    }

    /**
     * Asks for a format, then shares the track as a file without uploading it.
     */
    static public void shareTrack(Activity activity, final Track track) {
        showExportFormatDialog(activity, format -> {
            shareTrackPlain(activity, track, format);
        });
    }

    /**
     * Exports the track to the exporter's output file, optionally uploads it, then opens a share
     * chooser. The anonymous subclass keeps ExportTrackTask's write step but adds the upload and
     * replaces the result handling; shareUrl carries the upload result from computeResult to
     * showExportedResult.
     */
    public static void shareTrackFile(Activity activity, Track track, TrackExporter exporter, boolean shareOnline) {
        final File file = exporter.getOutputFile(activity, track);
        AsyncTaskRunner.execute(new ExportTrackTask(activity, track.getFile(), Uri.fromFile(file), exporter) {
            private String shareUrl;

            @Override
            protected void showResult(Activity activity, Object result) {
                showExportedResult(activity, (String) result);
            }

            @Override
            protected String computeResult() {
                // When the exporter reports that no export is needed, the write step is skipped
                // and any upload uses the file already at that path.
                if (exporter.isExportNeeded(AppContext.instance.context, track)) {
                    String error = super.computeResult();
                    if (error != null) {
                        return error;
                    }
                }
                String regionName = track.getRegionName();
                if (shareOnline) {
                    try {
                        // shareUrl is set only when the upload returns a non-empty id, with the
                        // region name added as map id when known. An empty id leaves shareUrl
                        // null, so the share falls back to sending the file itself, just as when
                        // shareOnline is false.
                        String trackId = TracksHttpUtils.uploadTrack(file.getAbsolutePath(), null);
                        if (!TextUtils.isEmpty(trackId)) {
                            if (regionName != null) {
                                shareUrl = "https://www.map-host.example/tracks/show.html?mapid=" + regionName + "&track=" + trackId;
                            } else {
                                shareUrl = "https://www.map-host.example/tracks/show.html?&track=" + trackId;
                            }
                        }
                    } catch (Exception ex) {
                        // An upload exception ends the task with its message as the error toast,
                        // and no share chooser opens.
                        return ex.getLocalizedMessage();
                    }
                }
                return null;
            }

            @Override
            protected void showExportedResult(Activity activity, String error) {
                if (error != null) {
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                } else {
                    final Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // With a link the share is plain text containing the URL; without one it uses
                    // the exporter's MIME type and attaches the file as a stream.
                    sendIntent.setType(shareUrl == null ? exporter.getMimeType() : "text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject_gps_track) + " '" + track.getName(activity) + "'");
                    // The same message is used as title and text: the subject line, the track
                    // description, and then the link or nothing.
                    String message = activity.getString(R.string.email_subject_gps_track) + " '" + track.getName(activity) + "'.\n\n" + track.describe(activity, AppState.INSTANCE.getUserInfo().getFormatOptions(), true)
                            + "\n\n" + (shareUrl == null ? "" : shareUrl);
                    sendIntent.putExtra(Intent.EXTRA_TITLE, message);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    if (shareUrl == null) {
                        // The file is exposed through FileProvider under the authority
                        // "com.sylatra", which must match a provider declared in the manifest
                        // whose paths cover the exporter's output file.
                        Uri uri = FileProvider.getUriForFile(activity, "com.sylatra", file);
                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                    // Analytics records "Share" when a link was created and "Send" when the file
                    // is attached.
                    Analytics.INSTANCE.logEventWithParam("Send/export track", "Method", shareUrl == null ? "Send" : "Share");
                    activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.title_send_via_)));
                }
            }
        }, new Void[0]);
    }

    /**
     * Online sharing always uses the GPX exporter.
     */
    public static void shareTrackOnline(Activity activity, Track track) {
        shareTrackFile(activity, track, new GpxTrackExporter(), true);
    }

    /**
     * Below API 28 the location power save mode is not queried and the result is always false.
     * From API 28, only the two modes that disable GPS, or all location, with the screen off count
     * as on; every other mode returns false.
     */
    public static boolean isBatterySaverOn(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PowerManager pm = Preconditions.requireNonNull((PowerManager) context.getSystemService(Context.POWER_SERVICE));
            final int locationPowerSaveMode = pm.getLocationPowerSaveMode();
            return locationPowerSaveMode == PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF
                    || locationPowerSaveMode == PowerManager.LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF;
        } else {
            return false;
        }
    }

    /**
     * Stops tracking after asking for a track name. With no current track or a track with zero
     * points, tracking stops without a name and no dialog opens.
     */
    static public void showSaveTrackDialog(final Context context) {
        final LayoutInflater li = LayoutInflater.from(context);
        final View dialog = li.inflate(R.layout.track_name_dialog, null);
        final Track track = TrackManager.instance.getCurrentTrack();
        if (track == null || track.getPointCount() == 0) {
            Toast.makeText(context, context.getString(R.string.toast_track_empty), Toast.LENGTH_LONG).show();
            TrackManager.instance.stopTracking(context, null, false);
            return;
        }

        final EditText input = dialog.findViewById(R.id.track_name);
        // The field is prefilled with the current name, so pressing Save without editing keeps
        // that name.
        input.setText(track.getName(context));

        final AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
        alertDialogBuilder.setView(dialog);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(R.string.btn_save,
                (dialog1, id) -> saveTrackName(context, input, dialog1, id));
        // Discard is offered only for tracks whose distance is below 100.0: a distance of 80.0
        // shows the button, 150.0 does not.
        if (track.distance < 100.0) {
            alertDialogBuilder.setNeutralButton(R.string.btn_discard,
                    (dialog1, id) -> stopWithoutSaving(context, dialog1, id));
        }
        // Cancel only closes the dialog, so tracking keeps running.
        alertDialogBuilder.setNegativeButton(R.string.btn_cancel,
                (dialog1, id) -> dismissTrackNameDialog(dialog1, id));
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // Require keyboard anyway.
        input.setFocusable(true);
        input.requestFocus();
        // Same keyboard handling as the waypoint dialog: the mode is reapplied on focus and set
        // again after show.
        input.setOnFocusChangeListener((v, hasFocus) -> onTrackNameFocusChanged(alertDialog, v, hasFocus));

        // Show the alert
        alertDialog.setTitle(R.string.title_stop_and_save_track);
        alertDialog.show();

        final Window window = alertDialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Lets the user choose the map to view a track on, from the regions the track covers, sorted
     * by time, plus the online source as the last entry. When the track covers no region, the
     * callback gets the online map id straight away and no dialog opens.
     */
    static public void showViewTrackOnMap(Context context, final Track track, final OnTrackMapChosen callback) {
        final MapList maps = track.findRegions();
        maps.sortByTime();
        final List<String> mapNames = new ArrayList<>();
        for (MapInfo m : maps) {
            mapNames.add(m.getName());
        }
        if (maps.isEmpty()) {
            callback.onTrackMapChosen(track, OnlineMapSource.INSTANCE.getMapId());
            return;
        } else {
            MapInfo m = OnlineMapSource.INSTANCE;
            maps.add(m);
            mapNames.add(m.getName());
        }

        final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.title_select_a_map_to_view_the_track_on_);

        builder.setItems(mapNames.toArray(new String[0]),
                (dialog, which) -> onMapSelected(callback, track, maps, dialog, which));
        final AlertDialog dialog1 = builder.create();
        dialog1.show();
    }

    /**
     * Offers KML and GPX; the picked index is mapped to an exporter in onExportFormatSelected.
     */
    public static void showExportFormatDialog(final Context context, TrackDialogs.OnExportFormatChosen callback) {
        String[] formats = {context.getString(R.string.select_track_export_format_kml), context.getString(R.string.select_track_export_format_gpx)};
        final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.title_track_export_format);

        builder.setItems(formats,
                (dialog, which) -> onExportFormatSelected(callback, dialog, which));
        final AlertDialog dialog1 = builder.create();
        dialog1.show();
    }

    private static void onExportFormatSelected(OnExportFormatChosen callback, DialogInterface dialog, int which) {
        dialog.cancel();
        // Index 0 gives KML and any other index gives GPX, so reordering the formats array
        // requires changing this mapping too.
        callback.onExportFormatChosen(which == 0 ? new KmlTrackWriter() : new GpxTrackExporter());
    }

    /**
     * Stops tracking with a null name, the same call made for an empty track, then closes the
     * dialog.
     */
    private static void stopWithoutSaving(Context context, DialogInterface dialog1, int id) {
        TrackManager.instance.stopTracking(context, null, false);
        dialog1.cancel();
    }

    private static void dismissTrackNameDialog(DialogInterface dialog1, int id) {
        dialog1.cancel();
    }

    /**
     * Reapplies the always-visible keyboard mode when the name field regains focus.
     */
    private static void onTrackNameFocusChanged(AlertDialog alertDialog, View v, boolean hasFocus) {
        if (hasFocus) {
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    public interface OnTrackMapChosen {
        void onTrackMapChosen(Track track, String mapId);
    }
    /**
     * maps.get(which) relies on maps and the shown names sharing the same order.
     */
    private static void onMapSelected(OnTrackMapChosen callback, Track track, MapList maps, DialogInterface dialog, int which) {
        dialog.cancel();
        callback.onTrackMapChosen(track, maps.get(which).getMapId());
    }

    public interface OnExportFormatChosen {
        void onExportFormatChosen(TrackExporter exportFormat);
    }

    /**
     * Forwards to startExportTracks with the chosen format.
     */
    private static void startExportFromDocument(Activity activity, DocumentFile folder, TrackExporter exportFormat) {
        startExportTracks(activity, folder, exportFormat);
    }

    /**
     * The title is the start time in the yyyy-MM-dd HH.mm pattern with Locale.US digits, followed
     * by the track name and the exporter's extension. The activity receives the database file
     * path, the title and the MIME type, and 53 is the request code passed to
     * startActivityForResult.
     */
    private static void launchTrackExportActivity(Track track, Activity activity, TrackExporter format) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.US);
        final String localTime = sdf.format(track.startTime);
        final String title = localTime + ", " + track.getName(activity) + format.getFileExtension();
        activity.startActivityForResult(new Intent(activity, TrackExportActivity.class)
                .putExtra("file", track.getFile().getAbsolutePath())
                .putExtra("title", title)
                .putExtra("mime", format.getMimeType()), 53);
    }

    private static void shareTrackPlain(Activity activity, Track track, TrackExporter format) {
        shareTrackFile(activity, track, format, false);
    }

    /**
     * The entered text becomes the track name passed to stopTracking; the dialog is then closed.
     */
    private static void saveTrackName(Context context, EditText input, DialogInterface dialog1, int id) {
        TrackManager.instance.stopTracking(context, input.getText().toString(), false);
        dialog1.cancel();
    }

    /**
     * The location is read again when OK is pressed. A missing or inaccurate location only shows a
     * toast and saves no waypoint; the dialog closes in every case.
     */
    private static void saveWaypoint(EditText input, Context context, DialogInterface dialog, int id) {
        final String name = input.getText().toString();
        final Location location = LocationTracker.getBestLastLocation(context);
        if (location == null) {
            Toast.makeText(context, context.getString(R.string.toast_no_location_available), Toast.LENGTH_LONG).show();
        } else if (location.getAccuracy() > TrackingPrefs.instance.getTrackAccuracy()) {
            Toast.makeText(context, context.getString(R.string.toast_location_not_accurate), Toast.LENGTH_LONG).show();
        } else {
            // The location and the entered name are passed together to TrackManager.
            TrackManager.instance.sendLocationUpdate(context, location, name);
        }
        dialog.cancel();
    }

    private static void dismissWaypointDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private static void onWaypointFocusChanged(AlertDialog alertDialog, View v, boolean hasFocus) {
        if (hasFocus) {
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    private static void openLocationSettings(Context context, DialogInterface dialog, int id) {
        // start Location settings
        context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private static void dismissGpsDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Below API 22 nothing happens. If no activity handles the battery saver settings intent, a
     * toast shows the exception message through the application context.
     */
    private static void openBatterySaverSettings(Context context, DialogInterface dialog, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                context.startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context.getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exports one track database file to a URI in a given format, with a horizontal percentage
     * bar. On success it shows a toast and sends a media scanner broadcast for that URI.
     */
    static class ExportTrackTask extends AsyncProgressTask {
        private final File file;
        private final TrackExporter format;
        private final Uri uri;

        ExportTrackTask(Activity activity, File file, Uri uri, TrackExporter format) {
            super(activity);
            this.file = file;
            this.uri = uri;
            this.format = format;
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_exporting_track);
        }

        @Override
        public int getProgressStyle() {
            return ProgressDialog.STYLE_HORIZONTAL;
        }

        @Override
        protected void showResult(Activity activity, Object result) {
            showExportedResult(activity, (String) result);
        }

        protected void showExportedResult(Activity activity, String error) {
            if (error != null) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.toast_track_exported), Toast.LENGTH_LONG).show();
                // Let the media scanner pick up the exported file
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            }
        }

        protected void updateProgressMessage(Integer... values) {
            if (getProgressDialog() != null) {
                getProgressDialog().setProgress(values[0]);
            }
        }

        @Override
        protected String computeResult() {
            // Reads the track's info and points, then closes the database before writing; a read
            // failure returns its message and writes nothing.
            final TrackDatabase db = new TrackDatabase(file);
            Track track;
            try {
                db.openDatabase();
                track = db.readTrackInfo();
                db.loadTrack(track, null);
            } catch (Exception ex) {
                return ex.getLocalizedMessage();
            } finally {
                db.close();
            }
            try {
                final AppContext ctx = AppContext.instance;
                // "wt" opens the URI for writing with truncation, so existing content is replaced
                // rather than appended to. A null stream is turned into a FileNotFoundException
                // and reported through the catch below.
                try (OutputStream out = ctx.context.getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) {
                        throw new FileNotFoundException();
                    }
                    format.writeContent(ctx.context, AppState.INSTANCE.getUserInfo().getFormatOptions(), track, out, new Track.Filter() {
                        // Only rising values are published: 5, 5, 6 publishes 5 and 6. Starting at
                        // 0, a first value of 0 is not published; accept always returns true.
                        private int lastProgress;
                        @Override
                        public boolean accept(int progress) {
                            if (progress > lastProgress) {
                                lastProgress = progress;
                                publishProgress(new Integer[]{progress});
                            }
                            return true;
                        }
                    });
                }
            } catch (IOException | SecurityException ex) {
                // Only I/O and security errors are caught and logged here; any other exception
                // from writeContent is not caught by this method.
                SylatraLog.logErrorWithThrowable("TrackingUiUtils", "error exporting track", ex);
                return ex.getLocalizedMessage();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // The cast holds because computeResult only publishes Integer arrays.
            updateProgressMessage((Integer[]) values);
        }
    }

}
