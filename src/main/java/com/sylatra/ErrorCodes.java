/*
 * Groups the constants into holder classes that cannot be instantiated. ErrorCode covers account,
 * registration, meeting, picture, position and user failures. MapError covers map images, points
 * data, tiles, uploads, publishing and network failures. RawResources holds bundled data. Almost
 * every value is a generated Android resource id, so it must be resolved with getString, or opened
 * as a raw resource, before anyone sees it. MAP_NAME_MISSING is the one exception, because it is
 * already literal text.
 */
package com.sylatra;

/**
 * Resource ids of account, meeting and map errors (string ids passed to ServerException) and of
 * the bundled list of online map types.
 */
public final class ErrorCodes {
    /**
     * Every value is a string resource id, so callers compare these against the id a
     * ServerException carries and do not compare message text.
     */
    public static final class ErrorCode {
        public static final int ALREADY_REGISTERED = R.string.error_already_registered;
        public static final int AUTHENTICATION_FAILED = R.string.error_authentication_failed;
        public static final int CANCELLED = R.string.error_cancelled;
        public static final int INVALID_USER_ID = R.string.error_invalid_user_id;
        public static final int LOGOUT_FAILED = R.string.error_logout_failed;
        public static final int MEETINGS_LOAD_FAILED = R.string.error_meetings_load_failed;
        public static final int NOT_REGISTERED = R.string.error_not_registered;
        public static final int NO_MEETING_ID = R.string.error_no_meeting_id;
        public static final int PASSWORD_REQUEST_FAILED = R.string.error_password_request_failed;
        public static final int PICTURE_UPDATE_FAILED = R.string.error_picture_update_failed;
        public static final int POSITION_UPDATE_FAILED = R.string.error_position_update_failed;
        public static final int REGISTRATION_FAILED = R.string.error_registration_failed;
        public static final int REQUEST_FAILED = R.string.error_request_failed;
        public static final int SERIALIZATION_FAILED = R.string.error_serialization_failed;
        public static final int USER_UPDATE_FAILED = R.string.error_user_update_failed;

        private ErrorCode() {
        }
    }

    /**
     * Mostly string resource ids in the error_map_ group. INVALID_RESPONSE, NETWORK_ERROR and
     * SERVER_ERROR point at strings without that prefix.
     */
    public static final class MapError {
        public static final int BAD_POINTS_DATA = R.string.error_map_bad_points_data;
        public static final int DOWNLOAD_IN_PROGRESS = R.string.error_map_download_in_progress;
        public static final int HASH_FAILED = R.string.error_map_hash_failed;
        public static final int IMAGE_MISSING = R.string.error_map_image_missing;
        public static final int IMAGE_UNREADABLE = R.string.error_map_image_unreadable;
        /**
         * Resolves to error_invalid_response rather than an error_map_ string.
         */
        public static final int INVALID_RESPONSE = R.string.error_invalid_response;
        public static final int MAP_ALREADY_EXISTS = R.string.error_map_already_exists;
        /** Put before the file path in a message (MapInfo), so it is the text itself. */
        public static final String MAP_NAME_MISSING = "The map has no name:";
        public static final int MAP_NOT_FOUND = R.string.error_map_not_found;
        public static final int MAP_NOT_SHARED = R.string.error_map_not_shared;
        public static final int MAP_PUBLISH_FAILED = R.string.error_map_publish_failed;
        public static final int MAP_UPDATE_FAILED = R.string.error_map_update_failed;
        public static final int MAP_UPLOAD_FAILED = R.string.error_map_upload_failed;
        /**
         * Resolves to error_network rather than an error_map_ string.
         */
        public static final int NETWORK_ERROR = R.string.error_network;
        public static final int POINTS_ARCHIVE_EMPTY = R.string.error_map_points_archive_empty;
        public static final int POINTS_DOWNLOAD_FAILED = R.string.error_map_points_download_failed;
        public static final int POINTS_READ_FAILED = R.string.error_map_points_read_failed;
        public static final int POINTS_UPLOAD_FAILED = R.string.error_map_points_upload_failed;
        public static final int SAVE_FAILED = R.string.error_map_save_failed;
        public static final int SERIALIZATION_ERROR = R.string.error_map_serialization;
        /**
         * Resolves to error_server rather than an error_map_ string.
         */
        public static final int SERVER_ERROR = R.string.error_server;
        public static final int THUMB_UPLOAD_FAILED = R.string.error_map_thumb_upload_failed;
        public static final int TILE_COMPRESS_FAILED = R.string.error_map_tile_compress_failed;
        public static final int TILE_WRITE_FAILED = R.string.error_map_tile_write_failed;
        public static final int UPDATE_IN_PROGRESS = R.string.error_map_update_in_progress;

        private MapError() {
        }
    }

    /**
     * These ids name raw files, so they are read as streams and not passed to getString.
     */
    public static final class RawResources {
        /** Same format as the online.json the server sends (OnlineMapSource.parseMapTypes). */
        public static final int onlineMaps = R.raw.online_maps;

        private RawResources() {
        }
    }

    /**
     * Only the nested classes carry values, so ErrorCodes itself is never created.
     */
    private ErrorCodes() {
    }
}
