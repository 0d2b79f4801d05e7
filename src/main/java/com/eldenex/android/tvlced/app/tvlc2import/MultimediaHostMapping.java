/*
 * Builds the ORMLite configuration that stores MultimediaHost objects in the mediahost table, with
 * a generated id and five required columns. DatabaseHelper uses it for the host DAO, and
 * MultimediaItemMapping nests it as the foreign table of the host column. Each call returns a new
 * configuration.
 */
package com.eldenex.android.tvlced.app.tvlc2import;

import com.j256.ormlite.field.DatabaseFieldConfig;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.util.ArrayList;
import java.util.List;

public class MultimediaHostMapping {

    private static final String TABLE_NAME_MEDIAHOSTS = "mediahost";

    static DatabaseTableConfig<MultimediaHost> setup() {
        List<DatabaseFieldConfig> fieldConfigs = new ArrayList<DatabaseFieldConfig>();
        DatabaseFieldConfig nextConfig;

        // Each string is the Java field name ORMLite looks up on MultimediaHost, so renaming a
        // field there means changing its string here.
        nextConfig = new DatabaseFieldConfig("id");
        nextConfig.setGeneratedId(true);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig("name");
        nextConfig.setCanBeNull(false);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig("host");
        nextConfig.setCanBeNull(false);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig("port");
        nextConfig.setCanBeNull(false);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig("user");
        nextConfig.setCanBeNull(false);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig("password");
        nextConfig.setCanBeNull(false);
        fieldConfigs.add(nextConfig);

        DatabaseTableConfig<MultimediaHost> result = new DatabaseTableConfig<MultimediaHost>(MultimediaHost.class, fieldConfigs);
        result.setTableName(TABLE_NAME_MEDIAHOSTS);

        return result;
    }
}
