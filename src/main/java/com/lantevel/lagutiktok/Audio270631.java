package com.lantevel.lagutiktok;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;

/**
 * This activity shows the track list of this audio section and controls playback through the audio service.
 */
public class Audio270631 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	//region Fields

	private static boolean sFirstRun = true;

	/**
	 * This decides whether the parent activity can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * This is the background color of the music controls, taken from the toolbar swatch.
	 */
	private int toolbarColor;

	/**
	 * We keep the track info view since there's no easy way to get
	 * a reference to it from the AlertDialog object.
	 */
	private View trackInfoView;

	/**
	 * This is the scroll position of the track info view.
	 * We save it with the instance state, so we can restore the scroll
	 * position when we show the view again.
	 */
	int trackInfoScrollY;

	// These are set when the dialog is brought up. We save them so that
	// if the display changes, we can reload them when the dialog is re-created.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while track info is being fetched; it is saved with the instance state so the fetch
	 * restarts after recreation.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * We keep the track info task, so we can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * We don't try to get stream info again until the requested URL changes.
	 */
	volatile String lastBadHtml;

	/**
	 * We cancel the cache task when we are stopped.
	 */
	private Audio270631.CacheSyncTask cacheTask;

	/**
	 * serviceBinding is set when binding is requested, so onStart does not bind twice before
	 * onServiceConnected arrives.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;

	/**
	 * This broadcast receiver listens for messages from the audio service.
	 */
	private Audio270631.AudioServiceReceiver audioServiceReceiver;

	/**
	 * This broadcast receiver listens for messages from the ringtone service.
	 */
	private Audio270631.SetRingtoneReceiver ringtoneReceiver;

	/**
	 * This broadcast receiver listens for messages from the playlist manager service.
	 */
	private Audio270631.PlaylistManagerReceiver playlistReceiver;

	/**
	 * This is a reference to the service when it's bound.
	 */
	private AudioService audioService;

	/**
	 * This is true if the playlist is expanded by the playlist manager.
	 */
	private boolean playlistExpandable;

	/**
	 * When this is set, the first track is played once the playlist is ready.
	 */
	private boolean refreshPending;

	/**
	 * This is set while the activity is retaining its instance for a configuration change.
	 */
	private boolean retainingInstance;

	/**
	 * We remember the display rotation at creation.
	 */
	private int displayRotation = -1;

	/**
	 * This is the current playlist we are viewing. Could be from a service or a locally created playlist.
	 */
	private Playlist playlist;

	/**
	 * The recycler view holds the track list.
	 */
	protected RecyclerView recyclerView;

	/**
	 * This is the recycler view's layout manager.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * We set this when we're doing a refresh.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * When we need to show the refresh progress before the refresh menu item exists,
	 * we remember to start it once the menu is created.
	 */
	private boolean progressWhenReady;

	/**
	 * This tells us whether the refresh menu item is shown.
	 */
	private boolean needRefresh;

	/**
	 * We cache the status text, so it can be restored with the instance state.
	 */
	private String statusText;

	/**
	 * This is used to display toast messages.
	 */
	private Toast toast = null;

	/**
	 * This is true if we're showing track info.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 until onCreate resolves the app name id.
	 */
	int appNameId = -1;
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;

	/**
	 * This is the play button in the transport controls.
	 */
	private ImageButton playButton;

	/**
	 * This is the pause button in the transport controls.
	 */
	private ImageButton pauseButton;

	/**
	 * This is the progress bar which shows the current position in the track and lets you seek.
	 */
	private SeekBar progressBar;

	/**
	 * This holds the current time field in the controls.
	 */
	private TextView currentTimeView;

	/**
	 * This holds the total time field in the controls.
	 */
	private TextView totalTimeView;

	/**
	 * This holds the track title field in the controls.
	 */
	private TextView trackTitleView;

	/**
	 * This holds the permission code that we are requesting, if we show a permission request dialog.
	 */
	private int pendingPermissionCode = -1;

	/**
	 * This holds the track the pending permission request is for.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType audioMode = PlayerType.STREAM;

	/**
	 * This handler lets us post work to the main thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * This tells the blinker whether to show or hide the current time next.
	 */
	private boolean blinkOn = false;

	/**
	 * These flags decide which context menu entries are offered and whether the share action is
	 * shown in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	private CacheServiceHandle loadingCacheRequest;
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * We bind to the audio service, and this is the connection we use.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocalService, cast the IBinder and get the service object.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// updateSeekBar reads audioService, so the reference is set first.
			updateSeekBar();
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist sp = audioService.getPlaylist();
				if (sp != null && sp.size() != 0) {
					// When the service already holds an equal, non-empty playlist, its instance
					// replaces ours in the list. A service playing a different, non-empty playlist
					// is left untouched. Only an empty or missing service playlist is replaced
					// with ours.
					if (playlist.isSamePlaylist(sp)) {
						playlist = sp;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(sp);
						}
					}
				} else {
					// The service has no playlist, so push our playlist to the service.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A play request made before the service connected is carried out here, on the
				// first track.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * This is the connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.switchCache("Audio270631_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			loadingCacheRequest = null;
		}
	};

	/**
	 * This makes the current time field blink while we're paused.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each run flips visibility, so the current time blinks for as long as the
			// BlinkController keeps calling this.
			if (currentTimeView != null) {
				// Toggle the current time on and off.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * This updates the progress bar and the current time while a track plays.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run() {
			// This loop ends on its own: it reposts only while playing, and stops once onStop has
			// cleared progressBar.
			if (audioService != null) {
				if (progressBar != null) {
					int pos = audioService.getPosition();
					// -1 means the service has no position; the time then reads 0:00.
					if (pos != -1) {
						progressBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						progressBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Keep updating once a second while playing.
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	//endregion Fields

	/**
	 * This is not a detail activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * @return true if the parent activity can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * If this is false, we don't handle the custom window color ourselves.
	 * @return True if we handle it ourselves.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * @return The activity type used for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * This returns the title of the activity.
	 * @return Returns getString(R.string.Audio270631_activity_title).
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio270631_activity_title);
	}

	/**
	 * Returns the event name for this view, which is the activity type followed by "_event".
	 * @return The event name.
	 */
	private static String getAnalyticsEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	//region Lifecycle Functions

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the title in the app bar.
		setToolbarTitle(R.string.Audio270631_activity_title);

		// Inflate the music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id given in its own layout rather than the
			// stub's.
			stub.setInflatedId(ViewStub.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up the music service transport controls.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Create the recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		boolean refreshAfterCreate;

		// See if we have a saved instance state.
		if (savedInstanceState != null) {
			// Restore music list state.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Key strings here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info is shown or still being fetched.
			refreshAfterCreate = pendingTrackInfoItem != null ? true : showingTrackInfo;

			// Restore track info data.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore saved status text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore the playlist menu item.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			refreshAfterCreate = false;
		}

		// See what kind of playlist we need.
		refreshPending = false;
		// While the manager is already loading, its result comes through PlaylistManagerReceiver,
		// so no second load is started here.
		if (!Audio270631_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio270631_track_types, R.array.Audio270631_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				// A saved playlist of any age is used while track info is shown or pending.
				long delay = (!showingTrackInfo && !refreshAfterCreate) ? 86400000L : 0L;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				loadPlaylistFromCache(delay);
			} else {
				// Since our playlist is static, create it now.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				// Same id as in expandPlaylist.
				pe.id = "Audio270631/playlist_753850_674900_270631";
				Playlist.PlaylistExpander loaded = pe.withResources(this, R.array.Audio270631_track_files, R.array.Audio270631_track_titles, R.array.Audio270631_track_descriptions, R.array.Audio270631_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				setupTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				// We didn't restore from a saved instance. Determine if playlist can be expanded.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio270631_track_types, R.array.Audio270631_track_files);
				// On recreation, the saved expandable and refresh flags are kept instead.
				needRefresh = playlistExpandable;
			}
			// An expansion still running from before recreation gets its progress shown again.
			if (Audio270631_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Set the stream so the volume keys control the music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout llayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, llayout);

		// Determine the display rotation currently in use.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Color the controls from the theme.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Decide whether to show the refresh icon.
		if (needRefresh) {
			// refreshMenuItem is non-null only while the menu shows the refresh item;
			// showRefreshMenu and hideRefreshMenu depend on that.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// This picks up a progress request made before the menu existed.
			if (progressWhenReady) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				int shuffleId;
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleId = R.id.shuffle_mode_off;
				} else {
					shuffleId = R.id.shuffle_mode_on;
				}
				MenuItem miShuffle = subMenu.findItem(shuffleId);
				if (miShuffle != null) {
					miShuffle.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId;
				switch (repeatMode) {
					default:
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
				}
				MenuItem miRepeat = subMenu.findItem(repeatId);
				if (miRepeat != null) {
					miRepeat.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Without a playlist, the repeat items fall through to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.share:
				String status = "";
				// Text priority: the service's prepared track (title, plus URL for remote items),
				// then this list's current item, then the app name. The service is asked whenever
				// it is prepared, whichever playlist it plays.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (status.length() > 0) {
							status += " ";
						}
						status += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					status = buildNowPlayingText(currentItem);
				}
				if (status.length() == 0) {
					status = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(shareIntent);
				result = true;
				break;
			case R.id.refresh:
				// Saving the scroll position first lets setupTrackList restore it when the
				// expanded list arrives.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Clearing the flag on both dismiss and cancel keeps the dialog from
						// coming back after a configuration change.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel also drops pendingTrackInfoItem, so the fetch is not restarted
						// when the activity is recreated. Without a task, nothing is cleared.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// This runs on every showDialog(2), including the re-show after recreation, so the
			// values come from the saved trackInfo fields.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Each optional row hides its heading, divider and text together when its value is
				// null or empty. Artist, album and year are empty unless populateTrackInfo got tags,
				// and empty rows stay hidden.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has been laid out;
							// before that there is nothing to scroll.
							scrollView.post(new Runnable()
							{
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 drives the fetch: this runs on every showDialog(3), and after recreation
			// the restored pendingTrackInfoItem starts it again.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream URL equal to lastBadHtml is not asked again; its dialog shows
					// with an empty result.
					if (isDifferentFromLastHtml(item.url)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener()
						{
							@Override
							public void onMetadataFetched(ShoutcastInfo urlInfo) {
								showTrackInfo(item, urlInfo, null);
							}
						};
						MetadataFetchTask downloader = new MetadataFetchTask(callback);
						trackInfoTask = downloader;
						downloader.execute(new String[]{item.url});
					} else {
						// We tried to get track info from this URL before.
						showTrackInfo(item, ShoutcastInfo.empty(), null);
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							showTrackInfo(item, null, trackInfo);
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String assetName = item.url;
							// The playlist folder holds the asset path to the file.
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							// Clearing both keeps a later state save from restarting a fetch that
							// has already failed.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// Just show the audio item and no artist, album, etc.
							if (mainHandler != null)
								mainHandler.post(new Runnable()
								{
									@Override
									public void run() {
										showTrackInfo(item, ShoutcastInfo.empty(), null);
									}
								});
						}
					} else {
						RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.url});
					}
				}
			} else {
				if (mainHandler != null) {
					// With nothing to fetch, the progress dialog is removed; posting lets the
					// current show call finish first.
					mainHandler.post(new Runnable()
					{
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		audioMode = PodcastPreferences.getPlayerType(this);

		// Start the AudioService for the audio.
		if (!serviceBound && !serviceBinding) {
			// serviceBinding guards against binding twice while the connection is still pending.
			serviceBinding = true;
			Intent intent = new Intent("com.lantevel.lagutiktok.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for state change messages from the service.
		if (audioServiceReceiver == null) {
			// Each receiver field is null exactly while unregistered, so onStart and onStop pair
			// their register and unregister calls without registering twice.
			IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.broadcast.STATE_CHANGED");
			filter.addAction("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED");
			filter.addAction("com.lantevel.lagutiktok.broadcast.TRACK_CHANGED");
			filter.addAction("com.lantevel.lagutiktok.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio270631.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listen for state change messages from the ringtone service.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lantevel.lagutiktok.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio270631.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Listen for state change messages from the playlist manager service.
		if (playlistReceiver == null) {
			// Broadcasts sent while stopped are lost, which is why onRestart asks the playlist
			// manager for its status.
			IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio270631.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// List position, player state and current track are saved on every pause.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// Here we check if the playlist manager has expanded or saved our list while we were stopped.
			PlaylistStatus playlistStatus = Audio270631_PlaylistManager.getStatus(this);
			// EXPANDED leads to a fresh expandPlaylist. SAVED reloads the file with a one-day
			// limit (86400000 ms = 24 × 60 × 60 × 1000).
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(86400000L);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Don't save while the playlist manager is already saving.
		if (playlistExpandable && !Audio270631_PlaylistManager.isSaving(this)) {
			// This is skipped while the manager is already saving, so a second save is not
			// requested during one under way.
			savePlaylistToStorage();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Null these out, so we don't try to update them when the app is stopped.
		trackTitleView = null;
		// Clearing progressBar also ends the progressUpdater loop. updateSeekBar and setTrackTitle
		// look the views up again on return.
		progressBar = null;

		// This also clears progressWhenReady, so a pending refresh progress isn't restarted by a
		// later menu creation.
		hideRefreshMenu();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps a late result from trying to show a dialog on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// If we're in the middle of getting track info, save that track info.
		if (pendingTrackInfoItem != null) {
			// Saved only while a fetch is pending; onCreate reads a missing key as no pending
			// fetch.
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// If we're showing track info right now, save the scroll position.
		if (showingTrackInfo && trackInfoView != null) {
			// Outside the dialog this key is not written, and onCreate restores 0.
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the playlist menu item.
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch color; the controls background is then left unchanged.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatchTextColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen.
		if (requestCode == 50) {
			// Request 50 is the write settings screen opened from requestWriteSettingsPermission.
			// On success, the pending action goes on to the storage check; otherwise it is
			// dropped.
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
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
	protected void onUserLeaveHint() {
	}

	//endregion Lifecycle Functions

	//region OnClickListener functions

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);	// Push our playlist to the active service.
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback starts from this list's current track, or from track 0 when there
					// is no playlist.
					playIntent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					// Use an intent, which the Android OS will pass into the service.
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service isn't playing this list, prev and next only move the local
				// cursor and redraw; nothing plays.
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	//endregion OnClickListener functions

	//region Private helpers

	/**
	 * Configure the controls based on the available theme colors.
	 * If no color is given, we default to an appropriate color based on the theme.
	 * @param color The color to apply.
	 */
	private void applyThemeColors(int color) {
		// Get the theme colors.
		if (color == -1) {
			// -1 means no color was given, so the control color of the toolbar theme is used.
			// activeTint keeps its previous value if that theme attribute resolves to 0.
			int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
			}
		} else {
			activeTint = color;
		}
		// Shuffle and repeat use the dimmed inactiveTint; when the theme attribute is missing, it
		// equals activeTint.
		inactiveTint = activeTint;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getDimColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
		}

		// Set the color on the transport controls.
		ImageView transport = (ImageView)findViewById(R.id.play);
		if (transport != null) {
			transport.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		transport = (ImageView)findViewById(R.id.pause);
		if (transport != null) {
			transport.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeTint);
		}
		titleText = (TextView) findViewById(R.id.time_current);
		if (titleText != null) {
			titleText.setTextColor(activeTint);
		}
		transport = (ImageView)findViewById(R.id.prev);
		if (transport != null) {
			transport.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		transport = (ImageView)findViewById(R.id.next);
		if (transport != null) {
			transport.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		transport = (ImageView)findViewById(R.id.indicator_shuffle);
		if (transport != null) {
			transport.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		transport = (ImageView)findViewById(R.id.indicator_repeat);
		if (transport != null) {
			transport.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		titleText = (TextView) findViewById(R.id.time_total);
		if (titleText != null) {
			titleText.setTextColor(activeTint);
		}
	}

	//endregion Private helpers

	//region Track Info Support

	private boolean isDifferentFromLastHtml(String url) {
		boolean result = false;

		// Only a URL other than the last bad one is worth asking again.
		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				result = true;
			}
		}

		return result;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
		// These are cleared before posting, so a state save in between doesn't record this fetch
		// as still pending.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			// All dialog work is posted to the main thread, whichever thread calls this.
			mainHandler.post(new Runnable()
			{
				@Override
				public void run() {
					// If the progress dialog is up, close it.
					removeDialog(3);
					// populateTrackInfo fills the fields that onPrepareDialog(2) reads, so it must
					// run before showDialog.
					populateTrackInfo(item, info, tags);

					// Display the track info dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					if (item.type.isLiveStream() && (info == null || info == ShoutcastInfo.empty())) {
						lastBadHtml = item.url;
					}
				}
			});
		}
	}

	private void populateTrackInfo(AudioItem item, ShoutcastInfo info, TrackInfo tags) {
		// A null or ShoutcastInfo.empty() result gives the title only and an empty SHOUTcast row,
		// which onPrepareDialog then hides.
		if (info == null || info == ShoutcastInfo.empty()) {
			// Without stream info, only the title is shown.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			// We got track info from a SHOUTcast stream.
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// For title "Song" and stream title "Live Now" this gives "Song", an empty line,
				// then "Live Now".
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Any non-zero status reads as online.
			trackInfoShoutcast = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			// Add listener information.
			trackInfoShoutcast += lineSeparator;
			trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			trackInfoShoutcast += lineSeparator;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
			trackInfoShoutcast += lineSeparator;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
			// Add bitrate information
			trackInfoShoutcast += lineSeparator;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
		}

		// These come from a file's tags, if any.
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";

		trackInfoDescription = item.description;
	}

	/**
	 * Default handler for the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only update the controls if it's our playlist that's playing.
			if (isPlayingThisPlaylist()) {

				if ("com.lantevel.lagutiktok.broadcast.STATE_CHANGED".equals(action)) {
					// The audio state changed to Preparing, Playing, Paused or Stopped.
					String stateStr = intent.getStringExtra("com.lantevel.lagutiktok.extra.STATE");
					intent.getIntExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlayerState constant; valueOf throws on null
					// or any other string.
					AudioService.PlayerState updatedState = AudioService.PlayerState.valueOf(stateStr);

					// This is the UI update.
					switch (updatedState) {
						default:
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (progressBlinker != null) {
								progressBlinker.start();
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Stopped:
							// onStop clears progressBar, so it is looked up again here.
							if (progressBar == null) {
								progressBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked unless it already reads no_track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
					}
					// Rows are redrawn on every state change, so the list shows the new playing
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED".equals(action)) {
					// The current playback position of the audio changed (seek or playing).
					if (progressBar != null) {
						int pos = intent.getIntExtra("com.lantevel.lagutiktok.extra.SEEK_POSITION", 0);
						progressBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
				} else if ("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// The now playing text changed.
					String nowPlaying = intent.getStringExtra("com.lantevel.lagutiktok.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						// While stopped, new now-playing text is replaced by a blank unless the
						// title is unset or already no_track.
						if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.lantevel.lagutiktok.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do when the track changes.
				} else if ("com.lantevel.lagutiktok.broadcast.ERROR".equals(action)) {
					// An error occurred; show its message.
					String errorMessage = intent.getStringExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	//endregion Track Info Support

	//region Cache Synchronization

	/**
	 * Synchronize the currently visible playlist with the cache service.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * This must be set before execute; doInBackground reads the activity's fields from the
		 * worker thread.
		 */
		Audio270631 activity;

		@Override
		protected Boolean doInBackground(Object[] params) {
			boolean change = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Check the flags only once.
				boolean downloadAllowed = CachePreferences.isCacheEnabled();
				boolean queueAllowed = CachePreferences.isQueueEnabled();

				// With a service, stale PLAYING, STREAMING and queued states are settled too;
				// without one, only the cached flag is checked.
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int itemCount = activity.playlist.size();
					for (int position = 0; position < itemCount; position += 1) {
						// Cancellation is checked per item, so onStop's cancel ends the loop at
						// the next track.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String fileName = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// If this item is already in the cache database, do the work.
							if (activity.cacheService.hasItem(fileName)) {
								// A cached entry is unmarked when downloads are not allowed now,
								// or when its file is gone.
								CacheItem cacheItem = activity.cacheService.getItem(fileName);
								// We no longer have the file.
								if (cacheItem.downloaded == true && (!downloadAllowed || !activity.isCachedFile(fileName))) {
									activity.cacheService.setDownloaded(fileName, false);
									change = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads restart only when queueing is allowed, and
								// never for live streams or non-downloadable items.
								if (queueAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									// Queue the download again.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentItem)) {
									// This item is no longer the one being played.
									activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
									change = true;
								}
							}
							// The current item is set after the checks above, from the service's
							// state at this moment. A stopped service leaves its state unchanged.
							if (isPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
										change = true;
									} else {
										activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
										change = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
									change = true;
								}
							}
						}
					}
				} else {
					int itemCount = activity.playlist.size();
					for (int position = 0; position < itemCount; position += 1) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String fileName = item.url;

							// If this item is already in the cache database, do the work.
							if (activity.cacheService.hasItem(fileName) && activity.cacheService.getItem(fileName).downloaded && (!downloadAllowed || !activity.isCachedFile(fileName))) {
								// We no longer have the file.
								activity.cacheService.setDownloaded(fileName, false);
								change = true;
							}
						}
					}
				}
			}

			return new Boolean(change);
		}

		@Override
		protected void onPostExecute(Boolean change) {
			// A cancelled pass never touches the list, even if it changed entries.
			if (!isCancelled()) {
				if (change && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	//endregion

	//region Track list

	/**
	 * Sets up the track list adapter for the current playlist.
	 */
	private void setupTrackList() {
		if (recyclerView != null) {
			// The adapter is created once; later calls only swap in the new playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270631));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list scroll position.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// listIndex is written by savePlaylistState in this activity's own preferences; it
				// is 0 when none was saved.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// A play request starts track 0 only if the service is stopped, or paused on
				// another playlist; a playing service keeps playing. Without a connected service,
				// the request waits for onServiceConnected.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	//endregion

	//region Context Menu support

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(position) == false) {
			return;
		}

		// Here we set up the context menu every time the user requests it.
		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group ids double as action codes for onContextItemSelected, and the item id carries
			// the track position.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone is offered only on devices with telephony.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * This function is the entry point for each context menu item's dispatch.
	 *
	 * @param menuItem The selected menu item.
	 * @return True or false, according to whether the item is handled or not.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean processed = false;
		final int position = menuItem.getItemId();
		// Items with id -1 go straight to super.
		if (position != -1) {
			final int groupId = menuItem.getGroupId();
			switch (groupId) {
				default:
					return super.onContextItemSelected(menuItem);
				case 18:
					// Reset the saved position of this track.
					if (audioService != null && playlist != null) {
						boolean dirty;
						// Only the service's current track of this playlist is also rewound. Other
						// tracks just have their saved position zeroed in the cache.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							dirty = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							dirty = true;
						} else {
							dirty = false;
						}
						if (dirty) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 1:
					// Groups 1 to 3 need write-settings access first, then storage permission. The
					// group and position are kept pending across both system screens.
					if (ringtoneEnabled) {
						// Check whether we have permission to update settings.
						if (canWriteSettings()) {
							// Check whether we have permission to write the file to external storage.
							checkStoragePermission(1, position);
							break;
						}
						requestWriteSettingsPermission(1, position);
					}
					break;
				case 2:
					if (notificationEnabled) {
						// Check whether we have permission to update settings.
						if (canWriteSettings()) {
							// Check whether we have permission to write the file to external storage.
							checkStoragePermission(2, position);
							break;
						}
						requestWriteSettingsPermission(2, position);
					}
					break;
				case 3:
					if (alarmEnabled) {
						// Check whether we have permission to update settings.
						if (canWriteSettings()) {
							// Check whether we have permission to write the file to external storage.
							checkStoragePermission(3, position);
							break;
						}
						requestWriteSettingsPermission(3, position);
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String status = buildNowPlayingText(item);
								if (status.length() == 0) {
									status = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, status);
							} else {
								Toast.makeText(Audio270631.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio270631.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 11:
					// Download the track and play it when done.
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Without a bound cache service, the download is requested by intent
							// instead, with AUTOPLAY true to play when done.
							if (cacheService != null) {
								cacheService.download(item.url, false, true);
							} else {
								Intent intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", item.url);
								intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download the track without playing it.
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.url, false, false);
							} else {
								Intent intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", item.url);
								intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							cacheService.cancelDownload(item.url);
						}
					}
					break;
				case 19:
					// Delete the cached file.
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item.url);
							} else {
								Intent intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", item.url);
								startService(intent);
							}
						}
					}
					break;
				case 6:
					// Show the track info.
					if (playlist != null) {
						final AudioItem item = playlist.getItem(position);
						if (item != null) {
							item.type.isLiveStream();
							// Setting the pending item before showDialog(3) is what lets
							// onPrepareDialog start the fetch.
							pendingTrackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				case 16:
					// Pause the track if it is the current one.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							// Pause and stop act only on the current track of this playlist in the
							// service.
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(playIntent);
							}
						}
					}
					break;
				case 17:
					// Stop the track if it is the current one.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(playIntent);
							}
						}
					}
					break;
				case 14:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
			}
			// Every known group counts as handled, even when its guard did nothing.
			processed = true;
		}
		return processed || super.onContextItemSelected(menuItem);
	}

	//endregion Context Menu support

	/**
	 * Receiver for cache service broadcasts; nothing needs to be done here.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean synced = true;

			String statusValue = intent.getAction();
			if ("com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(statusValue)) {
				// synced stays true when the service has no playlist, or already plays one equal
				// to the list shown so far. With no service, or a service on another playlist, the
				// new list is not pushed at the end.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					synced = false;
				}
				// The user's current repeat and shuffle choice is carried over onto the newly
				// loaded list.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
				final Playlist pl = Audio270631_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncPlaylist(playlist);
					setupTrackList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylistToStorage();

					if (synced) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(statusValue)) {
				// We didn't find a saved playlist, so we need to expand.
				expandPlaylist();
			} else if ("com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(statusValue)) {
				// Same rule as for a loaded playlist: only an idle service, or one already on this
				// playlist, gets the expanded list.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					synced = false;
				}
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
				Playlist pl = Audio270631_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncPlaylist(playlist);
					setupTrackList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (synced) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshMenu();
			} else if (!"com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(statusValue)
					&& "com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.ERROR".equals(statusValue)) {
				// Get rid of the progress indicator.
				String statusString = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING clears the refresh progress. STATUS must name a
				// PlaylistStatus constant, or valueOf throws.
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						default:
							break;
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
					}
				}
			}
		}
	}

	/**
	 * Receiver for ringtone service broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lantevel.lagutiktok.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	//region RecyclerView Callbacks

	/**
	 * Called when a row of the track list is clicked.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Starts playing our playlist from the given track.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// We set the current track to start from this index.
			playlist.setCurrentIndex(trackIndex);
		}
		// Nothing is sent when the adapter has no item at trackIndex or the service is not
		// connected, though the playlist cursor has already moved.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			// The service gets our playlist with its cursor already at trackIndex.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio270631.this, audioService.getClass());
			playIntent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// The track title is looked up again.
			trackTitleView = null;
			// If not bound, the same play intent is used to bind, so onServiceConnected refreshes
			// the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	//endregion RecyclerView Callbacks

	private void requestWriteSettingsPermission(int type, int pos) {
		// These stay set until the settings screen returns through onActivityResult (request 50),
		// or the dialog is declined or cancelled.
		pendingPermissionCode = type;
		pendingTrackIndex = pos;

		// Display a permission rationale.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI must name this app's package, so the settings screen
						// opens for it.
						intent.setData(Uri.parse("package:com.lantevel.lagutiktok"));
						startActivityForResult(intent, 50);
						break;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean result = false;

		// Below API 23 there is no runtime check, so access is assumed.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	private void loadPlaylistFromCache(long delayMs) {
		// The playlist manager decides whether the saved playlist is still recent enough.
		Intent intent = new Intent("com.lantevel.lagutiktok.Audio270631.PlaylistManager.action.LOAD", null, this, Audio270631_PlaylistManager.class);
		// Load, expand and save all use Audio270631_playlist.json, so they read and write one
		// file.
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", "Audio270631_playlist.json");
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", delayMs);
		startService(intent);
	}

	// This function gets called when we refresh the playlist.
	private void expandPlaylist() {
		// This intent is asynchronous. We start it here, and respond when it's done in the BroadcastReceiver.
		Intent intent = new Intent("com.lantevel.lagutiktok.Audio270631.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270631_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.id = "Audio270631/playlist_753850_674900_270631";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();    // Use the saved shuffle order if there is one.
		pe.repeatMode = getRepeatMode();      // Use the saved repeat mode if there is one.
		pe.className = getClass().getName();
		// The expander with id and modes goes to the manager through a static setter; the track
		// resources travel in the intent.
		Audio270631_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270631_track_files);
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270631_track_titles);
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270631_track_descriptions);
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270631_track_types);
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", "Audio270631_playlist.json");
		// Let it save the playlist after expanding for later loads.
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress is shown now and hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// arrives.
		showRefreshMenu();
	}

	private void savePlaylistToStorage() {
		Intent intent = new Intent("com.lantevel.lagutiktok.Audio270631.PlaylistManager.action.SAVE", null, this, Audio270631_PlaylistManager.class);
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", "Audio270631_playlist.json");
		// The playlist itself goes through the static setter; the intent carries only the file
		// name.
		Audio270631_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private String buildNowPlayingText(AudioItem item) {

			String status = "";
			if (item != null) {
				if (item.title != null && item.title.length() > 0) {
					String album = item.album;
					String year = item.year;
					String artist = item.artist;

					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasYear = year != null && year.length() > 0;
					boolean hasArtist = artist != null && artist.length() > 0;
					if (hasAlbum || hasYear || hasArtist) {
						// Title "Song" with album "Hits" and artist "Live" gives "Song
						// (Hits, Live)"; with none of the three, it is just "Song".
						status = item.title + " (";
						if (hasAlbum) {
							status += album;
							if (hasYear) {
								status += ", " + year;
							}
							if (hasArtist) {
								status += ", " + artist;
							}
						} else if (hasYear) {
							status += year;
							if (hasArtist) {
								status += ", " + artist;
							}
						} else if (hasArtist) {
							status += artist;
						}
						status += ")";
					} else {
						status = item.title;
					}
					// Remote items get their URL appended after a space.
					if (item.hasUrl()) {
						if (status.length() > 0) {
							status += " ";
						}
						status += item.url;
					}
				} else if (item.url != null && item.url.length() > 0) {
					// An untitled item falls back to its URL.
					status = item.url;
				}
			}
			// The text is wrapped in listening_to only when it isn't empty.
			if (status.length() > 0) {
				status = getString(R.string.listening_to, status);
			}

		return status;
	}

	private void checkStoragePermission(final int action, int pos) {
		// Save the pending action and track number, in case we have to display a permission rationale dialog.
		pendingPermissionCode = action;
		pendingTrackIndex = pos;

		// If a request is made, its request code is the action (1, 2 or 3), which
		// onRequestPermissionsResult maps back.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Display a permission rationale.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The callback method gets the result of the request.
								ActivityCompat.requestPermissions(Audio270631.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
								break;
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The callback method gets the result of the request.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
			}
		} else {
			// Menu groups 1, 2 and 3 map to ringtone, notification and alarm sounds.
			switch (action) {
				// Actions map to setAsSound types 1 → 1, 2 → 2 and 3 → 4; getSoundTypeName accepts
				// only 1, 2 and 4.
				case 1:
					setAsSound(pos, 1);
					break;
				case 2:
					setAsSound(pos, 2);
					break;
				case 3:
					setAsSound(pos, 4);
					break;
				default:
					break;
			}
			// When acting directly, the pending values are cleared afterwards; the request path
			// clears them in onRequestPermissionsResult.
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty grantResults, as for an interrupted request, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// This uses the track index saved before the request.
					setAsSound(pendingTrackIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after any result, granted or not.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// No TelephonyManager counts as telephony; phone type 0 (PHONE_TYPE_NONE) means a device
		// without it.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		// This needs mounted external storage. Type 1 (ringtone) also needs telephony, while other
		// types go ahead without it.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position) == true) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// We can't set a sound from a live stream.
						Toast.makeText(Audio270631.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

					} else if (hasTelephony() || type != 1) {
						Intent intent = new Intent(Audio270631.this, SetRingtoneService.class);
						intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(Audio270631.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio270631.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		String result = null;

		switch (type) {
			case 1:
				result = getString(R.string.ringtone);
				break;
			case 2:
				result = getString(R.string.notification_sound);
				break;
			case 4:
				result = getString(R.string.alarm_sound);
				break;
			default:
				// Only 1, 2 and 4 are valid. setAsSound calls this for its failure toasts, so any
				// other type would throw there.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	private boolean isCachedFile(String uriString) {
		// False without a cache service, or for a null or empty URI; otherwise only the file's
		// existence counts.
		return cacheService != null && uriString != null && uriString.length() > 0
				&& new File(cacheService.getFilePath(uriString)).exists();
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			// Start the progress once the menu item exists.
			progressWhenReady = true;
		}
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Update the seek bar and times from the audio service.
	 */
	private void updateSeekBar() {
		// Looked up on every call because onStop clears progressBar.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			// The bar is disabled unless the service plays this playlist.
			if (audioService != null && isPlayingThisPlaylist()) {
				progressBar.setEnabled(true);

				if (audioService.isPrepared() == true) {
					progressBar.setMax(audioService.getDuration());
					// The title is set only when the view reference is unset, as after playTrackAt
					// or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Display the current position for this track.
					int pos = audioService.getPosition();
					if (pos != -1) {
						progressBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// Display the total duration for this track.
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Keep updating once a second while playing.
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					progressBar.setProgress(0);
				}
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// We only seek when the user moves the bar.
						if (fromUser && audioService != null) {
							// Seeking reaches the service only for this playlist, but the time
							// text follows the thumb anyway.
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track.
	 */
	private void syncPlaylist(Playlist plist) {
		if (audioService != null && plist != null) {
			Playlist sp = audioService.getPlaylist();
			if (sp != null) {
				Playlist.resetState();
				// When the service's list differs from ours but is the same playlist, its current
				// track is located in plist. A service playing another playlist makes this return
				// without pushing plist.
				if (sp.equalsPlaylist(playlist) == false) {
					if (!sp.isSamePlaylist(plist)) {
						return;
					}

					// Find the service's current track in the new playlist.
					int trackIndex = sp.getCurrentIndex();
					// The service's own index is trusted only while it still points at the item
					// being played. Otherwise the item is searched by contents, then by URL, and
					// -1 leaves plist's index unchanged.
					if (trackIndex == -1 || !AudioItem.areSame(sp.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = plist.indexOf(item);
							if (trackIndex == -1) {
								// If we can't find it by object contents, look it up by its URL.
								trackIndex = plist.indexOf(item.url);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (plist.isValidIndex(trackIndex) == true) {
						plist.setCurrentIndex(trackIndex);
					}
				}
				// Player state is copied whenever the service has a playlist, even if no index was
				// set.
				plist.playerState = audioService.getState();
			}
			// A service with no playlist gets plist here directly.
			audioService.setPlaylist(plist);
			audioService.startIndex = 0;
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// Save the list scroll position.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
			// example on an empty list; 0 is stored instead.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Save the player state.
						editor.putString("playerState", playlist.playerState.name());
						// Save the current track index.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before this method
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String wording) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist sp = null;
		if (audioService != null) {
			sp = audioService.getPlaylist();
		}
		if (sp != null) {
			sp.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when its order differs from ours; with no
				// local playlist, it always is.
				boolean shuffle = playlist != null ? !sp.hasSameOrder(playlist) : true;
				if (shuffle) {
					sp.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences settings = getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// getPlaylistMode reads this value back, and it overrides any mode stored on a
				// playlist.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (wording != null && wording.length() > 0) {
			showToast(wording);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				default:
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps the current drawable and only switches to the active tint.
				case SHUFFLE:
					imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String wording) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (wording != null && wording.length() > 0) {
			showToast(wording);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				default:
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences settings = getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			String imode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf never returns null, so the stored preference, SEQUENTIAL by default, always
			// wins. The fallbacks below apply only without a preferences object. A stored name
			// that is not a constant makes valueOf throw.
			result = Playlist.ShuffleMode.valueOf(imode);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences settings = getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			String imode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Same rule as getPlaylistMode, with OFF as the default.
			result = Playlist.RepeatMode.valueOf(imode);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Shows a short toast message.
	 * @param wording Show this wording in a small popup view.
	 */
	private void showToast(String wording) {
		if (wording != null && wording.length() > 0) {
			// One Toast is reused, so quick taps replace the text instead of queueing popups.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(wording);
				toast.show();
			}
		}
	}

	/**
	 * Shows the pause button while this playlist is playing, and the play button otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Check whether we are connected to the service and playing this playlist.
		boolean isThisPlaylist = playing && isPlayingThisPlaylist();

		// Pause shows only when playing is true and the service plays this playlist; otherwise
		// play shows.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
}
