/*
 * Part of the replacement server (stands in for the map file host (map images, thumbnails, tile
 * packs ".tiles", elevation files ".ele", also under the S3 fallback path), the online tile servers
 * and the online maps catalogue, see ReplacementServer): files uploaded with UPLOADMAPFILE are
 * served as stored; the rest is drawn from the requested coordinates and the maps and places in
 * the Store.
 */
package replacement.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class MapFiles implements HttpHandler {
    /** Degrees of latitude per pixel of a map image the server draws (about 5.5 m). */
    private static final double DEG_PER_PX = 0.00005;
    private static final Pattern MAP_FILE = Pattern.compile(".*map(\\d+)(\\.thumb)?(\\.jpg)?(\\.tiles|\\.ele)?$");

    private final Store store;
    private final String lastModified;

    MapFiles(ReplacementServer server) {
        this.store = server.store();
        this.lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().atOffset(ZoneOffset.UTC));
        String base = server.baseUrl() + "/tiles/";
        store.onlineMaps.add(Json.obj("id", 101, "name", "Terrain (replacement)", "attribution", "replacement server", "download_max", 16,
                "layers", List.of(Json.obj("zoom_from", 1, "zoom_to", 17, "url", base + "terrain/{z}/{x}/{y}.png", "avg_tile_size", 20000))));
        store.onlineMaps.add(Json.obj("id", 102, "name", "Grid (replacement)", "attribution", "replacement server", "download_max", 0,
                "layers", List.of(Json.obj("zoom_from", 1, "zoom_to", 19, "url", base + "grid/q/{q}.png", "avg_tile_size", 4000))));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/mapsite.")) path = "/" + path.substring("/mapsite.".length());
        synchronized (store) {
            if (path.startsWith("/onlinemaps/")) {
                catalogue(ex);
            } else if (path.startsWith("/tiles/")) {
                tile(ex, path);
            } else if (store.files.containsKey(path)) {
                Http.send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", store.files.get(path));
            } else {
                drawn(ex, path);
            }
        }
    }

    // ---- online tiles ----

    private void catalogue(HttpExchange ex) throws IOException {
        if (lastModified.equals(ex.getRequestHeaders().getFirst("If-Modified-Since"))) {
            Http.send(ex, 304, null, null);
            return;
        }
        ex.getResponseHeaders().set("Last-Modified", lastModified);
        Http.json(ex, 200, Json.obj("maps", store.onlineMaps));
    }

    /** /tiles/{style}/{z}/{x}/{y}.png or /tiles/{style}/q/{quadkey}.png */
    private void tile(HttpExchange ex, String path) throws IOException {
        String[] p = path.substring("/tiles/".length()).replace(".png", "").split("/");
        int z, x = 0, y = 0;
        try {
            if (p.length == 3 && "q".equals(p[1])) {
                z = p[2].length();
                for (int i = 0; i < z; i++) {
                    int d = p[2].charAt(i) - '0';
                    x = x * 2 + (d & 1);
                    y = y * 2 + (d >> 1);
                }
            } else {
                z = Integer.parseInt(p[1]);
                x = Integer.parseInt(p[2]);
                y = Integer.parseInt(p[3]);
            }
        } catch (RuntimeException e) {
            Http.text(ex, 400, "text/plain", "bad tile " + path);
            return;
        }
        if (z < 0 || z > 22 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) {
            Http.text(ex, 404, "text/plain", "no such tile");
            return;
        }
        boolean terrain = "terrain".equals(p[0]);
        double n = 1 << z;
        final int tx = x, ty = y;
        double metersPerPx = 40075016.0 / n / 256;
        Http.send(ex, 200, "image/png", Png.encode(256, 256, (px, py) -> {
            double lon = (tx + px / 256.0) / n * 360 - 180;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (ty + py / 256.0) / n))));
            double latNext = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (ty + (py + 1) / 256.0) / n))));
            int c = terrain ? shade(lat, lon, lat - latNext) : 0xf4f1ea;
            if (px == 0 || py == 0) return 0xb0b0b0;
            return overlay(c, lat, lon, lat - latNext);
        }));
    }

    /** Colour of the terrain at a point, with contour lines; step is the size of a pixel in degrees. */
    static int shade(double lat, double lon, double step) {
        double e = Store.terrain(lat, lon);
        double interval = step > 0.002 ? 500 : 100;
        if (Math.floor(e / interval) != Math.floor(Store.terrain(lat - step, lon) / interval)
                || Math.floor(e / interval) != Math.floor(Store.terrain(lat, lon + step) / interval)) {
            return 0x9a7b4f;
        }
        double t = Math.max(0, Math.min(1, e / 1800));
        int r = (int) (120 + 120 * t), g = (int) (180 + 40 * t - 60 * t * t), b = (int) (110 + 100 * t * t);
        return r << 16 | g << 8 | b;
    }

    /** Graticule lines and the places the Store knows, drawn over a colour. */
    private int overlay(int c, double lat, double lon, double step) {
        double grid = step > 0.05 ? 10 : step > 0.005 ? 1 : step > 0.0005 ? 0.1 : 0.01;
        if (Math.floor(lat / grid) != Math.floor((lat - step) / grid) || Math.floor(lon / grid) != Math.floor((lon + step) / grid)) {
            return 0x4060c0;
        }
        for (Store.Place pl : store.places) {
            if (Math.abs(pl.lat - lat) < 3 * step && Math.abs(pl.lon - lon) < 3 * step) return 0xd03030;
        }
        return c;
    }

    // ---- server map files ----

    private void drawn(HttpExchange ex, String path) throws IOException {
        Matcher m = MAP_FILE.matcher(path);
        Store.MapEntry map = m.matches() ? store.maps.get(m.group(1)) : null;
        if (map == null) {
            Http.text(ex, 404, "text/plain", "not found");
            return;
        }
        if (".ele".equals(m.group(4))) {
            Http.send(ex, 200, "application/zip", elevation(map));
        } else if (".tiles".equals(m.group(4))) {
            Http.send(ex, 200, "application/zip", tiles(map, path.substring(0, path.length() - ".tiles".length())));
        } else if (m.group(2) != null) {
            int w = width(map), h = height(map);
            double f = Math.max(w, h) / 128.0;
            Http.send(ex, 200, "image/png", Png.encode((int) (w / f), (int) (h / f), (x, y) -> mapPixel(map, (int) (x * f), (int) (y * f))));
        } else {
            Http.send(ex, 200, "image/png", Png.encode(width(map), height(map), (x, y) -> mapPixel(map, x, y)));
        }
    }

    private static int width(Store.MapEntry m) {
        return (int) Math.max(64, Math.min(4096, Http.num(m.attrs.get("sizex"), 1024)));
    }

    private static int height(Store.MapEntry m) {
        return (int) Math.max(64, Math.min(4096, Http.num(m.attrs.get("sizey"), 768)));
    }

    /** A map the server draws covers DEG_PER_PX per pixel around its lat/lon. */
    private double[] position(Store.MapEntry m, int x, int y) {
        double lat0 = Http.num(m.attrs.get("lat"), 0), lon0 = Http.num(m.attrs.get("lon"), 0);
        double lat = lat0 + (height(m) / 2.0 - y) * DEG_PER_PX;
        double lon = lon0 + (x - width(m) / 2.0) * DEG_PER_PX / Math.max(0.1, Math.cos(Math.toRadians(lat0)));
        return new double[] {lat, lon};
    }

    private int mapPixel(Store.MapEntry m, int x, int y) {
        double[] p = position(m, x, y);
        return overlay(shade(p[0], p[1], DEG_PER_PX), p[0], p[1], DEG_PER_PX);
    }

    /** ZIP of "<zoom>_<x>_<y>.jpg" tiles; the highest zoom is full size, each lower one half of it. */
    private byte[] tiles(Store.MapEntry m, String imagePath) throws IOException {
        BufferedImage uploaded = store.files.containsKey(imagePath)
                ? ImageIO.read(new ByteArrayInputStream(store.files.get(imagePath))) : null;
        int w = uploaded != null ? uploaded.getWidth() : width(m), h = uploaded != null ? uploaded.getHeight() : height(m);
        int maxZoom = 0;
        while ((256 << maxZoom) < Math.max(w, h)) maxZoom++;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int z = 0; z <= maxZoom; z++) {
                int s = 1 << (maxZoom - z);
                for (int ty = 0; ty * 256 * s < h; ty++) {
                    for (int tx = 0; tx * 256 * s < w; tx++) {
                        final int ox = tx * 256 * s, oy = ty * 256 * s;
                        zip.putNextEntry(new ZipEntry(z + "_" + tx + "_" + ty + ".jpg"));
                        zip.write(Png.encode(256, 256, (px, py) -> {
                            int x = ox + px * s, y = oy + py * s;
                            if (x >= w || y >= h) return 0xffffff;
                            return uploaded != null ? uploaded.getRGB(x, y) & 0xffffff : mapPixel(m, x, y);
                        }));
                        zip.closeEntry();
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    /** ZIP whose first entry is the little-endian elevation grid ElevationGrid.load reads. */
    private byte[] elevation(Store.MapEntry m) throws IOException {
        int grid = 1200;
        double[] nw = position(m, 0, 0), se = position(m, width(m), height(m));
        int minX = (int) Math.floor((nw[1] + 180) * grid), maxX = (int) Math.ceil((se[1] + 180) * grid);
        int minY = (int) Math.floor((se[0] + 90) * grid), maxY = (int) Math.ceil((nw[0] + 90) * grid);
        int w = maxX - minX, h = maxY - minY;
        ByteBuffer b = ByteBuffer.allocate(2 + 20 + 26 + (w + 1) * (h + 1) * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 1).putInt(grid).putInt(minX).putInt(minY).putInt(w).putInt(h).position(2 + 20 + 26);
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                b.putShort((short) Math.round(Store.terrain((double) y / grid - 90, (double) x / grid - 180)));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("map" + m.id + ".ele"));
            zip.write(b.array());
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
