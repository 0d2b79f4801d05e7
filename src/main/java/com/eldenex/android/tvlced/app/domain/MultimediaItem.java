/*
 * Holds one playable or browsable entry and builds it from every source the app reads: stored rows
 * copied field by field, JSON asset objects, search terms, rows of the older app's database, the
 * player's file listing and playlist leaves, and YouTube video, channel and playlist results. Each
 * builder fills mrl, usually copies it into path, picks a category such as "/Video" or "/Folder",
 * and sets collection for anything that opens a list. The static is... methods test a link's
 * scheme or host. The parse... methods read an id or the search terms back out of a link through
 * the four patterns and the shared find helper.
 */
package com.eldenex.android.tvlced.app.domain;

import android.content.ContentResolver;
import android.net.Uri;

import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoStatistics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.eldenex.android.tvlced.app.tvlc2import.MultimediaHost;
import com.eldenex.java.model.BrowseResult;
import com.eldenex.java.model.FileEntry;
import com.eldenex.java.model.PlaylistItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.ISOPeriodFormat;

/**
 * A bookmark, history entry or listed item (table "bookmark"). The columns come from
 * MultimediaItemTableConfig, whose names are the PropertyKeys below, which equal the field names.
 */
public class MultimediaItem {

	/**
	 * Also the last path segment of CONTENT_URI, so the table name and the URI stay in step.
	 */
	public final static String TABLE_NAME = "bookmark";

	/**
	 * Built once with the content scheme, this authority and the table name as its path;
	 * ContentResolver calls only reach a provider registered under that same authority.
	 */
	public final static Uri CONTENT_URI = new Uri.Builder().scheme( ContentResolver.SCHEME_CONTENT ).authority( "com.eldenex.android.vlccontrol" ).path( TABLE_NAME ).build();

	private final static Pattern YOUTUBE_ID = Pattern.compile( "(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/)|youtu\\.be/)([\\w-]{11})" );

	/**
	 * Stops at the first character outside letters, digits, "_", "." and "-". For example
	 * "youtube.com/user/some.name/videos" gives "some.name".
	 */
	private final static Pattern YOUTUBE_CHANNEL_ID = Pattern.compile( "youtube\\.com/(?:channel|user)/([\\w.-]+)" );

	/**
	 * Matches any youtube.com link that carries a list parameter. For example
	 * "watch?v=abcdefghijk&list=PL123" gives "PL123", so such a link also yields a video id.
	 */
	private final static Pattern YOUTUBE_PLAYLIST_ID = Pattern.compile( "youtube\\.com/.*[?&]list=([\\w-]+)" );

	/**
	 * The group stops at the next "&" and stays percent-encoded; parseQuery decodes it.
	 */
	private final static Pattern YOUTUBE_QUERY = Pattern.compile( "youtube\\.com/results\\?(?:.*&)?search_query=([^&]+)" );

	public static final class PropertyKeys {
		public static final String idKey = "id";
		public static final String favoriteKey = "favorite";
		public static final String titleKey = "title";
		public static final String descriptionKey = "description";
		public static final String mrlKey = "mrl";
		public static final String pathKey = "path";
		public static final String imageUrlKey = "imageUrl";
		public static final String thumbnailHqUrlKey = "thumbnailHqUrl";
		public static final String thumbnailSqUrlKey = "thumbnailSqUrl";
		public static final String lengthKey = "length";
		public static final String hostKey = "host";
		public static final String collectionKey = "collection";
		public static final String collectionCountKey = "collectionCount";
		public static final String categoryKey = "category";
		public static final String ordinalPositionKey = "ordinalPosition";
		public static final String createdKey = "created";
		public static final String ratingKey = "rating";
		public static final String historyKey = "history";
	}

