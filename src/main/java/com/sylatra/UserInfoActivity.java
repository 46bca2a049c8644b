/*
 * Shows one contact from the shared friend list and offers actions that depend on the friend's
 * status: map views, ping, a contact link, an icon change, removal, or sending, cancelling,
 * accepting and rejecting invitations. onCreate resolves the friend from the "userid" extra into
 * the static friend field, builds every command row once, then updateHeader and updateCommands
 * fill the views. Friend-list callbacks and compass callbacks repeat that refresh or turn the
 * compass. Server actions run as static AsyncProgressTask subclasses that return null on success
 * or an error. Most actions then end the activity with RESULT_OK, while the map choices return
 * result code 2 with the map and user ids.
 */
package com.sylatra;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.InsetDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends BaseActivity implements FriendList.FriendListListener, CompassSensorListener.AzimuthListener {

    /**
     * Height in pixels of the header dimension, read in onCreate. onTouchEvent closes the activity
     * for any touch at or above this y offset.
     */
    private int headerSize;

    /**
     * Maps near the friend's location, filled by updateCommands and read by returnWithMap, so
     * indexes 1 and 2 only resolve after updateCommands has run for a friend with a location.
     */
    private MapList maps;

    private ListView commandList;
    private CommandAdapter commandAdapter;

    /**
     * Command rows created once in onCreate. updateCommands picks a subset of them for the current
     * status, and onCreateContextMenu compares rows by identity with callItem, so these objects
     * must stay the same instances.
     */
    private CommandAdapter.Command viewMapItem;
    private CommandAdapter.Command mapOneItem;
    private CommandAdapter.Command mapTwoItem;
    private CommandAdapter.Command callItem;
    private CommandAdapter.Command pingItem;
    private CommandAdapter.Command removeFriendItem;
    private CommandAdapter.Command sendInvitationItem;
    private CommandAdapter.Command cancelInvitationItem;
    private CommandAdapter.Command changeIconItem;
    private CommandAdapter.Command acceptInvitationItem;
    private CommandAdapter.Command rejectInvitationItem;
    private CommandAdapter.Command linkContactItem;

    private ImageLoader imageLoader;
    /**
     * Header views written by updateHeader. The compass is shown or hidden by onAzimuthChanged.
     */
    private TextView locationInfo;
    private View locationData;
    private CompassView compass;
    private TextView distance;
    private TextView time;

    /**
     * Shown when cancelling an invitation reports error code 315. Yes removes the friend and
     * finishes with RESULT_OK; No leaves the activity open.
     */
    private void showSurpriseDialog() {
        AlertDialog.Builder b = new MaterialAlertDialogBuilder(this);
        b.setMessage(getString(R.string.message_it_appears_x_just_accepted_your_original_invitation, friend.getDisplayName(), friend.getDisplayName()))
                .setCancelable(true)
                .setPositiveButton(R.string.btn_yes, (dialog, which) -> onSurpriseAccepted(dialog, which))
                .setNegativeButton(R.string.btn_no, (dialog, which) -> onSurpriseDeclined(dialog, which));
        AlertDialog alert = b.create();
        alert.setTitle(getString(R.string.title_surprise));
        alert.show();
    }

    private void onSurpriseAccepted(DialogInterface dialog, int id) {
        removeFriend();
        setResult(RESULT_OK);
        finish();
    }

    private static void onSurpriseDeclined(DialogInterface dialog, int id) {
        // Asks AppState to schedule a position update with both flags false before closing the
        // dialog, and the activity stays open.
        AppState.INSTANCE.schedulePosUpdate(false, false);

        dialog.cancel();
    }

    /**
     * Friend-list callbacks go through runOnUiThread so that view updates happen on the UI thread,
     * whichever thread delivers them.
     */
    @Override
    public void onCleared() {
        runOnUiThread(UserInfoActivity.this::refreshLocation);
    }

    @Override
    public void onFriendChanged(FriendList list, Friend friendChanged) {
        runOnUiThread(UserInfoActivity.this::refreshStatus);
    }

    /**
     * Every finish in this class, including those reached from tasks and dialogs, plays the fade
     * transition because overridePendingTransition follows super.finish here.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    /**
     * Single-choice list with no initial selection (-1). Picking an entry applies that color to
     * the friend and closes the activity.
     */
    private void showIconPicker() {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);

        builder.setTitle(R.string.title_pick_icon);

        final ColorPickerAdapter adapter = new ColorPickerAdapter(this, friend);
        builder.setSingleChoiceItems(adapter, -1, (dialog, pos) -> onIconPicked(adapter, dialog, pos));

        builder.create().show();
    }

    private void onIconPicked(ColorPickerAdapter adapter, DialogInterface dialog, int which) {
        // The adapter maps the chosen position to a color. updateCommands then rebuilds the rows,
        // and the change-icon row draws friend.getIcon.
        friend.setColor(adapter.getColor(which));
        updateCommands();

        dialog.dismiss();
        finish();
    }

    @Override
    public void onFriendUpdated(FriendList list, Friend friendAdded) {
        // ignored
    }

    @Override
    public void onLocationChanged(Friend friend) {
        runOnUiThread(UserInfoActivity.this::refreshFriendView);
    }

    /**
     * The three refresh methods do the same work: the header first, then the commands.
     */
    private void refreshFriendView() {
        updateHeader();
        updateCommands();
    }

    private void refreshLocation() {
        updateHeader();
        updateCommands();
    }

    private void refreshStatus() {
        updateHeader();
        updateCommands();
    }


    @Override
    public void onAzimuthChanged(float azimuth) {
        Location myLocation = AppState.INSTANCE.getCurLocation();
        if (friend.status == 1
                && myLocation != null
                && friend.location != null) {
            float bearing = myLocation.bearingTo(friend.location);
            float rotation = azimuth - bearing;
            compass.setOrientation(rotation);
            compass.setVisibility(View.VISIBLE);

            // invalidate forces a redraw with the new orientation.
            compass.invalidate();
        }
        else {
            compass.setVisibility(View.GONE);
        }
    }



    /**
     * Sends the accept or reject answer for the friend's invitation. computeResult yields null on
     * success or the server error's localized message, which showResult shows as a long toast
     * through getAppContext rather than the activity.
     */
    private static class RespondInvitationTask extends AsyncProgressTask {

        private final Friend friend;
        private final boolean accpeted;

        RespondInvitationTask(UserInfoActivity act, Friend friend, boolean accepted) {
            super(act);
            this.friend = friend;
            this.accpeted = accepted;
        }


        @Override
        protected void onResult(Activity activity, Object result) {
            showResult((UserInfoActivity) activity, (String) result);
        }

        @Override
        protected String computeResult() {
            try {
                Friends.locationClients.respondInvitation(friend, accpeted);
                return null;
            } catch (ServerException e) {
                return e.getLocalizedMessage();
            }
        }

        @SuppressWarnings("WeakerAccess")
        protected void showResult(UserInfoActivity activity, String errorMsg) {
            if (errorMsg != null) {
                Toast.makeText(getAppContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Starts the reject task, tells the user, then finishes with RESULT_OK straight after starting
     * the task. Any server error shows only through the task's toast.
     */
    private void rejectInvitation() {
        AsyncTaskRunner.execute(new RespondInvitationTask(this, friend, false));
        Toast.makeText(getApplicationContext(),
                getString(R.string.toast_rejecting_invitation_from_, friend.getDisplayName()),
                Toast.LENGTH_SHORT)
                .show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Same flow as rejectInvitation, with accepted set to true.
     */
    private void acceptInvitation() {
        AsyncTaskRunner.execute(new RespondInvitationTask(this, friend, true));
        Toast.makeText(getApplicationContext(),
                getString(R.string.toast_accepting_invitation_from_, friend.getDisplayName()),
                Toast.LENGTH_SHORT)
                .show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Asks before rejecting. Yes runs rejectInvitation; No only cancels the dialog.
     */
    private void showRejectDialog() {
        AlertDialog.Builder b = new MaterialAlertDialogBuilder(this);
        b.setMessage(getString(R.string.message_are_you_sure_you_want_to_reject_invitation_from_, friend.getDisplayName()))
                .setCancelable(true)
                .setPositiveButton(R.string.btn_yes, (dialog, which) -> onRejectConfirmed(dialog, which))
                .setNegativeButton(R.string.btn_no, (dialog, which) -> dismissRejectDialog(dialog, which));
        AlertDialog alert = b.create();
        alert.setTitle(R.string.title_please_confirm);
        alert.show();

    }

    private void onRejectConfirmed(DialogInterface dialog, int id) {
        rejectInvitation();
    }

    private static void dismissRejectDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Asks before cancelling a sent invitation. Yes runs cancelInvitation; No cancels the dialog.
     */
    private void showCancelInvitationDialog() {
        AlertDialog.Builder b = new MaterialAlertDialogBuilder(this);
        b.setMessage(getString(R.string.message_are_you_sure_you_want_to_cancel_invitation_, friend.getDisplayName()))
                .setCancelable(true)
                .setPositiveButton(R.string.btn_yes, (dialog, which) -> confirmCancelInvitation(dialog, which))
                .setNegativeButton(R.string.btn_no, (dialog, which) -> dismissDialog(dialog, which));
        AlertDialog alert = b.create();
        alert.setTitle(R.string.title_please_confirm);
        alert.show();
    }

    private void confirmCancelInvitation(DialogInterface dialog, int id) {
        cancelInvitation();
    }


    /**
     * Cancels a sent invitation. Unlike the other tasks, it returns the ServerException itself
     * rather than its message, so handleResult can branch on errorCode.
     */
    private static class CancelInvitationTask extends AsyncProgressTask {

        private final Friend friend;

        CancelInvitationTask(UserInfoActivity act, Friend friend) {
            super(act);
            this.friend = friend;
        }



        @Override
        protected void onResult(Activity activity, Object result) {
            handleResult((UserInfoActivity) activity, (ServerException) result);
        }

        @Override
        protected ServerException computeResult() {
            try {
                Friends.locationClients.cancelInvitation(friend);
                return null;
            } catch (ServerException e) {
                return e;
            }
        }

        @SuppressWarnings("WeakerAccess")
        protected void handleResult(UserInfoActivity activity, ServerException exc) {
            // Success closes with RESULT_OK. Code 315 keeps the activity open for the surprise
            // dialog. Any other error shows a toast and still closes with RESULT_OK.
            if (exc == null) {
                activity.setResult(RESULT_OK);
                activity.finish();
            }
            else if (exc.errorCode == 315) {
                // error code 315: the invitation could not be cancelled,
                // so ask whether the already accepted friend should be removed
                activity.showSurpriseDialog();
            }
            else {
                Toast.makeText(getAppContext(), exc.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                activity.setResult(RESULT_OK);
                activity.finish();
            }
        }
    }

    /**
     * Unlike the other actions, this does not finish here. CancelInvitationTask decides whether to
     * finish or to show the surprise dialog.
     */
    private void cancelInvitation() {
        Toast.makeText(getApplicationContext(), R.string.toast_cancelling_invitation, Toast.LENGTH_SHORT).show();

        AsyncTaskRunner.execute(new UserInfoActivity.CancelInvitationTask(this, friend));
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.cancel(); // dismiss the dialog and do nothing.
    }

    /**
     * Command click handlers. The map handlers pass 0 for the online map and 1 or 2 for the first
     * or second nearby map. Call and link both go through openContactOrLink, which chooses by
     * whether a contact is stored.
     */
    private void onMapClicked(View v) {
        returnWithMap(0);
    }

    private void onLinkClicked(View v) {
        openContactOrLink();
    }
 
    private void onPingClicked(View v) {
        sendPing();
    }

    private void onMapOneClicked(View v) {
        returnWithMap(1);
    }

    private void onMapTwoClicked(View v) {
        returnWithMap(2);
    }

    private void onCallClicked(View v) {
        openContactOrLink();
    }

    private void onAcceptClicked(View v) {
        acceptInvitation();
    }

    private void onRejectClicked(View v) {
        showRejectDialog();
    }

    /**
     * Asks before removing. Yes runs removeFriend, which finishes the activity.
     */
    private void showRemoveConfirmDialog() {
        AlertDialog.Builder b = new MaterialAlertDialogBuilder(this);
        b.setMessage(getString(R.string.message_are_you_sure_you_want_to_remove_, friend.getDisplayName()))
                .setCancelable(true)
                .setPositiveButton(R.string.btn_yes, (dialog, which) -> onRemoveConfirmed(dialog, which))
                .setNegativeButton(R.string.btn_no, (dialog, which) -> dismissRemoveDialog(dialog, which));
        AlertDialog alert = b.create();
        alert.setTitle(R.string.title_please_confirm);
        alert.show();
    }

    private void onRemoveConfirmed(DialogInterface dialog, int id) {
        removeFriend();
    }

    private static void dismissRemoveDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void onRemoveClicked(View v) {
        showRemoveConfirmDialog();
    }

    private void onCancelInvitationClicked(View v) {
        showCancelInvitationDialog();
    }

    private void onSendInvitationClicked(View v) {
        sendInvitation();
    }

    /**
     * Fills the header with the distance and age of the friend's last location, plus a status
     * line. Returns early when friend is null.
     */
    private void updateHeader() {

        if (friend == null) {
            return;
        }

        AppState appState = AppState.INSTANCE;
        Location myLocation = appState.getCurLocation();
        // status 1: accepted friend
        if (friend.status == 1
                && myLocation != null
                && friend.location != null) {


            // Straight-line distance in meters from Location.distanceTo, formatted through the
            // user's settings.
            float aerDist = friend.location.distanceTo(myLocation);
            UserInfo userInfo = appState.getUserInfo();
            distance.setText(userInfo.formatDistance(aerDist));

            long now = System.currentTimeMillis();
            // Age of the friend's fix in milliseconds. For a fix taken five minutes ago, dtime is
            // 300000, which formatDuration turns into the text inside the "ago" label.
            long dtime = now - friend.location.getTime();
            String dateText = CoordinateFormat.formatDuration(this, dtime);
            time.setText(getString(R.string.lbl_ago, dateText));
            locationData.setVisibility(View.VISIBLE);
        } else {
            locationData.setVisibility(View.GONE);
        }

        String locInfo = null;
        if (friend.status == 1) {
            locInfo = friend.getLocationText();

        } else if (friend.status == 2) {
            // status 2: we invited this user
            locInfo = getString(R.string.lbl_invitation_sent_waiting_for_response);
        } else if (friend.status == 3) {
            // status 3: this user invited us
            locInfo = getString(R.string.lbl_wants_to_be_friends_on_sylatra);
        }

        // Status 0 or any other unlisted value leaves locInfo null, and an empty location text for
        // status 1 also hides the line.
        if (TextUtils.isEmpty(locInfo)) {
            locationInfo.setVisibility(View.GONE);
        } else {
            locationInfo.setVisibility(View.VISIBLE);
            locationInfo.setText(locInfo);
        }
    }

    /**
     * Listeners added in onResume are removed here, so compass and friend-list callbacks only
     * reach the activity between onResume and onPause.
     */
    @Override
    protected void onPause() {
        lifecycleHelper.stopListening(this);
        Friends.locationClients.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        lifecycleHelper.startListening(this);
        Friends.locationClients.registerListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View v = getWindow().getDecorView();
        int w = v.getWidth();
        int h = v.getHeight();

        final float x = event.getX();
        final float y = event.getY();

        // Touches inside the window but below headerSize are ignored. Anything at or above
        // headerSize, or outside the decor view's width and height, closes the activity; with
        // headerSize 120, a touch at y 80 finishes it. The event still goes to super in both
        // cases.
        if (x > 0 && y > headerSize && x < w && y < h) {
            // we did click on the main window
        } else {
            // we clicked outside the main window.
            finish();
        }

        return super.onTouchEvent(event);
    }

    /**
     * Static, so the value is held beyond a single instance. onCreate only overwrites it when a
     * "userid" extra is present; otherwise the earlier value stays, and the activity closes if
     * that value is null.
     */
    public static Friend friend = null;
    /**
     * Created at the end of onCreate with this activity as the azimuth listener. It is started in
     * onResume and stopped in onPause.
     */
    private CompassSensorListener lifecycleHelper;


    /**
     * Sends a ping to the friend. A null result means success; otherwise the error message is
     * shown as a toast.
     */
    private static class PingTask extends AsyncProgressTask {

        private final Friend friend;

        PingTask(UserInfoActivity activity, Friend friend) {
            super(activity);
            this.friend = friend;
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            showResult((UserInfoActivity) activity, (String) result);
        }

        @Override
        protected String computeResult() {
            try {
                Friends.locationClients.ping(friend);
                return null;
            } catch (ServerException e) {
                return e.getLocalizedMessage();
            }
        }

        @SuppressWarnings("WeakerAccess")
        protected void showResult(UserInfoActivity activity, String errorMsg) {
            if (errorMsg != null) {
                Toast.makeText(getAppContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends an invitation to a user with no relation, with the same null-or-message result as
     * PingTask.
     */
    private static class InvitationTask extends AsyncProgressTask {

        private final Friend friend;

        InvitationTask(UserInfoActivity act, Friend friend) {
            super(act);
            this.friend = friend;
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            showResult((UserInfoActivity) activity, (String) result);
        }

        @Override
        protected String computeResult() {
            try {
                Friends.locationClients.sendInvitation(friend);
                return null;
            } catch (ServerException e) {
                return e.getLocalizedMessage();
            }
        }

        @SuppressWarnings("WeakerAccess")
        protected void showResult(UserInfoActivity activity, String errorMsg) {
            if (errorMsg != null) {
                Toast.makeText(getAppContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Finishes with RESULT_OK right after starting the task, like the other one-shot actions.
     */
    private void sendInvitation() {
        AsyncTaskRunner.execute(new InvitationTask(this, friend));
        Toast.makeText(getApplicationContext(),
                getString(R.string.toast_sending_invitation_to_, friend.getDisplayName()),
                Toast.LENGTH_SHORT)
                .show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Removes the friend on the server. Errors only produce a toast.
     */
    private static class RemoveFriendTask extends AsyncProgressTask {

        private final Friend friend;

        RemoveFriendTask(UserInfoActivity act, Friend friend) {
            super(act);
            this.friend = friend;
        }


        @Override
        protected void onResult(Activity activity, Object result) {
            showResult((UserInfoActivity) activity, (String) result);
        }

        @Override
        protected String computeResult() {
            try {
                Friends.locationClients.removeFriend(friend);
                return null;
            } catch (ServerException e) {
                return e.getLocalizedMessage();
            }
        }

        @SuppressWarnings("WeakerAccess")
        protected void showResult(UserInfoActivity activity, String errorMsg) {
            if (errorMsg != null) {
                Toast.makeText(getAppContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows no progress toast. It is used both by the remove confirmation and by the surprise
     * dialog's Yes button.
     */
    private void removeFriend() {
        AsyncTaskRunner.execute(new RemoveFriendTask(this, friend));

        setResult(RESULT_OK);
        finish();
    }

    private void sendPing() {
        AsyncTaskRunner.execute(new PingTask(this, friend));
        Toast.makeText(getApplicationContext(),
                getString(R.string.toast_sending_ping_message_to_, friend.getDisplayName()), Toast.LENGTH_SHORT)
                .show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Index 0 selects the online map, while 1 and 2 select maps.get(0) and maps.get(1) from the
     * last updateCommands. For example, index 2 with only one nearby map finds no map and returns
     * without finishing.
     */
    private void returnWithMap(int index) {
        MapInfo map = null;
        if (index == 0) {
            map = OnlineMapSource.INSTANCE;
        } else if (maps != null && index <= maps.size()) {
            map = maps.get(index - 1);
        }

        if (map == null) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("map_id", map.getMapId());
        intent.putExtra("user_id", friend.getUserId());

        // Result code 2, distinct from RESULT_OK, carries the map id and the user id in the extras
        // for the caller.
        setResult(2, intent);
        finish();
    }

    /**
     * With a stored contact URI, opens it through ACTION_VIEW in a new task and closes. Without
     * one, it starts the contact picker, whose answer arrives in onActivityResult under request
     * code 16.
     */
    private void openContactOrLink() {
        if (!TextUtils.isEmpty(friend.contact)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(friend.contact));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 16);
        }
    }

    /**
     * Rebuilds the visible rows from friend.status. For an accepted friend, a fix younger than 30
     * minutes gives up to two nearby-map rows plus the online map. An older fix gives at most one
     * nearby map, the online map and ping, and no fix gives only ping. Contact, icon and remove
     * rows follow.
     */
    private void updateCommands() {
        List<CommandAdapter.Command> commands = new ArrayList<>();
        switch (friend.status) {
            case 1: // accepted friend

                Location location = friend.location;
                // 30 * 60 * 1000 is 1800000 ms. A fix 20 minutes old counts as fresh here, and one
                // 40 minutes old does not.
                long maxAge = 30 * 60 * 1000L; // max 30min old location data
                if (location != null && (location.getTime() + maxAge) > System.currentTimeMillis()) {
                    String pattern = getString(R.string.select_view_on_xxx_map);

                    maps = MapRepository.INSTANCE.getMyMaps().filterNear(friend.location);

                    if (!maps.isEmpty()) {
                        commands.add(mapOneItem);
                        // The nearby-map labels are filled from the pattern on each rebuild, since
                        // mapOneItem and mapTwoItem start with empty labels.
                        mapOneItem.setLabel(String.format(pattern, maps.get(0).getName()));

                        if (maps.size() > 1) {
                            commands.add(mapTwoItem);
                            mapTwoItem.setLabel(String.format(pattern, maps.get(1).getName()));
                        }
                    }

                    commands.add(viewMapItem);
                } else {
                    if (friend.location != null) {
                        maps = MapRepository.INSTANCE.getMyMaps().filterNear(friend.location);

                        if (!maps.isEmpty()) {
                            commands.add(mapOneItem);
                            String pattern = getString(R.string.select_view_on_xxx_map);
                            mapOneItem.setLabel(String.format(pattern, maps.get(0).getName()));
                        }

                        commands.add(viewMapItem);
                    }
                    commands.add(pingItem);
                }

                // A stored contact shows the call row, which also carries the context menu.
                // Otherwise the link row offers the picker.
                if (!TextUtils.isEmpty(friend.contact)) {
                    commands.add(callItem);
                } else {
                    commands.add(linkContactItem);
                }

                commands.add(changeIconItem);
                commands.add(removeFriendItem);
                break;

            case 3: // this user invited us
                commands.add(acceptInvitationItem);
                commands.add(rejectInvitationItem);
                break;

            case 2: // we invited this user
                commands.add(cancelInvitationItem);
                break;

            // Any other status value adds no rows and leaves the list empty.
            case 0: // no relation
                commands.add(sendInvitationItem);
                break;
        }

        commandAdapter.setItems(commands);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the contact picker's request code 16 is handled. The picked contact URI is saved as
        // a string on the friend, so updateCommands then swaps the link row for the call row. A
        // missing intent or missing data shows an error toast.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                Uri contactData = intent.getData();

                if (contactData != null){
                    friend.contact = contactData.toString();
                    friend.save();
                    updateCommands();
                }
                else {
                    Toast.makeText(this, R.string.toast_cannot_read_contact_data, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.toast_cannot_read_contact_data, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info;
        info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The context menu is offered only for the call row. The count check keeps getItem within
        // range.
        if (commandAdapter.getCount() > info.position
                && commandAdapter.getItem(info.position) == callItem) {
            getMenuInflater().inflate(R.menu.call_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Select contact starts the same picker as the link row. Unlink clears and saves the
            // contact, so the link row returns.
            case R.id.select_contact:
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 16);
                return true;
            case R.id.unlink_contact:
                friend.contact = null;
                friend.save();
                updateCommands();
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("UserInfoActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_view);

        // Opening this screen clears pending friendship notifications.
        NotificationHelper.INSTANCE.cancelFriendshipNotifications(getApplicationContext());

        Intent intent = getIntent();
        String friendId = intent.getStringExtra("userid");
        if (friendId != null) {
            friend = Friends.locationClients.getFriendList().findByUserId(friendId);
        }

        // Leaves before any views are built. Android then skips onResume, and the null checks in
        // onDestroy cover the fields left unset.
        if (friend == null) {
            finish();
            return;
        }

        headerSize = getResources().getDimensionPixelSize(R.dimen.user_info_header_size);

        imageLoader = new ImageLoader(R.drawable.thumb_user_default, R.drawable.thumb_loading);
        TextView name = (TextView) findViewById(R.id.name);
        name.setText(friend.getDisplayName());

        locationInfo = (TextView) findViewById(R.id.location_info);
        locationData = findViewById(R.id.location_data);
        compass = (CompassView) findViewById(R.id.compass);
        distance = (TextView) findViewById(R.id.distance);
        time = (TextView) findViewById(R.id.time);

        commandList = (ListView) findViewById(R.id.commands);
        commandAdapter = new CommandAdapter(commandList);
        registerForContextMenu(commandList);

        Resources r = getResources();

        // Rows are built before updateCommands runs at the end of onCreate, which adds them by
        // reference.
        viewMapItem = new CommandAdapter.Command(
                R.drawable.ic_menu_person_pin,
                r.getString(R.string.select_view_on_online_map),
                this::onMapClicked);

        mapOneItem = new CommandAdapter.Command(
                R.drawable.ic_menu_person_pin,
                "",
                this::onMapOneClicked);

        mapTwoItem = new CommandAdapter.Command(
                R.drawable.ic_menu_person_pin,
                "",
                this::onMapTwoClicked);

        callItem = new CommandAdapter.Command(
                R.drawable.ic_menu_call,
                r.getString(R.string.select_call_text_email),
                this::onCallClicked);

        String label;
        linkContactItem = new CommandAdapter.Command(R.drawable.ic_menu_add_link, "", this::onLinkClicked) {
        };
        // Title plus a twice-shrunk description on a second line, rendered through Html.fromHtml.
        label = r.getString(R.string.select_link_contact) + "<br><small><small>"
                + r.getString(R.string.select_link_contact_descr) + "</small></small>";
        linkContactItem.setLabel(Html.fromHtml(label));

        pingItem = new CommandAdapter.Command(
                R.drawable.ic_menu_ping,
                "", this::onPingClicked);
        label = r.getString(R.string.select_ping_friend) + "<br><small><small>"
                + r.getString(R.string.select_ping_friend_descr) + "</small></small>";
        pingItem.setLabel(Html.fromHtml(label));

        sendInvitationItem = new CommandAdapter.Command(
                R.drawable.ic_menu_add_person,
                r.getString(R.string.select_send_invitation),
                this::onSendInvitationClicked);

        removeFriendItem = new CommandAdapter.Command(
                R.drawable.ic_menu_remove_person,
                r.getString(R.string.select_remove_friend),
                this::onRemoveClicked);

        cancelInvitationItem = new CommandAdapter.Command(
                R.drawable.ic_menu_block,
                r.getString(R.string.select_cancel_invitation),
                this::onCancelInvitationClicked);

        acceptInvitationItem = new CommandAdapter.Command(
                R.drawable.ic_menu_add_person,
                r.getString(R.string.select_accept_invitation),
                this::onAcceptClicked);

        rejectInvitationItem = new CommandAdapter.Command(
                R.drawable.ic_menu_block,
                r.getString(R.string.select_reject_invitation),
                this::onRejectClicked);

        // Draws the friend's current icon instead of a fixed drawable, taking it from
        // friend.getIcon each time the row binds.
        changeIconItem = new CommandAdapter.Command(
            0, "", v -> showIconPicker()) {

            @Override
            public void bind(ImageView icon, TextView label) {
                icon.setImageDrawable(new InsetDrawable(friend.getIcon(UserInfoActivity.this), 0) {

                    @Override
                    public void draw(Canvas canvas) {
                        // Scales the icon to 70% and shifts it. Because translate runs after
                        // scale, a 100-pixel icon moves 15 scaled units right (10.5 pixels) and 25
                        // scaled units down (17.5 pixels).
                        canvas.save();
                        float scale = 0.7f;
                        canvas.scale(scale, scale);
                        canvas.translate(getIntrinsicWidth() * 0.15f, getIntrinsicHeight() * 0.25f);
                        super.draw(canvas);
                        canvas.restore();
                    }

                    // Ignores color filters, so the row cannot tint the friend's colored icon.
                    @Override
                    public void setColorFilter(ColorFilter colorFilter) {
                    }
                });

                label.setText(R.string.select_change_map_icon);
            }

        };

        updateHeader();
        updateCommands();

        ImageView thumb = (ImageView) findViewById(R.id.thumb);
        // The thumb's tag holds the same file path that is given to displayImage.
        thumb.setTag(friend.getFilePath());
        imageLoader.displayImage(friend.getPictureUrl(), friend.getFilePath(), thumb);

        lifecycleHelper = new CompassSensorListener(this);
    }

    @Override
    public void onDestroy() {
        SylatraLog.logScreenDestroy("UserInfoActivity");
        super.onDestroy();

        // These null checks cover the early finish in onCreate, which returns before these fields
        // are set.
        if (imageLoader != null) {
            imageLoader.destroy();
        }

        if (commandList != null) {
            unregisterForContextMenu(commandList);
        }
    }

}
