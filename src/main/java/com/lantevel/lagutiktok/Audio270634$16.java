package com.lantevel.lagutiktok;

/**
 * Receives the resolved stream of an item, or the failure to resolve it.
 */
final class Audio270634$16 implements Downloader.LoadCallback {
  final /* synthetic */ Audio270634 outer;
  final /* synthetic */ AudioItem item;

  Audio270634$16(Audio270634 outer_, AudioItem audioItem_) {
    outer = outer_;
    item = audioItem_;
  }

  @Override
  public final void onResolved(AudioResult result) {
    outer.processStreamUri(item, result);
  }

  @Override
  public final void onFailure(String html, int audioId) {
    // Only failure codes -3 and -1 keep the returned html; other codes are dropped.
    switch(audioId) {
      case -3:
      case -1:
        outer.lastBadHtml = html;
        break;
    }
  }


}
