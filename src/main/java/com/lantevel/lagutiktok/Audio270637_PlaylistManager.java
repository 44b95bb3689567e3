package com.lantevel.lagutiktok;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Service that handles loading, expanding, and saving playlists and broadcasts the results.  The manager
 * status is also kept in shared preferences so it can be read from outside the service.</p>
 */
public class Audio270637_PlaylistManager extends IntentService {
    /**
     * <p>Manager preferences</p>
     */
    private static final String PLAYLIST_MANAGER_PREFS_FILE = "com.lantevel.lagutiktok.Audio270637.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
    /**
     * Returned by readStatus when no status has been stored yet.
     */
    private static final PlaylistStatus PLAYLIST_MANAGER_PREF_DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

    /**
     * <p>Intent actions</p>
     */
    public static final String INTENT_ACTION_LOAD = "com.lantevel.lagutiktok.Audio270637.PlaylistManager.action.LOAD";
    public static final String INTENT_ACTION_EXPAND = "com.lantevel.lagutiktok.Audio270637.PlaylistManager.action.EXPAND";
    public static final String INTENT_ACTION_SAVE = "com.lantevel.lagutiktok.Audio270637.PlaylistManager.action.SAVE";
    public static final String INTENT_ACTION_CANCEL = "com.lantevel.lagutiktok.Audio270637.PlaylistManager.action.CANCEL";

    /**
     * <p>Intent extras</p>
     */
    public static final String INTENT_EXTRA_FILES_RES_ID =
	"com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID";
    public static final String INTENT_EXTRA_TITLES_RES_ID =
	"com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID";
    public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID =
	"com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID =
	"com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String INTENT_EXTRA_FILENAME = "com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME";
    public static final String INTENT_EXTRA_MAX_AGE_MS =
	"com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING =
	"com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String INTENT_EXTRA_PLAYLIST_ID =
	"com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID";
    public static final String INTENT_EXTRA_STATUS =
	"com.lantevel.lagutiktok.PlaylistManager.extra.STATUS";

    /**
     * <p>Intent broadcasts</p>
     */
    public static final String BROADCAST_PLAYLIST_MANAGER_ERROR =
	"com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
	"com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
	"com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
	"com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
	"com.lantevel.lagutiktok.Audio270637.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * <p>The 'current' playlist: the one most recently loaded, expanded, or set by a client.  It only lives as
     * long as the process does.</p>
     */
    private static Playlist currentPlaylist = null;

    /**
     * <p>Set when a cancel action has been received.</p>
     */
    private volatile boolean cancelRequested = false;

    /**
     * <p>Manager status, also written to a shared prefs file so it can be read from outside the service.</p>
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * <p>Playlist object used for loading and saving.</p>
     */
    private volatile Playlist.PlaylistFile playlistStore = null;

    /**
     * <p>Playlist object used for expanding.</p>
     */
    private volatile Playlist.PlaylistExpander playlistBuilder = null;

    /**
     * <p>Constructor</p>
     */
    public Audio270637_PlaylistManager() {
	// Names the IntentService worker thread that runs onHandleIntent.
	super("Audio270637_PlaylistManager");
    }

