/*
 * Runnable that shows the track-info dialog for an item using only its title and description,
 * leaving every other field blank, in place of looked-up details.
 */
package com.lantevel.lagutiktok;

final class AudioItemFallbackTask implements Runnable {
	private final AudioItem item;
	private final Audio284417 activity;

	AudioItemFallbackTask(Audio284417 activity, AudioItem aClipInfo) {
		this.activity = activity;
		item = aClipInfo;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio284417.access$5100(activity);
		Audio284417.access$5300(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio284417.access$4900(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
