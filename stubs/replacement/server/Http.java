/*
 * Part of the replacement server (stands in for the app's server and the other hosts it calls,
 * see ReplacementServer): request and answer plumbing over com.sun.net.httpserver, and the XML
 * reading and writing the app's server protocol uses.
 */
package replacement.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Http {
    private Http() {
    }

    /** Query parameters, form-decoded; the last of a repeated name wins. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /**
     * The request body, unzipped when sent with Content-Encoding gzip (as the Google client does).
     * The body is read to its end first, so nothing is left on a kept-alive connection.
     */
    static byte[] body(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return in.readAllBytes();
            }
        }
        return raw;
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        boolean empty = data == null || data.length == 0 || status == 204 || status == 304
                || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, empty ? -1 : data.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }

    static void text(HttpExchange ex, int status, String contentType, String text) throws IOException {
        send(ex, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange ex, int status, Object value) throws IOException {
        text(ex, status, "application/json; charset=UTF-8", Json.write(value));
    }

    /** An XML element with attributes from key, value pairs; null values are left out. */
    static String tag(String name, String... kv) {
        return open(name, kv).append("/>").toString();
    }

    static StringBuilder open(String name, String... kv) {
        StringBuilder b = new StringBuilder("<").append(name);
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) b.append(' ').append(kv[i]).append("=\"").append(esc(kv[i + 1])).append('"');
        }
        return b;
    }

    static String tag(String name, Map<String, String> attrs) {
        return open(name, flat(attrs)).append("/>").toString();
    }

    static String[] flat(Map<String, String> attrs) {
        List<String> kv = new ArrayList<>();
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            kv.add(e.getKey());
            kv.add(e.getValue());
        }
        return kv.toArray(new String[0]);
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** Root element of an XML body, or null for an empty or unreadable body. */
    static Element parseXml(byte[] body) {
        if (body == null || body.length == 0) return null;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    /** The root itself when it has the name, else every descendant element with that name. */
    static List<Element> elements(Element root, String name) {
        List<Element> list = new ArrayList<>();
        if (root == null) return list;
        if (name.equals(root.getTagName())) list.add(root);
        NodeList nl = root.getElementsByTagName(name);
        for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
        return list;
    }

    static Map<String, String> attrs(Element e) {
        Map<String, String> m = new LinkedHashMap<>();
        NamedNodeMap nm = e.getAttributes();
        for (int i = 0; i < nm.getLength(); i++) {
            Node n = nm.item(i);
            m.put(n.getNodeName(), n.getNodeValue());
        }
        return m;
    }

    static double num(String s, double def) {
        try {
            return s == null ? def : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
