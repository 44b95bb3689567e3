package com.lantevel.lagutiktok;

/**
 * Shows the track info dialog for an item with only title and description. It sets the same fields
 * as the null case of the TrackInfoCallback.
 */
final class Audio270642$18 implements Runnable {
    final /* synthetic */ Audio270642 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio270642$18(final Audio270642 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelSpinnerTimer();
        // Unlike the callback, the timer starts before the fields are filled.
        this.this$0.startTrackInfoTimer();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.isShoutcast();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
