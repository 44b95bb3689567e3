/*
 * Starts each playlist manager service through its own action intents and checks what it
 * broadcasts and the status it writes to shared preferences. Each manager class is loaded by name
 * from its number. One receiver queues every broadcast whose action carries that manager's prefix,
 * and await takes them off in arrival order, idling the main looper until one arrives. The
 * playlist a manager works on is set and read through the class's static accessor, found by
 * reflection. Some tests change StubServer's static settings, and tearDown resets them after each
 * test.
 */
package com.lantevel.lagutiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Each playlist manager, started by its own intents as Android would start it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String EXTRA = "com.lantevel.lagutiktok.PlaylistManager.extra.";
  private static final String FILE = "test_playlist.json";

  @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
  public static List<Object[]> managers() {
    List<Object[]> list = new ArrayList<Object[]>();
    for (String n : Arrays.asList("270616", "270618", "270619", "270622", "270629", "270630", "270631", "270632",
        "270633", "270634", "270637", "270640", "270641", "270642", "284417")) {
      list.add(new Object[] {n});
    }
    return list;
  }

  private final String number;
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<Intent> received = new ArrayList<Intent>();
  private ServiceController<? extends Service> controller;
  /**
   * Incremented for each start, so every command gets a new start id.
   */
  private int startId;

  public PlaylistManagerTest(String number) {
    this.number = number;
  }

  @Before
  public void setUp() throws Exception {
    StubServer.start();
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
      filter.addAction(prefix() + "broadcast." + b);
    }
    // Without the default category, broadcasts that carry it would not match this filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        received.add(intent);
      }
    }, filter);
    @SuppressWarnings("unchecked")
    Class<? extends Service> cls = (Class<? extends Service>) Class.forName("com.lantevel.lagutiktok.Audio" + number + "_PlaylistManager");
    controller = Robolectric.buildService(cls).create();
  }

  @After
  public void tearDown() {
    // Static fields outlive a test, so a delay or a 404 set by one test would otherwise carry into
    // the next.
    StubServer.responseDelayMillis = 0;
    StubServer.listMissing = false;
  }

  private String prefix() {
    // Actions and broadcasts share this prefix, for example
    // com.lantevel.lagutiktok.Audio270616.PlaylistManager.action.EXPAND.
    return "com.lantevel.lagutiktok.Audio" + number + ".PlaylistManager.";
  }

  private void start(String action, Intent extras) {
    controller.withIntent(new Intent(prefix() + "action." + action).putExtras(extras)).startCommand(0, ++startId);
  }

  /** Waits for the next broadcast of the manager, as the main thread receives it. */
  private Intent await(String broadcast) throws InterruptedException {
    // At most 2000 rounds of a 5 ms sleep, about ten seconds; sleeping between idles gives work
    // that does not run on the main looper time to post its broadcast.
    for (int i = 0; i < 2000 && received.isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    assertTrue("no broadcast", !received.isEmpty());
    // Takes the oldest broadcast, so callers must await broadcasts in the order the manager sends
    // them.
    Intent intent = received.remove(0);
    assertEquals(prefix() + "broadcast." + broadcast, intent.getAction());
    return intent;
  }

  private String status() {
    // Mode 0 is MODE_PRIVATE; null means the manager has written no status yet.
    return context.getSharedPreferences("com.lantevel.lagutiktok.Audio" + number + ".PlaylistManager", 0).getString("STATUS", null);
  }

  /** Calls the manager's static playlist setter with arg, or its getter when arg is null. */
  private Object staticCall(Object arg) throws Exception {
    for (Method m : controller.get().getClass().getDeclaredMethods()) {
      // Which method is wanted follows arg: a method with one Playlist parameter when setting, a
      // no-argument method returning Playlist when getting.
      boolean setter = arg != null && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class;
      boolean getter = arg == null && m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class;
      if (Modifier.isStatic(m.getModifiers()) && (setter || getter)) {
        // Needed when the accessor is not public.
        m.setAccessible(true);
        return getter ? m.invoke(null) : m.invoke(null, arg);
      }
    }
    throw new AssertionError("no static playlist accessor");
  }

  private Intent expandIntent() {
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
    // For 270618 the id is Audio270618/playlist_753850_674900_270618.
    builder.id = "Audio" + number + "/playlist_753850_674900_" + number;
    try {
      staticCall(builder.build());
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    // Every manager is handed the Audio270616 arrays, so the expanded result checked below is the
    // same whichever number is under test.
    return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio270616_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio270616_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio270616_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio270616_track_types)
        .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  @Test
  public void expandsSavesAndLoadsBackWithinItsMaxAge() throws Exception {
    start("EXPAND", expandIntent());
    await("PLAYLIST_EXPANDED");
    await("PLAYLIST_SAVED");
    assertEquals("SAVED", status());
    Playlist expanded = (Playlist) staticCall(null);
    // Two assets, the stream, and the three tracks of the M3U list in place of its entry.
    assertEquals(6, expanded.size());
    // Index 4 holds a remote file URL from the expanded list, and the last entry is the live
    // stream.
    assertEquals("http://127.0.0.1:18765/tracks/remote2.wav", expanded.getUri(4));
    assertTrue(expanded.getItem(5).type.isLiveStream());

    start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE));
    await("PLAYLIST_LOADED");
    assertEquals("FRESH", status());
    Playlist loaded = (Playlist) staticCall(null);
    // Loading makes a new object that matches the saved playlist in content and order.
    assertTrue(loaded != expanded && loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));

    // Waits 20 ms so the saved file is older than the 10 ms max age passed next, which makes the
    // load report STALE.
    Thread.sleep(20);
    start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    await("PLAYLIST_NOT_LOADED");
    assertEquals("STALE", status());

    // A file that does not exist gives NOT_FOUND rather than an error status.
    start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json"));
    await("PLAYLIST_NOT_LOADED");
    assertEquals("NOT_FOUND", status());
  }

  @Test
  public void expansionWhoseListAnswers404FailsAndSavesNothing() throws Exception {
    StubServer.listMissing = true;
    start("EXPAND", expandIntent());
    // The status travels both in the broadcast extra and in the preferences.
    assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    assertEquals("ERROR_EXPANDING", status());
    // Drains the main looper once more, to show that no EXPANDED or SAVED broadcast follows the
    // error.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("no broadcast after the error", received.isEmpty());
    assertFalse(new File(context.getFilesDir(), FILE).exists());
  }

  @Test
  public void unreadableFileEndsInErrorLoading() throws Exception {
    java.nio.file.Files.write(new File(context.getFilesDir(), FILE).toPath(), "not json".getBytes());
    start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE));
    assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    assertEquals("ERROR_LOADING", status());
  }

  @Test
  public void cancelBeforeAnExpansionIsReportedOnce() throws Exception {
    // A cancel sent with nothing running still ends the next expansion, which reports
    // CANCELLED_EXPANDING once; the 300 ms wait and the idle then check that nothing else follows.
    start("CANCEL", new Intent());
    start("EXPAND", expandIntent());
    assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("no broadcast after the cancel", received.isEmpty());
    assertEquals("CANCELLED_EXPANDING", status());
  }

  @Test
  public void cancelStopsAnExpansionInProgress() throws Exception {
    // Delays each response by 1500 ms, so the expansion is still waiting when the cancel arrives.
    StubServer.responseDelayMillis = 1500;
    start("EXPAND", expandIntent());
    // Polls for about one second until the manager reports EXPANDING, then waits 200 ms more so
    // the request is under way.
    for (int i = 0; i < 200 && !"EXPANDING".equals(status()); i++) {
      Thread.sleep(5);
    }
    Thread.sleep(200);
    start("CANCEL", new Intent());
    assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    assertEquals("CANCELLED_EXPANDING", status());
  }
}
