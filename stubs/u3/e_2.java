// Stand-in for fused location (Google Play services): u3.e_2 is the minified spelling of
// LocationCallback; a = onLocationAvailability, b = onLocationResult.
package u3;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public abstract class e_2 {
    public void a(LocationAvailability availability) {
    }

    public void b(LocationResult result) {
    }
}
