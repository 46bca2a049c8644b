/*
 * Handles a click by opening a themed dialog that asks for an email address. Its OK button checks
 * the field and, when the field is not empty, closes the dialog and runs a task that asks the
 * server to send a password reset. The task's computeResult returns null on success or the
 * server's localized error text. showResult turns null into a success toast, after marking the
 * user's password as reset, and any other text into an error toast.
 */
package com.sylatra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ForgotPasswordListener implements View.OnClickListener {

    private final Activity activity;

    public ForgotPasswordListener(Activity activity) {
        this.activity = activity;
    }

    /**
     * Static, so it carries only the entered email and holds no reference to the enclosing
     * listener.
     */
    private static class ResetPasswordTask extends AsyncProgressTask {
        final String email;

        ResetPasswordTask(Activity activity, String email) {
            super(activity);
            this.email = email;
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_accessing_server);
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            // The cast matches computeResult, which returns either null or a String.
            showResult(activity, (String) result);
        }

        protected void showResult(Activity activity, String result) {
            if (result == null) {
                // Password reset email sent
                AppState.INSTANCE.getUserInfo().markPasswordReset();
                ActivityUtils.showToastResId(activity, R.string.toast_your_password_emailed_to_you, Toast.LENGTH_LONG);
            } else {
                ActivityUtils.showToast(activity, result, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected String computeResult() {
            try {
                AppState.INSTANCE.requestPassword(email);
            } catch (ServerException e) {
                return e.getLocalizedMessage();
            }
            return null;
        }

    }

    private void submit(Dialog dialog, View v) {
        String email = ((EditText) dialog.findViewById(R.id.email)).getText().toString();

        // An empty address shows a toast and returns without dismissing the dialog, so the user
        // can correct the field in the same dialog.
        if (email.length() == 0) {
            Toast.makeText(activity, R.string.toast_err_email_empty, Toast.LENGTH_LONG).show();
            return;
        } else {
            dialog.dismiss();
            ResetPasswordTask task = new ResetPasswordTask(activity, email);
            AsyncTaskRunner.execute(task, new Void[0]);
        }
    }

    @Override
    public void onClick(View v) {
        TypedValue typedValue = new TypedValue();
        // Looks up the resource the current theme assigns to alertDialogTheme, so this plain
        // Dialog takes the theme's alert-dialog style.
        activity.getTheme().resolveAttribute(R.attr.alertDialogTheme, typedValue, true);
        Dialog dialog = new Dialog(activity, typedValue.resourceId);
        dialog.setContentView(R.layout.forgot_password);
        dialog.setTitle(R.string.title_forgot_password);

        Button ok = (Button) dialog.findViewById(R.id.ok);
        // The lambda captures this dialog, so submit reads the email from the same layout that it
        // later dismisses.
        ok.setOnClickListener(v1 -> submit(dialog, v1));

        dialog.show();
    }

}
