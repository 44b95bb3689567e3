/*
 * Shows a list of audio tracks with player controls and drives playback through a bound
 * AudioService, keeping the screen's Playlist and the service's playlist in step. The track list
 * either comes straight from array resources or, when Playlist.isExpandable says so, from a
 * separate playlist manager service that loads, expands and saves it and reports back through
 * broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns player broadcasts into
 * seek bar, time, title and play/pause updates, but only while the service is playing this
 * screen's playlist. Binding and the three receivers are set up in onStart and torn down in
 * onStop. A long-press menu per track offers track info, fetched by background tasks into a
 * dialog, plus sharing and setting a ringtone, notification or alarm sound after write-settings
 * and storage permission steps.
 */
package com.lantevel.lagutiktok;

import android.app.Dialog;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.lantevel.lagutiktok.Playlist.AdvanceReason;
import com.lantevel.lagutiktok.Playlist.PlaylistSource;
import com.lantevel.lagutiktok.Playlist.RepeatMode;
import com.lantevel.lagutiktok.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for AudioListAdapter; refreshList passes this instance to the adapter constructor three
 * times.
 */
public class Audio270630 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent inIntent) {
		}
    }

	/**
	 * Handles the playlist manager's results. It is registered in onStart and unregistered in
	 * onStop, so results that arrive while the screen is stopped are not seen here; onRestart asks
	 * the manager again based on its stored status.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent inIntent) {
			String action = inIntent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// restartList must be decided before the playlist field is replaced below, because
				// the check compares the service's list with the list this screen held until now.
				// It is true only when audioService is set, which guards the later audioService
				// calls in this branch.
				boolean restartList = false;

				// Hand the loaded playlist to the service if it has none
				// or is already playing this playlist
				if (audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(
										playlist))) {
					restartList = true;
				}

				// Modes are read from preferences before the loaded list is taken, so the user's
				// stored choice overrides whatever modes the loaded file carried.
				RepeatMode savedRepeatMode = loadRepeatMode();
				ShuffleMode savedShuffleMode = loadShuffleMode();

				// The manager hands the playlist over through a static accessor rather than
				// through the intent; a null result leaves the screen's current list untouched.
				Playlist loadedPlaylist = Audio270630_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = savedRepeatMode;
            		playlist.shuffleMode = savedShuffleMode;

            		// With playlist already pointing at the loaded list, this carries the
            		// service's current track and player state into it and hands it to the
            		// service, unless the service is on a different playlist.
            		mergeServicePlaylist(playlist);

					// refreshList also restores the saved scroll position and may start track 0
					// when pendingExpand is set.
					refreshList();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Saving right away sends the list, with the modes just applied, back to the
					// manager under PLAYLIST_FILENAME.
					savePlaylist();

					// When the service had no list or this same playlist, it is given the newly
					// loaded object and starts from index 0.
					if (restartList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// updateSeekBar re-reads duration and position from the service, or disables
					// the bar when the service plays another list.
					updateSeekBar();

					// A paused player on this list shows the blinking time, as onServiceConnected
					// does after binding.
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// Attempt to expand the playlist
				expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				// Rebuild the list view with the expanded playlist
				boolean restartList = false;
				// Same steps as the loaded case, except that no save is requested here, because
				// expandPlaylist already asked the manager to save after expanding, and the seek
				// bar is left as it is.
				if (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist))) {
					restartList = true;
				}

				RepeatMode savedRepeatMode = loadRepeatMode();
				ShuffleMode savedShuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio270630_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = savedRepeatMode;
            		playlist.shuffleMode = savedShuffleMode;

            		mergeServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (restartList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh progress shown by expandPlaylist is collapsed even when no expanded
				// list could be read.
				hideRefreshButton();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action)) {
				// No action
            }
            else if (ACTION_ERROR.equals(action)) {
            	// The status extra holds a PlaylistStatus constant name; valueOf throws on an
            	// unknown name, while a missing extra is ignored. Only ERROR_EXPANDING changes the
            	// screen, by ending the refresh progress.
            	String statusString
            	= inIntent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS");
            	if (statusString != null) {
            		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
            		switch (status) {
            		case ERROR_EXPANDING:
            			hideRefreshButton();
            			break;
            		default:
            			break;
            		}
            	}
            }
		}
    }

	/**
	 * Receives SetRingtoneService results for ACTION_RINGTONE_SET and ACTION_RINGTONE_ERROR;
	 * neither outcome changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent inIntent) {
			String action = inIntent.getAction();
			if (ACTION_RINGTONE_SET.equals(action)) {
				// Completed
			}
			else if (ACTION_RINGTONE_ERROR.equals(action)) {
				// Errors are not reported to the user
			}
		}
	}

	/**
	 * Every broadcast is dropped unless the service is playing this screen's playlist, so a
	 * service busy with another list leaves these controls alone. Registered in onStart,
	 * unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent inIntent) {
			String action = inIntent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if (ACTION_STATE_CHANGED.equals(action)) {
					String stateString = inIntent.getStringExtra("com.lantevel.lagutiktok.extra.STATE");
					inIntent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					// The STATE extra must name a PlayerState constant; valueOf throws on null
					// or an unknown name.
					switch (AudioService.PlayerState.valueOf(stateString)) {
					// A new track is being prepared: show the service's now-playing text, switch
					// to the pause button, stop blinking and rewind the bar and time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On stop the title is blanked unless it already shows the no_track text,
					// which is kept. statusText holds whatever setTrackTitleText last wrote.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					// Playing re-reads duration and position, which also restarts the
					// once-a-second progress updates.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and blinks the current time until a later state
					// stops the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					// All rows are rebound after any state change so the list is redrawn with the
					// new player state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if (ACTION_POSITION_CHANGED.equals(action)) {
					if (seekBar != null) {
						// The position uses the same units as the bar's maximum, which
						// updateSeekBar takes from getDuration; a missing extra reads as 0.
						int position = inIntent.getIntExtra("com.lantevel.lagutiktok.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					String nowPlayingText = inIntent.getStringExtra("com.lantevel.lagutiktok.extra.NOW_PLAYING_TEXT");
					// Example: text "Song" while the service is stopped and the title is not
					// no_track gives "", clearing the title; text "Song" while playing is shown as
					// is; null or "" becomes the no_track string.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null
								&& audioService.getState() == AudioService.PlayerState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitleText(nowPlayingText);
				}
				else if (ACTION_TRACK_CHANGED.equals(action)) {
					// No action
				}
				else if (ACTION_SERVICE_ERROR.equals(action)) {
					// A service error replaces the track title; a broadcast without a message
					// keeps the current title.
					String errorMessage = inIntent.getStringExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

	// Broadcasts
    private static final String ACTION_ERROR
    = "com.lantevel.lagutiktok.Audio270630.PlaylistManager.broadcast.ERROR";

    /**
     * Actions broadcast by the playlist manager; PlaylistManagerReceiver's filter in onStart lists
     * all five, so these strings must match what the manager sends.
     */
    private static final String ACTION_PLAYLIST_EXPANDED
    = "com.lantevel.lagutiktok.Audio270630.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_LOADED
    = "com.lantevel.lagutiktok.Audio270630.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED
    = "com.lantevel.lagutiktok.Audio270630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_SAVED
    = "com.lantevel.lagutiktok.Audio270630.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Result actions from SetRingtoneService, filtered for SetRingtoneReceiver in onStart.
	 */
	private static final String ACTION_RINGTONE_SET
	= "com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET";

	private static final String ACTION_RINGTONE_ERROR
	= "com.lantevel.lagutiktok.SetRingtoneService.ERROR";

	/**
	 * Actions broadcast by the audio service; AudioServiceReceiver's filter in onStart lists these
	 * five.
	 */
	private static final String ACTION_STATE_CHANGED
	= "com.lantevel.lagutiktok.broadcast.STATE_CHANGED";

	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED
	= "com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED";

	private static final String ACTION_POSITION_CHANGED
	= "com.lantevel.lagutiktok.broadcast.POSITION_CHANGED";

	private static final String ACTION_TRACK_CHANGED
	= "com.lantevel.lagutiktok.broadcast.TRACK_CHANGED";

	private static final String ACTION_SERVICE_ERROR
	= "com.lantevel.lagutiktok.broadcast.ERROR";

	// Extras
	private static final String EXTRA_TRACK_INDEX = "com.lantevel.lagutiktok.extra.TRACK_INDEX";
	/**
	 * Whenever this screen sends this extra, its value is 0: when binding in onStart and when the
	 * play button is pressed.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.lantevel.lagutiktok.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME";
	/**
	 * File the manager loads, expands into and saves; the same name goes into every LOAD, EXPAND
	 * and SAVE intent from this screen.
	 */
	private static final String PLAYLIST_FILENAME = "Audio270630_playlist.json";
	/**
	 * Shared preferences file for REPEAT_MODE and PLAYLIST_MODE; the list scroll position and
	 * player state go instead to getPreferences, which is private to this activity.
	 */
	private static final String PREFERENCES_AUDIO = "com.lantevel.lagutiktok.AudioActivity";

	// Requests
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    /**
     * Request codes serve both as permission request codes and as the pendingRequestCode value;
     * requestStorageAndSetSound and onRequestPermissionsResult map each one to its ringtone type.
     */
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Ringtone types
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Ringtone types passed to SetRingtoneService; getRingtoneTypeName throws for any value
     * outside 1, 2 and 4.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    // Dialogs
    private static final int SHOWING_TRACK_INFO_DIALOG = 2;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean startupFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable uses
     * it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing; it is
     * compared with the no_track string and saved across recreation.
     */
    private String statusText;
    /**
     * Set when the service connection arrives and cleared in onDestroy; callers test it for null
     * before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection. While it is null, the cache actions in the context menu fall
     * back to starting AudioCacheService with an intent, and cancelling a download does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings below hold what the info dialog shows;
     * showTrackInfo fills them, onPrepareDialog reads them, and onSaveInstanceState and onCreate
     * carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while a fetch is in progress. It is saved as a
     * parcelable so a recreated activity can start the fetch again when the progress dialog is
     * restored.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the stream whose last metadata fetch reported an error; hasNewErrorHtml compares
     * against it so the same URL is not fetched again. Saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the manager; it selects the load path in onCreate and
     * makes onStop and onRestart save or reload through the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected, or the next refreshList with a known service, may
     * start track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean pendingExpand;
    private boolean retainingInstance;
    /**
     * Set in onCreate and used without null checks afterwards, so methods that touch it need
     * onCreate to have run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Captured in onCreateOptionsMenu only when the refresh action is kept; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshButton call made before the menu existed; onCreateOptionsMenu replays
     * it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item stays in the menu; set from playlistExpandable in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; cleared by its OK button or by cancelling. It also makes
     * onCreate load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown here. onServiceConnected may swap it for the service's own object when both
     * are the same playlist.
     */
    private Playlist playlist;
    private CacheServiceHandle cacheUpdater;
    /**
     * The seek bar and text views are looked up lazily and cached; onStop clears trackTitleView
     * and seekBar so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name id has not been looked up yet; onCreate fills it once for share texts.
     */
    int shareSourceId = -1;
    /**
     * Pending ringtone request and track, -1 when none. They outlive the permission dialog and the
     * trip to system settings, and are reset to -1 on refusal, cancel or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new status message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Icon color for controls and the dimmed color for indicators; applyThemeColors replaces both
     * defaults.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceBound is set only by the connection callback; serviceBindRequested is set when
     * bindService is called, so onStart does not bind twice and onStop unbinds even when the
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blinking time: true means the next blink step shows the view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper, the main thread for an activity, so runnables
     * posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Connection to AudioService; onStart and playTrackAt bind with it and onStop unbinds it.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the audio service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries a reference to the service instance; the cast assumes the bound
			// service is an AudioService.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Needs audioService set just above, since it reads duration and position from it.
			updateSeekBar();

			if (audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// Reconciles the two lists: when the service holds a non-empty list that is this same
			// playlist, this screen adopts the service's object and gives it to the adapter; when
			// the service has no list or an empty one, it receives this screen's. A non-empty
			// different list in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's copy of this playlist
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
	            		if (adapter != null) {
	            			adapter.setPlaylist(servicePlaylist);
	            		}
					}
				}
				else {
					// Set the service's playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A start deferred until the service was known: play the first track now that it
				// is bound.
				if (pendingExpand) {
					playTrackAt(0);
					pendingExpand = false;
				}
			}

			// Indicators follow the stored modes, not the service's list.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the cache service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			// Points the cache service at this screen's own cache file.
			audioCacheService.switchCache("Audio270630_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The cache updater is dropped together with the connection.
			cacheUpdater = null;
		}
    };
    /**
     * Each run flips the current time view between visible and invisible; start and stop on the
     * controller govern how long it runs, and stopBlinking leaves the view visible.
     */
    private BlinkController blinkController = new BlinkController(
			new Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						}
						else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
    		}
    );

    /**
     * Pushes the service position to the bar and time text, then reposts itself one second later
     * for as long as the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
	    @Override
	    public final void run() {
	    	if (audioService != null && seekBar != null) {
	    		int curPos = audioService.getPosition();
	    		// -1 means no position; the time then reads 0:00 and setProgress clamps the value
	    		// to the bar's minimum.
	    		if (curPos != -1) {
	    			seekBar.setProgress(curPos);
	    			setCurrentTimeText(TimeFormatter.format(curPos));
	    		}
	    		else {
	    			seekBar.setProgress(curPos);
	    			setCurrentTimeText("0:00");
	    		}

	    		// If we're playing, check again after a second
	    		if (audioService.isPlaying()) {
	    			seekBar.postDelayed(progressUpdater, 1000);
	    		}
	    	}
	    }
    };

	/**
	 * Negative positions, such as an adapter position that is no longer valid, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each menu item encodes the action in its group id and the track position in its item id;
	 * onContextItemSelected decodes the same pair. Group 6 is info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share. Nothing is added for an index outside the playlist.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			// A null item still gets the sound and share entries, under a generic header, but no
			// info entry.
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony as well as the flag.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Example: title "Song", artist "A", no album and year "2001" give "Song (A, 2001)". A web URL
	 * item then gets a space and its URI. Without a title the URI alone is used and the tags are
	 * skipped. A non-empty result is wrapped in the listening_to string; otherwise "" is returned.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String trackName = "";

		if (audioItem != null) {
			trackName = audioItem.title;
			if (trackName != null && trackName.length() > 0) {
				String artistName = audioItem.artist;
				String albumName = audioItem.album;
				String yearName = audioItem.year;

				// A null or empty tag counts as missing.
				boolean artistFlag = (artistName != null && artistName.length() > 0);
				boolean albumFlag = (albumName != null && albumName.length() > 0);
				boolean yearFlag = (yearName != null && yearName.length() > 0);

				if (artistFlag || albumFlag || yearFlag) {
					trackName += " (";

					// Present tags are joined with ", " in artist, album, year order. Example: no
					// artist, album "B" and year "1999" give "Title (B, 1999)".
					if (artistFlag) {
						trackName += artistName;
						if (albumFlag) {
							trackName += ", " + albumName;
						}
						if (yearFlag) {
							trackName += ", " + yearName;
						}
					}
					else if (albumFlag) {
						trackName += albumName;
						if (yearFlag) {
							trackName += ", " + yearName;
						}
					}
					else if (yearFlag) {
						trackName += yearName;
					}

					trackName += ")";
				}
				// The URL is appended after the title and tags, separated by one space.
				if (audioItem.hasUrl()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += audioItem.url;
				}
			}
			else {
				// Untitled items use their URL alone; with no URL either, the label is empty and
				// the method returns "".
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					trackName = audioItem.url;
				}
				else {
					trackName = "";
				}
			}
		}

		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
	}

	/**
	 * Stores the request and track first, because the permission answer and the rationale dialog
	 * come back later and only the pending fields tell which track and sound type to set. With
	 * storage permission already held, the sound is set at once and the pending fields are
	 * cleared.
	 */
	private void requestStorageAndSetSound(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Make sure we may write to external storage; if not, ask for it
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user of why this is being requested.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The stored request code is reused so
									// onRequestPermissionsResult maps the answer to the right
									// sound type.
									ActivityCompat.requestPermissions(
											Audio270630.this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
						);
			} else {
                // No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String [] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Permission held: map the request code to a ringtone type; an unknown code does
			// nothing.
			switch (requestCode) {
			case REQUEST_PERMISSION_SET_RINGTONE:
				saveTrackAs(trackIndex, RINGTONE_TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
				saveTrackAs(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
				break;
			case REQUEST_PERMISSION_SET_ALARM_SOUND:
				saveTrackAs(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the allowed age in milliseconds.
	 * Callers pass 0, or 86400000 for one day (24 × 60 × 60 × 1000). The outcome comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter making this screen expand the
	 * list.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent managerIntent = new Intent(
				"com.lantevel.lagutiktok.Audio270630.PlaylistManager.action.LOAD", null, this,
				Audio270630_PlaylistManager.class);
		managerIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		managerIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(managerIntent);
	}

	/**
	 * Called from the fetch listeners and from the asset failure path. The fetch references are
	 * cleared at once; the dialog text is then built and shown in a runnable posted to the
	 * main-thread handler.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info, final TrackInfo tags) {
		metadataTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public final void run() {
							// The progress dialog is removed before the info dialog is shown.
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							// == compares references, so only a null info or the very instance
							// returned by ShoutcastInfo.empty() takes the title-only path.
							if (info == null || info == ShoutcastInfo.empty()) {
			        			trackInfoTitle = audioItem.title;
			        			trackInfoShoutcast = "";
							}
							else {
			        			// Example: item title "Radio" with song title "News" gives
			        			// "Radio", two line separators, then "News".
			        			String ls = System.getProperty("line.separator");
								if (info.getSongTitle().length() > 0) {
				        			trackInfoTitle
				        			= audioItem.title + ls + ls
				        			+ info.getSongTitle();
								}
								else {
				        			trackInfoTitle = audioItem.title;
								}
			        			// A status of 0 reads as offline; any other value reads as
			        			// online.
			        			trackInfoShoutcast
			        			= ((info.status != 0)
			        			? getString(R.string.metadata_status_online)
			        			: getString(R.string.metadata_status_offline))
			        			 + ls
			        			 + getString(R.string.metadata_current_listeners,
			        					info.currentListeners, info.uniqueListeners)
			        			 + ls
			        			 + getString(R.string.metadata_peak_listeners,
			        					info.peakListeners)
			        			 + ls
			        			 + getString(R.string.metadata_max_listeners,
			        					info.maxListeners)
			        			 + ls
			        			 + getString(R.string.metadata_bitrate,
			        					info.bitrate);
							}
							trackInfoArtist = tags != null ? tags.artist : "";
							trackInfoAlbum = tags != null ? tags.album : "";
							trackInfoYear = tags != null ? tags.year : "";
							// Without tags, artist, album and year are cleared so onPrepareDialog hides those
							// sections.
							trackInfoDescription = audioItem.description;
							// Scroll starts at the top for freshly fetched info; onCreate restores
							// a saved offset instead.
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							// showingTrackInfo must be set first, since onPrepareDialog fills the
							// view only while it is true.
							showDialog(SHOWING_TRACK_INFO_DIALOG);

							hasNewErrorHtml(audioItem.url);
						}
					});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the full icon color; SEQUENTIAL and any other
	 * value reset the shuffle drawable and use the dimmed indicator color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(indicatorColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(toolbarIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(indicatorColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to both this screen's list and the service's list, refreshes the indicator,
	 * stores the mode and shows an optional toast. Turning shuffle on reshuffles the local list;
	 * the service's list is reshuffled only when hasSameOrder reports a different order from the
	 * local one, or when there is no local list.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String statusMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}

		}

		updateShuffleIndicator(shuffleMode);

		// Save the mode in preferences
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_AUDIO,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored as the enum constant's name; loadShuffleMode reads it back with valueOf,
				// so renaming a constant makes a stored value throw on load.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * OFF and any other value use the plain repeat drawable in the dimmed color; ALL_TRACKS ends
	 * with the full icon color, and ONE_TRACK switches to the repeat-one drawable in the full
	 * color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(indicatorColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				repeatIndicator.setColorFilter(toolbarIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(toolbarIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(indicatorColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike setPlaylistMode, the service gets the mode through its own setter rather than through
	 * its list. The mode is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the mode in preferences
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_AUDIO,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
	 * without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Makes play and pause mutually exclusive. The playing flag is forced false when the service
	 * is not on this playlist, so another list's playback shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file the cache
	 * service maps it to exists.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for a non-null URL other than the last one whose fetch reported an error; a null URL
	 * gives false.
	 */
	private boolean hasNewErrorHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Stores the pending request, then on OK opens the system screen that lets this package write
	 * settings. The answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which resumes
	 * with the stored request if the permission was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent writeSettingsIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri
									.parse("package:com.lantevel.lagutiktok"));
							startActivityForResult(writeSettingsIntent,
									REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
				);
	}

	// Merges the current track and state of the service's playlist into the
	// given playlist and hands it to the service
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list nothing happens; a service with no list just receives
		// the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetState();
				// If the service's list differs from this screen's, the service must hold the same
				// playlist as the new one to take part; otherwise the method returns and the
				// service keeps its list.
				if (!servicePlaylist.equalsPlaylist(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is trusted only when its item is the item the service is
					// actually on; otherwise the new list is searched for that item, then for its
					// URL. Example: the service is on track "b" at index 3 but the new list holds
					// "b" at index 5, so index 5 becomes current.
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(newIndex),
									audioService.getCurrentItem())) {
						AudioItem currentAudioItem
						= audioService.getCurrentItem();
						if (currentAudioItem != null) {
							newIndex = newPlaylist.indexOf(currentAudioItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOf(currentAudioItem.url);
							}
						}
						else {
							newIndex = -1;
						}
					}

					// An index of -1 leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The service's player state is copied into the new list, even when the lists were
				// equal.
				newPlaylist.playerState = audioService.getState();
			}

			// Update the service
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Reuse a single toast
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * 0xFFFFFFFF passed in means no custom color: the icon color then comes from the toolbar
	 * theme's text color, or stays as it was when there is no toolbar theme. indicatorColor is a
	 * dimmed form of the icon color when a toolbar theme exists. Both colors are then applied to
	 * the controls, texts and indicators of the music bar.
	 */
	private void applyThemeColors(int iconColor) {
		// Use a custom icon color if provided
		if (iconColor == 0xFFFFFFFF) {
			// Take the icon color from the toolbar theme, if any
			int toolbarThemeId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				toolbarIconColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else {
			toolbarIconColor = iconColor;
		}

		indicatorColor  = toolbarIconColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			indicatorColor  = ThemeUtils.getDimColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarIconColor);
		}

		ImageView control = (ImageView) findViewById(R.id.play);
		if (control != null) {
			control.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView) findViewById(R.id.pause);
		if (control != null) {
			control.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarIconColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(toolbarIconColor);
		}
		control = (ImageView) findViewById(R.id.prev);
		if (control != null) {
			control.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView) findViewById(R.id.next);
		if (control != null) {
			control.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		timeText = (TextView) findViewById(R.id.time_total);
		if (timeText != null) {
			timeText.setTextColor(toolbarIconColor);
		}
	}

	/**
	 * Needs mounted external storage and a playlist item at the index. Live streams are refused,
	 * and so are ringtones without telephony; otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type, and reports back by broadcast.
	 */
	private void saveTrackAs(int trackIndex, int ringtoneType) {
		String storageState;

		storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			AudioItem saveItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					saveItem = playlist.getItem(trackIndex);
				}

				if (saveItem != null) {
					if (saveItem.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										typeName),
										Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony()
							&& ringtoneType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						// Let the service save the file and set the sound
						Intent rtIntent
						= new Intent(this, SetRingtoneService.class);
						rtIntent.putExtra(
								"com.lantevel.lagutiktok.SetRingtoneService.AUDIO_ITEM",
								saveItem);
						rtIntent.putExtra(
								"com.lantevel.lagutiktok.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						rtIntent.putExtra(
								"com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(rtIntent);
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the local list to the position, then, when the adapter has an item there and the
	 * service is known, hands the list to the service and starts it with the play action and the
	 * track index. Without a service only the local index changes.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem
		= (adapter != null ? adapter.getItem(position) : null);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra(EXTRA_TRACK_INDEX, position);
				startService(playIntent);

				// The cached title view is dropped so the next title update looks it up again.
				trackTitleView = null;

				// A service that is not bound yet is bound with the same intent; the connection
				// callback then syncs the seek bar.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Callers must pass one of the three ringtone type constants; anything else throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = "";

		switch (ringtoneType) {
		case RINGTONE_TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RINGTONE_TYPE_NOTIFICATION_SOUND:
			typeName = getString(R.string.notification_sound);
			break;
		case RINGTONE_TYPE_ALARM_SOUND:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * statusText is updated even when the view cannot be found, so saved state and the no_track
	 * checks still see the latest text.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * A playlist built without withResources is placed with the manager through its static setter. The
	 * four track arrays travel as resource ids.
	 */
	private void expandPlaylist() {
		Intent managerIntent
		= new Intent("com.lantevel.lagutiktok.Audio270630.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio270630_PlaylistManager.class);

		// The expander is given only id, source, modes and class name; the manager fills in the
		// tracks from the four array resources named in the extras.
		Playlist.PlaylistExpander expander
		= new Playlist.PlaylistExpander(this);
		expander.id = "Audio270630/playlist_753850_674900_270630";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio270630_PlaylistManager.setPlaylist(expander.build());
		managerIntent.putExtra(
				"com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio270630_track_files);
		managerIntent.putExtra(
				"com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio270630_track_titles);
		managerIntent.putExtra(
				"com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio270630_track_descriptions);
		managerIntent.putExtra(
				"com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio270630_track_types);
		managerIntent.putExtra(
				EXTRA_PLAYLIST_FILENAME,
				PLAYLIST_FILENAME);
		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not save.
		managerIntent.putExtra(
				"com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(managerIntent);
		// Progress shows until a PLAYLIST_EXPANDED broadcast, or an ERROR with ERROR_EXPANDING,
		// hides it.
		showRefreshButton();
	}

	/**
	 * Creates the adapter on first use and otherwise hands it the new list, then scrolls to the
	 * position savePlaylistState stored under listIndex.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(
						this, this, this, playlist, R.layout.audio_list_row_audio270630
				));
			}
			else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int savedTopPosition = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedTopPosition);
				}
			}

			// A pending start runs only once the service is known: track 0 plays when the service
			// is stopped, or paused on another playlist; the flag is cleared either way, and stays
			// set while there is no service.
			if (pendingExpand && playlist != null) {
				if (audioService != null) {
					// Start from the first track if the service is stopped,
					// or paused on a different playlist
					boolean samePlaylist
					= playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped()
							|| (audioService.isPaused()
									&& !samePlaylist)) {
						playTrackAt(0);
					}

					pendingExpand = false;
				}
			}
		}
	}

	/**
	 * A missing preference reads as OFF; a stored name that no constant matches makes valueOf
	 * throw.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;

		// Attempt to load repeat mode preference
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_AUDIO,
				MODE_PRIVATE);
		if (preferences != null) {
			repeatMode
			= RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE",
							RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * A missing preference reads as SEQUENTIAL; an unmatched stored name makes valueOf throw.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;

		// Attempt to load shuffle mode preference
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_AUDIO, MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode
			= ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE",
							ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
	 * player state and current index, in this activity's own preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topPosition == -1) {
				topPosition = 0;
			}

			SharedPreferences preferences
			= getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", topPosition);
					if (playlist != null) {
						// playerState must be non-null here, since name() is called on it.
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service and the local list exist and the local list is the same playlist
	 * as the service's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Writing system settings needs Settings.System.canWrite from API 23 on; earlier versions
	 * allow it unconditionally.
	 */
	private boolean canWriteSettings() {
		boolean permissionGranted = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionGranted = Settings.System.canWrite(this);
		}
		else {
			permissionGranted = true;
		}
		return permissionGranted;
	}

	/**
	 * Acts only once the time view has been found; the view is left visible whatever the blink
	 * phase was.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; otherwise any phone type
	 * except PHONE_TYPE_NONE does.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expanding the refresh item's action view shows progress; before the menu exists, the request
	 * is recorded in startProgressWhenReady for onCreateOptionsMenu to replay.
	 */
	private void showRefreshButton() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(
					refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	/**
	 * The deferred request is cleared even when there is no menu item yet.
	 */
	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(
					refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the bar up again on every call, since onStop drops it. The bar is disabled unless the
	 * service plays this playlist; otherwise its maximum, position and times come from the
	 * prepared player, the progress loop restarts while playing, and a seek listener is installed.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null
					|| !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// Show the correct track title
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, as
					// after playTrackAt or onStop clears it.
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int curPos = audioService.getPosition();
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormatter.format(curPos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// A duration of -1 shows 0:00 as the total.
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Update again in a second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

    			seekBar.setOnSeekBarChangeListener(
    					new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// The user moved the slider
								if (fromUser && audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}

									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								// Nothing to do here
							}
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								// Nothing to do here
							}
		    				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The list is placed with the manager through its static setter before the SAVE intent is
	 * sent, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("com.lantevel.lagutiktok.Audio270630.PlaylistManager.action.SAVE",
				null, this,
				Audio270630_PlaylistManager.class);
		managerIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
				PLAYLIST_FILENAME);
		Audio270630_PlaylistManager.setPlaylist(playlist);
		startService(managerIntent);
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio270630_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the system write-settings screen: if the permission is now held, the stored
	 * request continues with the storage step; otherwise it is dropped. Other codes pass straight
	 * to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent inIntent) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				// Re-submit the original request
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, inIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this list to the service and plays its current index; pause and stop forward the
	 * service's actions. Prev and next go through the service only when it plays this list;
	 * otherwise they move the local index and redraw the rows. Shuffle toggles, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					// The service is on another list or absent, so only the local selection moves.
					playlist.previous();
					RecyclerView.Adapter adapter
					= recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			}
			else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter
					= recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggle shuffle
				if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
        // The item id is the track position set in onCreateItemContextMenu; the group id names the
        // action.
        int trackPosition = item.getItemId();
		if (trackPosition != -1) {
			switch (item.getGroupId()) {
      		case 1:
      			if (ringtoneEnabled) {
      				// Setting a sound needs write-settings permission first, then storage
      				// permission; each step stores the request so the flow can resume after its
      				// system prompt.
      				if (canWriteSettings()) {
      					requestStorageAndSetSound(REQUEST_PERMISSION_SET_RINGTONE, trackPosition);
      				}
      				else {
      					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, trackPosition);
      				}
      			}
      			break;
      		case 2:
      			if (notificationSoundEnabled) {
      				if (canWriteSettings()) {
      					requestStorageAndSetSound(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, trackPosition);
      				}
      				else {
      					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, trackPosition);
      				}
      			}
      			break;
      		case 3:
      			if (alarmSoundEnabled) {
      				if (canWriteSettings()) {
      					requestStorageAndSetSound(REQUEST_PERMISSION_SET_ALARM_SOUND, trackPosition);
      				}
      				else {
      					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, trackPosition);
      				}
      			}
      			break;
      		case 4:
      			if (shareEnabled) {
      				Intent intent = null;

      				if (playlist != null) {
      					AudioItem audioItem = null;

      					audioItem = playlist.getItem(trackPosition);
      					if (audioItem != null) {
      						String text = buildTrackLabel(audioItem);

      						// With no label for the item, the text falls back to listening_to with
      						// the app name.
      						if (text.length() == 0) {
      							text = getString(R.string.listening_to,
      									AppUtils.getAppName(this, shareSourceId));
      						}

      						intent = new Intent(android.content.Intent.ACTION_SEND);
      						intent.setType("text/plain");
      						intent.putExtra(Intent.EXTRA_TEXT, text);
      					}
      					else {
      						Toast.makeText(this,
      								R.string.error_could_not_get_selected_item,
      								Toast.LENGTH_LONG).show();
      					}
      				}
      				else {
      					Toast.makeText(this,
      							R.string.error_no_playlist,
      							Toast.LENGTH_LONG).show();
      				}
      				if (intent != null) {
      					startActivity(intent);
      				}
      			}
      			break;
      		case 6:
          		if (playlist != null) {
					AudioItem audioItem = null;

					audioItem = playlist.getItem(trackPosition);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingTrackItem must be set before showDialog, because onPrepareDialog
						// starts the fetch from it.
						pendingTrackItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
          		}
      			break;
      		// Groups 11 to 19 are not added by onCreateItemContextMenu; they use the same position
      		// convention. Group 11 downloads a downloadable, non-live item with autoplay, through
      		// the bound cache service or, without one, by intent.
      		case 11:
      			if (playlist != null) {
      				AudioItem audioItem = playlist.getItem(trackPosition);
      				if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
      					if (audioCacheService != null) {
      						audioCacheService.download(audioItem.url, false, true);
      					}
      					else {
      						Intent serviceIntent
      						= new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD", null,
      								getApplicationContext(), AudioCacheService.class);
      						serviceIntent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
      						serviceIntent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", true);
      						startService(serviceIntent);
      					}
      					getEventName();
      					getActivityTitleForAnalytics();
      				}
          		}
      			break;
      		// Same as group 11 but without autoplay.
      		case 12:
      			if (playlist != null) {
      				AudioItem audioItem = playlist.getItem(trackPosition);
      				if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
      					if (audioCacheService != null) {
      						audioCacheService.download(audioItem.url, false, false);
      					}
      					else {
      						Intent serviceIntent
      						= new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD", null,
      								getApplicationContext(), AudioCacheService.class);
      						serviceIntent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
      						serviceIntent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", false);
      						startService(serviceIntent);
      					}
      				}
      			}
      			break;
      		case 13:
      			// Cancelling needs the bound cache service; there is no intent path here.
      			if (playlist != null && audioCacheService != null) {
      				AudioItem audioItem = playlist.getItem(trackPosition);
      				if (audioItem != null) {
      					audioCacheService.cancelDownload(audioItem.url);
      				}
      			}
      			break;
      		// Groups 14 and 15 both play the chosen track.
      		case 14:
      			playTrackAt(trackPosition);
      			getEventName();
      			getActivityTitleForAnalytics();
      			break;
      		case 15:
      			playTrackAt(trackPosition);
      			getEventName();
      			getActivityTitleForAnalytics();
      			break;
      		case 16:
      			// Pause acts only when the chosen track is the current track of the list the
      			// service plays.
      			if (audioService != null && playlist != null) {
      				if (playlist.isSamePlaylist(audioService.getPlaylist())
      						&& playlist.isCurrentIndex(trackPosition)) {
      					audioService.startIndex = 0;
      					audioService.setAutoPlay(false);

      					Intent pauseIntent = new Intent(audioService.getPauseAction(),
      							null, this, audioService.getClass());
      					startService(pauseIntent);
      				}
      			}
      			break;
      		case 17:
      			// Stop uses the same guard as pause.
      			if (audioService != null && playlist != null) {
      				if (playlist.isSamePlaylist(audioService.getPlaylist())
      						&& playlist.isCurrentIndex(trackPosition)) {
      					audioService.startIndex = 0;
      					audioService.setAutoPlay(false);

      					Intent stopIntent = new Intent(audioService.getStopAction(),
      							null, this, audioService.getClass());
      					startService(stopIntent);
      				}
      			}
      			break;
      		case 18:
      			// Rewinds: the current track of this list seeks to 0 in the service; for any other
      			// track only its stored cache progress is reset, which needs the bound cache
      			// service. Rows are redrawn only when something changed.
      			if (audioService != null && playlist != null) {
      				boolean trackChanged = false;
      				if (playlist.isSamePlaylist(audioService.getPlaylist())
      						&& playlist.isCurrentIndex(trackPosition)) {
      					// The current track: rewind it in the service
      					audioService.startIndex = 0;
      					audioService.setAutoPlay(false);

      					audioService.seekTo(0);

      					if (audioCacheService != null) {
      						audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
      					}

      					trackChanged = true;
      				}
      				else {
      					// Any other track: reset its saved position
      					if (audioCacheService != null) {
      						audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
      						trackChanged = true;
      					}
      				}

      				if (trackChanged) {
      					RecyclerView.Adapter adapter
      					= recyclerView.getAdapter();
      					if (adapter != null) {
      						adapter.notifyDataSetChanged();
      					}
      				}
      			}
      			break;
      		// Deletes the item's cached data through the bound service, or by intent when none is
      		// bound.
      		case 19:
      			if (playlist != null) {
      				AudioItem audioItem = playlist.getItem(trackPosition);
      				if (audioItem != null) {
      					if (audioCacheService != null) {
      						audioCacheService.deleteItem(audioItem.url);
      					}
      					else {
      						Intent serviceIntent
      						= new Intent("com.lantevel.lagutiktok.AudioCache.action.DELETE", null,
      								getApplicationContext(), AudioCacheService.class);
      						serviceIntent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
      						startService(serviceIntent);
      					}
      				}
      			}
      			break;
      		default:
      			// Unknown groups, and items with id -1, go to the superclass.
      			handled = super.onContextItemSelected(item);
      			break;
      		}
		}
		else {
      		handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the controls and list, restores saved state, then picks how to get the playlist: if
	 * the manager is already loading, wait for its broadcasts; if the resources need expanding,
	 * load the saved file through the manager; otherwise build the list straight from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio270630_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// As an int, 0xFFFFFFFF is -1, which is View.NO_ID, so the inflated root keeps the id
			// from its own layout.
			stub.setInflatedId(0xFFFFFFFF);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// OnClickListeners for the player buttons are handled via onClick(View)
		if (playButton == null) {
			// Play and pause are cached for updatePlayPauseButtons; the other controls are only
			// wired to onClick.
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
		ImageButton view = (ImageButton) findViewById(R.id.prev);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = (ImageButton) findViewById(R.id.next);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = (ImageButton) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setOnClickListener(this);
		}

		// Fixed size lets the RecyclerView skip re-measuring itself when rows change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
        	shareSourceId = AppUtils.getAppNameId(this);
        }

        boolean restoringTrackInfo;
    	if (savedInstanceState != null) {
    		showingTrackInfo
    		= savedInstanceState.getBoolean("ShowingTrackInfo");

    		// The keys read here must match those written in onSaveInstanceState.
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		// Restoring counts as showing info when the dialog was up or a fetch was pending; it
    		// decides the max age below.
    		restoringTrackInfo = (showingTrackInfo || pendingTrackItem != null);

    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null) {
    			setTrackTitleText(statusText);
    		}

    		startProgressWhenReady
    		= savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction
    		= savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable
    		= savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	else {
    		restoringTrackInfo = false;
    	}

		pendingExpand = false;

		// The manager is already loading, so its result arrives by broadcast once onStart
		// registers the receiver. Without saved state the expandable flag is worked out here; with
		// it, the restored value is kept.
		if (Audio270630_PlaylistManager.isLoading(this)
    			) {
			if (savedInstanceState == null) {
				// No saved state
				playlistExpandable
				= Playlist.isExpandable(this,
    					R.array.Audio270630_track_types,
            					R.array.Audio270630_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio270630_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
    	}
    	else {
    		long maxAgeMillis = 0;
    		// Max age 0 is passed while track info is shown or being restored, and one day
    		// (86400000 ms) otherwise.
    		if (!showingTrackInfo && !restoringTrackInfo) {
    			maxAgeMillis = 86400000;
    		}

			playlistExpandable
			= Playlist.isExpandable(this,
					R.array.Audio270630_track_types,
					R.array.Audio270630_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistWithMaxAge(maxAgeMillis);
			}
			else {
	    		// Resources that need no expanding become the playlist right here, with the stored
	    		// modes, and the list is shown at once.
	    		Playlist.PlaylistExpander expander
				= new Playlist.PlaylistExpander(this);
	    		expander.id = "Audio270630/playlist_753850_674900_270630";
	    		Playlist.PlaylistExpander trackExpander = expander.withResources(this,
						R.array.Audio270630_track_files,
						R.array.Audio270630_track_titles,
						R.array.Audio270630_track_descriptions,
						R.array.Audio270630_track_types);
	    		trackExpander.source = PlaylistSource.AUTOMATIC;
	    		trackExpander.shuffleMode = loadShuffleMode();
	    		trackExpander.repeatMode = loadRepeatMode();
	    		trackExpander.className = getClass().getName();
	    		playlist = trackExpander.build();

	    		refreshList();
			}
    	}

		// Route the volume buttons to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display
		= ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

    	// Until onToolbarSwatchReady supplies a color, icons take the toolbar theme's color.
    	applyThemeColors(0xFFFFFFFF);
	}

	/**
	 * The info dialog clears showingTrackInfo on OK or cancel. Cancelling the progress dialog
	 * cancels a running fetch and clears its references; with no task running, cancel does nothing
	 * more here.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		switch (dialogId) {
		case SHOWING_TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}
			)
					.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
			)
					.create();
			break;

		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								pendingTrackItem = null;
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						}
					}
			);
			break;

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = true;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set; a progress request made
		// before the menu existed is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		handled = handled && super.onCreateOptionsMenu(inflater, menu, false);

		return handled;
	}

	/**
	 * Cancels a running fetch and drops the service reference; the binding itself was released in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	/**
	 * Refresh saves the scroll position and re-expands through the manager. The shuffle items
	 * return false so super also sees them, as do repeat items when there is no playlist; the
	 * final return passes any unhandled item to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.refresh:
			savePlaylistState();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;

		// Share text comes from the prepared service (now-playing text plus the current item's
		// URL), or else from the local current item; with nothing found it names the app.
		case R.id.share:
			String subject = "";
			if (audioService != null
					&& audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					subject = getString(R.string.listening_to,
							trackTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null
						&& audioItem.hasUrl()) {
					if (subject.length() > 0) {
						subject += " ";
					}
					subject += audioItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				subject = buildTrackLabel(playlist.getCurrentItem());
			}

			String text = subject;

			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppUtils.getAppName(this, shareSourceId));
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Scroll position and player state are stored on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each of artist, album, year, stream status and description is shown
		// with its heading and separator when non-empty and hidden otherwise. For the progress
		// dialog, the fetch for pendingTrackItem starts here.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case SHOWING_TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View separatorView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				separatorView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				separatorView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				separatorView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView
						= (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog's layout, restoring the
							// offset saved in onSaveInstanceState.
							scrollView.post(
									new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
							);
						}
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case GETTING_TRACK_INFO_DIALOG: {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams fetch stream status unless their URL failed last time, in which
				// case the dialog opens with the empty info and just the title.
				if (audioItem.type.isLiveStream()) {
					if (hasNewErrorHtml(audioItem.url)) {
						pendingTrackItem = audioItem;
						MetadataFetchTask.Listener shoutcastListener
						= new MetadataFetchTask.Listener() {
							@Override
							public void onMetadataFetched(ShoutcastInfo trackInfo) {
								showTrackInfo(audioItem, trackInfo, null);
							}

							@Override
							public void onError(String url, int code) {
								lastBadHtml = url;
							}
						};
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[] { audioItem.url });
					}
					else {
						showTrackInfo(audioItem, ShoutcastInfo.empty(), null);
					}
				}
				else {
					pendingTrackItem = audioItem;

					TrackInfoTask.Listener trackInfoListener
					= new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							showTrackInfo(audioItem, null, trackInfo);
						}
					};

					// Bundled files are read from assets through a file descriptor; other items
					// are fetched remotely by URL.
					if (audioItem.isAsset()) {
						AssetTrackInfoTask fileInfoTask
						= new AssetTrackInfoTask(trackInfoListener);
						metadataTask = fileInfoTask;
						try {
							String fileName = audioItem.url;
							String trackFolder = playlist.folder;
							// Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null
							// or empty folder gives "a.mp3".
							String fullPath = trackFolder != null && !"".equals(trackFolder)
									? trackFolder + "/" + fileName : fileName;
							fileInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
						} catch (IOException e) {
							// An asset that cannot be opened still gets an info dialog, with title
							// and description but no tags.
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(
										new Runnable() {
											@Override
											public final void run() {
												showTrackInfo(audioItem, null, null);
											}
										}
								);
							}
						}
					}
					else {
						RemoteTrackInfoTask remoteInfoTask
						= new RemoteTrackInfoTask(trackInfoListener);
						metadataTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { audioItem.url });
					}
				}
			}
			else {
				// No pending item, as after a restore without one: the progress dialog is removed
				// in a posted runnable.
				if (handler != null) {
					handler.post(
							new Runnable() {
								@Override
								public final void run() {
    					    		removeDialog(GETTING_TRACK_INFO_DIALOG);
								}
							}
					);
				}
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				int checkedShuffleMenuItem = loadShuffleMode()
						== ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				MenuItem shuffleSubMenuItem = null;
				shuffleSubMenuItem = shuffleModeSubMenu.findItem(checkedShuffleMenuItem);
				if (shuffleSubMenuItem != null) {
					shuffleSubMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				int checkedRepeatMenuItem;
				switch (loadRepeatMode()) {
				case OFF:
					checkedRepeatMenuItem = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedRepeatMenuItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedRepeatMenuItem = R.id.repeat_mode_all;
					break;
				default:
					checkedRepeatMenuItem = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatSubMenuItem = null;
				repeatSubMenuItem = repeatModeSubMenu.findItem(checkedRepeatMenuItem);
				if (repeatSubMenuItem != null) {
					repeatSubMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The answer is applied to pendingTrackIndex, stored before the request; for any request code
	 * the pending fields are then reset.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSION_SET_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				saveTrackAs(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				saveTrackAs(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
			}
			break;
		}
		case REQUEST_PERMISSION_SET_ALARM_SOUND: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				saveTrackAs(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only an expandable list is refreshed: EXPANDED status expands again, SAVED reloads the file
	 * with a one-day max age, and other states leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus
			= Audio270630_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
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
		// Set when the activity is about to be recreated with a retained instance, and cleared on
		// the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Fetch state, dialog text and refresh flags are saved so onCreate can bring back the dialogs
	 * and the menu's refresh state. The scroll offset is captured only while the info dialog
	 * shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
    		savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    	}
    	savedInstanceState.putString("LastBad7Html", lastBadHtml);

    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		View view = trackInfoView.findViewById(R.id.scrollview);
    		if (view != null) {
	    		trackInfoScrollY = view.getScrollY();
    	    	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}

    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    	savedInstanceState.putBoolean("StartProgressWhenActionReady",
    			startProgressWhenReady);
    	savedInstanceState.putBoolean("NeedRefreshAction",
    			needRefreshAction);
    	savedInstanceState.putBoolean("PlaylistIsExpandable",
    			playlistExpandable);

    	savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService unless a bind is already pending or done, registers the three
	 * receivers once each, then syncs the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent playIntent = new Intent(
					"com.lantevel.lagutiktok.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra(
					EXTRA_PLAYER_TYPE, 0);
			bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
			filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(ACTION_POSITION_CHANGED);
			filter.addAction(ACTION_TRACK_CHANGED);
			filter.addAction(ACTION_SERVICE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
			filter.addAction(ACTION_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * An expandable list is saved unless the manager is already saving. Unbinding also covers a
	 * bind that was requested but not yet connected; both flags are reset so onStart binds again.
	 * Cached title and seek bar views are dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio270630_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		hideRefreshButton();
	}

	/**
	 * 0xFFFFFFFF means no swatch color, and the control bar background is then left alone; the
	 * title color is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		if (swatchColor != 0xFFFFFFFF) {
			// Color the music controls with the toolbar swatch
			toolbarColor = swatchColor;
			LinearLayout linearLayout
			= (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTitleColor);
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Brings the cache state of the playlist's tracks in line with the
	// player and the cached files
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Owning activity; it must be set before execute, since doInBackground reads its fields
		 * directly.
		 */
		Audio270630 activity;

		/**
		 * Walks the playlist, stopping early once cancelled. A downloaded flag is cleared when
		 * caching is off or the cached file is gone. With a service, queued items start
		 * downloading when the queue is on, items marked PLAYING or STREAMING that are not the
		 * current track become STOPPED, and the current track of the playing list gets STREAMING,
		 * PLAYING or PAUSED.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isQueueEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist
					= activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// The downloaded flag is cleared unless caching is enabled and the
								// cached file is present.
								if (cacheItem.downloaded
										&& !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.url, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			// The result tells onPostExecute whether any cache state was changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only when something changed and the task was not cancelled.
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
	}

}
