/*
 * Collects a name, email, optional phone and a repeated password, checks them, stores them in the
 * shared AppState.INSTANCE user info and then runs RegistrationTask, which calls
 * AppState.INSTANCE.register() and reports back through handleResult. The form is pre-filled in
 * onCreate from the same user info, so values typed on an earlier attempt reappear. On success the
 * user info is saved again, the activity returns RESULT_OK to its caller and finishes; on failure
 * it stays open with a toast so the user can correct the form and submit again.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class RegistrationActivity extends BaseActivity {
    /**
     * Progress task whose result is an error string: null means registration succeeded, and any
     * other value is the server's message.
     */
    private static class RegistrationTask extends AsyncProgressTask {
        RegistrationTask(RegistrationActivity activity) {
            super(activity);
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_registering);
        }

        @Override
        protected String computeResult() {
            // A ServerException is turned into its localized message rather than rethrown, so
            // onResult gets either null or that text.
            try {
                AppState.INSTANCE.register();
                return null;
            } catch (ServerException e) {
                return e.getLocalizedMessage();
            }
        }

        @Override
        protected void onResult(Activity activity, Object error) {
            handleResult((RegistrationActivity)activity, (String) error);
        }

        /**
         * A null error finishes the screen with RESULT_OK; otherwise the server text is shown on a
         * new line under the generic registration-failed message and the form remains for another
         * try.
         */
        protected void handleResult(RegistrationActivity activity, String error) {
            if (error == null) {
                AppState.INSTANCE.getUserInfo().save();
                Toast.makeText(getAppContext(), R.string.toast_you_have_registered_on_sylatra, Toast.LENGTH_LONG).show();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                Toast.makeText(getAppContext(), activity.getString(R.string.toast_registration_failed) + "\n" + error, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void submitRegistration(View view) {
        String firstName, lastName, email, password;

        // Checks run in form order and stop at the first empty field or mismatch, so each submit
        // shows at most one toast; phone is never checked and may be empty.
        firstName = ((EditText)findViewById(R.id.first_name)).getText().toString();

        if (firstName.length() == 0) {
            Toast.makeText(this, getString(R.string.toast_err_first_name_empty), Toast.LENGTH_LONG).show();
            return;
        }
        lastName = ((EditText)findViewById(R.id.last_name)).getText().toString();
        if (lastName.length() == 0) {
            Toast.makeText(this, getString(R.string.toast_err_last_name_empty), Toast.LENGTH_LONG).show();
            return;
        }
        email = ((EditText)findViewById(R.id.email)).getText().toString();
        if (email.length() == 0) {
            Toast.makeText(this, getString(R.string.toast_err_email_empty), Toast.LENGTH_LONG).show();
            return;
        }
        password = ((EditText)findViewById(R.id.password)).getText().toString();
        if (password.length() == 0) {
            Toast.makeText(this, getString(R.string.toast_err_password_empty), Toast.LENGTH_LONG).show();
            return;
        }
        if (!password.equals(((EditText)findViewById(R.id.repeat_password)).getText().toString())) {
            Toast.makeText(this, getString(R.string.toast_err_password_not_match), Toast.LENGTH_LONG).show();
            return;
        }

        // Values are written into the shared user info and saved before the task starts, so they
        // persist even if registration fails and onCreate refills them next time.
        AppState.INSTANCE.getUserInfo().firstName = firstName;
        AppState.INSTANCE.getUserInfo().lastName = lastName;
        AppState.INSTANCE.getUserInfo().email = email;
        AppState.INSTANCE.getUserInfo().phone = ((EditText)findViewById(R.id.phone)).getText().toString();
        AppState.INSTANCE.getUserInfo().password = password;
        AppState.INSTANCE.getUserInfo().save();

        AsyncTaskRunner.execute(new RegistrationTask(this), new Void[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("RegistrationActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration);

        // Both password boxes below are filled from the one stored password, so a refilled form
        // passes the repeat-password check unchanged.
        ActivityUtils.ignoreActivity(this);

        ((EditText)findViewById(R.id.first_name)).setText(AppState.INSTANCE.getUserInfo().firstName);
        ((EditText)findViewById(R.id.last_name)).setText(AppState.INSTANCE.getUserInfo().lastName);
        ((EditText)findViewById(R.id.email)).setText(AppState.INSTANCE.getUserInfo().email);
        ((EditText)findViewById(R.id.phone)).setText(AppState.INSTANCE.getUserInfo().phone);
        ((EditText)findViewById(R.id.password)).setText(AppState.INSTANCE.getUserInfo().password);
        ((EditText)findViewById(R.id.repeat_password)).setText(AppState.INSTANCE.getUserInfo().password);

        ((Button)findViewById(R.id.register)).setOnClickListener(v -> submitRegistration(v));
    }
}
