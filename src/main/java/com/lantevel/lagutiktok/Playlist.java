package com.lantevel.lagutiktok;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with a cursor (the current track), a play order that shuffle
 * permutes, and the repeat and shuffle modes that AudioService follows at the end of a track.
 */
public class Playlist {
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  /** Why the cursor moves on: a user's request, or the end of the current track. */
  public enum AdvanceReason { MANUAL, COMPLETED }

  /** Where a playlist comes from; the screens build theirs from their resource arrays. */
  public enum PlaylistSource { AUTOMATIC }

  public String id;
  public String name;
  /** Asset folder of the local tracks: the part of the id before its last slash. */
  public String folder = "";
  public String description;
  public String author;
  public String category;
  public String artwork;
  public String className;
  public PlaylistSource source = PlaylistSource.AUTOMATIC;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

  private final List<AudioItem> items = new ArrayList<AudioItem>();
  /** Item positions in play order. */
  private final List<Integer> order = new ArrayList<Integer>();
  private volatile int currentIndex = -1;

  Playlist(String id) {
    this.id = id;
    if (id != null && id.lastIndexOf('/') > 0) {
      folder = id.substring(0, id.lastIndexOf('/'));
    }
  }

  private void add(AudioItem item) {
    order.add(items.size());
    items.add(item);
  }

  public int size() {
    return items.size();
  }

