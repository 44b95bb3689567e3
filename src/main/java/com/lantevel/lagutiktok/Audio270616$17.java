/*
 * Handles a finished track-info lookup for one AudioItem on Audio270616: it closes dialog 3,
 * clears the activity's pending task and item, fills the track-info fields and opens dialog 2.
 */
package com.lantevel.lagutiktok;

final class Audio270616$17 implements TrackInfoTask.Listener {
    final Audio270616 activity;
    final AudioItem item;

    Audio270616$17(Audio270616 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        TrackInfo info = result;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position restarts at 0 for every item shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);

    }
}
