// Stand-in for the Google Maps SDK: x3.BitmapDescriptor, the readable spelling of the marker icon
// type (see x3.b_2, which holds the icon).
package x3;

import android.graphics.Bitmap;

public final class BitmapDescriptor extends b_2 {
    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        super(bitmap, resourceId);
    }
}
