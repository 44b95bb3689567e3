/*
 * An IntentService that loads, saves and expands one shared playlist on its worker thread,
 * choosing the work from the action string of each queued intent and reporting each outcome as a
 * broadcast. The static currentPlaylist is the shared state: SAVE writes whatever it holds, and
 * LOAD and EXPAND replace it only on success, before their broadcast goes out. Every status change
 * is stored in the volatile field and also written to SharedPreferences, so other components can
 * poll progress through the static getStatus helpers without binding. CANCEL is handled in
 * onStartCommand on the main thread, not in the queue: it sets flags on the active loader or
 * expander, and onHandleIntent checks those flags after the work returns.
 */
package com.lantevel.lagutiktok;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270631_PlaylistManager extends IntentService
{
    /**
     * Last status set by this instance, read by broadcastError and by the EXPAND path to avoid
     * reporting a cancel twice.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy mark it cancelled on the main thread while the
     * worker thread is loading or saving with it.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent; the LOAD and EXPAND paths read it to discard results.
     */
    private volatile boolean cancelled;

    public Audio270631_PlaylistManager()
    {
        // Names the worker thread that IntentService uses to run onHandleIntent.
        super("Audio270631_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a running expansion makes
     * both checks true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status persisted by setStatus, returning UNKNOWN when the preferences or the
     * STATUS key are missing; valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.lantevel.lagutiktok.Audio270631.PlaylistManager", 0x0000);
        if(prefs != null)
        {
            if(prefs.contains("STATUS"))
            {
                s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /**
     * Updates the field before persisting, and commit() writes synchronously, so once this returns
     * a getStatus call from another component sees the new value.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        SharedPreferences prefs = this.getSharedPreferences("com.lantevel.lagutiktok.Audio270631.PlaylistManager", 0x0000);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only for a fresh, uncancelled, successful load; on every other outcome it
     * returns null and leaves the reason in status. With maxSavedAge 86400000, a file saved
     * 7200000 ms ago has age 7200000 and is FRESH, one saved 172800000 ms ago is STALE, and a
     * timestamp after now gives a negative age, also STALE; maxSavedAge of zero or less skips the
     * age check.
     */
    private Playlist loadPlaylist(String filename, long maxSavedAge)
    {
        Playlist p = null;
        fileLoader = new Playlist.PlaylistFile();
        if(fileLoader != null)
        {
            try
            {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent sees the cancelled loader
                // and sets CANCELLED_LOADING.
                if(!fileLoader.isCancelled() && !fileLoader.hasFailed())
                {
                    long age = now - fileLoader.timestamp;
                    if(maxSavedAge <= 0 || ((age >= 0) && (age <= maxSavedAge)))
                    {
                        p = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        // Saved too long ago, or the saved time lies in the future
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(fileLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Only a non-null playlist with a non-empty filename is written; success broadcasts
     * PLAYLIST_SAVED and returns early, while invalid input or a failed write falls through to
     * ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(Playlist p, String filename)
    {
        if(p != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(p);
            if(fileLoader != null)
            {
                try
                {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(intent);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Shared failure tail, reached both for rejected arguments and after an IOException from
        // save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status name as the error reason, so setStatus must run before this;
     * filename and playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * IntentService runs this on its single worker thread, one intent at a time, so a LOAD queued
     * behind an EXPAND waits for it to finish.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if ("com.lantevel.lagutiktok.Audio270631.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds when the intent is handled; null there ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.lantevel.lagutiktok.Audio270631.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the intent carries no age limit.
                final long maxAge = intent.getLongExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename != null && !"".equals(filename))
                {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals wins over the load result: even a FRESH
                    // playlist is dropped and the status becomes CANCELLED_LOADING.
                    if(!cancelled && (fileLoader==null || !fileLoader.isCancelled()) &&
                       (playlistExpander==null || !playlistExpander.isCancelled()))
                    {
                        if(p != null)
                        {
                            if(p != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast is sent, so receivers calling
                                // getCurrentPlaylist get the newly loaded playlist; status stays
                                // FRESH from loadPlaylist.
                                currentPlaylist = p;
                                loadedIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Missing or empty filename: nothing is read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.lantevel.lagutiktok.Audio270631.PlaylistManager.action.EXPAND".equals(action))
            {
                // Builds a new playlist from the current one plus four string-array resources,
                // replaces currentPlaylist with it, and can then save it under the given filename.
                boolean saveAfterExpanding = false;
                final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                final String filename; // Save the expanded playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId = null;
                if(sourcePlaylist != null)
                {
                    sourcePlaylistId = sourcePlaylist.id;
                    filesResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", 0x0000);
                    titlesResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", 0x0000);
                    descriptionsResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0x0000);
                    trackTypesResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0x0000);
                    filename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this check because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    if(intent.getBooleanExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename))
                    {
                        saveAfterExpanding = true;
                    }

                    Playlist p = sourcePlaylist;
                    // A cancel received before expansion starts is reported here; the status check
                    // further down stops a second error broadcast for the same cancel.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        p = null;
                    }
                    else if(p != null)
                    {
                        Resources res = this.getResources();
                        if(res != null)
                        {
                            // The expander is built with the source's id, so the PLAYLIST_EXPANDED
                            // broadcast carries the same id as the source.
                            playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
                            if(playlistExpander != null)
                            {
                                final String[] files, titles, descriptions, types;
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                types = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // The expanded playlist keeps the source's id, name,
                                // description, author and category.
                                expander.description = p.description;
                                expander.author = p.author;
                                expander.category = p.category;
                                // The four arrays are passed in resource order; the expander
                                // combines them and build() produces the replacement playlist.
                                p = expander.expand(files, titles, descriptions, types).build();
                            }
                            else
                            {
                                p = null;
                            }
                        }
                        else
                        {
                            p = null;
                        }
                    }
                    else {
                        p = null;
                    }
                    // Checked after expansion returns, so a cancel that arrives through
                    // onStartCommand mid-expansion discards the result even when p is non-null.
                    if(playlistExpander == null || !playlistExpander.isCancelled())
                    {
                        if(p != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            if(p != null)
                            {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.lantevel.lagutiktok.Audio270631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting, as in LOAD, so receivers see the
                                // expanded playlist.
                                currentPlaylist = p;
                                expandedIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                this.sendBroadcast(expandedIntent);
                            }

                            // Runs after the EXPANDED broadcast, so status then moves on to SAVING
                            // and ends as SAVED or ERROR_SAVING.
                            if(saveAfterExpanding) {
                                savePlaylist(p, filename);
                            }
                        }
                        else if(status != PlaylistStatus.CANCELLED_EXPANDING)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                    else
                    {
                        // The expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else
                {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.lantevel.lagutiktok.Audio270631.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches the
     * loader and expander that are working now instead of waiting behind them; the intent is still
     * passed to super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if ("com.lantevel.lagutiktok.Audio270631.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(fileLoader != null)
                {
                    // The loader's state is set directly; the loader itself has to notice
                    // CANCELLED.
                    fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if(status != PlaylistStatus.SAVING && fileLoader != null)
        {
            if(fileLoader.isPending() || fileLoader.isRunning())
            {
                fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if(playlistExpander != null) {
            if(playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

}
