/*
 * Handles LOAD, EXPAND and SAVE requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast. Each step records its progress as a
 * PlaylistStatus, both in the volatile field and in shared preferences, so the static isLoading,
 * isSaving and isExpanding checks can read it from any context. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE read, so those actions need a prior
 * LOAD, EXPAND or setCurrentPlaylist call or they report an error. A CANCEL intent is intercepted
 * on the main thread in onStartCommand, which sets flags that the worker checks after its long
 * steps.
 */
package com.lantevel.lagutiktok;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270642_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance within the process and is shared by
	 * all three actions and by outside callers through the getter and setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread; it mirrors the value stored under "STATUS" in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Kept as fields, not locals, so onStartCommand and onDestroy can mark an in-progress load or
	 * expansion as cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	/**
	 * Set only by a CANCEL intent and read by the worker between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * Loads a playlist from a file.
	 * @param aFileName The file name.
	 * @return The {@link Playlist} or <tt>null</tt> on error.
	 */
	private Playlist loadPlaylist(String aFileName, long aMaxAgeMillis) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the file's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, aFileName);
				// If the loader was cancelled, the result stays null and the status is left
				// unchanged; if it failed without throwing, the status is ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Do not load expired files.
					long age = now - playlistStore.timestamp;
					// A max age of zero or less turns the check off; a negative age (timestamp in
					// the future) also counts as stale. Example: with the one-day default of
					// 86400000 ms and a file saved 25 hours ago, age is 90000000, which is above
					// the limit, so the status becomes STALE and null is returned.
					if (aMaxAgeMillis > 0 && (age < 0 || age > aMaxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/** Gets the {@link PlaylistStatus} from the shared preferences. */
	static PlaylistStatus getStatus(ContextWrapper aContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same preferences file and key as setStatus; mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = aContext.getSharedPreferences("com.lantevel.lagutiktok.Audio270642.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void savePlaylist(Playlist aPlaylist, String aFileName) {
		// A null playlist, a null file name or an empty file name skips saving and ends in
		// ERROR_SAVING with an error broadcast.
		if (aPlaylist != null && aFileName != null && !"".equals(aFileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(aPlaylist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, aFileName);
				Intent resultIntent = new Intent();
				// The status is stored before the broadcast, so receivers that call getStatus see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				resultIntent.setAction("com.lantevel.lagutiktok.Audio270642.PlaylistManager.broadcast.PLAYLIST_SAVED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", aFileName);
				sendBroadcast(resultIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid input or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(aFileName, null);
	}

	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences prefs = getSharedPreferences("com.lantevel.lagutiktok.Audio270642.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", aStatus.name());
				// commit writes synchronously on the calling thread and returns once the value is
				// stored.
				editor.commit();
			}
		}
	}

	private void broadcastError(String aFileName, String aPlaylistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.lantevel.lagutiktok.Audio270642.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers must call setStatus before broadcastError.
		resultIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", status.name());
		if (aFileName != null) {
			resultIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", aFileName);
		}
		if (aPlaylistId != null) {
			resultIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
		}
		Audio270642_PlaylistManager.this.sendBroadcast(resultIntent);
	}

	/** 
	 * Checks whether this service is expanding a playlist. 
	 * @return <tt>true</tt> if the stored status is expanding.
	 */
	static boolean isExpanding(ContextWrapper aContext) {
		boolean result = false;
		PlaylistStatus status = getStatus(aContext);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/** 
	 * Checks whether this service is loading or expanding a playlist. 
	 * @return <tt>true</tt> if the stored status is loading or expanding.
	 */
	static boolean isLoading(ContextWrapper aContext) {
		boolean result = false;
		PlaylistStatus status = getStatus(aContext);
		// While expanding, both isLoading and isSaving also return true.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/** 
	 * Checks whether this service is saving or expanding a playlist. 
	 * @return <tt>true</tt> if the stored status is saving or expanding.
	 */
	static boolean isSaving(ContextWrapper aContext) {
		boolean result = false;
		PlaylistStatus status = getStatus(aContext);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	/**
	 * Constructor for an {@link IntentService intent service}. 
	 */
	public Audio270642_PlaylistManager() {
		// The name is passed to IntentService, which uses it to name its worker thread.
		super("Audio270642_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to run when the service is destroyed; only loading is marked
		// cancelled, while the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING 
				&& playlistStore != null && (playlistStore.isRunning() || 
						playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null && 
				((playlistExpander.isRunning() || playlistExpander.isPending()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent aIntent) {
		// Gets data from the intent and puts it in local variables.
		if (aIntent != null) {
			String action = aIntent.getAction();
			if ("com.lantevel.lagutiktok.Audio270642.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = aIntent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				long maxAge = aIntent.getLongExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);
					// Reports a cancellation if the service, the loader or the expander was cancelled.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						// Broadcasts an intent stating that the playlist has been loaded.
						sendPlaylistLoadedBroadcast(fileName, playlist);
					} else {
						// Load returned null without a cancellation, so the stored status explains
						// why.
						sendPlaylistNotLoadedBroadcast(fileName);
					}
				} else {
					// A missing or empty file name fails before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.lantevel.lagutiktok.Audio270642.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already held in currentPlaylist; with none, it
				// goes straight to ERROR_EXPANDING.
				Playlist restored = currentPlaylist;
				String playlistId = null;
				if (restored != null) {
					playlistId = restored.id;
					int filesResId = aIntent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = aIntent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = aIntent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = aIntent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = aIntent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
					// A null file name still passes the empty-string test, so with the flag set,
					// savePlaylist is called and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && aIntent.getBooleanExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					// Does not expand if the service has been cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else if (restored != null) {
						// Obtains the resources.
						Resources res = getResources();
						if (res != null) {
							// Expands sounds.
							playlistExpander = new Playlist.PlaylistExpander(restored.id, restored.name);
							if (playlistExpander != null) {
								// Reads the string arrays with the track data.
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								playlistExpander.category = restored.category;
								playlistExpander.description = restored.description;
								// The four resource arrays are passed to the expander together
								// with the category and description copied from the current
								// playlist, and build() produces the new playlist.
								expanded = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Checks whether the expansion has been cancelled before 
					// broadcasting the result.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Checked after expansion, because a CANCEL can arrive on the main thread
						// while expand is running.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						// Broadcasts an intent stating that the playlist has been expanded.
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.lantevel.lagutiktok.Audio270642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							setCurrentPlaylist(expanded);
							resultIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(resultIntent);
						}
						if (saveAfterExpanding) {
							// Saving starts only after the expanded broadcast, so the status goes
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.lantevel.lagutiktok.Audio270642.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				Playlist toSave = currentPlaylist;
				String fileName = aIntent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
				savePlaylist(toSave, fileName);
			} else if ("com.lantevel.lagutiktok.Audio270642.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private void sendPlaylistNotLoadedBroadcast(String aFileName) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.lantevel.lagutiktok.Audio270642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status here is STALE, NOT_FOUND or ERROR_LOADING.
		resultIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", status.name());
		resultIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", aFileName);
		sendBroadcast(resultIntent);
	}

	private void sendPlaylistLoadedBroadcast(String aFileName, Playlist playlist) {
		if (playlist != null) {
			Intent resultIntent = new Intent();
			resultIntent.setAction("com.lantevel.lagutiktok.Audio270642.PlaylistManager.broadcast.PLAYLIST_LOADED");
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast, so receivers can read the loaded playlist through
			// getCurrentPlaylist.
			setCurrentPlaylist(playlist);
			resultIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", aFileName);
			sendBroadcast(resultIntent);
		}
	}

	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while another intent is still being handled on the worker.
		if (aIntent != null && 
				"com.lantevel.lagutiktok.Audio270642.PlaylistManager.action.CANCEL".equals(aIntent.getAction())) {
			// Marks the service as cancelled.
			cancelled = true;
			// Cancels the loader.
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			// Cancels the expander.
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The service stops itself when it's cancelled.
			stopSelf();
		}
		// The CANCEL intent is still queued here and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(aIntent, aFlags, aId);
	}
}
