/*
 * Static helpers that activities share for sharing, help pages, action-bar text and centered
 * toasts. The share and help helpers record an analytics event on every call. Both toast helpers
 * log their text before showing it.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Collection of convenience methods. Specific to activities and views.
 */
public abstract class ActivityUtils {

    /**
     * Wraps a plain-text ACTION_SEND in a chooser and puts the same invite text into both the
     * title and text extras. Logging and analytics happen even if the user never picks a target.
     */
    public static Intent createShareIntent(Context context) {
        SylatraLog.logInfo("Activities",
                "tell friend");
        Analytics.INSTANCE.logEvent("Tell friend");
        Intent intent = new Intent(Intent.ACTION_SEND);
        String text = context.getString(R.string.invite_friend_text);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_friend_subject));
        intent.putExtra(Intent.EXTRA_TITLE, text);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(intent, context.getString(R.string.title_share_via_));
    }

    public static void openHelpPage(Context context, String page) {
        Intent intent = new Intent(context.getApplicationContext(), HelpActivity.class);
        intent.putExtra("url", "file:///android_asset/" + page);
        Analytics.INSTANCE.logEventWithParam("Help", "Page", page);
        context.startActivity(intent);
    }

    /**
     * A null reference and a destroyed activity count the same, so callers such as
     * AsyncProgressTask.dismissProgress skip UI work in either case.
     */
    public static boolean isActivityGone(Activity activity) {
        return activity == null || activity.isDestroyed();
    }

    public static void ignoreActivity(Activity activity) {
        // Intentionally does nothing.
    }

    /**
     * The result of getSupportActionBar must not be null; it goes through Preconditions.requireNonNull before use.
     */
    public static void setTitleResource(AppCompatActivity activity, int stringId) {
        Preconditions.requireNonNull(activity.getSupportActionBar()).setTitle(stringId);
    }

    public static void setupActionBar(AppCompatActivity activity) {
        Preconditions.requireNonNull(activity.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    public static void setTitleText(AppCompatActivity activity, String text) {
        Preconditions.requireNonNull(activity.getSupportActionBar()).setTitle(text);
    }

    /**
     * Sets the window title through Activity, unlike setTitleText, which sets the support action
     * bar title.
     */
    public static void setActivityTitle(Activity activity, String text) {
        activity.setTitle(text);
    }

    /**
     * Null removes the subtitle.
     */
    public static void setSubtitle(AppCompatActivity activity, String text) {
        Preconditions.requireNonNull(activity.getSupportActionBar()).setSubtitle(text);
    }

    /**
     * Displays a centered toast message with the given string resource id.
     */
    public static void showToastResId(Context context, int msgId, int length) {
        SylatraLog.logInfo("Activities", "toast: " + context.getString(msgId));

        Toast toast = Toast.makeText(context, msgId, length);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Displays a centered toast message. The string is used
     * as is, so it must have been internationalized already.
     */
    public static void showToast(Context context, String message, int length) {
        SylatraLog.logInfo("Activities", "toast: " + message);
        // Uses the application context, unlike showToastResId, which uses the given context both
        // to look up the string and to display it.
        Toast toast = Toast.makeText(context.getApplicationContext(), message, length);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
