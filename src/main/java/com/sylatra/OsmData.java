/*
 * Downloads and indexes OpenStreetMap ski data for a bounding box. Aerial lifts and pistes come
 * from the Overpass API and are cached in a file whose name comes from the box rounded outward to
 * quarter degrees. parse must run once the file exists: it builds titled Route objects whose
 * bounds meet the requested box and merges ways that share a mode and title. It then indexes the
 * points returned by each route's interpolatePoints that lie inside the box, each tied to one
 * route and sorted by latitude. queryWays uses that sorted list to find routes near a position.
 */
package com.sylatra;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OsmData {

    private final File file;

    /**
     * Routes kept by parse, after merging.
     */
    protected final ArrayList ways = new ArrayList();

    /**
     * Points from all routes, each with detail set to its route. After parse they are sorted by
     * latitude, which queryWays relies on.
     */
    protected final ArrayList nodes = new ArrayList();

    /**
     * The requested box filters routes and points. The padded box only decides what is downloaded
     * and the file name.
     */
    private final double minLat;

    private final double minLon;

    private final double maxLat;

    private final double maxLon;

    private final double paddedMinLat;

    private final double paddedMinLon;

    private final double paddedMaxLat;

    private final double paddedMaxLon;

    /**
     * Cosine of the middle latitude of the unpadded box, used to widen longitude spans, which
     * shrink toward the poles.
     */
    private final double cosMidLat;

	public OsmData(double _minLat, double _minLon, double _maxLat, double _maxLon) {
		minLat = _minLat;
		minLon = _minLon;
		maxLat = _maxLat;
		maxLon = _maxLon;

		// Round outward to 1/4-degree boundaries with an extra quarter-degree margin,
		// so nearby bboxes map to the same file.
		paddedMinLat = (double) Math.floor(_minLat * 4.0 - 1.0) / 4.0;
		paddedMinLon = (double) Math.floor(_minLon * 4.0 - 1.0) / 4.0;
		paddedMaxLat = (double) Math.ceil(_maxLat * 4.0 + 1.0) / 4.0;
		paddedMaxLon = (double) Math.ceil(_maxLon * 4.0 + 1.0) / 4.0;

		// For example, minLat 46.3 gives floor(185.2 - 1) / 4 = 46.0 and maxLat 46.4 gives
		// ceil(185.6 + 1) / 4 = 46.75. With longitudes 7.0 and 7.5 this names the file
		// N46.00E006.75-N46.75E007.75.osm, with latitudes padded to width 5 and longitudes to
		// width 6.
		String fileName = String.format(Locale.US, "%c%05.02f%c%06.02f-%c%05.02f%c%06.02f.osm",
				(paddedMinLat >= 0 ? 'N' : 'S'), Math.abs(paddedMinLat),
				(paddedMinLon >= 0 ? 'E' : 'W'), Math.abs(paddedMinLon),
				(paddedMaxLat >= 0 ? 'N' : 'S'), Math.abs(paddedMaxLat),
				(paddedMaxLon >= 0 ? 'E' : 'W'), Math.abs(paddedMaxLon));

		file = new File(AppDirectories.INSTANCE.getOsmDir(), fileName);

		double midLat = (_minLat + _maxLat) / 2;
		cosMidLat = Math.cos(Math.toRadians(midLat));
	}

	public void deleteFile() {
		// Removes the cached file, so isDownloaded turns false until download runs again.
		file.delete();
	}

	public void download() throws IOException {
		// Fetches the padded box, so the file also covers the quarter-degree margin around the
		// requested area.
		downloadOverpass(paddedMinLat, paddedMinLon, paddedMaxLat, paddedMaxLon, file.getAbsolutePath());
	}

    /**
     * Download OSM data from Overpass API
     */
    public static void downloadOverpass(double _minLat, double _minLon, double _maxLat, double _maxLon, String fileName) throws IOException {
        // Formatted with Locale.US, so decimals use a dot whatever the device locale.
        String bbox = String.format(Locale.US, "<bbox-query s=\"%f\" n=\"%f\" w=\"%f\" e=\"%f\"/>", _minLat, _maxLat, _minLon, _maxLon);
        // Selects ways tagged aerialway or piste:type in the box, then adds the nodes those ways
        // reference so parse can resolve their nd entries.
        String query = "<osm-script><union><query type=\"way\">" + bbox
                + "<has-kv k=\"aerialway\"/></query><query type=\"way\">" + bbox
                + "<has-kv k=\"piste:type\"/></query></union><union><item /><recurse type=\"way-node\"/></union><print/></osm-script>";

        byte[] data = query.getBytes(StandardCharsets.UTF_8);
        // The server base URL can be overridden with the sylatra.overpass system property.
        URL udata = new URL(System.getProperty("sylatra.overpass", "https://overpass-api.de") + "/api/interpreter");
        HttpURLConnection connection = (HttpURLConnection) udata.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(180000); // ms
        connection.setReadTimeout(180000); // ms
        connection.setAllowUserInteraction(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Length", Integer.toString(data.length));
        connection.getOutputStream().write(data);
        FileOutputStream out = new FileOutputStream(fileName);
        // Set only after the whole body is copied; otherwise the finally block deletes the partial
        // file so isDownloaded does not report it.
        boolean complete = false;
        try {
            FileUtils.copyStream(connection.getInputStream(), out);
            complete = true;
        } finally {
            out.close();
            connection.disconnect();
            if (!complete) {
                new File(fileName).delete();
            }
        }
    }

	public boolean isDownloaded() {
		return file.exists();
	}

	public HashSet queryWays(double latitude, double longitude, int type, int radius) {
		HashSet ways = new HashSet();

		// Pre-compute approximate bounding box in degrees
		double searchRadius = (radius * 360.0) / 40075160.0; // earth circumference is about 40075160 m
		// Longitude degrees are narrower away from the equator, so the span is divided by the
		// cosine. Radius 1000 m is about 0.00898 degrees of latitude; at 46 degrees, where the
		// cosine is about 0.695, that becomes about 0.0129 degrees of longitude. The search area
		// is a rectangle, not a circle.
		double searchRadiusLon = searchRadius / cosMidLat;
		double searchMinLat = latitude - searchRadius;
		double searchMaxLat = latitude + searchRadius;
		double searchMinLon = longitude - searchRadiusLon;
		double searchMaxLon = longitude + searchRadiusLon;

		// Nodes are sorted by latitude — binary search for the start of the latitude range
		GeoPoint searchPoint = new GeoPoint();
		searchPoint.latitude = searchMinLat;
		searchPoint.longitude = searchMinLon;

		// Requires nodes to have been sorted by parse with the same comparator. Only latitude is
		// compared, so the longitude set above plays no part in the search.
		int startIndex = Collections.binarySearch(nodes, searchPoint, new NodeLatitudeComparator());

		// A miss returns -(insertion point) - 1, which this turns back into the insertion point;
		// for example, -5 becomes index 4.
		if (startIndex < 0) startIndex = -startIndex - 1;

		int n = nodes.size();
		for (int i = startIndex; i < n; i++) {
			GeoPoint node = (GeoPoint) nodes.get(i);

			// Early exit: passed the latitude range
			if (node.latitude > searchMaxLat) {
				break;
			}

			if (node.detail != null && node.latitude >= searchMinLat && node.longitude >= searchMinLon && node.longitude <= searchMaxLon) {
				// Type 0 accepts every route, a positive type only routes whose isVehicleMode is
				// true, and a negative type only those where it is false.
				if (type == 0) {
					ways.add(node.detail);
				} else if (node.detail.isVehicleMode() == (type > 0)) {
					ways.add(node.detail);
				}
			}
		}

		// A HashSet, so a route with several points in range appears once; the set is empty if
		// nodes is empty.
		return ways;
	}

	/**
	 * Return last modified date of the file.
	 * @return date in milliseconds
	 */
	public long getLastModified() {
		return file.lastModified();
	}

	/**
	 * Joins a route into an earlier one with the same mode and title. Bounds are widened, a null
	 * is appended as a break between the two point runs, and the larger length is kept. Returns
	 * false when no such route exists, so the caller adds the route as new.
	 */
	private boolean mergeWay(Route toBeAdded) {
		Iterator iter = ways.iterator();
		while (iter.hasNext()) {
			Route r = (Route) iter.next();
			if (r.mode == toBeAdded.mode && r.title.equals(toBeAdded.title)) {
				r.maxX = Math.max(r.maxX, toBeAdded.maxX);
				r.minX = Math.min(r.minX, toBeAdded.minX);
				r.maxY = Math.max(r.maxY, toBeAdded.maxY);
				r.minY = Math.min(r.minY, toBeAdded.minY);
				r.points.add(null);
				r.points.addAll(toBeAdded.points);
				r.length = Math.max(r.length, toBeAdded.length);
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the file written by download, and a missing file makes FileReader throw
	 * FileNotFoundException. Routes and points are appended to the existing lists.
	 */
	public void parse() throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();

		HashMap<Long, GeoPoint> nodesMap = new HashMap<Long, GeoPoint>();

		Route way = null;

		String name, key, value;

		int waysCount = 0;
		int wayNodesCount = 0;

		Reader reader = new FileReader(file);
		try {
		parser.setInput(reader);
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				name = parser.getName();
				if ("node".equals(name)) {
					GeoPoint point = new GeoPoint();
					point.latitude = Double.parseDouble(parser.getAttributeValue(null, "lat"));
					point.longitude = Double.parseDouble(parser.getAttributeValue(null, "lon"));
					try {
						// A node whose id does not parse is logged and left out, so any way that
						// refers to it skips that point.
						nodesMap.put(Long.parseLong(parser.getAttributeValue(null, "id")), point);
					} catch (Exception e) {
						Log.e("OsmData", "node id invalid");
					}
				} else if ("way".equals(name)) {
					waysCount++;
					way = new Route();
					// The OSM way id is stored in startTime.
					way.startTime = Long.parseLong(parser.getAttributeValue(null, "id"));
				} else if ("tag".equals(name)) {
					if (way != null) {
						key = parser.getAttributeValue(null, "k");
						value = parser.getAttributeValue(null, "v");
						if (key != null && value != null) {
							// name and piste:name both set the title; whichever tag comes last
							// wins.
							if ("name".equals(key) || "piste:name".equals(key)) {
								way.title = value;
							} else if ("aerialway".equals(key)) {
								// Mode codes: 6 gondola, 7 cable_car, 8 drag_lift, t-bar, j-bar,
								// platter or rope_tow, 9 magic_carpet, and 1 any other aerialway
								// value.
								if ("gondola".equals(value)) {
									way.mode = 6;
								} else if ("cable_car".equals(value)) {
									way.mode = 7;
								} else if ("drag_lift".equals(value) || "t-bar".equals(value) || "j-bar".equals(value) || "platter".equals(value) || "rope_tow".equals(value)) {
									way.mode = 8;
								} else if ("magic_carpet".equals(value)) {
									way.mode = 9;
								} else {
									way.mode = 1;
								}
							} else if ("piste:type".equals(key)) {
								// piste:type gives mode 2 only when no earlier tag on the way set
								// a mode; a later aerialway tag still overrides it.
								if (way.mode == 0) {
									way.mode = 2;
								}
							} else if ("piste:difficulty".equals(key)) {
								// Difficulty replaces any mode already set: novice and easy give
								// 3, intermediate gives 4, and any other value gives 5.
								if ("novice".equals(value) || "easy".equals(value)) {
									way.mode = 3;
								} else if ("intermediate".equals(value)) {
									way.mode = 4;
								} else {
									way.mode = 5;
								}
							}
						}
					}
				} else if ("nd".equals(name)) {
					if (way == null) {
						// An nd with no open way is reported as a malformed file.
						throw new FileNotFoundException("nd outside of way");
					}
					long refId = Long.parseLong(parser.getAttributeValue(null, "ref"));
					GeoPoint point = nodesMap.get(refId);
					// References to nodes missing from the file are skipped, so a way can end up
					// with fewer points or none.
					if (point != null) {
						way.addPoint(point);
						wayNodesCount++;
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				name = parser.getName();
				if ("node".equals(name)) {
				} else if ("way".equals(name)) {
					// A way is kept only if it has points, a title, and bounds that overlap the
					// unpadded box. The comparisons show that minX and maxX hold latitude and minY
					// and maxY hold longitude. Untitled ways are dropped even when their points
					// lie inside the box.
					if (way != null && !way.isEmpty() && !TextUtils.isEmpty(way.title) && !(way.minX > maxLat || way.minY > maxLon || way.maxX < minLat || way.maxY < minLon)) {
						if (!mergeWay(way)) {
							ways.add(way);
						}
					}
					way = null;
				} else if ("tag".equals(name)) {
				} else if ("nd".equals(name)) {
				}
			}
			eventType = parser.next();
		}
		} finally {
			reader.close();
		}
        Log.d("OsmData", "nodesMap.count:" + nodesMap.size());
        Log.d("OsmData", "wayNodesCount:" + wayNodesCount);
        Log.d("OsmData", "ways.count:" + ways.size());
        Log.d("OsmData", "ways.count.unfiltered:" + waysCount);

		int nodesOnWays = 0;
		int resampledNodes = 0;
		int reusedNodes = 0;
		for (Iterator it = ways.iterator(); it.hasNext(); ) {
			Route w = (Route) it.next();
			nodesOnWays += w.points.size();
			// A point returned by interpolatePoints may already be tied to another route; such a
			// point is copied, so each indexed point refers to its own route.
			ArrayList newNodes = w.interpolatePoints();
			resampledNodes += newNodes.size();
			for (Iterator it2 = newNodes.iterator(); it2.hasNext(); ) {
				GeoPoint n = (GeoPoint) it2.next();
				if (n.detail != null) {
					// The node has already been used, need to copy.
					GeoPoint nn = new GeoPoint();
					nn.latitude = n.latitude;
					nn.longitude = n.longitude;
					n = nn;
					reusedNodes++;
				}
				n.detail = w;
				// Only points inside the unpadded box are indexed, while the route's own point
				// list stays whole.
				if (n.latitude >= minLat && n.latitude <= maxLat && n.longitude >= minLon && n.longitude <= maxLon) {
					nodes.add(n);
				}
			}
		}
        Log.d("OsmData", "nodes on ways:" + nodesOnWays);
        Log.d("OsmData", "resampled nodes on ways:" + resampledNodes);
        Log.d("OsmData", "reused nodes:" + reusedNodes);
        Log.d("OsmData", "nodes:" + nodes.size());
		// The sort makes the binary search in queryWays valid.
		Collections.sort(nodes, new NodeLatitudeComparator());
	}

	/**
	 * Comparator for sorting nodes by latitude.
	 */
	static class NodeLatitudeComparator implements Comparator {
		/**
		 * Double.compare orders -0.0 before 0.0 and NaN last; sorting and searching must use this
		 * same ordering.
		 */
		public int compareLatitudes(GeoPoint p1, GeoPoint p2) {
			return Double.compare(p1.latitude, p2.latitude);
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			return compareLatitudes((GeoPoint) obj1, (GeoPoint) obj2);
		}
	}
}
