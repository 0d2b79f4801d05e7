/*
 * Turns YouTube video IDs and search titles into MultimediaItem objects through one YouTube Data
 * API client shared by all instances. resolveVideoItems fetches videos in batches of up to fifty
 * IDs, then looks up each batch's channels and attaches them to the matching items. searchVideo
 * keeps only search results whose title equals the query exactly, then fetches full details for
 * them. IOExceptions are logged or swallowed, so callers get empty maps, empty lists or null
 * instead of exceptions.
 */
package com.eldenex.android.tvlced.app.service.youtube;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.eldenex.android.tvlced.app.TVlcApplication;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.java.commons.util.Checks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up YouTube videos and channels through the YouTube Data API.
 */
public class YouTubeResolver {

    private static final Logger LOG = LoggerFactory.getLogger(YouTubeResolver.class);

    private static final String API_KEY = "YOUR_YOUTUBE_API_KEY";

    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();

    private static final Pattern VIDEO_URL_PATTERN = Pattern.compile("http://www.youtube.com/watch|https://www.youtube.com/watch");

    /**
     * The client is shared by all instances. Its request initializer leaves every request
     * unchanged, so each call must set the API key itself. The system property youtube.rootUrl
     * points it at another server.
     */
    private static YouTube youTube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, new HttpRequestInitializer() {
        @Override public void initialize(HttpRequest httpRequest) {
        }
    }).setApplicationName(TVlcApplication.class.getName())
            .setRootUrl(System.getProperty("youtube.rootUrl", YouTube.DEFAULT_ROOT_URL)).build();

    /**
     * Returns channel items keyed by channel ID from one channels.list request, with all IDs
     * joined by commas. Duplicate IDs collapse into one map entry. resolveVideoItems calls it once
     * per batch, so it gets at most fifty IDs. On IOException it logs the failure and returns an
     * empty map.
     */
    private Map<String, MultimediaItem> fetchChannels(Collection<String> channelIds) {
        Map<String, MultimediaItem> result = new HashMap<String, MultimediaItem>();

        try {

            YouTube.Channels.List request = youTube.channels().list("id,snippet,contentDetails");
            request.setKey(API_KEY);
            request.setId(StringUtils.join(channelIds, ','));
            request.setMaxResults(50l);

            ChannelListResponse response = request.execute();

            for (Channel channel : response.getItems()) {
                result.put(channel.getId(), MultimediaItem.newFromYoutubeChannel(channel));
            }

        } catch (IOException e) {

            LOG.warn("Failed to resolve ids " + channelIds, e);

        }

        return result;
    }

    /**
     * Fetches full details for the given IDs in one videos.list request, with no batching. Its
     * only caller sends at most fifty IDs, because the search asks for at most fifty results. On
     * IOException it logs the failure and returns an empty list.
     */
    private List<MultimediaItem> fetchVideos(List<String> ids) {

        List<MultimediaItem> result = new ArrayList<MultimediaItem>();

        try {

            YouTube.Videos.List request = youTube.videos().list("id,snippet,contentDetails,statistics");
            request.setKey(API_KEY);
            request.setId(StringUtils.join(ids, ','));
            request.setMaxResults(50l);

            VideoListResponse response = request.execute();

            List<Video> videos = response.getItems();

            for (Video video : videos) {
                result.add(MultimediaItem.newFromYoutubeVideo(video));
            }

        } catch (IOException e) {

            LOG.warn("Failed to resolve ids " + ids, e);
        }

        return result;

    }

    /**
     * Resolves any number of IDs into items keyed by each item's getMrl() value, fifty at a time.
     * For 120 IDs the loop builds sublists 0–50, 50–100 and 100–120, so it makes three video
     * requests, each followed by one channel request. A batch whose video request fails is logged
     * and skipped, and the loop goes on with the next batch.
     */
    public Map<String, MultimediaItem> resolveVideoItems(List<String> ids) {
        Map<String, MultimediaItem> result = new HashMap<String, MultimediaItem>();

        for (int i = 0; i < ids.size(); i += 50) {

            List<String> idSubList = ids.subList(i, Math.min(ids.size(), i + 50));

            try {

                YouTube.Videos.List request = youTube.videos().list("id,snippet,contentDetails,statistics");
                request.setKey(API_KEY);
                request.setId(StringUtils.join(idSubList, ','));

                List<Video> videos = request.execute().getItems();

                // Holds only the current batch, mapping each item's getMrl() value to its channel
                // ID. Videos with a null or empty channel ID get no entry and are never passed to
                // setChannel.
                Map<String, String> idToChannel = new HashMap<String, String>();

                for (Video video : videos) {
                    MultimediaItem videoItem = MultimediaItem.newFromYoutubeVideo(video);
                    result.put(videoItem.getMrl(), videoItem);

                    if (StringUtils.isNotEmpty(video.getSnippet().getChannelId())) {
                        idToChannel.put(videoItem.getMrl(), video.getSnippet().getChannelId());
                    }
                }

                // The loop below walks every item collected so far, but only items from this batch
                // are in idToChannel, so items from earlier batches are left alone. If the channel
                // request fails, fetchChannels returns an empty map and this batch gets no
                // channels.
                Map<String, MultimediaItem> channels = fetchChannels(idToChannel.values());
                for (MultimediaItem item : result.values()) {
                    if (idToChannel.containsKey(item.getMrl())) {
                        if (channels.containsKey(idToChannel.get(item.getMrl()))) {
                            MultimediaItem channel = channels.get(idToChannel.get(item.getMrl()));
                            LOG.debug("[Found channel for] " + item + " => " + channel);
                            item.setChannel(channel);
                        }
                    }
                }


            } catch (IOException e) {

                LOG.warn("Failed to resolve ids " + ids, e);
            }
        }

        return result;
    }

    /**
     * Checks if the URL is a videoplayback URL from YouTube.
     *
     * @param url playback URL
     * @return true if the URL is from youtube.com
     */
    public boolean isVideoPlaybackUrl(String url) {
        // StringUtils.contains returns false for a null URL, so null input is allowed.
        return StringUtils.contains(url, "youtube.com/videoplayback");
    }

    /**
     * Returns the first item videos.list gives back among the exact title matches. Returns null
     * when nothing matches, when the search has no items, or when a request fails.
     */
    public MultimediaItem searchVideo(String title) {

        Checks.notNull(title);

        List<String> ids = new ArrayList<String>();

        try {

            YouTube.Search.List request = youTube.search().list("id,snippet,contentDetails,statistics");

            request.setKey(API_KEY);
            request.setQ(title);
            request.setFields("items(id/videoId,snippet/title,snippet/publishedAt,snippet/thumbnails/default/url)");
            request.setMaxResults(50L);
            request.setType("video");


            SearchListResponse response = request.execute();
            List<SearchResult> videos = response.getItems();

            if (videos != null) {
                for (SearchResult video : videos) {
                    // The match is exact and case-sensitive, so a search for "cat video" skips a
                    // result titled "Cat Video".
                    if (StringUtils.equals(video.getSnippet().getTitle(), title)) {
                        ids.add(video.getId().getVideoId());
                    }
                }
                List<MultimediaItem> items = fetchVideos(ids);
                if (!items.isEmpty()) {
                    return items.get(0);
                }
            }
        } catch (IOException e) { /* no result */ }

        return null;
    }
}
