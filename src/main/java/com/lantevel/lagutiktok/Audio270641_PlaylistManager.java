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
 * Runs each intent one at a time on a worker thread, while onStartCommand and onDestroy run on the
 * main thread. This is why the fields below are volatile. Status is also saved to shared
 * preferences so the static getters can read it without a service instance. The current playlist
 * is static and shared across service instances.
 */
public class Audio270641_PlaylistManager extends IntentService {
	/**	the status of the playlist manager	*/
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**	contains cancel requests	*/
	private volatile boolean cancelled;
	/**	object used to load and save the playlist	*/
	private volatile Playlist.PlaylistFile playlistFile;
	/**	object used to expand the playlist	*/
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**	the current playlist	*/
	private static Playlist currentPlaylist;

	public Audio270641_PlaylistManager() {
		
		super("Audio270641_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Tests whether the playlist is being expanded.
	 * @param contxt	the context
	 * @return	true if expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper contxt) {
		return getStatus(contxt) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Tests whether the playlist is being loaded
	 * @param contxt	the context
	 * @return	true if loading, false otherwise
	 */
	static boolean isLoading(ContextWrapper contxt) {
		PlaylistStatus status = getStatus(contxt);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieves the status.
	 * @param contxt	the context
	 * @return	the PlaylistStatus object
	 */
	static PlaylistStatus getStatus(ContextWrapper contxt) {
		// Missing preferences or a missing key give UNKNOWN. A stored value must be a
		// PlaylistStatus name, or valueOf throws.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contxt.getSharedPreferences("com.lantevel.lagutiktok.Audio270641.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null  &&  prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	/**
	 * Tests whether the playlist is being saved
	 * @param contxt	the context
	 * @return	true if saving, false otherwise
	 */
	static boolean isSaving(ContextWrapper contxt) {
		PlaylistStatus status = getStatus(contxt);
		// EXPANDING also counts as saving, because an expand can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent would queue it behind the running job.
		// Setting the flags lets the job in progress see the cancel.
		if (intent != null  &&  
				"com.lantevel.lagutiktok.Audio270641.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Unless the playlist is being saved, send the cancel signal to a PlaylistFile that is still busy.
		if (status != PlaylistStatus.SAVING  && playlistFile != null  &&  (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		// If still expanding, send the cancel signal to the PlaylistExpander.
		if (playlistExpander != null  &&  (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Load a playlist from a file. Cancellable.
			if ("com.lantevel.lagutiktok.Audio270641.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, which is 24 hours. Zero or a negative value turns
				// off the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// A missing or empty filename is reported as ERROR_LOADING without touching any
				// file.
				if (filename == null  ||  "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was returned.
					if (cancelled  || 
							((playlistFile != null  &&  playlistFile.isCancelled()) || 
							(playlistExpander != null  &&  playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						// Notify the caller.
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.lantevel.lagutiktok.Audio270641.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the current playlist.
							currentPlaylist = result;
							// Pass the filename.
							broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// The STATUS extra carries the reason set by loadPlaylist, such as STALE
						// or NOT_FOUND.
						Intent broadcast = new Intent();
						broadcast.setAction("com.lantevel.lagutiktok.Audio270641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				// Expand the current playlist. Cancellable.
			} else if ("com.lantevel.lagutiktok.Audio270641.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy so a later setCurrentPlaylist cannot change the base during
				// expansion.
				Playlist playlistBase = currentPlaylist;
				if (playlistBase != null) {
					String playlistId = playlistBase.id;
					// resource Id for the track files
					int filesResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", 0);
					// resource Id for the track titles
					int titlesResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", 0);
					// resource Id for the track descriptions
					int descriptionsResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					// resource Id for the track types
					int trackTypesResId = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
					// should the playlist be saved once it has been expanded?
					boolean saveAfterExpanding = false;
					// An empty filename turns off saving whatever the flag says.
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist playlistPls = null;
					// A cancel that arrived before expansion starts skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistBase.id, playlistBase.name);
							if (playlistExpander != null) {
								// Each of the four resource ids must name a string array. A
								// missing extra gives 0, which Resources does not resolve.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Propagate the current playlist's data to the new playlist.
								playlistExpander.source = playlistBase.source;
								playlistExpander.category = playlistBase.category;
								playlistPls = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel during the build wins over a built
					// playlist.
					if (cancelled || (playlistExpander != null  &&  playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistPls != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlistPls != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.lantevel.lagutiktok.Audio270641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the current playlist.
							currentPlaylist = playlistPls;
							// Pass the playlist ID.
							broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", playlistPls.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the current playlist is replaced and the broadcast
						// is sent. Its SAVING and SAVED states overwrite EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlistPls, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist is loaded, so no playlist ID can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.lantevel.lagutiktok.Audio270641.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Uses whatever playlist is current. A null playlist is reported by savePlaylist
				// as ERROR_SAVING.
				Playlist playlistPls = currentPlaylist;
				String saveFilename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistPls, saveFilename);
			} else if ("com.lantevel.lagutiktok.Audio270641.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Saves the playlist to a file.
	 * @param playlist	the playlist
	 * @param filename	the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null)  ||  (filename == null)  ||  "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Setting SAVING before the file exists keeps onDestroy from cancelling it mid-save.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					// SAVED is set only when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.lantevel.lagutiktok.Audio270641.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Loads a PlaylistFile.
	 * @param filename	the handle of the file
	 * @param maxAgeMillis	how long the file should be used
	 * @return	a new Playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// its age.
				long nowMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load returns null and leaves the status unchanged, as the caller
				// checks for cancellation; a failed one sets ERROR_LOADING.
				if (playlistFile.isCancelled()  ||  playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long fileMillis = playlistFile.timestamp;
					// How old (in milliseconds) is the file?
					// Is it too old to use?
					long elapsed = nowMillis - fileMillis;
					// A negative elapsed time means the file's timestamp is in the future, and
					// that is treated as stale. With the 24 hour default, a file 90000000 ms old
					// is STALE.
					if (maxAgeMillis > 0  &&  (elapsed < 0  ||  elapsed > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Stores the status.
	 * @param status	the status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first so broadcasts sent from this thread read the new value. commit
		// writes synchronously, so getStatus sees the change at once.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.lantevel.lagutiktok.Audio270641.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error.
	 * @param filename	the filename
	 * @param playlistId	the playlist ID
	 */
	private void broadcastError(String filename,
			String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.lantevel.lagutiktok.Audio270641.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status current at send time, which tells them which operation failed.
		broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
}
