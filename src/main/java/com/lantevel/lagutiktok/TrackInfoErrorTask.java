package com.lantevel.lagutiktok;

import android.widget.Toast;

/**
 * Run this on the UI thread, because it removes a dialog and shows a toast.
 */
final class TrackInfoErrorTask implements Runnable {
	private final Audio284417 activity;

	TrackInfoErrorTask(Audio284417 aActivity) {
		activity = aActivity;
	}

	/** Closes the progress dialog and displays a toast when the track info could not be retrieved. */
	@Override
	public final void run() {
		activity.removeDialog(3);
		// The toast is shown even if no dialog 3 was open.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
