package com.lantevel.lagutiktok;

/**
 * Fills the activity's track info fields before showing dialog 2, so the dialog reads the current
 * item's values.
 */
final class Audio270642$17 implements TrackInfoCallback {
    final /* synthetic */ Audio270642 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio270642$17(final Audio270642 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.cancelSpinnerTimer();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year so values from a previous track are not
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast text is always cleared for this kind of item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.isShoutcast();
        this.this$0.showingTrackInfo = true;
        this.this$0.startTrackInfoTimer();
        this.this$0.showDialog(2);
    }
}
