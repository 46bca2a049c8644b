// Stand-in for Google Play services availability: x2.k_2 is the minified spelling of
// GoogleApiAvailability; m = getInstance, g = isGooglePlayServicesAvailable,
// j = isUserResolvableError. The stand-ins of the services are present, so the status is
// 0 (SUCCESS) unless a test sets another ConnectionResult code in status.
package x2;

import android.content.Context;

public class k_2 {
    private static final k_2 INSTANCE = new k_2();

    public static volatile int status = 0;

    k_2() {
    }

    public static k_2 m() {
        return INSTANCE;
    }

    public int g(Context context) {
        return status;
    }

    /** SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED and SERVICE_INVALID. */
    public boolean j(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }
}
