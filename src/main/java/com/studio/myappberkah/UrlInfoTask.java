/*
 * Plugs a URL data source into the shared FileInfoTask flow, and offers the same two ways to
 * report results as the asset task.
 */
package com.studio.myappberkah;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * The tags of an audio file on the web, read over the network from its URL.
 */
public class UrlInfoTask extends FileInfoTask<String> {

    public UrlInfoTask(Callback callback) {
        super(callback);
    }

    public UrlInfoTask(IAudioInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // Passing an empty header map means the request sends no extra HTTP headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
