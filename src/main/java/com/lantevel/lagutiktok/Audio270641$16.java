/*
 * Receives a ShoutcastInfoDownloader result for one AudioItem on behalf of an Audio270641: a
 * ShoutcastInfo is passed with the item to the activity's access$3100, and an error with code -1
 * or -3 stores its message in lastBadHtml.
 */
package com.lantevel.lagutiktok;

final class Audio270641$16 implements ShoutcastInfoDownloader.DownloadListener {
    final Audio270641 activity;
    final AudioItem item;

    @Override
    final public void onError(String lastMessage, int lastResponseCode) {
        // Other response codes are ignored, leaving lastBadHtml as it was.
        switch (lastResponseCode) {
            case -3:
            case -1: {
                activity.lastBadHtml = lastMessage;
                break;
            }
        }
    }

    @Override
    final public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Audio270641.access$3100(activity, item, shoutcastInfo);
    }

    Audio270641$16(Audio270641 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }
}
