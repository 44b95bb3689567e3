/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, binds to AudioService for
 * playback and keeps the play, pause, seek bar, time and title views in step with the service's
 * broadcasts. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded, expanded and saved by the Audio270633_PlaylistManager service, whose result
 * broadcasts replace the playlist field and hand it to the bound service. Each row's context menu
 * can set the track as ringtone, notification or alarm sound after a write-settings and storage
 * permission chain, share it, show a track info dialog filled by background tasks, or drive the
 * cache service. onCreate prepares the views and starts the playlist load, onStart binds the
 * service and registers three receivers, and onStop saves the playlist and undoes the binding and
 * the registrations.
 */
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
 * Registered with AudioListAdapter as click, item-click and context-menu listener: the adapter
 * reports row taps through onItemClick and builds row menus through onCreateItemContextMenu, and
 * the chosen menu entries come back through onContextItemSelected.
 */
public class Audio270633 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	// Constants
	private static final int ANDROMO_PERMISSIONS_REQUEST_RINGTONE = 1;
	/**
	 * Request codes for the three sound targets, together with the ringtone code above. They are
	 * passed to requestPermissions and kept in pendingRequestCode, and requestRingtoneAction and
	 * onRequestPermissionsResult map them to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM.
	 */
	private static final int ANDROMO_PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int ANDROMO_PERMISSIONS_REQUEST_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsAction;
	 * onActivityResult matches it to resume the pending sound request.
	 */
	private static final int SETTINGS_PERMISSIONS_REQUEST = 50;
	/**
	 * Ids for showDialog and onCreateDialog. Dialog ids and permission request codes are separate
	 * id spaces, so sharing the value 2 with a request code causes no clash.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Member variables
	private Playlist playlist = null;

	/**
	 * Last text put in the track title view, recorded by setTrackTitle. It survives recreation
	 * through the saved state and is compared with the no_track string to decide whether a stop
	 * should blank the title.
	 */
	private String statusText;
	/**
	 * Primary swatch color from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;
	protected RecyclerView trackRecycler;
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy. It stays null until the
	 * first bind completes, so callers test it before use; onServiceDisconnected clears only
	 * audioServiceBound and leaves this reference in place.
	 */
	private AudioService audioService;
	private Audio270633.AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioServiceBound becomes true on connection, while bindRequested is set as soon as
	 * bindService is called. onStart binds only when both are false, which blocks a second bind
	 * while the first is in flight, and onStop unbinds when either is set, so a bind still waiting
	 * for its connection is released too.
	 */
	private boolean audioServiceBound;
	private Audio270633.SetRingtoneReceiver setRingtoneReceiver;
	private Audio270633.PlaylistManagerReceiver playlistManagerReceiver;
	private Audio270633.CacheSyncTask cacheSyncTask;
	/**
	 * Static, so every instance of this activity shares the one checker that isParentReachable
	 * consults.
	 */
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Root of the track info dialog, created in onCreateDialog; onPrepareDialog fills its children
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is saved while the dialog shows, restored by a posted
	 * scrollTo in onPrepareDialog, and reset to 0 when showTrackInfo loads new data.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel. It is saved across
	 * recreation, and in onCreate it makes the playlist load pass a maximum age of 0 instead of
	 * one day.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts of the info dialog, set by showTrackInfo and saved and restored with the instance
	 * state so a recreated dialog shows the same data. An empty artist, album, year, stream status
	 * or description hides its section; an empty title shows the track_has_no_title string.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the wait dialog is up. It is saved as a parcelable,
	 * and when onCreate finds it restored, needTrackInfo becomes true. showTrackInfo, a failed
	 * asset open, a cancelled wait dialog and onDestroy clear it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Holds whichever fetch task onPrepareDialog started; it is cancelled with interruption when
	 * the wait dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose metadata fetch last reported an error, saved under the key LastBad7Html.
	 * hasNewHtml compares against it so a live stream that failed is not fetched again; volatile
	 * makes a write from one thread visible to readers on another.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resource arrays need expansion by the playlist manager. It selects the
	 * load, expand and save path, and it is saved so a restored instance keeps the choice while
	 * the manager is still busy.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshTrackList or onServiceConnected start track 0 and then clear it; onCreate
	 * resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
	 * onPause.
	 */
	private boolean retainingConfig;
	/**
	 * -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved. onCreate fills it from AppUtils.getAppNameId, and the share
	 * fallbacks pass it to AppUtils.getAppName to build the listening_to text.
	 */
	int defaultArtResId = -1;
	/**
	 * Pending sound request, -1 when there is none. pendingRequestCode holds one of the three
	 * request codes and pendingRingtoneType holds the playlist index of the chosen track, not a
	 * RingtoneManager type. Both are set together before a permission prompt and reset together
	 * once the prompt is answered, dismissed or resolved.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Single toast reused by showToast, so repeated taps on the indicators update one toast
	 * instead of creating a new one each time.
	 */
	private Toast toast = null;

	/**
	 * Tint for the main controls and the dim tint for the shuffle and repeat indicators.
	 * applyToolbarColors replaces these starting values, and updateShuffleIcon and
	 * updateRepeatIcon choose between the two by mode.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Gate both the entries that onCreateItemContextMenu offers and their handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Keeps the share action in the options menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean shareActionVisible = true;
	/**
	 * Refresh action item, non-null only after onCreateOptionsMenu kept it; the refresh animation
	 * expands and collapses its action view.
	 */
	private MenuItem refreshMenuItem;
	private boolean bindRequested = false;
	/**
	 * Filled by cacheServiceConnection. While audioCacheService is null, download and delete
	 * requests go to AudioCacheService as startService intents instead of direct calls.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheServiceHandle cacheHandle;
	/**
	 * Remembers a refresh animation requested before refreshMenuItem existed; onCreateOptionsMenu
	 * starts it once the item is available. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; it is set whenever the playlist is found
	 * expandable at creation.
	 */
	private boolean needRefreshAction;
	/**
	 * Phase of the current time blink, flipped on each blink run.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so its posts run there; used
	 * to remove and show dialogs outside the callback that triggers them.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// This method is called when the activity is started

		super.onCreate(savedInstanceState);

		// Set the toolbar title for this activity
		setToolbarTitle(R.string.Audio270633_activity_title);

		// Inflate the music controls if they were not included in the layout
		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub exists only when the layout did not already contain the controls. With NO_ID as
		// the inflated id, the inflated root keeps the id from its own layout.
		if (musicStub != null)
		{
			musicStub.setLayoutResource(R.layout.music_controls);
			musicStub.setInflatedId(View.NO_ID);
			View inflatedView = musicStub.inflate();
			if (inflatedView == null)
			{
				musicStub.setVisibility(View.GONE);
			}
		}

		// Set the OnClickListener for the Play button
		if (playButton == null)
		{
			// Play and pause are kept in fields because updatePlayPauseButtons toggles their
			// visibility later; the other buttons are only wired to onClick.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		// Set the OnClickListener for the Pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Set the OnClickListener for the Previous button
		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		if (previousButton != null)
		{
			previousButton.setOnClickListener(this);
		}

		// Set the OnClickListener for the Next button
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Set up the RecyclerView
		trackRecycler = (RecyclerView)findViewById(R.id.recycler);
		// The recycler is used without a null check here and in many handlers, so the audio_main
		// layout must contain it.
		trackRecycler.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackRecycler.setLayoutManager(trackLayoutManager);

		// Initialize member variables
		if (defaultArtResId == -1)
		{
			// Resolved once; a value other than -1 is kept.
			defaultArtResId = AppUtils.getAppNameId(this);
		}
		// Becomes true when a track info fetch was interrupted by recreation, which changes the
		// allowed age of the playlist load below.
		boolean needTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				needTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Re-applies the restored title so the text is back before the service reports
				// again.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared here, so a new instance starts without a pending autoplay.
		refreshPending = false;

		// Prepare the playlist
		if (!Audio270633_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Only when the manager is neither loading nor expanding does this instance start its
			// own load or build; otherwise the manager's broadcast delivers the playlist later.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio270633_track_types, R.array.Audio270633_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMillis = 0;
				// The saved playlist may be up to one day old, 24 × 3,600,000 = 86,400,000 ms.
				// While track info is showing or being fetched, 0 is passed instead.
				if (showingTrackInfo == false && needTrackInfo == false)
				{
					maxAgeMillis = 24 * (60 * 60 * 1000);
				}
				// Completes asynchronously: PLAYLIST_LOADED or PLAYLIST_NOT_LOADED arrives at
				// playlistManagerReceiver, which onStart registers.
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A non-expandable playlist is built right here from the four resource arrays,
				// carrying the stored shuffle and repeat modes and this class name, and the list
				// is filled at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio270633/playlist_753850_674900_270633";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio270633_track_files, R.array.Audio270633_track_titles, R.array.Audio270633_track_descriptions, R.array.Audio270633_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		}
		else
		{
			// The manager is busy: a fresh start recomputes whether a refresh action is needed,
			// while a restored instance keeps its saved flags.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio270633_track_types, R.array.Audio270633_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// During an expansion the spinner is requested now; for a new instance the menu item
			// does not exist yet, so startRefreshAnimation parks the request in
			// startProgressWhenReady.
			if (Audio270633_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads in the content layout
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// Recorded once per creation.
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors that no swatch text color is known yet, so the text color
		// comes from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onStart() // Called when the activity becomes visible to the user
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only once per start; bindRequested blocks a second bind before onServiceConnected
		// sets audioServiceBound.
		if (!audioServiceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.lantevel.lagutiktok.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent with the bind, as it is with the play request from onClick.
			intent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if absent and is unregistered and nulled in onStop,
		// which keeps registrations paired with starts.
		if (audioServiceReceiver == null)
		{
			// Service broadcasts for state, now playing text, position, track change and error,
			// handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.broadcast.STATE_CHANGED");
			filter.addAction("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED");
			filter.addAction("com.lantevel.lagutiktok.broadcast.TRACK_CHANGED");
			filter.addAction("com.lantevel.lagutiktok.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lantevel.lagutiktok.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Playlist manager results for this screen: loaded, not loaded, saved, expanded and
			// error, handled by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the seek bar at once: if the service reference is still held from an earlier
		// start it can show the current position; otherwise the bar is disabled until
		// onServiceConnected calls this again.
		updateProgressUi();
	}

	@Override
	protected void onResume() // Called when the user returns to the activity, after having left it
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Saved only while a fetch is in progress; its presence on restore tells onCreate that
		// track info was wanted.
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live dialog only while it shows; otherwise the key is absent
		// and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;
		switch (id)
		{
			// Both dialogs are managed through showDialog, so onPrepareDialog runs each time one
			// is shown, including when the platform re-shows it after recreation.
			case DIALOG_TRACK_INFO:
				{
					LayoutInflater factory = LayoutInflater.from(Audio270633.this);
					// Kept in a field because onPrepareDialog and onSaveInstanceState look up its
					// children.
					trackInfoView = factory.inflate(R.layout.audio_track_info, null);
					dlg = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear the flag that onPrepareDialog checks
								// before filling the view and that onCreate uses to pick the load
								// age.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog progressDlg = new ProgressDialog(this);
					dlg = progressDlg;
					progressDlg.setMessage(getString(R.string.getting_track_info));
					progressDlg.setIndeterminate(true);
					progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the wait stops the fetch and removes the dialog, so the
							// next showDialog builds a new one and onPrepareDialog starts a fresh
							// fetch.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				}
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Fills the info view from the trackInfo fields each time the dialog is shown; nothing
			// is filled once the flag was cleared.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleTextView.setText(trackInfoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section is a heading, a divider line and a text, shown only when its text
				// is non-empty; missing views are skipped one by one.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the new text has been laid
						// out; the restore only happens when a description is present.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// The fetch starts here rather than in onContextItemSelected, so a wait dialog
			// re-shown after recreation starts a new fetch for the restored pendingTrackInfoItem.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Live streams fetch stream metadata unless this URL is the one that last failed,
				// in which case the info dialog opens at once with empty metadata.
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.url))
					{
						pendingTrackInfoItem = item;
						MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener()
						{
							public void onMetadataFetched(ShoutcastInfo info)
							{
								showTrackInfo(item, info, null);
							}

							public void onError(String url, int code)
							{
								// Records the failed URL so a later request for the same stream
								// skips the fetch.
								lastBadHtml = url;
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty(), null);
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{
						public void onTrackInfo(TrackInfo info)
						{
							showTrackInfo(item, ShoutcastInfo.empty(), info);
						}
					};
					// Files are read for tags: an asset through a file descriptor, anything else
					// by URL through RemoteTrackInfoTask.
					if (item.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String fileName = item.url;
							// The playlist folder prefixes the asset name, so folder music and url
							// a.mp3 open music/a.mp3; a null or empty folder leaves the name as it
							// is.
							String path = playlist.folder;
							if (path != null && !"".equals(path))
							{
								fileName = path + "/" + fileName;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the wait dialog is removed and the
							// info shows without tags; both steps are posted so they run after
							// this prepare call returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(item, ShoutcastInfo.empty(), null);
									}
								});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
				}
			}
			else
			{
				// No item to fetch, as with a restored wait dialog whose fetch was already
				// cleared; the dialog is removed on the next handler turn.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops an unfinished fetch and drops the references held for it.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onStop() // Called when the activity is no longer visible to the user
	{
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio270633_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// Background cache reconciliation is cancelled; its loops test isCancelled before each
		// item.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also when only a bind was requested releases a connection that has not
		// reported yet.
		if (audioServiceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again; a null trackTitleView
		// makes updateProgressUi reload the title from the service, and a null seekBar ends the
		// progressUpdater loop.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onPause() // Called when another activity is taking focus
	{
		super.onPause();
		// Stores the first fully visible row and the playlist's current track and state;
		// refreshTrackList scrolls back to that row.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are reconciled with the manager: an EXPANDED status starts a
		// new expansion, SAVED reloads the saved file with a one-day limit of 86,400,000 ms, and
		// other statuses leave the playlist as it is.
		if (this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio270633_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * (60 * 60 * 1000));
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code selects the sound type, and only the first result is checked because a
		// single permission is requested. pendingRingtoneType carries the track index here. The
		// pending pair is cleared afterwards for every code, including codes passed on to the base
		// class.
		switch (requestCode)
		{
			case ANDROMO_PERMISSIONS_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAsType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case ANDROMO_PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAsType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ANDROMO_PERMISSIONS_REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAsType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When visible, share is promoted to the action bar if there is room and given the share
		// icon.
		if (shareActionVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh action is needed; holding a reference lets
		// a spinner requested earlier start now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries matching the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu shuffleSubMenu = menuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				MenuItem subItem = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int itemId;
				// Any unlisted repeat mode falls back to the off entry.
				switch (getRepeatMode())
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) // Handle item selection
	{
		// set to true in each case that is handled
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
				{
					// With a prepared service, listening_to wraps its now playing text (skipped
					// when it equals no_track) and a remote current item appends its URL after a
					// space, so text Song and URL u give listening_to of Song, then a space and u.
					// Otherwise the playlist's current item is formatted by getNowPlayingText, and
					// an empty result falls back to listening_to with the app name.
					String subjectText = "";
					if (audioService != null && audioService.isPrepared())
					{
						String nowPlayingText = audioService.getNowPlayingText();
						if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
						{
							subjectText = getString(R.string.listening_to, nowPlayingText);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Remote items have their URL appended after the title.
							if (currentItem.hasUrl())
							{
								if (subjectText.length() > 0)
								{
									subjectText = subjectText + " ";
								}
								subjectText = subjectText + currentItem.url;
							}
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						subjectText = getNowPlayingText(playlist.getCurrentItem());
					}
					if (subjectText.length() == 0)
					{
						subjectText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtResId));
					}
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
					startActivity(sharingIntent);
					handled = true;
				}
				break;

			case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
				}
				break;

			// The shuffle entries leave handled false, so the base class also receives them after
			// the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat entries count as handled only when a playlist exists; otherwise nothing
			// changes and the base class gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				{
					// The list position is saved first so refreshTrackList can scroll back once
					// the expanded playlist arrives.
					saveListPosition();
					expandPlaylist();
					handled = true;

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.goto_current_track:
				{

					// This entry only reports that there is no current track.
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;

			default:
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		// Context entries carry the playlist position as item id and the action as group id; an id
		// of -1 goes straight to the base class.
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					{
						// Sound entries: if writing system settings is allowed (always so before
						// Android M), the storage permission step follows; otherwise
						// write-settings access is asked first and resumes in onActivityResult.
						// Groups 2 and 3 do the same with their own request codes.
						if (ringtoneMenuEnabled)
						{
							if (this.canWriteSettings())
							{
								requestRingtoneAction(ANDROMO_PERMISSIONS_REQUEST_RINGTONE, index);
							}
							else
							{
								requestWriteSettingsAction(ANDROMO_PERMISSIONS_REQUEST_RINGTONE, index);
							}
						}
						handled = true;
					}
					break;
				case 2:
					{
						if (notificationMenuEnabled)
						{
							if (this.canWriteSettings())
							{
								requestRingtoneAction(ANDROMO_PERMISSIONS_REQUEST_NOTIFICATION_SOUND, index);
							}
							else
							{
								requestWriteSettingsAction(ANDROMO_PERMISSIONS_REQUEST_NOTIFICATION_SOUND, index);
							}
						}
						handled = true;
					}
					break;
				case 3:
					{
						if (alarmMenuEnabled)
						{
							if (this.canWriteSettings())
							{
								requestRingtoneAction(ANDROMO_PERMISSIONS_REQUEST_ALARM_SOUND, index);
							}
							else
							{
								requestWriteSettingsAction(ANDROMO_PERMISSIONS_REQUEST_ALARM_SOUND, index);
							}
						}
						handled = true;
					}
					break;
				case 4:
					{
						// Shares the chosen row's formatted text, with the app name fallback when
						// the item yields no text; a missing playlist or item only shows a toast.
						if (shareMenuEnabled)
						{
							String subjectText = "";
							Intent sharingIntent = null;
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(index);
								if (audioItem != null)
								{
									subjectText = getNowPlayingText(audioItem);
									if (subjectText.length() == 0)
									{
										subjectText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtResId));
									}
									sharingIntent = new Intent(Intent.ACTION_SEND);
									sharingIntent.setType("text/plain");
									sharingIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (sharingIntent != null)
							{
								startActivity(sharingIntent);
							}
						}
						handled = true;
					}
					break;
				case 6:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								audioItem.type.isLiveStream();
								// The item is stored and the wait dialog shown; the fetch itself
								// starts in onPrepareDialog.
								pendingTrackInfoItem = audioItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
						handled = true;
					}
					break;
				case 11:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								// Download with autoplay, only for downloadable, non-live items:
								// the bound cache service is called directly, otherwise a DOWNLOAD
								// intent goes to AudioCacheService.
								if (audioItem.isDownloadable())
								{
									if (!audioItem.type.isLiveStream())
									{
										if (audioCacheService != null)
										{
											audioCacheService.download(audioItem.url, false, true);
										}
										else
										{
											Intent intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
											intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", true);
											startService(intent);
										}
										handled = true;

										getAnalyticsEventName();
										getActivityTitleForAnalytics();
									}
								}
							}
						}
						handled = true;
					}
					break;
				case 12:
					{
						// Same as the previous group, but the download does not start playback.
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								if (audioItem.isDownloadable())
								{
									if (!audioItem.type.isLiveStream())
									{
										if (audioCacheService != null)
										{
											audioCacheService.download(audioItem.url, false, false);
										}
										else
										{
											Intent intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
											intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", false);
											startService(intent);
										}
									}
								}
							}
						}
						handled = true;
					}
					break;
				case 13:
					{
						// Cancelling a download needs the bound cache service; without it the
						// entry does nothing.
						if (playlist != null)
						{
							if (audioCacheService != null)
							{
								AudioItem audioItem = playlist.getItem(index);
								if (audioItem != null)
								{
									audioCacheService.cancelDownload(audioItem.url);
								}
							}
						}
						handled = true;
					}
					break;
				case 14:
					{
						// Groups 14 and 15 both play the chosen row.
						playTrack(index);
						handled = true;

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case 15:
					{
						playTrack(index);
						handled = true;

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case 16:
					{
						// Pause here and stop in group 17 act only when the service runs this
						// playlist and the chosen row is its current track.
						if (audioService != null)
						{
							if (playlist != null)
							{
								boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
								boolean sameTrack = samePlaylist && playlist.isCurrentIndex(index);
								if (sameTrack)
								{
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
						handled = true;
					}
					break;
				case 17:
					{
						if (audioService != null)
						{
							if (playlist != null)
							{
								boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
								boolean sameTrack = samePlaylist && playlist.isCurrentIndex(index);
								if (sameTrack)
								{
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
						handled = true;
					}
					break;
				case 18:
					{
						if (audioService != null)
						{
							// For the current track the service seeks to 0 and the cached progress
							// is zeroed; for another track only the cached progress is zeroed,
							// which needs the cache service. The list is redrawn when either
							// happened.
							boolean progressReset = false;
							if (playlist != null)
							{
								boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
								boolean sameTrack = samePlaylist && playlist.isCurrentIndex(index);
								if (sameTrack)
								{
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									audioService.seekTo(0);
									progressReset = true;
									if (audioCacheService != null)
									{
										audioCacheService.setProgress(playlist.getUri(index), 0);
									}
								}
								else if (audioCacheService != null)
								{
									audioCacheService.setProgress(playlist.getUri(index), 0);
									progressReset = true;
								}
							}
							if (progressReset)
							{
								RecyclerView.Adapter adapter = trackRecycler.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
						handled = true;
					}
					break;
				case 19:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								// Deletes the cached copy through the bound service or, when not
								// bound, through a DELETE intent.
								if (audioCacheService != null)
								{
									audioCacheService.deleteItem(audioItem.url);
								}
								else
								{
									Intent intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
									startService(intent);
								}
							}
						}
						handled = true;
					}
					break;
			}
		}
		if (!handled)
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) // Handler for dynamic buttons
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play hands this playlist to the service and starts the playlist's current index,
				// or 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null)
					{
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", index);
					intent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist it steps the track; otherwise only the
				// local selection moves and the list is redrawn. Next works the same way.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = trackRecycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackRecycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between sequential and shuffle and confirms with a
				// toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrack(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Group ids here match the cases in onContextItemSelected and the item id is the row
		// position; an invalid position adds nothing.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only where hasTelephony reports a phone radio.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio270633_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The type is a non-null constant, so the result depends only on the shared parentChecker.
		String type = "material";
		if (type != null && parentChecker.isReachable(this, type))
		{
			return true;
		}
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		// -1 means the swatch has no primary color and the controls keep their background; the
		// text color is applied either way, with -1 falling back to the theme.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicLayout != null)
			{
				musicLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case SETTINGS_PERMISSIONS_REQUEST:
				{
					// Back from the write-settings screen: if access is now granted, the pending
					// request moves on to the storage permission step with the stored track index;
					// if not, the pending pair is dropped.
					if (canWriteSettings())
					{
						if (pendingRequestCode != -1 && pendingRingtoneType != -1)
						{
							requestRingtoneAction(pendingRequestCode, pendingRingtoneType);
						}
					}
					else
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				// then the following broadcasts don't matter
				return;
			}

			if ("com.lantevel.lagutiktok.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the new player state and update UI accordingly
				AudioService.PlayerState playerState;
				String stateName = intent.getStringExtra("com.lantevel.lagutiktok.extra.STATE");
				intent.getIntExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);

				// valueOf needs the extra to hold a PlayerState name; a missing or unknown name
				// throws.
				playerState = AudioService.PlayerState.valueOf(stateName);

				switch (playerState)
				{
					case Stopped:
						// Stopped resets the bar and time, shows the play button, ends blinking
						// with the time visible, and blanks the title unless it already shows the
						// no_track text.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null)
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Preparing:
						{
							// Preparing shows the service's new title and the pause button, with
							// the time reset to 0:00.
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkController != null && currentTimeView != null)
							{
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
						}
						break;
					case Playing:
						{
							// Playing refreshes the bar from the service, which also schedules
							// progressUpdater, and stops the blink.
							updateProgressUi();
							updatePlayPauseButtons(true);
							if (blinkController != null && currentTimeView != null)
							{
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						// Pausing starts the time view blinking; the other states stop it.
						updatePlayPauseButtons(false);
						if (blinkController != null)
						{
							blinkController.start();
						}
						break;
				}
				// The list is redrawn after each state change so the row indicators follow the
				// player.
				RecyclerView.Adapter adapter = trackRecycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates apply only once the seek bar has been looked up.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.lantevel.lagutiktok.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.lantevel.lagutiktok.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped, non-empty text blanks
				// the title unless it already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);

			}
			else if ("com.lantevel.lagutiktok.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.lantevel.lagutiktok.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}

			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.lantevel.lagutiktok.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before playlist is replaced, because isSamePlaylist() must compare
				// against the list the service was given earlier. It is also true when the service
				// has no playlist at all.
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// The stored modes carry over to the loaded playlist, which then goes to the
				// service, the list and the indicators, and back to the manager to be saved.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio270633_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					// If the service held the old version of this playlist or none, it gets the
					// new instance.
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateProgressUi();
					// A paused player resumes the time blink.
					if (audioService != null && isPlayingThisPlaylist())
					{
						AudioService.PlayerState playerState = audioService.getState();
						if (playerState == AudioService.PlayerState.Paused)
						{
							if (blinkController != null)
							{
								blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist: fall back to expanding from the resource arrays.
				expandPlaylist();
			}
			else if ("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio270633_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					// Same handling as a load but without a save, since the expand request told
					// the manager to save after expanding.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager delivered no playlist.
				stopRefreshAnimation();
			}
			else if ("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra must be a PlaylistStatus name; only an expansion error
					// stops the spinner, and other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Hands the newly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing until the service is bound.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.resetState();
				// The service's old playlist is compared with the playlist field, which both
				// callers have already set to newPlaylist. If they differ and are not the same
				// playlist, the method returns without handing anything over.
				if (oldPlaylist.equalsPlaylist(playlist) == false)
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int oldPlaylistIndex = oldPlaylist.getCurrentIndex();
					// The old index is kept if it still names the service's current item;
					// otherwise that item is searched in the new list, first as an object, then by
					// URL. Example: the service plays an item that sits at 5 in the new list while
					// old index 3 names another item, so 5 becomes current; if neither search
					// finds it, -1 fails isValidIndex and the index stays as it was.
					if (oldPlaylistIndex == -1 || AudioItem.areSame(oldPlaylist.getItem(oldPlaylistIndex), audioService.getCurrentItem()) == false)
					{
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null)
						{
							oldPlaylistIndex = newPlaylist.indexOf(oldItem);
							if (oldPlaylistIndex == -1)
							{
								oldPlaylistIndex = newPlaylist.indexOf(oldItem.url);
							}
						}
						else
						{
							oldPlaylistIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(oldPlaylistIndex))
					{
						newPlaylist.setCurrentIndex(oldPlaylistIndex);
					}
				}
				// The player state is copied so the rows show the service's state.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, which then simply receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void applyToolbarColors(int textColor)
	{
		// -1 takes the text color of the toolbar theme when that attribute resolves; any other
		// value is used as given.
		if (textColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			primaryColor = textColor;
		}
		// The secondary color starts as the primary and becomes its dimmed form when the toolbar
		// theme resolves.
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			secondaryColor = ThemeUtils.getDimColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		ImageView iconImageView;


		iconImageView = (ImageView)findViewById(R.id.play);
		if (iconImageView != null)
		{
			iconImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iconImageView = (ImageView)findViewById(R.id.pause);
		if (iconImageView != null)
		{
			iconImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(primaryColor);
		}
		iconImageView = (ImageView)findViewById(R.id.prev);
		if (iconImageView != null)
		{
			iconImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iconImageView = (ImageView)findViewById(R.id.next);
		if (iconImageView != null)
		{
			iconImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start dim; updateShuffleIcon and updateRepeatIcon retint them by
		// mode.
		iconImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iconImageView != null)
		{
			iconImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iconImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconImageView != null)
		{
			iconImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(primaryColor);
		}
	}

	private void requestRingtoneAction(int request, int index)
	{
		String permission = "";
		// The pair is recorded first so the asynchronous permission result can tell which track
		// and sound type were asked for.
		pendingRequestCode = request;
		pendingRingtoneType = index;
		permission = permission.concat(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, an explanation dialog runs first and only its OK button
			// requests the permission; any other outcome drops the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio270633.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
			}
		}
		else
		{
			// Permission already held: the sound is set at once and nothing stays pending.
			switch (request)
			{
				case ANDROMO_PERMISSIONS_REQUEST_RINGTONE:
					setAudioAsType(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case ANDROMO_PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
					setAudioAsType(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ANDROMO_PERMISSIONS_REQUEST_ALARM_SOUND:
					setAudioAsType(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void setAudioAsType(int index, int type)
	{
		final String state = Environment.getExternalStorageState();
		// Needs mounted external storage, a playlist, a valid index and a non-live item, and a
		// ringtone also needs telephony; each failure shows a toast naming the sound type.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// SetRingtoneService does the work with the item, its folder and the
							// RingtoneManager type; its result broadcasts reach
							// SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		String name;
		// Only the three RingtoneManager types have names; the callers in this file pass only
		// these, and anything else throws.
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private static String getAnalyticsEventName()
	{
		// Yields audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.lantevel.lagutiktok.Audio270633.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270633_PlaylistManager.class);
		// The manager receives a playlist holding only id, source, modes and class name, plus the
		// resource array ids to expand it from; it saves to the JSON file afterwards and
		// broadcasts PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio270633/playlist_753850_674900_270633";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio270633_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270633_track_files);
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270633_track_titles);
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270633_track_descriptions);
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270633_track_types);
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", "Audio270633_playlist.json");
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
		startRefreshAnimation();
	}

	private void refreshTrackList()
	{
		if (trackRecycler != null)
		{
			// The adapter is created on first use with this activity as all three listeners; later
			// calls only swap its playlist.
			if (trackRecycler.getAdapter() == null)
			{
				trackRecycler.setAdapter(new AudioListAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio270633));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter)trackRecycler.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			int position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Scrolls back to the row saved by saveListPosition, or 0 when none was saved.
				position = prefs.getInt("listIndex", 0);
				if (trackLayoutManager != null)
				{
					trackLayoutManager.scrollToPosition(position);
				}
			}
			// A pending autoplay starts track 0 when the service is stopped, or paused on another
			// playlist; a service paused on this playlist is left alone.
			if (refreshPending && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() == true || (audioService.isPaused() == true && !samePlaylist))
				{
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Switching on reshuffles the local order.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service playlist is reshuffled only when it does not already share the local
			// order.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// Stored under PLAYLIST_MODE; commit writes synchronously, so the next getShuffleMode
		// reads the new value.
		SharedPreferences prefs = getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// The service is told directly, then the local playlist, the icon and the REPEAT_MODE
		// preference follow.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored preference wins; since getSavedRepeatMode defaults to OFF, an unset
		// preference reads as OFF.
		Playlist.RepeatMode result = getSavedRepeatMode();
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = getSavedShuffleMode();
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// setRepeatMode writes values with name(), so they round-trip through valueOf; any
			// other stored string would throw.
			result = Playlist.RepeatMode.valueOf(text);
		}
		return result;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(text);
		}
		return result;
	}

	private void saveListPosition()
	{
		if (trackLayoutManager != null)
		{
			// -1 means no row is fully visible, as with an empty list, and is stored as 0.
			int position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// The player state and current track are stored beside the position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setTotalTimeText(String timeText)
	{
		// The view is looked up on first use and cached.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void loadPlaylist(long maxCacheAgeMilliseconds)
	{
		// Asks the manager to load Audio270633_playlist.json, passing the maximum cache age in
		// milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.lantevel.lagutiktok.Audio270633.PlaylistManager.action.LOAD", null, this, Audio270633_PlaylistManager.class);
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", "Audio270633_playlist.json");
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.lantevel.lagutiktok.Audio270633.PlaylistManager.action.SAVE", null, this, Audio270633_PlaylistManager.class);
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", "Audio270633_playlist.json");
		// The manager reads the playlist from its static slot, so it is set before the SAVE intent
		// starts the service.
		Audio270633_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The index is set on the playlist first and the item is then looked up through the
			// adapter; nothing is sent if the item or the service is missing.
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter)trackRecycler.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updateProgressUi fetch the new title from the
			// service.
			trackTitleView = null;
			// If the service is not bound yet, the play intent itself is used to bind; otherwise
			// the bar is refreshed now.
			if (audioServiceBound == false)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateProgressUi();
			}
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		// statusText mirrors the title for saving and for the no_track comparisons.
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while playing and the service runs this playlist; otherwise play shows,
		// so when both buttons exist exactly one is visible.
		boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateProgressUi()
	{
		// Re-finds the seek bar on each call, restoring the reference onStop cleared.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is active only for this playlist; otherwise it is disabled and left as it
			// is.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared() == true)
				{
					// The maximum is the track duration, in the same unit as the position; a
					// position or duration of -1 shows 0:00.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying() == true)
					{
						// Starts the 1000 ms polling by progressUpdater while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only while it plays this playlist; the time label
				// follows the drag whenever the service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser == true)
							{
								if (audioService != null)
								{
									if (isPlayingThisPlaylist() == true)
									{
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						}

						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Builds the share text. For example, title "T", artist "A", no album and year "Y" give "T (A,
	 * Y)". A remote item then gets a space and its URL appended. With no title, the URL alone is
	 * used. A non-empty result is passed through listening_to; otherwise "" is returned.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Another example: no artist, album B and year Y give T (B, Y); artist A alone
                // gives T (A).
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying = nowPlaying + " (";
                    if (hasArtist)
                    {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum)
                        {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying = nowPlaying + album;
                        if (hasYear)
                        {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (item.hasUrl())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.url;
                }
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    nowPlaying = item.url;
                }
            }
        }

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder exposes the service through serviceReference.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioServiceBound = true;
			updateProgressUi();

			// A paused player resumes the blinking time.
			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinkController != null)
				{
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				// An empty service takes this playlist without autoplay; a service on the same
				// playlist keeps its own instance, which this activity and its adapter adopt so
				// both share the current index and state; a different playlist stays in the
				// service.
				if (newPlaylist == null || newPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(newPlaylist))
				{
					playlist = newPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter)trackRecycler.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(newPlaylist);
					}
				}
				// A pending autoplay starts track 0 once the service is known.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps the last reference.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;

			// Points the cache service at this screen's cache file.
			audioCacheService.switchCache("Audio270633_cache.dat");

		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheHandle = null;
		}
	};

	// Toggles the visibility of the current time view
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips the current time view between visible and invisible; nothing happens
			// before that view has been looked up.
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Repeats every 1000 ms while the service plays; the loop ends once playback stops or
			// the seek bar reference is cleared.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						// A position of -1 shows as 0:00.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo, TrackInfo trackInfo)
	{
		// Clears the fetch state first, so a cancel listener or onDestroy finds nothing left to
		// stop.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			final AudioItem item = audioItem;
			final ShoutcastInfo info = shoutcastInfo;
			final TrackInfo tags = trackInfo;
			// The dialog swap is posted to the main-thread handler and runs after the current
			// callback returns.
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Real metadata, not the shared empty instance, extends the title and fills
					// the stream section. Example: title Radio and song Song with a newline
					// separator give Radio, a blank line, then Song.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String sep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = String.format("%s%s%s%s%s", item.title, sep, sep, info.getSongTitle(), "");
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// The stream section lists online status, current and unique listeners,
						// peak, maximum and bitrate, one per line.
						trackInfoShoutcast = String.format(
							"%s%s%s%s%s%s%s%s%s%s", (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline),
							sep, getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners), sep,
							getString(R.string.metadata_peak_listeners, info.peakListeners), sep, getString(R.string.metadata_max_listeners, info.maxListeners),
							sep, getString(R.string.metadata_bitrate, info.bitrate), ""
						);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year come from the file's tags; without tags they are
					// blanked so that onPrepareDialog hides those sections.
					trackInfoArtist = (tags == null) ? "" : tags.artist;
					trackInfoAlbum = (tags == null) ? "" : tags.album;
					trackInfoYear = (tags == null) ? "" : tags.year;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.url);
				}
			});
		}
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Settings.System.canWrite exists from Android M; earlier versions report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as telephony; only PHONE_TYPE_NONE counts as none.
		boolean result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return result;
	}

	private boolean isFileCached(String url)
	{
		// True only with a bound cache service, a non-empty URL and an existing file at the path
		// the service gives for that URL.
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}

	private void startRefreshAnimation()
	{
		// Without a menu item yet, the request is parked in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also drops a parked request.
		startProgressWhenReady = false;
	}

	private void requestWriteSettingsAction(final int request, final int index)
	{
		// Records the pending pair, then asks whether to open the system write-settings screen for
		// this app; OK opens it with SETTINGS_PERMISSIONS_REQUEST so onActivityResult can resume,
		// while cancel or dismissal drops the pair.
		pendingRequestCode = request;
		pendingRingtoneType = index;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.lantevel.lagutiktok"));
							startActivityForResult(intent, SETTINGS_PERMISSIONS_REQUEST);
							break;
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by its which argument.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private boolean isPlayingThisPlaylist()
	{
		// This uses isSamePlaylist(), so the two playlists need not be the same object.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The toast is created once with empty text and then reused.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			// Shuffle keeps the current drawable with the primary tint; sequential and any other
			// mode reset the drawable and dim it.
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			// Off uses the dim repeat drawable, one track the repeat-one drawable and all tracks
			// the repeat drawable, both of the latter in the primary tint.
			switch (mode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	protected void setContentView()
	{
		// audio_main must contain the recycler and the views looked up in onCreate.
		setContentView(R.layout.audio_main);
	}

	private boolean hasNewHtml(String html)
	{
		// False for a null URL or the URL that last failed; true for any other.
		return (html != null && html.equals(lastBadHtml) == false);
	}

	/**
	 * Reconciles cache entries with the playlist and the player off the main thread and redraws
	 * the list when anything changed. Its activity field must be set before execute, and onStop
	 * cancels it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio270633 activity;

		@Override
		protected void onPostExecute(Object result)
		{

            Boolean itemsChanged = (Boolean)result;

			if (isCancelled() == false)
			{
				// A cancelled task skips the redraw; the result is the Boolean built by
				// doInBackground.
				if (itemsChanged && activity.trackRecycler != null)
				{
					RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] args)
		{
			boolean itemsChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Downloaded flags survive only when the cache preference is on and the file
				// exists; with the queue preference on, queued items start downloading.
				boolean deleteUnused = CachePreferences.isCacheEnabled();
				boolean downloadQueued = CachePreferences.isQueueEnabled();
				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, each row is compared with the empty
					// item instead of the service's current item.
					AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && isCancelled() == false; i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							boolean isCurrentItem = false;
							String url = playlistItem.url;
							isCurrentItem = playlistItem.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									boolean isVerified = deleteUnused && activity.isFileCached(url);
									if (isVerified == false)
									{
										activity.audioCacheService.setDownloaded(url, false);
										itemsChanged = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued, downloadable, non-live items are downloaded without
								// autoplay when the queue preference is on; rows marked playing or
								// streaming that are not the current track of this playlist go
								// back to STOPPED.
								if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (playlistItem.isDownloadable())
									{
										if (!playlistItem.type.isLiveStream())
										{
											activity.audioCacheService.download(playlistItem.url, false, false);
										}
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (isPlayingThisPlaylist == false || isCurrentItem == false)
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}
							// The current track's state follows the service: streaming, playing or
							// paused; a stopped service leaves it unchanged.
							if (isPlayingThisPlaylist == true && isCurrentItem == true)
							{
								if (activity.audioService.isPlaying() == true)
								{
									if (activity.audioService.isStreaming() == true)
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										itemsChanged = true;
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										itemsChanged = true;
									}
								}
								else if (activity.audioService.isPaused() == true)
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded flags are verified.
					int count = activity.playlist.size();
					for (int i = 0; i < count && isCancelled() == false; i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							String url = playlistItem.url;

							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									boolean isVerified = deleteUnused && activity.isFileCached(url);
									if (isVerified == false)
									{
										activity.audioCacheService.setDownloaded(url, false);
										itemsChanged = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed for the untyped AsyncTask result that onPostExecute casts back.
			return new Boolean(itemsChanged);
		}
	}
}
