/*
 * Runnable that shows dialog 2 for one AudioItem with only its name and URL; the other info fields
 * are blank.
 */
package com.lantevel.lagutiktok;

final class Audio270633$18 implements Runnable {
    final Audio270633 outer;
    final AudioItem item;
	Audio270633$18(Audio270633 paramOuter, AudioItem audioItem) {
		outer = paramOuter;
		item = audioItem;
	}
    @Override
    public final void run() {
    	
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.infoName = item.name;
        outer.infoArtist = "";
        outer.infoTitle = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;

        // infoReady is set only after the views are refreshed, just before the dialog appears.
        outer.updateTrackInfoViews();
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
