/*
 * Tests the YouTube search list, channel and playlist lists, the video detail screen and the
 * service's link resolver. They run against a local HTTP server that a Python script starts once
 * for the class. open() adds a screen to the right column of a connected main activity, which is
 * built on first use and then reused. list() sets a term and/or a source on a YoutubeFragment and
 * waits for its head group to fill. titles() flattens a group into one string for exact
 * comparison. Buttons that open another list push a new "youtube" fragment, which newest() finds.
 */
package com.eldenex.android.tvlced.app.fragment;

import static com.eldenex.android.tvlced.app.Harness.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.Harness;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.service.VlcService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.Socket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The YouTube list and detail screens, their loader and the service's resolver, against the stand-in
 * of the YouTube Data API (stubs/youtube) on 127.0.0.1:8092 with pages of at most 3 results.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {
    /**
     * Static, so one server process serves every test. JUnit builds a new instance per test, so
     * each test gets its own Harness.
     */
    private static Process api;
    private final Harness h = new Harness();
    private MainActivity main;

    /**
     * Java lets a field initializer throw a checked exception only if every constructor declares
     * it, and this constructor declares Exception for the Harness field.
     */
    public YoutubeTest() throws Exception {
    }

    /**
     * The process's output is merged and discarded, so no pipe can fill and block it. The port is
     * then probed up to 100 times, 100 ms apart. The method returns on the first accepted
     * connection, or after about ten seconds either way.
     */
    @BeforeClass
    public static void startApi() throws Exception {
        api = new ProcessBuilder("python3", "stubs/youtube/youtube_server.py", "8092", "3")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", 8092)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopApi() {
        // Kills the server process once all tests of the class are done.
        api.destroy();
    }

    @After
    public void close() {
        h.close();
    }

    private <T extends Fragment> T open(T screen) throws Exception {
        return open(screen, "youtube");
    }

    /**
     * The activity is created lazily on the first screen and shared by later ones. The transaction
     * goes on the back stack, so popBackStackImmediate returns to the previous list.
     */
    private <T extends Fragment> T open(T screen, String tag) throws Exception {
        if (main == null) {
            main = h.connectedMainActivity().get();
        }
        main.getSupportFragmentManager().beginTransaction().add(R.id.rightColumn, screen, tag).addToBackStack(null).commit();
        return screen;
    }

    /**
     * Either the term or the source may be null. A term alone searches. A channel or playlist link
     * alone lists that source, and the channel test gives both.
     */
    private WebBrowseFragment list(String term, String source) throws Exception {
        YoutubeFragment list = new YoutubeFragment();
        list.setSearchTerm(term);
        list.setSearchSource(source);
        return loaded(open(list));
    }

    private static WebBrowseFragment loaded(WebBrowseFragment list) throws Exception {
        // Waits for group 0, the head row, because that group fills as soon as the first results
        // arrive.
        await("list loaded", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(0) > 0);
        return list;
    }

    /** The titles of a group's rows: 0 the head, 1 channels and playlists, 2 videos. */
    private static String titles(WebBrowseFragment list, int group) {
        // Every title is followed by ";", so an empty group yields "" and a one-row group still
        // ends in ";".
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++) {
            titles.append(list.getItem(group, i).getTitle()).append(';');
        }
        return titles.toString();
    }

    private WebBrowseFragment newest() {
        // Runs pending transactions first, so a list that a button has just committed is attached.
        // It then finds it by tag, which yields the most recently added "youtube" fragment.
        main.getSupportFragmentManager().executePendingTransactions();
        return (WebBrowseFragment) main.getSupportFragmentManager().findFragmentByTag("youtube");
    }

    private VideoDetailFragment detail() throws Exception {
        // Opens the detail screen for one watch link and waits until its title text has arrived
        // from the server.
        YoutubeDetailFragment detail = new YoutubeDetailFragment();
        detail.setSearchQuery("http://www.youtube.com/watch?v=natvid00001");
        open(detail, "youtubedetail");
        await("video shown", () -> "Mountain Wildlife Documentary".equals(text(detail, R.id.textView2)));
        return detail;
    }

    private static String text(Fragment screen, int id) {
        // Returns null while the fragment has no view, so await conditions can poll it before the
        // screen is created.
        return screen.getView() == null ? null : ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void termSearchListsChannelsPlaylistsAndVideosAndKeepsTheTermInHistory() throws Exception {
        WebBrowseFragment list = list("documentar", null);
        assertEquals("documentar;", titles(list, 0));
        assertEquals("Nature Films;Wildlife Documentaries;", titles(list, 1));
        // the list may have paged on already, since all its rows are in view
        assertTrue(titles(list, 2).startsWith("Mountain Wildlife Documentary;"));
        assertEquals(1, OpenHelperManager.getHelper(h.app, DatabaseHelper.class).getMultimediaItemDao().queryBuilder().where()
                .eq(MultimediaItem.PropertyKeys.mrlKey, MultimediaItem.newFromSearchTerm("documentar").getMrl()).and()
                .eq(MultimediaItem.PropertyKeys.historyKey, true).countOf());
    }

    @Test
    public void searchingAFavoriteTermAgainKeepsItAFavorite() throws Exception {
        MultimediaItem term = MultimediaItem.newFromSearchTerm("documentar");
        term.setHistory(true);
        term.setFavorite(true);
        OpenHelperManager.getHelper(h.app, DatabaseHelper.class).getMultimediaItemDao().create(term);
        list("documentar", null);
        assertTrue(OpenHelperManager.getHelper(h.app, DatabaseHelper.class).getMultimediaItemDao().queryForId(term.getId()).isFavorite());
    }

    @Test
    public void channelListsItsPlaylistsAndVideosAndPagesOnWhenScrolled() throws Exception {
        WebBrowseFragment list = list("Nature Films", "http://www.youtube.com/channel/UCnature0000000000000001");
        assertEquals("Nature Films;", titles(list, 0));
        assertEquals("Wildlife Documentaries;", titles(list, 1));
        assertEquals("Mountain Wildlife Documentary;Ocean Life Documentary;Forest Birds in Spring;", titles(list, 2));
        ExpandableListView view = list.getExpandableListView();
        view.setSelection(view.getCount() - 1);
        await("next page", () -> list.getExpandableListAdapter().getChildrenCount(2) == 4);
        assertEquals("Wildlife Documentaries;", titles(list, 1));
        assertEquals("Desert Timelapse", list.getItem(2, 3).getTitle());
    }

    @Test
    public void playlistListsItsVideos() throws Exception {
        WebBrowseFragment list = list(null, "http://www.youtube.com/playlist?list=PLtalks00000000000000002");
        assertEquals("Computing Talks;", titles(list, 0));
        assertEquals("Lecture: How Compilers Work;Presentation: Media Servers at Home;", titles(list, 2));
    }

    @Test
    public void sortByDateAndLongFilterReopenTheSearch() throws Exception {
        WebBrowseFragment list = list("documentar", null);
        list.getView().findViewById(R.id.ibtn_sort).performClick();
        WebBrowseFragment byDate = loaded(newest());
        assertTrue(titles(byDate, 1).startsWith("Wildlife Documentaries;"));
        assertEquals("Ocean Life Documentary;Mountain Wildlife Documentary;", titles(byDate, 2));
        main.getSupportFragmentManager().popBackStackImmediate();
        list.getView().findViewById(R.id.ibtn_storage).performClick();
        WebBrowseFragment onlyLong = loaded(newest());
        assertEquals("", titles(onlyLong, 1));
        assertEquals("Mountain Wildlife Documentary;Ocean Life Documentary;", titles(onlyLong, 2));
    }

    @Test
    public void bookmarkingAResultShowsTheDemoNotice() throws Exception {
        WebBrowseFragment list = list("documentar", null);
        RoboMenuItem bookmark = new RoboMenuItem(R.integer.context_menu_browse_add_bookmark) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new ExpandableListView.ExpandableListContextMenuInfo(list.getView(),
                        ExpandableListView.getPackedPositionForChild(2, 0), 0);
            }
        };
        bookmark.setGroupId(R.integer.context_menu_web);
        // with the service not bound, as while it is being bound again
        for (ServiceConnection bound : shadowOf(h.app).getBoundServiceConnections()) {
            bound.onServiceDisconnected(new ComponentName(h.app, VlcService.class));
        }
        assertTrue(list.onContextItemSelected(bookmark));
        await("demo notice", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && h.app.getString(R.string.dialog_demo_text).equals(
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.text1)).getText().toString()));
        assertTrue(OpenHelperManager.getHelper(h.app, DatabaseHelper.class).getMultimediaItemDao()
                .queryForEq(MultimediaItem.PropertyKeys.favoriteKey, true).isEmpty());
    }

    @Test
    public void detailShowsTheVideoAndOpensItsRelatedOnes() throws Exception {
        VideoDetailFragment detail = detail();
        assertEquals("A documentary about animals of the high mountains.", text(detail, R.id.txtDescription));
        assertEquals("1,000", text(detail, R.id.textView5));
        assertEquals("Nature Films", text(detail, R.id.txtFrom));
        detail.getView().findViewById(R.id.imageButton5).performClick();
        WebBrowseFragment related = loaded(newest());
        assertEquals("Mountain Wildlife Documentary;", titles(related, 0));
        assertEquals("Ocean Life Documentary;Forest Birds in Spring;Desert Timelapse;", titles(related, 2));
    }

    @Test
    public void playFromTheDetailSendsTheLinkToThePlayer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(h.app).edit().putBoolean("pref_resolve_mrl", false).commit();
        detail().getView().findViewById(R.id.imageButton2).performClick();
        await("in_play", () -> h.requests.contains("/requests/status.xml?command=in_play&input=http://www.youtube.com/watch%3Fv%3Dnatvid00001"));
    }

    @Test
    public void playlistItemWithAYoutubeLinkGetsItsTitleFromTheResolver() throws Exception {
        h.replies.put("/requests/playlist.xml", "playlist-youtube.xml");
        h.connectedMainActivity();
        await("resolved title", () -> "Mountain Wildlife Documentary".equals(h.service.get().getPlaylist().getItems().get(0).getTitle()));
        assertEquals("Nature Films", h.service.get().getPlaylist().getItems().get(0).getChannel().getTitle());
    }
}
