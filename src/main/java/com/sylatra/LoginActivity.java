/*
 * Signs the user in with the email and password typed into the form. A click validates both
 * fields, stores them in the shared user info and starts LoginTask, which calls
 * AppState.INSTANCE.login and returns null or an error message. On success the screen saves the
 * user info again, returns RESULT_OK to its caller and finishes; otherwise it shows the message as
 * a toast and stays open.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class LoginActivity extends BaseActivity {

    private static class LoginTask extends AsyncProgressTask {

        LoginTask(LoginActivity activity) {
            super(activity);
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_logging_in);
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onLoginResult((LoginActivity) activity, (String) result);
        }

        protected void onLoginResult(LoginActivity activity, String errorMessage) {
            if (errorMessage == null) {
                AppState.INSTANCE.getUserInfo().save();
                Toast.makeText(getAppContext(), activity.getString(R.string.toast_thanks_logging_in), Toast.LENGTH_LONG).show();
                activity.setResult(RESULT_OK);
                activity.finish();
            } else {
                Toast.makeText(getAppContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Null signals success; a ServerException becomes its localized message, which
         * onLoginResult shows as a toast.
         */
        @Override
        protected String computeResult() {
            try {
                AppState.INSTANCE.login();
                return null;
            } catch (ServerException e) {
                return e.getLocalizedMessage();
            }
        }
    }

    /**
     * Email is checked before password, and an empty value in either stops with a toast and sends
     * no request. The credentials are saved before the server call, so they fill the form on the
     * next visit even if login fails.
     */
    private void onLoginClicked(Button button, View v) {
        // Moves focus to the button, away from the text fields, before their values are read.
        button.requestFocus();

        String username = ((EditText) findViewById(R.id.email)).getText().toString();
        if (username.length() == 0) {
            Toast.makeText(this, getString(R.string.toast_err_email_empty), Toast.LENGTH_LONG).show();
            return;
        }

        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        if (password.length() == 0) {
            Toast.makeText(this, getString(R.string.toast_err_password_empty), Toast.LENGTH_LONG).show();
            return;
        }

        AppState.INSTANCE.getUserInfo().email = username;
        AppState.INSTANCE.getUserInfo().password = password;
        AppState.INSTANCE.getUserInfo().save();

        AsyncTaskRunner.execute(new LoginTask(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("LoginActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        ActivityUtils.ignoreActivity(this);

        ((EditText) findViewById(R.id.email)).setText(AppState.INSTANCE.getUserInfo().email);
        ((EditText) findViewById(R.id.password)).setText(AppState.INSTANCE.getUserInfo().password);

        Button login = (Button) findViewById(R.id.login);
        login.setOnClickListener((v) -> onLoginClicked(login, v));

        TextView forgotPassword = (TextView) findViewById(R.id.forgot_password);
        // The label is wrapped in <u> tags and parsed with Html.fromHtml so it shows underlined
        // like a link.
        forgotPassword.setText(Html.fromHtml("<u>" + getString(R.string.lbl_forgot_my_password) + "</u>"));
        forgotPassword.setOnClickListener(new ForgotPasswordListener(this));
    }
}
