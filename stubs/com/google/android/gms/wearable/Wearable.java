// Stand-in for the Wear OS data layer: com.google.android.gms.wearable.Wearable by its real name
// (the minified spelling is e4.w_2, which holds the clients).
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        return e4.w_2.b(context);
    }
}
