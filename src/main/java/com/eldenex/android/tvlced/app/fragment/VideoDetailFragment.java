/*
 * Shows the details of one multimedia item and lets the user play, pause, enqueue, bookmark or
 * browse from it. onActivityCreated reads the preferences and starts loader 0 with the query from
 * setSearchQuery, so that query must be set first. onLoadFinished takes the channel and the item
 * from the result, reloadItem merges any stored favorite from the database, and updateViews fills
 * the views and syncs the play and enqueue controls with the VLC service playlist. While the
 * fragment is resumed, a local broadcast receiver and a content observer call updateViews and
 * reloadItem again. The pendingMrls set links the click handlers to updateViews: it marks items
 * whose play or enqueue request was accepted but that are not yet in the playlist.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.eldenex.android.commons.image.CachedImageTask;
import com.eldenex.android.commons.image.ImageDownloadTask;
import com.eldenex.android.commons.util.DisplayUtils;
import com.eldenex.android.commons.view.FixedViewFlipper;
import com.eldenex.android.commons.view.TouchMarkerListener;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.service.VlcService;
import com.eldenex.java.scan.DummyScanner;
import com.eldenex.java.scan.Scanner;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;

/**
 * A fragment representing a single Content detail screen.
 * <p/>
 * This fragment shows details about a single webdetail item, and contains a series of action buttons for 
 * appropriate interactions with the content.
 */
