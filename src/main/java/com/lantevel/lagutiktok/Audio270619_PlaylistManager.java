/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. The result is kept in a static playlist that package callers can read or replace. Each
 * phase is written to a private SharedPreferences "STATUS" key so other components can poll it
 * through getStatus, isLoading, isSaving and isExpanding. onHandleIntent picks a path by action:
 * LOAD reads a file and checks its age, EXPAND rebuilds the current playlist from string-array
 * resources and may save it, and SAVE writes the current playlist. Every outcome is announced by a
 * broadcast. A cancel request, arriving on the main thread through onStartCommand, flags the
 * in-flight file or expander that the worker checks.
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

public class Audio270619_PlaylistManager extends IntentService
{
	/**
	 * Set from the main thread by a CANCEL request and read on the worker thread, so it is
	 * volatile.
	 */
	private volatile boolean m_cancelled;
	/**
	 * The file operation of the latest load or save; it is kept in a field so onStartCommand and
	 * onDestroy can mark it cancelled while the worker is using it.
	 */
	private volatile Playlist.PlaylistFile m_file;
	/**
	 * The expander of the latest EXPAND request, held so the cancel paths can stop it.
	 */
	private volatile Playlist.PlaylistExpander m_expander;
	/**
	 * Static so the playlist outlives a single service instance; the worker and package callers
	 * both read and replace it.
	 */
	private static Playlist m_playlist;
	/**
	 * Last value passed to setStatus; it is sent in broadcast extras and decides whether onDestroy
	 * cancels the file operation.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

	public Audio270619_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio270619_PlaylistManager");
	}
	
	// package accessible interface
	
	static Playlist getPlaylist()
	{
		return m_playlist;
	}

	static void setPlaylist(Playlist playlist)
	{
		m_playlist = playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Same preferences file and key that setStatus writes, so this reads the status another
		// component last stored. UNKNOWN is returned when no status has been stored yet.
		SharedPreferences settings = context.getSharedPreferences("com.lantevel.lagutiktok.Audio270619.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((settings != null) && (settings.contains("STATUS")))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
		// during an expansion.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// a file operation is not cancelled while saving
		if (m_status != PlaylistStatus.SAVING)
		{
			// Only a pending or running operation is marked; a finished one keeps its own state.
			if ((m_file != null) && (m_file.isPending() || m_file.isRunning()))
			{
				m_file.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
	
		// The expander is cancelled whatever the status, unlike the file operation above.
		if ((m_expander != null) && (m_expander.isPending() || m_expander.isRunning()))
		{
			m_expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// the running job at once. The CANCEL intent is still queued by the superclass and later
		// ignored by onHandleIntent.
		if ((intent != null) && ("com.lantevel.lagutiktok.Audio270619.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			m_cancelled = true;

			if (m_file != null)
				m_file.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			
			if (m_expander != null)
				m_expander.cancel();
			
			// stopSelf without a start id stops the service even if other intents are queued,
			// which leads to onDestroy.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		String filename;
		long maxage;
		int id_files, id_titles, id_descriptions, id_typecodes;
		Playlist playlist;
		Playlist source;
		boolean savefile;
		Resources resources;
		String[] files, titles, descs, typecodes;
		Intent broadcast;
		
		if (intent != null)
		{
			action = intent.getAction();

			// loading
			if ("com.lantevel.lagutiktok.Audio270619.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
				// Default maximum age is 86400000 ms, i.e. 24 hours.
				maxage = intent.getLongExtra("com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename != null) && (!"".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxage);
					
					// Any of three cancel signals discards the loaded playlist, even if one was
					// read.
					if ((!m_cancelled) && (m_file == null || !m_file.isCancelled()) && (m_expander == null || !m_expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Status stays FRESH, as set by loadPlaylist.
								broadcast = new Intent();
								broadcast.setAction("com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								m_playlist = playlist;
								broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
				
								sendBroadcast(broadcast);
							}
						}
						else
						{
							broadcast = new Intent();
							broadcast.setAction("com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING as left by
							// loadPlaylist, so receivers can tell why nothing was loaded.
							broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", m_status.name());
							broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
			
							sendBroadcast(broadcast);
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
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// expanding
			else if ("com.lantevel.lagutiktok.Audio270619.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the current playlist, so it needs a prior load or
				// setPlaylist.
				source = m_playlist;
				
				if (source != null)
				{
					// Kept so error broadcasts name the playlist the expansion started from.
					String oldId = source.id;
					id_files = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID", 0);
					id_titles = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID", 0);
					id_descriptions = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					id_typecodes = intent.getIntExtra("com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME");
					// savePlaylist repeats its own null and empty filename checks before writing.
					savefile = (!"".equals(filename)) && intent.getBooleanExtra("com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
					playlist = null;
					
					if (m_cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					}
					else if (source != null)
					{
						resources = getResources();
						
						if (resources != null)
						{
							m_expander = new Playlist.PlaylistExpander(source.id, source.name);
							
							if (m_expander != null)
							{
								files = resources.getStringArray(id_files);
								titles = resources.getStringArray(id_titles);
								descs = resources.getStringArray(id_descriptions);
								typecodes = resources.getStringArray(id_typecodes);
								
								m_expander.author = source.author;
								m_expander.description = source.description;
								m_expander.category = source.category;
								
								m_expander.artwork = source.artwork;
						
								// Builds a replacement playlist from the four resource arrays,
								// carrying over the source's id, name and metadata set above.
								playlist = m_expander.expand(files, titles, descs, typecodes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					
					// Cancellation is checked after expand returns, so a cancel during expansion
					// discards even a fully built playlist.
					if (m_cancelled || ((m_expander != null) && (m_expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							broadcast = new Intent();
							broadcast.setAction("com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getPlaylist see the new one.
							m_playlist = playlist;
							broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
							sendBroadcast(broadcast);
						}
			
						// Saving happens after the EXPANDED broadcast, moving the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (savefile)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// saving
			else if ("com.lantevel.lagutiktok.Audio270619.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds when this request is handled; a null
				// playlist or filename ends in ERROR_SAVING.
				savePlaylist(m_playlist, intent.getStringExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME"));
			}
			// cancelled
			else if ("com.lantevel.lagutiktok.Audio270619.PlaylistManager.action.CANCEL".equals(action))
			{
				// handled by onStartCommand()
			}
		}
	}
	
	// private auxiliary methods
	
	private Playlist loadPlaylist(String filename, long maxage)
	{
		Playlist playlist;
		long now, filetime;
		
		playlist = null;
		// Assigned before loading so a cancel from the main thread can reach this operation.
		m_file = new Playlist.PlaylistFile();
		
		if (m_file != null)
		{
			try
			{
				// The clock is read before load, so the age is measured from the start of the
				// read.
				now = System.currentTimeMillis();
				m_file.load(this, filename);
				
				if ((!m_file.isCancelled()) && (!m_file.hasFailed()))
				{
					// Example: maxage 86400000 and a file written 90000000 ms before now give
					// filetime 90000000, which exceeds maxage and yields STALE with no playlist. A
					// negative filetime, from a timestamp after now, is also stale.
					filetime = now - m_file.timestamp;
					
					// a non-positive max age disables the age check
					if ((maxage <= 0) || ((filetime >= 0) && (filetime <= maxage)))
					{
						playlist = m_file.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (m_file.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ff)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		Intent broadcast;
		
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this operation running.
			m_file = new Playlist.PlaylistFile(playlist);
			
			if (m_file != null)
			{
				try
				{
					m_file.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcast = new Intent();
					broadcast.setAction("com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);
					
					sendBroadcast(broadcast);
					
					// Return skips the error status and broadcast below.
					return;
				}
				catch (IOException ioe)
				{
					// A write failure falls through to ERROR_SAVING and an error broadcast.
					ioe.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory status and persists its enum name. commit writes synchronously, so a
	 * getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		m_status = status;
		
		settings = getSharedPreferences("com.lantevel.lagutiktok.Audio270619.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			if ((editor = settings.edit()) != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current m_status name, so callers set the status first. Filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent broadcast;
		
		broadcast = new Intent();
		broadcast.setAction("com.lantevel.lagutiktok.Audio270619.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.STATUS", m_status.name());
		
		if (filename != null)
			broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME", filename);

		if (id != null)
			broadcast.putExtra("com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID", id);

		sendBroadcast(broadcast);
	}
}
