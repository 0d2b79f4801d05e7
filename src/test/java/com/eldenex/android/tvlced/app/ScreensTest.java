/*
 * Checks that one MainActivity, once bound to a connected service, can bring up every fragment and
 * dialog in turn. Screens are added to the right column with a back-stack entry, and dialogs are
 * shown through the fragment manager. Each one is awaited until it is resumed and visible before
 * the next is opened on top.
 */
package com.eldenex.android.tvlced.app;

import static org.junit.Assert.*;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.fragment.AddMediaDialogFragment;
import com.eldenex.android.tvlced.app.fragment.AdvancedControlsFragment;
import com.eldenex.android.tvlced.app.fragment.BannerFragment;
import com.eldenex.android.tvlced.app.fragment.PlaylistFragment2;
import com.eldenex.android.tvlced.app.fragment.RemoteDirectoryFragment;
import com.eldenex.android.tvlced.app.fragment.TextInputDialog;
import com.eldenex.android.tvlced.app.fragment.YoutubeDetailFragment;
import com.eldenex.android.tvlced.app.fragment.YoutubeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity, bound to a service connected to a loopback VLC, opens every screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Harness h;
    private MainActivity main;

    @After
    public void close() {
        h.close();
    }

    /**
     * Commits are asynchronous, so shown() waits until the transaction has run and the screen is
     * up.
     */
    private void open(Fragment screen, String tag) throws Exception {
        main.getSupportFragmentManager().beginTransaction().add(com.eldenex.android.tvlcdemo.R.id.rightColumn, screen, tag)
                .addToBackStack(null).commit();
        shown(tag);
    }

    private void show(DialogFragment dialog, String tag) throws Exception {
        dialog.show(main.getSupportFragmentManager(), tag);
        shown(tag);
    }

    private void shown(String tag) throws Exception {
        // A dialog fragment counts once its dialog is showing; any other fragment once its view
        // exists and is VISIBLE. In both cases the fragment must be resumed.
        Harness.await(tag + " shows", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed() && (f instanceof DialogFragment ? ((DialogFragment) f).getDialog().isShowing()
                    : f.getView() != null && f.getView().getVisibility() == View.VISIBLE);
        });
    }

    @Test
    public void everyScreenOpens() throws Exception {
        // The harness is built inside the test, so close() relies on this line having run.
        h = new Harness();
        main = h.connectedMainActivity().get();
        shown("nowplaying");
        show(AdvancedControlsFragment.newInstance(), "advanced");
        show(TextInputDialog.newInstance(), "text");
        show(AddMediaDialogFragment.newInstance(), "addmedia");
        main.showServerOverview();
        shown("serveroverview");
        main.scheduleHostEditor();
        shown("hosteditdialog");
        open(new PlaylistFragment2(), "playlist");
        open(new BannerFragment(), "favorites");
        // The directory, YouTube list and YouTube detail screens each get their path, search term
        // or video address before they are added.
        RemoteDirectoryFragment folder = new RemoteDirectoryFragment();
        folder.setCurrentPath("~");
        open(folder, "remotedir");
        YoutubeFragment list = new YoutubeFragment();
        list.setSearchTerm("documentary");
        open(list, "youtube");
        YoutubeDetailFragment detail = new YoutubeDetailFragment();
        detail.setSearchQuery("http://www.youtube.com/watch?v=natvid00001");
        open(detail, "youtubedetail");
    }
}
