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
 * An {@link android.app.IntentService} subclass for loading, expanding and
 * saving playlist files on the local filesystem in a background service.
 * <p/>
 * Loading an existing playlist is supported via the
 * {@link #ACTION_LOAD_PLAYLIST} action.<br/>
 * Expanding a playlist is supported via the {@link #ACTION_EXPAND_PLAYLIST}
 * action.
 * </p>
 */
public class Audio270632_PlaylistManager extends IntentService {
    /**
     * Action to load a playlist file from the local filesystem.
     *
     * @see #EXTRA_FILENAME
     * @see #EXTRA_MAX_AGE_MILLISECS
     */
    public static final String ACTION_LOAD_PLAYLIST = "com.lantevel.lagutiktok.Audio270632.PlaylistManager.action.LOAD";

    /**
     * Broadcast-Action that a playlist file has been successfully loaded from
     * the local filesystem. The filename of the loaded playlist file is
     * added to the intent used to broadcast this message. The loaded
     * playlist will be set as the current playlist and available via
     * {@link #getCurrentPlaylist()}.
     *
     * @see #EXTRA_FILENAME
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast-Action that a playlist file could not be loaded from the
     * local filesystem.
     *
     * @see #EXTRA_FILENAME
     * @see #EXTRA_STATUS
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action to expand the current playlist. The extras read for this action
     * are:
     * <ul>
     * <li>The {@link #EXTRA_FILES_RES_ID} resource ID for the Android
     * {@link android.content.res.Resources} string-array resource for the data
     * source URLs of the files in the playlist;</li>
     * <li>The {@link #EXTRA_TITLES_RES_ID} resource ID for the Android
     * {@link android.content.res.Resources} string-array resource for the
     * titles of the files;</li>
     * <li>The {@link #EXTRA_DESCRIPTIONS_RES_ID} resource ID for the Android
     * {@link android.content.res.Resources} string-array resource for the
     * descriptions of the files;</li>
     * <li>The {@link #EXTRA_TRACK_TYPES_RES_ID} resource ID for the Android
     * {@link android.content.res.Resources} string-array resource for the track
     * types of the files;</li>
     * <li>The {@link #EXTRA_SAVE_AFTER_EXPANDING} boolean indicating whether
     * this playlist should be saved after expanding it, together with the
     * {@link #EXTRA_FILENAME} to save the playlist to.</li>
     * </ul>
     */
    public static final String ACTION_EXPAND_PLAYLIST = "com.lantevel.lagutiktok.Audio270632.PlaylistManager.action.EXPAND";

    /**
     * Broadcast-Action that a playlist has been successfully expanded.
     *
     * @see #EXTRA_PLAYLIST_ID
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Action to save the current playlist file to the local filesystem. The
     * extras specified for this action must include:
     * <ul>
     * <li>The {@link #EXTRA_FILENAME} to save the playlist to.</li>
     * </ul>
     * The playlist saved to the local filesystem will be the last playlist
     * set as the current playlist, e.g. via
     * {@link #setCurrentPlaylist(Playlist)}, or any
     * action that sets the current playlist, e.g.
     * {@link #ACTION_LOAD_PLAYLIST} or {@link #ACTION_EXPAND_PLAYLIST}.</p>
     *
     * @see #BROADCAST_PLAYLIST_SAVED
     */
    public static final String ACTION_SAVE_PLAYLIST = "com.lantevel.lagutiktok.Audio270632.PlaylistManager.action.SAVE";

    /**
     * Broadcast-Action that the current playlist has been saved to the local
     * filesystem with the filename specified via {@link #EXTRA_FILENAME}.
     *
     * @see #EXTRA_FILENAME
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Action to cancel all operations by the playlist manager.
     */
    public static final String ACTION_CANCEL_ALL_OPERATIONS = "com.lantevel.lagutiktok.Audio270632.PlaylistManager.action.CANCEL";

    /**
     * Broadcast-Action that an error occurred during a playlist manager
     * operation, e.g. loading, expanding or saving a playlist file.
     *
     * @see #EXTRA_FILENAME
     * @see #EXTRA_PLAYLIST_ID
     * @see #EXTRA_STATUS
     */
    public static final String BROADCAST_ERROR = "com.lantevel.lagutiktok.Audio270632.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra specifying the filename of the associated action-specific
     * target file, e.g. the filename of the playlist file to be loaded or saved
     * in a particular action.
     *
     * @see #ACTION_LOAD_PLAYLIST
     * @see #ACTION_EXPAND_PLAYLIST
     * @see #ACTION_SAVE_PLAYLIST
     * @see #BROADCAST_PLAYLIST_LOADED
     * @see #BROADCAST_PLAYLIST_NOT_LOADED
     * @see #BROADCAST_PLAYLIST_SAVED
     * @see #BROADCAST_ERROR
     */
    public static final String EXTRA_FILENAME = "com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME";

    /**
     * The intent extra with the {@link #ACTION_EXPAND_PLAYLIST} action
     * specifying the {@link android.content.res.Resources} integer resource ID
     * for the list of file data source URLs being added to the playlist.
     *
     * @see #ACTION_EXPAND_PLAYLIST
     */
    public static final String EXTRA_FILES_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The intent extra with the {@link #ACTION_EXPAND_PLAYLIST} action
     * specifying the {@link android.content.res.Resources} integer resource ID
     * for the list of file titles being added to the playlist.
     *
     * @see #ACTION_EXPAND_PLAYLIST
     */
    public static final String EXTRA_TITLES_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The intent extra with the {@link #ACTION_EXPAND_PLAYLIST} action
     * specifying the {@link android.content.res.Resources} integer resource
     * ID for the list of file descriptions being added to the playlist.
     *
     * @see #ACTION_EXPAND_PLAYLIST
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The intent extra with the {@link #ACTION_EXPAND_PLAYLIST} action
     * specifying the {@link android.content.res.Resources} integer resource ID
     * for the list of track types of each track whose data source URL is
     * specified via {@link #EXTRA_FILES_RES_ID}.
     *
     * @see #ACTION_EXPAND_PLAYLIST
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The intent extra with the {@link #ACTION_EXPAND_PLAYLIST} action
     * indicating whether to save the playlist after expanding it.
     * <p>
     * If this extra is set to false, or does not exist in the intent, then the
     * playlist that was expanded is only available in memory and is set as the
     * current playlist.
     * </p>
     * */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent extra specifying the playlist ID.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra specifying the status describing an error or some other type
     * of result.
     */
    public static final String EXTRA_STATUS = "com.lantevel.lagutiktok.PlaylistManager.extra.STATUS";

    /**
     * Intent extra specifying the maximum age in milliseconds that a playlist
     * data file can be and still be used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The shared preferences file with global settings of this service, e.g. the status of the current/last service operation.
     */
    private static final String SERVICE_PREFS_FILENAME = "com.lantevel.lagutiktok.Audio270632.PlaylistManager";

    /** The preference name of the string holding the status of this service */
    private static final String PREF_STATUS = "STATUS";

    /**
     * The current playlist in memory, e.g. the playlist loaded via
     * {@link #ACTION_LOAD_PLAYLIST} or expanded via
     * {@link #ACTION_EXPAND_PLAYLIST}.
     */
    private static Playlist currentPlaylist;

    /**
     * The status of this service. When this service is running, e.g. this
     * service's {@link #onHandleIntent(Intent)} method is currently processing
     * an intent, this status reflects the current status of that operation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The current playlist file being managed by this service. */
    private volatile Playlist.PlaylistFile playlistFile;

    /** The instance of the playlist expander, if any. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Cancellation status. Set once a cancel action has been received. */
    private volatile boolean cancelled;

    /**
     * @return the current playlist from memory.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives any one service instance and stays readable after
        // onDestroy while the process lives. It is written on the worker thread and read by
        // callers on other threads.
        return currentPlaylist;
    }

    /**
     * Loads a playlist file from the local filesystem.
     *
     * @param filename playlist filename in Android private storage
     * @param maxAgeInMillis maximum age in milliseconds that the playlist file
     *     can be and still be considered as fresh/up-to-date.
     * @return the loaded playlist, or null if it is stale, missing or could
     *     not be loaded.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeInMillis) {
        // Each outcome leaves a distinct status: STALE, FRESH, NOT_FOUND or ERROR_LOADING. A load
        // that was cancelled returns null and sets no status, so the caller's LOADING remains.
        Playlist playlist = null;
        final long currentTimeInMillis;
        long fileAgeInMillis = 0L;

        try {
            playlistFile = new Playlist.PlaylistFile();

            if (playlistFile != null) {
                // The clock is read before the load, so the age counts from when loading began. A
                // file stamped during the load gives a negative age.
                currentTimeInMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    playlist = null;
                    fileAgeInMillis = currentTimeInMillis
                            - playlistFile.timestamp;

                    // A maxAgeInMillis of 0 or less turns the age check off. Otherwise a negative
                    // age (timestamp in the future) also counts as stale. Example: with max
                    // 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE.
                    if ((maxAgeInMillis > 0L)
                            && ((fileAgeInMillis < 0L) || (fileAgeInMillis > maxAgeInMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch (FileNotFoundException fnfe) {
            // Must stay ahead of the IOException catch, since FileNotFoundException is a subclass
            // and would otherwise be reported as ERROR_LOADING.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException ioe) {
            ioe.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * @param context the context wrapper instance used to obtain the current
     *     status of this service from its settings.
     * @return the status of this service.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Reads the persisted status, not the instance field, so any component with a context can
        // query it, even when no service instance exists. The value is whatever was last written,
        // so an interrupted operation keeps reporting its in-progress status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs;

        sharedPrefs = context.getSharedPreferences(SERVICE_PREFS_FILENAME,
                Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException for a stored name with no matching
                // constant, so renaming a PlaylistStatus constant breaks reading older stored
                // values.
                status = PlaylistStatus.valueOf(sharedPrefs.getString(
                        PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Sets the current playlist in memory.
     *
     * @param currentPlaylist the playlist in memory.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        // Replaces the playlist that ACTION_SAVE_PLAYLIST and ACTION_EXPAND_PLAYLIST operate on
        // next.
        Audio270632_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * @see IntentService
     */
    public Audio270632_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio270632_PlaylistManager");
    }

    /**
     * Saves specified playlist file to the local filesystem.
     *
     * @param playlist the playlist to be saved.
     * @param filename the filename of the local file to save the playlist in.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent
                        .setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(
                        EXTRA_FILENAME,
                        filename);
                // Sent only after save returned without an exception; the early return keeps the
                // error path below from also running.
                sendBroadcast(playlistSavedIntent);
                return;
            }
            catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached on invalid arguments or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of this service to the specified value.
     *
     * @param status new status of this service.
     */
    private void setStatus(final PlaylistStatus status) {
        // Updates the in-memory status used by broadcasts and onDestroy, and the persisted status
        // used by the static queries. commit() writes synchronously, so other components see the
        // new value as soon as this returns.
        this.status = status;
        final SharedPreferences sharedPrefs = getSharedPreferences(
                SERVICE_PREFS_FILENAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message
     *
     * @param filename the filename of the playlist file associated with the
     *     error.
     * @param playlistId the ID of the playlist associated with the error.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        // EXTRA_STATUS carries the current in-memory status, so callers set the status before
        // calling this.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                EXTRA_STATUS,
                status.name());

        if (filename != null) {
            errorIntent.putExtra(
                    EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(
                    EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(errorIntent);
    }

    /**
     * @param context the context wrapper instance used to obtain the current
     *     status of this service from its settings.
     * @return true if this service is currently expanding a playlist, false, otherwise.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Only reflects the last persisted status, not whether an instance is actually running.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context wrapper instance used to obtain the current
     *     status of this service from its settings.
     * @return true if this service is currently loading or expanding a playlist, false, otherwise.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well.
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context the context wrapper instance used to obtain the current
     *     status of this service from its settings.
     * @return true if this service is currently saving or expanding a playlist, false, otherwise.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving too, since an expand may end in a save.
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, the playlist file is left to finish; otherwise a pending or running load
        // is marked cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending()
                        || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending()
                    || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles the intents for this intent service
     *
     * @see Audio270632_PlaylistManager#ACTION_LOAD_PLAYLIST
     * @see Audio270632_PlaylistManager#ACTION_EXPAND_PLAYLIST
     * @see Audio270632_PlaylistManager#ACTION_SAVE_PLAYLIST
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time. Cancellation
        // therefore arrives through onStartCommand, because a queued cancel intent would only
        // reach this method after the current work.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 hours: 24 * 60 * 60 * 1000 = 86,400,000 ms. An explicit 0 or
                // negative value disables the age check.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 /* hr */* (60 /* min */
                        * 60 /* sec */* 1000 /* ms */));
                // A null or empty filename is reported as ERROR_LOADING without touching the
                // filesystem.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // Cancellation is checked after the load returns. Any of the three flags
                    // yields CANCELLED_LOADING, even if a playlist was read, and the current
                    // playlist is kept.
                    if (!cancelled
                            && ((playlistFile == null) || !playlistFile.isCancelled())
                            && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting so receivers calling
                                // getCurrentPlaylist() see the new playlist.
                                currentPlaylist = playlist;

                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else {
                            // Covers stale, missing, unreadable and failed-without-exception
                            // loads; EXTRA_STATUS tells them apart.
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist may not exist so do not set
                            // currentPlaylist to null.

                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
                // the source mid-expansion.
                final Playlist expandablePlaylist = currentPlaylist;

                if (expandablePlaylist != null) {
                    // All four resource IDs are required. The default 0 is not a valid ID, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    final int descsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "", so this can still be true. savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    // cancelled is only ever set to true, so after a cancel every later intent
                    // handled by this instance is reported as cancelled.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandablePlaylist.id);
                    }
                    else if (expandablePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(expandablePlaylist.id,
                                    expandablePlaylist.name);

                            if (playlistExpander != null) {
                                final String[] fileURLs = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the source's id, name
                                // and description.

                                playlistExpander.description = expandablePlaylist.description;

                                playlist = playlistExpander.expand(fileURLs, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence: a result produced before cancel() was seen is
                    // discarded, and the current playlist is unchanged.
                    if (cancelledBeforeExpanding) {
                        // Already reported as cancelled above.
                    }
                    else if ((playlistExpander != null)
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandablePlaylist.id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers read the expanded playlist.
                            currentPlaylist = playlist;

                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so status then moves on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandablePlaylist.id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist ends in ERROR_SAVING with an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL_ALL_OPERATIONS.equals(action)) {
                // Handled via onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null)
                && ACTION_CANCEL_ALL_OPERATIONS.equals(intent.getAction())) {
            // Runs on the main thread while the worker may be busy; the volatile fields let the
            // worker see these flags.
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Calling stopSelf will cause the system to call the onDestroy
            // method of this service.
            stopSelf();
        }

        // The cancel intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
