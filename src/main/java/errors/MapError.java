package errors;

import com.sylatra.R;

/**
 * String resource ids of map file errors, passed to ServerException(int).
 */
public final class MapError {
    public static final int EMPTY_ARCHIVE = R.string.error_archive_empty;

    private MapError() {
    }
}
