package com.sylatra;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.List;

/**
 * Distances on the earth, unit conversions, and place names from the geocoder. The geocoder
 * methods block, so they must run off the main thread.
 */
public abstract class GeoUtils {

    /**
     * Distance in meters on the WGS84 ellipsoid, as Location.distanceTo gives it.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /**
     * Same as distanceMeters.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        return distanceMeters(lat1, lon1, lat2, lon2);
    }

    /**
     * Meters per second to kilometers per hour.
     */
    public static double toKph(double metersPerSecond) {
        return metersPerSecond * 3.6;
    }

    /**
     * The first two address lines of the point, joined by ", ", or null when the geocoder has
     * nothing or fails.
     */
    public static String addressText(Context context, double lat, double lon) {
        Address address = lookup(context, lat, lon);
        if (address == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= Math.min(1, address.getMaxAddressLineIndex()); i++) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(address.getAddressLine(i));
        }
        return sb.toString();
    }

    /**
     * A name for the box between the two corners: the locality both corners share, else the
     * shared district, region or country. Null when the corners share none or the geocoder fails.
     */
    public static String areaName(Context context, double minLat, double minLon, double maxLat, double maxLon) {
        Address a = lookup(context, minLat, minLon);
        if (a == null) {
            return null;
        }
        Address b = (minLat == maxLat && minLon == maxLon) ? a : lookup(context, maxLat, maxLon);
        if (b == null) {
            return null;
        }
        if (a.getLocality() != null && a.getLocality().equals(b.getLocality())) {
            return a.getLocality();
        }
        if (a.getSubAdminArea() != null && a.getSubAdminArea().equals(b.getSubAdminArea())) {
            return a.getSubAdminArea();
        }
        if (a.getAdminArea() != null && a.getAdminArea().equals(b.getAdminArea())) {
            return a.getAdminArea();
        }
        if (a.getCountryName() != null && a.getCountryName().equals(b.getCountryName())) {
            return a.getCountryName();
        }
        return null;
    }

    private static Address lookup(Context context, double lat, double lon) {
        // Any failure from the geocoder, such as no service or coordinates out of range, gives
        // null.
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(lat, lon, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (Exception e) {
            SylatraLog.logWarningWithThrowable("GeoUtils", "geocoder failed", e);
        }
        return null;
    }
}
