// Stand-in for fused location (Google Play services): u3.b_2 is the minified spelling of
// FusedLocationProviderClient; b = requestLocationUpdates, d = removeLocationUpdates,
// e = getLastLocation. There is no location source here: setMockLocation (the real client's
// name) is how a test or the start passes a location in; it becomes the last location and goes
// to every registered callback, on that callback's looper.
package u3;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class b_2 {
    private Location lastLocation;
    /** Registered callbacks and their requests, in registration order. */
    public final Map<e_2, LocationRequest> requests = new LinkedHashMap<>();
    private final Map<e_2, Looper> loopers = new LinkedHashMap<>();

    b_2() {
    }

    public synchronized Task<Location> e() {
        return Task.forResult(lastLocation == null ? null : new Location(lastLocation));
    }

    public synchronized Task<Void> b(LocationRequest request, e_2 callback, Looper looper) {
        requests.put(callback, request);
        loopers.put(callback, looper);
        return Task.forResult(null);
    }

    public synchronized Task<Void> d(e_2 callback) {
        requests.remove(callback);
        loopers.remove(callback);
        return Task.forResult(null);
    }

    public Task<Void> setMockLocation(Location location) {
        Map<e_2, Looper> targets;
        synchronized (this) {
            lastLocation = new Location(location);
            targets = new LinkedHashMap<>(loopers);
        }
        for (Map.Entry<e_2, Looper> entry : targets.entrySet()) {
            final e_2 callback = entry.getKey();
            final LocationResult result = LocationResult.create(Collections.singletonList(new Location(location)));
            if (entry.getValue() == Looper.myLooper()) {
                callback.b(result);
            } else {
                new Handler(entry.getValue()).post(() -> callback.b(result));
            }
        }
        return Task.forResult(null);
    }
}
