package com.studio.myappberkah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager can load, expand and save playlists in a background thread.
 *
 * The status of this Service is saved to shared preferences so that it can be read
 * by other classes.
 */
public class Audio380124_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD_PLAYLIST = "com.studio.myappberkah.Audio380124.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.studio.myappberkah.Audio380124.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.studio.myappberkah.Audio380124.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST_LOADER = "com.studio.myappberkah.Audio380124.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.studio.myappberkah.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_PLAYLIST_AGE = "com.studio.myappberkah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.studio.myappberkah.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.studio.myappberkah.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.studio.myappberkah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.studio.myappberkah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.studio.myappberkah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.studio.myappberkah.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.studio.myappberkah.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = "com.studio.myappberkah.Audio380124.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    /**
     * Static, so the playlist outlives each service instance and is shared with callers within the
     * process.
     */
    private static Playlist currentPlaylist;
    // Object that does the PlaylistLoader work
    private volatile Playlist.PlaylistLoader loader;
    // Object that does the PlaylistExpander work
    private volatile Playlist.PlaylistExpander expander;
    // Set when the user cancels playlist loading, to prevent partial results from being delivered.
    private volatile boolean cancelled;
    // Local broadcast to send playlist loads & error conditions to the UI thread
    private LocalBroadcastManager broadcastManager;
    // Current status of the Playlist Manager, also saved to shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio380124_PlaylistManager() {
        super("Audio380124_PlaylistManager");
    }

    /**
     * Builds an intent that loads the named file and accepts it whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio380124_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // always reload playlists
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE, 0L);
        return intent;
    }

    /**
     * These checks read the persisted status, so they work from any component without a reference
     * to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // setStatus writes to the same file under the same name.
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_PREF)) {
                String name = settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                // The stored name must match a PlaylistStatus constant, or valueOf throws
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * This matches the ACTION_ and BROADCAST_ names only; the EXTRA_ names use a different prefix.
     */
    public static String getActionPrefix() {
        // Prefix shared by the action and broadcast names of this service.
        return "com.studio.myappberkah.Audio380124.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // Stop the playlist loader if it's running, but only if it's not saving.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isRunning() || loader.isPending())) {
            // Mark the loader as cancelled
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            // Cancel the expander
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Check for correct intent actions
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Load playlist in background thread
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the limit defaults to one day: 1000 × 60 × 60 × 24 =
                // 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE, DateUtils.DAY_IN_MILLIS); // 1 day
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns because the cancel flag is
                    // set from onStartCommand on the main thread while this worker thread is busy.
                    // A result from a cancelled load is never delivered as loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Send broadcast indicating success with playlist contents
                        if (playlist != null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist() see the new one.
                            currentPlaylist = playlist;
                            msgIntent.putExtra(Audio380124_PlaylistManager.EXTRA_FILENAME, filename);
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                    } else {
                        // Send broadcast indicating error, or file not found
                        Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist set: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        msgIntent.putExtra(EXTRA_STATUS, status.name());
                        msgIntent.putExtra(Audio380124_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                }
                else {
                    // A missing or empty filename fails without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expand playlist in background thread
                setStatus(PlaylistStatus.EXPANDING);
                // currentPlaylist is static and can be replaced from other calls, so one reference
                // is used for the whole expansion.
                Playlist currPlaylist = currentPlaylist;  // local copy of the current playlist
                Playlist playlist = null;
                String playlistId = null;
                if (currPlaylist != null) {
                    playlistId = currPlaylist.playlistId;
                    // A missing extra gives resource id 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);  // assume caller passes valid id
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. In that case savePlaylist
                    // rejects it and broadcasts ERROR_SAVING after the EXPANDED broadcast.
                    boolean savePlaylistAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Load resources and parse them with the expander to create a new playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.playlistId);
                    } else if (currPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Initialize the Expander with information for expanding this playlist.
                            expander = new Playlist.PlaylistExpander(currPlaylist.playlistId, currPlaylist.name);
                            if (expander != null) {

                                // Read track information from string arrays.
                                String[] trackFiles = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander starts from the current playlist's folder and defaults,
                                // and addTracks() then works the arrays from resources into it.
                                expander.basePath = currPlaylist.folder;
                                expander.defaultDescription = currPlaylist.defaultDescription;
                                expander.defaultTitle = currPlaylist.defaultTitle;
                                expander.defaultTrackType = currPlaylist.defaultTrackType;
                                expander.ownerClassName = currPlaylist.ownerClassName;

                                playlist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check whether this Expand operation has been cancelled
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the AudioService and send Broadcast messages to UI layer
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist() see the expanded one.
                            currentPlaylist = playlist;
                            msgIntent.putExtra(Audio380124_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(msgIntent);
                        }

                        // Save the expanded playlist if requested
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // A job cancelled before its expander started was reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Save playlist in background thread
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL_PLAYLIST_LOADER.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Allow an Intent to cancel this IntentService operation.
        // The cancel flag is checked in onHandleIntent() and if set will send a BROADCAST_ERROR.
        if (intent != null) {
            if (ACTION_CANCEL_PLAYLIST_LOADER.equals(intent.getAction())) {
                // onStartCommand runs on the main thread before the intent is queued, so this
                // reaches a load or expansion already running on the worker thread. This is why
                // these fields are volatile.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which also signals the loader and expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader, or one with an error, returns null with the status still
                // LOADING. onHandleIntent then tells the two apart by checking isCancelled().
                if (loader.isCancelled() || loader.hasError()) {
                    return pl;
                }
                // Check playlist age and use it if it's new enough
                long timeSinceLoadMillis = startTimeMillis - loader.timestamp;
                // An age limit of zero or less accepts any stored playlist; otherwise the age must
                // fall between 0 and the limit. A negative age, where the stored start time is
                // later than now, counts as stale. Example: a limit of 86,400,000 ms accepts an
                // age of 3,600,000 ms but not 90,000,000 ms.
                if ((maxAgeMillis <= 0) ||
                        ((timeSinceLoadMillis >= 0) && (timeSinceLoadMillis <= maxAgeMillis))) {

                    pl = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Pass the loaded playlist to the AudioService
                    AudioService.onPlaylistLoaded(pl);

                    return pl;

                } else {
                    // A stale playlist is never built, so null is returned and the caller
                    // broadcasts PLAYLIST_NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                    return pl;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     *
     * @param playlist the playlist that should be saved.
     * @param filename the filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, so a cancel during saving goes through the same
            // loader state as a load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Send broadcast indicating the playlist has been saved
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra(Audio380124_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msgIntent);

                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save().
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Update the Playlist Manager's status and save it for other classes to access
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREF, status.name());  // save enum value name
                // commit() writes synchronously, so readStatus() in other components sees the new
                // status as soon as this returns.
                prefsEditor.commit();
            }
        }
    }

    // Prepare and send an error message providing the Playlist Manager's current status
    private void broadcastError(String filename, String playlistId) {
        // Send broadcast indicating there was a problem
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the reason from this status, which is the one set just before the call.
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) msgIntent.putExtra(Audio380124_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null) msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(msgIntent);
    }

}