	/**
	 * Boxed so it can be null. It is null in every item the static builders make, unless
	 * newFromJson finds an id member.
	 */
	private Integer id;
	private boolean favorite;
	/**
	 * The text fields start as "", but the setters accept null, and setSnippet passes null for a
	 * missing thumbnail, so code reading them has to expect both.
	 */
	private String title = "";
	private String description = "";
	private String mrl = "";
	private String path = "";
	private String imageUrl = "";
	private String thumbnailHqUrl = "";
	private String thumbnailSqUrl = "";
	/**
	 * In seconds; null when unknown.
	 */
	private Integer length;
	private Host host;
	/**
	 * True for folders, channels, playlists and searches: entries that open a list instead of
	 * playing.
	 */
	private boolean collection;
	/**
	 * Number of entries inside a collection when known, such as a YouTube playlist's item count;
	 * null otherwise.
	 */
	private Integer collectionCount;
	private String category = "";
	private Integer ordinalPosition;
	private Long created;
	/**
	 * From 0 to 5. For YouTube videos it is 5 × likes / (likes + dislikes), so 90 likes and 10
	 * dislikes give 4.5.
	 */
	private float rating;
	private boolean history;
	/**
	 * The link the player was actually given, when it differs from mrl.
	 */
	private String temporaryMrl = "";

	// not persisted
	private boolean current;
	/**
	 * The player's own id for the playlist leaf this item came from, set by newFromPlaylistLeaf.
	 */
	private Integer playlistId;
	private MultimediaItem channel;
	private long viewCount;
	private boolean resolved;

	/**
	 * Copies every field of from into to, the id included.
	 */
	public static void copy( final MultimediaItem from, final MultimediaItem to ) {
		// References are copied, not objects, so both items afterwards share the same host and
		// channel instances.
		to.id = from.id;
		to.favorite = from.favorite;
		to.title = from.title;
		to.description = from.description;
		to.mrl = from.mrl;
		to.path = from.path;
		to.imageUrl = from.imageUrl;
		to.thumbnailHqUrl = from.thumbnailHqUrl;
		to.thumbnailSqUrl = from.thumbnailSqUrl;
		to.length = from.length;
		to.host = from.host;
		to.collection = from.collection;
		to.collectionCount = from.collectionCount;
		to.category = from.category;
		to.ordinalPosition = from.ordinalPosition;
		to.created = from.created;
		to.rating = from.rating;
		to.history = from.history;
		to.temporaryMrl = from.temporaryMrl;
		to.current = from.current;
		to.playlistId = from.playlistId;
		to.channel = from.channel;
		to.viewCount = from.viewCount;
		to.resolved = from.resolved;
	}

	/**
	 * A copy without id, so creating it adds a new row.
	 */
	public static MultimediaItem newFromMultimediaItem( final MultimediaItem source ) {
		final MultimediaItem item = new MultimediaItem();
		copy( source, item );
		item.setId( null );
		return item;
	}

	/**
	 * An object of the asset files: its members are named as the fields (title, mrl, path,
	 * imageUrl, collection, ...); members left out keep their defaults.
	 */
	public static MultimediaItem newFromJson( final JsonObject json ) {
		return new Gson().fromJson( json, MultimediaItem.class );
	}

	/**
	 * A YouTube search for the term, filed under "/Search".
	 */
	public static MultimediaItem newFromSearchTerm( final String term ) {
		final MultimediaItem item = new MultimediaItem();
		try {
			// URLEncoder turns spaces into "+", so the term "cat videos" gives
			// "...search_query=cat+videos", and parseQuery turns that back into "cat videos".
			item.setMrl( "http://www.youtube.com/results?search_query=" + URLEncoder.encode( term, "UTF-8" ) );
		}
		catch ( final UnsupportedEncodingException e ) {
			// Every Java platform has to support UTF-8, so this catch is not expected to run.
			throw new IllegalStateException( e );
		}
		// path repeats the link, as in the YouTube builders below.
		item.setPath( item.getMrl() );
		item.setTitle( term );
		item.setCollection( true );
		item.setCategory( "/Search" );
		return item;
	}

