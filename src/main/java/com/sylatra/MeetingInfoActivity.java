/*
 * Shows one meeting, picked by the "meeting_id" extra from the list MeetingsManager loads, and
 * offers the actions that fit its state: edit or cancel for a pending meeting the user hosts,
 * reply for a pending invitation, repeat or delete once it is no longer pending. updateButtons
 * rebinds the meeting view and recomputes which buttons show. It runs once in onCreate, again
 * whenever an observer callback reports the same MeetingInfo object, and every 22 seconds through
 * RefreshHandler while the screen is resumed. The compass, location updates and refresh timer are
 * started in onResume and stopped in onPause, and an ErrorToastTask started at creation asks for a
 * refresh and toasts any server error.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/** Detailed information on a meeting. */
public class MeetingInfoActivity extends BaseActivity implements CompassSensorListener.AzimuthListener, MeetingList.MeetingListener {
    /**
     * Set once in onCreate and compared by identity in refreshMeeting, so an update carrying a
     * different MeetingInfo instance is ignored.
     */
    private MeetingInfo meeting;
    private ImageLoader imageLoader;
    private LocationTracker locationTracker;
    /**
     * Delivers compass headings to onAzimuthChanged between onResume and onPause.
     */
    private CompassSensorListener eventBridge;
    private LocationListener locationListener;

    private View rootView;
    private View compassView;
    private Button editButton;
    private Button cancelButton;
    private Button replyButton;
    private Button repeatButton;
    private Button deleteButton;
    /**
     * Final and created with the activity, so onPause and onResume can call stop and start on it
     * without a null check.
     */
    private final RefreshHandler refreshHandler = new RefreshHandler();

    private void onEditClick(View view) {
        // Hands the meeting to MeetingPlaceActivity and then closes this screen.
        Intent intent = new Intent(getApplicationContext(), MeetingPlaceActivity.class);
        intent.putExtra("meeting", meeting);
        startActivityForResult(intent, 26);
        finish();
    }

    private void onCancelClick(View view) {
        // finish is passed as the callback, so closing the screen is left to the dialog helper
        // rather than done here.
        MeetingActions.showCancelDialog(this, meeting, this::finish);
    }

    private void onReplyClick(View view) {
        MeetingActions.showReplyDialog(this, meeting, this::finish);
    }

    private void onRepeatClick(View view) {
        MeetingActions.openMeetingEditor(this, meeting);
        finish();
    }

