package com.lantevel.lagutiktok;

final class Audio270634$18 implements Runnable {
    final /* synthetic */ Audio270634 outer;
    final /* synthetic */ AudioItem i;

    Audio270634$18(Audio270634 outer_, AudioItem audioItem_) {
        outer = outer_;
        i = audioItem_;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.killErrorTimer();
        outer.setTimerDialogMessage();
        outer.trackInfoTitle = i.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = i.description;
        outer.setShoutcastVisibility();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
