/*
 * Reads a remote track's tags off the main thread and delivers them, or null on failure, to the
 * listener on the main thread.
 */
package com.lantevel.lagutiktok;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track from its URL. */
class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
  private final Listener listener;

  RemoteTrackInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... urls) {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    // Setting the source inside readTags lets a failure return null.
    return readTags(retriever, () -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    listener.onTrackInfo(info);
  }
}
