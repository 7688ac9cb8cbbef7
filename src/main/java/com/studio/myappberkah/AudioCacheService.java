/*
 * Keeps an in-memory map of cached audio items for one current cache file and drives the download,
 * save, load, merge and update work by starting separate services with intents. Their results come
 * back as local broadcasts to four inner receivers, which update the map, the foreground download
 * notification and the pending-download bookkeeping, then re-announce events as AudioCache
 * broadcasts. Shared state ties the steps together. The activeDownloadCount and pendingDownloads
 * fields decide when the service leaves the foreground. The savingFilename and loadingFilename
 * fields allow one job per file at a time. A save is needed when lastChangeTime is newer than
 * lastSaveTime. Maps are passed between jobs by filename through the static cacheMaps registry, so
 * a map must be registered before a job that names its file is started.
 */
package com.studio.myappberkah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as a started service, through the onStartCommand actions, and as a bound one, where onBind
 * hands out a ServiceBinder over this instance; both paths end in the same AudioCacheApi methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * The map for currentFilename. switchToFile and the merge in the loader receiver replace it,
     * and onDestroy sets it to null, which is why the API methods check for null.
     */
    AudioCacheMap cacheMap;
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks there keep each one from being registered twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * An empty string means no cache file is chosen yet; startSaver skips an empty name, so
     * nothing is saved until switchFile sets one.
     */
    private String currentFilename;

    /**
     * URIs this service counts toward activeDownloadCount, added by startDownload and by the
     * DOWNLOADING broadcast. It is null rather than an empty set once the last one is removed, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * This is raised once per download request that startDownload sends. It is lowered, never
     * below zero, by each terminal broadcast for a current-file or pending download.
     */
    private int activeDownloadCount;
    /**
     * Set by status changes, finished loads and merges, and playback positions; hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in flight started; it becomes lastSaveTime once that save is done. */
    private long saveStartTime;

    /**
     * Static, so the registry is shared by every instance of the service and is still there after
     * one is destroyed. registerCacheMap creates it lazily as a ConcurrentHashMap, which cannot
     * hold null values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the save in flight, or an empty string when there is none. startSaver refuses a
     * second save of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or an empty string when there is none; it plays the same role
     * for loadFile and the loader receiver.
     */
    private String loadingFilename;

    /**
     * A file queued to load once the save in flight ends; each saver outcome loads it and then
     * clears it.
     */
    private String nextFilename;
    /**
     * When set, it gets each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener statusListener;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the startForeground notification and later PROGRESS updates share
     * one builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; every broadcast this service sends goes through it, so each one stays
     * inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Maps FileDownloader broadcasts onto the current map. An event is taken when its
     * AUDIO_CACHE_FILENAME equals currentFilename or when the current map already holds its URI.
     * The terminal events (DOWNLOADED, CANCELLED and ERROR) lower activeDownloadCount for
     * downloads that were counted, and at zero they save changes and leave the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // startDownload tags each request with the currentFilename of that moment, so after a
            // switchFile this flag is false for downloads started under the earlier file.
            boolean isCurrentFilename = false;

            String cacheFilename = intent.getStringExtra("com.studio.myappberkah.extra.AUDIO_CACHE_FILENAME");

            if (cacheFilename != null && cacheFilename.equals(currentFilename)) {
                isCurrentFilename = true;
            }

            if ("com.studio.myappberkah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.studio.myappberkah.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Events for another file whose URI is not in this map are dropped.
                    if (!isCurrentFilename && !cacheMap.contains(fromUri)) {
                        // nothing to do
                    } else {
                        String toPath = intent.getStringExtra("com.studio.myappberkah.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                        // Registers the URI so its terminal event lowers the count. ArraySet
                        // ignores duplicates, so a URI that startDownload already added stays in
                        // the set once.
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.studio.myappberkah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.studio.myappberkah.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.studio.myappberkah.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay pending intent fires as soon as the file is recorded; if
                        // the sender has cancelled it, the exception is swallowed and the handling
                        // goes on.
                        if (intent.getBooleanExtra("com.studio.myappberkah.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.studio.myappberkah.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore this exception.
                                }
                            }
                        }

                        // This must be worked out before the removal below, because
                        // isPendingDownload turns false once the URI is gone from the set.
                        boolean show = isCurrentFilename || isPendingDownload(fromUri);

                        // remove the pending download whether it's a foreground
                        // or background download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads were started, so the count is 2. The first
                        // DOWNLOADED brings it to 1 and the notification stays. The second brings
                        // it to 0, which triggers saveIfChanged and stopForeground(true); the true
                        // also removes the notification.
                        if (show) {
                            activeDownloadCount--;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, let the
                    // AudioCacheUpdater record it there
                    if (!isCurrentFilename) {
                        // A download started under another cache file is handed to an
                        // AudioCacheUpdater job, which gets the key and path to record it in that
                        // file. This runs even when the block above already handled the URI
                        // because it is also in the current map.
                        String toPath = intent.getStringExtra("com.studio.myappberkah.extra.TO_PATH");

                        if (cacheFilename != null && cacheFilename.length() > 0
                         && fromUri != null && fromUri.length() > 0
                         && toPath != null && toPath.length() > 0) {
                            // The four-argument Intent constructor sets the action, no data URI
                            // and an explicit component, so the intent goes only to
                            // AudioCacheUpdater.
                            Intent job = new Intent("com.studio.myappberkah.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheUpdater.class);

                            // copy all extras from the FileDownloader
                            // DOWNLOADED broadcast intent
                            if (intent != null) {
                                // All downloader extras are copied first, including AUTOPLAY and
                                // AUTOPLAY_INTENT; the three putExtra calls below then set the
                                // keys the updater reads.
                                job.putExtras(intent.getExtras());
                            }

                            // then override just the specific extras for the
                            // updater.
                            job.putExtra("com.studio.myappberkah.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            job.putExtra("com.studio.myappberkah.extra.KEY", fromUri);
                            job.putExtra("com.studio.myappberkah.extra.PATH", toPath);

                            // A service started with startForegroundService has to call
                            // startForeground soon after it starts; the platform requires this on
                            // newer Android versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, job);
                        }
                    }
                }
            }

            if ("com.studio.myappberkah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.studio.myappberkah.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.contains(fromUri)) {
                        // Both counts default to 0 when the extra is missing.
                        long bytesDownloaded = intent.getLongExtra("com.studio.myappberkah.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.studio.myappberkah.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.studio.myappberkah.extra.TO_PATH");
                        String filename = "";

                        // Only the last path segment is shown. Example: "/x/y/a.mp3" gives
                        // "a.mp3"; a path with only backslashes is split on the last '\\'; a path
                        // with neither separator is shown whole, and a null path shows "".
                        if (toPath != null) {
                            filename = toPath;

                            int slash = filename.lastIndexOf('/');

                            if (slash < 0) {
                                slash = filename.lastIndexOf('\\');
                            }

                            if (slash >= 0) {
                                filename = filename.substring(slash + 1);
                            }
                        }

                        // The long byte counts are cast to int for setProgress. The id is the one
                        // used by startForeground, so this replaces the foreground notification in
                        // place instead of adding a second one.
                        Notification notification = getNotificationBuilder().setContentText(filename)
                                                                                   .setProgress((int)totalBytes,
                                                                                                (int)bytesDownloaded, false)
                                                                                   .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancel only marks the item CANCELLED. It lowers the count only when the URI was
            // counted, or when the download was tagged with the current file.
            if ("com.studio.myappberkah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.studio.myappberkah.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        if (isCurrentFilename || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.studio.myappberkah.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.studio.myappberkah.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        // A downloader error message goes out in the FILE extra of an AudioCache
                        // ERROR broadcast; without one, broadcastError sends an empty FILE.
                        String custom = intent.getStringExtra("com.studio.myappberkah.extra.ERROR_MESSAGE");

                        if (custom != null && custom.length() > 0) {
                            Intent errorIntent = new Intent();

                            errorIntent.setAction("com.studio.myappberkah.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.studio.myappberkah.extra.FILE", custom);

                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // The counting here works the same way as in DOWNLOADED and CANCELLED:
                        // remove the URI, decrement, and at zero save and leave the foreground.
                        if (isCurrentFilename || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each of the three saver outcomes ends the save in flight when it names savingFilename. Each
     * then starts the load queued in nextFilename. Only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.studio.myappberkah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.studio.myappberkah.extra.FILENAME");

                // Results for any file other than the save in flight are ignored. lastSaveTime
                // moves forward only here, to when the save started, so a change made while it
                // ran still counts as unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: a save starts at time 1000 and a status change lands at 1500. SAVED
                    // then sets lastSaveTime to 1000, and hasUnsavedChanges stays true because
                    // 1500 > 1000.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);

                    // Clearing the name lets startSaver accept another save of this file.
                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);

                        nextFilename = "";
                    }
                }
            }

            // lastSaveTime is left as it was, so the changes still count as unsaved and the next
            // saveIfChanged writes them again.
            if ("com.studio.myappberkah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.studio.myappberkah.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);

                        nextFilename = "";
                    }
                }
            }

            // An error is handled like CANCELLED, except that it is re-sent as a plain AudioCache
            // ERROR with no file and no message.
            if ("com.studio.myappberkah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.studio.myappberkah.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);

                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the AudioCacheUpdater jobs that FileDownloaderReceiver starts for
     * downloads under another cache file. A result lowers activeDownloadCount only while its key
     * is still a pending download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.studio.myappberkah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.studio.myappberkah.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.studio.myappberkah.extra.PATH");

                    // the autoplay intent is fired once the cache update
                    // comes back
                    if (intent.getBooleanExtra("com.studio.myappberkah.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent =
                            intent.getParcelableExtra("com.studio.myappberkah.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore, don't do anything else.
                            }
                        }
                    }

                    // The count changes only for pending URIs, so a key that was already removed,
                    // or was never counted, cannot push activeDownloadCount down twice.
                    if (isPendingDownload(fromUri)) {
                        // clean up the pending download, broadcast it and
                        // remove the foreground notification if the active
                        // download count drops to zero.

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        // not a pending download, just broadcast it
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            // A cancelled update is not re-broadcast; it only affects the download count.
            if ("com.studio.myappberkah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.studio.myappberkah.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    // only pending downloads affect the foreground notification
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.studio.myappberkah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.studio.myappberkah.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    // same handling as for CANCELLED

                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheLoader jobs. Plain loads come from loadFile and take a file's
     * map as the current one. Merge-and-delete loads come from mergeCacheFile: they fold the
     * current items into another file's map and delete that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.studio.myappberkah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.studio.myappberkah.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.studio.myappberkah.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache map into the current one,
                        // then delete the loaded file.

                        boolean merged = false;

                        // This is a single pass. Each failed check breaks out, and
                        // merged becomes true only if the whole merge ran.
                        do {
                            // A merge needs a file other than the current one; merging a file into
                            // itself would delete the current file.
                            if (filename.length() <= 0
                             || filename.equals(currentFilename)) {
                                break;
                            }

                            // The loaded map is looked up by filename in the static registry; if
                            // no map is registered under that name, the merge stops and nothing is
                            // broadcast.
                            AudioCacheMap loadedCacheMap = getCacheMap(filename);

                            if (loadedCacheMap == null) {
                                break;
                            }

                            // The listeners are attached again so status changes and deletions in
                            // the adopted map reach this service.
                            loadedCacheMap.deleteListener = mapDeleteListener;
                            loadedCacheMap.statusListener = mapStatusListener;

                            // The current items go into the loaded map, which then becomes the
                            // current map; the current file keeps its name but now holds both sets
                            // of items.
                            if (loadedCacheMap != cacheMap && cacheMap != null) {
                                loadedCacheMap.mergeFrom(cacheMap);
                            }

                            cacheMap = loadedCacheMap;

                            // Registering it under currentFilename means the next save of the
                            // current file writes the merged map.
                            registerCacheMap(currentFilename, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the merged cache file is stored.
                            File toDelete = getFileStreamPath(filename);

                            String path = toDelete.getAbsolutePath();

                            if (toDelete.exists()) {
                                // The delete runs in a DeleteTask, and its result is not used; the
                                // not-found mark below keeps the merge from being tried again
                                // either way.
                                DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public void onDeleted(boolean deleted)
                                    {
                                        // the result is ignored
                                    }
                                });

                                task.execute(path);
                            }

                            // mark the merged file as not found so it isn't
                            // merged again.
                            putNotFound(AudioCacheService.this, filename);

                            // remove the loaded cache map from the cache maps list
                            // since it's been merged into the current file.

                            if (filename.length() > 0 && cacheMaps != null) {
                                // Only the entry under the old name goes away; the same map object
                                // stays registered under currentFilename.
                                cacheMaps.remove(filename);
                            }

                            merged = true;
                        } while (false); // single round.

                        if (merged) {
                            // Moving lastChangeTime makes the merged map count as unsaved, so the
                            // next saveIfChanged writes it under the current file.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // regular (single) file cache load
                        if (filename.equals(currentFilename)) {
                            // The map the loader registered replaces the in-memory one, and the
                            // items gathered before the load finished are merged into it. If none
                            // is registered, switchToFile creates an empty map. Its loadFile call
                            // then does nothing, because loadingFilename still names this file
                            // until it is cleared below.
                            switchToFile(filename, true);

                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // A file that is no longer current is not taken, but its load is over.
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Only a cancel for the load in flight is reported; this clears loadingFilename so the
            // same file can be loaded again.
            if ("com.studio.myappberkah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.studio.myappberkah.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            if ("com.studio.myappberkah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.studio.myappberkah.extra.FILENAME");

                // For merges, a missing file is marked in preferences so mergeCacheFile skips it
                // from then on; putNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("com.studio.myappberkah.extra.MERGE_AND_DELETE", false)) {
                    // remember the missing file so it isn't looked for again.
                    putNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }

            if ("com.studio.myappberkah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.studio.myappberkah.extra.FILENAME");

                // Merge errors leave loadingFilename alone, because mergeCacheFile never sets it.
                if (!intent.getBooleanExtra("com.studio.myappberkah.extra.MERGE_AND_DELETE", false)) {
                    // regular foreground file load error; merge & delete
                    // errors are not reported
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Attached to each map that becomes current. Every status change marks the map unsaved, goes
     * out as a STATUS_CHANGE broadcast and is then passed on to statusListener.
     */
    private StatusListener mapStatusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(fromUri, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Reports deletions carried out by the map itself. A failure becomes an ERROR broadcast whose
     * message is the unable_to_delete_file string with the path filled in.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDelete(String fromUri, String toPath, boolean success)
        {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * A null or empty filename is ignored. A null map removes the entry instead of storing it,
     * because ConcurrentHashMap rejects null values. Example: registerCacheMap("a", m) and then
     * registerCacheMap("a", null) leave no entry for "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map == null) {
                    cacheMaps.remove(filename);
                } else {
                    cacheMaps.put(filename, map);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Stores true under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences, the same key mergeCacheFile checks. apply() writes asynchronously, but later
     * reads in this process see the value at once.
     */
    private static void putNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                                                                         MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * The map made here has a delete listener but no status listener; onCreate adds the status
     * listener before any command is handled.
     */
    public AudioCacheService()
    {
        super();

        currentFilename = "";
        nextFilename = "";

        cacheMap = new AudioCacheMap(mapDeleteListener);
    }

    /**
     * Runs when the active download count reaches zero and in onDestroy; if currentFilename is
     * empty, startSaver does nothing.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Starts an AudioCacheSaver job for a non-empty name and a non-null map, unless that same file
     * is already being saved. A request dropped for that reason leaves the change marked unsaved.
     * The map is registered first because the job intent carries only the filename. saveStartTime
     * is taken before the start, so any change after it is newer than the lastSaveTime that SAVED
     * will set.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0
         && map != null
         && !filename.equals(savingFilename)            // currently being saved
           ) {
            Intent job = new Intent(this, AudioCacheSaver.class);

            registerCacheMap(filename, map);

            job.putExtra("com.studio.myappberkah.extra.FILENAME", filename);

            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, job);
        }
    }

    /**
     * Skips a null or empty name, and any name already being loaded. The LOADED, CANCELLED,
     * FILE_NOT_FOUND and ERROR handlers clear loadingFilename again. A queued nextFilename is
     * cleared when it is the file being loaded now.
     */
    final void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0
         && !filename.equals(loadingFilename)) {
            Intent job = new Intent(this, AudioCacheLoader.class);

            job.putExtra("com.studio.myappberkah.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(job);

            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * If the registry holds a map for the file, it gets this service's listeners and, when asked,
     * the current items merged into it before it becomes current. If not, a new empty map is
     * registered under the name and a load is started; the LOADED handler swaps in the loaded map
     * later. In both cases currentFilename changes last.
     */
    private void switchToFile(String filename, boolean mergeCurrentCacheMap)
    {
        AudioCacheMap loadedCacheMap = getCacheMap(filename);

        if (loadedCacheMap == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);

            cacheMap.statusListener = mapStatusListener;

            registerCacheMap(filename, cacheMap);

            loadFile(filename);
        } else {
            loadedCacheMap.deleteListener = mapDeleteListener;
            loadedCacheMap.statusListener = mapStatusListener;

            if (mergeCurrentCacheMap && cacheMap != null
              && loadedCacheMap != cacheMap) {
                // merge the items of the current cache map into
                // the loaded one

                loadedCacheMap.mergeFrom(cacheMap);
            }

            cacheMap = loadedCacheMap;
        }

        currentFilename = filename;
    }

    /**
     * The status travels by its enum name, so receivers compare it with CacheStatus.name() values.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status)
    {
        Intent intent = new Intent();

        intent.setAction("com.studio.myappberkah.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.studio.myappberkah.extra.STATUS", status.name());
        intent.putExtra("com.studio.myappberkah.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction("com.studio.myappberkah.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.studio.myappberkah.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();

        intent.setAction("com.studio.myappberkah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.studio.myappberkah.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR whose FILE is an empty string and which has no ERROR_MESSAGE, unlike the
     * two-argument version below.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction("com.studio.myappberkah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.studio.myappberkah.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();

        intent.setAction("com.studio.myappberkah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.studio.myappberkah.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so a new service has nothing to save until a change is made; equal
     * times count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates. Ongoing and alert-once keep the
     * frequent progress updates from being dismissed or making a sound.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                                 "audio_cache")
                                      .setContentTitle(getString(R.string.status_downloading))
                                      .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                      .setSmallIcon(android.R.drawable.stat_sys_download)
                                      .setTicker("")
                                      .setOnlyAlertOnce(true)
                                      .setOngoing(true)
                                      .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder is made for each bind, wrapping this same service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Notification channels exist only from Android O on, so older versions skip channel creation.
     * This channel is low importance, hidden on the lock screen, and has no badge, lights or
     * vibration.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                  getString(R.string.audio_manager_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // replace a missing map or the shared empty map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }

        // The constructor's map has no status listener yet, so it is attached here as well as for
        // a freshly made map.
        cacheMap.statusListener = mapStatusListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.studio.myappberkah.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.studio.myappberkah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.studio.myappberkah.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.studio.myappberkah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.studio.myappberkah.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                                                       filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.studio.myappberkah.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.studio.myappberkah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.studio.myappberkah.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,
                                                       filter);

                // A new service has no save in flight, so results for earlier saves are ignored.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.studio.myappberkah.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.studio.myappberkah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.studio.myappberkah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.studio.myappberkah.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,
                                                       filter);

                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.studio.myappberkah.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.studio.myappberkah.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.studio.myappberkah.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,
                                                       filter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so later job results no longer reach this instance.
     * Then pending changes are saved, and the map's listeners are cleared before the map is
     * dropped. Because the saver receiver is already gone, the outcome of the save started here is
     * not seen by this instance.
     */
    @Override
    public void onDestroy()
    {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);

            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // startSaver puts the map in the static registry, so the object stays reachable through
        // getCacheMap after cacheMap is set to null below.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY tells the system
     * not to recreate the service after it is killed unless new start intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.studio.myappberkah.AudioCache.action.START")) {
            ;
        } else if (action.equals("com.studio.myappberkah.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current file is saved. With ONLY_IF_CHANGED set and no
            // change since the last completed save, nothing is started.
            String filename = null;
            boolean ifChanged = false;

            filename = intent.getStringExtra("com.studio.myappberkah.extra.FILENAME");

            if (filename == null || filename.length() <= 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            ifChanged = intent.getBooleanExtra("com.studio.myappberkah.extra.ONLY_IF_CHANGED",
                                               false);

            if (!ifChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.studio.myappberkah.AudioCache.action.LOAD_CACHE")) {
            // Without a FILENAME extra the current file is reloaded; loadFile ignores the request
            // if that file is already loading.
            String filename = null;
            filename = intent.getStringExtra("com.studio.myappberkah.extra.FILENAME");

            if (filename == null || filename.length() <= 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            loadFile(filename);
        } else if (action.equals("com.studio.myappberkah.AudioCache.action.SET_ITEM")) {
            ;
        } else if (action.equals("com.studio.myappberkah.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD action passes its extras straight to startDownload.
            startDownload(intent.getStringExtra("com.studio.myappberkah.extra.FROM_URI"),
                          intent.getBooleanExtra("com.studio.myappberkah.extra.OVERWRITE", false),
                          intent.getBooleanExtra("com.studio.myappberkah.extra.AUTOPLAY", false),
                          intent.getParcelableExtra("com.studio.myappberkah.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.studio.myappberkah.AudioCache.action.DELETE")) {
            // The DELETE action hands the URI to deleteCachedFile.
            deleteCachedFile(intent.getStringExtra("com.studio.myappberkah.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {

        return true;
    }

    /**
     * Each query and setter below delegates to the current map. After onDestroy has dropped the
     * map, they fall back to false, "" or CacheItem.empty().
     */
    @Override
    public final boolean containsItem(String fromUri)
    {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }

        return false;
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }

        return false;
    }

    @Override
    public final String getFilePath(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }

        return "";
    }

    @Override
    public final CacheItem getCacheItem(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Returns false for a null map, an empty URI, no network, or an item not cached. For a cached
     * item whose file exists, the delete runs in a DeleteTask and the item is reset in its
     * callback. If the file is already gone, the item becomes not downloaded and READY at once. If
     * the path is empty, nothing changes. In these last three cases the result is true.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri)
    {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0
         || !NetworkUtils.isNetworkAvailable()) {
            return false;
        }

        if (cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onDeleted(boolean success)
                        {
                            if (success) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri,
                                                   CacheItem.CacheStatus.READY);

                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastError(fromUri,
                                               getString(R.string.unable_to_delete_file,
                                                         path));
                            }
                        }
                    });

                    task.execute(path);

                    return true;
                }

                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setStatus(fromUri,
                                   CacheItem.CacheStatus.READY);
            }

            return true;
        }

        return false;
    }

    /**
     * Checks null on both the set and the URI, since the set is null whenever no download is
     * pending.
     */
    final boolean isPendingDownload(String fromUri)
    {
        return pendingDownloads != null && fromUri != null
            && pendingDownloads.contains(fromUri);
    }

    /**
     * If the URI is already pending, this returns true without sending anything. If it is cached,
     * the file exists and overwrite is false, the item is set READY and ALREADY_IN_CACHE is
     * broadcast instead of downloading. Otherwise, with a network, the download is counted, the
     * service goes foreground, the item is QUEUED with a new path, and a FileDownloader job is
     * started. It returns false for a null map, an empty URI, or no network.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent)
    {
        // a download that is already pending is not started again
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);

                File file = new File(toPath);

                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    Intent intent = new Intent();

                    intent.setAction("com.studio.myappberkah.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.studio.myappberkah.extra.FROM_URI", fromUri);
                    intent.putExtra("com.studio.myappberkah.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            if (NetworkUtils.isNetworkAvailable()) {
                Notification notification = getNotificationBuilder()
                                                .setContentText("")
                                                .build();

                // Each increment here is matched by one decrement in a terminal handler, and the
                // count drops back to zero at most.
                activeDownloadCount++;

                // Shares its notification id with the PROGRESS updates, so progress replaces this
                // initial notification with its empty text.
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // make sure the cache directory exists
                File directory = new File(cacheMap.getCacheDirectory());

                // mkdirs returns false when the directory already exists; that is not an error
                // here.
                directory.mkdirs();

                String filePath = cacheMap.generateFilePath(fromUri);

                // The path is stored before the intent is built, and it is read back from the map
                // for TO_PATH.
                cacheMap.setFilePath(fromUri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.studio.myappberkah.extra.FROM_URI", fromUri);
                intent.putExtra("com.studio.myappberkah.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.studio.myappberkah.extra.ACCEPT_HEADER",
                                "audio/*");
                intent.putExtra("com.studio.myappberkah.extra.AUTOPLAY", autoplay);
                // Tags the request with the file that is current now, so the receiver can tell a
                // download that outlived a switchFile.
                intent.putExtra("com.studio.myappberkah.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.studio.myappberkah.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.studio.myappberkah.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.studio.myappberkah.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();

                // reject HTML responses
                unacceptable.add("text/html");

                intent.putStringArrayListExtra("com.studio.myappberkah.extra.UNACCEPTABLE_MIME_TYPES",
                                               unacceptable);

                startService(intent);

                // the download request has been sent
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean download(String fromUri)
    {
        // A plain download with no overwrite and no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri)
    {
        // Only a QUEUED or DOWNLOADING item gets a CANCEL job; for any other status the call does
        // nothing.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);

        if (status == CacheItem.CacheStatus.QUEUED
         || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.studio.myappberkah.FileDownloader.action.CANCEL",
                                       null,
                                       getApplicationContext(),
                                       FileDownloader.class);

            intent.putExtra("com.studio.myappberkah.extra.FROM_URI", fromUri);
            intent.putExtra("com.studio.myappberkah.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.studio.myappberkah.extra.AUDIO_CACHE_FILENAME", currentFilename);

            startService(intent);
        }
    }

    /**
     * An empty name or the current name does nothing. With no current file, switchToFile merges
     * the items gathered so far into the new file's map. Otherwise the current map is registered
     * and saved under its own name before the switch, which then does not merge.
     */
    @Override
    public final void switchFile(String filename)
    {
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }

            if (currentFilename == null || currentFilename.length() <= 0) {
                switchToFile(filename, true);

                return;
            }

            registerCacheMap(currentFilename, cacheMap);

            saveFile(currentFilename);
        }

        switchToFile(filename, false);
    }

    /**
     * Always saves the current map, whatever name it is given.
     */
    private void saveFile(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * The merge is skipped when the file was marked not found or is the current file. Otherwise a
     * loader job with MERGE_AND_DELETE is started, and its result goes to the merge branch of
     * AudioCacheLoaderReceiver. loadingFilename is not set for it.
     */
    @Override
    public final void mergeCacheFile(final String filename)
    {
        if (filename.length() <= 0) {
            return;
        }

        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService",
                                                                 MODE_PRIVATE);

            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        // skip cache files that were marked as not found
        if (notFound) {
            return;
        }

        // skip the current cache file
        if (filename.equals(currentFilename)) {
            return;
        }

        Intent job = new Intent(this, AudioCacheLoader.class);

        job.putExtra("com.studio.myappberkah.extra.FILENAME", filename);
        job.putExtra("com.studio.myappberkah.extra.MERGE_AND_DELETE", true);

        startService(job);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean isDownloaded)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, isDownloaded);
        }
    }

    @Override
    public final void setTotalLength(String fromUri, int totalLength)
    {
        if (cacheMap != null) {
            cacheMap.setTotalLength(fromUri, totalLength);
        }
    }

    /**
     * The position is kept in the track's item and counts as a change, so it is saved with the
     * map.
     */
    public final void setPlaybackPosition(String uri, int position)
    {
        if (cacheMap != null) {
            cacheMap.setPosition(uri, position);

            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * The download broadcasts carry the same FROM_URI and TO_PATH extras as the FileDownloader
     * intents, so listeners can match an event to its file.
     */
    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.studio.myappberkah.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.studio.myappberkah.extra.FROM_URI", fromUri);
        intent.putExtra("com.studio.myappberkah.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.studio.myappberkah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.studio.myappberkah.extra.FROM_URI", fromUri);
        intent.putExtra("com.studio.myappberkah.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.studio.myappberkah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.studio.myappberkah.extra.FROM_URI", fromUri);
        intent.putExtra("com.studio.myappberkah.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes in ERROR_MESSAGE and the URI in FILE; the no-argument broadcastError sends
     * neither.
     */
    final void broadcastError(String fromUri, String message)
    {
        Intent intent = new Intent();

        intent.setAction("com.studio.myappberkah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.studio.myappberkah.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.studio.myappberkah.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the ArraySet lazily, matching the rule that the field is null whenever no download
     * is pending.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }
}
