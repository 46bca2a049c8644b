/*
 * Part of the replacement server (stands in for the app's own server, "<base>/?action=NAME",
 * see ReplacementServer): answers every action from the Store, with
 * the userid/st session scheme and the error codes the app handles. Actions are handlers in a
 * table, so more of them (friend, upload, ...) are added with register().
 */
package replacement.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Element;

public final class MainServer implements HttpHandler {
    /** Error codes the server answers with (the app reacts to 301, 302, 306, 311, 315, 321). */
    public static final int SESSION_INVALID = 301, UNKNOWN_USER = 302, WRONG_PASSWORD = 303,
            NO_FRIENDS = 306, ALREADY_EXISTS = 311, NOT_CANCELLABLE = 315, SESSION_EXPIRED = 321,
            NOT_ALLOWED = 403, NOT_FOUND = 404, BAD_REQUEST = 405;
    /** How near (m) a user allowing nearby invitations must be to be found by FINDFRIENDS. */
    static final double NEARBY = 1000;

    /** One action: returns the XML inside the answer, or a Binary. */
    public interface Action {
        Object handle(Call call) throws Exception;
    }

    public static final class Call {
        public final HttpExchange exchange;
        public final Map<String, String> params;
        public final byte[] body;
        public final Store store;
        /** The user of an authenticated action, checked from userid and st. */
        public Store.User user;

        Call(HttpExchange exchange, Map<String, String> params, byte[] body, Store store) {
            this.exchange = exchange;
            this.params = params;
            this.body = body;
            this.store = store;
        }

        public String param(String name) {
            return params.get(name);
        }

        public Element xml() {
            return Http.parseXml(body);
        }
    }

    /** An error answer: {@code <error code message/>} in a 200 answer. */
    public static final class Fail extends RuntimeException {
        public final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A non-XML answer. */
    public static final class Binary {
        final int status;
        final String type;
        final byte[] data;

