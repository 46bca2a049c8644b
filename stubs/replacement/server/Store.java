/*
 * Part of the replacement server (stands in for the app's server and the other hosts it calls,
 * see ReplacementServer): everything the server knows, in memory. Tests seed it (places, OSM ways,
 * tweets, Google accounts, maps) and read it back (pushes, mails); the handlers answer from it.
 */
package replacement.server;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Store {
    /** Friendship states, as the app reads them: 1 friends, 2 invited by this user, 3 invited this user. */
    public static final int FRIEND = 1, INVITED = 2, INVITED_BY = 3;

    public static final class User {
        public String id, firstName, lastName, email, phone, password, fbid, gid;
        public int rev = 1;
        public byte[] picture;
        /** Last position from GETPOS; time is epoch ms. */
        public Double lat, lon, acc, speed;
        public long time;
        public boolean nearbyInvitations;
        public String deviceToken, version;
        /** Friend id to state (FRIEND, INVITED, INVITED_BY). */
        public final Map<String, Integer> friends = new LinkedHashMap<>();
        /** Inviter id to the id of the invitation message, while the invitation is open. */
        public final Map<String, String> invitations = new HashMap<>();
        /** Ids of the friends this user shares the position with. */
        public final Set<String> sharesWith = new LinkedHashSet<>();
        /** Messages not yet delivered by GETPOS. */
        public final List<Message> inbox = new ArrayList<>();
        /** Push (FCM data) messages sent to this user's device, oldest first. */
        public final List<Map<String, String>> pushes = new ArrayList<>();
    }

    public static final class Message {
        public String id, type, from;
        public long time;
    }

    public static final class Session {
        public String token, userId;
        public long created;
    }

    public static final class Meeting {
        public String id;
        public int rev;
        /** Attributes of the app element except appid, apprev and the invitees. */
        public final Map<String, String> attrs = new LinkedHashMap<>();
        public final List<Map<String, String>> invitees = new ArrayList<>();
        /** User id to the last revision that user acknowledged. */
        public final Map<String, Integer> acked = new HashMap<>();
    }

    public static final class MapEntry {
        public String id;
        public int rev = 1, pointsRev;
        public long modified;
        /** The map element's attributes as stored (name, descr, url, sizex, lat, lon, state, ...). */
        public final Map<String, String> attrs = new LinkedHashMap<>();
        /** Calibration points: attributes x y lat lon weight acc userid. */
        public final List<Map<String, String>> points = new ArrayList<>();
    }

    public static final class Place {
        public String id, name, vicinity, phone, internationalPhone, website;
        /** Stars 1 to 5; without one the server gives a rating taken from the name. */
        public Double rating;
        public List<String> types = new ArrayList<>();
        public double lat, lon;
    }

    public static final class OsmWay {
        public long id;
        public final Map<String, String> tags = new LinkedHashMap<>();
        /** Node positions as {lat, lon}. */
        public final List<double[]> nodes = new ArrayList<>();
    }

    public static final class Tweet {
        public String id, text, screenName;
        public double lat, lon;
        public long time;
    }

    public static final class GoogleAccount {
        public String token, id, givenName, familyName, email;
    }

    public static final class DriveFile {
        public String id, name, mimeType;
        public List<String> parents = new ArrayList<>();
        public byte[] content;
        public boolean trashed;
        public long modified;
    }

    public static final class PortalSession {
        public String id, installationId, deviceToken;
        public boolean connected, confirmed, aborted;
        /** The last tracks.xml the phone uploaded. */
        public byte[] tracksXml;
        public int tracksVersion;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<String, Meeting> meetings = new LinkedHashMap<>();
    public final Map<String, MapEntry> maps = new LinkedHashMap<>();
    public final List<Place> places = new ArrayList<>();
    public final List<OsmWay> osmWays = new ArrayList<>();
    public final List<Tweet> tweets = new ArrayList<>();
    public final Map<String, GoogleAccount> googleAccounts = new HashMap<>();
    public final Map<String, DriveFile> driveFiles = new LinkedHashMap<>();
    public final Map<String, PortalSession> portalSessions = new HashMap<>();
    /** Stored files by path: uploaded map images and thumbnails ("/usermaps/..."), tracks ("/tracks/<id>"). */
    public final Map<String, byte[]> files = new HashMap<>();
    /** The online maps catalogue (/onlinemaps/): id, name, attribution, download_max, layers. */
    public final List<Map<String, Object>> onlineMaps = new ArrayList<>();
    /** Mails the server sent (GETPASSWORD), as "to: text". */
    public final List<String> mails = new ArrayList<>();
    /** Where IP location answers for a client address; without one, the last reported position. */
    public final Map<String, double[]> ipLocations = new HashMap<>();
    /** Sessions older than this many ms answer 321 (expired). */
    public long sessionLifetime = 4L * 60 * 60 * 1000;

    private long lastTick;
    private int nextUser = 1001, nextMeeting = 1, nextMap = 5001, nextMessage = 1, nextDrive = 1;

    /** The clock for map changes and GETMAPS stime: strictly increasing, so no change is missed. */
    synchronized long tick() {
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    public synchronized User addUser(String email, String password, String firstName, String lastName) {
        User u = new User();
        u.id = Integer.toString(nextUser++);
        u.email = email;
        u.password = password;
        u.firstName = firstName;
        u.lastName = lastName;
        users.put(u.id, u);
        return u;
    }

    public synchronized User findByEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) {
            if (email.equalsIgnoreCase(u.email)) return u;
        }
        return null;
    }

    synchronized User findByExternalId(String fbid, String gid) {
        for (User u : users.values()) {
            if (fbid != null && fbid.equals(u.fbid)) return u;
            if (gid != null && gid.equals(u.gid)) return u;
        }
        return null;
    }

    synchronized Session newSession(String userId) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.userId = userId;
        s.created = System.currentTimeMillis();
        sessions.put(s.token, s);
        return s;
    }

    synchronized Message send(User to, String type, User from) {
        Message m = new Message();
        m.id = Integer.toString(nextMessage++);
        m.type = type;
        m.from = from.id;
        m.time = System.currentTimeMillis();
        to.inbox.add(m);
        return m;
    }

    synchronized void push(User to, String... kv) {
        Map<String, String> data = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        to.pushes.add(data);
    }

    public synchronized Meeting newMeeting() {
        Meeting m = new Meeting();
        m.id = Integer.toString(nextMeeting++);
        meetings.put(m.id, m);
        return m;
    }

    public synchronized MapEntry newMap() {
        MapEntry m = new MapEntry();
        m.id = Integer.toString(nextMap++);
        m.modified = tick();
        maps.put(m.id, m);
        return m;
    }

    public synchronized Place addPlace(String name, double lat, double lon, String... types) {
        Place p = new Place();
        p.id = "place" + (places.size() + 1);
        p.name = name;
        p.lat = lat;
        p.lon = lon;
        p.types = new ArrayList<>(List.of(types));
        places.add(p);
        return p;
    }

    synchronized String newDriveId() {
        return "drive" + (nextDrive++);
    }

    static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The terrain the server's tiles, elevation files and weather share: metres above sea level. */
    static double terrain(double lat, double lon) {
        return 900 + 600 * Math.sin(Math.toRadians(lat) * 40) * Math.cos(Math.toRadians(lon) * 40)
                + 150 * Math.sin(Math.toRadians(lat + lon) * 170);
    }
}
