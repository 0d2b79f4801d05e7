/*
 * Tests JsonRpcClient's status polling, playlist reading and command posting against the recorded
 * Kodi server described below, comparing each posted body exactly. Most tests poll first, and the
 * bodies they check then address player 0 and playlist 0. Setting stopped empties the
 * active-player reply. The client must then report a stopped status and answer togglePause by
 * opening the playlist. Teardown shuts the client down before the server stops.
 */
package com.eldenex.java.rpc;

import static org.junit.Assert.*;

import com.eldenex.java.model.BrowseResult;
import com.eldenex.java.model.PlayerStatus;
import com.eldenex.java.model.Playlist;
import com.eldenex.java.player.PlayerCommands.CommandNames;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * JsonRpcClient against a loopback server that answers each method with Kodi 20.1's recorded
 * reply (kodi/METHOD.json, else "OK") and records the bodies; a wrong password gets a 401.
 */
public class JsonRpcClientTest {

	/**
	 * Copy-on-write because the server thread appends while the test thread reads and clears the
	 * list.
	 */
	private final List<String> bodies = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private JsonRpcClient client;
	/** Kodi with no active player, as after Stop. */
	private volatile boolean stopped;

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/jsonrpc", exchange -> {
			final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			bodies.add(body);
			byte[] reply = {};
			// A request without the Basic header for kodi:secret leaves reply empty, which goes
			// out as a 401 with no body.
			if (("Basic " + Base64.getEncoder().encodeToString("kodi:secret".getBytes()))
					.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				// Takes the method name from the raw body to pick kodi/METHOD.json, and methods
				// without a file get a plain "OK" result.
				final Matcher m = Pattern.compile("\"method\":\"([^\"]+)\"").matcher(body);
				m.find();
				final InputStream in = getClass().getResourceAsStream("/kodi/" + m.group(1) + ".json");
				reply = in != null ? in.readAllBytes() : "{\"id\":1,\"jsonrpc\":\"2.0\",\"result\":\"OK\"}".getBytes();
				// While stopped, the active-player list is empty whatever the file holds.
				if (stopped && m.group(1).equals("Player.GetActivePlayers")) {
					reply = "{\"id\":1,\"jsonrpc\":\"2.0\",\"result\":[]}".getBytes();
				}
			}
			exchange.sendResponseHeaders(reply.length > 0 ? 200 : 401, reply.length > 0 ? reply.length : -1);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		client = new JsonRpcClient("127.0.0.1", server.getAddress().getPort(), "kodi", "secret");
	}

	@After
	public void stop() {
		client.shutdown();
		server.stop(0);
	}

	private static String rpc(final String method, final String params) {
		// Builds the expected body with single quotes swapped for double quotes, keeping the key
		// order jsonrpc, method, params, id. Null params leaves that key out, so rpc("Input.Up",
		// null) gives {"jsonrpc":"2.0","method":"Input.Up","id":1}.
		return ("{'jsonrpc':'2.0','method':'" + method + "'" + (params == null ? "" : ",'params':" + params) + ",'id':1}").replace('\'', '"');
	}

	@Test
	public void readsStatus() {
		final PlayerStatus status = client.pollStatus();
		assertSame(status, client.getStatus());
		assertEquals(200, status.getStatusCode());
		assertTrue(status.isPlaying());
		assertEquals(100, status.getTime());
		assertEquals(3600, status.getLength());
		assertEquals(100f, status.getVolume(), 0);
		assertEquals("tone-long.wav", status.getTitle());
		assertEquals("/tmp/media/tone-long.wav", status.getUri());
		assertEquals(-1, status.getSubtitleTrack());
		assertEquals("Audio", status.getCategories().getCategories().get("Audio Stream 0").getInfo().get("Type"));
		// The second posted body must ask for player 0's properties, so the poll sends one request
		// before it.
		assertTrue(bodies.get(1).contains("Player.GetProperties\",\"params\":{\"playerid\":0,"));
	}

	@Test
	public void readsPlaylistOfThePlayer() {
		client.pollStatus();
		final Playlist playlist = client.fetchPlaylist();
		assertTrue(bodies.get(bodies.size() - 1).contains("\"playlistid\":0"));
		assertEquals(2, playlist.getItems().size());
		assertEquals(1, playlist.getItems().get(1).getId());
		assertEquals("/tmp/media/tone-two.wav", playlist.getItems().get(1).getUri());
		assertTrue(playlist.getItems().get(0).isCurrent());
		assertSame(playlist.getItems().get(0), playlist.getCurrent());
		// An unchanged list is not rebuilt, so its version stays.
		assertSame(playlist, client.fetchPlaylist());
	}

	@Test
	public void postsCommandsToTheActivePlayer() {
		client.pollStatus();
		// Clearing after the poll leaves only the bodies of the calls below.
		bodies.clear();
		client.togglePause();
		client.seek("-10");
		client.seek("3725");
		client.setVolume("40.0");
		client.play("plugin://a");
		client.enqueue("/b.mkv");
		client.playItem(1);
		client.deleteItem(1);
		client.clearPlaylist();
		client.toggleRandom();
		client.toggleLoop();
		client.toggleFullscreen();
		client.setAudioTrack(2);
		client.setSubtitleTrack(-1);
		client.sendCommand(CommandNames.navUp);
		client.sendCommand(CommandNames.jumpBackShort);
		client.sendCommand(CommandNames.crop);
		client.sendCommand("context");
		client.sendKey("abc");
		final BrowseResult dir = client.browse("/tmp/media/");
		// There is one body per call except crop, which posts nothing. Some worked values: seek
		// "3725" becomes 1 h 2 min 5 s (3600 + 120 + 5), "-10" is a relative seek in seconds,
		// "40.0" becomes volume 40, subtitle -1 becomes "off", toggleLoop sends repeat "all", and
		// jumpBackShort sends the stepback action.
		assertEquals(Arrays.asList(rpc("Player.PlayPause", "{'playerid':0}"),
				rpc("Player.Seek", "{'playerid':0,'value':{'seconds':-10}}"),
				rpc("Player.Seek", "{'playerid':0,'value':{'time':{'hours':1,'minutes':2,'seconds':5,'milliseconds':0}}}"),
				rpc("Application.SetVolume", "{'volume':40}"),
				rpc("Player.Open", "{'item':{'file':'plugin://a'}}"),
				rpc("Playlist.Add", "{'playlistid':0,'item':{'file':'/b.mkv'}}"),
				rpc("Player.Open", "{'item':{'playlistid':0,'position':1}}"),
				rpc("Playlist.Remove", "{'playlistid':0,'position':1}"),
				rpc("Playlist.Clear", "{'playlistid':0}"),
				rpc("Player.SetShuffle", "{'playerid':0,'shuffle':'toggle'}"),
				rpc("Player.SetRepeat", "{'playerid':0,'repeat':'all'}"),
				rpc("GUI.SetFullscreen", "{'fullscreen':'toggle'}"),
				rpc("Player.SetAudioStream", "{'playerid':0,'stream':2}"),
				rpc("Player.SetSubtitle", "{'playerid':0,'subtitle':'off'}"),
				rpc("Input.Up", null),
				rpc("Input.ExecuteAction", "{'action':'stepback'}"),
				rpc("Input.ContextMenu", null),
				rpc("Input.SendText", "{'text':'abc'}"),
				rpc("Files.GetDirectory", "{'directory':'/tmp/media/','media':'files','properties':['size']}")), bodies);
		assertEquals("/tmp/media/tone-two.wav", dir.getEntries().get(1).getPath());
		assertFalse(dir.getEntries().get(1).isDirectory());
	}

	@Test
	public void playAfterStopOpensThePlaylist() throws Exception {
		client.pollStatus();
		stopped = true;
		assertTrue(client.pollStatus().isStopped());
		bodies.clear();
		client.togglePause();
		// The test polls up to 100 times at 50 ms intervals, since togglePause may return before
		// its request reaches the server.
		for (int i = 0; i < 100 && bodies.isEmpty(); i++) {
			Thread.sleep(50);
		}
		// With no active player, togglePause opens playlist 0 instead of sending PlayPause.
		assertEquals(Arrays.asList(rpc("Player.Open", "{'item':{'playlistid':0}}")), bodies);
	}

	@Test
	public void wrongPasswordGivesStatusWithItsCode() {
		final JsonRpcClient locked = new JsonRpcClient("127.0.0.1", server.getAddress().getPort(), "kodi", "wrong");
		final PlayerStatus status = locked.pollStatus();
		locked.shutdown();
		// A rejected poll still yields a status carrying 401 and keeps it as the current status;
		// null comes only when there is no reply at all.
		assertEquals(401, status.getStatusCode());
		assertSame(status, locked.getStatus());
	}

	@Test
	public void noReplyGivesNull() {
		server.stop(0);
		assertNull(client.pollStatus());
	}
}
