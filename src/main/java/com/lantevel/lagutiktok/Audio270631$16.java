/*
 * Callback that passes a loaded audio result and the item it was requested for to
 * Audio270631.access$3100, and on an error code of -3 or -1 stores the response body in the
 * activity's lastBadHtml.
 */
package com.lantevel.lagutiktok;

final class Audio270631$16 implements Downloader.LoadCallback {

	Audio270631$16(Audio270631 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

  @Override
  public final void onLoaded(AudioResult audioresult)
  {
    Audio270631.access$3100(activity, item, audioresult);
  }
  final  Audio270631 activity;
  final  AudioItem   item;

	@Override
	public final void onError(String body, int responseCode) {
		// Any other error code is ignored.
		switch (responseCode) {
		default:
		break;

		case -3:
		case -1:
			activity.lastBadHtml = body;

		break;
		}
	}
}
