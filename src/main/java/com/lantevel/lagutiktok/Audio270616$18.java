/*
 * Runs the same steps that Audio270616$17 runs for a null lookup result: it closes dialog 3,
 * clears the pending task and item, blanks the looked-up fields and resets the scroll to 0.
 */
package com.lantevel.lagutiktok;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio270616$18 implements Runnable {
    final Audio270616 activity;
    final AudioItem item;

    Audio270616$18(Audio270616 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
