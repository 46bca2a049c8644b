package com.sylatra;

import android.location.Location;

/**
 * Decides whether a new location fix should replace the one held so far.
 */
public abstract class LocationComparator {

    /**
     * A fix this much newer replaces the old one whatever its accuracy, since the user has likely
     * moved; one this much older never does.
     */
    private static final long SIGNIFICANT_AGE = 2 * 60 * 1000;

    /**
     * A newer fix from the same provider may be less accurate by up to this many meters.
     */
    private static final float SIGNIFICANT_ACCURACY_LOSS = 200;

    /**
     * True when location should replace current: any fix beats none; a fix more than two minutes
     * newer wins and one more than two minutes older loses; otherwise a more accurate fix wins, and
     * a newer one wins when it is not less accurate, or when it comes from the same provider and
     * is not less accurate by more than 200 m. A null location is never better.
     */
    public static boolean isBetterLocation(Location location, Location current) {
        if (location == null) {
            return false;
        }
        if (current == null) {
            return true;
        }

        long timeDelta = location.getTime() - current.getTime();
        if (timeDelta > SIGNIFICANT_AGE) {
            return true;
        }
        if (timeDelta < -SIGNIFICANT_AGE) {
            return false;
        }
        boolean newer = timeDelta > 0;

        float accuracyDelta = location.getAccuracy() - current.getAccuracy();
        boolean lessAccurate = accuracyDelta > 0;
        boolean moreAccurate = accuracyDelta < 0;
        boolean muchLessAccurate = accuracyDelta > SIGNIFICANT_ACCURACY_LOSS;
        boolean sameProvider = location.getProvider() == null
                ? current.getProvider() == null
                : location.getProvider().equals(current.getProvider());

        if (moreAccurate) {
            return true;
        }
        if (newer && !lessAccurate) {
            return true;
        }
        return newer && !muchLessAccurate && sameProvider;
    }
}
