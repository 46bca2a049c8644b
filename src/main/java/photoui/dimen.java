package photoui;

import com.sylatra.R;

/**
 * Dimension resource id of the size of track photo thumbnails (PhotoThumbnail).
 */
public final class dimen {
    public static final int thumbnail_size = R.dimen.photo_thumbnail_size;

    private dimen() {
    }
}
