/*
 * Turns calls from AbstractVlcClient into HTTP GETs run on one lazily created single-thread
 * executor, so requests reach the player in the order they were made. request submits each call
 * and, unless the result type is Void, waits for it; any failure or timeout becomes null. get
 * opens the connection, checks the status code and hands the body to the reader chosen by the
 * result type: readStatus, readNode wrapped in a Playlist, readBrowse, or a hash of the raw body
 * for Integer. The helpers text and number make every missing or malformed value read as "" or 0
 * instead of throwing.
 */
package com.eldenex.java.player;

import com.eldenex.java.model.BrowseResult;
import com.eldenex.java.model.Category;
import com.eldenex.java.model.FileEntry;
import com.eldenex.java.model.PlayerStatus;
import com.eldenex.java.model.Playlist;
import com.eldenex.java.model.PlaylistItem;
import com.eldenex.java.model.PlaylistNode;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client for VLC's HTTP interface: sends each request on a worker thread and reads status.xml,
 * playlist.xml and browse.xml into the model.
 */
public class VlcRemote extends AbstractVlcClient {

	private static final Logger LOG = LoggerFactory.getLogger(VlcRemote.class);

	/**
	 * One worker thread, so a later command never overtakes an earlier one. It is null until the
	 * first request and again after reset.
	 */
	private ExecutorService executor;
	/**
	 * Counts the playlists read, so each new one carries another value in its version.
	 */
	private long playlistCount;

	public VlcRemote(final String host, final int port, final String password) {
		super(host, port, password);
	}

