/*
 * Downloads one URL per queued intent to a file on the IntentService worker thread, reporting
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED as local broadcasts that carry the
 * request's extras. Cancel intents are handled in onStartCommand on the main thread, so they can
 * act while a download blocks the worker thread. The two threads share the current job's url and
 * timestamp, the cancelled flag and the listener, whose own cancelled flag onProgress returns to
 * the download callback.
 */
package com.studio.myappberkah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast helper needs it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String url;
    DownloadProgressListener listener;
    private volatile boolean cancelled;
    /**
     * Start time sent with the current job, 0 when the request has none; cancel requests older
     * than it are ignored.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when an argument is null or an IOException occurs; with
     * overwrite false and an existing file it returns that file at once, with no download and no
     * DOWNLOADING broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent progressExtras) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // With no content disposition or MIME type, the name comes from the URL alone, e.g. a
            // URL ending in /a/song.mp3 yields song.mp3.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            // This exception is not an IOException, so the catch below does not turn it into an
            // ERROR broadcast.
            if (filename == null) throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }
        if (!overwrite) {
            if (toFile.exists()) {
                return toFile;
            }
        }

        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full-mode Wi-Fi lock keeps the Wi-Fi radio active during the transfer.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.studio.myappberkah.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (progressExtras != null) {
                // The request's extras are copied first, so the FROM_URI and TO_PATH put below
                // override same-key values; TO_PATH becomes the resolved path, including any
                // guessed file name.
                broadcastIntent.putExtras(progressExtras.getExtras());
            }
            broadcastIntent.putExtra("com.studio.myappberkah.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.studio.myappberkah.extra.TO_PATH", toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);

            // Stored in the field before downloading, so onStartCommand and onDestroy can set its
            // cancelled flag while the download runs.
            listener = new DownloadProgressListener(fromUri, new Intent(progressExtras));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
            return toFile;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            broadcastError(fromUri, ioe.getMessage(), progressExtras);
            return null;
        } finally {
            // Runs after success, IOException or any other exception, so the lock is not left
            // held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(String fromUri, Intent progressExtras) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.studio.myappberkah.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (progressExtras != null) {
            broadcastIntent.putExtras(progressExtras.getExtras());
        }
        broadcastIntent.putExtra("com.studio.myappberkah.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent progressExtras) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.studio.myappberkah.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (progressExtras != null) {
            broadcastIntent.putExtras(progressExtras.getExtras());
        }
        broadcastIntent.putExtra("com.studio.myappberkah.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.studio.myappberkah.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the job so that the listener's next onProgress call returns true and sends no more
        // PROGRESS broadcasts.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; the copy that IntentService queues is no job.
        if ("com.studio.myappberkah.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in fields so onStartCommand can match a cancel request against the job now running.
        url = intent.getStringExtra("com.studio.myappberkah.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.studio.myappberkah.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.studio.myappberkah.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.studio.myappberkah.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.studio.myappberkah.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing target file is replaced.
        final boolean overwrite = intent.getBooleanExtra("com.studio.myappberkah.extra.OVERWRITE", true);

        if (url == null || toPath == null) {
            broadcastError(url, this.getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled job sends CANCELLED even if a file came
        // back. Since both arguments are non-null here, a null file means the IOException path,
        // which has already sent ERROR.
        if (cancelled) {
            broadcastCancelled(url, intent);
        } else if (file != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.studio.myappberkah.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.studio.myappberkah.extra.FROM_URI", url);
            broadcastIntent.putExtra("com.studio.myappberkah.extra.TO_PATH", file.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.studio.myappberkah.FileDownloader.action.CANCEL")) {
                String eUrl = intent.getStringExtra("com.studio.myappberkah.extra.FROM_URI");
                long eTimestamp = intent.getLongExtra("com.studio.myappberkah.extra.TIMESTAMP", 0);
                // E.g. with a running job at 1000, a cancel stamped 900 is rejected, while one
                // stamped 1000 or 1200 is accepted; a 0 on either side skips the check.
                boolean validTimestamp = eTimestamp == 0 || timestamp == 0 || eTimestamp >= timestamp;

                // cancel if no URL was given, or if it matches the current URL and the timestamp is not older
                if (eUrl == null || (eUrl.length() > 0 && eUrl.equals(url) && validTimestamp)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // The broadcast names the running job's url rather than eUrl, which may be
                    // null.
                    broadcastCancelled(url, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, including a cancel, is still queued for onHandleIntent, which skips
        // cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements Downloader.ProgressCallback {
        private String url;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // E.g. a 100 MB total gives 5 MB, while a 10 MB total gives 512 KB, so 2 MB is used;
            // an unknown total of 0 also gives 2 MB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024); // 5% of total or 2MB, whichever is greater
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.studio.myappberkah.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.studio.myappberkah.extra.FROM_URI", url);
                broadcastIntent.putExtra("com.studio.myappberkah.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.studio.myappberkah.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // True tells the caller to stop; while cancelled, progress is no longer broadcast.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }
}
