/*
 * Lets the user pick which friends to invite to a meeting received as the "meeting" extra, or to a
 * new MeetingInfo when none is given. Friends come from the cached friend list or, failing that,
 * from FriendsLoadTask. restoreSelection marks which of them start checked, and each tap flips a
 * friend's active flag and refreshes the Next button. Next copies the active friends into
 * meeting.invitees and opens MeetingTimeActivity with request code 28, whose RESULT_OK with its
 * data, or code 8, is passed back to the caller before this screen finishes, so a cancel further
 * on unwinds this step as well. The compass, position timer and location updates run only between
 * onResume and onPause.
 */
package com.sylatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;

/** Step 2 of 4 in meeting creation process. */
public class MeetingParticipantsActivity extends BaseListActivity implements CompassSensorListener.AzimuthListener {
    /**
     * The meeting being built; its invitees list is replaced each time Next is pressed.
     */
    private MeetingInfo meeting;

    /**
     * Holds the friends shown; the Friend objects in it carry the checked state in their active
     * field.
     */
    private ActivityListenerBase friendsAdapter;
    private ImageLoader imageLoader;
    private LocationTracker locationTracker;
    private CompassSensorListener eventBridge;
    private LocationListener locationListener;
    /**
     * Created with the activity, so onPause and onResume can stop and start it without a null
     * check.
     */
    private final UpdatePosTimer refreshScheduler = new UpdatePosTimer(true);
    private ProgressDialog progressDialog;

    private void onParticipantClick(AdapterView l, View v, int position, long id) {
        // position indexes the adapter's friends directly, so the toggle changes the same Friend
        // object that openTimeSelection reads later.
        Friend friend = friendsAdapter.friends.get(position);

        friend.active = !friend.active;
        // Only the tapped row's checkbox image is swapped, without notifying the adapter.
        ImageView checkbox = (ImageView) v.findViewById(R.id.checkbox);
        if (friend.active) {
            checkbox.setImageResource(R.drawable.ic_checkmark_on);
        } else {
            checkbox.setImageResource(R.drawable.ic_checkmark_off);
        }

        updateSelectButton();
    }

    private void onCancelClick(View view) {
        // Result code 8 marks a cancel; onActivityResult passes the same code up when a later step
        // returns it.
        setResult(8);
        finish();
    }

    private void onSelectClick(View view) {
        openTimeSelection();
    }

    private void openTimeSelection() {
        final Intent intent = new Intent(getApplicationContext(), MeetingTimeActivity.class);

        // A fresh list is built each time, so going back and pressing Next again does not
        // duplicate invitees; only the user id and names are copied from each active friend.
        meeting.invitees = new ArrayList<>();
        for (Friend friend : friendsAdapter.friends) {
            if (friend.active) {
                MeetingInfo.Invitee invitee = new MeetingInfo.Invitee();
                invitee.userId = friend.getUserId();
                invitee.lastName = friend.lastName;
                invitee.firstName = friend.firstName;
                meeting.invitees.add(invitee);
            }
        }
        intent.putExtra("meeting", meeting);

        startActivityForResult(intent, 28);
    }

    /**
     * If the meeting already has invitees, exactly those friends are checked. Otherwise friends
     * with a known location are preselected: all of them on OnlineMapSource.INSTANCE, or only those for
     * which findNearest succeeds on another map. Friends without a location are never preselected.
     * If the map id is not found, the active flags are left untouched.
     */
    private void restoreSelection(FriendList friendList) {
        if (!meeting.invitees.isEmpty()) {
            for (Friend friend : friendList) {
                friend.active = (meeting.findInvitee(friend.getUserId()) != null);
            }
        } else {
            MapInfo map = MapRepository.INSTANCE.getMyMaps().findById(meeting.mapId);
            if (map != null) {
                for (Friend friend : friendList) {
                    friend.active = false;
                    Location location = friend.getLocation();
                    if (location != null) {
                        if (map == OnlineMapSource.INSTANCE) {
                            friend.active = true;
                        } else {
                            // The point is only passed to findNearest, and its boolean result
                            // alone decides whether the friend is preselected.
                            MapInfo.MapPoint mapPoint = new MapInfo.MapPoint(0, 0);
                            if (map.findNearest(location.getLatitude(), location.getLongitude(), mapPoint)) {
                                friend.active = true;
                            }
                        }
                    }
                }
            }
        }
        // The adapter is given the list even when the map lookup failed, so the friends still
        // appear with their previous flags.
        friendsAdapter.setFriends(friendList);
    }

