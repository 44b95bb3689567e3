/*
 * Runnable that closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.lantevel.lagutiktok;

import android.widget.Toast;

final class Audio270631$19 implements Runnable {

	Audio270631$19(Audio270631 activity) {
		this.activity = activity;
	}

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
  final  Audio270631 activity;
}
