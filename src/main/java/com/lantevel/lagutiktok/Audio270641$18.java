/*
 * Shows dialog 2 for one AudioItem with no looked-up track data: after removing dialog 3 it takes
 * the title and description from the item, blanks the artist, album, year and Shoutcast fields,
 * and sets showingTrackInfo.
 */
package com.lantevel.lagutiktok;

final class Audio270641$18 implements Runnable {
    final Audio270641 activity;
    final AudioItem item;

    Audio270641$18(Audio270641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio270641.access$5100(this.activity);
        Audio270641.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio270641.access$4900(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
