/*
 * Runs the radio and podcast screen end to end under Robolectric, against a media server that runs
 * once per class as a separate JVM process. Some tests point the feed or stream URLs at their own
 * HttpServer to get a failing or altered reply. setUp creates the player and cache services and
 * registers their binders so the screen's binds reach them. deliver() then does the system's part:
 * it drains every started-service intent from the application shadow and passes it to the right
 * service, running playlist-manager and downloader jobs synchronously. The open, click, menu and
 * pick helpers each end with deliver, so asserts always see the state after every job the action
 * started.
 */
package com.studio.myappberkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The radio and podcast screen as the app wires it, against the stub media server
 * (stubs/MediaServer.java, run as a child process on a free port). The test plays the system: it
 * binds the screen to real AudioService and AudioCacheService instances and delivers every
 * service start the screen asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio380124Test {
    /**
     * Prefix removed from each playlist-manager action before it is recorded, so
     * "...action.EXPAND" is kept as "EXPAND".
     */
    private static final String PM = "com.studio.myappberkah.Audio380124.PlaylistManager.action.";
    /**
     * One server process is shared by every test in the class; base is read from its first output
     * line.
     */
    private static Process server;
    private static String base;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by bindable and destroyed one by one in tearDown.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Starts that deliver has no handler for, kept so tests can assert on them instead of failing.
     */
    private final List<Intent> unhandled = new ArrayList<>();
    /**
     * Short action names of manager jobs in delivery order, drained by managerJobs.
     */
    private final List<String> jobs = new ArrayList<>();
    /**
     * Null while no screen is open, so tearDown skips it after close().
     */
    private ActivityController<Audio380124> screen;
    private AudioService audio;
    private AudioCacheService cache;
    /** Where the arrays' feed and stream URLs point (the stub server unless a test says otherwise). */
    private String feedBase;
    private String streamBase;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port argument "0" lets the server choose a free port, and stderr is inherited so
        // server errors show in the test output.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/MediaServer.java", "0", "stubs/media").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Its first line: "MediaServer on http://localhost:PORT".
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        base = line.substring(line.indexOf("http://"));
    }

    @AfterClass
    public static void stopServer() {
        // Kills the child process so it does not outlive the test class.
        server.destroy();
    }

    @Before
    public void setUp() {
        // Reset every test because some tests point these at their own servers; arrays() reads
        // them only when the screen asks for an array.
        feedBase = base;
        streamBase = base;
        // Every data source reports a 1000 ms duration and no preparation delay, so a seek to 700
        // later reads back as 7 hundreds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Both services exist and are registered before any screen opens, so the screen's first
        // bind already finds them.
        audio = bindable(AudioService.class);
        cache = bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** A created service whose binder the screen gets when it binds (all binds but the cache's go to the player). */
    private <T extends android.app.Service> T bindable(Class<T> cls) {
        // create() runs onCreate, so onBind is called on a fully created service.
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        services.add(controller);
        ComponentName name = new ComponentName(app, cls);
        // The player's binder becomes the answer for binds in general, while the cache's is tied
        // to an intent for that class only.
        if (cls == AudioService.class) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(null));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), name,
                    controller.get().onBind(null));
        }
        return controller.get();
    }

    /** The app's resources with the arrays' server address replaced by the stub's. */
    private Context arrays() {
        Resources real = app.getResources();
        // Only getStringArray is overridden; every other lookup goes to the real resources'
        // assets, metrics and configuration.
        final Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Edits a copy rather than the array the real resources returned.
                String[] array = super.getStringArray(id).clone();
                for (int i = 0; i < array.length; i++) {
                    array[i] = array[i].replace("http://localhost:8080/feed", feedBase + "/feed")
                            .replace("http://localhost:8080/stream", streamBase + "/stream")
                            .replace("http://localhost:8080", base);
                }
                return array;
            }
        };
        // Every call other than getResources goes on to the application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    /**
     * Delivers the service starts the app asked for, as the system would, until none is left.
     * Robolectric lists binds among them: the cache service's bind has no action.
     */
    private void deliver() {
        // Runs pending main-thread work first so the starts it queues are already listed before
        // draining begins.
        idle();
        // Each call removes the intent it returns, so the loop also picks up starts queued by the
        // jobs it runs and ends only when none is left.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(i, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && i.getAction() != null) {
                cache.onStartCommand(i, 0, 1);
            } else if (name.equals(Audio380124_PlaylistManager.class.getName())
                    || name.equals(FileDownloader.class.getName())) {
                boolean manager = name.equals(Audio380124_PlaylistManager.class.getName());
                @SuppressWarnings("unchecked")
                ServiceController<IntentService> c = Robolectric.buildService((Class<IntentService>) (Class<?>)
                        (manager ? Audio380124_PlaylistManager.class : FileDownloader.class), i).create();
                if (manager) {
                    jobs.add(i.getAction().substring(PM.length()));
                    // The manager is given arrays(), so the arrays it reads carry the redirected
                    // server addresses.
                    TestArrays.attach(c.get(), arrays());
                }
                // onHandleIntent is protected, hence reflection; it runs on the test thread, so
                // the job finishes before the next intent is taken.
                ReflectionHelpers.callInstanceMethod(c.get(), "onHandleIntent", ClassParameter.from(Intent.class, i));
                c.destroy();
            } else {
                // Recorded rather than failed, so tests can check which starts went elsewhere.
                unhandled.add(i);
            }
            // Lets main-thread work posted by the job run before the next intent, since that work
            // may queue further starts.
            idle();
        }
    }

    /** The playlist manager jobs delivered since the last call. */
    private List<String> managerJobs() {
        // Copies and then clears, so each call reports only the jobs delivered since the previous
        // call.
        List<String> list = new ArrayList<>(jobs);
        jobs.clear();
        return list;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) {
        // Polls every 5 ms for up to 20 seconds, idling the main looper each round so results
        // posted from background threads get delivered.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Opens the screen, binds it and runs the playlist jobs it starts. */
    private Audio380124 open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, which is when it
        // binds and starts its playlist jobs.
        screen = Robolectric.buildActivity(Audio380124.class, intent).setup();
        deliver();
        return screen.get();
    }

    private void close() {
        // The following deliver runs what the screen's shutdown started; the first test sees it as
        // the leading SAVE on reopening.
        screen.pause().stop().destroy();
        screen = null;
        deliver();
    }

    /** The list, laid out tall enough to show every row. */
    private RecyclerView list() {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Measured without limits and laid out 2000 pixels tall so every row gets a child view and
        // a view holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // would end in a NullPointerException here.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        // Child order follows the on-screen order, which matches adapter order once the list shows
        // all rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String title() {
        return text(screen.get().getWindow().getDecorView(), R.id.track_title);
    }

    private void click(int id) {
        // Followed by deliver so the asserts see the result of any service start the click caused.
        screen.get().findViewById(id).performClick();
        deliver();
    }

    private void menu(int id) {
        // Calls the screen's handler directly with the item from its toolbar menu rather than
        // simulating a tap.
        screen.get().onOptionsItemSelected(menuItem(id));
        deliver();
    }

    private MenuItem menuItem(int id) {
        // Idles first so the toolbar menu is in place before the lookup.
        idle();
        return ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    private void pick(int position, int group) {
        // Builds the row's context menu the way a long press would, through createContextMenu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry in the wanted group is chosen; any later entries in that group are
            // ignored.
            if (menu.getItem(i).getGroupId() == group) {
                screen.get().onContextItemSelected(menu.getItem(i));
                deliver();
                return;
            }
        }
        fail("row " + position + " offers no group " + group);
    }

    /** The text the screen last shared. */
    private String shared() {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // share.
        Intent send = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Asks for a row's track info and waits for the dialog that shows it. */
    private View info(int position) {
        // Reset so the dialog waited for below is the one this request opens.
        ShadowDialog.reset();
        pick(position, 6);
        // The info loads off the main thread, so the dialog appears only after polling.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /**
     * Closes the track-info dialog with its button. Robolectric prepares a managed dialog only when
     * it creates it, so the dialog is also removed, which lets the next showDialog prepare it as
     * Android does.
     */
    private void close(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the dismissal runs before the dialog is removed.
        idle();
        screen.get().removeDialog(2);
    }

    @Test
    public void firstOpeningExpandsTheFeedAndSavesItRefreshExpandsAgainReopeningLoadsTheSavedList() {
        List<String> all = Arrays.asList("Episode 1: Hello", "Episode 2: Goodbye", "Stub Radio", "Remote Tone");
        open(null);
        // With no saved list the first opening loads and then expands the feed, after which the
        // list file exists.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerJobs());
        assertEquals(all, rows());
        assertTrue(app.getFileStreamPath("Audio380124_playlist.json").exists());

        // Selected without deliver so the spinner can be seen while the EXPAND job is still
        // waiting.
        screen.get().onOptionsItemSelected(menuItem(R.id.refresh));
        assertNotNull("the spinner runs", menuItem(R.id.refresh).getActionView());
        deliver();
        assertEquals(Collections.singletonList("EXPAND"), managerJobs());
        assertNull(menuItem(R.id.refresh).getActionView());
        assertEquals(all, rows());

        close();
        open(null);
        // SAVE comes from closing the screen, then LOAD and SAVE from reopening; no EXPAND runs,
        // so the list comes from the saved file.
        assertEquals(Arrays.asList("SAVE", "LOAD", "SAVE"), managerJobs());
        assertEquals(all, rows());
    }

    @Test
    public void feedUnreachableKeepsTheListAndStopsTheSpinner() throws IOException {
        open(null);
        // Takes a free loopback port and closes it at once, so connections to that port are
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        feedBase = "http://localhost:" + closed.getLocalPort();
        closed.close();
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio380124_PlaylistManager.readStatus(app));
        assertNull(menuItem(R.id.refresh).getActionView());
        // All four rows stay after the failed refresh.
        assertEquals(4, rows().size());
    }

    @Test
    public void playbackControlsAndRowTapDriveThePlayerAndTheControlsFollowIt() {
        Audio380124 a = open(null);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Episode 1: Hello", title());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(base + "/episode2.mp3", audio.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals(base + "/episode1.mp3", audio.getCurrentItem().uri);
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; with the 1000 ms duration, progress 700 puts the player
        // between 700 and 799 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        idle();
        assertEquals(7, audio.getCurrentPosition() / 100);

        // Row 3 is the remote file, which is streamed rather than played from the cache.
        row(3).performClick();
        deliver();
        assertEquals(base + "/remote.mp3", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals("Remote Tone", title());

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", title());
    }

    @Test
    public void autoPlayTrackPlaysThatTrackOnceTheSavedListHasLoaded() {
        open(null);
        close();
        // The list saved by the first opening is loaded, and the extra's value 3 picks its fourth
        // row, the remote file.
        open(new Intent(app, Audio380124.class).putExtra("AutoPlayTrack", 3));
        assertTrue(audio.isPlaying());
        assertEquals(base + "/remote.mp3", audio.getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossOpenings() {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylistMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // Both modes are restored after a close and reopen.
        close();
        open(null);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // From repeat-all, one tap on the indicator turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        open(null);
        menu(R.id.share);
        assertEquals("Listening to My App Berkah", shared());
        row(3).performClick();
        deliver();
        menu(R.id.share);
        assertEquals("Listening to Remote Tone " + base + "/remote.mp3", shared());
        // Sharing a row names that row even while another track is playing.
        pick(0, 4);
        assertEquals("Listening to Episode 1: Hello " + base + "/episode1.mp3", shared());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPageAndOfARemoteFileItsTagsAndOwnTitle() throws IOException {
        // Opens a listener connection and reads one byte before asking for info, so the status
        // page counts one listener.
        HttpURLConnection listener = (HttpURLConnection) new URL(base + "/stream").openConnection();
        try {
            listener.getInputStream().read();
            open(null);
            View info = info(2);
            assertEquals("Stub Radio\n\nstream", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\n"
                    + "Bitrate: 32 kbit/s", text(info, R.id.shoutcast_text));
            close(ShadowDialog.getLatestDialog());
        } finally {
            // Disconnected in finally so the listener is dropped even if an assert fails.
            listener.disconnect();
        }

        String remote = base + "/remote.mp3";
        // The shadow matches metadata by data source string, so the key must be exactly the URL
        // the row uses.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        View info = info(3);
        assertEquals("Remote Tone", text(info, R.id.title_text));
        assertEquals("Stub Album", text(info, R.id.album_text));
        assertEquals("Stub Artist", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("An audio file on the web.", text(info, R.id.description_text));
        // The status section stays hidden for a plain file.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aFailedStatusRequestClosesTheSpinnerAndShowsNoInfo() throws IOException {
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // Every request is answered with status 500 and no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            streamBase = "http://localhost:" + failing.getAddress().getPort();
            open(null);
            ShadowDialog.reset();
            pick(2, 6);
            // Robolectric's removeDialog forgets the dialog without dismissing it.
            await(() -> shadowOf(screen.get()).getDialogById(3) == null);
            // No AlertDialog has been shown since the reset, so no info appeared.
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void aStatusPageInAnotherFormShowsTheTitleOnlyAndIsNotAskedForAgain() throws IOException {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Held in an array so the handler, which runs on the server's own thread, can count
        // requests.
        final int[] hits = {0};
        other.createContext("/", exchange -> {
            hits[0]++;
            byte[] body = "<html><body>Not a status page</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            streamBase = "http://localhost:" + other.getAddress().getPort();
            open(null);
            // Run twice; the second time the info must be shown without asking the server again.
            for (int i = 0; i < 2; i++) {
                View info = info(2);
                assertEquals("Stub Radio", text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                close(ShadowDialog.getLatestDialog());
            }
            assertEquals(1, hits[0]);
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void aRefreshWithAnEpisodeAddedAtTheTopKeepsThePlayingMarkAndNextWithThePlayingEpisode() throws IOException {
        String feed = new String(java.nio.file.Files.readAllBytes(new File("stubs/media/feed.xml").toPath()), "UTF-8")
                .replace("{{BASE}}", base);
        // A new episode is inserted before the first existing item, so it becomes row 0.
        String grown = feed.replaceFirst("<item>", "<item><title>Episode 3: New</title>"
                + "<enclosure url=\"" + base + "/episode3.mp3\" type=\"audio/mpeg\"/></item><item>");
        // A one-element array lets the handler serve whichever feed the test swaps in later.
        final String[] served = {feed};
        HttpServer feeds = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feeds.createContext("/", exchange -> {
            byte[] body = served[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        feeds.start();
        try {
            feedBase = "http://localhost:" + feeds.getAddress().getPort();
            open(null);
            // Row 1 is Episode 2, which becomes the playing track.
            row(1).performClick();
            deliver();
            assertEquals(base + "/episode2.mp3", audio.getCurrentItem().uri);

            served[0] = grown;
            menu(R.id.refresh);
            assertEquals("Episode 3: New", rows().get(0));
            // The playing mark moves with Episode 2 from row 1 to row 2.
            assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
            assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_state).getVisibility());
            click(R.id.next);
            // Next follows the playing episode, going to the stream row after Episode 2 rather
            // than to the row after its old position.
            assertEquals(streamBase + "/stream", audio.getCurrentItem().uri);
        } finally {
            feeds.stop(0);
        }
    }

    @Test
    public void aLiveStreamIsRefusedAsASoundWhereARemoteFileGoesToSetRingtoneService() {
        // Storage is mounted and write permission granted, so only the live stream itself causes
        // the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        pick(2, 3);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertTrue(unhandled.stream().noneMatch(i -> i.getComponent().getClassName().endsWith("SetRingtoneService")));
        pick(3, 3);
        // SetRingtoneService is not handled by deliver, so its start is the last unhandled intent.
        Intent set = unhandled.get(unhandled.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(4, set.getIntExtra("com.studio.myappberkah.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void anEpisodeDownloadsPlaysFromTheCacheStaysCachedOnReopeningResetsItsProgressAndIsDeleted() {
        String episode = base + "/episode1.mp3";
        open(null);
        // A refreshed list also names its owning screen; the deferred PLAY must still name the list.
        menu(R.id.refresh);
        pick(0, 11);
        // deliver runs inside the wait because the download finishes in the background and queues
        // more starts before playback begins.
        await(() -> {
            deliver();
            return audio.isPlaying();
        });
        assertTrue(cache.isCached(episode));
        assertFalse("played from the cache", audio.isStreaming());
        // The cached file's path on local storage, checked again after deletion.
        File file = new File(cache.getFilePath(episode));
        assertTrue(file.exists());

        menu(R.id.stop);
        close();
        open(null);
        // Waits for the reopened screen's cache check so the row tap below sees its result.
        AsyncTask<?, ?, ?> check = ReflectionHelpers.getField(screen.get(), "cacheSyncTask");
        await(() -> check.getStatus() == AsyncTask.Status.FINISHED);
        row(0).performClick();
        deliver();
        assertTrue(audio.isPlaying());
        assertFalse("the reopened screen's cache check kept the download", audio.isStreaming());

        // The player sits at 600 ms while the cache holds stored positions for both episodes.
        audio.seekTo(600);
        idle();
        cache.setPlaybackPosition(episode, 600);
        cache.setPlaybackPosition(base + "/episode2.mp3", 400);
        pick(1, 18);
        // Only the picked row's stored position is cleared; the playing track stays at 6 hundreds.
        assertEquals(0, cache.getCacheItem(base + "/episode2.mp3").position);
        assertEquals("another row's reset leaves the track", 6, audio.getCurrentPosition() / 100);
        pick(0, 18);
        assertEquals(0, cache.getCacheItem(episode).position);
        // Resetting the playing row also moves the player back to the start.
        assertEquals(0, audio.getCurrentPosition() / 100);

        pick(0, 19);
        // Removal happens off the test thread, so the test polls until the cache no longer lists
        // the episode.
        await(() -> !cache.isCached(episode));
        assertFalse(file.exists());
    }
}
