package com.lantevel.lagutiktok;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads remote files over HTTP, each on its own worker thread, and reports by broadcast
 * (DOWNLOADING with progress, DOWNLOADED, CANCELLED, ERROR). A CANCEL request is handled at once:
 * it stops the transfer of its URL, whose partial file is then deleted.
 */
public class FileDownloader extends Service {
  private static final String ACTION_CANCEL = "com.lantevel.lagutiktok.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.lantevel.lagutiktok.FileDownloader.broadcast.";
  private static final String EXTRA = "com.lantevel.lagutiktok.extra.";

  /** Running transfers by source URL. */
  private final Map<String, Transfer> transfers = new ConcurrentHashMap<String, Transfer>();
  private volatile int lastStartId;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String url = intent.getStringExtra(EXTRA + "FROM_URI");
    if (ACTION_CANCEL.equals(intent.getAction())) {
      Transfer transfer = transfers.get(url);
      if (transfer != null) {
        transfer.cancel();
      }
    } else {
      Transfer transfer = new Transfer(intent);
      // A new request for a URL still downloading replaces that transfer, which stops.
      Transfer earlier = transfers.put(url, transfer);
      if (earlier != null) {
        earlier.cancel();
      }
      new Thread(transfer, "FileDownloader").start();
    }
    lastStartId = startId;
    stopWhenIdle();
    return START_NOT_STICKY;
  }

  /** Stops the service once no transfer runs (unless a newer request has come in since). */
  private void stopWhenIdle() {
    if (transfers.isEmpty()) {
      stopSelf(lastStartId);
    }
  }

  /** A result broadcast about one URL, for AudioCacheService. */
  private Intent result(String name, String url) {
    Intent intent = new Intent(BROADCAST + name);
    intent.setPackage(getPackageName());
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA + "FROM_URI", url);
    return intent;
  }

  /** One download, from FROM_URI to the file TO_PATH. */
  private final class Transfer implements Runnable {
    private final String url;
    private final String path;
    private final String accept;
    private final List<String> unacceptableTypes;
    private final boolean autoplay;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    Transfer(Intent intent) {
      url = intent.getStringExtra(EXTRA + "FROM_URI");
      path = intent.getStringExtra(EXTRA + "TO_PATH");
      accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
    }

    /** Stops the transfer: closing the connection ends a read that is waiting. */
    void cancel() {
      cancelled = true;
      HttpURLConnection c = connection;
      if (c != null) {
        c.disconnect();
      }
    }

    @Override
    public void run() {
      File file = new File(path);
      try {
        connection = (HttpURLConnection) new URL(url).openConnection();
        if (accept != null) {
          connection.setRequestProperty("Accept", accept);
        }
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
          throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        String type = connection.getContentType();
        if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
          throw new IOException("Unacceptable content type " + type);
        }
        int length = connection.getContentLength();
        sendBroadcast(result("DOWNLOADING", url).putExtra(EXTRA + "TO_PATH", path)
            .putExtra(EXTRA + "PROGRESS", length > 0 ? 0 : -1));
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
          byte[] buffer = new byte[8192];
          long done = 0;
          int reported = 0;
          for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            done += n;
            // Progress goes out as a further DOWNLOADING at each tenth of a known length.
            int percent = length > 0 ? (int) (done * 100 / length) : 0;
            if (percent >= reported + 10) {
              reported = percent;
              sendBroadcast(result("DOWNLOADING", url).putExtra(EXTRA + "TO_PATH", path)
                  .putExtra(EXTRA + "PROGRESS", percent));
            }
          }
        } finally {
          out.close();
          in.close();
        }
        if (cancelled) {
          throw new IOException("Cancelled");
        }
        sendBroadcast(result("DOWNLOADED", url).putExtra(EXTRA + "TO_PATH", path)
            .putExtra(EXTRA + "AUTOPLAY", autoplay));
      } catch (IOException e) {
        // No partial file is left behind, whether cancelled or failed.
        file.delete();
        if (cancelled) {
          sendBroadcast(result("CANCELLED", url));
        } else {
          sendBroadcast(result("ERROR", url).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
        transfers.remove(url, this);
        stopWhenIdle();
      }
    }
  }
}
