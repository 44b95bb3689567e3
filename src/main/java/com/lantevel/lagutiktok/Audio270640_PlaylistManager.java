/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a broadcast. Every step records a PlaylistStatus in the volatile status field and
 * also commits it to a SharedPreferences file, so the static getStatus and is… helpers can read
 * progress from any ContextWrapper without binding. A successfully loaded or expanded Playlist
 * goes into the static currentPlaylist, which EXPAND and SAVE then read, so a LOAD or
 * setCurrentPlaylist has to come first. CANCEL is caught in onStartCommand, which flags the
 * running loader or expander and stops the service.
 */
package com.lantevel.lagutiktok;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270640_PlaylistManager extends IntentService {
    private static final String PLAYLIST_MANAGER_PREFS = "com.lantevel.lagutiktok.Audio270640.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Shared by every instance of the service and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; onHandleIntent replaces it after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * This and the next three fields are volatile because onStartCommand and onDestroy touch them
     * on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio270640_PlaylistManager() {
        super(Audio270640_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loaded and is young enough; otherwise it returns null
     * and leaves the reason in the status. A maxAge of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // Taken before the load, so age is measured from when the request started rather
                // than after a slow read.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load returns null and leaves the status the caller set untouched; a
                // failed one sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: a file stamped two hours earlier gives age 7200000, which is within
                    // the default maxAge of 86400000, so it is FRESH; a timestamp in the future
                    // gives a negative age and counts as STALE.
                    long age = currentTimeMillis - this.loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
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
     * Reads back the enum name that setStatus committed, giving UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
        return (sharedPreferences == null || !sharedPreferences.contains(STATUS_PREF_KEY)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
     * with the FILENAME extra left out when it is null. Success sends PLAYLIST_SAVED carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistFile(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                // Set before the broadcast so a receiver that calls getStatus already sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.lantevel.lagutiktok.Audio270640.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field read by broadcastError and onDestroy, then writes with commit,
     * which is synchronous, so the stored value is in place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current status, so callers must set the failing status
     * first; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lantevel.lagutiktok.Audio270640.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, not the field, so they reflect the last value
     * written by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while a save is in progress, so the write is not cut short;
        // otherwise a running or pending loader is marked CANCELLED.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isRunning() || this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (!(this.expander == null || !(this.expander.isRunning() || this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lantevel.lagutiktok.Audio270640.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so isLoadingOrExpanding reports true while the file is read;
                // loadPlaylist overwrites it with the outcome.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
                // The default of 86400000 milliseconds is one day.
                long maxAge = intent.getLongExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation overrides whatever loadPlaylist stored, FRESH included. The
                // expander check also covers one left over from an earlier EXPAND on this
                // instance.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.lantevel.lagutiktok.Audio270640.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                }
                // Reached when loadPlaylist returned null; the STATUS extra tells receivers why,
                // for example NOT_FOUND, STALE or ERROR_LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.lantevel.lagutiktok.Audio270640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(notLoadedIntent);
            } else if ("com.lantevel.lagutiktok.Audio270640.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a snapshot so a setCurrentPlaylist from another thread cannot swap the
                // source partway through; playlistId also comes from this snapshot.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                int filesResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
                // Only the empty string is excluded here, so a null filename still enables saving,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                // A CANCEL that arrived before this point stops the expansion before any resources
                // are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (this.expander != null) {
                            // The four arrays are looked up by the resource ids passed in the
                            // intent and handed together to expand; the built result becomes the
                            // new current playlist.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.author = source.author;
                            playlistExpander.artwork = source.artwork;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // An expander cancelled by onStartCommand or onDestroy during expand yields
                // CANCELLED_EXPANDING even if a playlist was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // EXPANDED and the PLAYLIST_EXPANDED broadcast go out before the optional
                    // save, so receivers see the expansion before PLAYLIST_SAVED or an error, and
                    // the status moves EXPANDED, SAVING, then SAVED.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.lantevel.lagutiktok.Audio270640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.lantevel.lagutiktok.Audio270640.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
                // again, or ERROR_SAVING when there is no playlist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME"));
            }
            // The CANCEL action is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it reaches work already running
        // in onHandleIntent. The intent still passes to super.onStartCommand and reaches
        // onHandleIntent, where no branch matches it. The cancelled flag stays set for this
        // instance, so any later LOAD or EXPAND it handles also ends as cancelled.
        if (!(intent == null || !"com.lantevel.lagutiktok.Audio270640.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
