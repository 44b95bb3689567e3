/*
 * Once a TrackInfo lookup for one AudioItem finishes, fills the activity's track info fields,
 * replaces dialog 3 with dialog 2 and sets showingTrackInfo.
 */
package com.lantevel.lagutiktok;

final class Audio270641$17 implements TrackInfoCallback {
    final Audio270641 activity;
    final AudioItem item;

    Audio270641$17(Audio270641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio270641.access$5100(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown; title and description always come from the item, and the Shoutcast field is
        // always cleared.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio270641.access$4900(this.activity);
        this.activity.showingTrackInfo = true;
        Audio270641.access$5300(this.activity);
        this.activity.showDialog(2);
    }
}
