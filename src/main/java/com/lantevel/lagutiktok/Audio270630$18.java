/*
 * Runnable that closes dialog 3 and shows dialog 2 using only the item's title and description.
 */
package com.lantevel.lagutiktok;

final class Audio270630$18 implements Runnable
{

    Audio270630$18(Audio270630 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio270630.finishTrackInfoRequest(outer);
        Audio270630.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are cleared so nothing from an earlier request
        // appears.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio270630.applyTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio270630 outer;
    final AudioItem item;
}
