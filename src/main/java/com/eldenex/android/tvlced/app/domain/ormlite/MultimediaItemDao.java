/*
 * Gives typed access to MultimediaItem rows keyed by the Integer id, mapped by the table config
 * passed in instead of by the entity's annotations.
 */
package com.eldenex.android.tvlced.app.domain.ormlite;

import com.j256.ormlite.android.support.extras.AndroidBaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;

import java.sql.SQLException;

public class MultimediaItemDao extends AndroidBaseDaoImpl<MultimediaItem, Integer> {

	public MultimediaItemDao( ConnectionSource connectionSource, DatabaseTableConfig<MultimediaItem> tableConfig ) throws SQLException {
		super( connectionSource, tableConfig );
	}
}
