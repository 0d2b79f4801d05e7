/*
 * Covers first start: SetupActivity starts SetupService, which seeds sample items, imports an
 * older app's database or migrates an early database of this app, and the screen then moves on to
 * the main activity. start() launches the screen, checks that it asked for SetupService, and runs
 * the service's onHandleIntent directly inside a Robolectric service controller, so all setup work
 * is done when it returns. rows() reads every stored item back and reduces the non-search ones to
 * sorted strings. Tests compare those strings with samplesAnd, the fixed samples plus their own
 * expected rows.
 */
package com.eldenex.android.tvlced.app.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.activity.SetupActivity;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.fragment.AboutDialogFragment2;
import com.eldenex.android.tvlced.app.tvlc2import.OrmLiteMultimediaItemDao;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /** Launches the setup screen and runs the SetupService it starts. */
    private ActivityController<SetupActivity> start(Intent launch) {
        // The progress marker is written before the service runs, to show that the bar is visible
        // during setup. onHandleIntent is called on the test thread rather than through a worker,
        // and the service leaves the marker at 75.
        ActivityController<SetupActivity> screen = Robolectric.buildActivity(SetupActivity.class, launch).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetupService.class.getName(), started.getComponent().getClassName());
        // a progress value that the service writes shows on the bar
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("setup.progress.marker", 40).commit();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.progLoad).getVisibility());
        ServiceController<SetupService> service = Robolectric.buildService(SetupService.class, started).create();
        service.get().onHandleIntent(started);
        service.destroy();
        assertEquals(75, PreferenceManager.getDefaultSharedPreferences(app).getInt("setup.progress.marker", -1));
        return screen;
    }

    /** "category mrl host-id" of every bookmark, search terms left out. */
    private List<String> rows() throws Exception {
        // The seven search-term items are counted separately and then left out. The host id is
        // appended only when an item has a host. The strings are sorted so that the query's order
        // does not matter. The helper is closed after queryForAll because the items are already
        // loaded.
        DatabaseHelper helper = new DatabaseHelper(app);
        List<MultimediaItem> all = helper.getMultimediaItemDao().queryForAll();
        assertEquals(7, all.stream().filter(i -> i.getCategory().equals("/Search")).count());
        helper.close();
        return all.stream().filter(i -> !i.getCategory().equals("/Search")).map(i -> i.getCategory() + " " + i.getMrl()
                + (i.getHost() == null ? "" : " " + i.getHost().getId())).sorted().collect(Collectors.toList());
    }

    /**
     * Kept separate because the migration test expects this sample without the other three.
     */
    private static final String SAMPLES = "/Channel https://www.youtube.com/channel/UCSMOQeBJ2RAnuFungnQOxLg";

    private List<String> samplesAnd(String... more) {
        // Sorted with natural order, as rows() does, so the lists can be compared with equals.
        List<String> rows = new java.util.ArrayList<>(List.of(SAMPLES, "/Playlist https://www.youtube.com/playlist?list=PLsampleOpenMovies",
                "/Video https://download.blender.org/durian/movies/Sintel.2010.720p.mkv",
                "/Video https://download.blender.org/peach/bigbuckbunny_movies/BigBuckBunny_320x180.mp4"));
        rows.addAll(List.of(more));
        rows.sort(null);
        return rows;
    }

    @Test
    public void firstStartSeedsAndGoesOn() throws Exception {
        ActivityController<SetupActivity> screen = start(null);
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        assertEquals(samplesAnd("/Radio " + MultimediaItem.CONTENT_URI + "/Radio/jazz", "/Radio " + MultimediaItem.CONTENT_URI + "/Radio/news"), rows());
    }

    /** The older app's tvlc.db, at its version 5, with its tables and no rows. */
    private SQLiteDatabase olderAppsDatabase() {
        // Creates tvlc.db at version 5 with the older app's tables and columns. The caller adds
        // rows and closes it before the service runs.
        SQLiteDatabase old = app.openOrCreateDatabase("tvlc.db", 0, null);
        old.execSQL("CREATE TABLE mediahost (id INTEGER PRIMARY KEY, name, host, port, user, password)");
        old.execSQL("CREATE TABLE bookmark (id INTEGER PRIMARY KEY, favorite, title, description, length, mrl, path, imageUrl,"
                + " thumbnailHqUrl, thumbnailSqUrl, host_id, collection, collectionCount, category, ordinalPosition, created, history)");
        old.setVersion(5);
        return old;
    }

    @Test
    public void theOlderAppsQueriesKeepTheirOwnFilterAndOrder() throws Exception {
        SQLiteDatabase old = olderAppsDatabase();
        for (Object[] row : new Object[][] {{"b", "/Radio", 2}, {"a", "/Radio", 1}, {"c", "/Video", 3}}) {
            old.execSQL("INSERT INTO bookmark (favorite, title, mrl, collection, category, created, history)"
                    + " VALUES (1, ?, 'http://x', 0, ?, ?, 0)", row);
        }
        old.close();
        OrmLiteMultimediaItemDao dao = new com.eldenex.android.tvlced.app.tvlc2import.DatabaseHelper(app).getMultimediaItemDao();
        assertEquals(List.of("b", "a", "c"), dao.query(dao.q.bookmarks).stream().map(i -> i.getTitle()).collect(Collectors.toList()));
        assertEquals(List.of("a", "b"), dao.query(dao.q.radioFavorites).stream().map(i -> i.getTitle()).collect(Collectors.toList()));
    }

    @Test
    public void importsTheOlderAppsDatabase() throws Exception {
        SQLiteDatabase old = olderAppsDatabase();
        old.execSQL("INSERT INTO mediahost VALUES (7, 'Den', '127.0.0.1', 8080, '', 'pw')");
        for (Object[] row : new Object[][] {{"http://a", 7}, {"http://a", 7}, {"http://b", null}, {"http://b", null}}) {
            old.execSQL("INSERT INTO bookmark (favorite, title, mrl, path, thumbnailHqUrl, thumbnailSqUrl, host_id, collection,"
                    + " category, history) VALUES (1, 't', ?, ?, '', '', ?, 0, '/Video', 0)", new Object[] {row[0], row[0], row[1]});
        }
        old.close();
        start(null).destroy();
        assertEquals(samplesAnd("/Video http://a 1", "/Video http://b"), rows());
        DatabaseHelper helper = new DatabaseHelper(app);
        assertEquals("Den", helper.getHostDao().queryForId(1).getName());
        helper.close();
    }

    @Test
    public void migratesAVersion1Database() throws Exception {
        // Builds this app's app.db at version 1, with a rating column, and four items created 100
        // days ago. They are a history item, an old playlist feed link, an old user-playlists feed
        // link and a radio item under an older content authority. After migration, only the
        // playlist (as a playlist page link with the same list id) and the radio item (moved under
        // CONTENT_URI) remain, alongside the channel sample. The playlist becomes a favorite
        // although it was stored with favorite 0, and it takes its image from thumbnailHqUrl.
        SQLiteDatabase db = app.openOrCreateDatabase("app.db", 0, null);
        db.execSQL("CREATE TABLE mediahost (id INTEGER PRIMARY KEY, name, host, port, user, password)");
        db.execSQL("CREATE TABLE bookmark (id INTEGER PRIMARY KEY, favorite, title, description, mrl, path, imageUrl, thumbnailHqUrl,"
                + " thumbnailSqUrl, length, host_id, collection, collectionCount, category, ordinalPosition, created, rating, history)");
        long old = System.currentTimeMillis() - 100L * 24 * 3600 * 1000;
        for (Object[] row : new Object[][] {{"http://old", "/History", 1}, {"http://gdata.youtube.com/feeds/api/playlists/PL1", "", 0},
                {"http://gdata.youtube.com/feeds/api/users/bob/playlists?v=2&alt=jsonc", "", 0},
                {"content://com.eldenex.android.vlccontrol/bookmarks/Radio/jazz", "/Radio", 0}}) {
            db.execSQL("INSERT INTO bookmark (favorite, title, mrl, path, thumbnailHqUrl, thumbnailSqUrl, collection, category, created,"
                    + " history) VALUES (0, 't', ?, '', 'http://img', '', 1, ?, ?, ?)", new Object[] {row[0], row[1], old, row[2]});
        }
        db.setVersion(1);
        db.close();
        start(null).destroy();
        assertEquals(List.of(SAMPLES, "/Playlist http://www.youtube.com/playlist?list=PL1", "/Radio " + MultimediaItem.CONTENT_URI + "/Radio/jazz"), rows());
        DatabaseHelper helper = new DatabaseHelper(app);
        MultimediaItem playlist = helper.getMultimediaItemDao().queryForEq("category", "/Playlist").get(0);
        assertTrue(playlist.isFavorite());
        assertEquals("http://img", playlist.getImageUrl());
        helper.close();
    }

    @Test
    public void withoutAutostartTheButtonsShowAndAboutOpens() throws Exception {
        ActivityController<SetupActivity> screen = start(new Intent(app, SetupActivity.class).putExtra("autostart", false));
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertEquals(View.VISIBLE, screen.get().findViewById(android.R.id.button2).getVisibility());
        screen.get().findViewById(android.R.id.button3).performClick();
        screen.get().getSupportFragmentManager().executePendingTransactions();
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.text1);
        assertEquals(app.getString(R.string.dialog_about_text), text.getText().toString());
        assertEquals(1, text.getUrls().length);
        screen.destroy();
    }

    @Test
    public void demoNoticeShowsItsText() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        AboutDialogFragment2.newInstance().show(main.getSupportFragmentManager(), null);
        main.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_demo_text), ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(app.getString(R.string.go_pro), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }
}
