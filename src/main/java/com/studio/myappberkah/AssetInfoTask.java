/*
 * Adapts FileInfoTask to asset descriptors. The one step supplied here hands the retriever the
 * descriptor's file together with its start offset and length, which lets it read a single asset
 * packed inside the app's package file.
 */
package com.studio.myappberkah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file in the app's assets, opened by the caller with AssetManager.openFd;
 * the descriptor is closed once read.
 */
public class AssetInfoTask extends FileInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    public AssetInfoTask(IAudioInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
        // Closing is safe once setDataSource returns: the retriever keeps its own handle.
        try {
            // The offset and length are needed because the descriptor covers the whole package
            // file, with the asset as one slice of it.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            try {
                // Closing in finally releases the descriptor even when setDataSource throws.
                fd.close();
            } catch (IOException ignored) {
                // A descriptor that fails to close is dropped all the same.
            }
        }
    }
}
