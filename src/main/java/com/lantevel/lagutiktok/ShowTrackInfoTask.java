package com.lantevel.lagutiktok;

/**
 * Shows the same dialog as TrackInfoHandler without a lookup, so only the item's own fields are
 * filled.
 */
final class ShowTrackInfoTask implements Runnable {
    
    /**
     * <p>Activity that shows the track information.</p>
     */
    final Audio270640 owner;
    
    /**
     * <p>The audio item the information is shown for.</p>
     */
    final AudioItem item;
    
    ShowTrackInfoTask(final Audio270640 audio, final AudioItem mediaItem) {
	owner = audio;
	item = mediaItem;
    }
    
    /**
     * <p>Show the item's own title and description with the other fields blank.</p>
     */
    @Override
    public final void run() {
	owner.removeDialog(3);
	owner.stopPlayback();
	// Playback is paused here before the fields are set, whereas TrackInfoHandler pauses
	// afterwards.
	owner.pausePlayback();
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.notifyTracksChanged();
	owner.showingTrackInfo = true;
	owner.showDialog(2);
    }
    
}
