/*
 * Part of the replacement server (stands in for the Google Drive v3 REST endpoint that the real
 * Drive client (google-api-services-drive) calls, see ReplacementServer): files list (q, pageToken,
 * pageSize), create, update, delete, get and get?alt=media, with resumable media uploads. Files
 * are kept in the Store.
 */
package replacement.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers Drive file requests from the Store under one lock on the store. handle picks the action
 * from the path, the method (or X-HTTP-Method-Override) and the query. A resumable upload keeps
 * its bytes in uploads until the declared total has arrived, and finish then turns it into a file.
 */
final class DriveApi implements HttpHandler {
    private static final Pattern TERM = Pattern.compile("\\s*(?:(\\w+)\\s*(=|!=|contains)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(\\w+))|'([^']*)'\\s+in\\s+parents)\\s*");

    /** A resumable upload in progress. */
    private static final class Upload {
        String fileId;
        Map<String, Object> metadata;
        String mediaType;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final ReplacementServer server;
    private final Store store;
    private final Map<String, Upload> uploads = new HashMap<>();

    DriveApi(ReplacementServer server) {
        this.server = server;
        this.store = server.store();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);
        String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) method = ex.getRequestMethod();
        byte[] body = Http.body(ex);
        boolean upload = path.startsWith("/upload/");
        String rest = path.substring(path.indexOf("/drive/v3/files") + "/drive/v3/files".length());
        String id = rest.startsWith("/") ? rest.substring(1) : null;
        synchronized (store) {
            if (upload && q.get("upload_id") != null) {
                chunk(ex, uploads.get(q.get("upload_id")), body);
            } else if (upload) {
                startUpload(ex, id, body);
            } else if (id == null && "GET".equals(method)) {
                list(ex, q);
            } else if (id == null && "POST".equals(method)) {
                Store.DriveFile f = new Store.DriveFile();
                f.id = store.newDriveId();
                apply(f, metadata(body));
                store.driveFiles.put(f.id, f);
                Http.json(ex, 200, fileJson(f));
            } else {
                Store.DriveFile f = store.driveFiles.get(id);
                if (f == null) {
                    error(ex, 404, "notFound", "File not found: " + id + ".");
                } else if ("DELETE".equals(method)) {
                    store.driveFiles.remove(id);
                    Http.send(ex, 204, null, null);
                } else if ("PATCH".equals(method)) {
                    apply(f, metadata(body));
                    Http.json(ex, 200, fileJson(f));
                } else if ("media".equals(q.get("alt"))) {
                    Http.send(ex, 200, f.mimeType, f.content == null ? new byte[0] : f.content);
                } else {
                    Http.json(ex, 200, fileJson(f));
                }
            }
        }
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        Http.json(ex, code, Json.obj("error", Json.obj("code", code, "message", message,
                "errors", List.of(Json.obj("domain", "global", "reason", reason, "message", message)))));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> metadata(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new HashMap<>() : (Map<String, Object>) Json.parse(s);
    }

    @SuppressWarnings("unchecked")
    private static void apply(Store.DriveFile f, Map<String, Object> m) {
        if (m.get("name") != null) f.name = (String) m.get("name");
        if (m.get("mimeType") != null) f.mimeType = (String) m.get("mimeType");
        if (m.get("parents") != null) f.parents = new ArrayList<>((List<String>) m.get("parents"));
        if (m.get("trashed") != null) f.trashed = (Boolean) m.get("trashed");
        f.modified = System.currentTimeMillis();
    }

    private static Map<String, Object> fileJson(Store.DriveFile f) {
        Map<String, Object> m = Json.obj("kind", "drive#file", "id", f.id, "name", f.name, "mimeType", f.mimeType,
                "parents", f.parents, "trashed", f.trashed);
        if (f.content != null) {
            m.put("md5Checksum", Store.md5(f.content));
            m.put("size", Long.toString(f.content.length));
        }
        if (f.name != null && f.name.lastIndexOf('.') > 0) m.put("fileExtension", f.name.substring(f.name.lastIndexOf('.') + 1));
        return m;
    }

