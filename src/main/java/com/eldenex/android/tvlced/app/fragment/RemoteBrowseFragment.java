/*
 * Shows a remote directory listing as an expandable list with two groups, collections first and
 * files second, and lets the user open, play, enqueue, bookmark and multi-select entries. A loader
 * fetches the items for currentPath, and onLoadFinished hands them to BrowseListAdapter.setItems,
 * which splits, sorts and marks bookmarks before the list redraws. Bookmarks and history live in
 * an ORMLite database; bookmark writes notify MultimediaItem.CONTENT_URI, and the content observer
 * registered in onResume reloads the bookmark map. Navigation never replaces this fragment: it
 * adds a new fragment to R.id.rightColumn, hides this one and pushes the change on the back stack.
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
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.eldenex.java.model.BrowseResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;

public class RemoteBrowseFragment extends ExpandableListFragment implements LoaderManager.LoaderCallbacks<List<MultimediaItem>> {
	private static final Logger LOG = org.slf4j.LoggerFactory.getLogger(RemoteDirectoryFragment.class);

	/**
	 * True while the selection controls (flipper child 1) are shown; in that state, child clicks
	 * toggle selection instead of opening or playing.
	 */
	protected boolean selectionMode;
	protected ImageButton backButton;
	protected ImageButton forwardButton;
	protected ImageButton browseLeftButton;
	protected ImageButton browseRightButton;
	protected ImageButton closeButton;
	protected ImageButton selectAllButton;
	protected ImageButton enqueueButton;
	protected ImageButton bookmarkButton;
	/**
	 * Holds two control bars: child 0 has the browse buttons and child 1 the selection buttons.
	 */
	protected FixedViewFlipper flipper;

	private SharedPreferences preferences;
	private ImageButton upButton;
	private ImageButton homeButton;
	private ImageButton storageButton;
	private ImageButton sortButton;
	protected DatabaseHelper databaseHelper;

	/**
	 * Redraws rows when the playlist changes, so the enqueued and current markers in getChildView
	 * are recomputed. It is registered for three actions in onResume but acts only on the playlist
	 * action.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
	    @Override
        public void onReceive(Context context, Intent intent) {
	        if (VlcService.Broadcasts.playlistAction.equals(intent.getAction())) {
	            ((BrowseListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
                }
        }
	};

	/**
	 * Fires after bookmark inserts or deletes notify MultimediaItem.CONTENT_URI. It re-queries the
	 * bookmark map before redrawing so the favorite icons match the database.
	 */
	private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
	    @Override
	    public void onChange(boolean selfChange) {
	        ((BrowseListAdapter) getExpandableListAdapter()).loadBookmarks();
	        ((BrowseListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
	    };
	};

	/**
	 * Directory the loader lists. It must be set through setCurrentPath before the loader is
	 * created, because onCreateLoader copies it only once.
	 */
	private String currentPath = BrowseResult.HOME_PREFIX;

	public enum SortOrder {NAME, DATE, SIZE, INSERT}

	/**
	 * Adapter over a fixed list of group maps and a parallel list of item lists. Index i of
	 * itemsByGroup holds the children of group i. It also keeps the selection and bookmark maps,
	 * both keyed by MRL.
	 */
	public class BrowseListAdapter extends BaseExpandableListAdapter {

		private final List<Map<String, Object>> groups = new ArrayList<Map<String,Object>>();
		private final List<String> groupKeys = new ArrayList<String>();
		private final List<Integer> textViewIds = new ArrayList<Integer>();
		/**
		 * Outer list is fixed at construction. setItems and sortGroups only clear and refill the
		 * inner lists, so their count must match the groups passed in.
		 */
		private final List<List<MultimediaItem>> itemsByGroup = new ArrayList<List<MultimediaItem>>();
		private final Context context;
		private final int groupLayoutId;
		private final int childLayoutId;
		/**
		 * Selected entries keyed by MRL, so selecting the same MRL twice keeps a single entry.
		 */
		final Map<String, MultimediaItem> selectedItems = new HashMap<String, MultimediaItem>();
		/**
		 * Bookmarked database rows keyed by MRL, rebuilt by loadBookmarks. getChildView copies
		 * their ids onto the listed items.
		 */
		final Map<String, MultimediaItem> bookmarkedItems = new HashMap<String, MultimediaItem>();
		boolean allSelected;
		final boolean downloadImages;
		final Drawable selectedBackground;
		final Drawable defaultIcon;
		final Drawable folderIcon;
		final Drawable youtubeIcon;
		final org.joda.time.format.PeriodFormatter timeFormatter = new org.joda.time.format.PeriodFormatterBuilder()
				.appendHours().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2).appendSeconds()
				.toFormatter();
		private boolean ascending = true;
        /**
         * Items whose title is null sort after titled ones, and titles compare case-insensitively.
         * Null items themselves are handled earlier in DirectionalComparator.compare.
         */
        final Comparator<MultimediaItem> nameComparator = new DirectionalComparator<MultimediaItem>() {
		    @Override
		    protected int compareItems(MultimediaItem object1, MultimediaItem object2) {
		        int result;
		        if (object1 != null && object1.getTitle() != null) {
    		        if (object2 != null && object2.getTitle() != null) {
    		        result = object1.getTitle().compareToIgnoreCase(object2.getTitle());
    		        } else {
    		            result = -1;
    		        }
		        } else {
		            result = 1;
		        }
		        return result;
		    }
		};
		/**
		 * Compares by length. If the first item's length is null it goes after the second; if only
		 * the second's is null, it goes first.
		 */
		final Comparator<MultimediaItem> sizeComparator = new DirectionalComparator<MultimediaItem>() {
		    @Override
		    protected int compareItems(MultimediaItem object1, MultimediaItem object2) {
		        int result;
		        if (object1.getLength() == null) {
		            result = 1;
		        } else if (object2.getLength() == null) {
		            result = -1;
		        } else {
		            result = object1.getLength().compareTo(object2.getLength());
		        }
		        return result;
		    }
		};
		/**
		 * Compares creation times. A null creation time on the first item places it after the
		 * second.
		 */
		final Comparator<MultimediaItem> dateComparator = new DirectionalComparator<MultimediaItem>() {
		    @Override
		    protected int compareItems(MultimediaItem object1, MultimediaItem object2) {
		        return object1.getCreated() == null ? 1 : object1.getCreated().compareTo(object2.getCreated());
		    }
		};

		/**
		 * Starts as INSERT; populateGroups switches it to NAME.
		 */
		private SortOrder sortOrder = SortOrder.INSERT;

		/**
		 * When false, short files show a duration instead of a size (see getChildView).
		 */
		private boolean showSizes = false;

		public BrowseListAdapter(Context ctx, List<Map<String, Object>> groups,
				int groupLayoutId, String[] groupKeys, Integer[] textViewIds,
				int childLayoutId, List<List<MultimediaItem>> itemsByGroup) {
			super();
			this.context = ctx;
			this.groups.addAll(groups);
			this.groupLayoutId = groupLayoutId;
			this.groupKeys.addAll(Arrays.asList(groupKeys));
			this.textViewIds.addAll(Arrays.asList(textViewIds));
			this.childLayoutId = childLayoutId;
			this.itemsByGroup.addAll(itemsByGroup);
			// Reads the shared preferences field, so preferences must be assigned before the
			// adapter is built; onActivityCreated does this before populateGroups.
			downloadImages = preferences.getBoolean(ctx.getString(R.string.pref_download_images), true);
			selectedBackground = ctx.getResources().getDrawable(R.drawable.faint_green);
			defaultIcon = ctx.getResources().getDrawable(R.drawable.icon);
			folderIcon = ctx.getResources().getDrawable(R.drawable.ic_action_collection);
			youtubeIcon = ctx.getResources().getDrawable(R.drawable.yt_icon);
		}

		@Override
		public MultimediaItem getChild(int groupPosition, int childPosition) {
			synchronized (itemsByGroup) {
				MultimediaItem result = null;
				if (groupPosition < itemsByGroup.size() && childPosition < itemsByGroup.get(groupPosition).size()) {
					result = itemsByGroup.get(groupPosition).get(childPosition);
				}
				return result;
			}
		}

		public MultimediaItem getItem(int groupPosition, int childPosition) {
			synchronized (itemsByGroup) {
				MultimediaItem result = null;
				if (groupPosition < itemsByGroup.size() && childPosition < itemsByGroup.get(groupPosition).size()) {
					result = itemsByGroup.get(groupPosition).get(childPosition);
				}
				return result;
			}
		}

	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	    	// Packs both positions into one id. For example, group 1, child 5 gives 100005; ids
	    	// stay distinct while a group has fewer than 100000 children.
	    	long id = groupPosition * 100000;
	    	id += childPosition;
	    	return id;
	    }

	    @Override
	    public View getChildView(int groupPosition, int childPosition,
	    		boolean isLastChild, View convertView, ViewGroup parent) {
			// Playlist entries keyed by MRL, used both for the enqueued marker and as a thumbnail
			// fallback.
			Map<String, MultimediaItem> playlistItems = ((MainActivity) getActivity()).getPlaylist().getItemsByMrl();
	    	View rowView = View.inflate(context, childLayoutId, null);
	    	MultimediaItem item = getItem(groupPosition, childPosition);
	    	if (selectedItems.keySet().contains(item.getMrl())) {
	    		rowView.findViewById(R.id.browse_directory_list_item).setBackgroundDrawable(selectedBackground);
	    	} else {
				rowView.findViewById(R.id.browse_directory_list_item).setBackgroundResource(0);
			}
	    	((TextView) rowView.findViewById(android.R.id.text1)).setText(org.apache.commons.lang3.StringUtils.abbreviate(item.getTitle(), 120));
	    	((ProgressBar) rowView.findViewById(R.id.progressBar1)).setVisibility(View.GONE);
	    	if (playlistItems.keySet().contains(item.getMrl())) {
	    		if (playlistItems.get(item.getMrl()).isCurrent()) {
	    			((TextView) rowView.findViewById(android.R.id.text1)).setTextAppearance(context, R.style.PlaylistCurrent);
	    			// Copies the current flag onto the browse item. onChildClick then toggles
	    			// pause instead of replaying, and the context menu offers Pause.
	    			item.setCurrent(true);
	    		} else {
	    			((TextView) rowView.findViewById(android.R.id.text1)).setTextAppearance(context, R.style.BrowseListItemTitle);
	    			item.setCurrent(false);
	    		}
	    		// The playlist id lets a click play this entry directly, or lets the context menu
	    		// remove it from the playlist.
	    		item.setPlaylistId(playlistItems.get(item.getMrl()).getPlaylistId());
	    		rowView.findViewById(R.id.img_enqueued).setVisibility(View.VISIBLE);
	    	} else {
	    		item.setPlaylistId(null);
	    		item.setCurrent(false);
	    		rowView.findViewById(R.id.img_enqueued).setVisibility(View.GONE);
	    	}

	    	// Sizes are bytes. Above 1 << 30 they show in Gb, e.g. 1610612736 gives "1.50 Gb".
	    	// Otherwise they show in Mb, e.g. 3145728 gives "3.00 Mb" and 524288 "0.50 Mb".
	    	Float archiveSize = 0.0f;
	    	String units = "Mb";
	    	// A null length counts as 0, which leaves the second line blank.
	    	int size = item.getLength() != null ? item.getLength() : 0;
	    	if (size > 1 << 30) {
	    		units = "Gb";
	    		archiveSize = (float) (size / (double) (1 << 30));
	    	} else {
	    		archiveSize = (float) (size / (double) (1 << 20));
	    	}
	    	// Collections and zero lengths show nothing. If showSizes is set, or the value is
	    	// negative or at least 1 MiB, it is shown as a size. Otherwise it is read as seconds
	    	// and shown as a duration; for example, 125 becomes 2 minutes and 5 seconds, with
	    	// minutes and seconds padded to two digits.
	    	if (size == 0 || item.isCollection()) {
	    		((TextView) rowView.findViewById(android.R.id.text2)).setText("");
	    	} else if (showSizes || size <= 0 || size >= 1 << 20) {
	    		((TextView) rowView.findViewById(android.R.id.text2)).setText(String.format("%.2f %s", archiveSize, units));
	    	} else {
	    		((TextView) rowView.findViewById(android.R.id.text2)).setText(
	    				timeFormatter.print(org.joda.time.Period.seconds(item.getLength().intValue()).normalizedStandard(org.joda.time.PeriodType.time())));
	    	}

	    	// Now, thumbnails

	    	if (!item.isCollection()) {
	    		// A file with no image URL of its own borrows the playlist entry's image if it is
	    		// enqueued; otherwise no icon is shown.
	    		if (org.apache.commons.lang3.StringUtils.isEmpty(item.getImageUrl())) {
	    			if (playlistItems.keySet().contains(item.getMrl())) {
	    				String imageUrl = playlistItems.get(item.getMrl()).getImageUrl();
	    				loadThumbnail(((ImageView) rowView.findViewById(android.R.id.icon1)), imageUrl);
	    			} else {
	    				((ImageView) rowView.findViewById(android.R.id.icon1)).setVisibility(View.GONE);
	    			}
	    		} else {
	    			loadThumbnail(((ImageView) rowView.findViewById(android.R.id.icon1)), item.getImageUrl());
	    		}
	    	} else {
	    		// The parent entry, whose path ends in "..", gets no icon. Other collections get
	    		// an icon chosen from their MRL type.
	    		if (!org.apache.commons.lang3.StringUtils.endsWith(item.getPath(), "..")) {
	    			setTypeIcon(((ImageView) rowView.findViewById(android.R.id.icon1)), item.getMrl());
	    		} else {
	    			((ImageView) rowView.findViewById(android.R.id.icon1)).setVisibility(View.GONE);
	    		}
	    	}

	    	// Finally, bookmark mark
	    	MultimediaItem bookmark = bookmarkedItems.get(item.getMrl());
	    	// Copying the stored row's id onto the listed item means that removeBookmarks, which
	    	// passes these items to the DAO's delete, targets the stored bookmark row. The id is
	    	// cleared when the item is not bookmarked.
	    	if (bookmark != null) {
	    		item.setFavorite(true);
	    		item.setId(bookmark.getId());
	    		rowView.findViewById(R.id.img_favorite).setVisibility(View.VISIBLE);
	    	} else {
	    		item.setFavorite(false);
	    		item.setId(null);
	    		rowView.findViewById(R.id.img_favorite).setVisibility(View.GONE);
	    	}

	    	return rowView;
	    }

	    @Override
	    public int getChildrenCount(int groupPosition) {
	    	// No bounds check, unlike getChild: a groupPosition outside the group list throws.
	    	return itemsByGroup.get(groupPosition).size();
	    }



	    @Override
	    public Object getGroup(int groupPosition) {
	    	return getGroupData(groupPosition);
	    }

	    @Override
	    public int getGroupCount() {
	    	return groups.size();
	    }

	    @Override
	    public long getGroupId(int groupPosition) {
	    	return groupPosition;
	    }

	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded,
	    		View convertView, ViewGroup parent) {
	    	// The group map stores a drawable resource id under imageUrlKey, not a URL. It becomes
	    	// the left compound drawable of the title.
	    	View rowView = View.inflate(context, groupLayoutId, null);
	    	((TextView) rowView.findViewById(android.R.id.text1)).setText((String) groups.get(groupPosition).get(MultimediaItem.PropertyKeys.titleKey));
                ((TextView) rowView.findViewById(android.R.id.text1)).setCompoundDrawablesWithIntrinsicBounds(
                    ((Integer) groups.get(groupPosition).get(MultimediaItem.PropertyKeys.imageUrlKey)).intValue(), 0, 0, 0);
	    	return rowView;
	    }

	    @Override
	    public boolean hasStableIds() {
	    	return true;
	    }

	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	    	return true;
	    }

        public Map<String, Object> getGroupData(int groupPosition) {
            return groups.get(groupPosition);
        }

        /**
         * Collects the MRLs of every listed item and queries for favorites among them. The host id
         * must be null or equal to the stored host preference (-1 if unset). and(3) joins the
         * three preceding clauses: the MRL list, the favorite flag and the host either/or.
         */
        public void loadBookmarks() {
            List<String> mrls = new ArrayList<String>();
        	for (int i=0; i<((BrowseListAdapter) getExpandableListAdapter()).getGroupCount(); i++) {
        		for (int j=0; j<((BrowseListAdapter) getExpandableListAdapter()).getChildrenCount(i); j++) {
        			MultimediaItem item = ((BrowseListAdapter) getExpandableListAdapter()).getItem(i, j);
        			if (item != null) {
        			    LOG.debug("Loading bookmarks for " + item.getMrl());
        				mrls.add(item.getMrl());
        			}
        		}
        	}
        	try {
        		List<MultimediaItem> favorites =
        				databaseHelper.getMultimediaItemDao().queryBuilder().where().
        				in(MultimediaItem.PropertyKeys.mrlKey, mrls).
        				eq(MultimediaItem.PropertyKeys.favoriteKey, true).
        				isNull(MultimediaItem.PropertyKeys.hostKey + "_id").or().
        				eq(MultimediaItem.PropertyKeys.hostKey + "_id",
        				preferences.getInt(getString(R.string.pref_host), -1)).and(3).query();
            	List<String> favoriteMrls = new ArrayList<String>();
            	for (MultimediaItem favorite : favorites) {
            		LOG.debug("Remotedir bookmarks: " + favorite.getTitle() + " / " + favorite.getPath());
            		bookmarkedItems.put(favorite.getMrl(), favorite);
            		favoriteMrls.add(favorite.getMrl());
            	}
            	// Entries put in earlier calls stay in the map unless their MRL is among the
            	// current results, so stale bookmarks and items that are no longer listed are
            	// dropped.
            	bookmarkedItems.keySet().retainAll(favoriteMrls);
            } catch (SQLException e) {
                // On a query failure the map keeps its previous contents.
                LOG.error("failed to read favorites for base path");
            }
        }

        /**
         * Does nothing when image downloading is turned off in preferences. A cached bitmap is
         * shown at once; otherwise a placeholder background is set, and a CachedImageTask sized 80
         * by 60 is started with the scanner's password.
         */
        void loadThumbnail(ImageView imgView, String imageUrl) {
			if (downloadImages) {
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(imageUrl)) {
					imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					Bitmap bmp = MainActivity.getStaticBitmapCache().get(imageUrl);
					if (bmp == null) {
						imgView.setBackgroundResource(R.drawable.bg_thumb);
						imgView.setImageDrawable(null);
						// The URL is stored as the view's tag alongside the download task started
						// for it.
						imgView.setTag(imageUrl);
						// Views for URLs containing "/art?" start hidden while the download is
						// pending.
						if (org.apache.commons.lang3.StringUtils.contains(imageUrl, "/art?")) {
							imgView.setVisibility(View.GONE);
						}
						ImageDownloadTask task = new CachedImageTask(imgView, MainActivity.getStaticBitmapCache(), 80, 60, getVlcClient().getPassword());
						try {
							task.execute(imageUrl);
						} catch (RejectedExecutionException e) {
							// executor is saturated; the thumbnail is simply not loaded
						}
					} else {
						imgView.setImageBitmap(bmp);
						imgView.setTag(imageUrl);
						imgView.setVisibility(View.VISIBLE);
					}
				} else {
					imgView.setTag("");
					imgView.setVisibility(View.GONE);
				}
			}
        }

        public void setSortOrder(SortOrder sortOrder) {
            this.sortOrder  = sortOrder;
        }

        /**
         * Handles null items before calling compareItems: two nulls are equal, and a null item
         * sorts before a non-null one. When ascending is true the comparison is multiplied by
         * Math.pow(-1, 1), which is -1; otherwise it is multiplied by Math.pow(-1, 2), which is 1.
         */
        class DirectionalComparator<T> implements Comparator<T> {
        	protected int compareItems(T object1, T object2) {
        		return 0;
        	}

        	@Override
        	public int compare(T object1, T object2) {
        		int result;
        		if (object1 == null) {
        			if (object2 == null) {
        				result = 0;
        			} else {
        				result = -1;
        			}
        		} else if (object2 == null) {
        			result = 1;
        		} else if (ascending) {
        			result = (int)Math.pow(-1, 1)*compareItems(object1, object2);
        		} else {
        			result = (int)Math.pow(-1, 2)*compareItems(object1, object2);
        		}
        		return result;
        	}
        }

        /**
         * Refills each adapter group i from itemsByGroup.get(i). The argument must not have more
         * groups than the adapter, because this.itemsByGroup.get(i) would throw.
         */
        public void sortGroups(List<List<MultimediaItem>> itemsByGroup) {
            for (int i=0; i<itemsByGroup.size(); i++) {
                this.itemsByGroup.get(i).clear();
                List<MultimediaItem> orderedList = new ArrayList<MultimediaItem>();
                // Name order is the fallback; INSERT keeps it, but INSERT never sorts with it.
                Comparator<MultimediaItem> comparator = nameComparator;
                switch (sortOrder) {
                case SIZE: comparator = sizeComparator; break;
                case DATE: comparator = dateComparator; break;
                case NAME: comparator = nameComparator; break;
                case INSERT: break;
                }
                List<MultimediaItem> sortedItems = new ArrayList<MultimediaItem>();
                // When ascending is true, orderedList is built by walking from the end. For
                // example, [a, b, c] gives orderedList [c, b, a], while sortedItems keeps [a, b,
                // c]. When ascending is false, both lists keep the source order.
                int sourceIndex = ascending ? itemsByGroup.get(i).size() - 1 : 0;
                synchronized (itemsByGroup.get(i)) {
                	for (MultimediaItem item : itemsByGroup.get(i)) {
                	    sortedItems.add(item);
                	    MultimediaItem newItem = item;
                	    if (ascending) {
                	        newItem = itemsByGroup.get(i).get(sourceIndex);
                	    }
                	    orderedList.add(newItem);
                	    sourceIndex = ascending ? sourceIndex - 1 : sourceIndex + 1;
                	}
				}
                // INSERT order uses orderedList without comparing; every other order sorts the
                // source-order copy with the chosen comparator.
                if (sortOrder == SortOrder.INSERT) {
                    this.itemsByGroup.get(i).addAll(orderedList);
                } else {
                    Collections.sort(sortedItems, comparator);
                    this.itemsByGroup.get(i).addAll(sortedItems);
                }
            }
        }

        public void setAscending(boolean ascending) {
            this.ascending  = ascending;
        }


		/**
		 * Clears the tag and background that loadThumbnail may have set on this view, then picks
		 * the folder, YouTube or default icon from the MRL type.
		 */
		void setTypeIcon(ImageView imgView, String mrl) {
			imgView.setScaleType(ImageView.ScaleType.CENTER);
			imgView.setTag(null);
			imgView.setBackgroundDrawable(null);
			if (MultimediaItem.isFileMrl(mrl)) {
				imgView.setImageDrawable(folderIcon);
			} else if (MultimediaItem.isYoutubeMrl(mrl)) {
				imgView.setImageDrawable(youtubeIcon);
			} else {
				imgView.setImageDrawable(defaultIcon);
			}
			imgView.setVisibility(View.VISIBLE);
		}

        /**
         * Splits the items into collections (group 0) and files (group 1), matching the group
         * order built in populateGroups. It then sorts them into the adapter's lists and refreshes
         * the bookmark map. Callers still have to call notifyDataSetChanged.
         */
        public void setItems(List<MultimediaItem> items) {
        	List<List<MultimediaItem>> groups = new ArrayList<List<MultimediaItem>>();
        	List<MultimediaItem> collections = new ArrayList<MultimediaItem>();
        	List<MultimediaItem> files = new ArrayList<MultimediaItem>();
        	groups.add(collections);
        	groups.add(files);
        	for (int i=0; i<itemsByGroup.size(); i++) {
        		itemsByGroup.get(i).clear();
        	}
        	for (MultimediaItem item : items) {
        		if (item.isCollection()) {
        			collections.add(item);
        		} else {
        			files.add(item);
        		}
        	}
        	sortGroups(groups);
        	loadBookmarks();
        }

        public void setShowSizes(boolean showSizes) {
        	this.showSizes  = showSizes;
        }

        public boolean isAscending() {
        	return ascending;
        }

        public void setAllSelected(boolean allSelected) {
        	this.allSelected = allSelected;
        }

        public boolean isAllSelected() {
        	return allSelected;
        }

        public Map<String, MultimediaItem> getSelectedItems() {
        	return selectedItems;
        }

        public Map<String, MultimediaItem> getBookmarkedItems() {
        	return bookmarkedItems;
        }
	}

	/**
	 * If the forbidBookmarksFile flag is set, shows the about dialog instead of saving. Otherwise,
	 * for each item not already in the bookmark map, stores a copy marked favorite with its
	 * playlist state cleared and any image URL containing "/art" blanked.
	 */
	private void addBookmarks(final List<MultimediaItem> itemsCopy) {
	    if (getActivity() != null) {
	        if (getActivity().getResources().getBoolean(R.bool.forbidBookmarksFile)) {
	            AboutDialogFragment2.newInstance().show(getFragmentManager(), null);
	        } else {
	            try {
	                // Runs all inserts as one ORMLite batch. A failure on a single item is logged
	                // and the loop moves on to the next.
	                databaseHelper.getMultimediaItemDao().callBatchTasks(new Callable<Void>() {
	                    @Override
	                    public Void call() {
	                        for (MultimediaItem item : itemsCopy) {
	                            if (!((BrowseListAdapter) getExpandableListAdapter()).getBookmarkedItems().keySet().contains(item.getMrl())) {
	                                MultimediaItem newItem = MultimediaItem.newFromMultimediaItem(item);
	                                newItem.setFavorite(true);
	                                newItem.setCurrent(false);
	                                newItem.setPlaylistId(null);
	                                newItem.setImageUrl(
	                                    org.apache.commons.lang3.StringUtils.contains(newItem.getImageUrl(), "/art") ? "" : newItem.getImageUrl());
	                                newItem.setThumbnailHqUrl(
	                                    org.apache.commons.lang3.StringUtils.contains(newItem.getThumbnailHqUrl(), "/art") ? "" : newItem.getThumbnailHqUrl());
	                                newItem.setThumbnailSqUrl(
	                                    org.apache.commons.lang3.StringUtils.contains(newItem.getThumbnailSqUrl(), "/art") ? "" : newItem.getThumbnailSqUrl());
	                                try {
	                                    LOG.debug("New Bookmark:" + newItem);
	                                    databaseHelper.getMultimediaItemDao().create(newItem);
	                                    if (getActivity() != null) {
	                                        // This notification triggers contentObserver, which
	                                        // reloads the bookmark map so the new favorite icon
	                                        // appears.
	                                        getActivity().getContentResolver().notifyChange(MultimediaItem.CONTENT_URI, null);

	                                    }
	                                } catch (SQLException e) {
	                                    LOG.warn("Failed to bookmark " + item.getTitle(), e);
	                                }
	                            }
	                        }
	                        return null;
	                    }
	                });
	            } catch (SQLException e) {
	                LOG.warn("Failed to bookmark ", e);
	            }
	        }
	    }
	}

	protected MultimediaItem getItem(int groupPosition, int childPosition) {
		return ((BrowseListAdapter)getExpandableListAdapter()).getItem(groupPosition, childPosition);
	}

	@Override
	public android.support.v4.content.Loader<List<MultimediaItem>> onCreateLoader(int id, Bundle data) {
		// Returns null when the activity has no VLC service yet, so no directory load is started.
		DirectoryLoader loader = null;
		if (((MainActivity)getActivity()).getVlcService() != null) {
			loader = new DirectoryLoader(getActivity(), getVlcClient(), ((MainActivity)getActivity()).getVlcService().getCurrentHost());
			loader.setDirectory(this.currentPath);
		}
		return loader;
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<List<MultimediaItem>> loader) {
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<List<MultimediaItem>> loader, List<MultimediaItem> items) {
		// Null or empty results are ignored, so the previous listing stays on screen.
		if (items != null && !items.isEmpty()) {
			((BrowseListAdapter)getExpandableListAdapter()).setItems(items);
			((BrowseListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
		}
	}

	protected void openItem(MultimediaItem item) {
		// The ".." entry behaves exactly like the up button.
		if (org.apache.commons.lang3.StringUtils.equals(item.getTitle(), "..")) {
			upButton.performClick();
		} else {
            // When history tracking is on, reuses a stored history row for this MRL if one exists,
            // preferring the last favorite row found. Favorites keep history false and everything
            // else gets history true. The creation time is set to now, so history ordering by date
            // reflects the latest visit.
            if (preferences.getBoolean(getString(R.string.pref_track_history), true)) {
                try {
                    List<MultimediaItem> history =
                            databaseHelper.getMultimediaItemDao().queryBuilder().where().eq(MultimediaItem.PropertyKeys.mrlKey, item.getMrl())
                                    .and().eq(MultimediaItem.PropertyKeys.historyKey, true).query();
                    MultimediaItem newItem = MultimediaItem.newFromMultimediaItem(item);
                    if (!history.isEmpty()) {
                        newItem = history.get(0);
                        for (MultimediaItem oldItem : history) {
                            newItem = oldItem.isFavorite() ? oldItem : newItem;
                        }
                    }
                    if (newItem.isFavorite()) {
                        newItem.setHistory(false);
                    } else {
                        newItem.setHistory(true);
                    }
                    newItem.setCreated(System.currentTimeMillis());
                    databaseHelper.getMultimediaItemDao().createOrUpdate(newItem);
                } catch (SQLException e) {
                    LOG.warn("Failed to load bookmarks: ", e);
                }
            }
            // Opens the folder as a new fragment on top of this one; back navigation returns here.
            RemoteDirectoryFragment newDir = new RemoteDirectoryFragment();
            newDir.setCurrentPath(item.getPath());
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().add(R.id.rightColumn, newDir,
                    "remotedir").hide(this).addToBackStack(null).commit();
            }
        }
	}

	public void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}

	/**
	 * Falls back to a DummyScanner when the fragment is detached or the activity has no client, so
	 * callers never get null.
	 */
	protected Scanner getVlcClient() {
		Scanner client;
		if (isAdded() && getActivity() != null && ((MainActivity)getActivity()).getVlcClient() != null) {
			client = ((MainActivity)getActivity()).getVlcClient();
		} else {
			LOG.error("Failed to obtain Vlc Client! Sending dummy command");
			client = new DummyScanner();
		}
        return client;
	}

	private void openRelatedYoutube(MultimediaItem item) {
	 	YoutubeFragment searchFrag = new YoutubeFragment();
	 	searchFrag.setSearchSource(item.getMrl());
	 	searchFrag.setSearchTerm(item.getTitle());
	 	if (getFragmentManager() != null) {
	 	    getFragmentManager().beginTransaction().add(R.id.rightColumn, searchFrag, "youtube").
	 	    hide(this).addToBackStack(null).commit();
	 	}
	}

	/**
	 * Builds the two fixed groups (collections, then items) with empty lists, installs the adapter
	 * with name order, ascending false and sizes shown, and expands every group.
	 */
	protected void populateGroups() {
		List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		Map<String, Object> group1 = new HashMap<String, Object>();
		group1.put(MultimediaItem.PropertyKeys.idKey, 1);
		group1.put(MultimediaItem.PropertyKeys.imageUrlKey, R.drawable.ic_action_collection);
		group1.put(MultimediaItem.PropertyKeys.titleKey, getString(R.string.collections));
		groups.add(group1);
		Map<String, Object> group2 = new HashMap<String, Object>();
		group2.put(MultimediaItem.PropertyKeys.idKey, 2);
		group2.put(MultimediaItem.PropertyKeys.imageUrlKey, R.drawable.ic_action_picture);
		group2.put(MultimediaItem.PropertyKeys.titleKey, getString(R.string.items));
		groups.add(group2);

		List<List<MultimediaItem>> itemsByGroup = new ArrayList<List<MultimediaItem>>();
		itemsByGroup.add(new LinkedList<MultimediaItem>());
		itemsByGroup.add(new LinkedList<MultimediaItem>());

		BrowseListAdapter adapter = new BrowseListAdapter(getActivity(), groups, R.layout.list_item_browse_decorated_group,
				new String[] { MultimediaItem.PropertyKeys.titleKey }, new Integer[] { android.R.id.text1 },
				R.layout.list_item_browse_decorated, itemsByGroup);
		adapter.setShowSizes(true);
		adapter.setSortOrder(SortOrder.NAME);
		adapter.setAscending(false);


		setListAdapter(adapter);
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
		for (int i=0; i<getExpandableListView().getExpandableListAdapter().getGroupCount(); i++){
			getExpandableListView().expandGroup(i);
		}
	}

	protected int getContextMenuGroupId() {
		return R.integer.context_menu_remotedirectory;
	}

	protected int getLayoutId() {
		return R.layout.fragment_remotedirectory;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must come before populateGroups, because the adapter constructor reads the
		// download-images preference.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

		getExpandableListView().setGroupIndicator(null);
		populateGroups();
		getLoaderManager().initLoader(0, new Bundle(), this);
		registerForContextMenu(getExpandableListView());
		// Acquired here and released in onDestroy through OpenHelperManager; bookmark and history
		// code uses it in between.
		databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		final MultimediaItem item = getItem(groupPosition, childPosition);
		if (selectionMode) {
			if (((BrowseListAdapter)getExpandableListAdapter()).isAllSelected()) {
				((BrowseListAdapter)getExpandableListAdapter()).setAllSelected(false);
				for (int i=0; i<getExpandableListAdapter().getGroupCount(); i++) {
					for (int j=0; j<getExpandableListAdapter().getChildrenCount(i); j++) {
						MultimediaItem child = (MultimediaItem)getExpandableListAdapter().getChild(i, j);
						if (!org.apache.commons.lang3.StringUtils.endsWith(child.getPath(), "..")) {
							((BrowseListAdapter)getExpandableListAdapter()).getSelectedItems().put(child.getMrl(), child);
						}
					}
				}
			}
			if (!org.apache.commons.lang3.StringUtils.endsWith(item.getPath(), "..")) {
				// remove returns false when the MRL was not selected; in that case it is added.
				// One click therefore flips the state.
				if (!((BrowseListAdapter)getExpandableListAdapter()).getSelectedItems().keySet().remove(item.getMrl())) {
					((BrowseListAdapter)getExpandableListAdapter()).getSelectedItems().put(item.getMrl(), item);
				}
			}
			((BrowseListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
		} else {
			if (item.isCollection()) {
				openItem(item);
			} else {
				if (item.getPlaylistId() != null) {
					if (item.isCurrent()) {
						getVlcClient().togglePause();
					} else {
						getVlcClient().playItem(item.getPlaylistId().intValue());
					}
				} else {
				    if (((MainActivity)getActivity()).enqueueItem(item)) {
                        v.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                    }
				}
			}
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Acts only on menu items from this fragment's group that target a child row; everything
		// else goes to the superclass.
		if (getContextMenuGroupId() == item.getGroupId() &&
				ExpandableListView.getPackedPositionType(((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			final MultimediaItem mlItem = getItem(ExpandableListView.getPackedPositionGroup(((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).packedPosition),
			ExpandableListView.getPackedPositionChild(((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).packedPosition));
			if (mlItem != null) {
				switch (item.getItemId()) {
				case R.integer.context_menu_browse_play:
					if (mlItem.isCurrent()) {
						getVlcClient().togglePause();
					} else {
						((MainActivity)getActivity()).playItem(mlItem);
					}
					return true;
				case R.integer.context_menu_browse_add_bookmark:
					addBookmarks(Arrays.asList(mlItem));
					return true;
				case R.integer.context_menu_browse_remove_bookmark:
					removeBookmarks(Arrays.asList(mlItem));
					return true;
                case R.integer.context_menu_browse_enqueue:
                    ((MainActivity)getActivity()).enqueueItem(mlItem);
                    return true;
				case R.integer.context_menu_browse_remove_playlist:
					if (mlItem.getPlaylistId() != null) {
						getVlcClient().deleteItem(mlItem.getPlaylistId().intValue());
					}
					return true;
				case R.integer.context_menu_browse_related:
					openRelatedYoutube(mlItem);
					return true;
				default:
					break;
				}
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Deletes the given items through the DAO; this relies on getChildView having copied the
	 * stored bookmark's id onto the item. Notifying the content URI then reloads the bookmark map
	 * through contentObserver.
	 */
	private void removeBookmarks(List<MultimediaItem> items) {
		try {
			databaseHelper.getMultimediaItemDao().delete(items);
			getActivity().getContentResolver().notifyChange(MultimediaItem.CONTENT_URI, null);
		} catch (SQLException e) {
			LOG.warn("Failed to delete bookmark", e);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Play and Remove from playlist appear only for enqueued entries, and Play reads Pause for
		// the current one. Other entries get Play and Enqueue. The bookmark entry switches between
		// add and remove based on the bookmark map.
		if (ExpandableListView.getPackedPositionType(((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			final MultimediaItem mlItem = getItem(ExpandableListView.getPackedPositionGroup(((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition),
							ExpandableListView.getPackedPositionChild(((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition));
			if (mlItem != null) {
				if (mlItem.getPlaylistId() != null) {
					if (mlItem.isCurrent()) {
						menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_play, 2, R.string.pause);
					} else {
						menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_play, 2, R.string.play);
					}
					menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_remove_playlist, 3, R.string.remove_playlist);
				} else {
					menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_play, 2, R.string.play);
					menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_enqueue, 3, R.string.enqueue);
				}
				menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_related, 4, R.string.menu_search_related_title);
				if (((BrowseListAdapter)getExpandableListAdapter()).getBookmarkedItems().keySet().contains(mlItem.getMrl())) {
					menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_remove_bookmark, 7, R.string.remove_bookmark);
				} else {
					menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_add_bookmark, 7, R.string.add_bookmark);
				}
				if (MultimediaItem.isWebMrl(mlItem.getMrl())) {
					menu.add(getContextMenuGroupId(), R.integer.context_menu_browse_share, 5, R.string.share_via);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), null);
		final TouchMarkerListener listener = new TouchMarkerListener();


		flipper = (FixedViewFlipper) view.findViewById(R.id.flip_controls);

		// Consumes every touch that reaches the root view, so touches on empty areas do not pass
		// to the views behind it.
		view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

		closeButton = (ImageButton) view.findViewById(R.id.ibtn_close);
		closeButton.setOnTouchListener(listener);
		closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFragmentManager() != null) {
                        // Hides this fragment, then pops the whole back stack, including its first
                        // entry.
                        getFragmentManager().beginTransaction().hide(RemoteBrowseFragment.this).commit();
                        // pop the whole back stack (inclusive flag)
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });

		browseLeftButton = (ImageButton) view.findViewById(R.id.ibtn_browse_left);
		browseLeftButton.setOnTouchListener(listener);
		browseRightButton = (ImageButton) view.findViewById(R.id.ibtn_browse_right);
		browseRightButton.setOnTouchListener(listener);
		forwardButton = (ImageButton) view.findViewById(R.id.ibtn_forward);
		forwardButton.setOnTouchListener(listener);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // If the forbidAdditionalTools flag is set, shows the about dialog instead of
			    // entering selection mode.
			    if (getActivity().getResources().getBoolean(R.bool.forbidAdditionalTools)) {
			        AboutDialogFragment2.newInstance().show(getFragmentManager(), null);
			    } else {
    			    flipper.setDisplayedChild(1);
    				selectionMode = true;
			    }
			}
		});
		// Leaves selection mode: clears the select-all flag and the selection, then switches back
		// to the browse controls. The enqueue and bookmark buttons call it once they finish.
		backButton = (ImageButton) view.findViewById(R.id.ibtn_back);
		backButton.setOnTouchListener(listener);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BrowseListAdapter)getExpandableListAdapter()).setAllSelected(false);
				((BrowseListAdapter)getExpandableListAdapter()).getSelectedItems().clear();
				((BrowseListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
				flipper.setDisplayedChild(0);
				selectionMode = false;
			}
		});


		browseLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFragmentManager() != null) {
                    getFragmentManager().beginTransaction().addToBackStack(null).hide(RemoteBrowseFragment.this).
                    add(R.id.rightColumn, new PlaylistFragment2(), "playlist").commit();
                }
            }
        });
		browseRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFragmentManager() != null) {
                    getFragmentManager().beginTransaction().addToBackStack(null).hide(RemoteBrowseFragment.this).
                        add(R.id.rightColumn, new BannerFragment(), "favorites").commit();
                }
            }
        });



		upButton = (ImageButton) view.findViewById(R.id.ibtn_up);
		upButton.setOnTouchListener(listener);
		// Opens the parent of currentPath as a new directory fragment above this one.
		upButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoteDirectoryFragment newDirFrag = new RemoteDirectoryFragment();
				newDirFrag.setCurrentPath(BrowseResult.parentPath(currentPath));
				if (getFragmentManager() != null) {
				    getFragmentManager().beginTransaction().add(R.id.rightColumn, newDirFrag,
				        "remotedir").hide(RemoteBrowseFragment.this).addToBackStack(null).commit();
				}
			}
		});
		homeButton = (ImageButton) view.findViewById(R.id.ibtn_home);
		homeButton.setOnTouchListener(listener);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoteDirectoryFragment newDirFrag = new RemoteDirectoryFragment();
				newDirFrag.setCurrentPath(BrowseResult.HOME_PREFIX);

				if (getFragmentManager() != null) {
                    getFragmentManager().beginTransaction().add(R.id.rightColumn, newDirFrag,
                        "remotedir").hide(RemoteBrowseFragment.this).addToBackStack(null).commit();
                }
			}
		});
		storageButton = (ImageButton) view.findViewById(R.id.ibtn_storage);
		storageButton.setOnTouchListener(listener);
		storageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoteDirectoryFragment newDirFrag = new RemoteDirectoryFragment();
				newDirFrag.setCurrentPath(BrowseResult.EMPTY);
				if (getFragmentManager() != null) {
				    getFragmentManager().beginTransaction().add(R.id.rightColumn, newDirFrag,
				        "remotedir").hide(RemoteBrowseFragment.this).addToBackStack(null).commit();
				}
			}
		});
		sortButton = (ImageButton) view.findViewById(R.id.ibtn_sort);
		sortButton.setOnTouchListener(listener);
		// Flips the direction and restarts the loader; the new order is applied when the fresh
		// items pass through setItems and sortGroups.
		sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BrowseListAdapter)getExpandableListAdapter()).setAscending(!((BrowseListAdapter)getExpandableListAdapter()).isAscending());
                getLoaderManager().restartLoader(0, new Bundle(), RemoteBrowseFragment.this);
            }
        });
		selectAllButton = (ImageButton) view.findViewById(R.id.ibtn_select_all);
		selectAllButton.setOnTouchListener(listener);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles select-all. Turning it on selects every child except ".." entries;
				// turning it off empties the selection.
				boolean allSelected = false;
				if (!((BrowseListAdapter)getExpandableListAdapter()).isAllSelected()) {
					allSelected = true;
				}
				((BrowseListAdapter)getExpandableListAdapter()).setAllSelected(allSelected);
				if (allSelected) {
			    	for (int i=0; i<((BrowseListAdapter)getExpandableListAdapter()).getGroupCount(); i++) {
			    		for (int j=0; j<((BrowseListAdapter)getExpandableListAdapter()).getChildrenCount(i); j++) {
			    		    MultimediaItem child = ((BrowseListAdapter)getExpandableListAdapter()).getItem(i, j);
			    		    if (!org.apache.commons.lang3.StringUtils.endsWith(child.getPath(), "..")) {
				                ((BrowseListAdapter)getExpandableListAdapter()).getSelectedItems().put(child.getMrl(), child);
			    		    }
			    		}
			    	}
				} else {
					((BrowseListAdapter)getExpandableListAdapter()).getSelectedItems().clear();
				}
				((BrowseListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
			}
		});
		enqueueButton = (ImageButton) view.findViewById(R.id.ibtn_enqueue);
		enqueueButton.setOnTouchListener(listener);
		enqueueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// Enqueues the selected entries in list order, walking the list rather than the
		    	// map, then leaves selection mode.
		    	for (int i=0; i<((BrowseListAdapter)getExpandableListAdapter()).getGroupCount(); i++) {
		    		for (int j=0; j<((BrowseListAdapter)getExpandableListAdapter()).getChildrenCount(i); j++) {
		    			MultimediaItem item = ((BrowseListAdapter)getExpandableListAdapter()).getItem(i, j);
		    			if (((BrowseListAdapter)getExpandableListAdapter()).getSelectedItems().containsKey(item.getMrl())) {
		    				((MainActivity)getActivity()).enqueueItem(item);
		    			}
		    		}
		    	}
		    	backButton.performClick();
			}
		});
		bookmarkButton = (ImageButton) view.findViewById(R.id.ibtn_bookmark);
		bookmarkButton.setOnTouchListener(listener);
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, MultimediaItem> selectedItemsMap = ((BrowseListAdapter)getExpandableListAdapter()).getSelectedItems();
				// Passes a copy of the selection, because backButton clears the selection map
				// right after.
				addBookmarks(new ArrayList<MultimediaItem>(selectedItemsMap.values()));
				backButton.performClick();
			}
		});
		return view;
	}

	@Override
	public void onDestroy() {
		OpenHelperManager.releaseHelper();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Undoes both registrations made in onResume.
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playlistReceiver);
		getActivity().getContentResolver().unregisterContentObserver(contentObserver);
		super.onPause();
	}

	@Override
	public void onResume() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(VlcService.Broadcasts.playlistAction);
		filter.addAction(VlcService.Broadcasts.statusAction);
		filter.addAction(VlcService.Broadcasts.connectionLostAction);
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playlistReceiver, filter);
		// Registered with descendants included, so notifications for URIs below CONTENT_URI also
		// reload bookmarks.
		getActivity().getContentResolver().registerContentObserver(MultimediaItem.CONTENT_URI, true, contentObserver);
		super.onResume();
	}

}
