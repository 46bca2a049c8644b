/*
 * Sends the user's RSVP for a meeting through MeetingsManager.retryMeetingAck, passing the
 * builder's text. computeResult returns null on success or the server error's localized message,
 * and onPostResult either shows that message as a long toast or runs the optional onDone callback.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

class SendReplyTask extends AsyncProgressTask {
    final MeetingInfo meeting;
    final StringBuilder builder;
    final Runnable onDone;

    SendReplyTask(Activity activity, MeetingInfo meeting, StringBuilder builder, Runnable onDone) {
        super(activity);
        this.meeting = meeting;
        this.builder = builder;
        this.onDone = onDone;
    }

    @Override
    public String getProgressMessage(Context appContext) {
        return appContext.getString(R.string.progress_sending_your_reply_);
    }

    @Override
    protected void onPostResult(Activity activity, String ret) {
        if (ret != null) {
            Toast.makeText(activity.getApplicationContext(), ret, Toast.LENGTH_LONG).show();
        } else {
            if (onDone != null) onDone.run();
        }
    }

    @Override
    protected String computeResult() {
        try {
            // The builder is read only here, so its content is fixed when the task runs rather
            // than when it was built.
            MeetingsManager.instance.retryMeetingAck(meeting, builder.toString());
            // Null is the success signal that makes onPostResult run onDone.
            return null;
        } catch (ServerException ex) {
            return ex.getLocalizedMessage();
        }
    }
}
