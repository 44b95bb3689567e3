package com.lantevel.lagutiktok;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** A background lookup behind the track info dialog; the activities hold one to cancel it. */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
  /** Receives a tag lookup's result on the main thread. */
  interface Listener {
    /** info is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
  }

  /**
   * Reads the tags of the retriever's data source, set by setSource, and releases the retriever.
   * Returns null when the source cannot be read.
   */
  static TrackInfo readTags(MediaMetadataRetriever retriever, Runnable setSource) {
    try {
      setSource.run();
      return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // Nothing is left to free.
      }
    }
  }
}
