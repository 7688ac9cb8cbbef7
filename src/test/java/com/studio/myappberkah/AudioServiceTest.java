/*
 * Drives AudioService by calling onStartCommand directly on a Robolectric service, then checks the
 * state broadcasts, the player's source, the notification and the playlist position that follow. A
 * local-broadcast receiver appends each STATE_CHANGED state or ERROR message to a shared list.
 * broadcasts() idles the main looper so queued broadcasts and MediaPlayer callbacks run before
 * that list is read and cleared. A create listener records every shadowed MediaPlayer, so the last
 * one shows which source was set. setUp creates the service; tearDown destroys it and clears the
 * registered cache map, so a cached track does not leak into later tests.
 */
package com.studio.myappberkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * AudioService as the screens drive it, with Robolectric's MediaPlayer playing every source as a
 * one-second track. No source is fetched, so the track URLs name no server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action, extra and broadcast names are built by appending a suffix to these prefixes.
     */
    private static final String ACTION = "com.studio.myappberkah.audio.action.";
    private static final String X = "com.studio.myappberkah.extra.";
    private static final String B = "com.studio.myappberkah.broadcast.";
    /**
     * Three remote tracks, so next, previous and the end of the list can each be reached. Every
     * source lasts one second, so idling 1100 ms plays a track to its end.
     */
    private static final String[] TRACKS = {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver and drained by broadcasts(), so each assertion
     * sees only what the last step caused.
     */
    private final List<String> got = new ArrayList<>();
    /**
     * Every MediaPlayer shadow created since setUp, in creation order. source() reads the last
     * one, and the list's size shows whether a resume reused the player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the broadcast prefix so the two suffixes the filter admits can be compared
            // directly.
            String action = intent.getAction().substring(B.length());
            if (action.equals("STATE_CHANGED")) {
                got.add(intent.getStringExtra(X + "STATE"));
            } else if (action.equals("ERROR")) {
                got.add("ERROR " + intent.getStringExtra(X + "ERROR_MESSAGE"));
            }
        }
    };

    @Before
    public void setUp() {
        // Every data source reports a 1000 ms duration; getDuration() returns it, and the
        // idleFor(1100) steps outlast it to trigger completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered before the service exists, so the player it creates on the first PLAY is
        // captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        filter.addAction(B + "ERROR");
        // LocalBroadcastManager matches an intent only if every category it carries is in the
        // filter, so this admits intents sent with DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // create() runs only onCreate; commands are delivered by calling onStartCommand directly,
        // so nothing waits on a start queue.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Clears the static cache map a test may have registered, so later tests do not see a
        // downloaded track.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private Playlist playlist() {
        // Sequential order, so PLAY, next and previous move by index and the expected sources can
        // be named.
        return PlaylistTest.build(app, Playlist.PlaylistMode.SEQUENTIAL, TRACKS);
    }

    private void send(String action, int index) {
        // Sends a command carrying the track index extra; the start id stays 1 because the call
        // goes straight to onStartCommand.
        service.onStartCommand(new Intent(ACTION + action).putExtra(X + "TRACK_INDEX", index), 0, 1);
    }

    /** The states and errors broadcast since the last call. */
    private List<String> broadcasts() {
        // Idling runs the posted broadcasts and the shadow player's prepare and start callbacks,
        // which would otherwise still be queued.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> list = new ArrayList<>(got);
        got.clear();
        return list;
    }

    private String source() {
        // The last created player is the one in use; its data source string is compared with
        // DataSource.toDataSource of the expected path.
        return players.get(players.size() - 1).getDataSource().toString();
    }

    @Test
    public void playPauseResumeNextPreviousAndStop() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        send("PLAY", 1);
        // A fresh PLAY prepares and then plays; both states arrive only after broadcasts() idles
        // the looper.
        assertEquals(Arrays.asList("Preparing", "Playing"), broadcasts());
        // Streaming is reported because track 1 plays from its http URL, not from a cached file.
        assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
        assertEquals(DataSource.toDataSource(TRACKS[1]).toString(), source());
        // build() uses each file as its own title, so the now-playing text is the URL.
        assertEquals(TRACKS[1], service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // The service writes its state back into the playlist, where the adapter reads it to draw
        // the row icon.
        assertEquals(AudioService.PlayerState.Playing, playlist.state);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's content intent reopens the Audio378097 screen with
        // fromNotification set.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.studio.myappberkah.Audio378097", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        assertEquals(Collections.singletonList("Paused"), broadcasts());
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        send("PLAY", 1);
        assertEquals(Collections.singletonList("Playing"), broadcasts());
        // Resuming the same index sends only Playing, with no Preparing, and creates no second
        // player.
        assertEquals(1, players.size());

        service.onStartCommand(new Intent(service.getNextAction()), 0, 3);
        // Next from index 1 prepares index 2; previous then returns to index 1 with a new prepare.
        assertEquals(Arrays.asList("Preparing", "Playing"), broadcasts());
        assertEquals(DataSource.toDataSource(TRACKS[2]).toString(), source());
        service.onStartCommand(new Intent(service.getPreviousAction()), 0, 4);
        assertEquals(Arrays.asList("Preparing", "Playing"), broadcasts());
        assertEquals(1, playlist.getCurrentIndex());

        service.onStartCommand(new Intent(service.getStopAction()), 0, 5);
        assertEquals(Collections.singletonList("Stopped"), broadcasts());
        assertTrue(service.isStopped() && !service.isPrepared());
        // After stop, the position is -1 rather than 0, because nothing is prepared.
        assertEquals(-1, service.getCurrentPosition());
    }

    /** What follows the end of a track: repeat off stops, one track repeats, all tracks go round. */
    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        send("PLAY", 2);
        // Discards this PLAY's Preparing and Playing, so only the completion's broadcasts are
        // checked.
        broadcasts();
        // Index 2 is the last track and repeat is off, so completing it stops playback instead of
        // advancing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Collections.singletonList("Stopped"), broadcasts());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With ONE_TRACK, completion re-prepares index 0, giving a second Preparing/Playing pair
        // and leaving the index at 0.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), broadcasts());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With ALL_TRACKS, completing index 2 wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(DataSource.toDataSource(TRACKS[0]).toString(), source());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        // Index -1 together with PLAY -1 lets the service pick the first track of the shuffled
        // order.
        playlist.setCurrentIndex(-1);
        send("PLAY", -1);
        Set<Integer> played = new HashSet<>();
        // Each of the three tracks must play once with none repeated; after the third completes,
        // repeat OFF stops the service.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(played.add(playlist.getCurrentIndex()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        assertTrue(service.isStopped());
    }

    @Test
    public void cachedTrackPlaysFromItsFile() throws IOException {
        File file = new File(app.getFilesDir(), "b.mp3");
        // An empty file is enough, because the shadow player treats any source as a one-second
        // track.
        new FileOutputStream(file).close();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(TRACKS[1], file.getAbsolutePath());
        map.setDownloaded(TRACKS[1], true);
        // Registered under the file name the cache service uses, so the service resolves TRACKS[1]
        // to the local file.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);

        service.setPlaylist(playlist());
        send("PLAY", 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), broadcasts());
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()).toString(), source());
        // Playing from the cached file does not count as streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void failingSourceIsReportedAsAnError() {
        // Setting TRACKS[0] as a source throws, so the PLAY for index 0 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACKS[0]), new IOException("refused"));
        service.setPlaylist(playlist());
        send("PLAY", 1);
        send("PLAY", 0);
        // Both PLAYs are sent before the looper idles, so the list holds everything from the pair,
        // ending with Stopped and then the error naming the failing URL.
        assertEquals(Arrays.asList("Preparing", "Stopped", "ERROR Unable to play " + TRACKS[0]), broadcasts());
        assertFalse(service.isPrepared());
    }

    /**
     * The PLAY a finished download fires when the service holds no list: it loads the list first.
     * Without a saved list it gives up with an error.
     */
    @Test
    public void deferredPlayLoadsItsPlaylistFirst() throws IOException {
        // The prefix ties the PLAY to Audio378097_PlaylistManager, which the service starts to
        // load the named list.
        String prefix = Audio378097_PlaylistManager.getActionPrefix();
        // Carries the list id, the manager prefix, the title used in the error message, and a
        // PendingIntent that loads deferred.json.
        Intent play = new Intent(ACTION + "PLAY")
                .putExtra(X + "TRACK_INDEX", 2)
                .putExtra(X + "PLAYLIST_ID", "Test/playlist_1")
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", prefix)
                .putExtra(X + "TITLE", "c")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                        Audio378097_PlaylistManager.createLoadIntent(app, "deferred.json"), 0));
        // The manager is an IntentService; its onHandleIntent is invoked by reflection, so the
        // load runs synchronously on the test thread.
        ServiceController<Audio378097_PlaylistManager> manager = Robolectric.buildService(Audio378097_PlaylistManager.class).create();

        // The service holds no list, so instead of playing it starts the load intent.
        service.onStartCommand(play, 0, 1);
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(prefix + "action.LOAD", load.getAction());
        ReflectionHelpers.callInstanceMethod(manager.get(), "onHandleIntent", ClassParameter.from(Intent.class, load));
        // No deferred.json has been saved yet, so the load fails and the service reports the title
        // it was given.
        assertEquals(Collections.singletonList("ERROR Unable to play c: its playlist could not be loaded"), broadcasts());

        // Saving the list first makes the second attempt load it and then play index 2.
        new Playlist.PlaylistLoader(playlist()).save(app, "deferred.json");
        service.onStartCommand(play, 0, 2);
        ReflectionHelpers.callInstanceMethod(manager.get(), "onHandleIntent",
                ClassParameter.from(Intent.class, shadowOf(app).getNextStartedService()));
        assertEquals(Arrays.asList("Preparing", "Playing"), broadcasts());
        // The loaded list takes the id carried by the PLAY intent.
        assertEquals("Test/playlist_1", service.getPlaylist().playlistId);
        assertEquals(DataSource.toDataSource(TRACKS[2]).toString(), source());
        manager.destroy();
    }
}