	/**
	 * The row of the older app without its id and host; the caller sets the host.
	 */
	public static MultimediaItem newFromImportMultimediaItem( final com.eldenex.android.tvlced.app.tvlc2import.MultimediaItem source ) {
		final MultimediaItem item = new MultimediaItem();
		item.setFavorite( source.isFavorite() );
		item.setTitle( source.getTitle() );
		item.setDescription( source.getDescription() );
		item.setMrl( source.getMrl() );
		item.setPath( source.getPath() );
		item.setImageUrl( source.getImageUrl() );
		item.setThumbnailHqUrl( source.getThumbnailHqUrl() );
		item.setThumbnailSqUrl( source.getThumbnailSqUrl() );
		item.setLength( source.getLength() );
		item.setCollection( source.isCollection() );
		item.setCollectionCount( source.getCollectionCount() );
		item.setCategory( source.getCategory() );
		item.setOrdinalPosition( source.getOrdinalPosition() );
		item.setCreated( source.getCreated() );
		item.setRating( source.getRating() );
		item.setHistory( source.isHistory() );
		return item;
	}

	/**
	 * One item per entry of the listing, folders as collections.
	 */
	public static List<MultimediaItem> newFromBrowse( final BrowseResult result, final Host host ) {
		final List<MultimediaItem> items = new ArrayList<MultimediaItem>();
		// A null listing yields an empty list rather than null, so callers can always iterate the
		// result.
		if ( result == null ) {
			return items;
		}
		for ( final FileEntry entry : result.getEntries() ) {
			final MultimediaItem item = new MultimediaItem();
			item.setTitle( entry.getName() );
			item.setMrl( entry.getUri() );
			item.setPath( entry.getPath() );
			item.setCollection( entry.isDirectory() );
			// Bytes: the list shows them as a size.
			item.setLength( (int) Math.min( entry.getSize(), Integer.MAX_VALUE ) );
			// Folders and files get separate categories, alongside collection marking which ones
			// open.
			item.setCategory( entry.isDirectory() ? "/Folder" : "/File" );
			item.setHost( host );
			items.add( item );
		}
		return items;
	}

	public static MultimediaItem newFromPlaylistLeaf( final Host host, final PlaylistItem leaf ) {
		final MultimediaItem item = new MultimediaItem();
		// A leaf with an empty title shows its name instead.
		item.setTitle( StringUtils.isNotEmpty( leaf.getTitle() ) ? leaf.getTitle() : leaf.getName() );
		item.setMrl( leaf.getUri() );
		item.setPath( leaf.getUri() );
		// A negative duration, including PlaylistItem's -1 default, becomes null, the value for an
		// unknown length.
		item.setLength( leaf.getDuration() < 0 ? null : leaf.getDuration() );
		item.setPlaylistId( leaf.getId() );
		item.setCurrent( leaf.isCurrent() );
		item.setHost( host );
		return item;
	}

	public static MultimediaItem newFromYoutubeVideo( final Video video ) {
		final MultimediaItem item = new MultimediaItem();
		item.setMrl( "http://www.youtube.com/watch?v=" + video.getId() );
		item.setPath( item.getMrl() );
		item.setCategory( "/Video" );
		setSnippet( item, video.getSnippet().getTitle(), video.getSnippet().getDescription(), video.getSnippet().getThumbnails() );
		if ( video.getContentDetails() != null && video.getContentDetails().getDuration() != null ) {
			// The ISO 8601 duration becomes whole seconds, so "PT1H2M3S" gives 3723.
			item.setLength( ISOPeriodFormat.standard().parsePeriod( video.getContentDetails().getDuration() ).toStandardSeconds().getSeconds() );
		}
		final VideoStatistics statistics = video.getStatistics();
		if ( statistics != null ) {
			// A missing view count reads as 0.
			item.setViewCount( statistics.getViewCount() == null ? 0 : statistics.getViewCount().longValue() );
			// Rating is set only when both counts exist and their sum is above zero, which keeps
			// the division below from dividing by zero; otherwise rating stays 0.
			if ( statistics.getLikeCount() != null && statistics.getDislikeCount() != null
					&& statistics.getLikeCount().add( statistics.getDislikeCount() ).signum() > 0 ) {
				item.setRating( 5f * statistics.getLikeCount().floatValue()
						/ statistics.getLikeCount().add( statistics.getDislikeCount() ).floatValue() );
			}
		}
		return item;
	}

