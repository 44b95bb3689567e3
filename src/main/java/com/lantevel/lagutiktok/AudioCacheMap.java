package com.lantevel.lagutiktok;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory: one record per URL, safe to use from any thread. It travels to
 * AudioCacheSaver and back from AudioCacheLoader as a Parcelable; they store it with writeTo and
 * readFrom.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
  /** The shared empty cache; its setters keep nothing. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  private static volatile String cacheDirPath = "";

  private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
  private volatile StatusListener listener;

  public AudioCacheMap() {
  }

  /** Sets the directory of every cache's files; the app sets it once, as it starts. */
  public static void setCacheDirPath(String path) {
    cacheDirPath = path;
  }

  /** The URL's record, created when missing (a record kept nowhere for EMPTY). */
  private synchronized CacheItem record(String url) {
    CacheItem item = items.get(url);
    if (item == null) {
      item = new CacheItem(url);
      if (this != EMPTY) {
        items.put(url, item);
      }
    }
    return item;
  }

  private void statusChanged(String url, CacheItem.CacheState status) {
    StatusListener l = listener;
    if (l != null) {
      l.onStatusChanged(url, status);
    }
  }

  @Override
  public synchronized CacheItem getItem(String url) {
    CacheItem item = items.get(url);
    return item != null ? item : CacheItem.empty();
  }

  @Override
  public synchronized boolean hasItem(String url) {
    return items.containsKey(url);
  }

  @Override
  public boolean isCached(String url) {
    return getItem(url).downloaded;
  }

  @Override
  public CacheItem.CacheState getStatus(String url) {
    return getItem(url).state;
  }

  @Override
  public String getFilePath(String url) {
    String path = getItem(url).path;
    return path != null ? path : "";
  }

  @Override
  public String getFileName(String url) {
    return new File(getFilePath(url)).getName();
  }

  @Override
  public synchronized String generateFileName(String url) {
    String name = Uri.parse(url).getLastPathSegment();
    if (name == null) {
      name = "audio";
    }
    File file = new File(getCacheDirPath(), name);
    for (int i = 1; file.exists() || isPathTaken(file.getPath()); i++) {
      file = new File(getCacheDirPath(), i + "_" + name);
    }
    return file.getAbsolutePath();
  }

  /** Whether a record already holds this path (its download may not have begun). */
  private boolean isPathTaken(String path) {
    for (CacheItem item : items.values()) {
      if (path.equals(item.path)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getCacheDirPath() {
    return cacheDirPath;
  }

  @Override
  public void setListener(StatusListener listener) {
    this.listener = listener;
  }

  @Override
  public synchronized void setProgress(String url, int progress) {
    record(url).progress = progress;
  }

  @Override
  public void setItemDetails(String url, int length, CacheItem.CacheState status) {
    synchronized (this) {
      CacheItem item = record(url);
      item.length = length;
      item.state = status;
    }
    statusChanged(url, status);
  }

  @Override
  public void setStatus(String url, CacheItem.CacheState status) {
    synchronized (this) {
      record(url).state = status;
    }
    statusChanged(url, status);
  }

  @Override
  public synchronized void setPath(String url, String path) {
    record(url).path = path;
  }

  @Override
  public synchronized void setDownloaded(String url, boolean downloaded) {
    record(url).downloaded = downloaded;
  }

  /** Writes the records in the file format that readFrom reads (no path is written as ""). */
  synchronized void writeTo(DataOutputStream out) throws IOException {
    out.writeInt(items.size());
    for (CacheItem item : items.values()) {
      out.writeUTF(item.url);
      out.writeUTF(item.path != null ? item.path : "");
      out.writeInt(item.length);
      out.writeInt(item.progress);
      out.writeBoolean(item.downloaded);
      out.writeUTF(item.state.name());
    }
  }

  /** Reads a cache that writeTo wrote; an unknown state name throws IllegalArgumentException. */
  static AudioCacheMap readFrom(DataInputStream in) throws IOException {
    AudioCacheMap map = new AudioCacheMap();
    for (int n = in.readInt(); n > 0; n--) {
      CacheItem item = new CacheItem(in.readUTF());
      String path = in.readUTF();
      item.path = path.isEmpty() ? null : path;
      item.length = in.readInt();
      item.progress = in.readInt();
      item.downloaded = in.readBoolean();
      item.state = CacheItem.CacheState.valueOf(in.readUTF());
      map.items.put(item.url, item);
    }
    return map;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /** Parcels the records; the listener stays behind. */
  @Override
  public synchronized void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(new ArrayList<CacheItem>(items.values()));
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(Parcel in) {
      AudioCacheMap map = new AudioCacheMap();
      for (CacheItem item : in.createTypedArrayList(CacheItem.CREATOR)) {
        map.items.put(item.url, item);
      }
      return map;
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };
}
