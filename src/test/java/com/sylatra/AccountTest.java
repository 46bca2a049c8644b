/*
 * Robolectric tests of the account screens: each builds an activity, types into its fields,
 * clicks, then checks the latest toast, the activity's result and the records in the inherited
 * server's Store. The server answers off the test thread, so outcomes are polled with waitUntil,
 * and submit clears the last toast first so that an old toast cannot end a wait. loggedIn seeds a
 * user and logs in through LoginActivity, leaving AppState signed in for the steps that need a
 * session. Several tests run scenarios one after another and call setUnregistered on AppState's
 * user between them to start over locally while the server keeps its records.
 */
package com.sylatra;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account: registration prompt, register, log in, Google sign-in, forgotten password, profile, privacy. */
public class AccountTest extends AppTest {

    /** Reads the server's state as its handlers change it: under the store's lock. */
    private static boolean stored(java.util.function.BooleanSupplier condition) {
        // Locking the same Store instance that the server side locks lets the condition see the
        // handlers' completed writes; j65's session check is the only caller.
        synchronized (server.store()) {
            return condition.getAsBoolean();
        }
    }

    private static String text(int id, Object... args) {
        // Expected texts are resolved from the resources with their format arguments, so the
        // assertions follow the strings rather than hard-coded copies.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /**
     * A ClassCastException here means the id belongs to a view that is not an EditText.
     */
    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static String toast() {
        // Null until a toast is shown after the last ShadowToast.reset, which is what the waits
        // key on.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks and waits until the screen closes or a toast appears. */
    private static void submit(Activity a, int button) throws InterruptedException {
        // Without this reset a toast from an earlier step would end the wait at once and the
        // assertion would read the old text.
        ShadowToast.reset();
        a.findViewById(button).performClick();
        // Validation errors show a toast and keep the screen open, while success finishes it, so
        // either one ends the wait.
        waitUntil(() -> a.isFinishing() || toast() != null);
    }

    /** Logs in through LoginActivity as a user seeded on the server. */
    private static Store.User loggedIn(String email) throws InterruptedException {
        // Every user seeded here gets password pw1 and the name Ann Lee, which j64 then checks on
        // the profile screen.
        Store.User u = server.store().addUser(email, "pw1", "Ann", "Lee");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, "pw1");
        submit(login, R.id.login);
        // submit can also return on a toast, such as a wrong password, so this second wait
        // requires the login to have actually finished.
        waitUntil(login::isFinishing);
        return u;
    }

    @Test
    public void j59_registrationPrompt() throws Exception {
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class).setup().get();
        // Friends is tapped while unregistered and must lead to the registration prompt.
        map.findViewById(R.id.friends).performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(RegistrationPromptActivity.class.getName(), intent.getComponent().getClassName());

        RegistrationPromptActivity prompt = Robolectric.buildActivity(RegistrationPromptActivity.class, intent).setup().get();
        assertEquals(text(R.string.lbl_registration_prompt_friends),
                ((TextView) prompt.findViewById(R.id.registration_prompt)).getText().toString());
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.register_login_google).getVisibility());

        // a cancelled login keeps the prompt open
        prompt.findViewById(R.id.login).performClick();
        ShadowActivity.IntentForResult login = shadowOf(prompt).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // This hands the cancelled result to the prompt under the request code it launched
        // LoginActivity with.
        shadowOf(prompt).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertFalse(prompt.isFinishing());

        prompt.findViewById(R.id.register).performClick();
        ShadowActivity.IntentForResult register = shadowOf(prompt).getNextStartedActivityForResult();
        assertEquals(RegistrationActivity.class.getName(), register.intent.getComponent().getClassName());
        // A successful registration opens ThankYouActivity and finishes the prompt with RESULT_OK.
        shadowOf(prompt).receiveResult(register.intent, Activity.RESULT_OK, null);
        assertEquals(ThankYouActivity.class.getName(), shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());

        // without Play services the Google button is hidden
        x2.k_2.status = 1;
        try {
            // A new prompt is built because the button's visibility is decided during setup.
            prompt = Robolectric.buildActivity(RegistrationPromptActivity.class).setup().get();
            assertEquals(View.GONE, prompt.findViewById(R.id.register_login_google).getVisibility());
        } finally {
            x2.k_2.status = 0;
        }
    }

    @Test
    public void j60_register() throws Exception {
        RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // On an empty form the first-name check fires first, so its message is the toast.
        submit(a, R.id.register);
        assertEquals(text(R.string.toast_err_first_name_empty), toast());
        type(a, R.id.first_name, "Ann");
        type(a, R.id.last_name, "Lee");
        type(a, R.id.email, "ann@example.com");
        type(a, R.id.password, "secret");
        // This differs from the password only in case, which the check treats as a mismatch.
        type(a, R.id.repeat_password, "Secret");
        submit(a, R.id.register);
        assertEquals(text(R.string.toast_err_password_not_match), toast());

        type(a, R.id.repeat_password, "secret");
        submit(a, R.id.register);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Store.User u = server.store().findByEmail("ann@example.com");
        assertEquals("secret", u.password);
        // Registering also makes the new server user the signed-in user.
        assertEquals(u.id, AppState.INSTANCE.getUserId());

        // the same address again: the server refuses it
        AppState.INSTANCE.getUserInfo().setUnregistered();
        a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Nothing is typed into this new form, yet the expected toast is the server's refusal
        // rather than a field check, so the test relies on the fields coming back filled.
        submit(a, R.id.register);
        // The failure toast is the generic message, a newline, then the text for server code 311.
        assertEquals(text(R.string.toast_registration_failed) + "\n" + text(q7.c_2.c), toast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void j61_login() throws Exception {
        Store.User u = server.store().addUser("bob@example.com", "right", "Bob", "Ray");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.email, "bob@example.com");
        // With no password typed the form is rejected before any request is sent.
        submit(a, R.id.login);
        assertEquals(text(R.string.toast_err_password_empty), toast());

        type(a, R.id.password, "wrong");
        submit(a, R.id.login);
        // A wrong password shows only the code 303 text, without the registration-failed prefix,
        // and the app stays unregistered.
        assertEquals(text(q7.c_2.g), toast());
        assertFalse(AppState.INSTANCE.isRegistered());

        type(a, R.id.password, "right");
        submit(a, R.id.login);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(u.id, AppState.INSTANCE.getUserId());
        // The login reply fills the local user info from the server's record.
        assertEquals("Bob", AppState.INSTANCE.getUserInfo().firstName);
    }

    @Test
    public void j62_googleSignIn() throws Exception {
        String scope = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account cy = new Account("cy@gmail.com", "com.google"), zed = new Account("zed@gmail.com", "com.google");
        shadowOf(accounts).addAccount(cy);
        shadowOf(accounts).addAccount(zed);
        accounts.setAuthToken(cy, scope, "token-cy");
        // Only token-cy is registered with the server below, so zed's token is unknown to it and
        // drives the 401 path.
        accounts.setAuthToken(zed, scope, "token-expired");
        Store.GoogleAccount g = new Store.GoogleAccount();
        g.token = "token-cy";
        g.id = "g-77";
        g.givenName = "Cy";
        g.familyName = "Tan";
        g.email = cy.name;
        // The map is keyed by token, so the server resolves an account from the token it receives.
        server.store().googleAccounts.put(g.token, g);

        RegistrationPromptActivity prompt = Robolectric.buildActivity(RegistrationPromptActivity.class).setup().get();
        // the user turns down the Google permission screen (request 41)
        ShadowToast.reset();
        // The toast is checked without waiting, so a cancelled permission screen is handled on the
        // spot.
        shadowOf(prompt).callOnActivityResult(41, Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.toast_registration_failed) + "\nUser rejected registration", toast());
        // a token Google no longer accepts (401) is dropped
        googleAccount(prompt, zed.name);
        waitUntil(() -> toast() != null);
        assertEquals(text(R.string.toast_registration_failed) + "\nServer auth error, please try again.", toast());
        // The rejected token is cleared from AccountManager under the same scope it was seeded
        // with.
        assertNull(accounts.peekAuthToken(zed, scope));

        googleAccount(prompt, cy.name);
        waitUntil(prompt::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        Store.User u = server.store().users.get(AppState.INSTANCE.getUserId());
        // The new user's gid and names come from the Google profile the server found by token.
        assertEquals("g-77", u.gid);
        assertEquals("Cy", u.firstName);

        // on another phone the account exists already (311): it logs in instead
        AppState.INSTANCE.getUserInfo().setUnregistered();
        int count = server.store().users.size();
        prompt = Robolectric.buildActivity(RegistrationPromptActivity.class).setup().get();
        googleAccount(prompt, cy.name);
        waitUntil(prompt::isFinishing);
        assertEquals(u.id, AppState.INSTANCE.getUserId());
        // No second user is created, because the 311 reply is answered by logging in as the
        // existing one.
        assertEquals(count, server.store().users.size());
    }

    /** Taps the Google button and picks the account. */
    private static void googleAccount(RegistrationPromptActivity prompt, String name) {
        ShadowToast.reset();
        prompt.findViewById(R.id.register_login_google).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(prompt).getNextStartedActivityForResult();
        assertEquals(40, picker.requestCode);
        // The picked account comes back as AccountManager's standard account-name extra.
        shadowOf(prompt).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
    }

    @Test
    public void j63_forgotPassword() throws Exception {
        server.store().addUser("dee@example.com", "old", "Dee", "Fox");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.forgot_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowToast.reset();
        // With an empty address the check is local and the dialog stays open for another try.
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(text(R.string.toast_err_email_empty), toast());
        assertTrue(dialog.isShowing());

        mailPassword(dialog, "dee@example.com");
        assertEquals(text(R.string.toast_your_password_emailed_to_you), toast());
        // The server records each mail as the address, a colon, then the body.
        assertTrue(server.store().mails.contains("dee@example.com: your password is old"));

        // signed in, from Change password: the mailed password stays valid, so the next request signs in again
        loggedIn("gus@example.com");
        ChangePasswordActivity pw = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        pw.findViewById(R.id.forgot_password).performClick();
        mailPassword(ShadowDialog.getLatestDialog(), "gus@example.com");
        assertTrue(server.store().mails.contains("gus@example.com: your password is pw1"));
        // Dropping every server session forces the next authenticated call to sign in again.
        server.store().sessions.clear();
        Friends.instance.fetchFriends();
        // Exactly one new session shows that fetchFriends signed in again with pw1, which is still
        // valid after the mail.
        assertEquals(1, server.store().sessions.size());
    }

    /** Sends the address in the forgot-password dialog and waits for the answer's toast. */
    private static void mailPassword(Dialog dialog, String email) throws InterruptedException {
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        ShadowToast.reset();
        dialog.findViewById(R.id.ok).performClick();
        waitUntil(() -> toast() != null);
    }

    @Test
    public void j64_myProfile() throws Exception {
        Store.User u = loggedIn("eve@example.com");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // The name is the seeded Ann Lee from loggedIn; the eve address does not affect it.
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.name)).getText().toString());
        ListView commands = profile.findViewById(R.id.commands);

        // personal info: the last name must not be empty; names are trimmed
        shadowOf(commands).performItemClick(1);
        Intent intent = shadowOf(profile).getNextStartedActivityForResult().intent;
        MyPersonalInfoActivity info = Robolectric.buildActivity(MyPersonalInfoActivity.class, intent).setup().get();
        type(info, R.id.last_name, "");
        submit(info, R.id.ok);
        assertEquals(text(R.string.toast_err_last_name_empty), toast());
        // The padded first name checks that names are trimmed before they reach the server.
        type(info, R.id.first_name, " Eva ");
        type(info, R.id.last_name, "Stone");
        submit(info, R.id.ok);
        assertEquals(text(R.string.toast_personal_info_changed), toast());
        assertEquals("Eva", u.firstName);
        assertEquals("Stone", u.lastName);
        // The profile updates its name only once this result is delivered.
        shadowOf(profile).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("Eva Stone", ((TextView) profile.findViewById(R.id.name)).getText().toString());

        // password: the two entries must match
        shadowOf(commands).performItemClick(2);
        intent = shadowOf(profile).getNextStartedActivityForResult().intent;
        ChangePasswordActivity pw = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        type(pw, R.id.password, "new1");
        type(pw, R.id.repeat_password, "new2");
        submit(pw, R.id.ok);
        assertEquals(text(R.string.toast_err_password_not_match), toast());
        type(pw, R.id.repeat_password, "new1");
        submit(pw, R.id.ok);
        assertEquals(text(R.string.toast_password_changed), toast());
        assertEquals("new1", u.password);

        // picture: from the gallery, cropped, uploaded
        java.io.File png = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        // Writes a blank 640 x 480 PNG to the cache folder for the gallery result to point at.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(commands).performItemClick(0);
        androidx.appcompat.app.AlertDialog source = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the source chooser opens the gallery.
        shadowOf(source.getListView()).performItemClick(1);
        ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        // The cropper is really set up with the crop intent, and its result code and data are
        // passed back to the profile as the crop result.
        Activity cropper = Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity.class, crop.intent).setup().get();
        ShadowToast.reset();
        shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The upload finishes off the test thread, and the toast marks its end.
        waitUntil(() -> toast() != null);
        assertEquals(text(R.string.toast_photo_updated), toast());
        assertNotNull(u.picture);
    }

    @Test
    public void j65_privacySettings() throws Exception {
        Store.User u = loggedIn("fay@example.com");
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The privacy screen is opened through the preference's own intent.
        Intent intent = pref(prefs, R.string.pref_cat_privacy_settings).getIntent();
        PrivacySettingsActivity a = Robolectric.buildActivity(PrivacySettingsActivity.class, intent).setup().get();
        CheckBoxPreference share = (CheckBoxPreference) pref(a, R.string.pref_title_share_location);
        // without the location permission the switch stays off and the setting unchanged
        assertFalse(share.isChecked());
        share.performClick();
        assertFalse(share.isChecked());
        assertTrue(AppState.INSTANCE.getUserInfo().isShared());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // A new activity is built because the checkbox state is read during setup.
        a = Robolectric.buildActivity(PrivacySettingsActivity.class, intent).setup().get();
        share = (CheckBoxPreference) pref(a, R.string.pref_title_share_location);
        ListPreference freq = (ListPreference) pref(a, R.string.pref_title_location_update);
        CheckBoxPreference nearby = (CheckBoxPreference) pref(a, R.string.pref_title_allow_nearby_invitations);
        assertTrue(share.isChecked());
        // callChangeListener applies the value as a user's choice would, without opening the list
        // dialog; 600 shows as every 10 minutes.
        freq.callChangeListener("600");
        assertEquals(600, AppState.INSTANCE.getUserInfo().getUpdateFrequency());
        assertEquals(text(R.string.update_freq_every_10_minutes), freq.getSummary().toString());
        // Nearby invitations start on, so one click turns them off.
        nearby.performClick();
        assertFalse(AppState.INSTANCE.getUserInfo().isNearbyInvitations());

        // sharing off: the dependent rows are disabled and the server session ends
        share.performClick();
        assertFalse(AppState.INSTANCE.getUserInfo().isShared());
        assertFalse(freq.isEnabled());
        // This ends once no session of this user is left, which the server removes after sharing
        // is turned off.
        waitUntil(() -> stored(() -> server.store().sessions.values().stream().noneMatch(s -> s.userId.equals(u.id))));
    }

    private static androidx.preference.Preference pref(androidx.fragment.app.FragmentActivity a, int title) {
        // The preference fragment is taken to be the activity's first fragment.
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().getFragments().get(0);
        androidx.preference.PreferenceScreen screen = f.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // Preferences are matched by displayed title, and the first one matching wins.
            if (text(title).equals(String.valueOf(screen.getPreference(i).getTitle()))) return screen.getPreference(i);
        }
        // An unknown title fails the test with the resolved title in the message.
        throw new AssertionError("no preference " + text(title));
    }
}
