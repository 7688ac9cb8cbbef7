/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the last playlist with tracks from string-array resources, saving it to a file,
 * and cancelling. Callers start the service with an action intent and extras, and results come
 * back as LocalBroadcastManager broadcasts carrying a filename, playlist id or status name. The
 * job status is kept in a volatile field and also persisted in private SharedPreferences, so
 * static helpers can query it from any ContextWrapper. The playlist last loaded or expanded is
 * held in a static field, which EXPAND and SAVE operate on, so a LOAD or setLastPlaylist must come
 * first. Cancel requests arrive through onStartCommand on the main thread and set flags that the
 * worker checks after each step.
 */
package com.studio.myappberkah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio378097_PlaylistManager extends IntentService {
  
    /**
     * Every action and broadcast string starts with this prefix, which getActionPrefix exposes to
     * callers.
     */
    public static final String ACTION_PREFIX = "com.studio.myappberkah.Audio378097.PlaylistManager.";
    public static final String ACTION_LOAD = Audio378097_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = Audio378097_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = Audio378097_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = Audio378097_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
    // Broadcast
    public static final String BROADCAST_PLAYLIST_LOADED = Audio378097_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio378097_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = Audio378097_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = Audio378097_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = Audio378097_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
    // Extras
    private static final String EXTRA_PREFIX = "com.studio.myappberkah.PlaylistManager.";
    /**
     * Extra keys use EXTRA_PREFIX, which differs from ACTION_PREFIX, so an extra key never equals
     * an action string.
     */
    public static final String EXTRA_FILENAME = Audio378097_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read as a long in milliseconds; only values above zero enable the staleness check in
     * loadPlaylist, and a missing extra falls back to DEFAULT_MAX_AGE_MILLIS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = Audio378097_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = Audio378097_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = Audio378097_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Ids of string-array resources read during EXPAND; each defaults to 0 when the extra is
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID = Audio378097_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = Audio378097_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = Audio378097_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = Audio378097_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = Audio378097_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Defaults
    public static final long DEFAULT_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS; // 1 day

    /**
     * Static, so it outlives a single service instance; set after a successful load or expand and
     * by setLastPlaylist.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Mirrors the value persisted by setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only on the main thread by a CANCEL intent and read by the worker between steps.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private static final String PREF_NAME = "com.studio.myappberkah.Audio378097.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * The name passed to super is used for the IntentService worker thread.
     */
    public Audio378097_PlaylistManager() {
        super("Audio378097_PlaylistManager");
    }
    
    /**
     * Max age is 0, so the age check in loadPlaylist is skipped and a file of any age is accepted.
     */
    static Intent createLoadIntent(final Context c, final String filename) {
        final Intent i = new Intent(Audio378097_PlaylistManager.ACTION_LOAD, null, c, Audio378097_PlaylistManager.class);
        i.putExtra(Audio378097_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Audio378097_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Returns null on a stale, missing or unreadable file, each with its own status; if the loader
     * ends cancelled or with an error, no status is set here and it stays LOADING from
     * onHandleIntent.
     */
    private Playlist loadPlaylist(final String path, final long maxAgeMillis) {
        Playlist p = null;
        
        this.loader = new Playlist.PlaylistLoader();
        
        if (this.loader != null) {
            PlaylistStatus status;
            try {
                // Taken before load() so the age is measured from when the load started.
                final long now = System.currentTimeMillis();
                this.loader.load(this, path);
                
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    // Example: now 10000, timestamp 4000 gives age 6000; with a max age of 5000
                    // the playlist is STALE. A negative age, meaning a timestamp later than now,
                    // is also treated as stale.
                    final long age = now - this.loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Read only after load succeeded and the age check passed; AudioService is
                    // told before onHandleIntent sends its broadcast.
                    p = this.loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
                return p;
                
            } catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND and other IO failures become ERROR_LOADING;
                // both fall through to setStatus and return null.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            
            setStatus(status);
        }
        
        return p;
    }
    
    /**
     * Static so callers outside the service can read the persisted status; returns UNKNOWN when no
     * status was ever stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences sp = cw.getSharedPreferences(Audio378097_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(Audio378097_PlaylistManager.KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(Audio378097_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    public static String getActionPrefix() {
        return Audio378097_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE will use without running a LOAD.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty path skips the write and ends in ERROR_SAVING with an
     * error broadcast, as does an IOException; success ends in SAVED and a SAVED broadcast
     * carrying the path.
     */
    private void savePlaylist(final Playlist playlist, final String path) {
        boolean saved = false;
        if (playlist != null && path != null && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader; since status is SAVING here, onDestroy leaves this
            // loader running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, path);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                
                // broadcast
                final Intent intent = new Intent();
                intent.setAction(Audio378097_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio378097_PlaylistManager.EXTRA_FILENAME, path);
                this.broadcastManager.sendBroadcast(intent);
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(path, null);
        }
    }
    
    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        
        final SharedPreferences sp = this.getSharedPreferences(Audio378097_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(Audio378097_PlaylistManager.KEY_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the error status before calling; the path and
     * id extras are added only when non-null.
     */
    private void broadcastError(final String path, final String playlistId)
    {
        // broadcast
        final Intent intent = new Intent();
        intent.setAction(Audio378097_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio378097_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (path != null) {
            intent.putExtra(Audio378097_PlaylistManager.EXTRA_FILENAME, path);
        }
        if (playlistId != null) {
            intent.putExtra(Audio378097_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    /**
     * These checks use the persisted status, so they work from any component that has a
     * ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper cw)
    {
        final PlaylistStatus status = readStatus(cw); 
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper cw)
    {
        final PlaylistStatus status = readStatus(cw); 
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Created in onCreate, which runs before onStartCommand and onHandleIntent, so every
        // broadcast path can use it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending loader is cancelled by setting its state, except while saving so a
     * write in progress is not cut short; the expander is cancelled in every state of the job.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
            
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread; intents queue and are handled one after another.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio378097_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(Audio378097_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(Audio378097_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio378097_PlaylistManager.DEFAULT_MAX_AGE_MILLIS);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                } else {
                    final Playlist p = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loading because a cancel can arrive from the main thread at
                    // any time; any of the three signals overrides the status loadPlaylist set
                    // with CANCELLED_LOADING.
                    if (this.cancelled
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                    } else if (p != null) {
                        // broadcast
                        if (p != null) {
                            final Intent i = new Intent();
                            i.setAction(Audio378097_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers can fetch it through
                            // getLastPlaylist.
                            Audio378097_PlaylistManager.lastPlaylist = p;
                            i.putExtra(Audio378097_PlaylistManager.EXTRA_FILENAME, filename);
                            i.putExtra(Audio378097_PlaylistManager.EXTRA_PLAYLIST_ID, p.playlistId);
                            this.broadcastManager.sendBroadcast(i);
                        }
                        
                    } else {
                        // Carries the status so receivers can tell STALE, NOT_FOUND and
                        // ERROR_LOADING apart, or LOADING when the loader ended with an error.
                        final Intent il = new Intent();
                        il.setAction(Audio378097_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        il.addCategory(Intent.CATEGORY_DEFAULT);
                        il.putExtra(Audio378097_PlaylistManager.EXTRA_STATUS, this.status.name());
                        il.putExtra(Audio378097_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(il);
                    }
                }
                
            } else if (Audio378097_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                boolean saveAfterExpanding = false;
                
                // Without a previous playlist the job fails with ERROR_EXPANDING and an error
                // broadcast carrying neither path nor id.
                final Playlist playlist = Audio378097_PlaylistManager.lastPlaylist;
                
                if (playlist != null) {
                    // Kept so error broadcasts name the playlist as it was before expanding.
                    final String oldPlaylistId = playlist.playlistId;
                    String filename = null;
                    Playlist expandedPlaylist = null;
                    
                    final int filesResId = intent.getIntExtra(Audio378097_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio378097_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio378097_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio378097_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    filename = intent.getStringExtra(Audio378097_PlaylistManager.EXTRA_FILENAME);
                    // Example: a filename of "" makes this false even when the save flag is true.
                    saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(Audio378097_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        
                    } else {
                        if (playlist != null) {
                            final Resources r = this.getResources();
                            if (r != null) {
                                // The expander keeps the old id and name, inherits the folder and
                                // defaults, then adds tracks from the four arrays in the order
                                // files, titles, descriptions, track types.
                                this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                                if (this.expander != null) {
                                    final String[] files = r.getStringArray(filesResId);
                                    final String[] titles = r.getStringArray(titlesResId);
                                    final String[] descriptions = r.getStringArray(descriptionsResId);
                                    final String[] trackTypes = r.getStringArray(trackTypesResId);
                                    this.expander.basePath = playlist.folder;
                                    this.expander.defaultDescription = playlist.defaultDescription;
                                    this.expander.defaultTitle = playlist.defaultTitle;
                                    this.expander.defaultTrackType = playlist.defaultTrackType;
                                    this.expander.ownerClassName = playlist.ownerClassName;
                                    expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                        
                    // Tested before the result so a cancel during addTracks or build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then lastPlaylist is replaced before the
                        // EXPANDED broadcast so receivers read the expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        // broadcast
                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(Audio378097_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio378097_PlaylistManager.lastPlaylist = expandedPlaylist;
                            i.putExtra(Audio378097_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            this.broadcastManager.sendBroadcast(i);
                        }

                        // Runs on the same worker thread after the broadcast, moving status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!this.cancelled) {
                        // A job cancelled before its expander started was reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (Audio378097_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Set before savePlaylist so isSavingOrExpanding is true even when the path turns
                // out to be invalid.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(Audio378097_PlaylistManager.EXTRA_FILENAME);
                
                savePlaylist(lastPlaylist, filename);
                
            } else if (Audio378097_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job already
     * running on the worker; the super call still queues the CANCEL intent, which onHandleIntent
     * ignores.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (Audio378097_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // signal the loading/expanding thread to halt
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running or pending.
                this.stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
