/*
 * Tests HttpUtil.get and post against an in-process HTTP server on a free loopback port. The
 * server logs each request as its method, User-agent header and body. It answers with "answer to "
 * followed by that line, with status 404 for /missing and 200 for any other path. Successful
 * requests return the body bytes. An empty or null post body sends nothing and gives null, and so
 * do a refused connection and a 404.
 */
package com.qihoo360.kidwatch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // HttpUtil reads the version once, when the class loads.
        ShadowSystemProperties.override("ro.qihoo.version.release", "watch-1.0");
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-agent") + " " + body;
            requests.add(request);
            byte[] answer = ("answer to " + request).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            // The body length was sent up front with sendResponseHeaders, and closing the exchange
            // ends the response.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getAndPostGiveTheAnswer() throws IOException {
        // GET sends an empty body, hence the trailing space after the agent in the expected text.
        assertEquals("answer to GET watch-1.0 ", text(HttpUtil.get(new URL(base + "/get"))));
        assertEquals("answer to POST watch-1.0 a=1", text(HttpUtil.post(new URL(base + "/post"), "a=1".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void emptyPostSendsNothing() throws IOException {
        assertNull(HttpUtil.post(new URL(base + "/post"), new byte[0]));
        assertNull(HttpUtil.post(new URL(base + "/post"), null));
        // The server logged no request, so the empty and null checks happen before any connection
        // is made.
        assertEquals(0, requests.size());
    }

    @Test
    public void failedRequestGivesNull() throws IOException {
        int closedPort;
        // Binding to port 0 and closing the socket right away leaves a port with nothing
        // listening, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, null)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(HttpUtil.get(new URL("http://127.0.0.1:" + closedPort + "/")));
        assertNull(HttpUtil.post(new URL("http://127.0.0.1:" + closedPort + "/"), new byte[]{1}));
        // A 404 also gives null, even though the server sends a body with it.
        assertNull(HttpUtil.get(new URL(base + "/missing")));
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