public abstract class VideoDetailFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks<List<MultimediaItem>> {
    private static final Logger logger = org.slf4j.LoggerFactory.getLogger(YoutubeDetailFragment.class);
    /**
     * MRLs whose play or enqueue request the activity accepted but that are not yet in the service
     * playlist. updateViews removes an MRL once the playlist holds it, and shows the enqueue
     * progress bar while the shown item's MRL is still here. Being a set, repeated clicks add
     * nothing new.
     */
    private final Set<String> pendingMrls = new HashSet<String>();
    /**
     * Database Helper to interact with the database.
     */
    protected DatabaseHelper databaseHelper;
    /**
     * Read only in onCreateLoader, which uses it as the loader's MRL. Later calls to
     * setSearchQuery do not affect a loader that already exists.
     */
    private String searchQuery;
    /**
     * The current multimedia item.
     */
    private MultimediaItem item;
    /**
     * Set in onActivityCreated. loadImage reads the download-images preference from it on every
     * call.
     */
    private SharedPreferences preferences;
    private ImageButton browseLeftButton;
    private ImageButton browseRightButton;
    private ImageButton playButton;
    private ImageButton enqueueButton;
    private ImageView backgroundImage;
    private ProgressBar enqueueProgress;
    private ProgressBar loadIndicator;
    private ImageView enqueuedIcon;
    private ImageView favoriteIcon;
    private TextView channelView;
    private RatingBar ratingBar;
    private TextView viewCountView;
    private TextView descriptionView;
    private TextView titleView;
    private ImageView channelImage;
    private FixedViewFlipper flipper;
    private ImageButton relatedButton;
    private ImageButton closeButton;
    /**
     * Set from outside through setPendingAction. After each load that sets an item, it is replayed
     * by clicking the play or enqueue button.
     */
    private AutoAction pendingAction;
    /**
     * Image that loadImage shows on the background view while the background image downloads.
     */
    private Drawable placeholderDrawable;
    /**
     * Receiver for broadcasts.
     */
    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VlcService.Broadcasts.playlistAction.equals(intent.getAction())) {
                updateViews();
            }
        }
    };

    /**
     * Loads an image into the given field via the {@link CachedImageTask}.
     */
    private void loadImage(ImageView field, String url, int width, int height, Integer placeholder, Drawable errorDrawable) {
        // Leaves the view untouched when the fragment is detached or the user turned image
        // downloads off. The preference counts as on when it has never been set.
        if (getActivity() == null || !preferences.getBoolean(getActivity().getString(R.string.pref_download_images), true)) {
            return;
        }

        // A null or empty URL hides the view and sets its tag to "". An empty image URL then
        // matches the tag in updateViews and is not loaded again.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(url)) {
            field.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The activity's in-memory cache is keyed by URL. A hit is shown at once, and no
            // download starts.
            Bitmap myBitmap = ((MainActivity) getActivity()).getImageCache().get(url);
            if (myBitmap == null) {
                // On a cache miss, the placeholder resource becomes the background and
                // errorDrawable becomes the image until the download finishes. The tag records the
                // URL so updateViews does not start the same load again.
                if (placeholder != null)
                    field.setBackgroundResource(placeholder);
                field.setImageDrawable(errorDrawable);
                field.setTag(url);
                ImageDownloadTask imageDownloadTask = new CachedImageTask(field, MainActivity.getImageStore(), width, height, "");
                try {
                    // The executor may refuse the task when it is full. The refusal is ignored, so
                    // the view keeps its placeholder.
                    imageDownloadTask.execute(url);
                } catch (RejectedExecutionException e1) {
                    // no worries.
                }
            } else {
                field.setImageBitmap(myBitmap);
                field.setTag(url);
                field.setVisibility(View.VISIBLE);
            }
        } else {
            field.setTag("");
            field.setVisibility(View.GONE);
        }
    }

    /**
     * Shows youtube results related to the given item.
     */
    private void showRelated(MultimediaItem item) {
        // The shown item's MRL is the search source and its title is the search term. The results
        // are added to the right column with this fragment hidden and on the back stack, so Back
        // returns here.
        YoutubeFragment fragment = new YoutubeFragment();
        fragment.setSearchSource(item.getMrl());
        fragment.setSearchTerm(item.getTitle());
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().add(R.id.rightColumn, fragment, "youtube").hide(this).addToBackStack(null).commit();
        }
    }

    /**
     * Takes the loaded item and its channel, sets them to the details and sets the respective UI fields.
     *
     * @param result The loaded item, channel set.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<MultimediaItem>> loader, List<MultimediaItem> result) {
        // The flipper switches to child 1 and the spinner hides before the result is checked, so
        // an empty or failed load still leaves the loading state.
        flipper.setDisplayedChild(1);
        loadIndicator.setVisibility(View.GONE);
        if (result == null || result.isEmpty()) {
            Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
            return;
        }

        // Needs at least three entries. Index 0 becomes the channel and index 1 the shown item;
        // for example, [channel, video, more] shows the video under that channel. A list of one or
        // two entries changes nothing and shows no toast.
        if (result.size() > 2) {
            item = result.get(1);
            item.setChannel(result.get(0));

            // reloadItem runs before the pending action so the buttons' click handlers see the
            // favorite state and ids.
            reloadItem();
            if (pendingAction != null) {
                // The action is replayed through performClick, so it passes through the same
                // checks as a user click.
                switch (pendingAction) {
                    case PLAY:
                        playButton.performClick();
                        break;
                    case ENQUEUE:
                        enqueueButton.performClick();
                        break;
                    default:
                }
            }
        }
    }

    /**
     * No data from the loader is held here apart from item, which stays as it is after a reset.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<MultimediaItem>> loader) {

    }

    /**
     * initializes the youtube task, which loads task detail data.
     */
    @Override
    public android.support.v4.content.Loader<List<MultimediaItem>> onCreateLoader(int id, Bundle args) {
        // Only id 0 is handled. Any other id returns null.
        YoutubeSearchLoader loader = null;
        switch (id) {
            case 0:
                loader = new YoutubeSearchLoader(getActivity());
                loader.setMrl(searchQuery);
                break;
        }
        return loader;
    }

    /**
     * @return a {@link com.eldenex.java.scan.DummyScanner} whenever there is no activity to obtain a real client, otherwise a real {@link Scanner}.
     */
    protected Scanner getVlcClient() {
        // Returns a DummyScanner when the fragment is not added, has no activity, or the activity
        // has no client. Callers can then send commands without null checks, and each fallback
        // writes an error log entry.
        if (isAdded() && getActivity() != null && ((MainActivity) getActivity()).getVlcClient() != null)
            return ((MainActivity) getActivity()).getVlcClient();
        else {
            logger.error("Failed to obtain Vlc Client! Sending dummy command");
            return new DummyScanner();
        }
    }


    /**
     * Defines what should be sent to perform a background search.
     */
    public void setSearchQuery(String query) {
        // Must be called before onActivityCreated starts loader 0, because onCreateLoader reads
        // this value only once.
        searchQuery = query;
    }

    /**
     * Loads existing favorites from the database and synchronizes them to the current item. If not favorite, the item is cleared from it's
     * ID and the favorite is removed.
     */
    public void reloadItem() {
        if (item != null) {
            try {
                // Looks for the first stored row with the same MRL whose favorite flag is true.
                // Non-favorite rows with that MRL are not matched.
                MultimediaItem favorite = databaseHelper.getMultimediaItemDao().queryBuilder()
                        .where().eq(MultimediaItem.PropertyKeys.mrlKey, item.getMrl()).and().eq(MultimediaItem.PropertyKeys.favoriteKey, true)
                        .queryForFirst();
                if (favorite != null) {
                    // The stored row gets the shown item's playlist id, current flag and channel
                    // before MultimediaItem.copy is called with both objects.
                    favorite.setPlaylistId(item.getPlaylistId());
                    favorite.setCurrent(item.isCurrent());
                    favorite.setChannel(item.getChannel());
                    MultimediaItem.copy(favorite, item);
                } else {
                    // With no favorite row, the id is cleared and the favorite flag is reset. The
                    // context menu then offers "add bookmark", and the favorite icon hides.
                    item.setId(null);
                    item.setFavorite(false);
                }


            } catch (SQLException e) {
                // If the query fails, the item keeps its previous state, and updateViews below
                // still runs.
                logger.error("failed to read favorites for base path");
            }
        }
        // Runs even when item is null, in which case updateViews returns at once.
        updateViews();
    }

    /**
     * Reads the preferences and the placeholder image, starts loading the item and obtains the database helper.
     *
     * @param savedInstanceState Passed to the super class.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getBaseContext());
        // If the first drawable lookup throws, the app icon becomes the placeholder for the
        // background image.
        try {
            placeholderDrawable = getResources().getDrawable(R.drawable.udjat);
        } catch (Exception e) {
            placeholderDrawable = getResources().getDrawable(R.drawable.icon);
        }
        // Starts loader 0 with this fragment as its callbacks. The result reaches onLoadFinished,
        // which needs the views created in onCreateView.
        getLoaderManager().initLoader(0, new Bundle(), VideoDetailFragment.this);
        // Paired with OpenHelperManager.releaseHelper in onDestroy. ORMLite counts these
        // acquisitions and releases.
        databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
    }


    /**
     * @return the group id for the context menu.
     */
    private int getContextMenuGroupId() {
        // A resource id reused as a menu group id. onContextItemSelected acts only on items in
        // this group.
        return R.integer.context_menu_webdetail;
    }

    /**
     * Stores copies of the selected items as bookmarks in the database, unless bookmarks are forbidden.
     * Notifies changes in the appropriate URI.
     */
    private void addBookmarks(List<MultimediaItem> selectedItems) {
        // When the resource flag forbids web bookmarks, an AboutDialogFragment2 is shown instead,
        // and nothing is stored.
        if (getActivity().getResources().getBoolean(R.bool.forbidBookmarksWeb)) {
            AboutDialogFragment2.newInstance().show(getFragmentManager(), null);
        } else {
            for (MultimediaItem itemToAdd : selectedItems) {
                // The check reads the shown item's flag. Callers here pass only the shown item, so
                // an item that is already a favorite is not stored twice.
                if (!item.isFavorite()) {
                    // The stored copy is a favorite, is not current and has no playlist id,
                    // because playlist state comes from the service at display time.
                    MultimediaItem bookmark = MultimediaItem.newFromMultimediaItem(itemToAdd);
                    bookmark.setFavorite(true);
                    bookmark.setCurrent(false);
                    bookmark.setPlaylistId(null);
                    // Any image URL containing "/art" is stored as ""; other URLs are kept. For
                    // example, a thumbnail path ending in "/art/cover" is saved empty. The same
                    // rule applies to both thumbnail URLs.
                    bookmark.setImageUrl(org.apache.commons.lang3.StringUtils.contains(bookmark.getImageUrl(), "/art") ? "" : bookmark.getImageUrl());
                    bookmark.setThumbnailHqUrl(org.apache.commons.lang3.StringUtils.contains(bookmark.getThumbnailHqUrl(), "/art") ? "" : bookmark.getThumbnailHqUrl());
                    bookmark.setThumbnailSqUrl(org.apache.commons.lang3.StringUtils.contains(bookmark.getThumbnailSqUrl(), "/art") ? "" : bookmark.getThumbnailSqUrl());
                    try {
                        // create assigns the new row's id. The shown item takes that id and the
                        // favorite flag, so it now matches the stored bookmark.
                        databaseHelper.getMultimediaItemDao().create(bookmark);
                        item.setFavorite(true);
                        item.setId(bookmark.getId());
                        // trigger an update.
                        getActivity().getContentResolver().notifyChange(MultimediaItem.CONTENT_URI, null);
                    } catch (SQLException e) {
                        // After a failure, the shown item stays non-favorite and no change
                        // notification is sent.
                        logger.warn("Failed to bookmark " + itemToAdd.getTitle(), e);
                    }
                }
            }
        }
    }

    /**
     * Deletes the given bookmarks from the database and notifies changes in the appropriate URI.
     */
    private void removeBookmarks(List<MultimediaItem> itemsToRemove) {
        try {
            // Rows are deleted for the given items. The notification below reaches the content
            // observer, whose reloadItem then finds no favorite row and clears the item's id and
            // flag.
            databaseHelper.getMultimediaItemDao().delete(itemsToRemove);
            getActivity().getContentResolver().notifyChange(MultimediaItem.CONTENT_URI, null);

        } catch (SQLException e) {
            logger.warn("Failed to delete bookmark", e);
        }
    }

    /**
     * Contains the cases, if an item is in the playlist or not, as well as adding and removing bookmarks.
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // Handles only items from this fragment's group, and only once an item is loaded.
        // Everything else goes to the superclass.
        if (getContextMenuGroupId() == item.getGroupId() && this.item != null) {
            switch (item.getItemId()) {
                case R.integer.context_menu_browse_play:
                    // Play on the current item toggles pause. Otherwise the activity is asked to
                    // play it, and if it accepts, the MRL becomes pending so the progress bar
                    // shows until the playlist broadcast arrives.
                    if (this.item.isCurrent()) {
                        getVlcClient().togglePause();
                    } else if (((MainActivity) getActivity()).playItem(this.item)) {
                        pendingMrls.add(this.item.getMrl());
                        updateViews();
                    }
                    result = true;
                    break;
                case R.integer.context_menu_browse_enqueue:
                    if (((MainActivity) getActivity()).enqueueItem(this.item)) {
                        pendingMrls.add(this.item.getMrl());
                        updateViews();
                    }
                    result = true;
                    break;
                case R.integer.context_menu_browse_remove_playlist:
                    // Remove has an effect only when the item has a playlist id; otherwise the
                    // selection is just consumed.
                    if (this.item.getPlaylistId() != null)
                        getVlcClient().deleteItem(this.item.getPlaylistId().intValue());
                    result = true;
                    break;
                case R.integer.context_menu_browse_related:
                    showRelated(this.item);
                    result = true;
                    break;
                case R.integer.context_menu_browse_add_bookmark:
                    addBookmarks(Arrays.asList(this.item));
                    result = true;
                    break;
                case R.integer.context_menu_browse_remove_bookmark:
                    removeBookmarks(Arrays.asList(this.item));
                    result = true;
                    break;
                // Ids not listed here, such as the share entry, go to the superclass.
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Loads the context menu for the selected item and configures the menu according to parameters.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Collections get no play or enqueue entries. The order values 2, 3, 4, 5 and 7 place
        // play, enqueue or remove, related, share and the bookmark entry in that order.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (this.item != null) {
            if (!this.item.isCollection()) {
                // An item already in the playlist gets play or pause, chosen by its current flag,
                // and remove. Other items get play and enqueue.
                if (this.item.getPlaylistId() != null) {
                    if (this.item.isCurrent()) {
                        menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_play, 2, R.string.pause);
                    } else {
                        menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_play, 2, R.string.play);
                    }
                    menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_remove_playlist, 3, R.string.remove_playlist);
                } else {
                    menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_play, 2, R.string.play);
                    menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_enqueue, 3, R.string.enqueue);
                }
            }
            menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_related, 4, R.string.menu_search_related_title);
            // Only one bookmark entry appears, chosen by the favorite flag that reloadItem keeps
            // in step with the database.
            if (this.item.isFavorite()) {
                menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_remove_bookmark, 7, R.string.remove_bookmark);
            } else {
                menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_add_bookmark, 7, R.string.add_bookmark);
            }

            // Share is offered only for MRLs that MultimediaItem.isWebMrl accepts.
            if (MultimediaItem.isWebMrl(this.item.getMrl())) {
                menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_share, 5, R.string.share_via);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the container argument is not used.
        View rootView = inflater.inflate(R.layout.fragment_youtube_video_detail, null);
        // One listener instance is shared by the title, channel image and all the buttons.
        final TouchMarkerListener touchListener = new TouchMarkerListener();
        backgroundImage = (ImageView) rootView.findViewById(R.id.imgBg);

        titleView = (TextView) rootView.findViewById(R.id.textView2);
        titleView.setOnTouchListener(touchListener);
        titleView.setVisibility(View.VISIBLE);
        // A long press on the title opens the context menu built in onCreateContextMenu. A plain
        // click is forwarded to the enqueue button.
        registerForContextMenu(titleView);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enqueueButton.performClick();
            } // forward click to enqueue.
        });
        descriptionView = (TextView) rootView.findViewById(R.id.txtDescription);
        // Web URLs in the description become tappable links that LinkMovementMethod opens.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        descriptionView.setAutoLinkMask(Linkify.WEB_URLS);
        descriptionView.setLinksClickable(true);

        viewCountView = (TextView) rootView.findViewById(R.id.textView5);
        // Stays blank until updateViews has a positive view count to show.
        viewCountView.setText("");

        channelView = (TextView) rootView.findViewById(R.id.txtFrom);
        channelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the channel name acts exactly like a tap on the channel image.
                channelImage.performClick();
            }
        });
        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingVideo);
        enqueueProgress = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        enqueuedIcon = (ImageView) rootView.findViewById(R.id.img_enqueued);
        favoriteIcon = (ImageView) rootView.findViewById(R.id.img_favorite);
        loadIndicator = (ProgressBar) rootView.findViewById(R.id.load_indicator);
        channelImage = (ImageView) rootView.findViewById(R.id.imageView2);
        channelImage.setOnTouchListener(touchListener);
        channelImage.setOnClickListener(new View.OnClickListener() {
            // Opens a search for the channel's MRL and title, with fade animations and this
            // fragment hidden on the back stack. It does nothing unless the service is bound and a
            // loaded item has a channel.
            @Override
            public void onClick(View view) {
                // open the channel screen if available.
                if (((MainActivity) getActivity()).getVlcService() != null && item != null
                        && item.getChannel() != null) {

                    YoutubeFragment fragment = new YoutubeFragment();
                    fragment.setSearchSource(item.getChannel().getMrl());
                    fragment.setSearchTerm(item.getChannel().getTitle());
                    getFragmentManager().beginTransaction().setCustomAnimations(
                            android.R.anim.fade_in,
                            android.R.anim.fade_out)
                            .addToBackStack(null).hide(VideoDetailFragment.this)
                            .add(R.id.rightColumn, fragment, "youtube").commit();
                }
            }
        });
        flipper = (FixedViewFlipper) rootView.findViewById(R.id.flipPrimary);
        // consume all clicks for the view behind.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        closeButton = (ImageButton) rootView.findViewById(R.id.imageButton1);
        closeButton.setOnTouchListener(touchListener);
        // POP_BACK_STACK_INCLUSIVE with a null name pops every back-stack entry. The activity also
        // finishes when it was started by SEND, or by VIEW with data.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close the details, and the activity if it was started to send or view an item.
                if (getFragmentManager() != null) {
                    getFragmentManager().beginTransaction().hide(VideoDetailFragment.this).commit();
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                if (getActivity() != null && getActivity().getIntent() != null) {
                    if (Intent.ACTION_SEND.equals(getActivity().getIntent().getAction()) ||
                            (Intent.ACTION_VIEW.equals(getActivity().getIntent().getAction()) &&
                                    getActivity().getIntent().getData() != null)) {
                        getActivity().finish();
                    }
                }
            }
        });
        browseLeftButton = (ImageButton) rootView.findViewById(R.id.ibtn_browse_left);
        browseLeftButton.setOnTouchListener(touchListener);
        browseRightButton = (ImageButton) rootView.findViewById(R.id.ibtn_browse_right);
        browseRightButton.setOnTouchListener(touchListener);
        // Shows the playlist in the right column, with this fragment hidden and on the back stack.
        browseLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // show the playlist instead of the details
                if (getFragmentManager() != null) {
                    getFragmentManager().beginTransaction().addToBackStack(null).hide(VideoDetailFragment.this)
                            .add(R.id.rightColumn, new PlaylistFragment2(), "playlist").commit();
                }
            }
        });

        // Shows the favorites screen in the same way, tagged "favorites".
        browseRightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // show the favorites instead of the details
                if (getFragmentManager() != null) {
                    getFragmentManager().beginTransaction().addToBackStack(null).hide(VideoDetailFragment.this)
                            .add(R.id.rightColumn, new BannerFragment(), "favorites").commit();
                }
            }
        });
        playButton = (ImageButton) rootView.findViewById(R.id.imageButton2);
        playButton.setOnTouchListener(touchListener);
        // If the activity's playlist already holds the MRL, the button toggles pause on the
        // current item or plays the stored playlist id. Otherwise the activity is asked to play
        // the item, and if it accepts, the MRL is marked pending.
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (item != null && getActivity() != null) {
                    MultimediaItem current = ((MainActivity) getActivity()).getPlaylist().getItemsByMrl()
                            .get(item.getMrl());
                    if (current != null) {
                        if (current.isCurrent()) {
                            getVlcClient().togglePause();
                        } else {
                            getVlcClient().playItem(current.getPlaylistId());
                        }
                    } else if (((MainActivity) getActivity()).playItem(item)) {
                        pendingMrls.add(item.getMrl());
                        updateViews();
                    }
                }
            }

        });
        enqueueButton = (ImageButton) rootView.findViewById(R.id.imageButton3);
        enqueueButton.setOnTouchListener(touchListener);
        // Enqueues only a non-collection item and only while the service is bound. An accepted
        // request marks the MRL pending so the progress bar shows.
        enqueueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VlcService service = ((MainActivity) getActivity()).getVlcService();
                if (item != null && service != null && !item.isCollection()) {
                    if (((MainActivity) getActivity()).enqueueItem(item)) {
                        pendingMrls.add(item.getMrl());
                        updateViews();
                    }
                }
            }
        });
        relatedButton = (ImageButton) rootView.findViewById(R.id.imageButton5);
        relatedButton.setOnTouchListener(touchListener);
        // Same search as the related context menu entry, but with fade animations.
        relatedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (item != null) {
                    YoutubeFragment fragment = new YoutubeFragment();
                    fragment.setSearchSource(VideoDetailFragment.this.item.getMrl());
                    fragment.setSearchTerm(VideoDetailFragment.this.item.getTitle());
                    getFragmentManager().beginTransaction().setCustomAnimations(
                            android.R.anim.fade_in,
                            android.R.anim.fade_out).hide(VideoDetailFragment.this)
                            .addToBackStack(null)
                            .add(R.id.rightColumn, fragment, "youtube").commit();
                }
            }
        });
        return rootView;
    }

    /**
     * Updates the views with the information of the current item and its state in the playlist.
     */
    private void updateViews() {
        // Does nothing while detached or before an item is loaded.
        if (getActivity() != null && item != null) {

            titleView.setText(item.getTitle());
            descriptionView.setText(item.getDescription());
            // Formatted in the default locale, for example 1234567 becomes "1,234,567" in a US
            // locale. A zero or negative count shows as blank.
            viewCountView.setText(
                    item.getViewCount() > 0 ? NumberFormat.getInstance().format(
                            item.getViewCount()) : "");

            // The channel here is the entry that onLoadFinished attached from the first result
            // element.
            channelView.setText(item.getChannel().getTitle());
            channelView.setVisibility(View.VISIBLE);
            // Any rating above 0.01 is shown. INVISIBLE hides the bar but keeps its space in the
            // layout.
            if (item.getRating() > 0.01f) {
                ratingBar.setRating(item.getRating());
                ratingBar.setVisibility(View.VISIBLE);
            } else {
                ratingBar.setVisibility(View.INVISIBLE);
            }
            if (item.isFavorite()) {
                favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                favoriteIcon.setVisibility(View.GONE);
            }
            // Reloads only when the URL differs from the view's tag. A tag that was never set
            // compares as "null" through the string concatenation.
            if (!org.apache.commons.lang3.StringUtils.equals(item.getChannel().getImageUrl(),
                    "" + channelImage.getTag())) {
                loadImage(channelImage, item.getChannel().getImageUrl(), 60,
                        40, R.drawable.bg_thumb, null);
            }
            // Set Thumbnail
            if (!org.apache.commons.lang3.StringUtils.equals(item.getImageUrl(), "" + backgroundImage.getTag())) {
                // The width is the display width minus one fifteenth, for example 1920 - 128 =
                // 1792. Integer.MAX_VALUE is passed as the height.
                int width = 400;
                if (getActivity() != null) {
                    Point size = DisplayUtils.getDisplaySize(getActivity());
                    width = size.x - size.x / 15;
                }
                loadImage(backgroundImage, item.getImageUrl(), width,
                        Integer.MAX_VALUE, null, placeholderDrawable);
            }
            // Playlist state comes from the service here, while the play button reads the
            // activity's playlist. With no service bound, the playlist controls keep their
            // previous state.
            VlcService service = ((MainActivity) getActivity()).getVlcService();
            if (service != null) {
                MultimediaItem playlistItem = service.getPlaylist().getItemsByMrl()
                        .get(item.getMrl());
                // An item in the playlist takes its playlist id and current flag. The enqueue
                // button gives way to the enqueued icon, the pending mark and progress bar are
                // cleared, and the play icon shows pause for the current item.
                if (playlistItem != null) {
                    item.setPlaylistId(playlistItem.getPlaylistId());
                    item.setCurrent(playlistItem.isCurrent());
                    enqueueButton.setVisibility(View.GONE);
                    enqueuedIcon.setVisibility(View.VISIBLE);
                    enqueueProgress.setVisibility(View.GONE);
                    pendingMrls.remove(item.getMrl());
                    if (playlistItem.isCurrent()) {
                        playButton.setImageResource(R.drawable.ic_action_pause);
                    } else {
                        playButton.setImageResource(R.drawable.ic_action_play);
                    }
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    // An item not in the playlist has its playlist id and current flag reset. Play
                    // and enqueue are shown unless it is a collection, and the progress bar is
                    // shown while its MRL is still pending.
                    if (!item.isCollection()) {
                        playButton.setVisibility(View.VISIBLE);
                        enqueueButton.setVisibility(View.VISIBLE);
                    } else {
                        playButton.setVisibility(View.GONE);
                        enqueueButton.setVisibility(View.GONE);
                    }
                    playButton.setImageResource(R.drawable.ic_action_play);
                    item.setPlaylistId(null);
                    item.setCurrent(false);
                    enqueuedIcon.setVisibility(View.GONE);
                    if (pendingMrls.contains(item.getMrl()))
                        enqueueProgress.setVisibility(View.VISIBLE);

                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the helper taken in onActivityCreated so ORMLite's reference count stays
        // balanced.
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    /**
     * Unregisters the broadcast receiver and the content observer when leaving the fragment.
     */
    @Override
    public void onPause() {
        // Undoes both registrations made in onResume, so no callbacks arrive while the fragment is
        // paused.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playbackReceiver);
        getActivity().getContentResolver().unregisterContentObserver(
                contentObserver);
        super.onPause();
    }

    /**
     * Registers the broadcast receiver to capture changes in the playlist and the content observer to capture
     * changes in the bookmarks, and display them in the detail view.
     */

    @Override
    public void onResume() {
        // Registers for three service actions, although the receiver redraws only on the playlist
        // action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(VlcService.Broadcasts.playlistAction);
        filter.addAction(VlcService.Broadcasts.statusAction);
        filter.addAction(VlcService.Broadcasts.connectionLostAction);
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playbackReceiver, filter);
        // With notifyForDescendants true, bookmark changes under the content URI made here or
        // elsewhere trigger reloadItem.
        getActivity().getContentResolver().registerContentObserver(
                MultimediaItem.CONTENT_URI, true, contentObserver);

        super.onResume();
    }

    /**
     * Takes effect the next time a load finishes with an item, when the matching button is clicked
     * automatically.
     */
    public void setPendingAction(AutoAction pendingAction) {
        this.pendingAction = pendingAction;
    }

    /**
     * Captures when the database behind the content changes.
     */
    private final ContentObserver contentObserver = new ContentObserver(
            new Handler()) {
        // The Handler is created with the fragment on the constructing thread's looper, and change
        // callbacks run there. Each change reloads the favorite state from the database.
        @Override
        public void onChange(boolean selfChange) {
            reloadItem();
        }
    };

    /**
     * Automatic actions that take place, when the fragment was instantiated.
     */
    public enum AutoAction {
        /**
         * Replayed after loading as a click on the play button.
         */
        PLAY,
        /**
         * Replayed after loading as a click on the enqueue button.
         */
        ENQUEUE
    }
}
