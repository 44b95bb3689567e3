/*
 * Drives AudioCacheService through the intents a screen sends, against the local StubServer, and
 * checks item states, files on disk and broadcasts. startNext plays Android's part: it takes each
 * service start that app code queued, sends the intent through a Parcel, and hands it to one kept
 * instance per service class. await then pumps the main looper until a condition holds. A download
 * takes two starts, the cache request and the FileDownloader start it queues, so the tests call
 * startNext once for each start they expect.
 */
package com.lantevel.lagutiktok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.lantevel.lagutiktok.CacheItem.CacheState;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * /slow/ paths on this server are used where a test needs a download that is still running.
   */
  private static final String HOST = "http://127.0.0.1:" + StubServer.PORT;
  private static final String EXTRA = "com.lantevel.lagutiktok.extra.";
  private final Application app = RuntimeEnvironment.getApplication();
  /** The services running, as Android keeps one instance of each. */
  private final Map<String, Service> running = new HashMap<>();
  private int startId;

  @BeforeClass
  public static void startServer() throws Exception {
    StubServer.start();
  }

  /** Delivers the next service start that app code asked for, parcelled as Android does. */
  private Service startNext() throws Exception {
    Intent intent = shadowOf(app).getNextStartedService();
    // The round trip through a Parcel gives the service a copy of the intent, and extras that
    // cannot be parcelled fail here as they would on a device.
    Parcel parcel = Parcel.obtain();
    intent.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    intent = Intent.CREATOR.createFromParcel(parcel);
    // Needed so that the app's Parcelable extras unparcel with the test's class loader.
    intent.setExtrasClassLoader(getClass().getClassLoader());
    String name = intent.getComponent().getClassName();
    // A service that already exists only gets onStartCommand again, as on a second start on
    // Android; a new one is built with the intent and created first.
    Service service = running.get(name);
    if (service == null) {
      service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
      running.put(name, service);
    }
    service.onStartCommand(intent, 0, ++startId);
    return service;
  }

  /** Sends AudioCacheService an AudioCache action, as a screen does, and runs it. */
  private AudioCacheService request(String action, String url, String filename) throws Exception {
    // Actions take the form AudioCache.action.<action>; FROM_URI and FILENAME may be null, as in
    // START and SAVE_CACHE.
    app.startService(new Intent("com.lantevel.lagutiktok.AudioCache.action." + action, null, app, AudioCacheService.class)
        .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "FILENAME", filename));
    return (AudioCacheService) startNext();
  }

  /** A DOWNLOAD request, with the FileDownloader start it leads to. */
  private AudioCacheService download(String url) throws Exception {
    AudioCacheService cache = request("DOWNLOAD", url, null);
    // Without this call the download never runs, because queued starts are delivered only by
    // startNext.
    startNext();
    return cache;
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Polls every 20 ms for up to 10 s, idling the main looper each time so that broadcasts and
    // work posted from background threads reach the service.
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private boolean broadcastSent(String action, String key, String value) {
    // Searches every broadcast sent so far in the test, so a match may come from an earlier step.
    return shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(i -> action.equals(i.getAction()) && value.equals(i.getStringExtra(EXTRA + key)));
  }

  @Test
  public void downloadPutsEachTrackInTheCacheFolder() throws Exception {
    for (int i = 1; i <= 2; i++) {
      // remoteN.wav is expected to hold the same bytes as the shipped asset toneN.wav.
      String url = HOST + "/tracks/remote" + i + ".wav";
      AudioCacheService cache = download(url);
      await(() -> cache.getStatus(url) == CacheState.DOWNLOADED);
      File file = new File(cache.getFilePath(url));
      assertEquals(app.getCacheDir().getAbsolutePath(), file.getParent());
      assertTrue(cache.isCached(url));
      assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio270616/tone" + i + ".wav")),
          Files.readAllBytes(file.toPath()));
      // Status changes go out as STATUS_CHANGE.
      assertTrue(broadcastSent("com.lantevel.lagutiktok.AudioCache.broadcast.STATUS_CHANGE", "FILE", url));
    }
  }

  @Test
  public void cancelStopsTheDownloadAndKeepsNoFile() throws Exception {
    String done = HOST + "/tracks/remote1.wav";
    String slow = HOST + "/slow/tracks/remote1.wav";
    AudioCacheService cache = download(done);
    await(() -> cache.isCached(done));
    download(slow);
    // Waiting for bytes on disk makes sure the cancel lands mid-download, with a partial file to
    // remove.
    await(() -> cache.getStatus(slow) == CacheState.DOWNLOADING && new File(cache.getFilePath(slow)).length() > 0);
    String partial = cache.getFilePath(slow);
    cache.cancelDownload(slow);
    // Delivers the start that cancelDownload queued.
    startNext();
    await(() -> cache.getStatus(slow) == CacheState.CANCELLED);
    assertFalse(cache.isCached(slow));
    assertFalse(new File(partial).exists());
    // The same file name got a path of its own, so the finished file is untouched.
    assertTrue(new File(cache.getFilePath(done)).exists());
  }

  @Test
  public void aSecondRequestReplacesTheRunningDownload() throws Exception {
    String slow = HOST + "/slow/tracks/remote2.wav";
    AudioCacheService cache = download(slow);
    await(() -> cache.getStatus(slow) == CacheState.DOWNLOADING && new File(cache.getFilePath(slow)).length() > 0);
    String first = cache.getFilePath(slow);
    // The same URL is requested again while its first download runs; it should finish under a new
    // path and leave no trace of the partial first file.
    download(slow);
    await(() -> cache.getStatus(slow) == CacheState.DOWNLOADED);
    assertTrue(new File(cache.getFilePath(slow)).exists());
    assertFalse(new File(first).exists());
  }

  @Test
  public void failedDownloadEndsInError() throws Exception {
    AudioCacheService cache = null;
    // A missing file, and a page of a type the cache refuses (text/html).
    for (String url : new String[] {HOST + "/tracks/missing.wav", HOST + "/7.html"}) {
      // c is a final copy for the lambda; cache keeps the last service for the stray-result check
      // below.
      AudioCacheService c = cache = download(url);
      await(() -> c.getStatus(url) == CacheState.ERROR);
      assertFalse(c.isCached(url));
      assertFalse(new File(c.getFilePath(url)).exists());
      assertTrue(broadcastSent("com.lantevel.lagutiktok.AudioCache.broadcast.ERROR", "FILE", url));
    }
    // A downloader result for a URL with no record creates none.
    String stray = HOST + "/tracks/remote2.wav";
    app.sendBroadcast(new Intent("com.lantevel.lagutiktok.FileDownloader.broadcast.DOWNLOADED")
        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", stray));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(cache.hasItem(stray));
  }

  private static String describe(CacheItem item) {
    return item.path + "," + item.length + "," + item.progress + "," + item.downloaded + "," + item.state;
  }

  @Test
  public void savedCacheLoadsBackWithTheSameItems() throws Exception {
    String one = HOST + "/tracks/remote1.wav";
    String two = HOST + "/tracks/remote2.wav";
    AudioCacheService cache = request("START", null, null);
    // Items are set by hand so that save and load are checked against known values without a
    // download.
    cache.setPath(one, "/data/cache/remote1.wav");
    cache.setDownloaded(one, true);
    cache.setProgress(one, 1500);
    cache.setStatus(one, CacheState.DOWNLOADED);
    cache.setItemDetails(two, 4124, CacheState.QUEUED);
    request("SAVE_CACHE", null, "Audio270616_cache.dat");
    // Delivers the further start that the SAVE_CACHE request queued.
    startNext();
    await(() -> broadcastSent("com.lantevel.lagutiktok.AudioCache.broadcast.SAVED", "FILENAME", "Audio270616_cache.dat"));
    String saved = describe(cache.getItem(one)) + ";" + describe(cache.getItem(two));
    // A new service instance starts with an empty cache and loads the file.
    running.remove(AudioCacheService.class.getName()).onDestroy();
    AudioCacheService loaded = request("LOAD_CACHE", null, "Audio270616_cache.dat");
    // Nothing is loaded until the start that LOAD_CACHE queued is delivered.
    assertFalse(loaded.hasItem(one));
    startNext();
    await(() -> loaded.hasItem(one));
    // Equal strings mean that path, length, progress, the downloaded flag and state all came back
    // for both items.
    assertEquals(saved, describe(loaded.getItem(one)) + ";" + describe(loaded.getItem(two)));
  }

  @Test
  public void deleteRemovesTheFile() throws Exception {
    String url = HOST + "/tracks/remote2.wav";
    AudioCacheService cache = request("START", null, null);
    File file = new File(app.getCacheDir(), "remote2.wav");
    // Any content will do, since DELETE is judged by whether the file is gone afterwards.
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    cache.setPath(url, file.getPath());
    cache.setDownloaded(url, true);
    request("DELETE", url, null);
    await(() -> cache.getStatus(url) == CacheState.READY);
    assertFalse(file.exists());
    assertFalse(cache.isCached(url));
  }
}
