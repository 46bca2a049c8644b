package com.sylatra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Lists the user's meetings. It follows compass heading and location while resumed, loads the list
 * through MeetingsLoader, refreshes it from the server with LoadMeetingsTask, and redraws rows
 * every 22 seconds between onResume and onPause.
 */
public class MeetingsActivity extends BaseListActivity implements CompassSensorListener.AzimuthListener {

    private MeetingAdapter adapter;
    private CompassSensorListener orientationSensor;
    private LocationTracker locationTracker;
    private LocationListener locationListener;
    private ImageLoader imageLoader;

    // Enables and disables automatic refresh of the meetings list.
    private final RefreshHandler refreshHandler = new RefreshHandler(Looper.getMainLooper(), message -> {
        // Each handled message schedules the next one, so the 22-second chain runs only while
        // start() has set active; once stop() clears it, a message still being handled does not
        // queue another.
        if (message.what == 1 && MeetingsActivity.this.refreshHandler.active) {
            adapter.refresh();
            // Schedule refresh of expired Pending icon after 22 seconds
            MeetingsActivity.this.refreshHandler.sendEmptyMessageDelayed(1, 22000L);
        }
        return true;
    });
    /**
     * Connects MeetingsLoader results to the adapter. A reset swaps in an empty list so the
     * adapter keeps no stale entries.
     */
    private final LoaderManager.LoaderCallbacks meetingsLoaderCallbacks = new LoaderManager.LoaderCallbacks() {
        public Loader onCreateLoader(int id, Bundle args) {
            return new MeetingsLoader(MeetingsActivity.this);
        }
        public void onLoadFinished(Loader loader, Object data) {
            // data is null when loadInBackground hit a ServerException; setMeetings treats null as
            // an empty list.
            showMeetings(loader, (MeetingList)data);
        }
        public void onLoaderReset(Loader loader) {
            adapter.setMeetings(new MeetingList()); // Just set empty list
        }
        public void showMeetings(Loader loader, MeetingList meetings) {
            // Set result to adapter and activity
            adapter.setMeetings(meetings);
            // Replaces the progress indicator shown in onCreate once any result arrives, including
            // a failed load.
            findViewById(R.id.meetings_empty).setVisibility(View.VISIBLE);
            findViewById(R.id.progress).setVisibility(View.GONE);
        }
    };


    private void onMeetingItemClick(AdapterView parent, View view, int position, long id) {
        final MeetingInfo m = adapter.getItem(position);
        showMeetingMenu(m);
    }

    private void onCreateMeetingClick(View v) {
        startCreateMeeting();
    }

