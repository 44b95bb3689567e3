package com.lantevel.lagutiktok;

/**
 * Fills the activity's track info fields for one item and then shows dialog 2.
 */
final class AudioItemDetailsCallback implements TrackInfoListener {
	private final AudioItem item;
	private final Audio284417 this$0;

	AudioItemDetailsCallback(Audio284417 this$0, AudioItem aClipInfo) {
		this.this$0 = this$0;
		item = aClipInfo;
	}	

	/** Shows the track information. @param aDetails The track details. */
	@Override
	public final void onDetailsReady(TrackInfo aDetails) {
		this$0.removeDialog(3);
		Audio284417.access$5100(this$0);
		this$0.trackInfoTitle = item.title;
		// When details are null, artist, album and year are set to empty strings, so no values
		// from an earlier track remain.
		if (aDetails != null) {
			this$0.trackInfoArtist = aDetails.artist;
			this$0.trackInfoAlbum = aDetails.album;
			this$0.trackInfoYear = aDetails.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio284417.access$4900(this$0);
		// The flag is set before showDialog, so the activity sees it while the dialog is being
		// created.
		this$0.showingTrackInfo = true;
		Audio284417.access$5300(this$0);
		this$0.showDialog(2);
	}
}
