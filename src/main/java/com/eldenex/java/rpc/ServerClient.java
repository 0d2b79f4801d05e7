/*
 * Turns Scanner's player, playlist and browse calls into Kodi JSON-RPC requests. Every request is
 * built by body and posted through the subclass's invoke, either with the reply dropped (send) or
 * with its text returned (call); replies are then read through result, object and the small field
 * readers. pollStatus drives the shared state: it refreshes playerId, playlistId and position and
 * caches status. Later control calls and fetchPlaylist therefore target what that poll found, and
 * the toggles decide from its flags. Until a poll finds a player, calls go to player 1 and
 * playlist 1.
 */
package com.eldenex.java.rpc;

import com.eldenex.java.model.BrowseResult;
import com.eldenex.java.model.Category;
import com.eldenex.java.model.FileEntry;
import com.eldenex.java.model.PlayerStatus;
import com.eldenex.java.model.Playlist;
import com.eldenex.java.model.PlaylistItem;
import com.eldenex.java.model.PlaylistNode;
import com.eldenex.java.player.PlayerCommands;
import com.eldenex.java.scan.Scanner;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Client for Kodi's JSON-RPC 2.0. Each command is one request body handed to invoke, which
 * subclasses supply along with the transport. Replies are read with Gson. Player commands go to
 * the player and playlist the last status reported.
 */
public abstract class ServerClient implements Scanner {

	/**
	 * Several commands share one Kodi name: navUp and menuUp both become Input.Up, and
	 * jumpBackMedium and jumpBackLong both become bigstepback.
	 */
	private static final Map<PlayerCommands.CommandNames, String> COMMANDS =
			new EnumMap<PlayerCommands.CommandNames, String>(PlayerCommands.CommandNames.class);

	static {
		// Values starting with "Input." are methods; the others are Input.ExecuteAction actions.
		// Hotkeys Kodi has no counterpart for are not listed and do nothing.
		COMMANDS.put(PlayerCommands.CommandNames.navUp, "Input.Up");
		COMMANDS.put(PlayerCommands.CommandNames.navDown, "Input.Down");
		COMMANDS.put(PlayerCommands.CommandNames.navLeft, "Input.Left");
		COMMANDS.put(PlayerCommands.CommandNames.navRight, "Input.Right");
		COMMANDS.put(PlayerCommands.CommandNames.navActivate, "Input.Select");
		COMMANDS.put(PlayerCommands.CommandNames.menuUp, "Input.Up");
		COMMANDS.put(PlayerCommands.CommandNames.menuDown, "Input.Down");
		COMMANDS.put(PlayerCommands.CommandNames.menuLeft, "Input.Left");
		COMMANDS.put(PlayerCommands.CommandNames.menuRight, "Input.Right");
		COMMANDS.put(PlayerCommands.CommandNames.menuSelect, "Input.Select");
		COMMANDS.put(PlayerCommands.CommandNames.menuOn, "showvideomenu");
		COMMANDS.put(PlayerCommands.CommandNames.discMenu, "showvideomenu");
		COMMANDS.put(PlayerCommands.CommandNames.intfShow, "osd");
		COMMANDS.put(PlayerCommands.CommandNames.aspectRatio, "aspectratio");
		COMMANDS.put(PlayerCommands.CommandNames.audioTrack, "audionextlanguage");
		COMMANDS.put(PlayerCommands.CommandNames.subtitleTrack, "nextsubtitle");
		COMMANDS.put(PlayerCommands.CommandNames.audioDelayDown, "audiodelayminus");
		COMMANDS.put(PlayerCommands.CommandNames.audioDelayUp, "audiodelayplus");
		COMMANDS.put(PlayerCommands.CommandNames.subDelayDown, "subtitledelayminus");
		COMMANDS.put(PlayerCommands.CommandNames.subDelayUp, "subtitledelayplus");
		COMMANDS.put(PlayerCommands.CommandNames.subPosDown, "subtitleshiftdown");
		COMMANDS.put(PlayerCommands.CommandNames.subPosUp, "subtitleshiftup");
		COMMANDS.put(PlayerCommands.CommandNames.chapterNext, "chapterorbigstepforward");
		COMMANDS.put(PlayerCommands.CommandNames.chapterPrev, "chapterorbigstepback");
		COMMANDS.put(PlayerCommands.CommandNames.faster, "fastforward");
		COMMANDS.put(PlayerCommands.CommandNames.slower, "rewind");
		COMMANDS.put(PlayerCommands.CommandNames.jumpBackExtraShort, "smallstepback");
		COMMANDS.put(PlayerCommands.CommandNames.jumpBackShort, "stepback");
		COMMANDS.put(PlayerCommands.CommandNames.jumpForwardShort, "stepforward");
		COMMANDS.put(PlayerCommands.CommandNames.jumpBackMedium, "bigstepback");
		COMMANDS.put(PlayerCommands.CommandNames.jumpForwardMedium, "bigstepforward");
		COMMANDS.put(PlayerCommands.CommandNames.jumpBackLong, "bigstepback");
		COMMANDS.put(PlayerCommands.CommandNames.jumpForwardLong, "bigstepforward");
		COMMANDS.put(PlayerCommands.CommandNames.record, "record");
		COMMANDS.put(PlayerCommands.CommandNames.snapshot, "screenshot");
		COMMANDS.put(PlayerCommands.CommandNames.zoom, "zoomin");
		COMMANDS.put(PlayerCommands.CommandNames.unzoom, "zoomout");
		COMMANDS.put(PlayerCommands.CommandNames.zoomOriginal, "zoomnormal");
	}

