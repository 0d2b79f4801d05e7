/*
 * Opens the playlist screen from the now-playing button and checks it against the loopback VLC:
 * its rows, what a tap does, the context-menu commands, the clear and shuffle buttons, and the
 * shuffle indicator. Recorded requests are cleared once the screen is resumed, so each test mostly
 * sees commands its own actions caused. sent() waits for a status.xml command with the given
 * arguments.
 */
package com.eldenex.android.tvlced.app.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.TextView;

import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.Harness;
import com.eldenex.android.tvlced.app.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The playlist screen, opened from now playing, against a loopback VLC with tone-two (id 4) and tone-one (id 5, current). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private static final String CMD = "/requests/status.xml?command=";
    private Harness h;
    private PlaylistFragment2 screen;
    private ExpandableListView list;

    @Before
    public void open() throws Exception {
        h = new Harness();
        MainActivity main = h.connectedMainActivity().get();
        main.findViewById(R.id.btnPlaylist).performClick();
        Harness.await("playlist shows", () -> {
            screen = (PlaylistFragment2) main.getSupportFragmentManager().findFragmentByTag("playlist");
            return screen != null && screen.isResumed();
        });
        list = screen.getExpandableListView();
        // Startup polls and commands are dropped, so they cannot satisfy a later check.
        h.requests.clear();
    }

    @After
    public void close() {
        h.close();
    }

    private void sent(String command) throws Exception {
        Harness.await(command, () -> h.requests.contains(CMD + command));
    }

    private void menu(int group, int item, int child) throws Exception {
        // Builds menu info pointing at child number child of group 0, with no target view and id
        // 0. The group id on the item selects which menu the entry belongs to, and the handler
        // must report that it consumed the item.
        ExpandableListContextMenuInfo info = new ExpandableListContextMenuInfo(null,
                ExpandableListView.getPackedPositionForChild(0, child), 0);
        RoboMenuItem menuItem = new RoboMenuItem(item) {
            // Overridden so the handler receives the packed position built above.
            @Override
            public ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        menuItem.setGroupId(group);
        assertTrue(screen.onContextItemSelected(menuItem));
    }

    @Test
    public void showsBothItemsWithTheCurrentMarkedAndPlaysATappedOne() throws Exception {
        // Three rows are laid out, with the two items at positions 1 and 2.
        Harness.await("rows laid out", () -> list.getChildCount() == 3);
        TextView two = list.getChildAt(1).findViewById(android.R.id.text1);
        TextView one = list.getChildAt(2).findViewById(android.R.id.text1);
        assertEquals("tone-two.wav", two.getText().toString());
        assertEquals("00:45", ((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
        assertEquals("tone-one.wav", one.getText().toString());
        assertEquals(R.style.BrowseListItemTitle, shadowOf(two).getTextAppearanceId());
        assertEquals(R.style.PlaylistCurrent, shadowOf(one).getTextAppearanceId());
        // Tapping tone-two (id 4) plays it by id, while tapping the current tone-one must toggle
        // pause instead.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        sent("pl_play&id=4");
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        sent("pl_pause");
    }

    @Test
    public void contextMenuRemovesAndTruncates() throws Exception {
        // Child 0 is tone-two (id 4). Remove from the browse group deletes it, and the inverse
        // remove deletes only id 5. Truncating at child 1 deletes id 4 and keeps id 5. Requests
        // are cleared between steps so an earlier delete can't satisfy a later check.
        menu(R.integer.context_menu_playlist, R.integer.context_menu_browse_remove_playlist, 0);
        sent("pl_delete&id=4");
        h.requests.clear();
        menu(R.integer.playlist_context_menu_group, R.integer.playlist_context_menu_remove_playlist_inverse, 0);
        sent("pl_delete&id=5");
        assertFalse(h.requests.contains(CMD + "pl_delete&id=4"));
        h.requests.clear();
        menu(R.integer.playlist_context_menu_group, R.integer.playlist_context_menu_truncate_playlist, 1);
        sent("pl_delete&id=4");
        assertFalse(h.requests.contains(CMD + "pl_delete&id=5"));
    }

    @Test
    public void clearsAndShowsTheRandomFlagOnShuffle() throws Exception {
        View shuffle = screen.getView().findViewById(R.id.ibtn_shuffle);
        screen.getView().findViewById(R.id.ibtn_clear).performClick();
        sent("pl_empty");
        shuffle.performClick();
        sent("pl_random");
        // a current item of unknown length (a stream) must not stop the status updates
        h.replies.put("/requests/playlist.xml", "playlist-stream.xml");
        // Waiting for the one-item playlist ensures the stream has loaded before the random status
        // is served, so the icon only changes if polling went on.
        Harness.await("stream", () -> h.service.get().getPlaylist().getItems().size() == 1);
        h.replies.put("/requests/status.xml", "status-random.xml");
        Harness.await("shuffling", () -> shadowOf(((android.widget.ImageButton) shuffle).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_action_shuffling);
    }

    @Test
    public void selectionToolsShowTheDemoNotice() throws Exception {
        screen.getView().findViewById(R.id.ibtn_forward).performClick();
        Harness.await("demo notice", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.dialog_demo_text),
                ((TextView) notice.findViewById(android.R.id.text1)).getText().toString());
        // Besides the notice, the select-all button must not be shown.
        assertFalse(screen.getView().findViewById(R.id.ibtn_select_all).isShown());
    }
}
