/*
 * Shows dialog 2 for an item using only its title and description; the artist, album, year and
 * shoutcast fields stay blank.
 */
package com.lantevel.lagutiktok;

final class Audio270619$18 implements Runnable {
	final Audio270619 audio;
	final AudioItem item;

	Audio270619$18(Audio270619 activity, AudioItem audioitem) {
		audio = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio270619.resetTrackInfo(audio);
		// Here the dialog is refreshed before the fields are set, unlike in Audio270619$17.
		Audio270619.refreshTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio270619.updateTrackInfoText(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
