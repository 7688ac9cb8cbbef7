/*
 * Exercises three IntentService playlist managers on their LOAD, EXPAND, SAVE and CANCEL jobs,
 * calling onHandleIntent by reflection so each job finishes on the calling thread. A local
 * HttpServer on a free port serves the feed that the EXPAND arrays point at. One path blocks until
 * the test releases it, so a CANCEL can arrive mid-job. listen() records each manager's broadcasts
 * and broadcasts() reads them as short strings; the static playlist getters and readStatus show
 * what each job left behind. tearDown releases any blocked request, then destroys the services,
 * unregisters the receivers and stops the server.
 */
package com.studio.myappberkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The three playlist managers as the screens drive them: LOAD, EXPAND (a podcast feed served by a
 * local HTTP server), SAVE and CANCEL, with the status each stores and the broadcasts it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PM = "com.studio.myappberkah.PlaylistManager.extra.";
    /**
     * Path of the seed list; EXPAND broadcasts it as PLAYLIST_ID, and the expanded list keeps it
     * as its folder.
     */
    private static final String ID = "Audio378097/playlist_844704_495624_378097";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A synchronized list, since a job may run on a worker thread in the cancel test.
     */
    private final List<Intent> got = Collections.synchronizedList(new ArrayList<Intent>());
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * requested opens when /slow.xml is hit, and release lets that request finish; tearDown opens
     * release so no server thread stays blocked.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a blocked /slow.xml request does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        release.countDown();
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        server.stop(0);
    }

    /** /feed.xml a feed of two episodes and a video; /slow.xml waits for release; else 404. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The enclosure URLs point back at this server; only the two audio/mpeg items should
        // become tracks.
        byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
                + "<description>The channel</description>"
                + "<item><title>Episode 1</title><description>First</description>"
                + "<enclosure url=\"" + base + "/e1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "<item><title>Video</title><enclosure url=\"" + base + "/v.mp4\" type=\"video/mp4\"/></item>"
                + "<item><title>Episode 2</title><enclosure url=\"" + base + "/e2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes("UTF-8");
        try {
            if (path.equals("/slow.xml")) {
                requested.countDown();
                // Blocks for up to 20 s; the countDown in tearDown also ends the wait.
                release.await(20, TimeUnit.SECONDS);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            // Every path gets the same body, but /missing.xml gets a 404 so its expansion fails.
            exchange.sendResponseHeaders(path.equals("/missing.xml") ? 404 : 200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (InterruptedException | IOException e) {
            // If the wait is interrupted or the client has gone, the exchange is closed without a
            // response.
            exchange.close();
        }
    }

    private void listen(String prefix) {
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Each manager uses its own prefix, so a receiver hears only the manager it was set up
        // for.
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        receivers.add(recorder);
    }

    /** A created manager that reads the track arrays: an asset and the given feed. */
    private <T extends IntentService> T create(Class<T> cls, String feed) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        controllers.add(controller);
        // Attaches a context whose four arrays hold an asset and the feed; EXPAND reads these
        // arrays through its RES_ID extras.
        TestArrays.attach(controller.get(), TestArrays.context(app,
                new String[] {"intro.mp3", base + feed},
                new String[] {"Intro", "The feed"},
                new String[] {"Welcome", ""},
                new String[] {"asset", "podcast"}));
        return controller.get();
    }

    private static void handle(IntentService manager, Intent intent) {
        // onHandleIntent is protected, hence the reflective call; it runs on the calling thread.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
    }

    private static Intent job(String prefix, String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(PM + "FILENAME", filename);
    }

    private static Intent expand(String prefix, String filename) {
        // SAVE_AFTER_EXPANDING makes the manager write the expanded list to FILENAME, which
        // produces the PLAYLIST_SAVED broadcast.
        return job(prefix, "EXPAND", filename)
                .putExtra(PM + "FILES_RES_ID", TestArrays.FILES)
                .putExtra(PM + "TITLES_RES_ID", TestArrays.TITLES)
                .putExtra(PM + "DESCRIPTIONS_RES_ID", TestArrays.DESCRIPTIONS)
                .putExtra(PM + "TRACK_TYPES_RES_ID", TestArrays.TYPES)
                .putExtra(PM + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty list with its modes that a screen hands over before EXPAND. */
    private Playlist seed() {
        // Has no tracks; EXPAND fills it from the arrays, keeping the path, repeat mode and owner
        // set here.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = ID;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = "com.studio.myappberkah.Audio378097";
        return builder.build();
    }

    /** The broadcasts since the last call, as "NAME STATUS/FILENAME/PLAYLIST_ID". */
    private List<String> broadcasts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : got) {
            String a = i.getAction();
            // Keeps the last segment of the action, and missing extras print as null, for example
            // PLAYLIST_SAVED null/x.json/null.
            names.add(a.substring(a.lastIndexOf('.') + 1) + " " + i.getStringExtra(PM + "STATUS") + "/"
                    + i.getStringExtra(PM + "FILENAME") + "/" + i.getStringExtra(PM + "PLAYLIST_ID"));
        }
        got.clear();
        return names;
    }

    /**
     * The screens' first opening of an expandable list, then the next: no saved file, so the
     * arrays are expanded (the feed's audio items become tracks) and saved; then the saved file
     * loads.
     */
    private void mainPath(Class<? extends IntentService> cls, String prefix, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> getPlaylist) {
        listen(prefix);
        IntentService manager = create(cls, "/feed.xml");
        // A file named after the manager class keeps the three manager tests apart.
        String file = cls.getSimpleName() + ".json";

        handle(manager, job(prefix, "LOAD", file));
        // There is no file yet, so the broadcast is NOT_FOUND with the filename and no playlist
        // id.
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED NOT_FOUND/" + file + "/null"), broadcasts());

        setPlaylist.accept(seed());
        handle(manager, expand(prefix, file));
        // EXPAND reports the list id, then SAVE reports the filename. The video enclosure is
        // dropped, leaving the asset and two episodes.
        assertEquals(java.util.Arrays.asList("PLAYLIST_EXPANDED null/null/" + ID, "PLAYLIST_SAVED null/" + file + "/null"),
                broadcasts());
        Playlist expanded = getPlaylist.get();
        assertEquals(3, expanded.size());
        assertEquals(ID, expanded.folder);
        assertEquals("Intro", expanded.getItem(0).title);
        // The asset from the arrays comes first, then the feed's audio items in feed order.
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals(base + "/e1.mp3", expanded.getItem(1).uri);
        assertEquals("First", expanded.getItem(1).description);
        assertEquals("Episode 2", expanded.getItem(2).title);
        assertTrue(expanded.getItem(2).isCacheable());

        // Cleared so that LOAD must read the file rather than find the list in memory.
        setPlaylist.accept(null);
        handle(manager, job(prefix, "LOAD", file));
        assertEquals(Collections.singletonList("PLAYLIST_LOADED null/" + file + "/" + ID), broadcasts());
        assertTrue(getPlaylist.get().isEqualTo(expanded));
        assertEquals("the saved list keeps its screen", seed().ownerClassName, getPlaylist.get().ownerClassName);
        // The status is stored in shared preferences named by the prefix without its last
        // character, and a successful load leaves FRESH.
        assertEquals("FRESH", app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
    }

    @Test
    public void audio378097ManagerExpandsSavesAndLoads() {
        mainPath(Audio378097_PlaylistManager.class, Audio378097_PlaylistManager.getActionPrefix(),
                Audio378097_PlaylistManager::setLastPlaylist, Audio378097_PlaylistManager::getLastPlaylist);
    }

    @Test
    public void audio380124ManagerExpandsSavesAndLoads() {
        mainPath(Audio380124_PlaylistManager.class, Audio380124_PlaylistManager.getActionPrefix(),
                Audio380124_PlaylistManager::setCurrentPlaylist, Audio380124_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audio378083ManagerExpandsSavesAndLoads() {
        mainPath(Audio378083_PlaylistManager.class, Audio378083_PlaylistManager.getActionPrefix(),
                Audio378083_PlaylistManager::setCurrentPlaylist, Audio378083_PlaylistManager::getCurrentPlaylist);
    }

    /** A stale file is not loaded; an unreachable feed fails the expansion; SAVE needs a list. */
    @Test
    public void staleFileUnreachableFeedAndNothingToSaveAreErrors() throws Exception {
        String prefix = Audio378083_PlaylistManager.getActionPrefix();
        listen(prefix);
        IntentService manager = create(Audio378083_PlaylistManager.class, "/missing.xml");
        new Playlist.PlaylistLoader(seed()).save(app, "old.json");
        // Sleeps past the 10 ms MAX_AGE passed below, so the file counts as stale.
        Thread.sleep(20);

        handle(manager, job(prefix, "LOAD", "old.json").putExtra(PM + "MAX_AGE_MILLISECS", 10L));
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED STALE/old.json/null"), broadcasts());
        // A stale file sets no current playlist.
        assertNull(Audio378083_PlaylistManager.getCurrentPlaylist());

        Audio378083_PlaylistManager.setCurrentPlaylist(seed());
        handle(manager, expand(prefix, "old.json"));
        // The 404 feed fails the expansion, and the stored status becomes ERROR_EXPANDING.
        assertEquals(Collections.singletonList("ERROR ERROR_EXPANDING/null/" + ID), broadcasts());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio378083_PlaylistManager.readStatus(app));

        Audio378083_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, SAVE has nothing to write and reports ERROR_SAVING with the
        // filename.
        handle(manager, job(prefix, "SAVE", "old.json"));
        assertEquals(Collections.singletonList("ERROR ERROR_SAVING/old.json/null"), broadcasts());
    }

    /**
     * CANCEL reaches an expansion waiting on its feed, and the instance loads nothing after it. A
     * CANCEL that comes before the job reaches its expander is reported once, as a cancel.
     */
    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        String prefix = Audio380124_PlaylistManager.getActionPrefix();
        listen(prefix);
        final Audio380124_PlaylistManager manager = create(Audio380124_PlaylistManager.class, "/slow.xml");
        Audio380124_PlaylistManager.setCurrentPlaylist(seed());
        final Intent expand = expand(prefix, "cancelled.json");
        // The expansion runs on its own thread because it blocks on /slow.xml; the test waits
        // until the request reaches the server.
        Thread worker = new Thread(() -> handle(manager, expand));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // While the request is blocked, the stored status is EXPANDING.
        assertEquals(PlaylistStatus.EXPANDING, Audio380124_PlaylistManager.readStatus(app));

        // CANCEL goes through onStartCommand rather than onHandleIntent, so it reaches the
        // instance while the job is still running.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
        worker.join(10000);
        assertEquals(Collections.singletonList("ERROR CANCELLED_EXPANDING/null/" + ID), broadcasts());
        // The seed stays as the current playlist, and no file is saved.
        assertNotNull(Audio380124_PlaylistManager.getCurrentPlaylist());
        assertTrue(!app.getFileStreamPath("cancelled.json").exists());

        new Playlist.PlaylistLoader(seed()).save(app, "cancelled.json");
        // The same instance refuses a later LOAD with CANCELLED_LOADING, even though a saved file
        // exists.
        handle(manager, job(prefix, "LOAD", "cancelled.json"));
        assertEquals(Collections.singletonList("ERROR CANCELLED_LOADING/cancelled.json/null"), broadcasts());

        prefix = Audio378097_PlaylistManager.getActionPrefix();
        listen(prefix);
        IntentService early = create(Audio378097_PlaylistManager.class, "/feed.xml");
        Audio378097_PlaylistManager.setLastPlaylist(seed());
        // A CANCEL before any job: the next EXPAND is cancelled, reported once, and leaves the
        // status at CANCELLED_EXPANDING.
        early.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
        handle(early, expand(prefix, "early.json"));
        assertEquals(Collections.singletonList("ERROR CANCELLED_EXPANDING/null/" + ID), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio378097_PlaylistManager.readStatus(app));
    }
}
