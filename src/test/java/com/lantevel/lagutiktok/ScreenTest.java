/*
 * Opens each listed screen the way a user would, through the launcher's toolbar menu, and
 * exercises its list, player controls, repeat and shuffle, context-menu jobs, sharing and refresh
 * through AndroidHost. open() works out from the screen's array resources which rows to expect and
 * whether the list can be expanded. It then waits until the RecyclerView's adapter holds that many
 * rows. Every test starts from that state, and helpers find menu items, lay out rows and pick
 * context-menu entries by group id.
 */
package com.lantevel.lagutiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Each screen, opened from the launcher's menu, does each job its code offers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = AndroidHost.ManagedDialogs.class)
public class ScreenTest {
  @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
  public static List<Object[]> screens() {
    List<Object[]> list = new ArrayList<Object[]>();
    for (String n : Arrays.asList("270616", "270618", "270619", "270622", "270629", "270630", "270631", "270632",
        "270633", "270637", "284417")) {
      list.add(new Object[] {n});
    }
    return list;
  }

  private final String number;
  private AndroidHost host;
  private Activity screen;
  /** The rows the screen should list: its arrays with each M3U entry replaced by the list's three tracks. */
  private final List<String> rows = new ArrayList<String>();
  /**
   * True when any entry's type is not asset; the toolbar is then expected to offer refresh.
   */
  private boolean expandable;

  public ScreenTest(String number) {
    this.number = number;
  }

