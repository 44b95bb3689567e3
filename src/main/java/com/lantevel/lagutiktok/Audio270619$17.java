/*
 * Fills the activity's track-info fields for one item from a looked-up TrackInfo, then replaces
 * dialog 3 with dialog 2.
 */
package com.lantevel.lagutiktok;

final class Audio270619$17 implements TrackInfoListener {
    final Audio270619 audio;
    final AudioItem item;

    Audio270619$17(Audio270619 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio270619.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // On a null result, artist, album and year are blank; title and description always come
        // from the item.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // This runs after all the fields are set, so the text reflects this item.
        Audio270619.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        Audio270619.refreshTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
