/*
 * Shows one playlist of audio tracks in a RecyclerView with a control bar for play, pause,
 * previous, next, shuffle, repeat and seeking. User actions become start intents to a bound
 * AudioService, and download or delete requests go to AudioCacheService. The playlist is either
 * built at once from resource arrays or loaded and expanded by the Audio380124_PlaylistManager
 * service, whose replies arrive as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them. Shuffle and repeat modes are stored in shared preferences and applied to both the
 * activity's playlist and the service's. A row context menu can set a track as ringtone,
 * notification or alarm sound once permissions are granted, share it, show its info in a dialog,
 * or manage its cached download.
 */
package com.studio.myappberkah;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button and as both row listeners of
 * PlaylistAdapter; refreshList passes this activity to the adapter for all three roles.
 */
public class Audio380124 extends AndromoActivity implements
        android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    // ==================== Variabel Instance ====================

    private static boolean serviceEnabled = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the
     * "material" theme is present.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * Each receiver field doubles as its registration flag: onStart creates and registers a
     * receiver only while its field is null, and onStop unregisters it and sets the field back to
     * null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Fetched in onCreate, before onStart uses it to register the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Taken from the binder in audioConnection; null until the first bind completes and again
     * after onDestroy. Almost every playback action checks it before building an intent from its
     * action getters.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection. While it is null, the download and delete menu actions fall back to
     * start intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheListener;
    protected RecyclerView recyclerView;
    /**
     * Used to restore and save the first visible row under the listIndex preference and to jump to
     * the current track.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack set it to null, which also makes
     * updatePlaybackUi replace the title with the service's now-playing text.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up again on every updatePlaybackUi call. onStop sets it to null, which stops
     * progressUpdater from touching it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The refresh menu item, kept only when needRefreshAction is true; startRefreshAnimation puts
     * a progress view into it.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is created. Saved and restored with
     * the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; set to true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * The action (1 ringtone, 2 notification, 3 alarm) of a set-as-sound request that is waiting
     * for a permission answer; -1 means no request is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * The row index that belongs to permissionRequestCode; both are set together and reset to -1
     * together.
     */
    private int pendingTrackIndex = -1;

    // Service binding
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only by onStop after unbinding, so onStart does
     * not issue a second bind while one is still in flight.
     */
    private boolean bindPending = false;
    /**
     * Holds the result of bindService and is set to true again when the connection arrives; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;

    // Remote file info dialog
    boolean showingTrackInfo;
    /**
     * Content view of the track-info dialog, created in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The info-dialog texts are saved with the instance state, so a dialog rebuilt after rotation
     * shows the same content; a null or empty field hides its rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view; saved on recreation, reapplied after layout in
     * onPrepareDialog, and reset to 0 by showTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * Written in setInfoHtml and read by isNewHtml; saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    // Menu item enablement
    private boolean ringtoneEnabled = true;
    /**
     * Each of these flags guards both the context-menu entry and the matching action in
     * onContextItemSelected; no code in this class changes them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share item is kept and shown as an action, or removed from the
     * options menu.
     */
    private boolean shareMenuEnabled = true;

    // Warna swatch
    private int swatchColor;
    /**
     * -1 until onCreate resolves it through AppLabel.
     */
    int appLabelId = -1;

    // Kontrol pemutar dan layout
    private String statusText;
    /**
     * The visibility that the next blink tick applies to the elapsed-time label; each tick flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the elapsed-time label while playback is paused. It is started on Paused states and
     * stopped by stopBlink.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Example: with blinkVisible false the label turns INVISIBLE and the flag becomes
            // true, so the next tick makes it VISIBLE again. Ticks do nothing while the view has
            // not been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress seek
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and elapsed time once per second, reposting itself only while the
        // service reports that it is playing.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the loop to that view. The loop ends as
                        // soon as playback stops, and updatePlaybackUi starts it again.
                        seekBar.postDelayed(Audio380124.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Tipe stream
    private PlayerType playerType = PlayerType.STREAM;

    // Handler
    private final Handler handler = new Handler();

    // Pending task untuk remote task
    AudioInfoTask pendingTask;
    /**
     * The item whose info is being fetched. It is saved as GettingTrackInfo, so after recreation
     * onCreate treats the info spinner as still showing.
     */
    AudioItem pendingItem;

    /**
     * When true, refreshList or the service connection plays track 0; onCreate resets it to false.
     */
    private boolean autoPlayPending = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when there is none. It is
     * used at most once, by refreshList or by the service connection, and then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    // Playlist manager
    private boolean playlistExpandable;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is found.
     */
    private int displayRotation = -1;

    /**
     * The list this screen shows. It is replaced by playlists the manager loads or expands, and by
     * the service's own instance when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * A single Toast reused by showToast, so quick mode changes replace the shown text instead of
     * stacking messages.
     */
    private Toast toast = null;
    /**
     * Tint of the active controls; applyToolbarTheme replaces it, and the start value applies only
     * until then.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint of the shuffle and repeat indicators while their mode is off; recomputed together with
     * activeColor.
     */
    private int inactiveColor = 0xdfffffff;

    // ==================== Lifecycle Method ====================

    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int contentColor) {
        // -1 means no swatch was found, so the controls keep their current background.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        // Passing the content color through means the theme lookup in applyToolbarTheme is skipped
        // unless it is -1.
        applyToolbarTheme(contentColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        {
            setToolbarTitle(R.string.Audio380124_activity_title);

            ViewStub controls = (ViewStub)
                    findViewById(R.id.music_controls);
            if (controls != null) {
                // The music_controls stub is inflated in place. NO_ID lets the inflated root keep
                // the id from its own layout instead of getting a new one.
                controls.setLayoutResource(R.layout.music_controls);
                controls.setInflatedId(ViewStub.NO_ID);
                View inflatedControls = controls.inflate();
                // When nothing is inflated, the stub is hidden so it takes no space.
                if (inflatedControls == null) {
                    controls.setVisibility(View.GONE);
                }
            }

            // Play and pause are kept in fields because updatePlayPauseButtons switches them; the
            // other buttons only need this activity as their click listener.
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }

            ImageButton prev = (ImageButton)
                    findViewById(R.id.prev);
            if (prev != null) {
                prev.setOnClickListener(this);
            }

            ImageButton next = (ImageButton)
                    findViewById(R.id.next);
            if (next != null) {
                next.setOnClickListener(this);
            }

            ImageButton shuffle = (ImageButton)
                    findViewById(R.id.indicator_shuffle);
            if (shuffle != null) {
                shuffle.setOnClickListener(this);
            }

            ImageButton repeat = (ImageButton)
                    findViewById(R.id.indicator_repeat);
            if (repeat != null) {
                repeat.setOnClickListener(this);
            }
        }

        {
            // The audio_main layout must contain the recycler, since it is used here without a
            // null check. Fixed size means adapter changes do not resize the RecyclerView itself.
            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            // -1 marks the app label id as not yet resolved.
            if (appLabelId == -1) {
                appLabelId = AppLabel.getLabelId(this);
            }
        }

        boolean showingInfo = false;

        if (savedInstanceState != null) {
            // A pending info fetch also counts as showing info, which later makes loadPlaylist use
            // a maximum age of 0 instead of one day.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }

            // Restored so that onPrepareDialog can rebuild the info dialog with the same texts.
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is pushed to the view at once and kept in statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags and expandability are restored here, so the busy-manager branch
            // below does not have to recompute them.
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra is read once per create; without it the value is -1 and nothing
        // plays automatically.
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create, so only the intent extra can trigger autoplay.
        autoPlayPending = false;

        // While the manager reports a load or expansion in progress, no new request is sent; a
        // fresh start only works out whether the playlist is expandable.
        if (Audio380124_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio380124_track_types,
                        R.array.Audio380124_track_files);
                needRefreshAction = playlistExpandable;
            }

            // During an expansion the spinner starts here, or is marked to start once the options
            // menu exists.
            if (Audio380124_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists go through the manager's LOAD action, and the answer arrives in
            // PlaylistManagerReceiver; others are built here from resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio380124_track_types,
                    R.array.Audio380124_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with an info dialog showing, loadPlaylist(0) runs; otherwise it passes
                // one day, that is 86,400,000 ms, as the maximum age.
                loadPlaylist(showingInfo || showingTrackInfo ?
                        0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Uses the same path and modes as expandPlaylist, so both routes produce playlists
                // for the same list.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.path = "Audio380124/playlist_844704_495624_380124";
                builder = builder.addTracks(this,
                        R.array.Audio380124_track_files,
                        R.array.Audio380124_track_titles,
                        R.array.Audio380124_track_descriptions,
                        R.array.Audio380124_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from preferences, so the built list starts in the modes
                // the user last chose.
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Attaches the adapter and starts the cache sync for this inline playlist.
                refreshList();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));

        final Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null) {
            // Recorded once per create; nothing in this class reads it again.
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive its colors from the toolbar_theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                     Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. After a grant, the stored action continues and may still ask for the storage
        // permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(
                            permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Without the setting, the stored request is dropped, so a later permission answer
                // cannot act on it.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Hands the activity's playlist to the service and starts from position 0 at the
            // playlist's current index, or index 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.studio.myappberkah.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex() : 0);
                    // Player type 0 is the same value the other start intents in this class send.
                    intent.putExtra("com.studio.myappberkah.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getBroadcastEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop go to the service as start intents built from its own action
                // strings and class.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist it changes track itself; otherwise only the
                // local current index moves and the rows are redrawn to show the new current
                // track.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moves the local current index with a MANUAL advance source, without telling
                    // the service.
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL; only SEQUENTIAL
                // turns shuffle on.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Rows put their index in the item id and the action in the group id (see
     * onCreateRowContextMenu); PlaylistAdapter's named constants cover the download and playback
     * actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int index = item.getItemId();
        // An item without a row position (RecyclerView.NO_POSITION) goes straight to super.
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    // Without write-settings access the user is first asked to allow it; the
                    // stored action and index then continue in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Shares plain text through the system chooser: the item's description, or a
                    // listening_to line with the app label when that description is empty.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem =
                                    this.playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningTo =
                                        describeItem(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(
                                            R.string.listening_to,
                                            AppLabel.getLabel(
                                                    this, appLabelId));
                                }
                                shareIntent = new Intent(
                                        Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and opens the spinner dialog; onPrepareDialog for that dialog
                // starts the actual info fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem =
                                this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Only cacheable, non-live items can be downloaded; anything else is ignored here
                // without a message.
                case PlaylistAdapter.DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        AudioItem audioItem =
                                this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() &&
                                    !audioItem.trackType.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next, so Android keeps it apart from other pending
                                // intents with the same action.
                                int requestCode =
                                        RequestCodes.next();
                                String audioItemTitle =
                                        audioItem.title;
                                // The autoplay intent tells the service which track of which
                                // playlist to play once the download finishes, including a title
                                // when one exists.
                                Intent autoplayIntent =
                                        new Intent("com.studio.myappberkah.audio.action.PLAY",
                                                null, this,
                                                AudioService.class);
                                autoplayIntent.putExtra(
                                        "com.studio.myappberkah.extra.TRACK_INDEX",
                                        index);
                                autoplayIntent.putExtra(
                                        "com.studio.myappberkah.extra.PLAYER_TYPE",
                                        0);
                                if (this.playlist != null) {
                                    autoplayIntent.putExtra(
                                            "com.studio.myappberkah.extra.PLAYLIST_ID",
                                            this.playlist
                                                    .playlistId);
                                }
                                autoplayIntent.putExtra(
                                        "com.studio.myappberkah.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio380124_PlaylistManager
                                                .getActionPrefix());

                                if (audioItemTitle != null &&
                                        !audioItemTitle.isEmpty()) {
                                    autoplayIntent.putExtra(
                                            "com.studio.myappberkah.extra.TITLE",
                                            audioItemTitle);
                                }

                                // The load intent lets the service reload
                                // Audio380124_playlist.json through the playlist manager; it is
                                // wrapped in its own PendingIntent with another fresh code.
                                Intent loadIntent =
                                        Audio380124_PlaylistManager
                                                .createLoadIntent(
                                                        this,
                                                        "Audio380124_playlist.json");
                                autoplayIntent.putExtra(
                                        "com.studio.myappberkah.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this,
                                                RequestCodes.next(),
                                                loadIntent,
                                                0));

                                PendingIntent pendingIntent =
                                        PendingIntent.getService(
                                                this, requestCode,
                                                autoplayIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise an
                                    // intent carries the uri, AUTOPLAY true and the autoplay
                                    // PendingIntent.
                                    if (cacheService != null) {
                                        cacheService
                                                .startDownload(
                                                        audioItem.uri,
                                                        false,
                                                        true,
                                                        pendingIntent);
                                    } else {
                                        Intent downloadIntent =
                                                new Intent(
                                                        "com.studio.myappberkah.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.studio.myappberkah.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra(
                                                "com.studio.myappberkah.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra(
                                                "com.studio.myappberkah.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(
                                                downloadIntent);
                                    }
                                    getBroadcastEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string
                                                    .error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                    break;
                // Same download route as above but with AUTOPLAY false and no PendingIntent.
                case PlaylistAdapter.DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem audioItem =
                                this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() &&
                                    !audioItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(
                                            audioItem.uri);
                                } else {
                                    Intent downloadIntent =
                                            new Intent(
                                                    "com.studio.myappberkah.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.studio.myappberkah.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.studio.myappberkah.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no fallback intent for it.
                case PlaylistAdapter.CANCEL_DOWNLOAD:
                    if (this.playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem =
                                    this.playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService
                                        .cancelDownload(
                                                audioItem.uri);
                            }
                        }
                    }
                    break;
                // Play and resume both go through playTrack, which restarts the service on this
                // row.
                case PlaylistAdapter.PLAY:
                case PlaylistAdapter.RESUME:
                    playTrack(index);
                    getBroadcastEvent();
                    getActivityTitleForAnalytics();
                    break;
                case PlaylistAdapter.PAUSE:
                    if (audioService != null) {
                        // Pause and stop act only when the service plays this playlist and the
                        // row is its current track. The request itself does not name the track.
                        if (this.playlist != null &&
                                this.playlist.isSame(
                                        audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(
                                        index)) {
                            // startPosition is reset to 0 and auto-resume turned off before the
                            // pause request, the same pair that stop resets below.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent =
                                    new Intent(audioService
                                            .getPauseAction(),
                                            null, this,
                                            audioService
                                                    .getClass());
                            startService(intent);
                        }
                    }
                    break;
                case PlaylistAdapter.STOP:
                    if (audioService != null) {
                        if (this.playlist != null &&
                                this.playlist.isSame(
                                        audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(
                                        index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent =
                                    new Intent(audioService
                                            .getStopAction(),
                                            null, this,
                                            audioService
                                                    .getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the service's current track, playback seeks to 0 and the cached position is
                // cleared too; for any other row only the cached position is cleared, which needs
                // the bound cache service.
                case PlaylistAdapter.RESET_PROGRESS:
                    if (audioService != null &&
                            this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSame(
                                audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(
                                        index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(
                                        this.playlist.getItemUri(index),
                                        0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(
                                    this.playlist.getItemUri(index),
                                    0);
                            changed = true;
                        }
                        // Rows are redrawn only when a position was actually reset.
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // A bound cache service deletes the file directly; otherwise a DELETE intent with
                // the uri is sent.
                case PlaylistAdapter.DELETE_CACHED_FILE:
                    if (this.playlist != null) {
                        AudioItem audioItem =
                                this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService
                                        .deleteCachedFile(
                                                audioItem.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent(
                                                "com.studio.myappberkah.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.studio.myappberkah.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int index) {
        // A menu is built only for a valid row. Each entry uses its group as the action number and
        // its item id as the row index, which onContextItemSelected reads back.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
                AudioItem audioItem =
                        this.playlist.getItem(index);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    // Track info is offered only when the row has an item; without one the header
                    // falls back to a generic title.
                    menu.add(6, index, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(
                            R.string.audio_context_menu_title);
                }

                // The ringtone entry needs telephony, which hasTelephony also assumes when no
                // TelephonyManager is available.
                if (this.ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, 0,
                            R.string.audio_context_menu_ringtone);
                }

                if (this.notificationEnabled) {
                    menu.add(2, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    menu.add(3, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(4, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog and id 3 the indeterminate spinner shown while info is
        // fetched.
        switch (id) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int button) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // rebuilt after the next recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner stops the fetch task and discards the
                                // managed dialog instead of keeping it for reuse.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is always shown as a toolbar action with the share
        // icon; otherwise it is removed.
        if (this.shareMenuEnabled) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A refresh requested before the
        // menu existed starts its animation now.
        if (needRefreshAction) {
            this.refreshItem =
                    menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into contentAdLayout whenever the superclass reports a delayed ad
        // load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled so its callback cannot reach this destroyed activity; the
        // service reference is dropped as well.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Scroll position and track state are saved before a new expansion replaces the
            // playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                result = true;
                getBroadcastEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.share:
                String listeningTo = "";
                String nowPlayingText;
                // Example: with the service prepared and now-playing text "Song A", the text is
                // listening_to with "Song A", followed by a space and the current item's uri when
                // it is shareable.
                if (this.audioService != null &&
                        this.audioService.isPrepared()) {
                    nowPlayingText = this.audioService.getNowPlayingText();
                    // Empty text or the no_track placeholder adds nothing, which leaves only the
                    // uri or the fallback below.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(
                                    getString(R.string.no_track))) {
                        listeningTo = getString(
                                R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem =
                            this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                } else {
                    // Without a prepared service the current playlist item is described instead,
                    // if there is a current index.
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        listeningTo = describeItem(
                                playlist.getCurrentItem());
                    }
                }
                // Nothing else to share falls back to listening_to with the app label.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(
                            R.string.listening_to,
                            AppLabel.getLabel(
                                    this, appLabelId));
                }
                final Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        listeningTo);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.goto_current_track:
                // Scrolls to the current track only when it has a valid index; otherwise a toast
                // says there is none.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            // Repeat changes from the menu need a playlist and show no toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // The shuffle items leave result false, so the item is also passed to super below.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            default:
                break;
        }

        // Items not handled above go to the superclass.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current track are saved every time the activity leaves
        // the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, every section works the same way: heading, line and text are shown
        // with the value when it is non-empty, and all three are hidden otherwise.
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView tv =
                            (TextView) this.trackInfoView.findViewById(
                                    R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        tv.setText(this.trackInfoTitle != null &&
                                this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View section = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
                    if (this.trackInfoArtist != null &&
                            this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(
                            R.id.album_heading);
                    section = trackInfoView.findViewById(
                            R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
                    if (this.trackInfoAlbum != null &&
                            this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(
                            R.id.year_heading);
                    section = trackInfoView.findViewById(
                            R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(
                            R.id.year_text);
                    if (this.trackInfoYear != null &&
                            this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    section = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null &&
                            this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(
                            R.id.description_heading);
                    section = trackInfoView.findViewById(
                            R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
                    if (this.trackInfoDescription != null &&
                            this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted task, so it runs after the
                            // dialog has laid out the new description.
                            final ScrollView scroll =
                                    (ScrollView)
                                            this.trackInfoView.findViewById(
                                                    R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // For the spinner dialog, the fetch starts here, each time the dialog is prepared for
            // pendingItem.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams fetch stream info unless the uri equals lastBadHtml, the value last
                // reported through setInfoHtml. In that case the dialog opens at once with
                // StreamInfo.empty().
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        AudioInfoTask.Callback listener =
                                new AudioInfoTask.Callback() {
                            @Override
                            public final void setInfoResult(
                                    StreamInfo info) {
                                if (info == null) {
                                    // The request failed: the spinner closes, no info is shown.
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                    return;
                                }
                                // showTrackInfo closes the spinner and opens the info dialog from
                                // the handler's thread.
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public final void setInfoHtml(
                                    String html) {
                                pendingTask = null;
                                pendingItem = null;
                                lastBadHtml = html;
                                removeDialog(3);
                            }
                        };
                        // The task is kept in pendingTask, so the spinner's cancel and onDestroy
                        // can stop it.
                        UriInfoTask task =
                                new UriInfoTask(listener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    // Files and URLs report album, artist and year through IAudioInfoListener; the
                    // title and description come from the item itself.
                    pendingItem = audioItem;
                    IAudioInfoListener listener =
                            new IAudioInfoListener() {
                        @Override
                        public final void onFileInfo(
                                String album, String artist,
                                String year, String description) {
                            // Album, artist and year come from the task; the empty shoutcast text
                            // hides its rows. The spinner is removed before the info dialog opens.
                            pendingTask = null;
                            pendingItem = null;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            removeDialog(3);
                            // Set before showDialog so onPrepareDialog fills the view.
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        @Override
                        public final void onException(
                                Throwable cause) {
                            // On failure the spinner closes and no message is shown.
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task =
                                new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String filename = audioItem.uri;
                            // Asset uris are relative to the playlist folder when one is set.
                            // Example: folder sounds and uri a.mp3 open sounds/a.mp3.
                            // The playlist is still loading when a rotation restores this dialog.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // An empty or missing folder leaves the uri as it is, so it is opened
                            // from the asset root.
                            if (assetFolder != null &&
                                    !"".equals(assetFolder)) {
                                filename = assetFolder + "/" +
                                        filename;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch below then clears the state.
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException cause) {
                            cause.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            // Posted through the handler, so the dialog is removed after the
                            // current showDialog call has finished.
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                            }
                                        });
                            }
                        }
                    } else {
                        // Non-asset files are read from their uri by UrlInfoTask.
                        UrlInfoTask task =
                                new UrlInfoTask(listener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries are updated each time the menu is shown, so they follow the
        // stored modes.
        MenuItem shuffleItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                if (getShuffleMode() ==
                        Playlist.PlaylistMode.SEQUENTIAL) {
                    MenuItem mItem =
                            sub.findItem(R.id.shuffle_mode_off);
                    if (mItem != null) {
                        mItem.setChecked(true);
                    }
                } else {
                    MenuItem mItem =
                            sub.findItem(R.id.shuffle_mode_on);
                    if (mItem != null) {
                        mItem.setChecked(true);
                    }
                }
            }
        }

        MenuItem repeatModeItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu sub = repeatModeItem.getSubMenu();
            if (sub != null) {
                // OFF, and any mode not listed below, checks the repeat_mode_off entry.
                int checkedItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem mItem = sub.findItem(checkedItemId);
                if (mItem != null) {
                    mItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String permissions[],
                                            int[] grantResults) {
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the actions of setAsSoundWithPermission and map to the
            // ringtone, notification and alarm types. grantResults can be empty when the request was
            // interrupted, which counts as denied. The track always comes from pendingTrackIndex.
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        // The stored request is cleared after every answer, including codes handed to super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart: EXPANDED expands again, SAVED reloads with
        // a one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio380124_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saving the pending item lets onCreate treat the spinner as still open and load the
        // playlist without an age limit.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString(
                "LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean(
                "ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // key is written and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                        trackInfoView.findViewById(
                                R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY =
                            scrollView.getScrollY();
                    savedInstanceState.putInt(
                            "TrackInfoScrollY",
                            this.trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString(
                "TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString(
                "TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString(
                "TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString(
                "TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString(
                "TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString(
                "TrackInfoDescription", this.trackInfoDescription);

        // Refresh state and expandability are saved, so a recreated activity can skip the
        // recomputation while the manager is busy.
        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady",
                this.startProgressWhenReady);
        savedInstanceState.putBoolean(
                "NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean(
                "PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString(
                "StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType =
                PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding. The START action carries player type
        // 0, like the play intents.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.studio.myappberkah.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.studio.myappberkah.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player and released with it in onStop.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Events from the audio service: state, now-playing text, position, track change and
        // errors.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.studio.myappberkah.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.studio.myappberkah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.studio.myappberkah.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.studio.myappberkah.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.studio.myappberkah.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        // Results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.studio.myappberkah.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.studio.myappberkah.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }

        // Outcomes of the playlist manager's load, expand and save requests, plus its errors.
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }

        // Brings the controls in line with the service at once; before the service connects this
        // shows the disabled, no_track state.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio380124_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags are cleared here because onServiceDisconnected is not called for an explicit
        // unbind.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again, and progressUpdater stops using the seek
        // bar.
        this.titleView = null;
        this.seekBar = null;

        // Also clears startProgressWhenReady, so the next menu build does not restart the spinner.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the superclass's content-view hook.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets activeColor to the contrast color of the toolbar theme's primary color, or to the given
     * content color, then derives inactiveColor from both and tints the controls.
     */
    private void applyToolbarTheme(int contentColor) {
        // -1 berarti warna diambil dari toolbar_theme
        if (contentColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            // When toolbar_theme does not resolve, contentColor stays -1 and activeColor keeps its
            // previous value.
            if (resId != 0) {
                contentColor = ThemeUtils.getContrastColor(
                        ThemeUtils.getPrimaryColor(this, resId));
                activeColor = contentColor;
            }
        } else {
            activeColor = contentColor;
        }

        // inactiveColor falls back to activeColor unless the theme lets getInactiveColor derive
        // it.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getPrimaryColor(this, resId), activeColor);
        }

        // Play, pause, previous, next, the title and both times get the active tint; shuffle and
        // repeat start inactive until their indicators update.
        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        controlView = (ImageView) findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlView != null) {
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlView != null) {
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no write-settings grant, so the answer is always true
     * there; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Builds the share text from an item: its title, optional artist, album and year in
     * parentheses, and the uri when shareable. Without a title the uri alone is used.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            if (audioItem.title != null &&
                    audioItem.title.length() > 0) {
                description = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null &&
                        artist.length() > 0;
                boolean hasAlbum = album != null &&
                        album.length() > 0;
                boolean hasYear = year != null &&
                        year.length() > 0;

                // Example: title "Song", artist "X", album "Y" and no year gives "Song (X, Y)".
                // Commas appear only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            description += year;
                        }
                    }
                    description += ")";
                }

                // The uri is appended after a space only when hasShareableUri allows it.
                if (audioItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else if (audioItem.uri != null &&
                    audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }

        // The result is always wrapped in listening_to, even when description is empty.
        return getString(R.string.listening_to, description);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        // True when the phone type is anything but PHONE_TYPE_NONE, and also when no
        // TelephonyManager is available.
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNewHtml(String html) {
        boolean result = false;
        // A null argument returns false, so a live stream with no uri opens the info dialog
        // without a fetch.
        if (html != null) {
            result = !html.equals(this.lastBadHtml);
        }
        return result;
    }

    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;
        // The adapter is created once; later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio380124);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)
                    this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Starts the cache sync for the list that was just shown.
        syncCache();

        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Restores the row saved as listIndex by savePlaybackState, 0 when none is stored.
            int position = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }

        // Autoplay needs a bound service. Example: a stopped service, or one paused on a different
        // playlist, starts the pending track; a service paused on this playlist is left alone.
        if (this.playlist != null) {
            boolean isLoadedPlaylist = false;
            if (this.audioService != null) {
                if (pendingAutoPlayTrack >= 0) {
                    isLoadedPlaylist =
                            playlist.isSame(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() &&
                                    !isLoadedPlaylist) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    // The pending track is used once, whether it was played or not.
                    pendingAutoPlayTrack = -1;
                } else if (autoPlayPending) {
                    isLoadedPlaylist =
                            playlist.isSame(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() &&
                                    !isLoadedPlaylist) {
                        playTrack(0);
                    }
                } else {
                    // Without a pending track or autoplay, the method returns without touching
                    // autoPlayPending.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Restarts the cache check of the list's tracks; it does nothing until the cache service is
     * bound.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this field.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void requestWriteSettingsPermission(int requestCode,
                                                 int index) {
        // The action and index are stored before the dialog, so onActivityResult can continue the
        // request after the user returns from Settings.
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                         int button) {
                        switch (button) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package with
                                // request code 50, which onActivityResult checks.
                                Intent intent = new Intent(
                                        android.provider.Settings
                                                .ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.studio.myappberkah"));
                                startActivityForResult(intent, 50);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the stored request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new android.content.DialogInterface
                        .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setAsSound(int index, int ringtoneType) {
        // Checked first, so every other failure below is reported only when storage is mounted.
        String externalStorageState =
                Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage. Live streams are refused, and the
        // ringtone type also needs telephony; notification and alarm types do not.
        if (Environment.MEDIA_MOUNTED.equals(
                externalStorageState)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null, which shows the could-not-get-item
                // toast.
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string
                                              .unable_to_set_live_stream,
                                        getRingtoneTypeName(
                                                ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() ||
                                ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // ringtone type; its outcome comes back as broadcasts to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.studio.myappberkah.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra(
                                    "com.studio.myappberkah.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra(
                                    "com.studio.myappberkah.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string
                                            .unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string
                                  .unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setAsSoundWithPermission(int action, int index) {
        // Action and index are stored first so any of the permission paths can finish the request
        // later. Actions 1, 2 and 3 map to the ringtone, notification and alarm types, the only
        // values getRingtoneTypeName accepts.
        this.permissionRequestCode = action;
        // Both values are written before any dialog, so later permission paths can finish the
        // request.
        this.pendingTrackIndex = index;

        String permission = android.Manifest.permission
                .WRITE_EXTERNAL_STORAGE;
        int hasWriteStoragePermission =
                ContextCompat.checkSelfPermission(
                        this, permission);
        if (hasWriteStoragePermission !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the user sees it first, and the request uses
            // the stored action as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permission)) {
                showConfirmDialog(
                        getString(R.string
                                .file_save_permission_request),
                        new android.content.DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int button) {
                                switch (button) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio380124.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface
                                .OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Otherwise the request is made at once with the action as its code, and
                // onRequestPermissionsResult maps that code back to a ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        action);
            }
        } else {
            // With the permission already granted the sound is set immediately and the stored
            // request cleared.
            switch (action) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setCurrentTimeText(String sText) {
        // The view is looked up lazily, so the call also works after onStop cleared other cached
        // views.
        if (this.currentTimeView == null) {
            this.currentTimeView =
                    (TextView)
                            findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(sText);
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode shuffleMode,
                                 String toast) {
        // The local playlist takes the new mode and is reshuffled when it becomes SHUFFLE.
        if (this.playlist != null) {
            this.playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when hasSameOrder says its order differs from
        // the local playlist, which has already been shuffled above.
        if (svcPlaylist != null) {
            svcPlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (this.playlist != null) {
                    shouldShuffle = !svcPlaylist.hasSameOrder(
                            this.playlist);
                }
                if (shouldShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored as the enum name under PLAYLIST_MODE, the key getShuffleMode reads; commit writes
        // it synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                                String toast) {
        // Repeat mode is set on both the service and the local playlist, then persisted under
        // REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void showConfirmDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(
                        cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused for every message.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String sText) {
        // Looked up lazily, like the elapsed-time view.
        if (this.totalTimeView == null) {
            this.totalTimeView =
                    (TextView)
                            findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(sText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so it is saved and restored with
        // the instance state.
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView =
                    (TextView)
                            findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void showTrackInfo(final AudioItem audioItem,
                                final StreamInfo info) {
        // The task and item are cleared at once. The dialog work is posted to the handler, which
        // belongs to the thread that created the activity.
        this.pendingTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String trackTitle = "";
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by identity; that value, or null, shows only
                    // the item's title.
                    if (info != null &&
                            info != StreamInfo.empty()) {
                        String lineSeparator =
                                System.getProperty(
                                        "line.separator");
                        trackTitle = audioItem.title;
                        // Example: title "Radio" and song "Tune" give "Radio", a blank line, then
                        // "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = trackTitle +
                                    lineSeparator +
                                    lineSeparator +
                                    info.getSongTitle();
                        }
                        // A non-zero online value counts as online.
                        String onlineStatus = info.online != 0 ?
                                getString(R.string
                                        .metadata_status_online) :
                                getString(R.string
                                        .metadata_status_offline);
                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcast = onlineStatus +
                                lineSeparator +
                                getString(R.string
                                        .metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string
                                        .metadata_peak_listeners,
                                        info.peakListeners) +
                                lineSeparator +
                                getString(R.string
                                        .metadata_max_listeners,
                                        info.maxListeners) +
                                lineSeparator +
                                getString(R.string
                                        .metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                    }

                    trackInfoTitle = trackTitle;
                    // Album, artist and year are cleared so their rows hide in the stream view.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription =
                            audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void stopBlink() {
        if (blinker == null) {
            return;
        }
        // Only acts when the view exists, and leaves the elapsed time visible.
        if (this.currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        boolean needToSetStartProgressWhenReady = true;
        // With the menu item present the progress view is shown now; otherwise
        // startProgressWhenReady asks onCreateOptionsMenu to start it later.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem,
                    R.layout.refresh_progress);
            needToSetStartProgressWhenReady = false;
        }
        this.startProgressWhenReady =
                needToSetStartProgressWhenReady;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        this.seekBar =
                (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The seek bar is enabled only while the service plays this activity's playlist;
            // otherwise the whole bar is reset below.
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // With a prepared player the bar's maximum becomes the track duration.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's text when the view was dropped,
                    // nothing was shown, or only the no_track placeholder was shown.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(
                                    getString(R.string.no_track))
                            ) {
                        setTrackTitle(
                                audioService.getNowPlayingText());
                    }
                    // -1 from the service shows 0:00 and a progress of 0; the duration below uses
                    // the same rule.
                    int position = audioService.getCurrentPosition();
                    String timeString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();
                    timeString = "0:00";
                    if (duration != -1) {
                        timeString = TimeFormat.format(duration);
                    }
                    setTotalTimeText(timeString);

                    // Starts the once-per-second progress loop while playback runs.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,
                                1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. User drags seek only while this playlist
                // plays, but the label always follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar
                        .OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                            SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat
                                    .format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(
                            SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(
                            SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without matching playback the bar is disabled, the times show 0:00, the title
                // shows no_track, and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(
                        R.string.no_track));

                stopBlink();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and this activity's playlist is the service's;
        // exactly one of the two buttons is visible.
        playing = playing && isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView view =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF uses the plain icon with the inactive tint, ALL_TRACKS the plain icon with the
            // active tint, and ONE_TRACK the repeat-one icon with the active tint.
            switch (repeat) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode shuffle) {
        ImageButton button =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only changes the tint and keeps the current drawable; the other modes reset
            // the icon and use the inactive tint.
            switch (shuffle) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.studio.myappberkah.Audio380124.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio380124_PlaylistManager.class);

        // The manager gets an empty playlist with this screen's path and modes as its current
        // playlist; the EXPAND request then fills it from the resource arrays.
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.path =
                "Audio380124/playlist_844704_495624_380124";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio380124_PlaylistManager.setCurrentPlaylist(
                builder.build());

        intent.putExtra("com.studio.myappberkah.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio380124_track_files);
        intent.putExtra("com.studio.myappberkah.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio380124_track_titles);
        intent.putExtra(
                "com.studio.myappberkah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio380124_track_descriptions);
        intent.putExtra(
                "com.studio.myappberkah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio380124_track_types);
        intent.putExtra("com.studio.myappberkah.PlaylistManager.extra.FILENAME",
                "Audio380124_playlist.json");
        // After expanding, the manager also saves the result to the same file; the outcome arrives
        // as PLAYLIST_EXPANDED.
        intent.putExtra(
                "com.studio.myappberkah.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    private SharedPreferences getPrefs() {
        // One named preferences file keeps the shuffle and repeat modes; the scroll and track
        // state live in the activity's own getPreferences file.
        return getSharedPreferences(
                "com.studio.myappberkah.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        // Accepts only these three types and throws IllegalArgumentException for anything else.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return getString(resId);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager for the saved playlist file no older than maxAgeMillis; the answer is
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
        Intent intent = new Intent(
                "com.studio.myappberkah.Audio380124.PlaylistManager.action.LOAD",
                null, this,
                Audio380124_PlaylistManager.class);
        intent.putExtra(
                "com.studio.myappberkah.PlaylistManager.extra.FILENAME",
                "Audio380124_playlist.json");
        intent.putExtra(
                "com.studio.myappberkah.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name is turned into an enum with valueOf, which throws
            // IllegalArgumentException for a name the enum does not have; the default is OFF.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        // The playlist, service and OFF fallbacks run only when no preferences object is returned.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    mode = this.audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same lookup for shuffle under PLAYLIST_MODE, with SEQUENTIAL as the default.
            mode = Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.PlaylistMode
                                    .SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playlistMode;
            } else {
                if (this.audioService != null) {
                    mode = this.audioService.getPlaylistMode();
                } else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when no row is fully visible; refreshList
            // scrolls back to it.
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor =
                        settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Player state and current index are saved only when a playlist exists.
                    if (this.playlist != null) {
                        editor.putString("playerState",
                                this.playlist.state.name());
                        editor.putInt("currentTrack",
                                this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.studio.myappberkah.Audio380124.PlaylistManager.action.SAVE",
                null, this,
                Audio380124_PlaylistManager.class);
        intent.putExtra(
                "com.studio.myappberkah.PlaylistManager.extra.FILENAME",
                "Audio380124_playlist.json");
        // The manager saves whatever its current playlist is, so this playlist is set there before
        // the SAVE request.
        Audio380124_PlaylistManager.setCurrentPlaylist(
                this.playlist);
        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both the service and a playlist exist and isSame reports that they match.
        boolean result = false;
        if (this.audioService != null) {
            if (this.playlist != null) {
                result = this.playlist.isSame(
                        this.audioService.getPlaylist());
            }
        }
        return result;
    }

    // Menyerahkan playlist yang baru dimuat ke service, dengan tetap mempertahankan lagu yang sedang diputar
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A service playlist that isEqualTo the local one skips the index matching; one that
            // is not the same playlist as newPlaylist leaves everything unchanged.
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only when the new playlist's item at that index
                    // is the track the service reports as current. Otherwise the current track is
                    // looked up in the new playlist, first as an item and then by uri.
                    int index = svcPlaylist.getCurrentIndex();
                    // Example: the service is at index 4 but the new list has another item there,
                    // so the index is found again by item, then by uri, and stays -1 if neither
                    // matches.
                    if (index == -1
                            || !AudioItem.areSame(
                            newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = newPlaylist.indexOfItem(curItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state.
                newPlaylist.state = audioService.getState();
            }

            // Reached whenever the service is bound and newPlaylist is not null, except after the
            // early return above. As in every other hand-over in this class, startPosition is reset
            // to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private static String getBroadcastEvent() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title comes from the same string the toolbar uses.
        return getString(R.string.Audio380124_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when parentChecker finds the "material"
        // theme.
        return parentChecker.hasTheme(
                this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array.
        return getResources()
                .getStringArray(
                        R.array.activity_000_classes);
    }

    @Override
    public final void onItemClicked(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            getBroadcastEvent();
            getActivityTitleForAnalytics();
        }
    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The local current index moves even when nothing is sent to the service.
            this.playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter =
                (PlaylistAdapter)
                        this.recyclerView.getAdapter();
        // The item is taken from the adapter; without an item or a service object nothing plays.
        if (adapter != null) {
            audioItem =
                    adapter.getItem(index);
        }

        if (audioItem != null) {
            if (this.audioService != null) {
                // Hands over the playlist from the start, with auto-resume off, and plays the
                // clicked index.
                audioService.setPlaylist(this.playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                intent.putExtra(
                        "com.studio.myappberkah.extra.TRACK_INDEX",
                        index);

                startService(intent);
                // Dropping the title view makes updatePlaybackUi show the service's now-playing
                // text.
                titleView = null;
                // If the binding was lost, the same intent binds again and the UI waits for the
                // connection callback.
                if (!this.serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                    return;
                }

                updatePlaybackUi();
            }
        }
    }
    // ==================== Broadcast Receivers ====================

    public class PlaylistManagerReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                               Intent intent) {
            String status = null;
            String action = intent.getAction();
            if ("com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Example: no service gives false; a service without a playlist, or with the same
                // playlist as the current one, gives true; a service on a different playlist gives
                // false.
                boolean needsPlaybackSync =
                        !(audioService == null ||
                                audioService.getPlaylist() != null &&
                                        !audioService.getPlaylist()
                                                .isSame(playlist));
                // The modes are read before the playlist is replaced, so the loaded list takes the
                // stored modes.
                Playlist.RepeatMode repeat =
                        getRepeatMode();
                Playlist.PlaylistMode shuffle =
                        getShuffleMode();

                Playlist loaded = Audio380124_PlaylistManager
                        .getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;

                    // The service is synced before the list is redrawn, so rows show its current
                    // track.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    // The service takes the new playlist only when it had none or was on this one;
                    // playback of another playlist is left alone.
                    if (needsPlaybackSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        // A paused service on this playlist restarts the blinking time.
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the saved file cannot be loaded, the playlist is expanded from the
                // resources instead.
                expandPlaylist();
            } else if ("com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as for a loaded playlist but without saving, since the manager
                // saves after expanding.
                boolean needsPlaybackSync =
                        !(audioService == null ||
                                audioService.getPlaylist() != null &&
                                        !audioService.getPlaylist()
                                                .isSame(playlist));
                Playlist.RepeatMode repeat =
                        getRepeatMode();
                Playlist.PlaylistMode shuffle =
                        getShuffleMode();

                Playlist expanded = Audio380124_PlaylistManager
                        .getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needsPlaybackSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist arrived.
                stopRefreshAnimation();
            } else if ("com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.studio.myappberkah.Audio380124.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name goes through PlaylistStatus.valueOf, and only an expansion error
                // stops the spinner.
                status = intent.getStringExtra(
                        "com.studio.myappberkah.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps =
                            PlaylistStatus.valueOf(
                                    status);
                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                               Intent intent) {
            String action = intent.getAction();
            if ("com.studio.myappberkah.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.studio.myappberkah.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                               Intent intent) {
        }
    }

    public class AudioServiceReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                               Intent intent) {
            String action = intent.getAction();

            // Every service event is ignored unless the service plays this playlist, which also
            // covers a missing service.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.studio.myappberkah.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.studio.myappberkah.extra.STATE");
                intent.getIntExtra(
                        "com.studio.myappberkah.extra.PLAYER_TYPE",
                        0);
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateName);
                // Paused shows play and blinks; Preparing shows the new title with pause and zero
                // progress; Playing refreshes everything; Stopped resets progress and times.
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(
                                    audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop the title is blanked, unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))
                                ) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play markers follow.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.studio.myappberkah.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra(
                                "com.studio.myappberkah.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text blanks the
                // title unless it shows no_track.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state =
                                audioService
                                        .getState();
                        if (state ==
                                AudioService.PlayerState.Stopped) {
                            if (statusText != null
                                    &&
                                    !statusText.equals(
                                            getString(R.string.no_track))
                                    ) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.studio.myappberkah.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Position updates move the bar and the label only when the seek bar exists.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra(
                                    "com.studio.myappberkah.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat
                            .format(seekPosition));
                }
            } else if ("com.studio.myappberkah.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // Broadcast ini tidak digunakan.
            } else if ("com.studio.myappberkah.broadcast.ERROR"
                    .equals(action)) {
                String message = intent.getStringExtra(
                        "com.studio.myappberkah.extra.ERROR_MESSAGE");
                // Error messages replace the track title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    // ==================== ServiceConnections ====================

    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        ComponentName name,
                        IBinder service) {
                    // The service object is read through the binder's serviceRef; the null checks
                    // below cover an empty reference.
                    audioService = (AudioService)
                            ((ServiceBinder) service)
                                    .serviceRef.get();
                    serviceBound = true;

                    // The UI is updated before the playlist hand-over below, then again by
                    // playTrack when autoplay runs.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }

                    if (playlist != null &&
                            audioService != null) {
                        Playlist
                                servicePlaylist =
                                audioService
                                        .getPlaylist();
                        // An empty service takes this playlist; one on the same playlist becomes
                        // the source, so the activity and adapter share its instance; one on
                        // another playlist is left as it is.
                        if (servicePlaylist == null ||
                                servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                        } else {
                            if (playlist.isSame(
                                    servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(
                                            servicePlaylist);
                                }
                            }
                        }

                        // A pending track from the intent takes precedence over plain autoplay,
                        // and each is used only once.
                        if (pendingAutoPlayTrack >= 0) {
                            playTrack(pendingAutoPlayTrack);
                            pendingAutoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }

                    // Indicators are redrawn once the service can report its modes.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(
                        ComponentName name) {
                    // Only the flag is cleared; audioService keeps its last reference.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        ComponentName name,
                        IBinder service) {
                    // Switches the cache service to audio_cache.dat and merges this screen's
                    // Audio380124_cache.dat into it before the sync reads entries.
                    cacheService = (AudioCacheService)
                            ((ServiceBinder) service)
                                    .serviceRef.get();
                    cacheBound = true;

                    cacheService.switchFile(
                            "audio_cache.dat");
                    cacheService.mergeCacheFile(
                            "Audio380124_cache.dat");
                    syncCache();
                }

                @Override
                public final void onServiceDisconnected(
                        ComponentName name) {
                    cacheBound = false;
                    cacheListener = null;
                }
            };

    // ==================== Other Classes ====================

    final class CacheSyncTask extends
            AsyncTask {
        /**
         * Set before execute; the task reads the playlist and both services through it.
         */
        Audio380124 activity;

        @Override
        protected final Object doInBackground(
                Object[] args) {
            boolean updatesMade = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                // Network state is read once per run, so every item is judged against the same
                // caching and download-permission values.
                boolean cachingEnabled =
                        NetworkUtils
                                .isCachingEnabled();
                // Download permission and caching are read once, before the loop.
                boolean allowDownload =
                        NetworkUtils
                                .isDownloadAllowed();

                // With a bound player the loop also updates playing and paused states; without one
                // only the download flags are checked.
                if (activity.audioService != null) {
                    // current stays empty unless the service plays this playlist, so no item
                    // counts as current.
                    AudioItem current = AudioItem.empty();
                    boolean matchesPlaylist = false;

                    matchesPlaylist =
                            activity.playlist.isSame(
                                    activity.audioService
                                            .getPlaylist());
                    if (matchesPlaylist) {
                        current =
                                activity.audioService
                                        .getCurrentItem();
                    }

                    for (int i = 0, n =
                         activity.playlist.size();
                         i < n;
                         i++) {
                        // Cancellation is checked before each item, so a cancelled sync stops
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item =
                                activity.playlist.getItem(
                                        i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrent =
                                    item.matches(
                                            current);

                            if (activity.cacheService
                                    .containsItem(itemUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService
                                                .getCacheItem(
                                                        itemUri);

                                // A kept entry stays marked downloaded only while caching is
                                // enabled, with a non-empty file path whose file exists. Otherwise
                                // it is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.filePath !=
                                                    null &&
                                            cacheItem.filePath.length() >
                                                    0 &&
                                            new File(activity.cacheService
                                                    .getFilePath(
                                                            itemUri)).exists())) {
                                        activity.cacheService
                                                .setDownloaded(
                                                        itemUri,
                                                        false);
                                        updatesMade = true;
                                    }
                                } else {
                                    // An entry not flagged as downloaded but with status
                                    // DOWNLOADED gets the flag when its file exists, and status
                                    // NONE otherwise.
                                    if (cacheItem.status ==
                                            CacheItem.CacheStatus.DOWNLOADED) {
                                        if (cachingEnabled &&
                                                activity.cacheService !=
                                                        null &&
                                                cacheItem.filePath !=
                                                        null &&
                                                cacheItem.filePath.length() >
                                                        0 &&
                                                new File(activity.cacheService
                                                        .getFilePath(
                                                                itemUri))
                                                        .exists()) {
                                            activity.cacheService
                                                    .setDownloaded(
                                                            itemUri,
                                                            true);
                                        } else {
                                            activity.cacheService
                                                    .setStatus(
                                                            itemUri,
                                                            CacheItem.CacheStatus.NONE);
                                        }
                                        updatesMade = true;
                                    }
                                }

                                CacheItem.CacheStatus
                                        cacheStatus =
                                        cacheItem.status;
                                // Queued entries start downloading when downloads are allowed and
                                // the item is cacheable and not live; this does not count as a
                                // change.
                                if (allowDownload &&
                                        cacheStatus ==
                                                CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() &&
                                            !item.trackType.isLiveStream()) {
                                        activity.cacheService
                                                .download(
                                                        item.uri);
                                    }
                                } else if (cacheStatus ==
                                        CacheItem.CacheStatus.PLAYING
                                        ||
                                        cacheStatus ==
                                                CacheItem.CacheStatus.STREAMING) {
                                    // PLAYING or STREAMING entries that are not the current track
                                    // become STOPPED.
                                    if (!matchesPlaylist ||
                                            !isCurrent) {
                                        activity.cacheService
                                                .setStatus(
                                                        itemUri,
                                                        CacheItem.CacheStatus.STOPPED);
                                        updatesMade = true;
                                    }
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // status unchanged.
                            if (matchesPlaylist &&
                                    isCurrent) {
                                if (activity.audioService
                                        .isPlaying()) {
                                    if (activity.audioService
                                            .isStreaming()) {
                                        activity.cacheService
                                                .setStatus(
                                                        itemUri,
                                                        CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService
                                                .setStatus(
                                                        itemUri,
                                                        CacheItem.CacheStatus.PLAYING);
                                    }
                                    updatesMade = true;
                                } else {
                                    if (activity.audioService
                                            .isPaused()) {
                                        activity.cacheService
                                                .setStatus(
                                                        itemUri,
                                                        CacheItem.CacheStatus.PAUSED);
                                        updatesMade = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are checked, using the same
                    // rules as above.
                    for (int i = 0, n =
                         activity.playlist.size();
                         i < n;
                         i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item =
                                activity.playlist.getItem(
                                        i);
                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.cacheService
                                    .containsItem(itemUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService
                                                .getCacheItem(
                                                        itemUri);

                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.filePath !=
                                                    null &&
                                            cacheItem.filePath.length() >
                                                    0 &&
                                            new File(activity.cacheService
                                                    .getFilePath(
                                                            itemUri)).exists())) {
                                        activity.cacheService
                                                .setDownloaded(
                                                        itemUri,
                                                        false);
                                        updatesMade = true;
                                    }
                                } else {
                                    if (cacheItem.status ==
                                            CacheItem.CacheStatus.DOWNLOADED) {
                                        if (cachingEnabled &&
                                                activity.cacheService !=
                                                        null &&
                                                cacheItem.filePath !=
                                                        null &&
                                                cacheItem.filePath.length() >
                                                        0 &&
                                                new File(activity.cacheService
                                                        .getFilePath(
                                                                itemUri))
                                                        .exists()) {
                                            activity.cacheService
                                                    .setDownloaded(
                                                            itemUri,
                                                            true);
                                        } else {
                                            activity.cacheService
                                                    .setStatus(
                                                            itemUri,
                                                            CacheItem.CacheStatus.NONE);
                                        }
                                        updatesMade = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is returned as an Object because the task is declared with raw types.
            return new Boolean(updatesMade);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatesMade = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled()) {
                if (updatesMade &&
                        activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView
                                    .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
