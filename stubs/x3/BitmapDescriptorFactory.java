// Stand-in for the Google Maps SDK: x3.BitmapDescriptorFactory; a = fromBitmap, b = fromResource.
package x3;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
    BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor a(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap, 0);
    }

    public static BitmapDescriptor b(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}
