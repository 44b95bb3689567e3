/*
 * Callback for a finished track-info lookup: removes dialog 3, stops the error timer, copies the
 * item's title and description plus the returned artist, album and year into the outer activity's
 * fields, then shows dialog 2.
 */
package com.lantevel.lagutiktok;

final class Audio270634$17 implements TrackInfoListener {
    final /* synthetic */ Audio270634 outer;
    final /* synthetic */ AudioItem item;

    Audio270634$17(Audio270634 outer_, AudioItem audioItem_) {
        outer = outer_;
        item = audioItem_;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        outer.removeDialog(3);
        outer.killErrorTimer();
        outer.trackInfoTitle = item.title;
        // A null info gives empty strings, so dialog 2 never shows null for artist, album or year.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setShoutcastVisibility();
        outer.showingTrackInfo = true;
        outer.setTimerDialogMessage();
        outer.showDialog(2);
    }

}