	protected final String baseUrl;
	private final String username;
	private final String password;
	private final Gson gson = new Gson();
	private String label;
	/**
	 * Both start empty, so getStatus and getPlaylist never return null before the first poll or
	 * fetch; pollStatus and fetchPlaylist replace them whole instead of changing them.
	 */
	private PlayerStatus status = new PlayerStatus();
	private Playlist playlist = new Playlist();
	/**
	 * What the last playlist was built from, so an unchanged list is not rebuilt.
	 */
	private String playlistKey;
	/**
	 * Counts rebuilt playlists; each rebuild takes the next value as its version, so the first
	 * list fetched has version 1.
	 */
	private long playlistFetches;
	/**
	 * Taken from the last status: the active player, its playlist (1 is video until a player
	 * reports one) and its position in it (-1 when nothing plays).
	 */
	private int playerId = 1;
	private int playlistId = 1;
	private int position = -1;

	/**
	 * Host and port are only formatted into baseUrl; the credentials are kept for
	 * getEncodedCredentials and getPassword.
	 */
	public ServerClient(final String host, final int port, final String username, final String password) {
		this.username = username;
		this.password = password;
		this.baseUrl = String.format("http://%s:%s", host, port);
	}

	public String getUsername() {
		return this.username;
	}

	/**
	 * Base64 of "username:password" in UTF-8, the form HTTP Basic authentication uses; a null
	 * username or password becomes the text "null".
	 */
	public String getEncodedCredentials() {
		return new String(Base64.encodeBase64((username + ":" + password).getBytes(Charsets.UTF_8)));
	}

	/**
	 * Posts the body. Void requests return null at once; String requests return the reply, or
	 * "RC" and the HTTP code for a non-200 reply; null when there is no reply.
	 */
	protected abstract <T> T invoke(final Class<T> resultType, final String requestBody, final Integer... args);

	public abstract String getType();

	public abstract void shutdown();

	/**
	 * Builds a JSON-RPC 2.0 request; params are given as name, value pairs.
	 */
	protected String body(final String method, final Object... params) {
		// The id is always 1, because each reply is read from the call that sent it and never
		// matched by id.
		final JsonObject request = new JsonObject();
		request.addProperty("jsonrpc", "2.0");
		request.addProperty("method", method);
		// With no params the member is left out instead of sent empty, e.g. body("Player.Stop",
		// "playerid", 1) gives
		// {"jsonrpc":"2.0","method":"Player.Stop","params":{"playerid":1},"id":1}.
		if (params.length > 0) {
			// Gson writes nested maps as JSON objects and String arrays as JSON arrays.
			request.add("params", gson.toJsonTree(map(params)));
		}
		request.addProperty("id", 1);
		return request.toString();
	}

	private static Map<String, Object> map(final Object... pairs) {
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Takes pairs two at a time: an odd last element is dropped, a repeated name keeps its
		// last value, and the given order is kept. Every even element must be a String, or the
		// cast fails.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private void send(final String method, final Object... params) {
		// Nothing is checked afterwards, so a rejected or failed request goes unnoticed.
		invoke(Void.class, body(method, params));
	}

	private String call(final String method, final Object... params) {
		// The raw reply may be null or an "RC" status string; callers pass it to result or object
		// and never parse it themselves.
		return invoke(String.class, body(method, params));
	}

