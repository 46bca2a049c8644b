/*
 * Installs a map from an online tile source into per-zoom folders of 256-pixel tiles, and converts
 * between latitude and longitude and pixel positions inside that map. download walks every zoom
 * from geoZMin to geoZMax over the map's pixel rectangle, taking each missing tile from a recent
 * cache file or fetching it. It checks each tile's size, tracks percent and byte totals in info,
 * and writes one HTML index page per zoom. Pixel coordinates are offsets from tileOriginX and
 * tileOriginY in the Web Mercator world at zoom geoZMax. isInside maps them to degrees and
 * findNearest maps degrees back, while refreshPoints and getCoverage build on both.
 */
package com.sylatra;

import android.graphics.BitmapFactory;
import android.location.Location;

import com.veltazo.TileSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class OfflineMapDownloader extends MapInfo {

    public OfflineMapDownloader() {
    }

    /**
     * Only the info and the three file fields are copied. points is not assigned, so ensurePoints
     * creates a fresh TileCache later.
     */
    public OfflineMapDownloader(MapInfo mapData) {
        this.setInfo(mapData.getInfo());
        this.file = mapData.file;
        this.fileTime = mapData.fileTime;
        this.fileTimeCopy = mapData.fileTimeCopy;
    }

    /** Returns the name of a tile for the given x, y and tile level (0 at geoZMax). */
    @Override
    public String tileFileName(int x, int y, int level) {
        // The first folder is the zoom download wrote, geoZMax - level: geoZMax 16 and level 2
        // give "14/x/y.p".
        return (this.info.geoZMax - level) + "/" + x + "/" + y + ".p";
    }

    /** Creates a tile source that reads the tiles of this map. */
    @Override
    public TileSource createTileSource() {
        // The source size is the map's pixel extent at geoZMax, the same units isInside and
        // findNearest use.
        TileSource tileSource = new FileTileSource(this);
        tileSource.width = getInfo().sizeX;
        tileSource.height = getInfo().sizeY;
        return tileSource;
    }

    @Override
    public void download(String installDir, ProgressListener listener) throws ServerException {
        // The status is set and percentLoaded is raised to at least 1 before any work starts, so a
        // download in progress never shows 0.
        info.status = 1;
        info.percentLoaded = Math.max(1, info.percentLoaded);
        OnlineMapSource.MapType t = OnlineMapSource.findMapType(info.source);
        if (t == null) {
            throw new ServerException("Map type no longer supported");
        }

        File baseDir = new File(AppDirectories.INSTANCE.getMapsDir().getAbsolutePath()
                + File.separator + "tiles" + File.separator + this.getMapId());
        // Cached tiles are looked up by source id, zoom, x and y. The maps folder holds one
        // subfolder per map id.
        File cacheDir = new File(AppContext.instance.context.getCacheDir(), "tiles");
        Exception ex = null;
        boolean cancelled = false;

        info.tileZip = 0;

        // The first pass counts tiles so progress can be a percentage. At zoom z a tile covers 256
        // << (geoZMax - z) pixels, and the column and row ranges are inclusive. For example,
        // geoZMax 16 and z 14 give 1024; tileOriginX 2048 with sizeX 1000 gives columns 2048/1024
        // = 2 through 3048/1024 = 2, which is one column.
        int totalTiles = 0;
        for (int z = info.geoZMin; z <= info.geoZMax; z++) {
            int tileSize = 256 << (info.geoZMax - z);
            int startx = info.tileOriginX / tileSize;
            int count = (info.tileOriginX + info.sizeX) / tileSize;
            int starty = info.tileOriginY / tileSize;
            int endy = (info.tileOriginY + info.sizeY) / tileSize;

            totalTiles += (count - startx + 1) * (endy - starty + 1);
        }

        int loadedTiles = 0;
        for (int z = info.geoZMin; z <= info.geoZMax && !cancelled && ex == null; z++) {
            int tileSize = 256 << (info.geoZMax - z);
            int startx = info.tileOriginX / tileSize;
            int countx = (info.tileOriginX + info.sizeX) / tileSize;
            int starty = info.tileOriginY / tileSize;
            int countY = (info.tileOriginY + info.sizeY) / tileSize;
            File zoomDir = new File(baseDir, Integer.toString(z));
            zoomDir.mkdirs();
            StringBuilder htmlForCurrentZoom = new StringBuilder(
                    "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
                            + "<html xmlns='http://www.w3.org/1999/xhtml'>\n"
                            + "<head>\n"
                            + "    <meta http-equiv='Content-Type' content='text/html; CHARSET=UTF-8'/>\n"
                            + "    <title>Sylatra Zoom " + z + " tiles Tiles</title>\n"
                            + "    <style type='text/css'>\n"
                            + "        table    { border:0px; border-spacing:0px 0px; margin:0px; padding:0px; }\n"
                            + "        td       { border:0px; margin:0px; padding:0px;}\n"
                            + "        img      { border:0px; margin:0px; padding:0px;}\n"
                            + "    </style>\n"
                            + "</head>\n"
                            + "<body><table>\n");

            for (int x = startx; x <= countx && !cancelled && ex == null; x++) {
                File xDir = new File(zoomDir, Integer.toString(x));
                xDir.mkdirs();
                for (int y = starty; y <= countY && !cancelled && ex == null; y++) {
                    List<String> urls = t.getTileUrls(z, x, y);
                    File file = new File(xDir, y + ".p");
                    // A tile already on disk is neither fetched nor checked, but it still counts
                    // toward the byte total and progress.
                    if (!file.exists()) {
                        OutputStream out = null;
                        InputStream stream = null;

                        // try to look in the cache dir
                        File cache = new File(cacheDir, "t" + t.id + "z" + z + "x" + x + "y" + y + ".p");
                        // A cache file is reused only if it was modified less than 8,640,000 ms,
                        // which is 2.4 hours, ago. Otherwise the tile is fetched from its URLs.
                        if (cache.exists() && cache.lastModified() + 8640000L > System.currentTimeMillis()) {
                            try {
                                out = new FileOutputStream(file);
                                stream = new FileInputStream(cache);
                                FileUtils.copyStream(stream, out);
                            } catch (IOException e) {
                                ex = e;

                            } finally {
                                FileUtils.close(out);
                                FileUtils.close(stream);
                            }
                        } else {
                            try {
                                OnlineTileLoader.fetchTile(urls, file.getAbsolutePath());
                                // Resetting ex after a successful fetch keeps the check below
                                // about this tile only.
                                ex = null;
                            } catch (IOException e) {
                                ex = e;
                            }
                        }

                        // A failed tile is deleted so a later run retries it. The non-null ex then
                        // ends all three loops after this tile's progress update.
                        if (ex != null) {
                            file.delete();
                            info.status = 3;
                        } else {
                            // Only the bounds are decoded. Anything that is not exactly 256 by
                            // 256, including a file that will not decode, is deleted and ends the
                            // download with "bad tile".
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                            if (opts.outWidth != 256 || opts.outHeight != 256) {
                                file.delete();
                                ex = new ServerException("Failed to install map, bad tile");
                            }
                        }
                    }

                    // After a deletion file.length() adds 0, so tileZip only counts bytes that are
                    // left on disk.
                    info.tileZip += file.length();
                    loadedTiles++;
                    // For example, 3 of 400 tiles gives 300/400 = 0, which is raised to 1. If the
                    // listener returns false, the loops stop after this tile.
                    info.percentLoaded = Math.max(1, (100 * loadedTiles) / totalTiles);
                    cancelled = !listener.onProgress(0, info.percentLoaded);
                }
            }

            // generate the index html pages
            for (int y = starty; y <= countY; y++) {
                htmlForCurrentZoom.append("<tr>");
                for (int x = startx; x <= countx; x++) {
                    htmlForCurrentZoom.append("<td><img src='").append(z).append("/").append(x).append("/").append(y).append(".p'></td>");
                }
                htmlForCurrentZoom.append("</tr>\n");
            }
            htmlForCurrentZoom.append("</table></body></html>");
            String indexFileName = new File(baseDir, z + ".html").getAbsolutePath();
            FileUtils.writeText(indexFileName, htmlForCurrentZoom.toString());
        }
        // A final progress call reports the last percentage whatever the outcome.
        info.status = 3;
        listener.onProgress(0, info.percentLoaded);

        // An unfinished run is capped at 99, so 100 is only reported after every tile succeeded.
        if ((cancelled || ex != null) && info.percentLoaded >= 100) {
            info.percentLoaded = 99;
        }

        if (!cancelled && ex == null) {
            info.percentLoaded = 100;
        }

        // The install time is saved after an error as well, and skipped only on cancel.
        if (!cancelled) {
            this.info.installDateTime = System.currentTimeMillis();
            save();
        }

        if (ex != null) {
            // An IOException is wrapped with "Failed to load map". A ServerException such as "bad
            // tile" is thrown as is.
            ServerException serverException = ex instanceof ServerException
                    ? (ServerException) ex
                    : new ServerException("Failed to load map", ex);
            throw serverException; 
        }
    }

    @Override
    public boolean isAbsent() {
        return false;
    }

    /**
     * p is the top-left corner and p2 the bottom-right; radius holds half the diagonal in
     * meters.
     */
    @Override
    public void refreshPoints() {
        Location p = new Location("");
        isInside(0, 0, p);
        // Pixel y grows southward, so the point at (0, 0) has the larger latitude and the point at
        // (sizeX, sizeY) the smaller one.
        Location p2 = new Location("");
        isInside(info.sizeX, info.sizeY, p2);
        info.maxLatitude = p.getLatitude();
        info.minLongitude = p.getLongitude();
        info.minLatitude = p2.getLatitude();
        info.maxLongitude = p2.getLongitude();
        info.radius = p2.distanceTo(p) / 2;
    }

    @Override
    public boolean isInside(double x, double y, Location result) {
        result.setLatitude(0);
        result.setLongitude(0);

        // Inverse Web Mercator over a world max pixels wide at geoZMax. For example, with geoZMax
        // 0 and zero origin, max is 256 and (128, 128) gives y/max = 0.5, so atan(exp(0)) = π/4,
        // the latitude is 90 - 90 = 0 and the longitude is 360 * (0.5 - 0.5) = 0. The method
        // returns true for any input.
        x += info.tileOriginX;
        y += info.tileOriginY;
        double max = 256 << info.geoZMax;
        double lat = 90 - 360 * Math.atan(Math.exp(-2 * (0.5 - y / max) * Math.PI)) / Math.PI;
        double lon = 360 * (x / max - 0.5);
        result.setLatitude(lat);
        result.setLongitude(lon);
        return true;
    }

    @Override
    public boolean findNearest(double lat, double lon, MapPoint result) {
        double sinLatitude = Math.sin(lat * Math.PI/180);
        // Forward Web Mercator as a 0..1 fraction from the north edge. For example, latitude 0
        // gives log(1) = 0, so y = 0.5. With geoZMax 0 and longitude 0 the result before origin is
        // (128.5, 128.5), because of the added 0.5.
        double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
        double max = 256 << info.geoZMax;

        double x = result.x = ((lon + 180) / 360 * max) + 0.5;
        y = result.y = (y * max) + 0.5;

        x = result.x = x - info.tileOriginX;
        y = result.y = y - info.tileOriginY;
        // The result is written even when the point falls outside the map, and the edges count as
        // inside.
        return x >= 0 && y >= 0 && x <= info.sizeX && y <= info.sizeY;
    }

    /* Makes sure the points are set. No cancel support. */
    @Override
    public synchronized void ensurePoints() {
        // Being synchronized means concurrent first calls create only one TileCache.
        if (this.points != null) return;
        this.points = new TileCache();
    }

    @Override
    public double getCoverage(Location location) {
        MapPoint p = new MapPoint(0, 0);
        findNearest(location.getLatitude(), location.getLongitude(), p);
        // The position is rounded to the nearest pixel, and the distance in meters to the next
        // pixel to the east gives the ground size of one pixel there at geoZMax.
        double x = Math.round(p.x);
        double y = Math.round(p.y);
        Location p1 = new Location("");
        Location p2 = new Location("");

        isInside(x, y, p1);
        isInside(x + 1, y, p2);

        return p1.distanceTo(p2);
    }
}
