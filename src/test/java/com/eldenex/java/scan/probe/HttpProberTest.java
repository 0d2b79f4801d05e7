/*
 * Runs a loopback HTTP server on a free port that answers 401 at one path and 404 at all others,
 * and checks that a prober accepting 200, 401 and 403 gives "ok" for the first, null for the
 * second and null for a port with no listener.
 */
package com.eldenex.java.scan.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpProberTest {

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/requests/status.xml", exchange -> {
            // Length -1 sends no body, so only the status code reaches the prober.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void okCodeGivesOkOtherCodesAndRefusedPortGiveNull() throws Exception {
        HttpProber prober = new HttpProber(200, 401, 403);
        int port = server.getAddress().getPort();
        assertEquals("ok", prober.probe(loopback, port, "/requests/status.xml"));
        assertNull(prober.probe(loopback, port, "/jsonrpc"));
        int closedPort;
        // The socket closes at the end of the block, which leaves a port that was free a moment
        // ago but now refuses connections.
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(prober.probe(loopback, closedPort, "/requests/status.xml"));
    }
}
