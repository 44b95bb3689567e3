/*
 * Handles a track-info reply for one AudioItem. It closes dialog 3, ends the pending request,
 * fills the activity's trackInfo fields and then shows dialog 2.
 */
package com.lantevel.lagutiktok;

final class Audio270630$17 implements TrackInfoCallback
{

    Audio270630$17(Audio270630 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio270630.finishTrackInfoRequest(outer);
        // Title and description always come from the item. Artist, album and year come from the
        // reply, or are set to empty strings when it is null, so no earlier item's values remain.
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio270630.applyTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio270630.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

    final Audio270630 outer;
    final AudioItem item;
}
