// Stand-in for the Wear OS data layer: e4.h_2 is the minified spelling of DataClient, and holds
// the data items put (items, by URI wear://local/<path>); A = getDataItems, B = getFdForAsset,
// C = putDataItem, z = deleteDataItems. h_2.a_2 is GetFdForAssetResponse (t = getInputStream).
package e4;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class h_2 extends DataClient {
    public final Map<Uri, k_2> items = new LinkedHashMap<>();

    h_2() {
    }

    public synchronized d4.h_2<m_2> A() {
        return done(new m_2(new ArrayList<>(items.values())));
    }

    public d4.h_2<a_2> B(Asset asset) {
        return done(new a_2(asset.getData()));
    }

    public synchronized d4.h_2<k_2> C(v_2 request) {
        Uri uri = new Uri.Builder().scheme("wear").authority("local").path(request.path).build();
        k_2 item = new k_2(uri, request.dataMap);
        items.put(uri, item);
        return done(item);
    }

    @Override
    public synchronized Task<Integer> deleteDataItems(Uri uri) {
        int count = 0;
        for (Uri key : new ArrayList<>(items.keySet())) {
            if (key.getPath().equals(uri.getPath())) {
                items.remove(key);
                count++;
            }
        }
        return Task.forResult(count);
    }

    public Task<Integer> z(Uri uri) {
        return deleteDataItems(uri);
    }

    private static <T> d4.h_2<T> done(T result) {
        d4.h_2<T> task = new d4.h_2<>();
        task.setResult(result);
        return task;
    }

    public static final class a_2 {
        private final byte[] data;

        a_2(byte[] data) {
            this.data = data;
        }

        public InputStream t() {
            return new ByteArrayInputStream(data);
        }
    }
}