	public static MultimediaItem newFromYoutubeChannel( final Channel channel ) {
		final MultimediaItem item = new MultimediaItem();
		item.setMrl( "http://www.youtube.com/channel/" + channel.getId() );
		item.setPath( item.getMrl() );
		item.setCategory( "/Channel" );
		item.setCollection( true );
		setSnippet( item, channel.getSnippet().getTitle(), channel.getSnippet().getDescription(), channel.getSnippet().getThumbnails() );
		return item;
	}

	public static MultimediaItem newFromYoutubePlaylist( final Playlist playlist ) {
		final MultimediaItem item = new MultimediaItem();
		item.setMrl( "http://www.youtube.com/playlist?list=" + playlist.getId() );
		item.setPath( item.getMrl() );
		item.setCategory( "/Playlist" );
		item.setCollection( true );
		setSnippet( item, playlist.getSnippet().getTitle(), playlist.getSnippet().getDescription(), playlist.getSnippet().getThumbnails() );
		if ( playlist.getContentDetails() != null && playlist.getContentDetails().getItemCount() != null ) {
			item.setCollectionCount( playlist.getContentDetails().getItemCount().intValue() );
		}
		return item;
	}

	private static void setSnippet( final MultimediaItem item, final String title, final String description, final ThumbnailDetails thumbnails ) {
		item.setTitle( title );
		item.setDescription( description );
		if ( thumbnails != null ) {
			final Thumbnail small = thumbnails.getDefault();
			// The large picture falls back from high to medium to default. With only a default
			// thumbnail, both URLs end up the same.
			final Thumbnail large = thumbnails.getHigh() != null ? thumbnails.getHigh() : thumbnails.getMedium() != null ? thumbnails.getMedium() : small;
			item.setThumbnailSqUrl( small == null ? null : small.getUrl() );
			item.setThumbnailHqUrl( large == null ? null : large.getUrl() );
			// imageUrl always takes the large thumbnail. With no thumbnails at all, the three URL
			// fields keep "".
			item.setImageUrl( item.getThumbnailHqUrl() );
		}
	}

	public static boolean isWebMrl( final String mrl ) {
		return StringUtils.startsWithAny( StringUtils.lowerCase( mrl ), "http://", "https://" );
	}

	public static boolean isYoutubeMrl( final String mrl ) {
		// The host names may appear anywhere after a web scheme; they need not sit right after it.
		return isWebMrl( mrl ) && StringUtils.containsAny( StringUtils.lowerCase( mrl ), "youtube.com/", "youtu.be/" );
	}

	public static boolean isFileMrl( final String mrl ) {
		// Case-insensitive prefix test; a null link gives false.
		return StringUtils.startsWithIgnoreCase( mrl, "file:" );
	}

	public static boolean isContentMrl( final String mrl ) {
		return StringUtils.startsWithIgnoreCase( mrl, ContentResolver.SCHEME_CONTENT + ":" );
	}

	/**
	 * A resolved stream link (or the title the player gives it) instead of the video's page.
	 */
	public static boolean isObfuscatedYoutubeUrl( final String url ) {
		return StringUtils.contains( url, "videoplayback" );
	}

	/**
	 * The 11-character video id of a watch, embed or youtu.be link, or null.
	 */
	public static String parseYoutubeId( final String mrl ) {
		return find( YOUTUBE_ID, mrl );
	}

	/**
	 * The id or user name of a channel link, or null.
	 */
	public static String parseChannelId( final String mrl ) {
		return find( YOUTUBE_CHANNEL_ID, mrl );
	}

	/**
	 * The list id of a playlist link, or null.
	 */
	public static String parsePlaylistId( final String mrl ) {
		return find( YOUTUBE_PLAYLIST_ID, mrl );
	}

	/**
	 * The decoded terms of a search link, or null.
	 */
	public static String parseQuery( final String mrl ) {
		// The raw match is still percent-encoded at this point, or null when the link is no search
		// link.
		final String query = find( YOUTUBE_QUERY, mrl );
		try {
			// URLDecoder also turns "+" into a space, undoing newFromSearchTerm's encoding.
			return query == null ? null : URLDecoder.decode( query, "UTF-8" );
		}
		catch ( final UnsupportedEncodingException e ) {
			throw new IllegalStateException( e );
		}
	}

