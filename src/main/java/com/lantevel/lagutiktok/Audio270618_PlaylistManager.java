package com.lantevel.lagutiktok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService for asynchronous loading, saving, and expansion (i.e. generation of a full
 * playlist from a short one) of playlists (see {@link Playlist}).
 * 
 */
public class Audio270618_PlaylistManager extends IntentService{
	/**
	 * Broadcasts
	 */
    private static final String BROADCAST_ERROR =
        "com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.ERROR";
    /**
     * Status sent with BROADCAST_PLAYLIST_NOT_LOADED is the one loadPlaylist left, such as STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.lantevel.lagutiktok.Audio270618.PlaylistManager.broadcast.PLAYLIST_SAVED";

    
    /**
     * Intent actions handled by this service.
     */
    private static final String ACTION_CANCEL =
        "com.lantevel.lagutiktok.Audio270618.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
        "com.lantevel.lagutiktok.Audio270618.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
        "com.lantevel.lagutiktok.Audio270618.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
        "com.lantevel.lagutiktok.Audio270618.PlaylistManager.action.SAVE";
    
    /**
     * Extras for intents.
     */
    private static final String EXTRA_STATUS =
        "com.lantevel.lagutiktok.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
        "com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        "com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
        "com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Name of the shared preferences file.
     */
    private static final String TAG_BASE =
        "com.lantevel.lagutiktok.Audio270618.PlaylistManager";

    /**
     * Keys for preferences.
     */
    private static final String PREF_STATUS = "STATUS";

    
    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist = null;
    
    
    /**
     * Track current loading/saving/expanding process.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Mirrors the value persisted by setStatus; broadcasts read this field, so setStatus must run
     * before any broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    
    /**
     * Returns current playlist.
     */
    final static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives a destroyed service instance for as long as the process
        // lives; it is not persisted.
        return currentPlaylist;
    }
    
    
    /**
     * Loads playlist file and returns corresponding <code>Playlist</code> object. If playlist file
     * is too old, return <code>null</code>. If playlist file is too old or failed to load, set
     * status to <code>STALE</code> or <code>ERROR_LOADING</code> respectively.
     * 
     * @param file File to load or empty string.
     * @param maxage Max age of file in <code>long</code> milliseconds.
     * @return Resulting <code>Playlist</code> object or <code>null</code>.
     */
    private Playlist loadPlaylist(String file, long maxage) {
        // Returns null without changing status when the loader reports cancel, so the caller's
        // LOADING status stays until it records the cancel.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Time is taken before the load, so a slow read does not age the file.
                long time = System.currentTimeMillis();
                playlistFile.load(this, file);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = time - playlistFile.timestamp;
                    // maxage of zero or less disables the age check. age below zero (timestamp in
                    // the future) counts as stale. Example: maxage 86400000 (24 h), file written
                    // 25 h ago, so age 90000000 gives STALE.
                    if (maxage <= 0 || (age >= 0 && age <= maxage)) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    
    /**
     * Returns current status. This is a static method.
     * 
     * @param context Intent context.
     * @return The current status.
     */
    final static PlaylistStatus getStatus(ContextWrapper context) {
        // Read from shared preferences so other components can query progress without a reference
        // to the service instance.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
            TAG_BASE, Context.MODE_PRIVATE
        );
        if (settings != null && settings.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(
                settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }
    
    
    /**
     * Store a reference to current playlist.
     * 
     * @param playlist Playlist to store.
     */
    final static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    /**
     * Handle playlist saving and broadcasting. Note that <code>IOException</code> is handled and
     * error broadcasted in this method. There is no return value.
     * 
     * @param playlist Playlist to save.
     * @param file Filename under which to save playlist.
     */
    private void savePlaylist(Playlist playlist, String file) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, file);
                sendBroadcast(broadcast);
                // Early return keeps the error tail below for failures only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }
    
    
    /**
     * Store current status.
     * 
     * @param status Current status to store.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so later broadcasts in this thread see it.
        this.status = status;
        SharedPreferences settings =
            this.getSharedPreferences(TAG_BASE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the static status queries see the new value as
                // soon as this returns.
                settingsEditor.commit();
            }
        }
    }
    
    
    /**
     * Broadcast <code>BROADCAST_ERROR</code> message.
     * 
     * @param file Filename to attach to broadcast (if any).
     * @param id Playlist ID to attach to broadcast (if any).
     */
    private void broadcastError(String file, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers set the error status first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            broadcast.putExtra(EXTRA_FILENAME, file);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(broadcast);
    }

    
    /**
     * Check whether service is currently expanding a playlist. This is a static method.
     * 
     * @param intentContext Intent context.
     * @return True if playlist expansion is in progress.
     */
    final static boolean isExpanding(ContextWrapper intentContext) {
        return getStatus(intentContext) == PlaylistStatus.EXPANDING;
    }
    

    /**
     * Check whether service is currently loading or expanding a playlist. This is a static
     * method.
     * 
     * @param intentContext Intent context.
     * @return True if playlist load or expansion is in progress.
     */
    final static boolean isLoadingOrExpanding(ContextWrapper intentContext) {
        PlaylistStatus status = getStatus(intentContext); 
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    
    /**
     * Check whether service is currently saving or expanding a playlist. This is a static
     * method.
     * 
     * @param intentContext Intent context.
     * @return True if playlist saving or expansion is in progress.
     */
    final static boolean isSavingOrExpanding(ContextWrapper intentContext) {
        PlaylistStatus status = getStatus(intentContext); 
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Constructor.
     */
    public Audio270618_PlaylistManager() {
        super("Audio270618_PlaylistManager");
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    
    @Override
    public void onDestroy() {
        // A loader that is writing is left alone while status is SAVING, so a save in progress is
        // not flagged cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }
        }
        // Pending or running expansion is cancelled so it does not outlive the service.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms (24 hours) when the extra is absent.
                final long maxage = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L
                );
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                } else {
                    Playlist playlist = loadPlaylist(file, maxage);
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist was loaded.
                    if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, file);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, file);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local shadows the static field; assigning the static field later needs the
                // class-qualified name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // ID is kept here so error broadcasts still name the source playlist.
                    final String playlistID = currentPlaylist.id;
                    // All four resource IDs must be supplied; 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String file = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename (null) still passes this test; savePlaylist then rejects
                    // it with ERROR_SAVING.
                    boolean savefile = !"".equals(file) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Catches a cancel that arrived before any expansion work started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                currentPlaylist.id,
                                currentPlaylist.name
                            );
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesresid);
                                String[] titles = res.getStringArray(titlesresid);
                                String[] descr = res.getStringArray(descrresid);
                                String[] types = res.getStringArray(typesresid);
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.artwork = currentPlaylist.artwork;
                                playlist = playlistExpander.expand(files, titles, descr, types).build();
                            }
                        }
                    }
                    // Checks the cancel flag and the expander's own, which onStartCommand or onDestroy
                    // may set during expand.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist with the expanded one before listeners
                            // are told.
                            Audio270618_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (savefile) {
                            savePlaylist(playlist, file);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and handles a null current playlist as a save
                // error.
                setStatus(PlaylistStatus.SAVING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), file);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing.
            }
        }
    }

    
    /**
     * Handles <code>ACTION_CANCEL</code> immediately, so it can interrupt other processes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach work already
        // running on the worker thread; the queued CANCEL intent is then a no-op in
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Flag is per instance; after stopSelf a new instance starts with it false.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Ends the service; onDestroy then cancels any loader or expander still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags ,startId);
    }
    
    
}
