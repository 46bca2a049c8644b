// Stand-in for the Wear OS data layer: DataMap (unnamed in the app), the key/value content of a
// data item; b = getAsset, c = getString, f = putAsset, and putString by its real name.
package e4;

import com.google.android.gms.wearable.Asset;

import java.util.HashMap;
import java.util.Map;

public final class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    DataMap() {
    }

    DataMap(DataMap other) {
        values.putAll(other.values);
    }

    public Asset b(String key) {
        Object value = values.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    public String c(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void f(String key, Asset asset) {
        values.put(key, asset);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }
}
