/*
 * Shows track info from the audio item alone: title and description come from the item and every
 * other field is blank. It clears dialog 3 and resets the fields first, then refreshes the views
 * and shows dialog 2.
 */
package com.lantevel.lagutiktok;

final class Audio270637$18
implements Runnable {
    final Audio270637 audio;
    final AudioItem item;

    Audio270637$18(Audio270637 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.disableRefreshAction();
        // The same fields as the TrackInfo callback when its result is null, so both paths show
        // the same blank details.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
