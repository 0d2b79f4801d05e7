/*
 * Lists what is under a path, returned as one BrowseResult.
 */
package com.eldenex.java.remote;

import com.eldenex.java.model.BrowseResult;

public interface Browser {

    BrowseResult browse(final String path);

}
