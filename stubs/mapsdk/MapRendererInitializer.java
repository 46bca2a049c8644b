// Stand-in for the Google Maps SDK: mapsdk.MapRendererInitializer is MapsInitializer under
// another name; initialize(Context, MapRenderer, callback), MapRenderer = Renderer. The stand-in
// has no renderer to load and reports the requested one.
package mapsdk;

import android.content.Context;

public final class MapRendererInitializer {
    private MapRendererInitializer() {
    }

    public static int initialize(Context context, MapRenderer preferred, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            callback.onMapsSdkInitialized(preferred);
        }
        return 0;
    }

    public enum MapRenderer {
        LATEST, LEGACY
    }

    public interface OnMapsSdkInitializedCallback {
        void onMapsSdkInitialized(MapRenderer renderer);
    }
}
