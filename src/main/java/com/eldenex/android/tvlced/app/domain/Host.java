/*
 * Maps one media host to a row of the mediahost table through ORMLite and turns it into an HTTP
 * base URL. Rows are built by hand, by the setters, or by newFromImportHost, which copies an
 * imported MultimediaHost. getBaseUrl reads the stored fields and puts credentials in the URL only
 * when a user name is set.
 */
package com.eldenex.android.tvlced.app.domain;

import android.content.ContentResolver;
import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.eldenex.android.tvlced.app.tvlc2import.MultimediaHost;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable( tableName = Host.TABLE_NAME )
public class Host {

	public final static String TABLE_NAME = "mediahost";

	/**
	 * Built from the content scheme, a fixed authority and the table name as path, so the URI's
	 * last segment always matches TABLE_NAME.
	 */
	public final static Uri CONTENT_URI = new Uri.Builder().scheme( ContentResolver.SCHEME_CONTENT ).authority( "com.eldenex.android.vlccontrol" ).path( TABLE_NAME ).build();

	/**
	 * These constants are typed Object, so StringBuilder.append(Object) adds their toString()
	 * text, which is the literal string.
	 */
	private final static Object HTTP_SCHEME = "http://";

	private final static Object DOUBLE_POINT = ":";
	private final static Object AT = "@";

	/**
	 * Filled in by the database on insert, so it stays null until the row has been saved.
	 */
	@DatabaseField( generatedId = true )
	private Integer id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String host;

	@DatabaseField
	private Integer port;

	/**
	 * Optional password for account access
	 */
	@DatabaseField
	private String password = "";

	/**
	 * user and key start as empty strings instead of null, so getBaseUrl leaves out credentials
	 * for a Host whose user was never set.
	 */
	@DatabaseField
	private String user = "";

	@DatabaseField
	private String key = "";

	/**
	 * Only host, name, password, port and user are copied; id stays null, so saving the result
	 * creates a new row, and key keeps its empty default.
	 */
	public static Host newFromImportHost( MultimediaHost importHost ) {
		final Host dbHost = new Host();
		dbHost.setHost( importHost.getHost() );
		dbHost.setName( importHost.getName() );
		dbHost.setPassword( importHost.getPassword() );
		dbHost.setPort( importHost.getPort() );
		dbHost.setUser( importHost.getUser() );
		return dbHost;
	}

	public String getBaseUrl() {
		final StringBuilder sbUrl = new StringBuilder();
		sbUrl.append( HTTP_SCHEME );
		if ( StringUtils.isNotEmpty( this.user ) ) {
			sbUrl.append( this.user ).append( DOUBLE_POINT );
			sbUrl.append( this.password ).append( AT );
		}
		sbUrl.append( this.host ).append( DOUBLE_POINT ).append( this.port );
		return sbUrl.toString();
	}

	public String getHost() {
		return this.host;
	}

	public Integer getId() {
		return this.id;
	}

	public String getKey() {
		return this.key;
	}

	public String getName() {
		return this.name;
	}

	public String getPassword() {
		return this.password;
	}

	public Integer getPort() {
		return this.port;
	}

	public String getUser() {
		return this.user;
	}

	public void setHost( final String host ) {
		this.host = host;
	}

	public void setId( final Integer id ) {
		this.id = id;
	}

	public void setKey( final String key ) {
		this.key = key;
	}

	public void setName( final String name ) {
		this.name = name;
	}

	public void setPassword( final String password ) {
		this.password = password;
	}

	public void setPort( final Integer port ) {
		this.port = port;
	}

	public void setUser( final String user ) {
		this.user = user;
	}
}
