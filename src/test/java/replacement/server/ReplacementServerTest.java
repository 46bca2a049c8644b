package replacement.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** REGISTRATION, AUTHENTICATION (wrong and right password) and GETPOS against the replacement server. */
public class ReplacementServerTest {
    private ReplacementServer server;

    @Before
    public void start() throws IOException {
        server = ReplacementServer.start();
        server.trustCertificate();
    }

    @After
    public void stop() {
        server.stop();
    }

    private String call(String query, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/?action=" + query).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/xml");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
        assertTrue(xml, m.find());
        return m.group(1);
    }

    @Test
    public void registerAuthenticateAndExchangePositions() throws IOException {
        String user = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
                + "<user firstname=\"Ann\" lastname=\"Lee\" email=\"ann@example.com\" password=\"secret\" dtype=\"1\" />";
        String id = attr(call("REGISTRATION", user), "userid");
        assertTrue(Integer.parseInt(id) > 2);
        assertEquals("311", attr(call("REGISTRATION", user), "code"));

        assertEquals("303", attr(call("AUTHENTICATION&dtype=1&userid=" + id + "&password=wrong", "<friends friendid=\"\"/>"), "code"));
        String st = attr(call("AUTHENTICATION&dtype=1&userid=" + id + "&password=secret", "<friends friendid=\"\"/>"), "st");

        String answer = call("GETPOS&lat=46.5&lon=7.25&acc=8.0&v=0&prcy=0&userid=" + id + "&st=" + st, null);
        assertTrue(answer, answer.contains("<loc/>"));
        assertEquals(46.5, server.store().users.get(id).lat, 0);
        assertEquals("301", attr(call("GETPOS&userid=" + id + "&st=stale", null), "code"));
    }
}
