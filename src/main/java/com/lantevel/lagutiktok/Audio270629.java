/*
 * Lists a fixed set of audio tracks from resource arrays, plays them through a bound AudioService,
 * and handles per-track context actions such as setting a ringtone, notification or alarm sound,
 * sharing, showing track info and driving cache downloads. onCreate either builds the Playlist
 * straight from the arrays or asks Audio270629_PlaylistManager to load or expand it; the manager
 * answers with broadcasts, and PlaylistManagerReceiver turns them into a new playlist that is
 * reconciled with the one the service holds. onStart binds the service and registers the
 * receivers, and onStop reverses both, so updates from AudioServiceReceiver only arrive between
 * those two calls. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * activity's and the service's playlists on every change. Track info uses two managed dialogs:
 * preparing the progress dialog starts a background fetch, whose result fills the trackInfo fields
 * and opens the info dialog.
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

public class Audio270629 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Passed as the FILENAME extra on every load, save and expand request, so the manager service
     * reads and writes one playlist file for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio270629_playlist.json";
    /**
     * Handed to the cache service through switchCache as soon as the cache connection comes up,
     * selecting the cache record file the service works on.
     */
    private static final String CACHE_FILENAME = "Audio270629_cache.dat";
    /**
     * Ids for the managed dialogs built in onCreateDialog. Showing GET_TRACK_INFO_DIALOG, the
     * progress dialog, makes onPrepareDialog start the metadata fetch; TRACK_INFO_DIALOG displays
     * whatever the fetch left in the trackInfo fields.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the info dialog is on screen. It survives recreation through instance state, and
     * onCreate then passes a max age of 0 when loading the playlist. The dialog's OK button and
     * its cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Text for each section of the info dialog. onPrepareDialog hides a heading, divider and text
     * together whenever the matching field is null or empty, so setting a field to "" removes that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured from the live ScrollView in onSaveInstanceState
     * and reapplied by a posted scrollTo when the dialog is prepared; each fresh result resets it
     * to 0.
     */
    int trackInfoScrollY;
    /**
     * The fetch in flight, if any. Cancelling the progress dialog and onDestroy both cancel it,
     * and each result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. onSaveInstanceState stores it as "GettingTrackInfo", so a
     * recreated activity knows a fetch was under way and loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URL of the last live stream whose metadata fetch reported an error. hasChangedHtml compares
     * against it, so a repeat request for that URL shows the basic info without fetching. volatile
     * makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private boolean retainingInstance;
    /**
     * Whether the track arrays need expanding by the playlist manager. When true, the playlist
     * comes from the saved file or an expansion, the refresh menu item is kept, and the playlist
     * is saved in onStop.
     */
    private boolean playlistExpandable;
    private Audio270629.CacheSyncTask cacheSyncTask;
    /**
     * When true, the next updateRecyclerAdapter or service connection starts track 0; both reset
     * it after acting on it, and onCreate clears it.
     */
    private boolean refreshPending;
    /**
     * Remembers a showRefreshItem call made before the options menu existed, so
     * onCreateOptionsMenu can expand the refresh action once the item is found. It is also kept
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * The activity's playlist. It can be replaced by the service's own instance in
     * onServiceConnected when both are the same playlist, or by the manager's current playlist
     * when a load or expansion broadcast arrives.
     */
    private Playlist playlist;
    private CacheServiceHandle cacheLoader;
    /**
     * -1 means not yet set; onCreate then fills it from AppUtils.getAppNameId, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Sound request parked across permission prompts: pendingType is a context-menu group (1
     * ringtone, 2 notification, 3 alarm) and pendingIndex a track index, both -1 when nothing
     * waits. Each prompt outcome either replays the request or resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode changes replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Placeholder tints until applyThemeColors computes real ones in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback, serviceStarting between bindService and that
     * callback. onStart binds only when both are false and onStop unbinds when either is true, so
     * each bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Per-action switches checked both when building and when handling the track context menu;
     * showShareItem decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each blinkController tick flips currentTimeView between visible and invisible while playback
     * is paused; stopBlinking stops the ticks and then forces the view visible, so the time never
     * stays hidden.
     */
    private boolean blinkOn = false;
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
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
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity, the
     * main thread; fetch results pass through it before touching views or dialogs.
     */
    private final Handler mainHandler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Rotation read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Refreshes the seek bar and elapsed time from the service, then reschedules itself after 1000
     * ms only while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
    /**
     * On connect the activity takes the service object, refreshes the controls and blinks the time
     * if paused, then reconciles playlists: a service with no tracks gets this activity's
     * playlist, and a service holding the same playlist lends its instance to the activity and the
     * list adapter, so both sides share one object and its current index. A different non-empty
     * playlist in the service is left as it is.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The cast assumes the bound service returns a ServiceBinder holding a reference to
            // itself.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateProgressUi();

            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist localPlaylist = audioService.getPlaylist();

                if (localPlaylist == null || localPlaylist.size() == 0) {
                    // Autoplay is turned off so handing over the playlist does not start playback
                    // by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(localPlaylist)) {
                    playlist = localPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(localPlaylist);
                    }
                }

                // A refresh that was waiting for the service starts from the first track now that
                // a service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are repainted from the saved preferences, not from the service's
            // playlist.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Mirrors playerConnection for the cache service: once connected it selects this screen's
     * cache file, and on disconnect both the flag and cacheLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Builds the share text for a track. For example, title "Song", artist "Artist" and album
     * "Album" give "Song (Artist, Album)" inside the listening_to string. Remote items also get
     * their URI appended. Without a title the URI alone is used, and with neither, or for a
     * null item, "" is returned.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    // Example: with no artist, album "Album" and year "2001", the title "Song"
                    // becomes "Song (Album, 2001)".
                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;
                }
            } else {
                String dataSource = item.url;

                if (dataSource != null && dataSource.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        }

        // Empty text yields "" rather than a bare listening_to string, which lets callers
        // substitute the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Checks the storage write permission before setting a sound. type is the context-menu group
     * and doubles as the permission request code, which is how onRequestPermissionsResult knows
     * which sound to set. Group 3 maps to sound type 4 because getSoundTypeName and
     * SetRingtoneService use 1, 2 and 4. Example: an alarm for track 5 with permission already
     * granted calls setSoundFromTrack(5, 4) and clears the pending pair.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the user sees an explanation first, and the system prompt
            // follows only after OK; otherwise the prompt appears at once and the pending pair
            // waits for onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingType still equals type here, so the request code is the
                                // group number.
                                ActivityCompat.requestPermissions(Audio270629.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setSoundFromTrack(position, 1);
                    break;
                case 2:
                    setSoundFromTrack(position, 2);
                    break;
                case 3:
                    setSoundFromTrack(position, 4);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the playlist file, passing maxAge as MAX_AGE_MILLISECS. The
     * reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the
     * receiver expand the playlist from resources instead.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.lantevel.lagutiktok.Audio270629.PlaylistManager.action.LOAD", null, this, Audio270629_PlaylistManager.class);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step for live streams and for failed fetches. It clears the task and pending item at
     * once, then on the main thread closes the progress dialog, fills the fields and opens the
     * info dialog. Artist, album and year are blanked, so only title, stream status and
     * description can show.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    // A null result and the shared empty instance, compared by identity, both mean
                    // no metadata and leave just the item title. Otherwise a song title goes under
                    // the item title: item "Radio" with song "Live Set" gives "Radio", two line
                    // separators, then "Live Set".
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is shown as offline; any other value is shown as
                        // online.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasChangedHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes reset the
     * shuffle drawable and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, persists it under
     * PLAYLIST_MODE and optionally toasts. The activity list is shuffled first, and the service
     * list only when the activity has no playlist or hasSameOrder reports a different order; when
     * both hold the same instance, as after onServiceConnected, this keeps it from being shuffled
     * twice.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // Mode 0 is MODE_PRIVATE. This is the preferences file that getSavedShuffleMode and
        // getSavedRepeatMode read, and commit writes it before returning, so a read right after
        // sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * plain icon; both active modes end tinted with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist, repaints the indicator and
     * persists it under REPEAT_MODE; a null or empty toastText, as the options menu passes, shows
     * nothing.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by its which argument;
     * back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this activity's
     * playlist; in every other case the play button shows. Both buttons are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = false;

        if (playing) {
            playingCurrentPlaylist = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URL or for the URL recorded as failing. Example: after onError for
     * URL "u", the next info request for "u" skips the fetch and shows only the title.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * On API 23 and above, changing system sounds needs the write-settings grant, which only the
     * system settings screen can give. OK opens that screen for this package with request code 50,
     * and onActivityResult re-checks and replays the parked request; Cancel or back clears it.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lantevel.lagutiktok"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    // Carries the service's current track over into a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.resetState();

                // If the service still holds the activity's previous playlist, the new one
                // replaces it without index work. If it holds some other list that isSamePlaylist
                // does not match to the new one, the method returns and the service keeps its own
                // list and state.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service playlist's index is trusted only when its item is the one the
                    // service reports as current; otherwise the current item is looked up in the
                    // new list, first as an item and then by URL. Example: index -1 with current
                    // item X, which sits at 5 in the new list, gives 5; if X is not found the
                    // index stays -1 and is applied only if isValidIndex accepts it.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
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
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex is reset each time a playlist is handed to the service. Every
            // setPlaylist call in this class is followed by the same reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; otherwise replaces the text of the shared toast and shows
     * it.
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
     * swatchColor -1 means no swatch: activeColor then comes from the text color of the toolbar
     * theme when that theme resolves, else the previous value stays. inactiveColor is a dimmed
     * form of activeColor in the same theme. Transport buttons, title and times get the active
     * tint; shuffle and repeat start dim and are repainted by their update methods.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarIndex != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarIndex));
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int toolbarIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarIndex != 0) {
            inactiveColor = ThemeUtils.getDimColor(ThemeUtils.getThemedContext(this, toolbarIndex), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);

        if (trackView != null) {
            trackView.setTextColor(activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);

        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Validates everything before handing off: external storage must be mounted, the playlist and
     * item must exist, live streams are refused, and a ringtone (type 1) needs a phone radio while
     * notification and alarm sounds do not. The item, the playlist folder and the type go to
     * SetRingtoneService; each failure shows its own long toast instead.
     */
    private void setSoundFromTrack(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneRadio() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor, then reads the item through the adapter; with no item or no
     * connected service nothing starts. Otherwise the playlist is handed over without autoplay and
     * an explicit play intent with TRACK_INDEX starts the track. titleView is reset so the next
     * updateProgressUi, which sets the title only when titleView is null, shows the new track's
     * text.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;

                // If the connection dropped, binding again with the same intent brings back the
                // connection callback, which refreshes the UI once connected.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to display names and throws IllegalArgumentException for any
     * other type; every caller here passes one of those three.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;

        switch (type) {
            case 1:
                soundTypeName = getString(R.string.ringtone);
                break;
            case 2:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundTypeName;
    }

    /**
     * statusText is kept so it survives recreation and so the Stopped and now-playing handlers can
     * tell the no_track placeholder from real text.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts a fresh expansion of the track arrays. An expander carrying the id, saved modes and
     * class name is built and published through the manager's static setCurrentPlaylist before the
     * EXPAND intent goes out; the intent carries the four resource array ids and asks the manager
     * to save after expanding. The refresh progress stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantevel.lagutiktok.Audio270629.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270629_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio270629/playlist_753850_674900_270629";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio270629_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270629_track_files);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270629_track_titles);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270629_track_descriptions);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270629_track_types);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use and swapping its playlist
     * afterwards, then scrolls to the row saved as listIndex, 0 when none. A pending refresh
     * starts track 0 only if the service is stopped, or paused on another playlist; the local
     * newPlaylist is true when the service already holds the same playlist, so a paused session of
     * it is left alone.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270629);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();

                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                Playlist localPlaylist = audioService.getPlaylist();
                boolean newPlaylist = playlist.isSamePlaylist(localPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !newPlaylist)) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is missing; valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name. The chain through the
     * playlist and the service runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode playerMode = null;
        SharedPreferences prefs = getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", 0);

        if (prefs != null) {
            playerMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (playerMode == null) {
            if (playlist != null) {
                playerMode = playlist.repeatMode;
            } else if (audioService != null) {
                playerMode = audioService.getRepeatMode();
            } else {
                playerMode = Playlist.RepeatMode.OFF;
            }
        }

        return playerMode;
    }

    /**
     * Same scheme as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, so on first
     * launch it returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode playerMode = null;
        SharedPreferences prefs = getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", 0);

        if (prefs != null) {
            playerMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playerMode == null) {
            if (playlist != null) {
                playerMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playerMode = audioService.getShuffleMode();
            } else {
                playerMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playerMode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's player state and current index, in this activity's own preferences, separate from
     * the mode preferences. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whatever its playback state;
     * most control and broadcast handling depends on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 no runtime grant exists, so writing settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also true when no TelephonyManager is available; false only when the device reports
     * PHONE_TYPE_NONE, which keeps the ringtone entry out of the menu and makes setSoundFromTrack
     * refuse type 1.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view while the manager works. Before onCreateOptionsMenu
     * has found the item, the request is parked in startProgressWhenReady.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any parked request, so a later menu creation does not show progress again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop drops it. The bar is enabled only
     * while the service holds this playlist; once the service is prepared it gets the duration as
     * max, the current position and both time labels, and the progress loop is scheduled if
     * playing. The listener seeks only on user drags while the playlist is current, but the time
     * label follows a user drag either way.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Title text comes from the service only when no title view is cached, which
                    // playTrackAt and onStop arrange by clearing it.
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
                    // An unprepared service leaves the bar at 0 with its previous max.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Buttons follow the service's playing flag, and updatePlayPauseButtons re-checks
                // that this playlist is current.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager saves the playlist that setCurrentPlaylist last published, so the playlist is
     * published before the SAVE intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.lantevel.lagutiktok.Audio270629.PlaylistManager.action.SAVE", null, this, Audio270629_PlaylistManager.class);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio270629_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected decodes. Track info is offered only for a non-null item, and the
     * ringtone entry also requires a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Screen title reported for analytics; onItemClick and the play paths also call it.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270629_activity_title);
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

    /**
     * Checked with the shared static themeHelper.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now holds, the parked sound request goes on to the storage check; otherwise it is
     * discarded. The result code is not read because the grant itself is re-checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts at the playlist's current index, or 0 with
     * no playlist. Prev and next go to the service when it holds this playlist; otherwise they
     * only move the local cursor and redraw the rows, without starting playback. Shuffle toggles
     * the saved mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // The action and target class come from the service itself, so startService
                    // delivers the intent to the running service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    // audioService is non-null here because isPlayingCurrentPlaylist already
                    // checked it.
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Groups 1 to 3 check the write-settings grant first and the storage permission second. Group
     * 4 shares the describeItem text, falling back to the app name. Group 6 opens the progress
     * dialog, whose preparation starts the fetch. Groups 11 to 19 drive the cache and player:
     * download with or without autoplay, cancel, play, pause, stop, rewind and delete, using the
     * bound cache service when there is one and an intent to AudioCacheService otherwise. Other
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // Item ids carry the track index and group ids carry the action, as set up in
        // onCreateItemContextMenu. An id of -1 goes to the superclass.
        int indexPosition = item.getItemId();

        if (indexPosition != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, indexPosition);
                        } else {
                            requestWriteSettingsPermission(1, indexPosition);
                        }
                    }

                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, indexPosition);
                        } else {
                            requestWriteSettingsPermission(2, indexPosition);
                        }
                    }

                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, indexPosition);
                        } else {
                            requestWriteSettingsPermission(3, indexPosition);
                        }
                    }

                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(indexPosition);

                            if (audioItem != null) {
                                String nowListening = describeItem(audioItem);

                                if (nowListening.length() == 0) {
                                    // Used when describeItem gives "", so the shared text is never
                                    // empty.
                                    nowListening = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowListening);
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
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(indexPosition);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is parked before showDialog, because onPrepareDialog reads
                            // pendingTrackInfoItem to decide what to fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }

                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(indexPosition);

                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(indexPosition);

                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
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
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(indexPosition);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }

                    break;
                case 14:
                    playTrackAt(indexPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(indexPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    boolean playingCurrent = false;

                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service holds; otherwise the selection is still reported as
                        // handled.
                        playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(indexPosition);
                    }

                    if (playingCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                case 17:
                    boolean stoppingCurrent = false;

                    if (audioService != null && playlist != null) {
                        stoppingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(indexPosition);
                    }

                    if (stoppingCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Rewind seeks the service to 0 only for the current track; in both cases
                        // the cached progress for the row's URI is reset to 0 when the cache
                        // service is bound, and the rows are redrawn only if something changed.
                        boolean rewindingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(indexPosition);
                        boolean deleted = false;

                        if (rewindingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String uri = playlist.getUri(indexPosition);
                                cacheService.setProgress(uri, 0);
                            }

                            deleted = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(indexPosition);
                            cacheService.setProgress(uri, 0);
                            deleted = true;
                        }

                        if (deleted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(indexPosition);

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
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Order matters: controls are inflated and wired, the list is set up and saved state restored
     * before a playlist source is chosen, since the restored flags feed that choice. If the
     * manager is not loading, an expandable playlist is loaded from file with a max age of
     * 86400000 ms, 24 hours, or 0 when track info was showing or being fetched; a plain playlist
     * is built from the arrays and shown at once. If the manager is already loading, no request is
     * sent and the result arrives through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio270629_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it.
            musicControlsStub.setInflatedId(-1);
            View controlView = musicControlsStub.inflate();

            if (controlView == null) {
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameId(this);
        }

        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match onSaveInstanceState exactly, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }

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

        refreshPending = false;

        if (!Audio270629_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio270629_track_types, R.array.Audio270629_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000;

                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio270629/playlist_753850_674900_270629";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio270629_track_files, R.array.Audio270629_track_titles, R.array.Audio270629_track_descriptions, R.array.Audio270629_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getSavedShuffleMode();
                playlistExpander.repeatMode = getSavedRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                updateRecyclerAdapter();
            }
        } else {
            // With no saved state the expandable check is redone so the refresh item matches the
            // arrays; the refresh progress is shown again if an expansion is still running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio270629_track_types, R.array.Audio270629_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio270629_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for colors from the toolbar theme, since no swatch is known yet.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, with onPrepareDialog
     * run before each showing. The info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its fields. The progress dialog is removed after each fetch,
     * so it is rebuilt and its preparation starts a new fetch each time.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog alertDialog;

        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                alertDialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts and forgets a fetch that is still running; with no
                        // task the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                alertDialog = dialog;
                break;
            default:
                alertDialog = super.onCreateDialog(dialogId);
                break;
        }

        return alertDialog;
    }

    /**
     * Share is forced into the action bar with its icon, or removed when showShareItem is false.
     * The refresh item is kept only when needRefreshAction is set, and its reference is stored so
     * showRefreshItem can expand it; a parked progress request is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Most items apply a mode or send a service action. Share prefers the service's now-playing
     * text while it is prepared, skipping the no_track placeholder and adding the current item's
     * URL, then falls back to describing the playlist's current item, then to the app name.
     * Refresh saves the scroll position first so the list returns there after expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            String nowListeningTo = "";

            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowListeningTo = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.hasUrl()) {
                    if (nowListeningTo.length() > 0) {
                        nowListeningTo += " ";
                    }

                    nowListeningTo += currentItem.url;
                }
            } else if (playlist != null) {
                int index = playlist.getCurrentIndex();

                if (index != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowListeningTo = describeItem(audioItem);
                }
            }

            if (nowListeningTo.length() == 0) {
                nowListeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            handled = true;
        } else if (itemId == R.id.refresh) {
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saving here keeps the scroll row and current track even when onStop is never reached.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog this fills the title, using track_has_no_title when it is empty, and
     * shows or hides each section from its field. For the progress dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleLabelView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (trackInfoTitleLabelView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoTitleLabelView.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleLabelView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // scrollTo is posted so it runs after layout has given the ScrollView its
                        // content height.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == GET_TRACK_INFO_DIALOG) {
            // The progress dialog starts the fetch for pendingTrackInfoItem. Live streams use
            // MetadataFetchTask, assets use AssetTrackInfoTask and other items use RemoteTrackInfoTask. Each
            // path ends by removing this dialog and showing the info dialog.
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Metadata is fetched only for a URL that has not failed before; a known bad
                    // URL goes straight to the basic info.
                    if (hasChangedHtml(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public final void onMetadataFetched(ShoutcastInfo result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // The failing URL is recorded for hasChangedHtml.
                                lastBadHtml = url;
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            if (info != null) {
                                // TrackInfo carries no description, so null is passed and the
                                // item's own description is shown.
                                onTrackInfoLoaded(info.artist, info.album, info.year, null);
                            } else {
                                onTrackInfoFailed();
                            }
                        }

                        public final void onTrackInfoLoaded(final String artist, final String album, final String year, final String description) {
                            // Posting to mainHandler runs the view and dialog work on the main
                            // thread whatever thread calls the listener.
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";

                                        // An empty or null fetched description falls back to the
                                        // item's description.
                                        if (description == null || description.length() <= 0) {
                                            trackInfoDescription = audioItem.description;
                                        } else {
                                            trackInfoDescription = description;
                                        }

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                    }
                                });
                            }
                        }

                        public final void onTrackInfoFailed() {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String trackUri = audioItem.url;
                            String audioFolder = playlist.folder;

                            // Example: folder "audio" and URL "a.mp3" open "audio/a.mp3"; with a
                            // null or empty folder the URL is used as it is.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                trackUri = audioFolder + "/" + trackUri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(trackUri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubMenu;

        if (shuffleItem != null) {
            shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null) {
                shuffleMode = getSavedShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = shuffleSubMenu.findItem(shuffleItemId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null) {
                repeatMode = getSavedRepeatMode();
                int repeatItemId;

                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                repeatItem = repeatSubMenu.findItem(repeatItemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission, and code 3 becomes sound type 4 for
     * the alarm. A denial only clears the parked request, which is cleared after every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingIndex, 1);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingIndex, 2);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingIndex, 4);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Only an expandable playlist needs work on return: a playlist the manager last left EXPANDED
     * is expanded again, and a SAVED one is reloaded with the 86400000 ms limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio270629_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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

    /**
     * Marks that a configuration-change instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view and written only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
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

    /**
     * BIND_AUTO_CREATE creates the service when needed, and the START action with PLAYER_TYPE 0
     * goes with the bind. Each receiver is registered only when its field is null, and onStop
     * unregisters and nulls each, so registrations stay paired. updateProgressUi runs now and
     * again once the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.lantevel.lagutiktok.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateProgressUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels any cache sync,
     * unbinds, unregisters the receivers, and drops the cached title and seek bar views so they
     * are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio270629_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * The accentColor parameter shadows the field, so the field keeps its value and the parameter
     * drives the control tints. A swatch of -1 leaves the control bar background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout the base class inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lantevel.lagutiktok.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reply channel for the manager service. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's current playlist, apply the saved modes, reconcile it with the service and refresh
     * the list and indicators; only a load writes the file again, since the expansion was asked to
     * save by itself. PLAYLIST_NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist when
                // it had none or held the same one as the old activity playlist. playlistPlaying
                // becomes true only with a non-null audioService, which guards the later
                // dereference.
                boolean playlistPlaying = false;

                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
                        playlistPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist currentPlaylist = Audio270629_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylistToFile();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateProgressUi();

                    // Blinking resumes when the reloaded playlist is current and the service is
                    // paused.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = false;

                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
                        playlistPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist currentPlaylist = Audio270629_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion is done, so the refresh progress ends even when the manager had no
                // playlist to give.
                hideRefreshItem();
            } else if (!"com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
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

    /**
     * Every event is dropped unless the service holds this activity's playlist. STATE_CHANGED
     * adjusts buttons, blinking and time per state and then redraws the rows; POSITION_CHANGED
     * moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.lantevel.lagutiktok.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.lantevel.lagutiktok.extra.STATE");
                    intent.getIntExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);

                    // valueOf throws when the STATE extra is missing or not a PlayerState name.
                    switch (AudioService.PlayerState.valueOf(playbackState)) {
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                blinkController.start();
                            }

                            break;
                        case Playing:
                            // Playing restarts the progress loop through updateProgressUi.
                            updateProgressUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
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
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // Stopping clears real title text but keeps the no_track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }

                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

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

                    // Example: an empty text shows no_track; a real text arriving while the
                    // service is stopped and a non-placeholder title is shown becomes "" instead.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }

                    setTitleText(nowPlaying);
                } else if (!"com.lantevel.lagutiktok.broadcast.TRACK_CHANGED".equals(action)
                        && "com.lantevel.lagutiktok.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist on a background thread, then redraws the list if
     * any record changed. audio must be set before execute, since doInBackground reads it without
     * a check. With a service, play states are also corrected so only the service's current item
     * of this playlist keeps PLAYING or STREAMING. Cancellation is checked between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio270629 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatedPlaylist = false;

            if (audio.playlist != null && audio.cacheService != null) {
                boolean cacheAllowed = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isQueueEnabled();

                if (audio.audioService != null) {
                    boolean autoPlay = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in as
                    // current item, so no row counts as playing.
                    AudioItem currentItem = autoPlay ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = audio.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = audio.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean playingCurrent = audioItem.isSameAs(currentItem);

                            if (audio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);
                                boolean deleted = false;

                                if (cacheItem.downloaded) {
                                    // A record marked downloaded is reset when caching is off or
                                    // its file is gone. Example: with caching disabled, every
                                    // downloaded record is cleared, because exists is false before
                                    // any file is checked.
                                    boolean exists = cacheAllowed && audio.cacheService != null && uri != null && uri.length() > 0 && (new File(audio.cacheService.getFilePath(uri))).exists();

                                    if (!exists) {
                                        audio.cacheService.setDownloaded(uri, false);
                                        deleted = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are downloaded only while queueing is enabled, and
                                // never for live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            audio.cacheService.download(audioItem.url, false, false);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!autoPlay || !playingCurrent)) {
                                    audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    deleted = true;
                                }

                                if (deleted) {
                                    updatedPlaylist = true;
                                }
                            }

                            // The current item's status then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left as it is
                            // otherwise.
                            if (autoPlay && playingCurrent) {
                                if (audio.audioService.isPlaying()) {
                                    boolean streams = audio.audioService.isStreaming();

                                    if (streams) {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updatedPlaylist = true;
                                    } else {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updatedPlaylist = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updatedPlaylist = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the missing-file check runs.
                    int itemCount = audio.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = audio.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.url;

                            if (audio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean exists = cacheAllowed && audio.cacheService != null && uri != null && uri.length() > 0 && (new File(audio.cacheService.getFilePath(uri))).exists();

                                    if (!exists) {
                                        audio.cacheService.setDownloaded(uri, false);
                                        updatedPlaylist = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updatedPlaylist);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed here; the list is redrawn only for a true result from a task
            // that was not cancelled, while the list view still exists.
            Boolean doUpdates = (Boolean) result;

            if (!isCancelled() && doUpdates && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
