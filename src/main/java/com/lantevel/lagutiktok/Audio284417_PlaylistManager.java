/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A LOAD reads a file and accepts it only if it is young
 * enough. An EXPAND builds a new playlist from the current one plus string-array resources, and
 * may then save it. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static getters. The loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE requests read. A CANCEL
 * intent is caught in onStartCommand on the main thread and flags the worker's in-flight objects.
 */
package com.lantevel.lagutiktok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284417_PlaylistManager extends IntentService {
    /**
     * Set from the main thread in onStartCommand and read by the worker in onHandleIntent;
     * volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;

    /**
     * The file object and expander of the request in progress, replaced per request, so that a
     * cancel or onDestroy can mark whichever one is running.
     */
    private volatile
    Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and onDestroy read
     * this rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist;

    public Audio284417_PlaylistManager() {
        super("Audio284417_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Reads the status that setStatus last committed to the shared preferences file, returning
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.lantevel.lagutiktok.Audio284417.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {

                String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {

        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING also counts as loading here, and isSaving below treats EXPANDING the same way, so
     * a caller sees both as busy during an expansion.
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

        // A save in progress is left to finish; only a pending or running load has its file state
        // set to CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
            if (this.playlistFile.isPending() || this.playlistFile.isRunning()) {
                this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.lantevel.lagutiktok.Audio284417.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
            // Default age limit is 86,400,000 ms, or 24 hours.
            long maxTTL = intent.getLongExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylistFile(filename, maxTTL);

                // The result counts only if no cancel arrived during the load; otherwise a
                // non-null playlist is dropped and an error with CANCELLED_LOADING is broadcast
                // instead.
                if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled())
                        && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before
                            // listeners are told.
                            currentPlaylist = playlist;
                            i.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        Intent i = new Intent();
                        i.setAction("com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status can be FRESH (the read returned null), STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the file stayed busy.
                        i.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else {
                // A null or empty filename never touches storage and is reported as ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if ("com.lantevel.lagutiktok.Audio284417.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken as a local copy so that a concurrent setCurrentPlaylist cannot swap the source
            // partway through the expansion.
            final Playlist plist = currentPlaylist;
            if (plist != null) {
                final String playlistId = plist.id;
                // An absent extra yields resource id 0, and getStringArray then throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
                // An empty filename turns off saving. A null filename still honours the flag, and
                // savePlaylist then rejects it: with the flag true and no filename, the result is
                // ERROR_SAVING plus an error broadcast after PLAYLIST_EXPANDED.
                boolean bSaveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                // When a cancel came first, expansion is skipped and playlist stays null; the
                // check below then reports CANCELLED_EXPANDING.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                }
                else if (plist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expanded playlist keeps the source's id and name and copies its
                        // description and artwork.
                        this.playlistExpander = new Playlist.PlaylistExpander(plist.id, plist.name);
                        if (this.playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.playlistExpander.description = plist.description;
                            this.playlistExpander.artwork = plist.artwork;
                            // The four arrays come from the resource ids in the intent, and expand
                            // fills the expander from them before build produces the new playlist.
                            playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } // if (this.playlistExpander != null) {
                    } // if (res != null) {
                } // if (plist != null) {
                // Cancellation is checked before success, so a playlist built just before a cancel
                // is discarded and never becomes current.
                if (this.cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(i);
                    }
                    // Saving happens after the expanded broadcast, so listeners get
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                    if (bSaveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ("com.lantevel.lagutiktok.Audio284417.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever the current playlist is; if none is set, savePlaylist reports
            // ERROR_SAVING.
            final Playlist plist = currentPlaylist;
            final String filename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
            savePlaylist(plist, filename);
        }
        else if ("com.lantevel.lagutiktok.Audio284417.PlaylistManager.action.CANCEL".equals(action)) {

        }
    }

    /**
     * Returns a playlist only on the FRESH path; every other outcome returns null and leaves its
     * reason in the status, which the caller forwards in its broadcast.
     */
    private Playlist loadPlaylistFile(String filename, long maxTTL) {

        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            try {
                // The time is taken before the load, so time spent reading does not count toward
                // the file's age.
                long lastModified, now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                // If the file is still busy, no read happens and the status stays LOADING; if it
                // has failed, the status is ERROR_LOADING.
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    lastModified = this.playlistFile.timestamp;
                    // Example: now 1,000,000 and timestamp 900,000 give age 100,000, well under
                    // 86,400,000, so the file is FRESH. A timestamp later than now gives a
                    // negative age and STALE, unless maxTTL is 0 or less.
                    long age = now - lastModified;
                    // A non-positive maxTTL accepts the file at any age
                    if (maxTTL <= 0 || (age >= 0 && age <= maxTTL)) {
                        playlist = this.playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // if (this.playlistFile != null) {
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from save all fall through
        // to the shared ERROR_SAVING report at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
                // Returning here keeps the success path from reaching the error report below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lantevel.lagutiktok.Audio284417.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // The service stops once its queue has been handled, and onDestroy then cancels
                // anything still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes the preferences synchronously on the calling thread, so getStatus in another
     * component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.lantevel.lagutiktok.Audio284417.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current in-memory status, so callers must set the status first.
     * Filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.lantevel.lagutiktok.Audio284417.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            i.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }
}
