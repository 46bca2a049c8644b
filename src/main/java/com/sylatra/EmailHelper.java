package com.sylatra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * E-mails to the app's support address: problem reports and map requests.
 */
public abstract class EmailHelper {

    /**
     * Opens the user's e-mail app with the support address, subject and body filled in; the user
     * sends it from there. With several e-mail apps the user picks one.
     */
    public static void sendEmail(Activity activity, String subject, String body) {
        String address = activity.getString(R.string.support_email);
        SylatraLog.logInfo("EmailHelper", "send email: " + subject);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
