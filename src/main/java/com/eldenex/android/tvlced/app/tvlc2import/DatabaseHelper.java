/*
 * Opens the app's SQLite database through ORMLite, upgrades the bookmark table to schema version
 * 5, and hands out lazily built DAOs for hosts and bookmarked items. Each DAO getter keeps its DAO
 * in a field after the first successful build.
 */
package com.eldenex.android.tvlced.app.tvlc2import;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.eldenex.android.tvlcdemo.R;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseHelper.class.getName());

    private static final String DATABASE_NAME = "tvlc.db";
    private static final int DATABASE_VERSION = 5;

    private OrmLiteMultimediaHostDao savedHostDao = null;
    private OrmLiteMultimediaItemDao bookmarkDao = null;

    public DatabaseHelper(Context context) {
        // Raising DATABASE_VERSION makes ORMLite call onUpgrade when it opens an existing database
        // with a lower version.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override public void onCreate(SQLiteDatabase database,
            ConnectionSource connectionSource) {
    }

    @Override public void onUpgrade(SQLiteDatabase db,
            ConnectionSource connectionSource,
            final int oldVersion,
            final int newVersion) {

        LOG.debug("onUpgrade");
        // Runs only when an upgrade crosses into version 5: going from 3 to 5 adds the columns,
        // while going from 5 to 6 skips them. Existing rows get category '' and history 0, while
        // ordinalPosition and created stay null.
        if (newVersion > 4 && oldVersion < 5) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN category VARCHAR DEFAULT ''", MultimediaItemMapping.TABLE_NAME_BOOKMARK));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN ordinalPosition INTEGER", MultimediaItemMapping.TABLE_NAME_BOOKMARK));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN created INTEGER", MultimediaItemMapping.TABLE_NAME_BOOKMARK));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN history BOOLEAN DEFAULT 0", MultimediaItemMapping.TABLE_NAME_BOOKMARK));
        }
    }

    /**
     * If building the DAO throws SQLException, this returns null and the field stays null, so the
     * next call tries again. getMultimediaItemDao works the same way.
     */
    public OrmLiteMultimediaHostDao getMultimediaHostDao() {
        if (savedHostDao == null) {
            try {
                savedHostDao = new OrmLiteMultimediaHostDao(getConnectionSource(), MultimediaHostMapping.setup());
            } catch (SQLException e) {

                LOG.warn("Failed to load dao: ", e);

            }
        }

        return savedHostDao;
    }

    public OrmLiteMultimediaItemDao getMultimediaItemDao() {
        if (bookmarkDao == null) {
            try {
                bookmarkDao = new OrmLiteMultimediaItemDao(getConnectionSource(), MultimediaItemMapping.setup());
            } catch (SQLException e) {

                LOG.warn("Failed to load dao: ", e);

            }
        }

        return bookmarkDao;
    }

}
