/*
 * Tests NewsUpdater.checkForUpdate against a JDK HttpServer on a loopback port chosen at start.
 * The /news handler records the request query and answers with the code and body that check stores
 * just before calling the updater, so each call gets its own reply. A successful check must return
 * true and keep the newest published date. An empty array, an error code or unparseable JSON must
 * return false and leave the earlier date in place.
 */
package com.eldenex.java.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NewsUpdaterTest {

    private HttpServer server;
    private int code;
    private String body;
    private String query;
    private final NewsUpdater updater = new NewsUpdater();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/news", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        updater.setNewsUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/news");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private boolean check(int code, String body) {
        this.code = code;
        this.body = body;
        return updater.checkForUpdate(5);
    }

    @Test
    public void nonEmptyArrayStoresNewestPublishedDate() {
        assertTrue(check(200, "[{\"publishedDate\":300},{\"publishedDate\":200}]"));
        // The argument 5 is sent as after=5, next to alt=json.
        assertEquals("alt=json&after=5", query);
        assertEquals(300, updater.getLastPublishedDate());
    }

    @Test
    public void emptyArrayErrorCodeAndBadJsonLeaveTheDate() {
        assertTrue(check(200, "[{\"publishedDate\":300}]"));
        assertFalse(check(200, "[]"));
        assertFalse(check(500, "[{\"publishedDate\":400}]"));
        assertFalse(check(200, "{not json"));
        assertEquals(300, updater.getLastPublishedDate());
    }
}
