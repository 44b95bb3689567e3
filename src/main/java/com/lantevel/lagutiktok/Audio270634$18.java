/*
 * Shows dialog 2 for the item with only its title and description, clearing artist, album, year
 * and shoutcast text after removing dialog 3 and stopping the error timer.
 */
package com.lantevel.lagutiktok;

final class Audio270634$18 implements Runnable {
    final /* synthetic */ Audio270634 outer;
    final /* synthetic */ AudioItem item;

    Audio270634$18(Audio270634 outer_, AudioItem audioItem_) {
        outer = outer_;
        item = audioItem_;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.killErrorTimer();
        outer.setTimerDialogMessage();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setShoutcastVisibility();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
