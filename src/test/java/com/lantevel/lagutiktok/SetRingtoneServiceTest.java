/*
 * Runs SetRingtoneService's intent handling directly on the test thread and checks the broadcast
 * it ends with and the default sound it sets. A shipped asset or a remote URL item should be
 * copied into a temporary media directory behind a test content provider, and the resulting
 * content URI becomes the default for the chosen type. A live stream, or a type that is not a
 * single sound, must end in an ERROR broadcast with no default set.
 */
package com.lantevel.lagutiktok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * Prefix shared by the service's extras and broadcast actions.
   */
  private static final String S = "com.lantevel.lagutiktok.SetRingtoneService.";
  private final Application app = RuntimeEnvironment.getApplication();

  private void set(AudioItem item, int type) {
    Intent intent = new Intent(app, SetRingtoneService.class).putExtra(S + "AUDIO_ITEM", item)
        .putExtra(S + "AUDIO_FOLDER", "Audio270616").putExtra(S + "RINGTONE_TYPE", type);
    // Calls onHandleIntent directly, so the result broadcast has already been sent when set
    // returns.
    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
  }

  private Intent lastBroadcast() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // The last broadcast the application sent; this throws when none was sent.
    return sent.get(sent.size() - 1);
  }

  private static byte[] read(InputStream in) throws IOException {
    try (InputStream stream = in) {
      // Reads to the end of the stream, and try-with-resources closes it.
      return stream.readAllBytes();
    }
  }

  @Test
  public void setsEachSoundFromAShippedOrRemoteTrack() throws IOException {
    StubServer.start();
    // Each inserted file is stored in this fresh directory under its row id, which the loop reads
    // back by the URI's last path segment.
    AndroidHost.MediaProvider.dir = Files.createTempDirectory("media").toFile();
    Robolectric.setupContentProvider(AndroidHost.MediaProvider.class, "media");
    String[] urls = {"tone1.wav", "tone2.wav", "http://127.0.0.1:18765/tracks/remote2.wav"};
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    for (int i = 0; i < 3; i++) {
      // The first two items are assets of the Audio270616 folder, and the third is a URL.
      AudioItem.TrackType kind = i < 2 ? AudioItem.TrackType.ASSET : AudioItem.TrackType.URL;
      set(new AudioItem(urls[i], "Tone " + i, null, kind, null, null, null), types[i]);
      assertEquals(S + "RINGTONE_SET", lastBroadcast().getAction());
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
      // Rows get ids 1, 2 and 3, in the order the three items are set.
      assertEquals("content://media/external/audio/media/" + (i + 1), String.valueOf(uri));
      byte[] copy = Files.readAllBytes(new File(AndroidHost.MediaProvider.dir, uri.getLastPathSegment()).toPath());
      // The stored copy must equal the source bytes: tone1.wav for i 0 and tone2.wav for i 1 and
      // 2, so the remote file is expected to hold the same bytes as tone2.wav.
      assertArrayEquals(read(app.getAssets().open("Audio270616/tone" + (i == 0 ? 1 : 2) + ".wav")), copy);
    }
  }

  @Test
  public void refusesAStreamAndOtherTypes() {
    set(new AudioItem("http://127.0.0.1:18765/live", "Radio", null, AudioItem.TrackType.STREAM, null, null, null),
        RingtoneManager.TYPE_RINGTONE);
    // A STREAM item is refused with this message.
    assertEquals(S + "ERROR", lastBroadcast().getAction());
    assertEquals("A live stream cannot be set as a sound", lastBroadcast().getStringExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE"));
    set(new AudioItem("tone1.wav", "Tone", null, AudioItem.TrackType.ASSET, null, null, null), RingtoneManager.TYPE_ALL);
    assertEquals(S + "ERROR", lastBroadcast().getAction());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
  }
}
