/*
 * Supplies last-known locations and registers location listeners. It routes through fusedClient
 * when Play services are available and the static enabled flag is set, and through the platform
 * LocationManager otherwise. The constructor makes this choice once: fusedClient and listenerMap
 * are set only on the fused route, and requestLocationUpdates and removeLocationUpdates branch on
 * whether fusedClient is null. Fused fixes are copied into the static cachedLocation. Both
 * last-location lookups fall back on it when the platform's GPS and network fixes are missing or
 * older. A static helper prompts the user to open location settings when GPS is off.
 */
package com.sylatra;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.HashMap;

import u3.e_2;
import u3.f_2;

/**
 * Source of location and location updates. Uses Fused Location Provider
 * if available and enabled, otherwise falls back on system Location Provider.
 */
public class LocationTracker {

    // Set true to use the fused location provider when Play services are available.
    public static boolean enabled;

    /**
     * One Location object shared by all instances and overwritten in place by set on each fused
     * fix. The lookups return this object itself.
     */
    private static Location cachedLocation;
    /**
     * Process-wide, so the GPS failure toast appears at most once however many requests fail.
     */
    private static boolean gpsErrorShown;
    private final LocationManager locationManager;
    /**
     * Maps each caller's LocationListener to its FusedLocationCallback so removal can find the
     * wrapper; it stays null on the platform route.
     */
    private HashMap listenerMap;
    private u3.b_2 fusedClient;

