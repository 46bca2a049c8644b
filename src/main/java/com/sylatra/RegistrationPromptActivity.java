/*
 * Entry screen that lets the user register by form, log in, or sign in with a Google account, and
 * returns RESULT_OK to its own caller once one of these succeeds. The form and login paths start
 * other activities and react in onActivityResult. The Google path picks an account (request 40),
 * then ProfileFetchTask gets a token, reads the Google profile, fills and saves the shared user
 * info and registers, falling back to login on server error 311. Recoverable failures come back as
 * a Play services dialog or a recovery screen (request 41), whose OK result reruns the task with
 * the stored email.
 */
package com.sylatra;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import x2.m_2;

public class RegistrationPromptActivity extends BaseActivity {
    /**
     * Progress task whose result is null on success or the Exception that stopped it; each step
     * returns its exception instead of throwing, so handleResult can choose a reaction by type.
     */
    private static class ProfileFetchTask extends AsyncProgressTask {
        final String email;
        ProfileFetchTask(RegistrationPromptActivity activity, String email) {
            super(activity);
            this.email = email;
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_registering);
        }

        /**
         * Copies the picture at the given URL into the user info's file path and then calls
         * updatePicture; any exception, including one from an empty or malformed URL, is
         * swallowed, so a missing avatar never fails the sign-in.
         */
        private static void downloadAvatar(String pictureUrl) {
            if (pictureUrl == null) {
                return;
            }

            try {
                try (InputStream in = new URL(pictureUrl).openStream();
                     OutputStream out = new FileOutputStream(AppState.INSTANCE.getUserInfo().getFilePath())) {
                    FileUtils.copyStream(in, out);
                }
                AppState.INSTANCE.updatePicture();
            } catch (Exception e) {
            }
        }

