/*
 * Shows the signed-in user's name, email and photo from AppState, above a short command list for
 * changing the photo, editing personal info or changing the password. onCreate wires everything
 * once. refreshProfile re-reads AppState and redraws the header at start, when the personal-info
 * screen returns RESULT_OK, and whenever the photo handler calls it back. Photo selection is
 * handed to ChangePhotoHandler, which also gets every activity result that the personal-info
 * branch does not claim.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MyProfileActivity extends BaseActivity {

    private ChangePhotoHandler pictureHelper;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("MyProfileActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_profile);
        ActivityUtils.ignoreActivity(this);

        // Created before refreshProfile and before any result can arrive, because onActivityResult
        // dereferences it; refreshProfile is given to it as its callback.
        pictureHelper = new ChangePhotoHandler(this, this::refreshProfile);

        refreshProfile();

        final ListView listView = findViewById(R.id.commands);
        // The anonymous subclass only forces each row's minimum height to the
        // prefs_list_item_height dimension; the rest of row building stays in CommandAdapter.
        final CommandAdapter adapter = new CommandAdapter(listView) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                final int dimen = MyProfileActivity.this.getResources().getDimensionPixelSize(R.dimen.prefs_list_item_height);
                view.setMinimumHeight(dimen);
                return view;
            }
        };
        final Resources res = getResources();
        final List<CommandAdapter.Command> commands = new ArrayList<>();
        // List order here is display order; each row pairs an icon, a label and a click handler.
        commands.add(new CommandAdapter.Command(R.drawable.ic_menu_camera, res.getString(R.string.select_change_picture), this::onChangePictureClick));
        commands.add(new CommandAdapter.Command(R.drawable.ic_menu_person, res.getString(R.string.select_modify_personal_info), this::onPersonalInfoClick));
        commands.add(new CommandAdapter.Command(R.drawable.ic_menu_security, res.getString(R.string.select_change_password), this::onPasswordClick));
        adapter.setItems(commands);

        final ImageView imageView = findViewById(R.id.thumb);
        // Tapping the thumbnail opens the same picture-source dialog as the first command.
        imageView.setOnClickListener(this::onThumbClick);
    }

    private void onChangePictureClick(final View view) {
        openPicturePicker();
    }

    private void onPersonalInfoClick(final View view) {
        openPersonalInfo();
    }

    private void onPasswordClick(final View view) {
        openChangePassword();
    }

    private void onThumbClick(final View view) {
        openPicturePicker();
    }

    private void openChangePassword() {
        final Intent intent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
        // Request code 2 is not matched in onActivityResult, so this screen's result goes to the
        // photo handler branch.
        startActivityForResult(intent, 2);
    }

    private void openPicturePicker() {
        pictureHelper.showSourceDialog();
    }

    private void openPersonalInfo() {
        final Intent intent = new Intent(getApplicationContext(), MyPersonalInfoActivity.class);
        // Request code 1 is the only code checked here: a RESULT_OK from this screen triggers
        // refreshProfile.
        startActivityForResult(intent, 1);
    }

    private void refreshProfile() {
        final UserInfo userInfo = AppState.INSTANCE.getUserInfo();
        final TextView nameView = findViewById(R.id.name);
        nameView.setText(userInfo.getDisplayName());
        final TextView infoView = findViewById(R.id.info);
        infoView.setText(userInfo.email);
        final ImageView thumbView = findViewById(R.id.thumb);
        // decodeFile yields null when the file cannot be decoded as an image, and the default
        // thumbnail is shown then.
        final Bitmap bitmap = BitmapFactory.decodeFile(userInfo.getFilePath());
        if (bitmap != null) {
            thumbView.setImageBitmap(bitmap);
        } else {
            thumbView.setImageResource(R.drawable.thumb_user_default);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both conditions must hold, so a personal-info return without RESULT_OK also falls
        // through to the photo handler.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
        	refreshProfile();
        } else {
        	pictureHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

}
