/*
 * doInBackground fetches and parses the page, and onPostExecute, on the main thread, first reports
 * a page that could not be read and then passes the result on through the superclass. There are
 * three outcomes: parsed figures, the shared empty value for a page in an unexpected form, or null
 * when the request itself fails. One task handles one uri; the badPageUri field carries the
 * unreadable case from the background thread to onPostExecute.
 */
package com.studio.myappberkah;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's Shoutcast (v1) status page, 7.html on the stream's host and port. Its
 * body reads CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE: listeners now, 1 on the air or 0,
 * peak, maximum and unique listeners, bitrate and the song being sent. A page in another form is
 * reported through setInfoHtml with the stream's uri, which the screens keep so they skip that
 * stream's page next time, and gives StreamInfo.empty(). A failed request gives null.
 */
public class UriInfoTask extends AudioInfoTask<String> {
    /**
     * DOTALL lets the body span several lines, and the greedy group reaches the last "</body>" on
     * the page.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Set on the worker thread and read in onPostExecute; AsyncTask makes background writes
     * visible there.
     */
    private String badPageUri;

    public UriInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        String page;
        try {
            URL stream = new URL(uris[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // A Shoutcast server answers clients other than browsers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The connect and read timeouts are 10 s each, so a silent server ends in an
            // IOException rather than a hang.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException, including a bad URL or an HTTP error status thrown by
            // getInputStream, gives null and leaves badPageUri unset.
            return null;
        }

        StreamInfo info = parse(page);
        if (info == null) {
            // Only a page that downloaded but could not be parsed is marked bad.
            badPageUri = uris[0];
            return StreamInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (badPageUri != null) {
            // Runs before super.onPostExecute, so the bad uri is passed to the callback before the
            // result itself.
            callback.setInfoHtml(badPageUri);
        }
        super.onPostExecute(info);
    }

    /** The page's figures, or null when the page is in another form. */
    private static StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = body.group(1).trim().split(",", 7);
        // A body with fewer than seven fields is treated as a page in another form.
        if (fields.length < 7) {
            return null;
        }
        try {
            // The numbers are trimmed before parsing, but the title is kept as it stands, with any
            // spaces.
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The page is collected in full and decoded as UTF-8 whatever charset the server
            // declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
