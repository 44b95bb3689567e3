/*
 * Receives the result of a Shoutcast info fetch for one audio item. On success it passes the info
 * and the item to the activity to display. On error it stores the returned text on the activity
 * only for codes -1 and -3.
 */
package com.lantevel.lagutiktok;

final class Audio270637$16
implements ShoutcastInfoFetcher.DownloadListener {
    final Audio270637 audio;
    final AudioItem item;

    Audio270637$16(Audio270637 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // only error codes -1 and -3 keep the returned text
        switch (code) {
            default: {
                return;
            }
            // These cases fall through to the assignment after the switch; any other code returns
            // first.
            case -1: 
            case -3: 
        }
        this.audio.lastBadHtml = html;
    }
}
