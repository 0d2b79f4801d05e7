/*
 * Holds the store-page formats; the app link reuses the market format, so filling either one with
 * String.format and a package name gives the same store page.
 */
package com.eldenex.android.tvlced.app;

import android.app.Application;

/**
 * The application class the manifest names. Its class name also prefixes the broadcasts of the
 * link resolver and names the app to the YouTube API.
 */
public class TVlcApplication extends Application {

	/**
	 * The store page of a package; %s is the package name.
	 */
	public final static String MARKET_URL_FORMAT = "market://details?id=%s";

	public final static String APP_LINK_FORMAT = MARKET_URL_FORMAT;
}
