/*
 * The contract between AudioCacheService and its bound clients. Clients query cache state, start
 * or cancel downloads, and switch or merge the cache file that backs the index.
 */
package com.studio.myappberkah;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients. Every item is keyed by the URI of the audio it
 * caches.
 */
public interface AudioCacheApi {
    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String key);

    CacheItem getCacheItem(String key);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    boolean deleteCachedFile(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    void switchFile(String filename);

    void mergeCacheFile(String filename);

    void setDownloaded(String fromUri, boolean isDownloaded);

    void setTotalLength(String fromUri, int totalLength);
}