	/**
	 * The "result" of a reply, or null for no reply, a non-200 reply or an error.
	 */
	private static JsonElement result(final String reply) {
		// Checked before parsing, because an "RC" string is not JSON.
		if (reply == null || reply.startsWith("RC")) {
			return null;
		}
		try {
			// A reply that is not a JSON object throws and is caught below; a JSON-RPC error reply
			// has no "result" member, so get returns null for it.
			return JsonParser.parseString(reply).getAsJsonObject().get("result");
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static JsonObject object(final String reply) {
		final JsonElement result = result(reply);
		// Array and primitive results also give null here, which is why pollStatus reads
		// Player.GetActivePlayers through result instead.
		return result != null && result.isJsonObject() ? result.getAsJsonObject() : null;
	}

	private static String string(final JsonObject o, final String name) {
		// Missing names, JSON null and nested objects or arrays all give "", so callers test
		// isEmpty instead of null; numbers and booleans come back as text, e.g. true as "true".
		return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : "";
	}

	private static int number(final JsonObject o, final String name, final int none) {
		return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsInt() : none;
	}

	/**
	 * Converts Kodi's time object to whole seconds, e.g. hours 1, minutes 2 and seconds 5 give
	 * 3725; milliseconds are dropped and a missing part counts as 0.
	 */
	private static int seconds(final JsonElement time) {
		if (time == null || !time.isJsonObject()) {
			return 0;
		}
		final JsonObject t = time.getAsJsonObject();
		return number(t, "hours", 0) * 3600 + number(t, "minutes", 0) * 60 + number(t, "seconds", 0);
	}

	@Override
	public PlayerStatus pollStatus() {
		final String reply = call("Player.GetActivePlayers");
		// With no reply the cached status is cleared and null is returned, which tells an
		// unreachable server apart from an HTTP error.
		if (reply == null) {
			status = new PlayerStatus();
			return null;
		}
		final PlayerStatus result = new PlayerStatus();
		if (reply.startsWith("RC")) {
			// "RC404" gives status code 404, and a code that does not parse becomes 0; playerId,
			// playlistId and position keep their old values.
			result.setStatusCode(NumberUtils.toInt(reply.substring(2)));
			return status = result;
		}
		result.setStatusCode(HttpURLConnection.HTTP_OK);
		// Starts as stopped with no position; only a listed active player changes that.
		result.setState("stopped");
		position = -1;
		final JsonElement players = result(reply);
		if (players != null && players.isJsonArray() && players.getAsJsonArray().size() > 0) {
			// Only the first active player is used, and its id is kept for all later player calls.
			playerId = number(players.getAsJsonArray().get(0).getAsJsonObject(), "playerid", playerId);
			readPlayer(result);
		}
		// Volume is requested even when nothing plays; if that request fails, the volume is left
		// unset.
		final JsonObject app = object(call("Application.GetProperties", "properties", new String[] {"volume"}));
		if (app != null) {
			result.setVolume(number(app, "volume", 0));
		}
		return status = result;
	}

	private void readPlayer(final PlayerStatus result) {
		// Makes two independent requests, player properties and then the current item; a failed
		// one leaves only its own fields unset. Along the way it updates playlistId and position,
		// which fetchPlaylist and the playlist commands rely on.
		final JsonObject p = object(call("Player.GetProperties", "playerid", playerId, "properties",
				new String[] {"time", "totaltime", "speed", "repeat", "shuffled", "playlistid", "position",
						"audiostreams", "currentaudiostream", "subtitles", "currentsubtitle", "subtitleenabled"}));
		if (p != null) {
			// Speed 0 is paused; any other speed, fast-forward and rewind included, counts as
			// playing.
			result.setState(number(p, "speed", 0) == 0 ? "paused" : "playing");
			result.setTime(seconds(p.get("time")));
			result.setLength(seconds(p.get("totaltime")));
			// Kodi's single repeat value maps to two flags: "one" sets repeat, "all" sets loop and
			// "off" clears both.
			result.setRepeat("one".equals(string(p, "repeat")));
			result.setLoop("all".equals(string(p, "repeat")));
			result.setRandom(p.has("shuffled") && p.get("shuffled").getAsBoolean());
			// A missing or negative playlistid keeps the previous one, so playlist commands always
			// have a target.
			if (number(p, "playlistid", -1) >= 0) {
				playlistId = number(p, "playlistid", -1);
			}
			// -1 when absent, so no playlist item matches it as current.
			position = number(p, "position", -1);
			if (p.has("currentaudiostream") && p.get("currentaudiostream").isJsonObject()) {
				result.setAudioTrack(number(p.getAsJsonObject("currentaudiostream"), "index", 0));
			}
			// -1 stands for subtitles off; a stream index replaces it only when Kodi reports
			// subtitles as enabled and names the current one.
			result.setSubtitleTrack(-1);
			if ("true".equals(string(p, "subtitleenabled")) && p.has("currentsubtitle") && p.get("currentsubtitle").isJsonObject()) {
				result.setSubtitleTrack(number(p.getAsJsonObject("currentsubtitle"), "index", -1));
			}
			addStreams(result, p.get("audiostreams"), "Audio");
			addStreams(result, p.get("subtitles"), "Subtitle");
		}
		final JsonObject item = object(call("Player.GetItem", "playerid", playerId, "properties",
				new String[] {"title", "file", "duration"}));
		if (item != null && item.has("item")) {
			final JsonObject i = item.getAsJsonObject("item");
			// The title falls back to the label when Kodi gives none, while the filename is always
			// the label.
			result.setTitle(string(i, "title").isEmpty() ? string(i, "label") : string(i, "title"));
			result.setFilename(string(i, "label"));
			result.setUri(string(i, "file"));
		}
	}

	/**
	 * One category a stream, named "Stream" and its index, as the track lists read them.
	 */
	private static void addStreams(final PlayerStatus result, final JsonElement streams, final String type) {
		// A missing or non-array list adds nothing. Keys join the type and the name, e.g. "Audio
		// Stream 2", so audio and subtitle streams with the same index don't overwrite each other.
		if (streams == null || !streams.isJsonArray()) {
			return;
		}
		for (final JsonElement e : streams.getAsJsonArray()) {
			final Category category = new Category();
			category.setName("Stream " + number(e.getAsJsonObject(), "index", 0));
			category.getInfo().put("Type", type);
			category.getInfo().put("Language", string(e.getAsJsonObject(), "language"));
			result.getCategories().getCategories().put(type + " " + category.getName(), category);
		}
	}

	/**
	 * Fetches the player's playlist. The item id is its position. A new list gets a new
	 * getVersion(), so callers can tell it from the last one; a failed fetch keeps the old list.
	 */
	@Override
	public Playlist fetchPlaylist() {
		final String reply = call("Playlist.GetItems", "playlistid", playlistId, "properties",
				new String[] {"title", "file", "duration"});
		final JsonObject result = object(reply);
		// The key joins position and the raw reply, e.g. "3" followed by the JSON text. The list
		// is rebuilt only when the items or the playing position change; otherwise the same
		// Playlist object and version come back.
		if (result == null || (position + reply).equals(playlistKey)) {
			return playlist;
		}
		playlistKey = position + reply;
		// The tree is a root holding one node named "Playlist", and that node holds every item.
		final PlaylistNode root = new PlaylistNode();
		final PlaylistNode node = new PlaylistNode();
		node.setName("Playlist");
		root.getChildren().add(node);
		final Playlist fetched = new Playlist(root);
		fetched.setCurrent(null);
		final JsonArray items = result.has("items") ? result.getAsJsonArray("items") : new JsonArray();
		for (int i = 0; i < items.size(); i++) {
			final JsonObject o = items.get(i).getAsJsonObject();
			final PlaylistItem item = new PlaylistItem();
			// Ids are positions, the values that playItem and deleteItem send back to Kodi.
			item.setId(i);
			item.setName(string(o, "label"));
			item.setTitle(string(o, "title").isEmpty() ? string(o, "label") : string(o, "title"));
			item.setUri(string(o, "file"));
			// Duration is set only when the member is present; a non-primitive value sets -1.
			if (o.has("duration")) {
				item.setDuration(number(o, "duration", -1));
			}
			// The item at position becomes current; with position -1 none does, and current stays
			// null.
			item.setCurrent(i == position);
			if (i == position) {
				fetched.setCurrent(item);
			}
			node.getItems().add(item);
		}
		fetched.setVersion(++playlistFetches);
		return playlist = fetched;
	}

	@Override
	public BrowseResult browse(final String path) {
		// Kodi lists only its sources and the folders in them: home, root and "/" give the sources.
		final boolean top = path.isEmpty() || BrowseResult.HOME_PREFIX.equals(path) || BrowseResult.SEPARATOR.equals(path);
		// Top level asks Files.GetSources; any other path goes unchanged to Files.GetDirectory as
		// the directory.
		final JsonObject reply = top ? object(call("Files.GetSources", "media", "files"))
				: object(call("Files.GetDirectory", "directory", path, "media", "files", "properties", new String[] {"size"}));
		// Null for no reply, a non-200 reply, an error or a non-object result.
		if (reply == null) {
			return null;
		}
		final BrowseResult result = new BrowseResult();
		result.getRoot().setPath(path);
		result.getRoot().setType(FileEntry.FileType.DIRECTORY);
		// Sources come under "sources" and folder contents under "files"; a reply with neither
		// gives an empty listing.
		final JsonArray files = reply.has(top ? "sources" : "files") ? reply.getAsJsonArray(top ? "sources" : "files") : new JsonArray();
		for (int i = 0; i < files.size(); i++) {
			final JsonObject o = files.get(i).getAsJsonObject();
			final FileEntry entry = new FileEntry();
			entry.setId(i);
			entry.setName(string(o, "label"));
			// Without the trailing "/" of Kodi's folders, so that BrowseResult.parentPath gives the folder above.
			entry.setPath(org.apache.commons.lang3.StringUtils.removeEnd(string(o, "file"), "/"));
			// The uri keeps any trailing "/" that Kodi returned.
			entry.setUri(string(o, "file"));
			// Sources carry no size, so they get 0.
			entry.setSize(number(o, "size", 0));
			// Sources are always folders; below them, only filetype "directory" makes a folder.
			entry.setType(top || "directory".equals(string(o, "filetype")) ? FileEntry.FileType.DIRECTORY : FileEntry.FileType.FILE);
			result.getEntries().add(entry);
		}
		return result;
	}

	@Override
	public void seek(final String value) {
		// "+10" and "-10" are relative seconds; a plain number is the time to go to.
		if (value.startsWith("+") || value.startsWith("-")) {
			// Relative: "+10" becomes 10 and "-10" stays -10 once the "+" is removed; text that is
			// not a whole number, such as "+1.5", gives 0.
			send("Player.Seek", "playerid", playerId, "value", map("seconds", NumberUtils.toInt(value.replace("+", ""))));
		} else {
			// Absolute: 3725 splits into hours 1, minutes 2 (3725 / 60 = 62, and 62 % 60 = 2) and
			// seconds 5.
			final int s = NumberUtils.toInt(value);
			send("Player.Seek", "playerid", playerId, "value",
					map("time", map("hours", s / 3600, "minutes", s / 60 % 60, "seconds", s % 60, "milliseconds", 0)));
		}
	}

	@Override
	public void setVolume(final String volume) {
		// Rounds a fractional level, e.g. "42.6" to 43; text that is not a number sends 0.
		send("Application.SetVolume", "volume", Math.round(NumberUtils.toFloat(volume)));
	}

	@Override
	public void togglePause() {
		// Decided from the status cached by the last pollStatus, not a fresh one; when stopped, it
		// opens the current playlist instead of toggling a player.
		if (status.isStopped()) {
			send("Player.Open", "item", map("playlistid", playlistId));
		} else {
			send("Player.PlayPause", "playerid", playerId);
		}
	}

	@Override
	public void pause() {
		// Sending play false pauses instead of toggling, so repeating it keeps the player paused;
		// resume does the same with true.
		send("Player.PlayPause", "playerid", playerId, "play", false);
	}

	@Override
	public void resume() {
		send("Player.PlayPause", "playerid", playerId, "play", true);
	}

	@Override
	public void pauseItem(final int id) {
		// The id is not used; the whole player toggles.
		togglePause();
	}

	@Override
	public void stop() {
		send("Player.Stop", "playerid", playerId);
	}

	@Override
	public void next() {
		send("Player.GoTo", "playerid", playerId, "to", "next");
	}

	@Override
	public void previous() {
		send("Player.GoTo", "playerid", playerId, "to", "previous");
	}

	@Override
	public void play(final String uri) {
		// Opens the file directly by uri, while enqueue adds it to the current playlist instead.
		send("Player.Open", "item", map("file", uri));
	}

	@Override
	public void enqueue(final String uri) {
		send("Playlist.Add", "playlistid", playlistId, "item", map("file", uri));
	}

	@Override
	public void playItem(final int id) {
		// The id is the playlist position that fetchPlaylist gave as the item id.
		send("Player.Open", "item", map("playlistid", playlistId, "position", id));
	}

	@Override
	public void deleteItem(final int id) {
		send("Playlist.Remove", "playlistid", playlistId, "position", id);
	}

	@Override
	public void clearPlaylist() {
		send("Playlist.Clear", "playlistid", playlistId);
	}

	@Override
	public void removeAllExcept(final Integer id) {
		// Highest positions first, so the positions still to remove stay valid.
		final List<PlaylistItem> items = fetchPlaylist().getItems();
		// Works on a fresh fetchPlaylist, whose ids are positions; e.g. with 4 items and id 1, it
		// deletes 3, then 2, then 0.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).getId() != id) {
				deleteItem(items.get(i).getId());
			}
		}
	}

