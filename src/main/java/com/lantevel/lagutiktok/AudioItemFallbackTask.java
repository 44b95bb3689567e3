package com.lantevel.lagutiktok;

/**
 * Shows the track dialog with only the title and description. The fields that details would fill
 * are cleared, so nothing from an earlier track is shown.
 */
final class AudioItemFallbackTask implements Runnable {
	private final AudioItem item;
	private final Audio284417 this$0;

	AudioItemFallbackTask(Audio284417 this$0, AudioItem aClipInfo) {
		this.this$0 = this$0;
		item = aClipInfo;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio284417.access$5100(this$0);
		Audio284417.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio284417.access$4900(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
