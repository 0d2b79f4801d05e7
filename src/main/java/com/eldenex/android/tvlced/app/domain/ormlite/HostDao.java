/*
 * Gives typed access to Host rows keyed by the Integer id, mapped by the table config passed in
 * rather than by the entity's annotations.
 */
package com.eldenex.android.tvlced.app.domain.ormlite;

import com.j256.ormlite.android.support.extras.AndroidBaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.eldenex.android.tvlced.app.domain.Host;

import java.sql.SQLException;

public class HostDao extends AndroidBaseDaoImpl<Host, Integer> {

	public HostDao( ConnectionSource connectionSource, DatabaseTableConfig<Host> tableConfig ) throws SQLException {
		super( connectionSource, tableConfig );
	}
}
