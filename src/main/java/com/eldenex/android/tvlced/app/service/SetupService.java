/*
 * Prepares the app database in a background IntentService. When the stored schema version is below
 * DatabaseHelper.DATABASE_VERSION, an intent runs InitTask through the item DAO's callBatchTasks
 * and then records the new version. InitTask either seeds an empty item table or, when the stored
 * version is 1, cleans and rewrites the existing items. Seeding uses the tvlc import database or
 * the packaged radio stations, plus sample files and search terms. Progress is kept as a
 * shared-preferences integer: 0 at start, up to 50 during import or migration, 50 to 75 for search
 * terms, and 75 when done.
 */
package com.eldenex.android.tvlced.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.domain.Host;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.domain.ormlite.MultimediaItemDao;
import com.eldenex.android.tvlced.app.tvlc2import.MultimediaHost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * service that sets up (inits, migrates) the db and sample data
 */
public class SetupService
        extends IntentService {
    final static Logger LOG = LoggerFactory.getLogger(SetupService.class);
    /**
     * Helper acquired in onCreate and released in onDestroy; both the service and InitTask read
     * DAOs and the stored schema version through it.
     */
    private DatabaseHelper databaseHelper;
    /**
     * This flag is set and read only in onHandleIntent, and cleared again when the batch throws.
     */
    boolean migrating;
    /**
     * Default shared preferences, set in onCreate and used only to store the progress marker.
     */
    private SharedPreferences preferences;

    public SetupService() {
        this(SetupService.class.getName());
    }

    public SetupService(String name) {
        super(name);
    }

    /**
     * Stores setup progress under "setup.progress.marker"; commit() writes synchronously, so each
     * value is persisted before the next step starts. It needs preferences, which onCreate sets.
     */
    private void setProgress(int marker) {
        preferences.edit().putInt("setup.progress.marker", marker).commit();
    }

    @Override
    public void onCreate() {
        // The helper is obtained before super.onCreate, so the database is ready before any intent
        // reaches onHandleIntent; this getHelper is paired with the releaseHelper in onDestroy.
        databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Releases the helper obtained in onCreate, so the shared helper can be closed once no
        // users remain.
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. Only SQLException is
        // caught here; failures while reading assets or the import database are caught inside
        // InitTask.
        try {
            if (!migrating) {
                // not migrating so we will do the MultimediaItems
                setProgress(0);

                // databases older than version 2 are seeded or migrated in one batch
                if (databaseHelper.getOldVersion() < DatabaseHelper.DATABASE_VERSION) {
                    migrating = true;
                    final MultimediaItemDao dao = databaseHelper.getMultimediaItemDao();
                    // InitTask does all its writes inside callBatchTasks, so seeding or migration
                    // runs as one batch rather than as separate DAO calls.
                    dao.callBatchTasks(new InitTask());
                    // The version is recorded only after the batch returns. If the batch throws,
                    // the old version stays and the next intent runs setup again.
                    databaseHelper.setOldVersion(DatabaseHelper.DATABASE_VERSION);
                    migrating = false;
                }

                // 75 marks the end of setup; when no batch ran, the marker jumps from 0 straight
                // to 75.
                setProgress(75);
            }
        }
        catch (SQLException e) {
            // The failure is logged and the flag is cleared so a later intent can try again; the
            // progress marker keeps its last value.
            LOG.warn("Setup failed", e);
            migrating = false;
        }
    }

    /**
     * init/migrate should be done in a batch-task. this one is used to load sample-files and search-terms into the db
     */
    private final class InitTask
            implements Callable<Void> {
        /**
         * Reads assets/sample/<name>.json, which must hold a JSON array, and creates one item per
         * element with the given category. collection is applied only when non-null; otherwise the
         * value from newFromJson stays. An unreadable asset is logged and nothing is created.
         */
        private void loadSampleFile(String name, String category, Boolean collection) {
            try {
                final MultimediaItemDao dao = databaseHelper.getMultimediaItemDao();
                final InputStream is = getResources().getAssets().open("sample/" + name + ".json");
                final JsonElement entries = new JsonParser().parse(new BufferedReader(new InputStreamReader(is)));
                is.close();
                if (entries.getAsJsonArray().size() > 0) {
                    for (final JsonElement entry: entries.getAsJsonArray()) {
                        try {
                            final MultimediaItem item = MultimediaItem.newFromJson(entry.getAsJsonObject());
                            item.setCategory(category);
                            if (collection != null) {
                                item.setCollection(collection);
                            }
                            dao.create(item);
                            LOG.debug("Created: " + item);
                        }
                        catch (SQLException e) {
                            // A failing insert is logged and skipped, so the remaining entries
                            // still load.
                            LOG.warn("Failed to create entry from json", e);
                        }
                    }
                }
            }
            catch (IOException e) {
                LOG.warn("Failed to read entry from asset", e);
            }
            catch (SQLException e) {
                LOG.warn("Failed to create entry from json", e);
            }
        }

        /**
         * Creates one collection item in category "/Radio" for each file name under assets/radio;
         * the files themselves are not read here. For "Jazz.json" the title is "Jazz", and both
         * mrl and path become CONTENT_URI + "/Radio/Jazz".
         */
        private void loadRadioStations() {
            try {
                final MultimediaItemDao dao = databaseHelper.getMultimediaItemDao();
                final String[] categories = getResources().getAssets().list("radio");
                final String folder = "/Radio";
                for (int x = 0; x < categories.length; x++) {
                    // Progress moves from 0 toward 50 by file index: with 4 files, x = 2 gives (2
                    // / 4) * 50 = 25. The float cast keeps the division from truncating to 0.
                    setProgress((int)(((float)x / categories.length) * 50f));
                    final String category = categories[x];
                    LOG.debug("loading category: " + category);
                    final String title = StringUtils.replace(category, ".json", "");
                    final String path = "/Radio/" + title;
                    final String mrl = MultimediaItem.CONTENT_URI.toString() + path;
                    final MultimediaItem item = new MultimediaItem();
                    item.setTitle(title);
                    item.setMrl(mrl);
                    item.setPath(mrl);
                    item.setFavorite(false);
                    item.setCollection(true);
                    item.setThumbnailHqUrl("");
                    item.setThumbnailSqUrl("");
                    item.setCategory(folder);
                    // An insert failure ends the loop through the outer catch, and files already
                    // inserted stay.
                    dao.create(item);
                }
            }
            catch (IOException e) {
                LOG.warn("Failed to load radio stations", e);
            }
            catch (SQLException e) {
                LOG.warn("Failed to load radio stations", e);
            }
        }

        /**
         * Builds seven unsaved search-term items from string resources; Arrays.asList returns a
         * fixed-size list.
         */
        private List<MultimediaItem> createSearchTermItems() {
            return Arrays.asList(new MultimediaItem[] {
                    MultimediaItem.newFromSearchTerm(getString(R.string.search_term_news)),
                    MultimediaItem.newFromSearchTerm(getString(R.string.search_term_documentary)),
                    MultimediaItem.newFromSearchTerm(getString(R.string.search_term_fun)),
                    MultimediaItem.newFromSearchTerm(getString(R.string.search_term_interview)),
                    MultimediaItem.newFromSearchTerm(getString(R.string.search_term_lecture)),
                    MultimediaItem.newFromSearchTerm(getString(R.string.search_term_movie)),
                    MultimediaItem.newFromSearchTerm(getString(R.string.search_term_presentation))
            });
        }

        /**
         * Copies hosts and items from a separate tvlc database through its own DatabaseHelper. It
         * returns false when that helper cannot be opened or a query fails, and seedDatabase then
         * falls back to the radio stations.
         */
        private boolean importFromTvlc() {
            com.eldenex.android.tvlced.app.tvlc2import.DatabaseHelper dbh = null;
            try {
                dbh = new com.eldenex.android.tvlced.app.tvlc2import.DatabaseHelper(SetupService.this);
            }
            catch (Exception e) {
                LOG.debug("Failed to open import helper", e);
                return false;
            }
            try {
                //insert hosts
                final long t = dbh.getMultimediaItemDao().countOf();
                final List<MultimediaHost> hosts = dbh.getMultimediaHostDao().queryForAll();
                final Set<String> importedMrls = new HashSet<String>((int)t);
                int i = 0;
                // Each host is inserted first, so the new row can be set on the items matched by
                // the host id column, named hostKey + "_" + idKey.
                for (MultimediaHost importHost: hosts) {
                    final Host host = Host.newFromImportHost(importHost);
                    databaseHelper.getHostDao().create(host);
                    // query for the items for the host
                    for (com.eldenex.android.tvlced.app.tvlc2import.MultimediaItem importItem: dbh.getMultimediaItemDao().queryBuilder().where()
                            .eq(MultimediaItem.PropertyKeys.hostKey + "_" + MultimediaItem.PropertyKeys.idKey, importHost.getId()).query()) {
                        final MultimediaItem item = MultimediaItem.newFromImportMultimediaItem(importItem);
                        item.setHost(host);
                        LOG.debug("Import: " + item.getCategory() + item);
                        // Among host items only the first occurrence of an MRL is inserted, but
                        // duplicates are still counted in i.
                        if (importedMrls.add(importItem.getMrl())) {
                            databaseHelper.getMultimediaItemDao().create(item);
                        }
                        i++;
                    }
                }
                // Clearing the set lets an MRL already imported with a host be imported once more
                // among the hostless items.
                importedMrls.clear();
                // insert multimediaitems without a host
                for (com.eldenex.android.tvlced.app.tvlc2import.MultimediaItem importItem: dbh.getMultimediaItemDao().queryBuilder().where().isNull(MultimediaItem.PropertyKeys.hostKey + "_" + MultimediaItem.PropertyKeys.idKey).query()) {
                    final MultimediaItem item = MultimediaItem.newFromImportMultimediaItem(importItem);
                    if (importedMrls.add(importItem.getMrl())) {
                        LOG.debug("Import: " + item.getCategory() + item);
                        databaseHelper.getMultimediaItemDao().create(item);
                    }
                    // Progress moves only in the hostless loop, and i already includes every host
                    // item: with t = 200 and 150 host items, the first hostless item gives (150 /
                    // 200) * 50 = 37.
                    setProgress((int)(((float)i / t) * 50f));
                    i++;
                }
                // i counts every item read, duplicates included, not only the items inserted.
                LOG.info("Imported " + i + " multimediaitems from TVlc");
                dbh.close();
                return true;
            }
            catch (SQLiteException e) {
                LOG.debug("No tvlc db found.", e);
            }
            catch (SQLException e) {
                LOG.debug("Failed to import data", e);
            }
            dbh.close();
            return false;
        }

        /**
         * An empty item table is seeded; a non-empty one is migrated only when the stored old
         * version is 1; in any other case nothing is written.
         */
        public Void populate() throws SQLException {
            final MultimediaItemDao dao = databaseHelper.getMultimediaItemDao();
            if (dao.countOf() <= 0) {
                seedDatabase(dao);
            }
            else if (databaseHelper.getOldVersion() == 1) {
                migrateItems(dao);
            }
            return null;
        }

        /**
         * Deletes old history rows and then rewrites each remaining item. It fills missing image,
         * thumbnail and path fields, sets the history and favorite flags, and sets categories and
         * MRLs by MRL type. It ends by adding the channel sample and the search terms.
         */
        public void migrateItems(MultimediaItemDao dao) throws SQLException {
            // remove any items thats older then 90 days and thats marked as
            // history
            final DeleteBuilder<MultimediaItem, Integer> deleteBuilder = databaseHelper.getMultimediaItemDao().deleteBuilder();
            // The cutoff is now minus 90 days: 1000 * 60 * 60 * 24 * 90 = 7,776,000,000 ms, beyond
            // the int range, hence the long literals. Only rows created at or before the cutoff
            // and flagged as history are deleted.
            deleteBuilder.where().le(MultimediaItem.PropertyKeys.createdKey,
                    System.currentTimeMillis() - (1000l * 60l * 60l * 24l * 90l)).and().eq(MultimediaItem.PropertyKeys.historyKey, true);
            deleteBuilder.delete();
            // do the migration.
            final List<MultimediaItem> items = dao.queryForAll();
            int i = 0;
            for (MultimediaItem item: items) {
                // -- fill in missing image urls and paths
                if (StringUtils.isEmpty(item.getImageUrl())) {
                    item.setImageUrl(item.getThumbnailHqUrl());
                }
                if (StringUtils.isEmpty(item.getImageUrl())) {
                    item.setImageUrl(item.getThumbnailSqUrl());
                }
                if (StringUtils.isEmpty(item.getThumbnailHqUrl())) {
                    item.setThumbnailHqUrl(item.getImageUrl());
                }
                if (StringUtils.isEmpty(item.getThumbnailSqUrl())) {
                    item.setThumbnailSqUrl(item.getImageUrl());
                }
                if (StringUtils.isEmpty(item.getPath())) {
                    item.setPath(item.getMrl());
                }
                // An old "/History" category becomes the history flag, and an item with no
                // category is treated as a favorite. The category itself may still be overwritten
                // by the type checks below.
                if (StringUtils.equals(item.getCategory(), "/History")) {
                    item.setHistory(true);
                    item.setFavorite(false);
                }
                else if (StringUtils.isEmpty(item.getCategory())) {
                    item.setFavorite(true);
                    item.setHistory(false);
                }
                // set categories and fix mrls by type
                if (MultimediaItem.isFileMrl(item.getMrl())) {
                    if (item.isCollection()) {
                        item.setCategory("/Folder");
                    }
                    else {
                        item.setCategory("/File");
                    }
                }
                else if (MultimediaItem.isYoutubeMrl(item.getMrl())) {
                    if (item.isCollection()) {
                        item.setMrl(StringUtils.replace(item.getMrl(), "/playlists?", ""));
                        item.setMrl(StringUtils.replace(item.getMrl(), "v=2&alt=jsonc", ""));
                        item.setMrl(StringUtils.replace(item.getMrl(), "http://gdata.youtube.com/feeds/api/playlists/", "http://www.youtube.com/playlist?list="));
                        item.setMrl(StringUtils.replace(item.getMrl(), "http://gdata.youtube.com/feeds/api/users/", "http://www.youtube.com/user/"));
                        if (StringUtils.startsWith(item.getMrl(), "http://www.youtube.com/playlist?list=")) {
                            item.setCategory("/Playlist");
                        }
                        else if (StringUtils.startsWith(item.getMrl(), "http://www.youtube.com/user/")) {
                            item.setCategory("/Channel");
                        }
                    }
                    else {
                        item.setCategory("/Video");
                    }
                }
                // -- old content provider mrls and paths are moved to the current CONTENT_URI
                else if (MultimediaItem.isContentMrl(item.getMrl())) {
                    // Only the provider prefix is replaced; the rest of the MRL and path is kept.
                    item.setMrl(StringUtils.replace(item.getMrl(), "content://com.eldenex.android.vlccontrol/bookmarks", MultimediaItem.CONTENT_URI.toString()));
                    item.setPath(StringUtils.replace(item.getPath(), "content://com.eldenex.android.vlccontrol/bookmarks", MultimediaItem.CONTENT_URI.toString()));
                }
                // youtube user feeds are removed, everything else is updated
                if (StringUtils.startsWith(item.getMrl(), "http://www.youtube.com/user/")) {
                    dao.delete(item);
                }
                else {
                    dao.update(item);
                }
                // Migration progress moves from 0 toward 50 by item index: the 10th item of 40 (i
                // = 9) gives (int) 11.25 = 11.
                setProgress((int)(((float)i / items.size()) * 50f));
                i++;
            }
            // add a none youtube sample-channel/user to start
            loadSampleFile("channel", "/Channel", true);
            // add search-terms to the bookmarks
            addSearchTerms(dao);
        }

        /**
         * Fills an empty database with the tvlc import or, if that returns false, the packaged
         * radio stations. The sample channel, video and playlist files and the search terms
         * follow.
         */
        public void seedDatabase(MultimediaItemDao dao) throws SQLException {
            // import from tvlc2 if possible
            if (!importFromTvlc()) {
                // otherwise add the packaged radio stations
                loadRadioStations();
            }
            // add a none youtube sample-channel/user to start
            loadSampleFile("channel", "/Channel", true);
            // add some none youtube sample-videos to start
            loadSampleFile("video", "/Video", false);
            // add some none youtube sample-playlist to start
            loadSampleFile("playlist", "/Playlist", true);
            // add search-terms to the bookmarks
            addSearchTerms(dao);
        }

        /**
         * Inserts the search-term items while progress moves from 50 toward 75. With seven items,
         * i = 3 gives (int) ((3 / 7) * 25) + 50 = 60, and the last gives 71 before onHandleIntent
         * sets 75.
         */
        public void addSearchTerms(MultimediaItemDao dao) throws SQLException {
            int i = 0;
            final List<MultimediaItem> items = createSearchTermItems();
            for (MultimediaItem item: items) {
                dao.create(item);
                LOG.debug("Created: " + item);
                setProgress((int)(((float)i / items.size()) * 25f) + 50);
                i++;
            }
        }

        @Override
        public Void call() throws SQLException {
            return populate();
        }
    }
}