    public LocationTracker(Context context) {
        if (AppContext.instance.checkPlayServices() && enabled) {
            listenerMap = new HashMap();
            fusedClient = f_2.a(context);
            // Seeding cachedLocation at startup needs both fine and coarse permission; without
            // them, nothing is seeded here.
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                            context, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                // A null result leaves any existing cache untouched.
                fusedClient.e().g(result -> {
                    if (result != null) cacheLocation((Location) result);
                });
            }
        }
        // Created on both routes, because the last-location lookups always read from it.
        locationManager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
    }

    public static void promptEnableGps(final Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // No dialog appears when GPS is already on. Because setCancelable is false, back and
        // outside touches do not close it; only its two buttons do.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity);
            builder
                    .setMessage(locationui.string.prompt_enable_gps)
                    .setCancelable(false)
                    .setPositiveButton(locationui.string.button_settings,
                            (dialogInterface, which) -> openLocationSettings(activity, dialogInterface, which))
                    .setNegativeButton(locationui.string.button_cancel, LocationTracker::cancelDialog);
            builder.create().show();
        }
    }

    /**
     * Same selection as getLastLocation, but it works with any context and needs no instance. It
     * returns null without fine permission.
     */
    public static Location getBestLastLocation(Context context) {
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // The cache wins when no platform fix exists or when it is newer: a GPS fix at time 1000
        // against a cached fix at 2000 returns the cache. Apart from missing permission, the
        // result is null only when all three sources are empty.
        if (location == null || cachedLocation != null && location.getTime() < cachedLocation.getTime()) {
            // Use cached location
            location = cachedLocation;
        }
        return location;
    }

    private static void openLocationSettings(Activity activity, DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    private static void cancelDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }

    /**
     * Creates the shared Location once, then copies each new fix's fields into it.
     */
    private static void cacheLocation(Location location) {
        if (cachedLocation == null) {
            cachedLocation = new Location("");
        }
        cachedLocation.set(location);
    }

    /**
     * Checks permission against the application context and reads from the manager built in the
     * constructor.
     */
    public Location getLastLocation() {
        if (ContextCompat.checkSelfPermission(
                AppContext.instance.context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null || cachedLocation != null && location.getTime() < cachedLocation.getTime()) {
            // Use cached location
            location = cachedLocation;
        }
        return location;
    }

    /**
     * On the fused route, a listener that was never registered, or was already removed, finds no
     * wrapper, and nothing happens.
     */
    public void removeLocationUpdates(LocationListener listener) {
        if (fusedClient != null) {
            FusedLocationCallback fusedCallback = (FusedLocationCallback) listenerMap.remove(listener);
            if (fusedCallback != null) {
                fusedClient.d(fusedCallback);
            }
        } else {
            locationManager.removeUpdates(listener);
        }
    }

    /**
     * types is a bit set: 1 asks for GPS or high accuracy, 2 for network, and 3 for both. Without
     * fine permission, the call returns without registering anything or telling the caller.
     */
    public void requestLocationUpdates(int types, long minTime, float minDistance,
                                       LocationListener listener) {
        if (ContextCompat.checkSelfPermission(
                AppContext.instance.context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (fusedClient != null) {
            FusedLocationCallback callback = new FusedLocationCallback(listener);
            // Registering the same listener again replaces its wrapper, so the listener keeps one
            // entry in listenerMap. The old wrapper goes to fusedClient.d, the same call
            // removeLocationUpdates makes.
            FusedLocationCallback previous = (FusedLocationCallback) listenerMap.put(listener, callback);
            if (previous != null) {
                fusedClient.d(previous);
            }
            LocationRequest locationRequest = LocationRequest.create();
            // Only bit 1 matters on this route: set picks high accuracy, clear picks balanced
            // power, so types 2 and 0 behave alike.
            locationRequest.Y0(((types & 1) != 0) ?
                    LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.X0(minTime);
            locationRequest.W0(minTime);
            locationRequest.setSmallestDisplacement(minDistance);
            fusedClient.b(locationRequest, callback, Looper.getMainLooper());
        } else {
            // Each provider is requested separately, so a failure for one still lets the other
            // register.
            if ((types & 1) != 0) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, listener);
                } catch (RuntimeException ex) {
                    // The toast shows once per process, but the log entry is written on every
                    // failure.
                    if (!gpsErrorShown) {
                        gpsErrorShown = true;
                        Toast.makeText(
                                AppContext.instance.context,
                                locationui.string.toast_location_settings,
                                Toast.LENGTH_SHORT).show();
                    }
                    SylatraLog.logErrorWithThrowable(
                            "LocationManager",
                            "fail to request GPS location update, ignore",
                            ex);
                }
            }
            if ((types & 2) != 0) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, listener);
                } catch (RuntimeException ex) {
                    SylatraLog.logErrorWithThrowable(
                            "LocationManager",
                            "fail to request NETWORK location update, ignore", ex);
                }
            }
            // Logged even when neither provider registered, including when types has neither bit
            // set.
            SylatraLog.logInfo("LocationManager",
                    "location updates requested, minTime=" + minTime + ", minDistance=" + minDistance);
        }
    }

    /**
     * Passes 3, both bits: GPS and network on the platform route, high accuracy on the fused
     * route.
     */
    public void requestBestLocationUpdates(long minTime, float minDistance,
                                           LocationListener listener) {
        requestLocationUpdates(3, minTime, minDistance, listener);
    }

    /**
     * Adapts fused results to the caller's LocationListener; listenerMap holds one instance per
     * registered listener.
     */
    private static class FusedLocationCallback extends e_2 {

        private final LocationListener listener;

        FusedLocationCallback(LocationListener listener) {
            this.listener = listener;
        }

        /**
         * Availability changes are only logged; the listener is not told.
         */
        @Override
        public void a(LocationAvailability locationAvailability) {
            SylatraLog.logInfo("LocationManager",
                    "onLocationAvailability:" + locationAvailability.isLocationAvailable());
        }

        @Override
        public void b(LocationResult locationResult) {
            // Only the newest fix of a batch is used, and results without one are dropped. The
            // shared cache is updated before the listener runs, so a lookup made from inside
            // onLocationChanged can already return this fix.
            Location location = locationResult.getLastLocation();
            if (location != null) {
                if (cachedLocation == null) {
                    cachedLocation = new Location("");
                }
                cachedLocation.set(location);
                listener.onLocationChanged(location);
            }
        }
    }
}
