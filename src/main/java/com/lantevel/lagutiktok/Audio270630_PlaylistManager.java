/*
 * An IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread
 * and reports each outcome by broadcast. A loaded or expanded playlist goes into a static field
 * that getPlaylist and setPlaylist share, and SAVE writes whatever that field holds, so EXPAND and
 * SAVE depend on an earlier LOAD or setPlaylist. Every step records a PlaylistStatus in a volatile
 * field and in shared preferences, which lets the static getStatus, isLoading, isSaving and
 * isExpanding answer from any ContextWrapper. CANCEL is acted on in onStartCommand on the calling
 * thread, setting a flag and cancelling the active loader or expander instead of waiting behind
 * queued work.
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
 *  Background service that loads, expands and saves the current playlist.
 */
public class Audio270630_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance and is shared with getPlaylist and
	 * setPlaylist; it is replaced only after a successful fresh load or expansion.
	 */
	private static Playlist playlist;

	// For checking and changing the state of the load/expansion file operations
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio270630_PlaylistManager() {
		super("Audio270630_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		Audio270630_PlaylistManager.playlist = playlist;
	}

	/**
	 * Always carries the current status name, but the filename and playlist id extras are added
	 * only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lantevel.lagutiktok.Audio270630.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
        sendBroadcast(intent);
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, so callers need no running
	 * service; the result is UNKNOWN if nothing has been stored yet, and valueOf throws if the
	 * stored string is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
    			"com.lantevel.lagutiktok.Audio270630.PlaylistManager", MODE_PRIVATE);
    	
    	if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
        	result = PlaylistStatus.valueOf(sharedPreferences.getString(
        			"STATUS", 
        			PlaylistStatus.UNKNOWN.name()));
    	}
    	
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving below also counts it, so one expand makes
	 * both checks true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.lantevel.lagutiktok.Audio270630.PlaylistManager.action.LOAD".equals(action)) {
				
				// Set before the extras are read, so a caller polling isLoading sees the change at
				// once.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = 
						intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
				
				// The default of 86400000 ms is 24 hours; a value of zero or less turns the
				// staleness check in loadPlaylist off.
				final long ageMilliSecs = intent.getLongExtra(
						"com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				// do a load from the file system
				
				if (filename != null && !"".equals(filename)) {
					// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING) and returns a playlist only in the FRESH case.
					final Playlist playlist = loadPlaylist(filename, ageMilliSecs);
					
					// check if the operation has been cancelled
					
					if (cancelled
							|| loader != null && loader.isCancelled() 
							|| expander != null && expander.isCancelled()) {
						// cancelled, so report loading as cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// broadcast error
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// notify observers that the playlist was loaded
					        final Intent localIntent = new Intent();
					        // The static field is assigned before sendBroadcast, so a receiver
					        // that calls getPlaylist gets the new playlist.
					        localIntent.setAction("com.lantevel.lagutiktok.Audio270630.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        
				    		// store the new playlist
					        Audio270630_PlaylistManager.playlist = playlist;
					        
							localIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", 
									filename);
							
					        sendBroadcast(localIntent);
						}
					} else {
						// notify observers that playlist could not be loaded
				        final Intent localIntent = new Intent();
				        // The status extra lets receivers tell a stale file from a missing or
				        // unreadable one; for example, a file saved two days ago with the default
				        // max age ends up here as STALE.
				        localIntent.setAction("com.lantevel.lagutiktok.Audio270630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        
						localIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", 
								status.name());
				        
						localIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", 
								filename);
						
				        sendBroadcast(localIntent);
					}
				} else {
					// A null or empty filename is rejected before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			} else if ("com.lantevel.lagutiktok.Audio270630.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// do an expand operation
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String filename = null;
				// Expansion starts from the stored playlist; if none is stored, the final else
				// reports ERROR_EXPANDING with neither id nor filename.
				Playlist playlist = Audio270630_PlaylistManager.playlist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					
					// Each id is passed straight to getStringArray below, so all four must name
					// string-array resources.
					filesResId = intent.getIntExtra(
							"com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra(
							"com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra(
							"com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra(
							"com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(
							"com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
					
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// check if expansion has been cancelled
					
					if (cancelled) {
						// cancelled, so report expanding as cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Nulling the playlist skips the expansion; the cancel check after it then
						// sends the error broadcast.
						playlist = null;
					} else if (playlist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							// create the list of PlaylistItems
					        expander = new Playlist.PlaylistExpander(
							playlist.id, playlist.name);
					        
					        if (expander != null) {
					        	// The four arrays are handed to expand together.
					        	final String[] files = resources.getStringArray(filesResId);
					        	final String[] titles = resources.getStringArray(titlesResId);
					        	final String[] descriptions = 
								resources.getStringArray(descriptionsResId);
					        	final String[] trackTypes = resources.getStringArray(trackTypesResId);
					        	
					        	// copy the playlist info
					        	expander.author = playlist.author;
					        	// The expander is built from id and name only, so the other
					        	// playlist fields are copied across by hand.
					        	expander.category = playlist.category;
					        	expander.artwork = playlist.artwork;
					        	
					        	// Only the local variable changes here; the static field keeps the
					        	// old playlist until the success branch stores this one.
					        	playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					        } else {
								playlist = null;
					        }
				        } else {
							playlist = null;
				        }
			        } else {
						playlist = null;
			        }
				
					// check if expansion has been cancelled
					
					if (cancelled || (expander != null && expander.isCancelled())) {
						// cancelled, so report expanding as cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Checked again after expand because CANCEL can arrive on the main thread
						// while expand is running; the broadcast carries the id of the playlist
						// that was being expanded.
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// expansion succeeded
						
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							// broadcast expanded message
					        final Intent localIntent = new Intent();
					        localIntent.setAction("com.lantevel.lagutiktok.Audio270630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

				    		// store the new playlist
					        Audio270630_PlaylistManager.playlist = playlist;
					        
							localIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);
					        
					        sendBroadcast(localIntent);
						}
						
						// The save runs on the same worker thread, so the status moves from
						// EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// expansion failed 
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Reached when resources or the expander were null or when build returned
						// null.
						broadcastError(null, playlistId);
					}
		        } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
		        }
			} else if ("com.lantevel.lagutiktok.Audio270630.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Inside this branch no local shadows playlist, so the save below writes the
				// static field.
				final String filename = 
						intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
				
				// do a save
				savePlaylist(playlist, filename);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Handled here rather than in onHandleIntent, which only takes the next intent after
			// the current one ends; the volatile fields let the worker thread see the flag.
			if ("com.lantevel.lagutiktok.Audio270630.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				// tell active loader to cancel operation
				if (loader != null) {
					// The loader is cancelled by setting its state directly.
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				
				// tell active expander to cancel operation
				if (expander != null) {
					expander.cancel();
				}
				
				// Then tell this service to stop
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent has no branch for that action, so
		// it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel any ongoing load operation
		if (status != PlaylistStatus.SAVING && loader != null) {
        	// The status check above leaves the loader alone while saving, because savePlaylist
        	// reuses the same field for its writer.
        	if (loader.isPending() || loader.isRunning()) {
        		loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        	}
		}

		// Cancel any ongoing expand operation
		if (expander != null) {
        	if (expander.isRunning() || expander.isPending()) {
        		expander.cancel();
        	}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Holds either the reader from loadPlaylist or the writer from savePlaylist, whichever ran
	 * last.
	 */
	private volatile Playlist.PlaylistFile loader;

	private volatile boolean cancelled;

	/**
	 * FileNotFoundException must be caught before IOException, its superclass, so that a missing
	 * file becomes NOT_FOUND and not ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long ageMilliSecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistFile();
		
        // Try/catch block handles errors
        if (loader != null) {
	        try {
	        	// The time is taken before the read, so the time spent reading is not counted in
	        	// the file's age.
	        	long age = System.currentTimeMillis();
	            
	        	// create the playlist and its playlist items from a file
	        	loader.load(this, filename);
	            
	        	// A cancelled read returns null and leaves the status unchanged; a failed one
	        	// sets ERROR_LOADING.
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
	            	age -= loader.timestamp;
	            	
	            	// For example, with the default 86400000, now at 1000000000 and a file
	            	// timestamp of 900000000, the age is 100000000, so the result is STALE and
	            	// null; a timestamp later than now also counts as stale.
	            	if (ageMilliSecs > 0 && (age < 0 || age > ageMilliSecs)) {
	    				setStatus(PlaylistStatus.STALE);
	            	} else {
			            result = loader.toPlaylist(this);
			            setStatus(PlaylistStatus.FRESH);
	            	}
		        } else if (loader.hasFailed()) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
	        } catch (FileNotFoundException fnf) {
	            // If playlist file does not exist, not an error
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioe) {
	            // Any other IO error should be noted.
                ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
		
		return result;
	}
	
	/**
	 * The status goes to ERROR_SAVING for bad input or an IOException, each with an error
	 * broadcast, and to SAVED with a PLAYLIST_SAVED broadcast on success.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		} else {
			// Set again here so that a save started from EXPAND also shows SAVING.
			setStatus(PlaylistStatus.SAVING);
		
			// create the save playlist file
			loader = new Playlist.PlaylistFile(playlist);
			
	        if (loader == null) {
				return;
	        }
	        
			// Try/catch block handles errors
	        try {
	        	// create the playlist file and stream it out
	        	loader.save(this, filename);
	            
		    	// Update the status
				setStatus(PlaylistStatus.SAVED);

				// save done
                final Intent localIntent = new Intent();
                localIntent.setAction("com.lantevel.lagutiktok.Audio270630.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

				localIntent.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", 
						filename);
				
                sendBroadcast(localIntent);
	        } catch (IOException ioe) {
	            // Any other IO error should be noted.
	            ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(filename, null);
        	}
		}
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences sharedPreferences = getSharedPreferences(
    			"com.lantevel.lagutiktok.Audio270630.PlaylistManager", MODE_PRIVATE);
    	
    	if (sharedPreferences != null) {
    		final SharedPreferences.Editor editor = sharedPreferences.edit();
    		
    		if (editor != null) {
    	        editor.putString(
    	        		"STATUS",
    				status.name());
    	        
    	        editor.commit();
    		}
    	}
	}
}
