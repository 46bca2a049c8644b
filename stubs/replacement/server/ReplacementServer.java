/*
 * Stands in for the app's server and every other host the app calls:
 * one HTTPS server on the loopback address and a free port, with a certificate made at its start.
 * The app is pointed at it by the host settings (system properties read where the code names each
 * host; the literal stays the default):
 *   sylatra.server     main server "<base>/?action=NAME" (MapApp)        -> MainServer
 *   sylatra.portal     tracks web portal "/mytracks/..." (WebSessionTask) -> Portal
 *   sylatra.mapsite    map files "/usermaps/..." (UserMap)                 -> MapFiles
 *   sylatra.s3         map files fallback "/mapsite.usermaps/..." (UserMap) -> MapFiles
 *   sylatra.tiles      online maps catalogue (OnlineMapSource)             -> MapFiles
 *   sylatra.mapsapi    places and time zone (PlaceList, TimeZoneInfo)      -> Services
 *   sylatra.googleapis user info and Drive (RegistrationPromptActivity, Drive.Builder) -> Services, DriveApi
 *   sylatra.iplocation IP location (IpLocationProvider)                    -> Services
 *   sylatra.overpass   OSM data (OsmData)                                  -> Services
 *   sylatra.weather    weather "/forecast.json" (WeatherInfo)              -> Services
 *   sylatra.news       news "/search/tweets.json" (TweetList)              -> Services
 * Start it with startForApp() (starts, trusts its certificate, sets the settings) or main().
 */
package replacement.server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReplacementServer {
    public static final String[] HOST_SETTINGS = {"sylatra.server", "sylatra.portal", "sylatra.mapsite", "sylatra.s3",
            "sylatra.tiles", "sylatra.mapsapi", "sylatra.googleapis", "sylatra.iplocation", "sylatra.overpass",
            "sylatra.weather", "sylatra.news"};

    private final Store store = new Store();
    private final HttpsServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    private final MainServer main;
    private final Portal portal;
    private final KeyStore keys;

    private ReplacementServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        String host = loopback.getHostAddress();
        keys = Tls.keys(host);
        http = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext(keys)));
        baseUrl = "https://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + http.getAddress().getPort();
        main = new MainServer(this);
        portal = new Portal(this);
        HttpHandler files = new MapFiles(this), services = new Services(this), drive = new DriveApi(this);
        http.createContext("/", main);
        for (String p : new String[] {"/usermaps/", "/mapsite.", "/tiles/", "/onlinemaps/"}) http.createContext(p, files);
        for (String p : new String[] {"/maps/api/", "/json", "/api/interpreter", "/oauth2/", "/forecast.json", "/weather/", "/search/", "/pictures/"}) {
            http.createContext(p, services);
        }
        http.createContext("/mytracks/", portal);
        http.createContext("/drive/v3/", drive);
        http.createContext("/upload/drive/v3/", drive);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
    }

    /** Starts a server on the loopback address and a free port. */
    public static ReplacementServer start() throws IOException {
        ReplacementServer s = new ReplacementServer();
        s.http.start();
        return s;
    }

    /** Starts a server, makes this JVM trust its certificate and points every host setting at it. */
    public static ReplacementServer startForApp() throws IOException {
        ReplacementServer s = start();
        s.trustCertificate();
        s.pointAppHere();
        return s;
    }

    /** HttpsURLConnection (and SSLContext.getDefault) in this JVM trust the server's certificate. */
    public void trustCertificate() throws IOException {
        Tls.trust(keys);
    }

    public void pointAppHere() {
        for (String setting : HOST_SETTINGS) System.setProperty(setting, baseUrl);
    }

    /** "https://127.0.0.1:PORT", the value of every host setting. */
    public String baseUrl() {
        return baseUrl;
    }

    public Store store() {
        return store;
    }

    /** The main server's action table, to register more actions. */
    public MainServer actions() {
        return main;
    }

    /** Serves another path prefix (an endpoint of a class written later). */
    public void handle(String pathPrefix, HttpHandler handler) {
        http.createContext(pathPrefix, handler);
    }

    /** Opens a tracks portal session, as the portal's web page does before showing its QR code. */
    public Store.PortalSession openPortalSession() {
        return portal.openSession();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Runs the server until the process ends and prints the JVM options that point another JVM
     * at it (host settings and a trust store file with the certificate).
     */
    public static void main(String[] args) throws Exception {
        ReplacementServer s = start();
        Path trust = Files.createTempFile("replacement-server-trust", ".p12");
        try (OutputStream out = Files.newOutputStream(trust)) {
            Tls.trustStore(s.keys).store(out, Tls.PASSWORD);
        }
        StringBuilder options = new StringBuilder("-Djavax.net.ssl.trustStore=" + trust
                + " -Djavax.net.ssl.trustStoreType=PKCS12 -Djavax.net.ssl.trustStorePassword=" + new String(Tls.PASSWORD));
        for (String setting : HOST_SETTINGS) options.append(" -D").append(setting).append('=').append(s.baseUrl());
        System.out.println("replacement server at " + s.baseUrl());
        System.out.println(options);
        Thread.currentThread().join();
    }
}
