package com.lantevel.lagutiktok;

import android.os.Parcel;
import android.os.Parcelable;

/** One audio-cache record: a remote track's cached file and its download state. */
public class CacheItem implements Parcelable {
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  private static final CacheItem EMPTY = new CacheItem(null);

  public String url;
  public String path;
  public int length;
  /** Download progress, or the playback position to resume from. */
  public int progress;
  public boolean downloaded;
  public CacheState state = CacheState.NONE;

  CacheItem(String url) {
    this.url = url;
  }

  /** The shared record for no record: state NONE, not downloaded. */
  public static CacheItem empty() {
    return EMPTY;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(url);
    dest.writeString(path);
    dest.writeInt(length);
    dest.writeInt(progress);
    dest.writeInt(downloaded ? 1 : 0);
    dest.writeString(state.name());
  }

  public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
    @Override
    public CacheItem createFromParcel(Parcel in) {
      CacheItem item = new CacheItem(in.readString());
      item.path = in.readString();
      item.length = in.readInt();
      item.progress = in.readInt();
      item.downloaded = in.readInt() != 0;
      item.state = CacheState.valueOf(in.readString());
      return item;
    }

    @Override
    public CacheItem[] newArray(int size) {
      return new CacheItem[size];
    }
  };
}
