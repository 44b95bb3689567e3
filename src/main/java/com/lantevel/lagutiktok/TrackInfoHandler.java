package com.lantevel.lagutiktok;

/**
 * Fills the owner's track info fields from a lookup result and then shows dialog 2.
 */
final class TrackInfoHandler implements TrackInfoCallback {
    
    /**
     * <p>Activity that shows the track information.</p>
     */
    final Audio270640 owner;
    
    /**
     * <p>The audio item the information is shown for.</p>
     */
    final AudioItem item;
    
    TrackInfoHandler(final Audio270640 audio, final AudioItem mediaItem) {
	owner = audio;
	item = mediaItem;
    }
    
    /**
     * <p>Show the acquired information, or blank fields when none was found.</p>
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
	// Dialog 3 is removed before dialog 2 is shown.
	owner.removeDialog(3);
	owner.stopPlayback();
	owner.trackInfoTitle = item.title;
	if (null != result) {
	    owner.trackInfoArtist = result.artist;
	    owner.trackInfoAlbum = result.album;
	    owner.trackInfoYear = result.year;
	} else {
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.notifyTracksChanged();
	owner.showingTrackInfo = true;
	owner.pausePlayback();
	owner.showDialog(2);
    }
}