	private static String find( final Pattern pattern, final String mrl ) {
		// A null link gives null instead of failing in the matcher.
		if ( mrl == null ) {
			return null;
		}
		final Matcher matcher = pattern.matcher( mrl );
		// find looks anywhere in the link and keeps only the first match; group 1 is the captured
		// id or terms.
		return matcher.find() ? matcher.group( 1 ) : null;
	}

	public String getCategory() {
		return this.category;
	}

	public MultimediaItem getChannel() {
		return this.channel;
	}

	public Integer getCollectionCount() {
		return this.collectionCount;
	}

	public Long getCreated() {
		return this.created;
	}

	public String getDescription() {
		return this.description;
	}

	public Host getHost() {
		return this.host;
	}

	public Integer getId() {
		return this.id;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public Integer getLength() {
		return this.length;
	}

	public String getMrl() {
		return this.mrl;
	}

	public Integer getOrdinalPosition() {
		return this.ordinalPosition;
	}

	public String getPath() {
		return this.path;
	}

	public Integer getPlaylistId() {
		return this.playlistId;
	}

	public float getRating() {
		return this.rating;
	}

	public String getTemporaryMrl() {
		return this.temporaryMrl;
	}

	public String getThumbnailHqUrl() {
		return this.thumbnailHqUrl;
	}

	public String getThumbnailSqUrl() {
		return this.thumbnailSqUrl;
	}

	public String getTitle() {
		return this.title;
	}

	public long getViewCount() {
		return this.viewCount;
	}

	public boolean isCollection() {
		return this.collection;
	}

	public boolean isCurrent() {
		return this.current;
	}

	public boolean isFavorite() {
		return this.favorite;
	}

	public boolean isHistory() {
		return this.history;
	}

	public boolean isResolved() {
		return this.resolved;
	}

	public void setCategory( final String category ) {
		this.category = category;
	}

	public void setChannel( final MultimediaItem channel ) {
		this.channel = channel;
	}

	public void setCollection( final boolean collection ) {
		this.collection = collection;
	}

	public void setCollectionCount( final Integer collectionCount ) {
		this.collectionCount = collectionCount;
	}

	public void setCreated( final Long created ) {
		this.created = created;
	}

	public void setCurrent( final boolean current ) {
		this.current = current;
	}

	public void setDescription( final String description ) {
		this.description = description;
	}

	public void setFavorite( final boolean favorite ) {
		this.favorite = favorite;
	}

	public void setHistory( final boolean history ) {
		this.history = history;
	}

	public void setHost( final Host host ) {
		this.host = host;
	}

	public void setId( final Integer id ) {
		this.id = id;
	}

	public void setImageUrl( final String imageUrl ) {
		this.imageUrl = imageUrl;
	}

	public void setLength( final Integer length ) {
		this.length = length;
	}

	public void setMrl( final String mrl ) {
		this.mrl = mrl;
	}

	public void setOrdinalPosition( final Integer ordinalPosition ) {
		this.ordinalPosition = ordinalPosition;
	}

	public void setPath( final String path ) {
		this.path = path;
	}

	public void setPlaylistId( final Integer playlistId ) {
		this.playlistId = playlistId;
	}

	public void setRating( final float rating ) {
		this.rating = rating;
	}

	public void setResolved( final boolean resolved ) {
		this.resolved = resolved;
	}

	public void setTemporaryMrl( final String temporaryMrl ) {
		this.temporaryMrl = temporaryMrl;
	}

	public void setThumbnailHqUrl( final String thumbnailHqUrl ) {
		this.thumbnailHqUrl = thumbnailHqUrl;
	}

	public void setThumbnailSqUrl( final String thumbnailSqUrl ) {
		this.thumbnailSqUrl = thumbnailSqUrl;
	}

	public void setTitle( final String title ) {
		this.title = title;
	}

	public void setViewCount( final long viewCount ) {
		this.viewCount = viewCount;
	}

	@Override
	public String toString() {
		return this.title + " <" + this.mrl + ">";
	}
}
