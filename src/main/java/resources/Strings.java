package resources;

import com.sylatra.R;

/**
 * String resource id TrackManager shows when the tracks folder cannot be created.
 */
public final class Strings {
    public static final int storageError = R.string.error_access_sd_card;

    private Strings() {
    }
}
