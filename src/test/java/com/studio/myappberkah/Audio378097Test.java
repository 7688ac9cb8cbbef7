/*
 * Each test opens the screen through open or by hand, then drives it by clicks, menu items and
 * context-menu groups, and after each step calls deliver so that starts reach the real services
 * and their broadcasts reach the screen. Starts for other services queue in others and are read
 * with started. Static state left by a screen, such as the cache map registration and the last
 * playlist, is cleared in tearDown.
 */
package com.studio.myappberkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Audio378097 as a device opens it from the launcher. The test plays the system: it binds the
 * screen to real AudioService and AudioCacheService instances, delivers the services the screen
 * starts, and runs AsyncTasks inline. A local HTTP server plays the web: a Shoutcast status page, a
 * podcast feed and an audio file. Robolectric's MediaPlayer plays every source as a 3 s track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio378097Test {
    /**
     * Both the asset folder of this screen's tracks and the playlist path, which
     * SetRingtoneService is expected to receive as AUDIO_FOLDER.
     */
    private static final String ID = "Audio378097/playlist_844704_495624_378097";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<Intent> others = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final List<ActivityController<Audio378097>> screens = new ArrayList<>();
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio378097> controller;
    private Audio378097 screen;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Every data source prepares at once with a duration of 3000 ms, which the screen shows as
        // "0:03".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Keeps each MediaPlayer shadow so a test can check the source the latest player was
        // given.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        // AsyncTasks run on the calling thread, so status-page and info tasks finish before the
        // call that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = create(AudioService.class);
        cache = create(AudioCacheService.class);
        // Binding with this START intent or the cache intent returns the already-created service's
        // binder, so the screen talks to these same instances.
        bindable(new Intent("com.studio.myappberkah.audio.action.START", null, app, AudioService.class), player);
        bindable(new Intent(app, AudioCacheService.class), cache);
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /7.html serves a status body with 3 current, online, 7 peak, 50 max, 5 unique, 128
            // kbit/s and the song title; /feed.xml serves one episode whose enclosure points back
            // to this server; any other path serves a short audio body.
            byte[] body = (path.equals("/7.html") ? "<html><body>3,1,7,50,5,128,Artist - Song</body></html>"
                    : path.equals("/feed.xml") ? "<rss version=\"2.0\"><channel><title>Feed</title><item><title>Episode 1</title>"
                    + "<enclosure url=\"" + base + "/e1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>"
                    : "ID3 a short song").getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The screens leave the app's LocalBroadcastManager, which outlives the test.
        for (ActivityController<Audio378097> opened : screens) {
            if (!opened.get().isDestroyed()) {
                opened.pause().stop().destroy();
            }
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        server.stop(0);
        // The registered cache map and the last playlist are static and would otherwise leak into
        // the next test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Audio378097_PlaylistManager.setLastPlaylist(null);
    }

    private <T extends Service> T create(Class<T> cls) {
        ServiceController<T> service = Robolectric.buildService(cls).create();
        services.add(service);
        return service.get();
    }

    private void bindable(Intent intent, Service service) {
        // Answers a bind for this intent with the service's real onBind result.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private void open(Intent intent) {
        // setup takes the activity through create, start and resume before deliver runs whatever
        // it queued.
        controller = Robolectric.buildActivity(Audio378097.class, intent).setup();
        screens.add(controller);
        screen = controller.get();
        deliver();
    }

    private Intent launch() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Delivers the starts the screen asked of the player and the cache, as the system would; the
     * others are kept in others. Bind intents, which Robolectric also lists, are skipped.
     */
    private void deliver() {
        // Idles first so work the screen posted gets to queue its starts before they are drained.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String cls = intent.getComponent().getClassName();
            if (cls.equals(AudioService.class.getName())) {
                // AudioService starts are passed straight to the bound player with start id 1.
                player.onStartCommand(intent, 0, 1);
            } else if (cls.equals(AudioCacheService.class.getName())) {
                // Cache starts without an action are not commands and are skipped.
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                others.add(intent);
            }
            // Idles after each start so the broadcasts it triggers reach the screen before the
            // next start is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next start of cls that the screen or a service asked for, with the ones before it dropped. */
    private Intent started(Class<?> cls) {
        deliver();
        while (!others.isEmpty()) {
            Intent intent = others.remove(0);
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to 20 s, delivering starts on each pass, for work that runs on
        // real threads such as a download.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            deliver();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Lays the list out by hand at 480x800 so its rows exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Each row as its title and, on the current track, "> " playing or "|| " paused. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView state = (ImageView) row.findViewById(R.id.row_state);
            // An empty mark means the state icon is hidden, i.e. the row is not the current track.
            String mark = state.getVisibility() != View.VISIBLE ? "" : icon(state) == R.drawable.ic_row_playing ? "> " : "|| ";
            rows.add(mark + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        return rows;
    }

    /** The row's context menu as a long press builds it: group = action, item id = row. */
    private Menu rowMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu runs the row's own context-menu setup, which fills the builder as a
        // long press would.
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(int position) {
        Menu menu = rowMenu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the row's context-menu action of the given group. */
    private void choose(int position, int group) {
        Menu menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The item id must be the row's position, which is how the screen tells which row
                // an action is for.
                assertEquals(position, menu.getItem(i).getItemId());
                screen.onContextItemSelected(menu.getItem(i));
                deliver();
                return;
            }
        }
        // Reaching this point means the row offers no action of the group; the failure lists the
        // groups it does offer.
        fail("no group " + group + " in " + groups(position));
    }

    private String sent() {
        // The share must be a plain-text ACTION_SEND; only its text is returned for checking.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * A list of the screen's id (web tracks, titles as descriptions) that the player holds from an
     * earlier visit, as a saved copy brings it; the screen takes it over when it binds.
     */
    private void playerHolds(String[] files, String[] titles, String[] types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = ID;
        player.setPlaylist(builder.addTracks(TestArrays.context(app, files, titles, titles, types),
                TestArrays.FILES, TestArrays.TITLES, TestArrays.DESCRIPTIONS, TestArrays.TYPES).build());
    }

    private void playerHoldsWebList() {
        // One live stream and one web file, both on the local server, so status-page and download
        // paths can be used.
        playerHolds(new String[] {base + "/stream", base + "/song.mp3"}, new String[] {"Radio", "Song"},
                new String[] {"shoutcast", "remote"});
    }

    @Test
    public void refreshExpandsAnExpandableListAgainWhileTheSpinnerTurns() {
        Resources real = app.getResources();
        final Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Replaces only the four track arrays: an asset plus a podcast feed on the local
                // server.
                return id == R.array.Audio378097_track_files ? new String[] {"morning_bell.mp3", base + "/feed.xml"}
                        : id == R.array.Audio378097_track_titles ? new String[] {"Morning Bell", "Feed"}
                        : id == R.array.Audio378097_track_descriptions ? new String[] {"", ""}
                        : id == R.array.Audio378097_track_types ? new String[] {"asset", "podcast"} : super.getStringArray(id);
            }
        };
        // Its own views are inflated with classes of the app's class loader, as the real resources do.
        ReflectionHelpers.setField(res, "mClassLoader", real.getClassLoader());
        // The playlist manager is created by the test and run by hand through onHandleIntent,
        // using the overridden resources.
        Audio378097_PlaylistManager manager = create(Audio378097_PlaylistManager.class);
        TestArrays.attach(manager, new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        });
        controller = Robolectric.buildActivity(Audio378097.class, launch());
        screens.add(controller);
        // The resources are set before setup so the screen inflates with the overridden arrays
        // from the start.
        ReflectionHelpers.setField(ContextThemeWrapper.class, controller.get(), "mResources", res);
        controller.setup();
        screen = controller.get();
        // The first start loads the list; handling it produces a second start with ACTION_EXPAND
        // for the feed.
        manager.onHandleIntent(started(Audio378097_PlaylistManager.class));
        Intent expand = started(Audio378097_PlaylistManager.class);
        assertEquals(Audio378097_PlaylistManager.ACTION_EXPAND, expand.getAction());
        manager.onHandleIntent(expand);
        deliver();
        // The feed row has been replaced by its single episode.
        assertEquals(Arrays.asList("Morning Bell", "Episode 1"), rows());

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        menu(R.id.refresh);
        // While the reload runs, the refresh item shows a ProgressBar as its action view; it is
        // removed once the manager has handled the start.
        assertTrue("the spinner turns", refresh.getActionView() instanceof ProgressBar);
        manager.onHandleIntent(started(Audio378097_PlaylistManager.class));
        deliver();
        assertNull(refresh.getActionView());
        // The reloaded list is expanded again, so the episode is back instead of the feed.
        assertEquals(Arrays.asList("Morning Bell", "Episode 1"), rows());
    }

    @Test
    public void opensWithItsTitleAndTracksAndBindsThePlayerAndTheCache() {
        open(launch());

        assertEquals("Sounds", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("Morning Bell", "Low Hum", "Two Tones"), rows());
        // With nothing played yet the screen shows "No track", a zero total time and a disabled
        // seek bar.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals("the list is handed to the idle player", 3, player.getPlaylist().size());
        assertNotNull("the shared cache file is selected", AudioCacheService.getCacheMap("audio_cache.dat"));

        controller.pause().stop().destroy();
        // Destroying the screen unbinds both the player and the cache connection.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void controlsDriveThePlayerAndFollowItsBroadcasts() {
        open(launch());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Morning Bell", text(R.id.track_title));
        // The total time is the fixed 3000 ms duration formatted.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("> Morning Bell", rows().get(0));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user-made move to 2000 ms seeks the player, and the current time reads 2 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, player.getCurrentPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("|| Morning Bell", rows().get(0));
        // While paused the current time blinks, toggling every 500 ms.
        assertFalse("the time blinks", shown(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));

        click(R.id.next);
        assertEquals("Low Hum", text(R.id.track_title));
        assertTrue(player.isPlaying() && shown(R.id.time_current));
        click(R.id.prev);
        assertEquals("Morning Bell", player.getCurrentItem().title);

        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Stopping clears the title to empty, not to "No track".
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackExtraAndARowTapPlayThatTrack() {
        // AutoPlayTrack is a zero-based index, so 2 starts the third track as soon as the screen
        // opens.
        open(launch().putExtra("AutoPlayTrack", 2));
        assertEquals("Two Tones", player.getCurrentItem().title);
        assertEquals(Arrays.asList("Morning Bell", "Low Hum", "> Two Tones"), rows());

        // Tapping a row plays it and moves the playing mark to it.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        deliver();
        assertEquals("Low Hum", text(R.id.track_title));
        assertEquals(Arrays.asList("Morning Bell", "> Low Hum", "Two Tones"), rows());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossOpenings() {
        open(launch());
        click(R.id.indicator_shuffle);
        // Each indicator tap steps its mode and announces it with a toast; the repeat icon changes
        // with the mode.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylistMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon((ImageView) screen.findViewById(R.id.indicator_repeat)));
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.getPlaylistMode());
        controller.pause().stop().destroy();
        // Clears the player's list so the reopened screen finds an idle player, as on a fresh
        // start.
        player.setPlaylist(null);

        open(launch());
        // The last modes chosen from the menu are restored and shown on both the indicator and the
        // checked menu items.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon((ImageView) screen.findViewById(R.id.indicator_repeat)));
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARowSendsText() {
        open(launch());
        menu(R.id.share);
        // With no current track, the share text names the app; group 4 shares the chosen row, and
        // after play the menu shares the current track.
        assertEquals("Listening to My App Berkah", sent());
        choose(1, 4);
        assertEquals("Listening to Low Hum", sent());
        click(R.id.play);
        menu(R.id.share);
        assertEquals("Listening to Morning Bell", sent());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsDetailsAndSurvivesARotation() {
        open(launch());
        choose(0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        assertEquals("Morning Bell", text(info, R.id.title_text));
        assertEquals("A bright tone of two seconds.", text(info, R.id.description_text));
        // An asset has no stream figures, so the Shoutcast text stays hidden, which text reports
        // as null.
        assertNull(text(info, R.id.shoutcast_text));

        // After recreate the dialog is shown again with the same contents.
        controller.recreate();
        screen = controller.get();
        deliver();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Morning Bell", text(info, R.id.title_text));
        assertEquals("A bright tone of two seconds.", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamInfoComesFromItsStatusPageAndTheStreamIsNoSound() {
        playerHoldsWebList();
        open(launch());
        assertEquals(Arrays.asList("Radio", "Song"), rows());
        choose(0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        // The title carries the song from the status page; the figures come from the same page,
        // with 1 shown as online.
        assertEquals("Radio\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 50\n"
                + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
        assertEquals("Radio", text(info, R.id.description_text));

        // Storage is mounted and the permission granted, so the refusal below can only be because
        // the track is a live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, 2);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        // The live stream is refused before any SetRingtoneService start is queued.
        assertNull(started(SetRingtoneService.class));
    }

    @Test
    public void soundsAreSetThroughThePermissionStepsAndSetRingtoneService() {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS is denied, so group 1, the ringtone, first asks for it with a dialog.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(launch());
        choose(0, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set this sound, allow the app to modify system settings.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        deliver();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The positive button opens the system settings page for this package, waiting for a
        // result.
        assertEquals("package:com.studio.myappberkah", settings.intent.getDataString());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the setting is allowed and the result returned, the screen moves on to asking for
        // storage.
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent job = started(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, job.getIntExtra("com.studio.myappberkah.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(ID, job.getStringExtra("com.studio.myappberkah.SetRingtoneService.AUDIO_FOLDER"));
        // Runs the queued job directly and checks that a default ringtone is now set.
        Robolectric.buildService(SetRingtoneService.class, job).create().get().onHandleIntent(job);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both grants in place, notification and alarm sounds go straight to the service.
        choose(1, 2);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started(SetRingtoneService.class)
                .getIntExtra("com.studio.myappberkah.SetRingtoneService.RINGTONE_TYPE", -1));
        choose(2, 3);
        assertEquals("Two Tones", started(SetRingtoneService.class)
                .<AudioItem>getParcelableExtra("com.studio.myappberkah.SetRingtoneService.AUDIO_ITEM").title);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, 3);
        // Without external storage the request ends in a toast and nothing is started.
        assertEquals("Unable to set the alarm sound: there is no external storage.", ShadowToast.getTextOfLatestToast());
        assertNull(started(SetRingtoneService.class));
    }

    @Test
    public void rowCacheActionsGoThroughAudioCacheService() throws InterruptedException {
        playerHoldsWebList();
        open(launch());
        String uri = base + "/song.mp3";
        // A live stream row offers no group 12 download action.
        assertFalse("a live stream has no cache actions", groups(0).contains(12));
        choose(1, 4);
        // Sharing a web file adds its uri after the title.
        assertEquals("Listening to Song " + uri, sent());

        // Group 11 starts a FileDownloader job, run here by hand, whose completion leads to
        // playback.
        choose(1, 11);
        Intent download = started(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, download).create().get().onStartCommand(download, 0, 1);
        await(() -> player.isPlaying());
        String file = cache.getFilePath(uri);
        assertTrue(new File(file).exists());
        // The player plays the local copy, not the web address.
        assertEquals("it plays the downloaded file", DataSource.toDataSource(file), players.get(players.size() - 1).getDataSource());
        assertEquals("> Song", rows().get(1));
        // Restarting the screen rebinds and syncs the cache, which must keep the file and mark it
        // as playing.
        controller.pause().stop().restart().resume();
        deliver();
        assertTrue("the cache sync on rebinding keeps the download", cache.isCached(uri));
        assertEquals("and marks it playing", CacheItem.CacheStatus.PLAYING, cache.getCacheItem(uri).status);

        cache.setPlaybackPosition(uri, 5000);
        player.seekTo(2000);
        // Group 18 resets both the player position and the saved cache position to 0.
        choose(1, 18);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, cache.getCacheItem(uri).position);

        // Group 19 deletes the download on a background thread, hence the wait for the file to go.
        choose(1, 19);
        await(() -> !new File(file).exists());
        assertFalse(cache.isCached(uri));

        choose(1, 12);
        assertNotNull(started(FileDownloader.class));
        // While a download runs, the row offers group 13, which sends FileDownloader a CANCEL
        // start.
        assertTrue(groups(1).contains(13));
        choose(1, 13);
        assertEquals("com.studio.myappberkah.FileDownloader.action.CANCEL", started(FileDownloader.class).getAction());
    }

    @Test
    public void goToCurrentTrackBringsItsRowIntoViewOrSaysThereIsNoneAndAboutOpensFromTheMenu() {
        open(launch());
        menu(R.id.goto_current_track);
        // With no current track the item only shows a toast.
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        deliver();
        // A list one row tall shows row 0 until the item brings the current row into view (laid
        // out here before the window's own layout pass would show every row again).
        RecyclerView list = list();
        int rowHeight = list.getChildAt(0).getHeight();
        ShadowToast.reset();
        // The first pass, before the menu item, shows row 0; the second pass, after it, must show
        // row 2, with no toast.
        for (int expected : new int[] {0, 2}) {
            if (expected == 2) {
                shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rowHeight, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, rowHeight);
            assertEquals(expected, list.getChildAdapterPosition(list.getChildAt(0)));
        }
        assertEquals(0, ShadowToast.shownToastCount());

        menu(R.id.about);
        // About opens AndromoAboutActivity.
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheManagerStillLoadingThereIsNoPlaylistYet() {
        // A LOADING status stored by the playlist manager leaves the screen without a list, so
        // controls report that there is none.
        app.getSharedPreferences("com.studio.myappberkah.Audio378097.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        open(launch());
        assertEquals(0, rows().size());
        click(R.id.next);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }
}
