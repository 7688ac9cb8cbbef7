/*
 * Runs UriInfoTask against a local HttpServer that answers only /7.html, with whatever page the
 * test set. fetch gives the task a callback that stores the StreamInfo, counts deliveries and
 * keeps what setInfoHtml receives. It then waits for the work and requires exactly one delivery.
 * The cases cover a well-formed status page, a page of another shape and a server that has
 * stopped.
 */
package com.studio.myappberkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** The live-stream info fetch against a Shoutcast status page served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UriInfoTaskTest {
    private HttpServer server;
    /**
     * Volatile because the server's own thread reads it while the test thread writes it.
     */
    private volatile String page;
    private String streamUri;

    private StreamInfo result;
    private String badHtml;
    private int results;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back for streamUri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The task gets the stream's path, yet only /7.html is served, so figures arrive only if
        // the task asks the stream host's status page.
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetch(String uri) throws Exception {
        UriInfoTask task = new UriInfoTask(new AudioInfoTask.Callback() {
            public void setInfoResult(StreamInfo info) {
                result = info;
                results++;
            }

            public void setInfoHtml(String html) {
                badHtml = html;
            }
        });
        task.execute(uri);
        task.get(10, TimeUnit.SECONDS);
        // Idling runs what the task posted back to the main looper, so the callback has fired
        // before results is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one result", 1, results);
    }

    @Test
    public void statusPageOfTheStreamsHostGivesItsFigures() throws Exception {
        // The song field holds a comma, so the parser must keep everything after the sixth comma
        // as the title.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,7,50,5,128,Artist - Song, Part 2</body></html>";
        fetch(streamUri);

        assertEquals(3, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(7, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(5, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Part 2", result.getSongTitle());
        assertNull(badHtml);
    }

    @Test
    public void pageInAnotherFormIsReportedWithTheStreamUriAndGivesNoFigures() throws Exception {
        page = "<html><body><h1>Stream status</h1><p>3 listeners</p></body></html>";
        fetch(streamUri);

        // When the body has another form, setInfoHtml receives the stream URI rather than the page
        // text, and result is the shared empty instance.
        assertEquals(streamUri, badHtml);
        assertSame(StreamInfo.empty(), result);
    }

    @Test
    public void unreachableStatusPageGivesNull() throws Exception {
        server.stop(0);
        // Preset to a non-null value so that the null check proves the callback really delivered
        // null.
        result = StreamInfo.empty();
        fetch(streamUri);

        assertNull(result);
        assertNull(badHtml);
    }
}
