/*
 * Opens the app's SQLite file at schema version 2 through ORMLite and hands out one cached DAO per
 * entity. A new database gets the mediahost and bookmark tables from the same table configs the
 * DAOs use. A database at version 1 is upgraded by adding the temporaryMrl column to bookmark. The
 * version the file had before opening is recorded, so callers can see whether an upgrade ran.
 */
package com.eldenex.android.tvlced.app.domain.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.slf4j.Logger;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	// name of the database file
	private final static String DATABASE_NAME = "app.db";

	public final static int DATABASE_VERSION = 2;

	private static final Logger LOG = org.slf4j.LoggerFactory.getLogger( DatabaseHelper.class );

	/**
	 * Both DAOs are created on first request and kept until close(), so the getters hand out the
	 * same instance each time.
	 */
	private HostDao hostDao = null;

	private MultimediaItemDao multimediaItemDao = null;

	private int oldVersion;

	public DatabaseHelper( Context context ) {
		super( context, DATABASE_NAME, null, DATABASE_VERSION );
	}

	@Override
	public void close() {
		super.close();
		// Clearing the caches after closing makes the next getter build a new DAO against the
		// helper's current connection source.
		this.hostDao = null;
		this.multimediaItemDao = null;
	}

	public HostDao getHostDao() throws SQLException {
		if ( this.hostDao == null ) {
			this.hostDao = new HostDao( getConnectionSource(), HostTableConfig.buildTableConfig() );
		}
		return this.hostDao;
	}

	public MultimediaItemDao getMultimediaItemDao() throws SQLException {
		if ( this.multimediaItemDao == null ) {
			this.multimediaItemDao = new MultimediaItemDao( getConnectionSource(), MultimediaItemTableConfig.buildTableConfig() );
		}
		return this.multimediaItemDao;
	}

	public int getOldVersion() {
		// Opening the database runs onCreate or onUpgrade when due. After that, zero means neither
		// ran on this instance, so the database was already at version 2.
		getWritableDatabase();
		return this.oldVersion == 0 ? DATABASE_VERSION : this.oldVersion;
	}

	@Override
	public void onCreate( final SQLiteDatabase database, final ConnectionSource connectionSource ) {
		try {
			// A newly created database is reported as version 1, so getOldVersion returns 1 after
			// a first install.
			this.oldVersion = 1;
			TableUtils.createTable( connectionSource, HostTableConfig.buildTableConfig() );
			TableUtils.createTable( connectionSource, MultimediaItemTableConfig.buildTableConfig() );
		}
		catch ( final SQLException e ) {
			// The failure is logged and not rethrown, so the open still completes. If host
			// creation fails, the bookmark table is not attempted.
			LOG.warn( "Could not create new table for Recording", e );
		}
	}

	@Override
	public void onUpgrade( final SQLiteDatabase db, final ConnectionSource connectionSource , int oldVersion, int newVersion) {
		// This records the version before migration, so getOldVersion returns 1 after an upgrade
		// from 1.
		this.oldVersion = oldVersion;
		LOG.debug( "onUpgrade" );
		// The only migration step adds the column with default '', so existing rows meet
		// temporaryMrl's non-null setting in MultimediaItemTableConfig.
		if (oldVersion == 1 && newVersion > 1) {
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN temporaryMrl VARCHAR DEFAULT ''", "bookmark"));
		}
	}

	public void setOldVersion( final int oldVersion ) {
		this.oldVersion = oldVersion;
	}

}
