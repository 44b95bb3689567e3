/*
 * Callback for one AudioItem's track lookup: it closes dialog 3, resets and refills the outer info
 * fields from the item and the result, then refreshes the views, marks the info ready and shows
 * dialog 2.
 */
package com.lantevel.lagutiktok;

final class Audio270633$17 implements TrackInfoCallback{
    final Audio270633 outer;
    final AudioItem item;
	Audio270633$17(Audio270633 paramOuter, AudioItem audioItem) {
		outer = paramOuter;
		item = audioItem;
	}
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.infoName = item.name;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoTitle = trackInfo.title;
            outer.infoAlbum = trackInfo.album;
        }
        else {
            // A null result still shows the dialog, with blank artist, title and album.
            outer.infoArtist = "";
            outer.infoTitle = "";
            outer.infoAlbum = "";
        }

        outer.infoComment = "";
        outer.infoUrl = item.url;

        outer.updateTrackInfoViews();
        outer.infoReady = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

}
