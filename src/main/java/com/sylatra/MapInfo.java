/*
 * MapInfo manages one map: its UserMap record (info), its local files (map XML, encrypted points
 * archive, image, tiles, elevation grid) and its exchanges with the server. load reads the map
 * header, and ensurePoints later reads the calibration points, lazily, from the archive or from
 * the map file; save writes both back. download fetches the points first, then the image from one
 * of two URLs, then optional elevation data, then cuts PNG tiles when the server sent no tiles.
 * upload registers the map, sends the image, thumbnail and points, and then publishes it.
 * info.status holds the state (0 idle, 1 downloading, 2 generating tiles, 3 ready), and delete
 * refuses to run while it is 1 or 2.
 */
package com.sylatra;

import android.graphics.Bitmap;
import android.location.Location;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Xml;

import com.veltazo.BitmapServer;
import com.veltazo.Jpeg;
import com.veltazo.TileSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLConnection;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

public class MapInfo {
    private static final String TAG = "MapData";
    /**
     * The map XML file. load sets it, or getMapFile builds it lazily. ensurePoints reads this
     * field directly when no archive exists, so it must be set by then.
     */
    protected File file;

    /**
     * Replaced wholesale by load, setInfo and the two-argument constructor. The cached searchText
     * and location are built from it.
     */
    protected UserMap info = new UserMap();
    /**
     * Null until ensurePoints fills it. setPoints(null) makes the next getPoints read from disk
     * again.
     */
    protected TileCache points;
    boolean generating = false;
    /**
     * load sets fileTimeCopy and fileTime to the same value, and only save updates fileTime. The
     * two therefore differ once this instance has saved since it loaded.
     */
    protected long fileTimeCopy;
    protected long fileTime;

    /**
     * matchesSearch builds this once and never rebuilds it, so later changes to info's name,
     * description or keywords are not searched.
     */
    private String searchText;
    /**
     * getLocation builds this once from info.lat and info.lon and then reuses it.
     */
    private Location location;
    protected float scaleY;
    protected float scaleX;
    protected float scale;
    protected double ratio;
    /**
     * Contours built by loadShapes. It is null until they are built, and load and delete reset it
     * to null.
     */
    public TrackSegmentList loadedPlaces;
    /**
     * Guards contour building in loadShapes only. The points methods synchronize on this object's
     * own monitor instead.
     */
    private final Object lock = new Object();
    public String label;
    public String type;

    /**
     * The step values passed here are 0 (finished or idle), 1 (download), 2 (tile generation) and
     * 3 (image upload). The percent runs from 0 to 100, and this class ignores the return value.
     */
    public static interface ProgressListener {
        boolean onProgress(int step, int percent);
    }

    public MapInfo(String rev, String id) {
        info = new UserMap(rev, id);
    }

    public MapInfo() {
    }

    /**
     * A mutable pixel position. findNearest and distanceRatio use it as an out-parameter.
     */
    public static class MapPoint {
        public double x;
        public double y;

        public MapPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Returns the squared distance and skips the square root. For (0,0) to (3,4) it gives 25.
         */
        double squaredDistance(MapPoint b) {
            return (x - b.x) * (x - b.x) + (y - b.y) * (y - b.y);
        }
    }

    public String getId() {
        return info.getId();
    }

    public String getLabel() {
        return info.ski;
    }

    public int getStatus() {
        return info.status;
    }

    public String getDataPath() {
        return info.getThumbFilePath();
    }

    public String getThumbPath() {
        return info.getThumbUrl();
    }

    public String tileFileName(int x, int y, int z) {
        // For example, x=2, y=5, z=1 gives "z1x2y5.p". generateTiles writes PNG data under these
        // names.
        return "z" + z + "x" + x + "y" + y + ".p";
    }

    public String tilePath(int x, int y, int z) {
        File f = getTileDir();
        return f.getAbsolutePath() + File.separator + tileFileName(x, y, z);
    }

    /**
     * A ".t" tile bundle exists only for maps the server delivers pre-cut, and it is served
     * through ZipTileServer. Otherwise tiles come from the directory that generateTiles filled.
     * The method returns null when the bundle cannot be opened.
     */
    public TileSource createTileSource() {
        TileSource tileSource;
        if (getTempFile().exists()) {
            try {
                tileSource = new ZipTileServer(this);
            } catch (IOException e) {
                SylatraLog.logErrorWithThrowable(TAG, "failed to crete tile server for " +
                        getTempFile().getName(), e);
                tileSource = null;
            }
        }
        else
            tileSource = new TileBitmapServer(this);
        return tileSource;
    }

    public File getTileDir() {
        // Tiles go under the maps directory in tiles/<mapId>, one directory per map, and delete
        // removes it recursively.
        return new File(AppDirectories.INSTANCE.getMapsDir().getAbsolutePath(), "tiles" + File.separator + getMapId());
    }

    public String getUrlName() {
        return info.userId;
    }

    public boolean isTiled() {
        // A tile size of exactly 256 means the server holds pre-cut tiles. Any other value, 0
        // included, means the whole image is downloaded and cut locally.
        return info.tile == 256;
    }

    public boolean hasElevation() {
        return info.hasElevation;
    }

