/*
 * Keeps an in-memory list of MapInfo records that is read from and written to XML with a maps root
 * holding one map element per record. load hands a file parser to parse, which appends each map
 * and records the total, version and stime attributes, while save wraps write in the root element.
 * merge folds a freshly parsed list in by id and state. Lookup and sort helpers rank maps by
 * distance, time, longitude or name, and centroid and filterNear skip OnlineMapSource.INSTANCE.
 * MapsObservable fans update and replace events out to registered MapsListener instances.
 */
package com.sylatra;

import android.database.Observable;
import android.location.Location;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Maintains a list of Map records, persisted as XML files.
 */
public class MapList extends ArrayList<MapInfo> {

    /**
     * Parsed from the total attribute and overwritten by merge.
     */
    protected int total;
    /**
     * Parsed from the version attribute, while write emits the constant 6 rather than this field.
     */
    protected int version = 0;
    /**
     * Parsed from stime, written back by write and overwritten by merge.
     */
    protected long serverTime;
    protected boolean changed;

    /**
     * Ascending ratio, which sortByDistance and nearest fill with distances, so the closest map
     * sorts first.
     */
    private static int compareByDistance(MapInfo m1, MapInfo m2) {
        return Double.compare(m1.ratio, m2.ratio);
    }
	
	/**
	 * Compares two maps based on file modification time, descending.
	 */
	private static int compareByTime(MapInfo m1, MapInfo m2) {
        long t1 = m1.fileTimeCopy;
        long t2 = m2.fileTimeCopy;
        // Larger, newer times return -1 so they sort first; equal times return 0, and the stable
        // Collections.sort keeps their existing order.
        if (t1 == t2)
            return 0;
        else if (t1 > t2)
            return -1;
        else
            return 1;
	}
	
	private static int compareByLongitude(MapInfo m1, MapInfo m2) {
		// Ascending longitude of the map info; Double.compare gives a total order even for NaN.
		return Double.compare(m1.getInfo().lon, m2.getInfo().lon);
	}
	
	private static int compareByName(MapInfo m1, MapInfo m2) {
		// Case-insensitive, so "alps" and "Alps" compare equal and keep their relative order.
		return m1.getName().compareToIgnoreCase(m2.getName());
	}
	
	public MapList() {
		// Do nothing
	}
	
	/**
	 * Creates the list from data in a file with raw XML data.
	 */
	public void load(File file) throws IOException, XmlPullParserException, ServerException {

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();

		// try-with-resources closes the reader even when parse throws.
		try (Reader r = new FileReader(file)) {
			parser.setInput(r);

            parse(parser);
        }
	}

