/*
 * Controls a media player over HTTP. Each command builds a URL under baseUrl and passes it to the
 * abstract request with the wanted result type: Void for commands, and PlayerStatus, Playlist,
 * BrowseResult or Integer for reads. It caches the last status, the last playlist and the last
 * reported playlist length. pollStatus resets that length when tracks change, so the next
 * fetchPlaylist refetches. Paths pass through toMrl and free text through urlEncode before going
 * into a URL.
 */
package com.eldenex.java.player;

import com.eldenex.java.model.BrowseResult;
import com.eldenex.java.model.PlayerStatus;
import com.eldenex.java.model.Playlist;
import com.eldenex.java.model.PlaylistItem;
import com.eldenex.java.scan.Scanner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;

public abstract class AbstractVlcClient implements Scanner {

	private static final Logger LOG = org.slf4j.LoggerFactory.getLogger(AbstractVlcClient.class);
    /**
     * fetchStatus and pollStatus store an empty PlayerStatus here when a request returns null, so
     * getStatus never returns null.
     */
    private PlayerStatus status = new PlayerStatus();
	private Playlist playlist = new Playlist();
	/**
	 * Last length from fetchPlaylistLength. It starts at -1, which also stands for an empty
	 * playlist or a failed request.
	 */
	private int playlistLength = -1;
	private String label;

	private final String host;
	private final int port;
	private final String password;
	private final String authHeader;
	private final String baseUrl;

	public AbstractVlcClient(final String host, final int port, final String password) {
		this.host = host;
		this.port = port;
		this.password = password;
        // Credential part of a Basic auth header, without the "Basic " prefix: Base64 of an empty
        // user name, a colon and the password, in platform-default bytes.
        this.authHeader = new String(Base64.encodeBase64((":" + password).getBytes()));
        this.baseUrl = String.format("http://%s:%s", host, port);
	}

    @Override
	public void clearPlaylist() {
		this.request(Void.class, this.baseUrl + "/requests/status.xml?command=pl_empty");
	}

    @Override
	public void setAudioDelay(final float aDelay) {
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=audiodelay&val=%s", aDelay));
	}

    @Override
	public void setAudioTrack(final int aTrackId) {
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=audio_track&val=%s", aTrackId));
	}

	public void removeItem(final PlaylistItem item) {
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=pl_delete&id=%s", item.getId()));
	}

    @Override
	public void removeAllExcept(final Integer itemId) {
		// fetchPlaylist refetches only if the length changed, otherwise it uses the cached list.
		// Each non-matching entry costs one request, and the cached list itself is not changed.
		final Playlist pl = fetchPlaylist();
		for(final PlaylistItem item : pl.getItems()) {
			if (item.getId() != itemId) {
				this.removeItem(item);
			}
		}
	}

    @Override
	public void pause() {
		this.request(Void.class, this.baseUrl + "/requests/status.xml?command=pl_forcepause");
	}

    // Sent with both a decimal comma and a decimal point.
    @Override
	public void setRate(final float aRate) {
		// formatFloat sends 1.5f as "1,5" first, then this line sends "1.5", so each call makes
		// two requests.
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=rate&val=%s", formatFloat(aRate)));
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=rate&val=%s", aRate));
	}

    @Override
	public void deleteItem(final int itemId) {
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=pl_delete&id=%s", itemId));
	}

    @Override
	public void enqueue(final String aPath) {
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=in_enqueue&input=%s", this.toMrl(aPath)));
	}

    @Override
	public void resume() {
		this.request(Void.class, this.baseUrl + "/requests/status.xml?command=pl_forceresume");
	}

    // Sent with both a decimal comma and a decimal point.
    @Override
	public void setSubDelay(final float aDelay) {
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=subdelay&val=%s", formatFloat(aDelay)));
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=subdelay&val=%s", aDelay));
	}

    @Override
	public void pauseItem(final int itemId) {
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=pl_pause&id=%s", itemId));
	}

    @Override
	public void sendKey(final String aKeyCode) {
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=key&val=%s", urlEncode(aKeyCode)));
	}

	public PlayerStatus fetchStatus() {
		final PlayerStatus result = this.request(PlayerStatus.class, this.baseUrl + "/requests/status.xml");
	    if (result != null) {
	        status = result;
		} else {
		    // A failed request leaves an empty status cached instead of the old one, while the
		    // caller still gets null.
		    status = new PlayerStatus();
		}
		return result;
	}

    @Override
	public void playItem(final int itemId) {
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=pl_play&id=%s", itemId));
	}

    @Override
	public void play(final String aPath) {
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=in_play&input=%s", toMrl(aPath)));
	}

    // Short status request; falls back to a full status fetch when the tracks changed.
    @Override
	public PlayerStatus pollStatus() {
        // With no cached status, -98 is compared against the reply, so such a poll counts as a
        // track change unless the reply also reports -98.
        final int audioTrack = this.status != null ? this.status.getAudioTrack() : -98;
        final int subtitleTrack = this.status != null ? this.status.getSubtitleTrack() : -98;
        PlayerStatus result = this.request(PlayerStatus.class, this.baseUrl + "/requests/status.xml", 1);
		if (result != null) {
            status = result;
            // Example: cached audio 1 and subtitle 0, then a reply of audio 2 and subtitle 0. A
            // full fetchStatus runs, and its result, possibly null, is returned instead.
            if (audioTrack != result.getAudioTrack() || subtitleTrack != result.getSubtitleTrack()) {
            	LOG.debug("Status change. ShortStatus will deliver entire getStatus()");
                // Resetting to -1 makes the next fetchPlaylist refetch, unless the new length is
                // also reported as -1.
                playlistLength = -1;
                result = fetchStatus();
            }
		} else {
		    status = new PlayerStatus();
		}
		return result;
	}

