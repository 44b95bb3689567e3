package com.lantevel.lagutiktok;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset, a remote file or a live stream. */
public class AudioItem implements Parcelable {
  /** The track-type words of the track_types arrays, as constants. */
  public enum TrackType {
    ASSET, URL, STREAM, M3U;

    /** A live stream has no end: it is never downloaded nor set as a sound. */
    public boolean isLiveStream() {
      return this == STREAM;
    }

    /** The constant for a word of a track_types array; an unknown word is a remote file. */
    static TrackType parse(String word) {
      try {
        return valueOf(word.trim().toUpperCase(java.util.Locale.US));
      } catch (RuntimeException e) {
        return URL;
      }
    }
  }

  private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET, null, null, null);

  public String url;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public TrackType type;

  AudioItem(String url, String title, String description, TrackType type, String artist, String album, String year) {
    this.url = url;
    this.title = title;
    this.description = description;
    this.type = type;
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  public boolean isAsset() {
    return type == TrackType.ASSET;
  }

  /** A remote file, which may be cached. */
  public boolean isDownloadable() {
    return type == TrackType.URL;
  }

  /** Whether the url is worth showing, as it is for anything but an asset. */
  public boolean hasUrl() {
    return type != TrackType.ASSET;
  }

  /** The same track by contents; never true for the empty item. */
  public boolean isSameAs(AudioItem other) {
    return other != null && this != EMPTY && other != EMPTY && type == other.type && eq(url, other.url)
        && eq(title, other.title) && eq(description, other.description);
  }

  private static boolean eq(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    return a != null && a.isSameAs(b);
  }

  /** A sentinel that matches no track. */
  public static AudioItem empty() {
    return EMPTY;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AudioItem && isSameAs((AudioItem) o);
  }

  @Override
  public int hashCode() {
    return url == null ? 0 : url.hashCode();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(url);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(type.name());
    dest.writeString(artist);
    dest.writeString(album);
    dest.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
          in.readString(), in.readString(), in.readString());
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
