/*
 * Tests VlcRemote's status, playlist, browse and command requests against a JDK HttpServer on a
 * random loopback port. The handler records each request's path and raw query. It answers with the
 * playlist text for playlist.xml, the browse resource for browse.xml, and otherwise the status
 * resource named by the status field. Tests change those fields, or the code, between calls to
 * steer the next reply, and teardown resets the remote before stopping the server.
 */
package com.eldenex.java.player;

import static org.junit.Assert.*;

import com.eldenex.java.model.BrowseResult;
import com.eldenex.java.model.PlayerStatus;
import com.eldenex.java.model.Playlist;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** VlcRemote against a loopback server answering with replies recorded from VLC 3.0.24. */
public class VlcRemoteTest {

    private HttpServer server;
    private VlcRemote vlc;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile because the test thread changes these while the server thread reads them.
     */
    private volatile String status = "status-playing.xml";
    private volatile String playlist;
    private volatile int code = 200;

    @Before
    public void start() throws Exception {
        playlist = read("playlist.xml");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(ex.getRequestURI().getRawQuery() == null ? path : path + "?" + ex.getRequestURI().getRawQuery());
            byte[] body = (path.endsWith("playlist.xml") ? playlist : read(path.endsWith("browse.xml") ? "browse.xml" : status)).getBytes("UTF-8");
            // The body is sent only when code is 200 and the Authorization header equals the fixed
            // value. Otherwise the status in code goes out with no body, so a header mismatch
            // under code 200 gives an empty 200.
            boolean ok = code == 200 && "Basic OnNlY3JldA==".equals(ex.getRequestHeaders().getFirst("Authorization"));
            ex.sendResponseHeaders(ok ? 200 : code, ok ? body.length : -1);
            if (ok) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        vlc = new VlcRemote("127.0.0.1", server.getAddress().getPort(), "secret");
    }

    @After
    public void stop() {
        vlc.reset();
        server.stop(0);
    }

    /**
     * Loads a recorded reply from the classpath under /vlc/ and rethrows any failure unchecked, so
     * the handler lambda can call it.
     */
    private static String read(String name) {
        try (InputStream in = VlcRemoteTest.class.getResourceAsStream("/vlc/" + name)) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void readsStatusPlayingStoppedUnauthorizedAndOffline() {
        PlayerStatus s = vlc.pollStatus();
        assertEquals(200, s.getStatusCode());
        assertTrue(s.isPlaying());
        assertEquals(2, s.getTime());
        assertEquals(30, s.getLength());
        assertEquals("3.0.24 Vetinari", s.getVersion());
        assertEquals("tone-one.wav", s.getFilename());
        assertEquals("Audio", s.getCategories().getCategories().get("Stream 0").getInfo().get("Type"));
        assertEquals("50400", s.getStatistics().get("demuxreadbytes"));

        status = "status-stopped.xml";
        assertTrue(vlc.fetchStatus().isStopped());

        // With code 401 a status still comes back carrying that code, while with the server
        // stopped pollStatus returns null.
        code = 401;
        assertEquals(401, vlc.pollStatus().getStatusCode());

        server.stop(0);
        assertNull(vlc.pollStatus());
    }

    @Test
    public void readsPlaylistAgainOnlyWhenItChanges() {
        Playlist first = vlc.fetchPlaylist();
        assertEquals(2, first.getItems().size());
        assertEquals(5, first.getCurrent().getId());
        assertEquals("file:///tmp/media/tone-two.wav", first.getItems().get(0).getUri());
        assertEquals(45, first.getItems().get(0).getDuration());
        // An unchanged reply returns the same object rather than a rebuilt copy.
        assertSame(first, vlc.fetchPlaylist());

        // Moves the current marker from item 5 to item 4, so the next fetch must build a new
        // playlist with a new version.
        playlist = playlist.replace(" current=\"current\"", "").replace("id=\"4\"", "id=\"4\" current=\"current\"");
        Playlist second = vlc.fetchPlaylist();
        assertEquals(4, second.getCurrent().getId());
        assertNotEquals(first.getVersion(), second.getVersion());
        assertEquals(5, requests.size());
    }

    @Test
    public void browsesFolders() {
        BrowseResult result = vlc.browse("/tmp/my media");
        assertEquals("/requests/browse.xml?dir=/tmp/my%20media", requests.get(0));
        assertEquals(3, result.getEntries().size());
        assertTrue(result.getEntries().get(0).isDirectory());
        assertFalse(result.getEntries().get(1).isDirectory());
        assertEquals("file:///tmp/media/tone-one.wav", result.getEntries().get(1).getUri());
    }

    @Test
    public void sendsCommands() {
        vlc.togglePause();
        vlc.setRate(1.5f);
        vlc.seek("+10s");
        vlc.play("/tmp/a b.wav");
        vlc.playItem(4);
        vlc.sendCommand(PlayerCommands.CommandNames.jumpForwardExtraShort);
        vlc.fetchStatus();
        // Each request is cut down to its query by dropping the status path and its optional "?".
        // setRate(1.5f) sends two requests, "1,5" and then "1.5". "+" is encoded as %2B and a
        // space as %20, a local path becomes a file URI, and the final fetchStatus leaves an empty
        // string.
        assertEquals(List.of("command=pl_pause", "command=rate&val=1,5", "command=rate&val=1.5",
                "command=seek&val=%2B10s", "command=in_play&input=file:///tmp/a%20b.wav",
                "command=pl_play&id=4", "command=key&val=jump%2Bextrashort", ""),
                requests.stream().map(r -> r.replaceFirst("^/requests/status.xml\\??", "")).toList());
    }

    @Test
    public void removesByPlaylistId() {
        // Keeping only id 4 deletes 5, and removing items before 5 deletes 4; the filter keeps
        // each pl_delete query in the order it was sent.
        vlc.removeAllExcept(4);
        vlc.removeItemsBefore(5);
        vlc.fetchStatus();
        assertEquals(List.of("command=pl_delete&id=5", "command=pl_delete&id=4"),
                requests.stream().filter(r -> r.contains("pl_delete")).map(r -> r.substring(r.indexOf('?') + 1)).toList());
    }
}
