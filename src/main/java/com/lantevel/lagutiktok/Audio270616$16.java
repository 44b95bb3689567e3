/*
 * Listens to a metadata fetch for one AudioItem and hands any fetched ShoutcastInfo, together with
 * that item, to the activity's downloadTrackInfo.
 */
package com.lantevel.lagutiktok;

final class Audio270616$16 implements MetadataFetchTask.Listener {
    final Audio270616 activity;
    final AudioItem item;

    Audio270616$16(Audio270616 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(ShoutcastInfo info) {
        activity.downloadTrackInfo(item, info);

    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 keep the returned HTML in the activity's lastBadHtml; every other
        // code is ignored.
        switch (code) {
            case -1:
            case -3:
                activity.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
