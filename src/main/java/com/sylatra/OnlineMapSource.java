/*
 * Presents the online tiled world map as one more map entry. It is backed by a list of map types
 * read from a cached JSON file, a bundled raw resource, or a hard-coded Google fallback.
 * loadMapTypes fills the static list, selects the saved type on INSTANCE through setMapType, and
 * may start refreshMapTypes, which downloads newer JSON in the background and swaps it in on the
 * main thread. setMapType sizes the world in pixels from the type's maximum zoom, and findNearest
 * and isInside convert between those pixels and latitude/longitude with spherical Mercator.
 */
package com.sylatra;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.veltazo.TileSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineMapSource extends MapInfo {
    /**
     * Shared instance used by loadMapTypes and refreshMapTypes, and compared by identity in the
     * map list adapter.
     */
    protected final static OnlineMapSource INSTANCE = new OnlineMapSource();

    /**
     * Created on the first createTileSource call, and fillOfflineMap refuses to plan until it
     * exists.
     */
    private OnlineMapTiles tileProvider;
    private File tileCacheDir = null;
    /**
     * Replaced as a whole by loadMapTypes and refreshMapTypes rather than edited in place.
     * getDefaultMapId and setMapType read entry 0, so the list must not be empty while no type is
     * selected.
     */
    public static ArrayList<MapType> mapTypes = new ArrayList<MapType>();
    /**
     * Null until the first setMapType call, and getCurrentId and isCurrentAvailable need it set.
     */
    protected MapType current;

    /**
     * Web zoom levels of the current type, as the online picture view converts its scale to and
     * from the zoom level it shares with the Google view: scale = 2^(zoom - 1 - minLevel).
     * minLevel is maxZoom - 1, so at zoom z a tile of web zoom z is drawn 256 pixels wide.
     * initialLevel is the coarsest zoom of the type.
     */
    public final ScaleLevel scaleLevel = new ScaleLevel();

    public OnlineMapSource() {
        super("online", "Online Map");
        this.info.description = "";
        this.info.status = 3;
        this.fileTimeCopy = System.currentTimeMillis();
    }

    public static int getDefaultMapId() {
        // Throws if the list is empty.
        return ((MapType) mapTypes.get(0)).id;
    }

    public static MapType findMapType(int id) {
        Iterator iterator = mapTypes.iterator();
        MapType mapType;
        // Linear search by id that returns null when no type has that id.
        do {
            if (!iterator.hasNext())
                return null;
            mapType = (MapType) iterator.next();
        }
        while (mapType.id != id);
        return mapType;
    }

    public static void loadMapTypes() {
        File mapsDir = AppDirectories.INSTANCE.getMapsDir();
        File allMapTypes = new File(mapsDir, "online.json");

        // A cached file older than the fixed cutoff is deleted, so the bundled list or a fresh
        // download is used instead.
        if (allMapTypes.exists() && allMapTypes.lastModified() < 1706038004000L) {
            boolean deleted = allMapTypes.delete();
            SylatraLog.logInfo("OnlineMap", "delete online maps file " + deleted);
        }

        try {
            // Any failure here, including a missing file or malformed JSON, falls through to the
            // bundled resource. A failure there falls through to the hard-coded Google types,
            // which are added only when Play Services are available, so the list can end up empty.
            FileInputStream is = new FileInputStream(allMapTypes);
            String allMapTypesStr = FileUtils.readAll(is);
            mapTypes = parseMapTypes(allMapTypesStr);
        } catch (Exception e) {
            try {
                InputStream is = AppContext.instance.context.getResources().openRawResource(ErrorCodes.RawResources.onlineMaps);
                String allMapTypesStr = FileUtils.readAll(is);
                mapTypes = parseMapTypes(allMapTypesStr);
            } catch (Exception e2) {
                mapTypes = new ArrayList();
                if (AppContext.instance.checkPlayServices()) {
                    mapTypes.add(new MapType(1, "Google Road", "(c) Google"));
                    mapTypes.add(new MapType(2, "Google Satellite", "(c) Google"));
                    mapTypes.add(new MapType(3, "Google Terrain", "(c) Google"));
                }
            }
        }

        AppContext app = AppContext.instance;
        SharedPreferences prefs = app.getPrefs();

        // Uses type id 1 when nothing is saved, and setMapType handles an unknown id.
        INSTANCE.setMapType(prefs.getInt("online_map_type", 1));

        if (mapsDir.exists()) {
            // 43200000 ms is 12 hours, so a refresh runs at most that often, or at once when no
            // cached file exists. The timestamp is saved before the fetch, so a failed download
            // also waits out the interval.
            if (app.getPrefs().getLong("online_maps_refresh", 0) + 43200000 < System.currentTimeMillis() ||
                    !allMapTypes.exists()) {
                app.getPrefs().edit().putLong("online_maps_refresh", System.currentTimeMillis()).apply();
                refreshMapTypes();
            }
        }
    }

    public static boolean isGoogleMapType(int id) {
        // These ids match the hard-coded Google entries that loadMapTypes and parseMapTypes add.
        return (id == 1) || (id == 2) || (id == 3);
    }

    public static ArrayList parseMapTypes(String json) throws JSONException {
        ArrayList result = new ArrayList();

        // When Play Services are available the Google types lead the list, so entry 0 and the
        // default id come from them.
        if (AppContext.instance.checkPlayServices()) {
            result.add(new MapType(1, "Google Road", "(c) Google"));
            result.add(new MapType(2, "Google Satellite", "(c) Google"));
            result.add(new MapType(3, "Google Terrain", "(c) Google"));
        }

        // "maps" and each map's "layers" are required and throw JSONException when absent. Other
        // fields fall back to defaults, and download_max defaults to 0, which makes the type not
        // downloadable.
        JSONArray mapsJson = new JSONObject(json).getJSONArray("maps");

        for (int i = 0; i < mapsJson.length(); i++) {
            JSONObject mapJson = mapsJson.getJSONObject(i);
            MapType mapType = new MapType();
            mapType.id = mapJson.getInt("id");
            mapType.name = mapJson.optString("name");
            mapType.attribution = mapJson.optString("attribution");
            mapType.downloadMax = mapJson.optInt("download_max");
            mapType.layers = new ArrayList();

            JSONArray layersJson = mapJson.getJSONArray("layers");

            for (int j = 0; j < layersJson.length(); j++) {
                JSONObject layerJson = layersJson.getJSONObject(j);
                MapLayer layer = new MapLayer();
                layer.zoomFrom = layerJson.optInt("zoom_from", 1);
                layer.zoomTo = layerJson.optInt("zoom_to", 17);
                layer.urlTemplate = layerJson.optString("url");
                // A quadkey has one digit per zoom level, so zoom 0 would give an empty key, and
                // such layers therefore start at zoom 1 at the earliest.
                layer.usesQuadKey = layer.urlTemplate.contains("{q}");
                if (layer.usesQuadKey) {
                    layer.zoomFrom = Math.max(1, layer.zoomFrom);
                }
                layer.avgTileSize = layerJson.optInt("avg_tile_size");
                mapType.layers.add(layer);
                // The type's zoom range is the union of its layers' ranges, so layers 1..10 and
                // 8..17 give 1..17. A type with no layers keeps 0..0.
                if (j == 0) {
                    mapType.minZoom = layer.zoomFrom;
                    mapType.maxZoom = layer.zoomTo;
                } else {
                    mapType.minZoom = Math.min(mapType.minZoom, layer.zoomFrom);
                    mapType.maxZoom = Math.max(mapType.maxZoom, layer.zoomTo);
                }
            }

            result.add(mapType);
        }

        return result;
    }

    public static void refreshMapTypes() {
        AsyncTaskRunner.execute(new AsyncTask<Void, Void, ArrayList>() {
            @Override
            protected ArrayList doInBackground(Void... params) {
                AppContext app = AppContext.instance;
                String lastModified = app.getPrefs().getString("online_maps_last_modified", "");
                boolean ok = false;
                HttpURLConnection connection = null;
                InputStream in = null;
                OutputStream out = null;
                try {
                    // The base host can be overridden through the sylatra.tiles system property.
                    connection = (HttpURLConnection) new URL(System.getProperty("sylatra.tiles", "https://tiles.example") + "/onlinemaps/online_maps.json").openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(20000);
                    connection.setAllowUserInteraction(false);
                    connection.setRequestProperty("User-Agent", app.getToken());
                    // This is a conditional request. For a 304 or any answer other than 200, ok
                    // stays false and the current list is kept.
                    if (!TextUtils.isEmpty(lastModified))
                        connection.setRequestProperty("If-Modified-Since", lastModified);
                    connection.connect();
                    if (connection.getResponseCode() == 200) {
                        // Saved only after the downloaded file parses, so a file that fails to
                        // parse never becomes the If-Modified-Since reference.
                        lastModified = connection.getHeaderField("Last-Modified");
                        File file = new File(AppDirectories.INSTANCE.getMapsDir(), "online.json");
                        out = new BufferedOutputStream(new FileOutputStream(file));
                        in = connection.getInputStream();
                        byte[] buffer = new byte[1024];
                        int read;
                        // Copies in 1024-byte chunks over the cached file that loadMapTypes reads.
                        while ((read = in.read(buffer)) > 0)
                            out.write(buffer, 0, read);
                        ok = true;
                    }
                } catch (IOException e) {
                    SylatraLog.logWarningWithThrowable("OnlineMap", "refreshTypes", e);
                } finally {
                    FileUtils.close(in);
                    FileUtils.close(out);
                }
                if (ok) {
                    try {
                        FileInputStream is = new FileInputStream(new File(AppDirectories.INSTANCE.getMapsDir(), "online.json"));
                        String mapTypesStr = FileUtils.readAll(is);
                        // A parse failure falls through to return null, which leaves the current
                        // list unchanged.
                        ArrayList result = parseMapTypes(mapTypesStr);
                        AppContext.instance.getPrefs().edit().putString("online_maps_last_modified", lastModified).apply();
                        return result;
                    } catch (Exception e) {
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList result) {
                // Runs on the main thread. Re-selecting the current id rebinds current to the
                // matching object in the new list, and the old object stays if that id is gone.
                if (result != null) {
                    OnlineMapSource.mapTypes = result;
                    OnlineMapSource state = INSTANCE;
                    if (state.current != null) {
                        state.setMapType(state.current.id);
                    }
                }
            }

        }, new Void[0]);
    }

    public static void resetDownloadTimes() {
        // Clears lastUpdate on each type in the current list.
        Iterator iterator = mapTypes.iterator();
        while (iterator.hasNext()) {
            MapType mapType = (MapType) iterator.next();
            mapType.lastUpdate = 0L;
        }
    }

    @Override
    public String tileFileName(int x, int y, int z) {
        // Zoom is counted down from the type's maximum, so id 4 with maxZoom 17 and z 15 gives
        // t4z2x{x}y{y}.p. The id keeps types apart in the shared cache folder.
        return "t" + this.current.id + "z" + (this.current.maxZoom - z) + "x" + x + "y" + y + ".p";
    }

    @Override
    public TileSource createTileSource() {
        // One tile provider is reused, and its size is refreshed on every call because setMapType
        // can change the world size.
        if (tileProvider == null) {
            tileProvider = new OnlineMapTiles(this);
        }
        tileProvider.width = getInfo().sizeX;
        tileProvider.height = getInfo().sizeY;
        return tileProvider;
    }

    @Override
    public File getTileDir() {
        if (tileCacheDir == null) {
            // All online types share the tiles folder in the app cache.
            tileCacheDir = new File(AppContext.instance.context.getCacheDir() + File.separator + "tiles");
            tileCacheDir.mkdir();
        }
        return tileCacheDir;
    }

    @Override
    public boolean isAbsent() {
        return false;
    }

    @Override
    public boolean isInside(double x, double y, Location location) {
        // Converts pixel (x, y) back to latitude/longitude by inverting findNearest's Mercator
        // mapping, and always returns true because the map covers the world. The centre gives relX
        // = relY = 0, atan(1) = π/4, so latitude 0 and longitude 0.
        location.setLatitude(0.0D);
        location.setLongitude(0.0D);
        double relX = x / this.info.sizeX - 0.5D;
        double relY = 0.5D - y / this.info.sizeY;
        location.setLatitude(90.0D - 360.0D * Math.atan(Math.exp(-2.0D * (3.141592653589793D * relY))) / 3.141592653589793D);
        location.setLongitude(360.0D * relX);
        return true;
    }

    @Override
    public synchronized void ensurePoints() {
        // Creates the point cache lazily, once, and the method is synchronized so concurrent
        // callers share one instance.
        if (points != null) {
            return;
        }
        points = new TileCache();
    }

    @Override
    public boolean findNearest(double lat, double lon, MapInfo.MapPoint point) {
        // Spherical Mercator: 0.5 - ln((1+sinφ)/(1-sinφ))/(4π), which is 0.5 at the equator and
        // smaller further north.
        double mercatorY = 0.5D - Math.log((1.0D + Math.sin(3.141592653589793D * lat / 180.0D)) / (1.0D - Math.sin(3.141592653589793D * lat / 180.0D))) / 12.566370614359172D;
        // Pixel x at maximum zoom. With maxZoom 17, sizeX is 33554432, so longitude 0 gives
        // 16777216.5.
        point.x = (0.5D + this.info.sizeX * ((lon + 180.0D) / 360.0D));
        point.y = (0.5D + this.info.sizeY * mercatorY);
        // Inside only when both coordinates fall within 0..size, and the point is filled in either
        // way.
        boolean xNonNegative = point.x >= 0.0D;
        boolean inside = false;
        if (xNonNegative) {
            boolean yNonNegative = point.y >= 0.0D;
            inside = false;
            if (yNonNegative) {
                boolean xInside = point.x <= this.info.sizeX;
                inside = false;
                if (xInside) {
                    boolean yInside = point.y <= this.info.sizeY;
                    inside = false;
                    if (yInside)
                        inside = true;
                }
            }
        }
        return inside;
    }

    public UserMap createOfflineMap(double west, double north, double east, double south) {
        // The id is made unique by the current time, and the method returns null when
        // fillOfflineMap plans no tiles.
        UserMap offlineMap = new UserMap("offline" + System.currentTimeMillis(), "");
        if (fillOfflineMap(west, north, east, south, offlineMap))
            return offlineMap;
        return null;
    }

    public boolean fillOfflineMap(double west, double north, double east, double south, UserMap offline) {
        // Needs a type with a nonzero download limit and a tile provider made by createTileSource.
        if (!isCurrentAvailable())
            return false;
        if (tileProvider == null)
            return false;

        // Corners are pixel positions at the type's maximum zoom, from findNearest.
        MapPoint leftBottom = new MapPoint(0, 0);
        findNearest(south, west, leftBottom);
        MapPoint rightTop = new MapPoint(0, 0);
        findNearest(north, east, rightTop);

        int tileCount = 0;
        // Walks from the coarsest to the finest zoom. A tile at zoom z spans 256 << (maxZoom - z)
        // of those pixels, which is 1024 at zoom 15 with maxZoom 17.
        for (int zoom = current.minZoom; zoom <= current.maxZoom; zoom++) {
            int tileSize = 256 << (current.maxZoom - zoom);

            int xMin = (int) leftBottom.x / tileSize;
            int xMax = (int) rightTop.x / tileSize;
            int yMin = (int) leftBottom.y / tileSize;
            int yMax = (int) rightTop.y / tileSize;

            int tilesAcross = (xMax - xMin + 1);
            int tilesDown = (yMax - yMin + 1);
            int tilesNowBlock = tilesAcross * tilesDown;

            // small blocks are skipped except at the most detailed level
            if (tilesNowBlock < 5 && zoom < current.maxZoom)
                continue;

            // Stops at the first level that would push the total past downloadMax, so the range
            // ends at the last level that fits.
            if (tilesNowBlock + tileCount > current.downloadMax)
                break;

            // geoZMin is the first level kept and geoZMax is the last.
            if (tileCount == 0)
                offline.geoZMin = zoom;
            offline.geoZMax = zoom;
            tileCount += tilesNowBlock;
        }
        // Size and origin are given in pixels at geoZMax. The shift divides by 2 per level below
        // maxZoom, so a shift of 2 turns 4096 into 1024.
        int zoomShift = current.maxZoom - offline.geoZMax;
        offline.source = current.id;
        offline.sizeX = (int) (rightTop.x - leftBottom.x) >> zoomShift;
        offline.sizeY = (int) (rightTop.y - leftBottom.y) >> zoomShift;
        offline.tileOriginX = (int) leftBottom.x >> zoomShift;
        offline.tileOriginY = (int) leftBottom.y >> zoomShift;

        // The estimate multiplies the tile count by the provider's measured average for this
        // source, or by the first layer's configured average when the measured value is 0.
        int avgTileSize = tileProvider.averageTileSize(offline.source);
        if (avgTileSize == 0)
            avgTileSize = current.layers.get(0).avgTileSize;
        offline.tileZip = avgTileSize * tileCount;
        offline.lat = (north + south) / 2;
        offline.lon = (east + west) / 2;
        offline.description = getInfo().description;

        // False when no zoom level was kept.
        return tileCount > 0;
    }

    @Override
    public double getCoverage(Location location) {
        // Returns the ground distance in metres between two horizontally adjacent pixels at the
        // location's rounded position, which is metres per pixel at maximum zoom there.
        MapInfo.MapPoint point = new MapInfo.MapPoint(0.0D, 0.0D);
        findNearest(location.getLatitude(), location.getLongitude(), point);
        double d = Math.round(point.x);
        double d1 = Math.round(point.y);
        Location loc1 = new Location("");
        Location loc2 = new Location("");
        isInside(d, d1, loc1);
        isInside(d + 1.0D, d1, loc2);
        return loc1.distanceTo(loc2);
    }

    public int getCurrentId() {
        return this.current.id;
    }

    public boolean isCurrentAvailable() {
        // Throws if no type has been selected yet.
        return this.current.isDownloadable();
    }

    /**
     * The online map's own entry, whose name is the localized "online map" label.
     */
    public UserMap getCurrentMapType() {
        return getInfo();
    }

    /**
     * If no type has newId the previous selection stays, and only with none selected does it fall
     * back to entry 0.
     */
    public void setMapType(int newId) {
        int zoomDiff;
        MapType curr = this.current;
        Iterator iterator = mapTypes.iterator();
        while (iterator.hasNext()) {
            MapType mapType = (MapType) iterator.next();
            if (mapType.id == newId) {
                this.current = mapType;
                break;
            }
        }
        if (this.current == null) {
            this.current = ((MapType) mapTypes.get(0));
        }
        this.info.description = this.current.name;
        // World size in pixels at the maximum zoom, so maxZoom 17 gives 256 << 17 = 33554432.
        this.info.sizeX = (256 << this.current.maxZoom);
        this.info.sizeY = (256 << this.current.maxZoom);
        scaleLevel.minLevel = this.current.maxZoom - 1;
        scaleLevel.initialLevel = this.current.minZoom;
        // The world size changes by 2 per level of maxZoom difference. Going from maxZoom 19 to 17
        // quarters scaleX and scaleY and quadruples scale, and a negative difference does the
        // reverse.
        if (curr != null) {
            zoomDiff = curr.maxZoom - this.current.maxZoom;
            if (zoomDiff > 0) {
                for (int i = 0; i < zoomDiff; i++) {
                    this.scaleX *= 0.5F;
                    this.scaleY *= 0.5F;
                    this.scale *= 2.0F;
                }
            } else {
                for (int i = 0; i < -zoomDiff; i++) {
                    this.scaleX *= 2.0F;
                    this.scaleY *= 2.0F;
                    this.scale *= 0.5F;
                }
            }
        }
        // Makes sure the shared tile cache folder exists.
        getTileDir().mkdirs();
    }

    /**
     * One online map type, holding its tile layers, its overall zoom range and its download limit.
     */
    public static class MapType {
        public int id;
        /**
         * Reset to 0 for every type by resetDownloadTimes.
         */
        public long lastUpdate;
        public String name;
        public ArrayList<MapLayer> layers = new ArrayList<MapLayer>();
        public int maxZoom;
        public int minZoom;
        public int downloadMax;
        public String attribution;

        /**
         * Builds one digit per level from the coarsest to the finest, where bit i-1 of x adds 1
         * and of y adds 2. So z 2, x 1, y 2 gives "21".
         */
        private String quadKey(int z, int x, int y) {
            StringBuilder builder = new StringBuilder();
            for (int i = z; i > 0; i--) {
                int j = 0;
                int k = 1 << i - 1;
                if ((x & k) != 0)
                    j++;
                if ((y & k) != 0)
                    j += 2;
                builder.append(j);
            }
            return builder.toString();
        }

        /**
         * Returns one URL per layer whose zoom range contains z, in layer order, and an empty list
         * outside every range. Templates with {q} get the quadkey, and others get {z}, {x} and
         * {y}, so /{z}/{x}/{y}.png with 5, 3, 7 gives /5/3/7.png.
         */
        public List getTileUrls(int z, int x, int y) {
            ArrayList result = new ArrayList();
            Iterator iterator = this.layers.iterator();
            while (iterator.hasNext()) {
                MapLayer layer = (MapLayer) iterator.next();
                if ((z < layer.zoomFrom) || (z > layer.zoomTo))
                    continue;
                if (layer.usesQuadKey) {
                    result.add(layer.urlTemplate.replace("{q}", quadKey(z, x, y)));
                    continue;
                }
                result.add(layer.urlTemplate.replace("{z}", Integer.toString(z)).replace("{x}", Integer.toString(x)).replace("{y}", Integer.toString(y)));
            }
            return result;
        }

        public boolean isDownloadable() {
            return this.downloadMax != 0;
        }

        public MapType() {
        }

        public MapType(int id, String name, String attribution) {
            // Hard-coded types use zoom 0..17 with no layers, so they give no tile URLs, and with
            // downloadMax 0 they are not downloadable.
            this(id, name, attribution, 0, 17);
        }

        public MapType(int id, String name, String attribution, int minZoom, int maxZoom) {
            this.id = id;
            this.name = name;
            this.attribution = attribution;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
        }
    }

    public static class ScaleLevel {
        public int minLevel;
        public int initialLevel;
    }

    /**
     * One tile URL template and the zoom range it serves, where avgTileSize feeds the offline
     * download estimate.
     */
    public static class MapLayer {
        public int zoomFrom;
        public int zoomTo;
        public String urlTemplate;
        public boolean usesQuadKey;
        public int avgTileSize;
    }
}
