/*
 * Track-info callback for one AudioItem that fills the activity's trackInfo fields, calls its
 * access methods and replaces dialog 3 with dialog 2, setting showingTrackInfo first.
 */
package com.lantevel.lagutiktok;

final class Audio270632$17
implements TrackInfoListener
{
    final Audio270632 outer;
    final AudioItem item;

    Audio270632$17(Audio270632 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio270632.access$5100(outer);
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null; title and
        // description always come from the item, and the shoutcast field is always cleared.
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
        Audio270632.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio270632.access$5300(outer);
        outer.showDialog(2);
    }
}