    /** 
     * <p>Loads a playlist from a file, rejecting it if it is older than the given maximum age.</p>
     * @param filename The playlist filename
     * @param maxAgeMs The maximum age in milliseconds of the saved playlist; a value of 0 or less disables the check.
     * @return The loaded playlist, or null if it is missing, stale, or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
	// Create the playlist file manager
	playlistStore = new Playlist.PlaylistFile();

	if (null != playlistStore) {
	    try {
		long currentTime = System.currentTimeMillis();
		Playlist playlist = null;
		// A missing file surfaces here as FileNotFoundException and ends as NOT_FOUND.
		playlistStore.load(this, filename);
		
		// If the content is fresh enough, return it
		if (!playlistStore.isCancelled() &&
		    !playlistStore.hasFailed()) {
		    // A negative duration (saved time later than now) counts as stale unless the age check
		    // is off. Example: saved 2 h ago with maxAgeMs 86,400,000 gives 7,200,000 ms, which is
		    // fresh.
		    long duration = (currentTime - playlistStore.timestamp);
		    if ((maxAgeMs <= 0) ||
			((duration >= 0) &&
			 (duration <= maxAgeMs))) {
			playlist = playlistStore.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			return playlist;

		    } else {
			setStatus(PlaylistStatus.STALE);
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    } catch (FileNotFoundException fnfException) {
		setStatus(PlaylistStatus.NOT_FOUND);

	    } catch (IOException ioException) {
		ioException.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}

	// Reached when the file is stale, missing, unreadable, cancelled or failed.
	return null;
    }

    /**
     * <p>Obtains the status of the playlist manager regardless of the instance that is running.</p>
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	PlaylistStatus status = PLAYLIST_MANAGER_PREF_DEFAULT_STATUS;

	SharedPreferences statusPrefs = 
	    contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, MODE_PRIVATE);
	if ((null != statusPrefs) &&
	    statusPrefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
	    // Stored values come from name(), so renaming a PlaylistStatus constant makes valueOf
	    // throw IllegalArgumentException on an older stored value.
	    status = PlaylistStatus.valueOf(statusPrefs.getString(PLAYLIST_MANAGER_PREF_STATUS, PLAYLIST_MANAGER_PREF_DEFAULT_STATUS.name()));
	}

	return status;
    }

    /**
     * <p>Sets the current playlist cache.</p>
     */
    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    /**
     * <p>Returns the 'current' Playlist that clients use.</p>
     */
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    /**
     * <p>Returns whether the Service is expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
	// Expanding is reported as both loading and saving by the two checks below.
	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * <p>Returns whether the Service is loading or expanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
	PlaylistStatus status = readStatus(contextWrapper);
	return ((status == PlaylistStatus.LOADING) ||
		(status == PlaylistStatus.EXPANDING));
    }

    /**
     * <p>Returns whether the Service is saving or expanding.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
	PlaylistStatus status = readStatus(contextWrapper);
	return ((status == PlaylistStatus.SAVING) ||
		(status == PlaylistStatus.EXPANDING));
    }

    /**
     * <p>Saves a playlist, overwriting if necessary.</p>
     */
    private void savePlaylist(Playlist playlist,
			      String filename) {
	// A null playlist or a null or empty filename fails before any file is touched, and still
	// broadcasts an error.
	if ((null == playlist) ||
	    (null == filename) ||
	    "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	    return;
	}

	setStatus(PlaylistStatus.SAVING);
	// Create the playlist file manager
	playlistStore = new Playlist.PlaylistFile(playlist);

	if (null != playlistStore) {
	    try {
		playlistStore.save(this, filename);
		setStatus(PlaylistStatus.SAVED);
		// Broadcast success
		Intent saveSuccessIntent = new Intent();
		saveSuccessIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveSuccessIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		sendBroadcast(saveSuccessIntent);
		return;

	    } catch (IOException ioException) {
		ioException.printStackTrace();
	    }
	}
	// Reached only when save throws.
	setStatus(PlaylistStatus.ERROR_SAVING);	
	broadcastError(filename, null);
    }

