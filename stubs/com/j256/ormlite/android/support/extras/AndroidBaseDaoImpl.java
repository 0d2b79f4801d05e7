/*
 * Stand-in for AndroidBaseDaoImpl of ormlite-android-extras, a library no package registry serves.
 * Written from its callers in this project (the DAOs in domain/ormlite and tvlc2import), it holds
 * only what they use: a BaseDaoImpl built from a connection source and an explicit table config.
 */
package com.j256.ormlite.android.support.extras;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public abstract class AndroidBaseDaoImpl<T, ID> extends BaseDaoImpl<T, ID> {

	protected AndroidBaseDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}
}