  /** The item at a list position, or null for an invalid one. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /** Position of the current track, or -1 when there is none. */
  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public boolean isCurrentIndex(int index) {
    return index == currentIndex;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /** First position holding the same track, compared by contents, or -1. */
  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  /** First position whose url is the given one, or -1. */
  public int indexOf(String url) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).url != null && items.get(i).url.equals(url)) {
        return i;
      }
    }
    return -1;
  }

  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item == null ? null : item.url;
  }

  /** The same playlist by identity of its id, though not necessarily the same object. */
  public boolean isSamePlaylist(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  /** The very same instance, whose indexes therefore need no remapping. */
  public boolean equalsPlaylist(Object other) {
    return other == this;
  }

  /** This instance, or the same items in the same play order. */
  public synchronized boolean hasSameOrder(Playlist other) {
    return other == this || (other != null && items.equals(other.items) && order.equals(other.order));
  }

  /** Draws a new random play order; list positions stay as they are. */
  public synchronized void shuffle() {
    Collections.shuffle(order);
  }

  /**
   * Moves the cursor to the next track in play order. A manual move and ALL_TRACKS wrap round at
   * the end; the end of a track under ONE_TRACK keeps the cursor. Returns false when the end of
   * the list was reached and the cursor stays.
   */
  public synchronized boolean advance(AdvanceReason reason) {
    if (items.isEmpty()) {
      return false;
    }
    if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    int pos = order.indexOf(currentIndex) + 1;
    if (pos >= order.size()) {
      if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      pos = 0;
    }
    currentIndex = order.get(pos);
    return true;
  }

  /** Moves the cursor back in play order, wrapping round to the last track. */
  public synchronized void previous() {
    if (!items.isEmpty()) {
      int pos = order.indexOf(currentIndex) - 1;
      currentIndex = order.get(pos < 0 ? order.size() - 1 : pos);
    }
  }

  /** True when the entries must be built by a PlaylistManager: any of them is remote. */
  public static boolean isExpandable(Context c, int trackTypesResId, int trackFilesResId) {
    Resources r = c.getResources();
    for (String type : r.getStringArray(trackTypesResId)) {
      if (AudioItem.TrackType.parse(type) != AudioItem.TrackType.ASSET) {
        return true;
      }
    }
    for (String file : r.getStringArray(trackFilesResId)) {
      if (file.startsWith("http://") || file.startsWith("https://")) {
        return true;
      }
    }
    return false;
  }

  /** Called before playlists are compared; playlists keep no comparison state, so it does nothing. */
  public static void resetState() {
  }

  /** Reads and writes a playlist as JSON in the app's private storage. */
  public static class PlaylistFile {
    /** Lifecycle of a file or expander, read and cancelled across threads. */
    public enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    public volatile PlaylistFileState state = PlaylistFileState.PENDING;
    /** Epoch ms when the playlist was saved; valid after load. */
    public long timestamp;
    private final Playlist playlist;
    private JSONObject json;

    public PlaylistFile() {
      this(null);
    }

    public PlaylistFile(Playlist p) {
      playlist = p;
    }

    public boolean isCancelled() {
      return state == PlaylistFileState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == PlaylistFileState.FAILED;
    }

    public boolean isPending() {
      return state == PlaylistFileState.PENDING;
    }

    public boolean isRunning() {
      return state == PlaylistFileState.RUNNING;
    }

    private boolean begin() {
      synchronized (this) {
        if (state == PlaylistFileState.CANCELLED) {
          return false;
        }
        state = PlaylistFileState.RUNNING;
        return true;
      }
    }

    private void end(PlaylistFileState s) {
      synchronized (this) {
        if (state != PlaylistFileState.CANCELLED) {
          state = s;
        }
      }
    }

    /**
     * Reads fileName. Throws FileNotFoundException when it is absent and IOException on a read
     * error; unreadable content leaves hasFailed() true.
     */
    public void load(Context c, String fileName) throws IOException {
      if (!begin()) {
        return;
      }
      FileInputStream in = c.openFileInput(fileName);
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while (!isCancelled() && (n = in.read(buffer)) > 0) {
          bytes.write(buffer, 0, n);
        }
        if (isCancelled()) {
          return;
        }
        json = new JSONObject(bytes.toString("UTF-8"));
        timestamp = json.getLong("timestamp");
        end(PlaylistFileState.DONE);
      } catch (JSONException e) {
        json = null;
        end(PlaylistFileState.FAILED);
      } finally {
        in.close();
      }
    }

    /** Builds the playlist that load read, or null if none was read. */
    public Playlist toPlaylist(Context c) {
      if (json == null) {
        return null;
      }
      try {
        Playlist p = new Playlist(json.optString("id", null));
        p.name = json.optString("name", null);
        p.description = json.optString("description", null);
        p.author = json.optString("author", null);
        p.category = json.optString("category", null);
        p.artwork = json.optString("artwork", null);
        p.className = json.optString("className", null);
        p.folder = json.optString("folder", p.folder);
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
          JSONObject o = items.getJSONObject(i);
          p.add(new AudioItem(o.optString("url", null), o.optString("title", null), o.optString("description", null),
              AudioItem.TrackType.parse(o.optString("type")), o.optString("artist", null), o.optString("album", null),
              o.optString("year", null)));
        }
        JSONArray order = json.getJSONArray("order");
        if (order.length() == p.size()) {
          p.order.clear();
          for (int i = 0; i < order.length(); i++) {
            p.order.add(order.getInt(i));
          }
        }
        p.currentIndex = json.getInt("currentIndex");
        return p;
      } catch (JSONException | IllegalArgumentException e) {
        end(PlaylistFileState.FAILED);
        return null;
      }
    }

    /** Writes the playlist given to the constructor, stamped with the current time. */
    public void save(Context c, String fileName) throws IOException {
      if (!begin()) {
        return;
      }
      try {
        JSONObject o = new JSONObject();
        timestamp = System.currentTimeMillis();
        o.put("timestamp", timestamp);
        o.put("id", playlist.id);
        o.put("name", playlist.name);
        o.put("description", playlist.description);
        o.put("author", playlist.author);
        o.put("category", playlist.category);
        o.put("artwork", playlist.artwork);
        o.put("className", playlist.className);
        o.put("folder", playlist.folder);
        o.put("repeatMode", playlist.repeatMode.name());
        o.put("shuffleMode", playlist.shuffleMode.name());
        o.put("currentIndex", playlist.currentIndex);
        JSONArray items = new JSONArray();
        JSONArray order = new JSONArray();
        synchronized (playlist) {
          for (AudioItem item : playlist.items) {
            items.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
                .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
          }
          for (Integer i : playlist.order) {
            order.put(i);
          }
        }
        o.put("items", items).put("order", order);
        if (isCancelled()) {
          return;
        }
        OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
          out.write(o.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        end(PlaylistFileState.DONE);
      } catch (JSONException e) {
        end(PlaylistFileState.FAILED);
        throw new IOException(e);
      }
    }
  }

  /**
   * Builds a playlist: at once from the resource arrays on a screen, or in a PlaylistManager by
   * expansion, which also resolves the M3U lists that expandable entries point at.
   */
  public static class PlaylistExpander {
    public String id;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String className;
    public String description;
    public String author;
    public String category;
    public String artwork;
    private final String name;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private volatile PlaylistFile.PlaylistFileState state = PlaylistFile.PlaylistFileState.PENDING;

    /** A screen's builder. */
    public PlaylistExpander(Context c) {
      this(null, null);
    }

    /** A manager's expander: the expanded list keeps this id and name. */
    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /** Adds one item per entry of the four arrays, with no network access. */
    public PlaylistExpander withResources(Context c, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
      Resources r = c.getResources();
      String[] files = r.getStringArray(filesResId);
      String[] titles = r.getStringArray(titlesResId);
      String[] descriptions = r.getStringArray(descriptionsResId);
      String[] types = r.getStringArray(trackTypesResId);
      for (int i = 0; i < files.length; i++) {
        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i]), null, null, null));
      }
      return this;
    }

    /**
     * Adds one item per entry of the four arrays; an M3U entry is replaced by the tracks of the
     * list it points at. Stops early once cancelled, and fails when a list can't be read.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      synchronized (this) {
        if (state == PlaylistFile.PlaylistFileState.CANCELLED) {
          return this;
        }
        state = PlaylistFile.PlaylistFileState.RUNNING;
      }
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
        if (type == AudioItem.TrackType.M3U) {
          try {
            readM3u(files[i], descriptions[i]);
          } catch (IOException e) {
            e.printStackTrace();
            end(PlaylistFile.PlaylistFileState.FAILED);
            return this;
          }
        } else {
          items.add(new AudioItem(files[i], titles[i], descriptions[i], type, null, null, null));
        }
      }
      return this;
    }

    /** Reads "#EXTINF:seconds,title" and url lines; a length of -1 marks a live stream. */
    private void readM3u(String url, String description) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      try {
        InputStream in = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String title = null;
        boolean live = false;
        String line;
        while ((line = reader.readLine()) != null && !isCancelled()) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            int comma = line.indexOf(',');
            live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
            title = comma < 0 ? null : line.substring(comma + 1).trim();
          } else if (line.length() > 0 && !line.startsWith("#")) {
            String track = new URL(new URL(url), line).toString();
            items.add(new AudioItem(track, title, description, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL, null, null, null));
            title = null;
            live = false;
          }
        }
        reader.close();
      } finally {
        connection.disconnect();
      }
    }

    /**
     * The playlist; with no items, an empty shell that carries the id, modes and class name. Null
     * when the expansion failed.
     */
    public Playlist build() {
      if (state == PlaylistFile.PlaylistFileState.FAILED) {
        return null;
      }
      Playlist p = new Playlist(id);
      p.name = name;
      p.source = source;
      p.shuffleMode = shuffleMode;
      p.repeatMode = repeatMode;
      p.className = className;
      p.description = description;
      p.author = author;
      p.category = category;
      p.artwork = artwork;
      for (AudioItem item : items) {
        p.add(item);
      }
      end(PlaylistFile.PlaylistFileState.DONE);
      return p;
    }

    private synchronized void end(PlaylistFile.PlaylistFileState s) {
      if (state != PlaylistFile.PlaylistFileState.CANCELLED) {
        state = s;
      }
    }

    public void cancel() {
      state = PlaylistFile.PlaylistFileState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == PlaylistFile.PlaylistFileState.CANCELLED;
    }

    public boolean isPending() {
      return state == PlaylistFile.PlaylistFileState.PENDING;
    }

    public boolean isRunning() {
      return state == PlaylistFile.PlaylistFileState.RUNNING;
    }
  }
}
