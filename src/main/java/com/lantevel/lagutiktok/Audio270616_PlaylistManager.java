/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome with a broadcast intent. A LOAD reads a stored playlist file, rejects it
 * when it is older than the allowed age, and publishes it in the static playlist. An EXPAND
 * rebuilds that static playlist from four string-array resources and can then save it, and a SAVE
 * writes the static playlist to a file. Every state change goes through setStatus, which also
 * stores it in shared preferences so that the static isLoading, isExpanding and isSaving queries
 * can read it from any context. A CANCEL intent is caught in onStartCommand on the main thread,
 * where it flags the running store or expander while the worker is still busy with it.
 */
package com.lantevel.lagutiktok;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270616_PlaylistManager extends IntentService {
  /**
   * Process-wide playlist shared by every instance and by callers of getPlaylist; a successful
   * load or expand replaces it before the matching broadcast is sent.
   */
  private static Playlist playlist = null;
  /**
   * The file object of the current load or save; it is written on the worker thread and read by
   * onStartCommand and onDestroy on the main thread, hence volatile.
   */
  private volatile Playlist.PlaylistFile playlistStore = null;
  private volatile Playlist.PlaylistExpander playlistExpander = null;
  /**
   * Last status set by setStatus, mirrored in shared preferences; broadcasts report it under
   * EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent and never cleared within this instance; load and expand check it after
   * their work.
   */
  private volatile boolean cancelled;

  @SuppressWarnings("UnusedDeclaration")
  public Audio270616_PlaylistManager() {
    super(Audio270616_PlaylistManager.class.getSimpleName());
  }

  static Playlist getPlaylist() {
    return playlist;
  }

  static void setPlaylist(Playlist pl) {
    playlist = pl;
  }

  /**
   * Loads filename into a new PlaylistFile and converts it only when the store is neither
   * cancelled, failed nor too old; otherwise it returns null and leaves the reason in status. A
   * maxAgeMillisecs of zero or less turns off the age check, and a negative age, with the file
   * timestamp after now, counts as stale. Example with the one-day default of 86,400,000 ms: a
   * file saved 90,000,000 ms ago gives STALE and null.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist pl = null;
    // Stored in the field before loading so that a CANCEL arriving mid-load marks this same
    // object.
    playlistStore = new Playlist.PlaylistFile();
    if (playlistStore != null) {
      try {
        // The time is taken before the load, so the load's own duration does not count toward the
        // file's age.
        final long now = System.currentTimeMillis();
        playlistStore.load(Audio270616_PlaylistManager.this, filename);
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
          final long age = now - playlistStore.timestamp;
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
            pl = null;
          } else {
            pl = playlistStore.toPlaylist(Audio270616_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else {
          // cancelled, stopped or failed
          if (playlistStore.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          // When the load only stopped or was cancelled, status stays as the caller set it;
          // onHandleIntent then checks the cancel flags.
          pl = null;
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return pl;
  }

  // Intent actions
  public static final String ACTION_LOAD_PLAYLIST = "com.lantevel.lagutiktok.Audio270616.PlaylistManager.action.LOAD";
  /**
   * EXPAND works on the playlist already held in the static field, so it needs an earlier LOAD or
   * setPlaylist call.
   */
  public static final String ACTION_EXPAND_PLAYLIST = "com.lantevel.lagutiktok.Audio270616.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE_PLAYLIST = "com.lantevel.lagutiktok.Audio270616.PlaylistManager.action.SAVE";
  /**
   * CANCEL takes effect in onStartCommand, before the intent is queued, so it reaches a request
   * that the worker is still running.
   */
  public static final String ACTION_CANCEL_PLAYLIST = "com.lantevel.lagutiktok.Audio270616.PlaylistManager.action.CANCEL";
  // Intent extra keys
  public static final String EXTRA_FILENAME = "com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME";
  /**
   * Resource ids of the four parallel string arrays that EXPAND passes to the expander.
   */
  public static final String EXTRA_FILES_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Milliseconds; onHandleIntent uses one day (1000*60*60*24) when this extra is absent, and zero
   * or less disables the age check.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Name of a PlaylistStatus constant, added to error and not-loaded broadcasts.
   */
  public static final String EXTRA_STATUS = "com.lantevel.lagutiktok.PlaylistManager.extra.STATUS";
  // Broadcast actions
  public static final String BROADCAST_PLAYLIST_ERROR = "com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.lantevel.lagutiktok.Audio270616.PlaylistManager.broadcast.PLAYLIST_SAVED";
  // Preferences
  private static final String PLAYLISTMANAGER_PREF = "com.lantevel.lagutiktok.Audio270616.PlaylistManager";
  private static final String PLAYLISTMANAGER_PREF_STATUS = "STATUS";

  /**
   * Returns UNKNOWN when no status has been stored yet; the stored string goes back through
   * valueOf, so it must be a name written by setStatus.
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(PLAYLISTMANAGER_PREF, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PLAYLISTMANAGER_PREF_STATUS)) {
        s = PlaylistStatus.valueOf(prefs.getString(PLAYLISTMANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return s;
  }

  /**
   * Updates the field and writes the name with commit, which is synchronous, so a static query
   * made right after sees the new status.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREF, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edt = prefs.edit();
      if (edt != null) {
        edt.putString(PLAYLISTMANAGER_PREF_STATUS, s.name());
        edt.commit();
      }
    }
  }

  /**
   * Sends BROADCAST_PLAYLIST_ERROR with the current status and, only when they are non-null, the
   * filename or playlist id that identify the request.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }

  /**
   * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand can
   * end in a save.
   */
  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time, and sets a working status
   * before each request.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        Playlist pl = null;
        // A null or empty filename fails at once with ERROR_LOADING, without touching any file.
        if (filename != null && !"".equals(filename)) {
          pl = loadPlaylist(filename, maxAgeMillisecs);
          // Any cancel flag wins over a loaded result, which is then dropped without being
          // published.
          if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (pl != null) {
              if (pl != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast so that receivers calling getPlaylist get the new
                // playlist; status stays FRESH as loadPlaylist set it.
                playlist = pl;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
              }
            } else {
              // A null result without a cancel means the file was stale, missing or unreadable;
              // the status extra, such as STALE or NOT_FOUND, gives the reason.
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Without a static playlist the expand fails at once with ERROR_EXPANDING and no playlist
        // id.
        Playlist mp = getPlaylist();
        String mplid = null;
        if (mp != null) {
          mplid = mp.id;
          Playlist ep = null;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, and savePlaylist then reports ERROR_SAVING for it.
          final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          } else {
            if (mp != null) {
              Resources r = getResources();
              if (r != null) {
                // Stored in the field before expanding so that onStartCommand or onDestroy can
                // cancel it; the metadata copied next carries over from the source playlist.
                playlistExpander = new Playlist.PlaylistExpander(mp.id, mp.name);
                if (playlistExpander != null) {
                  final String[] files = r.getStringArray(filesResId);
                  final String[] titles = r.getStringArray(titlesResId);
                  final String[] descriptions = r.getStringArray(descriptionsResId);
                  final String[] trackTypes = r.getStringArray(trackTypesResId);
                  playlistExpander.description = mp.description;
                  playlistExpander.author = mp.author;
                  playlistExpander.category = mp.category;
                  playlistExpander.artwork = mp.artwork;
                  // expand takes the four arrays side by side and build returns the new playlist;
                  // ep stays null if no expander was created.
                  ep = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // A cancel, or an expander cancelled during addTracks or build, overrides a built playlist.
          if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, mplid);
          } else {
            if (ep != null) {
              // EXPANDED is set before any save; savePlaylist then moves it to SAVING and then to
              // SAVED or ERROR_SAVING.
              setStatus(PlaylistStatus.EXPANDED);
              if (ep != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaces the static playlist before the broadcast, which carries only the new
                // playlist's id.
                playlist = ep;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, ep.id);
                sendBroadcast(broadcast);
              }
              if (saveAfterExpand) {
                savePlaylist(ep, filename);
              }
            } else {
              // Reached when no playlist was built and nothing was cancelled.
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, mplid);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // SAVE writes whatever the static playlist holds now; a null playlist gives ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
        // cancellation is handled directly in onStartCommand()
      }
    }
  }

  /**
   * Writes pl to filename through a new PlaylistFile and broadcasts SAVED on success; a null
   * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist pl, String filename) {
    if (pl == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // Set again here because, after an expand, the status is EXPANDED rather than SAVING.
      setStatus(PlaylistStatus.SAVING);
      // Replaces playlistStore so that onDestroy sees the saving store and leaves it unmarked
      // while the status is SAVING.
      playlistStore = new Playlist.PlaylistFile(pl);
      if (playlistStore != null) {
        try {
          playlistStore.save(Audio270616_PlaylistManager.this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcast);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Stops the service after flagging; onDestroy then cancels whatever is still running or
        // pending.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
        playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
}
