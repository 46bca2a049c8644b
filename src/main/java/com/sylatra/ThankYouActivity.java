/*
 * Thanks the user and offers adding a photo from gallery or camera through ChangePhotoHandler, or
 * closing with Done.
 */
package com.sylatra;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ThankYouActivity extends BaseActivity {

    private ChangePhotoHandler photoPicker;

    private void onDoneClicked(View view) {
        finish();
    }

    private void onGalleryClicked(View view) {
        photoPicker.launchGallery();
    }

    private void onCameraClicked(View view) {
        photoPicker.launchCamera();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The handler needs every activity result forwarded here to finish a gallery or camera
        // pick it started.
        photoPicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("ThankYouActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.thank_you);
        ActivityUtils.ignoreActivity(this);

        // finish is passed as the handler's callback; Done finishes directly.
        photoPicker = new ChangePhotoHandler(this, this::finish);

        Button b1 = findViewById(R.id.done);
        b1.setOnClickListener(this::onDoneClicked);

        Button b2 = findViewById(R.id.add_photo_from_gallery);
        b2.setOnClickListener(this::onGalleryClicked);

        Button b3 = findViewById(R.id.add_photo_from_camera);
        b3.setOnClickListener(this::onCameraClicked);
    }
}
