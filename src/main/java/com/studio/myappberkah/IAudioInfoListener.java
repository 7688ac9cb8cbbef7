/*
 * A callback pair for metadata reads: one of the two is called per finished read, tags on success,
 * the cause on failure.
 */
package com.studio.myappberkah;

/**
 * What AssetInfoTask and UrlInfoTask report to a listener, on the main thread: the file's tags
 * (null for a tag the file lacks), or the cause when the file could not be read.
 */
public interface IAudioInfoListener {
    void onFileInfo(String album, String artist, String year, String description);

    void onException(Throwable cause);
}
