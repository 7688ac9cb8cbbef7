/*
 * Shows an audio playlist in a RecyclerView with transport controls, and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads. onStart binds both
 * services and registers three local broadcast receivers. onStop saves an expandable list, cancels
 * the cache sync, unbinds and unregisters, so the service fields and receivers are live only
 * between those two calls. The list is either built straight from resource arrays or loaded and
 * expanded by Audio378097_PlaylistManager, whose broadcasts swap in its last playlist and hand it
 * to the service. Shuffle and repeat modes persist in shared preferences and are pushed to both
 * the local and the service playlists, while dialog and status state round-trips through the
 * saved-instance bundle.
 */
package com.studio.myappberkah;

import android.Manifest;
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

import com.studio.myappberkah.Playlist.PlaylistMode;
import com.studio.myappberkah.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself receives button clicks, row clicks and row context-menu creation, which is
 * why refreshList passes this three times when it creates the PlaylistAdapter.
 */
public class Audio378097 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Keys into the shared preferences file from getPrefs. They hold the enum names of the shuffle
	 * and repeat modes, which getShuffleMode and getRepeatMode turn back into enums with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys that saveListPosition writes into the activity's own preferences; refreshList reads
	 * LIST_INDEX_KEY back to scroll the list to the row that was at the top.
	 */
	private static final String TRACK_INDEX_KEY = "currentTrack";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Bundle keys written by onSaveInstanceState and read in onCreate, so an open or loading
	 * track-info dialog, the status line and the refresh spinner state survive recreation.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String REFRESH_KEY = "NeedRefreshAction";
	private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * These codes serve three roles. They are the context-menu group ids for the sound items, the
	 * switch keys in onContextItemSelected, and the storage permission request codes that
	 * onRequestPermissionsResult maps back to a RingtoneManager type.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * pending sound request once that screen returns.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
	 * finished track-info view and the indeterminate progress shown while it is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the material theme is in use.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the bundle, and several branches compare it with the no_track string to decide whether to
	 * overwrite or blank the title.
	 */
	private String statusText;

	/**
	 * Taken from the binder in playerConnection and set to null in onDestroy; every use checks for
	 * null because broadcasts, clicks and the cache sync can arrive before a connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * onStart sets this from bindService's return value, and onStop unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Reconciliation pass over cache records. startCacheSync cancels a previous one before
	 * starting a new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root of the track-info dialog layout, inflated in onCreateDialog. onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Contents of the track-info dialog. applyTrackInfo sets them, and they are saved to the
	 * bundle so onPrepareDialog can rebuild the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up. It is saved as a
	 * parcelable, and a non-null value in onCreate means a fetch was in progress.
	 */
	AudioItem gettingTrackInfoItem;
	AudioInfoTask trackInfoTask;
	/**
	 * Set by the info tasks' setInfoHtml callback and compared by isNewBadHtml. volatile makes a
	 * write from another thread visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need expanding by the playlist manager. It picks between asking
	 * the manager for a list and building one directly, and it gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected plays row 0 once both a list and the service
	 * exist, then clears it; onCreate starts it at false.
	 */
	private boolean startFromBeginning;
	/**
	 * Set while a non-configuration instance is being handed over and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action from the options menu. It is null before the menu exists or when the list is
	 * not expandable, and the spinner methods set its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show
	 * the spinner once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh action; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is up. Its OK and cancel handlers clear it, and it is saved
	 * so a rotated activity shows the dialog again.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheApi cacheApi;

	private SeekBar seekBar;
	/**
	 * Current-time text view; the blink controller toggles this same view while playback is
	 * paused.
	 */
	private TextView blinkView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Resource id of the app label, resolved once in onCreate and used for the fallback share
	 * text.
	 */
	int appLabelId = -1;
	/**
	 * Sound type (one of the REQUEST_SET_ codes) and playlist row waiting on a permission, with -1
	 * meaning none. Every path that finishes or abandons the request resets both to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so quick mode changes replace its text rather than queueing several
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Tints for the active and inactive controls; applyColors overwrites both from the toolbar
	 * theme or the toolbar swatch.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * serviceBound turns true on connect. serviceStarted marks a bind already requested, so
	 * onStart does not bind a second time before the connection arrives; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * Decide which sound and share entries the row context menu offers, and whether their handlers
	 * in onContextItemSelected act.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * When true, the share action is forced onto the toolbar; when false, onCreateOptionsMenu
	 * removes it.
	 */
	private boolean shareMenuShown = true;

	/**
	 * Visibility the blink runnable applies on its next tick before flipping the flag.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity. The info callbacks and showTrackInfo post
	 * their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation, read at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Row named by the launch intent's AutoPlayTrack extra, or -1. Whichever of onServiceConnected
	 * and refreshList first finds both the list and the service present plays it, then resets the
	 * field to -1.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * On connect, the activity adopts the service's playlist when it is the same list, so the
	 * current track and state carry over. When the service has no list, it is handed this one. Any
	 * pending autoplay then runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

			// The service is read through the binder's serviceRef; the code below allows for
			// audioService being null.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;

			// The seek bar, times and buttons are redrawn now that the service can be queried.
			refreshPlayerUi();

			// A service that is paused on this list makes the time blink, the same cue the Paused
			// broadcast gives.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases. If the service holds the same non-empty list, the local copy is
				// replaced by the service's so its index and state show. If it holds a different
				// non-empty list, that list keeps playing untouched. If it holds none or an empty
				// one, this list is handed over.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSame(servicePlaylist)) {
						playlist = servicePlaylist;
						// startPosition is zeroed and auto-resume is switched off whenever this
						// screen gives or confirms a list to the service.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Autoplay from the launch intent wins over startFromBeginning. Both are cleared
				// here, so refreshList does not fire them again.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					startFromBeginning = false;
				} else if (startFromBeginning) {
					playTrack(0);
					startFromBeginning = false;
				}
			}

			// The shuffle and repeat indicators are redrawn from the stored modes.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * Connection to the cache service; connecting starts a sync of the list's cache records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The file switch and the merge both run before startCacheSync, which then reads the
			// service's item records.
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio378097_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheApi is dropped together with the binding.
			cacheApi = null;
		}

	};

	/**
	 * On each tick the controller runs this, which applies blinkVisible and then flips it, so the
	 * time alternates between shown and hidden. Example: the flag is false, so the view goes
	 * INVISIBLE and the flag becomes true; on the next tick the view goes VISIBLE and the flag
	 * becomes false.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {

		@Override
		public final void run() {
			if (blinkView != null) {
				int visibility;

				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}

				blinkView.setVisibility(visibility);

				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Polls the service while it plays and copies the position into the seek bar and time text. It
	 * reposts itself on the seek bar one second later only while isPlaying is true, so the loop
	 * ends by itself after a pause or stop; refreshPlayerUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 shows "0:00" instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	/**
	 * Turns AudioService broadcasts into screen changes. Every broadcast is dropped while the
	 * service is playing a different list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The early return means a stop or error from another list never touches this screen's
			// title or buttons.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.studio.myappberkah.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.studio.myappberkah.extra.STATE");
				intent.getIntExtra("com.studio.myappberkah.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and be the exact name of an AudioService.PlayerState,
				// or valueOf throws.
				AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(stateName);

				// Preparing shows the new title and the pause button with the clock at 0. Stopped
				// zeroes the seek bar and clears a real title. Playing redraws the whole player.
				// Paused shows play and blinks the clock.
				switch (audioState) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateMusicControls(true);

						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					}

					case Stopped: {
						resetSeekBar();
						updateMusicControls(false);
						stopBlinking();

						// The title is blanked only when it holds something other than the
						// no_track text, so that placeholder stays after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					case Playing: {
						refreshPlayerUi();
						updateMusicControls(true);
						stopBlinking();
						break;
					}

					case Paused: {
						updateMusicControls(false);
						startBlinking();
						break;
					}

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.studio.myappberkah.broadcast.POSITION_CHANGED".equals(action)) {
				// A position broadcast moves the seek bar and time text straight from its extra,
				// without querying the service.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.studio.myappberkah.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				}
			} else if ("com.studio.myappberkah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.studio.myappberkah.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to no_track. A real text is blanked while the
				// service is stopped and the line already shows a real title, matching the Stopped
				// branch above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);

				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if (!"com.studio.myappberkah.broadcast.TRACK_CHANGED".equals(action)
					&& "com.studio.myappberkah.broadcast.ERROR".equals(action)) {
				// Of the remaining actions, only ERROR changes the screen, putting a non-null
				// message on the title line.
				String errorText = intent.getStringExtra("com.studio.myappberkah.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}

	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded list replaces the current one,
	 * a failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.studio.myappberkah.Audio378097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap below, so it compares the service with the old list. It
				// is true when a service exists and holds either no list or the same list; a
				// service busy with another list is left alone. Example: a service with no list
				// gives true, and one playing another list gives false.
				boolean changePlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));
				// The current modes are read before the swap and applied to the new list, so a
				// loaded file never overrides the user's shuffle and repeat choice.
				RepeatMode currentRepeatMode = getRepeatMode();
				PlaylistMode currentPlaylistMode = getShuffleMode();
				Playlist lastPlaylist = Audio378097_PlaylistManager.getLastPlaylist();
				if (lastPlaylist != null) {

					playlist = lastPlaylist;

					playlist.repeatMode = currentRepeatMode;
					playlist.playlistMode = currentPlaylistMode;

					syncWithServicePlaylist(playlist);

					refreshList();
					updateModeIcons();

					// The loaded list is saved back; savePlaylist also records it as the manager's
					// last playlist.
					savePlaylist();

					if (changePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.studio.myappberkah.Audio378097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When loading gives no list, expansion starts instead, and its PLAYLIST_EXPANDED
				// broadcast finishes the job.
				expandPlaylist();
			} else if ("com.studio.myappberkah.Audio378097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, with two differences. Nothing is saved here, because
				// expandPlaylist asks the manager to save after expanding. The spinner is hidden
				// whether or not a list arrived.
				boolean changePlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));
				RepeatMode currentRepeatMode = getRepeatMode();
				PlaylistMode currentPlaylistMode = getShuffleMode();
				Playlist lastPlaylist = Audio378097_PlaylistManager.getLastPlaylist();
				if (lastPlaylist != null) {

					playlist = lastPlaylist;

					playlist.repeatMode = currentRepeatMode;
					playlist.playlistMode = currentPlaylistMode;

					syncWithServicePlaylist(playlist);

					refreshList();
					updateModeIcons();
					if (changePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshSpinner();
			} else if (!"com.studio.myappberkah.Audio378097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.studio.myappberkah.Audio378097.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws if the extra is not an exact constant name. Of the
				// statuses, only an expansion failure changes the screen, by stopping the spinner.
				String statusName = intent.getStringExtra("com.studio.myappberkah.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING: {
							hideRefreshSpinner();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.studio.myappberkah.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.studio.myappberkah.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when the material theme is present.
		return themeChecker.hasTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Finishes a storage permission request started by requestSoundPermission; the request code is
	 * the sound type and pendingPermissionPosition names the row. A denial or an empty result
	 * drops the request, and the pending pair is reset in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingPermissionRequest = -1;
		this.pendingPermissionPosition = -1;
	}

	/**
	 * Return from the system write-settings screen. If the permission is now held, the pending
	 * request moves on to the storage permission step; otherwise it is dropped. Every request code
	 * also reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionPosition != -1) {
					requestSoundPermission(this.pendingPermissionRequest, this.pendingPermissionPosition);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the controls and the list, restores the saved dialog and status state, then either
	 * asks the playlist manager for a list or builds one directly. Playback wiring waits for
	 * onStart to bind the service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio378097_activity_title);

		// The music controls layout is inflated into its stub; with NO_ID the inflated view keeps
		// whatever id its own layout gives it.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The button fields are looked up only when still null; updateMusicControls uses the same
		// lazy lookup.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// setHasFixedSize tells the RecyclerView that changes to its items do not change its own
		// size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppLabel.getLabelId(this);
		}

		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when the dialog was showing or an info fetch was
		// pending; it is used only to choose the load age below.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_KEY);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (gettingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				// The saved status text goes back on the title line straight away, before any
				// service connection.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
		} else {
			restoringTrackInfo = false;
		}

		// AutoPlayTrack names a row to play once the service and the list are both ready, with -1
		// meaning none.
		Intent intent = getIntent();
		if (intent != null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startFromBeginning = false;

		// A new load or build starts only while the manager is idle. If it is already loading or
		// expanding, its broadcast will deliver the list, and only the expandable flags and the
		// spinner are restored here.
		if (!Audio378097_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio378097_track_types, R.array.Audio378097_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A day is passed as the maximum age of the saved list. While the track-info dialog
				// is open or being restored, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable list is built straight from the resource arrays with the stored
				// modes and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio378097/playlist_844704_495624_378097";
				builder.addTracks(this, R.array.Audio378097_track_files,
						R.array.Audio378097_track_titles,
						R.array.Audio378097_track_descriptions,
						R.array.Audio378097_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// After recreation the flags come from the bundle; on a fresh start they are worked
			// out again from the arrays.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio378097_track_types,
						R.array.Audio378097_track_files);
			}
			if (Audio378097_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current rotation is read from the default display, which can be null.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 means no swatch color yet, so applyColors derives the colors from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Binds the player and cache services and registers the three receivers on the local broadcast
	 * manager. Each step is skipped when already done, so a repeated start does not bind or
	 * register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceStarted is set before bindService, so a second onStart before the connection
		// arrives does not bind again.
		if (!this.serviceBound && !this.serviceStarted) {
			serviceStarted = true;
			Intent serviceIntent = new Intent("com.studio.myappberkah.audio.action.START", null, this, AudioService.class);

			serviceIntent.putExtra("com.studio.myappberkah.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			// cacheBound takes bindService's result, so a failed bind leaves it false and the next
			// onStart tries again.
			this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.studio.myappberkah.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.studio.myappberkah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.studio.myappberkah.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.studio.myappberkah.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.studio.myappberkah.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.studio.myappberkah.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.studio.myappberkah.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.studio.myappberkah.Audio378097.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.studio.myappberkah.Audio378097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.studio.myappberkah.Audio378097.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.studio.myappberkah.Audio378097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.studio.myappberkah.Audio378097.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		// The player views are refreshed even before the connection arrives; with no service they
		// show the idle no_track state.
		refreshPlayerUi();
	}

	/**
	 * Background pass over the current playlist that brings each cached item's record in line with
	 * the disk and with the player, and starts queued downloads. It returns whether any record
	 * changed, and onPostExecute redraws the rows unless the task was cancelled. activity must be
	 * set before execute, as startCacheSync does.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio378097 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;

			// With no playlist or no cache service nothing is reconciled and the result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = NetworkUtils.isCachingEnabled();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				// With the player bound, the records also follow playback; without it, only the
				// downloaded flag and status are checked against the disk.
				if (activity.audioService != null) {
					boolean isAudioServicePlayingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem currentAudioServiceItem;
					if (isAudioServicePlayingPlaylist) {
						currentAudioServiceItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another list, an empty item is matched instead,
						// so no row of this list counts as current.
						currentAudioServiceItem = AudioItem.empty();
					}

					int trackCount = activity.playlist.size();
					// isCancelled is checked before each item, so a replaced or stopped sync ends
					// early.
					for (int j = 0; j < trackCount && !isCancelled(); j++) {
						AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							String uri = item.uri;

							boolean isCurrentItem = item.matches(currentAudioServiceItem);

							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A record marked downloaded whose file is gone, or whose caching
								// is off, is marked not downloaded. A record with DOWNLOADED
								// status but no flag gets the flag when its file exists and is
								// reset to NONE otherwise.
								if (cacheItem.downloaded) {
									boolean itemIsCached = cachingEnabled && activity.isCachedFileAvailable(cacheItem.filePath);

									if (!itemIsCached) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean itemIsCached = cachingEnabled && activity.isCachedFileAvailable(cacheItem.filePath);
									if (itemIsCached) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}

								// A QUEUED item is downloaded when downloads are allowed, it is
								// cacheable and it is not a live stream. A PLAYING or STREAMING
								// mark on any item other than the service's current one becomes
								// STOPPED.
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
										&& (!isAudioServicePlayingPlaylist || !isCurrentItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The current item's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused. For a player that is neither,
							// continue leaves the record unchanged.
							if (isAudioServicePlayingPlaylist && isCurrentItem) {
								CacheItem.CacheStatus status;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									} else {
										status = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									status = CacheItem.CacheStatus.PAUSED;
								}

								activity.cacheService.setStatus(uri, status);
								changed = true;
							}
						}
					}
				} else {
					// Player not bound: items already consistent with the disk skip the changed
					// mark via continue, and the rest are corrected as above.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.downloaded) {
									boolean itemIsCached = cachingEnabled && activity.isCachedFileAvailable(cacheItem.filePath);

									if (itemIsCached) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									boolean itemIsCached = cachingEnabled && activity.isCachedFileAvailable(cacheItem.filePath);
									if (itemIsCached) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(changed);
		}

		/**
		 * Rows are redrawn only for a finished, uncancelled pass that changed a record and while
		 * the list view exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Undoes what onStart set up: saves, cancels the sync, unbinds both services, unregisters the
	 * receivers, and drops cached views so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving, or expanding with a
		// save to follow.
		if (playlistExpandable && !Audio378097_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (this.serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			// serviceStarted is cleared together with the binding, so the next onStart binds
			// again.
			this.serviceStarted = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// trackTitleView and seekBar are dropped; setTrackTitle and refreshPlayerUi look them up
		// again on the next use.
		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * On a return from the stopped state, an expandable list follows the manager's recorded
	 * status. EXPANDED triggers a fresh expansion, and SAVED reloads the saved file.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio378097_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// A previously saved list is reloaded if it is at most a day old.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The first fully visible row is stored here, so refreshList can scroll back to it after
	 * recreation or a refresh.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * A running info fetch is cancelled and the item dropped, so the fetch cannot reach back into
	 * this activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * -1 marks a missing color. A missing toolbar color leaves the controls background as it is,
	 * and applyColors treats a missing selected color as a request to derive colors from the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int clrToolbar, int clrSelectedItem) {
		if (clrToolbar != -1) {
			toolbarColor = clrToolbar;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColors(clrSelectedItem);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves the dialog, status and spinner state that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);
		}

		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

		outState.putBoolean(TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the key is not written and it restores as 0.
		if (showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(PROGRESS_KEY, startProgressWhenReady);
		outState.putBoolean(REFRESH_KEY, needRefreshAction);
		outState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Inflates the options menu, keeps or removes the share and refresh actions, and shows a
	 * spinner that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only while needRefreshAction is true, and refreshMenuItem
		// follows it, so the spinner methods never touch a removed item.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, checks the submenu entries matching the stored modes. Any repeat
	 * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				PlaylistMode currentShuffle = getShuffleMode();
				int id = (currentShuffle == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleSubMenuItem = submenu.findItem(id);
				if (shuffleSubMenuItem != null) {
					shuffleSubMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				RepeatMode currentRepeat = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (currentRepeat) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem repeatSubMenuItem = submenu.findItem(id);
				if (repeatSubMenuItem != null) {
					repeatSubMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled stays false for the shuffle entries, so those selections also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId) {
			case R.id.stop: {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}

			// The scroll position is saved before expanding, so refreshList can scroll back to it
			// when the new list arrives.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			// The share text prefers the service's now-playing title plus a shareable uri when the
			// player is prepared; otherwise it describes the list's current item, and if that
			// gives nothing it names the app. Example: a prepared player on title "Song" with a
			// shareable uri gives listening_to("Song") followed by a space and the uri.
			case R.id.share: {
				String msg = "";
				if (audioService != null && audioService.isPrepared()) {
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, titleText);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = describeItem(playlist.getCurrentItem());
				}

				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			default:
				break;
		}

		// Items not handled here go to the superclass, whose answer is returned.
		if (handled) {
			return true;
		} else {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Dispatches the transport and mode buttons; each service action is sent with startService to
	 * the service's own class.
	 */
	@Override
	public void onClick(View source) {
		if (source != null) {
			int sourceId = source.getId();

			// Play hands the local list to the service and starts the list's current index, even
			// if the service was playing another list.
			if (sourceId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = 0;
					if (playlist != null) {
						currentTrack = playlist.getCurrentIndex();
					}
					intent.putExtra("com.studio.myappberkah.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.studio.myappberkah.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (sourceId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (sourceId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (sourceId == R.id.prev) {
				// Previous and next go through the service when it plays this list; otherwise only
				// the local selection moves and the rows are redrawn, without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (sourceId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceSource.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (sourceId == R.id.indicator_shuffle) {
				// The indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
				PlaylistMode currentMode = getShuffleMode();
				if (currentMode == PlaylistMode.SEQUENTIAL) {
					String msg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(PlaylistMode.SHUFFLE, msg);
				} else {
					String msg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(PlaylistMode.SEQUENTIAL, msg);
				}
			} else if (sourceId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
				// mode.
				RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
					case OFF: {
						String msg = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, msg);
						break;
					}

					case ONE_TRACK: {
						String msg = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, msg);
						break;
					}

					case ALL_TRACKS: {
						String msg = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, msg);
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative positions are ignored; any other row starts playing at once.
	 */
	@Override
	public final void onItemClicked(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id picks the action: 6 for track
	 * info, 4 for share, and the REQUEST_SET_ codes for sounds. onContextItemSelected decodes the
	 * same pair, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					menu.setHeaderTitle(selectedItem.title);
					int groupId = 6;
					menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed && hasTelephony()) {
					menu.add(REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationAllowed) {
					menu.add(REQUEST_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmAllowed) {
					menu.add(REQUEST_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed) {
					int groupId = 4;
					menu.add(groupId, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Item id -1 is not a row item and goes to the superclass. Other items take the row from the
	 * item id and the action from the group id, covering this menu's entries and PlaylistAdapter's
	 * actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int type = item.getGroupId();
		switch (type) {
			// Setting a sound needs write-settings access first, which canWriteSettings reports as
			// held before API 23, and then storage permission. Both steps keep the type and row in
			// the pending fields.
			case REQUEST_SET_RINGTONE: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(REQUEST_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
					}
					return true;
				}
				break;
			}

			case REQUEST_SET_NOTIFICATION: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(REQUEST_SET_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
					}
					return true;
				}
				break;
			}

			case REQUEST_SET_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(REQUEST_SET_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
					}
					return true;
				}
				break;
			}

			// Share sends describeItem's text for the chosen row, falling back to the app name
			// when it is empty.
			case 4: {
				Intent intent = null;
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String msg = describeItem(audioItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}

			// The item is remembered and the progress dialog opened; onPrepareDialog starts the
			// actual fetch.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						gettingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// Builds a PLAY intent for AudioService carrying the row, list id, manager prefix and
			// a PendingIntent that loads the saved list file. It wraps that intent in a
			// PendingIntent and gives it to the cache service as the autoplay intent, through the
			// bound service when present and otherwise through a DOWNLOAD start command.
			case PlaylistAdapter.DOWNLOAD_AND_PLAY: {
				if (playlist == null) {
					break;
				}

				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.trackType.isLiveStream()) {
					break;
				}

				// Each PendingIntent gets its own request code, so a new one does not match an
				// earlier PendingIntent.
				int requestId = RequestCodes.next();
				Playlist currentPlaylist = this.playlist;
				String title = audioItem.title;
				Intent intent = new Intent("com.studio.myappberkah.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.studio.myappberkah.extra.TRACK_INDEX", position);
				intent.putExtra("com.studio.myappberkah.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					intent.putExtra("com.studio.myappberkah.extra.PLAYLIST_ID", currentPlaylist.playlistId);
				}
				intent.putExtra("com.studio.myappberkah.extra.PLAYLIST_MANAGER_PREFIX", Audio378097_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					intent.putExtra("com.studio.myappberkah.extra.TITLE", title);
				}
				Intent loadIntent = Audio378097_PlaylistManager.createLoadIntent(this, "Audio378097_playlist.json");
				intent.putExtra("com.studio.myappberkah.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);

				if (pendingIntent != null) {
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
					} else {
						Intent cacheIntent = new Intent("com.studio.myappberkah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.studio.myappberkah.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.studio.myappberkah.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.studio.myappberkah.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(cacheIntent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case PlaylistAdapter.DOWNLOAD: {
				if (playlist == null) {
					break;
				}

				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.trackType.isLiveStream()) {
					break;
				}

				if (cacheService != null) {
					cacheService.download(audioItem.uri);
				} else {
					Intent cacheIntent = new Intent("com.studio.myappberkah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.studio.myappberkah.extra.FROM_URI", audioItem.uri);
					cacheIntent.putExtra("com.studio.myappberkah.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				break;
			}

			case PlaylistAdapter.CANCEL_DOWNLOAD: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case PlaylistAdapter.PLAY:
			case PlaylistAdapter.RESUME: {
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause, and stop below, act only on the current row of the list the service is
			// playing; any other row is ignored.
			case PlaylistAdapter.PAUSE: {
				if (audioService == null || playlist == null) {
					break;
				}

				if (!playlist.isSame(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
					break;
				}
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			}

			case PlaylistAdapter.STOP: {
				if (audioService == null || playlist == null) {
					break;
				}

				if (!playlist.isSame(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
					break;
				}

				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			}

			// For the playing row, the service seeks to 0 and the cache record's saved position is
			// zeroed too. For any other row only the record is zeroed, which needs the cache
			// service, and rows are redrawn only when something changed.
			case PlaylistAdapter.RESET_PROGRESS: {
				if (audioService == null || playlist == null) {
					break;
				}

				boolean progressUpdated = false;
				if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
					}

					progressUpdated = true;
				} else if (cacheService != null) {
					cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
					progressUpdated = true;
				}

				if (progressUpdated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			// The cached file is deleted through the bound cache service, or through a DELETE
			// start command when it is not bound.
			case PlaylistAdapter.DELETE_CACHED_FILE: {
				if (playlist == null) {
					break;
				}

				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null) {
					break;
				}

				if (cacheService != null) {
					cacheService.deleteCachedFile(audioItem.uri);
				} else {
					Intent cacheIntent = new Intent("com.studio.myappberkah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.studio.myappberkah.extra.FROM_URI", audioItem.uri);
					startService(cacheIntent);
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Every matched case reports the item as handled, even when its guards skipped the action.
		return true;
	}

	/**
	 * The track-info view is kept in trackInfoView for onPrepareDialog, and closing that dialog
	 * either way clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = alertBuilder.setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio378097.this.showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio378097.this.showingTrackInfo = false;
					}

				}).create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch and removes the dialog,
				// so the next show builds it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio378097.this.trackInfoTask != null) {
							Audio378097.this.trackInfoTask.cancel(true);
							Audio378097.this.trackInfoTask = null;
							Audio378097.this.gettingTrackInfoItem = null;
							Audio378097.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

				});
				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Fills the track-info dialog from the saved fields, or starts the info fetch for the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each optional section shows its heading, divider and text only when its value is
				// non-empty and hides all three otherwise; an empty title shows track_has_no_title
				// instead.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView trackInfoTitleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackInfoTitleView.setText(trackInfoTitle);
						} else {
							trackInfoTitleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}

						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (trackInfoArtistView != null) {
							trackInfoArtistView.setText(trackInfoArtist);
							trackInfoArtistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}

						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}

						if (trackInfoArtistView != null) {
							trackInfoArtistView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}

						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}

						if (trackInfoAlbumView != null) {
							trackInfoAlbumView.setText(trackInfoAlbum);
							trackInfoAlbumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}

						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}

						if (trackInfoAlbumView != null) {
							trackInfoAlbumView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}

						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (trackInfoYearView != null) {
							trackInfoYearView.setText(trackInfoYear);
							trackInfoYearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}

						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}

						if (trackInfoYearView != null) {
							trackInfoYearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}

						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}

						if (trackInfoShoutcastView != null) {
							trackInfoShoutcastView.setText(trackInfoShoutcast);
							trackInfoShoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}

						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}

						if (trackInfoShoutcastView != null) {
							trackInfoShoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
					TextView trackInfoDescriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (trackInfoDescriptionView != null) {
							trackInfoDescriptionView.setText(trackInfoDescription);
							trackInfoDescriptionView.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied only when a description is shown,
							// and it is posted so it runs after the view has been laid out.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Audio378097.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}

						if (trackInfoDescriptionView != null) {
							trackInfoDescriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// The fetch starts here, so a progress dialog restored after recreation starts its
			// fetch again from gettingTrackInfoItem. With no item, the dialog is removed through a
			// posted runnable.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem ti = this.gettingTrackInfoItem;
				if (ti == null) {
					if (this.handler != null) {
						this.handler.post(new Runnable() {
							@Override
							public final void run() {
								Audio378097.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					return;
				}

				AudioInfoTask.Callback callback;

				// For a live stream, UriInfoTask runs only when isNewBadHtml finds the item's uri
				// differs from lastBadHtml; otherwise empty stream info is shown at once.
				if (ti.trackType.isLiveStream()) {
					if (isNewBadHtml(ti.uri)) {
						gettingTrackInfoItem = ti;

						callback = new AudioInfoTask.Callback() {

							// A non-null result goes to showTrackInfo, which also removes the
							// progress dialog; a null result just removes it.
							public void setInfoResult(StreamInfo info) {
								if (info != null) {
									showTrackInfo(ti, info);
								} else if (Audio378097.this.handler != null) {
									Audio378097.this.handler.post(new Runnable() {
										@Override
										public final void run() {
											Audio378097.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}

							public void setInfoHtml(String html) {
								Audio378097.this.lastBadHtml = html;
							}

						};

						UriInfoTask uriInfoTask = new UriInfoTask(callback);
						trackInfoTask = uriInfoTask;
						uriInfoTask.execute(ti.uri);
						return;
					}
					showTrackInfo(ti, StreamInfo.empty());
					return;
				}

				gettingTrackInfoItem = ti;

				callback = new AudioInfoTask.Callback() {

					public void setInfoResult(StreamInfo info) {
						if (info != null) {
							showTrackInfo(ti, info);
						} else if (Audio378097.this.handler != null) {
							Audio378097.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio378097.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}

					public void setInfoHtml(String html) {
						Audio378097.this.lastBadHtml = html;
					}

				};

				// A bundled asset is opened under the list's folder when it has one; for example,
				// folder "a" and uri "b.mp3" give "a/b.mp3". A failed open clears the fetch state
				// and removes the dialog.
				if (ti.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					trackInfoTask = assetInfoTask;
					try {
						String path = ti.uri;
						String folderName = playlist.folder;
						String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + path : path;

						assetInfoTask.execute(getAssets().openFd(assetPath));
					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio378097.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}
					return;
				}

				// Any other item is fetched by its uri with UrlInfoTask.
				UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
				trackInfoTask = urlInfoTask;
				urlInfoTask.execute(ti.uri);
				break;
			}

			default:
				break;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio378097_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * "Audio" lowercased gives "audio", so the name is "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static String formatTime(int millisecs) {
		return TimeFormat.format(millisecs);
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE says there is
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Hands a row to SetRingtoneService as the given RingtoneManager type. With storage mounted,
	 * the request is still refused with a toast for a missing list or an invalid row.
	 */
	private void setRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		// Any storage state but mounted refuses the request.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					// Live streams cannot become a sound, and a ringtone needs telephony while
					// notification and alarm sounds do not.
					if (audioItem.trackType.isLiveStream()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.studio.myappberkah.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.studio.myappberkah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.studio.myappberkah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The mode preferences live in one file opened by name, separate from the activity's own
	 * preferences that saveListPosition uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.studio.myappberkah.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF, and valueOf throws on a name that is not a constant; the
	 * list and service fallbacks apply only while mode is still null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			String modeName = sharedPrefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the service and the local list, redraws the icon and persists the name
	 * with commit, which writes synchronously.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			String modeName = sharedPrefs.getString(PREF_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name());
			mode = PlaylistMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Sets the mode on the local list, shuffling it for SHUFFLE, then does the same for the
	 * service's list before updating the icon and preference.
	 */
	private void setShuffleMode(PlaylistMode mode, String message) {
		Playlist servicePlaylist = null;

		if (this.playlist != null) {
			this.playlist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		// hasSameOrder is checked, so a service list already matching the local one, such as the
		// very same object just shuffled above, is not shuffled a second time.
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The intent carries only the filename, so the list itself is passed by making it the
	 * manager's last playlist before the SAVE command starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.studio.myappberkah.Audio378097.PlaylistManager.action.SAVE", null, this, Audio378097_PlaylistManager.class);
		intent.putExtra("com.studio.myappberkah.PlaylistManager.extra.FILENAME", "Audio378097_playlist.json");
		Audio378097_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * retainMillisecs is passed as MAX_AGE_MILLISECS; callers use a day or 0.
	 */
	private void loadPlaylist(long retainMillisecs) {
		Intent intent = new Intent("com.studio.myappberkah.Audio378097.PlaylistManager.action.LOAD", null, this, Audio378097_PlaylistManager.class);
		intent.putExtra("com.studio.myappberkah.PlaylistManager.extra.FILENAME", "Audio378097_playlist.json");
		intent.putExtra("com.studio.myappberkah.PlaylistManager.extra.MAX_AGE_MILLISECS", retainMillisecs);
		startService(intent);
	}

	/**
	 * A builder without tracks, holding the path, modes and owner, becomes the manager's last
	 * playlist. The intent names the resource arrays to expand and asks for a save afterward, and
	 * the spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.studio.myappberkah.Audio378097.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio378097_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio378097/playlist_844704_495624_378097";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		Audio378097_PlaylistManager.setLastPlaylist(builder.build());

		intent.putExtra("com.studio.myappberkah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio378097_track_files);
		intent.putExtra("com.studio.myappberkah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio378097_track_titles);
		intent.putExtra("com.studio.myappberkah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio378097_track_descriptions);
		intent.putExtra("com.studio.myappberkah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio378097_track_types);
		intent.putExtra("com.studio.myappberkah.PlaylistManager.extra.FILENAME", "Audio378097_playlist.json");
		intent.putExtra("com.studio.myappberkah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshSpinner();
	}

	/**
	 * null is never new; any other string is new unless it equals lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * A missing cache service or an empty filename counts as unavailable without touching the
	 * disk. filename is the cache item's stored path of its local file.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(filename).exists();
	}

	/**
	 * Reconciles the cache records with the current list, replacing a sync still running.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * False whenever the service or the list is missing, so callers can use audioService after a
	 * true answer.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	// Hands the given playlist to the service, keeping the service's current track selected when it is the same list.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service's list already equals the current one, the index is kept and
				// only the state is copied. A service list that is a different playlist leaves
				// newPlaylist untouched and not handed over.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only when newPlaylist's item at that
					// index is the service's current item. Otherwise the item is looked up in
					// newPlaylist, first by item and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state, so the rows can show it.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Selects the row, then plays it only when the adapter has an item there and the service is
	 * bound, giving the service this list first. If the binding was lost, the play intent is also
	 * used to bind again, and the UI refresh waits for onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.studio.myappberkah.extra.TRACK_INDEX", position);

			startService(intent);

			// Clearing the cached view makes setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in the activity's own preferences;
	 * with a list it also stores the list's state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {

					editor.putInt(LIST_INDEX_KEY, index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.state.name());
						editor.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the list, restarts the cache sync,
	 * scrolls to the saved row, then runs a pending autoplay or start-from-beginning. Example:
	 * pendingAutoPlayTrack 3 with the service stopped plays row 3 and resets the field to -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio378097));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int index = sharedPreferences.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				// Because && binds tighter than ||, playback starts when the service is stopped,
				// or paused on another list, so a paused track of this list is not replaced.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(pendingAutoPlayTrack);
				}

				pendingAutoPlayTrack = -1;
			} else {
				if (!startFromBeginning) {
					return;
				}
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}

			startFromBeginning = false;
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved with the
	 * instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	/**
	 * Writes into blinkView, the view the blink controller toggles, looking it up on first use.
	 */
	private void setCurrentTimeText(String currentTime) {
		if (blinkView == null) {
			blinkView = (TextView) findViewById(R.id.time_current);
		}

		if (blinkView != null) {
			blinkView.setText(currentTime);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return typeName;
	}

	/**
	 * Before API 23 there is no runtime check, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Remembers the request and asks in a dialog. OK opens the system write-settings screen for
	 * this package, and onActivityResult carries on; cancel, back or dismissal clears the pending
	 * pair.
	 */
	private void requestWriteSettingsPermission(int permissionRequest, int position) {

		this.pendingPermissionRequest = permissionRequest;
		this.pendingPermissionPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.studio.myappberkah"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						Audio378097.this.pendingPermissionRequest = -1;
						Audio378097.this.pendingPermissionPosition = -1;
						break;
					}
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio378097.this.pendingPermissionRequest = -1;
				Audio378097.this.pendingPermissionPosition = -1;
			}

		});
	}

	/**
	 * With storage permission held, the sound is set at once and the pending pair reset. Without
	 * it, a rationale dialog may come before the system request, and onRequestPermissionsResult
	 * finishes the job, with the sound type as request code.
	 */
	private void requestSoundPermission(int permissionRequest, int position) {

		this.pendingPermissionRequest = permissionRequest;
		this.pendingPermissionPosition = position;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio378097.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio378097.this.pendingPermissionRequest);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								Audio378097.this.pendingPermissionRequest = -1;
								Audio378097.this.pendingPermissionPosition = -1;
								break;
							}
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio378097.this.pendingPermissionRequest = -1;
						Audio378097.this.pendingPermissionPosition = -1;
					}

				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequest);
		} else {
			switch (permissionRequest) {
				case REQUEST_SET_RINGTONE: {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_SET_NOTIFICATION: {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_SET_ALARM: {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}

			this.pendingPermissionRequest = -1;
			this.pendingPermissionPosition = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by which, and the separate cancel
	 * listener covers back and outside taps.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * An empty or null message shows nothing; otherwise the shared toast's text is replaced and
	 * shown again.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	/**
	 * Without a menu item yet, the request is remembered, so onCreateOptionsMenu can show the
	 * spinner once the menu exists.
	 */
	private void showRefreshSpinner() {

		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}

		this.startProgressWhenReady = false;
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL resets the drawable
	 * and tints it inactive.
	 */
	private void updateShuffleIcon(PlaylistMode mode) {
		final int SHUFFLE_ICON = R.drawable.ic_shuffle_black_24dp;

		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(getResources().getDrawable(SHUFFLE_ICON));
					color = this.inactiveIconColor;
					break;
				}

				case SHUFFLE: {
					color = this.activeIconColor;
					break;
				}

				default: {
					imageButton.setImageDrawable(getResources().getDrawable(SHUFFLE_ICON));
					imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the same drawable and differ in tint, while ONE_TRACK has its own.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		final int REPEAT_OFF_ICON = R.drawable.ic_repeat_black_24dp;
		final int REPEAT_ALL_ICON = R.drawable.ic_repeat_black_24dp;
		final int REPEAT_ONE_ICON = R.drawable.ic_repeat_one_black_24dp;

		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(REPEAT_OFF_ICON));
					color = this.inactiveIconColor;
					break;
				}

				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(REPEAT_ONE_ICON));
					color = this.activeIconColor;
					break;
				}

				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(REPEAT_ALL_ICON));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.activeIconColor;
					break;
				}

				default: {
					imageView.setImageDrawable(getResources().getDrawable(REPEAT_OFF_ICON));
					imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pause shows only when requested and the service plays this list, and play shows otherwise,
	 * so one of the two is visible when both buttons exist.
	 */
	private void updateMusicControls(boolean showPause) {
		boolean audioServicePlaying = (showPause && isPlayingThisPlaylist());
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (audioServicePlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (audioServicePlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Without a service playing this list, the controls reset to an idle no_track state. Otherwise
	 * the seek bar's max becomes the track duration, times are formatted, and the once-a-second
	 * progress loop starts while playing; the seek listener is set again on each call.
	 */
	private void refreshPlayerUi() {

		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updateMusicControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					this.seekBar.setMax(audioService.getDuration());
					// The service title replaces the line only when no title view is cached or the
					// line is empty or shows the placeholder, so a title already on screen is
					// kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String time;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						time = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int totalLength = audioService.getDuration();
					setTotalTimeText(totalLength != -1 ? TimeFormat.format(totalLength) : "0:00");

					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						// Only user drags seek the player, and only on this list; the time text
						// follows the drag either way.
						if (fromUser && Audio378097.this.audioService != null) {
							if (isPlayingThisPlaylist()) {
								Audio378097.this.audioService.seekTo(progress);
							}
							Audio378097.this.setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar) {
					}

				});
				updateMusicControls(this.audioService.isPlaying());
			}
		}
	}

	private void startBlinking() {
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}

	/**
	 * After stopping, the time is left visible, whatever phase the blink was in.
	 */
	private void stopBlinking() {
		if (this.blinkController != null && this.blinkView != null) {
			this.blinkController.stop();
			this.blinkView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread swaps the progress dialog for
	 * the filled track-info dialog, scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(audioItem.uri);
				}

			});
		}
	}

	/**
	 * Real stream info puts the song title under the item title after a blank line and builds a
	 * block of online status, listener counts and bitrate; StreamInfo.empty() or null gives the
	 * bare title and no block. Artist, album and year are set to empty, so their sections hide.
	 */
	private void applyTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
		String shoutcastText;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String eol = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + eol + eol + streamInfo.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}

			int resourceId = R.string.metadata_status_offline;
			if (streamInfo.online != 0) {
				resourceId = R.string.metadata_status_online;
			}
			String onlineStatus = getString(resourceId);
			shoutcastText = onlineStatus + eol +
					getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
					getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
					getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
					getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Builds "title (artist, album, year)" from whichever of the three are non-empty, then appends
	 * a shareable uri; an item without a title is described by its uri alone. The result goes
	 * through listening_to. Example: title "Song" with album "Best" and no artist or year gives
	 * "Song (Best)".
	 */
	private String describeItem(AudioItem item) {
		String msg = "";
		if (item != null) {
			msg = item.title;
			if (msg != null && msg.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					msg += " (";
					if (haveArtist) {
						msg += artist;
						if (haveAlbum) {
							msg += ", " + album;
							if (haveYear) {
								msg += ", " + year;
							}
						} else if (haveYear) {
							msg += ", " + year;
						}
					} else if (haveAlbum) {
						msg += album;
						if (haveYear) {
							msg += ", " + year;
						}
					} else if (haveYear) {
						msg += year;
					}

					msg += ")";
				}
				if (item.hasShareableUri()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += item.uri;
				}
			} else {
				msg = item.uri;
				if (msg == null || msg.length() <= 0) {
					msg = "";
				}
			}
		}
		msg = getString(R.string.listening_to, msg);
		return msg;
	}

	/**
	 * With color -1, the active color is the contrast color of the toolbar theme's primary color.
	 * The inactive color is derived from that primary and the active color, or equals the active
	 * color without a toolbar theme. Transport buttons and texts take the active color, and the
	 * mode indicators the inactive one.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
				this.activeIconColor = color;
			}
		} else {
			this.activeIconColor = color;
		}

		this.inactiveIconColor = this.activeIconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), this.activeIconColor);
		}

		setButtonImageColor((ImageView) findViewById(R.id.play), this.activeIconColor);
		setButtonImageColor((ImageView) findViewById(R.id.pause), this.activeIconColor);
		setTextColor((TextView) findViewById(R.id.track_title), this.activeIconColor);
		setTextColor((TextView) findViewById(R.id.time_current), this.activeIconColor);
		setButtonImageColor((ImageView) findViewById(R.id.prev), this.activeIconColor);
		setButtonImageColor((ImageView) findViewById(R.id.next), this.activeIconColor);
		setButtonImageColor((ImageView) findViewById(R.id.indicator_shuffle), this.inactiveIconColor);
		setButtonImageColor((ImageView) findViewById(R.id.indicator_repeat), this.inactiveIconColor);
		setTextColor((TextView) findViewById(R.id.time_total), this.activeIconColor);
	}

	private static void setButtonImageColor(ImageView imageView, int color) {
		if (imageView != null) {
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private static void setTextColor(TextView textView, int color) {
		if (textView != null) {
			textView.setTextColor(color);
		}
	}

}
