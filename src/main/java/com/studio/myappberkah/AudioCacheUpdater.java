/*
 * Records one finished download per request on the worker thread, while running in the foreground.
 * It prefers the live registered map, so the update is also seen by anyone holding that map. Only
 * when none is registered does it read a private copy, which is written back and then dropped.
 */
package com.studio.myappberkah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY = source URI, PATH = local file) in the cache
 * file AUDIO_CACHE_FILENAME, which is not the current one, and saves that file. The map comes from
 * AudioCacheService's registry when it holds one under that name, else from the file (a missing
 * file starts empty). The result, SAVED or ERROR, carries all the request's extras, so
 * AudioCacheService can fire the AUTOPLAY_INTENT from it.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so every start goes to the foreground at once. The
     * "audio_cache" channel is the one AudioCacheService creates before it starts this job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.jobNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This file name is the one the item is written into, and it is also the key into the
        // registry.
        String filename = intent.getStringExtra("com.studio.myappberkah.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.studio.myappberkah.extra.KEY");
        String path = intent.getStringExtra("com.studio.myappberkah.extra.PATH");
        String result = "com.studio.myappberkah.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // The private copy has no listeners, so the setStatus call below notifies no one.
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // a file not saved yet starts empty
                }
            }
            // These three calls mark the item complete, and the setters create it when the URI is
            // new. On a registered map, setStatus also tells its status listener.
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Writes the whole map, replacing the file. A read failure other than a missing file
            // skips this line and ends in ERROR.
            map.writeTo(this, filename);
            result = "com.studio.myappberkah.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so KEY, PATH, the file name and anything
        // else the sender added come back unchanged.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
