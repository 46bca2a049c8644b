// Stand-in for the Wear OS data layer: CapabilityClient (unnamed in the app, reached through
// e4.w_2.a); A = getCapability(name, filter), z = addListener(listener, name). Every connected
// node (e4.w_2.nodes) is taken to offer every capability.
package e4;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public final class CapabilityClient {
    private final Map<OnCapabilityChangedListener, String> listeners = new LinkedHashMap<>();

    CapabilityClient() {
    }

    public Task<c_2> A(String name, int filter) {
        return Task.forResult(new c_2(name, new LinkedHashSet<>(w_2.nodes)));
    }

    public synchronized Task<Void> z(OnCapabilityChangedListener listener, String name) {
        listeners.put(listener, name);
        return Task.forResult(null);
    }

    void notifyListeners() {
        Map<OnCapabilityChangedListener, String> copy;
        synchronized (this) {
            copy = new LinkedHashMap<>(listeners);
        }
        for (Map.Entry<OnCapabilityChangedListener, String> entry : copy.entrySet()) {
            entry.getKey().onCapabilityChanged(new c_2(entry.getValue(), new LinkedHashSet<>(w_2.nodes)));
        }
    }

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(c_2 capabilityInfo);
    }
}
