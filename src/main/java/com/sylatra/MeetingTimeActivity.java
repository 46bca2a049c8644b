package com.sylatra;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Steps 3 and 4 of 4 in meeting creation process: the time, then the title and comment. Saving
 * creates the meeting when it has no appId yet and updates it otherwise; RESULT_OK then closes the
 * whole flow. Result code 8 means cancel for the whole flow.
 */
public class MeetingTimeActivity extends BaseActivity {
    private MeetingInfo meeting;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private EditText titleText;
    private EditText commentText;
    private View timePanel;
    private View detailsPanel;
    private Button selectButton;

    private void onCancelClick(View view) {
        setResult(8);
        finish();
    }

    /**
     * Next on the time step shows the title and comment; on that step it saves.
     */
    private void onSelectClick(View view) {
        if (detailsPanel.getVisibility() != View.VISIBLE) {
            showDetails(true);
        } else {
            saveMeeting();
        }
    }

    private void showDetails(boolean show) {
        timePanel.setVisibility(show ? View.GONE : View.VISIBLE);
        detailsPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            ActivityUtils.setTitleResource(this, R.string.title_step_4_of_4);
            selectButton.setText(meeting.appId == null ? R.string.btn_send_invitations : R.string.btn_save);
        } else {
            ActivityUtils.setTitleResource(this, R.string.title_step_3_of_4);
            selectButton.setText(R.string.btn_next);
        }
    }

    /**
     * Seconds are dropped, so the meeting starts on the picked minute.
     */
    private void saveMeeting() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        calendar.set(Calendar.MILLISECOND, 0);
        meeting.time = calendar.getTimeInMillis();
        meeting.title = titleText.getText().toString().trim();
        meeting.comment = commentText.getText().toString().trim();

        AsyncTaskRunner.execute(new SaveTask(this, meeting));
    }

    @Override
    public void onBackPressed() {
        // Back on the details step returns to the time; on the time step it returns to step 2.
        if (detailsPanel.getVisibility() == View.VISIBLE) {
            showDetails(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("MeetingTimeActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_time);
        ActivityUtils.ignoreActivity(this);

        meeting = getIntent().getParcelableExtra("meeting");
        // Without an incoming meeting the flow starts from a new empty one.
        if (meeting == null) {
            meeting = new MeetingInfo();
        }

        timePanel = findViewById(R.id.time_panel);
        detailsPanel = findViewById(R.id.details_panel);
        datePicker = (DatePicker) findViewById(R.id.date);
        timePicker = (TimePicker) findViewById(R.id.time);
        titleText = (EditText) findViewById(R.id.title);
        commentText = (EditText) findViewById(R.id.comment);
        selectButton = (Button) findViewById(R.id.select);
        ((Button) findViewById(R.id.cancel)).setOnClickListener(this::onCancelClick);
        selectButton.setOnClickListener(this::onSelectClick);

        // An edited or repeated meeting keeps its time; a new one starts at the next full hour.
        Calendar calendar = Calendar.getInstance();
        if (meeting.time != 0) {
            calendar.setTimeInMillis(meeting.time);
        } else {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 0);
        }
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        // The place name is offered as the title of a meeting that has none.
        if (meeting.title != null) {
            titleText.setText(meeting.title);
        } else if (meeting.place != null) {
            titleText.setText(meeting.place);
        }
        if (meeting.comment != null) {
            commentText.setText(meeting.comment);
        }

        showDetails(false);
    }

    /**
     * Closes the flow with RESULT_OK once the server has the meeting; an error is shown by
     * MeetingSaveTask and this step stays open.
     */
    private static class SaveTask extends MeetingActions.MeetingSaveTask {
        SaveTask(MeetingTimeActivity activity, MeetingInfo meeting) {
            super(activity, meeting);
        }

        @Override
        protected void onPostResult(Activity activity, String result) {
            super.onPostResult(activity, result);
            if (result == null) {
                activity.setResult(RESULT_OK);
                activity.finish();
            }
        }
    }
}
