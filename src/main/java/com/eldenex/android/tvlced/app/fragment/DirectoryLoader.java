/*
 * Loads the entries of one remote directory off the main thread and turns them into multimedia
 * items for a given host. setDirectory chooses the path before a load; loadInBackground delegates
 * to loadItems, which browses through the scanner, retries at the separator path when nothing
 * usable comes back, and converts the listing.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.content.Context;

import com.eldenex.android.tvlced.app.domain.Host;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.java.scan.Scanner;
import com.eldenex.java.model.BrowseResult;

import java.util.List;

import org.slf4j.Logger;

public class DirectoryLoader extends MultimediaItemLoader {
    private static final Logger log = org.slf4j.LoggerFactory.getLogger(DirectoryLoader.class.getName());

    private final Scanner fileBrowser;
    private final Host host;

    /**
     * Starts at the home prefix, so a loader used without setDirectory still has a path to browse.
     */
    private String directory = BrowseResult.HOME_PREFIX;

    public DirectoryLoader(final Context context, final Scanner fileBrowser, final Host host) {
        super(context);
        this.fileBrowser = fileBrowser;
        this.host = host;
    }

    public void setDirectory(final String directory) {
        this.directory = directory;
    }

    public List<MultimediaItem> loadItems() {
        log.debug("Loading directory: " + this.directory);
        BrowseResult directoryListing =  this.fileBrowser.browse(this.directory);
        // A missing or empty listing falls back to browsing the separator path
        if (directoryListing == null || directoryListing.getEntries() == null || directoryListing.getEntries().isEmpty()) {
            directoryListing = this.fileBrowser.browse(BrowseResult.SEPARATOR);
        }

        return MultimediaItem.newFromBrowse(directoryListing, this.host);
    }

    @Override
    public Object loadInBackground() {
        // Runs on the loader's worker thread; the base class hands the returned list to
        // deliverResult.
        return loadItems();
    }
}
