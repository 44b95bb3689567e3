package com.lantevel.lagutiktok;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. Every status change is written to Shared Preferences so activities can poll it through
 * the static helpers below.
 */
public class Audio270629_PlaylistManager extends IntentService
{
    private static final String TAG = "Audio270629_PlaylistManager";


    /**
     * setStatus() writes to this file and getStatus() reads from it. Changing the name makes
     * activities see UNKNOWN.
     */
    private static final String PREFS_NAME = "com.lantevel.lagutiktok.Audio270629.PlaylistManager";

    // The current status is also persisted in Shared Preferences so that
    // activities can read it through the static convenience methods below.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The workers are kept as members so that a cancel request or
     * onDestroy() can stop the work they are doing.
     * @see #onStartCommand(Intent, int, int)
     * @see #onDestroy()
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, and only in onStartCommand(). It stays set for the life of this
     * service instance, so any later LOAD or EXPAND handled by it reports as cancelled.
     */
    private volatile boolean cancelled;

    // Last loaded or expanded playlist, shared with the activities
    static private Playlist currentPlaylist;
    /**
     * Written on the service's worker thread after a load or expand that was not cancelled.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Convenience method to get the PlaylistStatus value from the
     * Shared Preferences that the PlaylistManager service saves
     * them in.
     * @param   context    Context the status is to be retrieved for.
     * @return  The value of PlaylistStatus, or PlaylistStatus.UNKNOWN
     *          if no status is found in Shared Preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus status    = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs  = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(null != prefs)
    	{
    		if(prefs.contains("STATUS"))
    		{
                // valueOf() throws if the stored name is not a PlaylistStatus constant. Renaming a
                // constant breaks reading a status saved under the old name.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            } // STATUS value from prefs
    	} // have prefs

    	return status;
    } // getStatus() static convenience method

    /**
     * Convenience method to check for the PlaylistStatus.EXPANDING
     * value in the Shared Preferences that the PlaylistManager
     * service saves them in.
     * @param   context    Context the status is to be retrieved for.
     * @return  True if the playlist manager is in the process of expanding the
     *          current playlist; false if not or if it can't tell.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (PlaylistStatus.EXPANDING == getStatus(context));
    } // isExpanding() static convenience method

    /**
     * Convenience method to check for the PlaylistStatus.LOADING or
     * PlaylistStatus.EXPANDING value in the Shared Preferences
     * that the PlaylistManager service saves them in.
     * @param   context    Context the status is to be retrieved for.
     * @return  True if the playlist manager is in the process of loading
     *          or expanding a playlist; false if not or if it can't tell.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well.
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    } // isLoading() static convenience method

    /**
     * Convenience method to check for the PlaylistStatus.SAVING or
     * PlaylistStatus.EXPANDING value in the Shared Preferences that
     * the PlaylistManager service saves them in.
     * @param   context    Context the status is to be retrieved for.
     * @return  True if the playlist manager is in the process of expanding the
     *          current playlist and/or saving the current playlist to a file;
     *          false if not or if it can't tell.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving too, because an expand may end in a save.
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    } // isSaving() static convenience method


    public Audio270629_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(TAG);
    } // Audio270629_PlaylistManager() constructor



    @Override
    public void onCreate()
    {
        super.onCreate();

    } // onCreate()


    /**
     * Runs on the main thread while onHandleIntent() may be busy on the worker thread. Cancel
     * therefore has to act here; in the queue it would only run after the work it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// all the cancel stuff anyway
        if((null != intent) && ACTION_CANCEL.equals(intent.getAction()))
        {
        	cancelled = true;
        	if(null != loader)
        		loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			if(null != expander)
				expander.cancel();
        	// onHandleIntent() still checks the flags set above, because the current request runs
        	// to its end.
        	stopSelf();
        } // got explicit cancel intent from something else, so cancel processing
        
    	// The CANCEL intent is still queued; onHandleIntent() ignores it.
    	return super.onStartCommand(intent, flags, startId);
    } // onStartCommand()
    

    @Override
    public void onDestroy()
    {
    	// A save in progress is left alone, so destroying the service does not cancel a playlist
    	// file being written.
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
    		loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    	if(expander != null && (expander.isRunning() || expander.isPending()))
    			expander.cancel();
    	super.onDestroy();
    } // onDestroy()

    // Parameter names so that the intent's extras can be set when starting the service
    // and then retrieved.
    private static final String EXTRA_FILENAME = "com.lantevel.lagutiktok.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantevel.lagutiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantevel.lagutiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantevel.lagutiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Actions to take for this service.
    private static final String ACTION_LOAD = "com.lantevel.lagutiktok.Audio270629.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lantevel.lagutiktok.Audio270629.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lantevel.lagutiktok.Audio270629.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lantevel.lagutiktok.Audio270629.PlaylistManager.action.CANCEL";

    // Default max. age to use when loading playlists
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;


    /** Playlist file loading */

