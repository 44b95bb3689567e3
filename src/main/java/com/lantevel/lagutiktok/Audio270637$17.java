/*
 * Fills the activity's track-info fields when a TrackInfo result arrives. Artist, album and year
 * come from the result, or are blank when it is null, and title and description come from the
 * item. It then refreshes the views, marks the info as shown, disables refresh and shows dialog 2
 * in place of dialog 3.
 */
package com.lantevel.lagutiktok;

final class Audio270637$17
implements TrackInfoCallback {
    final Audio270637 audio;
    final AudioItem item;

    Audio270637$17(Audio270637 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        // The reset comes first so every field set below overrides it.
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Cleared because this path carries no Shoutcast data.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        // The flag is set before the dialog opens.
        this.audio.showingTrackInfo = true;
        this.audio.disableRefreshAction();
        this.audio.showDialog(2);
    }
}
