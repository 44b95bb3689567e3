package com.lantevel.lagutiktok;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches the Shoutcast v1 status page (7.html) of a live stream's server. The stream URL's
 * scheme, host and port give the page: http://host:8000/live reads http://host:8000/7.html.
 */
class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
  /** The page could not be had: bad URL, connection or read error, or an HTTP status but 200. */
  private static final int ERROR_NO_PAGE = -1;
  /** The server did not answer in time. */
  private static final int ERROR_TIMEOUT = -2;
  /** The page is not a 7.html status line. */
  private static final int ERROR_BAD_PAGE = -3;

  /** Receives the fetch's outcome. */
  interface Listener {
    /** Runs once on the main thread; info is null when nothing was fetched. */
    void onMetadataFetched(ShoutcastInfo info);

    /** Runs on the worker thread before onMetadataFetched when the fetch fails for url. */
    default void onError(String url, int code) {
    }
  }

  private final Listener listener;

  MetadataFetchTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected ShoutcastInfo doInBackground(String... urls) {
    String page;
    try {
      page = download(urls[0]);
    } catch (SocketTimeoutException e) {
      return fail(urls[0], ERROR_TIMEOUT);
    } catch (IOException e) {
      return fail(urls[0], ERROR_NO_PAGE);
    }
    // Example line: "2,1,5,32,2,128,Artist - Song, live" (the song title may hold commas).
    String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (parts.length != 7) {
      return fail(urls[0], ERROR_BAD_PAGE);
    }
    try {
      return new ShoutcastInfo(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
          Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
          Integer.parseInt(parts[5]), parts[6]);
    } catch (NumberFormatException e) {
      return fail(urls[0], ERROR_BAD_PAGE);
    }
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info) {
    listener.onMetadataFetched(info);
  }

  /** Tells the listener of the failure unless the task was cancelled; returns null. */
  private ShoutcastInfo fail(String url, int code) {
    if (!isCancelled()) {
      listener.onError(url, code);
    }
    return null;
  }

  /** Returns the body of the 7.html page of streamUrl's server. */
  private static String download(String streamUrl) throws IOException {
    URL stream = new URL(streamUrl);
    URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    HttpURLConnection connection = (HttpURLConnection) page.openConnection();
    try {
      // Shoutcast v1 servers send the stream itself, not the page, to agents other than browsers.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode() + " from " + page);
      }
      StringBuilder body = new StringBuilder();
      Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
      char[] buffer = new char[1024];
      for (int n; (n = reader.read(buffer)) != -1; ) {
        body.append(buffer, 0, n);
      }
      reader.close();
      return body.toString();
    } finally {
      connection.disconnect();
    }
  }
}
