/*
 * Relays friend-list callbacks to this adapter on the UI thread. An update and a change both
 * replace the adapter's data with the whole list through setFriends, and the single friend
 * argument is not used.
 */
package com.sylatra;

import android.app.Activity;

abstract class ActivityListenerBase extends FriendListAdapter {
    public ActivityListenerBase(Activity activity, ImageLoader imageLoader) {
        super(activity, imageLoader);
    }

    private void notifyAdded(FriendList friendList) {
        setFriends(friendList);
    }

    private void notifyRemoved(FriendList friendList) {
        setFriends(friendList);
    }

    @Override
    public void onFriendUpdated(FriendList friendList, Friend friend) {
        activity.runOnUiThread(() -> notifyAdded(friendList));
    }

    @Override
    public void onFriendChanged(FriendList friendList, Friend friend) {
        activity.runOnUiThread(() -> notifyRemoved(friendList));
    }
}
