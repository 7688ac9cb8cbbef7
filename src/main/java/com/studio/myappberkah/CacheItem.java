/*
 * A mutable record the audio cache keeps per URI: a CacheStatus, whether the download finished,
 * where the file lives, a resume position and the expected size. Its fields are public and are
 * read and written directly.
 */
package com.studio.myappberkah;

/**
 * One entry of an AudioCacheMap: what is known about the cached copy of one audio URI.
 */
public class CacheItem {
    /**
     * Stored by name in the cache files, so renaming a constant loses the stored value.
     */
    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PAUSED,
        PLAYING,
        STOPPED,
        STREAMING
    }

    /**
     * Starts at NONE, so a fresh or empty() item reads as unknown to the cache.
     */
    public CacheStatus status = CacheStatus.NONE;
    /** True once the file at filePath holds the whole download. */
    public boolean downloaded;
    /** Absolute path of the local file, or "" before a path has been chosen. */
    public String filePath = "";
    /** Saved playback position in milliseconds. */
    public int position;
    /** Length of the download in bytes as last reported, 0 when unknown. */
    public int totalLength;

    /**
     * A new item with no status, no file and no saved position; what lookups of unknown URIs give.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
