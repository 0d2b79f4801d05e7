/*
 * Runs the remote folder screen against a loopback player and checks it through its list, the
 * requests the harness saw, the ORMLite tables and the dialogs it shows. open() puts a
 * RemoteDirectoryFragment for one folder into the main activity's right column and waits until it
 * has been listed. Group 0 then holds the parent entry and the subfolders, and group 1 holds the
 * files. The helpers turn a group and child index into a laid-out row, a tap, a button press or a
 * context-menu pick, so each test only states what it does and what must follow.
 */
package com.eldenex.android.tvlced.app.fragment;

import static org.junit.Assert.*;

import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldenex.android.tvlced.app.Harness;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlcdemo.R;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The remote folder screen on a loopback VLC answering browse.xml with a folder recorded from VLC. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDirectoryTest {
    private Harness h;
    private MainActivity main;
    private RemoteDirectoryFragment dir;

    /**
     * The wait needs an adapter, both files in group 1 and more than four row views laid out.
     * row() and tap() read laid-out children through getChildAt, which returns null for rows that
     * have not been laid out yet.
     */
    @Before
    public void open() throws Exception {
        h = new Harness();
        // Every browse.xml request is answered with the same recorded folder, so the later up,
        // home and subfolder requests only prove that they were sent.
        h.replies.put("/requests/browse.xml", "browse-folder.xml");
        main = h.connectedMainActivity().get();
        dir = new RemoteDirectoryFragment();
        dir.setCurrentPath("/tmp/i12folder");
        main.getSupportFragmentManager().beginTransaction().add(R.id.rightColumn, dir, "remotedir").addToBackStack(null).commit();
        Harness.await("listed", () -> dir.getExpandableListAdapter() != null && dir.getExpandableListAdapter().getChildrenCount(1) == 2
                && dir.getExpandableListView().getChildCount() > 4);
    }

    @After
    public void close() {
        h.close();
    }

    /**
     * Reads the title from the fragment's data model, not from a rendered row.
     */
    private String title(int group, int child) {
        return dir.getItem(group, child).getTitle();
    }

    /**
     * Packs group and child into a packed position and converts that to a flat list position.
     * getChildAt counts from the first row on screen, so this assumes the list is still scrolled
     * to its top.
     */
    private View row(int group, int child) {
        ExpandableListView list = dir.getExpandableListView();
        return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
    }

    /**
     * Passes the same flat position that row() uses, with id 0, so the screen's item-click
     * handling sees what a real tap would deliver.
     */
    private void tap(int group, int child) {
        ExpandableListView list = dir.getExpandableListView();
        list.performItemClick(row(group, child), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    private void click(int button) {
        dir.getView().findViewById(button).performClick();
    }

    private void awaitRequest(String request) throws Exception {
        Harness.await(request, () -> h.requests.contains(request));
    }

    /**
     * The anonymous item reports an ExpandableListContextMenuInfo for the chosen child, with no
     * target view and id 0, as a long press would. It also carries this screen's context-menu
     * group id. The assertion fails the test if the fragment does not claim the item.
     */
    private void menu(int group, int child, int id) {
        RoboMenuItem item = new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForChild(group, child), 0);
            }
        };
        item.setGroupId(R.integer.context_menu_remotedirectory);
        assertTrue(dir.onContextItemSelected(item));
    }

    @Test
    public void listsFoldersThenFilesByNameWithSizes() throws Exception {
        assertTrue(h.requests.contains("/requests/browse.xml?dir=/tmp/i12folder"));
        assertEquals("..|More tones", title(0, 0) + "|" + title(0, 1));
        assertEquals("alpha.wav|Zeta.wav", title(1, 0) + "|" + title(1, 1));
        View zeta = dir.getExpandableListAdapter().getChildView(1, 1, true, null, dir.getExpandableListView());
        assertEquals("27.47 Mb", ((TextView) zeta.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void openingAFolderListsItsPathAndWritesHistory() throws Exception {
        tap(0, 1);
        awaitRequest("/requests/browse.xml?dir=/tmp/i12folder/More%20tones");
        assertTrue(OpenHelperManager.getHelper(h.app, DatabaseHelper.class).getMultimediaItemDao().queryBuilder().where()
                .eq(MultimediaItem.PropertyKeys.mrlKey, "file:///tmp/i12folder/More%20tones").and()
                .eq(MultimediaItem.PropertyKeys.historyKey, true).countOf() == 1);
    }

    @Test
    public void openingAFavoriteFolderKeepsItAFavorite() throws Exception {
        MultimediaItem folder = MultimediaItem.newFromMultimediaItem(dir.getItem(0, 1));
        folder.setHistory(true);
        folder.setFavorite(true);
        OpenHelperManager.getHelper(h.app, DatabaseHelper.class).getMultimediaItemDao().create(folder);
        tap(0, 1);
        awaitRequest("/requests/browse.xml?dir=/tmp/i12folder/More%20tones");
        assertTrue(OpenHelperManager.getHelper(h.app, DatabaseHelper.class).getMultimediaItemDao().queryForId(folder.getId()).isFavorite());
    }

    @Test
    public void namesThatDifferOnlyInCaseAreBothListed() {
        MultimediaItem lower = dir.getItem(1, 0);
        MultimediaItem upper = MultimediaItem.newFromMultimediaItem(lower);
        upper.setTitle(lower.getTitle().toUpperCase());
        RemoteBrowseFragment.BrowseListAdapter adapter = (RemoteBrowseFragment.BrowseListAdapter) dir.getExpandableListAdapter();
        adapter.sortGroups(List.of(new ArrayList<MultimediaItem>(), new ArrayList<MultimediaItem>(List.of(lower, upper))));
        assertEquals(2, adapter.getChildrenCount(1));
    }

    @Test
    public void upAndHomeListTheParentAndHome() throws Exception {
        click(R.id.ibtn_up);
        awaitRequest("/requests/browse.xml?dir=/tmp");
        click(R.id.ibtn_home);
        awaitRequest("/requests/browse.xml?dir=%7E");
    }

    @Test
    public void tapOnAFileEnqueuesIt() throws Exception {
        tap(1, 0);
        awaitRequest("/requests/status.xml?command=in_enqueue&input=file:///tmp/i12folder/alpha.wav");
    }

    @Test
    public void relatedSearchOpensYoutubeForTheItem() throws Exception {
        menu(1, 0, R.integer.context_menu_browse_related);
        Harness.await("youtube shown", () -> main.getSupportFragmentManager().findFragmentByTag("youtube") != null);
        WebBrowseFragment youtube = (WebBrowseFragment) main.getSupportFragmentManager().findFragmentByTag("youtube");
        java.lang.reflect.Field source = WebBrowseFragment.class.getDeclaredField("searchSource");
        source.setAccessible(true);
        assertEquals("file:///tmp/i12folder/alpha.wav", source.get(youtube));
    }

    @Test
    public void fileBookmarksAndSelectionToolsShowTheDemoNotice() throws Exception {
        int shown = ShadowDialog.getShownDialogs().size();
        menu(1, 0, R.integer.context_menu_browse_add_bookmark);
        Harness.await("demo notice for the bookmark", () -> ShadowDialog.getShownDialogs().size() == shown + 1
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, OpenHelperManager.getHelper(h.app, DatabaseHelper.class).getMultimediaItemDao()
                .queryForEq(MultimediaItem.PropertyKeys.favoriteKey, true).size());
        click(R.id.ibtn_forward);
        Harness.await("demo notice for selection", () -> ShadowDialog.getShownDialogs().size() == shown + 2);
        assertEquals(0, ((ViewFlipper) dir.getView().findViewById(R.id.flip_controls)).getDisplayedChild());
    }
}
