/*
 * Shows a finished track-info result for one AudioItem on Audio270618: it closes dialog 3, resets
 * and refills the track-info fields, and opens dialog 2.
 */
package com.lantevel.lagutiktok;

final class Audio270618$17 implements TrackInfoCallback {
    final Audio270618 activity;
    final AudioItem item;

    Audio270618$17(Audio270618 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        activity.removeDialog(3);
        activity.resetTrackInfoFields();
        activity.trackInfoTitle = item.title;
        TrackInfo info = result;
        // A null result leaves artist, album and year blank but still shows the dialog.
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
        // Called only after every field is set, so it works from this result's values.
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);

    }
}
