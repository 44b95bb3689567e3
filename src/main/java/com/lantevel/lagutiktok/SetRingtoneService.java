package com.lantevel.lagutiktok;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Saves a copy of a track in shared storage and sets it as the ringtone, the notification sound
 * or the alarm sound, one request at a time on a worker thread. It broadcasts RINGTONE_SET when
 * done and ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.lantevel.lagutiktok.SetRingtoneService.";

  public SetRingtoneService() {
    super(SetRingtoneService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
    if (item.type.isLiveStream()) {
      send(new Intent(PREFIX + "ERROR").putExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE",
          "A live stream cannot be set as a sound"));
      return;
    }
    try {
      Uri uri = save(item, folder, type);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      send(new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type));
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      send(new Intent(PREFIX + "ERROR"));
    }
  }

  /**
   * Copies the track (an asset under folder, or a remote file) into the shared directory for the
   * sound type and registers it in MediaStore as that kind of sound. Returns its content URI.
   */
  private Uri save(AudioItem item, String folder, int type) throws IOException {
    String directory;
    String column;
    if (type == RingtoneManager.TYPE_RINGTONE) {
      directory = Environment.DIRECTORY_RINGTONES;
      column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
    } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
      directory = Environment.DIRECTORY_NOTIFICATIONS;
      column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
    } else if (type == RingtoneManager.TYPE_ALARM) {
      directory = Environment.DIRECTORY_ALARMS;
      column = MediaStore.Audio.AudioColumns.IS_ALARM;
    } else {
      throw new IllegalArgumentException("Not a sound type: " + type);
    }
    String name = Uri.parse(item.url).getLastPathSegment();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
    values.put(column, true);
    InputStream in = item.isAsset()
        ? getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)
        : new URL(item.url).openStream();
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
          throw new IOException("MediaStore refused " + name);
        }
        copy(in, getContentResolver().openOutputStream(uri));
        return uri;
      }
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      dir.mkdirs();
      File file = new File(dir, name);
      copy(in, new FileOutputStream(file));
      Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
      // A file saved before is registered anew, so its old row goes first.
      getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      return getContentResolver().insert(table, values);
    } finally {
      in.close();
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
    } finally {
      out.close();
    }
  }

  private void send(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBroadcast(intent);
  }
}
