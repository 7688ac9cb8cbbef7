/*
 * Runs on the IntentService worker thread, one request at a time. Each request reads into a fresh
 * map, so items from the file are never mixed into an existing map here. The map is then published
 * through AudioCacheService's static registry, and the outcome is reported by local broadcast.
 * MERGE_AND_DELETE is not acted on here; it is only passed back to the receiver.
 */
package com.studio.myappberkah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the FILENAME cache file of the app's files folder into a new AudioCacheMap and registers
 * it with AudioCacheService under that name before it broadcasts LOADED, since the service takes
 * the map from there. A missing file gives FILE_NOT_FOUND, any other read failure ERROR. Every
 * result carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.studio.myappberkah.extra.FILENAME");
        String result;
        try {
            // No delete listener: this map is only read and then registered.
            AudioCacheMap map = new AudioCacheMap(null);
            map.readFrom(this, filename);
            AudioCacheService.registerCacheMap(filename, map);
            result = "com.studio.myappberkah.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "com.studio.myappberkah.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            // Any other read failure leaves nothing registered under this name.
            e.printStackTrace();
            result = "com.studio.myappberkah.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.studio.myappberkah.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.studio.myappberkah.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.studio.myappberkah.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
