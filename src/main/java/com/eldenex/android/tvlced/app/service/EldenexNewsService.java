/*
 * Binds the shared NewsSyncService to this app, naming the worker after this class and passing the
 * fixed string "tvlc".
 */
package com.eldenex.android.tvlced.app.service;

import com.eldenex.android.commons.news.NewsSyncService;

public class EldenexNewsService
        extends NewsSyncService {

    public EldenexNewsService() {
        this(EldenexNewsService.class.getName());
    }

    public EldenexNewsService(String name) {
        super(name, "tvlc");
    }
}
