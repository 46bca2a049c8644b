package com.sylatra;

/**
 * String resource ids of account and meeting errors, passed to ServerException.
 */
public final class ErrorCodes2 {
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

    private ErrorCodes2() {
    }
}