    private void onMeetingMenuItemSelected(MeetingInfo m, int menuItemId) {

        switch (menuItemId) {
            case R.id.reply_meeting:
                MeetingActions.showReplyDialog(this, m, null);
                break;

            case R.id.cancel_meeting:
                MeetingActions.showCancelDialog(this, m, null);
                break;

            case R.id.delete_meeting:
                try {
                    // Runs on the UI thread; a ServerException is only reported as a toast and the
                    // menu action ends there.
                    MeetingsManager.instance.deleteMeeting(m);
                } catch (ServerException se) {
                    Toast.makeText(getApplicationContext(), se.getLocalizedMessage(), Toast.LENGTH_LONG)
                            .show();
                }
                break;

            case R.id.repeat_meeting:
                MeetingActions.openMeetingEditor(this, m);
                break;

            case R.id.edit_meeting:
                Intent intent = new Intent(getApplicationContext(), MeetingPlaceActivity.class);
                intent.putExtra("meeting", m);
                // Same request code 26 as creating a new meeting in startCreateMeeting.
                startActivityForResult(intent, 26);
                break;

            case R.id.add_to_calendar:
                // End time is begin plus 60 * 60 * 1000 = 3,600,000 ms, one hour. The location is
                // "latitude,longitude" in decimal degrees, for example "55.75222,37.61556", and
                // requires the meeting to have a location.
                Intent addEventIntent = new Intent(Intent.ACTION_EDIT)
                      .setType("vnd.android.cursor.item/event")
                      .putExtra(Events.TITLE, m.title)
                      .putExtra(Events.DESCRIPTION, m.comment)
                      .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, m.time)
                      .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, m.time + 60 * 60 * 1000)
                      .putExtra(Events.EVENT_LOCATION, formatDegrees(Preconditions.requireNonNull(m.getLocation()).getLatitude()) + "," +
                              formatDegrees(Preconditions.requireNonNull(m.getLocation().getLongitude())))
                      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // Without a calendar app that handles ACTION_EDIT, the
                    // ActivityNotFoundException becomes a toast instead of a crash.
                    startActivity(addEventIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG)
                            .show();
                }
                break;

            case R.id.show_on_map:
                Intent result = new Intent();
                result.putExtra("meeting_id", m.appId);
                // Result code 7 with the meeting's appId tells the caller to show this meeting on
                // its map, and this list closes.
                setResult(7, result);
                finish();
                break;
        }
    }

    private void startCreateMeeting() {
        Intent i = new Intent(this.getApplicationContext(), MeetingPlaceActivity.class);
        startActivityForResult(i, 26);
    }

    private static String formatDegrees(double value) {
        DecimalFormat df = new DecimalFormat("###.#####", DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(value);
    }

    /**
     * Items depend on state. A non-pending meeting offers repeat and delete. A pending one offers
     * map and calendar, plus edit and cancel for the host or a reply item for a guest.
     */
    private void showMeetingMenu(MeetingInfo m) {
        ActionMenuBuilder menu = new ActionMenuBuilder(this, 0);
        menu.setItemListener(id -> onMeetingMenuItemSelected(m, id));

        if (!m.isPending()) { // Не ждет
            menu.addItem(R.string.select_repeat_meeting, R.drawable.ic_menu_history, R.id.repeat_meeting);
            menu.addItem(R.string.select_delete_meeting, R.drawable.ic_menu_delete,  R.id.delete_meeting);

        } else { // Ожидание
            menu.addItem(R.string.select_show_on_map, R.drawable.ic_menu_view, R.id.show_on_map);
            menu.addItem(R.string.select_add_to_calendar, R.drawable.ic_menu_calendar, R.id.add_to_calendar);
            if (m.isHost()) { // Владельц
                menu.addItem(R.string.select_edit_meeting, R.drawable.ic_menu_edit, R.id.edit_meeting);
                menu.addItem(R.string.select_cancel_meeting, R.drawable.ic_menu_cancel, R.id.cancel_meeting);

            } else { // Гость
                // A guest with no own invitee entry gets no reply item at all.
                MeetingInfo.Invitee own = m.getOwnInvitee();
                if (own != null) {
                    // Only ACCEPTED, REJECTED and MAYBE count as answered. Any other value, null
                    // included, gets the first-reply label, and calling equals on the literal
                    // keeps a null state from throwing.
                    if (!"ACCEPTED".equals(own.rsvpState) &&
                        !"REJECTED".equals(own.rsvpState) &&
                        !"MAYBE".equals(own.rsvpState)) {

                        // Не ответил
                        menu.addItem(R.string.select_reply_meeting, R.drawable.ic_menu_reply, R.id.reply_meeting);
                    } else {
                        // Ответил
                        menu.addItem(R.string.select_change_reply_meeting, R.drawable.ic_menu_reply, R.id.reply_meeting);
                    }
                }
            }
        }
        menu.createDialog(getString(R.string.title_meeting_menu, m.title)).show();
    }


    @Override
    public void onAzimuthChanged(float currentBearing) {
        // The list is invalidated only when updateHeading returns true, so not every sensor event
        // redraws every row.
        if (CompassView.updateHeading(currentBearing))
            CompassView.invalidateTree(getListView());
    }

    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("MeetingsActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_list);
        ActivityUtils.ignoreActivity(this);

        imageLoader = new ImageLoader(R.drawable.thumb_user_default, R.drawable.thumb_loading);
        NotificationHelper.INSTANCE.cancelMeetingNotification(getApplicationContext());

        // Initialize the adapter
        adapter = new MeetingAdapter();
        final AppState appState = AppState.INSTANCE;
        // Seeds the adapter with the location AppState already holds so rows can be bound before
        // any location update.
        adapter.setLocation(appState.getCurLocation()); // Initialize location
        setListAdapter(adapter);

        getListView().setOnItemClickListener((parent, view, position, id) -> onMeetingItemClick(parent, view, position, id));

        orientationSensor = new CompassSensorListener(this);
        locationTracker = new LocationTracker(this);
        locationListener = new EmptyLocationListener();

        // Registered here and unregistered in onDestroy, so the adapter gets Meetings callbacks
        // for the whole activity lifetime.
        MeetingsManager.instance.registerObserver(adapter);

        // The progress indicator stays until the loader delivers its first result.
        findViewById(R.id.meetings_empty).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        ExtendedFloatingActionButton createButton = findViewById(R.id.create_meeting);
        createButton.setOnClickListener(v -> onCreateMeetingClick(v));

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            // a is the first visible position: the button shrinks once the list scrolls off the
            // top row and extends again when row 0 is first. The isExtended checks avoid
            // restarting the animation on every scroll event.
            public void onScroll(AbsListView v, int a, int b, int c) {
                if (a != 0 && createButton.isExtended())
                    createButton.shrink();
                else if (a == 0 && !createButton.isExtended())
                    createButton.extend();
            }
            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {} });

        // Show meetings in the list
        getSupportLoaderManager().initLoader(0, null, meetingsLoaderCallbacks);
        // Refresh the list in background
        AsyncTaskRunner.execute(new LoadMeetingsTask(this, false), new Void[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.meetings_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageLoader.destroy();
        // Stops the Meetings singleton from calling into this activity's adapter after
        // destruction.
        MeetingsManager.instance.unregisterObserver(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // A manual refresh passes true so the loading progress message is shown.
                AsyncTaskRunner.execute(new LoadMeetingsTask(this, true), new Void[0]);
                return true;
            case R.id.help:
                ActivityUtils.openHelpPage(this, "meetings.htm");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        // Mirrors onResume: sensor, location updates and the refresh chain run only while the
        // activity is in the foreground.
        orientationSensor.stopListening(this);
        locationTracker.removeLocationUpdates(locationListener);
        refreshHandler.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listen to new orientation
        orientationSensor.startListening(this);
        // Listen to new location
        locationTracker.requestBestLocationUpdates(3000, 3, locationListener);

        refreshHandler.start();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    //
    // Inner classes
    //

    private class MeetingAdapter extends BaseAdapter implements MeetingList.MeetingListener {
        private Location location;
        private final MeetingList meetings = new MeetingList();

        private void updateMeetings(MeetingList meetings) {
            // null means entries changed in place, so only a redraw is needed; a list replaces the
            // contents.
            if (meetings == null) notifyDataSetChanged();
            else setMeetings(meetings);
        }

        private void postMeetingsUpdate(MeetingList meetings) {
            // Observer callbacks can arrive off the UI thread, and the adapter's list and
            // notifyDataSetChanged must only be touched on it.
            runOnUiThread(() -> updateMeetings(meetings));
        }

        public int getCount() {
            int count = meetings != null ? meetings.size() : 0;
            return count;
        }

        public MeetingInfo getItem(int position) {
            MeetingInfo m = (MeetingInfo) meetings.get(position);
            return m;
        }

        public long getItemId(int position) {
            return position;
        }

        public boolean hasStableIds() {
            return true;
        }

        public void setLocation(Location l) {
            location = l;
            notifyDataSetChanged();
        }

        /**
         * Copies instead of keeping the reference, so later changes to the caller's list stay
         * invisible until the next call. A null argument leaves the list empty.
         */
        void setMeetings(MeetingList newMeetings) {
            meetings.clear();
            if (newMeetings != null) {
                meetings.addAll(newMeetings);
                meetings.sortByUpcoming();
            }
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            MeetingInfo m = getItem(position);
            if (m == null) return null;

            View v = convertView;
            if (v == null) {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(R.layout.meeting_list_item, parent, false);
            }

            // A new binder is built on every call, using the adapter's current location.
            MeetingItemBinder binder = new MeetingItemBinder(v, MeetingsActivity.this, imageLoader, m, location);
            binder.bind();

            // An empty relative time selects the past styling. Both branches set both backgrounds,
            // because a recycled row keeps whatever the previous meeting set.
            if (TextUtils.isEmpty(m.getRelativeTime(MeetingsActivity.this))) {
                v.findViewById(R.id.header).setBackgroundResource(R.drawable.meeting_item_header_past);
                v.findViewById(R.id.item).setBackgroundResource(R.drawable.meeting_item_box_past);
            } else {
                v.findViewById(R.id.header).setBackgroundResource(R.drawable.meeting_item_header_future);
                v.findViewById(R.id.item).setBackgroundResource(R.drawable.meeting_item_box_future);
            }

            return v;
        }

        @Override
        public void onMeetingUpdated(MeetingInfo updated, MeetingList meetings) {
            postMeetingsUpdate(meetings);
        }

        @Override
        public void onMeetingAction(MeetingInfo meeting, String command) {
            postMeetingsUpdate(null);
        }

        void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public void onMeetingChanged(MeetingInfo m) {
            postMeetingsUpdate(null);
        }

        @Override
        public void onListRefreshed(MeetingList meetings) {
            postMeetingsUpdate(meetings);
        }

    }

    /**
     * Static so the task holds no implicit reference to the activity. computeResult returns null
     * on success, otherwise the error message shown in onResult.
     */
    private static class LoadMeetingsTask extends AsyncProgressTask {
        final boolean showProgress;

        LoadMeetingsTask(MeetingsActivity activity, boolean showProgress) {
            super(activity);
            this.showProgress = showProgress;
        }

        @Override
        public String getProgressMessage(Context context) {
            // null for the silent refresh started in onCreate.
            return showProgress ? context.getString(R.string.progress_loading_meetings_) : null;
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            showError((MeetingsActivity) activity, (String) result);
        }

        protected void showError(MeetingsActivity a, String result) {
            if (result != null) // Show error message if not null
                Toast.makeText(getAppContext(), result, Toast.LENGTH_LONG).show();
        }

        protected String computeResult() {
            try {
                MeetingsManager.instance.refreshMeetings();
                return null;
            } catch (ServerException e) {
                return e.getLocalizedMessage();
            }
        }
    }

    /**
     * Caches the last delivered list. onStartLoading hands the cache out again and reloads only
     * when content changed or nothing is cached.
     */
    public static class MeetingsLoader extends AsyncTaskLoader {

        MeetingList cachedMeetings;

        MeetingsLoader(Context context) {
            super(context);
        }

        public void deliverMeetings(MeetingList meetings) {
            // After a reset no result may reach the callbacks or be cached.
            if (isReset()) {
                // The loader was reset, drop the result
                return;
            }

            // Cached even while stopped so the next onStartLoading can deliver it.
            this.cachedMeetings = meetings;

            if (isStarted()) {
                super.deliverResult(cachedMeetings); // Deliver result to parent, means call onLoadFinished
            }
        }

        public MeetingList loadInBackground() {
            try {
                MeetingList meetings = MeetingsManager.instance.loadMeetings();
                return meetings;
            } catch (ServerException e) {
                // A failure delivers null, which leaves cachedMeetings null, so the next start
                // loads again.
                return null;
            }
        }

        /**
         * Routes every result, including background ones, through the reset and started checks in
         * deliverMeetings.
         */
        public void deliverResult(Object meetings) { deliverMeetings((MeetingList) meetings); }

        protected void onStartLoading() {
            if (cachedMeetings != null)
                deliverMeetings(cachedMeetings);
            if (takeContentChanged() || cachedMeetings == null)
                forceLoad();
        }

        protected void onStopLoading() {
            // Cancels a running load but keeps the cache for the next start.
            cancelLoad();
        }

    }

    /**
     * Message what == 1 drives the row refresh; active decides whether the callback reschedules
     * it.
     */
    private static class RefreshHandler extends Handler {
        private boolean active;

        public RefreshHandler(Looper looper, Callback callback) {
            super(looper, callback);
        }

        public void start() {
            active = true;
            // 22000 ms = 22 seconds until the first refresh.
            sendEmptyMessageDelayed(1, 22000L); // Schedule refresh of expired Pending icon after 22 seconds
        }

        public void stop() {
            active = false;
            removeMessages(1);
        }
    }
}
