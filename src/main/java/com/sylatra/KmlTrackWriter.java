/*
 * Serializes a track as a KML 2.2 document and writes it straight to the caller's stream through
 * an XmlSerializer. writeContent emits its parts in this order: shared Style elements, a start
 * placemark, a placemark holding a gx:Track of timestamped coordinates, a LineString placemark
 * over the same points with altitude, one placemark per event of type 1, and an end placemark.
 * addPlacemark writes each single-point placemark. Every styleUrl value such as "#green-circle"
 * points back to a Style id declared at the top of the Document. The two getters report the file
 * suffix and MIME type for this format.
 */
package com.sylatra;

import android.content.Context;
import android.location.Location;
import android.util.Xml;

import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class KmlTrackWriter extends TrackExporter {

  /**
   * Writes one point placemark with a CDATA name, a style reference, a timestamp and a single
   * coordinate. Callers pass latitude before longitude, but KML coordinates put longitude first,
   * so the coordinates text swaps them: lat 48.1 and lon 11.5 come out as "11.5,48.1" after the
   * inherited rounding.
   */
  private void addPlacemark(XmlSerializer xml, String title, double lat, double lon, long time, String styleId)
      throws IOException {
    xml.startTag("", "Placemark");

    xml.startTag("", "name");
    // CDATA keeps characters such as < or & in a user-supplied title from being read as markup.
    xml.cdsect(title);
    xml.endTag("", "name");

    // The leading # turns styleId into a reference to a Style id declared earlier in the same
    // Document.
    xml.startTag("", "styleUrl").text("#" + styleId).endTag("", "styleUrl");

    xml.startTag("", "when").text(formatTimestamp(time)).endTag("", "when");

    xml.startTag("", "Point");
    xml.startTag("", "coordinates").text(roundCoordinate(lon) + "," + roundCoordinate(lat)).endTag("", "coordinates");
    xml.endTag("", "Point");

    xml.endTag("", "Placemark");
  }

  /**
   * The track must have at least one point, because the start and end placemarks fetch the first
   * and last point with get, and get throws on an empty list. progressFilter may be null; when it
   * is set, it receives one percentage per point. The stream is flushed here but never closed, so
   * the caller still owns it.
   */
  @Override
  public void writeContent(Context context, CoordinateFormat.ExportOptions options, Track track, OutputStream out,
      Track.Filter progressFilter)
      throws IOException {
    XmlSerializer xml = Xml.newSerializer();
    // The indent-output feature makes the serializer pretty-print the nested elements.
    xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    xml.setOutput(out, "UTF-8");
    xml.startDocument("UTF-8", Boolean.TRUE);

    // The namespace declarations are written as ordinary attributes, and later prefixed names such
    // as gx:Track are passed in as literal names. The gx prefix therefore resolves only through
    // this xmlns:gx attribute.
    xml.startTag("", "kml")
        .attribute("", "xmlns", "http://www.opengis.net/kml/2.2")
        .attribute("", "xmlns:gx", "http://www.google.com/kml/ext/2.2")
        .attribute("", "xmlns:kml", "http://www.opengis.net/kml/2.2")
        .attribute("", "xmlns:atom", "http://www.w3.org/2005/Atom");
    xml.startTag("", "Document");

    xml.startTag("", "name").text(track.getName(context)).endTag("", "name");

    // Styling

    xml.startTag("", "Style").attribute("", "id", "check-hide-children");
    // By the KML standard, checkHideChildren lists a feature as one entry whose children cannot be
    // toggled one by one.
    xml.startTag("", "ListStyle");
    xml.startTag("", "listItemType").text("checkHideChildren").endTag("", "listItemType");
    xml.endTag("", "ListStyle");
    xml.endTag("", "Style");

    xml.startTag("", "Style").attribute("", "id", "green-circle");
    xml.startTag("", "IconStyle");
    xml.startTag("", "scale").text("1.3").endTag("", "scale");
    xml.startTag("", "Icon");
    xml.startTag("", "href").text("http://maps.google.com/mapfiles/kml/paddle/grn-circle.png").endTag("", "href");
    xml.endTag("", "Icon");
    // hotSpot gives, in pixels, the point of the icon image that sits exactly on the coordinate.
    xml.startTag("", "hotSpot")
        .attribute("", "x", "32")
        .attribute("", "y", "1")
        .attribute("", "xunits", "pixels")
        .attribute("", "yunits", "pixels");
    xml.endTag("", "hotSpot");
    xml.endTag("", "IconStyle");
    xml.endTag("", "Style");

    xml.startTag("", "Style").attribute("", "id", "red-circle");
    xml.startTag("", "IconStyle");
    xml.startTag("", "scale").text("1.3").endTag("", "scale");
    xml.startTag("", "Icon");
    xml.startTag("", "href").text("http://maps.google.com/mapfiles/kml/paddle/red-circle.png").endTag("", "href");
    xml.endTag("", "Icon");
    xml.startTag("", "hotSpot")
        .attribute("", "x", "32")
        .attribute("", "y", "1")
        .attribute("", "xunits", "pixels")
        .attribute("", "yunits", "pixels");
    xml.endTag("", "hotSpot");
    xml.endTag("", "IconStyle");
    xml.endTag("", "Style");

    xml.startTag("", "Style").attribute("", "id", "ylw-pushpin");
    xml.startTag("", "IconStyle");
    xml.startTag("", "scale").text("1.3").endTag("", "scale");
    xml.startTag("", "Icon");
    xml.startTag("", "href").text("http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png").endTag("", "href");
    xml.endTag("", "Icon");
    xml.startTag("", "hotSpot").attribute("", "x", "20").attribute("", "y", "2").attribute("", "xunits", "pixels")
        .attribute("", "yunits", "pixels");
    xml.endTag("", "hotSpot");
    xml.endTag("", "IconStyle");
    xml.endTag("", "Style");

    xml.startTag("", "Style").attribute("", "id", "ylw-line");
    xml.startTag("", "LineStyle");
    // KML colors are aabbggrr hex, so the leading 7f sets this line to about half opacity.
    xml.startTag("", "color").text("7f00ffff").endTag("", "color");
    xml.startTag("", "width").text("4").endTag("", "width");
    xml.endTag("", "LineStyle");
    xml.endTag("", "Style");

    // Start Placemark

    Location start = track.getPoints().get(0);
    // The start placemark uses the first point's position and time with the green style declared
    // above.
    addPlacemark(xml, context.getString(ExportResources.Strings.kml_start), start.getLatitude(), start.getLongitude(),
        start.getTime(), "green-circle");

    // Route Placemark

    xml.startTag("", "Placemark");

    xml.startTag("", "name").text(track.getName(context)).endTag("", "name");

    xml.startTag("", "styleUrl").text("#check-hide-children").endTag("", "styleUrl");

    // Style map with a normal and a highlight style for the track
    xml.startTag("", "StyleMap");
    // In the highlight pair below, the icon scale grows from 1 to 1.33 and the line width from 3
    // to 4, while both colors stay the same.
    xml.startTag("", "Pair");
    xml.startTag("", "key").text("normal").endTag("", "key");
    xml.startTag("", "Style");
    xml.startTag("", "IconStyle");
    xml.startTag("", "scale").text("1").endTag("", "scale");
    xml.startTag("", "Icon");
    xml.startTag("", "href").text("http://maps.google.com/mapfiles/kml/shapes/track.png").endTag("", "href");
    xml.endTag("", "Icon");
    xml.endTag("", "IconStyle");
    xml.startTag("", "LineStyle");
    xml.startTag("", "color").text("ff40c4ff").endTag("", "color");
    xml.startTag("", "width").text("3").endTag("", "width");
    xml.endTag("", "LineStyle");
    xml.endTag("", "Style");
    xml.endTag("", "Pair");

    xml.startTag("", "Pair");
    xml.startTag("", "key").text("highlight").endTag("", "key");
    xml.startTag("", "Style");
    xml.startTag("", "IconStyle");
    xml.startTag("", "scale").text("1.33").endTag("", "scale");
    xml.startTag("", "Icon");
    xml.startTag("", "href").text("http://maps.google.com/mapfiles/kml/shapes/track.png").endTag("", "href");
    xml.endTag("", "Icon");
    xml.endTag("", "IconStyle");
    xml.startTag("", "LineStyle");
    xml.startTag("", "color").text("ff40c4ff").endTag("", "color");
    xml.startTag("", "width").text("4").endTag("", "width");
    xml.endTag("", "LineStyle");
    xml.endTag("", "Style");
    xml.endTag("", "Pair");

    xml.endTag("", "StyleMap");

    xml.startTag("", "gx:balloonVisibility").text("1").endTag("", "gx:balloonVisibility");

    // gx:Track interleaves one when element and one gx:coord element per point, in list order.
    // gx:coord separates longitude and latitude with a space and carries no altitude, unlike the
    // comma form used in the coordinates elements.
    xml.startTag("", "gx:Track");
    int progressCount = 0;
    int progressTotal = track.getPoints().size();
    for (Location loc : track.getPoints()) {
      if (progressFilter != null) {
        // The percentage is taken before the current point is counted, using integer division, so
        // with 4 points the filter receives 0, 25, 50 and 75 and never 100.
        progressFilter.accept((progressCount * 100) / progressTotal);
      }
      progressCount++;

      xml.startTag("", "when").text(formatTimestamp(loc.getTime())).endTag("", "when");
      xml.startTag("", "gx:coord").text(roundCoordinate(loc.getLongitude()) + " " + roundCoordinate(loc.getLatitude()))
          .endTag("", "gx:coord");
    }

    // ExtendedData sits inside gx:Track after all the coordinates and repeats the track name as a
    // named Data value.
    xml.startTag("", "ExtendedData");
    xml.startTag("", "Data").attribute("", "name", "name");
    xml.startTag("", "value").text(track.getName(context)).endTag("", "value");
    xml.endTag("", "Data");
    xml.endTag("", "ExtendedData");

    xml.endTag("", "gx:Track");

    // The TimeSpan is bounded by the track's getStartTime and getEndTime values, not by the
    // individual point timestamps.
    xml.startTag("", "TimeSpan");
    xml.startTag("", "begin").text(formatTimestamp(track.getStartTime())).endTag("", "begin");
    xml.startTag("", "end").text(formatTimestamp(track.getEndTime())).endTag("", "end");
    xml.endTag("", "TimeSpan");
    xml.endTag("", "Placemark");

    // LineString

    xml.startTag("", "Placemark");

    xml.startTag("", "name").text(track.getName(context)).endTag("", "name");

    xml.startTag("", "styleUrl").text("#ylw-line").endTag("", "styleUrl");

    xml.startTag("", "LineString");

    xml.startTag("", "extrude").text("0").endTag("", "extrude");
    xml.startTag("", "tessellate").text("1").endTag("", "tessellate");
    // With clampToGround and tessellate 1, the line is draped on the terrain and follows the
    // earth's curve between points, so the altitude values do not affect how it is drawn.
    xml.startTag("", "altitudeMode").text("clampToGround").endTag("", "altitudeMode");
    xml.startTag("", "coordinates");

    // Builds all tuples in one string so the coordinates element gets a single text node, with one
    // longitude,latitude,altitude tuple per line.
    StringBuilder tag = new StringBuilder();
    for (Location loc : track.getPoints()) {
      tag.append(roundCoordinate(loc.getLongitude()));
      tag.append(',');
      tag.append(roundCoordinate(loc.getLatitude()));
      tag.append(',');
      // The int cast truncates toward zero, so an altitude of 523.8 becomes 523 and -3.7 becomes
      // -3.
      tag.append((int) loc.getAltitude());
      tag.append('\n');
    }
    xml.text(tag.toString());

    xml.endTag("", "coordinates");
    xml.endTag("", "LineString");

    xml.startTag("", "TimeSpan");
    xml.startTag("", "begin").text(formatTimestamp(track.getStartTime())).endTag("", "begin");
    xml.startTag("", "end").text(formatTimestamp(track.getEndTime())).endTag("", "end");
    xml.endTag("", "TimeSpan");

    xml.endTag("", "Placemark");

    // Events

    for (TrackEvent event : track.getEvents()) {
      // Only events whose type is 1 get a pushpin placemark; every other event is left out of the
      // file.
      if (event.type == 1) {
        addPlacemark(xml, event.title, event.getLatitude(), event.getLongitude(), event.getTime(), "ylw-pushpin");
      }
    }

    // End Placemark

    Location end = track.getPoints().get(track.getPoints().size() - 1);
    // The end placemark uses the last point, so on a one-point track the start and end placemarks
    // fall on the same spot.
    addPlacemark(xml, context.getString(ExportResources.Strings.kml_end), end.getLatitude(), end.getLongitude(),
        end.getTime(), "red-circle");

    // Final tags

    xml.endTag("", "Document");
    xml.endTag("", "kml");
    // flush pushes any buffered serializer output into out.
    xml.flush();
  }

  @Override
  public String getFileExtension() {
    // The returned extension includes its leading dot.
    return ".kml";
  }

  @Override
  public String getMimeType() {
    // This is the standard MIME type for KML files.
    return "application/vnd.google-earth.kml+xml";
  }
}
