/*
 * Shows the track-info dialog for one item without any lookup data: only the title and description
 * are filled from the item.
 */
package com.lantevel.lagutiktok;

final class Audio270642$18 implements Runnable {
    final /* synthetic */ Audio270642 activity;
    final /* synthetic */ AudioItem item;
    
    Audio270642$18(final Audio270642 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelSpinnerTimer();
        this.activity.startTrackInfoTimer();
        this.activity.trackInfoTitle = this.item.title;
        // Every other field is emptied so values from a previously shown track never appear in
        // dialog 2.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.isShoutcast();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
