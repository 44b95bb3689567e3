/*
 * Shows a list of audio tracks and drives a bound playback service from it. A control bar mirrors
 * the player: seek bar, times, title, play/pause, previous/next, and shuffle and repeat
 * indicators. The playlist is either built straight from track resource arrays in onCreate or
 * obtained from the playlist manager service; the manager's load, expand, save and error
 * broadcasts reach PlaylistManagerReceiver, which installs the list, aligns it with the service
 * and refreshes the adapter. onStart binds the service and registers receivers, and onStop undoes
 * both, so playback broadcasts update the UI only while the activity is visible and only when the
 * service plays this playlist. Shuffle and repeat modes live in shared preferences and are pushed
 * to both the local playlist and the service, while row context menus lead to ringtone setting
 * through a two-step permission flow, sharing, asynchronous track info dialogs and cache
 * operations.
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
 * The activity is the click listener for the control bar and also the row click and context-menu
 * listener handed to AudioListAdapter in refreshList, so all user input comes through onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio270619 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Only used to build PLAYLIST_PATH.
     */
    public static final String MEDIA_FOLDER = "Audio270619";
    /**
     * Playlist id given to every PlaylistExpander built here, so a list built from resources and
     * one built by expansion carry the same id.
     */
    public static final String PLAYLIST_PATH = MEDIA_FOLDER + "/" + "playlist_753850_674900_270619";

    /**
     * File name that the playlist manager loads, saves and writes after expanding; every LOAD,
     * EXPAND and SAVE intent passes this same name.
     */
    public static final String PLAYLIST_NAME = "Audio270619_playlist.json";
    /**
     * Cache file selected in the cache service as soon as the cache connection binds.
     */
    public static final String CACHE_NAME = "Audio270619_cache.dat";
    /**
     * Bundle key under which statusText survives recreation.
     */
    private static final String STATUS_TAG = "StatusText";
    /**
     * Scroll position used when the activity preferences hold no listIndex yet.
     */
    private static final int LIST_INDEX_DEFAULT = 0;
    /**
     * Dialog ids routed through showDialog, onCreateDialog and onPrepareDialog: the first shows
     * the collected track info, the second is the progress dialog shown while that info is
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Named preferences file holding the shuffle and repeat modes; the list scroll position is
     * stored in getPreferences instead.
     */
    private static final String SHARED_PREFS_NAME = "com.lantevel.lagutiktok.AudioActivity";
    /**
     * Keys that store the enum names of the repeat and shuffle modes; getRepeatMode and
     * getShuffleMode read them back with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable is its only user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch color, which is also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle. It is kept so it survives recreation, and so the service
     * receiver can tell whether the title already shows the no_track placeholder.
     */
    private String statusText;
    /**
     * Set when the playback connection binds and dropped in onDestroy; the controls check it for
     * null before they talk to the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set once the cache connection binds; while it is null, cache actions fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background pass that reconciles cache states with the list; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Texts and scroll offset shown in the track info dialog. All of them are written to and read
     * from the saved instance state, so the dialog looks the same after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable so the fetch can start again after recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by each completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last live stream whose metadata fetch failed. isNewHtml compares against it so
     * the same stream is not queried again, and it is volatile because the failure callback may
     * write it off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * between loading through the manager and building the list directly, and whether onStop and
     * onRestart involve the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set while a configuration change retains state, and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view shows progress; null before the menu is built or when
     * the refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that was made before the menu existed;
     * onCreateOptionsMenu honors it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK button and its cancel
     * listener reset it.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. When the service already holds the same playlist, the
     * service's instance replaces this one so both share the current index and modes.
     */
    private Playlist playlist;
    private CacheServiceHandle cacheSession;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app name, resolved once in onCreate and used for the fallback share text.
     */
    int appNameId = -1;
    /**
     * State of an in-progress ringtone request: the tag 1, 2 or 3 for ringtone, notification or
     * alarm, and the row position. Both are -1 when nothing is pending, and each path resets them
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and dimmed controls; these initial values hold only until
     * applyToolbarTheme computes theme colors in onCreate.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    /**
     * serviceBound follows the connection callbacks, and serviceStarting marks a bind already
     * requested so onStart does not bind twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Switches for the context menu entries and the share action; each one is checked both when a
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility that the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread; background callbacks post through it before
     * touching dialogs and views.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /*
     * Handles connection between the activity and the playback service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service itself, so this cast requires the
            // service to return a ServiceBinder that wraps an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first so they match whatever the service is already
            // doing.
            updateSeekBar();

            // A service found paused resumes the blinking time display.
            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
                startTimeBlink();
            }

            // Playlists are reconciled here. If the service holds a non-empty list that is the
            // same playlist, this activity and its adapter adopt the service's instance; if the
            // service holds none or an empty one, it is given ours. A different non-empty list in
            // the service is left alone.
            if ((playlist != null) &&
                    (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) &&
                        (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Each handover resets the service start index and turns its autoplay off,
                        // the same pair of calls that follows every playlist handover in this
                        // activity.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An autoplay request that was waiting for the service starts the first row now.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Modes are read from preferences, so the indicators are right even before a playlist
            // exists.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Same binder pattern as the playback connection; the service is then pointed at this
            // activity's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(CACHE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the visibility. Starting from blinkVisible false, the first tick
            // hides the time, the second shows it, and so on; stopTimeBlink forces it visible but
            // leaves blinkVisible as it is.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Polls the service position once a second while it plays. Each run reposts itself
            // with a 1000 ms delay only if isPlaying is still true, so the ticks stop on pause or
            // stop and updateSeekBar must start them again.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the text then reads 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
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

    /**
     * Builds the share text for one item. With a title, the artist, album and year present are
     * appended in brackets, separated by commas. For example, title "Song" with artist "Band" and
     * year "1999" but no album gives "Song (Band, 1999)". If the item has a uri, it follows after
     * a space. An item without a title falls back to its uri, and then to an empty string. A
     * non-empty result is wrapped in the listening_to string; otherwise "" is returned.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title;

        if (item != null)
        {
            title = item.title;
            if ((title != null) &&
                    (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);

                // Brackets appear only when at least one of artist, album or year is non-empty,
                // and commas go only between the parts present: album "Live" and year "2001"
                // without an artist give "Song (Live, 2001)".
                if ((showArtist) ||
                        (showAlbum) ||
                        (showYear))
                {
                    title += " (";

                    if (showArtist)
                    {
                        title += artist;

                        if (showAlbum)
                        {
                            title += ", " + album;
                        }

                        if (showYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (showAlbum)
                    {
                        title += album;

                        if (showYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (showYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // The title is non-empty on this path, so a space always separates it from the
                // url.
                if (item.hasUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.url;
                }
            }
            else if ((item.url != null) &&
                    (item.url.length() > 0))
            {
                title = item.url;
            }
            else
            {
                title = "";
            }
        }
        else
        {
            title = "";
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Second step of a ringtone request, after write-settings access: it checks the external
     * storage write permission. The tag and position are stored first so that
     * onRequestPermissionsResult, or the OK button of the confirm dialog, can finish the request
     * later. With permission already granted the sound is set at once, with tags 1, 2 and 3
     * mapping to ringtone, notification and alarm as in the context menu groups.
     */
    private void setRingtoneWithPermission(final int requestingPermissionsTag, final int position)
    {
        pendingRequestCode = requestingPermissionsTag;
        pendingItemPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale the user must confirm first. OK requests the
            // permission with the stored tag, while Cancel or dismissing clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio270619.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
            }
            else
            {
                // No rationale is needed, so the permission is requested directly and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestingPermissionsTag);
            }
        }
        else
        {
            switch (requestingPermissionsTag)
            {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after a direct attempt, so a later activity result cannot replay the
            // request.
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_NAME, passing maxAgeMillis on as the
     * maximum age. onCreate and onRestart use 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void refreshPlaylist(final long maxAgeMillis)
    {
        Intent refreshIntent = new Intent("com.lantevel.lagutiktok.Audio270619.PlaylistManager.action.LOAD", null, this,
                Audio270619_PlaylistManager.class);
        refreshIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        refreshIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(refreshIntent);
    }

    /**
     * Fills the track info fields from an item and optional stream metadata. The check against
     * ShoutcastInfo.empty() compares references, so only the instance that call returns counts as
     * no metadata. With a song title, the title becomes the item title, an empty line and the song
     * title: "Radio", a blank line, then "Tune". Artist, album and year are always blanked here;
     * the file path sets them afterwards from tags.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        if ((shoutcastInfo != null) &&
                (shoutcastInfo != ShoutcastInfo.empty()))
        {
            String newLine = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines: online or offline depending on a nonzero status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each formatted from a
            // string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(shoutcastInfo.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(shoutcastInfo.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes a live stream fetch. The task fields are cleared at once, while removing the
     * progress dialog and showing the info dialog is posted to the handler, so that work runs on
     * the main thread even when this is called from a background callback.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, shoutcastInfo);
                    // The dialog opens scrolled to the top; only a saved state restores another
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only tints the button active and keeps its drawable; SEQUENTIAL and any other value
     * reset the shuffle icon and tint it dimmed.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then updates the
     * indicator, persists the mode name and optionally shows a toast. The local list is reshuffled
     * first. The service list is reshuffled only when its order does not match the local one, so a
     * shared or already matching order is not shuffled a second time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) ||
                        (!currentPlaylist.hasSameOrder(playlist)))
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, newMode.name());
                // commit stores the name synchronously, and getShuffleMode reads it back on every
                // call, so preferences are what the indicators and menus follow.
                editor.commit();
            }
        }

        // Menu paths pass null, so only the indicator buttons produce a toast.
        if ((toast != null) &&
                (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
     * tinted active; OFF and any other value show the plain icon dimmed.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
     * playlist; then the local list, the indicator and the preferences follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if ((toast != null) &&
                (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * an outside tap goes to the cancel listener instead, so callers must reset pending state in
     * both listeners.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is playing this activity's playlist; any other list playing leaves the play button visible.
     * Button references are looked up lazily.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        boolean showPauseButton = (playing && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPauseButton)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service maps that uri to; without the service it is false even if a file exists.
     */
    private boolean isCachedFileAvailable(final String uri)
    {
        return (audioCacheService != null) &&
                (uri != null) &&
                (uri.length() > 0) &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Returns true for a non-null url that differs from the last failed one. After the fetch for
     * stream A failed, isNewHtml(A) is false and isNewHtml(B) is true; null always gives false.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNewHtml = false;

        if (html != null)
        {
            isNewHtml = !html.equals(lastBadHtml);
        }

        return isNewHtml;
    }

    /**
     * First step of a ringtone request when system settings are gated. It stores the tag and
     * position, then after confirmation opens the system write-settings screen for this package.
     * The user returns through onActivityResult with REQUEST_WRITE_SETTINGS, which continues with
     * setRingtoneWithPermission only if access was granted.
     */
    private void requestWriteSettingsPermission(final int requestingPermissionsTag, final int position)
    {
        pendingRequestCode = requestingPermissionsTag;
        pendingItemPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:com.lantevel.lagutiktok"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        });
    }

    // Brings the given playlist in line with what the playback service is playing and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) &&
                (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.resetState();
                // There is nothing to reconcile when the service's playlist equals the current
                // one; the player state is still copied and the list handed over.
                if (!servicePlaylist.equalsPlaylist(playlist))
                {
                    // A different playlist playing in the service is left untouched, and the new
                    // one is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Finds the playing track in the new list. The service's current index is kept
                    // if it still points at the service's current item; otherwise the new list is
                    // searched for that item and then for its url, and the result is -1 when the
                    // service has no current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index outside the new list is ignored, leaving its current index as
                    // loaded.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's player state, so the saved state and the
                // UI agree with the player.
                newPlaylist.playerState = audioService.getState();
            }

            // This handover is also reached when the service had no playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(final String text)
    {
        if ((text != null) &&
                (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Derives the two tint colors and applies them to the control bar. A swatch text color of -1
     * means none: the active color then comes from the text color of the toolbar_theme attribute,
     * and stays unchanged if that attribute does not resolve. The dimmed color is computed from
     * the active one through the same theme, falling back to the active color itself. Playback
     * buttons, title and times take the active color, while the shuffle and repeat indicators
     * start dimmed until updateModeIndicators tints them again.
     */
    private void applyToolbarTheme(int swatchTextColor)
    {
        if (swatchTextColor == -1)
        {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        }
        else
        {
            activeColor = swatchTextColor;
        }

        inactiveColor = activeColor;

        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
        {
            inactiveColor = ThemeUtils.getDimColor(ThemeUtils.getThemedContext(this, themeAttr), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Final step of a ringtone request: it validates and hands the work to SetRingtoneService. It
     * refuses with a long toast when external storage is not mounted, there is no playlist, the
     * position is invalid, the item is a live stream, or a ringtone is requested on a device
     * without telephony; notification and alarm sounds are still allowed there.
     */
    private void setRingtone(final int position, final int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, its playlist folder and the
                        // RingtoneManager type, and reports back through the broadcasts registered
                        // for SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the row at position. The local playlist's current index moves first, even when nothing
     * can be played, and the item is taken from the adapter at the same position. With an item and
     * a service, the playlist is handed over and the service is started with the play action and
     * track index, so playback continues as a started service beyond the binding.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }

        if ((item != null) &&
                (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Dropping the cached title view makes updateSeekBar fetch the now playing text again,
            // since it only sets the title while this reference is null.
            trackTitleView = null;
            // Without a binding yet, bind now; onServiceConnected then refreshes the controls.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases "Audio", giving audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Display name of a RingtoneManager type, used in messages; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type)
    {
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * The title is recorded in statusText even when no view is found, so it can be restored after
     * recreation.
     */
    private void setTrackTitle(String newTitle)
    {
        statusText = newTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four track resource arrays and save
     * it under PLAYLIST_NAME. A skeleton playlist carrying the id, source, saved modes and this
     * class name is put in the manager's static slot before the service starts, so the manager
     * finds it when the EXPAND action runs. Refresh progress then shows until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.lantevel.lagutiktok.Audio270619.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio270619_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio270619_PlaylistManager.setPlaylist(builder.build());

        expandIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270619_track_files);
        expandIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270619_track_titles);
        expandIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270619_track_descriptions);
        expandIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270619_track_types);
        expandIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        expandIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshButton();
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as click
     * and context-menu listener, and later calls swap the playlist in. It then scrolls to the
     * listIndex saved by savePlaybackPosition, defaulting to row 0.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio270619));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                int index = settings.getInt("listIndex", LIST_INDEX_DEFAULT);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending autoplay starts row 0 only when the service is stopped, or paused on some
            // other playlist; a pause on this playlist is left for the user to resume. The flag is
            // cleared either way.
            if ((autoPlayPending) &&
                    (playlist != null) &&
                    (audioService != null))
            {
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!playingList)))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when none is stored; valueOf throws on a
     * stored name that is not a RepeatMode constant. Because getString returns the default when
     * the key is absent, the fallback to the playlist, the service or OFF is reached only when no
     * preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            mode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                    settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex for refreshList, or 0 when no row is fully
     * visible, together with the playlist's player state name and current index. Nothing is stored
     * before the layout manager exists.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist. Controls and broadcasts
     * that act on the service are gated by it; otherwise they affect only the local list or are
     * ignored.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the answer
     * is true; from then on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Stops blinking and forces the time visible, so it is not left hidden mid-cycle.
     */
    private void stopTimeBlink()
    {
        if ((blinker != null) &&
                (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having a phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists, the request
     * is kept in startProgressWhenReady and applied by onCreateOptionsMenu.
     */
    private void showRefreshButton()
    {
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

    /**
     * Also cancels any remembered request, so a later menu build does not show progress.
     */
    private void hideRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Returns the bar and the time text to the start; used when the service stops.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Brings the seek bar, the times and the buttons in line with the service. The bar is looked
     * up fresh on each call because onStop drops the reference. It is enabled only while the
     * service plays this playlist; otherwise it is disabled and the buttons are left as they are.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) &&
                    (isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(true);

                // Before the service is prepared there is no duration, so the bar just shows 0.
                if (audioService.isPrepared())
                {
                    // The duration becomes the bar's maximum, so positions from getPosition map
                    // onto it directly.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(dur));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress ticks, which progressUpdater keeps going
                    // while playback runs.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags count: a drag seeks the
                // service if it still plays this playlist at that moment, and the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(seekPosition);
                            }

                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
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
     * Same static handoff as expandPlaylist: the manager's slot gets the current playlist before
     * the SAVE action starts.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.lantevel.lagutiktok.Audio270619.PlaylistManager.action.SAVE", null, this,
                Audio270619_PlaylistManager.class);
        saveIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio270619_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    private void startTimeBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A row tap plays that row; negative positions, such as a row no longer bound to the adapter,
     * are ignored.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu. Each entry's group id names the action and its item id carries the row
     * position, which onContextItemSelected decodes. Group 6 is track info and appears only when
     * the row has an item; 1 is ringtone, only on a device with telephony; 2 is notification, 3 is
     * alarm and 4 is share. With no playlist or an invalid position the menu stays empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) &&
                (playlist.isValidIndex(position)))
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

            if (ringtoneMenuEnabled && hasPhone())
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

            if (shareContextEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title reported to the base activity for analytics; the next overrides likewise feed the base
     * activity's type, window color and detail settings.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio270619_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the possible parent activities, taken from a string array resource.
     */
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

    /**
     * Delegates to the static checker shared by every instance.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If access was granted and a request is
     * pending, it continues to the storage permission step with the stored tag and position; if
     * access was not granted, the pending request is dropped. The base class always sees the
     * result.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) &&
                        (pendingItemPosition != -1))
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view id.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands this activity's playlist to the service and starts it with the playlist's
            // current index, or 0 without a playlist, as a started-service intent.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // With this playlist in the service, previous and next go to the service;
                // otherwise they only move the local current index and redraw the rows, without
                // starting playback.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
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
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches row menu entries, where the group id selects the action and the item id is the
     * row position. An item id of -1, and any unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        Intent cacheIntent;
        AudioItem audioItem;

        int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Ringtone, notification and alarm share one flow. With system write-settings
                // access they go straight to the storage permission step; otherwise that access is
                // requested first. Both steps carry the same tag 1, 2 or 3 and the position.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Share builds the same text as the share action, for this row; when the item
                // yields no text it falls back to listening_to with the app name. A missing
                // playlist or item shows a toast and opens no chooser.
                case 4:
                    if (shareContextEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(position);

                            if (shareItem != null)
                            {
                                String nowPlayingText = buildNowPlayingText(shareItem);
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // for that dialog starts the actual fetch.
                case 6:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Download to cache, with autoplay for group 11 and without it for group 12; only
                // downloadable items that are not live streams qualify. Without a bound cache
                // service, the request goes to AudioCacheService as a DOWNLOAD intent instead.
                case 11:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);

                        if ((audioItem != null) &&
                                (audioItem.isDownloadable() &&
                                 (!audioItem.type.isLiveStream())))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url, false, true);
                            }
                            else
                            {
                                cacheIntent = new Intent(
                                        "com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);

                        if ((audioItem != null) &&
                                (audioItem.isDownloadable() &&
                                 (!audioItem.type.isLiveStream())))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url, false, false);
                            }
                            else
                            {
                                cacheIntent = new Intent(
                                        "com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) &&
                            (audioCacheService != null))
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Both play groups simply play the row.
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case 16:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                             playlist.isCurrentIndex(position)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                             playlist.isCurrentIndex(position)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Restart: the current playing row seeks to 0 and has its cached progress reset;
                // other rows only have their cached progress reset, which needs the cache service.
                // The rows are redrawn when anything changed.
                case 18:
                    if ((audioService != null) &&
                            (playlist != null))
                    {
                        boolean update;

                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            update = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            update = true;
                        }
                        else
                        {
                            update = false;
                        }

                        if (update)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the row's cached item, either directly or through a DELETE intent when
                // the cache service is not bound.
                case 19:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.url);
                            }
                            else
                            {
                                cacheIntent = new Intent(
                                        "com.lantevel.lagutiktok.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the UI, restores dialog and menu state, then gets the playlist either straight from
     * resources or through the playlist manager. The order matters: recyclerView must exist before
     * refreshList, and the bundle must be read before the load's maximum age is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio270619_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID as the inflated id, the inflated layout keeps the id that its own
            // root declares.
            stub.setInflatedId(-1);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean wasShowingTrackInfo;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            boolean wasShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was pending also counts as showing, since its dialog follows.
            wasShowingTrackInfo = (pendingTrackInfoItem != null) ? true : wasShowing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TAG);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            wasShowingTrackInfo = false;
        }

        autoPlayPending = false;

        // When the manager is not loading already, decide how to get the playlist now.
        if (!Audio270619_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio270619_track_types, R.array.Audio270619_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Loads the saved expansion and accepts one day of age; 0 is passed instead when
                // the track info dialog was showing or being fetched before recreation.
                refreshPlaylist((!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays with the saved modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_PATH;
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio270619_track_files, R.array.Audio270619_track_titles,
                        R.array.Audio270619_track_descriptions, R.array.Audio270619_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // A load is already running. On a fresh start, compute the flags that a bundle would
            // otherwise supply, then wait for the manager's broadcast, showing refresh progress
            // while it expands.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio270619_track_types, R.array.Audio270619_track_files);
            }

            if (Audio270619_PlaylistManager.isExpanding(this))
            {
                showRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Theme colors are applied first; a toolbar swatch may override them later through
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo so the dialog is not shown
     * again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running fetch and removes the dialog,
                // so the next request builds a fresh one; without a task, cancelling just
                // dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Share is pinned to the action bar with its icon when enabled, and removed otherwise. The
     * refresh item exists only with needRefreshAction, and a progress request recorded before the
     * menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshButton();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops the service reference; onStop has already released the
     * binding.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            // This action always answers that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the scroll position, then expands the playlist from resources again.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat menu choices count as handled only when a playlist exists; otherwise the base
            // class receives them.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Share prefers the service's text: its now playing text wrapped in listening_to,
            // unless empty or the no_track placeholder, followed by a space and the current item's
            // url. Without a prepared service it uses the local current item through
            // buildNowPlayingText, and with no text at all it falls back to the app name.
            case R.id.share:
            {
                String nowPlayingText = "";

                if ((audioService != null) &&
                        (audioService.isPrepared()))
                {
                    String serviceText = audioService.getNowPlayingText();
                    if ((serviceText != null) &&
                            (serviceText.length() > 0) &&
                            (!serviceText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) &&
                            (currentItem.hasUrl()))
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.url;
                    }
                }
                else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1))
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                handled = true;
                break;
            }

            // Shuffle choices apply the mode but report unhandled, so the base class also sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items, the shuffle choices among them, reach the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        retainingConfig = false;
    }

    /**
     * Fills a managed dialog just before it shows.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while showingTrackInfo is set. The title falls back to
        // track_has_no_title, and artist, album, year, stream metadata and description each show
        // their heading, rule and text only when that text is non-empty.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView child;

                child = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (child != null)
                {
                    if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0))
                    {
                        child.setText(trackInfoTitle);
                    }
                    else
                    {
                        child.setText(getString(R.string.track_has_no_title));
                    }
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                child = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0))
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (child != null)
                    {
                        child.setText(trackInfoArtist);
                        child.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }

                    if (child != null)
                    {
                        child.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                child = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0))
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (child != null)
                    {
                        child.setText(trackInfoAlbum);
                        child.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }

                    if (child != null)
                    {
                        child.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                child = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0))
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (child != null)
                    {
                        child.setText(trackInfoYear);
                        child.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }

                    if (child != null)
                    {
                        child.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                child = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0))
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (child != null)
                    {
                        child.setText(trackInfoShoutcast);
                        child.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }

                    if (child != null)
                    {
                        child.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                child = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0))
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (child != null)
                    {
                        child.setText(trackInfoDescription);
                        child.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, restoring the saved
                            // offset.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }

                    if (child != null)
                    {
                        child.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Preparing the progress dialog starts the fetch for pendingTrackInfoItem. Since the
            // item is saved with the instance state, a managed dialog restored after recreation
            // starts the fetch again here.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null)
            {
                // Live streams query stream metadata unless this url failed last time, in which
                // case the info dialog opens at once without metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.url))
                    {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.Listener()
                        {
                            @Override
                            public void onMetadataFetched(final ShoutcastInfo shoutcastInfo)
                            {
                                if (shoutcastInfo == null)
                                {
                                    // The failure was already handled in onError().
                                    return;
                                }
                                showTrackInfo(item, shoutcastInfo);
                            }

                            // A failed url is remembered in lastBadHtml, so the next request for
                            // it skips the network.
                            @Override
                            public void onError(final String url, final int code)
                            {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                lastBadHtml = item.url;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio270619.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Files read their tags through a TrackInfoTask; title and description still
                    // come from the item.
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // A file that cannot be read (null) fails as below. Otherwise its tags
                            // give artist, album and year; title and description come from the item.
                            if (info == null)
                            {
                                onTrackInfoError();
                                return;
                            }
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(item, ShoutcastInfo.empty());
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }

                        private void onTrackInfoError()
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio270619.this,
                                                R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened as file descriptors, with the playlist folder prefixed
                    // when set: folder "a" and url "b.mp3" open "a/b.mp3". A failure to open
                    // reports the error like a failed fetch.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.url;
                            String folder = playlist.folder;
                            String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio270619.this,
                                                R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any other file is read from its url.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            }
            else if (handler != null)
            {
                // With no item to fetch, the progress dialog is removed and an error is shown.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio270619.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes: any shuffle mode other than
     * SEQUENTIAL checks shuffle on, and repeat maps OFF, ONE_TRACK and ALL_TRACKS to their
     * entries, with OFF for anything else.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int resId = R.id.shuffle_mode_off;

                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    resId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int resId;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers to the storage permission request, keyed by the same tags 1, 2 and 3. A grant sets
     * the sound for the stored position, while a denial or an empty result does nothing.
     * Afterwards the pending request is cleared in every case, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Only expandable playlists refresh ads and resync with the manager here. A playlist the
     * manager reports as EXPANDED is expanded again, and one reported as SAVED is reloaded with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio270619_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that state is carried across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back, so the names must match on both sides. The
     * dialog's scroll offset is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null)
            {
                trackInfoScrollY = child.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TAG, statusText);
    }

    /**
     * Binds the playback service unless it is already bound or binding, registers the three
     * receivers once each, then refreshes the controls. onStop undoes each part, so the activity
     * listens only while visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) &&
                (!serviceStarting))
        {
            serviceStarting = true;
            // The START action with player type 0 and BIND_AUTO_CREATE creates the service if
            // needed; the binding completes in playbackConnection.
            Intent intent = new Intent("com.lantevel.lagutiktok.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Playback broadcasts: state, now playing text, position, track change and error.
            IntentFilter intentsFilter = new IntentFilter("com.lantevel.lagutiktok.broadcast.STATE_CHANGED");
            intentsFilter.addAction("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentsFilter.addAction("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED");
            intentsFilter.addAction("com.lantevel.lagutiktok.broadcast.TRACK_CHANGED");
            intentsFilter.addAction("com.lantevel.lagutiktok.broadcast.ERROR");
            intentsFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentsFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Outcomes reported by SetRingtoneService.
            IntentFilter intentsFilter = new IntentFilter(
                    "com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET");
            intentsFilter.addAction(
                    "com.lantevel.lagutiktok.SetRingtoneService.ERROR");
            intentsFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentsFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
            IntentFilter intentsFilter = new IntentFilter(
                    "com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentsFilter.addAction(
                    "com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentsFilter.addAction(
                    "com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentsFilter.addAction(
                    "com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentsFilter.addAction(
                    "com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.ERROR");
            intentsFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentsFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds and unregisters what onStart set up, and drops cached views so the next start looks
     * them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio270619_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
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

        trackTitleView = null;
        seekBar = null;

        // Hides refresh progress and forgets any pending request for it.
        hideRefreshButton();
    }

    /**
     * A toolbar color of -1 means no swatch. The control bar background is repainted only for a
     * real color, while the text color goes to applyToolbarTheme either way, where -1 selects
     * theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchToolbarColor, final int swatchTextColor)
    {
        if (swatchToolbarColor != -1)
        {
            toolbarColor = swatchToolbarColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Layout supplied to the base activity's content setup.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.lantevel.lagutiktok.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /*
     * Receiver to get status changes from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the outcome broadcasts from the playlist manager service.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();

            if ("com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service gets the new list only when
                // it exists and holds no playlist or the same playlist as the current one, so a
                // service playing another list keeps it.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                         (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    updateService = false;
                }

                // Saved modes are read first, so the new list takes the user's choices instead of
                // those stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio270619_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist aligns the new list with what the service plays; the
                    // service is then given it when allowed.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is saved back with the applied modes.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on this playlist restarts the blinking time.
                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved playlist, one is expanded from the resources.
                expandPlaylist();
            }
            else if ("com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a loaded playlist, without the save and the seek bar refresh,
                // and ending the refresh progress.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                         (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio270619_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshButton();
            }
            else if (!"com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Errors carry a PlaylistStatus name, and only ERROR_EXPANDING changes the UI, by
                // hiding the refresh progress; valueOf throws on a name that is not a constant.
                String statusValue = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /*
     * Receiver to handle messages from the playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the control bar and rows from playback broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this activity's playlist.
            if (isPlayingThisPlaylist())
            {
                if ("com.lantevel.lagutiktok.broadcast.STATE_CHANGED".equals(action))
                {
                    // The state arrives as a PlayerState name, and a missing or unknown name makes
                    // valueOf throw.
                    String stateValue = intent.getStringExtra("com.lantevel.lagutiktok.extra.STATE");
                    intent.getIntExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlayerState.valueOf(stateValue))
                    {
                        // Preparing shows the new title and the pause button, and resets the
                        // position display to the start.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopTimeBlink();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar and clears the title, unless the title already
                        // shows the no_track placeholder.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();

                            if ((statusText != null) &&
                                    (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // Playing brings the bar back in line with the service, which also
                        // restarts the progress ticks.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so they reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // Positions pushed by the service, with 0 when the extra is absent.
                        int pos = intent.getIntExtra("com.lantevel.lagutiktok.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.lantevel.lagutiktok.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder; a text arriving while the
                    // service is stopped is blanked unless the title already shows the
                    // placeholder.
                    if ((nowPlayingText != null) &&
                            (nowPlayingText.length() != 0))
                    {
                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlayerState.Stopped) &&
                                (statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track))))
                        {
                            nowPlayingText = "";
                        }
                    }
                    else
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.lantevel.lagutiktok.broadcast.TRACK_CHANGED".equals(action)
                        && "com.lantevel.lagutiktok.broadcast.ERROR".equals(action))
                {
                    // Errors replace the title with their message when one is given.
                    String errorMessage = intent.getStringExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-item records with the list and the
     * player, and tells onPostExecute whether rows need redrawing. It reads everything through
     * activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio270619 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean update;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isQueueEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentlyPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, each item is compared against
                    // AudioItem.empty() rather than a real track, so the per-track status
                    // updates below are skipped.
                    AudioItem currentItem = isCurrentlyPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalItems = activity.playlist.size();
                    update = false;

                    // Stops early once the task is cancelled.
                    for (int i = 0; i < totalItems && !isCancelled(); i++)
                    {
                        AudioItem listedItem = activity.playlist.getItem(i);

                        if (listedItem != null)
                        {
                            String uri = listedItem.url;
                            boolean isCurrentItem = listedItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded flag survives only if caching is enabled and the
                                // file still exists; otherwise it is cleared.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    update = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With queueing enabled, queued items that are downloadable and
                                // not live streams start downloading; otherwise a PLAYING or
                                // STREAMING mark on anything but the current track of the playing
                                // list is reset to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (listedItem.isDownloadable() && !listedItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(listedItem.url, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentlyPlayingList || !isCurrentItem))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing, depending
                            // on isStreaming, or PAUSED while paused.
                            if (isCurrentlyPlayingList && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        update = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        update = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service, only stale downloaded flags are cleared.
                    int totalItems = activity.playlist.size();
                    update = false;

                    for (int i = 0; i < totalItems && !isCancelled(); i++)
                    {
                        AudioItem listedItem = activity.playlist.getItem(i);

                        if (listedItem != null)
                        {
                            String uri = listedItem.url;

                            if (activity.audioCacheService.hasItem(uri) &&
                                    activity.audioCacheService.getItem(uri).downloaded &&
                                    !(cacheEnabled && activity.isCachedFileAvailable(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                update = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
                update = false;
            }

            // Boxed result for onPostExecute, true when any record changed.
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            // Rows are redrawn only if something changed and the task was not cancelled.
            if (!isCancelled() && updated && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
