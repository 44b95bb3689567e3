/*
 * Runnable that fills the track info with only the item's title and description, leaves every
 * other field blank and then opens dialog 2.
 */
package com.lantevel.lagutiktok;

final class Audio270631$18 implements Runnable {

	Audio270631$18(Audio270631 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio270631.access$5100(activity);
    // Here access$5300 runs before the fields are filled, while the callback in Audio270631$17
    // calls it after.
    Audio270631.access$5300(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio270631.access$4900(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
  final  Audio270631 activity;
  final  AudioItem   item;
}
