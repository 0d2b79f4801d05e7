/*
 * Shows the multimedia items of one category from the local ORMLite database as an expandable list
 * with three fixed groups, and lets the user play, enqueue, bookmark, share or remove them through
 * a remote player client. populateGroups builds the group cursor and the adapter.
 * onActivityCreated then starts loaders 0, 1 and 2, and onLoadFinished hands each result to one
 * group as its children cursor: loader 1 feeds group 0 (favorites), loader 0 feeds group 1 (plain
 * category items) and loader 2 feeds group 2 (history). BrowseState holds per-adapter display
 * flags, the selection map and a bounded queue of thumbnail downloads. Every play and enqueue path
 * shares pendingItems.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.support.extras.OrmliteCursorLoader;
import com.j256.ormlite.field.DatabaseFieldConfig;
import com.eldenex.android.commons.fragment.ExpandableListFragment;
import com.eldenex.android.commons.image.CachedImageTask;
import com.eldenex.android.commons.image.ImageDownloadTask;
import com.eldenex.android.commons.view.FixedViewFlipper;
import com.eldenex.android.commons.view.TouchMarkerListener;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.domain.MultimediaItem.PropertyKeys;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.domain.ormlite.MultimediaItemDao;
import com.eldenex.android.tvlced.app.service.VlcService;
import com.eldenex.java.scan.DummyScanner;
import com.eldenex.java.scan.Scanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;

/**
 * Subclasses only need to be concrete; all list, loader and menu behaviour lives here. The
 * fragment is its own LoaderCallbacks, so onCreateLoader, onLoadFinished and onLoaderReset all
 * dispatch on the loader id (0, 1 or 2) and translate it to a group position through a fixed
 * mapping that must stay the same in both callbacks.
 */