    private void onDeleteClick(View view) {
        try {
            // Deletion is attempted synchronously; the screen closes whether it succeeds or a
            // ServerException is shown as a toast.
            MeetingsManager.instance.deleteMeeting(meeting);
        } catch (ServerException e) {
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
        finish();
    }

    private void updateButtons() {
        // The meeting row is rebound first with the current location, then all five buttons are
        // hidden so each state below only has to switch on the ones it needs.
        new MeetingItemBinder(rootView, this, imageLoader, meeting, AppState.INSTANCE.getCurLocation()).bind();
        editButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        replyButton.setVisibility(View.GONE);
        repeatButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        if (meeting.isPending()) {
            if (meeting.isHost()) {
                editButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                // A pending meeting the user does not host and that has no own invitee entry shows
                // no action buttons at all.
                MeetingInfo.Invitee ownInvitee = meeting.getOwnInvitee();
                if (ownInvitee != null) {
                    // Any of these three replies means the user has already answered, so the
                    // button offers to change the reply; any other state, including null, asks for
                    // a first reply.
                    if ("ACCEPTED".equals(ownInvitee.rsvpState) || "REJECTED".equals(ownInvitee.rsvpState) || "MAYBE".equals(ownInvitee.rsvpState)) {
                        replyButton.setVisibility(View.VISIBLE);
                        replyButton.setText(R.string.select_change_reply_meeting);
                    } else {
                        replyButton.setVisibility(View.VISIBLE);
                        replyButton.setText(R.string.select_reply_meeting);
                    }
                }
            }
        } else {
            // Meetings that are no longer pending can only be repeated or deleted.
            repeatButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMeetingUpdated(MeetingInfo meeting, MeetingList meetingList) {
        refreshMeeting(meeting);
    }

    public void refreshMeeting(MeetingInfo meeting) {
        // Only the exact instance this screen holds triggers a refresh, and runOnUiThread makes
        // sure callers on any thread touch the views only on the UI thread.
        if (meeting == this.meeting) {
            runOnUiThread(this::updateButtons);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the fade transition to every way this screen closes, including button actions
        // and touches outside the window.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onAzimuthChanged(float azimuth) {
        // updateHeading returns true when a redraw is needed; only the compass view is
        // invalidated, not the whole layout.
        if (CompassView.updateHeading(azimuth)) {
            compassView.invalidate();
        }
    }

    @Override
    public void onMeetingAction(MeetingInfo meeting, String action) {
        refreshMeeting(meeting);
    }

    @Override
    public void onCreate(Bundle icicle) {
        SylatraLog.logScreenCreate("MeetingInfoActivity");
        super.onCreate(icicle);
        imageLoader = new ImageLoader(R.drawable.thumb_user_default, R.drawable.thumb_loading);
        rootView = getLayoutInflater().inflate(R.layout.meeting_info, null);
        compassView = rootView.findViewById(R.id.compass);

        editButton = (Button) rootView.findViewById(R.id.edit_meeting);
        editButton.setOnClickListener(this::onEditClick);
        cancelButton = (Button) rootView.findViewById(R.id.cancel_meeting);
        cancelButton.setOnClickListener(this::onCancelClick);
        replyButton = (Button) rootView.findViewById(R.id.reply_meeting);
        replyButton.setOnClickListener(this::onReplyClick);
        repeatButton = (Button) rootView.findViewById(R.id.repeat_meeting);
        repeatButton.setOnClickListener(this::onRepeatClick);
        deleteButton = (Button) rootView.findViewById(R.id.delete_meeting);
        deleteButton.setOnClickListener(this::onDeleteClick);
        setContentView(rootView);
        NotificationHelper.INSTANCE.cancelMeetingNotification(getApplicationContext());

        eventBridge = new CompassSensorListener(this);
        locationTracker = new LocationTracker(this);
        // The same listener object is passed in onResume and onPause so that location updates are
        // requested and removed as a pair.
        locationListener = new EmptyLocationListener();

        Intent intent = getIntent();
        String meetingId = intent.getStringExtra("meeting_id");
        try {
            // Meetings are loaded synchronously; on a server error the screen closes before any
            // observer is registered, which is why onDestroy checks meeting first.
            MeetingList meetingList = MeetingsManager.instance.loadMeetings();
            meeting = meetingList.findById(meetingId);
        } catch (ServerException e) {
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        updateButtons();
        MeetingsManager.instance.registerObserver(this);
        // The task's only visible effect here is a toast when the refresh fails.
        AsyncTaskRunner.execute(new ErrorToastTask(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageLoader.destroy();
        // Unregistering stops callbacks from reaching a destroyed activity; a screen closed
        // because its meeting could not be loaded never registered.
        if (meeting != null)
            MeetingsManager.instance.unregisterObserver(this);
    }

    @Override
    protected void onPause() {
        // Everything started in onResume is stopped before super.onPause, so sensor, location and
        // timer callbacks are released while the screen is paused.
        eventBridge.stopListening(this);
        locationTracker.removeLocationUpdates(locationListener);
        refreshHandler.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        eventBridge.startListening(this);
        locationTracker.requestBestLocationUpdates(3000, 3, locationListener);
        refreshHandler.start(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWindow().getDecorView().getWidth();
        int height = getWindow().getDecorView().getHeight();
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Coordinates at or past the decor view edges close the screen: with a width of 600, x =
        // 600 closes it while x = 599 does not. The event still goes to super.
        if (x <= 0 || y <= 0 || x >= width || y >= height) {
            finish();
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onMeetingChanged(MeetingInfo meeting) {
        refreshMeeting(meeting);
    }

    @Override
    public void onListRefreshed(MeetingList meetingList) {
        // Passes this.meeting, so the identity check in refreshMeeting always passes and any list
        // refresh redraws the screen.
        refreshMeeting(meeting);
    }

    private static class RefreshHandler extends Handler {
        private MeetingInfoActivity activity;

        public RefreshHandler() {
            // Bound to the main looper so handleMessage, and with it updateButtons, runs on the UI
            // thread.
            super(Looper.getMainLooper());
        }

        public void start(MeetingInfoActivity activity) {
            this.activity = activity;
            // Schedules the first refresh 22000 ms after resume; handleMessage reposts the same
            // message after each run, giving a refresh every 22 seconds.
            sendEmptyMessageDelayed(1, 22000);
        }

        public void stop() {
            // Clearing the activity drops the reference to the paused screen, and removeMessages
            // cancels the pending refresh so the chain stops.
            activity = null;
            removeMessages(1);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A message handled after stop finds no activity and ends the chain without
                    // rescheduling.
                    if (activity == null) return;

                    activity.updateButtons();
                    sendEmptyMessageDelayed(1, 22000);
                    break;
            }
        }
    }

    private static class ErrorToastTask extends AsyncProgressTask {
        ErrorToastTask(MeetingInfoActivity activity) {
            super(activity);
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            // The result is the String from computeResult, which is null on success.
            showError((MeetingInfoActivity) activity, (String) result);
        }

        protected void showError(MeetingInfoActivity activity, String errorMessage) {
            if (errorMessage != null) {
                // The toast uses the application context, so it does not depend on the activity
                // passed in.
                Context context = getAppContext();
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        /** Refreshes the meetings; returns the error message or null. */
        @Override
        protected String computeResult() {
            try {
                MeetingsManager.instance.refreshMeetings();
                return null;
            } catch (ServerException e) {
                return e.getLocalizedMessage();
            }
        }
    }

}
