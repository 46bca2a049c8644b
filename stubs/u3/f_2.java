// Stand-in for fused location (Google Play services): u3.f_2 is the minified spelling of
// LocationServices; a = getFusedLocationProviderClient. There is one client per process.
package u3;

import android.content.Context;

public final class f_2 {
    private static final b_2 CLIENT = new b_2();

    private f_2() {
    }

    public static b_2 a(Context context) {
        return CLIENT;
    }
}
