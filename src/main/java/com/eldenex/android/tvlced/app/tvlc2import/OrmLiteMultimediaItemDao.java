package com.eldenex.android.tvlced.app.tvlc2import;

import com.j256.ormlite.android.support.extras.AndroidBaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrmLiteMultimediaItemDao extends AndroidBaseDaoImpl<MultimediaItem, Integer> {

	private static final Logger LOG = LoggerFactory.getLogger(OrmLiteMultimediaItemDao.class);

	public OrmLiteMultimediaItemDao(ConnectionSource connectionSource,
		DatabaseTableConfig<MultimediaItem> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

	/**
	 * Flips the flag in memory before saving. A failed update is only logged, so the object keeps
	 * the flipped value while the row keeps the old one.
	 */
	public void toggleFavorite(MultimediaItem mmi) {

		mmi.setFavorite(!mmi.isFavorite());
		try {
			update(mmi);
		} catch (SQLException se) {
			LOG.warn("Failed to update bookmark: ", se);
		}
	}

	// "constants" for predefined SQL queries
	public final Queries q = new Queries(this);

	/**
	 * Predefined SQL queries
	 *
	 */
	public static final class Queries {

		/**
		 * Prefix for the LIKE in radioFavorites. With no trailing slash, "/Radio", "/Radio/Jazz"
		 * and "/RadioX" all match.
		 */
		public static final String RADIO_CATEGORY = "/Radio";

		public PreparedQuery<MultimediaItem> byCategoryFavoriteCollections;

		public PreparedQuery<MultimediaItem> byCategoryFavoriteItems;

		/**
		 * Non-history items by mrl, without host or for the current host
		 */
		public PreparedQuery<MultimediaItem> byMrlNoHistory;

		/**
		 * History play list - currently backed by the MultimediaItem model
		 */
		public PreparedQuery<MultimediaItem> history;

		/**
		 * Radio favorites
		 */
		public PreparedQuery<MultimediaItem> radioFavorites;

		public PreparedQuery<MultimediaItem> byCategoryCollections;

		public PreparedQuery<MultimediaItem> byCategoryItems;

		public PreparedQuery<MultimediaItem> byCategoryCollectionsDesc;

		public PreparedQuery<MultimediaItem> byCategoryItemsDesc;

		/** Using (only) the category name */
		public final PreparedQuery<MultimediaItem> byCategory;

		/** For folders - favorites in a folder */
		public PreparedQuery<MultimediaItem> favoritesByCategory;

		/** All favorites */
		public final PreparedQuery<MultimediaItem> favorites;

		/** Favorites without host or for the current host */
		public final PreparedQuery<MultimediaItem> favoritesForHost;

		public PreparedQuery<MultimediaItem> favoritesForHostCollections;

		public PreparedQuery<MultimediaItem> favoritesForHostItems;

		/** All file bookmarks */
		public final PreparedQuery<MultimediaItem> fileBookmarks;

		/** Bookmarks whose path matches the base path */
		public final PreparedQuery<MultimediaItem> fileBookmarksForBasePath;

		/** File bookmarks (device-specific ones) */
		public final PreparedQuery<MultimediaItem> fileBookmarksForHost;

		/** File bookmarks for the host whose path matches the base path */
		public final PreparedQuery<MultimediaItem> fileBookmarksForHostAndBasePath;

		/** All MediaItems */
		public final PreparedQuery<MultimediaItem> bookmarks;

		/** MediaItems without host or for the current host */
		public final PreparedQuery<MultimediaItem> bookmarksForHost;

		/** Uncategorized web and content bookmarks */
		public final PreparedQuery<MultimediaItem> webBookmarks;

		/** Web bookmarks by mrls */
		public final PreparedQuery<MultimediaItem> webBookmarksForMrls;

		/** Web bookmarks for the host */
		public final PreparedQuery<MultimediaItem> webBookmarksForHost;

		/** Bookmarks for the host by mrls */
		public final PreparedQuery<MultimediaItem> webBookmarksForHostAndMrls;

		/**
		 * The queries are prepared once and read these SelectArg values each time they run. Set
		 * hostid, fileBasePath, category and mrls just before running a query; every query sharing
		 * an arg sees the same value.
		 */
		public final SelectArg hostid = new SelectArg();

		public final SelectArg fileBasePath = new SelectArg();

		public final SelectArg category = new SelectArg();

		public final SelectArg mrls = new SelectArg();
		
		/**
		 * Runs from the DAO's field initializer, after the superclass constructor. A SQLException
		 * here propagates out of the DAO constructor, which declares it.
		 */
		private Queries(OrmLiteMultimediaItemDao dao) throws SQLException {

			QueryBuilder<MultimediaItem, Integer> builder = dao.queryBuilder();

			// Starting values for any query run before a caller sets them.
			category.setValue("");
			hostid.setValue(-1);

			// and(n) combines the last n clauses, with "host_id IS NULL OR host_id = ?" counting as one
			byMrlNoHistory = builder
				.where()
				.eq("history", false)
				.and()
				.eq("mrl", mrls)
				.isNull("host_id")
				.or()
				.eq("host_id", hostid)
				.and(2).prepare();

			// Newest history entries first.
			history = builder.orderBy("created", false).where().eq("history", true).prepare();

			// orderBy adds to the builder's ordering and prepare keeps its last where, so the
			// builder is reset before each query that must not take them over.
			builder.reset();
			// Gives category LIKE '/Radio%' AND favorite = true AND (host_id IS NULL OR host_id =
			// ?), sorted by title ascending.
			radioFavorites = builder
				.orderBy("title", true)
				.where()
				.like("category", RADIO_CATEGORY + "%")
				.eq("favorite", true)
				.isNull("host_id")
				.or()
				.eq("host_id", hostid)
				.and(3)
				.prepare();

			// Gives category = ? AND collection = true AND (host_id IS NULL OR host_id = ?). The
			// Items variants use collection = false.
			builder.reset();
			byCategoryCollections = builder
				.where()
				.eq("category", category)
				.eq("collection", true)
				.isNull("host_id")
				.or()
				.eq("host_id", hostid)
				.and(3).prepare();

			builder.reset();
			byCategoryItems = builder
					.orderBy("title", true)
					.where()
					.eq("category", category)
					.eq("collection", false)
					.isNull("host_id")
					.or()
					.eq("host_id", hostid)
					.and(3).prepare();		
			
			builder.reset();
			byCategoryCollectionsDesc = builder
					.orderBy("title", false)
					.where()
					.eq("category", category)
					.eq("collection", true)
					.isNull("host_id")
					.or()
					.eq("host_id", hostid)
					.and(3).prepare();

			// Sorted by creation time, newest first, not by title.
			builder.reset();
			byCategoryItemsDesc = builder
						.orderBy("created", false)
						.where()
						.eq("category", category)
						.eq("collection", false)
						.isNull("host_id")
						.or()
						.eq("host_id", hostid)
						.and(3).prepare();		
				
			// Exact category match with no host filter.
			builder.reset();
			byCategory = builder
				.where()
				.eq("category", category).prepare();

			// This selects only direct category hits
			favoritesByCategory = builder
				.where()
				.eq("favorite", true)
				.and()
				.eq("category", category).prepare();

			favorites = builder
				.where()
				.eq("favorite", true).prepare();

			favoritesForHost = builder
					.where()
					.eq("favorite", true)
					.isNull("host_id")
					.or()
					.eq("host_id", hostid)
					.and(2).prepare();

			favoritesForHostCollections = builder
					.where()
					.eq("collection", true)
					.eq("favorite", true)
					.isNull("host_id")
					.or()
					.eq("host_id", hostid)
					.and(3).prepare();
			
			favoritesForHostItems = builder
					.where()
					.eq("collection", false)
					.eq("favorite", true)
					.isNull("host_id")
					.or()
					.eq("host_id", hostid)
					.and(3).prepare();
			
			fileBookmarks = builder
					.where()
					.like("mrl", "file://%%")
					.prepare();
			
			// No wildcard is added here. For a prefix match, put % into fileBasePath, e.g.
			// "/sdcard/Music/%"; without it, the path must match the whole value.
			fileBookmarksForBasePath = builder
					.where()
					.like("path", fileBasePath)
					.prepare();

			// File bookmarks (device-specific ones)
			fileBookmarksForHost = builder
				.where()
				.like("mrl", "file://%%")
				.and()
				.eq("host_id", hostid)
				.prepare();

			// As in fileBookmarksForHost, only rows with host_id = ? match. Rows with no host are
			// left out, unlike the favorites queries.
			fileBookmarksForHostAndBasePath = builder
					.where()
					.like("mrl", "file://%%")
					.and()
					.like("path", fileBasePath)
					.and()
					.eq("host_id", hostid)
					.prepare();

			builder.reset();
			bookmarks = builder
				.prepare();
			
			// Every row without a host, plus the rows of the current host.
			bookmarksForHost = builder
				.where()
				.isNull("host_id")
				.or()
				.eq("host_id", hostid)
				.prepare();
			
			// Gives category IS NULL AND (mrl is http, https or content), ordered by
			// ordinalPosition ascending.
			webBookmarks = builder
				.orderBy("ordinalPosition", true)
				.where()
				.isNull("category")
				.like("mrl", "http://%%")
				.or()
				.like("mrl", "https://%%")
				.or()
				.like("mrl", "content://%%")
				.and(2).prepare();

			// Web bookmarks by mrls
			builder.reset();
			webBookmarksForMrls = builder
					.where()
					.in("mrl", mrls).prepare();			
			
			webBookmarksForHost = builder
				.where()
				.eq("host_id", hostid)
				.like("mrl", "http://%%")
				.or()
				.like("mrl", "https://%%")
				.and(2).prepare();
			
			webBookmarksForHostAndMrls = builder
					.where()
					.eq("host_id", hostid)
					.and()
					.in("mrl", Arrays.asList(mrls)).prepare();
		}
	}
}
