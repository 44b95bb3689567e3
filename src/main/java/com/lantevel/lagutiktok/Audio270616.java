/*
 * Runs the audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * mirrors a bound AudioService in a seek bar, time labels, play and pause buttons and shuffle and
 * repeat indicators. The playlist comes straight from resource arrays, or, when it is expandable,
 * from the Audio270616_PlaylistManager service; that service is driven by intents, answers with
 * broadcasts, and its result is read back through its static getPlaylist. Receivers registered in
 * onStart and removed in onStop carry service events to the screen, and player events only change
 * the controls while the service holds this screen's playlist. Context-menu actions set ringtone,
 * notification or alarm sounds through a two-step permission chain, fetch track info for a dialog
 * in background tasks, share item text and drive the audio cache, while shuffle and repeat modes
 * live in shared preferences and are reapplied to every loaded list.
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
 * Acts as its own click listener for the control bar, and as the adapter's item-click and
 * context-menu listener, so row taps reach onItemClick and row menus are built by
 * onCreateItemContextMenu.
 */
public class Audio270616 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    /**
     * Id given to every playlist built here, both in onCreate and in expandPlaylist, so lists
     * built by either path carry the same id.
     */
    private static final String PLAYLIST_KEY = "Audio270616/playlist_753850_674900_270616";
    /**
     * File name sent to the playlist manager with every load, save and expand request;
     * PLAYLIST_CACHE names the cache the cache service switches to once bound.
     */
    private static final String PLAYLIST_FILE = "Audio270616_playlist.json";
    private static final String PLAYLIST_CACHE = "Audio270616_cache.dat";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key under which lastBadHtml survives recreation of the activity.
     */
    private static final String TRACK_INFO_H = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Shared-preferences file holding the shuffle and repeat modes; the list scroll position and
     * player state go to this activity's own getPreferences file instead.
     */
    private static final String PREFERENCES_KEY = "com.lantevel.lagutiktok.AudioActivity";
    static final String EVENT_CATEGORY = "Audio";

    /**
     * Static, so every instance uses the same helper; isParentReachable asks it with the
     * "material" argument.
     */
    private static ParentChecker sActivityHelper = new ParentChecker();
    private int toolbarColor;
    /**
     * Application name id, resolved once in onCreate through AppUtils and used in the fallback
     * share text; -1 means it is not resolved yet.
     */
    int appCode = -1;
    /**
     * Permission request in progress: the request code (1 ringtone, 2 notification, 3 alarm) and
     * the playlist index to act on. Both are -1 when nothing is pending, and every path that
     * finishes or abandons the request sets them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingActionType = -1;
    private String statusText;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheServiceHandle cacheLoadTask;
    private Toast toast = null;
    private AudioService audioService;
    /**
     * Tint for the playback controls and for active shuffle and repeat icons; iconColor is the
     * dimmer tint for inactive icons. Both keep this starting value only until applyToolbarTheme
     * assigns them at the end of onCreate.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Background cache-state scan; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheTask;
    /**
     * serviceBound turns true once onServiceConnected runs, while serviceBinding is set as soon as
     * bindService is called; together they stop onStart from binding twice and let onStop unbind
     * even before the connection has arrived.
     */
    private boolean serviceBound;
    private boolean serviceBinding = false;
    /**
     * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    private boolean cacheBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService cacheService;
    /**
     * Switches for the context-menu entries; each is checked when the menu is built and checked
     * again when an entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Contents of the track-info dialog: filled by downloadTrackInfo, shown by onPrepareDialog and
     * carried across recreation through the saved-instance bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    private boolean blinkOn = false;
    /**
     * Whether the playlist comes from the playlist manager service rather than straight from
     * resources; it decides whether the refresh menu entry stays, whether onStop saves the list
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both a playlist and the service exist;
     * onServiceConnected and refreshList consume the flag.
     */
    private boolean pendingAutoPlay;
    /**
     * Running track-info fetch and the item it is for; a non-null item means a fetch is in
     * progress, which onSaveInstanceState stores so the recreated activity forces a fresh playlist
     * load.
     */
    TrackInfoTask trackInfoTask;
    AudioItem gettingTrackInfoItem;
    /**
     * Compared with a live stream's URL in isChangedHtml; volatile so a write made on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be visible; the dialog's OK button and its cancel
     * listener set it back to false.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts the animation when it finds the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry.
     */
    private boolean needRefreshAction;
    /**
     * Refresh entry whose expanded action view serves as the busy indicator; null while the menu
     * is not built or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity on the main thread, so the Runnables posted to it from task
     * callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Driven by BlinkController; each run flips the current-time label between visible and
     * invisible, so repeated runs make it blink while playback is paused. blinkOn holds the state
     * the next run applies.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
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
     * Polls the service once a second for the position and writes it to the bar and the label. It
     * reposts itself only while the service reports playing, so the chain ends by itself after a
     * pause or stop, and updateSeekBar starts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getPosition();

                    // -1 means the service has no position yet, and the label then reads 0:00.
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceReference; the cast assumes the bound
            // service is an AudioService.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // With the service known, the bar, times, title and buttons can reflect real playback.
            updateSeekBar();

            // A service already paused at bind time needs the blink started here, because the
            // receiver only reacts to state changes.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Reconciles playlists: a service with no or an empty playlist gets this screen's list
            // without autoplay. A service already holding the same playlist keeps its own
            // instance, which the screen and the adapter adopt so both work on one object. A
            // service holding a different playlist is left alone.
            if (playlist != null && ! (audioService == null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay requested before the service was bound happens now, from the first
                // track, and is consumed.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Modes are read from preferences rather than from the service, so the indicators
            // match what the user last chose.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // Once bound, the cache service is pointed at this screen's cache file.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.switchCache(PLAYLIST_CACHE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The load handle is dropped together with the connection.
            cacheLoadTask = null;
        }
    };

    /**
     * Builds the share text for one item. Example: title "T", artist "A", no album, year "Y" gives
     * "T (A, Y)", followed by " " and the URL when the item shows its link. Without a title the
     * URL alone is used, and "" if that is empty too. A non-empty result is wrapped in the
     * listening_to string; otherwise "" is returned.
     */
    private String describeItem(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }
            } else {
                title = item.url;

                if ((title == null) || (title.length() == 0)) {
                    title = "";
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Stores the pending code and index first, because the rationale dialog and the permission
     * prompt answer later and onRequestPermissionsResult needs both. With WRITE_EXTERNAL_STORAGE
     * already granted it acts at once and clears the pair; otherwise it requests the permission,
     * after a confirmation dialog when Android says a rationale should be shown.
     */
    private void saveToFileWithPermission(int requestCode, int action) {
        pendingRequestCode = requestCode;
        pendingActionType = action;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog decides whether the system prompt is shown at all.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is reused so onRequestPermissionsResult
                                        // dispatches on the same 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio270616.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, abandons the request.
                                        pendingRequestCode = -1;
                                        pendingActionType = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button abandons it too.
                                pendingRequestCode = -1;
                                pendingActionType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes come from context-menu groups 1, 2 and 3. The first two cases match
                // because RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION are 1 and 2; alarm
                // is written as 3 because TYPE_ALARM is 4.
                case RingtoneManager.TYPE_RINGTONE:
                    setAsRingtoneOrSound(action, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    setAsRingtoneOrSound(action, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(action, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingActionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the largest
     * accepted age in milliseconds: callers pass 0 when fresh track info is needed and 86400000
     * (one day) otherwise. PlaylistManagerReceiver handles the PLAYLIST_LOADED answer, and a
     * PLAYLIST_NOT_LOADED answer there leads to expandPlaylist.
     */
    private void refreshPlaylist(long maxAge) {
        Intent intent = new Intent("com.lantevel.lagutiktok.Audio270616.PlaylistManager.action.LOAD",
                null,
                this,
                Audio270616_PlaylistManager.class);

        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's place in it; nothing
     * happens without a service or a list. A service without a playlist simply receives the new
     * one. Otherwise the loaded list is positioned on the service's track and takes its player
     * state before replacing the service's list, unless the early return below applies.
     */
    private void syncPlaylistWithService(Playlist loadedList) {
        if (!(audioService == null) && !(loadedList == null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (!(servicePlaylist == null)) {
                Playlist.resetState();

                // When the service's list already equals this screen's playlist, the index search
                // is skipped and only the player state is copied.
                if (!(servicePlaylist.equalsPlaylist(playlist))) {
                    // A service holding some other playlist keeps it; the loaded list is not
                    // handed over at all.
                    if (!servicePlaylist.isSamePlaylist(loadedList)) {
                        return;
                    }

                    // Starts from the service's own index but trusts it only if the item there is
                    // the one the service is playing; otherwise the loaded list is searched for
                    // that item, first as an item and then by its URL. Example: index 2 no longer
                    // holds the playing item, which sits at 5 in the loaded list, so startIndex
                    // becomes 5.
                    int startIndex = servicePlaylist.getCurrentIndex();

                    if (startIndex == -1 ||
                            ! AudioItem.areSame(servicePlaylist.getItem(startIndex), audioService.getCurrentItem())) {
                        // Look up the track the service is on in the loaded playlist
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            startIndex = loadedList.indexOf(currentItem);

                            if (startIndex == -1) {
                                startIndex = loadedList.indexOf(currentItem.url);
                            }
                        } else {
                            startIndex = -1;
                        }
                    }

                    // A lookup that failed (-1) or an out-of-range index leaves the loaded list's
                    // current index as it was.
                    if (loadedList.isValidIndex(startIndex)) {
                        loadedList.setCurrentIndex(startIndex);
                    }
                }

                loadedList.playerState = audioService.getState();
            }

            // startIndex is reset to 0 after the hand-over, as at every other setPlaylist call in
            // this class.
            audioService.setPlaylist(loadedList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the
     * service holds this screen's playlist, so a playlist held by the service from elsewhere does
     * not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.lantevel.lagutiktok.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.lantevel.lagutiktok.extra.STATE");
                    intent.getIntExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);

                    // The state extra must be the name of an AudioService.PlayerState constant.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                    switch (state) {
                        // A new track is about to start: show its title and the pause button, stop
                        // any blinking and reset the position to 0:00.
                        case Preparing:
                        {
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();

                                setTrackTitle(title);
                            }

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;
                        }

                        // Looked up again because onStop clears the cached seek bar.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clears the title, unless it already shows the no-track text.
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        // updateSeekBar reads duration and position and starts the once-a-second
                        // ticker.
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        // Only the paused state blinks the time; every other state stops the blink
                        // and forces the label visible so it is never left hidden.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                blinkController.start();
                            }

                            break;

                        default:
                            break;
                    }

                    // After any state change every row is rebound, so the list reflects the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position pushed by the service is used directly as seek-bar progress and
                    // formatted for the label.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.lantevel.lagutiktok.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.lantevel.lagutiktok.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track string; non-empty text while the service is
                    // stopped is blanked unless the title already shows no-track, matching the
                    // Stopped branch.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                } else if ("com.lantevel.lagutiktok.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.lantevel.lagutiktok.broadcast.ERROR".equals(action)) {
                    // Errors appear in the title line; a missing message leaves the title as it
                    // is.
                    String errorMessage = intent.getStringExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lantevel.lagutiktok.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results to the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean matches = false;
            
            // Whether the service should receive the new list is decided before the screen's
            // playlist is replaced: true when the service has no playlist or holds the same
            // playlist as the screen. Without a service it stays false, which also keeps the
            // setPlaylist call below from running without one.
            if ("com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    matches = ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                }

                // Modes are read from preferences before the loaded list is taken and then written
                // onto it, so a loaded list never overrides the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is read back through the manager's static getPlaylist; null
                // leaves the current playlist in place.
                Playlist loadedPlaylist = Audio270616_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the loaded path saves here; an expanded list was requested with
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // As in onServiceConnected, a paused service needs its blink started
                    // explicitly.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that nothing is saved and the seek bar and
                // blink are not updated.
                if (audioService != null) {
                    matches = ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio270616_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action: it ends the refresh animation started by
                // expandPlaylist. The status extra must name a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

    /**
     * Background check that brings the cache service's per-track flags in line with the files and
     * the player. The activity field must be set before execute, as doInBackground reads it
     * without a check. The result is a Boolean, true when any flag changed.
     */
    final class CacheStateTask extends AsyncTask {
        Audio270616 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without both a playlist and a bound cache service nothing is checked and the result
            // is false.
            if (activity.playlist == null || activity.cacheService == null) {
                // Nothing to check without a playlist and a cache
            } else {
                // keepCache decides whether a downloaded flag may stay true at all; autoDownload
                // decides whether queued items start downloading now.
                boolean keepCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isQueueEnabled();

                if (activity.audioService != null) {
                    // When the service holds another playlist, currentItem is the empty item; the
                    // PLAYING and STREAMING branch below then stops such items whatever the
                    // comparison gives, because samePlaylist is false.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();

                    for (int i = 0; i < len; i++) {
                        // Cancellation from onStop ends the scan between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            boolean sameTrack = audioItem.isSameAs(currentItem);
                            String url = audioItem.url;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem item = activity.cacheService.getItem(url);

                                boolean fileExists = false;

                                // A downloaded flag survives only if caching is enabled, the URL
                                // is non-empty and the file at the cache path exists; otherwise it
                                // is cleared. Example: caching disabled gives fileExists false
                                // without touching the file system.
                                if (item.downloaded) {
                                    fileExists = keepCache && activity.cacheService != null && !(url == null) && !(url.length() <= 0);

                                    if (fileExists) {
                                        fileExists = new File(activity.cacheService.getFilePath(url)).exists();
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;

                                // Queued items download only when auto-download is on and the item
                                // is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && (! (audioItem.type.isLiveStream()))) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !sameTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track is then marked from the live player:
                            // STREAMING or PLAYING while playing, PAUSED when paused; a stopped
                            // service leaves its mark unchanged.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);

                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);

                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs.
                    int len = activity.playlist.size();

                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.url;

                            if (activity.cacheService.hasItem(url)) {
                                boolean fileExists = false;

                                CacheItem item = activity.cacheService.getItem(url);

                                if (item.downloaded) {
                                    fileExists = keepCache && activity.cacheService != null && !(url == null) && !(url.length() <= 0);

                                    if (fileExists) {
                                        fileExists = new File(activity.cacheService.getFilePath(url)).exists();
                                    }

                                    if (! fileExists) {
                                        activity.cacheService.setDownloaded(url, false);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the raw AsyncTask's Object result can carry the flag to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task or an unchanged cache skips the redraw.
            if (!(isCancelled()) && changed && activity.recyclerView != null) {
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
     * Ends a track-info fetch: the task and in-progress item are cleared at once, then on the main
     * thread the progress dialog is removed, the fields filled and the info dialog shown. Null or
     * empty info gives just the item title; otherwise the info's song title follows after two line
     * separators, and the shoutcast section lists status, listeners, peak, maximum and bitrate,
     * one per line.
     */
    void downloadTrackInfo(AudioItem item, ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any status other than 0 reads as online.
                        trackInfoShoutcast = (info.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are cleared, which hides those sections; the
                    // description comes from the item and the scroll restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isChangedHtml(item.url);
                }
            });
        }
    }

    /**
     * True when a URL is given and differs from lastBadHtml. Example: with lastBadHtml null any
     * non-null URL gives true; when lastBadHtml equals the URL it gives false, and onPrepareDialog
     * then skips the metadata fetch.
     */
    private boolean isChangedHtml(String newHtml) {
        boolean isChanged = (newHtml != null) && (! newHtml.equals(lastBadHtml));

        return isChanged;
    }

    /**
     * Applies a shuffle mode to both the screen's list and the service's list, then updates the
     * indicator, stores the mode and shows the message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's list is shuffled only if its order now differs from the screen's; when
            // both are the same object the order already matches, so it is not shuffled twice.
            // With no screen playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences config = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);

        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();

            if (configEditor != null) {
                configEditor.putString(PLAYLIST_MODE, mode.name());
                // commit writes the preference synchronously before returning.
                configEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on the screen's list, updates the indicator, stores
     * the mode and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences config = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);

        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();

            if (configEditor != null) {
                configEditor.putString(REPEAT_MODE, mode.name());
                configEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored mode, SEQUENTIAL when none is stored; a stored value must be a ShuffleMode
     * name. The fallback to the playlist, then the service, then SEQUENTIAL applies only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences config = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);

        if (config != null) {
            mode = Playlist.ShuffleMode.valueOf(config.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default and as the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences config = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);

        if (config != null) {
            mode = Playlist.RepeatMode.valueOf(config.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Selects trackIndex in the screen's list and asks the service to play it. The item is taken
     * from the adapter; without one, or without a service, nothing starts. The service receives
     * the list without autoplay and is started with its play action and TRACK_INDEX, so the index
     * chosen here decides the track.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Manually launch service so that we can specify additional parameters
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Forgetting the title view makes the next updateSeekBar, which sets the title only
            // when this is null, fill it with the new now-playing text.
            titleView = null;

            // If the service is not bound yet, binding with the same intent leads to
            // onServiceConnected, which updates the seek bar; otherwise it is updated now.
            if (!(serviceBound)) {
                serviceBinding = true;

                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText keeps the text even when the view is missing, so it is saved in the bundle and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looked up lazily; without such a view in the layout the text is simply dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The refresh entry's expanded action view is the busy indicator. If the options menu is not
     * built yet, the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. A bare playlist with the
     * shared id, current modes and this class name is placed in the manager, then EXPAND is sent
     * with the ids of the file, title, description and type arrays and the file name. The answer
     * arrives as PLAYLIST_EXPANDED, or as an ERROR whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantevel.lagutiktok.Audio270616.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio270616_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();

        // The list is placed in the manager before the request is started.
        Audio270616_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270616_track_files);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270616_track_titles);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270616_track_descriptions);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270616_track_types);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        // Asks the manager to save the result as well, which is why the receiver's expanded branch
        // does not call savePlaylist.
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Puts the screen's playlist in the manager and then sends SAVE with the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantevel.lagutiktok.Audio270616.PlaylistManager.action.SAVE",
                null,
                this,
                Audio270616_PlaylistManager.class);

        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        Audio270616_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Brings bar, times, title and buttons up to date. The bar is disabled unless the service
     * holds this playlist. For a prepared track the maximum is the duration, progress the position
     * (0 when -1), and the ticker starts while playing; an unprepared track shows 0.
     */
    private void updateSeekBar() {
        int position;

        // Looked up on every call because onStop clears the cached bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || ! isPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // Filled only when the cached title view is null, as on a first start, after
                    // onStop or after playTrack.
                    if (titleView == null) {
                        String title = audioService.getNowPlayingText();

                        setTrackTitle(title);
                    }

                    position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // The duration is read again for the total label; -1 shows 0:00.
                    duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Attached whenever the bar is enabled. Only drags by the user seek, and only
                // while the service still holds this playlist; the time label follows the drag as
                // long as a service is present.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The gate used throughout: true only when a service and a playlist exist and the service's
     * playlist is the same playlist as the screen's.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause when playing and the service holds this
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the current icon with the accent colour; SEQUENTIAL and any other value
     * restore the shuffle icon in the dim icon colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS shows the normal repeat icon in the
     * accent colour; OFF and any other value show it in the dim colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Reuses one Toast so a new message replaces the text of the previous one instead of queuing
     * another; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Both buttons share one listener, which tells them apart by its button argument;
     * cancelListener handles back presses and taps outside.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Derives the control colours. -1 means the default toolbar theme, whose text colour becomes
     * the accent, and the accent stays unchanged if that theme attribute does not resolve; any
     * other value is the accent itself. The icon colour is a dimmed accent when the toolbar theme
     * resolves, otherwise the accent. Playback controls, title and times get the accent; shuffle
     * and repeat get the icon colour.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            /* Default theme */
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                Context themeRes = ThemeUtils.getThemedContext(this, toolbarTheme);

                accentColor = ThemeUtils.getTextColor(themeRes);
            }
        } else {
            /* Applied theme */
            accentColor = toolbarColor;
        }

        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            Context themeRes = ThemeUtils.getThemedContext(this, toolbarTheme);

            iconColor = ThemeUtils.getDimColor(themeRes, accentColor);
        }

        ImageView playIndicator = (ImageView)findViewById(R.id.play);

        if (playIndicator != null) {
            playIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);

        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleIndicator = (TextView)findViewById(R.id.track_title);

        if (titleIndicator != null) {
            titleIndicator.setTextColor(accentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevIndicator = (ImageView)findViewById(R.id.prev);

        if (prevIndicator != null) {
            prevIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView)findViewById(R.id.next);

        if (nextIndicator != null) {
            nextIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Sets the item at index as ringtone, notification or alarm sound by starting
     * SetRingtoneService with the item, the playlist folder and the type. A toast refuses when
     * external storage is not mounted, there is no playlist, the index is invalid or the item
     * missing, the item is a live stream, or a ringtone is asked for on a device without a phone
     * radio.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) :
                        null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (((! hasCellularPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; anything else throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);

                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);

                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);

                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row, 0 when the layout manager reports -1 because none is
     * fully visible, plus the playlist's player state and current index, in this activity's
     * private preferences; refreshList scrolls back to the stored row.
     */
    private void savePlaybackPosition() {
        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist in, then
     * scrolls to the saved row. A pending autoplay plays the first track when the service is
     * stopped, or paused on a different playlist, and is consumed either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270616));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                int scrollPosition = settings.getInt(LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPosition);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || ((audioService.isPaused() && ! matches))) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270616_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Example: the category "Audio" gives "audio_event".
     */
    private static String analyticsEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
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
        return sActivityHelper.isReachable(this, "material");
    }

    /**
     * Builds the screen and starts getting a playlist. Saved state brings back the track-info
     * fields, title text and refresh flags. The list then comes from a load request to the manager
     * when it is expandable, straight from resource arrays when it is not, or, while the manager
     * is already loading, from no new request at all, with only the refresh animation restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio270616_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        // The control bar is inflated into the stub; if inflation yields no view the stub is
        // hidden.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View musicControlsView = musicControlsStub.inflate();

            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list is fixed-size with a vertical LinearLayoutManager, kept in layoutManager for
        // saving and restoring the scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appCode == -1) {
            appCode = AppUtils.getAppNameId(this);
        }

        boolean expandPlaylist = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(TRACK_INFO_H);

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A fetch that was running when the old activity went away forces a fresh playlist
            // load below, with maximum age 0.
            if (gettingTrackInfoItem != null) {
                expandPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            // Restores the title line shown before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        }

        pendingAutoPlay = false;

        if (!(Audio270616_PlaylistManager.isLoading(this))) {
            playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio270616_track_types,
                                R.array.Audio270616_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A showing track-info dialog, or a fetch that was in progress, asks for maximum
                // age 0; otherwise a saved list up to 86400000 ms (one day) old is accepted.
                boolean showingTrackInfo = this.showingTrackInfo || expandPlaylist;
                long maxAge = showingTrackInfo ? 0L : 86400000L;

                refreshPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the same id, modes and class name expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = PLAYLIST_KEY;
                builder = builder.withResources(this, R.array.Audio270616_track_files, R.array.Audio270616_track_titles, R.array.Audio270616_track_descriptions, R.array.Audio270616_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            // While the manager is busy, expandability is worked out again only on a fresh start;
            // after recreation the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio270616_track_types,
                        R.array.Audio270616_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way shows the refresh animation, or defers it until the
            // menu exists.
            if (Audio270616_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Default theme colours apply until a toolbar swatch arrives in onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * The share entry is pinned to the toolbar when visible and removed otherwise. The refresh
     * entry stays only when needRefreshAction is set, and its reference is kept for the animation;
     * a start deferred by startRefreshAnimation runs here, once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list scroll position and current track are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        configRetained = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache scan, unbinds the service (also while binding is still in progress), unregisters
     * the three receivers, forgets views that are looked up again later and stops the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio270616_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate restores. The dialog's scroll offset is read from its ScrollView only
     * while the dialog is showing; otherwise the offset is not written and the restore falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        savedInstanceState.putString(TRACK_INFO_H, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(itemId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;

                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;

                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;

                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;

                        break;

                    default:
                        itemId = R.id.repeat_mode_off;

                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(itemId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When a stopped screen with an expandable playlist comes back, an EXPANDED manager status
     * rebuilds the list, a SAVED status reloads it with a maximum age of one day, and other
     * statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio270616_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player service unless it is already bound or binding, and registers receivers for
     * player, ringtone and playlist-manager broadcasts; onStop undoes both. updateSeekBar runs
     * last, though it can only show playback after the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((! serviceBound) && (! serviceBinding)) {
            serviceBinding = true;

            Intent playbackService = new Intent("com.lantevel.lagutiktok.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            playbackService.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);

            bindService(playbackService, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when onStop has cleared it, so a return to the screen
        // never registers one twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.broadcast.STATE_CHANGED");

            filter.addAction("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantevel.lagutiktok.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantevel.lagutiktok.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.lantevel.lagutiktok.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Handles the control bar; each command is sent to the service as an intent built from the
     * service's own action names and class.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();

            // Play hands the list to the service and starts playback at the list's current index,
            // or 0 without a list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Manually launch service so that we can specify additional parameters
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    /* Pause */
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the rows are redrawn, and without a
                // list a toast says so.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new
                // mode in a toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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
     * Builds a row's menu: the group id picks the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info) and the item id carries the playlist index that onContextItemSelected
     * reads back. An invalid index gets no entries, and the ringtone entry also needs a phone
     * radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the progress dialog shown while info is
     * fetched. Dialog 2's view is kept in trackInfoView, and closing it either way clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds it again and runs onPrepareDialog anew.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return dialog;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Dialog 2 is filled from the track-info fields each time it is shown; dialog 3 starts the
     * fetch that ends in downloadTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    // Each section (artist, album, year, shoutcast, description) has a heading, a
                    // line and a text; all three are hidden when the value is null or empty and
                    // shown with the value otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out,
                                // restoring the saved trackInfoScrollY.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    }
                }
            }
        } else if (dialogId == 3) {
            // The item was recorded by the context-menu track-info entry.
            AudioItem item = gettingTrackInfoItem;

            if (item != null) {
                // Live streams fetch stream metadata only when the URL differs from lastBadHtml;
                // otherwise the dialog is filled at once with empty info, which shows just the
                // title.
                if (item.type.isLiveStream()) {
                    String newHtml = item.url;

                    if (isChangedHtml(newHtml)) {
                        gettingTrackInfoItem = item;

                        // The callback is built with this activity and the item and handed to the
                        // task.
                        Audio270616$16 callback = new Audio270616$16(this, item);

                        trackInfoTask = new MetadataFetchTask(callback);
                        ((MetadataFetchTask)trackInfoTask).execute(new String[]{newHtml});
                    } else {
                        downloadTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;

                    Audio270616$17 callback = new Audio270616$17(this, item);

                    // Asset items are read from the app's assets through a file descriptor, with
                    // the playlist folder, when non-empty, prefixed to the path. Example: folder
                    // "music" and URL "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        trackInfoTask = new AssetTrackInfoTask(callback);

                        try {
                            String path = item.url;
                            String folder = playlist.folder;

                            if (! (folder == null || "".equals(folder))) {
                                path = folder + "/" + path;
                            }

                            ((AssetTrackInfoTask)trackInfoTask).execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch state is cleared and a
                            // Runnable built with the item is posted instead.
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio270616$18(this,
                                        item));
                            }
                        }
                    } else {
                        // Any other item is fetched in the background from its URL.
                        trackInfoTask = new RemoteTrackInfoTask(callback);
                        ((RemoteTrackInfoTask)trackInfoTask).execute(new String[]{item.url});
                    }
                }
            } else {
                // Without an item, a Runnable built with this activity is posted.
                if (handler != null) {
                    handler.post(new Audio270616$19(this));
                }
            }
        }
    }

    /**
     * Settings.System.canWrite is consulted from API 23 on; earlier versions count as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type but NONE does.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This screen answers the go-to-current-track entry with a toast only.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it when the
                // expanded list arrives.
                savePlaybackPosition();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            // The shuffle entries leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            // Repeat entries act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }

                handled = true;

                break;

            // Share text: with a prepared service, its now-playing text wrapped in listening_to
            // (unless empty or the no-track text) followed by the current item's URL; otherwise
            // the description of the list's current item; when both give nothing, listening_to
            // with the app name.
            case R.id.share:
                String title = "";
                AudioItem currentItem = null;

                if (audioService != null && audioService.isPrepared()) {
                    title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }

                    currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.hasUrl())) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = describeItem(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appCode));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);

                handled = true;

                break;
        }

        if (! handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Dispatches context-menu choices by group id, reading the item id as the playlist index; an
     * id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = -1;

        int itemId = item.getItemId();

        // The item id is the playlist index; -1 means the item did not come from onCreateItemContextMenu
        // and is passed to the superclass.
        if (itemId != -1) {
            index = itemId;
        }

        if (index == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Setting a sound runs a two-step permission chain, write-settings first where
                // needed and then external storage in saveToFileWithPermission; the group number
                // doubles as the request code.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveToFileWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveToFileWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveToFileWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    break;

                // Track info records the item and shows the progress dialog, whose onPrepareDialog
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            gettingTrackInfoItem = audioItem;

                            showDialog(3);
                        }
                    }

                    break;

                // Downloads with autoplay on (group 11) or off (group 12), through the bound cache
                // service when there is one, otherwise by starting AudioCacheService with a
                // DOWNLOAD intent; live streams and items that cannot be downloaded are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    break;

                // Deletes the item's cache entry, again through the bound service or a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);

                                startService(intent);
                            }
                        }
                    }

                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }

                    break;

                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service holds.
                case 16:
                    if (audioService != null &&
                            (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;

                case 17:
                    if (audioService != null &&
                            (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;

                // Rewind: for the current track of the service's list the player seeks to 0 and
                // the cached progress is reset; other rows only get the cached progress reset,
                // which needs the cache service. Rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean done = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            /* Note that we do not remove the current item from the service playlist or change the current startIndex */

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            done = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);

                            done = true;
                        }

                        if (done) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    break;

                case 15:
                    playTrack(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Shares one row's text from describeItem, falling back to listening_to with the
                // app name.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String message = describeItem(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appCode));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                default:
                    // Returns directly so an unknown group is not marked handled here.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }

        return handled;
    }

    /**
     * Answers the storage request from saveToFileWithPermission. Codes 1, 2 and 3 set ringtone,
     * notification or alarm sound for the stored index when the first result is granted; an empty
     * result array counts as denied. The pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtoneOrSound(pendingActionType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtoneOrSound(pendingActionType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtoneOrSound(pendingActionType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingRequestCode = -1;
        pendingActionType = -1;
    }

    /**
     * Explains the write-settings need and, on OK, opens the system screen for this package with
     * request code 50; the pending code and index wait for onActivityResult, and declining or
     * dismissing clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingActionType = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.lantevel.lagutiktok"));
                                startActivityForResult(intent, 50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingActionType = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingActionType = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the permission is now held, the pending action
        // continues to the storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingActionType != -1) {
                    saveToFileWithPermission(pendingRequestCode, pendingActionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingActionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A row tap plays that row; negative ids are ignored.
     */
    @Override
    public final void onItemClick(int id) {
        if (id >= 0) {
            playTrack(id);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Cancels any running track-info fetch and drops the service reference; the service was
     * already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * A background colour of -1 leaves the control bar's background alone; the primary colour is
     * passed on as the accent, where -1 selects the default theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(primaryColor);
    }
}
