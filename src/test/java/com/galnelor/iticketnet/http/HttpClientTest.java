/*
 * Starts a JDK HttpServer on a free loopback port that records each raw query and returns a small
 * JSON body, with status 404 for /missing and 200 for any other path. HttpClient is then checked
 * to percent-encode non-ASCII text and spaces in the query, to parse the JSON reply, and to throw
 * HttpRequestException with the status for a 404.
 */
package com.galnelor.iticketnet.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client sends names and search text percent-encoded, and refuses any status but 200. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Test
    public void encodesUtf8AndRefusesOtherStatus() throws Exception {
        List<String> asked = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getRawQuery());
            byte[] body = "{\"name\":\"上海\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            assertEquals("上海", new HttpClient().getJSONObject(base + "find?query=上海 北站").getString("name"));
            // The raw query shows UTF-8 bytes percent-encoded, with the space sent as %20, not +.
            assertEquals("query=%E4%B8%8A%E6%B5%B7%20%E5%8C%97%E7%AB%99", asked.get(0));
            // Only a 404 thrown as HttpRequestException reaches the catch with its status; if
            // getStream returned, fail would end the test.
            new HttpClient().getStream(base + "missing");
            fail("404 accepted");
        } catch (HttpRequestException e) {
            assertEquals(404, e.getStatusCode());
        } finally {
            // The server is stopped without delay whatever the outcome.
            server.stop(0);
        }
    }
}