    /**
     * Loads the playlist saved in the given file.
     * @param   filename        Filename of a playlist to load.
     * @param   maxAgeMillisecs Maximum age (in milliseconds) of playlist to load; 0 or less means any age.
     * @return  A Playlist object with the playlist's data, or null if loading was cancelled,
     *          the playlist was too old or it couldn't be loaded for another reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if(null != loader)
        {
	        try // to load the playlist; note that this could be cancelled between several of these steps
	        {
	            // Taken before loading, so time spent reading the file is not counted in the
	            // playlist's age.
	            long nowMilliseconds = System.currentTimeMillis();
	
	            loader.load(this, filename);
	
	            // check how old the saved playlist is; it is only used if it isn't older than max. age millisecs
	            long playlistAgeMilliSecs = nowMilliseconds - loader.timestamp;
	            if(loader.isCancelled() || loader.hasFailed())
	            {
	            	// nothing to do, no playlist is returned
	            	setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
	            } // cancelled or failed to load
	            else if((maxAgeMillisecs > 0) && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMillisecs))
	            {
		            setStatus(PlaylistStatus.STALE);
	            } // playlist too old
	            else
	            {
	                playlist = loader.toPlaylist(this);
			        setStatus(PlaylistStatus.FRESH);
	            } // playlist recent enough
	        } // try to load the playlist file
	        catch (FileNotFoundException e)
	        {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } // no saved playlist
	        catch (IOException e)
	        {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        } // general I/O error loading local playlist
        } // loader != null
        return playlist;
    } // loadPlaylist()


/** Playlist process completed() */

    private static final String ACTION_PLAYLIST_LOADED = "com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_SAVED = "com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_EXPANDED = "com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_ERROR = "com.lantevel.lagutiktok.Audio270629.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.lantevel.lagutiktok.PlaylistManager.extra.STATUS";


