/*
 * Drives AudioService directly through onStartCommand under Robolectric, with ShadowMediaPlayer
 * supplying each source's duration and preparation delay. A receiver registered in setUp turns
 * each service broadcast into a short line in heard, and heard() hands those lines back and clears
 * them, so each assertion sees only what the latest steps sent. Nothing the service posts runs
 * until idle moves the main looper's clock, which lets a test pause at exactly 300 ms or let a
 * 1000 ms track run out. Each test first builds a playlist from an asset folder and its four array
 * resources, then sends actions.
 */
package com.lantevel.lagutiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Prefix of the service's broadcast actions; the receiver strips it to get the short action
   * name.
   */
  private static final String B = "com.lantevel.lagutiktok.broadcast.";
  /**
   * Prefix of the extra keys, both in the broadcasts read here and in the start intents sent by
   * send.
   */
  private static final String E = "com.lantevel.lagutiktok.extra.";
  private final Application app = RuntimeEnvironment.getApplication();
  /** What a screen's receiver reads: "STATE Preparing Morning Tone", "TEXT ...", "SEEK 600", "ERROR ...". */
  private final List<String> heard = new ArrayList<String>();
  private AudioService service;

  @Before
  public void setUp() {
    // A FileDescriptor source is keyed by the descriptor object and offset; an asset's offset
    // in the package tells the two tones apart.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    service = Robolectric.buildService(AudioService.class).create().get();
    IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
    // A filter matches only when it lists every category the intent carries, so adding the default
    // category lets broadcasts that include it through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(B + action);
    }
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction().substring(B.length());
        if (action.equals("STATE_CHANGED")) {
          // valueOf throws on a name that is not a PlayerState constant, so an unknown state fails
          // the test; for Preparing, the service's now-playing text is read at delivery and
          // appended, giving lines such as STATE Preparing Morning Tone.
          String state = AudioService.PlayerState.valueOf(intent.getStringExtra(E + "STATE")).name();
          heard.add("STATE " + state + (state.equals("Preparing") ? " " + service.getNowPlayingText() : ""));
        } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
          heard.add("TEXT " + intent.getStringExtra(E + "NOW_PLAYING_TEXT"));
        } else if (action.equals("POSITION_CHANGED")) {
          // A missing position extra reads as 0.
          heard.add("SEEK " + intent.getIntExtra(E + "SEEK_POSITION", 0));
        } else if (action.equals("ERROR")) {
          heard.add("ERROR " + intent.getStringExtra(E + "ERROR_MESSAGE"));
        }
      }
    }, filter);
  }

  private DataSource asset(String path) throws IOException {
    // The descriptor is closed once the source is made; the source's key comes from the transform
    // set in setUp and depends only on the start offset, so a later call for the same asset yields
    // a source that matches, as addException needs.
    try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
      return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }
  }

  /**
   * Gives every file in the screen's asset folder a 1000 ms duration and no preparation delay,
   * then builds the screen's playlist from its four array resources and hands it to the service.
   */
  private Playlist playlist(String screen, int files, int titles, int descriptions, int types) throws IOException {
    for (String tone : app.getAssets().list(screen)) {
      ShadowMediaPlayer.addMediaInfo(asset(screen + "/" + tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    // For Audio270622, substring(5) gives 270622, so the id is
    // Audio270622/playlist_753850_674900_270622.
    expander.id = screen + "/playlist_753850_674900_" + screen.substring(5);
    Playlist playlist = expander.withResources(app, files, titles, descriptions, types).build();
    service.setPlaylist(playlist);
    return playlist;
  }

  private Playlist tones() throws IOException {
    return playlist("Audio270622", R.array.Audio270622_track_files, R.array.Audio270622_track_titles,
        R.array.Audio270622_track_descriptions, R.array.Audio270622_track_types);
  }

  private void send(String action, int index) {
    // Flags 0 and start id 1; idle(0) then runs whatever the command posted to the main looper
    // without moving the clock.
    service.onStartCommand(new Intent(action).putExtra(E + "TRACK_INDEX", index), 0, 1);
    idle(0);
  }

  private void idle(int ms) {
    // Advances the main looper's clock by ms and runs every task due by then, which is how
    // playback time passes here.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private List<String> heard() {
    List<String> copy = new ArrayList<String>(heard);
    heard.clear();
    return copy;
  }

  @Test
  public void playsPausesResumesSeeksAndSkips() throws IOException {
    Playlist playlist = tones();
    // Before any play command, the service is stopped and reports position -1.
    assertTrue(service.isStopped());
    assertEquals(-1, service.getPosition());

    send(service.getPlayAction(), 0);
    // The text change is broadcast before Preparing, and Playing follows within the same idle
    // because the tone has no preparation delay.
    assertEquals(Arrays.asList("TEXT Morning Tone", "STATE Preparing Morning Tone", "STATE Playing"), heard());
    assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
    assertEquals(1000, service.getDuration());
    assertEquals(0, playlist.getCurrentIndex());
    assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

    // Plays 300 ms, pauses, then waits another 300 ms; the position stays 300 because a paused
    // track does not advance.
    idle(300);
    send(service.getPauseAction(), -1);
    idle(300);
    assertEquals(Arrays.asList("STATE Paused"), heard());
    assertEquals(AudioService.PlayerState.Paused, playlist.playerState);
    assertEquals(300, service.getPosition());

    // The play button re-sends the current index: the paused track resumes where it was.
    send(service.getPlayAction(), playlist.getCurrentIndex());
    assertEquals(Arrays.asList("STATE Playing"), heard());
    assertEquals(300, service.getPosition());

    service.seekTo(600);
    idle(0);
    assertEquals(Arrays.asList("SEEK 600"), heard());
    assertEquals(600, service.getPosition());

    send(service.getNextAction(), -1);
    assertEquals(Arrays.asList("TEXT Evening Tone", "STATE Preparing Evening Tone", "STATE Playing"), heard());
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals("Evening Tone", service.getCurrentItem().title);

    send(service.getPrevAction(), -1);
    assertEquals(Arrays.asList("TEXT Morning Tone", "STATE Preparing Morning Tone", "STATE Playing"), heard());
    assertEquals(0, playlist.getCurrentIndex());

    // Stopping clears the current item, resets the position to -1 and puts back the no_track text.
    send(service.getStopAction(), -1);
    assertEquals(Arrays.asList("STATE Stopped"), heard());
    assertTrue(service.isStopped());
    assertNull(service.getCurrentItem());
    assertEquals(-1, service.getPosition());
    assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
  }

  @Test
  public void endOfLastTrackFollowsRepeatMode() throws IOException {
    Playlist playlist = tones();
    // Index 2 is treated as the last track; once its 1000 ms run out under the default repeat
    // mode, the service stops and keeps index 2.
    send(service.getPlayAction(), 2);
    idle(1000);
    assertTrue(service.isStopped());
    assertEquals(2, playlist.getCurrentIndex());
    assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);

    // ALL_TRACKS wraps the end of the last track to index 0.
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send(service.getPlayAction(), 2);
    idle(1000);
    assertTrue(service.isPlaying());
    assertEquals(0, playlist.getCurrentIndex());
    assertEquals("Morning Tone", service.getNowPlayingText());

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send(service.getPlayAction(), 2);
    // Drops the lines from starting the play, so only the replay's lines are compared; under
    // ONE_TRACK the same track restarts from position 0.
    heard();
    idle(1000);
    assertEquals(Arrays.asList("TEXT Noon Tone", "STATE Preparing Noon Tone", "STATE Playing"), heard());
    assertEquals(2, playlist.getCurrentIndex());
    assertEquals(0, service.getPosition());
  }

  @Test
  public void playsStreamsByUrlAndReportsUnreadableTracks() throws IOException {
    // The URL source gets a 60000 ms duration and a 50 ms preparation delay.
    String live = "http://127.0.0.1:18765/live";
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new ShadowMediaPlayer.MediaInfo(60000, 50));
    Playlist playlist = playlist("Audio270619", R.array.Audio270619_track_files, R.array.Audio270619_track_titles,
        R.array.Audio270619_track_descriptions, R.array.Audio270619_track_types);
    // Preparing this asset throws, and the service must turn that into a stop and an error
    // broadcast.
    ShadowMediaPlayer.addException(asset("Audio270619/tone2.wav"), new IOException("unreadable"));

    // Index 2 is the stream here; because of its 50 ms delay it stays in Preparing until idle(50)
    // lets preparation finish.
    send(service.getPlayAction(), 2);
    assertTrue(service.getState() == AudioService.PlayerState.Preparing && !service.isPrepared());
    idle(50);
    assertTrue(service.isPlaying() && service.isStreaming());

    // Stepping back to index 1 reaches the failing asset; only the last two lines, the stop and
    // the error naming its title, are compared, not the lines sent earlier in the attempt.
    send(service.getPrevAction(), -1);
    assertEquals(1, playlist.getCurrentIndex());
    assertTrue(service.isStopped());
    List<String> heard = heard();
    assertEquals(Arrays.asList("STATE Stopped", "ERROR Unable to play Evening Tone"), heard.subList(heard.size() - 2, heard.size()));
  }
}
