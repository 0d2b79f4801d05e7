/*
 * Runs background loads against the YouTube Data API and turns the results into MultimediaItem
 * lists for the fragments. loadItems parses the mrl as a channel, playlist, video or search term
 * and sends it to one loader method. Each of these lists ids first and then resolves them in
 * batches through the resolve methods. The results keep two header entries before the content, and
 * saveHistory records the second one. Paging state is shared across calls: each request stores the
 * next page token, loadMore forces a reload with it, and setItems merges the new page into the
 * items already delivered.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.TVlcApplication;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class YoutubeSearchLoader extends MultimediaItemLoader {

	private static final Logger log = org.slf4j.LoggerFactory.getLogger(YoutubeSearchLoader.class.getName());

	private static final HttpTransport httpTransport = new NetHttpTransport();
	private static final JsonFactory jsonFactory = new JacksonFactory();

	/**
	 * One client is shared by all loader instances. Its request initializer does nothing, so each
	 * request carries only the key and parameters set on it.
	 * The system property youtube.rootUrl points it at another server.
	 */
	private static YouTube youtube =
			new YouTube.Builder(httpTransport, jsonFactory, new HttpRequestInitializer() {
				@Override
				public void initialize(HttpRequest request) throws IOException {
				}
			}).setApplicationName(TVlcApplication.class.getName())
					.setRootUrl(System.getProperty("youtube.rootUrl", YouTube.DEFAULT_ROOT_URL)).build();
	/**
	 * Tested in loadItems in a fixed order: channel id, then playlist id, then video id, then
	 * search query, and the first non-empty parse wins.
	 */
	private String mrl;

	/**
	 * These defaults are never sent to the API; a search only gets an order or duration parameter
	 * when the value differs from them.
	 */
	private String order = "relevance";
	private String videoDuration = "any";

	/**
	 * Holds the next-page token from the latest response. It starts empty, which requests the
	 * first page. It becomes whatever the response returns, so when there is no next page loadMore
	 * finds it empty and stops.
	 */
	private String pageToken = "";
	/**
	 * Set only by loadMore. While it is non-empty, setItems appends new pages rather than
	 * replacing the items, and loadChannel skips listing the channel's playlists so they are not
	 * repeated.
	 */
	private String pendingPageToken = "";
	private String query;
	/**
	 * Set once a load returns nothing beyond the header entries. hasMore reports its inverse.
	 */
	private boolean exhausted;

	private final SharedPreferences prefs;
	private final Context context;
	/**
	 * Assigned at the start of each loadItems and released at its end, so saveHistory may only run
	 * inside loadItems.
	 */
	private DatabaseHelper database;

	public YoutubeSearchLoader(Context context) {
		super(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
	}

	/**
	 * Fetches full video details for up to 50 ids in one request, joining them with commas. Every
	 * item gets the given parent as its channel. An IOException is logged and yields an empty
	 * list, so callers just add fewer items.
	 */
	private List<MultimediaItem> resolveVideos(List<String> ids, MultimediaItem parent) {
		List<MultimediaItem> videos = new ArrayList<MultimediaItem>();
		try {
			YouTube.Videos.List videosList = youtube.videos().list("id,snippet,contentDetails,statistics");
			videosList.setKey("YOUR_YOUTUBE_API_KEY");
			videosList.setId(org.apache.commons.lang3.StringUtils.join(ids, ','));
			videosList.setMaxResults(50L);
			List<Video> results = videosList.execute().getItems();

			for (Video video : results) {
				MultimediaItem item = MultimediaItem.newFromYoutubeVideo(video);
				item.setChannel(parent);
				videos.add(item);
			}
		} catch (IOException e) {
			log.warn("Failed to resolve ids " + ids, e);
		}
		return videos;
	}

	/**
	 * Batch lookup of playlists, shaped like resolveVideos. It returns an empty list on
	 * IOException.
	 */
	private List<MultimediaItem> resolvePlaylists(List<String> ids, MultimediaItem parent) {
		List<MultimediaItem> playlistsList = new ArrayList<MultimediaItem>();
		try {
			YouTube.Playlists.List playlistsSearch = youtube.playlists().list("id,snippet,contentDetails");
			playlistsSearch.setKey("YOUR_YOUTUBE_API_KEY");
			playlistsSearch.setId(org.apache.commons.lang3.StringUtils.join(ids, ','));
			playlistsSearch.setMaxResults(50L);
			List<Playlist> results = playlistsSearch.execute().getItems();

			for (Playlist playlist : results) {
				MultimediaItem item = MultimediaItem.newFromYoutubePlaylist(playlist);
				item.setChannel(parent);
				playlistsList.add(item);
			}
		} catch (IOException e) {
			log.warn("Failed to resolve ids " + ids, e);
		}
		return playlistsList;
	}

	private void saveHistory(List<MultimediaItem> results) {

		// Requires more than the two header entries, so an empty result is never recorded.
		// Tracking is on unless the preference is explicitly off.
		if (results.size() > 2 && this.prefs.getBoolean(context.getString(R.string.pref_track_history), true)) {
			try {

				// The second entry is the channel, playlist or search term the results belong to
				MultimediaItem item = results.get(1);

				List<MultimediaItem> saved =
						database.getMultimediaItemDao().queryBuilder().where()
								.eq(MultimediaItem.PropertyKeys.mrlKey, item.getMrl())
								.and()
								.eq(MultimediaItem.PropertyKeys.historyKey, true)
								.query();

				// This copy is used only when no history row exists yet for this mrl.
				MultimediaItem savedItem = MultimediaItem.newFromMultimediaItem(item);

				if (!saved.isEmpty()) {

					savedItem = saved.get(0);

					// If several history rows share the mrl, the last favorite one is updated;
					// with no favorite, the first row is reused.
					for (MultimediaItem current : saved) {

						if (current.isFavorite()) {
							savedItem = current;
						}
					}

				}

				// A favorite row is stored with the history flag cleared. The fresh timestamp
				// below still moves it.
				if (savedItem.isFavorite()) {
					savedItem.setHistory(false);
				} else {
					savedItem.setHistory(true);
				}

				savedItem.setCreated(System.currentTimeMillis());

				// Updates the matched row in place, or inserts the new copy, so repeated visits
				// refresh the timestamp rather than adding duplicates.
				database.getMultimediaItemDao().createOrUpdate(savedItem);
			} catch (SQLException e) {
				log.warn("Failed to load bookmarks: ", e);
			}
		}
	}

	/**
	 * Resolves channel ids to items with no parent. It returns an empty list on IOException, or
	 * when neither lookup matches.
	 */
	private List<MultimediaItem> resolveChannels(List<String> ids) {

		List<MultimediaItem> items = new ArrayList<MultimediaItem>();

		try {
			YouTube.Channels.List channelsList = youtube.channels().list("id,snippet,contentDetails");
			channelsList.setKey("YOUR_YOUTUBE_API_KEY");
			channelsList.setId(org.apache.commons.lang3.StringUtils.join(ids, ','));

			channelsList.setMaxResults(50L);

			List<Channel> results = channelsList.execute().getItems();

			for (Channel channel : results) {
				items.add(MultimediaItem.newFromYoutubeChannel(channel));
			}

			// Fall back to resolving the ids as user names
			if (results.isEmpty()) {
				// All ids are joined into the single forUsername value of this second lookup.
				YouTube.Channels.List usernamesList = youtube.channels().list("id,snippet,contentDetails");
				usernamesList.setKey("YOUR_YOUTUBE_API_KEY");
				usernamesList.setForUsername(org.apache.commons.lang3.StringUtils.join(ids, ','));

				usernamesList.setMaxResults(50L);

				List<Channel> usernameResults = usernamesList.execute().getItems();
				for (Channel channel : usernameResults) {
					items.add(MultimediaItem.newFromYoutubeChannel(channel));
				}
			}
		} catch (IOException e) {
			log.warn("Failed to resolve ids " + ids, e);
		}

		return items;
	}

	/**
	 * Builds the result as [blank header, channel, the channel's playlists, one page of its
	 * videos]. If the channel does not resolve, only the blank header is returned.
	 */
	private List<MultimediaItem> loadChannel(String id) {
		List<MultimediaItem> results = new ArrayList<MultimediaItem>();

		results.add(new MultimediaItem());
		results.addAll(resolveChannels(Arrays.asList(id)));

		// Two or more entries means the channel resolved and sits at index 1. Its mrl supplies the
		// channel id for both queries below.
		if (results.size() >= 2) {

			List<String> relatedIds = new ArrayList<String>();
			try {

				YouTube.Playlists.List playlistsSearch = youtube.playlists().list("id,snippet,contentDetails");
				playlistsSearch.setKey("YOUR_YOUTUBE_API_KEY");
				playlistsSearch.setChannelId(MultimediaItem.parseChannelId(results.get(1).getMrl()));
				playlistsSearch.setMaxResults(50L);

				List<Playlist> playlists = playlistsSearch.execute().getItems();

				// Playlists are added only on the first page. With a pending page token the result
				// is headers plus videos, and setItems drops the headers.
				if (playlists != null && org.apache.commons.lang3.StringUtils.isEmpty(pendingPageToken)) {
					for (Playlist playlist : playlists) {
						relatedIds.add(playlist.getId());
					}
					results.addAll(resolvePlaylists(relatedIds, results.get(1)));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			relatedIds = new ArrayList<String>();
			try {
				// Search with part "id" returns only ids, so the videos are looked up again in one
				// batch through resolveVideos.
				YouTube.Search.List channelVideosSearch = youtube.search().list("id");
				channelVideosSearch.setKey("YOUR_YOUTUBE_API_KEY");
				if (!"relevance".equals(order)) {
					channelVideosSearch.setOrder(order);
				}
				if (!"any".equals(videoDuration)) {
					channelVideosSearch.setVideoDuration(videoDuration);
				}

				if (!prefs.getBoolean(context.getString(R.string.pref_safesearch), true)) {
					channelVideosSearch.setSafeSearch("none");
				}

				channelVideosSearch.setChannelId(MultimediaItem.parseChannelId(results.get(1).getMrl()));
				channelVideosSearch.setType("video");
				channelVideosSearch.setPageToken(pageToken);
				channelVideosSearch.setMaxResults(50L);

				SearchListResponse searchVideosResponse = channelVideosSearch.execute();
				// Paging follows the video search alone; the playlist listing above is never
				// paged.
				pageToken = searchVideosResponse.getNextPageToken();
				List<SearchResult> searchVideos = searchVideosResponse.getItems();

				if (searchVideos != null) {
					for (SearchResult video : searchVideos) {
						relatedIds.add(video.getId().getVideoId());
					}
					results.addAll(resolveVideos(relatedIds, results.get(1)));
				}
			} catch (IOException e) {
				log.warn("Failed to resolve " + id, e);
			}
		}

		return results;
	}

	/**
	 * Result layout is [channel, playlist, contained channels, contained playlists, videos]. The
	 * channel comes first, so index 1 is always the playlist, matching the header layout of the
	 * other loaders.
	 */
	private List<MultimediaItem> loadPlaylist(String id) {
		List<MultimediaItem> results = new ArrayList<MultimediaItem>();

		try {
			YouTube.Playlists.List playlistList = youtube.playlists().list("id,snippet,contentDetails");
			playlistList.setKey("YOUR_YOUTUBE_API_KEY");
			playlistList.setId(id);
			PlaylistListResponse playlistResponse = playlistList.execute();

			if (playlistResponse.getItems() != null && !playlistResponse.getItems().isEmpty()) {
				results.addAll(resolveChannels(Arrays.asList(playlistResponse.getItems().get(0).getSnippet().getChannelId())));
				results.addAll(Arrays.asList(MultimediaItem.newFromYoutubePlaylist(playlistResponse.getItems().get(0))));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Fewer than two entries means the playlist or its owning channel did not resolve, and
		// nothing more is fetched.
		if (results.size() >= 2) {

			List<String> relatedIds = new ArrayList<String>();
			List<String> relatedChannelIds = new ArrayList<String>();
			List<String> relatedPlaylistIds = new ArrayList<String>();

			try {
				YouTube.PlaylistItems.List playlistList = youtube.playlistItems().list("id,snippet,contentDetails");
				playlistList.setKey("YOUR_YOUTUBE_API_KEY");

				playlistList.setPlaylistId(id);
				playlistList.setPageToken(pageToken);
				playlistList.setMaxResults(50L);

				PlaylistItemListResponse playlistResponse = playlistList.execute();

				pageToken = playlistResponse.getNextPageToken();

				List<PlaylistItem> searchResults = playlistResponse.getItems();

				if (searchResults != null) {
					// Each entry is sorted by the kind of resource it points to, and each kind is
					// resolved in its own batch. Entries of other kinds are ignored.
					for (PlaylistItem result : searchResults) {
						if ("youtube#video".equals(result.getSnippet().getResourceId().getKind())) {
							relatedIds.add(result.getSnippet().getResourceId().getVideoId());
						} else if ("youtube#channel".equals(result.getSnippet().getResourceId().getKind())) {
							relatedChannelIds.add(result.getSnippet().getResourceId().getChannelId());
						} else if ("youtube#playlist".equals(result.getSnippet().getResourceId().getKind())) {
							relatedPlaylistIds.add(result.getSnippet().getResourceId().getPlaylistId());
						}
					}

					results.addAll(resolveChannels(relatedChannelIds));
					results.addAll(resolvePlaylists(relatedPlaylistIds, results.get(1)));
					results.addAll(resolveVideos(relatedIds, results.get(1)));
				}
			} catch (IOException e) {
				log.warn("Failed to resolve " + id, e);
			}
		}
		return results;
	}

	/**
	 * Result layout is [channel, video, related videos]. loadItems does not pass it to
	 * saveHistory, so opening a video adds no history entry.
	 */
	private List<MultimediaItem> loadVideo(String id) {
		List<MultimediaItem> results = new ArrayList<MultimediaItem>();

		try {
			YouTube.Videos.List videosList = youtube.videos().list("id,snippet,contentDetails,statistics");
			videosList.setKey("YOUR_YOUTUBE_API_KEY");
			videosList.setId(id);
			VideoListResponse videoResponse = videosList.execute();

			if (videoResponse.getItems() != null && !videoResponse.getItems().isEmpty()) {
				results.addAll(resolveChannels(Arrays.asList(videoResponse.getItems().get(0).getSnippet().getChannelId())));
				results.addAll(Arrays.asList(MultimediaItem.newFromYoutubeVideo((videoResponse.getItems().get(0)))));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (results.size() >= 2) {

			List<String> relatedIds = new ArrayList<String>();

			try {
				YouTube.Search.List relatedVideosSearch = youtube.search().list("id");
				relatedVideosSearch.setKey("YOUR_YOUTUBE_API_KEY");
				if (!"relevance".equals(order)) {
					relatedVideosSearch.setOrder(order);
				}
				if (!"any".equals(videoDuration)) {
					relatedVideosSearch.setVideoDuration(videoDuration);
				}

				if (!prefs.getBoolean(context.getString(R.string.pref_safesearch), true)) {
					relatedVideosSearch.setSafeSearch("none");
				}

				// The page lists videos the API reports as related to this id, not the uploads of
				// its channel.
				relatedVideosSearch.setRelatedToVideoId(id);
				relatedVideosSearch.setType("video");
				relatedVideosSearch.setPageToken(pageToken);
				relatedVideosSearch.setMaxResults(50L);
				SearchListResponse searchVideosResponse = relatedVideosSearch.execute();

				pageToken = searchVideosResponse.getNextPageToken();
				List<SearchResult> searchVideos = searchVideosResponse.getItems();

				if (searchVideos != null) {
					for (SearchResult video : searchVideos) {
						relatedIds.add(video.getId().getVideoId());
					}

					// Related videos get no parent channel, unlike the contents of channels and
					// playlists.
					results.addAll(resolveVideos(relatedIds, null));
				}
			} catch (IOException e) {
				log.warn("Failed to resolve " + id, e);
			}

		}
		return results;
	}

	public void setMrl(String mrl) {
		this.mrl = mrl;
	}

	/**
	 * Without a pending page token the items simply replace the old ones. With one, the new page
	 * is appended after its two header entries are dropped.
	 */
	@Override
	public void setItems(List<MultimediaItem> items) {
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(pendingPageToken)) {
			log.debug("Increment delivery: " + (getItems() != null ? getItems().size() : "0") + " + " + (items != null ? items.size() : "0") + " / " + query);
			List<MultimediaItem> combined = new ArrayList<MultimediaItem>();
			if (getItems() != null) {
				combined.addAll(getItems());
			}
			// Append the new page without its two header entries, unless it repeats the page already shown
			if (items != null
					&& items.size() > 2
					&& !org.apache.commons.lang3.StringUtils.equals(getItems() != null && getItems().size() > 2 ? getItems().get(2).getMrl() : "",
									items.get(2).getMrl())) {
				log.debug("Added delivery:  / " + query);
				// Example: 52 shown items (2 headers + 50) and a new 52-item page whose third mrl
				// differs give 102 items. If the third mrls match, the page is dismissed and the
				// 52 stay.
				combined.addAll(items.subList(2, items.size()));
			} else {
				log.debug("Dismiss delivery:  / " + query);
			}

			super.setItems(combined);
		} else {
			super.setItems(items);
		}

	}

	public void setQuery(String query) {
		this.query = query;
	}

	public boolean hasMore() {
		return !exhausted;
	}

	/**
	 * Runs one load for the current mrl or query and advances pageToken as a side effect. Repeated
	 * calls therefore walk through successive pages.
	 */
	public List<MultimediaItem> loadItems() {
		log.debug("Loading mrl or query: " + mrl + " / " + query);

		// The helper is held only for this call and released before returning, so the database
		// field is only valid in between.
		database = OpenHelperManager.getHelper(context, DatabaseHelper.class);

		List<MultimediaItem> results = new ArrayList<MultimediaItem>();

		if (org.apache.commons.lang3.StringUtils.isNotEmpty(MultimediaItem.parseChannelId(this.mrl))) {
			results.addAll(loadChannel(MultimediaItem.parseChannelId(this.mrl)));
			saveHistory(results);
		} else if (org.apache.commons.lang3.StringUtils.isNotEmpty(MultimediaItem.parsePlaylistId(this.mrl))) {
			results.addAll(loadPlaylist(MultimediaItem.parsePlaylistId(this.mrl)));
			saveHistory(results);
		} else if (org.apache.commons.lang3.StringUtils.isNotEmpty(MultimediaItem.parseYoutubeId(this.mrl))) {
			results.addAll(loadVideo(MultimediaItem.parseYoutubeId(this.mrl)));
		} else if (org.apache.commons.lang3.StringUtils.isNotEmpty(MultimediaItem.parseQuery(this.mrl))) {
			query = MultimediaItem.parseQuery(this.mrl);
			results.addAll(searchByTerm());
			saveHistory(results);
		} else if (org.apache.commons.lang3.StringUtils.isNotEmpty(query)) {
			results.addAll(searchByTerm());
			saveHistory(results);
		}

		// A result of exactly two entries holds only the headers. For example, a search with no
		// hits returns [blank, search term] and marks the loader exhausted.
		if (results.isEmpty() || results.size() == 2) {
			log.debug("Empty load iteration.  / " + query);
			exhausted = true;
		}

		OpenHelperManager.releaseHelper();

		return results;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	/**
	 * Returns [blank header, search-term item, channels, playlists, videos] for one page of the
	 * query. If the request fails, only the two headers come back.
	 */
	public List<MultimediaItem> searchByTerm() {

		List<MultimediaItem> items = new ArrayList<MultimediaItem>();

		items.addAll(Arrays.asList(new MultimediaItem(), MultimediaItem.newFromSearchTerm(query)));

		List<String> channelIds = new ArrayList<String>();
		List<String> playlistIds = new ArrayList<String>();

		List<String> videoIds = new ArrayList<String>();

		try {
			// The search returns only ids, split by kind below and resolved in batches afterwards.
			YouTube.Search.List search = youtube.search().list("id");
			if (!"relevance".equals(order)) {
				search.setOrder(order);
			}
			if (!"any".equals(videoDuration)) {
				search.setVideoDuration(videoDuration);
				// A duration filter narrows the search to videos, so channels and playlists are
				// dropped from results whenever a duration is chosen.
				search.setType("video");
			}

			// Safe search is relaxed only when the preference is explicitly off; otherwise the
			// parameter is left to the server default.
			if (!prefs.getBoolean(context.getString(R.string.pref_safesearch), true)) {
				search.setSafeSearch("none");
			}

			search.setKey("YOUR_YOUTUBE_API_KEY");
			search.setQ(query);
			search.setPageToken(pageToken);
			search.setMaxResults(50L);

			SearchListResponse responseInfo = search.execute();

			pageToken = responseInfo.getNextPageToken();

			List<SearchResult> searchResults = responseInfo.getItems();

			if (searchResults != null) {
				for (SearchResult result : searchResults) {
					if ("youtube#channel".equals(result.getId().getKind())) {
						channelIds.add(result.getId().getChannelId());
					} else if ("youtube#playlist".equals(result.getId().getKind())) {
						playlistIds.add(result.getId().getPlaylistId());
					} else if ("youtube#video".equals(result.getId().getKind())) {
						videoIds.add(result.getId().getVideoId());
					}
				}

				items.addAll(resolveChannels(channelIds));
				// Playlists and videos point to the search-term item as their parent; channels get
				// none.
				items.addAll(resolvePlaylists(playlistIds, items.get(1)));
				items.addAll(resolveVideos(videoIds, items.get(1)));
			}
		} catch (IOException e) {
			log.warn("Failed to resolve " + query, e);
		}

		return items;
	}

	public void setVideoDuration(String duration) {
		this.videoDuration = duration;
	}

	/**
	 * Routes every delivery through setItems so that paged results are merged. The unchecked cast
	 * assumes the result of loadInBackground.
	 */
	@Override
	public void deliverResult(Object data) {
		setItems((List<MultimediaItem>) data);
	}

	/**
	 * Copies the stored next-page token into pendingPageToken and forces a reload only while the
	 * loader is started. If there is no token, nothing happens.
	 */
	public void loadMore() {
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(pageToken)) {
			pendingPageToken = pageToken;
			if (isStarted()) {
				log.debug("loading more...");
				forceLoad();
			}
		} else {
			log.debug("no more results");
		}

	}

	/**
	 * Returns the list from loadItems as the load result, which deliverResult then passes to
	 * setItems.
	 */
	@Override
	public Object loadInBackground() {
		return loadItems();
	}

}
