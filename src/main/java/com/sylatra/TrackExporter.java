/*
 * Chooses a track writer by MIME type, KML for the KML type and GPX for anything else, and holds
 * the helpers that writers share: coordinate rounding, UTC ISO 8601 timestamps, the output path in
 * the tracks directory and a staleness check. Subclasses supply writeContent, the file extension
 * and the MIME type. writeToFile opens a buffered stream and hands it to writeContent.
 * isExportNeeded compares file modification times so that a caller can skip an export that is up
 * to date.
 */
package com.sylatra;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import com.sylatra.CoordinateFormat.ExportOptions;

/**
 * Saves a track in the most appropriate format.
 */
public abstract class TrackExporter {

    /**
     * The literal 'Z' in the pattern is correct only because the static block sets the zone to
     * GMT; the two must change together.
     */
    private static final DateFormat ISO_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    static {
        ISO_TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Only an exact match of the KML MIME string selects KML; any other value, including null,
     * gets GPX. Calling equals on the literal keeps a null argument from throwing.
     */
    public static TrackExporter forMimeType(String mimeType) {
        if ("application/vnd.google-earth.kml+xml".equals(mimeType)) {
            return new KmlTrackWriter();
        } else {
            return new GpxTrackExporter();
        }
    }

    // show seven decimal digits longitude: 1.12345678 => 1.1234568
    static double roundCoordinate(double coord) {
        // Math.round rounds halves up, so 0.00000005 becomes 1E-7 while -0.00000005 becomes 0.0.
        return Math.round(coord * 1E7) / 1E7;
    }

    static String formatTimestamp(long ts) {
        // ts is in epoch milliseconds; DateFormat.format accepts the Long as a Number of
        // milliseconds.
        return  ISO_TIMESTAMP_FORMAT.format(ts);    // ISO 8601 RFC 3339
    }

    public void writeToFile(Context context, ExportOptions exportOptions, Track track, File outputFile, Track.Filter filter) throws IOException {
        // FileOutputStream truncates an existing file. try-with-resources flushes and closes the
        // buffer even if writeContent throws, which can leave a partly written file.
        try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            writeContent(context, exportOptions, track, stream, filter);
        }
    }

    public File getOutputFile(Context context, Track track) {
        File tracksDir = AppDirectories.INSTANCE.getTracksDir();
        // The name comes from the track and the extension from the subclass, so GPX and KML
        // exports of the same track get separate files.
        return new File(tracksDir, track.getFileName(context) + getFileExtension());
    }

    /**
     * An export is needed when the output is missing, or when the track file or an existing stats
     * file is newer; e.g. an output written at 1000 with the track at 900 and stats at 1200
     * returns true. A missing stats file is skipped, and a missing track file reports time 0, so
     * it never counts as newer.
     */
    public boolean isExportNeeded(Context context, Track track) {
        File gpxFile = getOutputFile(context, track);
        if (!gpxFile.exists()) {
            return true;
        } else {
            long gpxTimestamp = gpxFile.lastModified();

            File trackFile = track.getFile();
            if (trackFile.lastModified() > gpxTimestamp) {
                return true;
            }

            File statsFile = track.getStatsFile();
            if (statsFile.exists() && statsFile.lastModified() > gpxTimestamp) {
                return true;
            }
        }

        return false;
    }

    public abstract void writeContent(Context context, ExportOptions exportOptions, Track track, OutputStream outputStream, Track.Filter filter) throws IOException;

    public abstract String getFileExtension();

    public abstract String getMimeType();
}
