/*
 * Passes a stream info download's results to the owner: received info is shown for the given item.
 */
package com.lantevel.lagutiktok;

final class Audio270629$16 implements ShoutcastDownloader.DownloadListener {
    Audio270629$16(Audio270629 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        Audio270629.showTrackInfo(this.owner, this.item, info);
    }

    @Override
    public final void onError(String response, int code) {
        // Codes -1 and -3 keep the response text on the owner; other codes are ignored.
        switch (code) {
            case -1:
            case -3: {
                this.owner.lastBadHtml = response;
            }
        }
    }

    final Audio270629 owner;
    final AudioItem item;

}
