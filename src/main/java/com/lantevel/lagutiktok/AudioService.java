package com.lantevel.lagutiktok;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist that the screens hand it, one track at a time, and tells them its state,
 * track and position by broadcast. Screens bind to it for its accessors and start it with its
 * play, pause, stop, previous and next actions. Its accessors are also read from background
 * threads.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  /** The player's state; broadcast by name, so the names must not change. */
  public enum PlayerState { Preparing, Playing, Paused, Stopped }

  private static final String ACTION_PLAY = "com.lantevel.lagutiktok.audio.action.PLAY";
  private static final String ACTION_PAUSE = "com.lantevel.lagutiktok.audio.action.PAUSE";
  private static final String ACTION_STOP = "com.lantevel.lagutiktok.audio.action.STOP";
  private static final String ACTION_PREVIOUS = "com.lantevel.lagutiktok.audio.action.PREVIOUS";
  private static final String ACTION_NEXT = "com.lantevel.lagutiktok.audio.action.NEXT";
  private static final String BROADCAST_STATE_CHANGED = "com.lantevel.lagutiktok.broadcast.STATE_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lantevel.lagutiktok.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED = "com.lantevel.lagutiktok.broadcast.POSITION_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED = "com.lantevel.lagutiktok.broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR = "com.lantevel.lagutiktok.broadcast.ERROR";

  /** The track a PLAY without a valid TRACK_INDEX starts at; screens reset it on each hand-over. */
  public int startIndex;

  private volatile Playlist playlist;
  private volatile PlayerState state = PlayerState.Stopped;
  /** The track in the player; null while stopped. */
  private volatile AudioItem currentItem;
  private volatile String nowPlayingText;
  private volatile boolean prepared;
  private boolean autoPlay;
  private MediaPlayer player;

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    Playlist p = playlist;
    if (ACTION_PLAY.equals(action)) {
      play(intent.getIntExtra("com.lantevel.lagutiktok.extra.TRACK_INDEX", -1));
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_PREVIOUS.equals(action) && p != null && p.size() > 0) {
      p.previous();
      start(p.getCurrentIndex());
    } else if (ACTION_NEXT.equals(action) && p != null && p.advance(Playlist.AdvanceReason.MANUAL)) {
      start(p.getCurrentIndex());
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    release();
    super.onDestroy();
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPrevAction() {
    return ACTION_PREVIOUS;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  /** The shared playlist in play, not a copy; may be null. */
  public Playlist getPlaylist() {
    return playlist;
  }

  /**
   * Takes the playlist by reference without interrupting the track in the player; the list it
   * replaces no longer shows a state. With auto-play on, it starts at startIndex.
   */
  public void setPlaylist(Playlist p) {
    Playlist old = playlist;
    if (old != null && old != p) {
      old.playerState = PlayerState.Stopped;
    }
    playlist = p;
    if (p != null) {
      p.playerState = state;
      if (autoPlay) {
        play(startIndex);
      }
    }
  }

  /** Whether a playlist handed over starts playing without a PLAY request. */
  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  /** The track in the player, or null while stopped. */
  public AudioItem getCurrentItem() {
    return currentItem;
  }

  /** The title of the track in the player, or the "no track" text. */
  public String getNowPlayingText() {
    String text = nowPlayingText;
    return text != null ? text : getString(R.string.no_track);
  }

  public PlayerState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlayerState.Playing;
  }

  public boolean isPaused() {
    return state == PlayerState.Paused;
  }

  public boolean isStopped() {
    return state == PlayerState.Stopped;
  }

  /** True once the track in the player is prepared, so its duration and position are known. */
  public boolean isPrepared() {
    return prepared;
  }

  /** True while the track in the player comes from the network rather than from an asset. */
  public boolean isStreaming() {
    AudioItem item = currentItem;
    return item != null && !item.isAsset();
  }

  /** Position in milliseconds, or -1 before the track is prepared. */
  public int getPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  /** Duration in milliseconds, or -1 before the track is prepared. */
  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  /** Moves within the prepared track and broadcasts the new position. */
  public void seekTo(int positionMs) {
    if (prepared) {
      player.seekTo(positionMs);
      send(new Intent(BROADCAST_POSITION_CHANGED).putExtra("com.lantevel.lagutiktok.extra.SEEK_POSITION", positionMs));
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    Playlist p = playlist;
    return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
  }

  /** Sets the repeat mode of the playlist in play, which the end of each track follows. */
  public void setRepeatMode(Playlist.RepeatMode mode) {
    Playlist p = playlist;
    if (p != null) {
      p.repeatMode = mode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    Playlist p = playlist;
    return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * Plays the track at index, or at startIndex (else 0) when index is not in the list. The track
   * paused in the player resumes where it stopped.
   */
  private void play(int index) {
    Playlist p = playlist;
    if (p == null || p.size() == 0) {
      return;
    }
    if (!p.isValidIndex(index)) {
      index = p.isValidIndex(startIndex) ? startIndex : 0;
    }
    AudioItem item = currentItem;
    if (state == PlayerState.Paused && item != null && item.isSameAs(p.getItem(index))) {
      p.setCurrentIndex(index);
      if (prepared) {
        player.start();
        setState(PlayerState.Playing);
      } else {
        setState(PlayerState.Preparing);
      }
    } else {
      start(index);
    }
  }

  /**
   * Loads the track at index into a new player and prepares it: an asset from the playlist's
   * folder, anything else by its URL. The text and track broadcasts go before Preparing.
   */
  private void start(int index) {
    release();
    Playlist p = playlist;
    AudioItem item = p.getItem(index);
    p.setCurrentIndex(index);
    currentItem = item;
    nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
    send(new Intent(BROADCAST_TRACK_CHANGED));
    send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra("com.lantevel.lagutiktok.extra.NOW_PLAYING_TEXT", nowPlayingText));
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (item.isAsset()) {
        AssetFileDescriptor afd = getAssets().openFd(p.folder == null || p.folder.isEmpty() ? item.url : p.folder + "/" + item.url);
        try {
          player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
          afd.close();
        }
      } else {
        player.setDataSource(item.url);
      }
      setState(PlayerState.Preparing);
      player.prepareAsync();
    } catch (IOException e) {
      fail();
    }
  }

  /** Pauses the track; one still preparing stays paused once prepared. */
  private void pause() {
    if (state == PlayerState.Playing) {
      player.pause();
      setState(PlayerState.Paused);
    } else if (state == PlayerState.Preparing) {
      setState(PlayerState.Paused);
    }
  }

  private void stop() {
    release();
    currentItem = null;
    nowPlayingText = null;
    setState(PlayerState.Stopped);
  }

  private void release() {
    prepared = false;
    if (player != null) {
      player.release();
      player = null;
    }
  }

  /** Stops and reports that the track could not be played. */
  private void fail() {
    AudioItem item = currentItem;
    stop();
    send(new Intent(BROADCAST_ERROR).putExtra("com.lantevel.lagutiktok.extra.ERROR_MESSAGE",
        getString(R.string.unable_to_play, item.title != null ? item.title : item.url)));
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    if (state == PlayerState.Preparing) {
      mp.start();
      setState(PlayerState.Playing);
    }
  }

  /** Moves on by the playlist's repeat and shuffle modes, or stops at the end of the list. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    Playlist p = playlist;
    if (p != null && p.advance(Playlist.AdvanceReason.COMPLETED)) {
      start(p.getCurrentIndex());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail();
    return true;
  }

  /** Sets the state here and on the playlist in play, then broadcasts it. */
  private void setState(PlayerState s) {
    state = s;
    Playlist p = playlist;
    if (p != null) {
      p.playerState = s;
    }
    send(new Intent(BROADCAST_STATE_CHANGED).putExtra("com.lantevel.lagutiktok.extra.STATE", s.name()));
  }

  private void send(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBroadcast(intent);
  }
}
