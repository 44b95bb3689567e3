package com.lantevel.lagutiktok;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache from the app-private file FILENAME on its worker thread, then broadcasts
 * LOADED with the cache (extra AUDIO_CACHE), or ERROR; both carry that FILENAME. A file not
 * written yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super(AudioCacheLoader.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.lantevel.lagutiktok.extra.FILENAME");
    AudioCacheMap cache;
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
      try {
        cache = AudioCacheMap.readFrom(in);
      } finally {
        in.close();
      }
    } catch (FileNotFoundException e) {
      cache = new AudioCacheMap();
    } catch (IOException | IllegalArgumentException e) {
      cache = null;
    }
    Intent done = new Intent("com.lantevel.lagutiktok.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
    done.setPackage(getPackageName());
    done.addCategory(Intent.CATEGORY_DEFAULT);
    done.putExtra("com.lantevel.lagutiktok.extra.FILENAME", filename);
    if (cache != null) {
      done.putExtra("com.lantevel.lagutiktok.extra.AUDIO_CACHE", cache);
    }
    sendBroadcast(done);
  }
}
