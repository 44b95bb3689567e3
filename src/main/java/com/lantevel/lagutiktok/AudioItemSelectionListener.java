package com.lantevel.lagutiktok;

/**
 * Ties the loader callback to one item, so the loaded result is passed on together with that item.
 */
final class AudioItemSelectionListener implements AudioResultFetcher.LoadCallback {
	private final AudioItem item;
	private final Audio284417 activity;

	AudioItemSelectionListener(Audio284417 activity, AudioItem aClipInfo) {
		this.activity = activity;
		item = aClipInfo;
	}

	/** Passes the loaded result to the activity. @param aPlaylist The loaded result. */
	@Override
	public final void onLoaded(AudioResult aPlaylist) {
		Audio284417.access$3100(activity, item, aPlaylist);
	}

	/** Stores the error description for the error types -3 and -1. @param aDescription A description of the error. @param aErrorType The error type. */
	@Override
	public final void onFailed(String aDescription, int aErrorType) {
		// All other error types are ignored. A later -3 or -1 failure overwrites the stored
		// description.
		switch (aErrorType) {
		case -3:
		case -1:
			activity.lastBadHtml = aDescription;
			break;
		}
	}
}
