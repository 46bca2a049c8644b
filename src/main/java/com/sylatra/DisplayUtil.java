/*
 * Converts density-independent pixels to device pixels using the display density.
 */
package com.sylatra;

import android.content.Context;

public abstract class DisplayUtil {
    public static int dpToPx(Context ctx, int dp) {
        // The cast truncates: 3 dp at density 1.5 gives 4.5, returned as 4.
        return (int)(dp * getDensity(ctx));
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
