/*
 * Shows web search results in a three-group expandable list and lets the user play, enqueue,
 * bookmark or drill into them. onCreateView wires the control buttons. onActivityCreated then
 * builds the BrowseAdapter, starts loader 0 (a YoutubeSearchLoader fed from searchTerm,
 * searchSource, sortOrder and storageFilter) and gets the ORMLite helper. onLoadFinished hands the
 * result to BrowseAdapter.setItems, which splits it into groups and loads stored favorites.
 * Playback requests go through MainActivity and the Scanner from getVlcClient, and clicks, context
 * menus and row rendering share the enqueuedMrls set and the adapter's selection and favorites
 * maps. Drilling in, searching, re-sorting or filtering each adds a new YoutubeFragment over this
 * one on the back stack instead of reloading in place.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;

/**
 * Subclasses can swap the layout through getLayoutId and the context menu group through
 * getContextMenuGroup. Only loader id 0 is ever created, and a non-empty result from it replaces
 * the list contents.
 */
public abstract class WebBrowseFragment extends ExpandableListFragment implements
		LoaderManager.LoaderCallbacks<List<MultimediaItem>> {

	private static final Logger LOG = org.slf4j.LoggerFactory.getLogger(YoutubeFragment.class);

	/**
	 * Holds two control pages: child 0 is shown normally and child 1 while controlsShown is true,
	 * switched by the forward and back buttons.
	 */
	private FixedViewFlipper controlsFlipper;

	private ImageButton closeButton;
	private ImageButton browseLeftButton;
	private ImageButton browseRightButton;
	private ImageButton forwardButton;
	private ImageButton backButton;
	private ImageButton searchButton;
	private ImageButton sortButton;
	private ImageButton storageButton;

	private ImageButton bookmarkButton;
	private ImageButton enqueueButton;

	private EditText searchField;

	/**
	 * Free-text query for the loader; when set without a searchSource it also prefills the search
	 * field and makes the storage button visible.
	 */
	private String searchTerm;

	/**
	 * Source MRL for the loader, set when drilling into a collection or a related search; the sort
	 * and storage buttons copy it to the next fragment.
	 */
	private String searchSource;

	/**
	 * Passed to the loader as its order, with null falling back to relevance in onCreateLoader.
	 */
	private String sortOrder = "relevance";

	/**
	 * Passed to the loader as its video duration filter, with null falling back to any in
	 * onCreateLoader.
	 */
	private String storageFilter = "any";

	/**
	 * While true, child clicks edit the multi-selection instead of opening or playing; the forward
	 * button sets it and the back button clears it.
	 */
	protected boolean controlsShown;

	protected DatabaseHelper databaseHelper;

	/**
	 * Registered in onResume and unregistered in onPause, so it only redraws the list while the
	 * fragment is resumed; a redraw makes getChildView re-read the playlist from MainActivity.
	 */
	private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {

		/**
		 * Receive intents sent from {@link VlcService}.
		 */
		@Override
		public void onReceive(final Context context, Intent intent) {

			// The filter also admits status and connection-lost broadcasts, but only the playlist
			// action leads to a redraw.
			if (VlcService.Broadcasts.playlistAction.equals(intent.getAction())) {

				// update everything in case playlist changed
				((BrowseAdapter) getExpandableListAdapter()).notifyDataSetChanged();

			}
		}
	};

	/**
	 * Set by onCreateLoader so the scroll listener can ask the same loader for further pages.
	 */
	protected YoutubeSearchLoader webLoader;

	/**
	 * Reloads the favorites when stored items change.
	 */
	private final ContentObserver mediaObserver = new ContentObserver(new Handler()) {

		// Runs on the looper of the thread that built the fragment. Favorites are re-queried
		// before the redraw so getChildView reads the fresh map for the favorite marker and the
		// item's stored id.
		@Override
		public void onChange(final boolean selfChange) {
			((BrowseAdapter) getExpandableListAdapter()).loadFavorites();

			((BrowseAdapter) getExpandableListAdapter()).notifyDataSetChanged();

		}
	};

	/**
	 * onCreateView inflates this layout and looks up every control id it wires, plus the list
	 * container, so an overriding layout must provide all of them.
	 */
	protected int getLayoutId() {
		return R.layout.fragment_youtube;
	}

	/**
	 * MRLs whose play or enqueue request MainActivity accepted but that have not yet shown up in
	 * the playlist. It blocks repeat requests and keeps the row's progress bar visible;
	 * getChildView removes an MRL once the playlist contains it.
	 */
	private final Set<String> enqueuedMrls = new HashSet<String>();

	/**
	 * Set in onActivityCreated before initAdapter, because the BrowseAdapter constructor reads the
	 * image download preference from it.
	 */
	private SharedPreferences prefs;

	/**
	 * Stores each given item as a favorite, unless the forbidBookmarksWeb resource flag is set; in
	 * that case only the about dialog is shown. An item is skipped when its MRL is already in the
	 * adapter's favorites map, which loadFavorites fills for the rows on screen. All inserts run
	 * inside one DAO batch.
	 */
	private void addBookmarks(final List<MultimediaItem> items) {
		if (getActivity() != null) {
			if (getActivity().getResources().getBoolean(R.bool.forbidBookmarksWeb)) {
				AboutDialogFragment2.newInstance().show(getFragmentManager(), null);
			} else {
				try {
					// callBatchTasks can itself throw SQLException. Failures of single inserts are
					// caught inside, so one failing item does not stop the others.
					databaseHelper.getMultimediaItemDao().callBatchTasks(new Callable<Void>() {

						@Override
						public Void call() throws SQLException {

							for (MultimediaItem item : items) {
								if (!((BrowseAdapter) getExpandableListAdapter()).getFavorites().keySet().contains(
										item.getMrl())) {

									MultimediaItem bookmark = MultimediaItem.newFromMultimediaItem(item);
									// The stored row is a favorite that is neither current nor
									// linked to a playlist entry, whatever state the list item
									// had.
									bookmark.setFavorite(true);
									bookmark.setCurrent(false);
									bookmark.setPlaylistId(null);
									// Image URLs containing /art are stored as empty strings and
									// all others are kept. A null URL stays null because
									// StringUtils.contains returns false for null. The same rule
									// is applied to both thumbnail URLs.
									bookmark.setImageUrl(org.apache.commons.lang3.StringUtils.contains(bookmark.getImageUrl(),
											"/art") ? ""
											: bookmark.getImageUrl());
									bookmark.setThumbnailHqUrl(org.apache.commons.lang3.StringUtils.contains(bookmark.getThumbnailHqUrl(),
											"/art") ? ""
											: bookmark.getThumbnailHqUrl());
									bookmark.setThumbnailSqUrl(org.apache.commons.lang3.StringUtils.contains(bookmark.getThumbnailSqUrl(),
											"/art") ? ""
											: bookmark.getThumbnailSqUrl());
									try {
										databaseHelper.getMultimediaItemDao().create(bookmark);
										// Each successful insert notifies the items URI, which
										// reaches mediaObserver and reloads favorites so the row
										// gains its favorite marker.
										getActivity().getContentResolver().notifyChange(
												MultimediaItem.CONTENT_URI,
												null);
									} catch (SQLException e) {
										WebBrowseFragment.LOG.warn("Failed to bookmark "
												+ item.getTitle(), e);
									}
								}
							}

							// any exceptions are handled within
							return null;
						}
					});
				} catch (SQLException e) {
					WebBrowseFragment.LOG.warn("Failed to bookmark ", e);
				}
			}
		}
	}

	/**
	 * Delegates to the adapter, which returns null when either position is past the end of its
	 * lists.
	 */
	protected MultimediaItem getItem(int groupPosition, int childPosition) {

		return ((BrowseAdapter) getExpandableListAdapter()).getItem(groupPosition, childPosition);
	}

	/**
	 * Returns the client of the activity or a dummy one if none is available.
	 */
	protected Scanner getVlcClient() {
		Scanner vlcClient;
		// Falls back to a DummyScanner when the fragment is detached or the activity has no
		// client, so callers never get null.
		if (isAdded() && getActivity() != null && ((MainActivity) getActivity()).getVlcClient() != null) {
			vlcClient = ((MainActivity) getActivity()).getVlcClient();
		} else {
			LOG.error("Failed to obtain Vlc Client! Sending dummy command");
			vlcClient = new DummyScanner();
		}
		return vlcClient;
	}

	/**
	 * Creates the adapter with its three groups: head item, collections and items.
	 */
	protected void initAdapter() {
		// Builds three group maps with ids 1 to 3 in the order head, collections, items, matching
		// the three child lists that setItems refills. The icon is stored under imageUrlKey as a
		// drawable resource id, which getGroupView reads back as an Integer.
		List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();

		Map<String, Object> headGroup = new HashMap<String, Object>();
		headGroup.put(MultimediaItem.PropertyKeys.idKey, 1);
		headGroup.put(MultimediaItem.PropertyKeys.imageUrlKey, R.drawable.ic_action_search);
		headGroup.put(MultimediaItem.PropertyKeys.titleKey, getString(R.string.menu_search_related_title));
		groupData.add(headGroup);

		Map<String, Object> collectionGroup = new HashMap<String, Object>();
		collectionGroup.put(MultimediaItem.PropertyKeys.idKey, 2);
		collectionGroup.put(MultimediaItem.PropertyKeys.imageUrlKey, R.drawable.ic_action_collection);
		collectionGroup.put(MultimediaItem.PropertyKeys.titleKey, getString(R.string.collections));
		groupData.add(collectionGroup);

		Map<String, Object> itemGroup = new HashMap<String, Object>();
		itemGroup.put(MultimediaItem.PropertyKeys.idKey, 3);
		itemGroup.put(MultimediaItem.PropertyKeys.imageUrlKey, R.drawable.ic_action_picture);
		itemGroup.put(MultimediaItem.PropertyKeys.titleKey, getString(R.string.items));
		groupData.add(itemGroup);

		List<List<MultimediaItem>> childData = new ArrayList<List<MultimediaItem>>();
		childData.add(new LinkedList<MultimediaItem>());
		childData.add(new LinkedList<MultimediaItem>());
		childData.add(new LinkedList<MultimediaItem>());

		// The adapter keeps the title key and text view arrays, but getGroupView takes each
		// group's title and icon from the group maps.
		BrowseAdapter adapter = new BrowseAdapter(getActivity(), groupData,
				R.layout.list_item_browse_decorated_group,
				new String[] { MultimediaItem.PropertyKeys.titleKey }, new Integer[] { android.R.id.text1 },
				R.layout.list_item_browse_decorated, childData);
		adapter.setSelectable(true);
		// Descending here means populateGroups keeps the loader's order in INSERT mode, and
		// SortComparator multiplies by +1.
		adapter.setSortAscending(false);

		setListAdapter(adapter);

		// Animates the list in only when the fragment is already resumed.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

		// Every group is expanded up front so all children are visible as soon as items arrive.
		for (int groupIndex = 0; groupIndex < getExpandableListView().getExpandableListAdapter()
				.getGroupCount(); groupIndex++) {
			getExpandableListView().expandGroup(groupIndex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must come before initAdapter, whose adapter constructor reads the image download
		// preference from prefs.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

		getExpandableListView().setGroupIndicator(null);
		initAdapter();
		// Hides the list that initAdapter just showed until the loader delivers; the two-argument
		// onLoadFinished(...) callback shows it again.
		setListShown(false);

		// Starts loader id 0, the only id onCreateLoader(int, Bundle) builds a loader for.
		getLoaderManager().initLoader(0, new Bundle(), this);

		// Pages in more results using two states. While idle, it arms once the list holds more
		// than three rows and has grown since it last armed. While armed, it asks the loader for
		// more when the last visible row is within five of the end, then goes idle. For example,
		// with 30 rows, 10 visible and the first visible at 15, 30 minus 10 is 20, which is not
		// above 15 plus 5, so more is loaded. Because it re-arms only on growth, it does not ask
		// again until the list has grown.
		getExpandableListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			private boolean idle = true;
			private final int prefetchDistance = 5;
			private int lastItemCount = 0;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (idle && totalItemCount > 3) {
					if (totalItemCount > lastItemCount) {
						idle = false;
						lastItemCount = totalItemCount;
					}
				} else if (!idle) {
					// are we close enough?
					if (totalItemCount - visibleItemCount <= firstVisibleItem + prefetchDistance) {
						// Copied to a local so the null check and the calls use the same loader.
						final YoutubeSearchLoader loader = webLoader;
						if (loader != null && loader.hasMore()) {
							WebBrowseFragment.LOG.debug("loading more web results...");
							loader.loadMore();
						}
						idle = true;
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		registerForContextMenu(getExpandableListView());

		// loadFavorites and addBookmarks read this helper, and onDestroy releases it.
		databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
	}

	/**
	 * With controlsShown the click edits the multi-selection; otherwise it opens, plays or
	 * enqueues the item. Either way the click is reported as handled.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {

		final MultimediaItem item = getItem(groupPosition, childPosition);

		if (controlsShown) {
			// Leaving selection mode first adds every child whose path does not end with .. to the
			// selection, so the toggle below then takes the clicked item out of a full selection.
			if (((BrowseAdapter) getExpandableListAdapter()).isSelectionMode()) {

				((BrowseAdapter) getExpandableListAdapter()).setSelectionMode(false);

				// select all items
				for (int groupIndex = 0; groupIndex < getExpandableListAdapter().getGroupCount(); groupIndex++) {
					for (int childIndex = 0; childIndex < getExpandableListAdapter().getChildrenCount(groupIndex); childIndex++) {
						final MultimediaItem childItem = (MultimediaItem) getExpandableListAdapter()
								.getChild(groupIndex, childIndex);

						if (!org.apache.commons.lang3.StringUtils.endsWith(childItem.getPath(), "..")) {

							((BrowseAdapter) getExpandableListAdapter()).getBookmarks().put(childItem.getMrl(), childItem);

						}
					}
				}
			}
			// Parent entries, whose path ends with .., are never selectable. Set.remove returns
			// false when the MRL was absent, and only then is the item added, so each click flips
			// its membership.
			if (!org.apache.commons.lang3.StringUtils.endsWith(item.getPath(), "..")) {

				if (!((BrowseAdapter) getExpandableListAdapter()).getBookmarks().keySet().remove(item.getMrl())) {
					((BrowseAdapter) getExpandableListAdapter()).getBookmarks().put(item.getMrl(), item);
				}
			}
			((BrowseAdapter) getExpandableListAdapter()).notifyDataSetChanged();

		} else {

			// The checks run in this order. A collection in the head group therefore opens the
			// detail view, and a YouTube item that is also in the playlist opens a related search
			// rather than playing.
			if (groupPosition == 0) {
				// head group, just open detailed view

				YoutubeDetailFragment detailFragment = new YoutubeDetailFragment();
				detailFragment.setSearchQuery(item.getMrl());

				if (getFragmentManager() != null) {
					// Hides this fragment rather than removing it, so popping the back stack entry
					// brings it back with its list intact.
					getFragmentManager().beginTransaction().hide(this).addToBackStack(null).add(R.id.rightColumn, detailFragment,
							"youtubedetail")
							.commit();
				}
			} else if (item.isCollection()) {

				openCollection(item);

			} else if (org.apache.commons.lang3.StringUtils.isNotEmpty(MultimediaItem.parseYoutubeId(item.getMrl()))) {

				// open youtube search
				openYoutubeSearch(item);

			} else if (item.getPlaylistId() != null) {
				// toggle play/pause
				if (item.isCurrent()) {
					getVlcClient().togglePause();
				} else {

					// just play item
					getVlcClient().playItem(item.getPlaylistId());
				}
			} else if (((MainActivity) getActivity()).enqueueItem(item)) {

				// On later redraws, getChildView keeps this progress bar visible for as long as
				// the MRL stays in enqueuedMrls.
				v.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

				enqueuedMrls.add(item.getMrl());
			}
		}

		return true;
	}

	/**
	 * Opens a new YoutubeFragment with the item's MRL as source and its title as query; because a
	 * source is set, that fragment leaves its search field empty and hides the storage button.
	 */
	private void openYoutubeSearch(MultimediaItem item) {
		YoutubeFragment youtubeFragment = new YoutubeFragment();
		youtubeFragment.setSearchSource(item.getMrl());

		youtubeFragment.setSearchTerm(item.getTitle());

		if (getFragmentManager() != null) {
			getFragmentManager().beginTransaction().add(R.id.rightColumn, youtubeFragment, "youtube").hide(this)
					.addToBackStack(null)
					.commit();
		}
	}

	/**
	 * @param items remove all given items from bookmarks
	 */
	private void removeBookmarks(final List<MultimediaItem> items) {
		// ORMLite deletes these rows by id. getChildView copies the stored favorite's id onto each
		// rendered item, and the context menu offers removal only for MRLs in the favorites map.
		try {
			databaseHelper.getMultimediaItemDao().delete(items);
			// The change notification reaches mediaObserver, whose reload drops the deleted MRL
			// from the favorites map.
			getActivity().getContentResolver()
					.notifyChange(MultimediaItem.CONTENT_URI, null);
		} catch (SQLException e) {
			WebBrowseFragment.LOG.warn("Failed to delete bookmark", e);
		}
	}

	/**
	 * Works like openYoutubeSearch but sets no query, so the new fragment's loader gets only the
	 * collection MRL.
	 */
	protected void openCollection(MultimediaItem item) {

		YoutubeFragment youtubeFragment = new YoutubeFragment();
		youtubeFragment.setSearchSource(item.getMrl());

		if (getFragmentManager() != null) {
			getFragmentManager().beginTransaction().add(R.id.rightColumn, youtubeFragment, "youtube").hide(this)
					.addToBackStack(null)
					.commit();
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// Android offers a context item to each fragment in turn. Items from another group, or
		// aimed at a group row rather than a child, are therefore handed to super unhandled.
		if (getContextMenuGroup() == menuItem.getGroupId()
				&& ExpandableListView
						.getPackedPositionType(((ExpandableListView.ExpandableListContextMenuInfo) menuItem
								.getMenuInfo()).packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

			final MultimediaItem item = getItem(ExpandableListView
					.getPackedPositionGroup(((ExpandableListView.ExpandableListContextMenuInfo) menuItem
							.getMenuInfo()).packedPosition),
					ExpandableListView
							.getPackedPositionChild(((ExpandableListView.ExpandableListContextMenuInfo) menuItem
									.getMenuInfo()).packedPosition));

			// Playlist entries keyed by MRL, used to skip items that are already in the playlist.
			final Map<String, MultimediaItem> playlistItems = ((MainActivity) getActivity())
					.getPlaylist()
					.getItemsByMrl();

			if (item != null) {
				switch(menuItem.getItemId()) {
					// isCurrent was copied from the playlist by getChildView. The current item is
					// paused or resumed; otherwise playback is requested only for a non-collection
					// whose MRL is neither pending in enqueuedMrls nor already in the playlist.
					case R.integer.context_menu_browse_play:

						if (item.isCurrent()) {
							getVlcClient().togglePause();
						} else {

							// just play and enqueue item if not already in playlist
							if (!item.isCollection() &&
									!enqueuedMrls.contains(item.getMrl()) &&
									!playlistItems.keySet().contains(item.getMrl())) {
								// When MainActivity accepts the request, the row's progress bar is
								// shown through the context menu's target view and the MRL is
								// marked pending.
								if (((MainActivity) getActivity()).playItem(item)) {
									((ExpandableListView.ExpandableListContextMenuInfo) menuItem
											.getMenuInfo()).targetView
											.findViewById(R.id.progressBar1).setVisibility(
													View.VISIBLE);
									enqueuedMrls.add(item.getMrl());
								}
							}
						}

						return true;

					// Uses the same guard as play, but the request goes to enqueueItem.
					case R.integer.context_menu_browse_enqueue:

						if (!item.isCollection() &&
								!enqueuedMrls.contains(item.getMrl()) &&
								!playlistItems.keySet().contains(item.getMrl())) {
							if (((MainActivity) getActivity()).enqueueItem(item)) {
								((ExpandableListView.ExpandableListContextMenuInfo) menuItem
										.getMenuInfo()).targetView
										.findViewById(R.id.progressBar1).setVisibility(
												View.VISIBLE);
								enqueuedMrls.add(item.getMrl());
							}
						}

						return true;

					// The playlist id was copied from the playlist by getChildView; without one
					// there is nothing to delete.
					case R.integer.context_menu_browse_remove_playlist:
						if (item.getPlaylistId() != null) {
							getVlcClient().deleteItem(item.getPlaylistId());
						}
						return true;

					case R.integer.context_menu_browse_remove_bookmark:

						removeBookmarks(Arrays.asList(item));

						return true;

					// Goes through the same forbidBookmarksWeb check and duplicate filter as the
					// bookmark button.
					case R.integer.context_menu_browse_add_bookmark:

						addBookmarks(Arrays.asList(item));

						return true;
					case R.integer.context_menu_browse_related:

						// open youtube search
						openYoutubeSearch(item);

						return true;
					default:
						break;
				}
			}
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Only child rows get entries. Non-collections get play or pause plus remove-from-playlist
		// when they are linked to a playlist entry, or play plus enqueue otherwise. Every child
		// gets related search, web MRLs also get share, and the favorite entry adds or removes
		// depending on the favorites map. The order values 2 to 7 fix the display order.
		if (ExpandableListView
				.getPackedPositionType(((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

			final MultimediaItem item = getItem(ExpandableListView
					.getPackedPositionGroup(((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition),
					ExpandableListView
							.getPackedPositionChild(((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition));

			if (item != null) {
				if (!item.isCollection()) {

					if (item.getPlaylistId() != null) {

						if (item.isCurrent()) {
							menu.add(getContextMenuGroup(), R.integer.context_menu_browse_play, 2,
									R.string.pause);
						} else {

							menu.add(getContextMenuGroup(), R.integer.context_menu_browse_play, 2,
									R.string.play);
						}

						menu.add(getContextMenuGroup(), R.integer.context_menu_browse_remove_playlist, 3,
								R.string.remove_playlist);
					} else {

						// play and enqueue
						menu.add(getContextMenuGroup(), R.integer.context_menu_browse_play, 2,
								R.string.play);

						menu.add(getContextMenuGroup(), R.integer.context_menu_browse_enqueue, 3,
								R.string.enqueue);
					}
				}

				menu.add(getContextMenuGroup(), R.integer.context_menu_browse_related, 4,
						R.string.menu_search_related_title);

				if (MultimediaItem.isWebMrl(item.getMrl())) {
					menu.add(getContextMenuGroup(), R.integer.context_menu_browse_share, 5, R.string.share_via);
				}

				// add or remove favorites
				if (((BrowseAdapter) getExpandableListAdapter()).getFavorites().keySet()
						.contains(item.getMrl())) {
					menu.add(getContextMenuGroup(), R.integer.context_menu_browse_remove_bookmark, 7,
							R.string.remove_bookmark);
				} else {
					menu.add(getContextMenuGroup(), R.integer.context_menu_browse_add_bookmark, 7,
							R.string.add_bookmark);
				}

			}
		}
	}

	/**
	 * Creates the web search loader.
	 */
	@Override
	public android.support.v4.content.Loader<List<MultimediaItem>> onCreateLoader(int id,
			Bundle args) {

		// Only id 0 yields a loader; any other id returns null.
		YoutubeSearchLoader loader = null;
		if (id == 0) {
			loader = new YoutubeSearchLoader(getActivity());
			loader.setMrl(searchSource);
			loader.setQuery(searchTerm);
			loader.setOrder(org.apache.commons.lang3.StringUtils.defaultString(sortOrder, "relevance"));
			loader.setVideoDuration(org.apache.commons.lang3.StringUtils.defaultString(storageFilter, "any"));

			// Kept so the scroll listener can page through the same loader.
			webLoader = loader;
		}

		return loader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new view is inflated each time, without attaching it to the container.
		View rootView = inflater.inflate(getLayoutId(), null);

		setListContainerId(R.id.list_container);

		final TouchMarkerListener touchMarkerListener = new TouchMarkerListener();

		controlsFlipper = (FixedViewFlipper) rootView.findViewById(R.id.flip_controls);

		// Returning true consumes every touch that reaches the root view itself, so it is not
		// passed on to its parent.
		rootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				return true;
			}
		});

		searchField = (EditText) rootView.findViewById(R.id.etxt_search);
		// The field is prefilled only for a plain query without a source; the storage button below
		// uses the same test.
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(searchTerm) && org.apache.commons.lang3.StringUtils.isEmpty(searchSource)) {
			searchField.setText(searchTerm);
		}

		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Clicking the search button while the field is visible starts the search and
				// hides the field, and the keyboard is hidden afterwards. Returning false leaves
				// the event to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					// trigger search
					searchButton.performClick();

					InputMethodManager inputManager = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

				}
				return false;
			}
		});

		closeButton = (ImageButton) rootView.findViewById(R.id.ibtn_close);
		closeButton.setOnTouchListener(touchMarkerListener);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Hides this fragment first. popBackStack with a null name and the inclusive flag
				// then pops every entry on the back stack.
				if (getFragmentManager() != null) {
					getFragmentManager().beginTransaction().hide(WebBrowseFragment.this).commit();
					// pop the back stack inclusively
					getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}

				// When the activity was started by a share intent, or by a view intent that
				// carries data, closing also finishes the activity.
				if (getActivity() != null && getActivity().getIntent() != null) {
					// finish activity when opened via intent-share
					if (Intent.ACTION_SEND.equals(getActivity().getIntent().getAction())
							|| (Intent.ACTION_VIEW.equals(getActivity().getIntent().getAction())
							&& getActivity().getIntent().getData() != null)) {
						getActivity().finish();
					}
				}
			}
		});

		browseLeftButton = (ImageButton) rootView.findViewById(R.id.ibtn_browse_left);
		browseLeftButton.setOnTouchListener(touchMarkerListener);

		browseRightButton = (ImageButton) rootView.findViewById(R.id.ibtn_browse_right);
		browseRightButton.setOnTouchListener(touchMarkerListener);

		forwardButton = (ImageButton) rootView.findViewById(R.id.ibtn_forward);
		forwardButton.setOnTouchListener(touchMarkerListener);
		forwardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// With the forbidAdditionalTools resource flag set, only the about dialog is
				// shown. Otherwise the second controls page is shown, and child clicks start
				// editing the selection.
				if (getActivity().getResources().getBoolean(R.bool.forbidAdditionalTools)) {
					AboutDialogFragment2.newInstance().show(getFragmentManager(), null);
				} else {

					controlsFlipper.setDisplayedChild(1);
					controlsShown = true;
				}
			}
		});

		backButton = (ImageButton) rootView.findViewById(R.id.ibtn_back);
		backButton.setOnTouchListener(touchMarkerListener);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				((BrowseAdapter) getExpandableListAdapter()).setSelectionMode(false);
				((BrowseAdapter) getExpandableListAdapter()).getBookmarks().clear();
				((BrowseAdapter) getExpandableListAdapter()).notifyDataSetChanged();

				// The selection is cleared before flipping back, so the enqueue and bookmark
				// buttons, which click this button after acting, always leave an empty selection.
				controlsFlipper.setDisplayedChild(0);
				controlsShown = false;
			}
		});

		browseLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (getFragmentManager() != null) {
					getFragmentManager().beginTransaction().addToBackStack(null).hide(WebBrowseFragment.this).add(R.id.rightColumn,
							new PlaylistFragment2(), "playlist").commit();
				}
			}
		});

		browseRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (getFragmentManager() != null) {
					getFragmentManager().beginTransaction().addToBackStack(null).hide(WebBrowseFragment.this).add(R.id.rightColumn,

							new BannerFragment(), "favorites").commit();
				}
			}
		});

		searchButton = (ImageButton) rootView.findViewById(R.id.ibtn_search);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The button has two states. When the field is hidden, it is shown and focused and
				// the keyboard is forced open. When the field is visible, the trimmed text opens a
				// new YoutubeFragment for that query, and the field is hidden again either way.
				// Text of only spaces trims to empty and opens nothing, while '  cats ' searches
				// for 'cats'.
				if (searchField.getVisibility() == View.GONE) {

					searchField.setVisibility(View.VISIBLE);

					searchField.requestFocus();
					// open keypad
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);

					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				} else if (searchField.getVisibility() == View.VISIBLE) {

					// perform search:
					String query = org.apache.commons.lang3.StringUtils.trim(searchField.getText().toString());
					if (!"".equals(query)) {
						YoutubeFragment youtubeFragment = new YoutubeFragment();

						youtubeFragment.setSearchTerm(query);

						if (getFragmentManager() != null) {
							getFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
									.addToBackStack(null).hide(WebBrowseFragment.this)
									.add(R.id.rightColumn, youtubeFragment, "youtube").commit();
						}
					}

					searchField.setVisibility(View.GONE);
				}

			}
		});

		sortButton = (ImageButton) rootView.findViewById(R.id.ibtn_sort);
		sortButton.setOnTouchListener(touchMarkerListener);
		sortButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Re-runs the current search in a new fragment with the other sort order. A
				// non-blank order other than relevance switches to relevance; relevance, blank or
				// null switches to date. The query, source and storage filter carry over.
				YoutubeFragment youtubeFragment = new YoutubeFragment();
				youtubeFragment.setSearchTerm(searchTerm);
				youtubeFragment.setSearchSource(searchSource);
				youtubeFragment.setStorageFilter(storageFilter);
				if (!org.apache.commons.lang3.StringUtils.isBlank(sortOrder)
						&& !"relevance".equals(sortOrder)) {
					youtubeFragment.setSortOrder("relevance");
				} else {
					youtubeFragment.setSortOrder("date");
				}

				if (getFragmentManager() != null) {
					getFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
							.addToBackStack(null).hide(WebBrowseFragment.this)
							.add(R.id.rightColumn, youtubeFragment, "youtube").commit();
				}

			}
		});

		storageButton = (ImageButton) rootView.findViewById(R.id.ibtn_storage);
		storageButton.setOnTouchListener(touchMarkerListener);
		storageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Same pattern for the duration filter: a non-blank filter other than any switches
				// to any, while any, blank or null switches to long. The sort order is not carried
				// over, so the new loader falls back to relevance.
				YoutubeFragment youtubeFragment = new YoutubeFragment();
				youtubeFragment.setSearchTerm(searchTerm);
				youtubeFragment.setSearchSource(searchSource);
				if (!org.apache.commons.lang3.StringUtils.isBlank(storageFilter)
						&& !"any".equals(storageFilter)) {
					youtubeFragment.setStorageFilter("any");
				} else {
					youtubeFragment.setStorageFilter("long");
				}

				if (getFragmentManager() != null) {
					getFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
							.addToBackStack(null).hide(WebBrowseFragment.this)
							.add(R.id.rightColumn, youtubeFragment, "youtube").commit();
				}

			}
		});
		// Duration filtering is offered only for plain queries, using the same test that prefills
		// the search field.
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(searchTerm) && org.apache.commons.lang3.StringUtils.isEmpty(searchSource)) {
			storageButton.setVisibility(View.VISIBLE);
		} else {
			storageButton.setVisibility(View.GONE);
		}

		enqueueButton = (ImageButton) rootView.findViewById(R.id.ibtn_enqueue);
		enqueueButton.setOnTouchListener(touchMarkerListener);
		enqueueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// add all currently selected items to enqueue
				for (int groupIndex = 0; groupIndex < ((BrowseAdapter) getExpandableListAdapter()).getGroupCount(); groupIndex++) {
					for (int childIndex = 0; childIndex < ((BrowseAdapter) getExpandableListAdapter()).getChildrenCount(groupIndex); childIndex++) {
						final MultimediaItem item = ((BrowseAdapter) getExpandableListAdapter())
								.getItem(groupIndex, childIndex);

						// Only selected rows are enqueued, and each only if it is not a
						// collection, not already pending and not already in the playlist;
						// accepted MRLs become pending.
						if (((BrowseAdapter) getExpandableListAdapter()).getBookmarks().containsKey(item.getMrl())) {

							final Map<String, MultimediaItem> playlistItems = ((MainActivity) getActivity())
									.getPlaylist()
									.getItemsByMrl();

							if (!item.isCollection() && !enqueuedMrls.contains(item.getMrl())
									&& !playlistItems.keySet().contains(item.getMrl())) {
								if (((MainActivity) getActivity()).enqueueItem(item)) {
									enqueuedMrls.add(item.getMrl());
								}
							}
						}
					}
				}
				((BrowseAdapter) getExpandableListAdapter()).notifyDataSetChanged();

				// The back click clears the selection and returns to the normal controls.
				backButton.performClick();
			}
		});

		bookmarkButton = (ImageButton) rootView.findViewById(R.id.ibtn_bookmark);
		bookmarkButton.setOnTouchListener(touchMarkerListener);
		bookmarkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Passed as a new list of the selection's values; addBookmarks finishes before the
				// back click clears the map.
				Map<String, MultimediaItem> items = ((BrowseAdapter) getExpandableListAdapter()).getBookmarks();
				addBookmarks(new ArrayList<MultimediaItem>(items.values()));

				backButton.performClick();
			}
		});

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Pairs with OpenHelperManager.getHelper in onActivityCreated.
		OpenHelperManager.releaseHelper();
		super.onDestroy();
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<List<MultimediaItem>> loader) {
		// nothing to do
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<List<MultimediaItem>> loader,
			List<MultimediaItem> items) {

		// The list is shown for every result. A null or empty result only shows a toast and leaves
		// the current rows in place; otherwise setItems rebuilds the groups and reloads favorites
		// before the redraw.
		setListShownNoAnimation(true);

		if (items == null || items.isEmpty()) {

			Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();

		} else {
			((BrowseAdapter) getExpandableListAdapter()).setItems(items);
			((BrowseAdapter) getExpandableListAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {

		// Mirrors onResume, so neither listener outlives the resumed state.
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playbackReceiver);
		getActivity().getContentResolver().unregisterContentObserver(mediaObserver);

		super.onPause();
	}

	/**
	 * Used both to tag the items added in onCreateContextMenu and to recognise them in
	 * onContextItemSelected, so the two must agree.
	 */
	protected int getContextMenuGroup() {
		return R.integer.context_menu_web;
	}

	@Override
	public void onResume() {

		// register for vlc playback updates
		IntentFilter filter = new IntentFilter();
		// Of these actions, only the playlist action causes a redraw in playbackReceiver.
		filter.addAction(VlcService.Broadcasts.playlistAction);
		filter.addAction(VlcService.Broadcasts.statusAction);
		filter.addAction(VlcService.Broadcasts.connectionLostAction);

		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playbackReceiver, filter);

		// Changes to descendant URIs also reach the observer, since notifyForDescendants is true.
		getActivity().getContentResolver().registerContentObserver(MultimediaItem.CONTENT_URI,
				true, mediaObserver);
		super.onResume();
	}

	/**
	 * Read when loader 0 is created in onActivityCreated, and copied by the sort and storage
	 * buttons, so it must be set before the fragment is added.
	 */
	public void setSearchSource(String searchSource) {
		this.searchSource = searchSource;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	public void setSortOrder(String orderParam) {
		this.sortOrder = orderParam;

	}

	public void setStorageFilter(String storageParam) {
		storageFilter = storageParam;

	}

	/**
	 * Adapter to create desired presentation of items.
	 */
	public class BrowseAdapter extends BaseExpandableListAdapter {

		private final Context context;
		private final int groupLayoutId;
		private final int childLayoutId;

		/**
		 * One map per group, holding its id, title and icon resource id.
		 */
		private final List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
		private final List<String> groupTitles = new ArrayList<String>();
		private final List<Integer> groupIcons = new ArrayList<Integer>();
		/**
		 * One child list per group, in group order. setItems and populateGroups refill these lists
		 * in place, and getItem reads them under their lock.
		 */
		private final List<List<MultimediaItem>> childItems = new ArrayList<List<MultimediaItem>>();

		private boolean selectable = false;

		/**
		 * While true, the next click in selection controls first selects every row.
		 */
		boolean selectionMode;

		/**
		 * The user's current multi-selection keyed by MRL, not stored bookmarks. Child clicks fill
		 * it in selection controls, getChildView highlights its rows, and the back button clears
		 * it.
		 */
		final Map<String, MultimediaItem> bookmarks = new HashMap<String, MultimediaItem>();

		/**
		 * Stored favorite rows keyed by MRL, limited to MRLs currently in the list. loadFavorites
		 * fills it, and getChildView copies each entry's id onto the item.
		 */
		final Map<String, MultimediaItem> favorites = new HashMap<String, MultimediaItem>();

		/**
		 * Image downloads in start order; loadThumbnail cancels the oldest unfinished one once
		 * more than maxPendingTasks are queued.
		 */
		private final Queue<AsyncTask> pendingTasks = new LinkedList<AsyncTask>();
		private int maxPendingTasks;

		/**
		 * Read once from preferences; when false, loadThumbnail leaves image views untouched.
		 */
		final boolean downloadImages;
		final Drawable defaultIconDrawable;
		final Drawable collectionIconDrawable;
		final Drawable youtubeIconDrawable;
		final Drawable thumbDrawable;
		final Drawable thumbRedDrawable;
		final Drawable thumbBlueDrawable;
		final Drawable highlightDrawable;

		// reuse formatter
		final org.joda.time.format.PeriodFormatter durationFormatter = new org.joda.time.format.PeriodFormatterBuilder().appendHours().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSeparator(":").printZeroAlways()
				.minimumPrintedDigits(2).appendSeconds().toFormatter();

		public BrowseAdapter(Context context, List<Map<String, Object>> groupData, int groupLayoutId,
				String[] groupTitles, Integer[] groupIcons,
				int childLayoutId, List<List<MultimediaItem>> childData) {
			super();
			this.context = context;
			this.groupData.addAll(groupData);
			this.groupLayoutId = groupLayoutId;
			this.groupTitles.addAll(Arrays.asList(groupTitles));
			this.groupIcons.addAll(Arrays.asList(groupIcons));
			this.childLayoutId = childLayoutId;
			this.childItems.addAll(childData);

			downloadImages = prefs.getBoolean(
					context.getString(R.string.pref_download_images), true);
			highlightDrawable = context.getResources().getDrawable(R.drawable.faint_green);

			defaultIconDrawable = context.getResources().getDrawable(R.drawable.icon);
			collectionIconDrawable = context.getResources()
					.getDrawable(R.drawable.ic_action_collection);

			youtubeIconDrawable = context.getResources().getDrawable(R.drawable.yt_icon);
			thumbDrawable = context.getResources().getDrawable(R.drawable.bg_thumb);
			thumbRedDrawable = context.getResources().getDrawable(R.drawable.bg_thumb_red);
			thumbBlueDrawable = context.getResources().getDrawable(R.drawable.bg_thumb_blue);
			// At most 15 downloads are tracked; adding a sixteenth removes the oldest.
			maxPendingTasks = 3 * 5;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			return getItem(groupPosition, childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Unique as long as each group has fewer than 100000 children; group 2, child 7 gives
			// 200007. hasStableIds relies on this.
			return 100000 * groupPosition + childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {

			// convertView is not reused, so each row is a fresh view whose listeners and markers
			// are set from scratch. Until the fragment is attached and MainActivity has a VLC
			// service, the row is returned unfilled.
			View v = View.inflate(context, childLayoutId, null);

			// wait for fragment to be attached
			if (isAdded() && getActivity() != null && ((MainActivity) getActivity()).getVlcService() != null) {

				final Map<String, MultimediaItem> playlistItems = ((MainActivity) getActivity()).getPlaylist()
						.getItemsByMrl();

				final MultimediaItem item = getItem(groupPosition, childPosition);

				final View progressView = v.findViewById(R.id.progressBar1);

				// toggle, open or enqueue by pressing icon
				v.findViewById(android.R.id.icon1).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Playlist entries are toggled or played and collections are opened.
						// Anything else is enqueued only if it is neither pending nor in the
						// playlist, and an accepted request shows the row's progress bar and marks
						// the MRL pending.
						if (item.getPlaylistId() != null) {

							// toggle play/pause
							if (item.isCurrent()) {
								getVlcClient().togglePause();
							} else {

								// just play item
								getVlcClient().playItem(item.getPlaylistId());
							}
						} else if (item.isCollection()) {
							openCollection(item);
						} else if (!enqueuedMrls.contains(item
								.getMrl())
								&& !playlistItems.keySet().contains(item.getMrl())
								&& !playlistItems.keySet().contains(item.getMrl())
										) {
							if (((MainActivity) getActivity()).enqueueItem(item)) {
								progressView.findViewById(R.id.progressBar1).setVisibility(
										View.VISIBLE);
								enqueuedMrls.add(item.getMrl());
							}
						}
					}
				});

				// long click plays the item instead of enqueuing it
				v.findViewById(android.R.id.icon1).setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {

						// Uses the same branch order as the tap; returning true consumes the long
						// click so no tap follows.
						if (item.getPlaylistId() != null) {

							// toggle play/pause
							if (item.isCurrent()) {
								getVlcClient().togglePause();
							} else {

								// just play item
								getVlcClient().playItem(item.getPlaylistId());
							}
						} else if (item.isCollection()) {
							openCollection(item);
						} else if (!enqueuedMrls.contains(item
								.getMrl())
								&& !playlistItems.keySet().contains(item.getMrl())
								&& !playlistItems.keySet()
										.contains(item.getMrl())
										) {
							if (((MainActivity) getActivity()).playItem(item)) {
								progressView.findViewById(R.id.progressBar1).setVisibility(
										View.VISIBLE);
								enqueuedMrls.add(item.getMrl());
							}
						}

						return true;
					}
				});

				// Selected rows get the highlight drawable, and all others get no background.
				if (bookmarks.keySet().contains(item.getMrl())) {
					v.findViewById(R.id.browse_directory_list_item).setBackgroundDrawable(
							highlightDrawable);
				} else {
					v.findViewById(R.id.browse_directory_list_item).setBackgroundResource(0);
				}

				((TextView) v.findViewById(android.R.id.text1)).setText(org.apache.commons.lang3.StringUtils.abbreviate(item.getTitle(), 120));

				// hide enqueue progressbar
				((ProgressBar) v.findViewById(R.id.progressBar1)).setVisibility(View.GONE);

				// update playlist marker
				if (playlistItems.keySet().contains(item.getMrl())) {

					// An item found in the playlist takes its current flag and playlist id from
					// the playlist entry, and onChildClick, the icon handlers and the context menu
					// read those fields. Its pending mark is dropped because it has arrived.
					if (playlistItems.get(item.getMrl()).isCurrent()) {
						((TextView) v.findViewById(android.R.id.text1)).setTextAppearance(context,
								R.style.PlaylistCurrent);
						item.setCurrent(true);
					} else {
						((TextView) v.findViewById(android.R.id.text1)).setTextAppearance(context,
								R.style.BrowseListItemTitle);
						item.setCurrent(false);
					}

					item.setPlaylistId(playlistItems
							.get(item.getMrl()).getPlaylistId());
					v.findViewById(R.id.img_enqueued).setVisibility(View.VISIBLE);

					progressView.setVisibility(View.GONE);

					enqueuedMrls.remove(item.getMrl());
				} else {
					// Outside the playlist both fields are reset, and the progress bar stays
					// visible only while a request is pending.
					item.setCurrent(false);
					item.setPlaylistId(null);
					v.findViewById(R.id.img_enqueued).setVisibility(View.GONE);

					// show progress if in starting queue - still not in playlist?
					if (enqueuedMrls.contains(item.getMrl())) {
						progressView.setVisibility(View.VISIBLE);
					}
				}

				// calculate or discard size
				int length = item.getLength() != null ? item.getLength() : 0;
				final String unit;
				final float size;
				// Lengths above 1 GiB or 1 MiB become sizes in Gb or Mb. For example, 3,000,000
				// divided by 1,048,576 is about 2.86, shown as 2.86 Mb.
				if (length > 1024 * 1024 * 1024) {
					size = (float) (length / (1024d * 1024d * 1024d));
					unit = "Gb";
				} else if (length > 1024 * 1024) {
					size = (float) (length / (1024d * 1024d));
					unit = "Mb";
				} else {
					// Below these thresholds the size stays 0, and the second text line is chosen
					// next. A length of 0 shows nothing, and a collection shows its length as a
					// count in parentheses. Lengths from 1 to 1048575 are printed as seconds with
					// at least two digits per field, so 90 shows 00:01:30 and 3725 shows 01:02:05.
					size = 0;
					unit = "Mb";
				}

				// play length
				if (length == 0) {
					((TextView) v.findViewById(android.R.id.text2)).setText("");
				} else if (item.isCollection()) {
					((TextView) v.findViewById(android.R.id.text2)).setText(String.format(
							"(%d)", length));
				} else if (length > 0 && length < 1024 * 1024) {
					((TextView) v.findViewById(android.R.id.text2)).setText(durationFormatter.print(
							org.joda.time.Period.seconds(item.getLength().intValue()).normalizedStandard(org.joda.time.PeriodType.time())));
				} else {
					((TextView) v.findViewById(android.R.id.text2)).setText(String.format(
							"%.2f %s", size, unit));
				}

				// Without its own image URL, a playlist entry borrows the playlist's image, a
				// collection gets a default icon, and anything else hides the icon.
				if (org.apache.commons.lang3.StringUtils.isEmpty(item.getImageUrl())) {
					// show current image or use standard icons - if current!
					if (playlistItems.keySet().contains(item.getMrl())) {
						final String imageUrl = playlistItems
								.get(item.getMrl())
								.getImageUrl();
						loadThumbnail(((ImageView) v.findViewById(android.R.id.icon1)),
								imageUrl);
					} else if (item.isCollection()) {
						setDefaultIcon((ImageView) v.findViewById(android.R.id.icon1), item.getMrl());

					} else {
						((ImageView) v.findViewById(android.R.id.icon1)).setVisibility(View.GONE);
					}
				} else {
					loadThumbnail(((ImageView) v.findViewById(android.R.id.icon1)), item.getImageUrl());
				}

				// Copies the favorite flag and stored id onto the item, or clears both;
				// removeBookmarks deletes by that id.
				final MultimediaItem bookmarkItem = favorites.get(item.getMrl());

				if (bookmarkItem != null) {
					item.setFavorite(true);
					item.setId(bookmarkItem.getId());
					v.findViewById(R.id.img_favorite).setVisibility(View.VISIBLE);
				} else {
					item.setFavorite(false);
					item.setId(null);
					v.findViewById(R.id.img_favorite).setVisibility(View.GONE);
				}
			}

			return v;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// groupPosition must be within the child lists.
			return childItems.get(groupPosition).size();
		}

		public MultimediaItem getItem(int groupPosition, int childPosition) {
			// Locks the child lists and returns null rather than throwing when either position is
			// past the end.
			synchronized (childItems) {

				return groupPosition < childItems.size()
						&& childPosition < childItems.get(groupPosition)
								.size() ? childItems.get(groupPosition).get(childPosition) : null;
			}
		}

		@Override
		public Object getGroup(int groupPosition) {

			return getGroupData(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupData.size();
		}

		public Map<String, Object> getGroupData(int groupPosition) {
			return groupData.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {

			// Inflates a fresh view and shows the group's title, with its icon resource drawn to
			// the left of the text.
			View v = View.inflate(context, groupLayoutId, null);

			((TextView) v.findViewById(android.R.id.text1)).setText((String) groupData.get(
					groupPosition).get(MultimediaItem.PropertyKeys.titleKey));

			((TextView) v.findViewById(android.R.id.text1)).setCompoundDrawablesWithIntrinsicBounds(
					((Integer) groupData.get(groupPosition).get(MultimediaItem.PropertyKeys.imageUrlKey)).intValue(),
					0, 0, 0);

			return v;
		}

		@Override
		public boolean hasStableIds() {
			// Matches getChildId and getGroupId, which derive ids from positions.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Load favorites from DB based on current content.
		 */
		void loadFavorites() {
			// Gathers the MRL of every row and queries the stored favorites that have one of those
			// MRLs. It puts each result into the map, and retainAll then drops keys that were not
			// returned. For example, with rows A and B and only A stored as a favorite, the map
			// ends as just A even if it held C before.
			final List<String> mrls = new ArrayList<String>();
			// build list of urls to look at
			for (int groupIndex = 0; groupIndex < ((BrowseAdapter) getExpandableListAdapter()).getGroupCount(); groupIndex++) {
				for (int childIndex = 0; childIndex < ((BrowseAdapter) getExpandableListAdapter()).getChildrenCount(groupIndex); childIndex++) {
					final MultimediaItem item = ((BrowseAdapter) getExpandableListAdapter()).getItem(groupIndex,
							childIndex);
					if (item != null) {
						// playlist item or not? - just add!
						mrls.add(item.getMrl());
					}
				}
			}
			try {
				final List<MultimediaItem> favorites = databaseHelper.getMultimediaItemDao()
						.queryBuilder().where().in(MultimediaItem.PropertyKeys.mrlKey, mrls).and()
						.eq(MultimediaItem.PropertyKeys.favoriteKey, true).query();

				final List<String> nonEmptyMrls = new ArrayList<String>();
				for (MultimediaItem mediaItem : favorites) {
					WebBrowseFragment.LOG.debug("web bookmarks: " + mediaItem.getTitle() + " / "
							+ mediaItem.getPath());
					this.favorites.put(mediaItem.getMrl(), mediaItem);

					// add to list this item has favorites
					nonEmptyMrls.add(mediaItem.getMrl());
				}
				// discard entries which are not relevant anymore
				this.favorites.keySet().retainAll(nonEmptyMrls);

			} catch (SQLException e) {
				// On failure the map keeps its previous content.
				WebBrowseFragment.LOG.error("failed to read favorites for base path");
			}
		}

		/**
		 * Shows the cached thumbnail or starts its download.
		 */
		void loadThumbnail(ImageView imageView, String imageUrl) {
			// Does nothing when image downloads are turned off. A cached bitmap is shown at once.
			// Otherwise the view gets a placeholder background and loses its image, is tagged with
			// the URL, and a CachedImageTask is started; for URLs containing /art? the view is
			// hidden first.
			if (downloadImages) {
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(imageUrl)) {
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

					Bitmap bitmap = MainActivity.getImageCache().get(imageUrl);
					if (bitmap == null) {

						// else start download
						// determine color based on url

						final int code = imageUrl.charAt(imageUrl.length() / 2) % 3;
						// The background is picked from the character in the middle of the URL
						// modulo 3, so a given URL always gets the same colour; a middle character
						// with code 97 gives 1 and the red background.
						if (code == 0) {
							imageView.setBackgroundDrawable(thumbDrawable);
						} else if (code == 1) {
							imageView.setBackgroundDrawable(thumbRedDrawable);
						} else {
							imageView.setBackgroundDrawable(thumbBlueDrawable);
						}

						// Clear default icon!
						imageView.setImageDrawable(null);
						imageView.setTag(imageUrl);

						try {
							if (org.apache.commons.lang3.StringUtils.contains(imageUrl,
									"/art?")) {
								imageView.setVisibility(View.GONE);
							}
							ImageDownloadTask cachedImageTask = new CachedImageTask(imageView,
									MainActivity.getImageCache(),
									80, 60, "");

							cachedImageTask.execute(imageUrl);

							// Tracked only after execute succeeds; a rejected task is neither run
							// nor queued.
							pendingTasks.add(cachedImageTask);

							// remove obsolete tasks
							if (pendingTasks.size() > maxPendingTasks) {
								// Once the queue holds more than 15 tasks, the oldest is removed
								// and cancelled with interruption unless it has finished.
								AsyncTask task = pendingTasks.remove();
								if (task.getStatus() != AsyncTask.Status.FINISHED) {
									task.cancel(true);
								}
							}
						} catch (RejectedExecutionException e) {
							// do not execute this
						}
					} else {
						imageView.setImageBitmap(bitmap);
						imageView.setTag(imageUrl);
						imageView.setVisibility(View.VISIBLE);
					}
				} else {
					// no image: hide the icon
					imageView.setTag("");
					// An empty URL clears the tag and hides the icon.
					imageView.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Refills child list i from input group i, so the input must not have more groups than the
		 * adapter. In INSERT mode the rows follow the input order, reversed when sortAscending is
		 * true. Any other mode sorts a copy with the matching comparator, with NAME as the
		 * fallback.
		 */
		public void populateGroups(List<List<MultimediaItem>> items) {

			for (int groupIndex = 0; groupIndex < items.size(); groupIndex++) {
				childItems.get(groupIndex).clear();

				// sort entries according to mode
				final List<MultimediaItem> sortedItems = new ArrayList<MultimediaItem>();
				final Comparator<? super MultimediaItem> currentComparator;
				switch (sortMode) {
					case DATE:
						currentComparator = dateComparator;
						break;
					case SIZE:
						currentComparator = sizeComparator;
						break;
					case NAME:
						currentComparator = nameComparator;
						break;
					default:
						currentComparator = nameComparator;
						break;
				}

				// Sorted as a list, so items that the comparator ranks equal, such as two titles
				// differing only in case under nameComparator, are all kept.
				final List<MultimediaItem> sortList = new ArrayList<MultimediaItem>();

				int sourceIndex = sortAscending ? items.get(groupIndex).size() - 1 : 0;

				// Holds the input list's lock while copying it.
				synchronized (items.get(groupIndex)) {
					for (MultimediaItem mediaItem : items.get(groupIndex)) {

						sortList.add(mediaItem);

						// With sortAscending, sortedItems is filled back to front: sourceIndex
						// starts at the last index and steps down, so [a, b, c] becomes [c, b, a].
						// Otherwise input order is kept. initAdapter sets descending, so INSERT
						// mode shows the input order.
						sortedItems.add(sortAscending ? items.get(groupIndex).get(sourceIndex)
								: mediaItem);
						sourceIndex += sortAscending ? -1 : 1;
					}
				}

				if (sortMode == SortMode.INSERT) {
					childItems.get(groupIndex).addAll(sortedItems);
				} else {
					Collections.sort(sortList, currentComparator);
					childItems.get(groupIndex).addAll(sortList);
				}
			}
		}

		/**
		 * Shows a built-in icon centred, with tag and background cleared. File MRLs get the
		 * collection icon, YouTube MRLs the YouTube icon, and anything else the app icon.
		 */
		void setDefaultIcon(ImageView imageView, String itemPath) {
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setTag(null);
			imageView.setBackgroundDrawable(null);

			if (MultimediaItem.isFileMrl(itemPath)) {
				imageView.setImageDrawable(collectionIconDrawable);
			} else if (MultimediaItem.isYoutubeMrl(itemPath)) {
				imageView.setImageDrawable(youtubeIconDrawable);
			} else {
				imageView.setImageDrawable(defaultIconDrawable);
			}

			imageView.setVisibility(View.VISIBLE);
		}

		/**
		 * Clears every group, then splits the result. The element at index 1 becomes the head row,
		 * and each element from index 2 on goes to collections or items by isCollection; the
		 * element at index 0 is not shown. For example, [r0, r1, c2, p3, c4] gives head r1,
		 * collections c2 and c4, and items p3. Favorites are reloaded for the new rows afterwards.
		 */
		public void setItems(List<MultimediaItem> items) {

			final List<List<MultimediaItem>> mediaItems = new ArrayList<List<MultimediaItem>>();

			final List<MultimediaItem> headItems = new ArrayList<MultimediaItem>();
			final List<MultimediaItem> collectionItems = new ArrayList<MultimediaItem>();
			final List<MultimediaItem> plainItems = new ArrayList<MultimediaItem>();

			for (final List<MultimediaItem> list : childItems) {
				list.clear();
			}

			mediaItems.add(headItems);
			mediaItems.add(collectionItems);
			mediaItems.add(plainItems);

			if (items.size() > 1) {
				headItems.add(items.get(1));
			}
			for (int i = 2; i < items.size(); i++) {

				final MultimediaItem webItem = items.get(i);

				if (webItem.isCollection()) {
					collectionItems.add(webItem);
				} else {
					plainItems.add(webItem);
				}
			}

			populateGroups(mediaItems);

			loadFavorites();
		}

		public void setSelectable(boolean selectable) {
			this.selectable = selectable;
		}

		public boolean isSelectionMode() {
			return selectionMode;
		}

		public Map<String, MultimediaItem> getBookmarks() {
			return bookmarks;
		}

		public void setSelectionMode(boolean selectionMode) {
			this.selectionMode = selectionMode;
		}

		public Map<String, MultimediaItem> getFavorites() {
			return favorites;
		}

		/**
		 * Only assigned here, so populateGroups always takes the INSERT branch.
		 */
		private SortMode sortMode = SortMode.INSERT;

		/**
		 * Defaults to true, but initAdapter sets it to false.
		 */
		private boolean sortAscending = true;

		public void setSortAscending(boolean ascending) {
			sortAscending = ascending;

		}

		/**
		 * Compares titles ignoring case. An item or title that is null sorts after one that has a
		 * title, before the sign from SortComparator is applied. When descending, apple comes
		 * before Banana.
		 */
		final Comparator<? super MultimediaItem> nameComparator = new SortComparator<MultimediaItem>() {

			@Override
			protected int compareItems(MultimediaItem lhsItem, MultimediaItem rhsItem) {

				return lhsItem != null && lhsItem.getTitle() != null ? rhsItem != null
						&& rhsItem.getTitle() != null ? lhsItem.getTitle().compareToIgnoreCase(
						rhsItem.getTitle()) : -1 : 1;
			}
		};

		/**
		 * Compares lengths. The null rule is multiplied by the sign in compare as well, so with
		 * sortAscending true a null length moves to the front.
		 */
		final Comparator<? super MultimediaItem> sizeComparator = new SortComparator<MultimediaItem>() {

			@Override
			protected int compareItems(MultimediaItem lhsItem, MultimediaItem rhsItem) {
				// null always below
				return lhsItem.getLength() == null ? 1 : rhsItem.getLength() == null ? -1
						: lhsItem
						.getLength().compareTo(rhsItem.getLength());
			}
		};

		/**
		 * Compares creation dates, with a null date on the left sorting after, before the sign is
		 * applied.
		 */
		final Comparator<? super MultimediaItem> dateComparator = new SortComparator<MultimediaItem>() {

			@Override
			protected int compareItems(MultimediaItem lhsItem, MultimediaItem rhsItem) {
				// null always below
				return lhsItem.getCreated() == null ? 1 : lhsItem.getCreated().compareTo(
						rhsItem.getCreated());
			}
		};

		/**
		 * Comparator to wrap null values and sort order.
		 */
		class SortComparator<T> implements Comparator<T> {
			/**
			 * By default every pair ranks equal; the comparators above override this.
			 */
			protected int compareItems(T lhsItem, T rhsItem) {
				return 0;
			}

			@Override
			public int compare(T lhs, T rhs) {
				// Null items are ordered first and are not affected by the sign. Otherwise the
				// compareItems result is multiplied by -1 raised to 1 or 2, that is -1 when
				// sortAscending and +1 when not, so a compareItems result of 4 becomes -4 when
				// ascending.
				return lhs == null ? rhs == null ? 0 : -1 : rhs == null ? 1
						: (int) Math.pow(-1, sortAscending ? 1 : 2) * compareItems(lhs, rhs);
			}
		}

	}

	/**
	 * Selects the comparator in populateGroups; INSERT keeps the input order instead of sorting.
	 */
	public enum SortMode {
		NAME,
		DATE,
		SIZE,
		INSERT;
	}
}
