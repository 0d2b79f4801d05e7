/*
 * Holds one snapshot of player state, filled through setters: tracks, delays, rate, volume, time
 * and length, playback flags, text fields and nested objects. The state string alone decides
 * isPaused, isPlaying and isStopped. The metadata map feeds getDescription, getSource and
 * getRating through metaValue. Maps and nested objects are created once and returned live, so
 * callers fill them in place. Four fields are transient and are skipped by Java serialization.
 */
package com.eldenex.java.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PlayerStatus implements Serializable {
	
	private int audioTrack;
	private String uri = "";
	private int time;
	private double position;
	private int videoTrack;
	private float audioDelay;
	private float subDelay;
	private int length;
	private float rate;
	private String title = "";
    private String artist = "";
    private String genre = "";
    private String album = "";
    private boolean loop;
    private boolean repeat;
    private boolean random;
    /**
     * Transient. Field initializers don't run on deserialization, so a deserialized copy has null
     * here and getMetadata returns null; metaValue checks for this.
     */
    private final transient Map<String, String> metadata = new HashMap<String, String>();

    private boolean autoPlay;
    private boolean fullscreen;
    private float volume;
    /**
     * Has no initializer, so it is null until setVersion runs, and getDetails then prints "null".
     */
    private String version;
    private int subtitleTrack;
    /**
     * Not transient, so it is serialized with the status; getVideoAdjustments returns this same
     * instance.
     */
    private final VideoAdjustments videoAdjustments = new VideoAdjustments();
    private String state = "";
    private final Speed speed = new Speed();
    /**
     * Transient like metadata, so getCategories returns null on a deserialized copy.
     */
    private final transient Categories categories = new Categories();
    private final Marker marker = new Marker();
    private String filename = "";
    /**
     * streamInfo and statistics are transient as well, and both come back null after
     * deserialization.
     */
    private final transient Map<String, String> streamInfo = new HashMap<String, String>();
    private final transient Map<String, String> statistics = new HashMap<String, String>();
    /**
     * The HTTP code of the reply this status came from, 0 when none.
     */
    private int statusCode;

    public int getAudioTrack() {
        return audioTrack;
    }

    public int getTime() {
        return time;
    }

    public void setPosition(final double position) {
        this.position = position;
    }

    public void setVolume(final float volume) {
        this.volume = volume;
    }

    public void setTime(final int time) {
        this.time = time;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setFullscreen(final boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setAudioDelay(final float audioDelay) {
        this.audioDelay = audioDelay;
    }

    public void setSubtitleTrack(final int subtitleTrack) {
        this.subtitleTrack = subtitleTrack;
    }

    public void setAlbum(final String album) {
        this.album = album;
    }

    public void setLoop(final boolean loop) {
        this.loop = loop;
    }

    public float getVolume() {
        return this.volume;
    }

    public void setSubDelay(final float subDelay) {
        this.subDelay = subDelay;
    }

    public void setVideoTrack(final int videoTrack) {
        this.videoTrack = videoTrack;
    }

    public void setFilename(final String filename) {
        this.filename = filename;
    }

    public void setRandom(final boolean random) {
        this.random = random;
    }

    public void setRate(final float rate) {
        this.rate = rate;
    }

    public void setLength(final int length) {
        this.length = length;
    }

    public void setGenre(final String genre) {
        this.genre = genre;
    }

    public void setRepeat(final boolean repeat) {
        this.repeat = repeat;
    }

    public boolean isFullscreen() {
        return this.fullscreen;
    }

    public float getAudioDelay() {
        return this.audioDelay;
    }

    public void setAudioTrack(final int audioTrack) {
        this.audioTrack = audioTrack;
    }

    public void setState(final String state) {
        this.state = state;
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Map<String, String> getMetadata() {
        return this.metadata;
    }

    public void setUri(final String uri) {
        this.uri = uri;
    }

    public Map<String, String> getStreamInfo() {
        return this.streamInfo;
    }

    public void setArtist(final String artist) {
        this.artist = artist;
    }

    public String getFilename() {
        return this.filename;
    }

    public Speed getSpeed() {
        return this.speed;
    }

    public Categories getCategories() {
        return this.categories;
    }

    public int getSubtitleTrack() {
        return this.subtitleTrack;
    }

    public float getSubDelay() {
        return this.subDelay;
    }

    public String getState() {
        return this.state;
    }

    public float getRate() {
        return this.rate;
    }

    public int getVideoTrack() {
        return this.videoTrack;
    }

    public String getUri() {
        return this.uri;
    }

    public VideoAdjustments getVideoAdjustments() {
        return this.videoAdjustments;
    }

    public Map<String, String> getStatistics() {
        return this.statistics;
    }

    public int getLength() {
        return this.length;
    }

    public boolean isLoop() {
        return this.loop;
    }

    public boolean isRandom() {
        return this.random;
    }

    public boolean isPaused() {
        // Case-sensitive: "Paused" is neither paused nor playing, so it counts as stopped.
        return "paused".equals(state);
    }
    
    public boolean isPlaying() {
        return "playing".equals(state);
    }
    
    /**
     * Catch-all: true for "stopped", for the empty default, for null and for any other text. So
     * exactly one of the three state checks holds at a time; "buffering" gives paused false,
     * playing false, stopped true.
     */
    public boolean isStopped() {
        return "stopped".equals(state) || !(isPaused() || isPlaying());
    }

    public boolean isRepeat() {
        return this.repeat;
    }

    public boolean isAutoPlay() {
        return this.autoPlay;
    }
    
    
    public String getTitle() {
        return this.title;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * The player's description of the item, from its metadata; "" when it has none.
     */
    public String getDescription() {
        return metaValue("description");
    }

    /**
     * Where the item comes from (its publisher, e.g. a TV or radio service), "" when unknown.
     */
    public String getSource() {
        return metaValue("publisher");
    }

    /**
     * The item's rating from its metadata, 0 when it has none.
     */
    public float getRating() {
        // metaValue yields empty text when there is no rating, and parseFloat throws on that as on
        // any non-number, so both cases give 0; "4.5" gives 4.5.
        try {
            return Float.parseFloat(metaValue("rating"));
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    public boolean isDvd() {
        return uri != null && uri.startsWith("dvd");
    }

    /**
     * A one-line summary for logs.
     */
    public String getDetails() {
        // Plain concatenation, so null parts print as "null": title "A", filename "b.mkv" and no
        // version give "A b.mkv null".
        return title + " " + filename + " " + version;
    }

    private String metaValue(final String name) {
        // A missing key and a null map, as on a deserialized copy, both give empty text.
        final String value = metadata != null ? metadata.get(name) : null;
        return value != null ? value : "";
    }
}
