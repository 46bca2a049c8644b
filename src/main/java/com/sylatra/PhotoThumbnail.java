/*
 * Describes one media-store photo by location, distance, id, rotation and timestamp, and loads its
 * thumbnail on demand. On Android 10 (Q) and later, getThumbnail uses the content resolver's sized
 * loader. Older versions read the mini thumbnail, rotate it by rotationDegrees and keep it in a
 * soft reference, so later calls reuse it until memory pressure clears it.
 */
package com.sylatra;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Size;

import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * Holds a photo's location, related metadata and its thumbnail.
 */
public class PhotoThumbnail {

    /**
     * Where the photo was taken.
     */
    public final Location location;
    /**
     * Distance to this photo in meters.
     */
    public final double distanceMeters;
    /**
     * Mediastore id.
     */
    public final long imageId;
    /**
     * Rotation angle in degrees.
     */
    public final int rotationDegrees;

    public final long timestamp;

    // Cached thumbnail loaded through the legacy thumbnail API.
    private SoftReference thumbnailCache;

    PhotoThumbnail(Location location, double distanceMeters, long imageId,
                   int rotationDegrees, long timestamp) {
        this.location = location;
        this.imageId = imageId;
        this.distanceMeters = distanceMeters;
        this.rotationDegrees = rotationDegrees;
        this.timestamp = timestamp;
    }

    /**
     * Draws src into a new bitmap turned by angle and recycles src, so callers must use only the
     * returned bitmap. Multiples of 360 return src untouched.
     */
    private static Bitmap rotateBitmap(Bitmap src, int angle) {
        if ((angle % 360) == 0) {
            return src;
        }
        // Only exactly 90 and 270 swap width and height; every other angle keeps the source size.
        boolean isRotated = angle == 90 || angle == 270;
        int w1 = src.getWidth();
        int h1 = src.getHeight();
        int w2 = isRotated ? h1 : w1;
        int h2 = isRotated ? w1 : h1;
        Bitmap dst = Bitmap.createBitmap(w2, h2, src.getConfig());
        Canvas canvas = new Canvas(dst);
        Matrix matrix = new Matrix();
        // Centers src in the target, then rotates about the target's center. A 100x60 source at 90
        // gives a 60x100 target, shifted by (-20, 20) and turned about (30, 50).
        matrix.preTranslate((w2 - w1) / 2f, (h2 - h1) / 2f);
        matrix.postRotate(angle, dst.getWidth() / 2f, dst.getHeight() / 2f);
        canvas.drawBitmap(src, matrix, null);
        src.recycle();
        return dst;
    }

    /**
     * Returns the bitmap still held by the soft reference if there is one. The result is null when
     * loading fails.
     */
    Bitmap getThumbnail(Context context) {
        Bitmap bitmap = thumbnailCache != null ?
                (Bitmap) thumbnailCache.get() : null;
        if (bitmap == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Resources resource = context.getResources();
                // The requested square size comes from a dimension resource; an IOException leaves
                // bitmap null.
                int size = resource.getDimensionPixelSize(photoui.dimen.thumbnail_size);

                try {
                    bitmap = context.getContentResolver().loadThumbnail(
                            ContentUris.withAppendedId(
                                    MediaStore.Images.Media.getContentUri("external"), imageId),
                            new Size(size, size), null);
                } catch (IOException ignored) {
                }
            } else {
                bitmap = Thumbnails.getThumbnail(context.getContentResolver(),
                        imageId, Thumbnails.MINI_KIND, null);
                if (bitmap != null) {
                    bitmap = rotateBitmap(bitmap, rotationDegrees);
                    thumbnailCache = new SoftReference(bitmap);
                }
            }
        }
        return bitmap;
    }
}
