/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome with a broadcast. The static current playlist is the shared
 * state: LOAD sets it from a file, EXPAND reads it, rebuilds it from string-array resources and
 * replaces it, and SAVE writes it out, so EXPAND and SAVE need an earlier LOAD or setPlaylist.
 * Progress goes into a volatile field and a private SharedPreferences entry, so other components
 * can poll it through getStatus and the is* helpers. CANCEL is handled in onStartCommand on the
 * main thread, where it sets a flag and cancels the running file or expander job; the worker
 * checks that flag after its work returns.
 */
package com.lantevel.lagutiktok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.lantevel.lagutiktok.Playlist.PlaylistExpander;
import com.lantevel.lagutiktok.Playlist.PlaylistFile;
import com.lantevel.lagutiktok.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270633_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives each service instance and is what getPlaylist hands to other classes in
   * the package.
   */
  private static Playlist currentPlaylist;

  /**
   * Mirrors the persisted STATUS value; broadcasts and onDestroy read this field, not the
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread.
   */
  private volatile PlaylistFile loader;
  private volatile PlaylistExpander expander;
  /**
   * Set only by CANCEL in onStartCommand and checked by the worker after loading or expanding.
   */
  private volatile boolean cancelled;

  public Audio270633_PlaylistManager() {
    super("Audio270633_PlaylistManager");
  }

  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  static void setPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * Returns UNKNOWN when there is no STATUS key; a stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper c) {
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    SharedPreferences p = c.getSharedPreferences("com.lantevel.lagutiktok.Audio270633.PlaylistManager", Context.MODE_PRIVATE);
    if (p != null) {
      if (p.contains("STATUS")) {
        s = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return s;
  }

  /**
   * Uses commit, which writes synchronously, so the new status is stored before any broadcast that
   * follows and receivers calling getStatus see it.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    SharedPreferences p = getSharedPreferences("com.lantevel.lagutiktok.Audio270633.PlaylistManager", Context.MODE_PRIVATE);
    if (p != null) {
      Editor handle = p.edit();
      if (handle != null) {
        handle.putString("STATUS", s.name());
        handle.commit();
      }
    }
  }

  static boolean isLoadingOrExpanding(ContextWrapper c) {
    PlaylistStatus s = Audio270633_PlaylistManager.getStatus(c);
    return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper c) {
    PlaylistStatus s = Audio270633_PlaylistManager.getStatus(c);
    return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper c) {
    return Audio270633_PlaylistManager.getStatus(c) == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * Leaves the loader alone while saving, so a save already under way is not marked cancelled; a
   * running or pending expansion is always cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
          loader.state = PlaylistFileState.CANCELLED;
        }
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent i) {
    if (i !=  null) {
      final String action = i.getAction();
      if ("com.lantevel.lagutiktok.Audio270633.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = i.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
        // The default age limit is 1000*60*60*24 = 86,400,000 ms, one day.
        final long staleTimeCutoff = i.getLongExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
        // A missing or empty filename skips loading and ends in ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist p = loadPlaylist(filename, staleTimeCutoff);
          // Cancellation is checked after loading returns and wins over any result, so a loaded
          // playlist is then discarded.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (p != null) {
              if (p != null) {
                Intent playlistLoaded = new Intent();
                playlistLoaded.setAction("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast so receivers can fetch it with
                // getPlaylist.
                setPlaylist(p);
                playlistLoaded.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlistLoaded);
              }
            } else {
              // The STATUS extra carries whatever loadPlaylist set, such as STALE, NOT_FOUND or
              // ERROR_LOADING.
              Intent playlistNotLoaded = new Intent();
              playlistNotLoaded.setAction("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              playlistNotLoaded.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", status.name());
              playlistNotLoaded.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(playlistNotLoaded);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.lantevel.lagutiktok.Audio270633.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String id = null;
        Playlist p = Audio270633_PlaylistManager.getPlaylist();
        if (p != null) {
          id = p.id;
          // Resource ids default to 0; getStringArray with an id that does not exist throws
          // Resources.NotFoundException.
          final int filesId = i.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesId = i.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsId = i.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesId = i.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String playlistFile = i.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test here, but savePlaylist then rejects it
          // and reports ERROR_SAVING.
          boolean savePlaylist = !"".equals(playlistFile) ? i.getBooleanExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            p = null;
          } else {
            if (p != null) {
              Resources r = this.getResources();
              if (r != null) {
                // The expander gets only id and name, so author and category are copied from the
                // old playlist before build produces the replacement.
                expander = new PlaylistExpander(p.id, p.name);
                if (expander != null) {
                  String[] files = r.getStringArray(filesId);
                  String[] titles = r.getStringArray(titlesId);
                  String[] descriptions = r.getStringArray(descriptionsId);
                  String[] trackTypes = r.getStringArray(trackTypesId);
                  expander.author = p.author;
                  expander.category = p.category;
                  p = expander.expand(files, titles, descriptions, trackTypes).build();
                } else {
                  p = null;
                }
              } else {
                p = null;
              }
            }
          }
          // As with loading, a cancel reported after expansion outranks the result.
          if (cancelled || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (p != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (p != null) {
              Intent playlistExpanded = new Intent();
              playlistExpanded.setAction("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
              setPlaylist(p);
              playlistExpanded.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", p.id);
              sendBroadcast(playlistExpanded);
            }
            // Saving runs after the expanded broadcast, so the final stored status becomes SAVED
            // or ERROR_SAVING rather than EXPANDED.
            if (savePlaylist) {
              savePlaylist(p, playlistFile);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          // No current playlist exists, so the error carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.lantevel.lagutiktok.Audio270633.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = i.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
        // SAVE always writes the current static playlist; a null playlist or filename ends in
        // ERROR_SAVING.
        savePlaylist(Audio270633_PlaylistManager.getPlaylist(), filename);
      } else if ("com.lantevel.lagutiktok.Audio270633.PlaylistManager.action.CANCEL".equals(action)) {
        // handled by onStartCommand
      }
    }
  }

  /**
   * Success returns early after the saved broadcast; every other path falls through to the
   * ERROR_SAVING broadcast at the end.
   */
  private void savePlaylist(Playlist p, String filename) {
    if (p != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader means a CANCEL arriving now marks this save's PlaylistFile as cancelled.
      loader = new PlaylistFile(p);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent playlistSaved = new Intent();
          playlistSaved.setAction("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.PLAYLIST_SAVED");
          playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
          playlistSaved.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
          this.sendBroadcast(playlistSaved);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // reached here: last ditch error
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  // loads the playlist from file unless it is older than staleTimeCutoff
  private Playlist loadPlaylist(String filename, long staleTimeCutoff) {
    Playlist p = null;
    loader = new PlaylistFile();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load leaves the status at LOADING and returns null; the caller's cancel
        // check then reports it.
        if (!loader.isCancelled()) {
          if (!loader.hasFailed()) {
            long age = now - loader.timestamp;
            if (staleTimeCutoff <= 0 || (age >= 0 && age <= staleTimeCutoff)) {
              p = loader.toPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
            } else {
              // too stale
              setStatus(PlaylistStatus.STALE);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  }

  /**
   * Puts the name of the status field in the error, so callers set the status before calling this;
   * filename and id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent error = new Intent();
    error.setAction("com.lantevel.lagutiktok.Audio270633.PlaylistManager.broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      error.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      error.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.sendBroadcast(error);
  }

  @Override
  public int onStartCommand(Intent i, int flags, int startId) {
    if (i != null) {
      final String action = i.getAction();
      if ("com.lantevel.lagutiktok.Audio270633.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = PlaylistFileState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which cancels any pending expansion as well.
        stopSelf();
      }
    }
    return super.onStartCommand(i, flags, startId);
  }
}
