/*
 * A blocking download. It opens an HttpURLConnection and rejects bad status codes and content
 * types. It then tells the callback the length, asks how often to report, and copies the body in
 * 16 KB reads, calling onProgress, which can stop it. The two finally blocks close the streams and
 * the connection on every path and remove an unfinished file.
 */
package com.studio.myappberkah;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP GET of one URL into one file, on the calling thread.
 */
final class Downloader {
    public interface ProgressCallback {
        /** Bytes to read between two onProgress calls; asked once the total is known. */
        int getUpdateThreshold();

        /** Returns true when the download should stop. */
        boolean onProgress(long progressBytes);

        /** The response's length, 0 when the server does not say. */
        void setTotalBytes(long bytes);
    }

    private Downloader() {
    }

    /**
     * Fails with an IOException on a non-2xx answer or a content type listed in
     * unacceptableMimeTypes, before toFile is touched. Once writing has begun, a download that
     * fails or is stopped by the callback deletes toFile, so a partial file is never taken for a
     * finished one.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean started = false;
        boolean complete = false;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request and waits for the status; 204 or 299 pass, while
            // 199 or 304 throw.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and the case is folded, so "Text/HTML; charset=UTF-8" is
                // matched as "text/html"; the collection must hold lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // getContentLength is -1 when the server sends no length or it does not fit an int;
            // that is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int threshold = callback.getUpdateThreshold();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            // Set only once both streams are open, so toFile is deleted only after
            // FileOutputStream has created or truncated it.
            started = true;
            try {
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                long lastReport = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    // A report comes once at least threshold bytes have arrived since the last
                    // one. With 65536 and full 16384-byte reads, every fourth read reports; a
                    // threshold of 0 reports after every read.
                    if (total - lastReport >= threshold) {
                        lastReport = total;
                        if (callback.onProgress(total)) {
                            // Returns normally, not by exception; complete stays false, so the
                            // outer finally deletes the partial file.
                            return;
                        }
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (started && !complete) {
                toFile.delete();
            }
        }
    }
}
