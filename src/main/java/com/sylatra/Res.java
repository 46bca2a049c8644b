package com.sylatra;

/**
 * String resource ids MeetingInfo uses for replies, relative times and errors.
 */
public final class Res {
    public static final class Strings {
        public static final int ACCEPTED = R.string.meeting_reply_accepted;
        public static final int REJECTED = R.string.meeting_reply_rejected;
        public static final int MAYBE = R.string.meeting_reply_maybe;
        public static final int ORGANIZER = R.string.meeting_reply_organizer;
        public static final int NO_RESPONSE = R.string.meeting_reply_none;
        public static final int TIME_AGO = R.string.time_ago;
        public static final int TIME_FROM_NOW = R.string.time_from_now;
        public static final int CANCELLED = R.string.lbl_meeting_cancelled;
        public static final int SERVER_ERROR = R.string.error_server;

        private Strings() {
        }
    }

    private Res() {
    }
}
