package com.sylatra;

/**
 * Resource ids Friend uses: its unknown-error message and the plurals of its accuracy text.
 */
public final class ResourceIds {
    public static final class ErrorCode {
        public static final int UNKNOWN = R.string.error_unknown;

        private ErrorCode() {
        }
    }

    public static final class AccuracyUnit {
        public static final int FEET = R.plurals.accuracy_feet;
        public static final int METERS = R.plurals.accuracy_meters;

        private AccuracyUnit() {
        }
    }

    private ResourceIds() {
    }
}
