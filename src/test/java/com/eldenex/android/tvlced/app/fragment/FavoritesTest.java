/*
 * Exercises BannerFragment, the favorites screen, on the database that SetupService seeds. Setup
 * waits until the marker reads 75, turns pref_resolve_mrl off, opens the connected MainActivity
 * and adds the screen under the favorites tag. Category buttons bring in a fresh instance, so
 * every reload goes through shown(), which waits for a different fragment under the tag and makes
 * screen point to it. rows(), row(), tap() and menu() then work on that current instance through
 * its expandable list and cursor adapter.
 */
package com.eldenex.android.tvlced.app.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.Harness;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.domain.ormlite.MultimediaItemDao;
import com.eldenex.android.tvlced.app.service.SetupService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The favorites screen on the database as setup seeds it, with MainActivity bound to a loopback VLC. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private Harness h;
    private MainActivity main;
    private BannerFragment screen;

    @Before
    public void open() throws Exception {
        h = new Harness();
        Robolectric.buildService(SetupService.class, new Intent()).create().startCommand(0, 1);
        Harness.await("seeded", () -> PreferenceManager.getDefaultSharedPreferences(h.app).getInt("setup.progress.marker", -1) == 75);
        // With this off, the tap test expects the stored address to be sent as the input
        // unchanged.
        PreferenceManager.getDefaultSharedPreferences(h.app).edit().putBoolean("pref_resolve_mrl", false).commit();
        main = h.connectedMainActivity().get();
        main.getSupportFragmentManager().beginTransaction().add(R.id.rightColumn, new BannerFragment(), "favorites").commit();
        shown("favorites");
    }

    @After
    public void close() {
        h.close();
    }

    /** Waits for a new favorites screen under the tag to show its list. */
    private BannerFragment shown(String tag) throws Exception {
        // Keeping the previous instance lets the wait skip the one being replaced, which can still
        // be resumed under the same tag.
        Fragment old = screen;
        Harness.await(tag + " shown", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f != old && f.isResumed() && f.getView().findViewById(R.id.list_container).getVisibility() == View.VISIBLE;
        });
        return screen = (BannerFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private BannerFragment click(int button) throws Exception {
        screen.getView().findViewById(button).performClick();
        return shown("favorites");
    }

    /** Titles of the group's rows. */
    private List<String> rows(int group) {
        List<String> titles = new ArrayList<String>();
        // Reads the title column of each child cursor. The tests use group 1 for the category's
        // list, group 0 for bookmarks and group 2 for the history.
        CursorTreeAdapter adapter = (CursorTreeAdapter) screen.getExpandableListAdapter();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            Cursor c = adapter.getChild(group, i);
            titles.add(c.getString(c.getColumnIndex(MultimediaItem.PropertyKeys.titleKey)));
        }
        return titles;
    }

    @Test
    public void eachCategoryButtonShowsItsRows() throws Exception {
        // Each pair is a category button and the number of seeded rows group 1 must hold after
        // clicking it. The clicked button must also carry the touch-marker background.
        for (Object[] c : new Object[][] {{R.id.ibtn_filters, 7}, {R.id.ibtn_chans, 1}, {R.id.ibtn_lists, 1}, {R.id.ibtn_videos, 2},
                {R.id.ibtn_folders, 0}, {R.id.ibtn_files, 0}, {R.id.ibtn_radio, 2}}) {
            click((Integer) c[0]);
            assertEquals(c[1], rows(1).size());
            assertEquals(R.drawable.bg_touch_marker, shadowOf(screen.getView().findViewById((Integer) c[0]).getBackground()).getCreatedFromResId());
        }
    }

    /** The row of the group's child with that title. */
    private View row(int group, String title) throws Exception {
        ExpandableListView list = screen.getExpandableListView();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, rows(group).indexOf(title)));
        // Child views exist only for laid-out rows; the row is at its flat position minus the
        // first visible one, so the wait covers rows not yet drawn.
        Harness.await("row shown", () -> list.getChildAt(flat - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private void tap(int group, String title) throws Exception {
        View row = row(group, title);
        ExpandableListView list = screen.getExpandableListView();
        // The position and id are taken from the list, so they match what a real tap would report.
        int flat = list.getPositionForView(row);
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
    }

    @Test
    public void tapEnqueuesAnItem() throws Exception {
        click(R.id.ibtn_videos);
        tap(1, "Sintel");
        Harness.await("enqueued", () -> h.requests.contains("/requests/status.xml?command=in_enqueue&input="
                + "https://download.blender.org/durian/movies/Sintel.2010.720p.mkv"));
    }

    @Test
    public void anEmptyRadioCategoryIsSeededFromItsAsset() throws Exception {
        // Tapping the jazz entry must open a remote directory screen listing a single station.
        click(R.id.ibtn_radio);
        tap(1, "jazz");
        shown("remotedir");
        assertEquals(List.of("Radio Swiss Jazz"), rows(1));
    }

    /** Opens the row's context menu and chooses the entry. */
    private void menu(int group, String title, int entry) throws Exception {
        screen.getExpandableListView().showContextMenuForChild(row(group, title));
        // The context menu appears as an AlertDialog. The entry whose label equals the string
        // resource is clicked, and the test fails with that label when no entry matches.
        android.widget.ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(main.getString(entry))) {
                entries.performItemClick(null, i, i);
                return;
            }
        }
        fail(main.getString(entry));
    }

    @Test
    public void removingABookmarkMovesItOutOfTheFavoritesAndSharingSendsIt() throws Exception {
        MultimediaItemDao dao = OpenHelperManager.getHelper(h.app, DatabaseHelper.class).getMultimediaItemDao();
        // Marks Sintel as a favorite straight in the database, so group 0 holds it once the videos
        // category loads.
        MultimediaItem sintel = dao.queryForEq("title", "Sintel").get(0);
        sintel.setFavorite(true);
        dao.update(sintel);
        click(R.id.ibtn_videos);
        assertEquals(List.of("Sintel"), rows(0));
        menu(0, "Sintel", R.string.remove_bookmark);
        Harness.await("moved to history", () -> rows(0).isEmpty() && rows(2).equals(List.of("Sintel")));
        menu(2, "Sintel", R.string.share_via);
        // Sharing must wrap a send intent in a chooser whose text contains the item's MRL.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(sintel.getMrl()));
    }

    private void demoNotice() {
        // Pending fragment transactions are run first, so a notice shown through one is attached
        // before it is checked.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.text1);
        assertEquals(main.getString(R.string.dialog_demo_text), text.getText().toString());
    }

    @Test
    public void webBookmarksAndSelectionToolsShowTheDemoNotice() throws Exception {
        click(R.id.ibtn_videos);
        menu(1, "Sintel", R.string.add_bookmark);
        demoNotice();
        ShadowDialog.getLatestDialog().dismiss();
        screen.getView().findViewById(R.id.ibtn_forward).performClick();
        demoNotice();
    }
}
