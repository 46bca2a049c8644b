/*
 * List adapter that shows friends as rows with a name, a status line, a profile picture and, when
 * location sharing allows, distance, age of the fix and a compass. It keeps its own FriendList,
 * refilled by setFriends and sorted nearest first whenever a location is known. It also listens to
 * friend list events, which may arrive off the UI thread, so those callbacks post
 * notifyDataSetChanged to the activity's UI thread. The stored lastLocation decides both the sort
 * order and whether any row shows the compass block.
 */
package com.sylatra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class FriendListAdapter extends BaseAdapter implements FriendList.FriendListListener {

    protected final Activity activity;
    protected final FriendList friends;
    /**
     * The same list as friends.
     */
    protected final FriendList items;
    private final ImageLoader friendFilter;
    /**
     * Reference point for sorting and distances; null hides every row's compass block.
     */
    private Location lastLocation;

    public FriendListAdapter(Activity activity, ImageLoader friendFilter) {
        this.activity = activity;
        this.friendFilter = friendFilter;
        friends = new FriendList();
        items = friends;
    }

    public boolean isItemShared(Friend friend) {
        return friend.isShared();
    }

    public boolean isSharingEnabled() {
        return AppState.INSTANCE.isSharing();
    }

    /**
     * Re-sorts before notifying so the list shows the new order in the same pass.
     */
    private void refresh() {
        updateDistances();
        notifyDataSetChanged();
    }

    private void notifyOnUiThread() {
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    @Override
    public void onCleared() {
        activity.runOnUiThread(() -> refresh());
    }

    @Override
    public Friend getItem(int position) {
        return (Friend) friends.get(position);
    }

    public boolean isChecked(Friend friend) {
        return friend.active;
    }

    public boolean isSelectionMode() {
        return false;
    }

    /**
     * A null location clears the reference without re-sorting, so rows keep their previous order
     * but lose the compass.
     */
    public void setLocation(Location location) {
        lastLocation = location;
        if (location != null) {
            friends.sortByDistance(location);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the position doubles as the id.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Reuses convertView when given; every branch resets the visibility it touches so a recycled
     * row does not keep state from a friend shown earlier.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = activity.getLayoutInflater().inflate(R.layout.friend_list_item, parent, false);
        } else {
            view = convertView;
        }

        Friend friend = (Friend) friends.get(position);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        TextView infoView = (TextView) view.findViewById(R.id.info);
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);

        // A null entry is a placeholder row, shown as loading with icon, checkbox and compass
        // hidden.
        if (friend == null) {
            infoView.setText(R.string.progress_loading);
            iconView.setVisibility(View.GONE);
            nameView.setText("");
            view.findViewById(R.id.checkbox).setVisibility(View.GONE);
            view.findViewById(R.id.compassdistance).setVisibility(View.GONE);

        } else {
            ImageView checkboxView = (ImageView) view.findViewById(R.id.checkbox);

            if (isSelectionMode()) {
                checkboxView.setVisibility(View.VISIBLE);
                if (isChecked(friend)) {
                    checkboxView.setImageResource(R.drawable.ic_checkmark_on);
                } else {
                    checkboxView.setImageResource(R.drawable.ic_checkmark_off);
                }
            } else {
                checkboxView.setVisibility(View.GONE);
            }

            nameView.setText(friend.getDisplayName());

            // Status 1 shows the location text, 2 a pending invitation, 3 a green incoming
            // request; any other value clears the line.
            switch (friend.status) {
                case 1:
                    infoView.setText(friend.getLocationText());
                    break;
                case 2:
                    infoView.setText(R.string.lbl_invitation_sent_waiting_for_response);
                    break;
                case 3:
                    infoView.setText(Html.fromHtml("<font color=#009900>" + activity.getString(R.string.lbl_wants_to_be_friends_on_sylatra) + "</font>"));
                    break;
                default:
                    infoView.setText("");
            }
            iconView.setVisibility(View.VISIBLE);
            String cacheKey = friend.getFilePath();
            String url = friend.getPictureUrl();
            if (url != null) {
                // The cache key is set as the view tag so the loader can tell whether this view
                // still wants the image once it arrives.
                iconView.setTag(cacheKey);
                Bitmap bitmap = friend.getBitmap();
                if (bitmap != null) {
                    // blankBitmap is a sentinel for a picture known to be missing and is replaced
                    // by the default drawable.
                    if (bitmap != Friend.blankBitmap) {
                        iconView.setImageBitmap(bitmap);
                    } else {
                        iconView.setImageResource(R.drawable.thumb_user_default);
                    }
                } else {
                    // Friends with a non-zero status are passed to the loader as a callback
                    // target; status 0 loads the image only.
                    if (friend.status != 0) {
                        friendFilter.displayImageWithCallback(url, cacheKey, iconView, friend);
                    } else {
                        friendFilter.displayImage(url, cacheKey, iconView);
                    }
                }
            } else {
                // Clearing the tag keeps a pending load for a recycled view's former friend from
                // landing here.
                iconView.setTag("");
                iconView.setImageResource(R.drawable.thumb_user_default);
            }
            View compassLayout = view.findViewById(R.id.compassdistance);
            if (lastLocation != null) {
                Location location = friend.getLocation();
                // The compass needs all four: a reference location, the friend's location, the
                // friend's sharing flag and sharing enabled in app state; otherwise it falls
                // through and is hidden.
                if (location != null && friend.isShared()) {
                    AppState appState = AppState.INSTANCE;
                    if (appState.isSharing()) {
                        TextView distanceView = (TextView) view.findViewById(R.id.distance);
                        TextView timeView = (TextView) view.findViewById(R.id.time);
                        CompassView compass = (CompassView) view.findViewById(R.id.compass);
                        // distanceTo gives metres between the fixes, formatted with the user's
                        // distance settings; the time label is how long ago the friend's fix was
                        // taken.
                        distanceView.setText(appState.getUserInfo().formatDistance(location.distanceTo(lastLocation)));
                        timeView.setText(activity.getString(R.string.lbl_ago, CoordinateFormat.formatDuration(activity, System.currentTimeMillis() - location.getTime())));
                        compass.setLocation(location);
                        compass.invalidate();
                        compassLayout.setVisibility(View.VISIBLE);
                        return view;
                    }
                }
                compassLayout.setVisibility(View.GONE);
            } else {
                compassLayout.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Clears first, so a null list empties the adapter; distances and sorting are only refreshed
     * when entries were added.
     */
    public void setFriends(FriendList list) {
        friends.clear();
        if (list != null) {
            friends.addAll(list);
            updateDistances();
        }
        notifyDataSetChanged();
    }

    @Override
    public void onFriendUpdated(FriendList list, Friend friend) {
        notifyOnUiThread();
    }

    /**
     * Takes the current location from app state rather than the last one passed to setLocation,
     * and overwrites lastLocation even with null, which stops sorting and hides compasses.
     */
    public void updateDistances() {
        Location location = AppState.INSTANCE.getCurLocation();
        lastLocation = location;
        if (location == null) return;
        friends.sortByDistance(location);
    }

    @Override
    public void onFriendChanged(FriendList friends, Friend friend) {
        notifyOnUiThread();
    }

    @Override
    public void onLocationChanged(Friend friend) {
        notifyOnUiThread();
    }
}
