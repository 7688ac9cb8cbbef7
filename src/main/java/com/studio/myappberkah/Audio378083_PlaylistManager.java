/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one at
 * a time on the IntentService worker thread, and reports each outcome through local broadcasts.
 * Each job's progress is written as a status name under the "STATUS" preference key, so the static
 * helpers can read it from other components. A loaded or expanded playlist is kept in a static
 * field that later EXPAND and SAVE jobs read, so a LOAD or a setCurrentPlaylist call must come
 * before them. CANCEL is handled on the main thread in onStartCommand, which sets volatile flags
 * that the worker checks once loading or expanding returns.
 */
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

public class Audio378083_PlaylistManager extends IntentService {

    public Audio378083_PlaylistManager() {
        // The name is given to the IntentService worker thread, which handles queued intents one
        // after another in arrival order.
        super("Audio378083_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept the saved file however old it is; without this extra,
     * onHandleIntent would apply the one-day default.
     */
    static Intent createLoadIntent( Context context, String fileName ) {
        Intent intent = new Intent(Audio378083_PlaylistManager.ACTION_LOAD, null, context, Audio378083_PlaylistManager.class);
        intent.putExtra(Audio378083_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio378083_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or reporting an
     * error and the age check passes. Otherwise it returns null and the status tells why: STALE,
     * NOT_FOUND or ERROR_LOADING, or still LOADING when the loader was cancelled or reported an
     * error without throwing. The loader is stored in the field first so that CANCEL and onDestroy
     * can reach it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStartTime = System.currentTimeMillis();
                loader.load( this, fileName );
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Age is measured from the loader's timestamp to the moment loading started.
                    // For example, a timestamp of 1,000 and a start of 86,401,000 give 86,400,000,
                    // exactly one day, which the default accepts. A timestamp later than the start
                    // gives a negative age, which is rejected unless maxAgeMilliSecs is 0 or less.
                    long loadAge = loadStartTime - loader.timestamp;
                    if (maxAgeMilliSecs <= 0 || ((loadAge >= 0) && (loadAge <= maxAgeMilliSecs))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A method rather than a field, so the constant initializers below can call it whatever their
     * declaration order.
     */
    static public String getActionPrefix() {
        return "com.studio.myappberkah.Audio378083.PlaylistManager.";
    }

    /**
     * Actions of the commands this service handles.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Broadcast actions, sent only through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a shorter prefix than the actions, without the Audio378083 segment.
     */
    public static final String EXTRA_FILENAME = "com.studio.myappberkah.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.studio.myappberkah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.studio.myappberkah.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.studio.myappberkah.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.studio.myappberkah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.studio.myappberkah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.studio.myappberkah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.studio.myappberkah.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.studio.myappberkah.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Applied when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS; // 24 hours

    /**
     * Name of the preferences file that holds the persisted "STATUS" value.
     */
    private static final String PREFS_KEY = "com.studio.myappberkah.Audio378083.PlaylistManager";

    /**
     * Shared by the whole process rather than one service instance, so it outlives the service
     * between jobs. A successful LOAD or EXPAND sets it, as does setCurrentPlaylist, and EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, which is why it
     * is volatile.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the current or last job, kept so that CANCEL and onDestroy can
     * mark them cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These helpers read the persisted status, so they report the last value setStatus wrote even
     * when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context ) {
        PlaylistStatus status = Audio378083_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context ) {
        PlaylistStatus status = Audio378083_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context ) {
        PlaylistStatus status = Audio378083_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(  Playlist playlist  ) {

        Audio378083_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {

        return Audio378083_PlaylistManager.currentPlaylist;
    }

    static PlaylistStatus readStatus( ContextWrapper context ) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if
        // the stored text is not a constant name.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, ContextWrapper.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void setStatus(PlaylistStatus status) {

        // The field and the preference are updated together. commit writes synchronously, so the
        // new value is persisted before this returns.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, ContextWrapper.MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS",status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends ACTION_PLAYLIST_ERROR with the current status name so receivers can tell which failure
     * occurred; the file name and playlist id are added only when they are non-null.
     */
    private void broadcastError( String fileName, String playlistId ) {

        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if ( fileName != null ) {
            errorIntent.putExtra(Audio378083_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if ( playlistId != null ) {
            errorIntent.putExtra(Audio378083_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Any path that does not complete loader.save ends as ERROR_SAVING plus an error broadcast: a
     * null playlist, a null or empty name, or an IOException. On success the status is SAVED and
     * ACTION_PLAYLIST_SAVED carries the file name.
     */
    private void savePlaylist( Playlist playlist, String fileName ) {

        boolean savedOk = false;

        if ( playlist != null && fileName != null && !"".equals(fileName) ) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL or onDestroy sees this save loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(Audio378083_PlaylistManager.ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(Audio378083_PlaylistManager.EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(savedIntent);
                    savedOk = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if ( !savedOk ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Obtained before any intent is handled, because every job sends its broadcasts from the
        // worker thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so CANCEL can reach a job that
        // is already running on the worker. The CANCEL intent is still passed to super and queued,
        // and it reaches onHandleIntent, where it does nothing.
        if ( intent != null ) {
            final String action = intent.getAction();
            if (Audio378083_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf(); // Stops the service so that onDestroy() runs
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // A loader is left alone while the status is SAVING, so leaving the service does not
        // cancel a save in progress; pending or running expanders are always cancelled.
        if ( status != PlaylistStatus.SAVING ) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ( expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Dispatches on the action. Each branch first sets a busy status so that the static
        // helpers report the job while it runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio378083_PlaylistManager.ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(Audio378083_PlaylistManager.EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                final long maxAgeMilliSecs = intent.getLongExtra(Audio378083_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ( fileName == null || "".equals(fileName) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Checked after loading returns, so a cancel that arrives during the load wins
                    // over a loaded playlist. The expander may be left over from an earlier EXPAND
                    // job in this instance.
                    boolean cancelled = this.cancelled || (loader != null && loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled());
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Audio378083_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored as current before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see it.
                            Audio378083_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(Audio378083_PlaylistManager.EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(Audio378083_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // A null playlist without cancellation is reported on NOT_LOADED, not on
                        // the error action, with the status left by loadPlaylist: STALE,
                        // NOT_FOUND, ERROR_LOADING or LOADING.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(Audio378083_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(Audio378083_PlaylistManager.EXTRA_STATUS, this.status.name());
                        errorIntent.putExtra(Audio378083_PlaylistManager.EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                }
            } else if (Audio378083_PlaylistManager.ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist, which an earlier LOAD or
                // setCurrentPlaylist must have set.
                final Playlist playlist = Audio378083_PlaylistManager.currentPlaylist;
                if ( playlist == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.playlistId;

                    final int fileNamesResId = intent.getIntExtra(Audio378083_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio378083_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio378083_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio378083_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(Audio378083_PlaylistManager.EXTRA_FILENAME);
                    // A null file name passes this check; if saving is requested, savePlaylist
                    // then rejects the name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(Audio378083_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Uses the service-wide flag set by CANCEL; in that case no expander is built
                    // for this job.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before any work begins, so a CANCEL arriving
                            // meanwhile can call cancel on it.
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                            if (expander != null) {
                                final String[] fileNames = resources.getStringArray(fileNamesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander starts from the current playlist's folder and
                                // defaults. addTracks then supplies the resource arrays.
                                expander.basePath = playlist.folder;
                                expander.defaultDescription = playlist.defaultDescription;
                                expander.defaultTitle = playlist.defaultTitle;
                                expander.defaultTrackType = playlist.defaultTrackType;
                                expander.ownerClassName = playlist.ownerClassName;

                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // CANCELLED_EXPANDING comes from an expander that reports cancelled, or from
                    // a job cancelled before its expander started (reported above). Otherwise a
                    // null result counts as ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            // Success runs in this order: status, AudioService notice, current
                            // playlist, broadcast, then the optional save. The save uses
                            // expandedPlaylist directly, and its own status replaces EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(Audio378083_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio378083_PlaylistManager.currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(Audio378083_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (Audio378083_PlaylistManager.ACTION_SAVE.equals(action)) {

                // savePlaylist writes the current playlist; if none is set, the job ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio378083_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (Audio378083_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Do Nothing (cancel already handled in onStartCommand())
            }
        }
    }
}
