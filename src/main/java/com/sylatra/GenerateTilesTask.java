/*
 * Runs MapInfo tile generation off the main thread while a non-cancelable progress dialog is
 * shown. onPreExecute shows the dialog and creates the tile folder. doInBackground calls
 * generateTiles, which forwards each progress step through publishProgress to onProgressUpdate and
 * the dialog. It returns an error message, or null, for a subclass's completion handling. The
 * context and the dialog are held weakly, so every use checks them for null.
 */
package com.sylatra;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class GenerateTilesTask
        extends AsyncTask {
    private final WeakReference<Context> contextRef;
    final MapInfo mapSource;
    private WeakReference<ProgressDialog> progressDialogRef;

    GenerateTilesTask(Context context, MapInfo mapData) {
        this.mapSource = mapData;
        this.contextRef = new WeakReference(context);
    }

    /**
     * Publishes only the current value, and prev is ignored.
     */
    private boolean onTileProgress(int prev, int current) {
        publishProgress(new Integer[]{Integer.valueOf(current)});
        return true;
    }

    protected String generateTiles(Void... params) {
        try {
            this.mapSource.generateTiles((prev, current) -> onTileProgress(prev, current));
        } catch (ServerException e) {
            SylatraLog.logErrorWithThrowable("GenerateTilesTask", "failed to generate tiles", e);
            // The exception's localized message becomes the task result, and null means success.
            return e.getLocalizedMessage();
        }
        return null;
    }

    public Context getContext() {
        return this.contextRef.get();
    }

    public ProgressDialog getProgressDialog() {
        if (this.progressDialogRef != null) {
            return this.progressDialogRef.get();
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return generateTiles();
    }

    protected void dismissDialog(String error) {
        Dialog dialog = this.getProgressDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    protected void updateProgress(Integer... progress) {
        ProgressDialog dialog = getProgressDialog();
        if (dialog != null) {
            dialog.setProgress(progress[0].intValue());
        }
    }

    @Override
    protected void onPreExecute() {
        Context context = this.getContext();
        if (context != null) {
            ProgressDialog dialog = new ProgressDialog(context);
            // 1 is ProgressDialog.STYLE_HORIZONTAL, a bar that updateProgress moves with
            // setProgress.
            dialog.setProgressStyle(1);
            dialog.setMessage(context.getString(R.string.progress_preparing_map_image_));
            dialog.setCancelable(false);
            dialog.show();
            this.progressDialogRef = new WeakReference(dialog);
        }
        this.mapSource.getTileDir().mkdirs();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }
}
