/*
 * Track-info callback that closes dialog 3, fills the activity's track info fields from the item
 * and the result, sets showingTrackInfo and opens dialog 2.
 */
package com.lantevel.lagutiktok;

final class Audio270631$17 implements TrackInfoCallback {

	Audio270631$17(Audio270631 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}
  
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    activity.removeDialog(3);
    Audio270631.access$5100(activity);
    activity.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so values from an earlier item are not shown.
    if(trackinfo != null)
    {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, and the description always comes from the item.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio270631.access$4900(activity);
    activity.showingTrackInfo = true;
    Audio270631.access$5300(activity);
    activity.showDialog(2);
  }
  final  Audio270631 activity;
  final  AudioItem   item;
}
