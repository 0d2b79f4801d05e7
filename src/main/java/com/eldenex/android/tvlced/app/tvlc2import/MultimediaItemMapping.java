/*
 * Builds the ORMLite configuration that stores tvlc2import MultimediaItem objects in the bookmark
 * table. Each DatabaseFieldConfig names a Java field of the item and says whether its column may
 * be null. The host column is a foreign key described by MultimediaHostMapping. The last four
 * columns mirror the ones DatabaseHelper adds when upgrading to version 5, so both places must
 * change together.
 */
package com.eldenex.android.tvlced.app.tvlc2import;

import com.j256.ormlite.field.DatabaseFieldConfig;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * dao configuration for {@code MultimediaItem}s
 *
 */
public class MultimediaItemMapping {

    /**
     * Package-private so that DatabaseHelper's ALTER statements target the same table name used
     * here.
     */
    static final String TABLE_NAME_BOOKMARK = "bookmark";

    static DatabaseTableConfig<MultimediaItem> setup() {
        List<DatabaseFieldConfig> fieldConfigs = new ArrayList<DatabaseFieldConfig>();
        DatabaseFieldConfig nextConfig;

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.ID);
        // The database assigns this id on insert, so an item's id is null until it is first saved.
        nextConfig.setGeneratedId(true);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.FAVORITE);
        nextConfig.setCanBeNull(false);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.TITLE);
        nextConfig.setCanBeNull(true);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.DESCRIPTION);
        nextConfig.setCanBeNull(true);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.MRL);
        nextConfig.setCanBeNull(false);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.PATH);
        nextConfig.setCanBeNull(false);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.IMAGE_URL);
        nextConfig.setCanBeNull(true);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.THUMBNAIL_URL_HQ);
        nextConfig.setCanBeNull(false);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.THUMBNAIL_URL_SQ);
        nextConfig.setCanBeNull(false);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.LENGTH);
        nextConfig.setCanBeNull(true);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.HOST);
        nextConfig.setCanBeNull(true);
        // Only the host's id is kept in the bookmark row. The nested MultimediaHostMapping
        // configuration tells ORMLite how the referenced host itself is mapped.
        nextConfig.setForeign(true);
        nextConfig.setForeignColumnName("id");
        nextConfig.setForeignTableConfig(MultimediaHostMapping.setup());
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.COLLECTION);
        nextConfig.setCanBeNull(false);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.COLLECTION_COUNT);
        nextConfig.setCanBeNull(true);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.CATEGORY);
        nextConfig.setCanBeNull(false);
        // The empty-string default matches MultimediaItem's field initializer and the DEFAULT ''
        // used when upgrading added the column.
        nextConfig.setDefaultValue("");
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.ORDINAL_POSITION);
        nextConfig.setCanBeNull(true);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.CREATED);
        nextConfig.setCanBeNull(true);
        fieldConfigs.add(nextConfig);

        nextConfig = new DatabaseFieldConfig(MultimediaItem.Field.HISTORY);
        // Rows that existed before the version 5 upgrade still satisfy this not-null rule, because
        // the ALTER gave history DEFAULT 0.
        nextConfig.setCanBeNull(false);
        fieldConfigs.add(nextConfig);

        DatabaseTableConfig<MultimediaItem> result = new DatabaseTableConfig<MultimediaItem>(MultimediaItem.class, fieldConfigs);
        result.setTableName(TABLE_NAME_BOOKMARK);

        return result;
    }
}
