package com.sylatra;

/**
 * String resource ids of the placemark names KmlTrackWriter gives the start and end of a track.
 */
public final class ExportResources {
    public static final class Strings {
        public static final int kml_start = R.string.kml_start;
        public static final int kml_end = R.string.kml_end;

        private Strings() {
        }
    }

    private ExportResources() {
    }
}
