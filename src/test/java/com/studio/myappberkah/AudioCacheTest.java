/*
 * Runs the audio cache end to end under Robolectric. A local HTTP server on a free loopback port
 * answers each path with a fixed body, and a local broadcast receiver records every cache,
 * downloader and loader broadcast in arrival order. Helpers pop each service start the app queued
 * and hand it to a fresh service instance. Tests wait by idling the main looper until the
 * broadcast they want arrives, then check the recorded action order, the file contents, the cache
 * item state and how many requests reached the server. Teardown releases any held request before
 * it destroys the services and stops the server.
 */
package com.studio.myappberkah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio download cache as the app wires it: AudioCacheService, FileDownloader and the cache
 * file jobs, with a local HTTP server playing the remote host. Started services are delivered the
 * way the system would, each to its own instance.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes that are joined with a suffix to form extra keys and action names, e.g. CACHE +
     * "broadcast.SAVED".
     */
    private static final String X = "com.studio.myappberkah.extra.";
    private static final String CACHE = "com.studio.myappberkah.AudioCache.";
    private static final String FD = "com.studio.myappberkah.FileDownloader.broadcast.";
    /**
     * Response bodies are sized in MiB, so 5 * MIB is 5242880 bytes.
     */
    private static final int MIB = 1024 * 1024;
    private static final byte[] SONG = "ID3 a short song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every recorded broadcast in arrival order. The readers below lock the list while
     * iterating, as a synchronized list requires.
     */
    private final List<Intent> got = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Controllers for every service created here, destroyed in tearDown. The cancel test removes
     * and destroys its own last entry early.
     */
    private final List<ServiceController<?>> running = new ArrayList<>();
    /**
     * Counted down on a server thread when /slow.mp3 is requested, so a test knows its download
     * has reached the server.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 response until counted down. tearDown counts it down so a blocked
     * handler does not sit out its 20 second wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written by server threads and read by the test thread. It counts every request, including
     * refused ones, and proves that a second fetch never happened.
     */
    private volatile int hits;
    /**
     * The Accept header of the most recent request.
     */
    private volatile String accept;
    private HttpServer server;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a handler blocked on /slow.mp3 run beside other requests instead of
        // stalling them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();

        IntentFilter filter = new IntentFilter();
        // Only these actions reach got, so a broadcast left out of the filter never shows up in
        // actions().
        for (String a : new String[] {"STATUS_CHANGE", "SAVED", "LOADED", "ERROR", "ALREADY_IN_CACHE",
                "DOWNLOADING", "DOWNLOADED", "DELETED"}) {
            filter.addAction(CACHE + "broadcast." + a);
        }
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(FD + a);
        }
        filter.addAction("com.studio.myappberkah.AudioCacheLoader.broadcast.LOADED");
        // Lets broadcasts that carry the default category still match. Intents with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Released before anything is torn down, so a handler held on /slow.mp3 can finish before
        // the server stops.
        release.countDown();
        for (ServiceController<?> controller : running) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    /** /song.mp3 a short audio file, /big.mp3 5 MiB, /page.mp3 an HTML page, /slow.mp3 waits for release. */
    private void serve(HttpExchange exchange) throws IOException {
        // Counted before the path is looked at, so the HTML page request counts too.
        hits++;
        accept = exchange.getRequestHeaders().getFirst("Accept");
        String path = exchange.getRequestURI().getPath();
        boolean html = path.equals("/page.mp3");
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
        // /song.mp3 and /page.mp3 get SONG, and /big.mp3 gets 5 MiB of zeros. Every other path,
        // such as /slow.mp3, gets 8 MiB of zeros.
        byte[] body = path.equals("/song.mp3") || html ? SONG : new byte[path.equals("/big.mp3") ? 5 * MIB : 8 * MIB];
        try {
            // The handler waits for release, or gives up after 20 seconds, before sending
            // anything.
            if (path.equals("/slow.mp3")) {
                requested.countDown();
                release.await(20, TimeUnit.SECONDS);
            }
            // A fixed length is sent, so the client sees a Content-Length equal to the body size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (IOException | InterruptedException e) {
            // the client stopped reading
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private <T extends Service> T create(Class<T> cls, Intent intent) {
        // Only onCreate runs here. The caller makes any onStartCommand call itself, and intent may
        // be null for the cache service.
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        running.add(controller);
        return controller.get();
    }

    /** Takes the next service start the app asked for, which must be for cls. */
    private Intent next(Class<? extends Service> cls) {
        // Starts are popped in the order the app queued them, and null comes back when none is
        // left, so an intent is dereferenced below.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Delivers the next start the app asked for to a new instance of cls, as the system would. */
    private <T extends Service> T runNext(Class<T> cls) {
        Intent intent = next(cls);
        T service = create(cls, intent);
        // Flags 0 and start id 1, as for a first delivery.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /**
     * Polls for up to 20 seconds. Each pass idles the main looper, so posted work and pending
     * local broadcasts run before done is checked.
     */
    private void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The empty prefix matches every action, so the failure lists all broadcasts seen
                // so far.
                fail("timed out; broadcasts: " + actions(""));
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        synchronized (got) {
            for (Intent intent : got) {
                // Only an exact action match counts, unlike the prefix match in actions().
                if (intent.getAction().equals(action)) {
                    list.add(intent);
                }
            }
        }
        return list;
    }

    private Intent awaitBroadcast(String action) {
        await(() -> !received(action).isEmpty());
        // Returns the earliest broadcast with this action, even if later ones have arrived.
        return received(action).get(0);
    }

    /** The actions received so far that start with prefix, in order. */
    private List<String> actions(String prefix) {
        List<String> list = new ArrayList<>();
        synchronized (got) {
            for (Intent intent : got) {
                if (intent.getAction().startsWith(prefix)) {
                    // Keeps only the part after the last dot, e.g.
                    // ...FileDownloader.broadcast.PROGRESS becomes "PROGRESS".
                    list.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                }
            }
        }
        return list;
    }

    private static Intent download(String fromUri, String toPath) {
        return new Intent().putExtra(X + "FROM_URI", fromUri).putExtra(X + "TO_PATH", toPath)
                .putExtra(X + "ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    private static void write(File file, byte[] data) throws IOException {
        // Creates missing parent directories, since cache paths may sit in a folder that does not
        // exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    @Test
    public void downloadActionCachesTheFileFiresAutoplaySavesThenAnswersAlreadyInCache() throws IOException {
        AudioCacheService cache = create(AudioCacheService.class, null);
        // switchFile queues a loader start. It is popped here so the next start in the queue is
        // the downloader's.
        cache.switchFile("audio_cache.dat");
        next(AudioCacheLoader.class);
        String uri = url("/song.mp3");
        // Once fired, this shows up as a queued start with action PLAY, which is checked after the
        // download.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(app, AudioCacheService.class).setAction("PLAY"), PendingIntent.FLAG_IMMUTABLE);

        cache.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        // Delivers the downloader start that the DOWNLOAD action queued.
        runNext(FileDownloader.class);
        String path = awaitBroadcast(CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");

        // The DOWNLOAD prefix matches only DOWNLOADING and DOWNLOADED, so this checks their order
        // and that nothing else with that prefix was sent.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions(CACHE + "broadcast.DOWNLOAD"));
        assertEquals(cache.getFilePath(uri), path);
        assertEquals(cache.cacheMap.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        // The autoplay start comes before the saver start in the queue.
        assertEquals("PLAY", shadowOf(app).getNextStartedService().getAction());
        next(AudioCacheSaver.class);

        // A second request for a cached URI still returns true, but it is answered from the cache,
        // so hits stays 1.
        assertTrue(cache.download(uri));
        assertEquals(path, awaitBroadcast(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull("no second download", shadowOf(app).getNextStartedService());
        assertTrue("no download notification", shadowOf(cache).isForegroundStopped());
        assertEquals(1, hits);
    }

    @Test
    public void fileDownloaderReportsProgressOnALargeFile() {
        File file = new File(app.getCacheDir(), "big.mp3");
        Intent job = download(url("/big.mp3"), file.getPath());
        create(FileDownloader.class, job).onStartCommand(job, 0, 1);
        awaitBroadcast(FD + "DOWNLOADED");

        // For a 5 MiB body the test expects exactly two PROGRESS broadcasts between the start and
        // the end.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions(FD));
        List<Intent> progress = received(FD + "PROGRESS");
        // TOTAL_BYTES matches the Content-Length the server sent, 5242880.
        assertEquals(5 * MIB, progress.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
        long first = progress.get(0).getLongExtra(X + "PROGRESS_BYTES", 0);
        // The first report must be at 2 MiB or more, and the second at least 2 MiB after it, e.g.
        // 2 MiB then 4 MiB.
        assertTrue(first >= 2 * MIB && progress.get(1).getLongExtra(X + "PROGRESS_BYTES", 0) >= first + 2 * MIB);
        assertEquals(5 * MIB, file.length());
    }

    @Test
    public void fileDownloaderRefusesHtmlAndMissingParametersAndKeepsAnExistingFile() throws IOException {
        File page = new File(app.getCacheDir(), "page.mp3");
        File kept = new File(app.getCacheDir(), "kept.mp3");
        write(kept, "old".getBytes());
        Intent html = download(url("/page.mp3"), page.getPath());
        Intent noPath = new Intent().putExtra(X + "FROM_URI", url("/song.mp3"));
        Intent keep = download(url("/song.mp3"), kept.getPath()).putExtra(X + "OVERWRITE", false);
        Intent strayCancel = new Intent("com.studio.myappberkah.FileDownloader.action.CANCEL")
                .putExtra(X + "FROM_URI", url("/other.mp3"));

        FileDownloader downloader = create(FileDownloader.class, html);
        // A cancel for a URI that is not downloading arrives first and adds no broadcast. That is
        // why four actions are expected from the three jobs.
        downloader.onStartCommand(strayCancel, 0, 0);
        downloader.onStartCommand(html, 0, 1);
        downloader.onStartCommand(noPath, 0, 2);
        downloader.onStartCommand(keep, 0, 3);
        // html gives DOWNLOADING then ERROR, noPath gives ERROR, and keep gives DOWNLOADED.
        await(() -> actions(FD).size() == 4);

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "ERROR", "DOWNLOADED"), actions(FD));
        List<Intent> errors = received(FD + "ERROR");
        assertTrue(errors.get(0).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        // The only request that reached the server was the HTML one, so this header came from that
        // job.
        assertEquals("audio/*", accept);
        assertFalse(page.exists());
        assertEquals(app.getString(R.string.error_invalid_parameters), errors.get(1).getStringExtra(X + "ERROR_MESSAGE"));
        // With OVERWRITE false and the file already present, kept.mp3 is never fetched.
        assertEquals(1, hits);
        assertArrayEquals("old".getBytes(), Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws InterruptedException {
        AudioCacheService cache = create(AudioCacheService.class, null);
        String uri = url("/slow.mp3");
        assertTrue(cache.download(uri));
        FileDownloader downloader = runNext(FileDownloader.class);
        // Waits until the server holds the request, so the cancel hits a download that is running.
        assertTrue(requested.await(20, TimeUnit.SECONDS));

        cache.cancelDownload(uri);
        // cancelDownload queues a downloader start, which is delivered to the running instance
        // with a new start id.
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        awaitBroadcast(FD + "CANCELLED");
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        // Destroys the downloader before the held response is released. The test then expects a
        // second CANCELLED broadcast.
        running.remove(running.size() - 1).destroy();
        release.countDown();
        await(() -> received(FD + "CANCELLED").size() == 2);

        assertFalse(actions(FD).contains("DOWNLOADED"));
        assertFalse("the partial file is gone", new File(cache.getFilePath(uri)).exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void deleteActionRemovesTheCachedFileOrReportsTheFailure() throws IOException {
        AudioCacheService cache = create(AudioCacheService.class, null);
        String uri = url("/song.mp3");
        String stuck = url("/stuck.mp3");
        File file = new File(cache.cacheMap.generateFilePath(uri));
        // A non-empty directory sits at the path generated for stuck, so File.delete on that path
        // returns false.
        File dir = new File(cache.cacheMap.generateFilePath(stuck));
        write(file, SONG);
        write(new File(dir, "inside"), SONG);
        for (String u : new String[] {uri, stuck}) {
            cache.cacheMap.setFilePath(u, cache.cacheMap.generateFilePath(u));
            cache.setDownloaded(u, true);
            // Both URIs are marked downloaded with their generated paths before each DELETE, so
            // each one takes the delete path.
            cache.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(X + "FROM_URI", u), 0, 1);
        }

        assertEquals(file.getPath(), awaitBroadcast(CACHE + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // A deleted item stays in the map with status READY, not removed.
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(uri).status);

        Intent error = awaitBroadcast(CACHE + "broadcast.ERROR");
        assertEquals(stuck, error.getStringExtra(X + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()), error.getStringExtra(X + "ERROR_MESSAGE"));
        // When a delete fails, the item keeps its downloaded flag.
        assertTrue(cache.isCached(stuck));
    }

    @Test
    public void cacheFileRoundTripThroughSwitchFileSaveAndLoad() throws InterruptedException {
        String uri = url("/song.mp3");
        AudioCacheService reader = create(AudioCacheService.class, null);
        reader.switchFile("round.dat");
        runNext(AudioCacheLoader.class);
        // round.dat does not exist yet, so the load reports ERROR and leaves the map empty.
        awaitBroadcast(CACHE + "broadcast.ERROR");
        assertFalse("no file yet", reader.containsItem(uri));

        AudioCacheService writer = create(AudioCacheService.class, null);
        writer.cacheMap.setFilePath(uri, "/music/song.mp3");
        writer.setDownloaded(uri, true);
        writer.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        writer.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(X + "FILENAME", "round.dat"), 0, 1);
        // Makes the position change below fall at least one millisecond after the save was
        // requested.
        Thread.sleep(2);
        // Changed after the SAVE_CACHE request but before the saver runs.
        writer.setPlaybackPosition(uri, 42000);
        runNext(AudioCacheSaver.class);
        assertEquals("round.dat", awaitBroadcast(CACHE + "broadcast.SAVED").getStringExtra(X + "FILENAME"));
        // With ONLY_IF_CHANGED, a save is still queued, because of the change made while saving.
        writer.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(X + "FILENAME", "round.dat")
                .putExtra(X + "ONLY_IF_CHANGED", true), 0, 2);
        assertNotNull("the change made while saving is saved again", shadowOf(app).getNextStartedService());

        // No filename is given, so the reader reloads the file it switched to, round.dat.
        reader.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 2);
        runNext(AudioCacheLoader.class);
        assertEquals("round.dat", awaitBroadcast(CACHE + "broadcast.LOADED").getStringExtra(X + "FILENAME"));

        CacheItem item = reader.getCacheItem(uri);
        // A different instance shows the item was read back from the file, not shared in memory.
        assertNotSame("read from the file", writer.getCacheItem(uri), item);
        assertTrue(item.downloaded);
        assertEquals("/music/song.mp3", item.filePath);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(42000, item.position);

        Intent load = new Intent(CACHE + "action.LOAD_CACHE").putExtra(X + "FILENAME", "round.dat");
        // The writer never switched to round.dat, so this load is for a file that is not its
        // current one.
        writer.onStartCommand(load, 0, 3);
        runNext(AudioCacheLoader.class);
        // Two loader broadcasts are expected: one for the reader and one for this load.
        await(() -> received("com.studio.myappberkah.AudioCacheLoader.broadcast.LOADED").size() == 2);
        writer.onStartCommand(load, 0, 4);
        assertNotNull("a file that is not current loads again", shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeCacheFileMergesTheOtherFileThenDeletesIt() throws IOException {
        String mine = url("/song.mp3");
        String theirs = url("/big.mp3");
        // A standalone map written to old.dat plays the other cache file.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded(theirs, true);
        old.writeTo(app, "old.dat");
        AudioCacheService cache = create(AudioCacheService.class, null);
        cache.switchFile("current.dat");
        next(AudioCacheLoader.class);
        // Set after the switch, so this entry lives only in current.dat's map.
        cache.setDownloaded(mine, true);

        cache.mergeCacheFile("old.dat");
        // The merge reads old.dat through a loader start.
        runNext(AudioCacheLoader.class);
        assertEquals("old.dat", awaitBroadcast(CACHE + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        // After merging, old.dat is removed from the app's files.
        await(() -> !app.getFileStreamPath("old.dat").exists());

        assertTrue(cache.isCached(mine) && cache.isCached(theirs));
        // The static map for current.dat now holds the merged entry, and old.dat has no map.
        assertTrue(AudioCacheService.getCacheMap("current.dat").isCached(theirs));
        assertNull(AudioCacheService.getCacheMap("old.dat"));
        // Once old.dat is gone, asking to merge it again queues no start.
        cache.mergeCacheFile("old.dat");
        assertNull("not looked for again", shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAFileThatIsNoLongerCurrentGoesThroughTheUpdater() throws IOException {
        String uri = url("/song.mp3");
        AudioCacheService cache = create(AudioCacheService.class, null);
        cache.switchFile("first.dat");
        next(AudioCacheLoader.class);
        cache.download(uri);
        // The job is taken while first.dat is current, then held until after the switch.
        Intent job = next(FileDownloader.class);
        // Switching away queues a save of first.dat followed by a load of second.dat.
        cache.switchFile("second.dat");
        next(AudioCacheSaver.class);
        next(AudioCacheLoader.class);

        create(FileDownloader.class, job).onStartCommand(job, 0, 1);
        awaitBroadcast(FD + "DOWNLOADED");
        // Because the job's file is no longer current, its result goes through AudioCacheUpdater.
        runNext(AudioCacheUpdater.class);
        String path = awaitBroadcast(CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");

        // first.dat is read back from disk to check the path was written there, while the current
        // map for second.dat never gained the item.
        AudioCacheMap first = new AudioCacheMap(null);
        first.readFrom(app, "first.dat");
        assertTrue(first.isCached(uri));
        assertEquals(path, first.getFilePath(uri));
        assertFalse(cache.containsItem(uri));
    }
}