    private void list(HttpExchange ex, Map<String, String> q) throws IOException {
        List<Store.DriveFile> found = new ArrayList<>();
        for (Store.DriveFile f : store.driveFiles.values()) {
            Boolean match = matches(f, q.getOrDefault("q", ""));
            if (match == null) {
                error(ex, 400, "invalid", "Invalid Value");
                return;
            }
            if (match) found.add(f);
        }
        // Drive answers files.list with only kind, id, name and mimeType for each file unless
        // fields is given; here every entry carries the full fileJson, and fields is not read.
        int start = (int) Http.num(q.get("pageToken"), 0);
        int size = (int) Http.num(q.get("pageSize"), 100);
        List<Object> page = new ArrayList<>();
        for (int i = start; i < Math.min(found.size(), start + size); i++) page.add(fileJson(found.get(i)));
        Map<String, Object> answer = Json.obj("kind", "drive#fileList", "incompleteSearch", false, "files", page);
        if (start + size < found.size()) answer.put("nextPageToken", Integer.toString(start + size));
        Http.json(ex, 200, answer);
    }

    /** Evaluates the "and"-joined terms of a Drive query; null when a term is not understood. */
    private static Boolean matches(Store.DriveFile f, String query) {
        if (query.trim().isEmpty()) return true;
        boolean all = true;
        // Drive also accepts or, not, parentheses and fields such as modifiedTime; here anything
        // beyond and-joined name, mimeType, trashed and in-parents terms gives a 400.
        for (String term : query.split("(?i)\\s+and\\s+")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches()) return null;
            boolean ok;
            if (m.group(5) != null) {
                ok = f.parents.contains(m.group(5));
            } else {
                String value = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(4);
                String field;
                switch (m.group(1)) {
                    case "name": field = f.name; break;
                    case "mimeType": field = f.mimeType; break;
                    case "trashed": field = Boolean.toString(f.trashed); break;
                    default: return null;
                }
                if ("contains".equals(m.group(2))) ok = field != null && field.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
                else ok = value.equals(field) == "=".equals(m.group(2));
            }
            all &= ok;
        }
        return all;
    }

    /** POST /upload/drive/v3/files or PATCH .../files/{id}: resumable, or the whole media at once. */
    private void startUpload(HttpExchange ex, String id, byte[] body) throws IOException {
        if (id != null && !store.driveFiles.containsKey(id)) {
            error(ex, 404, "notFound", "File not found: " + id + ".");
            return;
        }
        Upload u = new Upload();
        u.fileId = id;
        String type = Http.query(ex).get("uploadType");
        if ("resumable".equals(type)) {
            u.metadata = metadata(body);
            u.mediaType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, u);
            ex.getResponseHeaders().set("Location", server.baseUrl() + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            Http.send(ex, 200, null, null);
        } else {
            // Drive reads uploadType=multipart as metadata plus media; here any upload that is not
            // resumable stores the whole body as content, boundaries included, and applies no
            // metadata.
            u.metadata = new HashMap<>();
            u.mediaType = ex.getRequestHeaders().getFirst("Content-Type");
            u.data.write(body);
            finish(ex, u);
        }
    }

    /** PUT to the upload URL with Content-Range "bytes a-b/total", "bytes a-b/*" or "bytes *&#47;total". */
    private void chunk(HttpExchange ex, Upload u, byte[] body) throws IOException {
        if (u == null) {
            error(ex, 404, "notFound", "upload not found");
            return;
        }
        // Drive places each chunk at the offset that Content-Range gives; here the offset is not
        // read and each body is appended, so a resent chunk is kept twice.
        u.data.write(body);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? null : range.substring(range.indexOf('/') + 1).trim();
        if (range == null || !"*".equals(total) && Long.parseLong(total) <= u.data.size()) {
            finish(ex, u);
        } else {
            if (u.data.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (u.data.size() - 1));
            Http.send(ex, 308, null, null);
        }
    }

    private void finish(HttpExchange ex, Upload u) throws IOException {
        uploads.values().remove(u);
        Store.DriveFile f = u.fileId != null ? store.driveFiles.get(u.fileId) : new Store.DriveFile();
        if (f.id == null) {
            f.id = store.newDriveId();
            store.driveFiles.put(f.id, f);
        }
        if (f.mimeType == null) f.mimeType = u.mediaType;
        apply(f, u.metadata);
        f.content = u.data.toByteArray();
        Http.json(ex, 200, fileJson(f));
    }
}
