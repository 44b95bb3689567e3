package com.lantevel.lagutiktok;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the playlist that the screens hand it. */
public class AudioService extends Service {
  /** The player's state; broadcast by name, so the names must not change. */
  public enum PlayerState { Preparing, Playing, Paused, Stopped }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
