/*
 * Describes in code how Host maps to the mediahost table. The result feeds both the Host DAO and
 * the foreign-key setup of the bookmark table's host column.
 */
package com.eldenex.android.tvlced.app.domain.ormlite;

import com.j256.ormlite.field.DatabaseFieldConfig;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.eldenex.android.tvlced.app.domain.Host;

import java.util.ArrayList;
import java.util.List;

public class HostTableConfig {

	/**
	 * Each call returns a new config. Host's key field has no entry here, so it is not part of
	 * this mapping.
	 */
	static DatabaseTableConfig<Host> buildTableConfig() {
		List<DatabaseFieldConfig> fieldConfigs = new ArrayList<DatabaseFieldConfig>();

		DatabaseFieldConfig idField = new DatabaseFieldConfig("id");
		idField.setGeneratedId(true);
		fieldConfigs.add(idField);
		
		DatabaseFieldConfig nameField = new DatabaseFieldConfig("name");
		// name, host, port, user and password are all NOT NULL columns, so saving a Host with any
		// of them null is rejected.
		nameField.setCanBeNull(false);
		fieldConfigs.add(nameField);
		
		DatabaseFieldConfig hostField = new DatabaseFieldConfig("host");
		hostField.setCanBeNull(false);
		fieldConfigs.add(hostField);
		
		DatabaseFieldConfig portField = new DatabaseFieldConfig("port");
		portField.setCanBeNull(false);
		fieldConfigs.add(portField);
		
		DatabaseFieldConfig userField = new DatabaseFieldConfig("user");
		userField.setCanBeNull(false);
		fieldConfigs.add(userField);
		
		DatabaseFieldConfig passwordField = new DatabaseFieldConfig("password");
		passwordField.setCanBeNull(false);
		fieldConfigs.add(passwordField);

		DatabaseTableConfig<Host> config = new DatabaseTableConfig<Host>(Host.class, fieldConfigs);
		// Set explicitly so the table name matches Host.TABLE_NAME and the path of
		// Host.CONTENT_URI.
		config.setTableName(Host.TABLE_NAME);
		return config;
	}

}
