/*
 * Runs playlist work off the main thread: each LOAD, EXPAND or SAVE intent is handled in turn by
 * onHandleIntent, while a CANCEL intent is acted on at once in onStartCommand by flagging the
 * shared loader and expander. A loaded playlist is kept in a static field that EXPAND reads and
 * replaces and SAVE writes out, so a load or expand has to come before a save has anything to
 * write. Each step records its progress through setStatus, which also stores it in shared
 * preferences for the static query helpers. Outcomes are announced by broadcasts carrying the
 * filename, playlist id or status.
 */
package com.lantevel.lagutiktok;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the
 * outcome by broadcast.
 */
public class Audio270622_PlaylistManager extends IntentService {
    /**
     * Latest status; volatile because the worker thread writes it while onDestroy and
     * onStartCommand read it on the main thread. Only setStatus assigns it, and it persists the
     * same value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and the next intent, or another
     * component through getCurrentPlaylist, sees the last loaded or expanded result.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The loader or saver currently in use; replaced on each load or save and reached by the
     * cancel paths, which set its state to CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker after loading or
     * expanding; cancellation wins over a successful result.
     */
    private volatile boolean cancelled;

    public Audio270622_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audio270622_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough, otherwise null with the
     * reason left in status. Example: with maxAgeMillis 86400000 and a file stamped 3600000 ms
     * before now, elapsed is 3600000, inside the limit, so the playlist is built and status
     * becomes FRESH; a file 90000000 ms old gives STALE and null. A maxAgeMillis of zero or less
     * skips the age test, and a timestamp later than now gives a negative elapsed that counts as
     * stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null)
            return null;

        try {
            // Taken before loading, so the age is measured from when the load started rather than
            // after the read finished.
            long now = System.currentTimeMillis();
            loader.load(Audio270622_PlaylistManager.this, filename);
            // A cancelled load returns null without changing status, leaving LOADING for the
            // caller to overwrite.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null; // Cancelled or error loading
            }

            long fileTime = loader.timestamp;
            long elapsed = now - fileTime;

            if (maxAgeMillis <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillis)) {
                playlist = loader.toPlaylist(Audio270622_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can query it
     * without reaching the service instance; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.lantevel.lagutiktok.Audio270622.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast before any file work. On success status becomes SAVED and PLAYLIST_SAVED carries
     * the filename; an IOException gives ERROR_SAVING and the error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so onDestroy can see a save under way; while status is SAVING
        // it leaves this loader alone.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null)
            return;

        try {
            loader.save(Audio270622_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.lantevel.lagutiktok.Audio270622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preference in step; commit writes synchronously, so the value is
     * stored before any broadcast sent after this call and a receiver calling getStatus sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.lantevel.lagutiktok.Audio270622.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the failure status first; the filename and
     * playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lantevel.lagutiktok.Audio270622.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, and as saving in isSaving, so a caller sees an expand
     * as busy for both.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, except a save in progress
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only a loader still pending or running is marked cancelled; the whole check is
            // skipped while status is SAVING.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if (expander != null) {
            // The expander is cancelled whatever the status, including during an expand that is
            // set to save afterwards.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier intent is still being handled on the worker thread.
        if (intent != null && "com.lantevel.lagutiktok.Audio270622.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and later reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lantevel.lagutiktok.Audio270622.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                final String filename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
                // The default age limit is 86400000 ms, one day; zero or less accepts a file of
                // any age.
                final long maxAge = intent.getLongExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as CANCEL arrived is discarded and CANCELLED_LOADING is
                    // reported.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Loading cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.lantevel.lagutiktok.Audio270622.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist; a failed one
                            // keeps the previous playlist.
                            currentPlaylist = playlist;
                            bcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcast);
                        }
                    } else {
                        Intent bcast = new Intent();
                        bcast.setAction("com.lantevel.lagutiktok.Audio270622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", status.name());
                        bcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bcast);
                    }
                } else {
                    // A missing or empty filename fails without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.lantevel.lagutiktok.Audio270622.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist last loaded or expanded; without one, the outer else
                // reports ERROR_EXPANDING with no id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    Resources resources;
                    String[] fileArray, titleArray, descriptionArray, typeArray;
                    // Kept aside so error broadcasts can still name the source playlist after the
                    // local variable is set to null.
                    final String playlistId = playlist.id;
                    // Each extra is the id of a string-array resource; a missing extra gives 0.
                    int fileArrayId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleArrayId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionArrayId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeArrayId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
                    // A missing filename yields null, which passes the empty test, so saving then
                    // rests on the boolean extra alone. Example: no filename and
                    // SAVE_AFTER_EXPANDING true gives true here, and savePlaylist then reports
                    // ERROR_SAVING after EXPANDED.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        // Expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                    } else if (playlist == null || (resources = getResources()) == null || (expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) == null) {
                        playlist = null;
                    } else {
                        fileArray = resources.getStringArray(fileArrayId);
                        titleArray = resources.getStringArray(titleArrayId);
                        descriptionArray = resources.getStringArray(descriptionArrayId);
                        typeArray = resources.getStringArray(typeArrayId);

                        // The expander gets the id and name through its constructor and these four
                        // fields here, so the expanded playlist keeps the source metadata.
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;

                        // The four arrays go to the expander in this order and the built playlist
                        // replaces the local one.
                        playlist = expander.expand(
                                fileArray,
                                titleArray,
                                descriptionArray,
                                typeArray)
                                .build();
                    }
                    // Checked again after expanding, since CANCEL may arrive on the main thread
                    // while expand runs.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        // Expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.lantevel.lagutiktok.Audio270622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // goes out.
                            currentPlaylist = playlist;
                            bcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(bcast);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent, so the stored status
                        // moves from EXPANDED on to SAVING and then SAVED or ERROR_SAVING.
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
            } else if ("com.lantevel.lagutiktok.Audio270622.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared playlist; savePlaylist sets SAVING again, or reports
                // ERROR_SAVING when there is no playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.lantevel.lagutiktok.Audio270622.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand(Intent, int, int)
            }
        }
    }
}