    /**
     * The order matters: points come first, and if they fail the status goes back to 0 before
     * anything else is fetched. Then come the image, the elevation grid (which may be missing),
     * and finally tile generation and save.
     */
    public void download(String uid, ProgressListener listener) throws ServerException {
        // status 1: downloading
        info.status = 1;
        info.percentLoaded = 0;
        info.installDateTime = System.currentTimeMillis();

        try {
            downloadPoints(uid);
        } catch (ServerException e) {
            info.status = 0;
            throw e;
        }

        info.status = 1;
        // the second source is only tried when the first one fails
        String[] files = new String[] { info.getUrl(), info.getS3Url() };
        // attempts counts tries. The first ServerException moves index on to the second URL, and a
        // second failure resets the status and rethrows. Success on either URL breaks out of the
        // loop.
        int index = 0;
        int attempts = 0;
        while (index < 2) {
            String source = files[index];
            attempts++;
            try {
                String destination = info.getLocalFilePath();
                if (isTiled()) {
                    // Tiled maps fetch the ".tiles" resource and store it as ".t", the name that
                    // getTempFile and createTileSource look for.
                    source = source + ".tiles";
                    destination = destination + ".t";
                }
                HttpDownloader.downloadWithProgress(source, destination, new HttpDownloader.ProgressListener() {
                    private long lastUpdate = System.currentTimeMillis();

                    @Override
                    public boolean onProgress(int percentLoaded) {
                        // A progress value is passed on only when it changed and more than 300 ms
                        // have gone by since the last one passed on. A change arriving 200 ms
                        // after the previous report is dropped, but info.percentLoaded is then
                        // also not updated.
                        if (info.percentLoaded != percentLoaded && System.currentTimeMillis() > lastUpdate + 300) {
                            lastUpdate = System.currentTimeMillis();
                            info.percentLoaded = percentLoaded;
                            listener.onProgress(1, percentLoaded);
                        }
                        return true;
                    }
                });
            } catch (ServerException e) {
                if (attempts == 2) {
                    info.status = 0;
                    listener.onProgress(0, 100);
                    throw e;
                }
                index++;
                continue;
            }
            break;
        }

        // A positive elevation value asks for the grid. If fetching it fails, the error is
        // swallowed and hasElevation stays false.
        if (info.elevation > 0) {
            info.hasElevation = false;
            try {
                HttpDownloader.downloadWithProgress(getElevationDataPath(), getElevationPath(),
                        percentLoaded -> true);
                info.hasElevation = true;
            } catch (ServerException e) {
                // the map stays usable without elevation data
            }
        }

        listener.onProgress(1, 100);

        // The finally block reports status 0 even when generateTiles or save throws. On success,
        // status 3 follows straight after.
        try {
            if (!isTiled())
                generateTiles(listener);
            save();
        } finally {
            info.status = 0;
            listener.onProgress(0, 100);
        }

        // status 3: ready
        info.status = 3;
        listener.onProgress(0, 100);

    }

    boolean hasAnyPoints() {
        // Calling getPoints loads the points from disk on first use.
        return getPoints().isValid();
    }

    public Location getLocation() {
        if (location == null) {
            location = new Location("");
            location.setLatitude(info.lat);
            location.setLongitude(info.lon);
        }
        return location;
    }

    protected UserMap getInfo() {
        return info;
    }

    /**
     * When loading fails, the failure is only logged. ensurePoints assigns a fresh TileCache
     * before it reads, so this returns a non-null, possibly empty cache, and later calls do not
     * retry the read.
     */
    public synchronized TileCache getPoints() {
        try {
            ensurePoints();
        } catch (ServerException e) {
            SylatraLog.logWarningWithThrowable("MapData", "failed to ensure points", e);
        }
        return points;
    }

    public String getName() {
        return info.name;
    }

    public String getPisteFilePath() {
        // This is the map file's path with its extension swapped for ".piste". delete removes this
        // file.
        return FileUtils.removeExtension(getMapFile().getAbsolutePath()) + ".piste";
    }

    /**
     * With fewer than 20 results, a second query at twice the radius (for example 500 becomes
     * 1000) adds each place that findByNameIgnoreCase does not match by placeId. Each place starts
     * as detailed. On a map other than the online source, a place whose projection falls outside
     * the image is marked not detailed.
     */
    public PlaceList findPlaces(Location location, int radius, String name, String type) throws ServerException {
        PlaceList list = PlaceList.fetchPlaces(location, radius, name, type);
        if (list.size() < 20) {
            PlaceList extraList = PlaceList.fetchPlaces(location, radius * 2, name, type);
            for (Place place : extraList) {
                Place old = list.findByNameIgnoreCase(place.placeId);
                if (old == null)
                    list.add(place);
            }
        }
        // One scratch point is reused for every projection, because only findNearest's boolean
        // result is used here.
        MapPoint pixel = new MapPoint(0, 0);
        for (Place place : list) {
            place.detailed = true;
            if (this != OnlineMapSource.INSTANCE && !findNearest(place.lat, place.lng, pixel)) {
                place.detailed = false;
                SylatraLog.logDebug(TAG, place.name + " not on map");
                StringBuilder s = new StringBuilder();
                for (String t : place.types) {
                    s.append(" ");
                    s.append(t);
                }
                SylatraLog.logDebug(TAG, s.toString());
            }
        }
        SylatraLog.logInfo(TAG, list.size() + " places");
        return list;
    }

