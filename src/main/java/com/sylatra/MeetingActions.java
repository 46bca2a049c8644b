/*
 * Builds the meeting dialogs and the editor launch for screens acting on a MeetingInfo.
 * showCancelDialog and showReplyDialog inflate a layout and wire its buttons to static handlers,
 * which copy the entered comment and chosen RSVP into the model before queueing CancelMeetingTask
 * or SendReplyTask on AsyncTaskRunner with the caller's onDone. openMeetingEditor hands a copy of
 * the meeting to MeetingPlaceActivity. MeetingSaveTask is the abstract base that creates or
 * updates a meeting depending on whether it has an appId.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public abstract class MeetingActions {

    private static void onCancelConfirmed(MeetingInfo m, EditText comment, Activity activity, Runnable onDone, DialogInterface dialog, int which) {
        // The comment is stored on the meeting before the task is queued, because the task sends
        // that meeting object.
        m.comment = comment.getText().toString();
        AsyncTaskRunner.execute(new CancelMeetingTask(activity, m, onDone));
        // This toast appears at once, before the server call finishes; errors come later from the
        // task's own toast.
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.toast_cancelling_meeting), Toast.LENGTH_SHORT)
                .show();
        dialog.cancel();
    }

    private static void onCancelDismissed(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void onCommentFocus(AlertDialog dialogBuilder, View v, boolean hasFocus) {
        // Only on gaining focus does it force the soft keyboard visible for the comment box.
        if (hasFocus) {
            Window window = Preconditions.requireNonNull(dialogBuilder.getWindow());
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private static void onReplySent(MeetingInfo.Invitee mr,
                                    EditText comment,
                                    RadioButton yes,
                                    RadioButton no,
                                    RadioButton maybe,
                                    Activity activity,
                                    MeetingInfo m,
                                    Runnable onDone,
                                    DialogInterface dialog, int which) {

        // mr came from m.getOwnInvitee(), so the comment travels with the meeting the task sends.
        mr.comment = comment.getText().toString();
        StringBuilder content = new StringBuilder();
        // The first checked button wins; if none is checked, the reply text stays empty.
        if (yes.isChecked()) {
            content.append("ACCEPTED");
        } else if (no.isChecked()) {
            content.append("REJECTED");
        } else if (maybe.isChecked()) {
            content.append("MAYBE");
        }
        // The builder is passed unconverted; SendReplyTask calls toString when it runs.
        AsyncTaskRunner.execute(new SendReplyTask(activity, m, content, onDone));
        dialog.cancel();
    }

    private static void onReplyDismissed(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public static void showCancelDialog(Activity appContext, final MeetingInfo meeting, final Runnable onDone) {
        final View dialogView = LayoutInflater.from(appContext).inflate(R.layout.meeting_cancel_dialog, null);
        final EditText comment = dialogView.findViewById(R.id.comment);
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(appContext);
        builder
                .setView(dialogView)
                .setCancelable(true)
                .setPositiveButton(R.string.btn_cancel_meeting, (DialogInterface dialog, int id) -> onCancelConfirmed(meeting, comment, appContext, onDone, dialog, id))
                .setNegativeButton(R.string.btn_dont_cancel_meeting, (DialogInterface dialog, int id) -> onCancelDismissed(dialog, id));

        AlertDialog dialog = builder.create();
        comment.setFocusable(true);
        // Installed after create because the handler needs the built dialog's window.
        comment.setOnFocusChangeListener((v, hasFocus) -> onCommentFocus(dialog, v, hasFocus));

        dialog.setTitle(appContext.getString(R.string.title_meeting_cancel, meeting.title));
        dialog.show();
    }

    public static void openMeetingEditor(Activity activity, MeetingInfo meeting) {
        Intent meetingIntent = new Intent(activity.getApplicationContext(), MeetingPlaceActivity.class);
        // The editor works on a copy filled by update, so the original is not edited directly.
        MeetingInfo editMeeting = new MeetingInfo();
        editMeeting.update(meeting);
        // Clearing appId makes MeetingSaveTask treat the result as a new meeting and call
        // createMeeting.
        editMeeting.appId = null;
        // If someone else hosts the meeting, the current user becomes host and the old host an invitee
        if(editMeeting.hostId != null && !editMeeting.hostId.equals(AppState.instance.getUserId())) {
            // The current user's invitee entry is dropped, and a fresh invitee carrying only the
            // old host's userId takes its place.
            MeetingInfo.Invitee oldHost = editMeeting.getOwnInvitee();
            editMeeting.invitees.remove(oldHost);
            oldHost = new MeetingInfo.Invitee();
            oldHost.userId = editMeeting.hostId;
            editMeeting.invitees.add(oldHost);
            editMeeting.hostId = AppState.instance.getUserId();
        }

        meetingIntent.putExtra("meeting", editMeeting);

        // The result returns to the calling activity's onActivityResult with request code 26.
        activity.startActivityForResult(meetingIntent, 26);
    }

    public static void showReplyDialog(Activity appContext, final MeetingInfo m, final Runnable onDone) {
        MeetingInfo.Invitee mr = m.getOwnInvitee();
        // Without an invitee entry for the current user there is nothing to answer, so only an
        // error toast is shown.
        if (mr == null) {
            Toast.makeText(appContext, appContext.getString(R.string.toast_internal_error), Toast.LENGTH_SHORT).show();
            return;
        }

        final View dialogView = LayoutInflater.from(appContext).inflate(R.layout.meeting_reply_dialog, null);
        final EditText comment = dialogView.findViewById(R.id.comment);
        final RadioButton yes = dialogView.findViewById(R.id.radio_yes);
        final RadioButton no = dialogView.findViewById(R.id.radio_no);
        final RadioButton maybe = dialogView.findViewById(R.id.radio_maybe);

        // Preselects the stored RSVP; a null or unknown state defaults to yes.
        if ("ACCEPTED".equals(mr.rsvpState)) {
            yes.setChecked(true);
        } else if ("REJECTED".equals(mr.rsvpState)) {
            no.setChecked(true);
        } else if ("MAYBE".equals(mr.rsvpState)) {
            maybe.setChecked(true);
        } else {
            yes.setChecked(true);
        }
        // A previously sent comment is prefilled so resending does not erase it.
        if (mr.comment != null)
            comment.setText(mr.comment);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(appContext);
        builder.setView(dialogView).setCancelable(true);
        builder.setPositiveButton(R.string.btn_send_reply, (DialogInterface dialog, int id) -> onReplySent(mr, comment, yes, no, maybe, appContext, m, onDone, dialog, id));
        builder.setNegativeButton(R.string.btn_cancel, (DialogInterface dialog, int id) -> onReplyDismissed(dialog, id));
        comment.setFocusable(true);

        AlertDialog dialog = builder.create();
        dialog.setTitle(appContext.getString(R.string.title_meeting_reply, m.title));
        dialog.show();
    }

    abstract static class MeetingSaveTask extends AsyncProgressTask {

        final MeetingInfo meeting;

        public MeetingSaveTask(Activity activity, MeetingInfo meeting) {
            super(activity);
            this.meeting = meeting;
        }

        @Override
        public String getProgressMessage(Context appContext) {
            // The same appId test as computeResult picks the message, so the text matches the call
            // made.
            return appContext.getString(meeting.appId == null ?
                    R.string.progress_sending_meeting_invitations_
                    : R.string.progress_updating_meeting_);
        }

        @Override
        protected void onPostResult(Activity activity, String result) {
            // Success shows nothing and has no callback.
            if (result != null) {
                // Communicate error
                Toast.makeText(activity.getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String computeResult() {
            try {
                if (meeting.appId == null)
                    MeetingsManager.instance.createMeeting(meeting);
                else
                    MeetingsManager.instance.updateMeeting(meeting);

                return null;
            } catch (ServerException ex) {
                return ex.getLocalizedMessage();
            }
        }
    }
}