    @Override
	public void setSubtitleTrack(final int aTrackId) {
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=subtitle_track&val=%s", aTrackId));
	}

    @Override
	public void seek(final String aSeek) {
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=seek&val=%s", urlEncode(aSeek)));
	}

    @Override
	public void next() {
		this.request(Void.class, this.baseUrl + "/requests/status.xml?command=pl_next");
	}

    @Override
	public void setVideoTrack(final int aTrackId) {
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=video_track&val=%s", aTrackId));
	}

    @Override
	public void setVolume(final String aVolume) {
		this.request(Void.class, this.baseUrl + String.format("/requests/status.xml?command=volume&val=%s", urlEncode(aVolume)));
	}

	@Override
	public BrowseResult browse(final String path) {
		return this.request(BrowseResult.class, this.baseUrl + String.format("/requests/browse.xml?dir=%s", urlEncode(path)));
	}

    @Override
	public void togglePause() {
		this.request(Void.class, this.baseUrl + "/requests/status.xml?command=pl_pause");
	}

	@Override
	public void removeItemsBefore(final int itemId) {
		// Walks the items in order and removes each one until it reaches itemId; if no item
		// matches, every item is removed. Each removal is one request, and the cached list is not
		// updated.
		final Playlist pl = fetchPlaylist();
		for (final PlaylistItem item : pl.getItems()) {
			if (item.getId() == itemId) {
				break;
			}
			this.removeItem(item);
		}
	}

    private String formatFloat(float aRate) {
        // Float.toString with '.' swapped for ','; 0.25f gives "0,25" and 1.0E10f gives "1,0E10".
        return ("" + aRate).replace('.', ',');
    }

	/**
	 * Subclasses perform the call for url and return a resultType value or null. The reading
	 * methods here treat null as failure, and only pollStatus passes timeOut.
	 */
	protected abstract <T> T request(final Class<T> resultType, final String url, final Integer... timeOut);

	public Integer fetchPlaylistLength() {
		final Integer length = this.request(Integer.class, this.baseUrl + "/requests/playlist.xml");
        LOG.debug("Got playlist with length: " + length);

        // null and 0 both become -1, so an empty playlist and a failed request look the same; a
        // reply of 5 is stored and returned as 5.
        if (length == null || length == 0) {
            return playlistLength = -1;
        } else {
            return playlistLength = length;
        }
	}

	@Override
	public void setName(String label) {
		this.label = label;
	}

    @Override
	public void previous() {
		this.request(Void.class, this.baseUrl + "/requests/status.xml?command=pl_previous");
	}

    @Override
	public void stop() {
		this.request(Void.class, this.baseUrl + "/requests/status.xml?command=pl_stop");
	}

    @Override
	public void toggleFullscreen() {
		this.request(Void.class, this.baseUrl + "/requests/status.xml?command=fullscreen");
	}

    @Override
	public void toggleLoop() {
		this.request(Void.class, this.baseUrl + "/requests/status.xml?command=pl_loop");
	}

    @Override
	public void toggleRandom() {
		this.request(Void.class, this.baseUrl + "/requests/status.xml?command=pl_random");
	}

    @Override
	public void toggleRepeat() {
		this.request(Void.class, this.baseUrl + "/requests/status.xml?command=pl_repeat");
	}

    // Refetches the playlist only when its reported length changed.
    @Override
	public Playlist fetchPlaylist() {
		Playlist result = this.playlist;
		// Must be read before fetchPlaylistLength overwrites playlistLength, or the comparison
		// would always match.
		final int previousLength = this.playlistLength;
		// Example: cached 3 and reported 4 means a refetch. Once the list is emptied, -1 differs
		// from 4 and triggers one refetch; later checks see -1 again and return the cache.
		if (fetchPlaylistLength() != previousLength) {
            LOG.debug("Playlist change. Will deliver entire getPlaylist()");
            result = this.request(Playlist.class, this.baseUrl + "/requests/playlist.xml");
			// A null reply keeps the old list, and the method returns the cache rather than
			// result.
			if (result != null) {
			    this.playlist = result;
			}
        }
        return this.playlist;
	}
	
	protected final static String toMrl(final String aPath) {
        String encoded = urlEncode(aPath.replace("'", "\\'"));
        if (aPath.indexOf("://") < 0) {
            return "file://" + encoded;
		} else {
			return encoded;
		}
	}

	protected final static String urlEncode(final String aString) {
		try {
			// After form encoding, spaces turn from '+' into %20, and ':' and '/' are put back, so
			// "/home/My Music" gives "/home/My%20Music". A literal '+' is already %2B and stays
			// that way.
			return URLEncoder.encode(aString, "UTF-8").replaceAll("\\+", "%20").replaceAll("%3A", ":").replaceAll("\"", "\\\"").replaceAll("%2F", "/");
		} catch (final UnsupportedEncodingException e) {
			LOG.warn("Unsupported encoding.", e);
		}
		return "";
	}

	public String getAuthHeader() {
		return this.authHeader;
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
		return 512;
	}

    @Override
	public Playlist getPlaylist() {
		return this.playlist;
	}

    @Override
	public PlayerStatus getStatus() {
		return this.status;
	}

}
