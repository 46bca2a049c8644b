// Stand-in for the Google Maps SDK: v3.e_2 is the minified spelling of MapsInitializer;
// b = initialize(Context, Renderer, callback), e_2.a_2 = Renderer. The stand-in has no renderer
// to load and reports the requested one.
package v3;

import android.content.Context;

public final class e_2 {
    private e_2() {
    }

    public static int b(Context context, a_2 preferred, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            callback.onMapsSdkInitialized(preferred);
        }
        return 0;
    }

    public enum a_2 {
        LATEST, LEGACY
    }

    public interface OnMapsSdkInitializedCallback {
        void onMapsSdkInitialized(a_2 renderer);
    }
}
