/*
 * Cancels a meeting through MeetingsManager. computeResult returns null on success or the server
 * error's localized message, and onPostResult either shows that message as a long toast or runs
 * the optional onDone callback.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

class CancelMeetingTask extends AsyncProgressTask {
    final MeetingInfo meeting;
    final Runnable onDone;

    CancelMeetingTask(Activity activity, MeetingInfo meeting, Runnable onDone) {
        super(activity);
        this.meeting = meeting;
        this.onDone = onDone;
    }

    @Override
    public String getProgressMessage(Context appContext) {
        return appContext.getString(R.string.progress_cancelling_meeting_);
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
            MeetingsManager.instance.cancelMeeting(meeting);
            // Null is the success signal that onPostResult checks before running onDone.
            return null;
        } catch (ServerException ex) {
            return ex.getLocalizedMessage();
        }
    }
}