        @Override
        protected Exception computeResult() {
            String accountName = email;
            String accessToken;
            try {
                // The returned string is sent as the access_token query parameter below; the
                // GoogleAuthException returned here is what handleResult can turn into a Play
                // services dialog or a recovery screen.
                accessToken = p2.a_2.c(AppContext.instance.context, accountName, "oauth2:https://www.googleapis.com/auth/userinfo.profile");
            } catch (GoogleAuthException e) {
                return e;
            } catch (IOException e) {
                return e;
            }
            URL url;
            try {
                url = new URL(System.getProperty("sylatra.googleapis", "https://www.googleapis.com") + "/oauth2/v1/userinfo?access_token=" + accessToken);
            } catch (MalformedURLException e) {
                return e;
            }
            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                return e;
            }
            if (connection == null) {
                return new IOException("no connection");
            }
            int statusCode;
            try {
                statusCode = connection.getResponseCode();
            } catch (IOException e) {
                connection.disconnect();
                return e;
            }
            if (statusCode == 200) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try (InputStream inputStream = connection.getInputStream()) {
                    // Reads in 2048-byte chunks until read returns -1; the finally block
                    // disconnects whether reading succeeds or fails.
                    byte buf[] = new byte[2048];
                    int len;
                    while ((len = inputStream.read(buf, 0, buf.length)) >= 0) {
                        byteArrayOutputStream.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    return e;
                } finally {
                    connection.disconnect();
                }
                String response;
                try {
                    response = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return e;
                }
                String pictureUrl;
                try {
                    // getString throws JSONException when id, given_name or family_name is
                    // missing, so the profile is saved only when all three are present; optString
                    // yields an empty string for a missing picture, which downloadAvatar then
                    // fails on silently.
                    JSONObject jsonObject = new JSONObject(response);
                    AppState.INSTANCE.getUserInfo().googleId = jsonObject.getString("id");
                    AppState.INSTANCE.getUserInfo().firstName = jsonObject.getString("given_name");
                    AppState.INSTANCE.getUserInfo().lastName = jsonObject.getString("family_name");
                    pictureUrl = jsonObject.optString("picture");
                    AppState.INSTANCE.getUserInfo().save();
                } catch (JSONException e) {
                    return e;
                }
                try {
                    // The avatar is downloaded only after register() succeeds; if register throws,
                    // the catch below chooses between login and failure.
                    AppState.INSTANCE.register();
                    downloadAvatar(pictureUrl);
                } catch (ServerException e) {
                    // on server error 311 log in with the account instead
                    if (e.errorCode == 311) {
                        try {
                            AppState.INSTANCE.login();
                        } catch (ServerException e2) {
                            return e2;
                        }
                        // After logging in, the avatar is fetched only when the stored file does
                        // not decode as a bitmap, for example when it was never downloaded, so an
                        // existing picture is kept.
                        if (BitmapFactory.decodeFile(AppState.INSTANCE.getUserInfo().getFilePath()) == null) {
                            downloadAvatar(pictureUrl);
                        }
                    } else {
                        return e;
                    }
                }
                return null;
            } else if (statusCode == 401) {
                connection.disconnect();
                // The token we just used is no longer valid - invalidate it
                p2.a_2.d(getAppContext(), accessToken);
                return new IOException("Server auth error, please try again.");
            }
            // Any status other than 200 or 401 becomes an IOException carrying the code, e.g. 500
            // gives "Server returned the following error code: 500".
            connection.disconnect();
            return new IOException("Server returned the following error code: " + statusCode);
        }

        @Override
        protected void onResult(Activity activity, Object error) {
            handleResult((RegistrationPromptActivity)activity, (Exception) error);
        }

        /**
         * GooglePlayServicesAvailabilityException is a subclass of UserRecoverableAuthException,
         * so it must be tested first; the recovery intent is started with request 41, and
         * onActivityResult resubmits with the stored email when it returns OK.
         */
        protected void handleResult(RegistrationPromptActivity activity, Exception error) {
            if (error == null) {
                AppState.INSTANCE.getUserInfo().save();
                Toast.makeText(getAppContext(), activity.getString(R.string.toast_thanks_logging_in), Toast.LENGTH_LONG).show();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else if (error instanceof GooglePlayServicesAvailabilityException) {
                // Show a dialog created by Google Play services for the status code
                int statusCode = ((GooglePlayServicesAvailabilityException)error).getConnectionStatusCode();
                activity.showPlayServicesDialog(statusCode);
            } else if (error instanceof UserRecoverableAuthException) {
                // The user can fix this in an activity of Google Play services
                Intent intent = ((UserRecoverableAuthException)error).getIntent();
                activity.startActivityForResult(intent, 41);
            } else {
                Toast.makeText(getAppContext(), activity.getString(R.string.toast_registration_failed) + "\n" + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void submitAccount(String email) {
        AsyncTaskRunner.execute(new ProfileFetchTask(this, email), new Void[0]);
    }

    private void openRegistration(View view) {
        startActivityForResult(new Intent(this.getApplicationContext(), RegistrationActivity.class), 18);
    }

    private void openLogin(View view) {
        startActivityForResult(new Intent(this.getApplicationContext(), LoginActivity.class), 19);
    }

    private void startGoogleSignIn(View view) {
        pickGoogleAccount();
    }

    /**
     * Shows the dialog returned for the status code, passing request code 42, and does nothing
     * when none is returned.
     */
    private void showPlayServicesError(int statusCode) {
        Dialog dialog = m_2.m(statusCode, this, 42);

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * The intent is started with request 40; onActivityResult reads the chosen account name from
     * AccountManager.KEY_ACCOUNT_NAME.
     */
    private void pickGoogleAccount() {
        Intent intent = x2.a_2.a(null, null, new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(intent, 40);
    }

    /**
     * runOnUiThread runs the dialog code at once when already on the UI thread and posts it
     * otherwise, so handleResult may call this from either thread.
     */
    public void showPlayServicesDialog(final int statusCode) {
        runOnUiThread(() -> showPlayServicesError(statusCode));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 18 is form registration, 19 login, 20 the thank-you screen, 40 the
        // account picker and 41 the recovery screen from handleResult; other codes are ignored.
        switch (requestCode) {
            case 18:
                switch (resultCode) {
                    case RESULT_OK:
                        // After a successful form registration the thank-you screen is started and
                        // this activity finishes at once with RESULT_OK, so its caller sees
                        // success without waiting on the thank-you screen.
                        startActivityForResult(new Intent(this.getApplicationContext(), ThankYouActivity.class), 20);
                        setResult(resultCode);
                        finish();
                }
                break;
            case 19:
            case 20:
                switch (resultCode) {
                    case RESULT_OK:
                        setResult(resultCode);
                        finish();
                }
                break;
            case 40:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked email is stored in the shared user info before the task starts,
                    // so a later request 41 retry resubmits the same account.
                    String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    AppState.INSTANCE.getUserInfo().email = email;
                    submitAccount(AppState.INSTANCE.getUserInfo().email);
                }
                break;
            case 41:
                if (resultCode == Activity.RESULT_OK) {
                    submitAccount(AppState.INSTANCE.getUserInfo().email);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_registration_failed) + "\nUser rejected registration", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("RegistrationPromptActivity");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_prompt);

        ActivityUtils.ignoreActivity(this);

        // An optional prompt_text_id string resource replaces the layout's prompt text; the
        // default 0 keeps the layout's text.
        int promptTextId = getIntent().getIntExtra("prompt_text_id", 0);
        if (promptTextId != 0) {
            ((TextView)findViewById(R.id.registration_prompt)).setText(promptTextId);
        }

        findViewById(R.id.register).setOnClickListener(v -> openRegistration(v));
        findViewById(R.id.login).setOnClickListener(v -> openLogin(v));

        View googleButton = findViewById(R.id.register_login_google);
        // Without Play services the Google button and its separator are hidden, so the Google path
        // cannot start.
        if (AppContext.instance.checkPlayServices()) {
            googleButton.setOnClickListener(v -> startGoogleSignIn(v));
        } else {
            googleButton.setVisibility(View.GONE);
            findViewById(R.id.register_login_google_separator).setVisibility(View.GONE);
        }
    }
}
