/*
 * Subclasses supply doInBackground for their parameter type, and this class only routes the result
 * to the callback. Of the callback's two methods, only setInfoResult is called here.
 */
package com.studio.myappberkah;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches: works out a StreamInfo off the main thread and hands it to the
 * callback on the main thread, null when the fetch failed.
 */
public abstract class AudioInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    public interface Callback {
        void setInfoResult(StreamInfo info);

        void setInfoHtml(String html);
    }

    protected final Callback callback;

    protected AudioInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Runs on the main thread, so the callback may touch views directly.
        callback.setInfoResult(info);
    }
}
