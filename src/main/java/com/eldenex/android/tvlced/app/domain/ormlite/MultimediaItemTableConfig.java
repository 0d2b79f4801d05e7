/*
 * Describes in code how MultimediaItem maps to the bookmark table, one DatabaseFieldConfig per
 * column. Column names come from MultimediaItem.PropertyKeys, apart from temporaryMrl. Each column
 * is marked nullable or required. The host column is a foreign key to a Host row, described by a
 * nested Host config. DatabaseHelper uses this config both to create the table and to build the
 * DAO.
 */
package com.eldenex.android.tvlced.app.domain.ormlite;

import com.j256.ormlite.field.DatabaseFieldConfig;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.domain.MultimediaItem.PropertyKeys;

import java.util.ArrayList;
import java.util.List;

public class MultimediaItemTableConfig {

	/**
	 * A new config is built on every call, and one nested Host config is built with it.
	 */
	static DatabaseTableConfig<MultimediaItem> buildTableConfig() {
		List<DatabaseFieldConfig> fieldConfigs = new ArrayList<DatabaseFieldConfig>();

		DatabaseFieldConfig idField = new DatabaseFieldConfig( PropertyKeys.idKey );
		idField.setGeneratedId( true );
		fieldConfigs.add( idField );
		
		// favorite, mrl, path, both thumbnail URLs, collection and history are required. title,
		// description, imageUrl, length, host, collectionCount, ordinalPosition, created and
		// rating may be null.
		DatabaseFieldConfig favoriteField = new DatabaseFieldConfig( PropertyKeys.favoriteKey );
		favoriteField.setCanBeNull( false );
		fieldConfigs.add( favoriteField );
		
		DatabaseFieldConfig titleField = new DatabaseFieldConfig( PropertyKeys.titleKey );
		titleField.setCanBeNull( true );
		fieldConfigs.add( titleField );
		
		DatabaseFieldConfig descriptionField = new DatabaseFieldConfig( PropertyKeys.descriptionKey );
		descriptionField.setCanBeNull( true );
		fieldConfigs.add( descriptionField );
		
		DatabaseFieldConfig mrlField = new DatabaseFieldConfig( PropertyKeys.mrlKey );
		mrlField.setCanBeNull( false );
		fieldConfigs.add( mrlField );
		
		DatabaseFieldConfig pathField = new DatabaseFieldConfig( PropertyKeys.pathKey );
		pathField.setCanBeNull( false );
		fieldConfigs.add( pathField );
		
		DatabaseFieldConfig imageUrlField = new DatabaseFieldConfig( PropertyKeys.imageUrlKey );
		imageUrlField.setCanBeNull( true );
		fieldConfigs.add( imageUrlField );
		
		DatabaseFieldConfig thumbnailHqUrlField = new DatabaseFieldConfig( PropertyKeys.thumbnailHqUrlKey );
		thumbnailHqUrlField.setCanBeNull( false );
		fieldConfigs.add( thumbnailHqUrlField );
		
		DatabaseFieldConfig thumbnailSqUrlField = new DatabaseFieldConfig( PropertyKeys.thumbnailSqUrlKey );
		thumbnailSqUrlField.setCanBeNull( false );
		fieldConfigs.add( thumbnailSqUrlField );
		
		DatabaseFieldConfig lengthField = new DatabaseFieldConfig( PropertyKeys.lengthKey );
		lengthField.setCanBeNull( true );
		fieldConfigs.add( lengthField );
		
		// Host Info
		DatabaseFieldConfig hostField = new DatabaseFieldConfig(PropertyKeys.hostKey);
        // A null host lets an item exist without any Host.
        hostField.setCanBeNull(true);
        // The column stores the referenced Host's id, and the nested Host config tells ORMLite how
        // that Host row is mapped.
        hostField.setForeign(true);
        hostField.setForeignColumnName("id");
        hostField.setForeignTableConfig(HostTableConfig.buildTableConfig());
        fieldConfigs.add(hostField);
		
		DatabaseFieldConfig collectionField = new DatabaseFieldConfig( PropertyKeys.collectionKey );
		collectionField.setCanBeNull( false );
		fieldConfigs.add( collectionField );
		
		DatabaseFieldConfig collectionCountField = new DatabaseFieldConfig( PropertyKeys.collectionCountKey );
		collectionCountField.setCanBeNull( true );
		fieldConfigs.add( collectionCountField );
		
		DatabaseFieldConfig categoryField = new DatabaseFieldConfig( PropertyKeys.categoryKey );
		categoryField.setCanBeNull( false );
		// category gets an index, and its default is an empty string when a row gives no value.
		categoryField.setIndex( true );
		categoryField.setDefaultValue( "" );
		fieldConfigs.add( categoryField );
		
		DatabaseFieldConfig ordinalPositionField = new DatabaseFieldConfig( PropertyKeys.ordinalPositionKey );
		ordinalPositionField.setCanBeNull( true );
		fieldConfigs.add( ordinalPositionField );
		
		DatabaseFieldConfig createdField = new DatabaseFieldConfig( PropertyKeys.createdKey );
		createdField.setCanBeNull( true );
		fieldConfigs.add(createdField);

		DatabaseFieldConfig ratingField = new DatabaseFieldConfig( PropertyKeys.ratingKey );
		ratingField.setCanBeNull( true );
		fieldConfigs.add( ratingField );
		
		DatabaseFieldConfig historyField = new DatabaseFieldConfig( PropertyKeys.historyKey );
		historyField.setCanBeNull( false );
		fieldConfigs.add( historyField );
		
		// The name here is a literal rather than a PropertyKeys constant. It must match the column
		// that DatabaseHelper.onUpgrade adds with ALTER TABLE, whose default '' fills rows that
		// existed before the upgrade.
		DatabaseFieldConfig temporaryMrlField = new DatabaseFieldConfig( "temporaryMrl" );
		temporaryMrlField.setCanBeNull( false );
		fieldConfigs.add( temporaryMrlField );
		
		DatabaseTableConfig<MultimediaItem> config = new DatabaseTableConfig<MultimediaItem>( MultimediaItem.class, fieldConfigs );
		// The same literal table name appears in DatabaseHelper.onUpgrade's ALTER TABLE statement,
		// so renaming the table means changing both places.
		config.setTableName("bookmark");
		return config;
	}
}
