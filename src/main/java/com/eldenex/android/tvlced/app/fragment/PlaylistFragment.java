/*
 * Shows the player's current playlist as a one-group expandable list and lets the user play,
 * pause, remove, bookmark and share its entries through a Scanner client obtained from
 * MainActivity. onActivityCreated opens the database helper and preferences, then builds a
 * PlaylistAdapter over the activity's playlist, while onCreateView wires the playback and
 * selection buttons. While the fragment is resumed, a local broadcast receiver redraws the
 * shuffle, loop and repeat icons on status broadcasts and swaps in the service's playlist on
 * playlist broadcasts. The selectionMode flag, switched by the forward and back buttons, turns
 * child clicks into toggling entries in the adapter's selection map, and the remove, share and
 * bookmark buttons then act on that map.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.eldenex.android.commons.fragment.ExpandableListFragment;
import com.eldenex.android.commons.image.CachedImageTask;
import com.eldenex.android.commons.image.ImageDownloadTask;
import com.eldenex.android.commons.view.FixedViewFlipper;
import com.eldenex.android.commons.view.TouchMarkerListener;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.service.VlcService;
import com.eldenex.java.scan.DummyScanner;
import com.eldenex.java.scan.Scanner;
import com.eldenex.java.model.PlayerStatus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;

/**
 * Base for the playlist screen. It inherits list handling from ExpandableListFragment and owns the
 * adapter, the control buttons and the database helper used by the handlers below.
 */
public abstract class PlaylistFragment extends ExpandableListFragment {

    private final static Logger LOG = org.slf4j.LoggerFactory.getLogger(PlaylistFragment2.class);

    /**
     * ORMLite helper obtained in onActivityCreated and released in onDestroy. The bookmark methods
     * reach the MultimediaItem DAO through it.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Default shared preferences. The PlaylistAdapter constructor reads them to decide whether
     * thumbnails are downloaded, so this field must be set before setupAdapter runs.
     */
    private SharedPreferences preferences;
    /**
     * Switches the control bar between child 0, the normal controls, and child 1, the selection
     * controls shown by the forward button.
     */
    private FixedViewFlipper viewFlipper;
    /**
     * True while the selection controls are shown. In that state onChildClick toggles an item's
     * selection instead of playing it.
     */
    private boolean selectionMode;
    /**
     * The buttons are looked up in onCreateView. updateControls changes the shuffle, loop and
     * repeat icons, so it relies on onCreateView having run first.
     */
    private ImageButton closeButton;
    private ImageButton browseLeftButton;
    private ImageButton browseRightButton;
    private ImageButton forwardButton;
    private ImageButton selectAllButton;
    private ImageButton removeButton;
    private ImageButton backButton;
    private ImageButton shuffleButton;
    private ImageButton loopButton;
    private ImageButton repeatButton;
    private ImageButton clearButton;
    private ImageButton shareButton;
    private ImageButton bookmarkButton;

