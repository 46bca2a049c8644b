// Stand-in for the Android image cropper library: com.theartofdev.edmodo.cropper
// .CropImageActivity. There is no crop screen: it takes the largest centred part of the source
// image with the requested aspect ratio, scales it to fit the requested size, writes it to the
// output URI in the requested format and quality, and returns RESULT_OK (RESULT_CANCELED if the
// image cannot be read or written). The crop shape only draws the crop window, so the output
// stays rectangular, as in the library.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    static final String SOURCE = "crop.source", OUTPUT = "crop.output", WIDTH = "crop.width",
            HEIGHT = "crop.height", ASPECT_X = "crop.aspectX", ASPECT_Y = "crop.aspectY",
            FIX_ASPECT = "crop.fixAspect", FORMAT = "crop.format", QUALITY = "crop.quality", SHAPE = "crop.shape";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent options = getIntent();
        Uri output = options.getParcelableExtra(OUTPUT);
        try {
            Bitmap source;
            try (InputStream in = getContentResolver().openInputStream(options.getParcelableExtra(SOURCE))) {
                source = BitmapFactory.decodeStream(in);
            }
            if (source == null || output == null) {
                throw new IOException("cannot read the image");
            }
            int width = source.getWidth(), height = source.getHeight();
            if (options.getBooleanExtra(FIX_ASPECT, false)) {
                int ax = options.getIntExtra(ASPECT_X, 1), ay = options.getIntExtra(ASPECT_Y, 1);
                if ((long) width * ay > (long) height * ax) {
                    width = height * ax / ay;
                } else {
                    height = width * ay / ax;
                }
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                    (source.getHeight() - height) / 2, width, height);
            int maxWidth = options.getIntExtra(WIDTH, 0), maxHeight = options.getIntExtra(HEIGHT, 0);
            if (maxWidth > 0 && maxHeight > 0 && (width > maxWidth || height > maxHeight)) {
                float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)), true);
            }
            String format = options.getStringExtra(FORMAT);
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                cropped.compress(format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format),
                        options.getIntExtra(QUALITY, 90), out);
            }
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (IOException | RuntimeException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
