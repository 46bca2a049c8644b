package com.sylatra;

/**
 * String resource ids of track import errors (GpxImporter), passed to ServerException.
 */
public final class ServerErrors {
    public static final class ServerErrorCode {
        public static final int NOT_READY = R.string.error_tracks_not_ready;
        public static final int PARSE_FAILED = R.string.error_track_parse_failed;
        public static final int ALREADY_EXISTS = R.string.error_track_already_exists;

        private ServerErrorCode() {
        }
    }

    private ServerErrors() {
    }
}
