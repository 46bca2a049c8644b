/*
 * Shows the user's friends list with compass headings, lets the user switch their own location
 * sharing and each friend's sharing on or off, and opens the add-friend, friend-detail and profile
 * screens. The list comes from the shared Friends.friends store. onCreate uses the cached
 * FriendList or starts FriendsListLoader, and the adapter stays registered as a store listener
 * until onDestroy. Background work runs as AsyncProgressTask subclasses started through
 * AsyncTaskRunner; they keep error text in a field and apply results to the activity's adapter in
 * onResult. onResume starts the compass, the position timer and location updates, and onPause
 * stops them; permission requests use code 49 for fine location and 50 for background location.
 */
package com.sylatra;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class FriendsActivity extends BaseListActivity implements CompassSensorListener.AzimuthListener {

    /**
     * Loads the friend list when the store had none cached at onCreate; the loaded list then
     * replaces the adapter's contents.
     */
    private static class FriendsListLoader extends AsyncProgressTask {

        FriendsListLoader(FriendsActivity activity) {
            super(activity);
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_updating_friends_list);
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            // The cast matches computeResult, which returns a FriendList.
            onFriendsLoaded((FriendsActivity) activity, (FriendList) result);
        }

        protected void onFriendsLoaded(FriendsActivity activity, FriendList newList) {
            activity.adapter.setFriends(newList);
        }

        @Override
        protected FriendList computeResult() {
            return Friends.friends.fetchFriends();
        }
    }

    /**
     * Runs from the refresh menu item: it first pushes the user's position, then fetches the list
     * again. A ServerException from the position update does not stop the fetch. Its message is
     * kept in errorMessage and shown as a long toast just before the new list is set.
     */
    private static class RefreshFriendsTask extends AsyncProgressTask {

        /**
         * Written in computeResult and read in onFriendsRefreshed; stays null when the position
         * update succeeds.
         */
        private String errorMessage;

        RefreshFriendsTask(FriendsActivity activity) {
            super(activity);
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_refreshing_friends_list);
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onFriendsRefreshed((FriendsActivity) activity, (FriendList) result);
        }

        protected void onFriendsRefreshed(FriendsActivity activity, FriendList newList) {
            if (errorMessage != null)
                ActivityUtils.showToast(activity, errorMessage, Toast.LENGTH_LONG);
            activity.adapter.setFriends(newList);
        }

        @Override
        protected FriendList computeResult() {
            try {
                AppState.INSTANCE.updatePosition(true);
            } catch (ServerException e) {
                errorMessage = e.getLocalizedMessage();
                SylatraLog.logErrorWithThrowable("FriendsActivity", "refresh failed", e);
            }
            return Friends.friends.fetchFriends();
        }
    }

    /**
     * Sends the user's sharing settings after toggleFriendSharing has already flipped
     * friend.shareLocation locally. On failure, onSharingToggled flips the flag back and shows the
     * error. On success, it saves the friend and refreshes the user's sharing state. In both cases
     * the adapter redraws.
     */
    private static class ToggleSharingTask extends AsyncProgressTask {

        private String errorMessage;
        private final Friend friend;

        ToggleSharingTask(FriendsActivity activity, Friend friend) {
            super(activity);
            this.friend = friend;
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_updating_friends_list);
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onSharingToggled((FriendsActivity) activity, (Void) result);
        }

        protected void onSharingToggled(FriendsActivity activity, Void result) {
            if (errorMessage != null) {
                // Restores the value the friend had before the tap, so the row no longer shows a
                // change that was not sent.
                friend.shareLocation = !friend.shareLocation;
                ActivityUtils.showToast(activity, errorMessage, Toast.LENGTH_LONG);
            } else {
                // The friend is saved only after the settings reached the server without a
                // ServerException.
                friend.save();
                AppState.INSTANCE.getUserInfo().refreshLocationSharing();
            }
            activity.adapter.notifyDataSetChanged();
        }

        /**
         * Always returns null; the outcome is carried only by errorMessage.
         */
        @Override
        protected Void computeResult() {
            try {
                AppState.INSTANCE.sendLocationSharingSettings();
            } catch (ServerException e) {
                errorMessage = e.getLocalizedMessage();
                SylatraLog.logErrorWithThrowable("FriendsActivity", "toggle location sharing failed", e);
            }
            return null;
        }
    }

    /**
     * Started with 12000 and 99000 in onResume and stopped in onPause, so it only runs while this
     * screen is in the foreground.
     */
    private final UpdatePosTimer sampleTimer = new UpdatePosTimer(true);
    private CompassSensorListener compass;
    /**
     * Subclassed in onCreate and registered with Friends.friends, so store changes reach the list
     * until onDestroy removes it.
     */
    private ActivityListenerBase adapter;
    private ImageLoader imageLoader;
    private LocationTracker locationSensor;
    /**
     * Passed to locationSensor in onResume and removed in onPause; the same instance must be used
     * for the removal to match the request.
     */
    private LocationListener locationListener;

    /**
     * Positive button of the dialog in startAddFriend. It turns sharing on, syncs the checkbox
     * with the new state and continues to AddFriendsActivity under request code 11. That is the
     * same code the direct path uses, so onActivityResult treats both alike. If setChecked changes
     * the checkbox state, the listener set in onCreate also runs onShareLocationToggled.
     */
    private void onShareLocationAccepted(DialogInterface d, int which) {
        d.dismiss();

        AppState.INSTANCE.getUserInfo().setShareLocation(true);

        CheckBox checkBox = findViewById(R.id.share_location);
        checkBox.setChecked(AppState.INSTANCE.getUserInfo().isShared());

        startActivityForResult(new Intent(getApplicationContext(), AddFriendsActivity.class), 11);
    }

    private static void onShareLocationDeclined(DialogInterface d, int which) {
        d.dismiss();
    }

    private void onFriendItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions come from the list view and index the adapter's items directly, so the adapter
        // must hold the list that is on screen.
        Friend friend = (Friend) adapter.items.get(position);

        Intent intent = new Intent(getApplicationContext(), UserInfoActivity.class);
        // The friend is handed over through UserInfoActivity's static field, set before the launch
        // so the new screen finds it. Request code 12 is matched in onActivityResult.
        UserInfoActivity.friend = friend;
        startActivityForResult(intent, 12);
    }

    /**
     * Stores the user's choice first, then updates the UI, then checks permissions. Turning
     * sharing on without fine location requests it under code 49; if that is denied,
     * showDeniedPermissions points to settings. With fine location granted, a toast confirms. On
     * Android 11 and later, background location is also requested under code 50, but only when it
     * is missing and the system says a rationale may be shown. Turning sharing off only shows a
     * toast. The adapter redraws last because rows depend on isSharingEnabled.
     */
    private void onShareLocationToggled(String[] permissions, CompoundButton buttonView, boolean isChecked) {
        AppState.INSTANCE.getUserInfo().setShareLocation(isChecked);
        updateShareLocationUi();

        if (AppState.INSTANCE.getUserInfo().isShared()) {
            if (!EasyPermissions.hasPermissions(this, permissions)) {
                EasyPermissions.requestPermissions(this, getString(R.string.share_location_permission_rationale), 49, permissions);
            } else {
                ActivityUtils.showToast(this, getString(R.string.toast_location_sharing_enabled), Toast.LENGTH_SHORT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    String[] bkgPermissions = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                    if (!EasyPermissions.hasPermissions(this, bkgPermissions) &&
                            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        // The label is the system's wording for the background option, inserted
                        // into the rationale text.
                        String backgroundPermissionOption = getPackageManager().getBackgroundPermissionOptionLabel().toString();
                        // The rationale resource holds HTML. Passing it through Html.fromHtml and
                        // then toString keeps the text and drops the tags, giving the plain string
                        // that requestPermissions takes.
                        String msg = Html.fromHtml(getString(R.string.share_bkg_location_permission_rationale, backgroundPermissionOption)).toString();

                        EasyPermissions.requestPermissions(this, msg,
                                50, bkgPermissions);
                    }
                }
            }
        } else {
            ActivityUtils.showToast(this, getString(R.string.toast_location_sharing_disabled), Toast.LENGTH_SHORT);
        }
        adapter.notifyDataSetChanged();
    }

    private void onAddFriendClicked(View view) {
        startAddFriend();
    }

    /**
     * Click handler for the background-location hint shown by updateShareLocationUi. While the
     * system still allows a prompt, it requests background location directly under code 50.
     * Otherwise it opens this app's page in system settings, with flags that keep that screen out
     * of history and recents and start it in a new task.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private void openAppSettings(View view) {
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 50);
        } else {
            startActivity(new Intent()
                    .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setData(Uri.parse("package:" + getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Adding friends requires location sharing. When sharing is off, a cancelable dialog offers to
     * turn it on, and the yes button continues through onShareLocationAccepted. When sharing is
     * on, AddFriendsActivity starts directly under request code 11.
     */
    private void startAddFriend() {
        if (!AppState.INSTANCE.getUserInfo().isShared()) {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(R.string.message_need_share_location_to_add_friends).setCancelable(true).setPositiveButton(R.string.btn_yes, this::onShareLocationAccepted).setNegativeButton(R.string.btn_no, FriendsActivity::onShareLocationDeclined);
            AlertDialog dialog = builder.create();
            dialog.setTitle(getString(R.string.menu_add_friend));
            dialog.show();
        } else {
            startActivityForResult(new Intent(getApplicationContext(), AddFriendsActivity.class), 11);
        }
    }

    private void refreshFriends() {
        AsyncTaskRunner.execute(new RefreshFriendsTask(this));
    }

    /**
     * Flips the flag before the server call so the row changes at once, and ToggleSharingTask
     * reverts it if sending fails. Turning a friend off also clears their stored location.
     */
    private void toggleFriendSharing(Friend friend) {
        friend.shareLocation = !friend.shareLocation;
        if (!friend.shareLocation)
            friend.clearLocation();
        AsyncTaskRunner.execute(new ToggleSharingTask(this, friend));
    }

    /**
     * Called from onResume and after each toggle, so the checkbox and hint follow permission
     * changes made outside the app. The checkbox is checked only if the user shares and fine
     * location is granted. For example, with sharing on but the permission revoked in settings, it
     * shows unchecked. Because the listener from onCreate is attached, a state change made by
     * setChecked here also runs onShareLocationToggled.
     */
    private void updateShareLocationUi() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

        CheckBox shareWithFriend = (CheckBox) findViewById(R.id.share_location);
        shareWithFriend.setChecked(AppState.INSTANCE.getUserInfo().isShared() && EasyPermissions.hasPermissions(this, permissions));

        TextView rationale = (TextView) findViewById(R.id.share_location_rationale);
        // The background-location hint is shown only on Android 11 or later, when sharing is on,
        // fine location is granted and background location is not. Tapping it goes to
        // openAppSettings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                AppState.INSTANCE.getUserInfo().isShared() &&
                checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            String backgroundPermissionOption = getPackageManager().getBackgroundPermissionOptionLabel().toString();
            rationale.setText(Html.fromHtml(getString(R.string.share_bkg_location_permission_rationale, backgroundPermissionOption)));
            rationale.setVisibility(View.VISIBLE);
            rationale.setOnClickListener(this::openAppSettings);
        } else {
            rationale.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAzimuthChanged(float azimuth) {
        // Redraws only when CompassView.updateHeading returns true, so sensor events that report
        // no change do not invalidate the whole list.
        if (CompassView.updateHeading(azimuth)) {
            CompassView.invalidateTree(getListView());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For the add-friend request (11) and the friend-detail request (12), result code 2 is
        // passed on to this screen's caller with the same data, and this screen finishes. Any
        // other result code is ignored here, and so is any other request code, such as the profile
        // request (1).
        switch (requestCode) {
            case 11:
            case 12:
                switch (resultCode) {
                    case 2:
                        setResult(2, data);
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("FriendsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_list);
        ActivityUtils.ignoreActivity(this);

        imageLoader = new ImageLoader(R.drawable.thumb_user_default, R.drawable.thumb_loading);

        // Row sharing state comes from each Friend, while the switch for the whole list comes from
        // the user's own sharing setting.
        adapter = new ActivityListenerBase(this, imageLoader) {

            @Override
            public boolean isItemShared(Friend friend) {
                return friend.isShared();
            }

            @Override
            public boolean isSharingEnabled() {
                return AppState.INSTANCE.getUserInfo().isShared();
            }

            // Tapping a row icon toggles that friend's sharing only while the user shares their
            // own location; otherwise the tap does nothing.
            private void onIconClicked(int position, View v) {
                if (isSharingEnabled()) {
                    Friend friend = (Friend) items.get(position);
                    toggleFriendSharing(friend);
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ImageView openOnMap = (ImageView) view.findViewById(R.id.icon);
                // The listener is set on every getView call because recycled rows arrive with a
                // listener bound to an older position.
                openOnMap.setOnClickListener((v) -> onIconClicked(position, v));
                return view;
            }
        };
        // Seeds the adapter with the last known location before any list is set.
        adapter.setLocation(AppState.INSTANCE.getCurLocation());
        setListAdapter(adapter);
        // Registration lets store updates refresh the list; onDestroy removes it so the shared
        // store stops calling an adapter of a finished screen.
        Friends.friends.addListener(adapter);

        getListView().setOnItemClickListener(this::onFriendItemClick);

        compass = new CompassSensorListener(this);

        // A null list means nothing is loaded yet, so FriendsListLoader fetches it in the
        // background; otherwise the cached list is shown at once.
        FriendList friendList = Friends.friends.getFriendList();
        if (friendList != null) {
            adapter.setFriends(friendList);
        } else {
            AsyncTaskRunner.execute(new FriendsListLoader(this));
        }

        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        CheckBox shareLocation = (CheckBox) findViewById(R.id.share_location);
        // The state is set before the listener is attached, so this first setChecked does not run
        // onShareLocationToggled.
        shareLocation.setChecked(AppState.INSTANCE.getUserInfo().isShared() && EasyPermissions.hasPermissions(this, permissions));
        shareLocation.setOnCheckedChangeListener((buttonView, isChecked) ->
                onShareLocationToggled(permissions, buttonView, isChecked));


        if (!AppState.INSTANCE.getUserInfo().isShared()) {
            ActivityUtils.showToast(this, getString(R.string.toast_you_not_sharing_location), Toast.LENGTH_LONG);
        }

        ExtendedFloatingActionButton addFriend = (ExtendedFloatingActionButton) findViewById(R.id.add_friend);
        addFriend.setOnClickListener(this::onAddFriendClicked);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Shrinks the add button once the list scrolls away from the first item and
                // extends it again at the top. The isExtended checks keep each scroll event from
                // repeating the animation.
                if (firstVisibleItem != 0 && addFriend.isExtended()) {
                    addFriend.shrink();
                } else if (firstVisibleItem == 0 && !addFriend.isExtended()) {
                    addFriend.extend();
                }
            }
        });

        // Created here but only asked for updates in onResume.
        locationSensor = new LocationTracker(this);
        locationListener = new EmptyLocationListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_friends_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        SylatraLog.logScreenDestroy("FriendsActivity");
        super.onDestroy();
        // The image loader and the store listener belong to this screen and are released with it.
        imageLoader.destroy();
        Friends.friends.removeListener(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                refreshFriends();
                return true;

            case R.id.help:
                ActivityUtils.openHelpPage(this, "myfriends.htm");
                return true;

            case R.id.my_profile:
                Intent intent = new Intent(getApplicationContext(), MyProfileActivity.class);
                startActivityForResult(intent, 1);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Stops the three sources started in onResume, removing the same listener instance, so no
        // sensor or location requests from this screen remain while it is hidden.
        compass.stopListening(this);
        sampleTimer.stop();
        locationSensor.removeLocationUpdates(locationListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        compass.startListening(this);
        // Started after super.onResume, and updateShareLocationUi runs last so returning from the
        // settings screen refreshes the checkbox and hint.
        sampleTimer.start(12000, 99000);
        locationSensor.requestBestLocationUpdates(3000, 0, locationListener);
        updateShareLocationUi();
    }

    @Override
    public void showDeniedPermissions(int requestCode, List perms) {
        // Denied fine location (49) shows a rationale that leads to settings. Denied background
        // location (50) shows nothing here, since updateShareLocationUi keeps offering the hint.
        // Any other code goes to the base class.
        switch (requestCode) {
            case 49: {
                showSettingsRationale(getString(R.string.share_location_permission_rationale));
                break;
            }

            case 50: {
                break;
            }

            default:
                super.showDeniedPermissions(requestCode, perms);
        }
    }
}
