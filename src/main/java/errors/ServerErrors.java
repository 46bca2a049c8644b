package errors;

import com.sylatra.R;

/**
 * String resource ids of download errors, passed to ServerException(int, ...).
 */
public final class ServerErrors {
    public static final int ACCESS_FAILED = R.string.error_access_failed;

    private ServerErrors() {
    }
}
