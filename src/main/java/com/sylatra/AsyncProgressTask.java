package com.sylatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Async task that shows a progress dialog during its operation. To use the
 * class implement {@link #computeResult()} which should do the work and return
 * a result object. {@link #onResult(Activity, Object)} will be
 * invoked on main thread when result is ready. The method can e.g. start an
 * activity or display a result message.
 *
 */
public abstract class AsyncProgressTask
        extends AsyncTask<Object, Object, Object> {

    /**
     * Weak references keep a running task from holding a finished activity or its dialog.
     * getActivity can return null at any time.
     */
    private final WeakReference activityRef;
    private WeakReference progressDialog;

    AsyncProgressTask(Activity activity) {
        activityRef = new WeakReference(activity);
    }

    /**
     * Return the dialog's style which influence the look and feel of it. You
     * probably should modify the generated dialog object to suit your needs,
     * but this flag controls whether progress is indeterminate or shows a
     * percentage number.
     */
    public int getProgressStyle() {
        return ProgressDialog.STYLE_SPINNER;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The dialog is dismissed before onResult. onResult is skipped only when the activity has
        // been collected.
        dismissProgress();
        Activity activity = getActivity();
        if (activity != null) {
            onResult(activity, result);
        }
    }

    /**
     * Runs on a background thread to compute the result. Will not run on the
     * main thread. After this completes onResult will be called on main
     * thread. You can safely return null, only rule is that onResult will not
     * run if activity becomes null.
     */
    protected abstract Object computeResult();

    /**
     * Runs on the main thread once result is computed, after the progress
     * dialog has been dismissed. May safely use activity to launch a new
     * activity and/or show an error message.
     */
    protected void onResult(Activity activity, Object result) {
        showResult(activity, result);
        if (result == null || result instanceof String) {
            onPostResult(activity, (String) result);
        }
    }

    /**
     * Called by the default onResult when the result is a String or null, for tasks whose result
     * is an error message, null meaning success.
     */
    protected void onPostResult(Activity activity, String result) {
    }

    /**
     * Called by the default onResult, for tasks that only show their result.
     */
    protected void showResult(Activity activity, Object result) {
    }

    public Activity getActivity() {
        return (Activity) activityRef.get();
    }

    public Context getAppContext() {
        Context context = getActivity();
        return context == null
                ? null
                : context.getApplicationContext();
    }

    @Override
    protected Object doInBackground(Object... args) {
        return runTask();
    }

    /**
     * The default null makes the dialog non-cancelable. Returning a listener makes it cancelable
     * and routes the cancel to that listener.
     */
    public DialogInterface.OnCancelListener getCancelListener() {
        return null;
    }

    private void dismissProgress() {
        // The dialog is left alone once its activity is destroyed or collected.
        if (ActivityUtils.isActivityGone(getActivity())) return;
        ProgressDialog dialog = getProgressDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog == null
                ? null
                : (ProgressDialog) progressDialog.get();
    }

    /**
     * Returns the text shown in the progress dialog. When null is returned
     * no progress dialog is shown.
     * @param context used to get localized string
     */
    public String getProgressMessage(Context context) {
        return null;
    }

    /**
     * A cancelled task ends here instead of in onPostExecute, so onResult is not called.
     */
    @Override
    protected void onCancelled() {
        dismissProgress();
    }

    @Override
    protected void onPreExecute() {
        // No dialog is shown when the activity is already gone or the message is null.
        // progressDialog then stays null and dismissal does nothing.
        Activity activity = getActivity();
        if (activity == null) return;
        String message = getProgressMessage(activity);
        if (message != null) {
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage(message);
            dialog.setProgressStyle(getProgressStyle());
            DialogInterface.OnCancelListener listener = getCancelListener();
            dialog.setCancelable(listener != null);
            dialog.setOnCancelListener(listener);
            dialog.show();
            progressDialog = new WeakReference(dialog);
        }
    }

    /**
     * Final, so subclasses put their work in computeResult only.
     */
    protected final Object runTask(Void... args) {
        return computeResult();
    }
}