    /**
     * Proceeds only when info.isLocalOnly() is true. The response must be a binary body, which is
     * saved as the compressed points file and then opened as a zip archive. The first entry is
     * parsed as points XML, and the result replaces the current points.
     */
    private void downloadPoints(String uid) throws ServerException {
        if (!info.isLocalOnly())
            throw new ServerException(ErrorCodes.MapError.MAP_NOT_SHARED);
        try {
            URLConnection conn = new RequestBuilder()
                    .setAction("DOWNLOADMAPDATA")
                    .putParam("id", info.getId())
                    .putParam("userid", uid == null ? "2" : uid)
                    .putInt("psec", 1)
                    .openConnection();
            InputStream in = conn.getInputStream();
            String type = conn.getHeaderField("Content-Type");
            // The Content-Type header must start with "binary/octet-stream". A missing or
            // different header closes the stream and is reported as bad points data.
            if (type == null || !type.startsWith("binary/octet-stream")) {
                in.close();
                throw new ServerException(ErrorCodes.MapError.BAD_POINTS_DATA);
            }
            FileOutputStream output = new FileOutputStream(getCompressedFile());
            FileUtils.copyStream(in, output);
            output.close();
            ZipFile archive = new ZipFile(getCompressedFile());
            if (archive.isEncrypted())
                archive.setPassword(info.getId() + "jaba");
            List list = archive.getFileHeaders();
            if (list == null || list.isEmpty())
                throw new ServerException(ErrorCodes.MapError.BAD_POINTS_DATA);
            // Only the first entry is read. save writes exactly one entry.
            FileHeader header = (FileHeader) list.get(0);
            try (InputStream pin = archive.getInputStream(header)) {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(pin, null);
                TileCache oldPoints = getPoints().getActivePoints();
                TileCache newPoints = new TileCache();
                newPoints.readPoints(parser);
                // The locally active points are added to the downloaded set, so points not yet
                // uploaded survive the replacement.
                newPoints.addAllPoints(oldPoints);
                setPoints(newPoints);
                SylatraLog.logInfo(TAG, "Downloaded " + newPoints.size() + " points");
            }
        } catch (ZipException e) {
            SylatraLog.logWarningWithThrowable("MapData", "downloadPoints: failed", e);
            throw new ServerException(ErrorCodes.MapError.POINTS_DOWNLOAD_FAILED, e);
        } catch (XmlPullParserException e) {
            SylatraLog.logWarningWithThrowable("MapData", "downloadPoints: failed", e);
            throw new ServerException(ErrorCodes.MapError.POINTS_DOWNLOAD_FAILED, e);
        } catch (IOException e) {
            SylatraLog.logWarningWithThrowable("MapData", "downloadPoints: failed", e);
            throw new ServerException(ErrorCodes.MapError.POINTS_DOWNLOAD_FAILED, e);
        }
    }

    public boolean isInside(double latitude, double longitude, Location location) {
        return getPoints().refineLocation(latitude, longitude, location);
    }

    /**
     * Writes the header XML to the map file. If points are loaded, it also writes them to a
     * temporary ".data" file and zips that, encrypted, into the compressed file. The temporary
     * file is deleted in every case, and fileTime is refreshed at the end.
     */
    public void save() throws ServerException {
        File mapFile = getMapFile();
        XmlSerializer serializer = Xml.newSerializer();
        try (Writer os = new FileWriter(mapFile.getAbsolutePath())) {
            serializer.setOutput(os);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "document");
            info.writeXml(serializer);
            serializer.endTag("", "document");
            serializer.endDocument();
        } catch (Exception e) {
            throw new ServerException(ErrorCodes.MapError.SAVE_FAILED, e);
        }

        if (points != null) {
            File compressedFile = getCompressedFile();
            // zip4j's addFile adds to an existing archive. Deleting the old archive first leaves
            // the new entry as the only one, which the readers take as the first header.
            compressedFile.delete();
            File tempFile = new File(compressedFile.getAbsolutePath() + ".data");
            XmlSerializer pointsSerializer = Xml.newSerializer();
            try (Writer os = new FileWriter(tempFile.getAbsolutePath())) {
                pointsSerializer.setOutput(os);
                pointsSerializer.startDocument("UTF-8", true);
                pointsSerializer.startTag("", "document");
                points.writePoints(pointsSerializer);
                pointsSerializer.endTag("", "document");
                pointsSerializer.endDocument();
                // The writer is closed before zipping so that the temporary file is complete on
                // disk. The second close made by try-with-resources does no harm.
                os.close();
                ZipFile archive = new ZipFile(compressedFile);
                ZipParameters params = new ZipParameters();
                // In zip4j these values select deflate compression at the fastest level, with
                // standard zip encryption.
                params.setCompressionMethod(8);
                params.setCompressionLevel(1);
                params.setEncryptFiles(true);
                params.setEncryptionMethod(0);
                params.setPassword(getMapId() + "jaba");
                archive.addFile(tempFile, params);
            } catch (ZipException e) {
                throw new ServerException(ErrorCodes.MapError.SAVE_FAILED, e);
            } catch (Exception e) {
                throw new ServerException(ErrorCodes.MapError.SAVE_FAILED, e);
            } finally {
                tempFile.delete();
            }
        }

