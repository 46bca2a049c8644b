package com.sylatra;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Lists people to invite: users whose e-mail address is in the device contacts and users nearby
 * who allow nearby invitations. A tap opens UserInfoActivity for that person, where the invitation
 * is sent. Result 2 from there (show a friend on a map) is passed up to FriendsActivity.
 */
public class AddFriendsActivity extends BaseListActivity {

    /**
     * Reads the contacts' addresses (when allowed) and asks the server. The result is the list
     * found, or the error message.
     */
    private static class FindFriendsTask extends AsyncProgressTask {

        private final ContentResolver contentResolver;
        private String errorMessage;

        FindFriendsTask(AddFriendsActivity activity, ContentResolver contentResolver) {
            super(activity);
            this.contentResolver = contentResolver;
        }

        @Override
        public String getProgressMessage(Context context) {
            return context.getString(R.string.progress_loading);
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onFriendsFound((AddFriendsActivity) activity, (FriendList) result);
        }

        protected void onFriendsFound(AddFriendsActivity activity, FriendList found) {
            if (errorMessage != null) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
            activity.adapter.setFriends(found);
        }

        @Override
        protected FriendList computeResult() {
            // Without the contacts permission only nearby users are looked for.
            String emails = "";
            if (contentResolver != null) {
                emails = ContactEmailCollector.collectEmailAddresses(contentResolver);
            }
            try {
                return Friends.instance.findFriends(emails);
            } catch (ServerException e) {
                errorMessage = e.getLocalizedMessage();
                SylatraLog.logErrorWithThrowable("AddFriendsActivity", "find friends failed", e);
                return null;
            }
        }
    }

    private FriendListAdapter adapter;
    private ImageLoader imageLoader;

    private void findFriends() {
        boolean contacts = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        AsyncTaskRunner.execute(new FindFriendsTask(this, contacts ? getContentResolver() : null));
    }

    /**
     * The person is handed over through the static UserInfoActivity.friend field, as in
     * FriendsActivity.
     */
    @Override
    protected void onListItemClick(ListView parent, View view, int position, long id) {
        UserInfoActivity.friend = adapter.getItem(position);
        startActivityForResult(new Intent(getApplicationContext(), UserInfoActivity.class), 12);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 12 && resultCode == 2) {
            setResult(2, data);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("AddFriendsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friends);
        setTitle(R.string.menu_add_friend);

        imageLoader = new ImageLoader(R.drawable.thumb_user_default, R.drawable.thumb_loading);
        adapter = new FriendListAdapter(this, imageLoader);
        setListAdapter(adapter);
        // Rows show the status an invitation sent from here gives.
        Friends.instance.addListener(adapter);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            findFriends();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 51);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Granted or not, the search runs.
        if (requestCode == 51) {
            findFriends();
        }
    }

    /**
     * A refused contacts permission needs no settings prompt: nearby users are still listed.
     */
    @Override
    public void showDeniedPermissions(int requestCode, List perms) {
        if (requestCode != 51) {
            super.showDeniedPermissions(requestCode, perms);
        }
    }

    @Override
    public void onDestroy() {
        SylatraLog.logScreenDestroy("AddFriendsActivity");
        super.onDestroy();
        imageLoader.destroy();
        Friends.instance.removeListener(adapter);
    }
}