public abstract class FavoritesFragment extends ExpandableListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(PlaylistFragment2.class);

    /**
     * Image URLs containing this marker get their view set to GONE while the thumbnail download is
     * still pending, so rows without a cached image do not show an empty coloured box for it.
     */
    private static final CharSequence ART_MARKER = "/art?";

    /**
     * Per-adapter display state read by ItemViewBinder and bindChildView. It caches drawables once
     * per adapter, so binding a row never reloads resources. It also keeps the multi-selection map
     * keyed by MRL and the flags that decide which row indicators are shown. One instance is
     * created in the BrowseTreeAdapter constructor and reached through getState().
     */
    public class BrowseState {

        final Map<String, MultimediaItem> selectedItems = new HashMap<String, MultimediaItem>();
        final Map<String, MultimediaItem> historyItems = new HashMap<String, MultimediaItem>();
        final Map<String, MultimediaItem> queuedItems = new HashMap<String, MultimediaItem>();
        String searchFilter = "";

        /**
         * Reads the image-download preference once, defaulting to true when it was never set, so
         * toggling the setting only takes effect for a newly built adapter. maxPendingTasks of 15
         * caps how many thumbnail tasks loadThumbnail keeps track of at a time.
         */
        public BrowseState (final Context context) {
            this.downloadImages = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getBoolean(context.getString(R.string.pref_download_images),true);
            this.defaultIcon = context.getResources().getDrawable(R.drawable.icon);
            this.collectionIcon = context.getResources().getDrawable(R.drawable.ic_action_collection);
            this.youtubeIcon = context.getResources().getDrawable(R.drawable.yt_icon);
            this.enqueuedBackground = context.getResources().getDrawable(R.drawable.faint_green);
            this.thumbBackground = context.getResources().getDrawable(R.drawable.bg_thumb);
            this.thumbRedBackground = context.getResources().getDrawable(R.drawable.bg_thumb_red);
            this.thumbBlueBackground = context.getResources().getDrawable(R.drawable.bg_thumb_blue);
            this.context = context;
            this.maxPendingTasks = 15;
        }

        /**
         * Prints a number of seconds as a clock-like value, with minutes and seconds zero-padded
         * to two digits. ItemViewBinder first normalizes the seconds into hours, minutes and
         * seconds; for example 3725 becomes 1 hour, 2 minutes and 5 seconds, so minutes and
         * seconds print as 02 and 05 after the hour.
         */
        public final org.joda.time.format.PeriodFormatter durationFormatter = new org.joda.time.format.PeriodFormatterBuilder()
                .appendHours().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2)
                .appendMinutes().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2)
                .appendSeconds().toFormatter();

        /**
         * FIFO of image tasks started by loadThumbnail, oldest at the head. When it grows past
         * maxPendingTasks, the head is removed and cancelled, so fast scrolling does not pile up
         * downloads for rows that are no longer visible.
         */
        private final Queue<AsyncTask> pendingTasks = new LinkedList<AsyncTask>();
        final boolean downloadImages;
        final Drawable defaultIcon;
        final Drawable collectionIcon;
        final Drawable youtubeIcon;
        final Drawable enqueuedBackground;
        final Drawable thumbBackground;
        final android.graphics.drawable.Drawable thumbRedBackground;
        final Drawable thumbBlueBackground;
        boolean showEnqueued;
        boolean showCounts;
        boolean selectionEnabled;
        final Context context;
        private int maxPendingTasks;

        /**
         * Shows a local icon instead of a downloaded thumbnail, choosing it by MRL kind. The
         * condition groups as (content MRL other than one specific bookmark MRL) or (one specific
         * feed URL), which gives the default icon. A file MRL gives the collection icon, and a
         * Youtube MRL or that same excluded bookmark MRL gives the Youtube icon. Anything else
         * falls back to the default icon. The tag and background are reset first so a recycled
         * view keeps nothing from an earlier download.
         */
        void setPlaceholder (final ImageView imageView, final String mrl) {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setTag(null);
            imageView.setBackgroundDrawable(null);
            if (MultimediaItem.isContentMrl(mrl)
                    && !"content://com.eldenex.android.vlccontrol/bookmarks/Youtube".equals(mrl)
                    || "http://gdata.youtube.com/feeds/api/users/sampleuser/playlists?v=2&alt=jsonc".equals(mrl)) {
                imageView.setImageDrawable(defaultIcon);
            } else if (MultimediaItem.isFileMrl(mrl)){
                imageView.setImageDrawable(collectionIcon);
            } else
                if (MultimediaItem.isYoutubeMrl(mrl)
                        || "content://com.eldenex.android.vlccontrol/bookmarks/Youtube".equals(mrl)) {
                imageView.setImageDrawable(youtubeIcon);
            } else {
                imageView.setImageDrawable(defaultIcon);
            }
            // Padding and CENTER_INSIDE leave a margin around the small icon, and the view is
            // forced VISIBLE because earlier binds may have hidden it.
            imageView.setPadding(5,5,5,5);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setVisibility(View.VISIBLE);
        }

        /**
         * Does nothing at all when image downloading is disabled, leaving the view as it was. An
         * empty URL hides the view and tags it with an empty string. One specific thumbnail URL is
         * replaced by the placeholder. A bitmap already in the shared cache is shown at once.
         * Otherwise a coloured background is shown while a CachedImageTask fetches an 80 by 60
         * image using the client's password.
         */
        private void loadThumbnail (final ImageView imageView, final String url) {
            if (downloadImages) {
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(url) ) {
                    if (org.apache.commons.lang3.StringUtils.equals(url,
                            "http://i1.ytimg.com/i/oVtMlNSiCAc5JvoEZjELhg/mq1.jpg?v=50131315")) {
                        setPlaceholder(imageView, "");
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setPadding(0,0,0,0);
                        final Bitmap bitmap = MainActivity.getBitmapCache().get(url);
                        if (bitmap == null) {
                            // pick one of three placeholder backgrounds from the url
                            final int bg = url.charAt(url.length()/2) % 3;
                            if(bg == 0) {
                                imageView.setBackgroundDrawable(thumbBackground);
                            } else if(bg == 1) {
                                imageView.setBackgroundDrawable(thumbRedBackground);
                            } else {
                                imageView.setBackgroundDrawable(thumbBlueBackground);
                            }
                            imageView.setImageDrawable(null);
                            // The tag records which URL the view currently expects. This matters
                            // because list rows are recycled while downloads are still running.
                            imageView.setTag(url);
                            if( org.apache.commons.lang3.StringUtils.contains(url, ART_MARKER)) {
                             imageView.setVisibility(View.GONE);
                            }
                            final ImageDownloadTask imageDownloadTask = new CachedImageTask(imageView,
                                    MainActivity.getBitmapCache(),80,60,getVlcClient().getPassword());
                            try {
                                imageDownloadTask.execute(url);
                                // The task is queued only after execute succeeds. If the executor
                                // rejects it, the exception skips both the add and the eviction,
                                // and the view just keeps its coloured background.
                                pendingTasks.add(imageDownloadTask);
                                // With the limit of 15, adding a 16th task removes the oldest one.
                                // That task is cancelled only if it has not finished, so completed
                                // tasks are simply dropped from the queue.
                                if (pendingTasks.size() > maxPendingTasks) {
                                    final AsyncTask otask = pendingTasks.remove();
                                    if (otask.getStatus() != AsyncTask.Status.FINISHED) {
                                        otask.cancel(true);
                                    }
                                }
                            } catch (RejectedExecutionException ree) {
                                // ignore
                            }
                        } else {
                            imageView.setImageBitmap(bitmap);
                            imageView.setTag(url);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    imageView.setTag("");
                    imageView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * The flag set here is read by ItemViewBinder for the favorite column. When false, that
         * indicator is hidden on every row; when true, it shows for rows with a non-zero favorite
         * value. populateGroups sets it to true only for "/Radio/" categories.
         */
        public void setActive(boolean active) {
            this.showCounts = active;
        }

        /**
         * When set, bindChildView shows the enqueued marker on rows whose MRL is in the player's
         * playlist. populateGroups always turns it on.
         */
        public void setShowEnqueuedFlag(boolean showQueued) {
            this.showEnqueued = showQueued;
        }

        public Map<String, MultimediaItem> getSelectedItems() {
            return selectedItems;
        }

        public boolean getSelectionEnabled() {
            return this.selectionEnabled;
        }

        /**
         * Turning selection off also empties selectedItems, so a later selection starts empty.
         * Turning it on leaves the map as it is.
         */
        public void setSelectionEnabled(boolean selectionEnabled) {
            if (!selectionEnabled) {
                this.selectedItems.clear();
            }
            this.selectionEnabled = selectionEnabled;
        }

    }

    /**
     * SimpleCursorTreeAdapter whose group cursor is the fixed MatrixCursor from populateGroups.
     * Child cursors are not queried per group; the loaders push them in through setChildrenCursor.
     * The custom binder and bindChildView together decide every child view's look from the current
     * row, the player's playlist and the BrowseState.
     */
    public class BrowseTreeAdapter extends SimpleCursorTreeAdapter {

        /**
         * Maps child columns to views. Each handled column returns true, so the adapter's default
         * text or image binding is skipped for it; returning false hands the column back to that
         * default binding.
         */
        class ItemViewBinder implements SimpleCursorTreeAdapter.ViewBinder {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Once the fragment is detached there is no activity to reach the playlist
                // through, so every column falls back to default binding.
                if (getActivity() == null ) {
                    return false;
                }
                final VlcService.Playlist2 playlist = ((MainActivity) getActivity()).getPlaylist();

                // The title uses the "current" style when the player's playlist has an item with
                // this row's MRL that is marked current. It is cut to 120 characters by
                // StringUtils.abbreviate, which ends shortened text with an ellipsis.
                if (columnIndex == cursor
                        .getColumnIndex(PropertyKeys.titleKey)) {
                    if (cursor
                            .getColumnIndex(PropertyKeys.mrlKey)>=0) {
                        final MultimediaItem mms = playlist
                                .getItemsByMrl()
                                .get(cursor.getString(cursor
                                        .getColumnIndex(PropertyKeys.mrlKey)));
                        if (mms != null && mms.isCurrent()) {
                            ((TextView)view).setTextAppearance(getActivity(),R.style.PlaylistCurrent);
                        } else {
                            ((TextView)view).setTextAppearance(getActivity(),R.style.BrowseListItemTitle);
                        }

                    }
                    ((TextView) view).setText(org.apache.commons.lang3.StringUtils.abbreviate(cursor.getString(columnIndex), 120));
                    return true;
                } else if (columnIndex == cursor
                        .getColumnIndex(PropertyKeys.lengthKey)) {

                    // The length column holds one integer that is read in three ways. For
                    // collections it is an item count, shown as "(n)". For values from 1 up to
                    // 1048575 it is seconds, shown through durationFormatter. For anything else it
                    // is a size: above 1073741824 it is divided by 2^30 and shown as Gb, above
                    // 1048576 it is divided by 2^20 and shown as Mb. For example, 5242880 shows as
                    // "5.00 Mb" and 3600 shows as one hour.
                    float sizeValue = 0f;
                    final int bytes = org.apache.commons.lang3.math.NumberUtils.toInt(
                            cursor.getString(columnIndex), 0);
                    String sizeType = "Mb";
                    if (bytes > 1073741824) {
                        sizeType = "Gb";
                        sizeValue = (float) (bytes / 1.073741824E09);
                    } else if (bytes > 1048576) {
                        sizeValue = (float) (bytes / 1.048576E06);
                    }

                    boolean collection = false;
                    if (cursor
                            .getColumnIndex(PropertyKeys.collectionKey)>=0) {

                        collection = (cursor.getInt(cursor
                                .getColumnIndex(PropertyKeys.collectionKey))==1);
                    }
                    String mrl = null;
                    if (cursor
                            .getColumnIndex(PropertyKeys.mrlKey)>=0) {

                        mrl = (cursor.getString(cursor
                                .getColumnIndex(PropertyKeys.mrlKey)));
                    }
                    // Zero, including a value that failed to parse, and collections with a file
                    // MRL both get empty text. This branch must come before the collection branch,
                    // otherwise file folders would show a count.
                    if (bytes == 0 ||
                            collection && mrl != null && MultimediaItem.isFileMrl(mrl)) {
                        ((TextView) view).setText("");
                    } else if (collection) {
                        ((TextView) view).setText(String.format("(%d)",
                                bytes));
                    } else if (bytes > 0 && bytes <  1024 * 1024 ) {
                        ((TextView) view)
                            .setText(state.durationFormatter
                                    .print(org.joda.time.Period.seconds(bytes)
                                            .normalizedStandard(org.joda.time.PeriodType
                                                    .time())));
                    } else {
                        ((TextView) view).setText(String.format("%.2f %s",
                                sizeValue, sizeType));
                    }
                    return true;
                } else if (columnIndex == cursor
                        .getColumnIndex(PropertyKeys.imageUrlKey)) {
                    // A value that parses as a non-negative integer is taken as a drawable
                    // resource id and shown directly. Anything else, including an empty string
                    // (parsed as -1), is treated as an image URL.
                    if (org.apache.commons.lang3.math.NumberUtils.toInt(cursor.getString(columnIndex),-1)>=0) {
                        ((ImageView) view).setImageDrawable(state.context.getResources().getDrawable(
                                org.apache.commons.lang3.math.NumberUtils.toInt(cursor.getString(columnIndex),-1)));
                    } else {

                        // Non-collection rows: when the row has no URL, the image is taken from
                        // the playlist item with the same MRL, if there is one. Otherwise the view
                        // is hidden, and loadThumbnail with an empty string keeps it hidden when
                        // downloads are enabled.
                        if (cursor
                                .getInt(cursor
                                        .getColumnIndex(PropertyKeys.collectionKey)) == 0) {

                            final String url = cursor
                                    .getString(columnIndex);
                            if (org.apache.commons.lang3.StringUtils.isEmpty(url)) {
                                MultimediaItem mm = playlist.getItemsByMrl().get(
                                        cursor.getString(cursor.getColumnIndex(PropertyKeys.mrlKey)));
                                if (mm != null) {
                                    final String imgUrl = mm.getImageUrl();
                                    state.loadThumbnail((ImageView) view, imgUrl);
                                } else {
                                    view.setVisibility(View.GONE);
                                    state.loadThumbnail((ImageView) view,
                                            "");
                                }
                            } else {
                                state.loadThumbnail((ImageView) view,
                                        url);
                            }
                        } else {

                            // Collection rows differ only when neither the row nor the playlist
                            // has an image. Here setPlaceholder picks an icon from the MRL and
                            // makes the view visible again, overriding the GONE set just before.
                            final String url = cursor
                                    .getString(columnIndex);
                            if (org.apache.commons.lang3.StringUtils.isEmpty(url)) {
                                MultimediaItem mm = playlist.getItemsByMrl().get(
                                        cursor.getString(cursor.getColumnIndex(PropertyKeys.mrlKey)));
                                if (mm != null) {
                                    final String imgUrl = mm.getImageUrl();
                                    state.loadThumbnail((ImageView) view, imgUrl);
                                } else {
                                    view.setVisibility(View.GONE);
                                    state.setPlaceholder(
                                            (ImageView) view,
                                            cursor.getString(cursor
                                                    .getColumnIndex(PropertyKeys.mrlKey)));

                                }
                            } else {
                                state.loadThumbnail((ImageView) view,
                                        url);
                            }

                        }
                    }
                    return true;
                } else if (columnIndex == cursor.getColumnIndex(PropertyKeys.favoriteKey)) {
                    if(state.showCounts && cursor.getInt(columnIndex)!=0) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    return true;
                } else if (columnIndex == cursor
                        .getColumnIndex(PropertyKeys.mrlKey)) {
                    return true;
                }
                return false;
            }
        }

        private final BrowseState state;

        /**
         * The view binder and the BrowseState are created together here. Both are needed before
         * the first bind, since ItemViewBinder reads the state's formatter, flags and icons.
         */
        public BrowseTreeAdapter(final Context context, final Cursor cursor, int groupLayout,
                                 String[] groupFrom, int[] groupTo, int childLayout, String[] childrenFrom,
                                 int[] childrenTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo,
                    childLayout, childrenFrom, childrenTo);
            this.setViewBinder(new ItemViewBinder());
            state = new BrowseState(context);
        }

        public BrowseState getState() {
            return state;
        }

        /**
         * Sets the row's highlight, enqueued marker, progress bar and icon click handlers, then
         * calls super so the binder fills the columns. Because super runs last, loadThumbnail and
         * setPlaceholder can replace the random icon background chosen here. playingItem is
         * captured at bind time, so the click handlers act on the playlist state as of the last
         * bind.
         */
        @Override
        protected void bindChildView(final View view , Context context, Cursor cursor,boolean isLastChild) {
            final int id = cursor.getInt(cursor.getColumnIndex(PropertyKeys.idKey));
            final String mrl = cursor.getString(cursor.getColumnIndex(PropertyKeys.mrlKey));
            // Rows are highlighted either when selection is enabled as a whole or when their MRL
            // is in the selection map.
            if (getState().selectionEnabled || getState().selectedItems.keySet().contains(mrl)) {
                view.findViewById(R.id.browse_directory_list_item).setBackgroundDrawable(state.enqueuedBackground);
            } else {
                view.findViewById(R.id.browse_directory_list_item).setBackgroundResource(0);

            }
            final View progressBar = view.findViewById(R.id.progressBar1);
            final MultimediaItem playingItem = ((MainActivity)getActivity()).getPlaylist().getItemsByMrl().get(mrl);
            // An MRL already in the playlist is no longer pending, so it is dropped from
            // pendingItems here. This is the only shown place that removes entries from that set,
            // which means the spinner stays on until a bind finds the MRL in the playlist.
            if(getState().showEnqueued && playingItem != null) {
                view.findViewById(R.id.img_enqueued).setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                pendingItems.remove(mrl);
            } else {
                view.findViewById(R.id.img_enqueued).setVisibility(View.GONE);
                if (pendingItems.contains(mrl)) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
            // A random one of three thumbnail backgrounds is drawn on every bind. Unlike
            // loadThumbnail's choice, it is not stable across rebinds.
            int im = org.apache.commons.lang3.RandomUtils.nextInt(0,3);
            if (im == 0) {
                view.findViewById(android.R.id.icon1).setBackgroundResource(R.drawable.bg_thumb);
            } else  if (im == 1) {
                view.findViewById(android.R.id.icon1).setBackgroundResource(R.drawable.bg_thumb_red);
            } else {
                view.findViewById(android.R.id.icon1).setBackgroundResource(R.drawable.bg_thumb_blue);
            }
            // Tapping the icon toggles pause for the current item or plays the playlist entry,
            // when the row is already in the playlist. Otherwise it reloads the row by id from the
            // database: collections are opened, and other items are enqueued unless already
            // pending. A spinner and a pendingItems entry are added only when enqueueItem reports
            // success.
            view.findViewById(android.R.id.icon1).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (playingItem != null) {
                                if (playingItem.isCurrent()) {
                                    getVlcClient().togglePause();
                                } else {
                                    getVlcClient().playItem(playingItem.getPlaylistId());
                                }
                            } else {
                                try {
                                    final MultimediaItem multimediaItem = databaseHelper.getMultimediaItemDao().queryForId(id);
                                    if (multimediaItem.isCollection()) {
                                        openItem(multimediaItem);
                                    } else if (!pendingItems.contains(mrl) && playingItem == null
                                        && ((MainActivity) getActivity()).enqueueItem(multimediaItem)) {
                                    progressBar.findViewById(
                                            R.id.progressBar1)
                                            .setVisibility(
                                                    View.VISIBLE);
                                    pendingItems.add(mrl);
                                    }
                                } catch (final SQLException e) {
                                    log.warn("Failed to load. ",e);
                                }

                            }
                        }
                    });
            // Same as the tap handler, except that a non-collection item not yet in the playlist
            // is sent to playItem instead of enqueueItem. Returning true consumes the long press,
            // so the tap handler does not also fire.
            view.findViewById(android.R.id.icon1).setOnLongClickListener(
                    new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            if (playingItem != null) {
                                if (playingItem.isCurrent()) {
                                    getVlcClient().togglePause();
                                } else {
                                    getVlcClient().playItem(playingItem.getPlaylistId());
                                }
                            } else {
                                try {
                                    final MultimediaItem multimediaItem = databaseHelper.getMultimediaItemDao().queryForId(id);
                                    if (multimediaItem.isCollection()) {
                                        openItem(multimediaItem);
                                    } else if (!pendingItems.contains( mrl) && playingItem == null
                                            && ((MainActivity) getActivity()).playItem(multimediaItem)) {
                                    progressBar.findViewById(
                                            R.id.progressBar1)
                                            .setVisibility(
                                                    View.VISIBLE);
                                        pendingItems.add(mrl);
                                    }
                                } catch (final SQLException e) {
                                    log.warn("Failed to load. ",e);
                                }
                            }
                            return true;
                        }
                    });

            super.bindChildView(view, context, cursor,isLastChild);
        }

        /**
         * Children are never queried from the group row; the loaders supply them later through
         * setChildrenCursor. Below API level 10 an empty MatrixCursor is returned instead, built
         * from the DAO's field names, and only when the table config reports exactly 19 fields. In
         * every other case the result is null.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                // below API 10 an empty cursor with the item columns is returned
                try {
                    List<DatabaseFieldConfig> fieldConfigs = databaseHelper.getMultimediaItemDao().getTableConfig().getFieldConfigs();
                    if ( fieldConfigs.size() == 19 ) {
                        List<String> cols = new ArrayList<String>();
                        for (final DatabaseFieldConfig config : fieldConfigs) {
                            cols.add(config.getFieldName());
                        }
                        return new MatrixCursor(cols.toArray(new String[]{}));
                    }
                    log.error("cannot load dummy cursor. multimediaitem table should have 19 columns");
                } catch (final SQLException e) {
                    log.warn("cannot load dummy cursor. ",e);
                }

            }
            return null;
        }

        /**
         * Group ids are offset by one, so group position 0 gets id 1 and position 2 gets id 3.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return (long) groupPosition + 1;
        }

        /**
         * Every exception raised while invalidating is swallowed, so an invalidation that races
         * with a cursor swap does not crash the list.
         */
        @Override
        public void notifyDataSetInvalidated() {
            try {
                super.notifyDataSetInvalidated();
            } catch (final IllegalStateException ise) {
                // ignore
            } catch (final IndexOutOfBoundsException iobe) {
                // ignore
            } catch (final Exception e) {
                //ignore
            }
        }

        /**
         * CursorTreeAdapter normally deactivates a group's children cursor when it collapses.
         * These cursors belong to the loaders, so keeping them active lets a group re-expand
         * without waiting for a new load.
         */
        @Override
        public void onGroupCollapsed(int groupPosition){
            // the children cursors are kept when a group collapses
        }

        /**
         * An IllegalStateException from the base class while swapping a cursor is ignored, and the
         * previous children cursor stays in place.
         */
        @Override
        public void setChildrenCursor(int groupPosition, Cursor childrenCursor) {
            try {
                super.setChildrenCursor(groupPosition, childrenCursor);
            } catch (final IllegalStateException e) {
                // ignore
            }
        }
    }

    /**
     * Fills the database from a bundled JSON asset when a "/Radio/" category has no rows yet. It
     * is started from onLoadFinished, and it restarts loader 0 when at least one entry was read.
     */
    public class LoadDefaultCategoryTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] asset) {
            return loadFromAssets((String[]) asset);
        }

        /**
         * Only name[0] is used. The asset file is the uncapitalized name plus ".json", and every
         * element is stored with category "/" + name. For example, category "/Radio/Jazz" arrives
         * here as "Radio/Jazz", which opens "radio/Jazz.json" and stores items under
         * "/Radio/Jazz", exactly what loader 0 queries. All inserts run in one batch. The result
         * is true whenever the array is non-empty, even if individual inserts fail and are only
         * logged.
         */
        protected Boolean loadFromAssets (final String... name) {
            if (getActivity() == null) {
                return false;
            }
            boolean success = false;
            try {
                final MultimediaItemDao dao = databaseHelper.getMultimediaItemDao();
                InputStream istream = getActivity().getResources().getAssets().open(org.apache.commons.lang3.StringUtils.uncapitalize(name[0])+".json");
                final JsonElement json = new JsonParser().parse(new BufferedReader(new InputStreamReader(istream)));
                istream.close();
                success  = json.getAsJsonArray().size()>0;
                dao.callBatchTasks(new Callable<Void>(){
                    @Override
                    public Void call ()  {
                        for (final JsonElement el : json.getAsJsonArray() ) {
                            try {
                                MultimediaItem mm = MultimediaItem.newFromJson(el.getAsJsonObject());
                                mm.setCategory("/"+name[0]);
                                dao.create(mm);
                            } catch (final SQLException e) {
                                log.warn("Failed to create entry from json",e);
                            }
                        }
                        return null;
                    }
                });

            } catch (final IOException e) {
                log.warn("Failed to read entry from asset",e);
            } catch (final SQLException e) {
                log.warn("Failed to create entry from json",e);
            }

            return success;
        }

        @Override
        protected void onPostExecute(Object success) {
            onLoadCompleted((Boolean)success);
        }



        /**
         * Restarting loader 0 requeries the category so the rows just inserted show up. If nothing
         * was loaded, or the fragment is gone, no restart is requested and the list stays hidden
         * as onLoadFinished left it.
         */
        protected void onLoadCompleted(Boolean success) {
            if(success && isAdded() && getActivity() != null) {
                getLoaderManager().restartLoader(0, new Bundle(), FavoritesFragment.this);
            }
            super.onPostExecute(success);
        }
    }

    /** Refreshes the list when the playlist changes. */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        // Although onResume subscribes to three actions, only the playlist action causes a redraw.
        // notifyDataSetChanged(false) rebinds the rows against the new playlist state without
        // releasing the children cursors.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VlcService.Broadcasts.playlistAction.equals(intent.getAction())) {
                ((CursorTreeAdapter)getExpandableListAdapter()).notifyDataSetChanged(false);
            }
        }
    };
    /** flipper of the control panel */
    private FixedViewFlipper controlFlipper;
    private ImageButton closeButton;
    private ImageButton backButton;
    private ImageButton browseLeftButton;
    private ImageButton browseRightButton;
    private ImageButton forwardButton;
    private ImageButton searchButton;
    private ImageButton enqueueButton;
    private ImageButton shareButton;
    private ImageButton removeButton;
    private EditText searchField;
    /**
     * Obtained from OpenHelperManager in onActivityCreated and released in onDestroy. Every query
     * and write in this class goes through it, so it must not be used before onActivityCreated.
     */
    protected DatabaseHelper databaseHelper;
    /**
     * True while the control flipper shows the selection panel. Set by the forward button and
     * cleared by the back button, it makes onChildClick toggle selection instead of playing items.
     */
    private boolean selectionMode;

    private HorizontalScrollView scrollView;
    private ImageButton filtersButton;
    private ImageButton channelsButton;
    private ImageButton listsButton;
    private ImageButton videosButton;
    private ImageButton foldersButton;
    private ImageButton filesButton;
    private ImageButton radioButton;
    private SharedPreferences preferences;

    /**
     * Category path such as "/Channel" or "/Radio/Jazz". It filters all three loaders and prefixes
     * the keys that store group expansion. When empty at onActivityCreated, it is taken from the
     * "pref_cat_favorites" preference.
     */
    private String category = "";
    /**
     * MRLs handed to enqueueItem or playItem that are not yet in the player's playlist. Each play
     * or enqueue path checks it to avoid sending the same item twice, and rows in it show a
     * progress bar until bindChildView removes them.
     */
    private final Set<String> pendingItems = new HashSet<String>();


    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Bookmarks copies of the given items in one batch transaction. Items already marked favorite
     * are skipped. Each copy is marked favorite with history, current flag and playlist id
     * cleared, so it does not look like a playlist or history entry. Any image or thumbnail URL
     * containing "/art" is blanked. createOrUpdate then stores the copy, and a change notification
     * on CONTENT_URI follows each item so the favorites loader refreshes. When the
     * forbidBookmarksWeb resource is true, only the about dialog is shown.
     */
    private void addToFavorites(final List<MultimediaItem> items) {
        if(getResources().getBoolean(R.bool.forbidBookmarksWeb)) {
            AboutDialogFragment2.newInstance().show(getFragmentManager(),null);
        } else {
            try {
                databaseHelper.getMultimediaItemDao().callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() {
                        for (final MultimediaItem item : items) {
                            if (!item.isFavorite()) {
                                final MultimediaItem mmi = MultimediaItem
                                        .newFromMultimediaItem(item);
                                mmi.setFavorite(true);
                                mmi.setHistory(false);
                                mmi.setCurrent(false);
                                mmi.setPlaylistId(null);
                                mmi.setImageUrl(org.apache.commons.lang3.StringUtils.contains(mmi.getImageUrl(),
                                        "/art") ? "" : mmi
                                        .getImageUrl());
                                mmi.setThumbnailHqUrl(org.apache.commons.lang3.StringUtils.contains(
                                        mmi.getThumbnailHqUrl(), "/art") ? ""
                                        : mmi.getThumbnailHqUrl());
                                mmi.setThumbnailSqUrl(org.apache.commons.lang3.StringUtils.contains(
                                        mmi.getThumbnailSqUrl(), "/art") ? ""
                                        : mmi.getThumbnailSqUrl());
                                try {
                                    databaseHelper.getMultimediaItemDao().createOrUpdate(mmi);
                                    getActivity().getContentResolver().notifyChange(
                                            MultimediaItem.CONTENT_URI, null);
                                } catch (final SQLException e) {
                                    log.warn(
                                            "Failed to bookmark " + item.getTitle(),e);
                                }

                            }
                        }
                        return null;
                    }
                });
            } catch (final SQLException e) {
                log.warn("Failed to bookmark ",e);
            }
        }
    }

    /**
     * Opens a Youtube search seeded with the item's MRL as source and its title as term. This
     * fragment is hidden rather than removed and the transaction goes on the back stack, so Back
     * returns to the same list.
     */
    private void openRelatedYoutube (final MultimediaItem mm) {
        final YoutubeFragment youtubeFragment = new YoutubeFragment();
        youtubeFragment.setSearchSource(mm.getMrl());
        youtubeFragment.setSearchTerm(mm.getTitle());
        if (getFragmentManager()!=null) {
            getFragmentManager().beginTransaction().add(R.id.rightColumn, youtubeFragment, "youtube").hide(this).addToBackStack(null).commit();
        }
    }

    /**
     * Chooses a destination from the MRL kind. Youtube MRLs open a YoutubeFragment, file MRLs open
     * the remote directory at the item's path, and content MRLs open a BannerFragment. For content
     * MRLs, the category is the path with the CONTENT_URI string removed, so a path of CONTENT_URI
     * followed by "/Channel" becomes "/Channel". Items of any other kind do nothing.
     */
    protected void openItem (final MultimediaItem mm) {
        if (MultimediaItem.isYoutubeMrl(mm.getMrl())) {
            final YoutubeFragment youtubeFragment = new YoutubeFragment();
            youtubeFragment.setSearchSource(mm.getMrl());
            if (getFragmentManager()!=null){
                getFragmentManager().beginTransaction().add(R.id.rightColumn, youtubeFragment, "youtube").hide(this).addToBackStack(null).commit();
            }
        } else if (MultimediaItem.isFileMrl(mm.getMrl())) {
            final RemoteDirectoryFragment fileFragment = new RemoteDirectoryFragment();
            fileFragment.setCurrentPath(mm.getPath());
            if (getFragmentManager()!=null){
                getFragmentManager().beginTransaction().add(R.id.rightColumn, fileFragment, "remotedir").hide(this).addToBackStack(null).commit();
            }
        } else if (MultimediaItem.isContentMrl(mm.getMrl())) {
            final BannerFragment fileFragment = new BannerFragment();
            fileFragment.setCategory(org.apache.commons.lang3.StringUtils.replace( mm.getPath(), MultimediaItem.CONTENT_URI.toString(),""));
            if (getFragmentManager()!=null){
                getFragmentManager().beginTransaction().add(R.id.rightColumn, fileFragment, "remotedir").hide(this).addToBackStack(null).commit();
            }
        }
    }

    /**
     * Each query keeps rows with no host plus rows for the current connection; connectionId stays
     * -1 when the activity has no host with an id. Loader 0 returns items whose category equals
     * the current one and that are neither history nor favorite. Loader 1 returns favorites whose
     * category starts with the current one. Loader 2 returns history items, newest first. Queries
     * 0 and 1 are ordered by title. An unknown id or a SQLException gives a null loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        try {
            final MultimediaItemDao itemDao = databaseHelper.getMultimediaItemDao();
            int connectionId = -1;
            if( getActivity()!=null && ((MainActivity)getActivity()).getCurrentHost()!=null &&
                    ((MainActivity)getActivity()).getCurrentHost().getId()!=null) {
                connectionId = ((MainActivity)getActivity()).getCurrentHost().getId();
            }
            // and(n) joins the last n clauses; the host clauses are joined by or()
            switch (loaderId) {
                // Stack order matters: the four clauses pushed here (category, history, favorite
                // and the combined host or-clause) are what and(4) consumes. Adding a condition
                // means raising that count.
                case 0:
                    return new OrmliteCursorLoader<MultimediaItem>(
                            getActivity(),
                            itemDao, itemDao.queryBuilder().orderBy(PropertyKeys.titleKey, true)
                            .where().eq(PropertyKeys.categoryKey, category)
                            .eq(PropertyKeys.historyKey,false)
                            .eq(PropertyKeys.favoriteKey,false)
                            .isNull(PropertyKeys.hostKey + "_id")
                            .or().eq(PropertyKeys.hostKey + "_id",connectionId)
                            .and(4).
                                    prepare());
                case 1:
                    return new OrmliteCursorLoader<MultimediaItem>(
                            getActivity(),
                            itemDao,
                            itemDao.queryBuilder().orderBy(PropertyKeys.titleKey, true).
                                    where().like(PropertyKeys.categoryKey, category + "%%")
                                    .eq(PropertyKeys.favoriteKey,true)
                                    .isNull(PropertyKeys.hostKey + "_id")
                                    .or().eq(PropertyKeys.hostKey + "_id",connectionId)
                                    .and(3)
                                    .prepare());
                case 2:
                    return new OrmliteCursorLoader<MultimediaItem>(
                            getActivity(),
                            itemDao,
                            itemDao.queryBuilder().orderBy(PropertyKeys.createdKey, false)
                                    .where()
                                     .eq(PropertyKeys.categoryKey, category)
                                    .eq(PropertyKeys.historyKey,true)
                                .isNull(PropertyKeys.hostKey+"_id")
                                    .or().eq(PropertyKeys.hostKey+"_id",connectionId)
                                    .and(3).prepare());
                default:
                    break;

            }
        } catch (final SQLException e) {
            log.warn("Failed to load favs.",e);
        }
        return null;
    }

    /**
     * Uses the same loader-to-group mapping as onLoadFinished (0 to 1, 1 to 0, 2 to 2) and sets
     * that group's children cursor to null. This way the adapter never reads a cursor the loader
     * is about to close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            switch (loader.getId()) {
                case 0:
                    try {
                        ((CursorTreeAdapter) this.getExpandableListAdapter()).setChildrenCursor(1, null);
                    } catch (final ConcurrentModificationException cme) {
                    }
                    break;
                case 1:
                    try {
                        ((CursorTreeAdapter) this.getExpandableListAdapter()).setChildrenCursor(0, null);
                    } catch (final ConcurrentModificationException cme) {
                    }
                    break;
                case 2:
                    try {
                        ((CursorTreeAdapter) this.getExpandableListAdapter()).setChildrenCursor(2, null);
                    } catch (final ConcurrentModificationException cme) {
                    }
                    break;
                default:
                    break;
            }
        } catch (final IndexOutOfBoundsException e) {
            log.warn("No cursor to invalidate. Ignoring",e);
        }
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            databaseHelper.getMultimediaItemDao();
            switch (loader.getId()) {
                case 0:
                    boolean lazyload = false;
                    // Only categories under "/Radio/" are filled lazily. An empty result hides the
                    // list and starts LoadDefaultCategoryTask with the category minus its first
                    // slash. lazyload keeps the list hidden below until that task restarts this
                    // loader. Plain "/Radio" does not match this prefix.
                    if(org.apache.commons.lang3.StringUtils.startsWith(category, "/Radio/")) {
                        if(!data.moveToFirst()) {
                            log.debug("lazy load category "+category);
                            setListShown(false);
                            lazyload = true;
                            LoadDefaultCategoryTask loadTask = new LoadDefaultCategoryTask();
                            loadTask.execute(new String[]{org.apache.commons.lang3.StringUtils.replaceOnce(category,"/","")});
                        } else if (isResumed()) {
                            setListShown(true);
                        } else {
                            setListShownNoAnimation(true);
                        }
                    }
                    // Setting the notification URI lets notifyChange calls on CONTENT_URI, such as
                    // those in addToFavorites and removeFromFavorites, reach observers of this
                    // cursor.
                    data.setNotificationUri(getActivity().getContentResolver(), MultimediaItem.CONTENT_URI);
                    ((CursorTreeAdapter) this.getExpandableListAdapter()).setChildrenCursor(1, data);
                    if  (!lazyload){
                        if (isResumed()) {
                            setListShown(true);
                        } else {
                            setListShownNoAnimation(true);
                        }
                    }
                    break;
                case 1:
                    data.setNotificationUri(getActivity().getContentResolver(), MultimediaItem.CONTENT_URI);
                    ((CursorTreeAdapter) this.getExpandableListAdapter()).setChildrenCursor(0, data);
                    break;
                case 2:
                    data.setNotificationUri(getActivity().getContentResolver(), MultimediaItem.CONTENT_URI);
                    ((CursorTreeAdapter) this.getExpandableListAdapter()).setChildrenCursor(2, data);
                    break;
                default:
                    break;
            }
        } catch (final SQLException e) {
            log.warn("Failed to load favs.",e);
        }

        // Expansion is restored from preference keys made of "expand", the category and the group
        // index; for example group 2 of "/Channel" reads "expand/Channel2". Groups default to
        // expanded, and onPause writes the keys back. Groups whose key is false are not collapsed
        // here, only left as they are.
        for (int i=0; i<this.getExpandableListView().getExpandableListAdapter().getGroupCount(); i++){
            if (this.preferences.getBoolean("expand"+this.category+i, true)) {
                this.getExpandableListView().expandGroup(i);
            }
        }
        ((CursorTreeAdapter) this.getExpandableListAdapter()).notifyDataSetChanged(false);


    }

    /**
     * Never returns null: when the fragment is detached or the activity has no client, a
     * DummyScanner is returned and an error is logged. Callers can issue commands without
     * checking, but those commands reach no player.
     */
    protected Scanner getVlcClient() {
        if(isAdded() && getActivity()!=null && ((MainActivity)getActivity()).getVlcClient()!= null ) {
            return ((MainActivity)getActivity()).getVlcClient();
        }
        log.error("Failed to obtain Vlc Client! Sending dummy command");
        return new DummyScanner();
    }

    private int getFavoritesMenuGroup() {
        return R.integer.context_menu_favorites;
    }


    /**
     * Builds the three fixed group rows (ids 0, 1 and 2, each with an icon resource and a title
     * string) and the adapter that binds them. Child columns map in order to the icon, title,
     * length text, favorite image and enqueued image. The favorite indicator is enabled only for
     * "/Radio/" categories. Must run before the loaders deliver, since onLoadFinished casts the
     * list adapter.
     */
    protected void populateGroups() {
        final MatrixCursor mc = new MatrixCursor(new String[]{
                PropertyKeys.idKey, "groupImg",
                "groupTitle",});
        mc.addRow(new Object[]{0,R.drawable.ic_action_favorite ,getString(R.string.items)});
        mc.addRow(new Object[]{1,R.drawable.icon ,getString(R.string.items)});
        mc.addRow(new Object[]{2,R.drawable.ic_action_make_available_offline ,getString(R.string.items)});

        BrowseTreeAdapter cursorAdapter = new BrowseTreeAdapter(
                getActivity(),
                mc,
                R.layout.list_item_browse_decorated_group,
                new String[]{"groupImg", "groupTitle"},
                new int[]{android.R.id.icon, android.R.id.text1},
                R.layout.list_item_browse_decorated,
                new String[]{PropertyKeys.imageUrlKey, PropertyKeys.titleKey,
                        PropertyKeys.lengthKey,PropertyKeys.favoriteKey, PropertyKeys.mrlKey},
                new int[]{android.R.id.icon1, android.R.id.text1, android.R.id.text2,R.id.img_favorite,R.id.img_enqueued});
        if (!org.apache.commons.lang3.StringUtils.startsWith(category, "/Radio/")) {
            cursorAdapter.state.setActive(false);
        } else{
            cursorAdapter.state.setActive(true);
        }
        cursorAdapter.state.setShowEnqueuedFlag(true);
        this.setListAdapter(cursorAdapter);
    }


    /**
     * Order matters here. The database helper and preferences come first, because populateGroups
     * and the loaders use them. The adapter must exist before initLoader, since results may arrive
     * right away and onLoadFinished expects a CursorTreeAdapter. The list stays hidden until
     * loader 0 reports.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        databaseHelper =
                OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        if(org.apache.commons.lang3.StringUtils.isEmpty(category)) {
            category = this.preferences.getString("pref_cat_favorites","/Channel");
        }
        this.getExpandableListView().setGroupIndicator(null);
        populateGroups();
        setListShown(false);
        getLoaderManager().initLoader(0, new Bundle(), this);
        getLoaderManager().initLoader(1, new Bundle(), this);
        getLoaderManager().initLoader(2, new Bundle(), this);
        this.registerForContextMenu(this.getExpandableListView());
        // Marks the category's filter button. Folder and file categories post a scroll to the
        // right end, so it runs after layout when the scroll view knows its width; those buttons
        // sit at that end. Any category starting with "/Radio" marks the radio button.
        if ("/Search".equals(category)) {
            filtersButton.setBackgroundResource(R.drawable.bg_touch_marker);
        } else if ("/Channel".equals(category)) {
            channelsButton.setBackgroundResource(R.drawable.bg_touch_marker);
        } else if ("/Playlist".equals(category)) {
            listsButton.setBackgroundResource(R.drawable.bg_touch_marker);
        } else if ("/Video".equals(category)) {
            videosButton.setBackgroundResource(R.drawable.bg_touch_marker);
        } else if ("/Folder".equals(category)) {
            scrollView.post(new ScrollRightRunnable());
            foldersButton.setBackgroundResource(R.drawable.bg_touch_marker);
        } else if ("/File".equals(category)) {
            scrollView.post(new ScrollRightRunnable());
            filesButton.setBackgroundResource(R.drawable.bg_touch_marker);
        } else if (org.apache.commons.lang3.StringUtils.startsWith(category, "/Radio")) {
            radioButton.setBackgroundResource(R.drawable.bg_touch_marker);
        }
        // When the client describes itself with this specific name, the folder, file and radio
        // buttons are hidden. Otherwise all three are shown.
        if (getVlcClient()!=null && "Kodi".equals(getVlcClient().getDescription())) {
            foldersButton.setVisibility(View.GONE);
            filesButton.setVisibility(View.GONE);
            radioButton.setVisibility(View.GONE);
        } else {
            foldersButton.setVisibility(View.VISIBLE);
            filesButton.setVisibility(View.VISIBLE);
            radioButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The child id reported by the adapter is used as the database id. A failed lookup consumes
     * the click without doing anything.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        final MultimediaItem multimediaItem;
        try {
            multimediaItem = databaseHelper.getMultimediaItemDao().queryForId((int)id);
        } catch (final SQLException e) {
            log.error("failed to load multimediaitem. "+id);

            return true;
        }
        if (this.selectionMode) {
            if(((BrowseTreeAdapter) getExpandableListAdapter()).getState().getSelectionEnabled()) {
                ((BrowseTreeAdapter) getExpandableListAdapter()).getState().setSelectionEnabled(false);
                for (int i = 0; i< getExpandableListAdapter().getGroupCount(); i++ ) {
                    for (int j = 0; j < getExpandableListAdapter().getChildrenCount(i); j++) {
                        MultimediaItem sel = (MultimediaItem)getExpandableListAdapter().getChild(i,j);
                        if (!org.apache.commons.lang3.StringUtils.endsWith(sel.getPath(),"..") ) {
                            ((BrowseTreeAdapter) getExpandableListAdapter()).getState().getSelectedItems().put(sel.getMrl(),sel);
                        }
                    }
                }
            }
            // In selection mode a tap toggles the MRL in the selection map: if remove finds
            // nothing to take out, the item is added. Rows whose path ends in ".." are never
            // selected.
            if (!org.apache.commons.lang3.StringUtils.endsWith(multimediaItem.getPath(),"..")) {
                if(!((BrowseTreeAdapter) getExpandableListAdapter()).getState().getSelectedItems().keySet().remove(multimediaItem.getMrl())) {
                    ((BrowseTreeAdapter) getExpandableListAdapter()).getState().getSelectedItems().put(multimediaItem.getMrl(), multimediaItem);
                }
            }
            ((BrowseTreeAdapter) getExpandableListAdapter()).notifyDataSetChanged(false);
        } else {
            // Outside selection mode the actions are checked in order. Collections are opened
            // first. MRLs with a parseable Youtube id open the related search. Items already in
            // the playlist with an id are toggled or played. Anything else is enqueued and marked
            // pending once enqueueItem accepts it.
            final Map<String, MultimediaItem> items = ((MainActivity)getActivity()).getPlaylist().getItemsByMrl();
            final MultimediaItem playingItem = items.get(multimediaItem.getMrl());

            if (multimediaItem.isCollection()) {
                openItem(multimediaItem);
            } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(MultimediaItem.parseYoutubeId(multimediaItem.getMrl()))) {
                openRelatedYoutube(multimediaItem);
            }  else if (playingItem != null && playingItem.getPlaylistId()!=null)  {
                if (playingItem.isCurrent()) {
                    getVlcClient().togglePause();
                } else {
                    getVlcClient().playItem(playingItem.getPlaylistId());
                }
            } else {
                if ( ((MainActivity)getActivity()).enqueueItem(multimediaItem) ) {
                    v.findViewById(
                            R.id.progressBar1).setVisibility(
                            View.VISIBLE);
                    pendingItems.add(multimediaItem.getMrl());
                }
            }
        }

        return true;
    }

    /**
     * Handles only menu items of the favorites group on child rows. The row is reloaded by id, and
     * if that lookup fails the selection falls through to super. Play starts an item only when it
     * is not a collection and not already pending or in the playlist; an item already in the
     * playlist is toggled or played by its playlist id. Enqueue has the same guards apart from the
     * collection check.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (getFavoritesMenuGroup() == item.getGroupId()) {


            int type = ExpandableListView.getPackedPositionType(((ExpandableListView.ExpandableListContextMenuInfo) item
                    .getMenuInfo()).packedPosition);

            int groupPos, childPos;
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                groupPos = ExpandableListView.getPackedPositionGroup(((ExpandableListView.ExpandableListContextMenuInfo) item
                        .getMenuInfo()).packedPosition);
                childPos = ExpandableListView.getPackedPositionChild(((ExpandableListView.ExpandableListContextMenuInfo) item
                        .getMenuInfo()).packedPosition);

                MultimediaItem fav = null;
                try {
                    fav = databaseHelper.getMultimediaItemDao().queryForId((int)((ExpandableListView.ExpandableListContextMenuInfo) item
                            .getMenuInfo()).id);
                } catch (final SQLException e) {
                    log.warn("Failed to load multimediaitem. ", e);
                }
                final Map<String, MultimediaItem> items = ((MainActivity)getActivity()).getPlaylist().getItemsByMrl();
                final MultimediaItem playingItem = fav != null ? items.get(fav.getMrl()) : null;
                if (fav != null) {

                    switch (item.getItemId()) {
                        case R.integer.context_menu_browse_play:

                            if(playingItem == null && !fav.isCollection() && !pendingItems.contains(fav.getMrl())
                                    && !items.keySet().contains(fav.getMrl())
                                    && ((MainActivity)getActivity()).playItem(fav) ) {
                                ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).targetView.findViewById(
                                        R.id.progressBar1).setVisibility(
                                        View.VISIBLE);
                                pendingItems.add(fav.getMrl());
                            } else if (playingItem != null) {
                                if (playingItem.isCurrent()) {
                                    getVlcClient().togglePause();
                                } else {
                                    getVlcClient().playItem(playingItem.getPlaylistId());
                                }
                            }

                            return true;
                        case R.integer.context_menu_browse_enqueue:
                            if(!pendingItems.contains(fav.getMrl()) && playingItem == null &&
                                    ( (MainActivity)getActivity()).enqueueItem(fav) ) {
                                ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).targetView.findViewById(
                                        R.id.progressBar1).setVisibility(
                                        View.VISIBLE);
                                pendingItems.add(fav.getMrl());
                            }

                            return true;
                        case R.integer.context_menu_browse_add_bookmark:

                            this.addToFavorites(Arrays.asList(fav));
                            return true;
                        case R.integer.context_menu_browse_remove_bookmark:

                            this.removeFromFavorites(Arrays.asList(fav));
                            return true;
                        case R.integer.context_menu_browse_remove_playlist:
                            if(playingItem!=null) {
                                getVlcClient().deleteItem(playingItem.getPlaylistId());
                            }
                            return true;
                        case R.integer.context_menu_browse_related:
                            this.openRelatedYoutube(fav);
                            return true;
                        case R.integer.context_menu_browse_share:
                            this.shareItems(Arrays.asList(fav));
                            return true;

                        default:
                            break;
                    }
                }
            }
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Adds menu entries only for child rows that load from the database. The order arguments (2 to
     * 7) fix their display order. Play and enqueue entries appear for file MRLs and
     * non-collections; items already in the playlist get a play or pause label and a remove entry
     * instead of enqueue. History items get both remove and add bookmark, and share appears only
     * for web MRLs.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);


        int type = ExpandableListView.getPackedPositionType(((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition);

        int groupPos, childPos;
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            groupPos = ExpandableListView.getPackedPositionGroup(((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition);
            childPos = ExpandableListView.getPackedPositionChild(((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition);

            MultimediaItem multimediaItem = null;
            try {
                 multimediaItem = databaseHelper.getMultimediaItemDao().queryForId((int)((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).id);
            } catch (final SQLException e) {
                log.warn("Failed to load MuMeIt. ",e);
            }

            if ( multimediaItem != null) {

                if (MultimediaItem.isFileMrl(multimediaItem.getMrl()) || !multimediaItem.isCollection()) {
                    final Map<String, MultimediaItem> items = ((MainActivity)getActivity()).getPlaylist().getItemsByMrl();
                    final MultimediaItem playingItem = items.get(multimediaItem.getMrl());
                    if (playingItem != null) {
                        if (playingItem.isCurrent()) {
                            menu.add(getFavoritesMenuGroup(),
                                    R.integer.context_menu_browse_play, 2, R.string.pause);
                        } else {
                            menu.add(getFavoritesMenuGroup(),
                                    R.integer.context_menu_browse_play, 2, R.string.play);
                        }

                        menu.add(getFavoritesMenuGroup(),
                                R.integer.context_menu_browse_remove_playlist, 3, R.string.remove_playlist);

                    } else {
                        menu.add(getFavoritesMenuGroup(),
                                R.integer.context_menu_browse_play, 2, R.string.play);
                         menu.add(getFavoritesMenuGroup(),
                                    R.integer.context_menu_browse_enqueue, 3, R.string.enqueue);

                    }
                }

                menu.add(getFavoritesMenuGroup(),R.integer.context_menu_browse_related, 4, R.string.menu_search_related_title);
                if (multimediaItem.isFavorite()) {
                    menu.add(getFavoritesMenuGroup(),
                            R.integer.context_menu_browse_remove_bookmark, 7, R.string.remove_bookmark);
                } else {
                    if(multimediaItem.isHistory()) {
                        menu.add(getFavoritesMenuGroup(), R.integer.context_menu_browse_remove_bookmark, 7, R.string.remove_bookmark);
                    }
                    menu.add(getFavoritesMenuGroup(),
                            R.integer.context_menu_browse_add_bookmark, 7, R.string.add_bookmark);

                }
                if (MultimediaItem.isWebMrl(multimediaItem.getMrl())) {
                    menu.add(getFavoritesMenuGroup(), R.integer.context_menu_browse_share, 5, R.string.share_via);
                }
            }
        }

    }



    /**
     * Does nothing for an empty list. The subject names the title when exactly one item is shared
     * and uses a generic subject otherwise. Content MRLs are left out of the body text, though
     * they still count toward that choice, and the footer string is always appended before the
     * chooser opens.
     */
    private void shareItems(final List<MultimediaItem> items) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (!items.isEmpty()) {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    items.size() == 1 ? String.format(
                            getString(R.string.share_video_subject1), items
                                    .get(0).getTitle()) : getString(R.string.share_video_subject2));
            final StringBuilder sb = new StringBuilder();
            for (final MultimediaItem item : items) {
                if (!MultimediaItem.isContentMrl(item.getMrl())) {
                    sb.append(String.format(getString(R.string.share_video_text),
                            item.getTitle(), item.getMrl()));
                }
            }
            intent.putExtra(android.content.Intent.EXTRA_TEXT, sb.append(
                    getString(R.string.share_video_footer)).toString());

            if (!items.isEmpty()) {
                startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
            }
        }
    }

    /**
     * Favorites and any item in a "/Radio" category are kept but unfavorited. Radio items also
     * drop out of history, while other former favorites become history items and show up in group
     * 2. Their "/art" image URLs are blanked. All other items, such as history entries that are
     * not favorites, are deleted. A single notifyChange runs after the loop. A failed delete stops
     * the loop and skips that notification, while a failed update only logs and continues.
     */
    private void removeFromFavorites (final List<MultimediaItem> items) {
        try {
            for (final MultimediaItem mummyItem : items) {
                    if ( mummyItem.isFavorite() ||
                            org.apache.commons.lang3.StringUtils.startsWith(mummyItem.getCategory(), "/Radio") ) {
                        mummyItem.setFavorite(false);
                        if(org.apache.commons.lang3.StringUtils.startsWith(mummyItem.getCategory(), "/Radio")) {
                            mummyItem.setHistory(false);
                        } else {
                            mummyItem.setHistory(true);
                        }
                        mummyItem.setImageUrl(org.apache.commons.lang3.StringUtils.contains(mummyItem.getImageUrl(),
                                "/art") ? ""
                                : mummyItem.getImageUrl());
                        mummyItem.setThumbnailHqUrl(org.apache.commons.lang3.StringUtils.contains(
                                mummyItem.getThumbnailHqUrl(), "/art") ? ""
                                : mummyItem.getThumbnailHqUrl());
                        mummyItem.setThumbnailSqUrl( org.apache.commons.lang3.StringUtils.contains(
                                mummyItem.getThumbnailSqUrl(), "/art") ? ""
                                : mummyItem.getThumbnailSqUrl());
                        try {
                            databaseHelper.getMultimediaItemDao().update(mummyItem);
                        } catch (final SQLException e) {
                            log.warn(
                                    "Failed to bookmark " + mummyItem.getTitle(),e);
                        }

                    } else {
                        databaseHelper.getMultimediaItemDao().delete( mummyItem);
                    }
            }
            getActivity().getContentResolver().notifyChange(
                    MultimediaItem.CONTENT_URI, null);
        } catch (final SQLException e) {
            log.warn("Failed to delete bookmark",e);
        }
    }



    /**
     * Wires every control of the panel. Views are looked up from the inflated layout, so all
     * button fields are set before onActivityCreated reads them. The shared TouchMarkerListener
     * gives the action buttons their touch feedback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater
                .inflate(R.layout.fragment_favorites, null);

        this.setListContainerId(R.id.list_container);
        final TouchMarkerListener onTouchEventHandler = new TouchMarkerListener();
        controlFlipper = (FixedViewFlipper) view.findViewById(R.id.flip_controls);
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // mask events from the underlying views
                return true;
            }

        });

        searchField = (EditText) view.findViewById(R.id.etxt_search);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action reuses the search button's click, which runs the
                // search because the field is visible at that point. Returning false lets the
                // editor continue its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButton.performClick();
                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }
                return false;
            }
        });

        closeButton = (ImageButton) view.findViewById(R.id.ibtn_close);
        closeButton.setOnTouchListener(onTouchEventHandler);
        // Hides this fragment, pops the whole back stack and saves the category. The saved value
        // is only used by a later onActivityCreated when no category was set through setCategory.
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getFragmentManager()!=null){
                    getFragmentManager().beginTransaction().hide(FavoritesFragment.this).commit();
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    preferences.edit().putString("pref_cat_favorites", category).commit();
                }
            }
        });

        browseLeftButton = (ImageButton) view
                .findViewById(R.id.ibtn_browse_left);
        browseLeftButton.setOnTouchListener(onTouchEventHandler);
        browseRightButton = (ImageButton) view.findViewById(R.id.ibtn_browse_right);
        browseRightButton.setOnTouchListener(onTouchEventHandler);
        forwardButton = (ImageButton) view.findViewById(R.id.ibtn_forward);
        forwardButton.setOnTouchListener(onTouchEventHandler);
        // Switches the control flipper to the selection panel and turns on selectionMode, unless
        // the forbidAdditionalTools resource is true, in which case only the about dialog is
        // shown.
        forwardButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(getResources().getBoolean(R.bool.forbidAdditionalTools)) {
                            AboutDialogFragment2.newInstance().show(getFragmentManager(),null);
                        } else {
                            controlFlipper.setDisplayedChild(1);
                            selectionMode = true;

                        }

                    }
                });
        backButton = (ImageButton) view.findViewById(R.id.ibtn_back);
        backButton.setOnTouchListener(onTouchEventHandler);
        // Ends selection mode: clears the selection, redraws so the highlights vanish and flips
        // back to the normal panel. The enqueue, share and remove buttons call it when they
        // finish.
        backButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((BrowseTreeAdapter) getExpandableListAdapter()).getState().setSelectionEnabled(false);
                        ((BrowseTreeAdapter) getExpandableListAdapter()).getState().getSelectedItems().clear();
                        ((BrowseTreeAdapter) getExpandableListAdapter()).notifyDataSetChanged(false);
                        controlFlipper.setDisplayedChild(0);
                        selectionMode = false;
                    }
                });

        browseLeftButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getFragmentManager()!=null) {
                            getFragmentManager().beginTransaction().addToBackStack(null).hide(FavoritesFragment.this)
                            .add(R.id.rightColumn, new PlaylistFragment2(), "playlist").commit();
                        }
                    }
                });

        browseRightButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getFragmentManager()!=null) {
                            getFragmentManager().beginTransaction().addToBackStack(null).hide(FavoritesFragment.this)
                                    .add(R.id.rightColumn, new RemoteDirectoryFragment(), "remotedir").commit();
                        }
                    }
                });

        if(getVlcClient()!=null && "Kodi".equals(getVlcClient().getDescription())){
            browseRightButton.setVisibility(View.GONE);
        } else {
            browseRightButton.setVisibility(View.VISIBLE);
        }

        searchButton = (ImageButton) view.findViewById(R.id.ibtn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first click only reveals the field and forces the keyboard open. A click
                // while the field is visible searches the trimmed text, if any, in a new
                // YoutubeFragment and then hides the field again.
                if(searchField.getVisibility() == View.GONE ) {
                    searchField.setVisibility(View.VISIBLE);
                    searchField.requestFocus();
                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                } else if(searchField.getVisibility() == View.VISIBLE) {
                    final String filter =  org.apache.commons.lang3.StringUtils.trim(searchField.getText().toString());
                    if (!"".equals(filter)) {
                        final YoutubeFragment youtubeFragment = new YoutubeFragment();
                        youtubeFragment.setSearchTerm(filter);
                        if (getFragmentManager()!=null) {
                            getFragmentManager().beginTransaction().setCustomAnimations(
                                    android.R.anim.fade_in, android.R.anim.fade_out
                            ).addToBackStack(null).hide(FavoritesFragment.this).
                                    add(R.id.rightColumn, youtubeFragment, "youtube").commit();
                        }
                    }
                    searchField.setVisibility(View.GONE);
                }
            }
        });

        enqueueButton = (ImageButton) view.findViewById(R.id.ibtn_enqueue);
        enqueueButton.setOnTouchListener(onTouchEventHandler);
        enqueueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Walks every child of every group. CursorTreeAdapter.getChild returns the
                // children cursor moved to that row, and each row is reloaded by id. Selected
                // items that are not collections and are not already pending or in the service's
                // playlist are enqueued and marked pending.
                for (int i=0; i<((BrowseTreeAdapter)getExpandableListAdapter()).getGroupCount(); i++     ) {
                    for (int j=0; j<((BrowseTreeAdapter)getExpandableListAdapter()).getChildrenCount(i); j++){
                        Cursor myCursor = ((BrowseTreeAdapter)getExpandableListAdapter()).getChild(i,j);
                        int id = myCursor.getInt(myCursor.getColumnIndex(PropertyKeys.idKey));
                        try {
                            final MultimediaItem mm = databaseHelper.getMultimediaItemDao().queryForId(id);
                            if ( ((BrowseTreeAdapter) getExpandableListAdapter()).getState().getSelectedItems().containsKey(mm.getMrl()) ) {
                                final Map<String, MultimediaItem> items = ((MainActivity)getActivity()).getVlcService().getPlaylist().getItemsByMrl();
                                if( !mm.isCollection() && !pendingItems.contains(mm.getMrl())
                                        && !items.keySet().contains(mm.getMrl()) &&((MainActivity) getActivity()).enqueueItem(mm)) {
                                    pendingItems.add(mm.getMrl());
                                }
                            }
                        } catch (final SQLException e) {
                            log.warn("Failed to load. ",e);
                        }

                    }
                }

                ((BrowseTreeAdapter) getExpandableListAdapter()).notifyDataSetChanged(false);

                // Leaving selection mode afterwards clears the map that the loop above just read.
                backButton.performClick();
            }
        });

        shareButton = (ImageButton) view.findViewById(R.id.ibtn_share);
        shareButton.setOnTouchListener(onTouchEventHandler);
        shareButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Map<String, MultimediaItem> selected = ((BrowseTreeAdapter) getExpandableListAdapter()).getState()
                                .getSelectedItems();
                        // The selected values are copied into a list before backButton clears the
                        // map.
                        shareItems(new ArrayList<MultimediaItem>(selected.values()));
                        backButton.performClick();
                    }
                });

        removeButton = (ImageButton) view.findViewById(R.id.ibtn_remove);
        removeButton.setOnTouchListener(onTouchEventHandler);
        removeButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Map<String, MultimediaItem> selected = ((BrowseTreeAdapter) getExpandableListAdapter()).getState()
                                .getSelectedItems();
                        // Removal works on a copy of the selection, and backButton clears the map
                        // only after removeFromFavorites has returned.
                        removeFromFavorites(new ArrayList<MultimediaItem>(selected.values()));
                        backButton.performClick();
                    }
                });

        scrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView1);

        // Each category button below opens a new BannerFragment for its fixed category over this
        // fragment, with a back stack entry so Back returns here. The radio button passes "/Radio"
        // without a trailing slash, so that category does not lazy-load assets in onLoadFinished.
        filtersButton = (ImageButton) view.findViewById(R.id.ibtn_filters);
        filtersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BannerFragment bannerFragment = new BannerFragment();
                bannerFragment.setCategory("/Search");
                if (getFragmentManager()!=null) {
                    getFragmentManager().beginTransaction().addToBackStack(null).hide(FavoritesFragment.this).
                            add(R.id.rightColumn, bannerFragment, "favorites").commit();
                }
            }
        });

        channelsButton = (ImageButton) view.findViewById(R.id.ibtn_chans);
        channelsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BannerFragment bannerFragment = new BannerFragment();
                bannerFragment.setCategory("/Channel");
                if (getFragmentManager()!=null) {
                    getFragmentManager().beginTransaction().addToBackStack(null).hide(FavoritesFragment.this).
                            add(R.id.rightColumn, bannerFragment, "favorites").commit();
                }
            }
        });

        listsButton = (ImageButton) view.findViewById(R.id.ibtn_lists);
        listsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BannerFragment bannerFragment = new BannerFragment();
                bannerFragment.setCategory("/Playlist");
                if (getFragmentManager()!=null) {
                    getFragmentManager().beginTransaction().addToBackStack(null).hide(FavoritesFragment.this).
                            add(R.id.rightColumn, bannerFragment, "favorites").commit();
                }
            }
        });

        videosButton = (ImageButton) view.findViewById(R.id.ibtn_videos);
        videosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BannerFragment bannerFragment = new BannerFragment();
                bannerFragment.setCategory("/Video");
                if (getFragmentManager()!=null) {
                    getFragmentManager().beginTransaction().addToBackStack(null).hide(FavoritesFragment.this).
                            add(R.id.rightColumn, bannerFragment, "favorites").commit();
                }
            }
        });

        foldersButton = (ImageButton) view.findViewById(R.id.ibtn_folders);
        foldersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BannerFragment bannerFragment = new BannerFragment();
                bannerFragment.setCategory("/Folder");
                if (getFragmentManager()!=null) {
                    getFragmentManager().beginTransaction().addToBackStack(null).hide(FavoritesFragment.this).
                            add(R.id.rightColumn, bannerFragment, "favorites").commit();
                }
            }
        });

        filesButton = (ImageButton) view.findViewById(R.id.ibtn_files);
        filesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BannerFragment bannerFragment = new BannerFragment();
                bannerFragment.setCategory("/File");
                if (getFragmentManager()!=null) {
                    getFragmentManager().beginTransaction().addToBackStack(null).hide(FavoritesFragment.this).
                            add(R.id.rightColumn, bannerFragment, "favorites").commit();
                }
            }
        });

        radioButton = (ImageButton) view.findViewById(R.id.ibtn_radio);
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BannerFragment bannerFragment = new BannerFragment();
                bannerFragment.setCategory("/Radio");
                if (getFragmentManager()!=null) {
                    getFragmentManager().beginTransaction().addToBackStack(null).hide(FavoritesFragment.this).
                            add(R.id.rightColumn, bannerFragment, "favorites").commit();
                }
            }
        });

        return view;
    }

    /**
     * Releases the helper obtained in onActivityCreated, keeping OpenHelperManager's acquire and
     * release calls paired.
     */
    @Override
    public void onDestroy() {
        // Release the helper when done
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    /**
     * Posted from onActivityCreated so the scroll runs after the filter bar has been laid out.
     */
    private final class ScrollRightRunnable implements Runnable {
        @Override
        public void run() {
            scrollView.fullScroll(View.FOCUS_RIGHT);
        }
    }

    /**
     * Unregisters the receiver registered in onResume, so broadcasts stop while paused, and saves
     * each group's expanded state under the keys onLoadFinished reads. commit writes the
     * preference once for every group.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        for (int i=0; i<this.getExpandableListView().getExpandableListAdapter().getGroupCount(); i++){
            this.preferences.edit().putBoolean("expand"+this.category+i,
                    this.getExpandableListView().isGroupExpanded(i)).commit();
        }
        super.onPause();

    }

    /**
     * Registers for playlist, status and connection-lost broadcasts. refreshReceiver only redraws
     * for the playlist action, and the registration lasts until onPause.
     */
    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(VlcService.Broadcasts.playlistAction);
        filter.addAction(VlcService.Broadcasts.statusAction);
        filter.addAction(VlcService.Broadcasts.connectionLostAction);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                filter);
        super.onResume();
    }


}
