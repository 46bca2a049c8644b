// Stand-in for the Google Maps SDK: x3.b_2 is the minified spelling of BitmapDescriptor, a marker
// icon made from a bitmap or from a drawable resource id. The readable x3.BitmapDescriptor extends
// it, so fields of either spelling hold what the factory returns.
package x3;

import android.graphics.Bitmap;

public class b_2 {
    /** The bitmap given to the factory, or null for a resource icon. */
    public final Bitmap bitmap;
    /** The drawable resource id given to the factory, or 0 for a bitmap icon. */
    public final int resourceId;

    b_2(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