	@Override
	public void removeItemsBefore(final int id) {
		// Deletes positions id - 1 down to 0, capped by the list length, going highest first so
		// lower positions stay valid; e.g. id 3 deletes 2, 1 and 0, and id 0 or less deletes
		// nothing.
		for (int i = Math.min(id, fetchPlaylist().getItems().size()) - 1; i >= 0; i--) {
			deleteItem(i);
		}
	}

	@Override
	public void toggleRandom() {
		// Kodi flips shuffle itself, so this ignores the cached status.
		send("Player.SetShuffle", "playerid", playerId, "shuffle", "toggle");
	}

	@Override
	public void toggleRepeat() {
		// Uses the cached repeat flag: when it is on, repeat goes to "off"; otherwise it goes to
		// "one", which also ends loop.
		send("Player.SetRepeat", "playerid", playerId, "repeat", status.isRepeat() ? "off" : "one");
	}

	@Override
	public void toggleLoop() {
		// When the cached loop flag is on, repeat goes to "off"; otherwise it goes to "all", which
		// replaces repeat-one.
		send("Player.SetRepeat", "playerid", playerId, "repeat", status.isLoop() ? "off" : "all");
	}

	@Override
	public void toggleFullscreen() {
		send("GUI.SetFullscreen", "fullscreen", "toggle");
	}

