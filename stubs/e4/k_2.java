// Stand-in for the Wear OS data layer: e4.k_2 is the minified spelling of DataItem, a data item
// kept by the data client stand-in (e4.h_2); q = getUri (also by its real name), T = isDataValid.
package e4;

import android.net.Uri;

public final class k_2 {
    private final Uri uri;
    final DataMap dataMap;

    k_2(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri q() {
        return uri;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean T() {
        return true;
    }

    @Override
    public String toString() {
        return "DataItem{" + uri + "}";
    }
}
