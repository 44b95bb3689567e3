/*
 * Shows one fixed audio playlist as a scrolling list and drives its playback through a bound
 * AudioService, with play, pause, next, previous, shuffle, repeat and seek controls plus per-track
 * context actions. On creation the playlist is either built at once from four resource arrays or,
 * when it is expandable, requested from Audio270618_PlaylistManager, whose broadcasts come back to
 * PlaylistManagerReceiver; that receiver installs the playlist, hands it to the service and
 * rebuilds the list adapter. onStart binds the player service and registers three receivers, and
 * onStop undoes both and may save the playlist. Player events reach AudioServiceReceiver, which
 * updates the seek bar, title, play/pause buttons and the paused blink. Shuffle and repeat modes
 * live in shared preferences and are copied into both the local and the service playlist.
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
import android.graphics.Color;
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

import com.lantevel.lagutiktok.Playlist.AdvanceReason;
import com.lantevel.lagutiktok.Playlist.PlaylistSource;
import com.lantevel.lagutiktok.Playlist.RepeatMode;
import com.lantevel.lagutiktok.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens to clicks on the player controls and to row clicks and context-menu requests coming from
 * AudioListAdapter. Most of its state is tied to the lifecycle: views are looked up lazily, the
 * service connection is made in onStart, and the playlist arrives either in onCreate or later
 * through a broadcast.
 */
