// Stand-in for the Android image cropper library: com.theartofdev.edmodo.cropper.CropImage;
// activity(Uri) gives the ActivityBuilder: i = setRequestedSize, c = setAspectRatio,
// f = setOutputCompressFormat, g = setOutputCompressQuality, d = setCropShape,
// e = setFixAspectRatio, h = setOutputUri, k = start. start opens CropImageActivity for request
// code 203, as the library does.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    public static final class ActivityBuilder {
        private final Intent options = new Intent();

        private ActivityBuilder(Uri source) {
            options.putExtra(CropImageActivity.SOURCE, source);
        }

        public ActivityBuilder i(int width, int height) {
            options.putExtra(CropImageActivity.WIDTH, width).putExtra(CropImageActivity.HEIGHT, height);
            return this;
        }

        public ActivityBuilder c(int aspectX, int aspectY) {
            options.putExtra(CropImageActivity.ASPECT_X, aspectX).putExtra(CropImageActivity.ASPECT_Y, aspectY)
                    .putExtra(CropImageActivity.FIX_ASPECT, true);
            return this;
        }

        public ActivityBuilder f(Bitmap.CompressFormat format) {
            options.putExtra(CropImageActivity.FORMAT, format.name());
            return this;
        }

        public ActivityBuilder g(int quality) {
            options.putExtra(CropImageActivity.QUALITY, quality);
            return this;
        }

        public ActivityBuilder d(CropImageView.CropShape shape) {
            options.putExtra(CropImageActivity.SHAPE, shape.name());
            return this;
        }

        public ActivityBuilder e(boolean fixAspectRatio) {
            options.putExtra(CropImageActivity.FIX_ASPECT, fixAspectRatio);
            return this;
        }

        public ActivityBuilder h(Uri output) {
            options.putExtra(CropImageActivity.OUTPUT, output);
            return this;
        }

        /**
         * Unlike the library, whose start validates the options first and throws
         * IllegalArgumentException for bad values such as an aspect ratio of zero or less, this
         * stub starts the activity without checking anything.
         */
        public void k(Activity activity) {
            Intent intent = new Intent(options).setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
