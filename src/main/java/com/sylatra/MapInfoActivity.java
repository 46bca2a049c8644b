/*
 * Shows one map's details under a list of commands chosen by the map's status, such as view,
 * install, resume, uninstall, rename, edit GPS anchors, share and report, and runs whichever the
 * user picks. handleIntent finds the map from a view link or an "id" extra, looking first in the
 * user's own maps and otherwise fetching it from the server in a background task. refreshHeader
 * and refreshCommands redraw the screen from the static currentMap, which every handler and nested
 * task reads. Install, upload and server removal run as nested AsyncProgressTask subclasses whose
 * onResult callbacks redraw or finish the activity. The activity is a my-maps observer between
 * onCreate and onDestroy, and pressing back during an offline download sets a cancel flag that the
 * install task polls.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class MapInfoActivity extends BaseActivity implements MapList.MapsListener {
    /**
     * Static, so the nested static tasks and later instances of this activity share it; null means
     * no map has been resolved yet, and most methods return early on null.
     */
    protected static MapInfo currentMap;
    private ProgressBar progressBar;
    private View separator;
    private ImageLoader thumbLoader;
    private CommandAdapter.Command viewItem;
    private CommandAdapter.Command installItem;
    private CommandAdapter.Command uninstallItem;
    private CommandAdapter.Command removeFromServerItem;
    private CommandAdapter.Command changeNameItem;
    private CommandAdapter.Command gpsAnchorsItem;
    private CommandAdapter.Command shareItem;
    private CommandAdapter.Command updateItem;
    private CommandAdapter.Command reportItem;
    private CommandAdapter.Command resumeItem;
    private CommandAdapter.Command installNewVersionItem;
    private CommandAdapter commandList;
    /**
     * Set by handleIntent only when the ID came from a link and the map is not among the user's
     * maps; it decides where the view command navigates and hides the report command.
     */
    private boolean openedFromUrl;
    /**
     * Cleared by downloadMap and set by onDownloadCancelled; InstallMapTask polls it through
     * isActive and reads it again in onInstalled.
     */
    private boolean downloadCancelled;
    /**
     * Taken from the intent's "tag" extra, or "URL" for a link that carried none, and passed on to
     * createOfflineMap when installing.
     */
    private String intentTag;
    /**
     * Instance-level, so a retry offers the report command only after an install failed in this
     * same screen.
     */
    private boolean installFailed = false;

    /**
     * Closes the share dialog and moves on to the quality check, which may open a second dialog
     * before uploading.
     */
    private void onShareConfirmed(DialogInterface dialog, int which) {
        dialog.cancel();
        confirmNavigation();
    }

    private static void cancelShareDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * On success uninstallMap finishes the activity, which also removes this dialog.
     */
    private void onUninstallConfirmed(DialogInterface dialog, int which) {
        uninstallMap();
    }

    private static void cancelUninstallDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Request code 23 is matched in onActivityResult, which reloads the map file and rebuilds the
     * commands when the editor returns.
     */
    private void openEditor() {
        if (currentMap == null) return;
        Intent intent = new Intent(getApplicationContext(), MapEditActivity.class);
        intent.putExtra("id", currentMap.getMapId());
        startActivityForResult(intent, 23);
    }

    /**
     * The current name, description and thumbnail path let the editor prefill its fields; request
     * code 21 is matched in onActivityResult, which saves the edited name and description.
     */
    private void openNameEditor() {
        if (currentMap == null) return;

        Intent intent = new Intent(getApplicationContext(), MapNameActivity.class);
        intent.putExtra("id", currentMap.getMapId());
        intent.putExtra("name", currentMap.getInfo().name);
        intent.putExtra("descr", currentMap.getInfo().description);
        intent.putExtra("thumb-file", currentMap.getInfo().getThumbFilePath());
        intent.putExtra("new", false);
        startActivityForResult(intent, 21);
    }

    /**
     * Fetches a map the user does not have yet; handleIntent starts it only for a link whose map
     * is not in the user's maps.
     */
    private static class LoadMapInfoTask extends AsyncProgressTask {
        final String mapId;
        /**
         * Written on the worker thread in computeResult and read in onLoaded; any non-null value
         * is shown as a long toast.
         */
        String errorMessage;

        LoadMapInfoTask(MapInfoActivity activity, String id) {
            super(activity);
            this.mapId = id;
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_loading_map_info);
        }

        @Override
        protected MapInfo computeResult() {
            try {
                MapInfo map = MapRepository.INSTANCE.fetchMapInfo(mapId);
                // A null map passes through with no message, and a map whose state is "A" is
                // accepted; any other state is turned into a null result with an error message.
                if (map == null || "A".equals(map.getInfo().state)) return map;
                errorMessage = AppContext.instance.context.getString(R.string.error_cannot_load_map_data);
                return null;
            } catch (ServerException ex) {
                errorMessage = ex.getLocalizedMessage();
                return null;
            }
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onLoaded((MapInfoActivity) activity, (MapInfo) result);
        }

        protected void onLoaded(MapInfoActivity activity, MapInfo map) {
            // Assigned even when null, in which case refreshHeader and refreshCommands return at
            // once and only the info text changes to the incorrect-link label.
            currentMap = map;

            if (errorMessage != null) {
                Toast.makeText(getAppContext(), errorMessage, Toast.LENGTH_LONG).show();
            }

            activity.refreshHeader();
            activity.refreshCommands();

            if (map == null) {
                ((TextView) activity.findViewById(R.id.info)).setText(R.string.lbl_incorrect_map_link);
            } else if (activity.getIntent().getBooleanExtra("install", false)) {
                activity.downloadMap();
            }
        }
    }

    /**
     * The cancel flag is reset before the null check so an earlier cancel cannot stop a new
     * download. Emptying the command list and showing the progress bar keeps a second tap from
     * starting another install; onInstalled later rebuilds the list or finishes.
     */
    private void downloadMap() {
        downloadCancelled = false;
        if (currentMap == null) return;

        commandList.setItems(new ArrayList<>());
        progressBar.setVisibility(View.VISIBLE);
        separator.setVisibility(View.GONE);

        AsyncTaskRunner.execute(new InstallMapTask(this, currentMap, intentTag));

        Toast.makeText(getApplicationContext(), getString(R.string.toast_map_downloading, currentMap.getName()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes this screen and reopens it through a view link carrying install=true, which onCreate
     * and LoadMapInfoTask.onLoaded check before calling downloadMap.
     */
    private void relaunchWithInstall() {
        if (currentMap == null) return;

        finish();

        Intent intent = new Intent(getApplicationContext(), MapInfoActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sylatra://app/?map=" + currentMap.info.uid));
        intent.putExtra("install", true);
        startActivity(intent);
    }

    /**
     * Downloads the map as an offline copy in the background; the result is an error text, or null
     * on success.
     */
    private static class InstallMapTask extends AsyncProgressTask {
        final MapInfo map;
        final String tag;

        InstallMapTask(MapInfoActivity activity, MapInfo map, String tag) {
            super(activity);
            this.map = map;
            this.tag = tag;
        }

        @Override
        protected String computeResult() {
            try {
                // isActive is handed to createOfflineMap as its callback, together with the tag
                // for the request.
                MapRepository.INSTANCE.createOfflineMap(map, AppState.INSTANCE.getUserId(), (i1, i2) -> this.isActive(i1, i2), tag);
            } catch (ServerException e) {
                return e.getLocalizedMessage();
            }
            return null;
        }

        /**
         * Answers false once the activity is gone or the user has cancelled; the progress and max
         * arguments are not used.
         */
        private boolean isActive(int progress, int max) {
            MapInfoActivity activity = (MapInfoActivity) getActivity();
            return activity != null && !activity.downloadCancelled;
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onInstalled((MapInfoActivity) activity, (String) result);
        }

        protected void onInstalled(MapInfoActivity activity, String err) {
            // After a cancel there is no toast and no change of active map, since
            // onDownloadCancelled has already finished the screen.
            if (!activity.downloadCancelled) {
                if (err == null) {
                    Toast.makeText(getAppContext(), activity.getString(R.string.toast_map_installed, map.getName()), Toast.LENGTH_SHORT).show();
                    MapRepository.INSTANCE.setActiveMap(map.getMapId());
                } else {
                    Toast.makeText(getAppContext(), err, Toast.LENGTH_LONG).show();
                    // Relabels the install command as a retry and sets installFailed so that the
                    // list rebuilt below also offers a problem report.
                    activity.installItem.setLabel(activity.getString(R.string.select_retry_installation));
                    activity.installFailed = true;

                    // An offline map is made active even after a failed install.
                    if (map.isOffline()) MapRepository.INSTANCE.setActiveMap(map.getMapId());
                }
            }

            // An installDateTime of 0 means the map never finished a first install, so after a
            // cancel its partial files are removed; a map installed earlier keeps its files.
            if (map.getInfo().installDateTime == 0 && activity.downloadCancelled) {
                try {
                    // Such a new offline map is never listed in my maps (createOfflineMap), so its
                    // files are deleted directly.
                    map.delete();
                } catch (ServerException ex) {
                    // A failed delete is only logged; the screen carries on.
                    SylatraLog.logError("MapInfoActivity", "failed uninstall map");
                }
            }

            // Only a clean, uncancelled install of an offline map closes the screen; every other
            // outcome rebuilds the commands, showing retry and report after an error.
            if (!activity.downloadCancelled && err == null && map.isOffline()) {
                activity.finish();
            } else {
                activity.refreshCommands();
            }
        }
    }

    /**
     * Resolves the map in a fixed order: a view link's "map" or "id" parameter, then the intent's
     * "id" extra; then it either draws a local map or fetches a remote one.
     */
    private void handleIntent(Intent intent) {
        openedFromUrl = false;

        intentTag = intent.getStringExtra("tag");

        String mapId = null;

        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();

            if (uri != null) {

                // Clearing the data means a later handleIntent on this same intent object, such as
                // after the activity is recreated, does not process the link a second time.
                intent.setData(null);

                mapId = uri.getQueryParameter("map");
                // The "map" parameter wins and "id" is the fallback, so "?id=abc" still yields the
                // map ID "abc".
                if (mapId == null) mapId = uri.getQueryParameter("id");

                SylatraLog.logInfo("MapInfoActivity", "intent uri:" + uri + "; map id:" + mapId);

                if (mapId != null) {

                    // A linked map that the user already has skips this screen: it becomes the
                    // active map, the map view is opened over a cleared task and this activity
                    // finishes.
                    MapList maps = MapRepository.INSTANCE.getMyMaps();
                    currentMap = maps.findById(mapId);
                    if (currentMap != null) {
                        MapRepository.INSTANCE.setActiveMap(mapId);

                        Intent intent2 = new Intent(getApplicationContext(), MapViewActivity.class);
                        intent2.setAction(Intent.ACTION_MAIN);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent2);

                        finish();

                        return;
                    }

                    // A tag sent with the link, such as "Update" from onUpdateClicked, is kept;
                    // otherwise the source is recorded as "URL".
                    if (intentTag == null) intentTag = "URL";

                    openedFromUrl = true;
                }
            }
        }

        if (mapId == null) {
            // Reads getIntent() rather than the parameter; both callers make these the same
            // object, because onNewIntent calls setIntent first.
            mapId = getIntent().getStringExtra("id");
            if (mapId != null) {
                MapList maps = MapRepository.INSTANCE.getMyMaps();
                currentMap = maps.findById(mapId);
            }
        }

        if (currentMap != null) {
            // Reloads the map only when the file's modified time differs from the recorded
            // fileTime; a load failure is only logged and the old data stays on screen.
            if (currentMap.getMapFile().exists()) {
                long fileTime = currentMap.getMapFile().lastModified();
                if (fileTime != currentMap.fileTime) {
                    try {
                        currentMap.load(currentMap.getMapFile());
                    } catch (XmlPullParserException | IOException | ServerException e) {
                        SylatraLog.logErrorWithThrowable("MapInfoActivity", "handleIntent: failed to load map", e);
                    }
                }
            }

            if (!currentMap.isUploaded()) AppState.INSTANCE.getUserInfo().load();
            refreshHeader();
            refreshCommands();

        } else if (mapId != null && openedFromUrl) {
            // A map that is unknown locally is fetched only when it came from a link; an unknown
            // "id" extra leaves the screen without a map.
            AsyncTaskRunner.execute(new LoadMapInfoTask(this, mapId));
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The fade animation applies to every finish, including those triggered by the background
        // tasks.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * A map that passes isSignificant uploads straight away; otherwise a low-quality warning is
     * shown first and the upload starts only on yes.
     */
    private void confirmNavigation() {
        if (currentMap == null) return;

        if (currentMap.isSignificant()) {
            startUpload();

        } else {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(getString(R.string.message_map_navigation_quality_low)).setCancelable(true)
                    .setPositiveButton(R.string.btn_yes, (dialog, id) -> onNavigationConfirmed(dialog, id))
                    .setNegativeButton(R.string.btn_no, (dialog, id) -> cancelNavigationDialog(dialog, id));
            final AlertDialog alert = builder.create();
            alert.setTitle(R.string.title_quality_text);
            alert.show();
        }
    }

    private void onNavigationConfirmed(DialogInterface dialog, int id) {
        dialog.cancel();
        startUpload();
    }

    private static void cancelNavigationDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Asks before removing the map from the server; only the yes button goes on to
     * removeFromServer.
     */
    private void confirmRemoveFromServer() {
        if (currentMap == null) return;

        UserMap state = currentMap.getInfo();

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage("Are you sure you want to REMOVE '" + state.name + "' map from Sylatra server?")
                .setCancelable(true)
                .setPositiveButton(R.string.btn_yes, (d, id) -> onRemoveConfirmed(d, id))
                .setNegativeButton(R.string.btn_no, (d, id) -> cancelRemoveDialog(d, id));
        AlertDialog dialog = builder.create();
        dialog.setTitle("Confirm remove from server");
        dialog.show();
    }

    private void onRemoveConfirmed(DialogInterface dialog, int id) {
        removeFromServer();
    }

    private static void cancelRemoveDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void onViewClicked(View view) {
        openMapAndFinish();
    }

    private void onInstallClicked(View view) {
        downloadMap();
    }

    private void onResumeClicked(View view) {
        downloadMap();
    }

    /**
     * Acts only when the repository reports the map missing on the server: it reopens this screen
     * through a view link tagged "Update" and closes the current one; in any other case tapping
     * the info text does nothing.
     */
    private void onUpdateClicked(View view) {
        if (MapRepository.INSTANCE.isMapMissingOnServer(currentMap)) {
            Intent intent = new Intent(getApplicationContext(), MapInfoActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("tag", "Update");
            intent.setData(Uri.parse("sylatra://app/?map=" + currentMap.info.uid));
            startActivity(intent);
            finish();
        }
    }

    private void onInstallNewVersionClicked(View v) {
        relaunchWithInstall();
    }

    private void onUninstallClicked(View view) {
        confirmUninstall();
    }

    private void onRemoveFromServerClicked(View view) {
        confirmRemoveFromServer();
    }

    private void onChangeNameClicked(View view) {
        openNameEditor();
    }

    private void onEditGpsClicked(View view) {
        openEditor();
    }

    private void onShareClicked(View view) {
        confirmShare();
    }

    private void onUpdateDownloadClicked(View view) {
        downloadMap();
    }

    private void onReportClicked(View view) {
        showProblemDialog();
    }

    /**
     * Asks before uninstalling; the message names the map, and only yes calls uninstallMap.
     */
    private void confirmUninstall() {
        if (currentMap == null) return;

        UserMap state = currentMap.getInfo();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(getString(R.string.message_confirm_uninstall, state.name))
                .setCancelable(true)
                .setPositiveButton(R.string.btn_yes, (dialog, id) -> onUninstallConfirmed(dialog, id))
                .setNegativeButton(R.string.btn_no, (dialog, id) -> cancelUninstallDialog(dialog, id));
        AlertDialog dialog = builder.create();
        dialog.setTitle(getString(R.string.title_confirm_uninstall));
        dialog.show();
    }

    /**
     * Deletes the map through the repository; for a map that is neither uploaded nor offline it
     * also queues deletion of its backed-up files. On success the caller gets RESULT_OK and the
     * screen closes, and on a ServerException it stays open and shows the error.
     */
    private void uninstallMap() {
        if (currentMap == null) return;

        try {
            MapRepository.INSTANCE.deleteMap(currentMap);

            if (!currentMap.isUploaded() && !currentMap.isOffline()) {
                DriveBackupWorkers.enqueueDeleteFiles(AppContext.instance.context, currentMap);
            }

            Toast.makeText(getApplicationContext(), getString(R.string.toast_map_uninstalled, currentMap.getName()), Toast.LENGTH_SHORT).show();

            setResult(RESULT_OK);
            finish();

        } catch (ServerException ex) {
            Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the map active, then chooses how to leave: a screen opened from a link has no caller
     * waiting for a result, so it starts the map view in a new, cleared task; otherwise it returns
     * result code 1 to the caller.
     */
    private void openMapAndFinish() {
        if (currentMap == null) return;

        MapRepository.INSTANCE.setActiveMap(currentMap.getMapId());
        if (openedFromUrl) {

            Intent intent = new Intent(getApplicationContext(), MapViewActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        } else {
            setResult(1);
            finish();
        }
    }

    /**
     * Rebuilds the command list from the map's status. Status 1 or 2, or an upload in progress,
     * gives no commands and a progress bar; status 3 gives the installed-map commands; any other
     * status offers install. For example, status 3, local-only, geo-referenced at 60% loaded, not
     * missing on the server, not opened from a link and without "is_current" gives resume, view,
     * uninstall and report.
     */
    private void refreshCommands() {
        if (currentMap == null) return;

        UserMap state = currentMap.getInfo();

        ArrayList<CommandAdapter.Command> items = new ArrayList<>();
        if (state.status == 1
                || state.status == 2
                || state.uploading) {
            // no commands while the map is still busy
        } else if (state.status == 3) {

            if (state.isGeoReferenced() && state.percentLoaded != 100) {
                items.add(resumeItem);
            }

            MapRepository repository = MapRepository.INSTANCE;
            if (repository.isMapMissingOnServer(currentMap)) {
                items.add(installNewVersionItem);
            }
            if (!getIntent().getBooleanExtra("is_current", false)) {
                items.add(viewItem);
            }

            items.add(uninstallItem);

            // A pending tag adds the update command, whose click runs downloadMap again.
            if (state.pendingTag != null) items.add(updateItem);

            // Labels are set on the shared Command objects, so each label stays until the next
            // refresh; local-only maps read "uninstall" and the others "delete".
            if (state.isLocalOnly()) {
                uninstallItem.setLabel(getString(R.string.select_uninstall_map));
            } else {
                uninstallItem.setLabel(getString(R.string.select_delete_map));
            }

            if (!openedFromUrl && state.isLocalOnly() && !repository.isMapMissingOnServer(currentMap)) {
                items.add(reportItem);
            }

            // Only maps that are not local-only can be renamed, given GPS anchors or shared; the
            // anchors command is listed only while the map is not geo-referenced.
            if (!state.isLocalOnly()) {

                items.add(changeNameItem);

                if (!state.isGeoReferenced()) items.add(gpsAnchorsItem);

                // With anchors present the label gets a second, smaller line from the plural
                // resource, so 3 anchors yields the add/edit text plus the three-anchor quantity
                // string; with none it is the plain add label.
                int n = currentMap.getPointCount();
                if (n >= 1) {
                    String strGpsAnchors = getString(R.string.select_add_edit_gps_anchors)
                            + "<br><small><small>" + AppContext.instance.plurals.getQuantityString(
                                    R.plurals.lbl_n_anchors_added, n, n)
                            + "</small></small>";

                    gpsAnchorsItem.setLabel(Html.fromHtml(strGpsAnchors));
                } else {
                    gpsAnchorsItem.setLabel(getString(R.string.select_add_gps_anchors));
                }

                // Share appears only once the map is ready for use; its label offers the map
                // itself before upload and the GPS anchors after upload.
                if (currentMap.isReadyForUse()) {
                    items.add(shareItem);

                    if (!currentMap.isUploaded()) {
                        shareItem.setLabel(getString(R.string.select_share_your_map_with_all_sylatra_users));
                    } else {
                        shareItem.setLabel(getString(R.string.select_share_your_gps_anchors_all_sylatra_users));
                    }
                }
            }
        } else {
            // A map that is not installed gets install, plus report once an install has failed in
            // this activity.
            items.add(installItem);
            if (installFailed) {
                items.add(reportItem);
            }
        }

        // While busy the progress bar shows percentLoaded in place of the separator; otherwise the
        // separator is shown and the bar hidden.
        if (state.status == 1
                || state.status == 2
                || state.uploading) {
            separator.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(state.percentLoaded);
        } else {
            separator.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        commandList.setItems(items);
    }

    /**
     * Fills in the name, the description HTML and the thumbnail from currentMap, with the
     * thumbnail's file path stored as the image view's tag before displayImage runs; it is called
     * alongside refreshCommands after each state change.
     */
    private void refreshHeader() {
        if (currentMap == null) return;

        UserMap state = currentMap.getInfo();

        TextView v = (TextView) findViewById(R.id.name);
        v.setText(currentMap.getName());

        v = (TextView) findViewById(R.id.info);
        v.setText(state.getDescriptionHtml(4));

        final ImageView thumb = (ImageView) findViewById(R.id.thumb);
        thumb.setTag(state.getThumbFilePath());
        thumbLoader.displayImage(state.getThumbUrl(), state.getThumbFilePath(), thumb);
    }

    /**
     * An unregistered user's info is reloaded once and checked again, so a registration that has
     * since happened counts; if the user is still unregistered, the registration prompt opens and
     * this screen closes.
     */
    private void confirmShare() {
        if (currentMap == null) return;

        if (!AppState.INSTANCE.isRegistered()) {
            AppState.INSTANCE.getUserInfo().load();
            if (!AppState.INSTANCE.isRegistered()) {
                Intent intent = new Intent(getApplicationContext(), RegistrationPromptActivity.class);
                intent.putExtra("prompt_text_id", R.string.lbl_registration_prompt_map);
                startActivity(intent);
                finish();
                return;
            }
        }

        UserMap state = currentMap.getInfo();

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(getString(R.string.message_map_share_confirm, state.name)).setCancelable(true)
                .setPositiveButton(R.string.btn_yes, (dialog, id) -> onShareConfirmed(dialog, id))
                .setNegativeButton(R.string.btn_no, (dialog, id) -> cancelShareDialog(dialog, id));

        final AlertDialog alert = builder.create();
        alert.setTitle(R.string.title_please_confirm);
        alert.show();
    }

    /**
     * Marking the map as uploading before the redraw empties the command list and shows the
     * progress bar, so share cannot be started twice; the user ID is stamped only for a registered
     * user.
     */
    private void startUpload() {
        if (currentMap == null) return;

        currentMap.getInfo().uploading = true;

        if (AppState.INSTANCE.getUserInfo().isRegistered()) {
            currentMap.getInfo().userId = AppState.INSTANCE.getUserInfo().getUserId();
        }

        refreshHeader();
        refreshCommands();

        AsyncTaskRunner.execute(new UploadMapTask(this, currentMap));

        Toast.makeText(getApplicationContext(), getString(R.string.toast_map_uploading, currentMap.getName()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Uploads the map in the background; the result is an error text, or null on success.
     */
    private static class UploadMapTask extends AsyncProgressTask {
        final MapInfo map;

        UploadMapTask(MapInfoActivity activity, MapInfo map) {
            super(activity);
            this.map = map;
        }

        @Override
        protected String computeResult() {
            try {
                MapRepository.INSTANCE.uploadMap(map);
            } catch (ServerException e) {
                return e.getLocalizedMessage();
            }
            return null;
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onUploaded((MapInfoActivity) activity, (String) result);
        }

        protected void onUploaded(MapInfoActivity activity, String err) {
            // uploading is cleared before redrawing; the result is logged to analytics as Success
            // or Failure, and the screen closes either way.
            map.getInfo().uploading = false;
            activity.refreshHeader();
            activity.refreshCommands();

            if (err == null) {
                Analytics.INSTANCE.logEventWithParam("Upload picture map", "Result", "Success");
                Toast.makeText(getAppContext(), activity.getString(R.string.toast_map_uploaded, map.getName()), Toast.LENGTH_SHORT).show();

            } else {
                Analytics.INSTANCE.logEventWithParam("Upload picture map", "Result", "Failure");
                Toast.makeText(getAppContext(), err, Toast.LENGTH_LONG).show();
            }

            activity.finish();
        }
    }

    /**
     * Starts the server-removal task and shows a toast at once, without waiting for the result.
     */
    private void removeFromServer() {
        if (currentMap == null) return;

        AsyncTaskRunner.execute(new RemoveFromServerTask(this, currentMap));

        Toast.makeText(getApplicationContext(), getString(R.string.toast_map_uploading, currentMap.getName()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs updateMap on the repository for this map, shows the name with "removed" on success or
     * the error text otherwise, and always finishes the activity.
     */
    private static class RemoveFromServerTask extends AsyncProgressTask {
        final MapInfo map;

        RemoveFromServerTask(MapInfoActivity activity, MapInfo map) {
            super(activity);
            this.map = map;
        }

        @Override
        protected String computeResult() {
            try {
                MapRepository.INSTANCE.updateMap(map);
            } catch (ServerException e) {
                return e.getLocalizedMessage();
            }
            return null;
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onRemoved((MapInfoActivity) activity, (String) result);
        }

        protected void onRemoved(MapInfoActivity activity, String err) {
            if (err == null) {
                Toast.makeText(getAppContext(), map.getName() + " removed", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getAppContext(), err, Toast.LENGTH_LONG).show();
            }

            activity.finish();
        }
    }


    /**
     * The flag is set before finishing so that a running InstallMapTask sees it in isActive and,
     * in onInstalled, removes a partial first install.
     */
    private void onDownloadCancelled(DialogInterface dialog, int id) {
        downloadCancelled = true;
        dialog.dismiss();
        Toast.makeText(getApplicationContext(), R.string.toast_map_download_cancelled, Toast.LENGTH_SHORT).show();
        finish();
    }

    private static void dismissCancelDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Back during an offline download at status 1 asks for confirmation and consumes the key; yes
     * cancels and closes, no leaves the download running. Any other key press goes to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // stage 1: offline map still downloading
        if (keyCode == KeyEvent.KEYCODE_BACK && currentMap != null
                && currentMap.info.status == 1 && currentMap.isOffline()) {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(getString(R.string.message_confirm_cancel))
                    .setCancelable(true)
                    .setPositiveButton(R.string.btn_yes, (dialog, id) -> onDownloadCancelled(dialog, id))
                    .setNegativeButton(R.string.btn_no, (dialog, id) -> dismissCancelDialog(dialog, id));
            AlertDialog alert = builder.create();
            alert.setTitle(getString(R.string.title_please_confirm));
            alert.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The commands, progress bar, separator and thumbnail loader are all set up before
     * handleIntent, because it may call refreshHeader and refreshCommands, which use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("MapInfoActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_info_view);

        MapRepository.INSTANCE.registerMyMapsObserver(this);

        commandList = new CommandAdapter((ListView) findViewById(R.id.commands));

        Resources resources = getResources();

        viewItem = new CommandAdapter.Command(R.drawable.ic_menu_view, resources.getString(R.string.select_view_map),
                view -> onViewClicked(view));

        this.installItem = new CommandAdapter.Command(R.drawable.ic_menu_download, resources.getString(R.string.select_install_map),
                view -> onInstallClicked(view));

        installNewVersionItem = new CommandAdapter.Command(R.drawable.ic_menu_download, resources.getString(R.string.select_install_new_version),
                view -> onInstallNewVersionClicked(view));

        uninstallItem = new CommandAdapter.Command(R.drawable.ic_menu_delete, resources.getString(R.string.select_uninstall_map),
                view -> onUninstallClicked(view));

        removeFromServerItem = new CommandAdapter.Command(0, Html.fromHtml("<font color=#F30000>Remove map from server</font>"),
                view -> onRemoveFromServerClicked(view));

        changeNameItem = new CommandAdapter.Command(R.drawable.ic_menu_edit, resources.getString(R.string.select_change_map_name),
                view -> onChangeNameClicked(view));

        gpsAnchorsItem = new CommandAdapter.Command(R.drawable.ic_menu_edit_location, resources.getString(R.string.select_add_edit_gps_anchors),
                view -> onEditGpsClicked(view));

        shareItem = new CommandAdapter.Command(R.drawable.ic_menu_share, resources.getString(R.string.select_share_map),
                view -> onShareClicked(view));

        updateItem = new CommandAdapter.Command(R.drawable.ic_menu_refresh, resources.getString(R.string.select_get_map_update),
                view -> onUpdateDownloadClicked(view));

        reportItem = new CommandAdapter.Command(R.drawable.ic_menu_report, resources.getString(R.string.select_report_map_problem),
                view -> onReportClicked(view));

        resumeItem = new CommandAdapter.Command(R.drawable.ic_menu_download, resources.getString(R.string.select_resume_download),
                view -> onResumeClicked(view));

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        separator = findViewById(R.id.separator);

        this.thumbLoader = new ImageLoader(R.drawable.thumb_map_default, R.drawable.thumb_loading);

        handleIntent(getIntent());

        // Starts the download here only when the map was found locally; a map fetched from the
        // server starts it in LoadMapInfoTask.onLoaded instead.
        if (currentMap != null && getIntent().getBooleanExtra("install", false)) {
            downloadMap();
        }

        TextView info = (TextView) findViewById(R.id.info);
        // Tapping the info text runs onUpdateClicked, which reopens the screen only for a map
        // missing on the server.
        info.setOnClickListener(view -> onUpdateClicked(view));
    }

    @Override
    public void onDestroy() {
        // Stops the thumbnail loader and unregisters from the repository so it no longer calls
        // back into this finished instance.
        super.onDestroy();
        thumbLoader.destroy();

        MapRepository.INSTANCE.unregisterMyMapsObserver(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first because handleIntent's "id" fallback and refreshCommands'
        // "is_current" check read getIntent().
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A touch on or past the window edge closes the screen, for example x = -5 in a window 720
     * wide, unless an offline download is at status 1, where only the back-key dialog can cancel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWindow().getDecorView().getWidth();
        int height = getWindow().getDecorView().getHeight();

        int x = (int) event.getX();
        int y = (int) event.getY();

        if (x <= 0 || y <= 0 || x >= width || y >= height) {
            if (currentMap == null || currentMap.info.status != 1 || !currentMap.isOffline()) {
                finish();
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Chooses between two problem lists: four problems for an installed map at status 3, otherwise
     * two. The chosen array is captured as final so the click index looks up the same list that
     * was shown.
     */
    private void showProblemDialog() {
        CharSequence[] problems = new CharSequence[]{
                getString(R.string.select_map_problem_cannot_download_map),
                getString(R.string.select_map_problem_other)
        };

        CharSequence[] finishedProblems = new CharSequence[]{
                getString(R.string.select_map_problem_shows_my_location_incorrectly),
                getString(R.string.select_map_problem_is_outdated),
                getString(R.string.select_map_problem_resolution_is_low),
                getString(R.string.select_map_problem_other)
        };

        UserMap state = currentMap.getInfo();

        if (state.status == 3) {
            problems = finishedProblems;
        }

        final UserMap f_map = state;
        final CharSequence[] f_problems = problems;

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.title_what_kind_of_problem);
        builder.setItems(problems, (dialog, which) -> sendProblemReport(f_map, f_problems, dialog, which));
        builder.create().show();
    }

    /**
     * Logs the choice and builds an email body from the app version text, the map's name and ID,
     * the device maker, model and SDK level, the installation ID, the chosen problem and a
     * description prompt. It hands the email to EmailHelper, then closes the dialog and the
     * screen.
     */
    private void sendProblemReport(UserMap state, CharSequence[] problems,
                                   DialogInterface dialog, int option) {
        SylatraLog.logInfo("MapInfoActivity", "report problem with map " + state.name + " (" + state.getId() + "), " + problems[option]);

        String subject = getString(R.string.map_number_x_problem, state.getId());
        String message = "Sylatra: 3.70"
                + "\n" + "Map: " + state.name + " (" + state.getId() + ")"
                + "\n" + "Device: " + Build.MANUFACTURER + ", " + Build.MODEL + ", SDK" + Build.VERSION.SDK_INT
                + "\n" + "LogID: " + AppContext.instance.getInstallationId() + "" + "\n\n"
                + problems[option] + "\n"
                + getString(R.string.map_problem_description) + "\n\n";
        EmailHelper.sendEmail(this, subject, message);

        dialog.cancel();

        finish();
    }


    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        
        // Code 21 comes from the name editor: on RESULT_OK with data, the new name and description
        // are saved and a backup upload is queued, with a save failure logged and shown as a
        // toast. The screen closes whatever the result.
        if (reqCode == 21) {
            if (resultCode == RESULT_OK && data != null) {

                currentMap.getInfo().name = data.getStringExtra("name");
                currentMap.getInfo().description = data.getStringExtra("descr");

                Toast.makeText(this, getString(R.string.toast_map_updated), Toast.LENGTH_LONG).show();
                try {
                    currentMap.save();

                    DriveBackupWorkers.enqueueUploadFiles(this, currentMap);
                } catch (Exception ex) {
                    SylatraLog.logErrorWithThrowable("MapInfoActivity", "onActivityResult: failed to save map", ex);
                    Toast.makeText(this, getString(R.string.toast_map_save_failure), Toast.LENGTH_LONG).show();
                }

                refreshHeader();
            }

            finish();

        } else if (reqCode == 23) {

            // Code 23 comes from the anchor editor: the map is reloaded from its file whatever the
            // result code, and the commands are rebuilt so anchor counts and geo-referencing are
            // current.
            SylatraLog.logInfo("MapInfoActivity", "onActivityResult reqCode:" + reqCode + "resultCode:" + resultCode);

            try {
                currentMap.load(currentMap.getMapFile());
            } catch (XmlPullParserException | IOException | ServerException e) {
                SylatraLog.logErrorWithThrowable("MapInfoActivity", "onActivityResult: failed to load map", e);
            }

            refreshCommands();
        }
    }

    /**
     * Repository callback that ignores changes to any other map; the redraw is posted with
     * runOnUiThread because it touches views.
     */
    @Override
    public void onMapUpdated(MapInfo map) {
        if (currentMap == null || !currentMap.getMapId().equals(map.getMapId())) return;

        runOnUiThread(() -> onMapChanged());
    }

    /**
     * Replacing the whole maps list needs no action here.
     */
    @Override
    public void onMapsReplaced(MapList maps) {

    }

    /**
     * Redraws the name, description and busy indicators, then refreshCommands sets the progress
     * bar and separator visibility again from the same status.
     */
    private void onMapChanged() {
        TextView v = (TextView) findViewById(R.id.name);
        v.setText(currentMap.getName());

        v = (TextView) findViewById(R.id.info);
        UserMap state = currentMap.getInfo();
        v.setText(state.getDescriptionHtml(4));

        if (state.status == 1
                || state.status == 2
                || state.uploading) {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (separator.getVisibility() == View.VISIBLE) {
                separator.setVisibility(View.GONE);
            }
        } else {
            if (progressBar.getVisibility() != View.GONE) {
                progressBar.setVisibility(View.GONE);
            }
            if (separator.getVisibility() == View.VISIBLE) {
                separator.setVisibility(View.GONE);
            }
        }

        refreshCommands();
    }
}
