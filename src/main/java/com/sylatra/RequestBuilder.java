/*
 * Assembles and opens one HTTP connection to the app's server. Chained setters collect the action,
 * query parameters, timeouts, method and an optional body, and openConnection turns them into a
 * URL and a configured HttpURLConnection. setAction must be called before openConnection.
 * openConnection writes any body before it returns, so the caller goes straight to reading the
 * response. toString renders the same request for logging.
 */
package com.sylatra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a request against AppContext.instance.getServerUrl() passed through HttpDownloader.toHttps. The
 * query starts with action, followed by the params in HashMap order, which is unspecified.
 */
public class RequestBuilder {
    /**
     * Keyed by parameter name, so a second put with the same name replaces the earlier value.
     * putParam keeps null values out.
     */
    private final Map params = new HashMap<>();
    /**
     * When non-null, openConnection turns on output mode and sends these bytes with contentType.
     */
    private byte[] body;
    /**
     * Timeouts are in milliseconds and are passed straight to HttpURLConnection: 5 s to connect
     * and 20 s to read by default.
     */
    private int connectTimeout = 5000;
    private int readTimeout = 20000;

    private String action;
    /**
     * When null, HttpURLConnection's default GET is used, and toString prints GET as well.
     */
    private String method;
    private String contentType;

    RequestBuilder setAction(String act) {
        this.action = act;
        return this;
    }

    public RequestBuilder setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
        return this;
    }

    public RequestBuilder setReadTimeout(int timeout) {
        this.readTimeout = timeout;
        return this;
    }

    public RequestBuilder setXmlBody(String body) {
        return setTextBody(body, "application/xml");
    }

    public RequestBuilder setTextBody(String text, String mimeType) {
        return setRawBody(text.getBytes(StandardCharsets.UTF_8), mimeType);
    }

    public RequestBuilder setRawBody(byte[] data, String mimeType) {
        this.body = data;
        this.contentType = mimeType;
        return this;
    }

    public RequestBuilder setMethod(String method) {
        this.method = method;
        return this;
    }

    public RequestBuilder post() {
        return setMethod("POST");
    }

    /**
     * Double.toString switches to exponent form for large values, e.g. 12345678.0 is sent as
     * 1.2345678E7.
     */
    public RequestBuilder putDouble(String name, double value) {
        return putParam(name, Double.toString(value));
    }

    public RequestBuilder putInt(String name, int value) {
        return putParam(name, Integer.toString(value));
    }

    public RequestBuilder putLong(String name, long value) {
        return putParam(name, Long.toString(value));
    }

    public RequestBuilder putParam(String name, String value) {
        // A null value is dropped rather than sent empty, so putParam(name, null) leaves any
        // earlier value for name in place.
        if (value != null) {
            this.params.put(name, value);
        }
        return this;
    }

    public HttpURLConnection openConnection() throws IOException {
        // action is required because it is always the first query parameter.
        if (action == null) {
            throw new NullPointerException("action should not be null");
        }
        // The stored server URL is passed through HttpDownloader.toHttps before the path and query
        // are appended.
        StringBuilder urlBuilder = new StringBuilder(HttpDownloader.toHttps(AppContext.instance.getServerUrl()));
        urlBuilder.append("/?action=").append(action);
        for (Object op : params.entrySet()) {
            Map.Entry p = (Map.Entry) op;
            if (p != null) {
                // Keys and values are form-encoded as UTF-8, e.g. the value "a b&c" becomes
                // "a+b%26c".
                urlBuilder.append("&").append(URLEncoder.encode((String) p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode((String) p.getValue(), "UTF-8"));
            }
        }
        // The timing covers opening the URL object and, when there is a body, connecting and
        // writing it; it does not include waiting for the response.
        long start = System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(urlBuilder.toString()).openConnection();
        if (method != null) {
            conn.setRequestMethod(method);
        }
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        // The app token from AppContext is sent as the User-Agent header.
        conn.setRequestProperty("User-Agent", AppContext.instance.getToken());
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setUseCaches(false);
        conn.setAllowUserInteraction(false);
        if (body != null) {
            // setDoOutput has to be set before getOutputStream, and Content-Length is derived from
            // the byte count of the body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Content-Length", Integer.toString(body.length));
            // getOutputStream opens the connection, so the request is already on the wire when
            // this method returns.
            conn.getOutputStream().write(body);
        }
        long dt = System.currentTimeMillis() - start;
        // Logging goes through toString, so parameter values appear masked here.
        SylatraLog.logInfo("ServerConnection", this + ", took " + dt + " ms");
        return conn;
    }

    /**
     * Meant for logs. Values are masked, and the body is shown only when SylatraLog.hideSensitive is
     * false. The host is printed as-is, without toHttps.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(method == null ? "GET" : method);
        sb.append(" ");
        sb.append(AppContext.instance.getServerUrl()).append("/?action=").append(action);
        for (Object op : params.entrySet()) {
            Map.Entry p = (Map.Entry) op;
            if (p != null) {
                try {
                    // Each value is encoded first and then passed to SylatraLog.maskString. If
                    // encoding fails, the raw key and value are appended, followed by the
                    // exception text.
                    sb.append("&").append(URLEncoder.encode((String) p.getKey(), "UTF-8")).append('=').append(SylatraLog.maskString(URLEncoder.encode((String) p.getValue(), "UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    sb.append("&").append((String) p.getKey()).append('=').append((String) p.getValue()).append(e);
                }
            }
        }
        if (body != null) {
            sb.append(", ").append(body.length).append(" bytes of data");
            if (!SylatraLog.hideSensitive) {
                // The body bytes are decoded with the platform default charset.
                sb.append("\n").append(new String(body));
            }
        }
        return sb.toString();
    }
}
