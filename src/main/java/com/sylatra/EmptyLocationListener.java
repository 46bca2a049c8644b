package com.sylatra;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * For screens that only need the shared current location kept up to date while they are open:
 * each fix goes to AppState, and the other callbacks do nothing. Subclasses that also redraw call
 * super.onLocationChanged first.
 */
public class EmptyLocationListener implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
        AppState.instance.updateCurLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
