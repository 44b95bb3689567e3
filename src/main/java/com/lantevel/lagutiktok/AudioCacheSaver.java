/*
 * Writes the cache through AudioCacheMap.writeTo into a buffered data stream, in the format
 * AudioCacheLoader reads back with readFrom, and reports the outcome only to this app.
 */
package com.lantevel.lagutiktok;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saves the audio cache (extra AUDIO_CACHE) to the app-private file FILENAME on its worker
 * thread, then broadcasts SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super(AudioCacheSaver.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.lantevel.lagutiktok.extra.FILENAME");
    AudioCacheMap cache = intent.getParcelableExtra("com.lantevel.lagutiktok.extra.AUDIO_CACHE");
    String result = "SAVED";
    try {
      // MODE_PRIVATE replaces any earlier contents, so the file holds only this cache.
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
      try {
        cache.writeTo(out);
      } finally {
        // Closing flushes the buffer, so a write that fails only at flush still becomes ERROR.
        out.close();
      }
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent done = new Intent("com.lantevel.lagutiktok.AudioCacheSaver.broadcast." + result);
    // Setting the package keeps the broadcast within this app.
    done.setPackage(getPackageName());
    done.addCategory(Intent.CATEGORY_DEFAULT);
    done.putExtra("com.lantevel.lagutiktok.extra.FILENAME", filename);
    sendBroadcast(done);
  }
}