        public Binary(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    private final ReplacementServer server;
    private final Store store;
    private final Map<String, Action> actions = new HashMap<>();
    private final Set<String> authenticated = new HashSet<>();

    MainServer(ReplacementServer server) {
        this.server = server;
        this.store = server.store();
        register("REGISTRATION", false, this::registration);
        register("RECOVERY", false, this::recovery);
        register("AUTHENTICATION", false, this::authentication);
        register("GETPASSWORD", false, this::getPassword);
        register("LOGOUT", true, c -> {
            store.sessions.remove(c.param("st"));
            return "<ok/>";
        });
        register("UPDATEUSER", true, this::updateUser);
        register("SETPIC", true, c -> {
            c.user.picture = c.body;
            c.user.rev++;
            return "<ok/>";
        });
        register("GETFRIENDPIC", false, this::friendPicture);
        register("GETFRIENDINFO", true, this::friendInfo);
        register("GETPOS", true, this::getPos);
        register("SHARELOC", true, c -> {
            applySharing(c.user, c.xml());
            return "<ok/>";
        });
        register("GETMYAPPS", true, this::myMeetings);
        register("APPOINTMENT", true, this::appointment);
        register("GETMAPS", false, this::getMaps);
        register("DOWNLOADMAPSINFO", false, this::mapsInfo);
        register("DOWNLOADMAPDATA", false, this::mapData);
        register("ADDMAP", false, this::addMap);
        register("ADDPOINTS", false, this::addPoints);
        register("UPDATEMAP", false, this::updateMap);
        // Map image and thumbnail upload (MapUploader): the raw file as the body, path "map<id>.jpg"
        // or "map<id>.thumb.jpg"; MapFiles then serves it under /usermaps/<path>.
        register("UPLOADMAPFILE", false, c -> {
            String path = c.param("path");
            if (path == null || path.isEmpty()) throw new Fail(BAD_REQUEST, "no path");
            store.files.put("/usermaps/" + path, c.body);
            return "<ok/>";
        });
        // Friend actions, as com.sylatra.Friends sends them; all with friendid.
        register("GETFRIENDS", true, this::friendList);
        register("FINDFRIENDS", true, this::findFriends);
        register("INVITE", true, this::invite);
        register("RESPONDINVITE", true, this::respond);
        register("CANCELINVITE", true, this::cancelInvitation);
        register("REMOVEFRIEND", true, this::removeFriend);
        register("PING", true, this::ping);
    }

    /** Adds or replaces an action; authenticated ones get userid/st checked and Call.user set. */
    public void register(String name, boolean needsSession, Action action) {
        actions.put(name, action);
        if (needsSession) authenticated.add(name);
        else authenticated.remove(name);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = Http.query(ex);
        Action action = actions.get(q.get("action"));
        if (action == null && q.get("action") == null) {
            Http.text(ex, 404, "text/plain", "not found");
            return;
        }
        Call call = new Call(ex, q, Http.body(ex), store);
        Object result;
        try {
            synchronized (store) {
                if (action == null) throw new Fail(BAD_REQUEST, "unknown action " + q.get("action"));
                if (authenticated.contains(q.get("action"))) checkSession(call);
                result = action.handle(call);
            }
        } catch (Fail f) {
            result = Http.tag("error", "code", Integer.toString(f.code), "message", f.getMessage());
        } catch (Exception e) {
            result = Http.tag("error", "code", Integer.toString(BAD_REQUEST), "message", String.valueOf(e));
        }
        if (result instanceof Binary) {
            Binary b = (Binary) result;
            Http.send(ex, b.status, b.type, b.data);
        } else {
            Http.text(ex, 200, "text/xml; charset=UTF-8",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>" + result + "</response>\n");
        }
    }

    private void checkSession(Call c) {
        Store.Session s = store.sessions.get(c.param("st"));
        if (s == null || !s.userId.equals(c.param("userid"))) throw new Fail(SESSION_INVALID, "session not valid");
        if (System.currentTimeMillis() - s.created > store.sessionLifetime) {
            store.sessions.remove(s.token);
            throw new Fail(SESSION_EXPIRED, "session expired");
        }
        c.user = store.users.get(s.userId);
        if (c.user == null) throw new Fail(UNKNOWN_USER, "unknown user");
    }

    // ---- account ----

    private Object registration(Call c) {
        Element e = first(c.xml(), "user");
        if (e == null) throw new Fail(BAD_REQUEST, "no user");
        Map<String, String> a = Http.attrs(e);
        if (store.findByEmail(a.get("email")) != null || (a.get("fbid") != null || a.get("gid") != null)
                && store.findByExternalId(a.get("fbid"), a.get("gid")) != null) {
            throw new Fail(ALREADY_EXISTS, "account exists");
        }
        Store.User u = store.addUser(a.get("email"), a.get("password"), a.get("firstname"), a.get("lastname"));
        u.phone = a.get("phone");
        u.fbid = a.get("fbid");
        u.gid = a.get("gid");
        return Http.tag("user", "userid", u.id);
    }

    private Object recovery(Call c) {
        String email = c.param("userid");
        Store.User u = email != null ? store.findByEmail(email) : store.findByExternalId(c.param("fbid"), c.param("gid"));
        if (u == null) throw new Fail(UNKNOWN_USER, "unknown user");
        checkCredentials(u, c);
        return Http.tag("user", "userid", u.id, "firstname", u.firstName, "lastname", u.lastName, "phone", u.phone);
    }

    private Object authentication(Call c) {
        Store.User u = store.users.get(c.param("userid"));
        if (u == null) throw new Fail(UNKNOWN_USER, "unknown user");
        checkCredentials(u, c);
        // A phone that has not loaded its friends yet names nobody: the sharing stays as it is.
        Element friends = first(c.xml(), "friends");
        if (friends == null || !friends.getAttribute("friendid").isEmpty()) applySharing(u, c.xml());
        return Http.tag("ok", "st", store.newSession(u.id).token);
    }

    /** The first of password, fbid, gid that was sent must match (the app's own precedence). */
    private static void checkCredentials(Store.User u, Call c) {
        String given, stored;
        if (c.param("password") != null) {
            given = c.param("password");
            stored = u.password;
        } else if (c.param("fbid") != null) {
            given = c.param("fbid");
            stored = u.fbid;
        } else {
            given = c.param("gid");
            stored = u.gid;
        }
        if (given == null || !given.equals(stored)) throw new Fail(WRONG_PASSWORD, "wrong password");
    }

    private Object getPassword(Call c) {
        Store.User u = store.findByEmail(c.param("userid"));
        if (u == null) throw new Fail(UNKNOWN_USER, "unknown user");
        store.mails.add(u.email + ": your password is " + u.password);
        return "<ok/>";
    }

    private Object updateUser(Call c) {
        Element e = first(c.xml(), "user");
        if (e == null) throw new Fail(BAD_REQUEST, "no user");
        Map<String, String> a = Http.attrs(e);
        Store.User u = c.user;
        Store.User other = store.findByEmail(a.get("email"));
        if (other != null && other != u) throw new Fail(ALREADY_EXISTS, "email in use");
        if (a.containsKey("firstname") && !a.get("firstname").equals(u.firstName)
                || a.containsKey("lastname") && !a.get("lastname").equals(u.lastName)) {
            u.rev++;
        }
        if (a.containsKey("firstname")) u.firstName = a.get("firstname");
        if (a.containsKey("lastname")) u.lastName = a.get("lastname");
        if (a.containsKey("email")) u.email = a.get("email");
        if (a.containsKey("phone")) u.phone = a.get("phone");
        if (a.containsKey("password")) u.password = a.get("password");
        if (a.containsKey("fbid")) u.fbid = a.get("fbid");
        if (a.containsKey("gid")) u.gid = a.get("gid");
        return "<ok/>";
    }

    private Object friendPicture(Call c) {
        Store.User u = store.users.get(c.param("userid"));
        if (u == null) return new Binary(404, "text/plain", "unknown user".getBytes(StandardCharsets.UTF_8));
        if (u.picture != null) return new Binary(200, "image/jpeg", u.picture);
        return new Binary(200, "image/png", Services.avatar(u.id));
    }

    private Object friendInfo(Call c) {
        String id = c.param("friendid");
        Store.User f = store.users.get(id);
        if (f == null) throw new Fail(UNKNOWN_USER, "unknown user");
        if (f != c.user && !c.user.friends.containsKey(id)) throw new Fail(NOT_ALLOWED, "not a friend");
        return friendXml(c.user, f);
    }

    // ---- friends ----

    private static String friendXml(Store.User me, Store.User f) {
        Integer state = me.friends.get(f.id);
        return Http.tag("user", "userid", f.id, "firstname", f.firstName, "lastname", f.lastName,
                "rev", Integer.toString(f.rev), "status", state == null ? null : state.toString(),
                "msgid", me.invitations.get(f.id), "share", state == null ? null : Boolean.toString(me.sharesWith.contains(f.id)));
    }

    /** Applies the friend list body of AUTHENTICATION / SHARELOC: who this user shares the position with;
     *  an empty list on SHARELOC is the user unticking the last friend. */
    private void applySharing(Store.User u, Element root) {
        for (Element e : Http.elements(root, "friends")) {
            u.sharesWith.clear();
            for (String id : e.getAttribute("friendid").split(":")) {
                if (u.friends.get(id) != null && u.friends.get(id) == Store.FRIEND) u.sharesWith.add(id);
            }
        }
        for (Element e : Http.elements(root, "user")) {
            String id = e.getAttribute("userid");
            if (!e.hasAttribute("share")) continue;
            if (Boolean.parseBoolean(e.getAttribute("share")) && u.friends.get(id) != null && u.friends.get(id) == Store.FRIEND) {
                u.sharesWith.add(id);
            } else {
                u.sharesWith.remove(id);
            }
        }
    }

    /** The accepted friends; open invitations reach the app as messages instead. */
    private Object friendList(Call c) {
        StringBuilder b = new StringBuilder("<users>");
        for (Map.Entry<String, Integer> e : c.user.friends.entrySet()) {
            if (e.getValue() == Store.FRIEND) b.append(friendXml(c.user, store.users.get(e.getKey())));
        }
        if (b.length() == "<users>".length()) b.append(Http.tag("error", "code", Integer.toString(NO_FRIENDS), "message", "no friends"));
        return b.append("</users>").toString();
    }

    /** Users with one of the e-mail addresses of {@code <contacts emails="a b"/>}, and users within
     *  NEARBY metres of lat/lon who allow nearby invitations. */
    private Object findFriends(Call c) {
        Element contacts = first(c.xml(), "contacts");
        Set<String> emails = new HashSet<>();
        if (contacts != null) {
            for (String e : contacts.getAttribute("emails").trim().split("\\s+")) emails.add(e.toLowerCase(Locale.ROOT));
        }
        double lat = Http.num(c.param("lat"), Double.NaN), lon = Http.num(c.param("lon"), Double.NaN);
        StringBuilder b = new StringBuilder("<users>");
        for (Store.User u : store.users.values()) {
            boolean byMail = u.email != null && emails.contains(u.email.toLowerCase(Locale.ROOT));
            boolean near = u.nearbyInvitations && u.lat != null && !Double.isNaN(lat) && !Double.isNaN(lon)
                    && Store.distance(lat, lon, u.lat, u.lon) <= NEARBY;
            if (u != c.user && (byMail || near)) b.append(friendXml(c.user, u));
        }
        return b.append("</users>").toString();
    }

    private Store.User other(Call c) {
        String id = c.param("friendid");
        Store.User f = id != null ? store.users.get(id) : store.findByEmail(c.param("email"));
        if (f == null) throw new Fail(UNKNOWN_USER, "unknown user");
        if (f == c.user) throw new Fail(BAD_REQUEST, "own account");
        return f;
    }

    private Object invite(Call c) {
        Store.User me = c.user, f = other(c);
        Integer state = me.friends.get(f.id);
        if (state != null && state == Store.FRIEND) throw new Fail(ALREADY_EXISTS, "already friends");
        if (state != null && state == Store.INVITED_BY) {
            befriend(me, f);
        } else if (state == null) {
            me.friends.put(f.id, Store.INVITED);
            f.friends.put(me.id, Store.INVITED_BY);
            Store.Message m = store.send(f, "invitation", me);
            f.invitations.put(me.id, m.id);
            store.push(f, "invitation", m.id);
        }
        return friendXml(me, f);
    }

    private void befriend(Store.User me, Store.User f) {
        me.invitations.remove(f.id);
        me.friends.put(f.id, Store.FRIEND);
        f.friends.put(me.id, Store.FRIEND);
        me.sharesWith.add(f.id);
        f.sharesWith.add(me.id);
        Store.Message m = store.send(f, "accepted", me);
        store.push(f, "invitation", m.id);
    }

    private Object respond(Call c) {
        Store.User me = c.user, f = other(c);
        Integer state = me.friends.get(f.id);
        if (state == null || state != Store.INVITED_BY) throw new Fail(NOT_FOUND, "no invitation");
        String accept = c.param("accept");
        if ("1".equals(accept) || "true".equalsIgnoreCase(accept)) {
            befriend(me, f);
        } else {
            unfriend(me, f);
            store.push(f, "invitation", store.send(f, "rejected", me).id);
        }
        return "<ok/>";
    }

    private Object cancelInvitation(Call c) {
        Store.User me = c.user, f = other(c);
        Integer state = me.friends.get(f.id);
        if (state == null) throw new Fail(UNKNOWN_USER, "no invitation");
        if (state != Store.INVITED) throw new Fail(NOT_CANCELLABLE, "invitation already answered");
        unfriend(me, f);
        f.inbox.removeIf(m -> me.id.equals(m.from) && "invitation".equals(m.type));
        store.push(f, "invitation", store.send(f, "cancelled", me).id);
        return "<ok/>";
    }

    private Object removeFriend(Call c) {
        Store.User me = c.user, f = other(c);
        if (!me.friends.containsKey(f.id)) throw new Fail(UNKNOWN_USER, "not a friend");
        unfriend(me, f);
        store.push(f, "invitation", store.send(f, "removed", me).id);
        return "<ok/>";
    }

    private static void unfriend(Store.User a, Store.User b) {
        a.invitations.remove(b.id);
        b.invitations.remove(a.id);
        a.friends.remove(b.id);
        b.friends.remove(a.id);
        a.sharesWith.remove(b.id);
        b.sharesWith.remove(a.id);
    }

    private Object ping(Call c) {
        Store.User me = c.user, f = other(c);
        Integer state = me.friends.get(f.id);
        if (state == null || state != Store.FRIEND) throw new Fail(NOT_ALLOWED, "not a friend");
        String msg = c.param("msg");
        store.push(f, "ping", me.id, "userid", me.id, "msg", msg == null ? "" : msg);
        return "<ok/>";
    }

    // ---- positions ----

    private Object getPos(Call c) {
        Store.User u = c.user;
        long now = System.currentTimeMillis();
        if (c.param("lat") != null && c.param("lon") != null) {
            u.lat = Http.num(c.param("lat"), 0);
            u.lon = Http.num(c.param("lon"), 0);
            u.acc = c.param("acc") == null ? null : Http.num(c.param("acc"), 0);
            u.speed = Http.num(c.param("v"), 0);
            u.time = now - (long) (Http.num(c.param("dt"), 0) * 1000);
        }
        if (c.param("prcy") != null) u.nearbyInvitations = "1".equals(c.param("prcy"));
        if (c.param("tok") != null) u.deviceToken = c.param("tok");
        if (c.param("ver") != null) u.version = c.param("ver");
        StringBuilder b = new StringBuilder("<loc/>");
        for (Map.Entry<String, Integer> e : u.friends.entrySet()) {
            Store.User f = store.users.get(e.getKey());
            if (e.getValue() != Store.FRIEND || !f.sharesWith.contains(u.id)) continue;
            if ("1".equals(c.param("att"))) store.push(f, "getpos", u.id);
            if (f.lat == null) continue;
            b.append(Http.tag("friend", "userid", f.id, "lat", f.lat.toString(), "lon", f.lon.toString(),
                    "time", Long.toString(f.time), "v", f.speed == null ? null : f.speed.toString(),
                    "acc", f.acc == null ? null : f.acc.toString(), "rev", Integer.toString(f.rev)));
        }
        for (Store.Message m : u.inbox) {
            Store.User from = store.users.get(m.from);
            b.append(Http.tag("msg", "msgid", m.id, "msgtype", m.type, "from", m.from, "firstname", from.firstName,
                    "lastname", from.lastName, "rev", Integer.toString(from.rev), "time", Long.toString(m.time)));
        }
        u.inbox.clear();
        for (Store.Meeting m : store.meetings.values()) {
            if (participant(m, u) && m.acked.getOrDefault(u.id, 0) < m.rev) b.append(meetingXml(m));
        }
        return b.toString();
    }

    // ---- meetings ----

    private static boolean participant(Store.Meeting m, Store.User u) {
        if (u.id.equals(m.attrs.get("hostid"))) return true;
        for (Map<String, String> i : m.invitees) {
            if (u.id.equals(i.get("userid"))) return true;
        }
        return false;
    }

    private String meetingXml(Store.Meeting m) {
        Map<String, String> attrs = new LinkedHashMap<>();
        attrs.put("appid", m.id);
        attrs.put("apprev", Integer.toString(m.rev));
        attrs.putAll(m.attrs);
        StringBuilder b = Http.open("app", Http.flat(attrs)).append('>');
        for (Map<String, String> i : m.invitees) {
            Store.User iu = store.users.get(i.get("userid"));
            Map<String, String> a = new LinkedHashMap<>(i);
            if (iu != null) {
                a.putIfAbsent("firstname", iu.firstName);
                a.putIfAbsent("lastname", iu.lastName);
            }
            b.append(Http.tag("invitee", a));
        }
        return b.append("</app>").toString();
    }

    private Object myMeetings(Call c) {
        StringBuilder b = new StringBuilder("<apps>");
        for (Store.Meeting m : store.meetings.values()) {
            if (participant(m, c.user)) b.append(meetingXml(m));
        }
        return b.append("</apps>").toString();
    }

    private Object appointment(Call c) {
        String type = c.param("apptype");
        Store.User u = c.user;
        Element app = first(c.xml(), "app");
        if ("APP_REQUEST".equals(type)) {
            if (app == null) throw new Fail(BAD_REQUEST, "no app");
            Store.Meeting m = store.newMeeting();
            readMeeting(m, app);
            m.attrs.put("hostid", u.id);
            m.attrs.putIfAbsent("state", "A");
            changed(m, u);
            return Http.tag("ok", "appid", m.id);
        }
        Store.Meeting m = store.meetings.get(c.param("appid"));
        if (m == null) throw new Fail(NOT_FOUND, "meeting not found");
        if (!participant(m, u)) throw new Fail(NOT_ALLOWED, "not invited");
        if ("APP_ACK".equals(type)) {
            int rev = (int) Http.num(c.param("apprev"), m.rev);
            m.acked.put(u.id, Math.max(m.acked.getOrDefault(u.id, 0), rev));
            return "<ok/>";
        }
        if ("C".equals(m.attrs.get("state"))) return "<cancel/>";
        boolean host = u.id.equals(m.attrs.get("hostid"));
        if ("APP_UPDATE".equals(type) || "APP_CANCEL".equals(type)) {
            if (!host) throw new Fail(NOT_ALLOWED, "only the organizer may change the meeting");
            if ("APP_UPDATE".equals(type)) {
                if (app == null) throw new Fail(BAD_REQUEST, "no app");
                m.attrs.clear();
                m.invitees.clear();
                readMeeting(m, app);
                m.attrs.put("hostid", u.id);
                m.attrs.putIfAbsent("state", "A");
            } else {
                m.attrs.put("state", "C");
                if (app != null && app.hasAttribute("comment")) m.attrs.put("comment", app.getAttribute("comment"));
            }
        } else if (type != null && type.startsWith("APP_") && type.length() > 4) {
            Map<String, String> own = null;
            for (Map<String, String> i : m.invitees) {
                if (u.id.equals(i.get("userid"))) own = i;
            }
            if (own == null) throw new Fail(NOT_ALLOWED, "not invited");
            own.put("state", type.substring(4));
            if (app != null && app.hasAttribute("comment")) own.put("comment", app.getAttribute("comment"));
        } else {
            throw new Fail(BAD_REQUEST, "unknown apptype " + type);
        }
        changed(m, u);
        return "<ok/>";
    }

    private static void readMeeting(Store.Meeting m, Element app) {
        m.attrs.putAll(Http.attrs(app));
        m.attrs.remove("appid");
        m.attrs.remove("apprev");
        for (Element i : Http.elements(app, "invitee")) m.invitees.add(Http.attrs(i));
    }

    /** A new revision: the sender has it; everyone else gets it in GETPOS and a push. */
    private void changed(Store.Meeting m, Store.User by) {
        m.rev++;
        m.acked.put(by.id, m.rev);
        for (Store.User other : store.users.values()) {
            if (other != by && participant(m, other)) store.push(other, "meeting", m.id);
        }
    }

    // ---- maps ----

    String mapXml(Store.MapEntry m) {
        Map<String, String> a = new LinkedHashMap<>(m.attrs);
        a.put("id", m.id);
        a.put("rev", Integer.toString(m.rev));
        a.put("pointsrev", Integer.toString(m.pointsRev));
        a.putIfAbsent("url", server.baseUrl() + "/usermaps/map" + m.id + ".jpg");
        a.putIfAbsent("thumburl", server.baseUrl() + "/usermaps/map" + m.id + ".thumb.jpg");
        // a map the server draws is made from its attributes, so their digest stands for the image's
        a.putIfAbsent("hashcode", Store.md5(m.attrs.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        return Http.tag("map", a);
    }

    private Object getMaps(Call c) {
        String since = c.param("since");
        StringBuilder list = new StringBuilder();
        int total = 0;
        for (Store.MapEntry m : store.maps.values()) {
            boolean active = "A".equals(m.attrs.getOrDefault("state", "A"));
            if (active) total++;
            if (since == null ? active : m.modified > Http.num(since, 0)) list.append(mapXml(m));
        }
        return Http.open("maps", "total", Integer.toString(total), "version", "6", "stime", Long.toString(store.tick()))
                .append('>').append(list).append("</maps>").toString();
    }

    private Object mapsInfo(Call c) {
        StringBuilder b = new StringBuilder("<maps>");
        for (Element e : Http.elements(c.xml(), "map")) {
            Store.MapEntry m = store.maps.get(e.getAttribute("id"));
            if (m != null) b.append(mapXml(m));
        }
        return b.append("</maps>").toString();
    }

    private Object mapData(Call c) throws IOException {
        Store.MapEntry m = store.maps.get(c.param("id"));
        if (m == null) throw new Fail(NOT_FOUND, "map not found");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><document>");
        for (Map<String, String> p : m.points) xml.append(Http.tag("point", p));
        xml.append("</document>");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("points.xml"));
            zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new Binary(200, "binary/octet-stream", bytes.toByteArray());
    }

    private Object addMap(Call c) {
        Element e = first(c.xml(), "map");
        if (e == null) throw new Fail(BAD_REQUEST, "no map");
        Store.MapEntry m = store.newMap();
        mergeMap(m, e);
        m.attrs.putIfAbsent("state", "P");
        return Http.tag("map", "id", m.id, "rev", Integer.toString(m.rev));
    }

    private Store.MapEntry findMap(Element e) {
        String id = e == null ? null : e.hasAttribute("id") ? e.getAttribute("id") : e.getAttribute("mapid");
        Store.MapEntry m = id == null ? null : store.maps.get(id);
        if (m == null) throw new Fail(NOT_FOUND, "map not found");
        return m;
    }

    private Object addPoints(Call c) {
        Element doc = c.xml();
        Store.MapEntry m = findMap(doc);
        List<Map<String, String>> added = new ArrayList<>();
        Set<String> senders = new HashSet<>();
        for (Element p : Http.elements(doc, "point")) {
            Map<String, String> a = Http.attrs(p);
            added.add(a);
            senders.add(a.get("userid"));
        }
        m.points.removeIf(p -> senders.contains(p.get("userid")));
        m.points.addAll(added);
        m.pointsRev++;
        m.modified = store.tick();
        return Http.tag("map", "id", m.id, "pointsrev", Integer.toString(m.pointsRev));
    }

    private Object updateMap(Call c) {
        Element e = first(c.xml(), "map");
        Store.MapEntry m = findMap(e);
        mergeMap(m, e);
        m.rev++;
        m.modified = store.tick();
        return Http.tag("map", "id", m.id, "rev", Integer.toString(m.rev));
    }

    private static void mergeMap(Store.MapEntry m, Element e) {
        Map<String, String> a = Http.attrs(e);
        for (String k : new String[] {"id", "mapid", "rev", "maprev", "pointsrev"}) a.remove(k);
        m.attrs.putAll(a);
    }

    private static Element first(Element root, String name) {
        List<Element> l = Http.elements(root, name);
        return l.isEmpty() ? null : l.get(0);
    }
}