public class Audio270618 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Shared-preferences file that holds the REPEAT_MODE and PLAYLIST_MODE keys. It is separate
     * from the activity-private preferences from getPreferences, which hold listIndex, playerState
     * and currentTrack.
     */
    protected static final String ACTIVITY_PREFERENCES = "com.lantevel.lagutiktok.AudioActivity";
    /**
     * One file name passed with the LOAD, SAVE and EXPAND requests, so all three playlist-manager
     * operations read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio270618_playlist.json";

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    /**
     * A context-menu item carries its action in the group id and the track index in the item id,
     * so onContextItemSelected switches on the group and reads the row from getItemId.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_OFFLINE_DOWNLOAD_AUTOPLAY = 11;
    private static final int GROUP_OFFLINE_DOWNLOAD_ONLY = 12;
    private static final int GROUP_OFFLINE_REMOVE = 13;
    private static final int GROUP_TRACK_PLAY_NOW = 14;
    private static final int GROUP_TRACK_RESUME = 15;
    private static final int GROUP_TRACK_PAUSE = 16;
    private static final int GROUP_TRACK_STOP = 17;
    private static final int GROUP_TRACK_REWIND = 18;
    private static final int GROUP_OFFLINE_DELETE = 19;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog ids for showDialog and removeDialog. Showing DIALOG_GETTING_TRACK_INFO is
     * what starts a metadata fetch, because onPrepareDialog starts the task for that id.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    /**
     * The three storage request codes double as pendingRequestType values and map one-to-one onto
     * the RingtoneManager types in requestSaveWithPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen, not as a
     * runtime-permission code. Keeping it apart from 1 to 3 lets onActivityResult pick out that
     * return.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it about the "material" value.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    private AudioService audioService;
    /**
     * serviceBinding becomes true as soon as bindService is called, and serviceBound only when
     * onServiceConnected runs. onStart checks both so it never binds twice, and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * While non-null this receiver is registered. onStop unregisters it and sets it back to null,
     * which lets the next onStart register a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * onStop cancels this task and drops it, so a background sync never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    // Track management
    private Playlist playlist;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheServiceHandle cacheBinding;

    // Player controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The visibility the next blink tick will apply. Each tick flips it, so the time text
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    // Track info view
    private View trackInfoView;
    /**
     * True while the track-info dialog is up. It is saved across recreation so onPrepareDialog
     * refills the views, and both ways of closing the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it,
     * onPrepareDialog restores it, and every new fetch resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Ringtone management
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each of these menu flags decides both whether onCreateItemContextMenu adds the entry and
     * whether onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled = true;

    // Notification sound management
    private boolean notificationMenuEnabled = true;

    // Alarm sound management
    private boolean alarmMenuEnabled = true;

    // Share management
    private boolean shareMenuEnabled = true;

    // Stream metadata retrieval
    AudioItem pendingTrackInfoItem;
    /**
     * pendingTrackInfoItem is non-null from the moment a fetch is asked for until its result is
     * posted. It is saved as a Parcelable, so a recreated activity that restores it reopens the
     * progress dialog and fetches again.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata lookup gave no data. A later request for the same
     * URL shows the basic info at once and skips the fetch.
     */
    volatile String lastBadHtml;

    // Playlist update list receiver and state
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from the resource
     * arrays. It decides the loading path in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready.
     * onServiceConnected or setupTrackList consumes it, and onCreate always starts it as false.
     */
    private boolean pendingStart;

    /**
     * One Toast instance is reused, so a new message replaces the one still on screen instead of
     * stacking behind it.
     */
    private Toast toast = null;

    // Miscellaneous
    int appNameId = -1;
    /**
     * -1 in both fields means no ringtone, notification or alarm request is waiting. The
     * permission callbacks read them to know which track and which sound type to set.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Mirrors whatever setTitleText last showed, even when the title view was not found, so it can
     * be saved and shown again after recreation.
     */
    private String statusText;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once it has the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    /**
     * activeColor tints controls in their on state and inactiveColor tints shuffle and repeat when
     * off. applyToolbarColors replaces both starting values.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean shareActionVisible = true;
    private final Handler uiHandler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Only devices that hasTelephony reports as phones are offered the ringtone entry;
            // setAsSound refuses the ringtone type on other devices as well.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for one item: the title, then the present tags in brackets, then the
     * URL. With title "Song", artist "A", no album and year "2001" the inner text is "Song (A,
     * 2001)", followed by a space and the URL when hasUrl is true. When the title is empty only
     * the URL is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String value = item.title;
            if (value != null && value.length() > 0) {
                nowPlaying = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Only non-empty parts go into the brackets, in the order artist, album, year,
                // joined by commas. An item with just an album and a year gives "(Album, Year)".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                value = item.url;
                if (value != null && value.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        // Returns a plain empty string rather than a formatted one when nothing was found, so
        // callers can test the length and choose their own fallback text.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder, whose serviceReference gives back the running
            // AudioService. Everything after this line uses that instance directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the activity reconnects starts the time blink
            // at once, so the paused state shows without waiting for a broadcast.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // The service's playlist wins when it is non-empty and is the same playlist as
                // ours: the activity takes over that instance so both share one current index and
                // state, and the adapter is pointed at it. When the service has no tracks it
                // receives ours. When it holds a different non-empty playlist, nothing is handed
                // over.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Consumed here as well as in setupTrackList, whichever first finds both the
                // playlist and the service present.
                if (pendingStart) {
                    playTrack(0);
                    pendingStart = false;
                }
            }
            // The indicators are refreshed from preferences after the playlist swap, so they match
            // the stored modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference, so later calls through
            // it still reach the old instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Each activity keeps its own cache file, and the service is switched to this
            // activity's file as soon as it connects.
            cacheService.switchCache("Audio270618_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Both the flag and the handle are dropped so nothing keeps using a disconnected cache
            // service.
            cacheBinding = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick after start hides the time and the
                // next one shows it again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Once a second while the service is playing, moves the seek bar and time text to the
     * service's position. A position of -1 shows "0:00". The runnable posts itself again only
     * while isPlaying is true, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Apart from stopping the timer, the time text is forced back to visible, so stopping
     * mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // onStop sets seekBar to null, so it is looked up again here before being reset.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTitleText(String title) {
        // statusText is set even if the view cannot be found, so onSaveInstanceState still saves
        // the intended title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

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

    private void showToast(String message) {
        // Null or empty messages are ignored. Otherwise the shared toast gets the new text and is
        // shown again.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270618_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into the user-facing label used in error toasts. Only
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only a device reporting
        // PHONE_TYPE_NONE, for example a Wi-Fi-only tablet, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // From API 23 the user must grant write-settings access through a system screen, which
        // Settings.System.canWrite reports. Below 23 this returns true without checking.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument,
        // while the cancel listener covers closing the dialog with back or outside touches.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request first so the asynchronous callbacks can resume it. Without storage
     * permission it either shows a rationale dialog or asks directly, using the request type as
     * the request code. With permission it sets the sound at once, for example setAsSound(4,
     * TYPE_RINGTONE) for a ringtone request on row 4, and clears the pending pair.
     */
    private void requestSaveWithPermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Declining, or any button other than OK, drops the pending request so
                            // a later permission result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio270618.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestType);
            }
        } else {
            switch (requestType) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Stores the pending request, explains why, and on OK opens the system write-settings screen
     * for this app's package. The screen's return arrives in onActivityResult with
     * PERMISSIONS_REQUEST_WRITE_SETTINGS, which moves on to the storage-permission step.
     */
    private void requestWriteSettingsPermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lantevel.lagutiktok"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Checks in this order: external storage mounted, playlist loaded, index valid with an item,
     * not a live stream, and for ringtones a phone-capable device. Each failed check shows a
     * toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * sound type, and its outcome comes back to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio270618_activity_title);

        // The control bar is inflated from a ViewStub. NO_ID keeps the inflated root's own layout
        // id instead of giving it a new one, and when inflation returns null the stub is hidden.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if present and routed to onClick, which tells them apart
        // by view id.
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

        ImageButton previous = (ImageButton)findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // trackList is used without a null check here and in playTrack, so the layout must contain
        // R.id.recycler.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio270618.this);
        trackList.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet resolved.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info, title and refresh state saved by onSaveInstanceState. A
        // restored pendingTrackInfoItem means a fetch was interrupted, which affects the load age
        // chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingStart = false;

        // When the manager is not already busy, the expandability of the resource arrays decides
        // the path. An expandable playlist is loaded from the saved file with a maximum age of
        // DateUtils.DAY_IN_MILLIS (86,400,000 ms), or 0 when a track-info dialog was open or
        // pending. The result arrives later as a broadcast.
        if (!Audio270618_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio270618_track_types,
                    R.array.Audio270618_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Only expand the playlist once a day
                loadPlaylistIfStale((showingTrackInfo || gettingTrackInfo) ? 0l : DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that is not expandable is built at once from the file, title,
                // description and type arrays with the stored shuffle and repeat modes, and the
                // list is set up without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio270618.this);
                expander.id = "Audio270618/playlist_753850_674900_270618";
                Playlist.PlaylistExpander resourceExpander =
                        expander.withResources(Audio270618.this, R.array.Audio270618_track_files,
                                R.array.Audio270618_track_titles,
                                R.array.Audio270618_track_descriptions,
                                R.array.Audio270618_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                setupTrackList();
            }
        } else {
            // While the manager is busy, a fresh start recalculates expandability only to decide
            // whether the refresh item is shown; a recreated activity keeps the saved value. An
            // expansion in progress restarts the refresh animation, which waits for the menu if
            // needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio270618_track_types, R.array.Audio270618_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio270618_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even
        // before anything plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE tells applyToolbarColors to take the active color from the toolbar theme's
        // text color.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantDarkColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(vibrantDarkColor);
    }

    /**
     * Picks the active color, derives inactiveColor from it as a dimmed variant when a toolbar
     * theme resolves, and tints the controls. Play, pause, previous, next, the title and both time
     * texts get the active color. The shuffle and repeat indicators start in the inactive color
     * until updateShuffleIndicator and updateRepeatIndicator recolor them for the current modes.
     */
    private void applyToolbarColors(int defaultActiveColor) {
        if (defaultActiveColor == Color.WHITE) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = defaultActiveColor;
        }

        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getDimColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                dialog = createTrackInfoView();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = createGettingTrackInfoDialog();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private Dialog createTrackInfoView() {
        Dialog dialog;
        // The inflated view is kept in a field so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a recreated activity does
                        // not reopen a dialog the user closed.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
        dialog = builder.create();
        return dialog;
    }

    private Dialog createGettingTrackInfoDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling only acts while a task is running: it stops the task, forgets the
                // pending item and removes the dialog so a later request builds a new one.
                if (infoTask != null) {
                    infoTask.cancel(true);
                    infoTask = null;
                    pendingTrackInfoItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        });
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each optional section (artist, album, year, stream details,
        // description) is shown together with its heading and divider when its text is non-empty,
        // and all three are hidden otherwise. A missing title shows track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling earlier would be limited by the height the content
                            // had before layout.
                            scrollView.post(new Runnable() {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch, so every show of this
            // dialog, including one after recreation, begins a new lookup for
            // pendingTrackInfoItem.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For a live stream whose URL is the last one that gave no data, the basic
                    // info is shown right away without a network fetch. A null URL also takes this
                    // path.
                    if (isDifferentFromLastHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataFetched(ShoutcastInfo result) {
                                showTrackInfo(item, result);
                            }
                        };
                        MetadataFetchTask downloader = new MetadataFetchTask(listener);
                        infoTask = downloader;
                        downloader.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // Tag results are moved to the main thread through uiHandler, where the
                    // progress dialog is removed, the trackInfo fields are filled and the info
                    // dialog is shown. Task state is cleared before posting so a new request can
                    // start at once.
                    TrackInfoTask.Listener fetchListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A file that cannot be read gives empty tags.
                            final TrackInfo tags = info != null ? info : TrackInfo.empty();
                            final String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // An empty embedded title falls back to the playlist
                                        // item's title. The stream-details section is emptied
                                        // because files have none.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened from the APK. A non-empty playlist folder is
                    // prefixed, so folder "audio" and URL "a.mp3" open "audio/a.mp3". If openFd
                    // fails, the basic item info is shown instead of tags.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fetchListener);
                        infoTask = assetTask;
                        try {
                            String url = item.url;
                            String folder = playlist.folder;
                            if (folder != null && ! "".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything that is not an asset is read from its URL by
                        // RemoteTrackInfoTask, using the same listener as the asset path.
                        RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(fetchListener);
                        infoTask = urlTask;
                        urlTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item, for example after cancellation raced with this call, the
                // dialog is closed and an empty info dialog is shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showTrackInfo(AudioItem.empty(), ShoutcastInfo.empty());
                        }
                    });
                }
            }
        }
    }

    private boolean isDifferentFromLastHtml(String html) {
        // True only for a non-null URL that differs from the last one that gave no metadata.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Fills the info fields from a stream result and shows the dialog on the main thread. A song
     * title found in the result is added below the item title after a blank line. The details give
     * online or offline status from status != 0, then listeners, peak, maximum and bitrate, one
     * per line. Artist, album and year are blanked for streams.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // The result is compared with ShoutcastInfo.empty() by reference, so only that
                    // value or null is treated as "no metadata"; in that case the URL is stored in
                    // lastBadHtml so a later request skips the fetch.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (result == null || result == ShoutcastInfo.empty()) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon, or removed from the menu
        // when shareActionVisible is false.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only for expandable playlists. If an animation
        // was asked for before the menu existed, it starts now that the item is present.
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
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so after the mode changes the event still
            // reaches the superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // The share text prefers the service's now-playing text when it is prepared,
                // skipping the no_track placeholder, and adds the current item's URL. Otherwise it
                // uses the playlist's current item through buildNowPlayingText. If both are empty,
                // it says the user is listening to the app itself.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String value = audioService.getNowPlayingText();
                    if (value != null && value.length() > 0 &&
                            !value.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, value);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(item);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is stored before expansion, so setupTrackList can return the
                // list to the same row once the new playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent using the action the service reports, so
                    // the service handles it even if the binding is later dropped.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = null;
                ShuffleMode shuffle = loadShuffleMode();
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                SubMenu subSubMenu = subMenu;
                MenuItem menuItem = null;
                switch (loadRepeatMode()) {
                    case OFF:
                        menuItem = subSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        menuItem = subSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = subSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = subSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws if the stored string is not a
     * RepeatMode name. The playlist, service and OFF fallbacks are used only when no preferences
     * object is returned.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the same
     * fallback order.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local playlist, shuffling it when turning shuffle on, then to the
     * service's playlist. The service playlist is reshuffled only when there is no local playlist
     * or their orders differ after the local shuffle, so a list already in the local order is left
     * as it is. The mode is then stored with a synchronous commit and announced when a message is
     * given.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                //noinspection ResourceType
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SEQUENTIAL, and any other value, sets the shuffle icon in the inactive color.
            // SHUFFLE only switches the tint to active and keeps whatever icon is already shown.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service and the local playlist separately, is shown on the
     * indicator, and is stored under REPEAT_MODE so onPrepareOptionsMenu and the indicator cycle
     * read the same value.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                //noinspection ResourceType
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
            // active color; OFF uses the plain icon in the inactive color. In ALL_TRACKS the
            // second setColorFilter replaces the first, so the active color is what shows.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start, so a preference changed elsewhere applies
        // when the activity comes back.
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to the music play service
            Intent intent = new Intent("com.lantevel.lagutiktok.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The playback, ringtone and playlist-manager receivers are registered on start and
        // unregistered in onStop, so broadcasts are handled only while the activity is visible.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantevel.lagutiktok.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the new connection arrives. Because onStop keeps audioService, the seek bar
        // reflects the last known service until onServiceConnected updates it again.
        updateSeekBar();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the pending request type. When the first result is granted the sound
        // is set for pendingItemId; a denial does nothing more. Either way the pending pair is
        // cleared after the switch.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, granted access continues with the
        // storage-permission step for the remembered request, and refused access drops it.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemId != -1) {
                    requestSaveWithPermission(pendingRequestType, pendingItemId);
                }
            } else {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the first fully visible row (-1 becomes 0), the playlist's player state and its
     * current index in the activity's own preferences. setupTrackList reads listIndex back to
     * scroll there.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    //noinspection ResourceType
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it survives both recreation and a later
        // refresh.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-check the manager on restart: an EXPANDED status expands
        // again, and a SAVED status reloads the file if it is older than one day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio270618_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match the ones onCreate reads, including "LastBad7Html". The scroll
        // position is captured only while the info dialog is showing; otherwise the last stored
        // value is saved.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so a job in progress is not overlapped.
        if (playlistExpandable && !Audio270618_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if a bind was made or requested and resets both flags, so onStart binds again.
        // The receivers are removed, and the cached title and seek-bar views are cleared so they
        // are looked up again next time.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running metadata task is cancelled, and the pending item and service reference are
        // dropped along with the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", index);
                    intent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to it.
                // Otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE using the stored mode, and
                // a toast confirms the new state.
                ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. From
                // ONE_TRACK, for example, it stores ALL_TRACKS and shows repeating_all_songs.
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the track index set in onCreateItemContextMenu. -1 means the item did not come
        // from that menu.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Shares the selected row's text, falling back to the app name when the item gives
                // nothing. No share intent is started when the playlist or item is missing.
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        String nowPlaying = "";
                        if (playlist != null) {
                            AudioItem selectedItem = null;
                            selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String value = buildNowPlayingText(selectedItem);
                                if (value.length() != 0) {
                                    nowPlaying = value;
                                }
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        // Setting the pending item before showDialog matters: onPrepareDialog
                        // reads it to start the fetch.
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    // Each sound type first needs write-settings access where required, then
                    // storage permission; both paths resume the request from the pending fields.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;

                case GROUP_TRACK_PAUSE:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing; any other row is ignored.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_TRACK_PLAY_NOW:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_TRACK_RESUME:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_TRACK_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_TRACK_REWIND:
                    // Rewind seeks the service to 0 when the row is the track now playing, and
                    // resets the stored progress in the cache when the cache service is connected.
                    // The list is redrawn only if one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloadable, non-live items are downloaded either through the connected cache
                // service or, when none is connected, by sending a DOWNLOAD intent with FROM_URI
                // and AUTOPLAY to AudioCacheService. The download-only case below differs only in
                // AUTOPLAY being false.
                case GROUP_OFFLINE_DOWNLOAD_AUTOPLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case GROUP_OFFLINE_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_OFFLINE_REMOVE:
                    // Cancelling a download needs the connected cache service. Deleting, below,
                    // falls back to a DELETE intent when it is not connected.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case GROUP_OFFLINE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Groups not listed here go straight to the superclass's result instead of
                    // being marked handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service exists, a local playlist exists and the service's playlist is
        // the same playlist; the seek bar, receivers and transport buttons all depend on this
        // check.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String url) {
        // True only when the cache service is connected, the URL is non-empty and the file at the
        // service's path for that URL exists.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist matches the old local playlist, the new one is handed over as
        // is. If it is a different playlist, nothing changes. Otherwise the service's current
        // track is kept: its index is reused when that slot still holds the current item, else the
        // item is searched by value and then by URL, and a valid index is applied. The player
        // state is copied before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetState();
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The playlist is handed to the manager through the static setCurrentPlaylist, not in the
     * intent; only the file name goes in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantevel.lagutiktok.Audio270618.PlaylistManager.action.SAVE", null,
                this, Audio270618_PlaylistManager.class);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio270618_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks up the seek bar again on every call and enables it only while the service plays this
     * playlist. When prepared it sets max to the duration, shows position and total (-1 shows
     * "0:00"), restarts the progress loop if playing, and refreshes the title when titleView has
     * been cleared. User drags seek only while this playlist is still the one playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is shown, and pause only when the service is playing this
        // playlist.
        boolean active = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist, passing the file and the maximum age. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.lantevel.lagutiktok.Audio270618.PlaylistManager.action.LOAD", null,
                this, Audio270618_PlaylistManager.class);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setupTrackList() {
        if (trackList != null) {
            // The first call creates the adapter with this activity as its listener, and later
            // calls only swap its playlist.
            if (trackList.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270618);
                trackList.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // The pending start plays track 0 only when the service is stopped, or paused on a
            // different playlist; in every case it is consumed once the service exists.
            if (pendingStart) {
                if (playlist != null && audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    pendingStart = false;
                }
            }
        }
    }

    /**
     * Selects the index, then fetches the item from the adapter; an index with no item stops here.
     * Otherwise it hands the playlist to the service and sends PLAY with TRACK_INDEX. titleView is
     * cleared so updateSeekBar shows the new title. Without a live binding it binds again with the
     * same intent, and the connection callback then updates the seek bar.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE );
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The playlist passed through setCurrentPlaylist carries only the id, source, modes and class
     * name, while the resource ids of files, titles, descriptions and types go in the intent along
     * with the file name and SAVE_AFTER_EXPANDING. The outcome returns as PLAYLIST_EXPANDED or an
     * ERROR broadcast, both of which stop the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantevel.lagutiktok.Audio270618.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio270618_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio270618.this);
        expander.id = "Audio270618/playlist_753850_674900_270618";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio270618_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270618_track_files);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270618_track_titles);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270618_track_descriptions);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270618_track_types);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view. If the menu has not been created yet, it sets
        // startProgressWhenReady instead, and onCreateOptionsMenu starts the animation later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings cache records in line with the playlist and player in the background. The activity
     * field must be set before execute, since doInBackground reads the playlist and both services
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio270618 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Cache availability and the download queue are read once per run, so a preference
                // change during the loop takes effect on the next run.
                boolean cacheAvailable = CachePreferences.isCacheEnabled();
                boolean downloadQueueEnabled = CachePreferences.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(). No track in this list then counts as now playing, so any
                    // PLAYING or STREAMING record here is reset to STOPPED.
                    AudioItem currentItem = (samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    // Checking isCancelled each time round lets onStop's cancel end the loop
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            boolean sameAsNowPlaying = playlistItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Clear the downloaded flag when the cached file is no longer available
                                if (cacheItem.downloaded && !(cacheAvailable && activity.cachedFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                // Start download if necessary
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With the queue enabled, downloads of queued, downloadable,
                                // non-live items are started without autoplay. A record left in
                                // PLAYING or STREAMING for a track that is no longer now playing
                                // becomes STOPPED; for example, after the service moves from row 2
                                // to row 3, row 2's PLAYING record is stopped.
                                if (downloadQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameAsNowPlaying) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The record of the track now playing follows the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped service
                            // leaves it unchanged.
                            if (samePlaylist && sameAsNowPlaying) {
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
                    // With no service connected, only the downloaded flag is checked against the
                    // files; play states are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Clear the downloaded flag when the cached file is no longer available
                                if (cacheItem.downloaded && !(cacheAvailable && activity.cachedFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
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

    /**
     * Every broadcast is ignored while the service is playing another playlist, so another
     * screen's player cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.lantevel.lagutiktok.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.lantevel.lagutiktok.extra.STATE");
                    intent.getIntExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
                    // valueOf expects the STATE extra to be a PlayerState name, and the switch
                    // then sets the buttons, blink and seek bar for that state before the list is
                    // redrawn.
                    AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(state);
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // Playing goes through updateSeekBar, which sets the duration and
                            // restarts the once-a-second progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is cleared unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.lantevel.lagutiktok.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.lantevel.lagutiktok.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text shows no_track. When the service is stopped and the
                    // title is not already the placeholder, the text is blanked instead.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlayerState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlayerState.Stopped &&
                                (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                    setTitleText(nowPlaying);
                } else if (!"com.lantevel.lagutiktok.broadcast.TRACK_CHANGED".equals(action)
                        && "com.lantevel.lagutiktok.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, gets the stored modes, is synced into the service and rebuilt into the list. A failed
     * load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: a service without a playlist counts as
                // the same. The && also ensures audioService is non-null when this is true, which
                // the handover below relies on.
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist temporaryPlaylist = Audio270618_PlaylistManager.getCurrentPlaylist();
                if (temporaryPlaylist != null) {
                    playlist = temporaryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded playlist is saved again straight away; the expanded case below does
                    // not do this, since expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        // A service that is paused on this playlist starts the blink, so the state
                        // shows without waiting for a broadcast.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist temporaryPlaylist = Audio270618_PlaylistManager.getCurrentPlaylist();
                if (temporaryPlaylist != null) {
                    playlist = temporaryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not a playlist came back with the
                // broadcast.
                stopRefreshAnimation();
            } else if ("com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf expects a PlaylistStatus name. Only ERROR_EXPANDING has a visible
                    // effect, stopping the refresh animation.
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
     * Registered in onStart for the ringtone-set and error broadcasts; neither branch changes the
     * activity's state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lantevel.lagutiktok.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
