package com.lantevel.lagutiktok;

/** Records of cached remote tracks: each URL's file, download state and progress. */
public interface AudioCacheStore {
  /** Told of every status change made through setStatus or setItemDetails. */
  interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState status);
  }

  /** The URL's record, or CacheItem.empty() when there is none. */
  CacheItem getItem(String url);

  boolean hasItem(String url);

  /** Whether the URL's record is marked downloaded. */
  boolean isCached(String url);

  /** The URL's status; NONE when there is no record. */
  CacheItem.CacheState getStatus(String url);

  /** Absolute path of the URL's file; "" when none is set. */
  String getFilePath(String url);

  /** Name of the URL's file; "" when none is set. */
  String getFileName(String url);

  /** A new absolute path inside the cache directory for the URL's file, held by no file yet. */
  String generateFileName(String url);

  /** Absolute path of the directory the cached files go to. */
  String getCacheDirPath();

  /** Sets the listener of status changes; null detaches it. */
  void setListener(StatusListener listener);

  /* The setters below create the URL's record when there is none. */

  void setProgress(String url, int progress);

  void setItemDetails(String url, int length, CacheItem.CacheState status);

  void setStatus(String url, CacheItem.CacheState status);

  void setPath(String url, String path);

  void setDownloaded(String url, boolean downloaded);
}