    /**
     * <p>Sets the status of the manager both internally and in a shared prefs file.</p>
     */
    private void setStatus(PlaylistStatus newStatus) {
	status = newStatus;

	SharedPreferences statusPrefs =
	    getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, MODE_PRIVATE);
	if (null != statusPrefs) {
	    SharedPreferences.Editor editor = statusPrefs.edit();
	    if (null != editor) {
		editor.putString(PLAYLIST_MANAGER_PREF_STATUS, newStatus.name());
		// commit() writes synchronously, so readStatus sees the new value as soon as setStatus
		// returns.
		editor.commit();
	    }
	}
    }

    /**
     * <p>Broadcasts an error.</p>
     */
    private void broadcastError(String filename,
				String playlistId) {
	Intent errorIntent = new Intent();
	errorIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	// Carries the status most recently set, so callers must call setStatus before broadcastError.
	errorIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
	if (null != filename) {
	    errorIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
	}
	if (null != playlistId) {
	    errorIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
	}
	sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
	/* Send a cancel if the service is destroyed while not in the process of saving. */
	if ((status != PlaylistStatus.SAVING) &&
	    (null != playlistStore) &&
	    (playlistStore.isPending() ||
	     playlistStore.isRunning())) {
	    playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
	}

	if ((null != playlistBuilder) &&
	    (playlistBuilder.isRunning() ||
	     playlistBuilder.isPending())) {
	    playlistBuilder.cancel();
	}
	
        super.onDestroy();
    }
    
    /**
     * <p>Handles the load, expand, and save actions, one Intent at a time, and broadcasts the outcome.</p>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
	if (null != intent) {
	    String lagutiktokIntentAction = intent.getAction();
	    if (INTENT_ACTION_LOAD.equals(lagutiktokIntentAction)) {
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
		// Default maximum age is 24 h: 24 * 1000 * 3600 = 86,400,000 ms.
		long maxPlaylistAgeMs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MS, ((24 * 1000) * 3600));
		if ((null == filename) || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		    return;
		}
		Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMs);
		// Cancellation is checked after loading, so a playlist read just before a cancel is
		// discarded and not broadcast.
		if (cancelRequested ||
		    ((null != playlistStore) &&
		     playlistStore.isCancelled()) ||
		    ((null != playlistBuilder) &&
		     playlistBuilder.isCancelled())) {
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(filename, null);

		} else if (null != playlist) {
		    if(null != playlist) {
			// Broadcast success
			Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static current playlist is replaced only on a successful load.
			currentPlaylist = playlist;
			playlistLoadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
			sendBroadcast(playlistLoadedIntent);
		    }
		} else {
		    // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
		    // or ERROR_LOADING.
		    Intent playlistNotLoadedIntent = new Intent();
		    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistNotLoadedIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		    playlistNotLoadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		    sendBroadcast(playlistNotLoadedIntent);
		}

	    /*
	     * ----------
	     * ACTION_EXPAND
	     * ----------
	     */
	    } else if (INTENT_ACTION_EXPAND.equals(lagutiktokIntentAction)) {
		setStatus(PlaylistStatus.EXPANDING);
		// Expansion works from the current playlist; without one it ends as ERROR_EXPANDING with
		// no playlist id.
		Playlist basePlaylist = currentPlaylist;
		String  playlistId = null;
		Playlist playlist = null;
		if (null != basePlaylist) {
		    playlistId =  basePlaylist.id;
		    // A missing extra yields 0, and getStringArray(0) throws Resources.NotFoundException,
		    // so all four ids must be supplied.
		    int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
		    int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
		    int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
		    int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
		    String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
		    // Only an empty filename disables saving here; a null filename with the flag set still
		    // reaches savePlaylist, which then reports ERROR_SAVING.
		    boolean saveAfterExpanding = ((("".equals(filename) == false) &&
						   (intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false))) ?
						  true : false);

		    if (cancelRequested) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, basePlaylist.id);
			return;

		    } else if (null != basePlaylist) {
			Resources resources = getResources();
			if (null != resources) {
			    playlistBuilder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
			    if (null != playlistBuilder) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);

				// Carry the base playlist's properties over to the expanded one
				playlistBuilder.description = basePlaylist.description;
				playlistBuilder.category = basePlaylist.category;
				playlistBuilder.author = basePlaylist.author;
				playlistBuilder.artwork = basePlaylist.artwork;
				playlist =
				    playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
			    }
			}
		    }

		    // A cancel during expansion wins over a built playlist, which is then dropped.
		    if ((null != playlistBuilder) && playlistBuilder.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);

		    } else if (null != playlist) {
			setStatus(PlaylistStatus.EXPANDED);
			if (null != playlist) {
			    // Broadcast success
			    Intent playlistExpandedIntent = new Intent();
			    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    currentPlaylist = playlist;
			    playlistExpandedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
			    sendBroadcast(playlistExpandedIntent);
			}
			// Saving follows the EXPANDED broadcast, so receivers may see EXPANDED before a SAVED
			// or error broadcast.
			if (saveAfterExpanding) {
			    savePlaylist(playlist, filename);
			}
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);			
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);			
		}	    
	    /*
	     * ----------
	     * ACTION_SAVE
	     * ----------
	     */
	    } else if (INTENT_ACTION_SAVE.equals(lagutiktokIntentAction)) {
		// savePlaylist sets SAVING again and reports its own errors.
		setStatus(PlaylistStatus.SAVING);
		Playlist playlist = currentPlaylist;
		String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
		savePlaylist(playlist, filename);
	    /*
	     * ----------
	     * ACTION_CANCEL
	     * ----------
	     */
	    } else if (INTENT_ACTION_CANCEL.equals(lagutiktokIntentAction)) {
		// Handled in onStartCommand
	    }
	}
    }

    /** 
     * <p>Handles a cancel Intent right away: flags the cancel, stops any running file operation or expansion,
     * and stops the service.</p>
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// Runs on the main thread as each Intent arrives, so a cancel reaches an operation already
	// running on the worker thread.
	if ((null != intent) &&
	    INTENT_ACTION_CANCEL.equals(intent.getAction())) {
	    // cancelRequested is never cleared in this class, so later loads and expands handled by
	    // this instance report cancelled.
	    cancelRequested = true;
	    if (null != playlistStore) {
		playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
	    }
	    if (null != playlistBuilder) {
		playlistBuilder.cancel();
	    }
	    stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
    }
}
