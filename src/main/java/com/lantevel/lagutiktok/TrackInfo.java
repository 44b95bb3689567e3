package com.lantevel.lagutiktok;

/** An audio file's own tags; any of them may be null. */
final class TrackInfo {
  private static final TrackInfo EMPTY = new TrackInfo("", "", "", "");

  final String title;
  final String artist;
  final String album;
  final String year;

  TrackInfo(String title, String artist, String album, String year) {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  /** The shared instance with every tag empty; callers compare it by identity. */
  static TrackInfo empty() {
    return EMPTY;
  }
}
