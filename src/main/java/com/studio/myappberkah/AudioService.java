/*
 * onStartCommand turns each action into a call to play, pause, stop or startTrack. startTrack
 * builds a fresh MediaPlayer and prepares it asynchronously, and the prepared listener then calls
 * resume to start the sound. The playlist decides the track order through next and previous.
 * setState copies every state into the playlist and sends it as a STATE_CHANGED broadcast. All
 * work runs on the main thread: the static onPlaylistLoaded posts to the handler, so the
 * pending-PLAY fields are only touched there.
 */
package com.studio.myappberkah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Screens bind to it through ServiceBinder (the
 * bind intent's action, audio.action.START, asks for nothing more) to read its state, hand it
 * their list with setPlaylist, and start it with the actions below. It tells them what happens
 * through local broadcasts, and runs in the foreground while playing.
 *
 * An asset is read from the playlist's folder in the assets, a track that AudioCacheService has
 * downloaded from its local file, and anything else is streamed from its URL.
 */
public class AudioService extends Service {

    /** The names are sent as the STATE extra, so they must stay as they are. */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * These are private, and screens build their intents from the get...Action methods below.
     */
    private static final String ACTION_PLAY = "com.studio.myappberkah.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.studio.myappberkah.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.studio.myappberkah.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.studio.myappberkah.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.studio.myappberkah.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.studio.myappberkah.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.studio.myappberkah.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.studio.myappberkah.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.studio.myappberkah.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.studio.myappberkah.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.studio.myappberkah.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.studio.myappberkah.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.studio.myappberkah.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.studio.myappberkah.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.studio.myappberkah.extra.ERROR_MESSAGE";
    /** The playlist manager's extra that names the status of a failed job. */
    private static final String EXTRA_MANAGER_STATUS = "com.studio.myappberkah.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_STATE_CHANGED = "com.studio.myappberkah.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.studio.myappberkah.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.studio.myappberkah.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.studio.myappberkah.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.studio.myappberkah.broadcast.ERROR";

    /** The cache file the screens make AudioCacheService use; its map is registered under it. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The player notification's channel, created in onCreate on Android 8 and later.
     */
    private static final String CHANNEL_ID = "audio_player";

    /** The created instance, for the playlist managers' static calls. */
    private static volatile AudioService running;

    /** Where the next track starts, in milliseconds; used once, then back to 0. */
    public int startPosition;

    /**
     * Bound to the main looper, so callbacks from worker threads are carried over to the thread
     * that owns all of this service's fields.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private Playlist playlist;
    /**
     * Every change goes through setState, so the playlist and the broadcasts never disagree with
     * it.
     */
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and releasePlayer. It guards every call that needs a prepared
     * player: position, duration, seek and start.
     */
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText;
    /**
     * Taken from the last start intent that carried PLAYER_TYPE, and sent with every
     * STATE_CHANGED.
     */
    private int playerType;
    /** Resume when the audio focus comes back after a short loss that paused the track. */
    private boolean autoResume;

    /** A PLAY for a playlist this service does not hold waits here until the list is loaded. */
    private String pendingPlaylistId;
    /**
     * -1 means play whatever play() picks once the list arrives.
     */
    private int pendingIndex = -1;
    private String pendingTitle;
    /**
     * Registered only while a wait with a manager prefix is pending; cancelWait unregisters it.
     */
    private BroadcastReceiver pendingReceiver;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A gain resumes only after a short loss paused the track. A full LOSS pauses and
            // forgets any resume, and any other change, a transient loss or a duck alike, pauses
            // only while playing and marks the track for resuming.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (autoResume) {
                    autoResume = false;
                    resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                autoResume = false;
                pause();
            } else if (state == PlayerState.Playing) {
                pause();
                // Set after pause, so only a track this listener actually paused is resumed on the
                // next gain.
                autoResume = true;
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Ignores a callback from a player that startTrack has already replaced.
            if (mp != player) {
                return;
            }
            prepared = true;
            // The offset is applied once, then reset to 0 so the next track starts at its
            // beginning; a startPosition of 30000 begins 30 seconds in.
            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            startPosition = 0;
            resume();
        }
    };

    /**
     * The playlist's repeat and shuffle modes choose what follows; after the last track with
     * repeat off the player stops.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // With COMPLETION, the playlist applies its repeat and shuffle modes; -1 means nothing
            // follows.
            int next = playlist != null ? playlist.next(Playlist.AdvanceSource.COMPLETION) : -1;
            if (next >= 0) {
                startTrack(next);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail();
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener afterwards.
            return true;
        }
    };

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it loaded. A PLAY that
     * waits for this list plays once it is here.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, since onDestroy can set running to null at any moment.
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The check runs when the post executes, not when the list arrived. A STOP or
                    // another PLAY in between clears or replaces pendingPlaylistId, and the late
                    // list is then ignored.
                    if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
                        // The index is read before cancelWait resets it to -1.
                        int index = service.pendingIndex;
                        service.cancelWait();
                        service.setPlaylist(loaded);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager, on its worker thread, with a list it has just expanded.
     * Nothing to do here: the screens hand their list to this service with setPlaylist when they
     * play it, and an expanded list names its owning screen itself.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        nowPlayingText = getString(R.string.no_track);
        // Notification channels exist only from Android 8; creating one again with the same id
        // does nothing new.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set last, so static callers only ever see a fully set-up service.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so onPlaylistLoaded stops posting to this instance.
        running = null;
        cancelWait();
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // An intent without the extra keeps the last player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // -1 when the PLAY names no track, in which case play() picks the current or the
                // first track.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // A PLAY that names a list this service does not hold waits for that list to load.
                // A PLAY with no id, or with the id of the held list, plays the held list at once.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                    waitForPlaylist(intent, playlistId, index);
                } else {
                    cancelWait();
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // previous and next return -1 when there is no track to move to, and then nothing
                // changes.
                if (playlist != null && playlist.previous() >= 0) {
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceSource.MANUAL) >= 0) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }
        // With NOT_STICKY the system does not restart the service after killing it, so
        // onStartCommand never has to recover a lost request.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list without starting or stopping anything.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            // The new list is given the current state, so it shows whether the player is running
            // even before the next change.
            playlist.state = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, the modes read as OFF and SEQUENTIAL, and setting a mode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * The track last given to the player, or null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * The player holds a prepared track, so its duration and position are known.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The track is read from the network, not from the assets or the cache.
     */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** -1 when no track is prepared. */
    public int getCurrentPosition() {
        // player is never null while prepared is true, because releasePlayer clears both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // Ignored before preparation. Listeners hear the requested position, not one read back
            // from the player.
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * An index with no track plays the current track, or without one the first of the play order.
     * The track the player is paused on resumes, and the one it is playing goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.audio_error_no_tracks));
            return;
        }
        // With 5 tracks and an index of -1, a valid current index of 2 plays track 2. If the
        // current index is also invalid, it is reset to -1 and next(MANUAL) picks the first track
        // of the play order.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : -1;
            if (index < 0) {
                playlist.setCurrentIndex(-1);
                index = playlist.next(Playlist.AdvanceSource.MANUAL);
            }
        }
        // The same track is already loaded, so it resumes instead of restarting; resume does
        // nothing while it is already Playing.
        if (prepared && playlist.getItem(index).matches(currentItem)
                && (state == PlayerState.Paused || state == PlayerState.Playing)) {
            playlist.setCurrentIndex(index);
            resume();
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // The old player is released first, so its late callbacks fail the mp == player check, and
        // prepared stays false until the new player is ready.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // An empty or missing title falls back to the uri.
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or missing folder
                // opens the uri as it stands.
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns, and in finally, so it
                    // is also closed when setDataSource throws.
                    afd.close();
                }
            } else {
                // Only REMOTE items are looked up in the cache. A miss streams from the uri and
                // sets streaming.
                String cachedPath = currentItem.isCacheable() ? getCachedPath(currentItem.uri) : null;
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    streaming = true;
                    player.setDataSource(currentItem.uri);
                }
            }
            // Returns at once. The prepared listener starts playback later, and load failures
            // arrive through the error listener.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
            // Returning here means no TRACK_CHANGED or text broadcast goes out for a track that
            // never loaded.
            return;
        }

        Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        Intent textChanged = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(textChanged);
        // Preparing is announced last, so receivers already have the new index and text when the
        // state changes.
        setState(PlayerState.Preparing);
    }

    /**
     * The local file of a track the cache has downloaded, or null when it has none.
     */
    private String getCachedPath(String uri) {
        // Only the map registered under CACHE_FILENAME is consulted; with no map registered, every
        // track streams.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null && map.isCached(uri)) {
            String path = map.getFilePath(uri);
            // A deleted file falls back to streaming even while the map still marks the track
            // downloaded.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void resume() {
        if (prepared && state != PlayerState.Playing) {
            // Focus is requested on every resume, and focusListener handles later losses.
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(PlayerState.Playing);
            // The service is in the foreground only while playing; pause and stop take the
            // notification down again.
            startForeground(R.id.audio_player_notification, buildNotification());
        }
    }

    private void pause() {
        if (prepared && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            // true also removes the notification, so a paused player shows none.
            stopForeground(true);
        }
    }

    /**
     * Also drops a PLAY that waits for its playlist.
     */
    private void stop() {
        cancelWait();
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        stopForeground(true);
        // The state is broadcast only on a real change, so repeated stops stay quiet.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        // stopSelf ends the started service; clients still bound keep it alive until they unbind.
        stopSelf();
    }

    /**
     * The current track cannot be played: the player stops and says so.
     */
    private void fail() {
        String text = nowPlayingText;
        stop();
        // The error comes after stop, so receivers have already seen Stopped.
        broadcastError(getString(R.string.audio_error_unable_to_play, text));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so the flags never outlive it.
        prepared = false;
        streaming = false;
    }

    /**
     * Fires the PLAY's load intent and keeps the track until onPlaylistLoaded brings the list. A
     * failed load, told by the manager whose prefix came with the PLAY, drops it with an error; so
     * do STOP and a later PLAY.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Any earlier wait is dropped first, so at most one receiver is ever registered.
        cancelWait();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        if (prefix != null) {
            // For a prefix P, the receiver listens for P + "broadcast.PLAYLIST_NOT_LOADED" and P +
            // "broadcast.ERROR". Without a prefix, no failure is heard and only STOP or a later
            // PLAY ends the wait.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent result) {
                    String status = result.getStringExtra(EXTRA_MANAGER_STATUS);
                    // PLAYLIST_NOT_LOADED always fails the wait. An ERROR fails it only when its
                    // status says loading failed or was cancelled, so errors of the manager's
                    // other jobs are ignored.
                    if (result.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")
                            || PlaylistStatus.ERROR_LOADING.name().equals(status)
                            || PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                        failWait();
                    }
                }
            };
            broadcastManager.registerReceiver(pendingReceiver, filter);
        }
        try {
            // A missing load intent, or one that has been cancelled, fails the wait at once.
            if (loadIntent != null) {
                loadIntent.send();
            } else {
                failWait();
            }
        } catch (PendingIntent.CanceledException e) {
            failWait();
        }
    }

    private void failWait() {
        // The title is read before cancelWait clears it, so the message can name the track.
        String title = pendingTitle;
        cancelWait();
        broadcastError(title != null ? getString(R.string.audio_error_track_not_loaded, title)
                : getString(R.string.audio_error_playlist_not_loaded));
    }

    private void cancelWait() {
        pendingPlaylistId = null;
        pendingIndex = -1;
        pendingTitle = null;
        if (pendingReceiver != null) {
            // Set to null after unregistering, so a second cancel does not unregister it again.
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist copy lets screens read the state from the list alone.
            playlist.state = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT as well, since an intent matches only a
        // filter that holds all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Tapping it opens the playlist's screen, or the app's start screen for a list that names none.
     */
    private Notification buildNotification() {
        Intent open;
        if (playlist != null && playlist.ownerClassName != null) {
            open = new Intent().setClassName(this, playlist.ownerClassName);
        } else {
            // This can be null, in which case the notification gets no tap action.
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (open != null) {
            open.putExtra("fromNotification", true);
            // NEW_TASK is required to start an activity from outside one; SINGLE_TOP reuses the
            // screen when it is already on top.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and FLAG_UPDATE_CURRENT, every rebuild updates the one shared
            // PendingIntent to the latest target and extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
