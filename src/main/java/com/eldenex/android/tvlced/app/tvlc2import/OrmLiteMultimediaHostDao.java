/*
 * Provides an ORMLite DAO for MultimediaHost rows, with two queries prepared once when the DAO is
 * built. One query selects every host; the other selects hosts matching a given host and port.
 */
package com.eldenex.android.tvlced.app.tvlc2import;

import com.j256.ormlite.android.support.extras.AndroidBaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrmLiteMultimediaHostDao extends AndroidBaseDaoImpl<MultimediaHost, Integer> {

    private static final Logger LOG = LoggerFactory.getLogger(OrmLiteMultimediaHostDao.class);

    /**
     * Set right after the superclass constructor runs. A SQLException from preparing the queries
     * propagates out of the DAO constructor, which is why it declares that exception.
     */
    public final Queries q = new Queries();

    public OrmLiteMultimediaHostDao(ConnectionSource connectionSource,
            DatabaseTableConfig<MultimediaHost> config) throws SQLException {
        super(connectionSource, config);
    }

    public final class Queries {
        /**
         * Callers set values on host and port before running sameAuthority, which reads them as
         * bound arguments.
         */
        public final SelectArg host;
        public final SelectArg port;
        public PreparedQuery<MultimediaHost> all;
        public final PreparedQuery<MultimediaHost> sameAuthority;

        private Queries() throws SQLException {
            LOG.debug("Loading queries");

            QueryBuilder<MultimediaHost, Integer> qb = queryBuilder();

            host = new SelectArg();
            port = new SelectArg();

            // all is prepared before where() adds conditions to the same builder, so it has no
            // filter. Swapping these two lines would make all filter by host and port too.
            all = qb.prepare();
            sameAuthority = qb.where().eq("host", host).and().eq("port", port).prepare();
        }
    }

}
