/*
 * Serializes a Track to a GPX 1.1 document on the caller's stream. Track events become waypoints,
 * then one trk element holds the points in segments, each point with its elevation, time, optional
 * geoid height and a Garmin extension block. While writing points it reports percent progress
 * through the optional filter callback. The stats file, when present, is appended in the root
 * extensions element before the document is closed and flushed.
 */
package com.sylatra;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes events of type 1 as waypoints, then one trk whose points carry speed and heart rate
 * in Garmin TrackPointExtension. Stats go in a trailing extensions block.
 */
public class GpxTrackExporter  extends TrackExporter {
    @Override
    public String getMimeType() { return "application/gpx+xml"; }

    @Override
    public String getFileExtension() { return ".gpx"; }

    @Override
    public void writeContent(Context context, CoordinateFormat.ExportOptions exportOptions, Track track, OutputStream stream, Track.Filter fileExportFilterListener) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        // Enables indented output; setOutput must come before startDocument so the declaration is
        // written to the stream.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.setOutput(stream, "UTF-8");
        serializer.startDocument("UTF-8", true);

        // Prefixes are declared before the root tag so their xmlns declarations appear on the gpx
        // element.
        serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        serializer.setPrefix("gpxtpx", "http://www.garmin.com/xmlschemas/TrackPointExtension/v2");
        serializer.setPrefix("trailmaps", "http://www.trailmaps.example/gpx");

        serializer.startTag("", "gpx");
        serializer.attribute("", "version", "1.1");
        serializer.attribute("", "creator", "TrailMaps for Android");
        // The GPX namespace is written as a plain xmlns attribute while tags use the empty
        // namespace, so all elements come out unprefixed in the GPX namespace.
        serializer.attribute("", "xmlns", "http://www.topografix.com/GPX/1/1");
        serializer.attribute("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v2 http://www8.garmin.com/xmlschemas/TrackPointExtensionv2.xsd http://www.trailmaps.example/gpx http://www.trailmaps.example/gpx/trailmaps.xsd");

        for(TrackEvent event : track.getEvents()) {
            // Only events of type 1 are exported as waypoints; any other type is skipped.
            if (event.type != 1) { continue; }

            serializer.startTag("", "wpt")
                    .attribute("", "lat", Double.toString(roundCoordinate(event.getLatitude())))
                    .attribute("", "lon", Double.toString(roundCoordinate(event.getLongitude())));
            // Elevation is truncated toward zero by the int cast, e.g. 1234.9 becomes 1234 and
            // -3.7 becomes -3.
            serializer.startTag("", "ele").text(Integer.toString((int)event.getAltitude())).endTag("", "ele");
            serializer.startTag("", "time").text(formatTimestamp(event.getTime())).endTag("", "time");
            if (event.title != null) {
                serializer.startTag("", "name");
                // CDATA keeps titles containing characters such as < or & intact without escaping.
                serializer.cdsect(event.title);
                serializer.endTag("", "name");
            }
            serializer.endTag("", "wpt");
        }

        serializer.startTag("", "trk");
        serializer.startTag("", "name");
        serializer.cdsect(track.getName(context));
        serializer.endTag("", "name");

        serializer.startTag("", "desc");
        serializer.cdsect(track.describe(context, exportOptions, true));
        serializer.endTag("", "desc");

        serializer.startTag("", "trkseg");

        // Holds the last geoid height written; starting at 0 means points whose offset is 0 before
        // any nonzero value emit no geoidheight element.
        int geoid = 0;

        int total = track.getPoints().size();
        int current = 0;
        for(TrackPoint tp : track.getPoints()) {
            if (fileExportFilterListener != null) {
                // Progress uses the index before increment, so the first point reports 0 and with
                // 250 points the last reports 249*100/250 = 99; an empty track never enters the
                // loop, so total is never divided by zero.
                fileExportFilterListener.accept(current * 100/total);
            }
            current++;
            // A GpsLocation point closes the current segment and opens a new one, except for the
            // first point, which goes into the segment already opened so no empty trkseg is
            // written.
            if (tp instanceof GpsLocation && current > 1) {
                serializer.endTag("", "trkseg");
                serializer.startTag("", "trkseg");
            }

            serializer.startTag("", "trkpt")
                    .attribute("", "lat", Double.toString(roundCoordinate(tp.getLatitude())))
                    .attribute("", "lon", Double.toString(roundCoordinate(tp.getLongitude())));
            serializer.startTag("", "ele").text(Integer.toString((int)tp.getAltitude())).endTag("", "ele");
            serializer.startTag("", "time").text(formatTimestamp(tp.getTime())).endTag("", "time");

            // Geoid height is truncated to whole units and written only when it differs from the
            // last written value, e.g. offsets 47, 47, 48 are written at the first and third
            // points.
            int offset = (int)tp.geoidHeight;
            if (offset != geoid) {
                serializer.startTag("", "geoidheight").text(Integer.toString(offset)).endTag("", "geoidheight");
                geoid = offset;
            }

            serializer.startTag("", "extensions");
            serializer.startTag("", "gpxtpx:TrackPointExtension");
            serializer.startTag("", "gpxtpx:speed");
            // Speed is rounded to two decimals, e.g. 3.14159 becomes 3.14.
            double roundedSpeed = Math.round(tp.getSpeed() * 100.0) / 100.0;
            serializer.text(Double.toString(roundedSpeed));
            serializer.endTag("", "gpxtpx:speed");
            // Heart rate is written only when positive; 0 or less leaves out the hr element.
            if (tp.heartRate > 0) {
                serializer.startTag("", "gpxtpx:hr");
                serializer.text(Integer.toString(tp.heartRate));
                serializer.endTag("", "gpxtpx:hr");
            }
            serializer.endTag("", "gpxtpx:TrackPointExtension");
            serializer.endTag("", "extensions");
            serializer.endTag("", "trkpt");
        }

        serializer.endTag("", "trkseg");
        serializer.endTag("", "trk");

        // Add stats in the <extensions> block of the gpx file
        File skiTrackStatsFile = track.getStatsFile();
        // Stats are appended only when the file exists; a load or write failure is logged and the
        // gpx element is still closed below.
        if (skiTrackStatsFile.exists()) {
            try {
                SkiTrackStats skiTrackStats = new SkiTrackStats();
                skiTrackStats.load(skiTrackStatsFile, "");

                serializer.startTag("", "extensions");
                // Stats elements are written in the trailmaps namespace declared on the root.
                skiTrackStats.writeXml(serializer, "http://www.trailmaps.example/gpx");
                serializer.endTag("", "extensions");
            } catch (XmlPullParserException | IOException xe) {
                SylatraLog.logErrorWithThrowable("TrackExportGpx", "error exporting stats", xe);
            }
        }

        serializer.endTag("", "gpx");
        serializer.endDocument();

        // Flushes buffered output into the stream; the stream is not closed here and stays owned
        // by the caller.
        serializer.flush();
    }
}
