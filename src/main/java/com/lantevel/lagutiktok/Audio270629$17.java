/*
 * Fills the owner's track info fields from a lookup result and the item, then shows dialog 2 after
 * removing dialog 3.
 */
package com.lantevel.lagutiktok;

final class Audio270629$17 implements TrackInfoCallback {
    Audio270629$17(Audio270629 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio270629.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio270629.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        // The dialog is prepared only after the fields and views are filled and the showing flag
        // is set.
        Audio270629.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }

    final Audio270629 owner;
    final AudioItem item;
}
