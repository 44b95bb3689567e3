/*
 * Runs playlist work for the app in the background: loading a playlist from a file, expanding the
 * current playlist from string-array resources, and saving it back to a file. Each request arrives
 * as an intent action; the work runs one intent at a time on the IntentService worker thread and
 * reports its outcome by broadcast, with failures sent as BROADCAST_ERROR carrying a status name.
 * The loaded or expanded playlist is kept in a static field that other code reads through
 * getCurrentPlaylist. Every status change is also written to SharedPreferences so readStatus can
 * report progress without a service instance. ACTION_CANCEL is acted on in onStartCommand on the
 * main thread, so it can stop the loader or expander while the worker thread is still busy.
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

public class Audio270634_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.lantevel.lagutiktok.Audio270634.PlaylistManager.action.LOAD";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lantevel.lagutiktok.Audio270634.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantevel.lagutiktok.Audio270634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_SAVE = "com.lantevel.lagutiktok.Audio270634.PlaylistManager.action.SAVE";
	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lantevel.lagutiktok.Audio270634.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_EXPAND = "com.lantevel.lagutiktok.Audio270634.PlaylistManager.action.EXPAND";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantevel.lagutiktok.Audio270634.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = "com.lantevel.lagutiktok.Audio270634.PlaylistManager.broadcast.ERROR";
	
	public static final String ACTION_CANCEL = "com.lantevel.lagutiktok.Audio270634.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int arithmetic before widening
	 * to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.lantevel.lagutiktok.PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences file and key that hold the last status as its enum name, written by setStatus
	 * and read by readStatus.
	 */
	private static final String PREFS_NAME = "com.lantevel.lagutiktok.Audio270634.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Replaced only after a successful load or expand; ACTION_EXPAND and ACTION_SAVE both work on
	 * whatever it holds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistFile playlistLoader;

	/**
	 * Set only by ACTION_CANCEL; every intent this instance handles afterwards sees it.
	 */
	private volatile boolean cancelRequested;
	
	public Audio270634_PlaylistManager() {
		super("Audio270634_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
        		cancelRequested = true;
				if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
        		stopSelf();
        	}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the file being written, so it is not marked
		// cancelled here.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default allows one day; a value of zero or less accepts a file of any age
            	// (see loadPlaylist).
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	if (filename != null && !"".equals(filename)) {
            		Playlist playlist  = loadPlaylist(filename, maxAge);
            		// Cancellation is checked before the result, so a cancelled load reports
            		// CANCELLED_LOADING even when a playlist was built.
            		if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
            		} else if (playlist != null) {
            			if (playlist != null) {
            				Intent broadcastIntent = new Intent();
                  			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  			sendBroadcast(broadcastIntent);
                  		}
            		} else {
            			Intent broadcastIntent = new Intent();
              			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              			// The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
              			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              			sendBroadcast(broadcastIntent);
            		}
            	} else {
        			// A null or empty filename never reaches loadPlaylist.
        			setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist current = getCurrentPlaylist();
            	Playlist expanded;
            	String playlistId;
            	if (current != null) {
            		playlistId = current.id;
            		// Each extra must name a string-array resource, as the values go straight to
            		// getStringArray.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes this test; savePlaylist then rejects it with
            		// ERROR_SAVING.
            		boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		if (cancelRequested) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				expanded = null;
        			} else {
    					Resources r = current == null ? null : getResources();
    					if (r == null) {
    						expanded = null;
    					} else {
    						// Kept in a field so onStartCommand and onDestroy can cancel it
    						// mid-expansion.
    						playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
    						if (playlistExpander != null) {
    							final String[] files = r.getStringArray(filesResId);
    							final String[] titles =  r.getStringArray(titlesResId);
    							final String[] descriptions =  r.getStringArray(descriptionsResId);
        						final String[] trackTypes = r.getStringArray(trackTypeResId);
        						playlistExpander.artwork = current.artwork;
        						playlistExpander.category = current.category;
            					// The new playlist keeps the current id, name, artwork and
            					// category, with tracks built from the four arrays.
            					expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
    						} else {
    							expanded = null;
    						}
        				}
        			}
        			if (cancelRequested || (playlistExpander != null && playlistExpander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
        			} else if (expanded != null) {
        				setStatus(PlaylistStatus.EXPANDED);
            			if (expanded != null) {
            				Intent broadcastIntent = new Intent();
                  			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// The expanded broadcast goes out before saving starts, so the later
                        	// save status replaces EXPANDED.
                        	currentPlaylist = expanded;
                        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                  			sendBroadcast(broadcastIntent);
                  		}
            			if (save) {
    						savePlaylist(expanded, filename);
    					}
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistId);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
	}
	
	/**
	 * These checks read the persisted status, so any context can use them; EXPANDING counts as
	 * loading and as saving.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio270634_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio270634_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
        	// Stored values come only from setStatus via name(), so valueOf maps them back; a
        	// missing key leaves UNKNOWN.
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        };
        return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is set first so broadcasts use it; commit writes at once, so readStatus sees
		// the value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status name lets receivers tell a cancellation from a failure.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		sendBroadcast(broadcastIntent);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
  			// Reuses the loader field, which is why onDestroy skips cancelling it while the status
  			// is SAVING.
  			playlistLoader = new Playlist.PlaylistFile(playlist);
  			if (playlistLoader == null) {
  				return;
  			}
  			try {
  				playlistLoader.save(this, filename);
  				setStatus(PlaylistStatus.SAVED);
  				Intent broadcastIntent = new Intent();
	  			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	  			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	  			sendBroadcast(broadcastIntent);
  			} catch (IOException e) {
  				e.printStackTrace();
  				setStatus(PlaylistStatus.ERROR_SAVING);
  				broadcastError(filename, null);
  			}
  		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before the read, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancel without failure leaves the status at LOADING; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					playlist = null;
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// For example, a file stamped two hours ago gives age 7,200,000, within the
					// default 86,400,000, so it is FRESH; a timestamp in the future gives a
					// negative age and is STALE unless maxAge is zero or less.
					long age = now - playlistLoader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

}