    /**
     * Registered in onResume and unregistered in onPause, so the list and icons only update while
     * the fragment is in the foreground. Any action other than status or playlist matches neither
     * branch and does nothing.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (VlcService.Broadcasts.statusAction.equals(intent.getAction())) {
                updateControls();
            } else if (VlcService.Broadcasts.playlistAction.equals(intent.getAction())) {
                refreshPlaylist();
            }
        }
    };

    /**
     * Opens a YoutubeFragment seeded with the item's MRL and title in the right column. It hides
     * this fragment and puts the transaction on the back stack so Back returns here. Nothing
     * happens when the fragment has no manager.
     */
    private void showRelatedVideos(final MultimediaItem item) {
        final YoutubeFragment youtubeFragment = new YoutubeFragment();
        youtubeFragment.setSearchSource(item.getMrl());
        youtubeFragment.setSearchTerm(item.getTitle());
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.rightColumn, youtubeFragment, "youtube")
                    .hide(this).addToBackStack(null).commit();
        }
    }

    /**
     * Deletes the given rows through the DAO in one call, then notifies observers of the
     * MultimediaItem content URI. An SQLException is only logged, and then no notification is
     * sent.
     */
    private void deleteBookmarks(final List<MultimediaItem> items) {
        try {
            this.databaseHelper.getMultimediaItemDao().delete(items);
            getActivity().getContentResolver().notifyChange(MultimediaItem.CONTENT_URI, null);
        } catch (final SQLException e) {
            LOG.warn("Failed to delete bookmark", e);
        }
    }

    /**
     * Saves bookmarked copies of the items. Nothing happens unless the activity and its VlcService
     * exist. When the forbidBookmarksWeb resource is true, the about dialog is shown instead.
     */
    private void addBookmarks(final List<MultimediaItem> items) {
        if (getActivity() != null && ((MainActivity)getActivity()).getVlcService() != null) {
            if (getActivity().getResources().getBoolean(R.bool.forbidBookmarksWeb)) {
                AboutDialogFragment2.newInstance()
                        .show(getFragmentManager(), null);
            } else {
                try {
                    // callBatchTasks runs the Callable in ORMLite's batch mode so the create calls
                    // are grouped together; call simply delegates to bookmarkItems.
                    this.databaseHelper.getMultimediaItemDao().callBatchTasks(new Callable<Void>() {
                        public Void bookmarkItems() {
                            for (final MultimediaItem item: items) {
                                // Items already marked favorite are skipped, so bookmarking a mix
                                // of saved and unsaved items only creates rows for the unsaved
                                // ones.
                                if (!item.isFavorite()) {
                                    // The copy is detached from the live playlist: it is favorite,
                                    // not current, and has no playlist id.
                                    final MultimediaItem newItem = MultimediaItem.newFromMultimediaItem(item);
                                    newItem.setFavorite(true);
                                    newItem.setCurrent(false);
                                    newItem.setPlaylistId(null);
                                    // For file MRLs the service's current host is stored with the
                                    // bookmark, so the saved entry records which host served the
                                    // file.
                                    if (MultimediaItem.isFileMrl(newItem.getMrl())) {
                                        newItem.setHost(((MainActivity)getActivity()).getVlcService().getCurrentHost());
                                    }
                                    // Any image or thumbnail URL containing "/art" is replaced
                                    // with an empty string. Every other URL, including null,
                                    // passes through unchanged.
                                    newItem.setImageUrl(org.apache.commons.lang3.StringUtils.contains(newItem.getImageUrl(), "/art") ? "" : newItem.getImageUrl());
                                    newItem.setThumbnailHqUrl(org.apache.commons.lang3.StringUtils.contains(newItem.getThumbnailHqUrl(), "/art") ? "" : newItem.getThumbnailHqUrl());
                                    newItem.setThumbnailSqUrl(org.apache.commons.lang3.StringUtils.contains(newItem.getThumbnailSqUrl(), "/art") ? "" : newItem.getThumbnailSqUrl());
                                    // A failed create is logged and the loop continues with the
                                    // next item. The content URI is notified after each successful
                                    // row, not once at the end.
                                    try {
                                        databaseHelper.getMultimediaItemDao().create(newItem);
                                        getActivity().getContentResolver().notifyChange(MultimediaItem.CONTENT_URI, null);
                                    } catch (final SQLException e) {
                                        LOG.warn("Failed to bookmark " + item.getTitle(), e);
                                    }
                                }
                            }
                            return null;
                        }

                        @Override
                        public Void call() {
                            return bookmarkItems();
                        }
                    });
                } catch (final SQLException e) {
                    LOG.warn("Failed to bookmark ", e );
                }
            }
        }
    }

    /**
     * Builds an ACTION_SEND text intent and shows the system chooser. An empty list returns
     * without starting anything. One item uses the singular subject formatted with its title, and
     * several items use the plural subject. The body has one formatted line per item (title, then
     * MRL), followed by the footer.
     */
    private void shareItems(final List<MultimediaItem> items) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        if (!items.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, items.size() == 1 ? String.format(getString(R.string.share_video_subject1), items.get(0).getTitle()) : getString(R.string.share_video_subject2));
            final StringBuilder sb = new StringBuilder();
            for (final MultimediaItem item: items) {
                sb.append(String.format(getString(R.string.share_video_text), item.getTitle(), item.getMrl()));
            }
            shareIntent.putExtra(Intent.EXTRA_TEXT, sb.append(getString(R.string.share_video_footer)).toString());
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
        }
    }

    /**
     * Builds a single 'Playlist' group whose child list is the activity's playlist items. It then
     * installs the adapter, shows the list and expands every group so entries are visible without
     * a tap.
     */
    private void setupAdapter() {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

        // Set up group 'Playlist'
        Map<String, Object> group = new HashMap<String, Object>();
        // Each group map carries an id, a drawable resource id under imageUrlKey and a title.
        // getGroupView reads the last two back when drawing the header.
        group.put(MultimediaItem.PropertyKeys.idKey, 1);
        group.put(MultimediaItem.PropertyKeys.imageUrlKey, R.drawable.ic_action_view_as_list);
        group.put(MultimediaItem.PropertyKeys.titleKey, getString(R.string.playlist));
        data.add(group);

        List<List<MultimediaItem>> groupData =  new ArrayList<List<MultimediaItem>>();
        // The adapter keeps this list object itself as child list 0 until refreshPlaylist replaces
        // it with the service's list.
        groupData.add(((MainActivity)getActivity()).getPlaylist().getItems());

        PlaylistAdapter adapter = new PlaylistAdapter(getActivity(), data, R.layout.list_item_browse_decorated_group, new String[] { MultimediaItem.PropertyKeys.titleKey }, new Integer[] { android.R.id.text1 }, R.layout.list_item_browse_decorated, groupData);
        setListAdapter(adapter);
        // The animated reveal is used only once the fragment is resumed. During creation the list
        // appears without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
        for (int groupPos = 0; groupPos < getExpandableListView().getExpandableListAdapter().getGroupCount(); groupPos++) {
            getExpandableListView().expandGroup(groupPos);
        }
    }

    /**
     * Returns the activity's client while the fragment is attached. Otherwise it logs an error and
     * returns a DummyScanner, so the button handlers can still issue commands after detach.
     */
    private Scanner getVlcClient() {
        if (isAdded() && getActivity() != null) {
            return ((MainActivity)getActivity()).getVlcClient();
        }
        LOG.error("Failed to obtain Vlc Client! Sending dummy command");
        return new DummyScanner();
    }

    /**
     * Replaces the adapter's first child list with the service's current playlist and redraws the
     * list. It does nothing when the fragment is detached. The receiver calls it on playlist
     * broadcasts.
     */
    protected void refreshPlaylist() {
        if (isAdded() && getActivity() != null) {
            List<List<MultimediaItem>> itemLists = new ArrayList<List<MultimediaItem>>();
            itemLists.add(((MainActivity)getActivity()).getVlcService().getPlaylist().getItems());
            ((PlaylistAdapter)getExpandableListAdapter()).updateData(itemLists);
            ((PlaylistAdapter)getExpandableListAdapter()).notifyDataSetChanged();
        }
    }

    protected void updateControls() {
        if (isAdded() && getActivity() != null) {
            // Falls back to a fresh PlayerStatus when the client reports none, so the icons take
            // whatever that default object reports.
            final PlayerStatus status = (getVlcClient().getStatus() != null) ? getVlcClient().getStatus() : new PlayerStatus();
            // Each of the repeat, loop and random flags picks an active or an idle icon. This
            // keeps the buttons in step with the player after every status broadcast and on
            // resume.
            if (status.isRepeat()) {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_replaying));
            } else {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_replay));
            }
            if (status.isLoop()) {
                loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_repeating));
            } else {
                loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_repeat));
            }
            if (status.isRandom()) {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_shuffling));
            } else {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_shuffle));
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The helper and preferences are set before setupAdapter because the adapter constructor
        // reads the preferences.
        this.databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        final ExpandableListView expList = getExpandableListView();
        // A null indicator hides the expand arrow. Groups are expanded in code by setupAdapter
        // instead.
        expList.setGroupIndicator(null);
        // Set up our adapter
        setupAdapter();
        // get current child
        for (int g = 0; g < getExpandableListAdapter().getGroupCount(); g++) {
            // Looks for the child flagged current and selects it, so the list opens on the playing
            // entry. The break only leaves the inner loop.
            for (int c = 0; c < getExpandableListAdapter().getChildrenCount(g); c++) {
                if (((MultimediaItem)getExpandableListAdapter().getChild(g, c)).isCurrent()) {
                    expList.setSelectedChild(0, c, true);
                    break;
                }
            }
        }
        // Enables long-press menus on the list. They are built in onCreateContextMenu and handled
        // in onContextItemSelected.
        this.registerForContextMenu(expList);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
        // In selection mode the click toggles the item in the adapter's selection map. Otherwise
        // YouTube items open related videos and other items play or pause.
        final MultimediaItem item = ((PlaylistAdapter)getExpandableListAdapter()).getItem(groupPosition, childPosition);
        if (this.selectionMode) {
            // The map is refilled explicitly with every child whose path doesn't end in "..", so
            // the toggle that follows deselects just the tapped item. For example, with five items
            // all selected, tapping the third leaves the other four in the map.
            if (((PlaylistAdapter)getExpandableListAdapter()).isAllSelected()) {
                // 'Select all' items before removing single item
                ((PlaylistAdapter) getExpandableListAdapter()).setAllSelected(false);
                for (int gr = 0; gr < getExpandableListAdapter().getGroupCount(); gr++) {
                    for (int ch = 0; ch < getExpandableListAdapter().getChildrenCount(gr); ch++) {
                        final MultimediaItem child = (MultimediaItem)getExpandableListAdapter().getChild(gr, ch);
                        if (!org.apache.commons.lang3.StringUtils.endsWith(child.getPath(), "..")) {
                            ((PlaylistAdapter) getExpandableListAdapter()).getSelectedItems().put(child.getPlaylistId(), child);
                        }
                    }
                }
            }
            // Toggle item
            if (!((PlaylistAdapter)getExpandableListAdapter()).getSelectedItems().keySet().remove(item.getPlaylistId())) {
                ((PlaylistAdapter)getExpandableListAdapter()).getSelectedItems().put(item.getPlaylistId(), item);
            }
            ((PlaylistAdapter)getExpandableListAdapter()).notifyDataSetChanged();
        } else {
            // Items whose MRL yields a non-empty YouTube id open the related-videos view instead
            // of being played.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(MultimediaItem.parseYoutubeId(item.getMrl()))) {
                showRelatedVideos(item);
            } else {
                // Tapping the current item toggles pause. Any other item is started by its
                // playlist id.
                if (item.isCurrent()) {
                    getVlcClient().togglePause();
                } else {
                    getVlcClient().playItem(item.getPlaylistId());
                }
            }
        }
        // The click is always reported as handled.
        return true;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Only items from the two playlist menu groups are handled here. Anything else falls
        // through to super.
        if ((R.integer.playlist_context_menu_group == item.getGroupId()) || (R.integer.context_menu_playlist == item.getGroupId())) {
            final long packedPosition = ((ExpandableListContextMenuInfo)item.getMenuInfo()).packedPosition;
            // The packed position encodes the row type, group and child. Only child rows map to a
            // MultimediaItem, so a long-pressed group header falls through to super.
            if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                final int groupPosition = ExpandableListView.getPackedPositionGroup(((ExpandableListContextMenuInfo)item.getMenuInfo()).packedPosition);
                final int childPosition = ExpandableListView.getPackedPositionChild(((ExpandableListContextMenuInfo)item.getMenuInfo()).packedPosition);
                final MultimediaItem multimediaItem = (MultimediaItem)getExpandableListAdapter().getChild(groupPosition, childPosition);
                // getItem returns null for a stale position, and such a click falls through to
                // super.
                if (multimediaItem != null) {
                    switch (item.getItemId()) {
                        case R.integer.context_menu_browse_remove_playlist:
                            getVlcClient().deleteItem(multimediaItem.getPlaylistId());
                            return true;
                        // Inverse remove and truncate pass this entry's playlist id to the client,
                        // which keeps only this entry or drops the entries before it.
                        case R.integer.playlist_context_menu_remove_playlist_inverse:
                            getVlcClient().removeAllExcept(multimediaItem.getPlaylistId());
                            return true;
                        case R.integer.playlist_context_menu_truncate_playlist:
                            getVlcClient().removeItemsBefore(multimediaItem.getPlaylistId());
                            return true;
                        case R.integer.context_menu_browse_related:
                            // Same steps as showRelatedVideos: the related-videos fragment is
                            // stacked in the right column with this fragment hidden.
                            final YoutubeFragment youtubeFragment = new YoutubeFragment();
                            youtubeFragment.setSearchSource(multimediaItem.getMrl());
                            youtubeFragment.setSearchTerm(multimediaItem.getTitle());
                            if (getFragmentManager() != null) {
                                getFragmentManager().beginTransaction()
                                        .add(R.id.rightColumn, youtubeFragment, "youtube")
                                        .hide(this).addToBackStack(null).commit();
                            }
                            return true;
                        case R.integer.context_menu_browse_share:
                            // Wrapping the item in a one-element list lets the share and bookmark
                            // methods work the same as for a multi-selection.
                            final List<MultimediaItem> toBeShared = new ArrayList<MultimediaItem>();
                            toBeShared.add(multimediaItem);
                            shareItems(toBeShared);
                            return true;
                        case R.integer.context_menu_browse_play:
                            // The play entry doubles as pause, following the same rule as
                            // onChildClick.
                            if (multimediaItem.isCurrent()) {
                                getVlcClient().togglePause();
                            } else {
                                getVlcClient().playItem(multimediaItem.getPlaylistId());
                            }
                            return true;
                        case R.integer.context_menu_browse_add_bookmark:
                            final List<MultimediaItem> toBeFavorite = new ArrayList<MultimediaItem>();
                            toBeFavorite.add(multimediaItem);
                            addBookmarks(toBeFavorite);
                            return true;
                        case R.integer.context_menu_browse_remove_bookmark:
                            final List<MultimediaItem> toBeUnfavorite = new ArrayList<MultimediaItem>();
                            toBeUnfavorite.add(multimediaItem);
                            deleteBookmarks(toBeUnfavorite);
                            return true;
                        default:
                            break;
                    }
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Menu entries are added only for child rows. Long-pressing a group header gets only what
        // super adds.
        if (ExpandableListView.getPackedPositionType(((ExpandableListContextMenuInfo)menuInfo).packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            final int groupPosition = ExpandableListView.getPackedPositionGroup(((ExpandableListContextMenuInfo)menuInfo).packedPosition);
            final int childPosition = ExpandableListView.getPackedPositionChild(((ExpandableListContextMenuInfo)menuInfo).packedPosition);
            final MultimediaItem multimediaItem = (MultimediaItem)getExpandableListAdapter().getChild(groupPosition, childPosition);
            if (multimediaItem != null) {
                // The order values are 2 for play or pause, 3 for remove, 4 for crop and truncate,
                // 5 for related, 6 for share and 7 for bookmark. These set the display order
                // whatever the order of the add calls.
                menu.add(R.integer.playlist_context_menu_group, R.integer.playlist_context_menu_remove_playlist_inverse, 4, R.string.remove_playlist_inverse)
                        .setIcon(android.R.drawable.ic_menu_crop);
                menu.add(R.integer.playlist_context_menu_group, R.integer.playlist_context_menu_truncate_playlist, 4, R.string.truncate_playlist)
                        .setIcon(android.R.drawable.ic_menu_manage);
                // Play, pause and remove need a playlist id, so they are left out for items the
                // player's playlist doesn't know.
                if (multimediaItem.getPlaylistId() != null) {
                    if (multimediaItem.isCurrent()) {
                        menu.add(R.integer.context_menu_playlist, R.integer.context_menu_browse_play, 2, R.string.pause);
                    } else {
                        menu.add(R.integer.context_menu_playlist, R.integer.context_menu_browse_play, 2, R.string.play);
                    }
                    menu.add(R.integer.context_menu_playlist, R.integer.context_menu_browse_remove_playlist, 3, R.string.remove_playlist);
                }
                menu.add(R.integer.context_menu_playlist, R.integer.context_menu_browse_related, 5, R.string.menu_search_related_title);
                // Only one of add bookmark or remove bookmark is offered, depending on the
                // favorite flag.
                if (multimediaItem.isFavorite()) {
                    menu.add(R.integer.context_menu_playlist, R.integer.context_menu_browse_remove_bookmark, 7, R.string.remove_bookmark);
                } else {
                    menu.add(R.integer.context_menu_playlist, R.integer.context_menu_browse_add_bookmark, 7, R.string.add_bookmark);
                }
                // Share is offered only for web MRLs.
                if (MultimediaItem.isWebMrl(multimediaItem.getMrl())) {
                    menu.add(R.integer.context_menu_playlist, R.integer.context_menu_browse_share, 6, R.string.share_via);
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent. The fragment framework attaches the returned view.
        final View playlistView = inflater.inflate(R.layout.fragment_playlist, null);

        // One TouchMarkerListener instance is shared by all the buttons.
        final View.OnTouchListener touchMarkerListener = new TouchMarkerListener();

        this.viewFlipper = (FixedViewFlipper) playlistView.findViewById(R.id.flip_controls);

        // Returning true consumes every touch that reaches the root view, so touches on empty
        // areas are not passed further up the view hierarchy.
        playlistView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                return true;
            }
        });

        this.closeButton = (ImageButton) playlistView.findViewById(R.id.ibtn_close);
        this.closeButton.setOnTouchListener(touchMarkerListener);
        this.closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Hides this fragment and then pops every back stack entry, not just the latest
                // one.
                if (getFragmentManager() != null) {
                    getFragmentManager().beginTransaction().hide(PlaylistFragment.this).commit();
                    // pop the back stack inclusively
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });

        this.browseLeftButton = (ImageButton) playlistView.findViewById(R.id.ibtn_browse_left);
        this.browseLeftButton.setOnTouchListener(touchMarkerListener);
        this.browseLeftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Stacks a BannerFragment in the right column with this fragment hidden. Because
                // the transaction is on the back stack, Back restores the playlist.
                if (getFragmentManager() != null) {
                    getFragmentManager()
                            .beginTransaction()
                            .addToBackStack(null)
                            .hide(PlaylistFragment.this)
                            .add(R.id.rightColumn, new BannerFragment(), "favorites")
                            .commit();
                }
            }
        });

        this.browseRightButton = (ImageButton) playlistView.findViewById(R.id.ibtn_browse_right);
        this.browseRightButton.setOnTouchListener(touchMarkerListener);
        this.browseRightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Same pattern as browse left, but it stacks a RemoteDirectoryFragment.
                if (getFragmentManager() != null) {
                    getFragmentManager()
                            .beginTransaction()
                            .addToBackStack(null)
                            .hide(PlaylistFragment.this)
                            .add(R.id.rightColumn, new RemoteDirectoryFragment(), "remotedir")
                            .commit();
                }
            }
        });
        // The right browse button is hidden only when the client's description equals the literal
        // name checked here. It is visible for every other client.
        if ((getVlcClient() != null) && "Kodi".equals(getVlcClient().getDescription())) {
            this.browseRightButton.setVisibility(View.GONE);
        } else {
            this.browseRightButton.setVisibility(View.VISIBLE);
        }

        this.forwardButton = (ImageButton) playlistView.findViewById(R.id.ibtn_forward);
        this.forwardButton.setOnTouchListener(touchMarkerListener);
        this.forwardButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // When forbidAdditionalTools is true, the about dialog is shown instead of
                // selection mode. Otherwise the selection bar (child 1) appears and selectionMode
                // turns on.
                if (getActivity().getResources().getBoolean(R.bool.forbidAdditionalTools)) {
                    AboutDialogFragment2.newInstance()
                            .show(getFragmentManager(), null);
                } else {
                    viewFlipper.setDisplayedChild(1);
                    selectionMode = true;
                }
            }
        });

        this.backButton = (ImageButton) playlistView.findViewById(R.id.ibtn_back);
        this.backButton.setOnTouchListener(touchMarkerListener);
        this.backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                ((PlaylistAdapter)getExpandableListAdapter()).setAllSelected(false);
                ((PlaylistAdapter)getExpandableListAdapter()).getSelectedItems().clear();
                ((PlaylistAdapter)getExpandableListAdapter()).notifyDataSetChanged();
                // Before this, the adapter's flag and map are reset and redrawn so no highlight
                // survives; then the normal bar returns. The remove, share and bookmark buttons
                // call performClick on this button to leave selection mode.
                viewFlipper.setDisplayedChild(0);
                selectionMode = false;
            }
        });

        this.selectAllButton = (ImageButton) playlistView.findViewById(R.id.ibtn_select_all);
        this.selectAllButton.setOnTouchListener(touchMarkerListener);
        this.selectAllButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Toggles select-all. Turning it on puts every child of every group into the map,
                // keyed by playlist id; turning it off empties the map.
                final boolean bSelectAll = !((PlaylistAdapter)getExpandableListAdapter()).isAllSelected();
                ((PlaylistAdapter)getExpandableListAdapter()).setAllSelected(bSelectAll);
                if (bSelectAll) {
                    for (int g = 0; g < ((PlaylistAdapter)getExpandableListAdapter()).getGroupCount(); g++) {
                        for (int c = 0; c < ((PlaylistAdapter)getExpandableListAdapter()).getChildrenCount(g); c++) {
                            final MultimediaItem item = ((PlaylistAdapter)getExpandableListAdapter()).getItem(g, c);
                            ((PlaylistAdapter)getExpandableListAdapter()).getSelectedItems().put(item.getPlaylistId(), item);
                        }
                    }
                } else {
                    ((PlaylistAdapter)getExpandableListAdapter()).getSelectedItems().clear();
                }
                ((PlaylistAdapter)getExpandableListAdapter()).notifyDataSetChanged();
            }
        });

        this.removeButton = (ImageButton) playlistView.findViewById(R.id.ibtn_remove);
        this.removeButton.setOnTouchListener(touchMarkerListener);
        this.removeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // With select-all on, a single clearPlaylist call is sent instead of one delete
                // per item.
                if (((PlaylistAdapter)getExpandableListAdapter()).isAllSelected()) {
                    getVlcClient().clearPlaylist();
                } else {
                    final Map<Integer, MultimediaItem> toBeRemoved = ((PlaylistAdapter)getExpandableListAdapter()).getSelectedItems();
                    // Negating the ids makes the ascending TreeSet yield them highest first. For
                    // example, ids 3, 7 and 5 are stored as -3, -7 and -5; iteration gives -7, -5,
                    // -3, so deleteItem is called for 7, then 5, then 3.
                    final SortedSet<Integer> keys = new TreeSet<Integer>();
                    for (final MultimediaItem item: toBeRemoved.values()) {
                        // descending order
                        keys.add(item.getPlaylistId() * -1);
                    }
                    for (final Integer key: keys) {
                        getVlcClient().deleteItem(key * -1);
                    }
                }
                // Leaves selection mode and clears the selection once the commands have been sent.
                backButton.performClick();
            }
        });

        this.shareButton = (ImageButton) playlistView.findViewById(R.id.ibtn_share);
        this.shareButton.setOnTouchListener(touchMarkerListener);
        this.shareButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Map<Integer, MultimediaItem> selectedItemsMap = ((PlaylistAdapter)getExpandableListAdapter()).getSelectedItems();
                // The map values are copied into a list. An empty selection makes shareItems
                // return without opening a chooser.
                shareItems(new ArrayList<MultimediaItem>(selectedItemsMap.values()));
                backButton.performClick();
            }
        });

        this.bookmarkButton = (ImageButton) playlistView.findViewById(R.id.ibtn_bookmark);
        this.bookmarkButton.setOnTouchListener(touchMarkerListener);
        this.bookmarkButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Map<Integer, MultimediaItem> selectedItemsMap = ((PlaylistAdapter)getExpandableListAdapter()).getSelectedItems();
                // Bookmarks the selected items and leaves selection mode. addBookmarks may show
                // the about dialog instead of saving.
                addBookmarks(new ArrayList<MultimediaItem>(selectedItemsMap.values()));
                backButton.performClick();
            }
        });

        // The shuffle, loop and repeat buttons only send toggles. Their icons change when the next
        // status broadcast calls updateControls.
        this.shuffleButton = (ImageButton) playlistView.findViewById(R.id.ibtn_shuffle);
        this.shuffleButton.setOnTouchListener(touchMarkerListener);
        this.shuffleButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // shuffle playlist
                getVlcClient().toggleRandom();
            }
        });

        this.loopButton = (ImageButton) playlistView.findViewById(R.id.ibtn_loop);
        this.loopButton.setOnTouchListener(touchMarkerListener);
        this.loopButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // toggle loop
                getVlcClient().toggleLoop();
            }
        });

        this.repeatButton = (ImageButton) playlistView.findViewById(R.id.ibtn_repeat);
        this.repeatButton.setOnTouchListener(touchMarkerListener);
        this.repeatButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // toggle repeat
                getVlcClient().toggleRepeat();
            }
        });

        this.clearButton = (ImageButton) playlistView.findViewById(R.id.ibtn_clear);
        this.clearButton.setOnTouchListener(touchMarkerListener);
        this.clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Clears the whole playlist at once and needs no selection.
                getVlcClient().clearPlaylist();
            }
        });

        return playlistView;
    }

    @Override
    public void onDestroy() {
        // Pairs with getHelper in onActivityCreated. ORMLite counts helper references, so each get
        // needs a matching release.
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Unregisters the receiver registered in onResume, so no broadcast reaches the fragment
        // while it is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // The receiver is registered before updateControls runs, so the icons reflect the player
        // as soon as the fragment is visible and then follow later broadcasts.
        final IntentFilter filters = new IntentFilter();
        filters.addAction(VlcService.Broadcasts.statusAction);
        filters.addAction(VlcService.Broadcasts.playlistAction);
        filters.addAction(VlcService.Broadcasts.connectionLostAction);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filters);
        updateControls();
        super.onResume();
    }

    /**
     * Adapter over parallel lists: one group map and one child list per group. It also holds the
     * multi-selection state (the selectedItems map and the allSelected flag) and a bounded queue
     * of thumbnail download tasks.
     */
    public class PlaylistAdapter extends BaseExpandableListAdapter {

        private final List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
        private final List<String> groupTitles = new ArrayList<String>();
        private final List<Integer> groupIcons = new ArrayList<Integer>();
        private final List<List<MultimediaItem>> childLists = new ArrayList<List<MultimediaItem>>();
        /**
         * Set by the select-all button. When it is true, remove clears the whole playlist, and
         * onChildClick expands it into explicit map entries before toggling.
         */
        boolean allSelected;
        /**
         * Read once from preferences in the constructor. When it is false, loadThumbnail does
         * nothing.
         */
        final boolean downloadImages;
        final Drawable highlightBackground;
        final Drawable defaultIcon;
        final Drawable collectionIcon;
        final Drawable youtubeIcon;
        final Drawable thumbBackground;
        final Drawable thumbRedBackground;
        final Drawable thumbBlueBackground;
        /**
         * Maps a playlist id to its item. getChildView highlights rows whose id is a key, and the
         * remove, share and bookmark buttons read the values.
         */
        final Map<Integer, MultimediaItem> selectedItems = new HashMap<Integer, MultimediaItem>();
        final Map<String, MultimediaItem> selectedByPlaylistId = new HashMap<String, MultimediaItem>();
        /**
         * Prints hours, then minutes and seconds padded to two digits, joined by colons. For
         * example, 3725 seconds normalizes to 1 h 2 m 5 s and prints as 1:02:05.
         */
        final org.joda.time.format.PeriodFormatter durationFormatter = new org.joda.time.format.PeriodFormatterBuilder().appendHours().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2).appendMinutes()
                .appendSeparator(":").printZeroAlways().minimumPrintedDigits(2).appendSeconds().toFormatter();
        /**
         * FIFO of started downloads, capped at maxPendingTasks. Each task added beyond the cap
         * evicts the oldest one, which is cancelled if still running.
         */
        private final Queue<AsyncTask> pendingTasks = new LinkedList<AsyncTask>();
        private final Context context;
        private final int groupLayout;
        private final int childLayout;
        private int maxPendingTasks;

        /**
         * The groups, titles, icons and child lists are copied into the adapter's own lists, so
         * later changes to the caller's outer lists don't reach it. The inner child lists are
         * shared references until updateData replaces them.
         */
        public PlaylistAdapter(final Context context, final List<Map<String, Object>> groups, final int groupLayout,
                final String[] groupCategories, final Integer[] groupIcons, final int childLayout,
                final List<List<MultimediaItem>> childLists) {
            this.context = context;
            this.groups.addAll(groups);
            this.groupLayout = groupLayout;
            this.groupTitles.addAll(Arrays.asList(groupCategories));
            this.groupIcons.addAll(Arrays.asList(groupIcons));
            this.childLayout = childLayout;
            this.childLists.addAll(childLists);
            // Thumbnail downloads default to on when the preference was never set.
            this.downloadImages = PlaylistFragment.this.preferences.getBoolean(context.getString(R.string.pref_download_images), true);
            this.highlightBackground = context.getResources().getDrawable(R.drawable.faint_green);
            this.defaultIcon = context.getResources().getDrawable(R.drawable.icon);
            this.collectionIcon = context.getResources().getDrawable(R.drawable.ic_action_collection);
            this.youtubeIcon = context.getResources().getDrawable(R.drawable.yt_icon);
            this.thumbBackground = context.getResources().getDrawable(R.drawable.bg_thumb);
            this.thumbRedBackground = context.getResources().getDrawable(R.drawable.bg_thumb_red);
            this.thumbBlueBackground = context.getResources().getDrawable(R.drawable.bg_thumb_blue);
            this.maxPendingTasks = 15;
        }

        @Override
        public Object getChild(final int groupPosition, final int childPosition) {
            return getItem(groupPosition, childPosition);
        }

        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            // Packs both positions into one id; for example, group 1, child 5 gives 100005. The
            // ids stay distinct while a group has fewer than 100000 children, which matters
            // because hasStableIds returns true.
            return (groupPosition * 100000) + childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
            // Inflates a fresh row on every call instead of reusing convertView, so no state from
            // a previous item carries over.
            convertView = View.inflate(this.context, this.childLayout, null);
            final MultimediaItem item = getItem(groupPosition, childPosition);
            final View progressBar = convertView.findViewById(R.id.progressBar1);
            // The icon background is picked at random from three drawables on every bind.
            // loadThumbnail may then replace it with a choice derived from the URL.
            final int icon = org.apache.commons.lang3.RandomUtils.nextInt(0, 3);
            if (icon == 0) {
                convertView.findViewById(android.R.id.icon1).setBackgroundResource(R.drawable.bg_thumb);
            } else if (icon == 1) {
                convertView.findViewById(android.R.id.icon1).setBackgroundResource(R.drawable.bg_thumb_red);
            } else {
                convertView.findViewById(android.R.id.icon1).setBackgroundResource(R.drawable.bg_thumb_blue);
            }
            convertView.findViewById(android.R.id.icon1).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // On an icon tap, items already in the player's playlist play or pause. Other
                    // items go to MainActivity.enqueueItem, and the row's progress bar appears
                    // when that returns true.
                    if (item.getPlaylistId() != null) {
                        if (item.isCurrent()) {
                            getVlcClient().togglePause();
                        } else {
                            getVlcClient().playItem(item.getPlaylistId());
                        }
                    } else {
                        if (((MainActivity)PlaylistFragment.this.getActivity()).enqueueItem(item)) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            // Selected rows get the highlight background. Other rows have theirs cleared with
            // resource 0.
            if (this.selectedItems.keySet().contains(item.getPlaylistId())) {
                convertView.findViewById(R.id.browse_directory_list_item).setBackgroundDrawable(this.highlightBackground);
            } else {
                convertView.findViewById(R.id.browse_directory_list_item).setBackgroundResource(0);
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(org.apache.commons.lang3.StringUtils.abbreviate(item.getTitle(), 120));
            ((ProgressBar) convertView.findViewById(R.id.progressBar1)).setVisibility(View.GONE);
            if (item.isCurrent()) {
                ((TextView) convertView.findViewById(android.R.id.text1)).setTextAppearance(this.context, R.style.PlaylistCurrent);
            } else {
                ((TextView) convertView.findViewById(android.R.id.text1)).setTextAppearance(this.context, R.style.BrowseListItemTitle);
            }

            // format size
            final int length = item.getLength() != null ? item.getLength() : 0;
            // Size text: lengths above 2^30 are shown in Gb and lengths above 2^20 in Mb. For
            // example, 3145728 shows "3.00 Mb" and 1610612736 shows "1.50 Gb".
            float size = 0;
            String unit = "Mb";

            if (length > 1073741824) {
                size = (float) (length / 1073741824.0);
                unit = "Gb";
            } else if (length > 1048576) {
                size = (float) (length / 1048576.0);
            }

            // A length of 0, or any collection, shows nothing. Values from 1 to 1048575 are
            // treated as seconds and printed with durationFormatter. Larger values are printed as
            // a size; exactly 1048576 reaches that branch with size still 0 and shows "0.00 Mb".
            if ((length == 0) || item.isCollection()) {
                ((TextView) convertView.findViewById(android.R.id.text2)).setText("");
            } else if ((length > 0) && (length < 1048576)) {
                ((TextView) convertView.findViewById(android.R.id.text2)).setText(this.durationFormatter.print(org.joda.time.Period.seconds(item.getLength().intValue()).normalizedStandard(org.joda.time.PeriodType.time())));
            } else {
                ((TextView) convertView.findViewById(android.R.id.text2)).setText(String.format("%.2f %s", size, unit));
            }

            // Load thumbnail
            if (!item.isCollection()) {
                // Non-collections load their image URL. Collections other than the ".." entry get
                // a fixed icon by MRL type, and the ".." entry hides its icon.
                loadThumbnail(((ImageView) convertView.findViewById(android.R.id.icon1)), item.getImageUrl());
            } else if (!org.apache.commons.lang3.StringUtils.endsWith(item.getPath(), "..")) {
                setDefaultThumbnail(((ImageView) convertView.findViewById(android.R.id.icon1)), item.getMrl());
            } else {
                ((ImageView) convertView.findViewById(android.R.id.icon1)).setVisibility(View.GONE);
            }

            // The favorite marker is visible only for bookmarked items.
            if (item.isFavorite()) {
                convertView.findViewById(R.id.img_favorite).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.img_favorite).setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(final int groupPosition) {
            // Throws if groupPosition is past the end of childLists, unlike getItem, which catches
            // out-of-range positions.
            return this.childLists.get(groupPosition).size();
        }

        @Override
        public Object getGroup(final int groupPosition) {
            return this.groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.groups.size();
        }

        @Override
        public long getGroupId(final int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
            // Inflates a fresh header on every call. The text and the left drawable come from the
            // group map, where the drawable is a resource id stored under imageUrlKey.
            convertView = View.inflate(this.context, this.groupLayout, null);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText((String) this.groups.get(groupPosition).get(MultimediaItem.PropertyKeys.titleKey));
            ((TextView) convertView.findViewById(android.R.id.text1)).setCompoundDrawablesWithIntrinsicBounds(
                    (Integer) this.groups.get(groupPosition).get(MultimediaItem.PropertyKeys.imageUrlKey), 0, 0, 0);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            return true;
        }

        /**
         * Returns null instead of throwing when either index is out of range, for example a stale
         * position after the playlist shrank. onContextItemSelected checks for that null.
         */
        public MultimediaItem getItem(final int groupPosition, final int childPosition) {
            MultimediaItem item;
            try {
                item = this.childLists.get(groupPosition).get(childPosition);
            } catch (final IndexOutOfBoundsException e) {
                LOG.warn("failed to get child. ", e);
                item = null;
            }
            return item;
        }

        public Map<Integer, MultimediaItem> getSelectedItems() {
            return this.selectedItems;
        }

        /**
         * Does nothing when downloads are off. An empty URL clears the tag and hides the view. A
         * cache hit shows the bitmap at once. A cache miss picks a placeholder background from the
         * URL, clears the image and starts a CachedImageTask with the client's password.
         */
        void loadThumbnail(final ImageView imageView, final String url) {
            if (this.downloadImages) {
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(url)) {
                    imageView.setScaleType(ScaleType.CENTER_CROP);
                    final Bitmap thumbnail = MainActivity.getThumbnailCache().get(url);
                    if (thumbnail == null) {
                        // Takes the character code at the URL's midpoint modulo 3, so a given URL
                        // always gets the same placeholder. For example, "abc" has 'b' (98) at
                        // index 1, and 98 % 3 = 2 selects the blue background.
                        final int background = url.charAt(url.length()/2) % 3;
                        if (background == 0) {
                            imageView.setBackgroundDrawable(this.thumbBackground);
                        } else if (background == 1) {
                            imageView.setBackgroundDrawable(this.thumbRedBackground);
                        } else {
                            imageView.setBackgroundDrawable(this.thumbBlueBackground);
                        }
                        imageView.setImageDrawable(null);
                        imageView.setTag(url);
                        // On a cache miss, a URL containing "/art?" leaves its view hidden. The
                        // cache-hit branch below sets the view visible.
                        if (org.apache.commons.lang3.StringUtils.contains(url, "/art?")) {
                            imageView.setVisibility(View.GONE);
                        }
                        final ImageDownloadTask downloadTask = new CachedImageTask(imageView, MainActivity.getThumbnailCache(),
                                80, 60, getVlcClient().getPassword());
                        try {
                            // The task is queued only after execute succeeds. A
                            // RejectedExecutionException skips this thumbnail and leaves the queue
                            // unchanged.
                            downloadTask.execute(new String[] { url });
                            this.pendingTasks.add(downloadTask);
                            // With the cap of 15, adding the 16th task removes the first one,
                            // which is cancelled with interruption unless it has already finished.
                            if (this.pendingTasks.size() > this.maxPendingTasks) {
                                final AsyncTask task = this.pendingTasks.remove();
                                if (task.getStatus() != Status.FINISHED) {
                                    task.cancel(true);
                                }
                            }
                        } catch (final RejectedExecutionException e) {
                            // executor is full, the thumbnail is skipped
                        }
                    } else {
                        imageView.setImageBitmap(thumbnail);
                        imageView.setTag(url);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }else {
                    imageView.setTag("");
                    imageView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Replaces child lists by index, so itemLists must not hold more lists than the adapter
         * has groups, because List.set throws beyond the current size. The caller must then call
         * notifyDataSetChanged, as refreshPlaylist does.
         */
        public void updateData(final List<List<MultimediaItem>> itemLists) {
            for (int i  = 0; i < itemLists.size(); i++) {
                this.childLists.set(i, itemLists.get(i));
            }
        }

        public void setAllSelected(final boolean allSelected) {
            this.allSelected = allSelected;
        }

        /**
         * Used for collections. It shows a centred icon with no tag or background: file MRLs get
         * the collection icon, YouTube MRLs the YouTube icon, and any other MRL the app icon.
         */
        void setDefaultThumbnail(final ImageView imageView, final String url) {
            imageView.setScaleType(ScaleType.CENTER);
            imageView.setTag(null);
            imageView.setBackgroundDrawable(null);
            if (MultimediaItem.isFileMrl(url)) {
                imageView.setImageDrawable(this.collectionIcon);
            } else if (MultimediaItem.isYoutubeMrl(url)) {
                imageView.setImageDrawable(this.youtubeIcon);
            } else {
                imageView.setImageDrawable(this.defaultIcon);
            }
            imageView.setVisibility(View.VISIBLE);
        }

        public boolean isAllSelected() {
            return this.allSelected;
        }
    }
}
