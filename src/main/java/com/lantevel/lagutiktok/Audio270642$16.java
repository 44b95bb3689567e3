/*
 * Relays a Shoutcast download's result for one audio item to the activity, passing the info on
 * together with the item.
 */
package com.lantevel.lagutiktok;

final class Audio270642$16 implements ShoutcastDownloader.DownloadListener {
    final /* synthetic */ Audio270642 activity;
    final /* synthetic */ AudioItem item;
    
    Audio270642$16(final Audio270642 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        this.activity.getShoutcastInfoCallback(this.item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Only codes -1 and -3 keep the HTML in lastBadHtml; other codes are ignored.
        switch (code) {
            case -1:
            case -3: {
                this.activity.lastBadHtml = html;
            }
        }
    }
}