	/**
	 * Void requests are queued and return null at once. Others wait timeOut[0] seconds, or 15.
	 */
	@Override
	protected <T> T request(final Class<T> resultType, final String url, final Integer... timeOut) {
		// A stopped or cleared executor is replaced here, so requests keep working after reset.
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newSingleThreadExecutor();
		}
		final Callable<T> call = new Callable<T>() {

			@Override
			public T call() {
				return get(resultType, url);
			}
		};
		if (Void.class.equals(resultType)) {
			executor.submit(call);
			return null;
		}
		try {
			// On timeout only the waiting ends; the call keeps running on the worker, and the next
			// request queues behind it. Values in timeOut after the first are ignored.
			return executor.submit(call).get(timeOut.length > 0 ? timeOut[0] : 15, TimeUnit.SECONDS);
		} catch (final Exception e) {
			LOG.warn("Request failed: " + url, e);
			return null;
		}
	}

	/**
	 * A failed connection gives null. A reply other than 200 gives a PlayerStatus carrying its code,
	 * and null for the other types.
	 */
	@SuppressWarnings("unchecked")
	private <T> T get(final Class<T> resultType, final String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("Authorization", "Basic " + getAuthHeader());
			// Connect and read each give up after 4 s, so a silent host fails well inside
			// request's default 15 s wait.
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(4000);
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				LOG.debug(String.format("Host replied %s to %s", code, url));
				final PlayerStatus status = PlayerStatus.class.equals(resultType) ? new PlayerStatus() : null;
				if (status != null) {
					status.setStatusCode(code);
				}
				return (T) status;
			}
			final byte[] body = ByteStreams.toByteArray(connection.getInputStream());
			// Clearing the sign bit and then setting the lowest bit maps a body hash of 0 to 1 and
			// a hash of -2 to 2147483647.
			if (Integer.class.equals(resultType)) {
				// Positive and odd, so never 0 or -1, and another value whenever the list changes.
				return (T) Integer.valueOf((new String(body, "UTF-8").hashCode() & 0x7fffffff) | 1);
			} else if (Void.class.equals(resultType)) {
				return null;
			}
			// Parsing happens only after the Integer and Void branches, so those replies never
			// need to be valid XML.
			final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body)).getDocumentElement();
			if (PlayerStatus.class.equals(resultType)) {
				return (T) readStatus(root);
			} else if (Playlist.class.equals(resultType)) {
				// The document element is the root node; Playlist keeps only its child nodes as
				// groups.
				final Playlist playlist = new Playlist(readNode(root));
				// Only the first group's leaves are searched, and when several are marked, the
				// last one wins.
				for (final PlaylistItem item : playlist.getItems()) {
					if (item.isCurrent()) {
						playlist.setCurrent(item);
					}
				}
				// The count rises with every parsed playlist, starting at 1, so two reads of an
				// unchanged list still get different versions.
				playlist.setVersion(++playlistCount);
				return (T) playlist;
			} else if (BrowseResult.class.equals(resultType)) {
				return (T) readBrowse(root);
			}
		} catch (final Exception e) {
			LOG.warn("Connection failed: " + url, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached after a caught exception, after a Void body, and when the result type has no
		// reader.
		return null;
	}

	private static PlayerStatus readStatus(final Element root) {
		final PlayerStatus status = new PlayerStatus();
		status.setStatusCode(HttpURLConnection.HTTP_OK);
		// getElementsByTagName searches all descendants, so each value comes from the first
		// element of that name anywhere in the reply.
		status.setState(text(root, "state"));
		// Time and length are parsed as floats and truncated, so "12.9" gives 12.
		status.setTime((int) number(root, "time"));
		status.setLength((int) number(root, "length"));
		status.setPosition(number(root, "position"));
		status.setVolume(number(root, "volume"));
		status.setRate(number(root, "rate"));
		status.setAudioDelay(number(root, "audiodelay"));
		status.setSubDelay(number(root, "subtitledelay"));
		status.setLoop("true".equals(text(root, "loop")));
		status.setRepeat("true".equals(text(root, "repeat")));
		status.setRandom("true".equals(text(root, "random")));
		// Fullscreen counts as on for either "true" or "1".
		status.setFullscreen("true".equals(text(root, "fullscreen")) || "1".equals(text(root, "fullscreen")));
		status.setVersion(text(root, "version"));
		final NodeList categories = root.getElementsByTagName("category");
		for (int i = 0; i < categories.getLength(); i++) {
			final Element element = (Element) categories.item(i);
			final Category category = new Category();
			category.setName(element.getAttribute("name"));
			// Builds one summary line per category: "Stream 0" with infos "Video" and "H264"
			// becomes "Stream 0: Video, H264".
			final StringBuilder line = new StringBuilder(category.getName()).append(':');
			final NodeList infos = element.getElementsByTagName("info");
			for (int j = 0; j < infos.getLength(); j++) {
				final Element info = (Element) infos.item(j);
				category.getInfo().put(info.getAttribute("name"), info.getTextContent());
				line.append(j > 0 ? ", " : " ").append(info.getTextContent());
			}
			status.getCategories().getCategories().put(category.getName(), category);
			// The "meta" category fills the metadata map that title, artist, album, genre and
			// filename are read from below; categories whose names start with "Stream " each go
			// into streamInfo as their summary line.
			if ("meta".equals(category.getName())) {
				status.getMetadata().putAll(category.getInfo());
			} else if (category.getName().startsWith("Stream ")) {
				status.getStreamInfo().put(category.getName(), line.toString());
			}
		}
		status.setTitle(meta(status, "title"));
		status.setArtist(meta(status, "artist"));
		status.setAlbum(meta(status, "album"));
		status.setGenre(meta(status, "genre"));
		status.setFilename(meta(status, "filename"));
		final NodeList stats = root.getElementsByTagName("stats");
		// Only the direct children of the first stats element are read; the Element check skips
		// the whitespace text between them.
		for (Node n = stats.getLength() > 0 ? stats.item(0).getFirstChild() : null; n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				status.getStatistics().put(n.getNodeName(), n.getTextContent());
			}
		}
		return status;
	}

	/**
	 * Reads a node element with its child nodes and leaves.
	 */
	private static PlaylistNode readNode(final Element element) {
		final PlaylistNode node = new PlaylistNode();
		// A missing attribute reads as "" and so becomes 0; a leaf without duration therefore gets
		// 0, not PlaylistItem's -1.
		node.setId((int) number(element.getAttribute("id")));
		node.setName(element.getAttribute("name"));
		// Recurses into child nodes in document order; children other than node and leaf, text
		// included, are ignored.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if ("node".equals(n.getNodeName())) {
				node.getChildren().add(readNode((Element) n));
			} else if ("leaf".equals(n.getNodeName())) {
				final Element leaf = (Element) n;
				final PlaylistItem item = new PlaylistItem();
				item.setId((int) number(leaf.getAttribute("id")));
				item.setName(leaf.getAttribute("name"));
				item.setUri(leaf.getAttribute("uri"));
				item.setDuration((int) number(leaf.getAttribute("duration")));
				// Only the attribute's presence counts, whatever its value.
				item.setCurrent(leaf.hasAttribute("current"));
				node.getItems().add(item);
			}
		}
		return node;
	}

	private static BrowseResult readBrowse(final Element root) {
		final BrowseResult result = new BrowseResult();
		final NodeList elements = root.getElementsByTagName("element");
		for (int i = 0; i < elements.getLength(); i++) {
			final Element element = (Element) elements.item(i);
			final FileEntry entry = new FileEntry();
			// The id is the element's position in this reply, counted from 0.
			entry.setId(i);
			// Any type other than "dir" counts as a file.
			entry.setType("dir".equals(element.getAttribute("type")) ? FileEntry.FileType.DIRECTORY : FileEntry.FileType.FILE);
			entry.setName(element.getAttribute("name"));
			entry.setPath(element.getAttribute("path"));
			entry.setUri(element.getAttribute("uri"));
			entry.setSize((long) number(element.getAttribute("size")));
			result.getEntries().add(entry);
		}
		return result;
	}

	private static String meta(final PlayerStatus status, final String name) {
		final String value = status.getMetadata().get(name);
		// Missing metadata reads as "", so the status setters never receive null.
		return value != null ? value : "";
	}

	/**
	 * The text of the first element of that name, or "" if there is none.
	 */
	private static String text(final Element root, final String name) {
		final NodeList list = root.getElementsByTagName(name);
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
	}

	private static float number(final Element root, final String name) {
		return number(text(root, name));
	}

	/**
	 * 0 for a missing or malformed value.
	 */
	private static float number(final String value) {
		try {
			// Both "" and "abc" throw NumberFormatException here and so give 0.
			return Float.parseFloat(value);
		} catch (final NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String getDescription() {
		return "Vlc";
	}

	/**
	 * Drops the queued requests and stops the worker; the next request starts a new one.
	 */
	@Override
	public void reset() {
		if (executor != null && !executor.isShutdown()) {
			// shutdownNow also interrupts the request being run. Nulling the field lets request
			// build a fresh executor.
			executor.shutdownNow();
			executor = null;
		}
	}

	@Override
	public void sendCommand(final PlayerCommands.CommandNames command) {
		// Only the hotkey string is sent, for example "jump+short" for jumpForwardShort.
		sendKey(command.getHotkey());
	}

	/**
	 * The navigation names "back" and "context" have no VLC hotkey, so nothing is sent.
	 */
	@Override
	public void sendCommand(final String command) {
	}
}
