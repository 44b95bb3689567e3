package com.lantevel.lagutiktok;

final class Audio270641$18 implements Runnable {
    final Audio270641 this$0;
    final AudioItem val$item;

    Audio270641$18(Audio270641 audio270641, AudioItem item) {
        this.this$0 = audio270641;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio270641.access$5100(this.this$0);
        Audio270641.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio270641.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
