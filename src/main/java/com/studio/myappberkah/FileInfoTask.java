/*
 * Subclasses only open the source. doInBackground reads three tags into fields or records the
 * RuntimeException. onPostExecute then routes the result to whichever receiver the constructor
 * set: the inherited Callback path through the superclass, or the listener. Each instance serves
 * one source and one receiver.
 */
package com.studio.myappberkah;

import android.media.MediaMetadataRetriever;

/**
 * Base of AssetInfoTask and UrlInfoTask: reads an audio file's tags through MediaMetadataRetriever.
 * A Callback gets StreamInfo.empty() once the file was read, null when it could not be: a file
 * has no stream figures. An IAudioInfoListener gets the album, artist and year instead, or the
 * cause of the failure.
 */
abstract class FileInfoTask<Params> extends AudioInfoTask<Params> {
    private final IAudioInfoListener listener;
    private String album;
    private String artist;
    private String year;
    private RuntimeException failure;

    FileInfoTask(Callback callback) {
        super(callback);
        this.listener = null;
    }

    FileInfoTask(IAudioInfoListener listener) {
        super(null);
        this.listener = listener;
    }

    /** Points the retriever at the file; throws when it cannot be opened. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

    @Override
    protected StreamInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return StreamInfo.empty();
        } catch (RuntimeException e) {
            // Saved for onPostExecute, which runs on the main thread after doInBackground;
            // AsyncTask makes the fields written here visible there.
            failure = e;
            return null;
        } finally {
            // release can throw itself; catching it keeps that from replacing the result or the
            // saved failure.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // A null listener means the Callback constructor was used, so the superclass handles the
        // result.
        if (listener == null) {
            super.onPostExecute(info);
        } else if (failure != null) {
            listener.onException(failure);
        } else {
            // Audio files carry no description tag.
            listener.onFileInfo(album, artist, year, "");
        }
    }
}