    private void updateSelectButton() {
        Button button = (Button) findViewById(R.id.select);
        // The button is disabled while countVisible returns 0; with a count of 3 its text becomes
        // "[3]  " followed by the btn_next string.
        final int count = friendsAdapter.friends.countVisible();
        if (count == 0) {
            button.setEnabled(false);
            button.setText(getString(R.string.btn_next));
        } else {
            button.setEnabled(true);
            button.setText("[" + count + "]  " + getString(R.string.btn_next));
        }
    }

    @Override
    public void onAzimuthChanged(float azimuth) {
        if (CompassView.updateHeading(azimuth)) {
            CompassView.invalidateTree(getListView());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 28:
                // The data from the later step is forwarded unchanged; any other result code
                // leaves this screen open for a new selection.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                } else if (resultCode == 8) {
                    setResult(8);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("MeetingParticipantsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_participant_list);
        ActivityUtils.ignoreActivity(this);
        ActivityUtils.setTitleResource(this, R.string.title_step_2_of_4);

        Intent intent = getIntent();
        meeting = intent.getParcelableExtra("meeting");
        // A missing extra starts an empty meeting instead of failing.
        if (meeting == null) {
            meeting = new MeetingInfo();
        }

        imageLoader = new ImageLoader(R.drawable.thumb_user_default, R.drawable.thumb_loading);
        friendsAdapter = new ActivityListenerBase(this, imageLoader) {
            @Override
            public boolean isChecked(Friend friend) {
                return friend.active;
            }

            @Override
            public boolean isSelectionMode() {
                return true;
            }
        };
        // The adapter gets the current location once, at creation.
        friendsAdapter.setLocation(AppState.INSTANCE.getCurLocation());
        setListAdapter(friendsAdapter);

        // The adapter listens to friend-list changes until onDestroy removes it.
        Friends.friends.addListener(friendsAdapter);
        getListView().setOnItemClickListener(this::onParticipantClick);
        ((Button) findViewById(R.id.cancel)).setOnClickListener(this::onCancelClick);
        ((Button) findViewById(R.id.select)).setOnClickListener(this::onSelectClick);

        eventBridge = new CompassSensorListener(this);

        // A cached list is applied at once; otherwise FriendsLoadTask loads it and calls
        // restoreSelection when it has a result.
        FriendList friendList = Friends.friends.getCachedFriendList();
        if (friendList != null) {
            restoreSelection(friendList);
        } else {
            AsyncTaskRunner.execute(new FriendsLoadTask(this));
        }

        locationTracker = new LocationTracker(this);
        locationListener = new EmptyLocationListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageLoader.destroy();
        Friends.friends.removeListener(friendsAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        eventBridge.stopListening(this);
        refreshScheduler.stop();
        locationTracker.removeLocationUpdates(locationListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        eventBridge.startListening(this);
        refreshScheduler.start(12000, 99000);
        locationTracker.requestBestLocationUpdates(3000, 3, locationListener);
        // Re-syncs the Next button with the selection each time the screen returns to the front.
        updateSelectButton();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    private static class FriendsLoadTask extends AsyncProgressTask {
        FriendsLoadTask(MeetingParticipantsActivity activity) {
            super(activity);
        }

        @Override
        public String getProgressMessage(Context context) {
            // Supplies the progress text for this task.
            return context.getString(R.string.progress_updating_friends_list);
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            // The result is the FriendList returned by computeResult, so the cast matches that
            // method.
            onFriendsLoaded((MeetingParticipantsActivity) activity, (FriendList) result);
        }

        protected void onFriendsLoaded(MeetingParticipantsActivity activity, FriendList friendList) {
            activity.restoreSelection(friendList);
        }

        @Override
        protected FriendList computeResult() {
            // Loads the friend list through Friends.friends; onResult then applies the saved or
            // preselected selection to it.
            return Friends.friends.loadFriendList();
        }
    }

}
