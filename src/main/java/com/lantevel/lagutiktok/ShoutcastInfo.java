package com.lantevel.lagutiktok;

/** A Shoutcast v1 server's status, as its 7.html page gives it. */
final class ShoutcastInfo {
  private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  /** 0 when the stream is offline, any other value when it is online. */
  final int status;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  final int bitrate;
  private final String songTitle;

  /** Takes the values in the order of the 7.html line. */
  ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String songTitle) {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  /** The shared instance that means "no status fetched"; callers compare it by identity. */
  static ShoutcastInfo empty() {
    return EMPTY;
  }

  /** The song now playing; "" when there is none, never null. */
  String getSongTitle() {
    return songTitle;
  }
}
