/*
 * Runs a music screen that lists a playlist in a RecyclerView and drives a bound AudioService
 * through play, pause, skip, seek, shuffle and repeat controls. The playlist is built from
 * resource arrays, or loaded and expanded by Audio284417_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * releases them. AudioServiceReceiver repaints the controls only while the service holds this
 * activity's playlist. Row context menus share a track, show its tags, or pass it to
 * SetRingtoneService after a write-settings then storage permission chain. Shuffle and repeat
 * choices persist in shared preferences and override a loaded playlist's modes.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import com.lantevel.lagutiktok.CacheItem.CacheState;

public class Audio284417 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Created once in the static initializer and consulted only by isParentReachable, which passes
     * it this activity and the theme name "material".
     */
    private static AndromoActivity.ParentChecker themeChecker;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it. The Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Whether the track arrays describe an expandable playlist, as decided by
     * Playlist.isExpandable. When true, the playlist comes from the manager service instead of
     * being built directly, onStop saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the playlist and the service are available, from
     * either setupList or the service connection, and the flag is then cleared so this happens
     * only once. onCreate resets it to false.
     */
    private boolean expandOnResume;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records a request to show refresh progress that was made before the refresh menu item
     * existed. onCreateOptionsMenu replays it once the item is found, and it survives recreation
     * through the instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
     * restored from the bundle, so the menu still matches after a rotation.
     */
    private boolean needRefreshAction;
    /**
     * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState while the
     * dialog shows and reapplied in onPrepareDialog, so a rotation keeps the reader's place in a
     * long description.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. showTrackInfo or the tag listener fills
     * them before showDialog(2), onPrepareDialog reads them, and they round-trip through the
     * instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3) and cleared when the
     * result arrives or the fetch is cancelled. Saving it as a parcelable makes onCreate pass a
     * zero max age to loadPlaylist after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running tag or metadata fetch, kept so that the progress dialog's cancel listener and
     * onDestroy can cancel it. Each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last live stream whose metadata lookup returned nothing. A handler-posted
     * runnable writes it, and preparing dialog 3 reads it, where isNewBadHtml uses it to skip a
     * repeat lookup of that exact url.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be visible. Both dismissal paths of dialog 2 clear
     * it, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After the service connects it may be replaced by the service's own
     * instance when isSamePlaylist matches, and from then on both names refer to one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound tracks a live connection. serviceStarted records that bindService has been
     * called, so onStart does not bind twice and onStop unbinds even before the connection
     * callback arrives.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    private AudioServiceReceiver audioServiceReceiver;
    private MenuItem refreshMenuItem;
    private ServiceConnection serviceConnection;
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and track index that wait on a permission,
     * with -1 in both meaning nothing is pending. Together they carry the request across the
     * settings screen and the runtime permission dialog.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Gates for the context menu entries. The constructor turns all four on, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Toggles the current-time label while playback is paused. It is started on Paused and
     * stopped, with the label forced visible, on Preparing, Stopped and Playing.
     */
    private BlinkController blinker;
    /**
     * View references looked up lazily on first use. onStop clears trackTitleView and seekBar so
     * they are found again, and playTrackAt clears trackTitleView so that the next updateSeekBar
     * refills the title from the service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Background pass that reconciles cache entries with the playlist. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHandle cacheLoader;
    /**
     * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast;
    /**
     * Colours for active and dimmed controls. Both start at the same fixed value until
     * applyThemeColors replaces them. The indicators use primary for an active mode and secondary
     * for an inactive one.
     */
    private int primaryColor;
    private int secondaryColor;
    private boolean shareMenuVisible;
    private boolean blinkVisible;
    /**
     * Holds -1 until onCreate fills it from AppUtils.getAppNameId. It is then passed to
     * AppUtils.getAppName for the fallback share text.
     */
    private int accentColor = -1;
    private int toolbarColor;
    /**
     * Created in the constructor, which runs on the main thread, so runnables posted from
     * background callbacks run on the UI thread.
     */
    private final Handler handler;
    /**
     * Rotation of the default display, captured in onCreate. It is -1 until then.
     */
    private int displayRotation;
    /**
     * Seek bar poller. Each run copies the service's position into the bar and the label, and it
     * schedules itself again a second later only while the service reports playing, so it ends by
     * itself after pause or stop.
     */
    private Runnable progressRunnable;
    /**
     * Set true in the static initializer.
     */
    private static boolean sFlag;

    /**
     * Pending permission fields start at -1 (nothing pending), the player type at STREAM, and both
     * service flags at false. The callbacks created here refer back to this instance through
     * Audio284417.this.
     */
    public Audio284417() {
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceStarted = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        // Runs on each connection and reconciles the two playlists. If the service already holds a
        // non-empty playlist that isSamePlaylist recognises, the activity adopts the service's
        // instance. If the service holds none or an empty one, it receives the activity's
        // playlist. If it holds a different non-empty playlist, neither side changes. Adopting or
        // handing over also zeroes startIndex and turns auto play off.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is the app's ServiceBinder, and the service instance is read through
                // its serviceReference.
                Audio284417.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio284417.this.serviceBound = true;
                // Refreshes the seek bar now, because updateSeekBar needs the service and onStart
                // could not reach it yet.
                Audio284417.this.updateSeekBar();
                // Restarts the paused-state blink for a service that was already paused when the
                // activity attached.
                if (Audio284417.this.audioService.getState() == AudioService.PlayerState.Paused && Audio284417.this.blinker != null) {
                    Audio284417.this.blinker.start();
                }
                if (Audio284417.this.playlist != null && Audio284417.this.audioService != null) {
                    final Playlist servicePlaylist = Audio284417.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio284417.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio284417.this.playlist = servicePlaylist;
                            // Every place that hands over or re-adopts a playlist zeroes
                            // startIndex and turns auto play off. Keep that pairing when adding
                            // new hand-over points.
                            Audio284417.this.audioService.startIndex = 0;
                            Audio284417.this.audioService.setAutoPlay(false);
                            // The adapter is pointed at the adopted instance too, so the rows and
                            // the service share one playlist object.
                            final AudioListAdapter audioListAdapter = (AudioListAdapter) Audio284417.this.recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service has no playlist or an empty one, so it is given the
                        // activity's playlist.
                        Audio284417.this.audioService.setPlaylist(Audio284417.this.playlist);
                        Audio284417.this.audioService.startIndex = 0;
                        Audio284417.this.audioService.setAutoPlay(false);
                    }
                    // A pending first-track play lands here when setupList ran before the service
                    // had connected.
                    if (Audio284417.this.expandOnResume) {
                        Audio284417.this.playTrackAt(0);
                        Audio284417.this.expandOnResume = false;
                    }
                }
                // The indicators are refreshed here because the mode getters can fall back to the
                // service's modes.
                Audio284417.this.updateShuffleIndicator(Audio284417.this.getShuffleMode());
                Audio284417.this.updateRepeatIndicator(Audio284417.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared. audioService keeps its last reference until onDestroy.
                Audio284417.this.serviceBound = false;
            }
        };
        this.cacheBound = false;
        // On connection, switchCache selects this screen's own cache data file,
        // Audio284417_cache.dat, before any cache calls are made.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio284417.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio284417.this.cacheBound = true;
                Audio284417.this.cacheService.switchCache("Audio284417_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Clears cacheBound and cacheLoader. cacheService keeps its last reference.
                Audio284417.this.cacheBound = false;
                Audio284417.this.cacheLoader = null;
            }
        };
        // Each tick flips blinkVisible and applies it. Starting from false, the first tick hides
        // the label with INVISIBLE (4), which keeps its space so the layout does not shift, the
        // second tick shows it again with VISIBLE (0), and so on.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio284417.this.currentTimeView != null) {
                    if (Audio284417.this.blinkVisible) {
                        Audio284417.this.currentTimeView.setVisibility(0);
                    }
                    else {
                        Audio284417.this.currentTimeView.setVisibility(4);
                    }
                    Audio284417.this.blinkVisible = !Audio284417.this.blinkVisible;
                }
            }
        });
        this.handler = new Handler();
        this.displayRotation = -1;
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio284417.this.audioService != null) {
                    if (Audio284417.this.seekBar != null) {
                        final int position = Audio284417.this.audioService.getPosition();
                        // A position of -1 from getPosition is labelled "0:00". Any other value is
                        // formatted by TimeFormatter.
                        if (position != -1) {
                            Audio284417.this.seekBar.setProgress(position);
                            Audio284417.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Audio284417.this.seekBar.setProgress(position);
                            Audio284417.this.setCurrentTime("0:00");
                        }
                        // Rescheduling only while playing ends the loop once playback stops.
                        // updateSeekBar starts it again.
                        if (Audio284417.this.audioService.isPlaying()) {
                            Audio284417.this.seekBar.postDelayed(Audio284417.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Builds the share text. For example, title "Song" with artist "Ann" and year "1999" gives
     * "Song (Ann, 1999)". A remote item then gets " " plus its uri. An untitled item shows just
     * its uri, or "" when it has none. A non-empty result goes through the listening_to string.
     */
    private String formatTrackTitle(final AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                // A field counts as present only when it is non-null and non-empty.
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Present fields are joined in the order artist, album, year, with ", " between
                // them. For example, album "Blue" and year "2001" without an artist give "Song
                // (Blue, 2001)". With none of them, the bare title is kept.
                if (hasArtist || hasAlbum || hasYear) {
                    String detailed = text + " (";
                    if (hasArtist) {
                        detailed = detailed + artist;
                        if (hasAlbum) {
                            detailed = detailed + ", " + album;
                        }
                        if (hasYear) {
                            detailed = detailed + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        detailed = detailed + album;
                        if (hasYear) {
                            detailed = detailed + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        detailed = detailed + year;
                    }
                    text = detailed + ")";
                }
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.url;
                }
            }
            else {
                final String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.url;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }
    
    /**
     * Runs or requests the storage step of a ringtone action. With the permission already granted,
     * it maps the action code straight to performRingtoneAction (1 to 1, 2 to 2, 3 to 4) and
     * clears the pending fields. Otherwise it stores the code and track, shows a rationale first
     * if the platform asks for one, and requests the permission with the code as request code, so
     * onRequestPermissionsResult can finish the job.
     */
    private void requestWriteStoragePermission(final int pendingPermissionType, final int pendingPermissionTrack) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is not
        // held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -1 and -2 are the positive and negative buttons, and both share this
                        // listener in showConfirmDialog. Anything but OK drops the pending action.
                        switch (which) {
                            case -2: {
                                Audio284417.this.pendingPermissionType = -1;
                                Audio284417.this.pendingPermissionTrack = -1;
                                break;
                            }
                            case -1: {
                                // The stored pending type doubles as the request code and is
                                // mapped back to an action in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio284417.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio284417.this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Audio284417.this.pendingPermissionType = -1;
                                Audio284417.this.pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio284417.this.pendingPermissionType = -1;
                        Audio284417.this.pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
            }
        }
        else {
            // Alarm arrives as code 3 but goes on as type 4, the value getTypeName accepts for
            // alarm sounds. Any other code does nothing.
            switch (pendingPermissionType) {
                case 1: {
                    this.performRingtoneAction(pendingPermissionTrack, 1);
                    break;
                }
                case 2: {
                    this.performRingtoneAction(pendingPermissionTrack, 2);
                    break;
                }
                case 3: {
                    this.performRingtoneAction(pendingPermissionTrack, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            // These are cleared only on this direct path. The asynchronous paths clear the fields
            // in their own callbacks.
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }
    
    /**
     * Asks the playlist manager to load the saved JSON playlist and passes maxAgeMillis through.
     * The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which then triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.lantevel.lagutiktok.Audio284417.PlaylistManager.action.LOAD", null, this, Audio284417_PlaylistManager.class);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", "Audio284417_playlist.json");
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Final step of a live-stream lookup, and the fallback when asset tags cannot be opened. It
     * clears the fetch state at once, then posts the dialog work to the handler, so the work runs
     * on the UI thread even when it is called from a task callback.
     */
    private void showTrackInfo(final AudioItem pendingTrackItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog, so that a later showDialog(3) builds a fresh one.
                    Audio284417.this.removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference, so only null or that shared
                    // instance counts as having no metadata.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // With a song title, the heading becomes the item title, a blank line,
                            // then the song. For example, "Radio" and "Tune" give "Radio", an
                            // empty line, then "Tune".
                            Audio284417.this.trackInfoTitle = pendingTrackItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        else {
                            Audio284417.this.trackInfoTitle = pendingTrackItem.title;
                        }
                        // The status text has one entry per line: online or offline (any status
                        // other than 0 counts as online), current and unique listeners, peak,
                        // maximum, and bitrate, each through its format string.
                        Audio284417.this.trackInfoShoutcast = ((shoutcastInfo.status != 0) ? Audio284417.this.getString(R.string.metadata_status_online) : Audio284417.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio284417.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + Audio284417.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + Audio284417.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + Audio284417.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        Audio284417.this.trackInfoTitle = pendingTrackItem.title;
                        Audio284417.this.trackInfoShoutcast = "";
                    }
                    // Streams carry no tag fields, so these are cleared and onPrepareDialog hides
                    // their sections.
                    Audio284417.this.trackInfoArtist = "";
                    Audio284417.this.trackInfoAlbum = "";
                    Audio284417.this.trackInfoYear = "";
                    Audio284417.this.trackInfoDescription = pendingTrackItem.description;
                    Audio284417.this.trackInfoScrollY = 0;
                    Audio284417.this.showingTrackInfo = true;
                    Audio284417.this.showDialog(2);
                    // Remembering the url lets isNewBadHtml skip a second lookup, but only for
                    // this exact stream.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Audio284417.this.lastBadHtml = pendingTrackItem.url;
                    }
                }
            });
        }
    }
    
    /**
     * Both buttons deliver to the same listener, which tells them apart by its which argument.
     * Cancelling the dialog goes to onCancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Shows pause only when the service reports playing and holds this playlist, and shows play
     * otherwise. Visibility 8 is GONE and 0 is VISIBLE, so just one of the two buttons takes the
     * slot.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean playingThisPlaylist = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingThisPlaylist) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingThisPlaylist) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }
    
    // True when the cache service holds a local file for this URI.
    private boolean hasCachedFile(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * True for any non-null url other than lastBadHtml, which means a lookup is worth trying. A
     * null url counts as already failed and leads straight to an empty info dialog.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    /**
     * Stores the pending action, then asks the user to grant write-settings access on the system
     * screen. Callers use this only when canWriteSettings is false. The result returns through
     * onActivityResult with request code 50, which continues into requestWriteStoragePermission.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingPermissionTrack) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio284417.this.pendingPermissionType = -1;
                        Audio284417.this.pendingPermissionTrack = -1;
                        break;
                    }
                    case -1: {
                        // The package uri points the settings screen at this app.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lantevel.lagutiktok"));
                        Audio284417.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio284417.this.pendingPermissionType = -1;
                        Audio284417.this.pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio284417.this.pendingPermissionType = -1;
                Audio284417.this.pendingPermissionTrack = -1;
            }
        });
    }
    
    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.resetState();
                // When the service still holds the activity's old playlist (equalsPlaylist), no
                // index remapping is needed. Otherwise the service's playlist must at least be the
                // same playlist as the new one, or the method returns and leaves the service
                // alone.
                if (!current.equalsPlaylist(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service playlist's current index. If that index is -1 or no
                    // longer points at the item the service is on, the item is looked up in the
                    // new playlist, first as an item and then by url. For example, a track at
                    // index 3 in the old list and index 5 in the new one gives 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, including -1, leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist at all, in which case no remapping or
            // state copy happens.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Null or empty messages are ignored. The single Toast is created lazily with the short length
     * (0), and only its text is swapped on later calls.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * Resolves the foreground colours and paints the music controls. -1 means derive primary from
     * the toolbar theme's text colour, and any other value is used as given. secondaryColor is
     * then the theme's dimmed variant of primary, or primary itself when the toolbar_theme
     * attribute resolves to 0.
     */
    private void applyThemeColors(final int primaryColor) {
        // If the theme attribute does not resolve, primaryColor keeps its previous value.
        if (primaryColor == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getDimColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleLabel = (TextView) this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.primaryColor);
        }
        final TextView currentTimeLabel = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.primaryColor);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dimmed here. updateShuffleIndicator and updateRepeatIndicator
        // brighten them for an active mode.
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabel = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.primaryColor);
        }
    }
    
    /**
     * trackIndex is the track index and actionType the action code 1, 2 or 4. The checks run in order: storage
     * mounted, playlist present, valid index, not a live stream, and telephony (ringtone only).
     * The service receives the item and the playlist's asset folder.
     */
    private void performRingtoneAction(final int trackIndex, final int actionType) {
        // "mounted" is Environment.MEDIA_MOUNTED. Any other state reports the action's type name
        // in a long toast (1).
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams are refused for every action type, and the type name appears in
                    // the message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(actionType)), 1).show();
                    }
                    else if (!this.hasTelephony() && actionType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                    else {
                        // Work continues in SetRingtoneService. SetRingtoneReceiver, registered in
                        // onStart, listens for its RINGTONE_SET and ERROR broadcasts.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_TYPE", actionType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(actionType)), 1).show();
        }
    }
    
    /**
     * Lazily finds the total-time label and sets its text. A layout without the label is
     * tolerated.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Starts playback of the track at index. It marks the index current in the activity playlist,
     * checks the adapter has an item there, hands the whole playlist to the service, and fires the
     * play action with TRACK_INDEX. Nothing is sent when the adapter has no item or the service is
     * not connected, though the current index has already moved.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is read without a null check, so this needs onCreate to have run.
        final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (audioListAdapter != null) {
            item = audioListAdapter.getItem(index);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Forgetting the cached title view makes updateSeekBar reload the title from the
            // service, since it sets the title only while that view is null.
            this.trackTitleView = null;
            // If the service was started but is not connected yet, it is bound with flag 1
            // (BIND_AUTO_CREATE) so onServiceConnected follows. Otherwise the bar is refreshed
            // directly.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.serviceConnection, 1);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Builds the row menu. The group id encodes the action and the item id carries the row
     * position, so onContextItemSelected can dispatch on the group and act on itemId. Track info
     * is offered only when the row has an item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio284417_activity_title);
    }
    
    /**
     * Lower-cases "Audio", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Accepts only the action types 1, 2 and 4 and throws IllegalArgumentException for any other,
     * so callers must turn the alarm menu code 3 into 4 first.
     */
    private String getTypeName(final int actionType) {
        switch (actionType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + actionType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    /**
     * statusText is stored before the view lookup, so the text is kept even while the view is
     * absent.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it. A playlist
     * carrying only the id, modes and class name is published as the manager's current playlist
     * first. The manager gets the four array ids and the JSON file name and reports back with
     * PLAYLIST_EXPANDED or ERROR, and refresh progress shows until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lantevel.lagutiktok.Audio284417.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio284417_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio284417/playlist_753850_674900_284417";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio284417_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284417_track_files);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284417_track_titles);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284417_track_descriptions);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284417_track_types);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", "Audio284417_playlist.json");
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }
    
    /**
     * Attaches or refreshes the list. The adapter is created once, with this activity as click and
     * context-menu listener, and later calls only swap its playlist. The scroll position saved by
     * savePreferences is restored, and a pending expandOnResume plays track 0 when the service is
     * stopped or is paused on a different playlist.
     */
    private void setupList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio284417));
            }
            else {
                final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences(0) is this activity's private preference file, the same one
            // savePreferences writes "listIndex" to. 0 is used when nothing was saved.
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Needs the service. If it has not connected yet, onServiceConnected handles the flag
            // instead.
            if (this.expandOnResume && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.expandOnResume = false;
            }
        }
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * Resolves the repeat mode. The stored REPEAT_MODE preference wins and defaults to OFF, so the
     * playlist and service fallbacks are reached only if the preference file is null. valueOf
     * throws on a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Same resolution as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", 0);
        if (sharedPreferences != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the theme name "material".
        return Audio284417.themeChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request 50 is the return from the write-settings screen. If access was granted and an action
     * is still pending, the chain moves on to the storage step; otherwise the pending action is
     * dropped. For example, alarm on row 4 without access gives requestWriteSettingsPermission(3,
     * 4), then requestWriteStoragePermission(3, 4) here, and once storage is granted,
     * performRingtoneAction(4, 4).
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.requestWriteStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Dispatches the control buttons by view id. Play, pause and stop act only through a connected
     * service. Prev and next go to the service when it holds this playlist, and otherwise only
     * move the local selection and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity playlist to the service and starts at its current
                    // index, or at 0 without a playlist, with PLAYER_TYPE 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    else {
                        index = 0;
                    }
                    intent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", index);
                    intent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // isPlaylistPlaying is true whenever the service holds this playlist, even when
                // paused or stopped, so skips then go through the service.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // Without a matching service, previous and advance only move the playlist's
                    // selection, and notifyDataSetChanged redraws the rows.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per
                // tap.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Dispatches row actions by group id, with the item id as the row position; -1 and unknown
     * groups go to the base class. Groups 14 and 15 play the row, 11 and 12 download it with and
     * without autoplay, 13 cancels a download, 19 deletes the cached copy, 18 restarts it, 17 and
     * 16 stop or pause it when current, 6 shows track info, 4 shares it, and 3, 2 and 1 start the
     * alarm, notification and ringtone permission chains.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            Intent intent = null;
            switch (groupId) {
                default: {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
                case 14: {
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }
                    // A bound cache service is called directly. Otherwise the same request goes
                    // out as a DOWNLOAD intent, which starts the cache service.
                    if (this.cacheService != null) {
                        this.cacheService.download(item.url, false, false);
                        break;
                    }
                    intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", item.url);
                    intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                case 11: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }
                    if (this.cacheService != null) {
                        // The third argument and the AUTOPLAY extra mirror each other: group 11
                        // asks for autoplay and group 12 does not.
                        this.cacheService.download(item.url, false, true);
                    }
                    else {
                        intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", item.url);
                        intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", true);
                        this.startService(intent);
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 19: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null) {
                        break;
                    }
                    if (this.cacheService != null) {
                        // Delete follows the same pattern, calling the bound service directly or
                        // sending a DELETE intent.
                        this.cacheService.deleteItem(item.url);
                        break;
                    }
                    intent = new Intent("com.lantevel.lagutiktok.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", item.url);
                    this.startService(intent);
                    break;
                }
                case 18: {
                    if (this.audioService == null || this.playlist == null) {
                        break;
                    }
                    boolean changed = false;
                    // The row counts as current only when the service holds this playlist and the
                    // row is its current index. In that case startIndex is zeroed, auto play is
                    // turned off and playback seeks to 0. Either way, the row's stored progress is
                    // reset to 0 in a bound cache service, and the list is redrawn if anything
                    // changed.
                    final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 17: {
                    if (this.audioService == null || this.playlist == null) {
                        break;
                    }
                    // Stop and pause apply only to the row the service is on, and other rows are
                    // left alone.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 16: {
                    if (this.audioService == null || this.playlist == null) {
                        break;
                    }
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 6: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null) {
                        break;
                    }
                    item.type.isLiveStream();
                    // onPrepareDialog for dialog 3 reads pendingTrackItem and starts the actual
                    // fetch.
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                    break;
                }
                case 4: {
                    if (!this.shareEnabled) {
                        break;
                    }
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // An empty share text, which formatTrackTitle returns for an item with
                            // neither title nor url, falls back to listening_to with the app name.
                            String shareText = this.formatTrackTitle(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                    break;
                }
                case 3: {
                    if (!this.alarmEnabled) {
                        break;
                    }
                    // Each sound type needs write-settings access first (API 23 and up), then
                    // storage. The type code and row travel through pendingPermissionType and
                    // pendingPermissionTrack.
                    if (this.canWriteSettings()) {
                        this.requestWriteStoragePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                case 2: {
                    if (!this.notificationEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.requestWriteStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                case 1: {
                    if (!this.ringtoneEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.requestWriteStoragePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }
    
    /**
     * Sets up the screen in order: base class, music controls, button listeners, list, saved
     * state, then the playlist source. Saved state has to be read before the source is chosen,
     * because a showing or pending track-info dialog changes the max age given to loadPlaylist.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio284417_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // With inflated id -1 (View.NO_ID), the inflated root keeps the id given in its own
            // layout.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        // Every control is optional and null-checked. This activity is the shared OnClickListener,
        // and onClick dispatches by id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The recycler is used without a null check here and in later list updates, so the layout
        // must provide it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up only once, so a value already set is kept.
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAppNameId(this);
        }
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote, and the keys must match those written there.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // An in-flight fetch or an open info dialog both count as pending track info.
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            else {
                trackInfoPending = this.showingTrackInfo;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.expandOnResume = false;
        // While the manager is already loading, no new request is made, and the result still
        // reaches PlaylistManagerReceiver once onStart registers it.
        if (!Audio284417_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio284417_track_types, R.array.Audio284417_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // A fresh load (max age 0) is requested when track info was showing or being
                // fetched. Otherwise a saved playlist up to 86400000 ms (24 hours) old is
                // accepted.
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // When the playlist is not expandable, it is built synchronously from the four
                // resource arrays and the list is set up at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio284417/playlist_753850_674900_284417";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio284417_track_files, R.array.Audio284417_track_titles, R.array.Audio284417_track_descriptions, R.array.Audio284417_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.setupList();
            }
        }
        else {
            // On a first launch during loading, the refresh action follows expandability. After
            // recreation, the restored flags are kept.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio284417_track_types, R.array.Audio284417_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion in flight gets its progress indicator back. showRefreshProgress defers
            // this until the menu exists.
            if (Audio284417_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive its colours from the toolbar theme, and
        // onToolbarSwatchReady may repaint them later.
        this.applyThemeColors(-1);
    }
    
    /**
     * Dialog 2 shows track info, and dialog 3 is an indeterminate progress dialog shown while tags
     * are fetched. Each is built once until removeDialog drops it, and onPrepareDialog fills its
     * content before every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its text and scroll views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio284417.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio284417.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs cancels the task with interruption allowed, clears
                // the pending state and removes this dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio284417.this.trackInfoTask != null) {
                            Audio284417.this.trackInfoTask.cancel(true);
                            Audio284417.this.trackInfoTask = null;
                            Audio284417.this.pendingTrackItem = null;
                            Audio284417.this.removeDialog(3);
                        }
                    }
                });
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
     * Builds the options menu. 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which pins share to the
     * toolbar, and share is removed when shareMenuVisible is false. The refresh item is kept only
     * when needRefreshAction is set, and a progress request saved earlier is replayed now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Cancels any tag fetch and drops the pending item and the service reference. The binding
     * itself was released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }
    
    /**
     * Handles options items. Stop, refresh, goto-current and share are always consumed, and the
     * repeat items only when a playlist exists. The shuffle items change the mode and then return
     * the base class's answer.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                return handled || super.onOptionsItemSelected(menuItem);
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                return handled || super.onOptionsItemSelected(menuItem);
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                return handled || super.onOptionsItemSelected(menuItem);
            }
            case R.id.refresh: {
                // Saving the scroll position before expansion lets setupList restore it when the
                // expanded playlist arrives.
                this.savePreferences();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                return handled || super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    return handled || super.onOptionsItemSelected(menuItem);
                }
                return handled || super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    return handled || super.onOptionsItemSelected(menuItem);
                }
                return handled || super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    return handled || super.onOptionsItemSelected(menuItem);
                }
                return handled || super.onOptionsItemSelected(menuItem);
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return handled || super.onOptionsItemSelected(menuItem);
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return handled || super.onOptionsItemSelected(menuItem);
            }
            case R.id.share: {
                // With a prepared service, the share text is listening_to around the now-playing
                // text, skipped when that equals no_track, followed by a space and the current
                // item's url when it has one. Otherwise it is formatTrackTitle of the playlist's
                // current item. If all of that is empty, listening_to with the app name is used.
                String listeningText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        String textBeforeUrl = listeningText;
                        if (listeningText.length() > 0) {
                            textBeforeUrl = listeningText + " ";
                        }
                        listeningText = textBeforeUrl + currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = this.formatTrackTitle(this.playlist.getCurrentItem());
                }
                String shareText = listeningText;
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                return handled || super.onOptionsItemSelected(menuItem);
            }
        }
    }
    
    /**
     * Saves the scroll position and the playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }
    
    /**
     * Fills dialogs before each display. For dialog 2, each section (artist, album, year, stream
     * status, description) is VISIBLE with its text when the value is non-empty and GONE
     * otherwise, and an empty title shows track_has_no_title. For dialog 3, it starts the fetch
     * whose result opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without showingTrackInfo or the inflated view, nothing is filled and the view keeps
            // what it held.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(0);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(0);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(0);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(0);
                        // Scrolling is posted so that it runs after the ScrollView has laid out
                        // its new text. Scrolling earlier would clamp the saved offset.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio284417.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(8);
                    }
                }
            }
        }
        else if (id == 3) {
            // The item is captured in a local, so the listeners below still reach it after the
            // field is cleared on completion.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                // Live streams go to MetadataFetchTask unless the url matches the last empty
                // lookup, in which case the info dialog opens at once without metadata. Other
                // items read tags, assets through a file descriptor and the rest by url.
                if (pendingTrackItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(pendingTrackItem.url)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final MetadataFetchTask.Listener metadataListener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataFetched(final ShoutcastInfo shoutcastInfo) {
                                Audio284417.this.showTrackInfo(pendingTrackItem, shoutcastInfo);
                            }
                        };
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { pendingTrackItem.url });
                    }
                    else {
                        this.showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingTrackItem = pendingTrackItem;
                    // Runs with the tags that were read. It clears the fetch state, swaps the
                    // progress dialog for dialog 2 and fills the fields.
                    final TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // Tags that cannot be read come as null and are shown as empty.
                            final TrackInfo tags = (info != null) ? info : TrackInfo.empty();
                            final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                            Audio284417.this.trackInfoTask = null;
                            Audio284417.this.pendingTrackItem = null;
                            Audio284417.this.removeDialog(3);
                            // A tag title wins, and an empty or missing one falls back to the
                            // playlist item's title.
                            Audio284417.this.trackInfoTitle = (title != null && title.length() > 0) ? title : pendingTrackItem.title;
                            Audio284417.this.trackInfoAlbum = album;
                            Audio284417.this.trackInfoArtist = artist;
                            Audio284417.this.trackInfoYear = year;
                            Audio284417.this.trackInfoShoutcast = "";
                            Audio284417.this.trackInfoDescription = pendingTrackItem.description;
                            Audio284417.this.trackInfoScrollY = 0;
                            Audio284417.this.showingTrackInfo = true;
                            Audio284417.this.showDialog(2);
                        }
                    };
                    if (pendingTrackItem.isAsset()) {
                        final AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTrackInfoTask;
                        try {
                            final String uri = pendingTrackItem.url;
                            final String folder = this.playlist.folder;
                            // Assets sit under the playlist folder when one is set. Folder "music"
                            // with url "a.mp3" opens "music/a.mp3", while a null or empty folder
                            // opens "a.mp3".
                            final String folderAssetFileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTrackInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(folderAssetFileName) });
                        }
                        catch (IOException ex) {
                            // openFd fails, for example on a compressed asset. The dialog then
                            // opens from the item's own title and description, posted to the
                            // handler.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio284417.this.showTrackInfo(pendingTrackItem, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[] { pendingTrackItem.url });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio284417.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    /**
     * Each time the menu opens, checks the submenu entry that matches the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int checkedId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                else {
                    checkedId = R.id.shuffle_mode_on;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The request code is the pending action code from requestWriteStoragePermission. A value of 0
     * in grantResults[0] is PERMISSION_GRANTED, and an empty array, as for an interrupted request,
     * counts as denied. The pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.performRingtoneAction(this.pendingPermissionTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.performRingtoneAction(this.pendingPermissionTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.performRingtoneAction(this.pendingPermissionTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }
    
    /**
     * Returning from the background re-syncs an expandable playlist. Status EXPANDED triggers a
     * new expansion, SAVED a reload that accepts a copy up to a day old, and other statuses leave
     * it alone. The ad view is refreshed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio284417_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Marks that the instance is being retained across a configuration change, then delegates.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the dialog and title state that onCreate reads back under the same keys. The scroll
     * offset is written only while the info dialog shows; otherwise the key is omitted and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Connects to playback each time the screen becomes visible. The service is bound with the
     * START action and PLAYER_TYPE 0, and serviceStarted is set first so repeated onStart calls
     * before the connection arrives do not bind again. The three receivers are registered once
     * each, then the seek bar is refreshed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            final Intent intent = new Intent("com.lantevel.lagutiktok.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and error.
            final IntentFilter intentFilter = new IntentFilter("com.lantevel.lagutiktok.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lantevel.lagutiktok.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lantevel.lagutiktok.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lantevel.lagutiktok.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // Manager results for load, not loaded, save, expand and error, each handled by
            // PlaylistManagerReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updateSeekBar();
    }
    
    /**
     * Releases what onStart acquired. It saves an expandable playlist unless the manager is
     * already saving, cancels the cache sync, unbinds the service, unregisters the receivers, and
     * forgets the title view and seek bar so they are looked up again. Unbinding on serviceStarted
     * alone covers a bind whose connection never arrived.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio284417_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchTextColor) {
        // -1 means no toolbar colour, and the controls background is left as it is. swatchTextColor goes to
        // applyThemeColors, where -1 means derive from the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            // The music controls root is looked up as a LinearLayout and takes the swatch colour
            // as its background.
            final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(swatchTextColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Settings.System.canWrite exists from API 23. Before that there is no runtime check, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, which marks a device without voice
     * calling. A missing manager is treated as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Expands the refresh item's action view. If the menu has not been built yet, the request is
     * kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is (-1), for setupList to scroll back to,
     * plus the playlist's player state name and current index. commit writes synchronously before
     * returning.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", first);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Re-finds the seek bar and syncs it with the service. When the service holds this playlist,
     * the bar is enabled and, once prepared, gets the duration as max, the position, both time
     * labels and, if the view is not cached yet, the title, and polling starts while playing.
     * Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    // -1 means the service reports no position, and the bar and label show zero.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. A user drag seeks only while the service
                // holds this playlist, but the label follows the drag in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio284417.this.audioService != null) {
                            if (Audio284417.this.isPlaylistPlaying()) {
                                Audio284417.this.audioService.seekTo(progress);
                            }
                            Audio284417.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Publishes the playlist through the manager's static slot first, since the SAVE intent
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lantevel.lagutiktok.Audio284417.PlaylistManager.action.SAVE", null, this, Audio284417_PlaylistManager.class);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", "Audio284417_playlist.json");
        Audio284417_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * SHUFFLE paints the button in primaryColor. SEQUENTIAL and any other mode restore the shuffle
     * icon in the dimmed secondaryColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Applies a shuffle mode to the activity playlist and to the service's, refreshes the
     * indicator, stores the mode under PLAYLIST_MODE and shows message when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playlistMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            // The service playlist is reshuffled only when there is no activity playlist or
            // hasSameOrder reports a different order.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(playlistMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * OFF uses the plain repeat icon, dimmed. ONE_TRACK uses the repeat-one icon in primaryColor,
     * and ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Follows the same steps as setShuffleMode for repeat: service, activity playlist, indicator,
     * the REPEAT_MODE preference, then the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lantevel.lagutiktok.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    static {
        Audio284417.themeChecker = new AndromoActivity.ParentChecker();
        Audio284417.sFlag = true;
    }
    
    /**
     * Background pass that brings cache entries in line with the playlist and the player. It
     * returns Boolean true when it changed any entry, so onPostExecute can redraw the list.
     * activity must be assigned before execute, since doInBackground dereferences it on the worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio284417 activity;
        
        @Override
        protected final Object doInBackground(final Object... params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean queueEnabled = CachePreferences.isQueueEnabled();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Outside the service's playlist, rows are compared against AudioItem.empty()
                    // instead of the service's current item.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // size is read once, and the loop checks isCancelled each round so onStop can
                    // end it early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared unless caching is enabled and the
                                // file exists. Caching off with the file present clears it,
                                // caching on with the file missing clears it, and only both true
                                // keeps it.
                                if (cacheItem.downloaded && !(cacheEnabled && this.activity.hasCachedFile(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheState state = cacheItem.state;
                                // With queueing on, a QUEUED entry restarts its download.
                                // Otherwise an entry marked PLAYING or STREAMING that is not the
                                // service's current track is set to STOPPED.
                                if (queueEnabled && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. A stopped player leaves its state as it
                            // was.
                            if (isCurrentPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the downloaded flags are checked.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            if (this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).downloaded && !(cacheEnabled && this.activity.hasCachedFile(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Runs on the UI thread. A cancelled task or a pass with no changes leaves the list alone.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Applies playback broadcasts to the controls and ignores each one while the service holds
     * some other playlist. After a state change, the list is redrawn so the rows reflect the new
     * state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio284417.this.isPlaylistPlaying()) {
                if ("com.lantevel.lagutiktok.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.lantevel.lagutiktok.extra.STATE");
                    intent.getIntExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
                    // valueOf needs a valid PlayerState name, so a missing or unknown STATE extra
                    // throws.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // Preparing shows the pause button at once, resets the time to zero and
                        // ends any pause blink with the label visible.
                        case Preparing: {
                            if (Audio284417.this.audioService != null) {
                                Audio284417.this.setTrackTitle(Audio284417.this.audioService.getNowPlayingText());
                            }
                            Audio284417.this.updatePlayPauseButtons(true);
                            if (Audio284417.this.blinker != null && Audio284417.this.currentTimeView != null) {
                                Audio284417.this.blinker.stop();
                                Audio284417.this.currentTimeView.setVisibility(0);
                            }
                            if (Audio284417.this.seekBar != null) {
                                Audio284417.this.seekBar.setProgress(0);
                            }
                            Audio284417.this.setCurrentTime("0:00");
                            break;
                        }
                        // Stopped resets the bar and the time, shows play, and blanks the title
                        // unless it already reads no_track.
                        case Stopped: {
                            if (Audio284417.this.seekBar == null) {
                                Audio284417.this.seekBar = (SeekBar) Audio284417.this.findViewById(R.id.seekbar);
                            }
                            if (Audio284417.this.seekBar != null) {
                                Audio284417.this.seekBar.setProgress(0);
                            }
                            Audio284417.this.setCurrentTime("0:00");
                            Audio284417.this.updatePlayPauseButtons(false);
                            if (Audio284417.this.blinker != null && Audio284417.this.currentTimeView != null) {
                                Audio284417.this.blinker.stop();
                                Audio284417.this.currentTimeView.setVisibility(0);
                            }
                            if (Audio284417.this.statusText != null && !Audio284417.this.statusText.equals(Audio284417.this.getString(R.string.no_track))) {
                                Audio284417.this.setTrackTitle("");
                            }
                            break;
                        }
                        // Playing goes through updateSeekBar, which restarts the one-second
                        // poller.
                        case Playing: {
                            Audio284417.this.updateSeekBar();
                            Audio284417.this.updatePlayPauseButtons(true);
                            if (Audio284417.this.blinker != null && Audio284417.this.currentTimeView != null) {
                                Audio284417.this.blinker.stop();
                                Audio284417.this.currentTimeView.setVisibility(0);
                            }
                            break;
                        }
                        case Paused: {
                            Audio284417.this.updatePlayPauseButtons(false);
                            if (Audio284417.this.blinker != null) {
                                Audio284417.this.blinker.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final RecyclerView.Adapter adapter = Audio284417.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio284417.this.seekBar != null) {
                        // SEEK_POSITION defaults to 0 when it is absent.
                        final int seekPosition = intent.getIntExtra("com.lantevel.lagutiktok.extra.SEEK_POSITION", 0);
                        Audio284417.this.seekBar.setProgress(seekPosition);
                        Audio284417.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. Non-empty text is blanked while the
                    // service is stopped and the title is not no_track.
                    String nowPlaying = intent.getStringExtra("com.lantevel.lagutiktok.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Audio284417.this.getString(R.string.no_track);
                    }
                    else if (Audio284417.this.audioService != null && Audio284417.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio284417.this.statusText != null && !Audio284417.this.statusText.equals(Audio284417.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    Audio284417.this.setTrackTitle(nowPlaying);
                }
                else if (!"com.lantevel.lagutiktok.broadcast.TRACK_CHANGED".equals(action) && "com.lantevel.lagutiktok.broadcast.ERROR".equals(action)) {
                    // ERROR puts its message in the title when one is supplied.
                    final String errorMessage = intent.getStringExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio284417.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Receives the results of the load and expand requests started by loadPlaylist and
     * expandPlaylist. The manager hands the finished playlist over through its static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // useServicePlaylist is decided before this.playlist is replaced. It stays 1 when the
            // service exists and holds either no playlist or the same playlist as the old one, and
            // then the service receives the new instance too.
            int useServicePlaylist = 1;
            final String action = intent.getAction();
            if ("com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio284417.this.audioService == null || Audio284417.this.audioService.getPlaylist() != null && !Audio284417.this.audioService.getPlaylist().isSamePlaylist(Audio284417.this.playlist)) {
                    useServicePlaylist = 0;
                }
                // The modes are read from preferences before the swap, so they override whatever
                // the loaded file stored.
                final Playlist.RepeatMode repeatMode = Audio284417.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio284417.this.getShuffleMode();
                final Playlist loaded = Audio284417_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio284417.this.playlist = loaded;
                    Audio284417.this.playlist.repeatMode = repeatMode;
                    Audio284417.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist maps the service's current track into the new list
                    // before the adapter and indicators are refreshed.
                    Audio284417.this.syncServicePlaylist(Audio284417.this.playlist);
                    Audio284417.this.setupList();
                    Audio284417.this.updateShuffleIndicator(Audio284417.this.getShuffleMode());
                    Audio284417.this.updateRepeatIndicator(Audio284417.this.getRepeatMode());
                    // The loaded playlist is written back at once through savePlaylist.
                    Audio284417.this.savePlaylist();
                    if (useServicePlaylist != 0) {
                        Audio284417.this.audioService.setPlaylist(Audio284417.this.playlist);
                        Audio284417.this.audioService.startIndex = 0;
                    }
                    Audio284417.this.updateSeekBar();
                    // Restarts the blink if the service is paused on this playlist.
                    if (Audio284417.this.audioService != null && Audio284417.this.isPlaylistPlaying() && Audio284417.this.audioService.getState() == AudioService.PlayerState.Paused && Audio284417.this.blinker != null) {
                        Audio284417.this.blinker.start();
                    }
                }
            }
            else if ("com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the playlist is rebuilt from the resource arrays.
                Audio284417.this.expandPlaylist();
            }
            else if ("com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as PLAYLIST_LOADED, without the save and seek-bar steps. The
                // refresh progress is hidden whether or not a playlist came back.
                if (Audio284417.this.audioService == null || Audio284417.this.audioService.getPlaylist() != null && !Audio284417.this.audioService.getPlaylist().isSamePlaylist(Audio284417.this.playlist)) {
                    useServicePlaylist = 0;
                }
                final Playlist.RepeatMode repeatMode = Audio284417.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio284417.this.getShuffleMode();
                final Playlist expanded = Audio284417_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio284417.this.playlist = expanded;
                    Audio284417.this.playlist.repeatMode = repeatMode;
                    Audio284417.this.playlist.shuffleMode = shuffleMode;
                    Audio284417.this.syncServicePlaylist(Audio284417.this.playlist);
                    Audio284417.this.setupList();
                    Audio284417.this.updateShuffleIndicator(Audio284417.this.getShuffleMode());
                    Audio284417.this.updateRepeatIndicator(Audio284417.this.getRepeatMode());
                    if (useServicePlaylist != 0) {
                        Audio284417.this.audioService.setPlaylist(Audio284417.this.playlist);
                        Audio284417.this.audioService.startIndex = 0;
                    }
                }
                Audio284417.this.hideRefreshProgress();
            }
            else if (!"com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR hides the progress only for ERROR_EXPANDING. valueOf throws on an unknown
                // status name.
                final String statusString = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING: {
                            Audio284417.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lantevel.lagutiktok.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