    /**
     * Parser for &lt;maps&gt; XmlPull.
     */
    public void parse(XmlPullParser parser) throws ServerException, IOException, XmlPullParserException {

        // parse never clears the list, so parsing twice into the same MapList appends duplicates.
        String name;
        // loop over all xml elements until the end of the document

        for (int eventType = parser.getEventType(); (eventType != XmlPullParser.END_DOCUMENT); eventType = parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();

                    // An error element aborts by throwing the exception built from it; maps added
                    // earlier stay in the list.
                    if ("error".equals(name)) {
                        throw ServerException.fromXml(parser);
                    } else if ("map".equals(name)) {
                        MapInfo info = new MapInfo();
                        info.parseInfo(parser);
                        add(info);
                    } else if ("maps".equals(name)) {
                        try {
                            // Each attribute is parsed in its own try, so a missing one (null
                            // makes parseInt throw) or a malformed one leaves that field unchanged
                            // without affecting the others.
                            total = Integer.parseInt(parser.getAttributeValue(null, "total"), 10);
                        } catch(Exception ex) {
                            // Do nothing
                        }
                        try {
                            version = Integer.parseInt(parser.getAttributeValue(null, "version"), 10);
                        } catch(Exception ex) {
                            // Do nothing
                        }
                        try {
                            serverTime = Long.parseLong(parser.getAttributeValue(null, "stime"), 10);
                        } catch(Exception ex) {
                            // Do nothing
                        }
                    }
                    break;

                default:
                    // do nothing
                    break;
            }
        }
    }
	
	/**
	 * Returns the center of location (centroid) of all the maps.
	 */
	public Location centroid() {
		// Plain arithmetic mean of latitudes and longitudes: maps at (10, 20) and (20, 40) give
		// (15, 30).
		double lat = 0;
		double lon = 0;
		Iterator<MapInfo> it = iterator();
		int count = 0;
		while (it.hasNext()) {
			MapInfo km = it.next();
            // Identity check excludes the shared online source, which would otherwise skew the
            // average.
            if (km == OnlineMapSource.INSTANCE) {
                continue;
            }
			count++;
			lat += km.getInfo().lat;
			lon += km.getInfo().lon;
		}
		Location cp = new Location("");
		cp.setLatitude(lat / (double)count);
		cp.setLongitude(lon / (double)count);
		return cp;
	}
	
	/**
	 * Find the one that has been updated most recently.
	 */
	public MapInfo newest() {
		// An empty list yields null.
		if (size() == 0) return null;
		
		MapInfo m = get(0);
		for (MapInfo k : this) {
			// Strict comparison means that among equal times the earliest entry in list order
			// wins.
			if (k.fileTimeCopy > m.fileTimeCopy)
				m = k;
		}
		
		return m;
	}
	
	public void sortByDistance(Location pos) {
        for (MapInfo km : this) {
            // Location.distanceTo gives metres; the value overwrites ratio on the same MapInfo
            // objects that other lists may share.
            km.ratio = km.getLocation().distanceTo(pos);
        }
		Collections.sort(this, MapList::compareByDistance);
	}
	
	public void sortByTime() {
		Collections.sort(this, MapList::compareByTime);
	}
	
	public void sortByLongitude() {
		Collections.sort(this, MapList::compareByLongitude);
	}
	
	public void sortByName() {
		Collections.sort(this, MapList::compareByName);
	}
	
	public void save(File f) throws IOException {
        final XmlSerializer serializer = Xml.newSerializer();
        try (Writer w = new FileWriter(f.getAbsolutePath())) {
            serializer.setOutput(w);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "maps");

            // write adds attributes first, so it must run right after startTag and before any
            // child element.
            write(serializer);

            serializer.endTag("", "maps");

            serializer.endDocument();
       }
    }
	
	public void write(XmlSerializer serializer) throws IOException {
        // XmlSerializer only accepts attributes before any content of the current tag, which is
        // why these precede the map children.
        serializer.attribute("", "stime", Long.toString(serverTime));
        serializer.attribute("", "version", Integer.toString(6));
        for (MapInfo km : this) {

            serializer.startTag("", "map");

            km.writeInfo(serializer);

            serializer.endTag("", "map");
        }
    }

	/**
	 * Merge the argument with this. Active maps that are not in the list are added to the end
	 * of the list, active maps already in the list are updated, and maps that are no longer
	 * active are removed.
	 * 
	 * @return true if changed
	 */
	public boolean merge(MapList maplist) {
		
		// Check if it's unchanged
		this.serverTime = maplist.serverTime;
		// Both fields are copied before the empty check, so an empty incoming list still updates
		// them while returning false.
		this.total = maplist.total;
		if (maplist.isEmpty()) return false;

		// With a and b held and a(state A), b(other), c(A) incoming, a is updated in place, b is
		// removed and c (the incoming object itself) is appended.
		for (MapInfo km : maplist) {
			MapInfo m = findById(km.getId());
			if (m == null) {
				if ("A".equals(km.getInfo().state)) {
					add(km);
				}
			} else {
				if ("A".equals(km.getInfo().state)) {
					// Copying into the existing record keeps its object identity for anyone
					// already holding it.
					m.getInfo().copyFrom(km.getInfo());
				} else {
					remove(m);
				}
			}
		}
		// Returns true whenever the incoming list is non-empty, even when nothing actually
		// differed.
		return true;
	}
	
	public MapInfo findAt(double lat, double lon) {
		// Search radius is 10e3, that is 10000, in the units returned by
		// GeoUtils.distanceMeters.
		MapInfo best = nearest(lat, lon, 10e3);
        if (best == null)
            return null;
        // pi only receives findNearest's output; just the boolean is used here.
        MapInfo.MapPoint pi = new MapInfo.MapPoint(0, 0);
        // The nearest candidate is returned only when its own findNearest also accepts the point.
        if (best.findNearest(lat, lon, pi))
		    return best;
        else
            return null;
	}
	
	public MapInfo nearest(double lat, double lon, double dist) {
		MapInfo ret = null;
		Iterator<MapInfo> kmi = this.iterator();
		while (kmi.hasNext()) {
			MapInfo km = kmi.next();
            UserMap dls = km.getInfo();
			double d = GeoUtils.distanceMeters(lat, lon, dls.lat, dls.lon);
			// dist shrinks to each accepted distance and <= lets ties go to later maps: with limit
			// 10000 and maps at 8000, 3000 and 3000, the third is chosen.
			if (d <= dist) {
				ret = km;
				dist = d;
			}
		}
        // The winner's ratio is overwritten with its distance, replacing any earlier sort key.
        if (ret != null)
            ret.ratio = dist;
		return ret;
	}

    public MapInfo findByFile(File mapFile) {
        if (mapFile == null)
            return null;
        for (MapInfo mapInfo : this) {
            // File.equals compares abstract pathnames, so a relative and an absolute path to the
            // same file do not match.
            if (mapInfo.getMapFile().equals(mapFile)) {
                return mapInfo;
            }
        }
        return null;
    }

    public MapInfo findById(String id) {
        if (id == null)
            return null;
        for (MapInfo mapInfo : this) {
            // Each map is tested on id then subtitle in list order, so an earlier map whose
            // subtitle equals id wins over a later one whose id does.
            if(mapInfo.getId() != null && mapInfo.getId().equals(id)) {
                return mapInfo;
            } else if(mapInfo.getSubtitle() != null && mapInfo.getSubtitle().equals(id)) {
                return mapInfo;
            }
        }
        return null;
    }

    /**
     * Creates a list of maps that contain argument. Ordered by distance.
     */
    public MapList filterNear(Location l) {
        MapList filteredList = new MapList();

        // A null location gives an empty list rather than an exception.
        if(l == null) {
            return filteredList;
        }

        for(MapInfo mapInfo : this) {
            if(mapInfo == OnlineMapSource.INSTANCE)
                continue;
            MapInfo.MapPoint mp = new MapInfo.MapPoint(0, 0);
            if(mapInfo.findNearest(l.getLatitude(), l.getLongitude(), mp)) {
                filteredList.add(mapInfo);
            }
        }

        // Sorting sets ratio on MapInfo objects shared with this list.
        filteredList.sortByDistance(l);

        return filteredList;
    }

    public static class MapsObservable extends Observable<MapsListener> {

        public void notifyMapUpdated(MapInfo mi) {
            // Locks the observer list that Observable guards its own registration with, so
            // registration from another thread waits until every listener has returned.
            synchronized(mObservers) {
                for (MapsListener l : mObservers) {
                    l.onMapUpdated(mi);
                }
            }
        }

        public void notifyMapsReplaced(MapList ml) {
            synchronized(mObservers) {
                for (MapsListener l : mObservers) {
                    l.onMapsReplaced(ml);
                }
            }
        }

        public void addListener(MapsListener observer) {
            // Android's Observable rejects a null or already registered observer with an
            // exception.
            registerObserver(observer);
        }
    }

    /**
     * Callbacks for a single changed map or for a whole replacement list.
     */
    public interface MapsListener {
        void onMapUpdated(MapInfo mi);
        void onMapsReplaced(MapList ml);
    }
}