        fileTime = getMapFile().lastModified();
    }

    /**
     * The pixel is written even when the method returns false. Bounds are inclusive: with sizeX
     * 1000, x=1000 passes and x=1000.5 fails. A negative coordinate or a failed projection also
     * returns false.
     */
    public boolean findNearest(double latitude, double longitude, MapPoint pixel) {
        boolean success = getPoints().project(latitude, longitude, pixel);
        if (!success)
            return false;
        if (pixel.x < 0 || pixel.y < 0)
            return false;
        if (pixel.x > info.sizeX || pixel.y > info.sizeY)
            return false;
        return true;
    }

    public void load(File mapFile) throws ServerException, IOException, XmlPullParserException {
        file = mapFile;
        fileTimeCopy = fileTime = mapFile.lastModified();
        info = new UserMap();
        info.status = 3;
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        try (Reader r = new FileReader(mapFile)) {
            parser.setInput(r);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "document".equals(parser.getName())) {
                    info.readAttributes(parser);
                    break;
                }
                eventType = parser.next();
            }
        }

        // A file without an install time gets the current time, so installDateTime is never left
        // at 0 after loading.
        if (info.installDateTime == 0)
            info.installDateTime = System.currentTimeMillis();
        if (getName() == null)
            throw new ServerException(ErrorCodes.MapError.MAP_NAME_MISSING + " " + mapFile.getAbsolutePath());
        setPoints(null);
        loadedPlaces = null;
        if (new File(getElevationPath()).exists())
            info.hasElevation = true;
    }

    /**
     * Each query term must appear as a substring of the space-joined lowercase name, description,
     * keywords and id (the id is not lowercased). Terms are compared as given, so callers must
     * lowercase them, and an empty query matches. ["lake","north"] matches only when both appear.
     */
    public boolean matchesSearch(String[] query) {
        if (searchText == null) {
            searchText = "";
            if (!TextUtils.isEmpty(info.name))
                searchText += " " + info.name.toLowerCase();
            if (!TextUtils.isEmpty(info.description))
                searchText += " " + info.description.toLowerCase();
            if (!TextUtils.isEmpty(info.keywords))
                searchText += " " + info.keywords.toLowerCase();
            if (!TextUtils.isEmpty(info.getId()))
                searchText += " " + info.getId();
        }
        for (String item : query) {
            if (!searchText.contains(item))
                return false;
        }
        return true;
    }

    public boolean isAbsent() {
        // A map counts as absent when it has neither a downloaded tile bundle nor a generated tile
        // directory.
        boolean absent = !getTempFile().exists()
                && !getTileDir().exists();
        return absent;
    }

    /**
     * Serialises the active points under the map id and posts them with a 20 s connect and 60 s
     * read timeout. An <error> element in the reply is thrown, and a <map> element updates the
     * points revision. Afterwards every point is marked as no longer local.
     */
    public void uploadPoints() throws ServerException {
        XmlSerializer out = Xml.newSerializer();
        String data;
        try {
            StringWriter writer = new StringWriter();
            out.setOutput(writer);
            out.startDocument("UTF-8", true);
            out.startTag("", "document");
            out.attribute("", "id", info.getId());
            TileCache tileCache;
            tileCache = getPoints();
            tileCache.getActivePoints().writePoints(out);

            out.endTag("", "document");
            out.endDocument();
            writer.close();
            data = writer.toString();
        } catch (Exception e) {
            SylatraLog.logErrorWithThrowable("MapData", "failed to create points request", e);
            throw new ServerException(ErrorCodes.MapError.POINTS_UPLOAD_FAILED, e);
        }

        try {
            URLConnection urlConnection = new RequestBuilder()
                    .post()
                    .setAction("ADDPOINTS")
                    .setXmlBody(data)
                    .setConnectTimeout(20000)
                    .setReadTimeout(60000)
                    .openConnection();
            try (InputStream in = urlConnection.getInputStream()) {
                XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
                xml.setInput(in, null);
                int eventType = xml.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = xml.getName();
                        if ("error".equals(tagName))
                            throw ServerException.fromXml(xml);
                        else if ("map".equals(tagName))
                            info.readPointsRev(xml);
                    }
                    eventType = xml.next();
                }
            }
        } catch (XmlPullParserException e) {
            SylatraLog.logErrorWithThrowable("MapData", "failed to post ", e);
            throw new ServerException(ErrorCodes.MapError.POINTS_UPLOAD_FAILED, e);
        } catch (IOException e) {
            SylatraLog.logWarningWithThrowable("MapData", "failed to post ", e);
            throw new ServerException(ErrorCodes.MapError.POINTS_UPLOAD_FAILED, e);
        }

        // Iterating the field is fine here because the getPoints call above left it non-null.
        for (AnchorPoint p : points) {
            p.local = false;
        }
    }

    public void refreshPoints() {
        // Fills summary values in info from the current points.
        getPoints().fillSummary(info);
    }

    /**
     * Returns silently unless info.isLocalOnly() is true. It asks the server to mark the map with
     * state "D" and reads back the new revision. Local files are untouched, since delete handles
     * them.
     */
    public void removeMap() throws ServerException {
        if (!info.isLocalOnly())
            return;
        XmlSerializer out = Xml.newSerializer();
        String data;
        try {
            StringWriter writer = new StringWriter();
            out.setOutput(writer);
            out.startDocument("UTF-8", true);
            out.startTag("", "map");
            info.writeXml(out);
            out.attribute("", "state", "D");
            out.endTag("", "map");
            out.endDocument();
            writer.close();
            data = writer.toString();
        } catch (Exception e) {
            SylatraLog.logErrorWithThrowable("MapData", "failed to create remove map request", e);
            throw new ServerException(ErrorCodes.MapError.MAP_UPDATE_FAILED, e);
        }

        try {
            URLConnection conn = new RequestBuilder()
                    .post()
                    .setAction("UPDATEMAP")
                    .setXmlBody(data)
                    .openConnection();
            try (InputStream in = conn.getInputStream()) {
                XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
                xml.setInput(in, null);
                int eventType = xml.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = xml.getName();
                        if ("error".equals(tagName))
                            throw ServerException.fromXml(xml);
                        else if ("map".equals(tagName))
                            info.readRev(xml);
                    }
                    eventType = xml.next();
                }
            }
        } catch (XmlPullParserException e) {
            SylatraLog.logErrorWithThrowable("MapData", "failed to remove map", e);
            throw new ServerException(ErrorCodes.MapError.MAP_UPDATE_FAILED, e);
        } catch (IOException e) {
            SylatraLog.logWarningWithThrowable("MapData", "failed to remove map", e);
            throw new ServerException(ErrorCodes.MapError.MAP_UPDATE_FAILED, e);
        }
    }

    protected void setInfo(UserMap info) {
        this.info = info;
    }

    public boolean isReadyForUse() {
        // Returns false whenever isUploaded is true. Otherwise it needs at least 2 points in the
        // cache and at least 1 active one.
        if (isUploaded())
            return false;
       return getPoints().size() >= 2 && getPointCount() > 0;
    }

    /**
     * Synchronized with getPoints and ensurePoints, so a reader never sees a cache being swapped
     * in half-way.
     */
    public synchronized void setPoints(TileCache points) {
        this.points = points;
    }

    public boolean isSignificant() {
        // Five or more points count as significant, and upload publishes such maps with state "A"
        // rather than "H".
        return getPoints().size() >= 5;
    }

    public void setStatus(int status) {
        info.status = status;
    }

    /**
     * A first-time upload (info.isLocalOnly() false) hashes the image, registers the map with
     * state "P", then sends the image and thumbnail. Points are uploaded every time. A first-time
     * upload finally sets state "A" or "H" before the points are marked non-local and saved.
     */
    public void upload(ProgressListener listener) throws ServerException {
        final boolean firstTime = !info.isLocalOnly();

        if (firstTime) {
            try {
                // The hash goes into info before writeXml runs, so the ADDMAP body carries it.
                info.hashCode = FileUtils.md5Hex(new File(getStoragePath()));
            } catch (Exception e) {
                SylatraLog.logErrorWithThrowable(TAG, TAG, e);
                throw new ServerException(ErrorCodes.MapError.HASH_FAILED, e);
            }

            XmlSerializer out = Xml.newSerializer();
            String data;
            try {
                StringWriter writer = new StringWriter();
                out.setOutput(writer);
                out.startDocument("UTF-8", true);
                out.startTag("", "map");
                info.writeXml(out);
                out.attribute("", "state", "P");
                out.endTag("", "map");
                out.endDocument();
                writer.close();
                data = writer.toString();
            } catch (Exception e) {
                SylatraLog.logErrorWithThrowable(TAG, "failed to create share map request", e);
                throw new ServerException(ErrorCodes.MapError.MAP_UPDATE_FAILED, e);
            }

            try {
                URLConnection conn = new RequestBuilder()
                        .post()
                        .setAction("ADDMAP")
                        .setXmlBody(data)
                        .openConnection();
                try (InputStream in = conn.getInputStream()) {
                    XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
                    xml.setInput(in, null);
                    int eventType = xml.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            String tagName = xml.getName();
                            if ("error".equals(tagName))
                                throw ServerException.fromXml(xml);
                            else if ("map".equals(tagName))
                                info.readHeader(xml);
                        }
                        eventType = xml.next();
                    }
                }
            } catch (XmlPullParserException e) {
                SylatraLog.logErrorWithThrowable("MapData", "failed to add map", e);
                throw new ServerException(ErrorCodes.MapError.MAP_UPDATE_FAILED, e);
            } catch (IOException e) {
                SylatraLog.logWarningWithThrowable("MapData", "failed to add map", e);
                throw new ServerException(ErrorCodes.MapError.MAP_UPDATE_FAILED, e);
            }

            try {
                MapUploader.upload(info.getRemoteMapUrl(), getStoragePath(),
                        new HttpDownloader.ProgressListener() {
                            private long lastUpdate = System.currentTimeMillis();

                            @Override
                            public boolean onProgress(int percentLoaded) {
                                if (info.percentLoaded != percentLoaded
                                        && System.currentTimeMillis() > lastUpdate + 300) {
                                    lastUpdate = System.currentTimeMillis();
                                    info.percentLoaded = percentLoaded;
                                    // Step 3 reports upload progress, throttled the same way as
                                    // the download: only on change and at most once per 300 ms.
                                    listener.onProgress(3, percentLoaded);
                                }
                                return true;
                            }
                        });
            } catch (Exception e) {
                // If the image upload fails, clearId is called on info before the error is thrown.
                // A thumbnail failure does the same.
                info.clearId();
                SylatraLog.logWarningWithThrowable("MapData", "failed to upload map", e);
                throw new ServerException(ErrorCodes.MapError.MAP_UPLOAD_FAILED, e);
            }

            try {
                // The thumbnail is sent from getDataPath, which is info.getThumbFilePath(),
                // without progress reports.
                MapUploader.upload(info.getRemoteThumbUrl(), getDataPath(), null);
            } catch (Exception e) {
                SylatraLog.logWarningWithThrowable("MapData", "failed to upload map thumb", e);
                info.clearId();
                throw new ServerException(ErrorCodes.MapError.THUMB_UPLOAD_FAILED, e);
            }
        }

        // This runs on every upload, so a map already registered only resends its active points.
        uploadPoints();

        if (firstTime) {
            XmlSerializer out = Xml.newSerializer();
            String data;
            try {
                StringWriter writer = new StringWriter();
                out.setOutput(writer);
                out.startDocument("UTF-8", true);
                out.startTag("", "map");
                info.writeXml(out);
                // The state depends on isSignificant: 5 or more points gives "A", fewer gives "H".
                if (isSignificant())
                    out.attribute("", "state", "A");
                else
                    out.attribute("", "state", "H");
                out.endTag("", "map");
                out.endDocument();
                writer.close();
                data = writer.toString();
            } catch (Exception e) {
                SylatraLog.logErrorWithThrowable(TAG, "failed to create add map request", e);
                throw new ServerException(ErrorCodes.MapError.MAP_PUBLISH_FAILED, e);
            }

            try {
                URLConnection conn = new RequestBuilder()
                        .post()
                        .setAction("UPDATEMAP")
                        .setXmlBody(data)
                        .openConnection();
                try (InputStream in = conn.getInputStream()) {
                    XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
                    xml.setInput(in, null);
                    int eventType = xml.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            String tagName = xml.getName();
                            if ("error".equals(tagName))
                                throw ServerException.fromXml(xml);
                            else if ("map".equals(tagName))
                                info.readRev(xml);
                        }
                        eventType = xml.next();
                    }
                }
            } catch (XmlPullParserException e) {
                SylatraLog.logErrorWithThrowable(TAG, "failed to add map", e);
                throw new ServerException(ErrorCodes.MapError.MAP_PUBLISH_FAILED, e);
            } catch (IOException e) {
                SylatraLog.logWarningWithThrowable(TAG, "failed to add map", e);
                throw new ServerException(ErrorCodes.MapError.MAP_PUBLISH_FAILED, e);
            }
        }

        for (AnchorPoint p : points) {
            p.local = false;
        }
        // Saving persists the cleared local flags and the revisions read back from the server.
        save();
    }

    protected void writeInfo(XmlSerializer out) throws IOException {
        info.writeXml(out);
    }

    /**
     * The first check runs without the lock, and the check is repeated under the lock before
     * building. The method returns early when contours for the same closed flag already exist, or
     * when the map has no elevation. While building, other callers see an empty list, and if the
     * grid fails to load the list stays empty.
     */
    public void loadShapes(boolean closed) throws ServerException {
        if (loadedPlaces != null && loadedPlaces.closed == closed)
            return;
        if (!hasElevation())
            return;
        ensurePoints();
        synchronized (lock) {
            if (loadedPlaces == null ||
                    loadedPlaces.closed != closed) {
                File gridFile = new File(getElevationPath());
                if (gridFile.exists()) {
                    loadedPlaces = new TrackSegmentList();
                    try {
                        ElevationGrid grid = new ElevationGrid();
                        grid.load(gridFile);
                        // Coverage is the points' mean error, because getCoverage ignores its
                        // location argument.
                        TrackSegmentList newClusters = grid.buildContours(closed, getCoverage(getLocation()));
                        for (TrackCluster cluster : newClusters)
                            cluster.simplify(this);
                        loadedPlaces = newClusters;
                    } catch (ServerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Refuses while a download (status 1) or tile generation (status 2) is running. It then
     * removes the map file, points archive, image, tile bundle, tiles, elevation grid and piste
     * file. The thumbnail is removed only when isUploaded is false. Finally it drops the
     * "used"+mapId preference and sets status 0.
     */
    public void delete() throws ServerException {
        if (info.status == 1)
            throw new ServerException(ErrorCodes.MapError.DOWNLOAD_IN_PROGRESS);
        if (info.status == 2)
            throw new ServerException(ErrorCodes.MapError.UPDATE_IN_PROGRESS);
        SylatraLog.logInfo(TAG, "deleting file " + getMapFile());
        file.delete();
        File compressedFile = getCompressedFile();
        compressedFile.delete();
        if (!isUploaded())
            new File(info.getThumbFilePath()).delete();
        new File(info.getLocalFilePath()).delete();
        new File(info.getLocalFilePath() + ".t").delete();
        FileUtils.deleteRecursively(getTileDir(), false);
        new File(getElevationPath()).delete();
        info.hasElevation = false;
        info.elevationFlag = false;
        loadedPlaces = null;
        new File(getPisteFilePath()).delete();
        // getMapFile returns the same, now deleted, File, so this logs whether the deletion took
        // effect.
        SylatraLog.logInfo(TAG, getMapFile() + " exists=" + getMapFile().exists());

        AppContext.instance.getPrefs().edit().remove("used" + getMapId()).apply();
        info.status = 0;
    }

    /**
     * Does nothing once points are set. Otherwise it reads the first entry of the encrypted
     * archive when one exists, and falls back to parsing the map XML file itself. points is
     * assigned before reading, so a failed read still leaves a non-null cache.
     */
    public synchronized void ensurePoints() throws ServerException {
        if (points != null)
            return;
        points = new TileCache();
        File cPoints = getCompressedFile();
        long startTime = System.currentTimeMillis();

        if (cPoints.exists()) {
            // retrieve points from the zip file
            try {
                ZipFile archive = new ZipFile(getCompressedFile());
                if (archive.isEncrypted())
                    archive.setPassword(info.getIdentifier() + "jaba");
                List list = archive.getFileHeaders();
                if (list == null || list.isEmpty())
                    throw new ServerException(ErrorCodes.MapError.POINTS_ARCHIVE_EMPTY);
                FileHeader header = (FileHeader) list.get(0);
                try (InputStream pin = archive.getInputStream(header)) {
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(pin, null);
                    points.readPoints(parser);
                }
            } catch (IOException | ZipException e) {
                SylatraLog.logWarningWithThrowable("MapData", "failed to ensure points", e);
                throw new ServerException(ErrorCodes.MapError.POINTS_READ_FAILED, e);
            } catch (XmlPullParserException e) {
                SylatraLog.logErrorWithThrowable("MapData", "failed to ensure points", e);
                throw new ServerException(ErrorCodes.MapError.POINTS_READ_FAILED, e);
            }
        } else {
            // retrieve points from the xml file
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                // This uses the file field rather than getMapFile, so load or getMapFile must have
                // run first.
                try (FileReader r = new FileReader(file)) {
                    parser.setInput(r);
                    points.readPoints(parser);
                }
            } catch (Exception e) {
                SylatraLog.logWarningWithThrowable("MapData", "failed to read points", e);
                throw new ServerException(ErrorCodes.MapError.POINTS_READ_FAILED, e);
            }
        }

        long endTime = System.currentTimeMillis();
        SylatraLog.logInfo("MapData", "ensurePoints (" + getName() + "): " +
                points.size() + " points, " +
                (cPoints.exists() ? "compressed" : "uncompressed") +
                ", took " + (endTime - startTime) + "ms");
    }

    /**
     * Merges only when the map is ready (status 3), and this.info.hashCode must be non-null. A
     * different image hash stores the new hash as pendingTag and returns true without merging
     * anything else. Otherwise each differing field sets changed, and on change info2 is copied in
     * and saved.
     */
    public boolean mergeInfo(UserMap info2) throws ServerException {
        boolean changed = false;
        if (this.info.status != 3)
            return false;

        if (!this.info.hashCode.equals(info2.hashCode)) {
            this.info.pendingTag = info2.hashCode;
            return true;
        }

        if (this.info.rev != null && info2.rev != null && !this.info.rev.equals(info2.rev)) {
            changed = true;
            String xmlUrl = getDataPath();
            if (!TextUtils.isEmpty(xmlUrl)) {
                File file = new File(xmlUrl);
                // A thumbnail larger than 100000 bytes or of zero length is deleted. For example,
                // 150000 bytes is removed and 50000 bytes is kept.
                if (file.exists() && (file.length() > 100000 || file.length() == 0))
                    file.delete();
            }
        }

        // A different points revision downloads the points again, which merges in the locally
        // active ones.
        if (this.info.pointsRev != null && info2.pointsRev != null && !this.info.pointsRev.equals(info2.pointsRev)) {
            downloadPoints(null);
            changed = true;
        }

        if (this.info.elevation != info2.elevation) {
            changed = true;
            // When the elevation value changes to non-zero, the grid is fetched again. If that
            // fails, hasElevation stays false.
            if (info2.elevation != 0) {
                info.hasElevation = false;
                try {
                    HttpDownloader.downloadWithProgress(getElevationDataPath(), getElevationPath(),
                            percentLoaded -> true);
                    info.hasElevation = true;
                } catch (ServerException e) {
                }
            }
        }

        // Only non-null incoming values count here, so a field that is now null on the server does
        // not mark a change.
        if (info2.phone != null && !info2.phone.equals(this.info.phone))
            changed = true;
        if (info2.web != null && !info2.web.equals(this.info.web))
            changed = true;
        if (info2.userId != null && !info2.userId.equals(this.info.userId))
            changed = true;
        if (info2.ski != null && !info2.ski.equals(this.info.ski))
            changed = true;
        if (this.info.mapType != info2.mapType)
            changed = true;
        // Both null-to-value and value-to-null count as a change in uid.
        if ((this.info.uid == null && info2.uid != null) ||
                (this.info.uid != null && !this.info.uid.equals(info2.uid)))
            changed = true;

        if (changed) {
            info.copyFrom(info2);
            save();
        }
        return changed;
    }

    protected void parseInfo(XmlPullParser parser) throws ServerException {
        info.readAttributes(parser);
    }

    /**
     * Returns 0 with fewer than 5 points. Otherwise it projects g's lat/lon and returns the
     * distance from that pixel to g's planar position, divided by the image diagonal. For a
     * 3000×4000 image (diagonal 5000), an offset of (300,400) gives 500/5000 = 0.1.
     */
    public double distanceRatio(AnchorPoint g) {
        if (getPoints().size() < 5)
            return 0;
        // p starts at g's own planar position before findNearest writes to it.
        MapPoint p = new MapPoint(g.planarX, g.planarY);
        findNearest(g.lat, g.lon, p);
        double dx = g.planarX - p.x;
        double dy = g.planarY - p.y;
        return Math.sqrt((dx * dx + dy * dy) / (info.sizeX * info.sizeX + info.sizeY * info.sizeY));
    }

    /**
     * Opens the image, fills sizeX and sizeY from it when they are 0, and counts the tiles. It
     * then writes a 256×256 PNG for each tile at zoom levels 0 to 3, where level z covers 256<<z
     * source pixels. A 1000×600 image gives 4×3 + 2×2 + 1 + 1 = 18 tiles.
     */
    public void generateTiles(ProgressListener listener) throws ServerException {
        try {
            generating = true;
            // status 2: generating tiles
            info.status = 2;
            info.percentLoaded = 0;
            listener.onProgress(2, 0);
            TileSource ts = openTileSource();
            // A source with no size means a broken image if the file exists, and a missing image
            // if it does not.
            if (ts.height <= 0 || ts.width <= 0) {
                ts.release();
                FileUtils.close(ts);
                if (new File(getStoragePath()).exists())
                    throw new ServerException(ErrorCodes.MapError.IMAGE_UNREADABLE);
                else
                    throw new ServerException(ErrorCodes.MapError.IMAGE_MISSING);
            }
            if (info.sizeX == 0)
                info.sizeX = ts.width;
            if (info.sizeY == 0)
                info.sizeY = ts.height;

            long startTime = System.currentTimeMillis();
            File tileDir = getTileDir();
            tileDir.mkdirs();
            final int TILE_SIZE = 256;
            // The buffer holds three tiles' worth of ints, while setPixels reads only the first
            // 256×256 of them.
            int[] pixels = new int[TILE_SIZE * 3 * TILE_SIZE];
            // RGB_565 stores no alpha, and one bitmap is reused for every tile.
            Bitmap bitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.RGB_565);
            int total = 0;
            for (int z = 0; z <= 3; z++) {
                int size = TILE_SIZE << z;
                for (int x = 0; x * size < ts.width; x++) {
                    for (int y = 0; y * size < ts.height; y++)
                        total++;
                }
            }
            SylatraLog.logDebug("MapData", getName() + ": " + total + " tiles, starting");
            long lastReportTime = System.currentTimeMillis();
            ServerException failure = null;
            int count = 0;
            for (int z = 0; z <= 3 && failure == null; z++) {
                int size = TILE_SIZE << z;
                if (!ts.loadLevel(z)) {
                    // When a level cannot be loaded, count jumps by that level's floor-divided
                    // tile count so the percentage keeps moving. At z=0, 1000×600 gives 3×2 = 6.
                    count += ts.width / size * (ts.height / size);
                    continue;
                }
                for (int x = 0; x * size < ts.width && failure == null; x++) {
                    for (int y = 0; y * size < ts.height && failure == null; y++) {
                        count++;
                        // For example, count 9 of total 18 gives 50.
                        info.percentLoaded = count * 100 / total;
                        if (System.currentTimeMillis() > lastReportTime + 300) {
                            lastReportTime = System.currentTimeMillis();
                            listener.onProgress(2, info.percentLoaded);
                        }
                        long start2 = System.currentTimeMillis();
                        File file = new File(tileDir, tileFileName(x, y, z));
                        ts.readPixels(x, y, z, pixels);
                        bitmap.setPixels(pixels, 0, TILE_SIZE, 0, 0, TILE_SIZE, TILE_SIZE);
                        try {
                            FileOutputStream out = new FileOutputStream(file);
                            // Android ignores the quality value for lossless PNG.
                            boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            if (!success)
                                failure = new ServerException(ErrorCodes.MapError.TILE_COMPRESS_FAILED);
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            SylatraLog.logWarningWithThrowable("MapData", "Failed to generate " +
                                    file.getAbsolutePath() + ", " + e.getLocalizedMessage(), e);
                            failure = new ServerException(ErrorCodes.MapError.TILE_WRITE_FAILED, e);
                        }
                        long stopTime2 = System.currentTimeMillis();
                        SylatraLog.logDebug("MapData", "  tile " + file.getName() + " : " +
                                (stopTime2 - start2));
                    }
                }
            }
            // The source and bitmap are released before any recorded failure is rethrown.
            ts.release();
            FileUtils.close(ts);
            System.gc();
            bitmap.recycle();
            System.gc();
            if (failure != null)
                throw failure;
            info.percentLoaded = 100;
            info.status = 3;
            listener.onProgress(2, 100);
            long stopTime = System.currentTimeMillis();
            SylatraLog.logInfo("MapData", getName() + ": " + total + " tiles, loaded in " +
                    (stopTime - startTime));
        } catch (Throwable t) {
            // Any throwable, including ServerException, leaves through sneakyThrow, since this
            // method declares only ServerException.
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type variable is erased, so it performs no check and the original
        // throwable propagates unchanged. Declaring a RuntimeException return type lets callers
        // write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

    /**
     * Tries a JPEG source first, and a successful scan keeps it. Any throwable releases the
     * partial source and falls back to a BitmapServer on the same path, so the result is never
     * null. Callers still check its width and height.
     */
    private TileSource openTileSource() {
        TileSource ts = null;
        boolean jpeg = false;
        try {
            ts = new Jpeg(getStoragePath());
            ((Jpeg) ts).scan();
            jpeg = true;
        } catch (Throwable e) {
            if (ts != null) {
                ts.release();
                FileUtils.close(ts);
            }
        }
        if (!jpeg)
            ts = new BitmapServer(getStoragePath());
        return ts;
    }

    public String getDisplayName() {
        // The shared online source shows its current type name. A geo-referenced map shows the
        // type found for info.source, or "Offline" when none matches. Other maps get one of two
        // picture labels, depending on isUploaded.
        if (this == OnlineMapSource.INSTANCE)
            return OnlineMapSource.INSTANCE.current.name + " (online)";
        else if (isOffline()) {
            OnlineMapSource.MapType type = OnlineMapSource.findMapType(getInfo().source);
            if (type != null)
                return type.name + " (offline)";
            else
                return "Offline";
        } else if (isUploaded())
            return "Picture (Atlasio)";
        else
            return "Picture (local)";
    }

    public boolean isOffline() {
        return info.isGeoReferenced();
    }

    public boolean isUploaded() {
        return info.isLocalOnly();
    }

    public double getCoverage(Location gps) {
        // The gps argument is ignored, and the result is the points' mean error.
        return getPoints().getMeanError();
    }

    public File getTempFile() {
        // This is the same path that download writes the ".tiles" bundle to for tiled maps.
        return new File(getStoragePath() + ".t");
    }

    public File getCompressedFile() {
        // The encrypted points archive is named by the map identifier with ".emap", in the maps
        // directory.
        return new File(AppDirectories.INSTANCE.getMapsDir(), info.getIdentifier() + ".emap");
    }

    public String getDescription() {
        return info.description;
    }

    public String getElevationPath() {
        // The grid sits next to the map file with a ".ele" extension, and download and mergeInfo
        // fetch it into this path.
        return FileUtils.removeExtension(getMapFile().getAbsolutePath()) + ".ele";
    }

    public String getElevationDataPath() {
        // The remote grid location is derived from the image URL with its extension replaced by
        // ".ele".
        return FileUtils.removeExtension(info.getUrl()) + ".ele";
    }

    @Override
    public String toString() {
        return info.toString();
    }

    public File getMapFile() {
        // Built lazily from the identifier with ".cmap". Once set, it is not rebuilt, even if the
        // identifier changes later.
        if (file == null)
            file = new File(AppDirectories.INSTANCE.getMapsDir(), info.getIdentifier() + ".cmap");
        return file;
    }

    public String getMapId() {
        return info.getIdentifier();
    }

    public String getStoragePath() {
        return info.getLocalFilePath();
    }

    public Spanned getInfoText(int color) {
        return info.getDescriptionHtml(color);
    }

    public String getSubtitle() {
        return info.getIdentifier();
    }

    public int getPointCount() {
        // Counts only the active points, unlike getPoints().size().
        return getPoints().countActive();
    }

    /**
     * The map's news account name, or null.
     */
    public String getTwitter() {
        return info.twitter;
    }

    /**
     * The same as getLabel: the map's ski report address, or null.
     */
    public String getSkiReportUrl() {
        return getLabel();
    }

    /**
     * True when the points give a sound calibration (hasAnyPoints). The scale bar is marked as
     * approximate otherwise.
     */
    public boolean isImperial() {
        return hasAnyPoints();
    }
}
