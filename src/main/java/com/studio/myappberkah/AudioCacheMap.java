/*
 * Each CacheItem holds a local path, a downloaded flag, a status, a playback position and a total
 * length for one source URI. Setters create items through obtain. Readers fall back to
 * CacheItem.empty(), NONE or "" for unknown URIs and never add an entry. mergeFrom, readFrom and
 * writeTo move items between maps and a private binary file in one fixed field order. The status
 * listener is the only outward signal, and it runs outside the lock.
 */
package com.studio.myappberkah;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The index of cached audio files, keyed by source URI. Screens, the service and the cache jobs
 * use one map from several threads, so every access to the items is synchronized. Lookups of
 * unknown URIs give defaults; setters create the item.
 */
public class AudioCacheMap {
    /** The shared empty map; AudioCacheService.onCreate replaces it with a map of its own. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    /** For a map that deletes a cached file; no method of the map deletes files, so it is never told. */
    DeleteListener deleteListener;
    /** Told of every setStatus call; AudioCacheService learns from it that the map needs saving. */
    StatusListener statusListener;

    /**
     * Guarded by this map's monitor; every method that touches it holds the lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * The synchronized setters already hold the lock when they call this. Re-entering the same
     * monitor is allowed, so the extra synchronized costs nothing.
     */
    private synchronized CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** The listener is told after the lock is released, so its broadcasts hold up no other thread. */
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        synchronized (this) {
            obtain(fromUri).status = status;
        }
        // Reading the field once into a local means the null check and the call see the same
        // listener, even if another thread replaces it in between.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    public synchronized void setFilePath(String fromUri, String path) {
        obtain(fromUri).filePath = path;
    }

    public synchronized void setTotalLength(String fromUri, int totalLength) {
        obtain(fromUri).totalLength = totalLength;
    }

    public synchronized void setPosition(String fromUri, int position) {
        obtain(fromUri).position = position;
    }

    /** True when the item is marked downloaded; whether its file still exists is not checked. */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    /** The item's local path, or "" when there is none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.filePath;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unlike the setters, an unknown key adds no entry here.
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item == null ? CacheItem.CacheStatus.NONE : item.status;
    }

    /** The folder the downloads go to, inside the app's files folder. */
    public String getCacheDirectory() {
        return new File(AndromoApplication.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * The same URI always gets the same path: its hash keeps apart URIs that end in the same file
     * name.
     */
    public String generateFilePath(String fromUri) {
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /** Copies the other map's items into this one; for a URI in both, the other map's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and merged under this one, so the two
        // monitors are never held at once and two maps merging into each other cannot deadlock.
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            // Only the references are copied, so afterwards both maps hold the same CacheItem
            // objects, and a change made through one shows in the other.
            items.putAll(copy);
        }
    }

    /**
     * Reads the items stored in the named file of the app's files folder.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public void readFrom(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException when the file is absent, which
        // AudioCacheLoader reports as FILE_NOT_FOUND.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The layout matches writeTo: an int count, then for each item the URI, path,
            // downloaded flag, status name, position and total length.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String fromUri = in.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                item.downloaded = in.readBoolean();
                // A status name the enum does not have throws IllegalArgumentException, which is
                // not an IOException.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.position = in.readInt();
                item.totalLength = in.readInt();
                // The lock is taken once per item, so readers on other threads can run between
                // items. Items read before a failure stay in the map.
                synchronized (this) {
                    items.put(fromUri, item);
                }
            }
        } finally {
            // Closing the outer stream closes the buffered stream and the file under it.
            in.close();
        }
    }

    /**
     * Writes all items to the named file of the app's files folder, replacing it. The whole write
     * holds the lock, so two jobs saving the same map one after the other cannot mix their output.
     */
    public synchronized void writeTo(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any existing file, so a write that fails partway leaves a partial
        // file rather than the old one.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF limits each string to 65535 encoded bytes, so an overlong URI or path
                // fails the whole write with an IOException.
                out.writeUTF(item.filePath);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.position);
                out.writeInt(item.totalLength);
            }
        } finally {
            out.close();
        }
    }
}
