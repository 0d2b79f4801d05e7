/*
 * Asks a news endpoint over HTTP whether anything was published after a given timestamp, and
 * records the newest timestamp it returns. checkForUpdate builds the request from newsUrl and the
 * caller's timestamp, passes a 200 reply to parseResponse, and disconnects in every case;
 * parseResponse reads a JSON array and treats its first element as the latest entry. After a true
 * return, callers read that timestamp through getLastPublishedDate.
 */
package com.eldenex.java.news;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the news channel for updates.
 */

public class NewsUpdater {
	
	private static final Logger LOG = LoggerFactory.getLogger(NewsUpdater.class);
	private String newsUrl = "http://news.example/tvlc/news";

	/**
	 * Starts at 0 and changes only when a reply holds at least one entry, so a false result leaves
	 * the previous value in place.
	 */
	private long lastPublishedDate;

	/**
	 * The parameter hides the field of the same name and is used here only in the log message.
	 */
	private boolean parseResponse(final long lastPublishedDate, HttpURLConnection connection) {

		try {
			JsonParser parser = new JsonParser();
			
			JsonArray src = parser.parse(new BufferedReader(new InputStreamReader(connection.getInputStream()))).getAsJsonArray();
			if (src.size() > 0) {
				this.lastPublishedDate = src.get(0).getAsJsonObject().get("publishedDate").getAsLong(); // Latest news here
				return true;
			}

		} catch (Exception ex) {
			LOG.info(String.format("Failed to load news update from %s.", newsUrl + "?alt=json&after=" + lastPublishedDate), ex);
		}
		return false;
	}

	public long getLastPublishedDate() {
		return lastPublishedDate;
	}

	public void setNewsUrl(String url) {
		this.newsUrl = url;
	}
	
	public boolean checkForUpdate(final long lastPublishedDate) {
		HttpURLConnection connection = null;
		boolean result = false;
		
		try {
			URL url = new URL(this.newsUrl + "?alt=json&after=" + lastPublishedDate);
			connection = (HttpURLConnection)	url.openConnection();

			if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
				result = parseResponse(lastPublishedDate, connection);
			}
			
		} catch (IOException ex) {
			LOG.info(String.format("Failed to load news update from %s.", newsUrl + "?alt=json&after=" + lastPublishedDate), ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}
}
