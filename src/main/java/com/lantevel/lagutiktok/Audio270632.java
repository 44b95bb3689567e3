/*
 * Shows one fixed playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService that it hands the playlist to.
 * onCreate either builds the playlist from resource arrays or asks Audio270632_PlaylistManager to
 * load or expand it; the manager's broadcasts, received while the activity is started, install the
 * result. onStart binds the player service and registers receivers for player, ringtone and
 * playlist broadcasts, and onStop saves the playlist, unbinds and unregisters them. Row context
 * menus set a track as ringtone, notification or alarm sound after a storage and write-settings
 * permission flow, share a track, or open a track info dialog filled by background metadata tasks.
 * Shuffle and repeat modes persist in shared preferences and override whatever a loaded playlist
 * carries.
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
import android.os.Parcelable;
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
 * Acts as its own click listener for the control buttons and as the adapter's row click and
 * context menu listener, so setupAdapter passes this instance to the adapter three times.
 */
public class Audio270632 extends AndromoActivity
		implements
		View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	/**
	 * -1 until onCreate resolves the app name id.
	 */
	int appNameId = -1;
	/**
	 * Gates the share entry in the row context menu and its handling in onContextItemSelected.
	 */
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action; when true, the action is pinned to
	 * the toolbar with an icon.
	 */
	private boolean shareMenuShown = true;

	/**
	 * The MENU_ITEM values are used as context menu group ids while the item id carries the row
	 * position. DIALOG_ID and REQUEST_PERMISSION values live in separate id spaces, so a value
	 * shared with a menu group, such as 2, does not collide. REQUEST_PERMISSION_WRITE_SETTINGS
	 * goes through startActivityForResult rather than a runtime permission request. The SOUND_TYPE
	 * values reuse RingtoneManager's type constants and are passed to SetRingtoneService as they
	 * are.
	 */
	public static final int
			MENU_ITEM_RINGTONE = 1,
			MENU_ITEM_NOTIFICATION = 2,
			MENU_ITEM_ALARM = 3,
			MENU_ITEM_SHARE = 4,
			MENU_ITEM_TRACK_INFO = 6,
			MENU_ITEM_CACHE_DOWNLOAD = 11,
			MENU_ITEM_CACHE_DOWNLOAD_WAIT = 12,
			MENU_ITEM_CACHE_CANCEL = 13,
			MENU_ITEM_PLAY = 14,
			MENU_ITEM_PLAY_LIVE = 15,
			MENU_ITEM_PAUSE = 16,
			MENU_ITEM_STOP = 17,
			MENU_ITEM_RESET = 18,
			MENU_ITEM_CACHE_DELETE = 19,
			DIALOG_ID_TRACK_INFO = 2,
			DIALOG_ID_GETTING_TRACK_INFO = 3,
			REQUEST_PERMISSION_RINGTONE = 1,
			REQUEST_PERMISSION_NOTIFICATION = 2,
			REQUEST_PERMISSION_ALARM = 3,
			REQUEST_PERMISSION_WRITE_SETTINGS = 50,
			SOUND_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE,
			SOUND_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION,
			SOUND_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

	private static final String
			THEME_NAME = "material",
			ANALYTICS_CATEGORY = "Audio";

	/**
	 * Carry the chosen action and row across the asynchronous permission dialogs and the system
	 * settings screen; onActivityResult and onRequestPermissionsResult read them back.
	 */
	private int
			pendingPermissionCode = -1,
			pendingTrackIndex = -1;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable uses it
	 * together with THEME_NAME.
	 */
	private static AndromoActivity.ParentChecker
			sharedHelper = new AndromoActivity.ParentChecker();

	private static boolean
			firstRun = true;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType
			playerType = PlayerType.STREAM;

	/**
	 * The list shown in the recycler view. It is replaced whenever the playlist manager reports a
	 * loaded or expanded list, and after binding it may become the very instance the service
	 * holds.
	 */
	private Playlist
			playlist;
	/**
	 * True when the track resource arrays need expansion by the playlist manager. It decides
	 * whether playlists are loaded, saved on stop and re-expanded on restart, and it survives
	 * recreation through the saved instance state.
	 */
	private boolean
			playlistExpandable;
	/**
	 * Last swatch colour, used as the background of the music controls bar.
	 */
	private int
			toolbarColor;
	/**
	 * Placeholder ARGB colours until applyThemeColors replaces them; normalColor tints labels and
	 * transport buttons, accentColor the shuffle and repeat indicators in their inactive state.
	 */
	private int
			normalColor = 0xDFFFFFFF,
			accentColor = 0xDFFFFFFF;

	/**
	 * serviceStarting marks a bind request whose connection has not arrived yet, so onStart does
	 * not bind twice and onStop still unbinds before onServiceConnected has run. The three allowed
	 * flags gate the matching context menu entries and their actions.
	 */
	private boolean
			serviceBound = false,
			serviceStarting = false,
			ringtoneAllowed = true,
			notificationAllowed = true,
			alarmAllowed = true;

	/**
	 * Cleared, together with cacheConnState, when the cache service disconnects.
	 */
	private boolean
			cacheBound;
	private CacheServiceHandle
			cacheConnState;

	private ImageButton
			playButton,
			pauseButton;
	private TextView
			currentTimeView,
			totalTimeView,
			trackTitleView;
	private SeekBar
			seekBar;

	/**
	 * Expected to be set once onCreate has run; playTrack, the receivers and onClick call
	 * getAdapter on it without a null check.
	 */
	protected RecyclerView
			recyclerView;
	protected LinearLayoutManager
			layoutManager;

	/**
	 * Set when the activity is being recreated for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean
			retainingConfig;

	/**
	 * When true, the next service connection or setupAdapter call starts track 0 and clears the
	 * flag; onCreate sets it false, so launching the screen does not by itself start playback.
	 */
	private boolean
			pendingRefresh;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh action; true for expandable playlists.
	 */
	private boolean
			needsRefreshAction;
	/**
	 * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it; it is also saved across recreation.
	 */
	private boolean
			refreshSpinning;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
	 * action is removed.
	 */
	private MenuItem
			refreshMenuItem;

	/**
	 * True while the track info dialog is meant to be visible; set before showDialog, cleared by
	 * its OK button or by cancel, and saved so the state returns after recreation.
	 */
	boolean
			showingTrackInfo;
	/**
	 * Scroll offset of the description in the track info dialog, captured in onSaveInstanceState
	 * and reapplied when the dialog is prepared.
	 */
	int
			trackInfoScrollY;
	/**
	 * Text for the track info dialog sections, written by the fetch callbacks before showDialog
	 * and read by onPrepareDialog; a null or empty section is hidden.
	 */
	String
			trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;

	/**
	 * Track whose details the progress dialog is fetching; set from the menu choice until a fetch
	 * callback or cancel clears it, and parcelled into the saved state.
	 */
	AudioItem
			pendingTrackItem;
	/**
	 * Holds the html text reported by the last failed Shoutcast metadata fetch; hasNewBadHtml
	 * compares a track url with it to decide whether to fetch again. Being volatile, a write made
	 * on one thread is seen by reads on another.
	 */
	volatile String
			lastBadHtml;

	/**
	 * Content view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
	 * reach its children.
	 */
	private View
			trackInfoView;
	/**
	 * Mirror of the title text shown under the controls, kept even when the view is missing so it
	 * can be saved and restored.
	 */
	private String 
			statusText;

	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask
			trackInfoTask;

	/**
	 * One reused Toast, so a new message replaces the text of the one already showing instead of
	 * queuing another.
	 */
	private Toast 
			toast = null;

	/**
	 * Stays set after onStop unbinds; only onDestroy clears it, so code reached between stop and
	 * destroy still sees the last service.
	 */
	private AudioService
			audioService;
	private AudioCacheService
			cacheService;
	private AudioServiceReceiver
			audioReceiver;
	private SetRingtoneReceiver
			ringtoneReceiver;
	private PlaylistManagerReceiver
			playlistReceiver;

	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper; fetch
	 * callbacks use it to touch dialogs.
	 */
	private final Handler
			handler = new Handler();

	private CacheSyncTask
			cacheSyncTask;

	/**
	 * Rotation of the default display at creation time.
	 */
	private int
			displayRotation = -1;

	/**
	 * Visibility phase of the blinking elapsed-time label; flips on each blink step.
	 */
	private boolean
			blinkOn = false;
	/**
	 * Receives the bound AudioService and reconciles its playlist with this activity's list before
	 * refreshing the indicators.
	 */
	private ServiceConnection
			playerConnection = new ServiceConnection()
			{
				@Override
				public final void onServiceConnected( ComponentName className,
				                                      IBinder service )
				{
					// The binder is cast to ServiceBinder and its serviceReference unwrapped to
					// the service instance; a binder of another type would throw
					// ClassCastException here.
					audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
					serviceBound = true;

					// Now that the service is known, the seek bar can be enabled and filled for
					// this list.
					updateSeekBar();

					// A service left paused resumes the blinking elapsed time, matching the Paused
					// broadcast handling.
					if (audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (progressBlinker != null)
							progressBlinker.start();
					}

					if (playlist != null && audioService != null)
					{
						Playlist audioServicePlaylist = audioService.getPlaylist();
						// A service with no playlist, or an empty one, gets this activity's list.
						// startIndex is 0 and play-on-start is off, so binding alone does not
						// start playback. A service holding a different non-empty list is left
						// untouched.
						if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
						{
							// Give the service the same playlist that the activity has.

							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
						}
						else if (playlist.isSamePlaylist(audioServicePlaylist))
						{
							// Takes over the service's instance instead of keeping the loaded
							// copy, so the current index and player state the service tracks show
							// in the list, and the adapter is pointed at that same instance.
							playlist = audioServicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(playlist);
						}

						// Runs after the playlists are reconciled, so playTrack(0) sends the
						// agreed list.
						if (pendingRefresh)
						{
							playTrack(0);
							pendingRefresh = false;
						}
					}
					// Indicators follow the stored modes, which can differ from the service's own
					// list.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				}

				@Override
				public final void onServiceDisconnected(ComponentName className)
				{
					serviceBound = false;
				}
			};

	/**
	 * Handles the cache service binding; on connect it switches the service to this activity's
	 * cache file.
	 */
	private ServiceConnection
			cacheConnection = new ServiceConnection()
			{
				@Override
				public final void onServiceConnected( ComponentName className, IBinder service )
				{
					cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
					cacheBound = true;

					cacheService.switchCache( "Audio270632_cache.dat" );
				}

				@Override
				public final void onServiceDisconnected(ComponentName className)
				{
					cacheBound = false;
					cacheConnState = null;
				}
			};

	/**
	 * Step handed to BlinkController, which start and stop switch on and off around paused
	 * playback; each call toggles the elapsed-time label between visible and invisible. Call sites
	 * that stop the controller also set the label VISIBLE, since the last step may have hidden it.
	 */
	private BlinkController
			progressBlinker = new BlinkController(
			new Runnable()
			{
				@Override
				public final void run()
				{
					if (currentTimeView != null)
					{
						if (blinkOn)
							currentTimeView.setVisibility(View.VISIBLE);
						else
							currentTimeView.setVisibility(View.INVISIBLE);

						blinkOn = !blinkOn;
					}
				}
			});

	/**
	 * Polls the service while it plays and moves the seek bar and elapsed-time label to the
	 * current position. A position of -1 means none is known, and the label then reads 0:00.
	 */
	private Runnable
			seekUpdater = new Runnable()
			{
				@Override
				public final void run()
				{
					if (audioService != null)
					{
						if (seekBar != null)
						{
							int pos = audioService.getPosition();
							if (pos != -1)
							{
								seekBar.setProgress(pos);
								setCurrentTime(TimeFormatter.format(pos));
							}
							else
							{
								seekBar.setProgress(pos);
								setCurrentTime("0:00");
							}

							// Reposting only while isPlaying keeps one loop alive during playback;
							// after a pause or stop the loop ends, and updateSeekBar, reached also
							// from the Playing broadcast, starts it again.
							if (audioService.isPlaying())
								seekBar.postDelayed(seekUpdater, 1000);
						}
					}
				}
			};

	/**
	 * Lower-cases the category and appends a suffix, so "Audio" gives "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return ANALYTICS_CATEGORY.toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its localized label for toasts; any other value throws
	 * IllegalArgumentException, so callers pass only the three SOUND_TYPE constants.
	 */
	private String getSoundTypeName( int type )
	{
		String rtype;

		switch (type)
		{
			case SOUND_TYPE_RINGTONE:
				rtype = getString( R.string.ringtone );
				break;
			case SOUND_TYPE_NOTIFICATION:
				rtype = getString( R.string.notification_sound );
				break;
			case SOUND_TYPE_ALARM:
				rtype = getString( R.string.alarm_sound );
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return rtype;
	}

	/**
	 * Builds the share text. Example: title "Song", artist "Band", year "1999" and a url give
	 * "Song (Band, 1999) <url>", passed through the listening_to string when not empty. Null or empty parts are
	 * left out with their comma, and with no parts the parentheses are dropped too.
	 */
	private String formatTrackTitle( AudioItem item )
	{
		String trackText;

		if (item == null)
		{
			trackText = "";
		}
		else
		{
			trackText = item.title;
			if (trackText != null && trackText.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean
						haveArtist = (artist != null && artist.length() > 0),
						haveAlbum = (album != null && album.length() > 0),
						haveYear = (year != null && year.length() > 0),
						haveInfo = haveArtist || haveAlbum || haveYear;

				if (haveInfo)
				{
					trackText += " (";

					// The first present part is written bare and each later one after ", "; for
					// example album "Live" and year "2001" with no artist give "Song (Live,
					// 2001)".
					if (haveArtist)
					{
						trackText += artist;
						if (haveAlbum)
							trackText += ", " + album;
						if (haveYear)
							trackText += ", " + year;
					}
					else if (haveAlbum)
					{
						trackText += album;
						if (haveYear)
							trackText += ", " + year;
					}
					else if (haveYear)
					{
						trackText += year;
					}

					trackText += ")";
				}

				if (item.hasUrl())
				{
					if (trackText.length() > 0)
						trackText += " ";
					trackText += item.url;
				}
			}
			else
			{
				// Without a title, the url alone is used, checked directly rather than through
				// hasUrl. With neither, and likewise for a null item, "" is returned.
				if (item.url != null && item.url.length() > 0)
					trackText = item.url;
				else
					trackText = "";
			}
		}

		// Wrapping happens only for non-empty text; the empty result lets the share code
		// substitute the app name.
		return trackText.length() > 0 ? getString( R.string.listening_to, trackText ) : "";
	}

	/**
	 * Updates statusText first, so the text is saved and restored even when the layout has no
	 * title view; the view is looked up on first use and cached.
	 */
	private void setTrackTitle( String title )
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById( R.id.track_title );
		if (trackTitleView != null)
			trackTitleView.setText( title );
	}

	/**
	 * Looks up the elapsed-time label on first use and caches it; a layout without the view makes
	 * the call a no-op.
	 */
	private void setCurrentTime( String time )
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById( R.id.time_current );
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Same lazy lookup and caching as setCurrentTime, for the total-duration label.
	 */
	private void setTotalTime( String time )
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById( R.id.time_total );
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Updates the controls from AudioService broadcasts. As an inner class it reads and writes the
	 * activity's fields directly; it is registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// Broadcasts from a service playing another list are dropped, so that playback never
			// changes this screen.
			if (isPlayingCurrentPlaylist())
			{
				if ("com.lantevel.lagutiktok.broadcast.STATE_CHANGED".equals( action ))
				{
					String state = intent.getStringExtra( "com.lantevel.lagutiktok.extra.STATE" );
					intent.getIntExtra( "com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0x00 );

					// The state extra must name a PlayerState constant: an unknown name makes
					// valueOf throw IllegalArgumentException and a missing extra throws
					// NullPointerException.
					switch (AudioService.PlayerState.valueOf(state))
					{
						// A new track is being prepared: show its title, show the pause button,
						// stop blinking and rewind the bar and label to zero.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());

							updatePlayPauseButtons( true );

							if (progressBlinker != null && currentTimeView != null)
							{
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress( 0 );

							setCurrentTime("0:00");

							break;

						// updateSeekBar resets max and labels for the prepared track and restarts
						// the once-a-second seekUpdater loop.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (progressBlinker != null && currentTimeView != null)
							{
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;

						// Paused shows the play button and starts blinking the elapsed time.
						case Paused:
							updatePlayPauseButtons( false );

							if (progressBlinker != null)
								progressBlinker.start();

							break;

						case Stopped:
							// onStop nulls seekBar, so it is looked up again before resetting.
							if (seekBar == null)
								seekBar = (SeekBar) findViewById( R.id.seekbar );
							if (seekBar != null)
								seekBar.setProgress( 0 );

							setCurrentTime("0:00");
							updatePlayPauseButtons(false);

							if (progressBlinker != null && currentTimeView != null)
							{
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// A stopped player clears the title unless it already reads the
							// no-track text, which is kept.
							if (statusText != null && !statusText.equals( getString( R.string.no_track )))
								setTrackTitle( "" );

							break;

						default:
							break;
					}

					// Every row is redrawn after any state change so the list reflects the new
					// player state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED".equals( action ))
				{
					if (seekBar != null)
					{
						// A missing extra moves the bar to 0.
						int position = intent.getIntExtra("com.lantevel.lagutiktok.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
				{
					String trackText = intent.getStringExtra( "com.lantevel.lagutiktok.extra.NOW_PLAYING_TEXT" );
					// An empty text becomes the no-track label; a text arriving while the player
					// is stopped blanks the title instead, unless it already shows the no-track
					// label, matching the Stopped case.
					if ( trackText == null || trackText.length() == 0 )
						trackText = getString( R.string.no_track );
					else if
							(
							audioService != null &&
									audioService.getState() == AudioService.PlayerState.Stopped &&
									statusText != null && ! statusText.equals( getString( R.string.no_track ))
							)
						trackText = "";

					setTrackTitle( trackText );
				}
				else if ("com.lantevel.lagutiktok.broadcast.TRACK_CHANGED".equals( action ))
				{
				}
				else if ("com.lantevel.lagutiktok.broadcast.ERROR".equals( action ))
				{
					// Only a non-null message replaces the title; playback state is left to the
					// STATE_CHANGED broadcasts.
					String errorMessage = intent.getStringExtra( "com.lantevel.lagutiktok.extra.ERROR_MESSAGE" );
					if (errorMessage != null)
						setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if (!"com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET".equals( action ))
				"com.lantevel.lagutiktok.SetRingtoneService.ERROR".equals( action );
		}
	}

	/**
	 * Installs playlists published by Audio270632_PlaylistManager. The broadcast carries no list;
	 * the receiver reads it from the manager's static getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			boolean
					updateService = true;
			String
					action = intent.getAction();
			Playlist.ShuffleMode
					pendingShuffle;
			Playlist.RepeatMode
					pendingRepeat;
			Playlist
					loadedPlaylist;

			if ("com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ))
			{
				// && binds tighter than ||, so updateService is false when there is no service, or
				// when the service holds a non-null list that is not this one; playback of another
				// list is then left alone.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ))
					updateService = false;

				// The stored modes are read before the field is replaced and then written onto the
				// loaded list, so the user's choices override whatever the saved file held.
				pendingRepeat = getRepeatMode();
				pendingShuffle = getShuffleMode();

				loadedPlaylist = Audio270632_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = pendingRepeat;
					playlist.shuffleMode = pendingShuffle;

					// The service's current track and state are copied onto the new list before
					// the adapter shows it, so the highlighted row matches what is playing.
					syncServicePlaylist( playlist );
					setupAdapter();

					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// A loaded list is saved here; the expanded branch skips this because
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// Restores blinking when the service is paused on this list, as after a fresh
					// bind.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			}
			else if ("com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ))
			{
				// No saved copy could be used, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
			{
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ))
					updateService = false;

				pendingRepeat = getRepeatMode();
				pendingShuffle = getShuffleMode();

				loadedPlaylist = Audio270632_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = pendingRepeat;
					playlist.shuffleMode = pendingShuffle;

					syncServicePlaylist( playlist );
					setupAdapter();

					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if (updateService)
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not a list arrived.
				stopRefreshAnimation();
			}
			else if (!"com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.ERROR".equals( action ))
			{
				// Reached only for ERROR; PLAYLIST_SAVED needs no handling.
				String statusText = intent.getStringExtra( "com.lantevel.lagutiktok.PlaylistManager.extra.STATUS" );
				if (statusText != null)
				{
					// The status name must match a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf( statusText );
					switch (status)
					{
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

	// Hands the given playlist to the service, carrying over the service's
	// current track and player state when the service holds the same list.
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// Nothing happens without a service or a new list. When the service already holds a list,
		// the new list can inherit its current index and inherits its player state before being
		// handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.resetState();
				// The comparison is with the list this activity showed before the swap, not with
				// newPlaylist. When the service list equals it, only the player state is copied.
				// Otherwise a service list that is not the same playlist as newPlaylist ends the
				// method without touching the service, and a matching one passes its current index
				// on.
				if (!servicePlaylist.equalsPlaylist( playlist ))
				{
					if (!servicePlaylist.isSamePlaylist( newPlaylist ))
						return;

					// The service list's index is trusted only when it points at the item the
					// service reports as current; otherwise the current item is searched in the
					// new list, first as an item and then by url. Example: the service index is -1
					// but its current item sits at row 5 of the new list, so index becomes 5. Not
					// found gives -1, which isValidIndex rejects, leaving the new list's own
					// index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf( current );
							if (index == -1)
								index = newPlaylist.indexOf( current.url );
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex( index ))
						newPlaylist.setCurrentIndex( index );
				}
				newPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service had no list at all, so the service ends up holding
			// newPlaylist with start index 0.
			audioService.setPlaylist( newPlaylist );
			audioService.startIndex = 0;
		}
	}

	/**
	 * Final step of a live-stream metadata fetch. The task and pending item are cleared at once,
	 * and the dialog work is posted to the handler so it runs on the main thread whatever thread
	 * called in. Only a non-null info that is not the ShoutcastInfo.empty() instance, compared by
	 * identity, adds the stream section.
	 */
	private void showTrackInfo( final AudioItem item, final ShoutcastInfo info )
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post( new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog( DIALOG_ID_GETTING_TRACK_INFO );
					if (info != null && info != ShoutcastInfo.empty())
					{
						String nl = System.getProperty( "line.separator" );

						// With a current song title, the dialog title becomes the track title, a
						// blank line, then the song title.
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A zero status reads as offline and any other value as online; listener
						// counts, peak, maximum and bitrate follow, one per line.
						trackInfoShoutcast =
								(
										(info.status != 0) ?
												getString( R.string.metadata_status_online ) :
												getString( R.string.metadata_status_offline )
								) + nl +

										getString( R.string.metadata_current_listeners,
										           info.currentListeners,
										           info.uniqueListeners ) + nl +
										getString( R.string.metadata_peak_listeners,
										           info.peakListeners ) + nl +
										getString( R.string.metadata_max_listeners,
										           info.maxListeners ) + nl +
										getString( R.string.metadata_bitrate,
										           info.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream tracks have no tag fields, so the artist, album and year sections
					// stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog( DIALOG_ID_TRACK_INFO );

					hasNewBadHtml( item.url );
				}
			} );
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite( this );
		else
			return true;
	}
	
	/**
	 * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
	 * phone. The result hides and refuses the ringtone option.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhone = true;
		TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

		if (manager != null)
		{
			if ( manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
				hasPhone = false;
		}

		return hasPhone;
	}

	/**
	 * A true flag is accepted only when the service plays this list, so playback of another list
	 * shows the play button. When both buttons exist, exactly one of them is visible afterwards.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		if (playing)
			playing = isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById( R.id.play );
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request in refreshSpinning for onCreateOptionsMenu to replay.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView( refreshMenuItem );
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Clears the deferred request as well, so a later menu creation does not start the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView( refreshMenuItem );
		refreshSpinning = false;
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with the player,
	 * returning whether any record changed so onPostExecute can redraw the list. The activity
	 * field must be set before execute, since doInBackground dereferences it without a check. Each
	 * loop checks isCancelled per item, so a cancel ends the pass early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio270632
				activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean
					changed = false,
					keepCache,
					autoDownload,
					currentTrackMatch,
					isCurrent;
			String
					url;
			int
					size;
			AudioItem
					item,
					current;
			CacheItem
					cacheItem;
			CacheItem.CacheState
					cacheState;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (activity.playlist != null && activity.cacheService != null)
			{
				keepCache = CachePreferences.isCacheEnabled();
				autoDownload = CachePreferences.isQueueEnabled();

				if (activity.audioService != null)
				{
					// Player states are trusted only when the service plays this same list;
					// otherwise current is the empty placeholder item.
					currentTrackMatch = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );

					if (currentTrackMatch)
					{
						current = activity.audioService.getCurrentItem();
					}
					else
					{
						current = AudioItem.empty();
					}

					size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						item = activity.playlist.getItem( i );
						if (item != null)
						{
							url = item.url;
							isCurrent = item.isSameAs( current );

							if (activity.cacheService.hasItem( url ))
							{
								cacheItem = activity.cacheService.getItem( url );

								if (cacheItem.downloaded)
								{
									// A record marked downloaded is kept only when caching is
									// enabled and its file exists; with the cache setting off or
									// the file gone, the flag is cleared.
									if (keepCache && activity.fileExists( url ))
									{
										// Nothing to do: Cached and the file exists.
									}
									else
									{
										// Cached but file does not exist - reset cache.

										activity.cacheService.setDownloaded( url, false );
										changed = true;
									}
								}

								// The state comes from the record fetched before any setStatus
								// call below, so this pass acts on the state as it was.
								cacheState = cacheItem.state;

								// With queueing on, queued items start downloading without
								// auto-play; items that are not downloadable and live streams are
								// skipped.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && ! item.type.isLiveStream())
									{
										activity.cacheService.download( item.url, false, false );
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// Set back to stopped if this is not the currently
									// playing item.

									if (!currentTrackMatch || !isCurrent)
									{
										activity.cacheService.setStatus( url, CacheItem.CacheState.STOPPED );
										changed = true;
									}
								}
							}

							// The current item's record is set to match the service: STREAMING or
							// PLAYING while playing, PAUSED when paused; a stopped service leaves
							// it unchanged.
							if (currentTrackMatch)
							{
								if (isCurrent)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											activity.cacheService.setStatus( url, CacheItem.CacheState.STREAMING );
											changed = true;
										}
										else
										{
											activity.cacheService.setStatus( url, CacheItem.CacheState.PLAYING );
											changed = true;
										}
									}
									else if (activity.audioService.isPaused())
									{
										activity.cacheService.setStatus( url, CacheItem.CacheState.PAUSED );
										changed = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the downloaded flags are checked.
					size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						item = activity.playlist.getItem( i );
						if (item != null)
						{
							url = item.url;

							if (activity.cacheService.hasItem( url ) && activity.cacheService.getItem( url ).downloaded)
							{
								if (keepCache && activity.fileExists( url ))
								{
									// Nothing to do: Cached and the file exists.
								}
								else
								{
									// Cached but file does not exist - reset cache.

									activity.cacheService.setDownloaded( url, false );
									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean( changed );
		}

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean changed = (Boolean) result;
			// A cancelled task skips the redraw; a changed result triggers a full adapter refresh.
			if (!isCancelled())
			{
				if (changed && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Row taps start that track; negative positions, such as NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick( int position )
	{
		if (position >= 0)
		{
			playTrack( position );
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// The static checker decides, for this theme, whether a parent screen can be navigated to.
		return sharedHelper.isReachable( this, THEME_NAME );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the parent screens come from a resource array.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio270632_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_CATEGORY;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The list is handed over through the manager's static setCurrentPlaylist before the SAVE
	 * intent starts; the intent itself names only the file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "com.lantevel.lagutiktok.Audio270632.PlaylistManager.action.SAVE", null, this, Audio270632_PlaylistManager.class );
		intent.putExtra( "com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", "Audio270632_playlist.json" );

		Audio270632_PlaylistManager.setCurrentPlaylist( playlist );

		startService( intent );
	}

	/**
	 * True only with a service whose playlist is the same as this one. Most controls and every player
	 * broadcast are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && (playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() )));
	}

	/**
	 * The cache service maps a url to a file path; without a bound cache service or with a null or
	 * empty url the answer is false.
	 */
	private boolean fileExists( String url )
	{
		boolean result = false;

		if (cacheService != null && url != null && url.length() > 0)
		{
			String path = cacheService.getFilePath( url );
			result = new File( path ).exists();
		}

		return result;
	}

	/**
	 * The seek bar is looked up on every call because onStop clears the cached field. It is
	 * enabled only while the service plays this list, and the change listener is installed again
	 * on each call.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled( true );
				// Duration and position are read only from a prepared player; before that the bar
				// is reset to 0.
				if (audioService.isPrepared())
				{
					seekBar.setMax( audioService.getDuration() );

					// A null trackTitleView marks a fresh track or a restarted screen, since
					// playTrack and onStop clear it, so the title is refreshed from the service.
					if (trackTitleView == null)
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}

					// The variable first holds the position and is reused for the duration below;
					// -1 from either shows 0:00.
					int duration = audioService.getPosition();
					if (duration != -1)
					{
						seekBar.setProgress( duration );
						setCurrentTime(TimeFormatter.format(duration));
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");

					// Starts the once-a-second poll, which keeps reposting itself while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed( seekUpdater, 1000 );
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
							{
								// Only drags by the user seek; progress set from code also reaches
								// this callback and must not send the player back. The label
								// follows the drag even when the seek is not sent.
								if ( fromUser && audioService != null)
								{
									if (isPlayingCurrentPlaylist())
										audioService.seekTo( progress );
									setCurrentTime(TimeFormatter.format( progress ));
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) { }

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) { }
						}
				);

				// Buttons follow the service's actual playing state.
				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else
			{
				seekBar.setEnabled( false );
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row saved by savePlaylistState.
	 */
	private void setupAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio270632 ) );
			else
			{
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist( playlist );
			}

			// getPreferences(0) opens this activity's private preferences, where savePlaylistState
			// writes listIndex; a missing key scrolls to row 0.
			SharedPreferences sharedPrefs = getPreferences( 0 );
			if (sharedPrefs != null)
			{
				int refreshPosition = sharedPrefs.getInt( "listIndex", 0 );
				if (layoutManager != null)
					layoutManager.scrollToPosition( refreshPosition );
			}

			// A pending refresh starts track 0 when the service is stopped, or paused on another
			// list, and is consumed either way.
			if (pendingRefresh && playlist != null && audioService != null)
			{
				boolean isSameService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isSameService))
				{
					playTrack(0);
				}

				pendingRefresh = false;
			}
		}
	}

	/**
	 * Marks the offset as current, reads the item through the adapter and, when both item and
	 * service exist, gives the service this list and sends its play action with TRACK_INDEX. An
	 * unbound service is bound with the same intent; a bound one gets an immediate seek bar
	 * refresh. recyclerView must already be set.
	 */
	private void playTrack( int listOffset )
	{
		if (playlist != null)
			playlist.setCurrentIndex( listOffset );

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null)
			item = (AudioItem) adapter.getItem( listOffset );
		else
			item = null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setAutoPlay( false );

			Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			playIntent.putExtra( "com.lantevel.lagutiktok.extra.TRACK_INDEX", listOffset );

			startService( playIntent );

			// Clearing the cached view makes updateSeekBar fetch a fresh title from the service.
			trackTitleView = null;

			if (!serviceBound)
			{
				// Marked as starting so onStop unbinds even if the connection has not arrived yet.
				serviceStarting = true;
				bindService( playIntent, playerConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Builds the two managed dialogs: the track info view and the indeterminate progress shown
	 * while details are fetched. The progress dialog is discarded with removeDialog after each
	 * use, so it is built again the next time.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		ProgressDialog pdialog;

		switch (id)
		{
			case DIALOG_ID_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

				dialog = new AlertDialog.Builder( this )
						.setCancelable( true ).setView( trackInfoView )
						.setPositiveButton( android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick( DialogInterface dialog, int which )
									{
										// Both closing paths clear the flag so the dialog is not
										// shown again after recreation.
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public final void onCancel( DialogInterface dialog )
									{
										showingTrackInfo = false;
									}
								}
						)
						.create();

				break;
			}

			case DIALOG_ID_GETTING_TRACK_INFO:
			{
				pdialog = new ProgressDialog( this );

				dialog = pdialog;
				pdialog.setMessage( getString( R.string.getting_track_info ) );
				pdialog.setIndeterminate( true );

				pdialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel( DialogInterface dialog )
							{
								// Cancelling the progress dialog interrupts the running task,
								// forgets the pending item and discards the dialog.
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel( true );
									trackInfoTask = null;

									pendingTrackItem = null;
									removeDialog( DIALOG_ID_GETTING_TRACK_INFO );
								}
							}
						}
				);

				break;
			}

			default:
			{
				dialog = super.onCreateDialog( id );
			}
		}

		return dialog;
	}

	/**
	 * Runs each time showDialog shows a dialog. For the info dialog it fills the title and five
	 * optional sections; for the progress dialog it starts the fetch for pendingTrackItem, using
	 * Shoutcast metadata for live streams and tag reading from an asset or a url otherwise.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		boolean havePart;
		TextView textview;
		View
				heading,
				line;
		String text;

		if (id == DIALOG_ID_TRACK_INFO)
		{
			// Nothing is filled when the dialog is not meant to be showing or its view was never
			// built.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			textview = (TextView) trackInfoView.findViewById( R.id.title_text );
			if (textview != null)
			{
				// A null or empty title falls back to the no-title label.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					textview.setText( trackInfoTitle );
				else
					textview.setText( getString( R.string.track_has_no_title ) );
			}

			// Each section from here on hides its heading, divider and text together when its text
			// is null or empty, and shows all three otherwise.
			heading = trackInfoView.findViewById( R.id.artist_heading );
			line = trackInfoView.findViewById( R.id.artist_line );
			textview = (TextView) trackInfoView.findViewById( R.id.artist_text );
			text = trackInfoArtist;
			havePart = text != null && text.length() > 0;
			if (havePart)
			{
				if (heading != null)
					heading.setVisibility( View.VISIBLE );
				if (line != null)
					line.setVisibility( View.VISIBLE );
				if (textview != null)
				{
					textview.setText( text );
					textview.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility( View.GONE );
				if (line != null)
					line.setVisibility( View.GONE );
				if (textview != null)
					textview.setVisibility( View.GONE );
			}

			heading = trackInfoView.findViewById( R.id.album_heading );
			line = trackInfoView.findViewById( R.id.album_line );
			textview = (TextView) trackInfoView.findViewById( R.id.album_text );
			text = trackInfoAlbum;
			havePart = text != null && text.length() > 0;
			if (havePart)
			{
				if (heading != null)
					heading.setVisibility( View.VISIBLE );
				if (line != null)
					line.setVisibility( View.VISIBLE );
				if (textview != null)
				{
					textview.setText( text );
					textview.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility( View.GONE );
				if (line != null)
					line.setVisibility( View.GONE );
				if (textview != null)
					textview.setVisibility( View.GONE );
			}

			heading = trackInfoView.findViewById( R.id.year_heading );
			line = trackInfoView.findViewById( R.id.year_line );
			textview = (TextView) trackInfoView.findViewById( R.id.year_text );
			text = trackInfoYear;
			havePart = text != null && text.length() > 0;
			if (havePart)
			{
				if (heading != null)
					heading.setVisibility( View.VISIBLE );
				if (line != null)
					line.setVisibility( View.VISIBLE );
				if (textview != null)
				{
					textview.setText( text );
					textview.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility( View.GONE );
				if (line != null)
					line.setVisibility( View.GONE );
				if (textview != null)
					textview.setVisibility( View.GONE );
			}

			heading = trackInfoView.findViewById( R.id.shoutcast_heading );
			line = trackInfoView.findViewById( R.id.shoutcast_line );
			textview = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
			text = trackInfoShoutcast;
			havePart = text != null && text.length() > 0;
			if (havePart)
			{
				if (heading != null)
					heading.setVisibility( View.VISIBLE );
				if (line != null)
					line.setVisibility( View.VISIBLE );
				if (textview != null)
				{
					textview.setText( text );
					textview.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility( View.GONE );
				if (line != null)
					line.setVisibility( View.GONE );
				if (textview != null)
					textview.setVisibility( View.GONE );
			}

			heading = trackInfoView.findViewById( R.id.description_heading );
			line = trackInfoView.findViewById( R.id.description_line );
			textview = (TextView) trackInfoView.findViewById( R.id.description_text );
			text = trackInfoDescription;
			havePart = text != null && text.length() > 0;
			if (havePart)
			{
				if (heading != null)
					heading.setVisibility( View.VISIBLE );
				if (line != null)
					line.setVisibility( View.VISIBLE );
				if (textview != null)
				{
					textview.setText( text );
					textview.setVisibility( View.VISIBLE );

					// Posted so the saved offset is applied after the view has been laid out with
					// the new text.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
					if (scrollView != null)
					{
						scrollView.post(
								new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								}
						);
					}
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility( View.GONE );
				if (line != null)
					line.setVisibility( View.GONE );
				if (textview != null)
					textview.setVisibility( View.GONE );
			}
		}
		else if (id == DIALOG_ID_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingTrackItem;

			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// in a posted step, after this prepare call returns.
			if (item == null)
			{
				if (handler != null)
				{
					handler.post(
							new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog( DIALOG_ID_GETTING_TRACK_INFO );
								}
							}
					);
				}
			}
			else if (item.type.isLiveStream())
			{
				// A live stream is fetched only when its url differs from lastBadHtml; otherwise
				// the info dialog opens at once without stream details.
				if (hasNewBadHtml( item.url ))
				{
					pendingTrackItem = item;

					MetadataFetchTask.Listener listener =
							new MetadataFetchTask.Listener()
							{
								@Override
								public final void onMetadataFetched( ShoutcastInfo info )
								{
									// A failed fetch is handled once, in onError.
									if (info != null)
										showTrackInfo( item, info );
								}

								@Override
								public final void onError( String html, int status )
								{
									// The failure is recorded in lastBadHtml and the progress
									// dialog is removed; no info dialog follows.
									lastBadHtml = html;
									pendingTrackItem = null;
									trackInfoTask = null;
									if (handler != null)
									{
										handler.post(
												new Runnable()
												{
													@Override
													public final void run()
													{
														removeDialog( DIALOG_ID_GETTING_TRACK_INFO );
													}
												}
										);
									}
								}
							};

					// The url is the only argument; results arrive through the listener.
					trackInfoTask = new MetadataFetchTask( listener );
					((MetadataFetchTask) trackInfoTask).execute( new String[] { item.url } );
				}
				else
				{
					showTrackInfo( item, ShoutcastInfo.empty() );
				}
			}
			else
			{
				// Tracks that are not live read their tags, from the app's assets when isAsset
				// holds and from the url otherwise.
				pendingTrackItem = item;

				TrackInfoTask.Listener listener =
						new TrackInfoTask.Listener()
						{
							@Override
							public final void onTrackInfo( TrackInfo info )
							{
								// Tags that cannot be read count as a failed fetch.
								if (info == null)
								{
									onTrackInfoFetchFailed();
									return;
								}

								// The title starts as the playlist title and is replaced only by a
								// non-empty tag title; missing tag fields become "" so their
								// sections hide.
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";

								// Identity test: only the instance from TrackInfo.empty() counts as
								// no metadata.
								if (info == null || info == TrackInfo.empty())
								{
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								else
								{
									if (info.title != null && info.title.length() > 0)
										trackInfoTitle = info.title;
									trackInfoArtist = (info.artist == null) ? "" : info.artist;
									trackInfoAlbum = (info.album == null) ? "" : info.album;
									trackInfoYear = (info.year == null) ? "" : info.year;
								}

								// Cleared before the UI step is posted, so a cancel arriving later
								// finds no task.
								pendingTrackItem = null;
								trackInfoTask = null;

								if (handler != null)
								{
									handler.post( new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog( DIALOG_ID_GETTING_TRACK_INFO );

											// The success path shows no description section, while
											// the failure paths show the item's own description.
											trackInfoDescription = "";
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog( DIALOG_ID_TRACK_INFO );
										}
									} );
								}
							}

							// Fallback dialog built from the playlist entry alone: its title and
							// description, with no tags or stream details.
							public void onTrackInfoFetchFailed()
							{
								pendingTrackItem = null;
								trackInfoTask = null;

								if (handler != null)
								{
									handler.post( new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog( DIALOG_ID_GETTING_TRACK_INFO );

											trackInfoTitle = item.title;
											trackInfoShoutcast = "";
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog( DIALOG_ID_TRACK_INFO );
										}
									} );
								}
							}
						};

				if (item.isAsset())
				{
					trackInfoTask = new AssetTrackInfoTask( listener );
					try
					{
						// Assets are opened by folder-relative name; with folder "music" and url
						// "a.mp3" the name is "music/a.mp3". A null or empty folder leaves the url
						// as is.
						String name = item.url, folder = playlist.folder;
						if (folder != null && !"".equals( folder ) )
							name = folder + "/" + name;
						((AssetTrackInfoTask) trackInfoTask).execute( new AssetFileDescriptor[] { getAssets().openFd( name ) } );
					}
					catch (IOException ex)
					{
						// A failure to open the asset skips the fetch and shows the same fallback
						// dialog as onTrackInfoFetchFailed.
						ex.printStackTrace();

						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(
									new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog( DIALOG_ID_GETTING_TRACK_INFO );

											trackInfoTitle = item.title;
											trackInfoShoutcast = "";
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog( DIALOG_ID_TRACK_INFO );
										}
									}
							);
						}
					}
				}
				else
				{
					trackInfoTask = new RemoteTrackInfoTask( listener );
					((RemoteTrackInfoTask)trackInfoTask).execute( new String[] { item.url } );
				}
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, plus the list's player state and
	 * current index, into this activity's private preferences. commit writes synchronously, so the
	 * values are stored before onPause returns.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences sharedPrefs = getPreferences( 0 );
			if (sharedPrefs != null)
			{
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null)
				{
					editor.putInt( "listIndex", position );

					if (playlist != null)
					{
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to rebuild the list from the four track resource arrays. A list built from
	 * an expander carrying only this playlist's id, modes and class name is published through the
	 * manager's static holder first, and the intent asks for saving after expansion. The refresh
	 * spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.lantevel.lagutiktok.Audio270632.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270632_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

		expander.id = "Audio270632/playlist_753850_674900_270632";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio270632_PlaylistManager.setCurrentPlaylist( expander.build() );

		intent.putExtra( "com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270632_track_files );
		intent.putExtra( "com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270632_track_titles );
		intent.putExtra( "com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270632_track_descriptions );
		intent.putExtra( "com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270632_track_types );
		intent.putExtra( "com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", "Audio270632_playlist.json" );
		intent.putExtra( "com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );
		startRefreshAnimation();
	}

	/**
	 * Starts the manager's LOAD action for the saved file, passing the age limit as
	 * MAX_AGE_MILLISECS; the receiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent intent = new Intent( "com.lantevel.lagutiktok.Audio270632.PlaylistManager.action.LOAD", null, this, Audio270632_PlaylistManager.class );

		intent.putExtra( "com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", "Audio270632_playlist.json" );
		intent.putExtra( "com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

		startService( intent );
	}

	/**
	 * Reads REPEAT_MODE from the preferences file that setRepeatMode writes, defaulting to OFF.
	 * valueOf throws IllegalArgumentException on an unknown stored name and never returns null, so
	 * the playlist and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences( "com.lantevel.lagutiktok.AudioActivity", 0 );
		if (sharedPrefs != null)
			mode = Playlist.RepeatMode.valueOf( sharedPrefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences( "com.lantevel.lagutiktok.AudioActivity", 0 );
		if (sharedPrefs != null)
			mode = Playlist.ShuffleMode.valueOf( sharedPrefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, refreshes the indicator,
	 * stores PLAYLIST_MODE and shows the message when it is non-empty.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message )
	{
		Playlist servicePlaylist;

		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// The service list is shuffled only when its order differs from the activity list's,
			// so a service list already in that order keeps it; with no activity list it is
			// shuffled unconditionally.
			if
			(
					mode == Playlist.ShuffleMode.SHUFFLE &&
							(
									(playlist != null) ?
											!servicePlaylist.hasSameOrder( playlist ) :
											true
							)
			)
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator( mode );

		SharedPreferences sharedPrefs = getSharedPreferences( "com.lantevel.lagutiktok.AudioActivity", 0 );
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
            showToast( message );
	}

	/**
	 * Applies the mode to the service and to the activity's list, refreshes the indicator, stores
	 * REPEAT_MODE and shows the message when it is non-empty.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message )
	{
		if (audioService != null)
			audioService.setRepeatMode( mode );
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator( mode );

		SharedPreferences sharedPrefs = getSharedPreferences( "com.lantevel.lagutiktok.AudioActivity", 0 );
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

        if (message != null && message.length() > 0)
            showToast( message );
	}

	private boolean hasNewBadHtml( String html )
	{
		// A null url counts as known bad, so no fetch is started for it.
		return html != null && !html.equals( lastBadHtml );
	}

	/**
	 * Guards, in order: external storage mounted, a playlist, a valid row with an item, not a live
	 * stream, and a phone when the type is ringtone; each failure shows a long toast. The work
	 * goes to SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setAsSound( int index, int type )
	{
		AudioItem item = null;

		// "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or missing storage
		// ends here.
		if ("mounted".equals( Environment.getExternalStorageState() ))
		{
			if (playlist != null)
			{
				if (playlist.isValidIndex( index ))
					item = playlist.getItem( index );

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
					}
					else if (hasPhoneService() || type != SOUND_TYPE_RINGTONE)
					{
						// Reached for notification and alarm types with or without telephony; only
						// ringtones need a phone.
						Intent intent = new Intent( this, SetRingtoneService.class );

						intent.putExtra( "com.lantevel.lagutiktok.SetRingtoneService.AUDIO_ITEM", item );
						intent.putExtra( "com.lantevel.lagutiktok.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_TYPE", type );

						startService( intent );
					}
					else
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the dimmed accent colour and SHUFFLE tints the current
	 * icon with the normal colour. A null mode would make the switch throw NullPointerException.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
					button.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;

				case SHUFFLE:
					button.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					// Set the "off" icon.
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
					button.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat
	 * icon, both in the normal colour.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
	{
		ImageView button = (ImageView) findViewById( R.id.indicator_repeat );
		if (button != null)
		{
			switch (repeatMode)
			{
				case OFF:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
					button.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;

				case ONE_TRACK:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ));
					button.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
					break;

				case ALL_TRACKS:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));

					button.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ));
					button.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					// Set the "off" icon.
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
					button.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Both buttons share actionListener, which tells them apart by its which argument; a back
	 * press or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog
			(
					String message,
					DialogInterface.OnClickListener actionListener,
					DialogInterface.OnCancelListener cancelListener
			)
	{
		new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, actionListener )
				.setNegativeButton( android.R.string.cancel, actionListener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	/**
	 * The single toast is created on first use and reused; null or empty messages are ignored.
	 */
	private void showToast( String message )
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

			if (toast != null)
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * pendingPermissionCode holds the request code and pendingTrackIndex the row index until the
	 * permission flow ends; -1 in either means nothing is pending. With storage permission already
	 * granted, the sound is set at once.
	 */
	private void setRingtoneWithPermission( int requestCode, int index )
	{
		pendingPermissionCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system suggests explaining, a confirm dialog comes first; OK requests the
			// permission with the stored code, and any other choice clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ))
			{
				String prompt = getString( R.string.file_save_permission_request );

				showConfirmDialog( prompt,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick( DialogInterface dialog, int id )
							{
								switch (id)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
														Audio270632.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														pendingPermissionCode
												);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},

						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel( DialogInterface dialog )
							{
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				// The answer arrives in onRequestPermissionsResult, which reads pendingTrackIndex.
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			}
		}
		else
		{
			// Request codes map one to one to sound types; an unknown code does nothing but still
			// clears the pending values.
			switch (requestCode)
			{
				case REQUEST_PERMISSION_RINGTONE:
					setAsSound( index, SOUND_TYPE_RINGTONE );
					break;
				case REQUEST_PERMISSION_NOTIFICATION:
					setAsSound( index, SOUND_TYPE_NOTIFICATION );
					break;
				case REQUEST_PERMISSION_ALARM:
					setAsSound( index, SOUND_TYPE_ALARM );
					break;
				default:
					break;
			}

			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains why write-settings access is needed; OK opens the system screen for this package
	 * with request code 50, and onActivityResult continues with the stored code and row once
	 * access is granted.
	 */
	private void requestWriteSettingsPermission( int requestCode, int index )
	{
		pendingPermissionCode = requestCode;
		pendingTrackIndex = index;

		String prompt = getString( R.string.write_settings_permission_request );

		showConfirmDialog( prompt,
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int id )
					{
						switch (id)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								intent.setData( Uri.parse( "package:com.lantevel.lagutiktok" ) );
								startActivityForResult( intent, REQUEST_PERMISSION_WRITE_SETTINGS );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},

				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * A normalColor of -1 means read the text colour of the toolbar theme; if that theme attribute
	 * is missing, the previous colour stays. The accent is a dimmed version of the normal colour,
	 * or the normal colour itself without a toolbar theme. Transport buttons and labels get the
	 * normal colour, shuffle and repeat the accent, which the indicator methods later adjust per
	 * mode.
	 */
	private void applyThemeColors( int normalColor )
	{
		ImageView imageView;
		TextView textView;

		if (normalColor == -1)
		{
			// Get normal color from theme. This is the color for the
			// widget labels and such.

			int resId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if (resId != 0)
			{
				this.normalColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, resId ));
			}
		}
		else
		{
			this.normalColor = normalColor;
		}

		// Get accent color from theme.

		accentColor = this.normalColor;
		int resId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if (resId != 0)
		{
			accentColor = ThemeUtils.getDimColor( ThemeUtils.getThemedContext( this, resId ), this.normalColor );
		}

		imageView = (ImageView) findViewById( R.id.play );
		if (imageView != null)
			imageView.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );

		imageView = (ImageView) findViewById( R.id.pause );
		if (imageView != null)
			imageView.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );

		textView = (TextView) findViewById( R.id.track_title );
		if (textView != null)
			textView.setTextColor( this.normalColor );

		textView = (TextView) findViewById( R.id.time_current );
		if (textView != null)
			textView.setTextColor( this.normalColor );

		imageView = (ImageView) findViewById( R.id.prev );
		if (imageView != null)
			imageView.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );

		imageView = (ImageView) findViewById( R.id.next );
		if (imageView != null)
			imageView.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );

		imageView = (ImageView) findViewById( R.id.indicator_shuffle );
		if (imageView != null)
			imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

		imageView = (ImageView) findViewById( R.id.indicator_repeat );
		if (imageView != null)
			imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

		textView = (TextView) findViewById( R.id.time_total );
		if (textView != null)
			textView.setTextColor( this.normalColor );
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the theme colour goes on to
	 * applyThemeColors, where -1 means look it up.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int themeColor )
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout llayout = (LinearLayout) findViewById( R.id.music_controls );
			if (llayout != null)
				llayout.setBackgroundColor( this.toolbarColor );
		}

		applyThemeColors( themeColor );
	}

	/**
	 * Cancels a running fetch and drops the service reference; the binding itself is released in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Inflates the music controls, wires the buttons, sets up the list and restores saved dialog
	 * and refresh state, then picks a playlist source. With the manager idle, an expandable list
	 * is loaded asynchronously and a plain one is built from the resource arrays at once; with the
	 * manager busy, only the flags are recomputed and a running expansion restarts the spinner.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setToolbarTitle(R.string.Audio270632_activity_title);

		boolean
				justLoaded = false;

		// Set up custom layout for music controls.

		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if (stub != null)
		{
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility( View.GONE );
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById( R.id.play );
		if (playButton != null)
			playButton.setOnClickListener( this );


		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if (pauseButton != null)
			pauseButton.setOnClickListener( this );

		ImageButton button = (ImageButton) findViewById( R.id.prev );
		if (button != null)
			button.setOnClickListener( this );

		button = (ImageButton) findViewById( R.id.next );
		if (button != null)
			button.setOnClickListener( this );

		button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if (button != null)
			button.setOnClickListener( this );

		button = (ImageButton) findViewById( R.id.indicator_repeat );
		if (button != null)
			button.setOnClickListener( this );

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// Declares that adapter changes do not change the list view's own size, sparing it a
		// relayout.
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// Resolved once; a value other than -1 is kept.
		if (appNameId == -1)
			appNameId = AppUtils.getAppNameId( this );

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			Parcelable obj = savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTrackItem = (AudioItem) obj;
			// justLoaded marks a restore with track info on screen or pending, which makes the
			// load below pass an age limit of 0.
			justLoaded = (pendingTrackItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle( statusText );
			refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady");

			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Creation never starts track 0 by itself.
		pendingRefresh = false;

		if ( ! Audio270632_PlaylistManager.isLoading( this ))
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio270632_track_types, R.array.Audio270632_track_files );
			if (playlistExpandable)
			{
				needsRefreshAction = true;
				// The age limit is 24 * 3,600,000 = 86,400,000 ms, one day, for a normal start,
				// and 0 when track info state is being restored.
				loadPlaylist( (! showingTrackInfo && ! justLoaded) ? 24 * (1000 * 60 * 60) : 0 );
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

				expander.id = "Audio270632/playlist_753850_674900_270632";
				expander = expander.withResources( this,
						R.array.Audio270632_track_files,
						R.array.Audio270632_track_titles,
						R.array.Audio270632_track_descriptions,
						R.array.Audio270632_track_types );
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();

				playlist = expander.build();

				setupAdapter();
			}
		}
		else
		{
			// On a fresh start while the manager is busy the expandable flag is computed from
			// resources; on a restore it came from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio270632_track_types, R.array.Audio270632_track_files );
				needsRefreshAction = playlistExpandable;
			}

			if (Audio270632_PlaylistManager.isExpanding( this ))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.attach( this, (LinearLayout) findViewById( R.id.contentAdLayout ));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColors read the colours from the toolbar theme.
		applyThemeColors( -1 );
	}

	/**
	 * On return from the background an expandable list is refreshed: an EXPANDED status triggers a
	 * new expansion and SAVED a load with a one-day age limit; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable )
		{
			AdManager.refresh();

			PlaylistStatus status = Audio270632_PlaylistManager.getStatus( this );

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist( 24 * (1000 * 60 * 60) );
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Dispatches the control buttons. Play, pause and stop go to the service as start intents;
	 * previous and next go to the service only when it plays this list, and otherwise move the
	 * local current index and redraw.
	 */
	@Override
	public void onClick( View view )
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service gets this list again before the play intent, with the current index,
				// or 0 when there is no list.
				audioService.setPlaylist( playlist );
				audioService.startIndex = 0;

				Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				playIntent.putExtra( "com.lantevel.lagutiktok.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0 );
				playIntent.putExtra( "com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0 );

				startService( playIntent );

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

			return;
		}

		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}

			return;
		}

		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}

			return;
		}

		if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent prevIntent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}

			return;
		}

		if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.advance( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}

			return;
		}

		// Shuffle toggles between SEQUENTIAL and SHUFFLE.
		if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ));
			else
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ));

			return;
		}

		if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ));
					break;

				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ));
					break;

				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ));
					break;

				default:
					break;
			}

			return;
		}

	}

	/**
	 * Adds entries for a valid row: track info only when the item exists, ringtone only with a
	 * phone, and notification, alarm and share when allowed. Each entry uses the action constant
	 * as group id and the row as item id.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		AudioItem item;

		if (playlist != null && playlist.isValidIndex( position ))
		{
			item = playlist.getItem( position );
			if (item != null)
			{
				menu.setHeaderTitle( item.title );

				menu.add( MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if (ringtoneAllowed && hasPhoneService())
				menu.add( MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );

			if (notificationAllowed)
				menu.add( MENU_ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );

			if (alarmAllowed)
				menu.add( MENU_ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );

			if (shareAllowed)
				menu.add( MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share );
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean handled;
		Intent intent;
		AudioItem
				track;

		// The item id holds the row position set in onCreateItemContextMenu, and the group id picks
		// the action. NO_POSITION (-1) means no row, so the event goes to the superclass.
		int index = item.getItemId();
		if (index != RecyclerView.NO_POSITION)
		{
			handled = true;

			switch (item.getGroupId())
			{
				case MENU_ITEM_RINGTONE:
					if (ringtoneAllowed)
					{
						// On API 23 and later without write-settings access the settings screen is
						// requested first; otherwise the storage permission flow starts directly.
						// Notification and alarm follow the same path.
						if (canWriteSettings())
							setRingtoneWithPermission( REQUEST_PERMISSION_RINGTONE, index );
						else
							requestWriteSettingsPermission( REQUEST_PERMISSION_RINGTONE, index );
					}
					break;

				case MENU_ITEM_NOTIFICATION:
					if (notificationAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission( REQUEST_PERMISSION_NOTIFICATION, index );
						else
							requestWriteSettingsPermission( REQUEST_PERMISSION_NOTIFICATION, index );
					}
					break;

				case MENU_ITEM_ALARM:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission( REQUEST_PERMISSION_ALARM, index );
						else
							requestWriteSettingsPermission( REQUEST_PERMISSION_ALARM, index );
					}
					break;

				case MENU_ITEM_SHARE:
					if (shareAllowed)
					{
						String shareText;
						Intent shareIntent = null;

						if (playlist != null)
						{
							track = playlist.getItem( index );
							if (track != null)
							{
								// An item with no title and no url falls back to the app name.
								shareText = formatTrackTitle( track );
								if (shareText.length() == 0)
									shareText = getString( R.string.listening_to, AppUtils.getAppName( this, appNameId ) );
								shareIntent = new Intent( Intent.ACTION_SEND );

								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}

						if (shareIntent != null)
							startActivity( shareIntent );
					}
					break;

				case MENU_ITEM_TRACK_INFO:
					if (playlist != null)
					{
						track = playlist.getItem( index );
						if (track != null)
						{
							track.type.isLiveStream();

							// The progress dialog's onPrepareDialog reads pendingTrackItem to
							// start the fetch, so it is set before showDialog.
							pendingTrackItem = track;
							showDialog( DIALOG_ID_GETTING_TRACK_INFO );
						}
					}
					break;

				case MENU_ITEM_CACHE_DOWNLOAD:
					if (playlist != null)
					{
						// Download item, then play.

						track = playlist.getItem( index );
						if (track != null && track.isDownloadable() && ! track.type.isLiveStream())
						{
							if (cacheService != null)
							{
								// Without a bound cache service the same request goes out as a
								// DOWNLOAD intent with AUTOPLAY set.
								cacheService.download( track.url, false, true );
							}
							else
							{
								intent = new Intent( "com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.lantevel.lagutiktok.extra.FROM_URI", track.url );
								intent.putExtra( "com.lantevel.lagutiktok.extra.AUTOPLAY", true );
								startService( intent );
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case MENU_ITEM_CACHE_DOWNLOAD_WAIT:
					if (playlist != null)
					{
						// Download item without starting playback.

						track = playlist.getItem( index );
						if (track != null && track.isDownloadable() && ! track.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download( track.url, false, false );
							}
							else
							{
								intent = new Intent( "com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.lantevel.lagutiktok.extra.FROM_URI", track.url );
								intent.putExtra( "com.lantevel.lagutiktok.extra.AUTOPLAY", false );
								startService( intent );
							}
						}
					}
					break;

				case MENU_ITEM_CACHE_CANCEL:
					if (playlist != null && cacheService != null)
					{
						track = playlist.getItem( index );
						if (track != null)
						{
							cacheService.cancelDownload( track.url );
						}
					}
					break;

				case MENU_ITEM_PLAY_LIVE:
				case MENU_ITEM_PLAY:
					playTrack( index );

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case MENU_ITEM_PAUSE:
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the row is the current track of the list
						// the service plays.
						if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex( index ))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay( false );

							intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
							startService( intent );
						}
					}
					break;

				case MENU_ITEM_STOP:
					if (audioService != null && playlist != null)
					{
						if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex( index ))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay( false );

							intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
							startService( intent );
						}
					}
					break;

				case MENU_ITEM_RESET:
					// Reset item's position.

					if (audioService != null && playlist != null)
					{
						boolean updateList = false;

						// For the current track the player also seeks to 0; in both branches the
						// cached progress is reset and the list redrawn, and without a cache
						// service a row that is not current is left as is.
						if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex( index ))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay( false );
							audioService.seekTo( 0 );
							if (cacheService != null)
								cacheService.setProgress( playlist.getUri( index ), 0 );
							updateList = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress( playlist.getUri( index ), 0 );
							updateList = true;
						}

						if (updateList)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case MENU_ITEM_CACHE_DELETE:
					if (playlist != null)
					{
						track = playlist.getItem( index );
						if (track != null)
						{
							if (cacheService != null)
							{
								// Without a bound cache service the deletion is sent as a DELETE
								// intent.
								cacheService.deleteItem( track.url );
							}
							else
							{
								intent = new Intent( "com.lantevel.lagutiktok.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.lantevel.lagutiktok.extra.FROM_URI", track.url );
								startService( intent );
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected( item );
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected( item );
		}

		return handled;
	}

	/**
	 * Handles the options menu. The shuffle radio items leave result false, so the superclass also
	 * receives them.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();
		boolean result = false;

		if (id == R.id.goto_current_track)
		{
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			result = true;
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				result = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				result = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				result = true;
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}

			result = true;
		}
		else if (id == R.id.refresh)
		{
			savePlaylistState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			result = true;
		}
		else if (id == R.id.share)
		{
			AudioItem current;
			String
					shareText = "";
			Intent shareIntent;

			// A prepared player shares its now-playing text, unless it is the no-track label,
			// followed by the current item's url; otherwise the list's current item is formatted.
			// An empty text falls back to the app name.
			if (audioService != null && audioService.isPrepared())
			{
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 && !title.equals( getString( R.string.no_track )))
					shareText = getString( R.string.listening_to, title );

				current = audioService.getCurrentItem();
				if (current != null)
				{
					if (current.hasUrl())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += current.url;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareText = formatTrackTitle( playlist.getCurrentItem() );
			}

			if (shareText.length() == 0)
				shareText = getString( R.string.listening_to, AppUtils.getAppName( this, appNameId ) );
			shareIntent = new Intent( Intent.ACTION_SEND );

			shareIntent.setType( "text/plain" );
			shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
			startActivity( shareIntent );

			result = true;
		}

		if (! result)
			result = super.onOptionsItemSelected( item );

		return result;
	}

	/**
	 * Checks the radio items that match the stored shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem root;
		root = menu.findItem( R.id.shuffle_mode );
		if (root != null)
		{
			SubMenu submenu = root.getSubMenu();
			if (submenu != null)
			{
				int shuffleId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleId = R.id.shuffle_mode_off;
				else
					shuffleId = R.id.shuffle_mode_on;

				MenuItem radio = submenu.findItem( shuffleId );
				if (radio != null)
					radio.setChecked( true );
			}
		}

		root = menu.findItem( R.id.repeat_mode );
		if (root != null)
		{
			SubMenu submenu = root.getSubMenu();
			if (submenu != null)
			{
				int repeatId;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;

					default:
						repeatId = R.id.repeat_mode_off;
						break;
				}

				MenuItem radio = submenu.findItem( repeatId );
				if (radio != null)
					radio.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Inflates the options menu, pins the share action or removes it, and keeps the refresh action
	 * only when needed, replaying a refresh animation requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if (shareMenuShown)
		{
			MenuItem item;

			item = menu.findItem( R.id.share );
			if (item != null)
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if (item != null)
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		if (needsRefreshAction)
		{
			refreshMenuItem = menu.findItem( R.id.refresh );

			if (refreshSpinning)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves the scroll row and playlist state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache sync,
	 * unbinds the player and unregisters the receivers. Cached views are dropped so they are
	 * looked up again after a restart, and the refresh animation and its deferred request are
	 * cleared.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && ! Audio270632_PlaylistManager.isSaving( this ))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// serviceStarting also counts, because bindService was already called even if the
		// connection has not arrived.
		if (serviceBound || serviceStarting)
		{
			unbindService( playerConnection );

			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver( playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Marks a configuration-change recreation.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The description scroll offset is read from the live
	 * view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * Back from the write-settings screen: with access granted and both pending values set, the
	 * storage flow continues for the stored action and row; without access the pending values are
	 * cleared.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission( pendingPermissionCode, pendingTrackIndex );
			}
			else
			{
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * An empty result array or a denial does nothing; on a grant the stored row is used. The
	 * pending values are cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound( pendingTrackIndex, SOUND_TYPE_RINGTONE );
				break;

			case REQUEST_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound( pendingTrackIndex, SOUND_TYPE_NOTIFICATION );
				break;

			case REQUEST_PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound( pendingTrackIndex, SOUND_TYPE_ALARM );
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Binds to AudioService with its START action unless a binding exists or is pending;
	 * BIND_AUTO_CREATE creates the service if needed. It then registers the three receivers, each
	 * only if not already registered, and refreshes the seek bar, which stays disabled until a
	 * service playing this list is known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		if (!serviceBound && ! serviceStarting)
		{
			serviceStarting = true;

			Intent intent = new Intent( "com.lantevel.lagutiktok.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0 );

			bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.broadcast.STATE_CHANGED");
			filter.addAction("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED");
			filter.addAction("com.lantevel.lagutiktok.broadcast.TRACK_CHANGED");
			filter.addAction("com.lantevel.lagutiktok.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lantevel.lagutiktok.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver( playlistReceiver, filter );
		}

		updateSeekBar();
	}

}