    /**
     * Saves the passed-in playlist to the passed-in filename
     * and broadcasts the result.
     * @param	playlist	Playlist to save.
     * @param	filename	Name of a file to save the playlist in.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if((null != playlist) && (null != filename) && !"".equals(filename))
		{
	        setStatus(PlaylistStatus.SAVING);
	        // Kept in the loader member so onStartCommand() can mark it cancelled. onDestroy()
	        // skips it while the status is SAVING.
	        loader = new Playlist.PlaylistFile(playlist);
			if(null == loader)
			{
				return;
			} // no loader
	        try
	        {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(Audio270629_PlaylistManager.EXTRA_FILENAME, filename);
	            sendBroadcast(broadcastIntent);
	            return;
	        } // tried to save playlist
	        catch (IOException e)
	        {
	            e.printStackTrace();
	            // fall through to error
	        } // I/O error saving the playlist
		} // playlist wasn't null or blank
		
    	// Reached after an IOException or on invalid arguments.
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // savePlaylist()


    /**
     * Basic method to handle the various intents used to invoke the service.
     * @param	intent	The Intent object or subclass that contains the arguments and defaults to
     *					interpret and use when loading the service.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(null != intent)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(Audio270629_PlaylistManager.EXTRA_FILENAME);
            	// A missing extra means one day; 0 or less loads a playlist of any age.
            	long maxAge = intent.getLongExtra(Audio270629_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio270629_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
        		if(null != filename && !"".equals(filename))
        		{
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);

                    // A cancel can arrive while the file is being read, so the service flag and
                    // both workers' states are checked after loading. Any of them suppresses the
                    // result.
                    if ((!cancelled) && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled()))
        		    {
        	        	if(null != newPlaylist)
        	        	{
        			        if(null != newPlaylist)
        			        {
        			            Intent broadcastIntent = new Intent();

        			            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
        			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			            currentPlaylist = newPlaylist;
        			            broadcastIntent.putExtra(Audio270629_PlaylistManager.EXTRA_FILENAME, filename);

        			            sendBroadcast(broadcastIntent);
        			        } // successfully loaded new playlist
        		        } // got a playlist
        	        	else
        	        	{
        		            Intent broadcastIntent = new Intent();

        		            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		            // STALE, NOT_FOUND or ERROR_LOADING.
        		            broadcastIntent.putExtra(Audio270629_PlaylistManager.EXTRA_STATUS, status.name());
        		            broadcastIntent.putExtra(Audio270629_PlaylistManager.EXTRA_FILENAME, filename);

        		            sendBroadcast(broadcastIntent);
        	        	}
        	        }
        	        else // canceled
        	        {
        	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
        		        broadcastError(filename, null);
        	        }
        		} // got a filename
        		else // no playlist filename
        		{
                	setStatus(PlaylistStatus.ERROR_LOADING);
        	        broadcastError(filename, null);
        		} // no filename
            } // LOAD action
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expands the shared playlist as it is at this moment.
            	Playlist playlist = currentPlaylist;
            	if(null != playlist)
            	{
            		String playlistId = playlist.id;
            		
                    // Resource 0 is never valid, so getStringArray() throws for any of these four
                    // extras left unset. Callers must pass all four.
                    int filesResID          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            		String filename = intent.getStringExtra(Audio270629_PlaylistManager.EXTRA_FILENAME);
                	// An empty filename turns saving off even when the flag is set.
                	boolean save    = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                	Playlist newPlaylist = null;
                	if(cancelled)
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	        broadcastError(null, playlist.id);
                	} // canceled out already
                	else
                	{
                	    Resources resources = this.getResources();
                	    if(null != resources)
                	    {
                	        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                	        if(null != expander)
                	        {
                	            String[] filenames = resources.getStringArray(filesResID);
                	            String[] titles = resources.getStringArray(titlesResID);
                	            String[] descriptions = resources.getStringArray(descriptionsResID);
                	            String[] trackTypes = resources.getStringArray(trackTypesResID);
                	            // Carries the current playlist's settings over to the expander
                	            // before the tracks are added.
                	            expander.description = playlist.description;
                	            newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                	        } // expander exists
                	    } // have resources
                	} // wasn't canceled before even launching it

                	// Cancellation is checked first, so a cancelled expand never replaces
                	// currentPlaylist, even if a playlist was built.
                	if((null != expander) && expander.isCancelled())
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // playlistId is read before expanding, so the error names the playlist
                        // that was requested.
                        broadcastError(null, playlistId);
                	} // cancelled by the user
                	else if(null != newPlaylist) // expand was successful
                	{
                		setStatus(PlaylistStatus.EXPANDED);
				        if(null != newPlaylist)
				        {
				            Intent broadcastIntent = new Intent();
				
				            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = newPlaylist;
				            broadcastIntent.putExtra(Audio270629_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
				
				            sendBroadcast(broadcastIntent);
				        } // successfully expanded playlist

					    // The save runs after the EXPANDED broadcast. The status moves on from
					    // EXPANDED to SAVING, then SAVED or ERROR_SAVING.
					    if(save)
                        {
                        	savePlaylist(newPlaylist, filename);
                        } // we were actually asked to save the expanded playlist
                	} // got a new playlist
                	else if(!cancelled) // got null newPlaylist for expanded playlist
                	{
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
    		            broadcastError(null, playlistId);
                	} // expansion returned null
            	} // got current playlist
            	else // no current playlist to expand
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} // no current playlist
            } // EXPAND action
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
    			// With no current playlist or no filename this ends in ERROR_SAVING.
    			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } // SAVE action
            else if (ACTION_CANCEL.equals(action))
            {
            	// all the cancel stuff happens in onStartCommand
            } // CANCEL action
        } // there was an intent        
    } // onHandleIntent()


    /**
     * Every caller sets the status before broadcasting, so receivers reading it from Shared
     * Preferences see the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences mPrefs  = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(null != mPrefs)
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            if(null != editor)
            {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the value is stored before any broadcast that
                // follows.
                editor.commit();
            } // had a shared preferences editor
        } // have prefs
    } // setStatus()


    /**
     * Utility method to send a broadcast about an error loading, saving,
     * or expanding a playlist, along with the status of the PlaylistManager
     * service at the time the broadcast is sent.
     * @param filename      Filename involved, or null.
     * @param playlistID    ID of the playlist involved, or null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the kind of error by this status.
        broadcastIntent.putExtra(Audio270629_PlaylistManager.EXTRA_STATUS, status.name());
        if(null != filename)
            broadcastIntent.putExtra(Audio270629_PlaylistManager.EXTRA_FILENAME, filename);
        if(null != playlistID)
            broadcastIntent.putExtra(Audio270629_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);

        sendBroadcast(broadcastIntent);
    } // broadcastError()

} // Audio270629_PlaylistManager extends IntentService
