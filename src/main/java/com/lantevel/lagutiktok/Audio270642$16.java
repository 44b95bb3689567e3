package com.lantevel.lagutiktok;

/**
 * Receives Shoutcast results for one item and forwards info to the owning activity.
 */
final class Audio270642$16 implements ShoutcastDownloader.DownloadListener {
    final /* synthetic */ Audio270642 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio270642$16(final Audio270642 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        this.this$0.getShoutcastInfoCallback(this.val$item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String html, final int n) {
        // Only codes -1 and -3 keep the returned html. All other codes are ignored.
        switch (n) {
            case -1:
            case -3: {
                this.this$0.lastBadHtml = html;
            }
        }
    }
}
