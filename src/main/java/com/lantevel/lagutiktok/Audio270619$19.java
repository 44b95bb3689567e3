/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.lantevel.lagutiktok;

import android.widget.Toast;

final class Audio270619$19 implements Runnable {
	final Audio270619 audio;

	Audio270619$19(Audio270619 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
				audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
