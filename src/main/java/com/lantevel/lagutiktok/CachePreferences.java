package com.lantevel.lagutiktok;

/** The cache settings the screens apply when they check their tracks' cache records. */
public final class CachePreferences {
  private CachePreferences() {
  }

  /** Downloaded files are kept; when false, every downloaded mark is cleared. */
  public static boolean isCacheEnabled() {
    return true;
  }

  /** Queued downloads are handed back to the cache service. */
  public static boolean isQueueEnabled() {
    return true;
  }
}
