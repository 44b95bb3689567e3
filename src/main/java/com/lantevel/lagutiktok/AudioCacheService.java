package com.lantevel.lagutiktok;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.lantevel.lagutiktok.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	private final Handler handler = new Handler();
	/**
	 * Flag for saving;
	 */
	private boolean saving;
	/**
	 * Flag for loading
	 */
	private boolean loading;
	/**
	 * Name of the file which is currently being saved.
	 */
	private String savingFileName;
	/**
	 * Name of the file which is currently being loaded.
	 */
	private String loadingFileName;
	/**
	 * Name of the file to load after cache saving finished.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the file the current cache was loaded from.
	 */
	private String loadedFileName = "";
	/**
	 * Current audio cache.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	/**
	 * Listener for cache status changes
	 */
	private AudioCacheStore.StatusListener listener;
	/**
	 * A receiver class to be used with FileDownloader local broadcasts.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * A receiver class to be used with AudioCacheSaver local broadcasts.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * A receiver class to be used with AudioCacheLoader local broadcasts.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Saves cache to file.
	 * 
	 * @param filename Name of a file to store Downloads cache.
	 */
	private void saveCache(String filename) {
		// A null or empty name, a missing cache, or the name already being saved is skipped.
		// Repeated requests for one file start a single AudioCacheSaver run, and its result
		// broadcast clears savingFileName.
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cast requires the current cache to be an AudioCacheMap. Any other
			// AudioCacheStore implementation would throw ClassCastException here, and so would the
			// parcelable cast in the loader receiver.
			intent.putExtra("com.lantevel.lagutiktok.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.lantevel.lagutiktok.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}
	
	/**
	 * Retrieves a single cache item record for a provided url.
	 * 
	 * @param url A URL address which cache item record should be retrieved.
	 * @return The cache item. If there is no cache, the empty cache item is returned.
	 */
	@Override
	public final CacheItem getItem(String url) {
		// With no cache, callers get CacheItem.empty() and never null.
		return cache != null ? cache.getItem(url) : CacheItem.empty();
	}
	
	/**
	 * Retrieves absolute path to the cache directory.
	 * 
	 * @return Absolute path to directory where cache items are stored.
	 */
	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}
	
	/**
	 * Set a listener whose callback should be invoked on cache status change.
	 * 
	 * @param listener Listener to invoke on status change.
	 */
	@Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Sets progress status of an item retrieval.
	 * 
	 * @param url      A download link.
	 * @param progress Download progress.
	 */
	@Override
	public final void setProgress(String url, int progress) {
		if(cache != null) {
			cache.setProgress(url, progress);
		}
	}
	
	/**
	 * Sets size and status for the item.
	 * 
	 * @param url    A download link.
	 * @param length Item length to be set.
	 * @param status Item loading status.
	 */
	@Override
	public final void setItemDetails(String url, int length, CacheState status) {
		if(cache != null) {
			cache.setItemDetails(url, length, status);
		}
	}
	
	/**
	 * Sets status for a cache item.
	 * 
	 * @param url    A download link.
	 * @param status Item loading status.
	 */
	@Override
	public final void setStatus(String url, CacheState status) {
		if(cache != null) {
			cache.setStatus(url, status);
		}
	}
	
	/**
	 * Set cache item new file path.
	 * 
	 * @param url  A download link.
	 * @param path Target file path to be set.
	 */
	@Override
	public final void setPath(String url, String path) {
		if(cache != null) {
			cache.setPath(url, path);
		}
	}
	
	/**
	 * Sets download status for this cache item.
	 * 
	 * @param url        An URL pointing to this item.
	 * @param downloaded Download status.
	 */
	@Override
	public final void setDownloaded(String url, boolean downloaded) {
		if(cache != null) {
			cache.setDownloaded(url, downloaded);
		}
	}
	
	/**
	 * Download a file from the specified URL address.
	 * 
	 * @param url               Link pointing to a file to be downloaded.
	 * @param overwrite         If <code>true</code>, the file is downloaded even if it is already cached.
	 * @param playWhenDownloads Flag whether to start playing track as soon, as it's fully downloaded.
	 * @return <code>true</code> if download request was processed (which doesn't necessary means that file was downloaded successfully), <code>false</code> if there is no cache, an invalid request or no connection.
	 */
	public final boolean download(String url, boolean overwrite, boolean playWhenDownloads) {
		if(cache != null && url != null && url.length() > 0) {
			// A download starts when overwrite is requested or the item is not marked cached. It
			// also starts when the item is marked cached but its file is missing from disk.
			// Otherwise the existing file is reported through ALREADY_IN_CACHE and the item is set
			// to READY.
			if(overwrite || !cache.isCached(url) || !new File(cache.getFilePath(url)).exists()) {
				// When a download is needed but there is no connection, the method returns false
				// and leaves the item's status unchanged.
				if(ConnectivityUtils.isConnected()) {
					// Set a generic status.
					cache.setStatus(url, CacheState.QUEUED);
					// Create a cache directory if it hasn't been created yet.
					new File(cache.getCacheDirPath()).mkdirs();
					// Get file path.
					String path = cache.generateFileName(url);
					// Set file path.
					cache.setPath(url, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", url);
					// This reads back the path just stored by setPath, so the setPath call above
					// must stay before this line.
					intent.putExtra("com.lantevel.lagutiktok.extra.TO_PATH", cache.getFilePath(url));
					intent.putExtra("com.lantevel.lagutiktok.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", playWhenDownloads);
					intent.putExtra("com.lantevel.lagutiktok.extra.OVERWRITE", false);
					ArrayList<String> extensions = new ArrayList<String>();
					extensions.add("text/html");
					intent.putStringArrayListExtra("com.lantevel.lagutiktok.extra.UNACCEPTABLE_MIME_TYPES", extensions);
					startService(intent);
					return true;
				}
			} else {
				// Set download status and get file path.
				cache.setStatus(url, CacheState.READY);
				String path = cache.getFilePath(url);
				Intent intent = new Intent();
				intent.setAction("com.lantevel.lagutiktok.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", url);
				intent.putExtra("com.lantevel.lagutiktok.extra.TO_PATH", path);
				intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", playWhenDownloads);
				sendBroadcast(intent);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Broadcasts a generic error message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.lantevel.lagutiktok.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error carries an empty FILE extra and no ERROR_MESSAGE.
		intent.putExtra("com.lantevel.lagutiktok.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts download status for the specified file.
	 * 
	 * @param url    Specifies a download link.
	 * @param status     A status message to broadcast.
	 */
	final void broadcastStatus(String url, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.lantevel.lagutiktok.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantevel.lagutiktok.extra.STATUS", status.name());
		intent.putExtra("com.lantevel.lagutiktok.extra.FILE", url);
		sendBroadcast(intent);
	}
	
	/**
	 * Checks if there is a record for the provided url.
	 * 
	 * @param url url A URL address which cache item record to check.
	 * @return <code>true</code> if an item for the provided url already exists; <code>false</code> otherwise.
	 */
	@Override
	public final boolean hasItem(String url) {
		return cache != null ? cache.hasItem(url) : false;
	}
	
	/*
	 * Methods for working with Downloads and cache.
	 */
	
	/**
	 * Checks cache status flag.
	 * 
	 * @param url A url address to check for.
	 * @return <code>true</code> if cache item was fully downloaded and it is in the current cache.
	 */
	@Override
	public final boolean isCached(String url) {
		return cache != null ? cache.isCached(url) : false;
	}
	
	/**
	 * Retrieves current item status for the cache item specified by this url.
	 * 
	 * @param url Cache item URL which status to get.
	 * @return Status of a cache item which corresponds to the provided cache URL. If there is no cache, a {@link CacheItem.CacheState#NONE NONE} status is returned.
	 */
	@Override
	public final CacheState getStatus(String url) {
		return cache != null ? cache.getStatus(url) : CacheItem.CacheState.NONE;
	}
	
	/**
	 * Retrieves file path for the specified link.
	 * 
	 * @param url Link pointing to a file which file path to get.
	 * @return Absolute path to storage location for this particular link. If there is no cache, an empty string is returned.
	 */
	@Override
	public final String getFilePath(String url) {
		return cache != null ? cache.getFilePath(url) : "";
	}
	
	/**
	 * Retrieves a name of a target file associated with the provided URL address.
	 * 
	 * @param url A url address which target file to get.
	 * @return A name of a target file related to the specified url.
	 */
	@Override
	public final String getFileName(String url) {
		return cache != null ? cache.getFileName(url) : "";
	}
	
	/**
	 * Generates a path where a file specified by the URL should be stored.
	 * 
	 * @param url Link pointing to a file which file path to get.
	 * @return Absolute path to storage location for this particular link. If {@link #cache} equals <code>null</code>, an empty string is returned.
	 */
	@Override
	public final String generateFileName(String url) {
		return cache != null ? cache.generateFileName(url) : "";
	}
	
	public final void cancelDownload(String url) {
		if(cache != null && url != null && url.length() > 0) {
			CacheState status = cache.getStatus(url);
			// Only a download already in progress is cancelled, by calling FileDownloader.
			if(status != CacheState.QUEUED) {
				// A QUEUED item gets no cancel request, and its status is left as it is.
				if(status == CacheState.DOWNLOADING) {
					Intent intent = new Intent("com.lantevel.lagutiktok.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", url);
					startService(intent);
				}
			}
		}
		
	}
	
	public final boolean deleteItem(String url) {
		// Returns false if any check fails, including no connectivity or an item not marked
		// cached. Otherwise it returns true, even though the deletion runs asynchronously. The
		// real outcome arrives later as a DELETED or ERROR broadcast.
		if(cache != null && url != null && url.length() > 0 && ConnectivityUtils.isConnected() && cache.isCached(url)) {
			// Get the file path.
			final String filePath = cache.getFilePath(url);
			if(filePath != null && filePath.length() > 0) {
				// Get a file which we are about to delete.
				File file = new File(filePath);
				if(file.exists()) {
					// Delete this file.
					new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
						
						@Override
						public void onDeleted(boolean status) {
							// On success the record stays in the cache with downloaded set to
							// false and status READY. Only the file is removed.
							if(status) {
								cache.setDownloaded(url, false);
								cache.setStatus(url, CacheItem.CacheState.READY);
								broadcastDeleted(url, filePath);
							} else {
								broadcastError(url, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					}).execute(filePath);
				} else {
					// Cache item downloaded, but the corresponding file cannot be found. Set a downloaded status flag to "false".
					cache.setDownloaded(url, false);
					cache.setStatus(url, CacheItem.CacheState.READY);
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	final void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.lantevel.lagutiktok.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", url);
		intent.putExtra("com.lantevel.lagutiktok.extra.TO_PATH", path);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.lantevel.lagutiktok.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", url);
		intent.putExtra("com.lantevel.lagutiktok.extra.TO_PATH", path);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String url, String path, boolean playWhenDownloaded) {
		Intent intent = new Intent();
		intent.setAction("com.lantevel.lagutiktok.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantevel.lagutiktok.extra.FROM_URI", url);
		intent.putExtra("com.lantevel.lagutiktok.extra.TO_PATH", path);
		intent.putExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", playWhenDownloaded);
		sendBroadcast(intent);
	}
	
	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.lantevel.lagutiktok.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantevel.lagutiktok.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.lantevel.lagutiktok.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantevel.lagutiktok.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts a cancellation message for the specified cache file.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.lantevel.lagutiktok.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantevel.lagutiktok.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts an error message.
	 * 
	 * @param url   URL of the item concerned.
	 * @param error Error message.
	 */
	final void broadcastError(String url, String error) {
		Intent intent = new Intent();
		intent.setAction("com.lantevel.lagutiktok.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.lantevel.lagutiktok.extra.FILE", url);
		sendBroadcast(intent);
	}
	
	/*
	 *	Main Service methods.
	 */
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}
	
	@Override
	public void onCreate() {
		// The caches and the connectivity check hold no Context: give them what they need first.
		AudioCacheMap.setCacheDirPath(getCacheDir().getAbsolutePath());
		ConnectivityUtils.init(this);
		// Create a new cache if there is none or it is the empty one.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Every status change is rebroadcast as STATUS_CHANGE before the client listener is
		// called. The same wrapper is installed again on each cache taken from a LOADED broadcast.
		cache.setListener(new AudioCacheStore.StatusListener() {
			@Override
			public void onStatusChanged(String url, CacheState status) {
				broadcastStatus(url, status);
				if(listener != null) {
					listener.onStatusChanged(url, status);
				}
			}
		});
		// Each receiver is created and registered at most once per lifetime. onDestroy unregisters
		// it and sets it to null, so a later onCreate registers a fresh one.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lantevel.lagutiktok.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lantevel.lagutiktok.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lantevel.lagutiktok.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lantevel.lagutiktok.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.lantevel.lagutiktok.AudioCacheSaver.broadcast.SAVED");
			loaderFilter.addAction("com.lantevel.lagutiktok.AudioCacheSaver.broadcast.CANCELLED");
			loaderFilter.addAction("com.lantevel.lagutiktok.AudioCacheSaver.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, loaderFilter);
				// The save flags are reset together with registering the receiver that clears
				// them. No save is then shown as in progress without a receiver to end it.
				saving = false;
				savingFileName = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.lantevel.lagutiktok.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.lantevel.lagutiktok.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.lantevel.lagutiktok.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * Registers a receiver for broadcasts sent from within this application only.
	 *
	 * @param receiver Receiver to register.
	 * @param filter   Filter describing broadcasts to receive.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// API 33 (TIRAMISU) added the export flag for runtime-registered receivers.
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Older versions take
		// no flag.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		// Unregister FileDownloader receiver.
		if(downloaderReceiver != null) {
			// All receivers are removed before saveCache runs below. By then savingFileName is
			// empty, so the duplicate-name check in saveCache cannot block this final save.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// Unregister AudioCacheSaver receiver.
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		// Unregister AudioCacheLoader receiver.
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Save cache before exiting.
		saveCache(loadedFileName);
		// The listener is detached before the cache reference is dropped. The cache then no longer
		// calls back into this service.
		if(cache != null) {
			cache.setListener(null);
		}
		// From here on, every delegating method returns its empty default: an empty item, an empty
		// string, false or NONE.
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// START, SET_ITEM and unknown actions do nothing but still return START_NOT_STICKY.
		if(action.equals("com.lantevel.lagutiktok.AudioCache.action.START")) {
			// Nothing to do.
		} else if(action.equals("com.lantevel.lagutiktok.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.lantevel.lagutiktok.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				// Save and load both fall back to the same default file name when none is given,
				// so an unnamed save can be read by an unnamed load.
				filename = "com.lantevel.lagutiktok_cache.dat";
			}
			saveCache(filename);
		} else if(action.equals("com.lantevel.lagutiktok.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.lantevel.lagutiktok.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				filename = "com.lantevel.lagutiktok_cache.dat";
			}
			loadCache(filename);
		} else if(action.equals("com.lantevel.lagutiktok.AudioCache.action.SET_ITEM")) {
			// Not handled.
		} else if(action.equals("com.lantevel.lagutiktok.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.lantevel.lagutiktok.extra.FROM_URI"), intent.getBooleanExtra("com.lantevel.lagutiktok.extra.OVERWRITE", false), intent.getBooleanExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", false));
		} else if(action.equals("com.lantevel.lagutiktok.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.lantevel.lagutiktok.extra.FROM_URI"));
		}
		// If the process is killed, the system does not restart this service until it is
		// explicitly started again.
		return START_NOT_STICKY;
	}
	
	/**
	 * A receiver class to be used with FileDownloader local broadcasts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.lantevel.lagutiktok.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Processing DOWNLOADING message. Mark the item as "downloading" and pass the message on.
				String url = intent.getStringExtra("com.lantevel.lagutiktok.extra.FROM_URI");
				// Broadcasts for URLs with no record in the current cache are ignored, so they
				// cannot create items.
				if(url != null && url.length() > 0 && cache.hasItem(url)) {
					String path = intent.getStringExtra("com.lantevel.lagutiktok.extra.TO_PATH");
					cache.setStatus(url, CacheState.DOWNLOADING);
					broadcastDownloading(url, path);
				}
			}
			if("com.lantevel.lagutiktok.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Processing DOWNLOADED message. Mark the item as "downloaded".
				String url = intent.getStringExtra("com.lantevel.lagutiktok.extra.FROM_URI");
				if(url != null && url.length() > 0 && cache.hasItem(url)) {
					String path = intent.getStringExtra("com.lantevel.lagutiktok.extra.TO_PATH");
					// The downloaded flag and the DOWNLOADED status are both set before the result
					// is passed on, so receivers of DOWNLOADED find the item already updated.
					cache.setDownloaded(url, true);
					cache.setStatus(url, CacheState.DOWNLOADED);
					boolean playWhenDownloaded = intent.getBooleanExtra("com.lantevel.lagutiktok.extra.AUTOPLAY", false);
					broadcastDownloaded(url, path, playWhenDownloaded);
				}
			} else if("com.lantevel.lagutiktok.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Processing CANCELLED message. Mark the item as "cancelled".
				String url = intent.getStringExtra("com.lantevel.lagutiktok.extra.FROM_URI");
				// A cancelled download changes only the status. No broadcast is sent from this
				// service.
				if(url != null && url.length() > 0 && cache.hasItem(url)) {
					cache.setStatus(url, CacheState.CANCELLED);
				}
			} else if("com.lantevel.lagutiktok.FileDownloader.broadcast.ERROR".equals(action)) {
				// Processing ERROR message. Mark the item as failed and broadcast the error.
				String url = intent.getStringExtra("com.lantevel.lagutiktok.extra.FROM_URI");
				// An item with a record is set to ERROR. The ERROR broadcast uses the received
				// message when it is non-empty and the generic form otherwise.
				if(url != null && url.length() > 0 && cache.hasItem(url)) {
					cache.setStatus(url, CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.lantevel.lagutiktok.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.lantevel.lagutiktok.extra.FILE", url);
						sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * A receiver class to be used with AudioCacheSaver local broadcasts.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.lantevel.lagutiktok.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.lantevel.lagutiktok.extra.FILENAME");
				// Only the result for the name this service is currently saving is handled.
				// Results carrying any other name leave the flags and the pending file untouched.
				if(filename != null && filename.equals(savingFileName)) {
					// Broadcast this message to all other Services and Activities.
					broadcastSaved(filename);
					// Update flags.
					saving = false;
					savingFileName = "";
					// Start loading a pending file if there is one, unset pending file and wait for further orders.
					if(pendingFileName != null && pendingFileName.length() > 0) {
						// This finishes a switch begun by switchCache. The pending file is loaded
						// after the save ends, whether the save succeeded, was cancelled or
						// failed.
						loadCache(pendingFileName);
						// Reset a pending file name.
						pendingFileName = "";
					}
				}
			} else if("com.lantevel.lagutiktok.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.lantevel.lagutiktok.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName)) {
					// Broadcast this message to all other Services and Activities.
					broadcastCancelled(filename);
					// Update flags.
					saving = false;
					savingFileName = "";
					// Start loading a pending file if there is one, unset pending file and wait for further orders.
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						// Reset a pending file name.
						pendingFileName = "";
					}
				}
			} else if("com.lantevel.lagutiktok.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.lantevel.lagutiktok.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName)) {
					// Broadcast this message to all other Services and Activities.
					broadcastError();
					// Update flags.
					saving = false;
					savingFileName = "";
					// Start loading a pending file if there is one, unset pending file and wait for further orders.
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						// Reset a pending file name.
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Loads cache from file.
	 *
	 * @param filename Name of a file to load the Downloads cache from.
	 */
	final void loadCache(String filename) {
		// A second request for the file already loading is ignored. Its LOADED, CANCELLED or ERROR
		// broadcast clears loadingFileName and allows the next one.
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, com.lantevel.lagutiktok.AudioCacheLoader.class);
			intent.putExtra("com.lantevel.lagutiktok.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);
			// Starting the pending file here uses it up, so the saver receiver will not load it a
			// second time.
			if(filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Switches current cache to the specified one.<br /><br/> Algorithm for switching a cache file is simple: <ol><li>current cache is stored on disk;</li><li>a new file to load
	 * is scheduled to load when the previous operation finishes;</li></ol>
	 *
	 * @param filename Name of the new cache to replace the current one with. An empty name is ignored.
	 */
	public final void switchCache(String filename) {
		// An empty name does nothing. If a different file is loaded, the current cache is saved
		// first and the new name waits in pendingFileName. If nothing is loaded yet, the load
		// starts at once.
		if(filename.length() > 0) {
			if(loadedFileName != null && loadedFileName.length() != 0) {
				// Asking for the file that is already loaded clears any pending switch and does
				// nothing else.
				if(!filename.equals(loadedFileName)) {
					// Set a pending file name.
					pendingFileName = filename;
					// Save the current cache first; the pending file is loaded once saving finishes.
					saveCache(loadedFileName);
				} else {
					// Already loaded; just reset the pending file.
					pendingFileName = "";
				}
			} else {
				// Current cache is blank, so we can load pending one.
				loadCache(filename);
			}
		}
	}
	
	/**
	 * A receiver class to be used with AudioCacheLoader local broadcasts.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.lantevel.lagutiktok.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.lantevel.lagutiktok.extra.FILENAME");
				// A result is accepted only for the file currently loading. A late LOADED for an
				// earlier name cannot replace the cache.
				if(filename != null && filename.equals(loadingFileName)) {
					// The name is recorded before the new cache is installed. onDestroy later
					// saves back to this same file.
					loadedFileName = filename;
					// The loaded map replaces the current cache object. The status listener lives
					// on the cache, so it has to be attached again to this new instance.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.lantevel.lagutiktok.extra.AUDIO_CACHE");
					if(filename.equals(pendingFileName)) {
						// Reset a pending file name.
						pendingFileName = "";
					}
					cache.setListener(new AudioCacheStore.StatusListener() {
						@Override
						public void onStatusChanged(String url, CacheState status) {
							broadcastStatus(url, status);
							if(listener != null) {
								listener.onStatusChanged(url, status);
							}
						}
					});
					// Broadcast this message to all other Services and Activities.
					broadcastLoaded(filename);
					// Update flags and filenames.
					loading = false;
					loadingFileName = "";
				}
			} else if("com.lantevel.lagutiktok.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.lantevel.lagutiktok.extra.FILENAME");
				if(filename != null && filename.equals(loadingFileName)) {
					// Broadcast this message to all other Services and Activities.
					broadcastCancelled(filename);
					// Update flags and filenames.
					loading = false;
					loadingFileName = "";
				}
			} else if("com.lantevel.lagutiktok.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.lantevel.lagutiktok.extra.FILENAME");
				if(filename != null && filename.equals(loadingFileName)) {
					// Broadcast this message to all other Services and Activities.
					broadcastError();
					// Update flags and filenames.
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
}
