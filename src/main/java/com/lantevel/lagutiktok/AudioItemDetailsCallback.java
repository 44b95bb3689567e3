/*
 * Fills the activity's track-info fields for an item once its details arrive, using blank artist,
 * album and year when the details are null. It then shows dialog 2 in place of dialog 3.
 */
package com.lantevel.lagutiktok;

final class AudioItemDetailsCallback implements TrackInfoListener {
	private final AudioItem item;
	private final Audio284417 activity;

	AudioItemDetailsCallback(Audio284417 activity, AudioItem aClipInfo) {
		this.activity = activity;
		item = aClipInfo;
	}	

	/** Shows the track information. @param aDetails The track details. */
	@Override
	public final void onDetailsReady(TrackInfo aDetails) {
		activity.removeDialog(3);
		Audio284417.access$5100(activity);
		activity.trackInfoTitle = item.title;
		if (aDetails != null) {
			activity.trackInfoArtist = aDetails.artist;
			activity.trackInfoAlbum = aDetails.album;
			activity.trackInfoYear = aDetails.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio284417.access$4900(activity);
		// The flag is set before showDialog(2), which comes last.
		activity.showingTrackInfo = true;
		Audio284417.access$5300(activity);
		activity.showDialog(2);
	}
}
