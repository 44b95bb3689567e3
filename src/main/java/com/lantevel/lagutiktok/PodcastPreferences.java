package com.lantevel.lagutiktok;

import android.content.Context;

/** The screens' playback settings. */
public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  /** How remote tracks are played; the app has one way, streaming, so there is nothing stored. */
  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
