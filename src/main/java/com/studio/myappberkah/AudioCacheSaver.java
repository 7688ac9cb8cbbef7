/*
 * An IntentService that writes one registered AudioCacheMap per request on its worker thread,
 * while showing a generic sync notification in the foreground. Requests queue and run in order, so
 * two saves never overlap within this service. No map is created here: a file name with no
 * registered map produces only an ERROR broadcast.
 */
package com.studio.myappberkah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under the FILENAME extra to that file
 * in the app's files folder, then broadcasts SAVED, or ERROR when there is no such map or the
 * write fails. Every result carries the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so every start goes to the foreground at once. The
     * "audio_cache" channel is the one AudioCacheService creates before it starts this job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The id is fixed, so repeated starts update one notification rather than adding more.
        startForeground(R.id.audio_cache_saver_notification, jobNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification a cache job shows while it runs in the foreground. */
    static Notification jobNotification(Context context) {
        // On Android 8 and later the notification shows only if a channel with this id already
        // exists.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.studio.myappberkah.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the starting value, so both a missing map and a failed write reach the
        // broadcast with it.
        String result = "com.studio.myappberkah.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.writeTo(this, filename);
                result = "com.studio.myappberkah.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.studio.myappberkah.extra.FILENAME", filename);
        // This is a local broadcast, so only receivers registered in this process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
