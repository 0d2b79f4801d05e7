/*
 * Puts a cache lookup in front of ImageDownloadTask's download, so a url whose bitmap is still
 * cached is not fetched again.
 */
package com.eldenex.android.commons.image;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;

/**
 * An ImageDownloadTask that first looks the url up in the given cache and stores what it
 * downloads there, keyed by url.
 */
public class CachedImageTask extends ImageDownloadTask {

    private final LruCache<String, Bitmap> cache;

    public CachedImageTask(final ImageView imageView, final LruCache<String, Bitmap> cache,
                           final int maxWidth, final int maxHeight, final String password) {
        super(imageView, maxWidth, maxHeight, password);
        this.cache = cache;
    }

    @Override
    protected Bitmap download(final String url) throws IOException {
        // A hit skips both the network and the scaling, so the cached bitmap keeps the size it was
        // stored with, whatever this task's bounds are.
        final Bitmap cached = cache.get(url);
        if (cached != null) {
            return cached;
        }
        final Bitmap bitmap = super.download(url);
        // Failed downloads are not cached, so the next task for the same url tries the network
        // again.
        if (bitmap != null) {
            cache.put(url, bitmap);
        }
        return bitmap;
    }
}
