/*
 * On each start it checks the feed through NewsUpdater on the IntentService worker thread,
 * comparing against the last published time stored in the default preferences. Newer news updates
 * that time and sets the has-news flag, which this class never clears. Every run also bumps the
 * sync count, whether or not the check found anything.
 */
package com.eldenex.android.commons.news;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.eldenex.java.news.NewsUpdater;

/**
 * Checks the app's news feed and records in the preferences whether there is news.
 */
public class NewsSyncService extends IntentService {

    /**
     * The feed's URL, "http://news.example/&lt;appKey&gt;/news" unless set.
     */
    public static final String PREF_URL = "news.marker.pref_url";

    public static final String PREF_HAS_NEWS = "news.marker.pref_hasnews";

    public static final String PREF_SYNC_COUNT = "news.marker.pref_synccount";

    public static final String PREF_LAST_PUBLISHED = "news.marker.pref_lastpublished";

    private final String appKey;

    /**
     * The system creates services through a no-argument constructor, so a subclass supplies the
     * worker thread's name and the app key.
     */
    public NewsSyncService(final String name, final String appKey) {
        super(name);
        this.appKey = appKey;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final NewsUpdater updater = new NewsUpdater();
        // A URL stored under PREF_URL overrides the default built from the app key.
        updater.setNewsUrl(prefs.getString(PREF_URL, "http://news.example/" + appKey + "/news"));
        final SharedPreferences.Editor editor = prefs.edit();
        // When no time is stored yet, the check is made against 0.
        if (updater.checkForUpdate(prefs.getLong(PREF_LAST_PUBLISHED, 0))) {
            editor.putLong(PREF_LAST_PUBLISHED, updater.getLastPublishedDate());
            editor.putBoolean(PREF_HAS_NEWS, true);
        }
        editor.putInt(PREF_SYNC_COUNT, prefs.getInt(PREF_SYNC_COUNT, 0) + 1);
        // commit writes synchronously, which is acceptable here because this runs off the main
        // thread.
        editor.commit();
    }
}
