/*
 * Part of the replacement server (stands in for the tracks web portal ".../mytracks/", see
 * ReplacementServer): the web side opens a session (new_session.php, or Store/openSession in a
 * test), the phone connects with its id, checks, uploads its track list and tracks, confirms or
 * aborts (phone_*.php as WebSessionTask and TracksHttpUtils send them). Tracks are stored by id
 * (md5 of the GPX file) under "/tracks/<id>" in Store.files.
 */
package replacement.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

final class Portal implements HttpHandler {
    private final Store store;

    Portal(ReplacementServer server) {
        this.store = server.store();
    }

    /** What the portal web page does before showing its QR code. */
    Store.PortalSession openSession() {
        synchronized (store) {
            Store.PortalSession s = new Store.PortalSession();
            s.id = UUID.randomUUID().toString().replace("-", "");
            store.portalSessions.put(s.id, s);
            return s;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String page = ex.getRequestURI().getPath().substring("/mytracks/".length());
        Map<String, String> q = Http.query(ex);
        byte[] body = Http.body(ex);
        synchronized (store) {
            if ("new_session.php".equals(page)) {
                Http.text(ex, 200, "text/xml", Http.tag("session", "id", openSession().id));
                return;
            }
            if ("phone_upload_track.php".equals(page)) {
                String id = q.containsKey("track_id") ? q.get("track_id") : Store.md5(body);
                store.files.put("/tracks/" + id, body);
                Http.text(ex, 200, "text/xml", Http.tag("track", "id", id));
                return;
            }
            if ("phone_track_exists.php".equals(page)) {
                Http.text(ex, 200, "text/xml", store.files.containsKey("/tracks/" + q.get("track_id")) ? "<yes/>" : "<no/>");
                return;
            }
            Store.PortalSession s = store.portalSessions.get(q.get("session_id"));
            boolean alive = s != null && !s.aborted;
            switch (page) {
                case "phone_connect.php":
                    if (!alive) {
                        Http.text(ex, 409, "text/plain", "unknown session");
                        return;
                    }
                    s.connected = true;
                    s.installationId = q.get("installation_id");
                    s.deviceToken = q.get("tok");
                    Http.text(ex, 200, "text/xml", Http.tag("tracks", "version", Integer.toString(s.tracksVersion)));
                    return;
                case "phone_check.php":
                    Http.text(ex, 200, "text/xml", alive && s.connected ? "<yes/>" : "<no/>");
                    return;
                case "phone_abort.php":
                    if (s != null) s.aborted = true;
                    Http.text(ex, s != null ? 200 : 404, "text/xml", "<ok/>");
                    return;
                case "phone_confirm_tracks.php":
                    if (!alive) {
                        Http.text(ex, 404, "text/plain", "unknown session");
                        return;
                    }
                    s.confirmed = true;
                    Http.text(ex, 200, "text/xml", "<ok/>");
                    return;
                case "phone_upload_tracks.php":
                    if (!alive) {
                        Http.text(ex, 404, "text/plain", "unknown session");
                        return;
                    }
                    s.tracksXml = body;
                    s.tracksVersion++;
                    Http.text(ex, 200, "text/xml", Http.tag("tracks", "version", Integer.toString(s.tracksVersion)));
                    return;
                default:
                    Http.text(ex, 404, "text/plain", "not found");
            }
        }
    }
}
