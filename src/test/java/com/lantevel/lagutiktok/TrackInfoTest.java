/*
 * Checks two background tasks under Robolectric: AssetTrackInfoTask reading tags from an asset
 * descriptor through the shadowed MediaMetadataRetriever, and MetadataFetchTask reading a stream
 * server's numbered status line over local HTTP. Callbacks land in shared lists through one
 * listener, and await pumps the main looper after each execute so the task can finish. The fetch
 * tests check the parsed values, the error codes, and that no error is reported on the main
 * thread.
 */
package com.lantevel.lagutiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  private final List<Object> results = new ArrayList<>();
  private final List<String> errors = new ArrayList<>();
  /**
   * Latches true once any onError runs on the main looper, and the last test requires it to stay
   * false.
   */
  private boolean errorOnMainThread;

  private final MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
    @Override
    public void onMetadataFetched(ShoutcastInfo info) {
      results.add(info);
    }

    @Override
    public void onError(String url, int code) {
      errorOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
      errors.add(url + " " + code);
    }
  };

  /** Runs the main looper until the task has delivered its result there. */
  private static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
    // Gives up after 15 seconds, so the assertion below fails instead of hanging.
    long end = System.currentTimeMillis() + 15000;
    while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
      // Runs the work the task posted to the main looper, where its completion is delivered, and
      // the status is polled again after each pass.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
  }

  @Test
  public void assetTaskReadsTheTags() throws Exception {
    AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
        .openFd("Audio270616/tone1.wav");
    // The shadow keys a descriptor source by the FileDescriptor object and the start offset.
    DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
        afd.getLength());
    // Album is left unregistered, so the task is expected to report it as null.
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tone");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lagu");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
    List<TrackInfo> infos = new ArrayList<>();
    AssetTrackInfoTask task = new AssetTrackInfoTask(infos::add);
    task.execute(afd);
    await(task);

    assertEquals(1, infos.size());
    assertEquals("Morning Tone", infos.get(0).title);
    assertEquals("Lagu", infos.get(0).artist);
    assertNull(infos.get(0).album);
    assertEquals("2016", infos.get(0).year);
    assertFalse("the task closes the descriptor", afd.getFileDescriptor().valid());
  }

  @Test
  public void fetcherReadsTheStatusPageOfTheStreamServer() throws Exception {
    // The server answers /7.html with 2,1,5,32,2,128,Lagu Test - Morning Tone, while the task is
    // given /live, so it must ask the same host and port for /7.html.
    StubServer.start();
    MetadataFetchTask task = new MetadataFetchTask(listener);
    task.execute("http://127.0.0.1:18765/live");
    await(task);

    assertTrue(errors.isEmpty());
    ShoutcastInfo info = (ShoutcastInfo) results.get(0);
    // Fields are read by position: 2 current listeners, 1 status, 5 peak, 32 max, 2 unique, 128
    // bitrate, and the rest as the song title.
    assertEquals(2, info.currentListeners);
    assertEquals(1, info.status);
    assertEquals(5, info.peakListeners);
    assertEquals(32, info.maxListeners);
    assertEquals(2, info.uniqueListeners);
    assertEquals(128, info.bitrate);
    assertEquals("Lagu Test - Morning Tone", info.getSongTitle());
  }

  @Test
  public void fetcherReportsAMissingOrBadPageThenNull() throws Exception {
    // Each row holds the HTTP status, the body and the expected error code: a 404 gives -1, a page
    // without the numbered fields gives -3, and the non-number x in a numeric field also gives -3.
    String[][] cases = {{"404", "<html><body>Not found</body></html>", "-1"},
        {"200", "<html><body>Welcome, visitor</body></html>", "-3"},
        {"200", "1,1,x,32,2,128,Song", "-3"}};
    for (String[] c : cases) {
      // Port 0 takes a free loopback port, so each case gets a fresh server.
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/7.html", exchange -> {
        byte[] body = c[1].getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(Integer.parseInt(c[0]), body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
      server.start();
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
      // The lists are cleared per case, but errorOnMainThread carries over so the final check
      // covers all three cases.
      errors.clear();
      results.clear();
      MetadataFetchTask task = new MetadataFetchTask(listener);
      task.execute(url);
      await(task);
      server.stop(0);

      // A failure means exactly one error report, followed by one onMetadataFetched call with
      // null.
      assertEquals(List.of(url + " " + c[2]), errors);
      assertEquals(1, results.size());
      assertNull(results.get(0));
    }
    assertFalse(errorOnMainThread);
  }
}