  @Before
  public void open() throws Exception {
    Resources res = RuntimeEnvironment.getApplication().getResources();
    // Arrays are looked up by name from the screen number, for example Audio270616_track_types;
    // both are read by the same index, so types must be at least as long as titles.
    String[] titles = res.getStringArray(res.getIdentifier("Audio" + number + "_track_titles", "array", "com.lantevel.lagutiktok"));
    String[] types = res.getStringArray(res.getIdentifier("Audio" + number + "_track_types", "array", "com.lantevel.lagutiktok"));
    for (int i = 0; i < titles.length; i++) {
      expandable |= !types[i].equals("asset");
      // An m3u entry counts as three rows with fixed titles; every other entry is one row with its
      // own title.
      rows.addAll(types[i].equals("m3u") ? Arrays.asList("Remote One", "Remote Two", "Loopback Radio") : Arrays.asList(titles[i]));
    }
    host = new AndroidHost();
    screen = host.launch();
    // The launched activity may already be the screen under test; if not, the menu item whose
    // target class ends with the screen's name is chosen, and the activity it started is brought
    // up.
    if (!screen.getClass().getSimpleName().equals("Audio" + number)) {
      MenuItem item = find(menu(), i -> i.getIntent() != null && i.getIntent().getComponent().getClassName().endsWith("Audio" + number));
      screen.onOptionsItemSelected(item);
      screen = host.start(shadowOf(screen).getNextStartedActivity());
    }
    // Waiting for the exact count also waits out any expansion that fills the list.
    assertTrue(host.waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == rows.size()));
  }

  private interface Match {
    boolean test(MenuItem item);
  }

  private Menu menu() {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
  }

  /**
   * Depth first: an item is tested before its submenu, and null means no item in the tree matched.
   */
  private static MenuItem find(Menu menu, Match match) {
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (match.test(item)) {
        return item;
      }
      MenuItem inSubMenu = item.hasSubMenu() ? find(item.getSubMenu(), match) : null;
      if (inSubMenu != null) {
        return inSubMenu;
      }
    }
    return null;
  }

  private RecyclerView recycler() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  private View row(int position) {
    // Laying the list out on a 1000 by 5000 area creates holders for the rows that fit; a position
    // outside it has no holder, so the call fails.
    recycler().measure(0, 0);
    recycler().layout(0, 0, 1000, 5000);
    return recycler().findViewHolderForAdapterPosition(position).itemView;
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    host.settle();
  }

  /** Chooses the context-menu entry of a group (the job) on a row. */
  private void contextItem(int position, int group) {
    ContextMenu menu = new ContextMenuBuilder(screen);
    // The row fills the menu as a long press would; the item is picked by group id, not by item
    // id.
    row(position).createContextMenu(menu);
    MenuItem item = find(menu, i -> i.getGroupId() == group);
    screen.onContextItemSelected(item);
    host.settle();
  }

  private Playlist playlist() {
    return host.audio().getPlaylist();
  }

  @Test
  public void listsItsTracksAndOpensTheOtherScreens() {
    for (int i = 0; i < rows.size(); i++) {
      assertEquals(rows.get(i), ((TextView) row(i).findViewById(R.id.list_item_title)).getText().toString());
    }
    assertEquals(screen.getString(screen.getResources().getIdentifier("Audio" + number + "_activity_title", "string",
        screen.getPackageName())), screen.getTitle().toString());
    MenuItem other = find(menu(), i -> i.getIntent() != null);
    assertTrue(screen.onOptionsItemSelected(other));
    assertEquals(other.getIntent().getComponent(), shadowOf(screen).getNextStartedActivity().getComponent());
  }

  @Test
  public void playsATappedRowAndDrivesThePlayer() {
    row(1).performClick();
    assertTrue(host.waitFor(() -> host.audio().isPlaying()));
    assertEquals(1, playlist().getCurrentIndex());
    // While a track plays, pause is shown and play is hidden.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(rows.get(1), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

    click(R.id.pause);
    assertTrue(host.audio().isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertTrue(host.audio().isPlaying());

    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    assertEquals(AndroidHost.TRACK_MILLIS, seekBar.getMax());
    // Passes fromUser true, as a drag on the bar would; the service must then report position 300.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
    host.settle();
    assertEquals(300, host.audio().getPosition());

    click(R.id.next);
    assertTrue(host.waitFor(() -> host.audio().isPlaying()));
    assertEquals(2, playlist().getCurrentIndex());
    // Two prev presses from index 2 step back to index 0.
    click(R.id.prev);
    click(R.id.prev);
    assertTrue(host.waitFor(() -> host.audio().isPlaying()));
    assertEquals(0, playlist().getCurrentIndex());
  }

  @Test
  public void shuffleAndRepeatChangeThePlayOrderAndTheEndOfATrack() {
    row(0).performClick();
    host.waitFor(() -> host.audio().isPlaying());
    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS: a finished track plays again, then the list wraps.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
    // Runs 100 ms past the end of the track; under ONE_TRACK, index 0 plays again instead of
    // advancing.
    host.play(AndroidHost.TRACK_MILLIS + 100);
    assertEquals(0, playlist().getCurrentIndex());
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());
    // Under ALL_TRACKS, the end of the last row wraps to index 0.
    row(rows.size() - 1).performClick();
    host.waitFor(() -> host.audio().isPlaying());
    host.play(AndroidHost.TRACK_MILLIS + 100);
    assertEquals(0, playlist().getCurrentIndex());
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.OFF, host.audio().getRepeatMode());

    // Shuffle draws a new order of all tracks; next follows it.
    List<Integer> order = new ArrayList<Integer>();
    // Up to 20 tries, each repeated only while the recorded order equals plain list order, since a
    // shuffle can come out sequential by chance; with three rows starting at 0, sequential nexts
    // give 1, 2, 0 and end on 0, so sequence() is again 1, 2, 0 and the try repeats.
    for (int tries = 0; tries < 20 && (order.isEmpty() || order.equals(sequence())); tries++) {
      click(R.id.indicator_shuffle);
      // Shuffle toggles; if the click left it SEQUENTIAL, a second click switches it back.
      if (host.audio().getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        click(R.id.indicator_shuffle);
      }
      order.clear();
      for (int i = 0; i < rows.size(); i++) {
        click(R.id.next);
        order.add(playlist().getCurrentIndex());
      }
    }
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
    // All rows.size() indexes are distinct, so next visited every track once.
    assertEquals(rows.size(), new HashSet<Integer>(order).size());
    assertNotEquals(sequence(), order);
  }

  /** The indexes that next visits in list order from the current track. */
  private List<Integer> sequence() {
    List<Integer> seq = new ArrayList<Integer>();
    // Starts from the current index; after a full round of nexts, that is the index the round
    // began from.
    int start = playlist().getCurrentIndex();
    for (int i = 1; i <= rows.size(); i++) {
      // Wraps modulo the row count: with 4 rows from index 2, the sequence is 3, 0, 1, 2.
      seq.add((start + i) % rows.size());
    }
    return seq;
  }

  /** Opens the track-info dialog of a row and waits for it, past the progress dialog. */
  private Dialog trackInfo(int position) {
    // Group 6 is the track-info job.
    contextItem(position, 6);
    assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null));
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void showsTrackInfoWithTheTagsOrTheStreamStatus() {
    Dialog dialog = trackInfo(0);
    assertEquals(rows.get(0), text(dialog, R.id.title_text));
    assertEquals("Lagu Test", text(dialog, R.id.artist_text));
    assertEquals("Tones", text(dialog, R.id.album_text));
    assertEquals("2024", text(dialog, R.id.year_text));
    dialog.dismiss();
    // A remote file's tags, read from the stand-in server.
    int remote = Math.max(rows.indexOf("Remote Two"), rows.indexOf("Loopback Song"));
    if (remote >= 0) {
      dialog = trackInfo(remote);
      assertEquals("Lagu Test", text(dialog, R.id.artist_text));
      dialog.dismiss();
    }

    int stream = rows.indexOf("Loopback Radio");
    if (stream >= 0) {
      Dialog info = trackInfo(stream);
      String status = text(info, R.id.shoutcast_text);
      // Builds the expected listener and bitrate strings from the same resources, with the values
      // the status must report.
      assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 2, 2)));
      assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
      assertTrue(text(info, R.id.title_text).endsWith("Lagu Test - Morning Tone"));
    }
  }

  @Test
  public void setsTheRingtoneNotificationAndAlarmSound() {
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    // Groups 1 to 3 map to ringtone, notification and alarm in that order, and group % 2 picks
    // rows 1, 0 and 1.
    for (int group = 1; group <= 3; group++) {
      int type = types[group - 1];
      contextItem(group % 2, group);
      // Waits until the system default for that sound type is set.
      assertTrue(host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null));
    }
  }

  @Test
  public void sharesARowOrTheTrackInPlay() {
    // Group 4 shares the chosen row's title.
    contextItem(0, 4);
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(screen.getString(R.string.listening_to, rows.get(0)), share.getStringExtra(Intent.EXTRA_TEXT));

    row(1).performClick();
    assertTrue(host.waitFor(() -> host.audio().isPlaying()));
    // The toolbar's share uses the track in play, here row 1, rather than a chosen row.
    screen.onOptionsItemSelected(menu().findItem(R.id.share));
    share = shadowOf(screen).getNextStartedActivity();
    assertEquals(screen.getString(R.string.listening_to, rows.get(1)), share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsAnExpandableList() {
    MenuItem refresh = menu().findItem(R.id.refresh);
    // Refresh is offered exactly when the screen's list has an entry that is not an asset.
    assertEquals(expandable, refresh != null);
    if (expandable) {
      // The service takes a screen's list only when it plays it; the launcher's holds it until then.
      row(0).performClick();
      assertTrue(host.waitFor(() -> host.audio().isPlaying()));
      Playlist before = playlist();
      screen.onOptionsItemSelected(refresh);
      // The action view stays expanded while the refresh runs and collapses once it ends.
      assertTrue(refresh.isActionViewExpanded());
      assertTrue(host.waitFor(() -> !refresh.isActionViewExpanded() && "SAVED".equals(screen.getSharedPreferences(
          "com.lantevel.lagutiktok.Audio" + number + ".PlaylistManager", 0).getString("STATUS", null))));
      // Refresh swaps in a new Playlist object with the same content, and the row count stays the
      // same.
      assertTrue(playlist() != before && playlist().isSamePlaylist(before));
      assertEquals(rows.size(), recycler().getAdapter().getItemCount());
    }
  }
}
