/*
 * Receives the outcome of a download for one audio item and passes any result to the activity for
 * display.
 */
package com.lantevel.lagutiktok;

final class Audio270619$16 implements Downloader.LoadCallback {
    final Audio270619 audio;
    final AudioItem item;

    Audio270619$16(Audio270619 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult result) {
        this.audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 save the HTML to lastBadHtml; all other codes are ignored.
        switch (code) {
        case -3:
        case -1:
            this.audio.lastBadHtml = html;
            return;
        }
    }
}
