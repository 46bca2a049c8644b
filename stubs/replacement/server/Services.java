/*
 * Part of the replacement server (stands in for the third-party hosts the app calls, see
 * ReplacementServer): nearby places and place details, time zone, IP location, Overpass (OSM),
 * Google user info, weather and news. Every answer is computed from the request and what the
 * Store holds (places, OSM ways, tweets, Google accounts, reported positions).
 */
package replacement.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers every request under the Store lock, computed only from the request and the Store, so
 * none of the third-party services it imitates is actually called and none of their API keys is
 * checked.
 */
final class Services implements HttpHandler {
    private final ReplacementServer server;
    private final Store store;

    Services(ReplacementServer server) {
        this.server = server;
        this.store = server.store();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);
        synchronized (store) {
            if (path.startsWith("/maps/api/place/search/") || path.startsWith("/maps/api/place/nearbysearch/")) {
                places(ex, q);
            } else if (path.startsWith("/maps/api/place/details/")) {
                placeDetails(ex, q);
            } else if (path.startsWith("/maps/api/place/photo") || path.startsWith("/pictures/")) {
                // The picture is always a 96x96 image drawn from the path and photoreference; the
                // maxwidth and maxheight limits that Google's Places photo endpoint honours are
                // ignored here.
                Http.send(ex, 200, "image/png", avatar(path + q.getOrDefault("photoreference", "")));
            } else if (path.startsWith("/maps/api/timezone/")) {
                timeZone(ex, q);
            } else if (path.startsWith("/json")) {
                ipLocation(ex);
            } else if (path.startsWith("/api/interpreter")) {
                overpass(ex);
            } else if (path.startsWith("/oauth2/v1/userinfo")) {
                userInfo(ex, q);
            } else if (path.startsWith("/forecast.json")) {
                weather(ex, q);
            } else if (path.startsWith("/weather/icons/")) {
                int code = (int) Http.num(path.replaceAll("\\D", ""), 0);
                Http.send(ex, 200, "image/png", Png.encode(64, 64, (x, y) -> (x - 32) * (x - 32) + (y - 32) * (y - 32) < 400 ? 0xffc020 - code * 0x010100 : 0x88b8e8));
            } else if (path.startsWith("/search/tweets.json")) {
                news(ex, q);
            } else {
                Http.text(ex, 404, "text/plain", "not found");
            }
        }
    }

    /** A picture drawn from a key: a head and shoulders in a colour taken from the key. */
    static byte[] avatar(String key) {
        int c = key.hashCode() & 0x7f7f7f | 0x404040;
        return Png.encode(96, 96, (x, y) -> {
            int hx = x - 48, hy = y - 36, by = y - 100;
            return hx * hx + hy * hy < 400 || hx * hx + by * by < 1600 ? 0xffffff : c;
        });
    }

    private static double[] latLon(String s) {
        if (s == null || !s.contains(",")) return null;
        String[] p = s.split(",");
        return new double[] {Http.num(p[0], Double.NaN), Http.num(p[1], Double.NaN)};
    }

    // ---- places ----

    private Map<String, Object> placeJson(Store.Place p, boolean details) {
        Map<String, Object> m = Json.obj("geometry", Json.obj("location", Json.obj("lat", p.lat, "lng", p.lon)),
                "icon", server.baseUrl() + "/pictures/icon-" + (p.types.isEmpty() ? "place" : p.types.get(0)) + ".png",
                "id", p.id, "place_id", p.id, "reference", p.id, "name", p.name, "types", p.types,
                "rating", p.rating != null ? p.rating : 3 + Math.floorMod(p.name.hashCode(), 21) / 10.0,
                "vicinity", p.vicinity != null ? p.vicinity : String.format(Locale.US, "%.4f, %.4f", p.lat, p.lon),
                "photos", List.of(Json.obj("photo_reference", p.id, "width", 96, "height", 96, "html_attributions", List.of())));
        if (details) {
            m.put("formatted_address", m.get("vicinity"));
            m.put("formatted_phone_number", p.phone);
            m.put("international_phone_number", p.internationalPhone != null ? p.internationalPhone : p.phone);
            m.put("website", p.website);
            m.put("url", server.baseUrl() + "/places/" + p.id);
        }
        return m;
    }

    private void places(HttpExchange ex, Map<String, String> q) throws IOException {
        double[] at = latLon(q.get("location"));
        if (at == null) {
            Http.json(ex, 200, Json.obj("html_attributions", List.of(), "results", List.of(), "status", "INVALID_REQUEST"));
            return;
        }
        double radius = Http.num(q.get("radius"), 1000);
        Set<String> types = q.get("types") == null ? null : new LinkedHashSet<>(Arrays.asList(q.get("types").split("\\|")));
        String name = q.get("name") == null ? null : q.get("name").toLowerCase(Locale.ROOT);
        List<Store.Place> found = new ArrayList<>();
        for (Store.Place p : store.places) {
            if (Store.distance(at[0], at[1], p.lat, p.lon) > radius) continue;
            if (types != null && p.types.stream().noneMatch(types::contains)) continue;
            if (name != null && !p.name.toLowerCase(Locale.ROOT).contains(name)) continue;
            found.add(p);
        }
        // Results are sorted by distance and all sent in one response, whereas Google's nearby
        // search ranks by prominence unless rankby=distance is given and pages its results with a
        // next_page_token, which this stub never returns.
        found.sort(Comparator.comparingDouble(p -> Store.distance(at[0], at[1], p.lat, p.lon)));
        List<Object> results = new ArrayList<>();
        for (Store.Place p : found) results.add(placeJson(p, false));
        Http.json(ex, 200, Json.obj("html_attributions", List.of(), "results", results,
                "status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    private void placeDetails(HttpExchange ex, Map<String, String> q) throws IOException {
        // Only placeid and reference are read; a place_id parameter, which Google's Place Details
        // also accepts, is ignored here and gives NOT_FOUND.
        String id = q.getOrDefault("placeid", q.get("reference"));
        for (Store.Place p : store.places) {
            if (p.id.equals(id)) {
                Http.json(ex, 200, Json.obj("html_attributions", List.of(), "result", placeJson(p, true), "status", "OK"));
                return;
            }
        }
        Http.json(ex, 200, Json.obj("html_attributions", List.of(), "status", "NOT_FOUND"));
    }

    // ---- time zone, IP location ----

    /** The nautical time zone of the longitude: offset round(lon / 15) hours, no daylight saving. */
    private void timeZone(HttpExchange ex, Map<String, String> q) throws IOException {
        // The timestamp that Google's Time Zone API requires is not read, and the zone comes from
        // the longitude alone rather than from real zone boundaries.
        double[] at = latLon(q.get("location"));
        if (at == null || Double.isNaN(at[1])) {
            Http.json(ex, 200, Json.obj("status", "INVALID_REQUEST"));
            return;
        }
        int hours = (int) Math.round(at[1] / 15);
        String id = hours == 0 ? "Etc/UTC" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
        Http.json(ex, 200, Json.obj("dstOffset", 0, "rawOffset", hours * 3600, "status", "OK", "timeZoneId", id,
                "timeZoneName", String.format(Locale.US, "GMT%+03d:00", hours)));
    }

    /** Where the Store places the client's address; else the newest position a user reported. */
    private void ipLocation(HttpExchange ex) throws IOException {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        double[] at = store.ipLocations.get(ip);
        if (at == null) {
            long newest = -1;
            for (Store.User u : store.users.values()) {
                if (u.lat != null && u.time > newest) {
                    newest = u.time;
                    at = new double[] {u.lat, u.lon};
                }
            }
        }
        if (at == null) {
            Http.json(ex, 200, Json.obj("status", "fail", "message", "private range", "query", ip));
        } else {
            Http.json(ex, 200, Json.obj("status", "success", "lat", at[0], "lon", at[1], "query", ip));
        }
    }

    // ---- Overpass ----

    private static final Pattern BBOX = Pattern.compile("<bbox-query\\s+s=\"([^\"]+)\"\\s+n=\"([^\"]+)\"\\s+w=\"([^\"]+)\"\\s+e=\"([^\"]+)\"");
    private static final Pattern HAS_KV = Pattern.compile("<has-kv\\s+k=\"([^\"]+)\"");

    /** Runs the osm-script the app sends: ways with one of the has-kv keys inside the bbox, and their nodes. */
    private void overpass(HttpExchange ex) throws IOException {
        String script = new String(Http.body(ex), StandardCharsets.UTF_8);
        Matcher b = BBOX.matcher(script);
        if (!b.find()) {
            Http.text(ex, 400, "text/plain", "Error: no bbox-query");
            return;
        }
        double s = Double.parseDouble(b.group(1)), n = Double.parseDouble(b.group(2));
        double w = Double.parseDouble(b.group(3)), e = Double.parseDouble(b.group(4));
        Set<String> keys = new LinkedHashSet<>();
        Matcher k = HAS_KV.matcher(script);
        while (k.find()) keys.add(k.group(1));
        StringBuilder nodes = new StringBuilder(), ways = new StringBuilder();
        for (Store.OsmWay way : store.osmWays) {
            // Only the keys of has-kv are matched; their v values and any other statements in the
            // script are ignored, unlike Overpass, which applies every clause of the query.
            if (way.tags.keySet().stream().noneMatch(keys::contains)) continue;
            boolean inside = false;
            for (double[] p : way.nodes) inside |= p[0] >= s && p[0] <= n && p[1] >= w && p[1] <= e;
            if (!inside) continue;
            ways.append(Http.open("way", "id", Long.toString(way.id)).append(">\n"));
            for (int i = 0; i < way.nodes.size(); i++) {
                // Node ids are made up as way id * 1000 + index, for example 4 * 1000 + 2 = 4002
                // for the third node of way 4, so they are not real OSM node ids and are not
                // shared between ways.
                String ref = Long.toString(way.id * 1000 + i);
                double[] p = way.nodes.get(i);
                nodes.append("  ").append(Http.tag("node", "id", ref, "lat", Double.toString(p[0]), "lon", Double.toString(p[1]))).append('\n');
                ways.append("    ").append(Http.tag("nd", "ref", ref)).append('\n');
            }
            for (Map.Entry<String, String> t : way.tags.entrySet()) {
                ways.append("    ").append(Http.tag("tag", "k", t.getKey(), "v", t.getValue())).append('\n');
            }
            ways.append("  </way>\n");
        }
        Http.text(ex, 200, "application/osm3s+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"replacement server\">\n"
                + nodes + ways + "</osm>\n");
    }

    // ---- Google user info ----

    private void userInfo(HttpExchange ex, Map<String, String> q) throws IOException {
        Store.GoogleAccount a = store.googleAccounts.get(q.get("access_token"));
        if (a == null) {
            Http.json(ex, 401, Json.obj("error", Json.obj("code", 401, "message", "Invalid Credentials", "status", "UNAUTHENTICATED")));
            return;
        }
        Http.json(ex, 200, Json.obj("id", a.id, "name", a.givenName + " " + a.familyName, "given_name", a.givenName,
                "family_name", a.familyName, "email", a.email, "picture", server.baseUrl() + "/pictures/google-" + a.id + ".png"));
    }

    // ---- weather ----

    private static final String[] CONDITIONS = {"Sunny", "Partly Cloudy", "Cloudy", "Showers", "Snow"};
    private static final int[] CONDITION_CODES = {32, 30, 26, 11, 16};

    /**
     * GET /forecast.json?lat=&lon=&lang= as WeatherInfo reads it (degrees Celsius, m/s), computed
     * from the place and the day: colder higher up and further from the equator, warmest in the
     * local afternoon. The city is the nearest stored place within 50 km.
     */
    private void weather(HttpExchange ex, Map<String, String> q) throws IOException {
        double lat = Http.num(q.get("lat"), Double.NaN), lon = Http.num(q.get("lon"), Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            Http.json(ex, 400, Json.obj("error", "lat and lon are required"));
            return;
        }
        long now = System.currentTimeMillis(), day = now / 86400000L;
        String city = null;
        double best = 50000;
        for (Store.Place p : store.places) {
            double d = Store.distance(lat, lon, p.lat, p.lon);
            if (d < best) {
                best = d;
                city = p.name;
            }
        }
        List<Object> forecast = new ArrayList<>();
        int[] conditions = new int[5];
        double[] mids = new double[5];
        SimpleDateFormat dayName = new SimpleDateFormat("EEE", Locale.US);
        dayName.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < 5; i++) {
            mids[i] = 28 - Math.abs(lat) * 0.45 - Math.max(0, Store.terrain(lat, lon)) * 0.0065 + 4 * Math.sin((day + i) * 0.9);
            conditions[i] = (int) Math.floorMod(Math.round(Math.abs(lat * 7 + lon * 3)) + day + i, 4L) + (mids[i] < 0 ? 1 : 0);
            forecast.add(Json.obj("day", dayName.format(new Date((day + i) * 86400000L)), "icon", icon(conditions[i]),
                    "text", CONDITIONS[conditions[i]], "high", Math.round(mids[i] + 5), "low", Math.round(mids[i] - 5)));
        }
        double localHour = ((now % 86400000L) / 3600000.0 + lon / 15 + 48) % 24;
        double temperature = Math.round((mids[0] + 5 * Math.sin((localHour - 9) / 24 * 2 * Math.PI)) * 10) / 10.0;
        Map<String, Object> answer = Json.obj("temperature", temperature, "icon", icon(conditions[0]),
                "text", CONDITIONS[conditions[0]],
                "humidity", 35 + (int) Math.floorMod(Math.round(lat * 13 + lon * 7) + day, 50L) + 5 * Math.min(conditions[0], 3),
                "wind", Json.obj("speed", Math.round((1 + 9 * Math.abs(Math.sin(lat * 3 + lon * 5 + day))) * 10) / 10.0,
                        "direction", (int) Math.floorMod(Math.round(lat * 37 + lon * 11) + day * 45, 360L)),
                "forecast", forecast);
        if (city != null) answer.put("city", city);
        Http.json(ex, 200, answer);
    }

    private String icon(int condition) {
        return server.baseUrl() + "/weather/icons/" + CONDITION_CODES[condition] + ".png";
    }

    // ---- news ----

    /**
     * GET /search/tweets.json?q=&lat=&lon=&radius= (metres) as TweetList sends it: the stored tweets
     * within the radius that hold every word of q, newest first, in Twitter's search JSON.
     */
    private void news(HttpExchange ex, Map<String, String> q) throws IOException {
        double lat = Http.num(q.get("lat"), Double.NaN), lon = Http.num(q.get("lon"), Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            Http.json(ex, 400, Json.obj("errors", List.of(Json.obj("code", 25, "message", "Query parameters are missing."))));
            return;
        }
        double radius = Http.num(q.get("radius"), 10000);
        String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Store.Tweet> found = new ArrayList<>();
        for (Store.Tweet t : store.tweets) {
            if (Store.distance(lat, lon, t.lat, t.lon) > radius) continue;
            String text = t.text.toLowerCase(Locale.ROOT);
            if (Arrays.stream(words).allMatch(text::contains)) found.add(t);
        }
        found.sort(Comparator.comparingLong((Store.Tweet t) -> t.time).reversed());
        SimpleDateFormat created = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
        created.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Object> statuses = new ArrayList<>();
        for (Store.Tweet t : found) {
            statuses.add(Json.obj("id", t.id, "text", t.text, "created_at", created.format(new Date(t.time)),
                    "user", Json.obj("screen_name", t.screenName)));
        }
        Http.json(ex, 200, Json.obj("statuses", statuses));
    }
}
