/*
 * A single-method callback, usable as a lambda, that receives the item's uri together with its new
 * status.
 */
package com.studio.myappberkah;

/**
 * Told of every status set on an AudioCacheMap item.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
