package com.lantevel.lagutiktok;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers that the app's remote tracks point at, on this machine's
 * loopback address: remote audio files (/tracks/), a live stream (/live) with its Shoutcast v1
 * status page (/7.html), and the M3U list that playlist expansion reads (/list.m3u). Paths
 * under /slow/ send the same files slowly. It is the host's part only: tests and the start
 * command start it.
 */
public final class StubServer {
  /** The port that the track arrays of src/main/res/values/tracks.xml name. */
  public static final int PORT = 18765;
  public static final String STATUS_LINE = "2,1,5,32,2,128,Lagu Test - Morning Tone";
  private static final String ASSETS = "src/main/assets/Audio270616/";
  /** How long every response waits before it starts; a test sets it to catch work in progress. */
  public static volatile long responseDelayMillis;
  /** When set, the M3U list answers 404 as a list that is gone; a test sets it. */
  public static volatile boolean listMissing;
  private static HttpServer server;

  private StubServer() {
  }

  /** Starts the server once per process; later calls do nothing. */
  public static synchronized void start() throws IOException {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
      server.createContext("/", StubServer::handle);
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();
    }
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      Thread.sleep(responseDelayMillis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    String path = exchange.getRequestURI().getPath();
    boolean slow = path.startsWith("/slow/");
    if (slow) {
      path = path.substring(5);
    }
    byte[] body;
    String type;
    if (path.equals("/7.html")) {
      body = ("<html><body>" + STATUS_LINE + "</body></html>").getBytes(StandardCharsets.UTF_8);
      type = "text/html";
    } else if (path.equals("/list.m3u") && !listMissing) {
      body = ("#EXTM3U\n#EXTINF:1,Remote One\n/tracks/remote1.wav\n#EXTINF:1,Remote Two\n/tracks/remote2.wav\n"
          + "#EXTINF:-1,Loopback Radio\n/live\n").getBytes(StandardCharsets.UTF_8);
      type = "audio/x-mpegurl";
    } else if (path.equals("/tracks/remote1.wav") || path.equals("/live")) {
      body = Files.readAllBytes(Paths.get(ASSETS + "tone1.wav"));
      type = "audio/wav";
    } else if (path.equals("/tracks/remote2.wav")) {
      body = Files.readAllBytes(Paths.get(ASSETS + "tone2.wav"));
      type = "audio/wav";
    } else {
      body = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html");
      exchange.sendResponseHeaders(404, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    OutputStream out = exchange.getResponseBody();
    try {
      for (int i = 0; i < body.length; i += 256) {
        out.write(body, i, Math.min(256, body.length - i));
        out.flush();
        if (slow) {
          Thread.sleep(100);
        }
      }
    } catch (IOException | InterruptedException e) {
      // The client went away, as a cancelled download does.
    } finally {
      exchange.close();
    }
  }
}
