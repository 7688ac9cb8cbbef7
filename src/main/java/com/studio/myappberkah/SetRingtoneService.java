/*
 * Runs one job per intent on the IntentService worker thread: onHandleIntent opens the audio with
 * open, hands the stream to save, which writes it out and registers it, and then makes the
 * returned entry the default for the requested type. open picks the source, and cachedPath looks
 * the uri up in the shared cache map. directoryFor maps the type to a public folder for both save
 * branches, and copy moves the bytes. Any failure along this chain ends in the same ERROR
 * broadcast, so a caller always hears back exactly once per intent.
 */
package com.studio.myappberkah;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound: copies its audio
 * (an asset under the playlist's folder, the cached download, or else the file from the web) to
 * the matching public folder of external storage (Ringtones, Notifications or Alarms) as a
 * MediaStore entry of that kind of sound and sets it as the default. Tells the screens
 * RINGTONE_SET or ERROR by local broadcast. The screens have checked the WRITE_SETTINGS and
 * WRITE_EXTERNAL_STORAGE grants and refused live streams before they start it.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.studio.myappberkah.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.studio.myappberkah.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.studio.myappberkah.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.studio.myappberkah.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.studio.myappberkah.SetRingtoneService.ERROR";

    /** The cache file both screens select with AudioCacheService.switchFile. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item skips all work and still sends ERROR, so the screen never waits on
        // silence.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type is treated as a ringtone request.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean set = false;
        if (item != null) {
            try {
                // open runs first and must succeed before save; from then on save owns the stream
                // and closes it, even when it throws.
                Uri uri = save(open(item, folder), item, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // IntentFilter matching requires every category on the intent to appear in the receiver's
        // filter, so the screens' filters must list CATEGORY_DEFAULT to receive this.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset path is the folder and the item's uri joined by "/", for example
            // "Audio378097/playlist_844704_495624_378097" plus "low_hum.mp3"; a null or empty
            // folder reads the uri from the assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        String cached = cachedPath(item.uri);
        // A finished download is read from disk; otherwise the file is fetched again from its web
        // address.
        return cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    /**
     * The local file of a download the cache holds, or null when it has none.
     */
    private static String cachedPath(String uri) {
        // There is no map when none is registered under this name, and then every web track is
        // fetched from the network.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null && map.isCached(uri)) {
            String path = map.getFilePath(uri);
            // An empty path or a file that has since been deleted counts as not cached, so the
            // caller falls back to the network.
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * TYPE_RINGTONE and any unrecognised type both go to the Ringtones folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Writes the audio to the type's public folder as a MediaStore entry of that sound type and
     * gives the entry's uri. From Android 10 on MediaStore creates the file and the audio is
     * written through it; before, the file is written first and added by its path.
     */
    private Uri save(InputStream in, AudioItem item, int type) throws IOException {
        try {
            // An asset keeps the last segment of its path, e.g. "sub/tone.mp3" gives "tone.mp3"; a
            // web file's name is guessed from its URL alone, with no header or mime type, e.g.
            // ".../song.mp3" gives "song.mp3".
            String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
            // The name is wrapped in a file uri so MimeTypeMap can pull the extension out of it,
            // e.g. "mp3" from "song.mp3".
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(name)).toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // An extension MimeTypeMap does not know falls back to "audio/mpeg".
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Each flag is true only for its own type, so the entry appears in just one of the
            // system's sound pickers; IS_MUSIC keeps it out of music listings.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later, RELATIVE_PATH names the public folder, e.g.
                // "Ringtones", and MediaStore chooses the actual file location.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // Bytes are written only once MediaStore has created the entry; copy closes
                    // the output stream it is given.
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                // The mkdirs result is not checked; if the folder cannot be made, the
                // FileOutputStream below throws and the job ends in ERROR.
                directory.mkdirs();
                File file = new File(directory, name);
                // A file of the same name already in the folder is overwritten.
                copy(in, new FileOutputStream(file));
                // Before Android 10 the entry is tied to the file just written through its
                // absolute path in DATA.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (uri == null) {
                // A null uri from either branch becomes an IOException, so the caller reports
                // ERROR and never sets a default.
                throw new IOException("MediaStore did not take " + name);
            }
            return uri;
        } finally {
            // The source stream is closed on every path, including the Android 10 branch where
            // insert gave no uri and nothing was read.
            in.close();
        }
    }

    /**
     * Copies in 8 KiB chunks until read returns -1 and closes only the output; the input belongs
     * to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
