/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem with only its title and
 * description, every other track field set empty; unlike the track-info callback, it calls
 * access$5300 before filling the fields.
 */
package com.lantevel.lagutiktok;

final class Audio270632$18
implements Runnable
{
    final Audio270632 outer;
    final AudioItem item;

    Audio270632$18(Audio270632 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio270632.access$5100(outer);
        Audio270632.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio270632.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
