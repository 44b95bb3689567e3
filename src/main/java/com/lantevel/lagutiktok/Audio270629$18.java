/*
 * Shows the track info dialog for an item with only its title and description, leaving artist,
 * album, year and stream fields blank.
 */
package com.lantevel.lagutiktok;

final class Audio270629$18 implements Runnable {
    Audio270629$18(Audio270629 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the state reset before the fields are filled.
        this.owner.removeDialog(3);
        Audio270629.resetTrackInfoState(this.owner);
        Audio270629.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio270629.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Audio270629 owner;
    final AudioItem item;

}
