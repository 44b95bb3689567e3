package com.lantevel.lagutiktok;

final class Audio270641$17 implements TrackInfoCallback {
    final Audio270641 this$0;
    final AudioItem val$item;

    Audio270641$17(Audio270641 audio270641, AudioItem item) {
        this.this$0 = audio270641;
        this.val$item = item;
    }

    /**
     * The fields are filled before showDialog(2) so the dialog reads current values. A null
     * trackInfo clears artist, album and year to empty strings.
     */
    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio270641.access$5100(this.this$0);
        // The title and description always come from the item, not from trackInfo.
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio270641.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio270641.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
