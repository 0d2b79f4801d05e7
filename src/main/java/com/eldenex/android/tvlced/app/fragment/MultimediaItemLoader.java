/*
 * Base loader that caches the last item list and replays it instead of reloading. Subclasses
 * supply loadInBackground; every result goes through setItems, which stores it and passes it on
 * only while the loader is started, and onStartLoading reuses the cached list or forces a fresh
 * load.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.eldenex.android.tvlced.app.domain.MultimediaItem;

import java.util.List;

public abstract class MultimediaItemLoader extends AsyncTaskLoader {
    private List<MultimediaItem> items = null;

    public MultimediaItemLoader(final Context context) {
        super(context);
    }

    public List<MultimediaItem> getItems() {
        return this.items;
    }

    public void setItems(final List<MultimediaItem> items) {
        this.items = items;
        if (isStarted()) {
            super.deliverResult(items);
        }
    }

    @Override
    public void deliverResult(final Object data) {
        setItems((List<MultimediaItem>) data);
    }

    @Override
    protected void onStartLoading() {
        if (this.items != null) {
            setItems(this.items);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
