package com.lantevel.lagutiktok;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track, opened by the caller with AssetManager.openFd. */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  private final Listener listener;

  AssetTrackInfoTask(Listener listener) {
    this.listener = listener;
  }

  /** Reads afds[0] and closes it. */
  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
    final AssetFileDescriptor afd = afds[0];
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      return readTags(retriever, () -> retriever.setDataSource(afd.getFileDescriptor(),
          afd.getStartOffset(), afd.getLength()));
    } finally {
      try {
        afd.close();
      } catch (IOException e) {
        // The descriptor is gone either way.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    listener.onTrackInfo(info);
  }
}
