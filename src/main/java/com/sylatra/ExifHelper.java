/*
 * Reads the GPS position and the display rotation of an image from its EXIF metadata through
 * androidx ExifInterface. Neither method throws on read errors: the location falls back to null
 * and the rotation to 0.
 */
package com.sylatra;

import android.location.Location;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

public abstract class ExifHelper {
    /**
     * Returns null when the file cannot be read or has no latitude/longitude tags; the Location
     * gets an empty provider name.
     */
    public static Location readLocation(String path) {
        double[] coord = null;
        try {
            ExifInterface exif = new ExifInterface(path);
            // getLatLong gives a two-element array of latitude then longitude, or null when the
            // GPS tags are absent.
            coord = exif.getLatLong();
        } catch (IOException e) {
            return null;
        }

        if (coord == null)
            return null;

        Location location = new Location("");
        location.setLatitude(coord[0]);
        location.setLongitude(coord[1]);
        return location;
    }

    public static int readOrientation(String photoPath) {
        try {
            ExifInterface exif = new ExifInterface(photoPath);
            int rotationInDegrees = 0;
            // A missing tag defaults to 0 (undefined); only the three pure rotations map to
            // degrees, so normal, flipped and transposed values all give 0, e.g.
            // ORIENTATION_ROTATE_270 gives 270.
            int orientation = exif.getAttributeInt("Orientation", 0);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationInDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationInDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationInDegrees = 270;
                    break;
            }
            return rotationInDegrees;
        } catch (IOException e) {
            // Read failures are logged and treated as an unrotated image.
            SylatraLog.logErrorWithThrowable("ImageExif", "error getting exif data", e);
            return 0;
        }
    }
}
