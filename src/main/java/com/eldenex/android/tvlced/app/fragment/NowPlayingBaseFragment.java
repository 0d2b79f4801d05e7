/*
 * Shows the state of a remote media player and sends it commands from a single screen.
 * onCreateView inflates the layout, keeps references to its widgets and wires each control to the
 * client returned by getClient. onActivityCreated then loads preferences, the background drawable
 * and any launch intent. While the fragment is resumed, a local broadcast receiver turns service
 * status, playlist and connection-lost events into calls to onStatusChanged and syncPlaylistSlide.
 * onStatusChanged redraws the title, times, volume, rating and button icons. syncPlaylistSlide
 * fills the displayed playlist view and its two neighbours through refreshSlide, which stores each
 * view's track index and playlist id in button tags for later lookups.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.eldenex.android.commons.ExternalLinks;
import com.eldenex.android.commons.util.TaskRunner;
import com.eldenex.android.commons.image.CachedImageTask;
import com.eldenex.android.commons.image.ImageDownloadTask;
import com.eldenex.android.commons.util.DisplayUtils;
import com.eldenex.android.commons.view.FixedViewFlipper;
import com.eldenex.android.commons.view.FlipperSwipeListener;
import com.eldenex.android.commons.view.TouchMarkerListener;
import com.eldenex.android.commons.view.VolumeChangeListener;
import com.eldenex.android.commons.view.VolumeView;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.service.VlcService;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.java.scan.DummyScanner;
import com.eldenex.java.scan.Scanner;
import com.eldenex.java.player.PlayerCommands;
import com.eldenex.java.model.PlayerStatus;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;

public abstract class NowPlayingBaseFragment extends android.support.v4.app.Fragment {

    private static final Logger logger = org.slf4j.LoggerFactory
            .getLogger(NowPlayingFragment.class);

    private ImageButton playButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton stopButton;
    private ImageButton fastForwardButton;
    private ImageButton rewindButton;
    private ImageButton repeatButton;
    private ImageButton fullscreenButton;
    private ImageButton activateButton;
    private ImageButton backButton;
    private ImageButton contextButton;
    private ImageButton textButton;
    private ImageButton upButton;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageButton downButton;
    private ImageButton menuButton;
    private ImageButton controlsButton;
    private ImageButton dvdControlsButton;
    private ImageButton muteButton;
    private ImageButton newsButton;
    private ImageButton searchButton;
    private ImageButton hostButton;
    private ImageButton settingsButton;

    private Button openPlaylistButton;
    private Button browseButton;
    private Button togglePlaylistButton;
    private Button togglePlaylistButton2;
    private TextView titleText;
    private TextView infoText;
    private TextView descriptionText;
    private TextView viewCountText;
    private TextView lengthText;
    private TextView timeText;
    private TextView stream1Text;
    private TextView stream2Text;
    private TextView channelText;
    private EditText searchEdit;
    private ImageView backgroundImage;
    private ImageView channelImage;
    private SeekBar timeSeekBar;
    private RatingBar ratingBar;
    private VolumeView volumeView;
    private FixedViewFlipper primaryFlipper;
    private FixedViewFlipper secondaryFlipper;
    private FixedViewFlipper playlistFlipper;
    private ViewSwitcher controlsSwitcher;
    private ViewSwitcher titleSearchSwitcher;
    private Drawable backgroundDrawable;
    private Drawable mutedDrawable;
    private Drawable muteDrawable;
    private Drawable exitFullscreenDrawable;
    private Drawable fullscreenDrawable;
    private Drawable replayDrawable;
    private Drawable repeatingDrawable;
    private Drawable replayingDrawable;
    private Drawable pauseDrawable;
    private Drawable playDrawable;
    private VlcService vlcService;
    private SharedPreferences preferences;
    /**
     * Prints a period as hours, minutes and seconds joined by colons. Minutes and seconds always
     * show two digits. Hours show only when non-zero, and the separator before them is dropped
     * with them. After normalizedStandard with the time type, 75 seconds prints as 01:15 and 3725
     * seconds prints as 1:02:05.
     */
    final org.joda.time.format.PeriodFormatter timeFormatter = new org.joda.time.format.PeriodFormatterBuilder()
            .appendHours().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2
            ).appendMinutes().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2).appendSeconds().toFormatter();
    private DatabaseHelper databaseHelper;
    /**
     * Is registered with LocalBroadcastManager in onResume and unregistered in onPause, so these
     * events reach the fragment only while it is resumed. Any action other than the three tested
     * here is ignored.
     */
    private final BroadcastReceiver vlcStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (VlcService.Broadcasts.statusAction.equals(intent.getAction())) {
                onStatusChanged();
            } else if (VlcService.Broadcasts.playlistAction.equals(intent.getAction())) {
                syncPlaylistSlide();
            } else if (VlcService.Broadcasts.connectionLostAction.equals(intent.getAction())) {
                onDisconnected();
            }
        }
    };
    private Object backgroundState = null;
    private static final CharSequence filePrefix;

    private static final Object placeholder;

    /**
     * Uses the default locale's grouping for the view count shown in onStatusChanged. In an
     * English locale, 1234567 prints as 1,234,567.
     */
    private final NumberFormat numberFormat = NumberFormat
            .getNumberInstance();

    static {
        filePrefix = "file://";
        placeholder = "?";
    }

    /**
     * The playlist index of the track placed in the displayed playlist view. syncPlaylistSlide
     * sets it from the item flagged current, and the per-slide current button sets it the same
     * way. It then serves as the centre passed to refreshSlides.
     */
    protected int currentSlide;

    /**
     * Tracks which host icon is showing: 0 for the discovery icon, 1 for the Vlc logo, 2 for the
     * Kodi icon. onStatusChanged compares against it so each icon is set only when the client's
     * description changes, and onDisconnected resets it to 0.
     */
    private int serverType = 0;

    /**
     * Appends each map value followed by a newline and drops the keys, in the map's iteration
     * order. Two entries "a" and "b" give "a\nb\n", and an empty map gives "". onStatusChanged
     * compares this exact text, trailing newline included, against the stream text views to decide
     * whether they need rewriting.
     */
    private CharSequence joinLines(Map<String, String> texts) {
        StringBuilder builder = new StringBuilder(100);
        for (Map.Entry<String, String> entry : texts.entrySet()) {
            builder.append(entry.getValue()).append("\n");
        }

        return builder.toString();
    }

    /**
     * Refreshes the displayed playlist view and the views one step before and after it. With
     * centre track 4, they receive tracks 3, 4 and 5, taken modulo the playlist size.
     */
    private void refreshSlides(int currentSlide) {

        for (int slide = -1; slide <= 1; slide++) {
            refreshSlide(currentSlide, slide);
        }
    }

    /**
     * Fills the flipper child that sits slide steps away from the displayed one with track
     * currentSlide + slide, or with the empty-playlist layout when the service has no items.
     * Listeners created here capture that track's item, so each refresh rebinds the buttons to the
     * track now shown.
     */
    private void refreshSlide(int currentSlide, int slide) {

        // getResources, getString and the MainActivity casts below all need an attached activity,
        // so a detached fragment does nothing.
        if (getActivity() == null) {
            return;
        }
        final TouchMarkerListener touchMarkerListener = new TouchMarkerListener();
        playlistFlipper.getDisplayedChild();
        // Wraps the child position in both directions. Java's % keeps the sign of the dividend, so
        // displayed child 0 with slide -1 and three children gives -1, which the next step turns
        // into 2.
        int displayedSlide = (playlistFlipper.getDisplayedChild() + slide)
                % playlistFlipper.getChildCount();
        if (displayedSlide < 0) {
            displayedSlide += playlistFlipper.getChildCount();
        }
        final View view = playlistFlipper.getChildAt(displayedSlide);
        final ImageView thumbnail = (ImageView) view
                .findViewById(R.id.img_thumbnail);
        List<MultimediaItem> items;
        // The service's playlist decides the branch: any items mean a real track view, and no
        // service or no items mean the empty layout in the else branch.
        if (((MainActivity) getActivity()).getVlcService() != null && !((MainActivity) getActivity()).getVlcService().getPlaylist()
                    .getItems().isEmpty()) {
            items = ((MainActivity) getActivity()).getVlcService()
                    .getPlaylist().getItems();

            view.findViewById(R.id.btnTogglePlaylistControls)
                    .setVisibility(View.GONE);
            // Wraps the same way as the view position. With currentSlide 0, slide -1 and five
            // items, -1 % 5 is -1, which becomes 4, so the view before the first track shows the
            // last one.
            int trackIndex = (currentSlide + slide) % items.size();
            if (trackIndex < 0) {
                trackIndex += items.size();
            }
            logger.debug("Refresh slide: "
                    + displayedSlide + "/" + trackIndex);
            final MultimediaItem item = items.get(trackIndex);

            // The close button's tag carries the track index. The swipe handlers in onCreateView
            // read it to know which track the newly shown view holds.
            view.findViewById(R.id.fraPlaylistControls)
                    .setVisibility(View.VISIBLE);
            ((ImageButton) view.findViewById(R.id
                    .ibtn_close)).setTag(trackIndex);
            ((ImageButton) view.findViewById(R.id
                    .ibtn_close))
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Child 0 of the primary flipper is the page away from the playlist.
                            // The toggle buttons and the start-with-playlist preference select
                            // child 1.
                            primaryFlipper.setDisplayedChild(0);
                        }
                    });

            // The favourite marker follows the item's flag on every refresh, because the same view
            // is reused for different tracks.
            if (item.isFavorite()) {
                view.findViewById(R.id.img_favorite)
                        .setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.img_favorite)
                        .setVisibility(View.GONE);
            }

            ((ImageButton) view.findViewById(R.id.ibtn_playlist_play))
                    .setTag(item.getPlaylistId());

            ((ImageButton) view.findViewById(R.id.ibtn_playlist_play))
                    .setOnTouchListener(touchMarkerListener);
            ((ImageButton) view.findViewById(R.id.ibtn_playlist_play))
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Pauses when this track is the current one and plays it otherwise.
                            // The result reaches the screen only through later status or playlist
                            // broadcasts.
                            if (item.isCurrent()) {
                                getClient().pauseItem(item.getPlaylistId().intValue());
                            } else {
                                getClient().playItem(item.getPlaylistId().intValue());
                            }
                        }
                    });

            // The play button's tag, set just above to the item's playlist id, is what
            // syncPlaylistSlide reads to find which track the shown view holds. Here the item
            // matching the client's current id gets the pause icon and the highlighted title
            // style. The null checks cover an empty current entry or an item without a playlist
            // id.
            if (getClient().getPlaylist().getCurrent() != null
                    && item.getPlaylistId() != null
                    && item.getPlaylistId().intValue() == getClient()
                    .getPlaylist().getCurrent().getId()) {
                ((ImageButton) view.findViewById(R.id.ibtn_playlist_play))
                        .setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_action_pause_over_video));
                ((TextView) view.findViewById(android.R.id.text1))
                        .setTextAppearance(getActivity(), R.style.PlaylistCurrentSlide);
            } else {
                ((ImageButton) view.findViewById(R.id.ibtn_playlist_play))
                        .setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_action_play_over_video));
                ((TextView) view.findViewById(android.R.id.text1))
                        .setTextAppearance(getActivity(), R.style.BrowseListItemTitle);
            }

            ((TextView) view.findViewById(android.R.id.text1))
                    .setText(org.apache.commons.lang3.StringUtils.abbreviate(item.getTitle(), 90));
            // Builds the second text line from getLength, treated as 0 when absent. Values above
            // 1024*1024*1024 are scaled to Gb and values above 1024*1024 to Mb, with 1.0 * forcing
            // floating-point division.
            String sizeUnity = "Mb";
            float megabyte = 0;
            int byteCount = 0;
            if (item.getLength() != null) {
                byteCount = item.getLength();
            }
            if (byteCount > 1024*1024*1024) {
                megabyte = (float) (1.0 * byteCount / (1024 * 1024 * 1024));
                sizeUnity = "Gb";
            } else if (byteCount > 1024 * 1024) {
                megabyte = (float) (1.0 * byteCount / (1024 * 1024));
            }
            // Zero length or a collection leaves the line blank. A length from 1 up to 1048575 is
            // printed as a duration with timeFormatter, so 3725 shows 1:02:05. Larger values print
            // the scaled size with two decimals, so 5242880 shows 5.00 Mb.
            if (byteCount == 0
                    || item.isCollection()) {
                ((TextView) view.findViewById(android.R.id.text2))
                        .setText("");
            } else if (byteCount > 0 && byteCount < 1048576) {
                ((TextView) view.findViewById(android.R.id.text2))
                        .setText(timeFormatter.print(org.joda.time.Period
                                .seconds(item.getLength().intValue())
                                .normalizedStandard(org.joda.time.PeriodType.time())));
            } else {
                ((TextView) view.findViewById(android.R.id.text2))
                        .setText(String
                                .format("%.2f %s", megabyte, sizeUnity));
            }

            ((ImageButton) view.findViewById(R.id
                    .ibtn_current))
                    .setOnTouchListener(touchMarkerListener);
            ((ImageButton) view.findViewById(R.id
                    .ibtn_current))
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Does nothing while playback is stopped. Otherwise it scans the
                            // playlist held by the vlcService field, which onStatusChanged keeps
                            // up to date, and takes the index of the item flagged current. If
                            // several are flagged, the last one wins. It then recentres the
                            // carousel on that index.
                            if (!getClient().getStatus().isStopped()) {
                                for (int i = 0; i < vlcService
                                        .getPlaylist().getItems().size(); i++) {
                                    if (vlcService.getPlaylist().getItems().get(i)
                                            .isCurrent()) {
                                        NowPlayingBaseFragment.this.currentSlide = i;
                                    }
                                }
                                refreshSlides(NowPlayingBaseFragment.this.currentSlide);
                            }
                        }
                    });

            ((ImageButton) view.findViewById(R.id
                    .imageButton6))
                    .setOnTouchListener(touchMarkerListener);
            ((ImageButton) view.findViewById(R.id
                    .imageButton6))
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // vlcService stays null until onStatusChanged has found a service, so
                            // the search opens only after that.
                            if (vlcService != null) {
                                YoutubeFragment fragment = new YoutubeFragment();
                                fragment.setSearchSource(item.getMrl());
                                fragment.setSearchTerm(item.getTitle());
                                getFragmentManager()
                                        .beginTransaction()
                                        .setCustomAnimations(R.anim.push_up_in, android.R.anim.fade_out)
                                        .addToBackStack(null)
                                        .add(R.id.rightColumn, fragment,
                                                "youtube")
                                        .commit();
                            }
                        }
                    });
            ((ImageButton) view.findViewById(R.id
                    .imageButton6))
                    .setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {

                            // Opens the detail page only for YouTube MRLs. Returning true consumes
                            // the long press, so the plain click listener does not also fire.
                            if (vlcService != null
                                    && MultimediaItem.isYoutubeMrl(item.getMrl())) {
                                YoutubeDetailFragment fragment = new YoutubeDetailFragment();
                                fragment.setSearchQuery(item.getMrl());
                                getFragmentManager()
                                        .beginTransaction()
                                        .setCustomAnimations(R.anim.push_up_in, android.R.anim.fade_out)
                                        .addToBackStack(null)
                                        .add(R.id.rightColumn, fragment,
                                                "youtube")
                                        .commit();
                            }

                            return true;
                        }
                    });

            // The detail button is shown and bound only for YouTube MRLs. Otherwise it is hidden,
            // so a listener left on it from an earlier track cannot be reached.
            if (MultimediaItem.isYoutubeMrl(item.getMrl())) {
                ((ImageButton) view.findViewById(R.id
                        .imageButton7))
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if (vlcService != null
                                        && MultimediaItem.isYoutubeMrl(item.getMrl())) {
                                    YoutubeDetailFragment fragment = new YoutubeDetailFragment();
                                    fragment.setSearchQuery(item.getMrl());
                                    getFragmentManager()
                                            .beginTransaction()
                                            .setCustomAnimations(R.anim.push_up_in, android.R.anim.fade_out)
                                            .addToBackStack(null)
                                            .add(R.id.rightColumn, fragment,
                                                    "youtube")
                                            .commit();
                                }
                            }
                        });
                ((ImageButton) view.findViewById(R.id
                        .imageButton7))
                        .setVisibility(View.VISIBLE);
            } else {
                ((ImageButton) view.findViewById(R.id
                        .imageButton7))
                        .setVisibility(View.GONE);
            }

            // Image loading honours the download-images preference, which defaults to true. When
            // it is off, the thumbnail keeps whatever it last showed.
            if (preferences
                    .getBoolean(
                            getString(R.string.pref_download_images),
                            true)) {
                // The placeholder is shown only when the URL differs from the one in the tag.
                // Refreshing a view that already shows the same track's image therefore does not
                // flash the background drawable.
                if (!org.apache.commons.lang3.StringUtils
                        .equals((String) thumbnail.getTag(),
                                item.getImageUrl())) {
                    thumbnail.setImageDrawable(backgroundDrawable);
                }
                thumbnail.setTag(item.getImageUrl());

                // 400 is the fallback width. With an attached activity, the image is requested at
                // the full display width.
                int width = 400;
                if (getActivity() != null) {
                    Point size = DisplayUtils
                            .getDisplaySize(getActivity());
                    width = size.x;

                }

                logger.debug("Loading image: "
                        + thumbnail.getTag());
                // Loads through the activity's bitmap cache, passes the client's password with the
                // request, and shows backgroundDrawable until the image arrives.
                ImageDownloadTask task = new CachedImageTask(
                        thumbnail, ((MainActivity) getActivity())
                        .getBitmapCache(), width,
                        Integer.MAX_VALUE, getClient().getPassword());
                task.setPlaceholder(backgroundDrawable);
                try {
                    task.execute(new String[]{(String) thumbnail
                            .getTag()});
                } catch (RejectedExecutionException e) {
                    // executor is saturated, skip this image
                }
            }

        } else {
            // With no playlist items, the bitmap cache is emptied and the background tag and
            // thumbnail tag are cleared. Clearing the tags makes the URL comparisons elsewhere
            // load images again once tracks return. The view then offers the toggle button in
            // place of the track controls.
            logger.debug("Refresh slide EMPTY"
                    + displayedSlide);
            ((MainActivity) getActivity()).getBitmapCache().evictAll();
            backgroundImage.setTag(null);
            backgroundState = null;
            thumbnail.setImageDrawable(backgroundDrawable);
            thumbnail.setTag(null);
            view.findViewById(R.id.fraPlaylistControls)
                    .setVisibility(View.GONE);
            view.findViewById(R.id.btnTogglePlaylistControls)
                    .setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnTogglePlaylistControls)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            primaryFlipper.setDisplayedChild(0);
                        }
                    });

        }
    }

    /**
     * Routes an incoming intent to a screen. A shared or viewed web MRL with a parsable YouTube id
     * opens the detail page. Any other YouTube MRL opens a search on that source. Other web MRLs
     * open the add-media dialog. Non-web or empty MRLs are ignored.
     */
    private void handleIntent(Intent intent) {

        // When the forbidAddMrl resource is true, a non-null intent shows the about dialog instead
        // of adding media. A null intent returns silently in every case.
        if (getActivity().getResources().getBoolean(R.bool.forbidAddMrl) || intent == null) {

            if(intent != null) {
                AboutDialogFragment2 dialog = AboutDialogFragment2.newInstance();
                dialog.show(getFragmentManager(), null);
            }
            return;
        }
        String mrl = null;
        // ACTION_SEND carries the MRL as EXTRA_TEXT. ACTION_VIEW carries it as the data URI, and
        // only when that data is present.
        if (Intent.ACTION_SEND
                .equals(intent.getAction())) {
            mrl = intent.getStringExtra(Intent.EXTRA_TEXT);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null) {
            mrl = intent.getDataString();
        }

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(mrl)
                && MultimediaItem.isWebMrl(mrl)) {
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(MultimediaItem.parseYoutubeId(mrl))) {
                YoutubeDetailFragment fragment = new YoutubeDetailFragment();
                fragment.setSearchQuery(mrl);
                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.push_up_in, android.R.anim.fade_out)
                        .addToBackStack(null)
                        .add(R.id.rightColumn, fragment, "youtube")
                        .commit();
            } else if (MultimediaItem
                    .isYoutubeMrl(mrl)) {
                YoutubeFragment fragment = new YoutubeFragment();
                fragment.setSearchSource(mrl);
                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.push_up_in, android.R.anim.fade_out)
                        .addToBackStack(null)
                        .add(R.id.rightColumn, fragment, "youtube")
                        .commit();
            } else {
                AddMediaDialogFragment addItemDiag = AddMediaDialogFragment
                        .newInstance(mrl);
                addItemDiag.show(getFragmentManager(), null);
            }
        }
    }

    /**
     * Chooses the secondary pane: 1 when playing with a non-blank description, 2 when playing with
     * stream info or statistics text, and 0 otherwise, including whenever playback is stopped. The
     * text views must already hold the new values, which is why onStatusChanged calls this after
     * setting them.
     */
    private void updateStreamPane(PlayerStatus status) {

        int newSlide;
        if (!status.isStopped()
                && org.apache.commons.lang3.StringUtils.isNotEmpty(descriptionText.getText().toString().trim())) {

            newSlide = 1;
        } else if (!status.isStopped()
                && (org.apache.commons.lang3.StringUtils
                .isNotEmpty(stream1Text.getText().toString()) || org.apache.commons.lang3.StringUtils
                .isNotEmpty(stream2Text.getText().toString()))) {
            newSlide = 2;
        } else {
            newSlide = 0;
        }
        // Switches only when the pane differs, so repeated status updates leave a pane the user
        // swiped to alone until the chosen pane changes.
        if (secondaryFlipper.getDisplayedChild() != newSlide) {
            secondaryFlipper.setDisplayedChild(newSlide);
        }
    }

    /**
     * The volume that fills the volume view: the client's maximum, doubled when volume above 100%
     * is allowed.
     */
    private int fullVolume(int maxVolume) {
        return maxVolume * (preferences.getBoolean(getString(R.string.pref_double_volume), false) ? 2 : 1);
    }

    /**
     * Returns the activity's client while the fragment is attached. Otherwise it logs and returns
     * a new DummyScanner, so commands issued from late callbacks go to that object.
     */
    private Scanner getClient() {

        Scanner client;
        if (isAdded()
                && getActivity() != null) {
            client = ((MainActivity) getActivity())
                    .getVlcClient();
        } else {
            logger.error("Failed to obtain Vlc Client! Sending dummy command");
            client = new DummyScanner();
        }

        return client;
    }

    /**
     * Resets the host icon and serverType to the discovery state, then redraws status and
     * playlist. Because serverType is 0 again, the next Vlc or Kodi description sets its icon
     * afresh.
     */
    private void onDisconnected() {
        if (getActivity() != null) {
            hostButton.setImageResource(R.drawable.icon_discovery);
            serverType = 0;
            onStatusChanged();
            syncPlaylistSlide();
        }
    }

    /**
     * Time in milliseconds of the last host-editor prompt. It starts at 0, so the first failing
     * status prompts at once.
     */
    long lastStatusAlertTime;

    /**
     * Redraws every status-driven widget from the client's current status. It runs on each status
     * broadcast, on disconnect and on resume. The service reference is refreshed first, and
     * nothing past that point runs while the activity has no service.
     */
    private void onStatusChanged() {

        if (getActivity() == null) {
            return;
        }

        // Each branch runs only when the description differs from the icon already shown, so the
        // image resource is not reset on every status. A description matching none of the three
        // leaves the current icon.
        if ("Vlc".equals(((MainActivity) getActivity())
                .getVlcClient().getDescription())
                && serverType != 1) {
            hostButton.setImageResource(R.drawable.vlc_logo);
            serverType = 1;

        } else if ("Kodi".equals(((MainActivity) getActivity())
                .getVlcClient().getDescription())
                && serverType != 2) {
            hostButton.setImageResource(R.drawable.kodi_icon);
            serverType = 2;

        } else if ("Dummy".equals(((MainActivity) getActivity())
                .getVlcClient().getDescription())
                && serverType != 0) {
            hostButton.setImageResource(R.drawable.icon_discovery);
            serverType = 0;

        }

        // Also refreshes the shared vlcService field that the playlist and channel click handlers
        // read.
        vlcService = ((MainActivity) getActivity()).getVlcService();
        if (vlcService == null) {
            return;
        }

        // A fresh PlayerStatus is used while disconnected or when the client has no status, so the
        // rest of the method draws from its default values.
        PlayerStatus status;
        if (vlcService.isConnected()
                && getClient().getStatus() != null) {
            status = getClient().getStatus();
        } else {
            status = new PlayerStatus();
        }

        logger.debug("Status onChange: " + status.getStatusCode() + " : "
                + status.getState() + " - " + status.getDetails());
        // Prompts for host settings at most once a minute when the status code is positive but not
        // HTTP 200 and a host is set. A 401 at time t prompts, another at t+30s does not, and one
        // at t+61s prompts again. Codes of 0 or below never prompt.
        if (status.getStatusCode() != HttpURLConnection.HTTP_OK
                && status.getStatusCode() > 0 && vlcService.getCurrentHost() != null
                && System.currentTimeMillis() - lastStatusAlertTime > 60 * 1000) {
            lastStatusAlertTime = System.currentTimeMillis();
            ((MainActivity) getActivity()).scheduleHostEditor();
        }

        // The playlist's current item supplies metadata only while connected and not stopped.
        // Otherwise an empty MultimediaItem is used, so title and image fall back to its defaults.
        MultimediaItem media;
        if (vlcService.isConnected() && !status.isStopped()
                && vlcService.getPlaylist().getCurrent() != null) {
            media = vlcService.getPlaylist().getCurrent();
        } else {
            media = new MultimediaItem();
        }

        // The item's own description wins. The status description is used only when the item has
        // none.
        CharSequence description;
        if (org.apache.commons.lang3.StringUtils.isEmpty(media.getDescription())) {
            description = status.getDescription();
        } else {
            description = media.getDescription();
        }

        // Compares each new value with what the text views already show. Text is rewritten only on
        // a change, or always while stopped so the empty state is drawn. This avoids resetting the
        // views on every status tick.
        boolean needsUpdate = !org.apache.commons.lang3.StringUtils
                .equals(media.getTitle(), titleText.getText())
                || !org.apache.commons.lang3.StringUtils.equals(
                descriptionText.getText().toString(),
                description)
                || !org.apache.commons.lang3.StringUtils.equals(
                joinLines(status.getStreamInfo())
                        .toString(),
                stream1Text.getText().toString())
                || !org.apache.commons.lang3.StringUtils.equals(
                joinLines(status.getStatistics())
                        .toString(),
                stream2Text.getText().toString());
        if (status.isStopped() || needsUpdate) {

            titleText.setText(media.getTitle());
            descriptionText.setText(description);
            stream1Text.setText(joinLines(status.getStreamInfo()));
            stream2Text.setText(joinLines(status.getStatistics()));
            updateStreamPane(status);
        }

        // A view count of 0 or less shows as blank rather than 0.
        viewCountText.setText(media.getViewCount() > 0 ? numberFormat
                .format(media.getViewCount()) : "");

        // While playing an item that has a channel, the channel name and image are reloaded only
        // when the text changed or the image URL differs from the one kept in channelImage's tag.
        // In every other case the source text is shown if there is one, and the channel image is
        // hidden with its tag cleared so the next channel loads fresh.
        if (!status.isStopped()
                && media.getChannel() != null) {
            if (needsUpdate
                    || !org.apache.commons.lang3.StringUtils.equals((String) channelImage
                    .getTag(), media.getChannel()
                    .getImageUrl())) {

                channelText.setText(media.getChannel()
                        .getTitle());
                channelText.setVisibility(View.VISIBLE);
                loadThumbnail(channelImage, media.getChannel()
                        .getImageUrl());
            }

        } else {
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(status.getSource())) {
                channelText.setText(status.getSource());
                channelText.setVisibility(View.VISIBLE);
            } else {
                channelText.setVisibility(View.INVISIBLE);
            }
            channelImage.setVisibility(View.INVISIBLE);
            channelImage.setTag(null);

        }

        // Both the seek bar and the labels use the status values in seconds, for example length
        // 3725 and time 75 give 1:02:05 and 01:15. setProgress here reaches the seek listener with
        // fromUser false, so it sends no seek back to the player.
        timeSeekBar.setMax(status.getLength());
        timeSeekBar.setProgress(status.getTime());
        lengthText.setText(timeFormatter.print(org.joda.time.Period.seconds(
                status.getLength()).normalizedStandard(org.joda.time.PeriodType.time())));
        timeText.setText(timeFormatter.print(org.joda.time.Period.seconds(
                status.getTime()).normalizedStandard(org.joda.time.PeriodType.time())));

        // The item's rating is preferred, then the status rating. Values up to 0.01 count as no
        // rating and hide the bar.
        if (media.getRating() > 0.01f) {
            ratingBar.setRating(media.getRating());
            ratingBar.setVisibility(View.VISIBLE);
        } else if (status.getRating() > 0.01f) {
            ratingBar.setRating(status.getRating());
            ratingBar.setVisibility(View.VISIBLE);
        } else {
            ratingBar.setVisibility(View.INVISIBLE);
        }

        // Scales the volume to the view's 0..1 range against fullVolume. With a maximum of 512 and
        // doubling on, the full value is 1024, so volume 256 draws 0.25.
        float volumeFactor = 1.0f * status.getVolume()
                / fullVolume(vlcService.isConnected() ? getClient()
                .getMaxVolume() : 0);
        volumeView.setPercentage(volumeFactor);

        if (status.isFullscreen()) {
            fullscreenButton.setImageDrawable(exitFullscreenDrawable);
        } else {
            fullscreenButton.setImageDrawable(fullscreenDrawable);
        }

        // Loop takes precedence over repeat for the icon. With neither set, the plain replay icon
        // shows.
        if (status.isLoop()) {
            repeatButton.setImageDrawable(replayingDrawable);
        } else if (status.isRepeat()) {
            repeatButton.setImageDrawable(repeatingDrawable);
        } else {
            repeatButton.setImageDrawable(replayDrawable);
        }

        if (status.isPlaying()) {
            playButton.setImageDrawable(pauseDrawable);
        } else {
            playButton.setImageDrawable(playDrawable);
        }

        // Exactly 0 shows the muted icon and any positive volume shows the normal one. A negative
        // value leaves the icon as it was.
        if (status.getVolume() == 0) {
            muteButton.setImageDrawable(mutedDrawable);
        } else if (status.getVolume() > 0) {
            muteButton.setImageDrawable(muteDrawable);
        }

        // The DVD controls button shows for DVD playback, or always when the preference is on,
        // which is its default.
        if (status.isDvd() || preferences.getBoolean(
                getString(R.string.pref_show_dvd_controls_button),
                true)) {
            dvdControlsButton.setVisibility(View.VISIBLE);
        } else {
            dvdControlsButton.setVisibility(View.GONE);
        }

        // The news button follows the news.marker.pref_hasnews flag, read on every status update.
        if (preferences.getBoolean(
                "news.marker.pref_hasnews", false)) {
            newsButton.setVisibility(View.VISIBLE);
        } else {
            newsButton.setVisibility(View.GONE);
        }

        // The background image follows the download-images preference. Stopping clears it back to
        // backgroundDrawable and clears its tag. During playback a new load starts only when the
        // item's image URL differs from the tag's text.
        if (preferences.getBoolean(
                getString(R.string.pref_download_images),
                true)) {

            if (status.isStopped()) {
                backgroundImage.setTag(null);
                backgroundState = null;
                backgroundImage.setImageDrawable(backgroundDrawable);
            } else if (!org.apache.commons.lang3.StringUtils
                    .equals(media.getImageUrl(), "" + backgroundImage.getTag())) {
                backgroundImage.setTag(media.getImageUrl());

                // Requests a width one fifteenth narrower than the display, for example 1080 - 72
                // = 1008. 400 is used without an activity.
                int width = 400;
                if (getActivity() != null) {
                    Point size = DisplayUtils
                            .getDisplaySize(getActivity());
                    width = size.x;
                    width -= width / 15;
                }

                logger.debug("Loading image: "
                        + backgroundImage.getTag());
                ImageDownloadTask task = new CachedImageTask(
                        backgroundImage, ((MainActivity) getActivity())
                        .getBitmapCache(), width,
                        Integer.MAX_VALUE, getClient().getPassword());
                task.setPlaceholder(backgroundDrawable);
                // Loading goes through TaskRunner.executeWithRetry with a Handler bound to the
                // calling thread's looper, passing the URL just stored in the tag.
                TaskRunner.executeWithRetry(new Handler(),
                        task, (String) backgroundImage.getTag(), 0);
            }
        }

    }

    /**
     * Re-centres the playlist carousel after a playlist change. It first reads the playlist id
     * stored on the shown view's play button and looks for that id in the new playlist, so the
     * user's position survives reordering. The same pass records the current item's index in
     * currentSlide. A found selection wins, then currentSlide.
     */
    protected void syncPlaylistSlide() {

        int selectedItemId = -1;

        // playlistFlipper is set in onCreateView, so this needs the view to exist. onResume and
        // the broadcast receiver only run after that.
        final ImageButton playlistButton = (ImageButton) playlistFlipper.getCurrentView().findViewById(R.id.ibtn_playlist_play);
        Integer selectedId = (Integer) playlistButton.getTag();
        if (getActivity() != null
                && vlcService != null) {
            selectedItemId = -1;
            VlcService.Playlist2 playlist = vlcService.getPlaylist();
            for (int i = 0; i < playlist.getItems().size(); i++) {
                if (selectedId != null
                        && selectedId.equals(playlist.getItems().get(i)
                        .getPlaylistId())) {
                    selectedItemId = i;
                }
                if ((playlist.getItems().get(i)).isCurrent()) {
                    currentSlide = i;
                }
            }
        }

        // With selectedItemId 2 and currentSlide 5, the carousel centres on 2. If the shown id is
        // no longer in the playlist, it centres on 5.
        if (selectedItemId >= 0) {
            refreshSlides(selectedItemId);
        } else if (currentSlide >= 0) {
            refreshSlides(currentSlide);
        } else {
            refreshSlides(0);
        }
    }

    /**
     * Shows a small channel thumbnail. A bitmap already in the static cache is shown at once.
     * Otherwise the view is cleared, given one of three thumb backgrounds and a 60 by 40 download
     * is started into the static cache. An empty URL hides the view and sets its tag to "".
     * Nothing happens when detached or when image downloads are off.
     */
    void loadThumbnail(ImageView imageView, String thumbnailUrl) {
        if (getActivity() != null
                && preferences
                .getBoolean(
                        getActivity().getString(
                                R.string.pref_download_images),
                        true)) {
            boolean hasThumb = org.apache.commons.lang3.StringUtils.isNotEmpty(thumbnailUrl);
            if (hasThumb) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Bitmap bitmap = MainActivity.getStaticBitmapCache()
                        .get(thumbnailUrl);
                if (bitmap == null) {
                    // nextInt(0, 3) returns 0, 1 or 2, each selecting one of the three backgrounds
                    // shown while the image loads.
                    int rand = org.apache.commons.lang3.RandomUtils.nextInt(0, 3);
                    if (rand == 0) {
                        imageView.setBackgroundResource(R.drawable.bg_thumb);
                    } else if (rand == 1) {
                        imageView.setBackgroundResource(R.drawable.bg_thumb_red);
                    } else {
                        imageView.setBackgroundResource(R.drawable.bg_thumb_blue);
                    }
                    imageView.setImageDrawable(null);
                    // The tag is set before the download starts, so onStatusChanged's tag
                    // comparison treats this URL as already requested and does not request it
                    // again.
                    imageView.setTag(thumbnailUrl);
                    ImageDownloadTask task = new CachedImageTask(
                            imageView,
                            MainActivity.getStaticBitmapCache(), 60, 40,
                            getClient().getPassword());
                    try {
                        task.execute(new String[]{thumbnailUrl});
                    } catch (RejectedExecutionException e) {
                        // executor is saturated, skip this image
                    }
                } else {
                    imageView.setImageBitmap(bitmap);
                    imageView.setTag(thumbnailUrl);
                    imageView.setVisibility(View.VISIBLE);
                }
            } else {
                // The empty tag compares unequal to any real channel image URL, so the next
                // channel with an image loads it.
                imageView.setTag("");
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after onCreateView, so the widgets it touches already exist. It must set preferences
     * before onStatusChanged or refreshSlide run, because both read them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Acquires the ORMLite helper here. onDestroy releases it with releaseHelper, so the two
        // calls stay paired.
        databaseHelper = OpenHelperManager.getHelper(getActivity(),
                DatabaseHelper.class);
        preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity()
                        .getBaseContext());

        // With the preference on, which is the default, the screen opens on the playlist child of
        // the primary flipper.
        if (preferences.getBoolean(
                getString(R.string.pref_start_with_playlist),
                true)) {

            primaryFlipper.setDisplayedChild(1);
        }

        String custombackground = preferences.getString(
                getString(R.string.pref_pick_gallery), "");
        boolean customUri = preferences.getBoolean(
                getString(R.string.pref_custom_bg), false);
        // A custom gallery background is decoded at display width when enabled and set. Any
        // exception or OutOfMemoryError falls back to the udjat drawable, and failing that to the
        // app icon. The same two-step fallback applies when no custom background is configured.
        if (customUri
                && org.apache.commons.lang3.StringUtils.isNotEmpty(custombackground)) {

            try {
                int width = 400;
                if (getActivity() != null) {
                    Point size = DisplayUtils
                            .getDisplaySize(getActivity());
                    width = size.x;
                }
                Bitmap bitmap = DisplayUtils
                        .decodeScaledBitmap(getActivity(), custombackground,
                                width, Integer.MAX_VALUE);
                backgroundDrawable = new BitmapDrawable(getResources(), bitmap);

            } catch (Exception ex) {
                try {
                    backgroundDrawable = getResources().getDrawable(R.drawable.udjat);
                } catch (Exception | OutOfMemoryError e1) {
                    backgroundDrawable = getResources().getDrawable(R.drawable.icon);
                }
            } catch (OutOfMemoryError e) {
                try {
                    backgroundDrawable = getResources().getDrawable(
                            R.drawable.udjat);
                } catch (Exception | OutOfMemoryError e1) {
                    backgroundDrawable = getResources().getDrawable(R.drawable.icon);
                }
            }
        } else {
            try {
                backgroundDrawable = getResources().getDrawable(
                        R.drawable.udjat);
            } catch (Exception | OutOfMemoryError e1) {
                backgroundDrawable = getResources().getDrawable(R.drawable.icon);
            }
        }

        backgroundImage.setImageDrawable(backgroundDrawable);

        // The host indicator is shown unless its preference is off, which it is not by default.
        hostButton.setVisibility(preferences.getBoolean(
                getString(R.string.pref_hostindicator),
                true) ? View.VISIBLE : View.GONE);

        // Handles the launch intent once at creation. Later intents arrive through the activity's
        // newIntent field, which onResume consumes.
        handleIntent(getActivity().getIntent());

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Maps each hotkey menu id to one player command name and sends it through getClient.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            case R.id.aspect_ratio:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.aspectRatio);
                break;
            case R.id.audio_track:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.audioTrack);
                break;
            case R.id.audiodelay_down:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.audioDelayDown);
                break;
            case R.id.audiodelay_up:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.audioDelayUp);
                break;
            case R.id.audiodevice_cycle:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.audioDeviceCycle);
                break;
            case R.id.chapter_next:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.chapterNext);
                break;
            case R.id.chapter_prev:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.chapterPrev);
                break;
            case R.id.crop:
                getClient().sendCommand(PlayerCommands.CommandNames.crop);
                break;
            case R.id.crop_bottom:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.cropBottom);
                break;
            case R.id.crop_left:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.cropLeft);
                break;
            case R.id.crop_right:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.cropRight);
                break;
            case R.id.crop_top:
                getClient().sendCommand(PlayerCommands.CommandNames.cropTop);
                break;
            case R.id.decr_scalefactor:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.decrScaleFactor);
                break;
            case R.id.deinterlace:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.deinterlace);
                break;
            case R.id.disc_menu:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.discMenu);
                break;
            case R.id.faster:
                getClient().sendCommand(PlayerCommands.CommandNames.faster);
                break;
            case R.id.frame_next:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.frameNext);
                break;
            case R.id.incr_scalefactor:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.incrScaleFactor);
                break;
            case R.id.intf_show:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.intfShow);
                break;
            case R.id.jump_extrashort:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.jumpBackExtraShort);
                break;
            case R.id.jump_long:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.jumpBackLong);
                break;
            case R.id.jump_medium:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.jumpBackMedium);
                break;
            case R.id.jump_short:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.jumpBackShort);
                break;
            case R.id.jumpextrashort:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.jumpForwardExtraShort);
                break;
            case R.id.jumplong:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.jumpForwardLong);
                break;
            case R.id.jumpmedium:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.jumpForwardMedium);
                break;
            case R.id.jumpshort:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.jumpForwardShort);
                break;
            case R.id.loop:
                getClient().sendCommand(PlayerCommands.CommandNames.loop);
                break;
            case R.id.menu_down:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.menuDown);
                break;
            case R.id.menu_left:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.menuLeft);
                break;
            case R.id.menu_off:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.menuOff);
                break;
            case R.id.menu_on:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.menuOn);
                break;
            case R.id.menu_right:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.menuRight);
                break;
            case R.id.menu_select:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.menuSelect);
                break;
            case R.id.menu_up:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.menuUp);
                break;
            case R.id.nav_activate:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.navActivate);
                break;
            case R.id.nav_down:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.navDown);
                break;
            case R.id.nav_left:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.navLeft);
                break;
            case R.id.nav_right:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.navRight);
                break;
            case R.id.nav_up:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.navUp);
                break;
            case R.id.quit:
                getClient().sendCommand(PlayerCommands.CommandNames.quit);
                break;
            case R.id.rate_faster_fine:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.rateFasterFine);
                break;
            case R.id.rate_normal:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.rateNormal);
                break;
            case R.id.rate_slower_fine:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.rateSlowerFine);
                break;
            case R.id.record:
                getClient().sendCommand(PlayerCommands.CommandNames.record);
                break;
            case R.id.slower:
                getClient().sendCommand(PlayerCommands.CommandNames.slower);
                break;
            case R.id.snapshot:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.snapshot);
                break;
            case R.id.subdelay_down:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.subDelayDown);
                break;
            case R.id.subdelay_up:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.subDelayUp);
                break;
            case R.id.subpos_down:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.subPosDown);
                break;
            case R.id.subpos_up:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.subPosUp);
                break;
            case R.id.subtitle_track:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.subtitleTrack);
                break;
            case R.id.toggle_autoscale:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.toggleAutoscale);
                break;
            case R.id.uncrop_bottom:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.uncropBottom);
                break;
            case R.id.uncrop_left:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.uncropLeft);
                break;
            case R.id.uncrop_right:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.uncropRight);
                break;
            case R.id.uncrop_top:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.uncropTop);
                break;
            case R.id.unzoom:
                getClient().sendCommand(PlayerCommands.CommandNames.unzoom);
                break;
            case R.id.zoom:
                getClient().sendCommand(PlayerCommands.CommandNames.zoom);
                break;
            case R.id.zoom_double:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.zoomDouble);
                break;
            case R.id.zoom_half:
                getClient()
                        .sendCommand(PlayerCommands.CommandNames.zoomHalf);
                break;
            case R.id.zoom_original:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.zoomOriginal);
                break;
            case R.id.zoom_quarter:
                getClient().sendCommand(
                        PlayerCommands.CommandNames.zoomQuarter);
                break;
            // Unknown ids return false so the menu system can offer the item to other handlers.
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Inflates the hotkeys menu for every client except one describing itself as Kodi, which gets
     * no context menu here. The settings button is registered for this menu in onCreateView.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        if (getClient() == null
                || !"Kodi".equals(getClient().getDescription())) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.hotkeys, menu);
        }
    }

    /**
     * Takes effect because onCreateView calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.fragment_now_playing, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the view tree and wires every control. Status-dependent icons are not set here;
     * onStatusChanged sets them from the drawables loaded at the start.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        // Loaded once per view creation and swapped onto the buttons by onStatusChanged, so it
        // never has to look up resources on each status tick.
        fullscreenDrawable = getResources().getDrawable(R.drawable.ic_action_full_screen);
        exitFullscreenDrawable = getResources()
                .getDrawable(R.drawable.ic_action_return_from_full_screen);
        repeatingDrawable = getResources().getDrawable(R.drawable.ic_action_repeating);
        pauseDrawable = getResources()
                .getDrawable(R.drawable.ic_action_pause_over_video);
        playDrawable = getResources()
                .getDrawable(R.drawable.ic_action_play_over_video);
        replayDrawable = getResources().getDrawable(R.drawable.ic_action_replay);
        replayingDrawable = getResources().getDrawable(R.drawable.ic_action_replaying);
        muteDrawable = getResources()
                .getDrawable(R.drawable.ic_action_volume_muted);
        mutedDrawable = getResources().getDrawable(
                R.drawable.ic_action_volume_is_muted);
        // Inflated without a parent, so the container's layout parameters are not applied to the
        // root view.
        View rootView = inflater.inflate(R.layout.fragment_now_playing,
                null);
        titleText = (TextView) rootView.findViewById(R.id.txtTitle);
        // One TouchMarkerListener instance is shared by all the control buttons wired below.
        final TouchMarkerListener touchMarkerListener = new TouchMarkerListener();
        primaryFlipper = (FixedViewFlipper) rootView.findViewById(R.id.flipPrimary);

        secondaryFlipper = (FixedViewFlipper) rootView
                .findViewById(R.id.flipSecondary);
        // Swipes on the secondary flipper are handed to a FlipperSwipeListener for that flipper.
        // The touch listener returns the detector's result.
        final GestureDetector gestureDetector = new GestureDetector(
                getActivity(), new FlipperSwipeListener(secondaryFlipper));
        secondaryFlipper.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                return gestureDetector.onTouchEvent(event);
            }
        });

        playlistFlipper = (FixedViewFlipper) rootView.findViewById(R.id.flipPlaylist);
        // After the base swipe handling, each handler reads the track index tagged on the close
        // button of the view now current, treating a missing tag as 0. It then refreshes the
        // neighbouring view: the next track at offset +1 for a right swipe, the previous at -1 for
        // a left swipe. Only that one view is refilled, not all three.
        final GestureDetector playlistGestureDetector = new GestureDetector(
                getActivity(), new FlipperSwipeListener(playlistFlipper) {

            @Override
            protected void onSwipeRight(MotionEvent start, MotionEvent end,
                                        float velocityX, float velocityY) {

                super.onSwipeRight(start, end, velocityX, velocityY);
                Integer slide = (Integer) ((ImageButton) playlistFlipper.getCurrentView()
                        .findViewById(R.id.ibtn_close)).getTag();
                refreshSlide(slide != null ? slide.intValue() : 0, 1);
            }

            @Override
            protected void onSwipeLeft(MotionEvent start, MotionEvent end,
                                       float velocityX, float velocityY) {

                super.onSwipeLeft(start, end, velocityX, velocityY);
                Integer slide = (Integer) ((ImageButton) playlistFlipper.getCurrentView()
                        .findViewById(R.id.ibtn_close)).getTag();
                refreshSlide(slide != null ? slide.intValue() : 0, -1);
            }
        });
        playlistFlipper.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                return playlistGestureDetector.onTouchEvent(event);
            }
        });

        infoText = (TextView) rootView.findViewById(R.id.textView2);
        infoText.setVisibility(View.GONE);

        // Web URLs in the description are linked, and LinkMovementMethod makes those links respond
        // to taps.
        descriptionText = (TextView) rootView.findViewById(R.id.txtDescription);
        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
        descriptionText.setAutoLinkMask(Linkify.WEB_URLS);
        descriptionText.setLinksClickable(true);
        viewCountText = (TextView) rootView.findViewById(R.id.textView5);
        viewCountText.setText("");

        channelText = (TextView) rootView.findViewById(R.id.txtFrom);

        channelImage = (ImageView) rootView.findViewById(R.id.imageView2);
        // Opens a search on the current item's channel MRL and title. It does nothing without a
        // service, a current item or a channel.
        channelImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (vlcService != null) {
                    if (vlcService.getPlaylist().getCurrent() != null
                            && vlcService.getPlaylist().getCurrent().getChannel() != null) {
                        YoutubeFragment fragment = new YoutubeFragment();
                        fragment.setSearchSource(vlcService.getPlaylist().getCurrent().getChannel()
                                .getMrl());
                        fragment.setSearchTerm(vlcService.getPlaylist().getCurrent().getChannel()
                                .getTitle());
                        getFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.push_up_in, android.R.anim.fade_out)
                                .addToBackStack(null)
                                .add(R.id.rightColumn, fragment, "youtube")
                                .commit();
                    }
                }
            }
        });

        lengthText = (TextView) rootView.findViewById(R.id.txtTimeLength);

        timeText = (TextView) rootView.findViewById(R.id.txtTimeCurrent);

        stream1Text = (TextView) rootView.findViewById(R.id.txtStream1);

        stream2Text = (TextView) rootView.findViewById(R.id.txtStream2);

        searchEdit = (EditText) rootView.findViewById(R.id.etxt_search);
        // The keyboard's search action clicks the search button. Because the edit field is only
        // visible with the switcher on child 1, that click takes the branch that runs the query.
        // The keyboard is then hidden, and returning false lets default editor handling continue.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButton.performClick();
                    ((InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(
                                    searchEdit.getWindowToken(), 0);
                }
                return false;
            }
        });

        backgroundImage = (ImageView) rootView.findViewById(R.id.imgBg);

        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingVideo);

        ratingBar.setClickable(true);

        volumeView = (VolumeView) rootView.findViewById(R.id.volumeView);
        volumeView.setOnVolumeChangeListener(new VolumeChangeListener() {

            @Override
            public void onVolumeChanged(View v, float percentage) {

                // The percentage is scaled back to the client's range, doubled as the view is when
                // volume above 100% is allowed. 0.5 of a maximum of 512 sends 256, or 512.
                int maxValue = fullVolume(getClient().getMaxVolume());
                getClient().setVolume(
                        "" + Math.round(maxValue * percentage));
            }
        });
        controlsSwitcher = (ViewSwitcher) rootView.findViewById(R.id.switchControls);
        titleSearchSwitcher = (ViewSwitcher) rootView.findViewById(R.id.switchTitleSearch);

        timeSeekBar = (SeekBar) rootView.findViewById(R.id.seekTime);
        // Only user drags send a seek, passing the progress in seconds as text. Programmatic
        // setProgress calls from onStatusChanged arrive with fromUser false and are ignored.
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                if (fromUser) {
                    getClient().seek(
                            "" + progress);
                }
            }
        });

        // Both toggle buttons show child 1 of the primary flipper, the same child the
        // start-with-playlist preference selects.
        togglePlaylistButton = (Button) rootView
                .findViewById(R.id.btnTogglePlaylistControls);
        togglePlaylistButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                primaryFlipper.setDisplayedChild(1);
            }
        });
        togglePlaylistButton2 = (Button) rootView
                .findViewById(R.id.btnTogglePlaylistControls2);
        togglePlaylistButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                primaryFlipper.setDisplayedChild(1);
            }
        });

        // The controls switcher holds two pages: child 0 for the standard controls and child 1 for
        // the DVD controls.
        controlsButton = (ImageButton) rootView.findViewById(R.id.ibtnControls);
        controlsButton.setOnTouchListener(touchMarkerListener);
        controlsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                controlsSwitcher.setDisplayedChild(0);
            }
        });

        dvdControlsButton = (ImageButton) rootView
                .findViewById(R.id.ibtnDvdControls);
        dvdControlsButton.setOnTouchListener(touchMarkerListener);
        dvdControlsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                controlsSwitcher.setDisplayedChild(1);
            }
        });

        backButton = (ImageButton) rootView.findViewById(R.id.ibtnBack);
        backButton.setOnTouchListener(touchMarkerListener);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Back and context are sent as raw command strings, unlike the PlayerCommands
                // names used elsewhere.
                getClient().sendCommand("back");
            }
        });

        contextButton = (ImageButton) rootView
                .findViewById(R.id.ibtnContext);
        contextButton.setOnTouchListener(touchMarkerListener);
        contextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getClient().sendCommand("context");
            }
        });

        textButton = (ImageButton) rootView.findViewById(R.id.ibtnText);
        textButton.setOnTouchListener(touchMarkerListener);
        textButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TextInputDialog diag = TextInputDialog.newInstance();
                diag.show(getFragmentManager(), null);
            }
        });

        muteButton = (ImageButton) rootView.findViewById(R.id.ibtnMute);
        muteButton.setOnTouchListener(touchMarkerListener);
        // Remembers the last positive volume in lastVolume before toggling. A non-zero volume is
        // set to 0, and a zero volume is set back to lastVolume. lastVolume belongs to this
        // listener instance and starts at 0, so a zero volume before any positive one stays at 0.
        muteButton.setOnClickListener(new View.OnClickListener() {

            private int lastVolume;

            @Override
            public void onClick(View v) {

                if (getClient().getStatus().getVolume() > 0) {
                    lastVolume = (int) getClient().getStatus()
                            .getVolume();
                }

                getClient().setVolume(
                        ""
                                + (getClient().getStatus().getVolume() == 0 ? lastVolume
                                : 0));
            }
        });

        // Resets the news sync count to -1 and clears the news preference, hides the button and
        // opens the news page when still attached.
        newsButton = (ImageButton) rootView.findViewById(R.id.ibtnNews);
        newsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                preferences.edit().putInt("news.marker.pref_synccount", -1).commit();
                preferences.edit()
                        .putBoolean(getString(R.string.pref_news), false)
                        .commit();
                newsButton.setVisibility(View.GONE);

                if (isAdded() && getActivity() != null) {
                    String url = String
                            .format("http://m.vendor.example/%s/news",
                                    "tvlc");
                    ExternalLinks.openUrl(getActivity(), url);
                }

            }
        });

        // Ellipsizes the title at the end while the playlist fragment covers the screen. onResume
        // switches it back to marquee.
        openPlaylistButton = (Button) rootView.findViewById(R.id.btnPlaylist);
        openPlaylistButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                titleText.setEllipsize(TextUtils.TruncateAt.END);

                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.push_up_in, android.R.anim.fade_out)
                        .addToBackStack(null)
                        .add(R.id.rightColumn, new PlaylistFragment2(),
                                "playlist")
                        .commit();
            }
        });

        browseButton = (Button) rootView.findViewById(R.id.btnBrowse);
        browseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                titleText.setEllipsize(TextUtils.TruncateAt.END);

                BannerFragment fragment = new BannerFragment();
                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.push_up_in, android.R.anim.fade_out)
                        .addToBackStack(null)
                        .add(R.id.rightColumn, fragment, "favorites")
                        .commit();

            }
        });

        // A click opens the advanced controls dialog. Because the button is registered for the
        // context menu, a long press opens the hotkeys menu instead, which the expert_controls
        // option triggers through performLongClick.
        settingsButton = (ImageButton) rootView.findViewById(R.id.ibtnSettings);
        registerForContextMenu(settingsButton);
        settingsButton.setOnTouchListener(touchMarkerListener);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AdvancedControlsFragment controlsFragment = AdvancedControlsFragment.newInstance();
                controlsFragment.show(getFragmentManager(), null);
            }
        });

        searchButton = (ImageButton) rootView.findViewById(R.id.ibtnSearch);
        // Acts as a two-step button. The first press swaps the title for the search field, focuses
        // it and forces the keyboard. The second press opens a YouTube search for the trimmed
        // text, unless it is blank, and swaps the title back.
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (titleSearchSwitcher.getDisplayedChild() == 0) {
                    titleSearchSwitcher.setDisplayedChild(1);
                    searchEdit.requestFocus();
                    ((InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                            InputMethodManager.SHOW_FORCED, 0);
                } else {
                    String query = org.apache.commons.lang3.StringUtils.trim(searchEdit
                            .getText().toString());
                    if (!"".equals(query)) {
                        YoutubeFragment fragment = new YoutubeFragment();
                        fragment.setSearchTerm(query);

                        getFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.push_up_in, android.R.anim.fade_out)
                                .addToBackStack(null)
                                .add(R.id.rightColumn, fragment, "youtube")
                                .commit();
                    }

                    titleSearchSwitcher.setDisplayedChild(0);

                }
            }
        });

        hostButton = (ImageButton) rootView.findViewById(R.id.ibtnHost);
        hostButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((MainActivity) getActivity()).showServerOverview();
            }
        });

        playButton = (ImageButton) rootView.findViewById(R.id.ibtnPlay);
        playButton.setOnTouchListener(touchMarkerListener);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // refreshPlayer runs before togglePause only when showInterstitial is set.
                if (getActivity() != null && getActivity().getResources().getBoolean(R.bool.showInterstitial)) {
                    ((MainActivity) getActivity()).refreshPlayer();
                }
                getClient().togglePause();
            }
        });

        previousButton = (ImageButton) rootView
                .findViewById(R.id.ibtnPrevious);
        previousButton.setOnTouchListener(touchMarkerListener);
        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getClient().previous();
            }
        });

        nextButton = (ImageButton) rootView.findViewById(R.id.ibtnNext);
        nextButton.setOnTouchListener(touchMarkerListener);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getClient().next();
            }
        });

        stopButton = (ImageButton) rootView.findViewById(R.id.ibtnStop);
        stopButton.setOnTouchListener(touchMarkerListener);
        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getClient().stop();
            }
        });

        fastForwardButton = (ImageButton) rootView
                .findViewById(R.id.ibtnFastforward);
        fastForwardButton.setOnTouchListener(touchMarkerListener);
        fastForwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Sends relative seek text, +10 here and -10 for rewind, to the client.
                getClient().seek("+10");
            }
        });

        rewindButton = (ImageButton) rootView.findViewById(R.id.ibtnRewind);
        rewindButton.setOnTouchListener(touchMarkerListener);
        rewindButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getClient().seek("-10");
            }
        });

        fullscreenButton = (ImageButton) rootView
                .findViewById(R.id.ibtnFullscreen);
        fullscreenButton.setOnTouchListener(touchMarkerListener);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getClient().toggleFullscreen();
            }
        });

        repeatButton = (ImageButton) rootView
                .findViewById(R.id.ibtnRepeat);
        repeatButton.setOnTouchListener(touchMarkerListener);
        repeatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With neither loop nor repeat on, it toggles repeat. Once either is on, it
                // toggles loop. The icon then follows the next status update.
                if (getClient().getStatus().isLoop()
                        || getClient().getStatus().isRepeat()) {
                    getClient().toggleLoop();
                } else {
                    getClient().toggleRepeat();
                }
            }
        });

        activateButton = (ImageButton) rootView.findViewById(R.id.ibtnActivate);
        activateButton.setOnTouchListener(touchMarkerListener);
        activateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The navigation pad sends nav commands, while the menu button below sends the
                // disc menu command.
                getClient().sendCommand(
                        PlayerCommands.CommandNames.navActivate);
            }
        });

        upButton = (ImageButton) rootView.findViewById(R.id.ibtnUp);
        upButton.setOnTouchListener(touchMarkerListener);
        upButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getClient().sendCommand(PlayerCommands.CommandNames.navUp);
            }
        });

        downButton = (ImageButton) rootView.findViewById(R.id.ibtnDown);
        downButton.setOnTouchListener(touchMarkerListener);
        downButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getClient().sendCommand(PlayerCommands.CommandNames.navDown);
            }
        });

        leftButton = (ImageButton) rootView.findViewById(R.id.ibtnLeft);
        leftButton.setOnTouchListener(touchMarkerListener);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getClient().sendCommand(PlayerCommands.CommandNames.navLeft);
            }
        });

        rightButton = (ImageButton) rootView
                .findViewById(R.id.ibtnRight);
        rightButton.setOnTouchListener(touchMarkerListener);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getClient()
                        .sendCommand(PlayerCommands.CommandNames.navRight);
            }
        });

        menuButton = (ImageButton) rootView.findViewById(R.id.ibtnMenu);
        menuButton.setOnTouchListener(touchMarkerListener);
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getClient().sendCommand(
                        PlayerCommands.CommandNames.discMenu);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {

        // Releases the helper acquired in onActivityCreated, keeping OpenHelperManager's acquire
        // and release counts balanced.
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {

            case R.id.add_mrl:
                AddMediaDialogFragment addItemDiag = AddMediaDialogFragment
                        .newInstance();
                addItemDiag.show(getFragmentManager(), null);
                handled = true;
                break;
            case R.id.expert_controls:
                // Triggers the long press of the settings button, which opens the hotkeys context
                // menu registered on it.
                settingsButton.performLongClick();
                handled = true;
                break;
            case R.id.server_overview:
                if (getActivity() != null) {
                    ((MainActivity) getActivity())
                            .showServerOverview();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPause() {

        // Unregisters the receiver registered in onResume. Status events missed while paused are
        // made up for by the full redraw in onResume.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(vlcStateReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {

        // Registers for the same three actions the receiver handles. It then redraws status and
        // playlist immediately, since broadcasts sent while paused were not received.
        IntentFilter filter = new IntentFilter();
        filter.addAction(VlcService.Broadcasts.statusAction);
        filter.addAction(VlcService.Broadcasts.playlistAction);
        filter.addAction(VlcService.Broadcasts.connectionLostAction);

        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(vlcStateReceiver, filter);

        // Restores the marquee that the playlist and browse buttons replace with end ellipsizing.
        titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        onStatusChanged();
        syncPlaylistSlide();

        if (getActivity() != null) {
            // Reads the activity's pending intent and clears the field before handling it, so each
            // intent is acted on only once even if the fragment resumes again.
            Intent intent = ((MainActivity) getActivity()).newIntent;
            // reinitialize intent
            ((MainActivity) getActivity()).newIntent = null;
            handleIntent(intent);
        }
        super.onResume();
    }
}
