/*
 * Receives a track lookup result for one item and copies it into the activity's track-info fields,
 * taking title and description from the item itself. It then swaps dialog 3 for dialog 2 and
 * starts the track-info timer.
 */
package com.lantevel.lagutiktok;

final class Audio270642$17 implements TrackInfoCallback {
    final /* synthetic */ Audio270642 activity;
    final /* synthetic */ AudioItem item;
    
    Audio270642$17(final Audio270642 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.cancelSpinnerTimer();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so nothing is left over from an earlier track.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.isShoutcast();
        this.activity.showingTrackInfo = true;
        this.activity.startTrackInfoTimer();
        this.activity.showDialog(2);
    }
}
