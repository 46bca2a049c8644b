/*
 * Writes an XML index of a track list to a file, with one track element per track. For each track
 * it makes sure an exported copy exists, loading the track from its database and exporting only
 * when needed, then hashes that copy to form the element's id. The attributes hold display text,
 * start time, length, duration and either the rounded bounding box or a map thumbnail, plus the
 * map id when the track names a region.
 */
package com.sylatra;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class TrackXmlWriter {

    public final FileEntryList source;

    public TrackXmlWriter(FileEntryList trackList) {
        source = trackList;
    }

    public void writeTracks(Context context, CoordinateFormat.ExportOptions fileOptions, File outputFile) throws IOException {

        XmlSerializer ser = Xml.newSerializer();
        // The writer is opened before the try, so a failed open leaves nothing to close. Once it
        // is open, the finally closes it even when a track export or a serializer call throws.
        FileWriter fw = new FileWriter(outputFile.getAbsolutePath());
        try {
        ser.setOutput(fw);
        ser.startDocument("UTF-8", Boolean.TRUE);

        ser.startTag("", "tracks");
        ser.attribute("", "version", TrackManager.instance.getTracksVersion());

        // The cast assumes FileEntryList can be iterated over Track elements.
        for (Track track : (Iterable<Track>) source) {

            TrackExporter exporter = new GpxTrackExporter();

            // The output path is taken before the export check, so the hash below reads the same
            // file whether it was just rewritten or was already there.
            File file = exporter.getOutputFile(context,track);

            if (exporter.isExportNeeded(context,track)) {
                TrackDatabase db = new TrackDatabase(track.getFile());
                // The database is closed in finally, but any exception from loading or exporting
                // still propagates and ends the whole document.
                try {
                    db.openDatabase();
                    db.loadTrack(track,null);
                    exporter.writeToFile(context, fileOptions, track, file, null);
                } finally {
                    db.close();
                }
            }

            // A failed hash is only logged: the track is still written, with its id left at this
            // initial value.
            String md5 = "";
            try {
                md5 = FileUtils.md5Hex(file);
            }  catch (Exception e) {
                SylatraLog.logErrorWithThrowable("WebTrackList", "saveForWeb", e);
            }

            StringBuilder info = new StringBuilder();
            // Distance text appears only for a positive distance, and elapsed time is added only
            // inside that branch, so a zero-distance track gets empty info even if it has a
            // duration.
            if (track.distance > 0) {
                info.append(CoordinateFormat.formatDistance(track.distance, fileOptions));
                if ((track.endTime - track.startTime) > 0) {
                    info.append(" ");
                    info.append(context.getString(R.string.lbl_in_time_interval, CoordinateFormat.formatDuration(context, track.endTime - track.startTime, true)));
                }
            }

            ser.startTag("", "track");
            ser.attribute("", "id", md5);
            ser.attribute("", "name", track.getName(context));
            ser.attribute("", "info", info.toString());
            // Integer division by 1000 truncates, so a value of 1999 becomes 1.
            ser.attribute("", "time", Long.toString(track.getStartTime() / 1000));
            ser.attribute("", "length", Long.toString((long) track.getDistance()));
            ser.attribute("", "duration", Long.toString((track.getEndTime() - track.getStartTime()) / 1000));

            String mapName = track.getRegionName();
            if (mapName == null) {
                ser.attribute("", "min_lat", Double.toString(TrackExporter.roundCoordinate(track.south)));
                ser.attribute("", "min_lon", Double.toString(TrackExporter.roundCoordinate(track.west)));
                ser.attribute("", "max_lat", Double.toString(TrackExporter.roundCoordinate(track.north)));
                ser.attribute("", "max_lon", Double.toString(TrackExporter.roundCoordinate(track.east)));
            } else {
                MapInfo mapData = MapRepository.INSTANCE.getMyMaps().findById(mapName);
                if (mapData != null && mapData.info.isAvailable()) {
                    ser.attribute("", "map_thumb", mapData.getInfo().thumbUrl);
                } else {
                    ser.attribute("", "min_lat", Double.toString(TrackExporter.roundCoordinate(track.south)));
                    ser.attribute("", "min_lon", Double.toString(TrackExporter.roundCoordinate(track.west)));
                    ser.attribute("", "max_lat", Double.toString(TrackExporter.roundCoordinate(track.north)));
                    ser.attribute("", "max_lon", Double.toString(TrackExporter.roundCoordinate(track.east)));
                }
                ser.attribute("", "map_id", mapName);
            }
            ser.endTag("", "track");
        }

        ser.endTag("", "tracks");
        ser.endDocument();
        } finally {
            fw.close();
        }
    }

}
