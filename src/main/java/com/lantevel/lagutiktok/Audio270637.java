/*
 * Runs a playlist screen: it obtains a Playlist, either built from resource arrays or loaded,
 * expanded and saved through Audio270637_PlaylistManager, shows it in a RecyclerView, and turns
 * taps into intents for a bound AudioService. onStart binds that service and registers receivers
 * for player, playlist-manager and ringtone broadcasts, and onStop undoes each of those steps. The
 * receivers and the connection callback keep the local playlist, seek bar, title and play/pause
 * buttons in step with the service. Shuffle and repeat modes live in a shared preferences file and
 * are copied onto both the local and the service playlist. Track details are fetched by background
 * tasks behind progress dialog 3 and shown in dialog 2, while setting a track as ringtone,
 * notification or alarm sound passes through the write-settings and storage permission steps
 * before SetRingtoneService is started.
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

/**
 * The adapter calls back onItemClick for row taps and onCreateItemContextMenu for long presses,
 * while onClick handles the control-bar buttons whose listeners are set in onCreate.
 */
public class Audio270637
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
            AudioListAdapter.ContextMenuListener {

    // Data
    protected RecyclerView recyclerView; // list for holding audio tracks
    /**
     * Besides laying out rows, it gives savePlaybackPosition the first fully visible row and lets
     * refreshTrackList scroll back to the stored row.
     */
    protected LinearLayoutManager layoutManager; // lays out the track list
    /**
     * Local track list; onServiceConnected swaps it for the service's own Playlist object when
     * isSamePlaylist matches, so the list and the player then share one current index and player
     * state.
     */
    private Playlist playlist; // keeps the current playlist
    private CacheServiceHandle cacheListener;

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playbackMode=PlayerType.STREAM;

    // Buttons in the controls bar
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Seekbar
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Created lazily by showToast and reused, so each new shuffle or repeat message replaces the
     * text of the same Toast.
     */
    private Toast toast=null;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing; it is saved as
     * StatusText and compared with the no_track string when playback stops.
     */
    private String statusText;

    // Toolbar data
    int themeColor=-1;
    private int toolbarColor;
    /**
     * Start value that applyToolbarColors replaces, first from onCreate and again from
     * onToolbarSwatchReady; it tints the play, pause, skip and time views and the active shuffle
     * and repeat indicators.
     */
    private int accentColor=0xdfffffff;
    /**
     * Derived from accentColor by ThemeUtils.getDimColor when a toolbar theme resolves, otherwise
     * equal to it; used for the shuffle and repeat indicators while their mode is off.
     */
    private int dimColor=0xdfffffff;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; captured in onSaveInstanceState only while
     * that dialog shows, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 for
     * each new fetch.
     */
    int trackInfoScrollY;
    /**
     * This and the following trackInfo strings are what dialog 2 displays; a null or empty value
     * hides that section's heading, line and text, and each of them round-trips through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched; set before showDialog(3), cleared when a result
     * arrives, the fetch fails or the progress dialog is cancelled, and saved as a Parcelable so a
     * recreated activity can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task, held so onDestroy and the progress dialog's cancel listener can cancel
     * it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URL of the last live stream whose metadata fetch returned null; isNewHtml compares against
     * it so the same stream is not fetched again, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is requested until OK or cancel; onCreate uses it, together
     * with a pending item, to pick a zero maximum age when loading the playlist.
     */
    boolean showingTrackInfo;

    // General information needed to manage broadcast receivers, services, threads, etc.
    private boolean needRefreshAction;
    /**
     * Records that the refresh progress was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu reads it and starts the progress once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean serviceBound=false;
    /**
     * Set as soon as bindService is called, before onServiceConnected sets serviceBound, so
     * onStart does not bind twice and onStop unbinds a bind that has not connected yet.
     */
    private boolean bindRequested=false;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
     * action is not needed, so the enable and disable helpers check it first.
     */
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created together with the activity, so Runnables posted to it from task callbacks run on the
     * activity's main thread.
     */
    private final Handler handler=new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation=-1;

    // Retain this instance during configuration changes
    private boolean retainingInstance;

    // Permissions-related
    private static final int PERMISSION_REQUEST_WRITE_SD_CARD_RINGTONE=1;
    /**
     * These three codes go to requestPermissions and come back to onRequestPermissionsResult,
     * where ringtone, notification and alarm map to setAsSound types 1, 2 and 4.
     */
    private static final int PERMISSION_REQUEST_WRITE_SD_CARD_NOTIFICATION=2;
    private static final int PERMISSION_REQUEST_WRITE_SD_CARD_ALARM=3;
    /**
     * The request code and row position wait here while a permission dialog or the system settings
     * screen is open; -1 means nothing is pending, and each finishing path resets both to -1.
     */
    private int pendingRequestCode=-1;
    private int pendingTrackIndex=-1;

    // Menu things
    private boolean ringtoneMenuEnabled=true;
    private boolean notificationMenuEnabled=true;
    private boolean alarmMenuEnabled=true;
    private boolean shareMenuEnabled=true;
    private boolean shareActionEnabled=true;

    // Playlist flags
    private static AndromoActivity.ParentChecker parentChecker=new AndromoActivity.ParentChecker();
    private static boolean firstLaunch=true;
    /**
     * Chooses how the playlist is obtained: true sends load, expand and save requests to the
     * playlist manager service, false builds it directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Connection to AudioService: on connect it syncs the seek bar and blink state, reconciles
     * this activity's playlist with the one the service holds, and refreshes the shuffle and
     * repeat indicators.
     */
    private ServiceConnection playerConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceReference holds the AudioService;
            // any other binder type makes this cast throw ClassCastException.
            audioService=(AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound=true;
            // updateSeekBar reads audioService, so it runs only after the field above is assigned.
            updateSeekBar();

            // Reconnecting to a paused player resumes the blinking time display at once instead of
            // waiting for the next Paused broadcast.
            if (audioService.getState()==AudioService.PlayerState.Paused) {
                if (blinker!=null)
                    blinker.start();
            }

            if (playlist!=null && audioService!=null) {
                Playlist servicePlaylist=audioService.getPlaylist();

                // A non-empty service playlist that matches this one wins: the activity adopts the
                // service's object and pushes it into the adapter, with autoplay turned off so the
                // handover does not start audio.
                if (servicePlaylist!=null && servicePlaylist.size()!=0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist=servicePlaylist;
                        audioService.startIndex=0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter=(AudioListAdapter)recyclerView.getAdapter();

                        if (adapter!=null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Otherwise the service is given this activity's list; startIndex 0 and
                    // autoplay off leave playback idle until the user picks a track.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex=0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh waits for the service, because playTrackAt sends nothing while
                // audioService is null.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending=false;
                }
            }

            // Indicators are redrawn from the stored preferences rather than from the service, so
            // the UI shows the last mode the user saved.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last value until
            // onDestroy.
            serviceBound=false;
        }
    };

    /**
     * Connection to AudioCacheService; once cacheService is set, context-menu actions call it
     * directly instead of sending intents.
     */
    private ServiceConnection cacheConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService=(AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound=true;
            // Points the cache service at this activity's cache file name as soon as the reference
            // is available.
            cacheService.switchCache("Audio270637_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound=false;
            cacheListener=null;
        }
    };

    // Blinks the current time while playback is paused
    private boolean blinkVisible=false;
    /**
     * Each time the controller runs this Runnable the current-time view flips between visible and
     * invisible, which gives the blink; the Paused state starts it, and Preparing, Playing and
     * Stopped stop it and force the view visible.
     */
    private BlinkController blinker=new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView!=null) {
                        if (blinkVisible)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);

                        // Flipping after the change means the first call hides the view, since
                        // blinkVisible starts false.
                        blinkVisible=!blinkVisible;
                    }
                }
            }
    );

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater=new Runnable() {
        @Override
        public void run() {
            if (audioService!=null) {
                if (seekBar!=null) {
                    int position=audioService.getPosition();

                    // A position of -1 means the player has none; the time then reads 0:00 while
                    // the bar is still given -1.
                    if (position!=-1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270637_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds "audio_event": "Audio" lower-cased is "audio", followed by "_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so only real row indexes reach playTrackAt.
        if (position>=0) {
            // Play the track
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Inflates the list menu, then either keeps share as an always-shown action with its own icon
     * or removes it, and keeps the refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the 'Share' option as an action button
        if (shareActionEnabled) {
            MenuItem item=menu.findItem(R.id.share);

            if (item!=null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item!=null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // Find the refresh action button
        if (needRefreshAction) {
            // The found item is cached for enableRefreshAction and disableRefreshAction; if
            // progress was requested before the menu existed, it starts now.
            refreshMenuItem=menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                enableRefreshAction();
        } else {
            refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the shuffle and repeat submenu entries that match the stored modes; any shuffle mode
     * other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem=menu.findItem(R.id.shuffle_mode);

        if (shuffleItem!=null) {
            SubMenu subMenu=shuffleItem.getSubMenu();

            if (subMenu!=null) {
                MenuItem checkedItem=subMenu.findItem(getPlaylistMode()==Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem!=null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem=menu.findItem(R.id.repeat_mode);

        if (repeatItem!=null) {
            SubMenu subMenu=repeatItem.getSubMenu();

            if (subMenu!=null) {
                int checkedId;

                // For example a stored ONE_TRACK checks repeat_mode_single; an unlisted value
                // falls back to the off entry.
                switch(getRepeatMode()) {
                    case OFF:
                        checkedId=R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId=R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId=R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId=R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem=subMenu.findItem(checkedId);

                if (checkedItem!=null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar and overflow items; result stays false for unhandled ids, for repeat items
     * without a playlist and for both shuffle items, and those are then also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=false;

        switch(item.getItemId()) {
            // The list position is saved before expanding so refreshTrackList can scroll back to
            // it when the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result=true;
                break;
            // Repeat choices need a local playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result=true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result=true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result=true;
                }
                break;
            // The share text comes from the active service's now-playing text (ignoring the "no
            // track" string), plus the URI when hasUrl allows it. Failing that it uses the
            // local current track, and failing that the default share name.
            case R.id.share:
                String shareText="";
                Intent intent;

                if (audioService!=null && audioService.isPrepared()) {
                    String nowPlaying=audioService.getNowPlayingText();

                    if (nowPlaying!=null && nowPlaying.length()>0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        shareText=getString(R.string.listening_to,
                                nowPlaying);

                    // Example: now-playing text "Song" on a track with a URL gives the
                    // listening_to text for "Song", then a space and the URL.
                    AudioItem currentItem=audioService.getCurrentItem();

                    if (currentItem!=null && currentItem.hasUrl()) {
                        if (shareText.length()>0)
                            shareText+=" ";

                        shareText+=currentItem.url;
                    }
                } else if (playlist!=null) {
                    if (playlist.getCurrentIndex()!=-1)
                        shareText=formatListeningText(playlist.getCurrentItem());
                }

                // Example: with no prepared service and no current index, shareText is still empty
                // here, so the listening_to string is built around the app name.
                if (shareText.length()==0)
                    shareText=getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeColor));

                intent=new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result=true;
                break;

            // Sequential mode
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Shuffle mode
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop the media player
            case R.id.stop:
                // Stop is sent as an intent to the service class under the action name the service
                // reports, so the request goes through its start command rather than a direct
                // call.
                if (audioService!=null) {
                    Intent stopIntent=new Intent(this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(stopIntent);
                }

                result=true;
                break;

            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result=true;
                break;
        }

        // Delegate to the superclass for theme switcher, etc.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the track-info and refresh state under string keys that onCreate reads back;
     * onRestoreInstanceState adds nothing beyond the superclass.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem!=null)
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);

        outState.putString("LastBad7Html",
                lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no
        // TrackInfoScrollY key is written and onCreate reads the default 0.
        if (showingTrackInfo)
            if (trackInfoView!=null) {
                View scrollView=trackInfoView.findViewById(R.id.scrollview);

                if (scrollView!=null) {
                    trackInfoScrollY=scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }

        outState.putString("TrackInfoTitle",
                trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoYear",
                trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        outState.putString("StatusText",
                statusText);
    }

    /**
     * Marks a configuration-change teardown; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance=true;

        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Cancels a running info task so its result is not delivered to a destroyed activity, then
     * drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop loading
        if (trackInfoLoader!=null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader=null;
        }

        pendingTrackInfoItem=null;
        audioService=null;
    }

    /**
     * Request code 50 returns from the write-settings screen opened by requestWriteSettingsAndSet;
     * if the permission is now held and a request is still pending, flow continues to the
     * storage-permission step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode==50) {
            if (canWriteSettings()) {
                if (pendingRequestCode!=-1 &&
                        pendingTrackIndex!=-1)
                    requestWriteStorageAndSet(pendingRequestCode,
                            pendingTrackIndex);
            } else {
                pendingRequestCode=-1;
                pendingTrackIndex=-1;
            }
        }

        super.onActivityResult(requestCode,
                resultCode,
                data);
    }

    /**
     * Finishes the storage step: an empty grantResults array, which marks an interrupted request,
     * or a denial does nothing, a grant calls setAsSound with the mapped type, and the pending
     * fields are reset whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_REQUEST_WRITE_SD_CARD_RINGTONE:
                if (grantResults.length>0 &&
                        grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 1);
                break;
            case PERMISSION_REQUEST_WRITE_SD_CARD_NOTIFICATION:
                if (grantResults.length>0 &&
                        grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 2);
                break;
            case PERMISSION_REQUEST_WRITE_SD_CARD_ALARM:
                if (grantResults.length>0 &&
                        grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode=-1;
        pendingTrackIndex=-1;
    }

    /**
     * Builds the screen in order: control bar and its listeners, the track list, theme color,
     * restored state, then the playlist, either loaded through the manager or built from
     * resources, and finally volume stream, ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio270637_activity_title);

        // Inflate the music controls; hide the stub if that fails
        ViewStub musicControlsStub=((ViewStub)
                findViewById(R.id.music_controls));

        if (musicControlsStub!=null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking one from the
            // stub.
            musicControlsStub.setInflatedId(View.NO_ID);

            View controls=musicControlsStub.inflate();

            if (controls==null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Each control may be absent from the inflated layout, so every listener is set only after
        // a null check.
        if (playButton==null)
            playButton=(ImageButton)findViewById(R.id.play);

        if (playButton!=null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton==null)
            pauseButton=(ImageButton)findViewById(R.id.pause);

        if (pauseButton!=null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton=(ImageButton)findViewById(R.id.prev);

        if (prevButton!=null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton=(ImageButton)findViewById(R.id.next);

        if (nextButton!=null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton=(ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleModeButton!=null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton=(ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatModeButton!=null) {
            repeatModeButton.setOnClickListener(this);
        }

        // Set up the main list
        recyclerView=(RecyclerView)findViewById(R.id.recycler);

        // Declares that adapter changes do not alter the RecyclerView's own size, which lets it
        // skip some layout work when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the theme color
        if (themeColor==-1)
            themeColor=AppUtils.getAppNameId(this);

        // Restore the saved state
        boolean stateSaved=false;

        // Only a recreated activity has saved state; stateSaved becomes true when the info dialog
        // was open or a fetch was pending, and that later selects a zero maximum age for the
        // playlist load.
        if (savedInstanceState!=null) {
            showingTrackInfo=savedInstanceState.
                getBoolean("ShowingTrackInfo");
            lastBadHtml=savedInstanceState.
                    getString("LastBad7Html");
            pendingTrackInfoItem=(AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
            stateSaved=showingTrackInfo ||
                    pendingTrackInfoItem!=null;
            trackInfoTitle=savedInstanceState.
                    getString("TrackInfoTitle");
            trackInfoAlbum=savedInstanceState.
                    getString("TrackInfoAlbum");
            trackInfoArtist=savedInstanceState.
                    getString("TrackInfoArtist");
            trackInfoYear=savedInstanceState.
                    getString("TrackInfoYear");
            trackInfoShoutcast=savedInstanceState.
                    getString("TrackInfoShoutcast");
            trackInfoDescription=savedInstanceState.
                    getString("TrackInfoDescription");
            trackInfoScrollY=savedInstanceState.
                    getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once rather than waiting for the next service
            // broadcast.
            statusText=savedInstanceState.getString("StatusText");

            if (statusText!=null)
                setTrackTitle(statusText);

            startProgressWhenReady=savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");
            needRefreshAction=savedInstanceState.
                    getBoolean("NeedRefreshAction");
            playlistExpandable=savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        }

        // Cleared here, so neither refreshTrackList nor the service connection starts playback on
        // its own during start-up.
        refreshPending=false;

        // Restore the playlist
        if (!Audio270637_PlaylistManager.isLoading(this)) {
            // Load the playlist from a file
            playlistExpandable=Playlist.isExpandable(this,
                    R.array.Audio270637_track_types,
                    R.array.Audio270637_track_files);

            // Expandable playlists are loaded from the saved JSON file through the manager; the
            // max age is 0 when restoring the info dialog and otherwise 86400000, which is 24
            // hours when read as milliseconds.
            if (playlistExpandable) {
                needRefreshAction=true;
                loadPlaylist((showingTrackInfo ||
                        stateSaved) ? 0L : 86400000L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, stamped
                // with the stored shuffle and repeat modes and this class name, and shown right
                // away.
                Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);

                expander.id="Audio270637/playlist_753850_674900_270637";

                Playlist.PlaylistExpander resourceExpander=expander.withResources(this,
                        R.array.Audio270637_track_files,
                        R.array.Audio270637_track_titles,
                        R.array.Audio270637_track_descriptions,
                        R.array.Audio270637_track_types);

                resourceExpander.source=Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode=getPlaylistMode();
                resourceExpander.repeatMode=getRepeatMode();
                resourceExpander.className=getClass().getName();
                playlist=resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // The manager is still loading; only a fresh start recomputes the expandable and
            // refresh flags, and an expansion already under way shows the refresh progress.
            if (savedInstanceState==null)
                needRefreshAction=(playlistExpandable=
                        Playlist.isExpandable(this,
                                R.array.Audio270637_track_types,
                                R.array.Audio270637_track_files));

            if (Audio270637_PlaylistManager.isExpanding(this))
                enableRefreshAction();
        }

        // Set the volume control for media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Keep track of rotation
        WindowManager wm=(WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read once here from the default display.
        Display display=wm.getDefaultDisplay();

        if (display!=null)
            displayRotation=display.getRotation();

        // Update accent colors
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs: id 2 shows track information from an inflated view kept in
     * trackInfoView, and id 3 is an indeterminate progress dialog shown while information is
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result=null;

        switch (id) {
            case 2:
                trackInfoView=LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);

                // OK and cancel both clear showingTrackInfo so a later recreation does not reopen
                // the dialog.
                result=new AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo=false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo=false;
                            }
                        }).
                        create();

                break;
            case 3:
                ProgressDialog pd=new ProgressDialog(this);

                result=pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // When a task is running, cancelling the progress dialog stops it and removes the
                // dialog, so the next showDialog(3) builds a new one and onPrepareDialog starts a
                // fresh fetch.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader!=null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader=null;
                            pendingTrackInfoItem=null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            default:
                result=super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Runs on each showDialog: for id 2 it fills the info view from the trackInfo fields, and for
     * id 3 it starts the fetch for pendingTrackInfoItem, whose result later opens id 2.
     */
    @Override
    protected void onPrepareDialog(int dialogId,
                                   Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId==2) {
            if (showingTrackInfo && trackInfoView!=null) {
                TextView textView=(TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView!=null) {
                    // An empty title shows the track_has_no_title string instead of a blank
                    // header.
                    if (trackInfoTitle!=null && trackInfoTitle.length()>0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream metadata and description follow one pattern:
                // heading, divider line and value are made visible with the text when it is
                // non-empty and set GONE otherwise.
                View headingView=trackInfoView.findViewById(R.id.artist_heading);
                View lineView=trackInfoView.findViewById(R.id.artist_line);
                TextView valueView=(TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
                    if (headingView!=null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView!=null)
                        lineView.setVisibility(View.VISIBLE);

                    if (valueView!=null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView!=null)
                        headingView.setVisibility(View.GONE);
                    if (lineView!=null)
                        lineView.setVisibility(View.GONE);
                    if (valueView!=null)
                        valueView.setVisibility(View.GONE);
                }

                headingView=trackInfoView.findViewById(R.id.album_heading);
                lineView=trackInfoView.findViewById(R.id.album_line);
                valueView=(TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
                    if (headingView!=null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView!=null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView!=null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView!=null)
                        headingView.setVisibility(View.GONE);
                    if (lineView!=null)
                        lineView.setVisibility(View.GONE);
                    if (valueView!=null)
                        valueView.setVisibility(View.GONE);
                }

                headingView=trackInfoView.findViewById(R.id.year_heading);
                lineView=trackInfoView.findViewById(R.id.year_line);
                valueView=(TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear!=null && trackInfoYear.length()>0) {
                    if (headingView!=null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView!=null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView!=null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView!=null)
                        headingView.setVisibility(View.GONE);
                    if (lineView!=null)
                        lineView.setVisibility(View.GONE);
                    if (valueView!=null)
                        valueView.setVisibility(View.GONE);
                }

                headingView=trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView=trackInfoView.findViewById(R.id.shoutcast_line);
                valueView=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
                    if (headingView!=null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView!=null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView!=null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView!=null)
                        headingView.setVisibility(View.GONE);
                    if (lineView!=null)
                        lineView.setVisibility(View.GONE);
                    if (valueView!=null)
                        valueView.setVisibility(View.GONE);
                }

                headingView=trackInfoView.findViewById(R.id.description_heading);
                lineView=trackInfoView.findViewById(R.id.description_line);
                valueView=(TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
                    if (headingView!=null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView!=null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView!=null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after this pass has set the new text,
                        // restoring the saved offset inside the dialog.
                        final ScrollView scrollview=(ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview!=null)
                            scrollview.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollview.scrollTo(0,
                                                    trackInfoScrollY);
                                        }
                                    }
                            );
                    }
                } else {
                    if (headingView!=null)
                        headingView.setVisibility(View.GONE);
                    if (lineView!=null)
                        lineView.setVisibility(View.GONE);
                    if (valueView!=null)
                        valueView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId==3) {
            // The item is copied to a final local so the callbacks below still see it after the
            // field is cleared.
            final AudioItem item=pendingTrackInfoItem;

            if (item!=null)
                if (item.type.isLiveStream()) {
                    // Live streams fetch stream metadata unless this URL is the one whose last
                    // fetch failed, in which case the dialog opens at once with empty metadata.
                    // Example: after a null result for stream A, A opens immediately while stream
                    // B is still fetched.
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem=item;

                        MetadataFetchTask.Listener showInfoTask=new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataFetched(ShoutcastInfo info) {
                                // Remember streams whose info could not be fetched
                                if (info==null)
                                    lastBadHtml=item.url;

                                showTrackInfo(item, info);
                            }
                        };

                        // Try to get shoutcast info for a live stream
                        MetadataFetchTask metadataTask=new MetadataFetchTask(showInfoTask);

                        // Kept so cancelling the progress dialog or destroying the activity can
                        // stop the fetch.
                        trackInfoLoader=metadataTask;
                        metadataTask.execute(new String[] {item.url});
                    } else
                        showTrackInfo(item, ShoutcastInfo.empty());
                } else {
                    // Files and remote tracks read their tags with a TrackInfoTask; its listener
                    // closes the progress dialog and opens dialog 2.
                    pendingTrackInfoItem=item;

                    TrackInfoTask.Listener getInfoTask=new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Tags that cannot be read come as null and are shown as empty.
                            TrackInfo tags=(info!=null) ? info : TrackInfo.empty();
                            String title=tags.title, album=tags.album, artist=tags.artist, year=tags.year;
                            pendingTrackInfoItem=null;
                            trackInfoLoader=null;
                            removeDialog(3);

                            // Example: a file with an empty tag title shows the playlist title
                            // instead; the metadata text is set to "" so that section stays hidden
                            // for non-live tracks.
                            trackInfoTitle=(title!=null && title.length()>0) ?
                                    title : item.title;
                            trackInfoAlbum=album;
                            trackInfoArtist=artist;
                            trackInfoYear=year;
                            trackInfoShoutcast="";
                            trackInfoDescription=item.description;
                            trackInfoScrollY=0;
                            showingTrackInfo=true;
                            showDialog(2);
                        }
                    };

                    // Asset tracks are opened as file descriptors from the app's assets; other
                    // tracks go to the remote task by URL.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask=new AssetTrackInfoTask(getInfoTask);

                        trackInfoLoader=assetTask;

                        try {
                            // Get the media information from the file
                            String fileName=item.url;
                            // The asset path joins the playlist folder and the file name: folder
                            // "music" and url "a.mp3" give "music/a.mp3", while a null or empty
                            // folder leaves "a.mp3". This step needs playlist to be non-null.
                            String folder=playlist.folder;
                            String path=(folder!=null && !"".equals(folder)) ?
                                    folder+"/"+fileName : fileName;

                            // openFd throws IOException when the asset cannot be opened, which
                            // sends control to the catch block below.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the task never runs, and the posted showTrackInfo
                            // replaces the progress dialog with what the playlist item itself
                            // holds.
                            trackInfoLoader=null;
                            pendingTrackInfoItem=null;

                            // Show what is known so the progress dialog goes away
                            if (handler!=null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item,
                                                ShoutcastInfo.empty());
                                    }
                                });
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask=new RemoteTrackInfoTask(getInfoTask);

                        trackInfoLoader=remoteTask;
                        remoteTask.execute(new String[] {item.url});
                    }
                }
            else if (handler!=null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no pending item the progress dialog is removed in a later message,
                        // after this prepare call has returned.
                        removeDialog(3);
                    }
                });
        }
    }

    /**
     * Saves the list scroll row and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainingInstance=false;
    }

    /**
     * Coming back from the stopped state re-reads the playlist manager's status: EXPANDED triggers
     * a new expansion and SAVED a load with the 24-hour maximum age; other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status=Audio270637_PlaylistManager.readStatus(this);

            if (status==PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status==PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service and registers the three receivers; each step is guarded so a second
     * onStart without onStop does not bind or register twice, and onStop undoes them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the most recent media player type
        playbackMode=PodcastPreferences.getPlayerType(this);

        // Bind the Audio service
        if (!serviceBound && !bindRequested) {
            bindRequested=true;

            Intent serviceIntent=new Intent("com.lantevel.lagutiktok.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // The start intent carries player type 0, the same value the play button sends.
            serviceIntent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the audio service receiver
        if (audioServiceReceiver==null) {
            // The filter lists the service broadcasts AudioServiceReceiver handles: state,
            // now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.broadcast.STATE_CHANGED");

            filter.addAction("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantevel.lagutiktok.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantevel.lagutiktok.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver=new AudioServiceReceiver();

            if (audioServiceReceiver!=null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Register the ringtone receiver
        if (ringtoneReceiver==null) {
            IntentFilter filter=new IntentFilter("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.lantevel.lagutiktok.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver=new SetRingtoneReceiver();

            if (ringtoneReceiver!=null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Register the playlist receiver
        if (playlistReceiver==null) {
            IntentFilter filter=new IntentFilter("com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver=new PlaylistManagerReceiver();

            if (playlistReceiver!=null)
                registerReceiver(playlistReceiver, filter);
        }

        // Update the seek bar
        updateSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless a save is running, cancels the cache
     * sync, unbinds, unregisters the receivers, and forgets the title and seek bar views so they
     * are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            if (!Audio270637_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        // Stop the old cache sync task
        if (cacheSyncTask!=null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask=null;
        }

        // Unbind the audio service
        if (serviceBound || bindRequested) {
            // Unbinding when only bindRequested is set also releases a connection that never
            // completed.
            unbindService(playerConnection);
            serviceBound=false;
            bindRequested=false;
        }

        // Un-register the broadcast receivers
        if (audioServiceReceiver!=null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver=null;
        }

        if (ringtoneReceiver!=null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver=null;
        }

        if (playlistReceiver!=null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver=null;
        }


        // Clear the view references
        trackTitleView=null;
        seekBar=null;
        // Ends the refresh progress here, since the PLAYLIST_EXPANDED broadcast that would
        // otherwise end it can no longer be received once the receiver is unregistered.
        disableRefreshAction();
    }

    /**
     * Control-bar dispatcher: play, pause and stop become intents to the service; prev and next go
     * to the service only while it holds this playlist, and otherwise just move the local index.
     */
    @Override
    public void onClick(View v) {
        if (v!=null)
            switch(v.getId()) {
                case R.id.play:
                    // Play hands the service this playlist first, then asks it to start at the
                    // playlist's current index, or at 0 when there is no playlist.
                    if (audioService!=null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex=0;

                        Intent playIntent=new Intent(this.audioService.getPlayAction(),
                                null,
                                this,
                                this.audioService.getClass());
                        playIntent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX",
                                (playlist!=null) ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE", 0);

                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                case R.id.pause:
                    if (audioService!=null) {
                        Intent pauseIntent=new Intent(this.audioService.getPauseAction(),
                                null,
                                this,
                                this.audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;
                case R.id.stop:
                    if (audioService!=null) {
                        Intent stopIntent=new Intent(this.audioService.getStopAction(),
                                null,
                                this,
                                this.audioService.getClass());
                        startService(stopIntent);
                    }

                    break;
                case R.id.prev:
                    // Example: while the service plays another screen's list, prev only steps this
                    // list back and redraws, without touching playback.
                    if (isPlaylistPlaying()) {
                        Intent prevIntent=new Intent(this.audioService.getPrevAction(),
                                null,
                                this,
                                this.audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist!=null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter=recyclerView.getAdapter();

                        if (adapter!=null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();

                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent nextIntent =
                                new Intent(this.audioService.getNextAction(),
                                null,
                                this,
                                this.audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist!=null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter=recyclerView.getAdapter();

                        if (adapter!=null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
                    // new state.
                    if (getPlaylistMode()==Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));

                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step.
                    Playlist.RepeatMode repeatMode=getRepeatMode();

                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }

                    break;
            }
    }

    /**
     * Builds the long-press menu for a valid row; each entry carries the row position as its item
     * id and uses its group id as the action code onContextItemSelected switches on: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist!=null && playlist.isValidIndex(position)) {
            AudioItem item=playlist.getItem(position);

            if (item!=null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone is offered only when hasPhoneService reports a phone type.
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the long-press choice: the item id is the row position and the group id is the
     * action. Groups 11 to 19 cover download and play, download, cancel download, play, play
     * without download, pause, stop, start over and delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result=false;
        int id=item.getItemId();

        // An id of -1 cannot be a row position, so it goes to the superclass.
        if (id!=-1) {
            AudioItem track=null;
            Intent intent;

            switch(item.getGroupId()) {
                // Ringtone
                case 1:
                    // Setting a sound has two permission steps: without write-settings permission
                    // the settings screen opens first; with it, the storage-permission step runs
                    // and then setAsSound.
                    if (ringtoneMenuEnabled)
                        if (canWriteSettings())
                            requestWriteStorageAndSet(
                                    PERMISSION_REQUEST_WRITE_SD_CARD_RINGTONE,
                                    id);
                        else
                            requestWriteSettingsAndSet(
                                    PERMISSION_REQUEST_WRITE_SD_CARD_RINGTONE,
                                    id);

                    result=true;
                    break;
                // Notification sound
                case 2:
                    if (notificationMenuEnabled)
                        if (canWriteSettings())
                            requestWriteStorageAndSet(
                                    PERMISSION_REQUEST_WRITE_SD_CARD_NOTIFICATION,
                                    id);
                        else
                            requestWriteSettingsAndSet(
                                    PERMISSION_REQUEST_WRITE_SD_CARD_NOTIFICATION,
                                    id);

                    result=true;
                    break;
                // Alarm sound
                case 3:
                    if (alarmMenuEnabled)
                        if (canWriteSettings())
                            requestWriteStorageAndSet(
                                    PERMISSION_REQUEST_WRITE_SD_CARD_ALARM,
                                    id);
                        else
                            requestWriteSettingsAndSet(
                                    PERMISSION_REQUEST_WRITE_SD_CARD_ALARM,
                                    id);

                    result=true;
                    break;
                // Share
                case 4:
                    intent=null;
                    if (shareMenuEnabled) {
                        if (playlist!=null) {
                            track=playlist.getItem(id);

                            if (track!=null) {
                                // An empty listening text is replaced by the listening_to string
                                // with the app name.
                                String subject=formatListeningText(track);

                                if (subject.length()==0)
                                    subject=getString(R.string.listening_to,
                                            AppUtils.getAppName(this,
                                                    themeColor));

                                intent=new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                        if (intent!=null)
                            startActivity(intent);
                    }

                    result=true;
                    break;
                // Track info
                case 6:
                    if (playlist!=null) {
                        track=playlist.getItem(id);

                        if (track!=null) {
                            boolean isLive=track.type.isLiveStream();

                            // Only the item is stored here; showDialog(3) triggers
                            // onPrepareDialog, which starts the fetch.
                            pendingTrackInfoItem=track;
                            showDialog(3);
                        }
                    }

                    result=true;
                    break;
                // Download and play
                case 11:
                    // Download and play applies only to downloadable, non-live tracks; it calls
                    // the bound cache service, or starts that service with a DOWNLOAD intent
                    // carrying the URL and AUTOPLAY true.
                    if (playlist!=null) {
                        track=playlist.getItem(id);

                        if (track!=null && track.isDownloadable() &&
                                !track.type.isLiveStream()) {
                            if (cacheService!=null)
                                cacheService.download(track.url,
                                        false,
                                        true);
                            else {
                                intent=new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", track.url);
                                intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    result=true;
                    break;
                // Download
                case 12:
                    // Same as download and play, but with autoplay false in both the direct call
                    // and the intent.
                    if (playlist!=null) {
                        track=playlist.getItem(id);

                        if (track!=null && track.isDownloadable() &&
                                !track.type.isLiveStream()) {
                            if (cacheService!=null)
                                cacheService.download(track.url,
                                        false,
                                        false);
                            else {
                                intent=new Intent("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", track.url);
                                intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    result=true;
                    break;
                // Cancel download
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing is
                    // sent.
                    if (playlist!=null && cacheService!=null) {
                        track=playlist.getItem(id);

                        if (track!=null)
                            cacheService.cancelDownload(track.url);
                    }

                    result=true;
                    break;
                // Play
                case 14:
                    playTrackAt(id);

                    getEventName();
                    getActivityTitleForAnalytics();

                    result=true;
                    break;
                // Play without downloading
                case 15:
                    playTrackAt(id);

                    getEventName();
                    getActivityTitleForAnalytics();

                    result=true;
                    break;
                // Pause
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; other rows are ignored.
                    if (audioService!=null && playlist!=null)
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id))) {
                            audioService.startIndex=0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent=new Intent(this.audioService.getPauseAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());
                            startService(pauseIntent);
                        }

                    result=true;
                    break;
                // Stop
                case 17:
                    if (audioService!=null && playlist!=null)
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id))) {
                            audioService.startIndex=0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent=new Intent(this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());
                            startService(stopIntent);
                        }

                    result=true;
                    break;
                // Start over
                case 18:
                    // Start over on the current service track seeks the player to 0 and resets its
                    // stored cache progress; on any other row only the cache progress is reset,
                    // which needs the cache service. The list is redrawn when something changed.
                    if (audioService!=null && playlist!=null) {
                        boolean updateAdapter=false;

                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id))) {
                            audioService.startIndex=0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService!=null)
                                cacheService.setProgress(playlist.getUri(id), 0);

                            updateAdapter=true;
                        } else {
                            if (cacheService!=null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                updateAdapter=true;
                            }
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter=recyclerView.getAdapter();

                            if (adapter!=null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    result=true;
                    break;
                // Delete
                case 19:
                    // Delete removes the track's cache entry by URL through the service, or sends
                    // a DELETE intent when the service is not bound.
                    if (playlist!=null) {
                        track=playlist.getItem(id);

                        if (track!=null) {
                            if (cacheService!=null)
                                cacheService.deleteItem(track.url);
                            else {
                                intent=new Intent("com.lantevel.lagutiktok.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI",
                                        track.url);
                                startService(intent);
                            }
                        }
                    }

                    result=true;
                    break;
                default:
                    result=super.onContextItemSelected(item);
                    break;
            }
        } else
            result=super.onContextItemSelected(item);

        return result;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Receives palette colors for the toolbar; -1 for darkVibrant means none and leaves the
     * control bar background as is, and a vibrant of -1 makes applyToolbarColors fall back to the
     * theme text color.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrant,
                                        int vibrant) {
        if (darkVibrant!=-1) {
            toolbarColor=darkVibrant;

            LinearLayout musicControls=(LinearLayout)findViewById(R.id.music_controls);

            if (musicControls!=null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(vibrant);
    }

    // Receives results from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action=intent.getAction();

            if (!"com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.lantevel.lagutiktok.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles playlist manager results: LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion, SAVED is ignored, and ERROR stops the progress
     * when the status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            boolean playlistPlaying=false;

            if ("com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This still reads the field, because the local playlist is declared further down.
                // playlistPlaying is true when the service has no playlist or holds the old
                // version of this one, and decides whether the service gets the new list.
                if (audioService!=null &&
                        (audioService.getPlaylist()==null ||
                                audioService.getPlaylist().
                                        isSamePlaylist(playlist)))
                    playlistPlaying=true;

                // The stored modes are read before the swap and written onto the new list, so a
                // loaded file cannot override the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode=getRepeatMode();
                Playlist.ShuffleMode shuffleMode=getPlaylistMode();

                Playlist playlist = Audio270637_PlaylistManager.getCurrentPlaylist();

                if (playlist!=null) {
                    Audio270637.this.playlist=playlist;
                    Audio270637.this.playlist.repeatMode=repeatMode;
                    Audio270637.this.playlist.shuffleMode=shuffleMode;
                    // applyPlaylist carries the service's current track over to the new list;
                    // afterwards the list and indicators are redrawn and the updated list is saved
                    // through the manager.
                    applyPlaylist(Audio270637.this.playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the updated list
                    savePlaylist();

                    if (playlistPlaying) {
                        audioService.setPlaylist(
                                Audio270637.this.playlist);
                        audioService.startIndex=0;
                    }

                    updateSeekBar();

                    // A paused player on this playlist restarts the blinking time after the
                    // reload.
                    if (audioService!=null && isPlaylistPlaying() &&
                            audioService.getState()==
                                AudioService.PlayerState.Paused) {
                        // Update the blinker view
                        if (blinker!=null)
                            blinker.start();
                    }
                }
            } else if ("com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as LOADED but without the save, since the expand request already
                // asked the manager to save after expanding; disableRefreshAction then ends the
                // progress.
                if (audioService!=null &&
                        (audioService.getPlaylist()==null ||
                                audioService.getPlaylist().
                                        isSamePlaylist(playlist)))
                    playlistPlaying=true;

                Playlist.RepeatMode repeatMode=getRepeatMode();
                Playlist.ShuffleMode shuffleMode=getPlaylistMode();

                Playlist playlist = Audio270637_PlaylistManager.getCurrentPlaylist();

                if (playlist!=null) {
                    Audio270637.this.playlist=playlist;
                    Audio270637.this.playlist.repeatMode=repeatMode;
                    Audio270637.this.playlist.shuffleMode=shuffleMode;
                    applyPlaylist(Audio270637.this.playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistPlaying) {
                        audioService.setPlaylist(Audio270637.this.playlist);
                        audioService.startIndex=0;
                    }
                }

                disableRefreshAction();
            } else if (!"com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException if the STATUS extra names no
                // PlaylistStatus constant.
                String statusString=intent.
                        getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS");

                if (statusString!=null) {
                    PlaylistStatus status=PlaylistStatus.valueOf(statusString);

                    switch(status) {
                        case ERROR_EXPANDING:
                            // Get rid of the progress bar
                            disableRefreshAction();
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
     * Applies player broadcasts to the controls, but only while the service holds this activity's
     * playlist; broadcasts while it holds another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.lantevel.lagutiktok.broadcast.STATE_CHANGED".equals(action)) {
                    String statusValue=intent.
                            getStringExtra("com.lantevel.lagutiktok.extra.STATE");
                    int type=intent.getIntExtra("com.lantevel.lagutiktok.extra.PLAYER_TYPE",
                            0);

                    // The STATE extra must name a PlayerState constant. A missing extra makes
                    // valueOf throw NullPointerException, and an unknown name throws
                    // IllegalArgumentException.
                    switch(AudioService.PlayerState.valueOf(statusValue)) {
                        case Preparing:
                            if (audioService!=null)
                                setTrackTitle(audioService.getNowPlayingText());

                            // Preparing shows the pause button and resets bar and time to zero
                            // before the new track starts.
                            updatePlayPauseButtons(true);

                            if (blinker!=null && currentTimeView!=null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar!=null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop cleared seekBar, so it is looked up again before being
                            // zeroed.
                            if (seekBar==null)
                                seekBar=(SeekBar)findViewById(R.id.seekbar);

                            if (seekBar!=null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker!=null && currentTimeView!=null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (statusText!=null &&
                                    !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;
                        case Playing:
                            // updateSeekBar sets the duration and restarts progressUpdater, which
                            // stopped posting while not playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker!=null && currentTimeView!=null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker!=null)
                                blinker.
                                        start();

                            break;
                        default:
                            break;
                    }

                    // After each state change the list is redrawn so rows can reflect the new
                    // player state.
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();

                    if (adapter!=null)
                        adapter.notifyDataSetChanged();
                } else if ("com.lantevel.lagutiktok.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the seek bar and current time
                    if (seekBar!=null) {
                        // The position extra defaults to 0 when missing.
                        int position=intent.
                                getIntExtra("com.lantevel.lagutiktok.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.
                                format(position));
                    }
                } else if ("com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Change the text
                    String track=intent.
                            getStringExtra("com.lantevel.lagutiktok.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track; a non-empty text while the player is stopped
                    // and a real title is showing clears the title instead. Example: stopped with
                    // title "Song" and text "Song" gives "".
                    if (track==null || track.length()==0)
                        track=getString(R.string.no_track);
                    else if (audioService!=null &&
                            audioService.getState()==
                                    AudioService.PlayerState.Stopped &&
                            statusText!=null &&
                            !statusText.equals(getString(R.string.no_track)))
                        track="";

                    setTrackTitle(track);
                } else if (!"com.lantevel.lagutiktok.broadcast.TRACK_CHANGED".equals(action) &&
                        "com.lantevel.lagutiktok.broadcast.ERROR".equals(action)) {
                    // ERROR puts its message in the title line; TRACK_CHANGED matches neither
                    // branch.
                    String error=intent.getStringExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE");

                    if (error!=null)
                        setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background check of the cache against the playlist: clears downloaded flags whose files are
     * gone, resumes queued downloads and corrects PLAYING, STREAMING and PAUSED states. It returns
     * true when anything changed so onPostExecute redraws the list, and activity must be assigned
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio270637 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result=false;

            // doInBackground reads the activity's fields from a worker thread and does nothing
            // without both a playlist and a cache service.
            if (activity.playlist!=null &&
                    activity.cacheService!=null) {
                // Check the cache
                boolean cacheEnabled=CachePreferences.isCacheEnabled(),
                        queueEnabled=CachePreferences.isQueueEnabled();
                String uri;
                CacheItem item;
                boolean currentItem;

                if (activity.audioService!=null) {
                    AudioItem trackItem;
                    boolean isPlaylistPlaying=activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());

                    // When the service holds another list, AudioItem.empty() gives isSameAs a
                    // non-null item to compare against.
                    if (isPlaylistPlaying)
                        trackItem=activity.audioService.getCurrentItem();
                    else
                        trackItem=AudioItem.empty();

                    int count=activity.playlist.size();

                    for (int i=0; i<count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem playlistItem=activity.playlist.getItem(i);

                        if (playlistItem!=null) {
                            uri=playlistItem.url;
                            currentItem=playlistItem.isSameAs(trackItem);

                            if (activity.cacheService.hasItem(uri)) {
                                item=activity.cacheService.getItem(uri);

                                // A downloaded flag stays only when caching is on and the file
                                // still exists. Example: caching on but the file deleted, or
                                // caching off, both reset downloaded to false.
                                if (item.downloaded &&
                                        !(cacheEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    result=true;
                                }

                                CacheItem.CacheState state=item.state;

                                // With the queue enabled a QUEUED entry is downloaded again,
                                // without autoplay, when the track is downloadable and not live.
                                if (queueEnabled && state==CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                        activity.cacheService.download(playlistItem.url,
                                                false,
                                                false);
                                } else if ((state==CacheItem.CacheState.PLAYING ||
                                        state==CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !currentItem)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this playlist is marked STOPPED.
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    result=true;
                                }
                            }

                            // The current track's state then follows the player: playing becomes
                            // STREAMING or PLAYING according to isStreaming, and paused becomes
                            // PAUSED.
                            if (isPlaylistPlaying && currentItem)
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result=true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result=true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result=true;
                                }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are checked.
                    int count=activity.playlist.size();

                    for (int i=0; i<count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem playlistItem=activity.playlist.getItem(i);

                        if (playlistItem!=null) {
                            uri=playlistItem.url;

                            if (activity.cacheService.hasItem(uri) &&
                                    activity.cacheService.getItem(uri).downloaded &&
                                    !(cacheEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                result=true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when doInBackground reported a change and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList=(Boolean)result;

            if (!isCancelled() &&
                    updateList.booleanValue()) {
                if (activity.recyclerView!=null) {
                    RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();

                    if (adapter!=null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (manager==null || manager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * False without a cache service or with a null or empty URI; otherwise reports whether the
     * file at the cache service's path for the URI exists.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService!=null && uri!=null && uri.length()>0 &&
                new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Reads REPEAT_MODE from the shared preferences that setRepeatMode writes, defaulting to OFF;
     * valueOf throws IllegalArgumentException if the stored name matches no constant. The
     * playlist, service and OFF fallbacks apply only when no mode was read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode=null;
        SharedPreferences preferences=getSharedPreferences(
                "com.lantevel.lagutiktok.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences!=null)
            repeatMode=Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));

        if (repeatMode==null)
            if (playlist!=null)
                repeatMode=playlist.repeatMode;
            else if (audioService!=null)
                repeatMode=audioService.getRepeatMode();
            else
                repeatMode=Playlist.RepeatMode.OFF;

        return repeatMode;
    }

    /**
     * Shuffle counterpart of getRepeatMode: PLAYLIST_MODE from the same preferences file,
     * defaulting to SEQUENTIAL, with the same fallbacks.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode=null;
        SharedPreferences preferences=getSharedPreferences(
                "com.lantevel.lagutiktok.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences!=null)
            shuffleMode=Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode==null)
            if (playlist!=null)
                shuffleMode=playlist.shuffleMode;
            else if (audioService!=null)
                shuffleMode=audioService.getShuffleMode();
            else
                shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, with -1 for no fully visible row saved as
     * 0, plus the playlist's player state name and current track index; commit writes
     * synchronously before the caller continues.
     */
    private void savePlaybackPosition() {
        // Save the position in the SharedPreferences
        if (layoutManager!=null) {
            int position=layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position==-1)
                position=0;

            // getPreferences uses a file private to this activity, the same one refreshTrackList
            // reads listIndex from.
            SharedPreferences settings=getPreferences(Context.MODE_PRIVATE);

            if (settings!=null) {
                SharedPreferences.Editor editor=settings.edit();

                if (editor!=null) {
                    editor.putInt("listIndex", position);

                    // Save the playback state
                    if (playlist!=null) {
                        editor.putString("playerState", playlist.playerState.name());

                        // Save the currently playing track
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Installs a new playlist in the service while keeping the track the service is on. If the
     * service's old list is a different playlist the method returns without handing over; if only
     * its contents changed, the current index is carried across.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService!=null && playlist!=null) {
            Playlist oldPlaylist=audioService.getPlaylist();

            if (oldPlaylist!=null) {
                Playlist.resetState();

                // oldPlaylist is compared with this.playlist, the field; the receivers set the
                // field to the same object as the parameter just before calling.
                if (!oldPlaylist.equalsPlaylist(this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist))
                        return;

                    // Search order: the old current index if its item still matches the service's
                    // current item, then that item in the new list, then its URL. Example: old
                    // index -1 and the item found at 5 gives 5; a matching old index 3 is used as
                    // 3; no match leaves the index unchanged.
                    int newIndex=oldPlaylist.getCurrentIndex();

                    // Find a matching item
                    if (newIndex==-1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem newItem=audioService.getCurrentItem();

                        // Find the item in the new playlist
                        if (newItem!=null) {
                            newIndex=playlist.
                                    indexOf(newItem);

                            if (newIndex==-1)
                                newIndex=playlist.
                                        indexOf(newItem.url);
                        } else
                            newIndex=-1;
                    }

                    if (playlist.isValidIndex(newIndex))
                        playlist.setCurrentIndex(newIndex);
                }

                // The new list takes over the player state the service reports.
                playlist.playerState=audioService.getState();
            }

            // Also reached when the service had no playlist, which hands the new list over
            // directly.
            audioService.setPlaylist(playlist);
            audioService.startIndex=0;
        }
    }

    /**
     * Picks accentColor from highlightColor, or from the toolbar theme's text color when it is -1,
     * derives dimColor from it, and tints play, pause, skip, title and time views in accent and
     * the shuffle and repeat indicators in dim.
     */
    private void applyToolbarColors(int highlightColor) {
        if (highlightColor==-1) {
            int toolbarTheme=ThemeUtils.
                    resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme!=0)
                accentColor=ThemeUtils.
                        getTextColor(ThemeUtils.
                                getThemedContext(this, toolbarTheme));
        } else
            accentColor=highlightColor;

        // dimColor starts equal to the accent and is replaced only when the toolbar theme
        // attribute resolves to a non-zero resource.
        dimColor=accentColor;

        int toolbarTheme=ThemeUtils.
                resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme!=0)
            dimColor=ThemeUtils.
                    getDimColor(ThemeUtils.
                                    getThemedContext(this, toolbarTheme),
                            accentColor);

        ImageView setImageView=(ImageView)findViewById(R.id.play);

        if (setImageView!=null)
            setImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        setImageView=(ImageView)findViewById(R.id.pause);

        if (setImageView!=null)
            setImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView setTextView=(TextView)findViewById(R.id.track_title);

        if (setTextView!=null)
            setTextView.setTextColor(accentColor);

        setTextView=(TextView)findViewById(R.id.time_current);

        if (setTextView!=null)
            setTextView.setTextColor(accentColor);

        setImageView=(ImageView)findViewById(R.id.prev);

        if (setImageView!=null)
            setImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        setImageView=(ImageView)findViewById(R.id.next);

        if (setImageView!=null)
            setImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        setImageView=(ImageView)findViewById(R.id.indicator_shuffle);

        if (setImageView!=null)
            setImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        setImageView=(ImageView)findViewById(R.id.indicator_repeat);

        if (setImageView!=null)
            setImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        setTextView=(TextView)findViewById(R.id.time_total);

        if (setTextView!=null)
            setTextView.setTextColor(accentColor);
    }

    /**
     * For example, title "Song", album "A" and year "1999" give "Song (A, 1999)" inside the
     * listening_to string. An untitled track uses its URI alone, with no album, artist or year
     * added. With neither title nor URI, "" is returned.
     */
    private String formatListeningText(AudioItem track) {
        String shareText="";

        if (track!=null) {
            String title=track.title;

            // An untitled track uses its URL alone as the text, with no details appended.
            if (title==null || title.length()<=0) {
                if (track.url!=null && track.url.length()>0)
                    title=track.url;
                else
                    title="";
            } else {
                String album=track.album,
                        artist=track.artist,
                        year=track.year;
                boolean includeAlbum=
                        (album!=null && album.length()>0),
                        includeArtist=
                                (artist!=null && artist.length()>0),
                        includeYear=
                                (year!=null && year.length()>0);

                if (includeAlbum ||
                        includeArtist ||
                        includeYear) {
                    // Details go in parentheses in album, artist, year order, comma separated; for
                    // example artist "B" and year "2001" without album append " (B, 2001)".
                    title+=" (";

                    if (includeAlbum) {
                        title+=album;

                        if (includeArtist)
                            title+=", "+artist;

                        if (includeYear)
                            title+=", "+year;
                    } else if (includeArtist) {
                        title+=artist;

                        if (includeYear)
                            title+=", "+year;
                    } else if (includeYear)
                        title+=year;

                    title+=")";
                }

                // For a titled track the URL follows the details after a space.
                if (track.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";

                    title += track.url;
                }
            }

            shareText=title;
        }

        // An empty result lets callers substitute the app-name text instead of sharing a bare
        // listening_to phrase.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Second step of setting a sound: stores the pending request, then runs setAsSound at once
     * when storage permission is held, or asks for it, with a confirm dialog first when a
     * rationale should be shown.
     */
    private void requestWriteStorageAndSet(int requestCode,
                                           int trackIndex) {
        // Stored first because onRequestPermissionsResult and the dialog listener read these
        // fields, not the arguments.
        pendingRequestCode=requestCode;
        pendingTrackIndex=trackIndex;

        // Check whether this app has write external storage permission or not.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)!=
                    PackageManager.PERMISSION_GRANTED) {
            // Check whether this app has already asked for the write external storage
            // permission. If so, display a helpful dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                // Show a dialog that provides a full explanation of the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int withWhichButton) {
                                switch(withWhichButton) {
                                    // OK requests the permission using pendingRequestCode; the
                                    // negative button and any other value drop the pending
                                    // request.
                                    case Dialog.BUTTON_POSITIVE:
                                        // Request the permission. A callback will be received in
                                        // the Activity's onRequestPermissionsResult() method
                                        ActivityCompat.requestPermissions(Audio270637.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    default:
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode=-1;
                                        pendingTrackIndex=-1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode=-1;
                                pendingTrackIndex=-1;
                            }
                        });
            else
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
        } else {
            // If so, call the corresponding action
            switch(requestCode) {
                // Codes map to setAsSound types: ringtone 1, notification 2, alarm 4; an unknown
                // code does nothing but still clears the pending fields.
                case PERMISSION_REQUEST_WRITE_SD_CARD_RINGTONE:
                    setAsSound(trackIndex, 1);
                    break;
                case PERMISSION_REQUEST_WRITE_SD_CARD_NOTIFICATION:
                    setAsSound(trackIndex, 2);
                    break;
                case PERMISSION_REQUEST_WRITE_SD_CARD_ALARM:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }

            pendingRequestCode=-1;
            pendingTrackIndex=-1;
        }
    }

    /**
     * Validates in order and toasts at the first failure: external storage mounted, a playlist, a
     * valid row, not a live stream, and for type 1 a phone. SetRingtoneService then receives the
     * item, the playlist folder and the type.
     */
    private void setAsSound(int id, int actionType) {
        // Check whether external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            if (playlist!=null) {
                // An out-of-range row gives a null item and the could-not-get-item toast.
                AudioItem item=(playlist.isValidIndex(id) ?
                        playlist.getItem(id) : null);

                if (item!=null)
                    if (item.type.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(actionType)),
                                Toast.LENGTH_LONG).show();
                    else if (!hasPhoneService() && actionType==1)
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        Intent intent=new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lantevel.lagutiktok.SetRingtoneService.RINGTONE_TYPE", actionType);
                        startService(intent);
                    }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(actionType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps types 1, 2 and 4 to their display names; any other value, such as 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int actionType) {
        String result;

        switch(actionType) {
            case 1:
                result=getString(R.string.ringtone);
                break;
            case 2:
                result=getString(R.string.notification_sound);
                break;
            case 4:
                result=getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+actionType);
        }

        return result;
    }

    /**
     * Moves the playlist's current index, then, when the adapter has an item there and the service
     * is bound, gives the service the playlist and starts it on that index; without an item or
     * service only the index moves.
     */
    private void playTrackAt(int position) {
        // Find the track at position
        if (playlist!=null)
            playlist.setCurrentIndex(position);

        // The item comes from the adapter, so position must be an adapter row index.
        AudioListAdapter adapter=(AudioListAdapter)recyclerView.getAdapter();
        AudioItem item=null;

        if (adapter!=null)
            item=adapter.getItem(position);

        // Start the intent
        if (item!=null && audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex=0;
            audioService.setAutoPlay(false);

            Intent intent=new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView=null;

            // Bind the audio service if it isn't already bound
            if (!serviceBound) {
                // If the service is not bound yet, the same play intent is used to bind, and the
                // connection callback updates the seek bar instead.
                bindRequested=true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, scrolls to the
     * saved listIndex, and, when refreshPending is set, starts track 0 if the player is stopped or
     * paused on another playlist.
     */
    private void refreshTrackList() {
        if (recyclerView!=null) {
            if (recyclerView.getAdapter()==null) {
                // Create a new data set
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio270637));
            } else {
                AudioListAdapter adapter=(AudioListAdapter)recyclerView.getAdapter();

                // Update the data set
                if (adapter!=null)
                    adapter.setPlaylist(playlist);
            }

            // Set the scroll position
            SharedPreferences settings=getPreferences(Context.MODE_PRIVATE);

            if (settings!=null) {
                int position=settings.getInt("listIndex", 0);

                if (layoutManager!=null)
                    layoutManager.scrollToPosition(position);
            }

            if (refreshPending && playlist!=null && audioService!=null) {
                boolean playlistsMatch=playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: paused on this same playlist leaves playback alone, while stopped on
                // any list starts track 0.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch))
                    playTrackAt(0);

                refreshPending=false;
            }
        }
    }

    /**
     * statusText is set first so the text survives in saved state even when the view cannot be
     * found.
     */
    private void setTrackTitle(String title) {
        statusText=title;

        if (trackTitleView==null)
            trackTitleView=(TextView)findViewById(R.id.track_title);

        if (trackTitleView!=null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the playlist manager to load the saved JSON file with the given maximum age;
     * PlaylistManagerReceiver treats a LOADED broadcast as the loaded list and NOT_LOADED as a cue
     * to expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent=new Intent(
                "com.lantevel.lagutiktok.Audio270637.PlaylistManager.action.LOAD",
                null,
                this,
                Audio270637_PlaylistManager.class);

        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", "Audio270637_playlist.json");
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts an expansion: a base playlist with this screen's id, stored modes and class name
     * becomes the manager's current playlist, the EXPAND intent names the four resource arrays and
     * the file to save to, and the refresh progress runs until EXPANDED or an ERROR_EXPANDING
     * status ends it.
     */
    private void expandPlaylist() {
        Intent plmServiceIntent=new Intent("com.lantevel.lagutiktok.Audio270637.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio270637_PlaylistManager.class);

        Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);

        expander.id="Audio270637/playlist_753850_674900_270637";
        expander.source=Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode=getPlaylistMode();
        expander.repeatMode=getRepeatMode();
        expander.className=getClass().getName();
        Audio270637_PlaylistManager.setCurrentPlaylist(expander.build());

        plmServiceIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio270637_track_files);
        plmServiceIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio270637_track_titles);
        plmServiceIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio270637_track_descriptions);
        plmServiceIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio270637_track_types);
        plmServiceIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME",
                "Audio270637_playlist.json");
        plmServiceIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(plmServiceIntent);
        enableRefreshAction();
    }

    /**
     * Clears the fetch state at once and posts the dialog work: closes the progress dialog, fills
     * the trackInfo fields from the item and the metadata, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo result) {
        trackInfoLoader=null;
        pendingTrackInfoItem=null;

        if (handler!=null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String line=System.getProperty("line.separator"),
                            output;

                    // The != test is object identity, so only the very object empty() returns is
                    // treated as empty.
                    if (result!=null && result!=ShoutcastInfo.empty()) {
                        // The song title goes under the track title, separated by a blank line,
                        // for example "Title", an empty line, then "Song".
                        if (result.getSongTitle().length()>0)
                            trackInfoTitle=item.title+
                                    line+
                                    line+
                                    result.getSongTitle();
                        else
                            trackInfoTitle=item.title;

                        // Add the Shoutcast data
                        output=
                                (result.status!=0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))+
                                        line+
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners,
                                                result.uniqueListeners)+
                                        line+
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners)+
                                        line+
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners)+
                                        line+
                                        getString(R.string.metadata_bitrate, result.bitrate);

                        // The text has five lines joined by the system line separator: online or
                        // offline by a non-zero status, current and unique listeners, peak,
                        // maximum, and bitrate.
                        trackInfoShoutcast=output;
                    } else {
                        trackInfoTitle=item.title;
                        trackInfoShoutcast="";
                    }

                    // Tag sections are blanked for live streams so only title, metadata and
                    // description show.
                    trackInfoArtist="";
                    trackInfoAlbum="";
                    trackInfoYear="";
                    trackInfoDescription=item.description;
                    trackInfoScrollY=0;
                    showingTrackInfo=true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
    }

    /**
     * First step of setting a sound when write-settings permission is missing: asks for
     * confirmation, then opens the system write-settings screen for this package with request code
     * 50, which onActivityResult handles.
     */
    private void requestWriteSettingsAndSet(int requestCode,
                                            int trackIndex) {
        pendingRequestCode=requestCode;
        pendingTrackIndex=trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int withWhichButton) {
                        switch(withWhichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                // Open the system screen for the write settings permission
                                Intent settingsIntent=
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                settingsIntent.setData(Uri.parse("package:com.lantevel.lagutiktok"));
                                startActivityForResult(settingsIntent,
                                        50);
                                break;
                            default:
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode=-1;
                                pendingTrackIndex=-1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode=-1;
                        pendingTrackIndex=-1;
                    }
                });
    }

    /**
     * Re-finds the seek bar each time, since onStop clears it; disables it unless the service
     * holds this playlist, and when the player is prepared sets maximum, position and both time
     * texts and restarts progressUpdater while playing.
     */
    private void updateSeekBar() {
        seekBar=(SeekBar)findViewById(R.id.seekbar);

        if (seekBar!=null)
            if (audioService==null || !isPlaylistPlaying())
                seekBar.setEnabled(false);
            else {
                seekBar.setEnabled(true);

                // If the player is being used, set the progress
                if (audioService.isPrepared()) {
                    // Set the maximum
                    seekBar.setMax(audioService.getDuration());

                    // Set the text
                    if (trackTitleView==null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Set the progress
                    int position=audioService.getPosition();

                    // A position of -1 shows as 0 and 0:00, and a duration of -1 shows a total of
                    // 0:00.
                    if (position!=-1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the total time, if available
                    int duration=audioService.getDuration();

                    if (duration!=-1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                    seekBar.setProgress(0);

                // Set up a listener for seekbar changes
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            // A new listener replaces the previous one on each call; only user
                            // drags act, seeking the player when it holds this playlist and
                            // updating the time text in either case.
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                if (fromUser && audioService!=null) {
                                    if (isPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }

                                    // Update the display
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seek) {
                            }
                        });

                // Update the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
    }

    /**
     * Shows the plain repeat icon in dim for OFF, the repeat-one icon in accent for ONE_TRACK and
     * the plain icon in accent for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator=(ImageView)findViewById(R.id.indicator_repeat);

        if (indicator!=null)
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
    }

    /**
     * Collapses the refresh action view and clears the deferred-start flag so a menu created later
     * does not restart the progress.
     */
    private void disableRefreshAction() {
        if (refreshMenuItem!=null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady=false;
    }

    /**
     * Publishes this playlist as the manager's current one before sending the SAVE request with
     * the JSON file name.
     */
    private void savePlaylist() {
        Intent saveIntent=new Intent("com.lantevel.lagutiktok.Audio270637.PlaylistManager.action.SAVE",
                null,
                this,
                Audio270637_PlaylistManager.class);

        saveIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", "Audio270637_playlist.json");
        Audio270637_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; other modes reset the shuffle
     * icon in dim.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator=(ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator!=null)
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView==null)
            totalTimeView=(TextView)findViewById(R.id.time_total);

        if (totalTimeView!=null)
            totalTimeView.setText(timeText);
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist;
     * otherwise play shows. Example: audio playing from another screen's list still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int show=(playing && isPlaylistPlaying()) ? 1 : 0;

        if (playButton==null)
            playButton=(ImageButton)findViewById(R.id.play);

        if (playButton!=null) {
            if (show==1)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton==null)
            pauseButton=(ImageButton)findViewById(R.id.pause);

        if (pauseButton!=null) {
            if (show==1)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        boolean result=false;

        if (html!=null && !html.equals(lastBadHtml))
            result=true;

        return result;
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView==null)
            currentTimeView=(TextView)findViewById(R.id.time_current);

        if (currentTimeView!=null)
            currentTimeView.setText(timeText);
    }

    /**
     * Settings.System.canWrite exists from API 23; below that no runtime check is made and the
     * result stays true.
     */
    private boolean canWriteSettings() {
        boolean result=true;

        // Check whether this app has write settings permission or not
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            result=Settings.System.canWrite(this);

        return result;
    }

    /**
     * True when the service's playlist is the same as this one, whether or not audio is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService!=null &&
                playlist!=null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Null or empty messages are skipped.
     */
    private void showToast(String message) {
        if (message!=null && message.length()>0) {
            if (toast==null)
                toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast!=null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu has not been built yet,
     * the flag asks onCreateOptionsMenu to do it later.
     */
    private void enableRefreshAction() {
        // Show the refresh progress
        if (refreshMenuItem!=null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady=false;
        } else
            startProgressWhenReady=true;
    }

    /**
     * Sets the mode on the local list and shuffles it for SHUFFLE, then on the service's list,
     * shuffling that one only when its order differs from the local list or there is no local
     * list; finally stores the mode and shows the message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode,
                                 String message) {
        if (playlist!=null) {
            playlist.shuffleMode=mode;

            if (mode==Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist=null;

        if (audioService!=null)
            servicePlaylist=audioService.getPlaylist();

        if (servicePlaylist!=null) {
            servicePlaylist.shuffleMode=mode;

            if (mode==Playlist.ShuffleMode.SHUFFLE)
                if ((this.playlist!=null &&
                        !servicePlaylist.hasSameOrder(this.playlist)) ||
                        this.playlist==null)
                    servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        // Store the mode
        SharedPreferences settings=getSharedPreferences("com.lantevel.lagutiktok.AudioActivity",
                Context.MODE_PRIVATE);

        if (settings!=null) {
            SharedPreferences.Editor editor=settings.edit();

            if (editor!=null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a toast, if possible
        if (message!=null && message.length()>0)
            showToast(message);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator, stores
     * REPEAT_MODE for getRepeatMode and shows the message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message) {
        if (audioService!=null)
            audioService.setRepeatMode(mode);
        if (playlist!=null)
            playlist.repeatMode=mode;

        updateRepeatIndicator(mode);

        // Store the mode
        SharedPreferences settings=getSharedPreferences("com.lantevel.lagutiktok.AudioActivity",
                Context.MODE_PRIVATE);

        if (settings!=null) {
            SharedPreferences.Editor editor=settings.edit();

            if (editor!=null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a toast, if possible
        if (message!=null && message.length()>0)
            showToast(message);
    }
}
