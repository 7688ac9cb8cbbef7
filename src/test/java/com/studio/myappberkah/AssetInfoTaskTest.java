/*
 * Tests AssetInfoTask against the two kinds of receiver, with Robolectric's MediaMetadataRetriever
 * shadow standing in for real decoding. Every test opens the same asset, registers tags or a
 * failure for it, runs the task to completion and reads what the receiver wrote into the shared
 * got list.
 */
package com.studio.myappberkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The asset track info as the two screens ask for it: Audio378097 with a Callback, Audio380124
 * with an IAudioInfoListener. Robolectric's retriever answers with the tags registered for the
 * descriptor the screen opened.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetInfoTaskTest {
    /**
     * Every callback and listener call is appended here in order, so the size shows how many
     * reports arrived.
     */
    private final List<Object> got = new ArrayList<>();

    private final AudioInfoTask.Callback callback = new AudioInfoTask.Callback() {
        public void setInfoResult(StreamInfo info) {
            got.add(info);
        }

        public void setInfoHtml(String html) {
            got.add(html);
        }
    };

    private final IAudioInfoListener listener = new IAudioInfoListener() {
        public void onFileInfo(String album, String artist, String year, String description) {
            got.add(album + "|" + artist + "|" + year + "|" + description);
        }

        public void onException(Throwable cause) {
            got.add(cause);
        }
    };

    /** Opens the asset as the screens do and registers its tags, or a failure to read it. */
    private AssetFileDescriptor open(boolean readable) throws Exception {
        // The same asset path, under ID's folder, that the screen's playlist uses.
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio378097/playlist_844704_495624_378097/low_hum.mp3");
        // The shadow keys its answers by descriptor, offset and length, so the registration must
        // match exactly what the task passes to setDataSource.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        if (readable) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hums");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        } else {
            // Makes setDataSource throw this exception for the descriptor instead of answering
            // with tags.
            ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("not audio"));
        }
        return fd;
    }

    private void run(AssetInfoTask task, AssetFileDescriptor fd) throws Exception {
        // get waits up to 10 s for the background work; onPostExecute is only posted to the main
        // looper, so idling it delivers the result.
        task.execute(fd).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listenerGetsTheFilesAlbumArtistAndYear() throws Exception {
        run(new AssetInfoTask(listener), open(true));
        assertEquals(1, got.size());
        // Album, artist and year come from the registered tags; the description slot comes out
        // empty.
        assertEquals("Hums|Studio|2019|", got.get(0));
    }

    @Test
    public void callbackGetsNoStreamFiguresForAFile() throws Exception {
        run(new AssetInfoTask(callback), open(true));
        assertEquals(1, got.size());
        // A file carries no stream figures, so the callback gets the shared empty value itself,
        // the same reference.
        assertSame(StreamInfo.empty(), got.get(0));
    }

    @Test
    public void unreadableFileGivesTheCauseOrNull() throws Exception {
        run(new AssetInfoTask(listener), open(false));
        // The listener receives the retriever's own exception object.
        assertEquals("not audio", ((IllegalArgumentException) got.get(0)).getMessage());

        got.clear();
        run(new AssetInfoTask(callback), open(false));
        assertEquals(1, got.size());
        // The callback is sent one report, a null result, rather than the exception.
        assertNull(got.get(0));
    }
}