	@Override
	public void setAudioTrack(final int trackId) {
		send("Player.SetAudioStream", "playerid", playerId, "stream", trackId);
	}

	@Override
	public void setSubtitleTrack(final int trackId) {
		// Any negative id turns subtitles off, matching the -1 that readPlayer reports for off.
		if (trackId < 0) {
			send("Player.SetSubtitle", "playerid", playerId, "subtitle", "off");
		} else {
			send("Player.SetSubtitle", "playerid", playerId, "subtitle", trackId, "enable", true);
		}
	}

	@Override
	public void setVideoTrack(final int trackId) {
		send("Player.SetVideoStream", "playerid", playerId, "stream", trackId);
	}

	// Kodi's JSON-RPC sets no rate or delays; the screens hide these controls for Kodi.
	@Override
	public void setRate(final float rate) { }

	@Override
	public void setAudioDelay(final float delay) { }

	@Override
	public void setSubDelay(final float delay) { }

	/**
	 * Kodi has no hotkeys by name, so the keys are typed as text.
	 */
	@Override
	public void sendKey(final String key) {
		send("Input.SendText", "text", key);
	}

	@Override
	public void sendCommand(final PlayerCommands.CommandNames command) {
		// Unmapped commands return quietly. Names starting with "Input." are sent as methods with
		// no params and the rest as actions, e.g. faster sends Input.ExecuteAction with action
		// "fastforward".
		final String name = COMMANDS.get(command);
		if (name == null) {
			return;
		} else if (name.startsWith("Input.")) {
			send(name);
		} else {
			send("Input.ExecuteAction", "action", name);
		}
	}

	@Override
	public void sendCommand(final String command) {
		// Only "back" and "context" are known; any other string, null included, is ignored.
		if ("back".equals(command)) {
			send("Input.Back");
		} else if ("context".equals(command)) {
			send("Input.ContextMenu");
		}
	}

	@Override
	public void setName(final String name) {
		// The name is kept only here; getName returns null until it is set.
		this.label = name;
	}

	@Override
	public String getName() {
		return this.label;
	}

	@Override
	public String getPassword() {
		return this.password;
	}

	@Override
	public int getMaxVolume() {
		// A fixed top of the scale: setVolume sends the rounded value unchanged, so levels are
		// expected between 0 and 100.
		return 100;
	}

	@Override
	public Playlist getPlaylist() {
		return this.playlist;
	}

	@Override
	public PlayerStatus getStatus() {
		return this.status;
	}

	@Override
	public String getDescription() {
		return getType();
	}

	@Override
	public void reset() {
		// Resetting only shuts the transport down; the cached status, playlist and ids are kept.
		shutdown();
	}
}
