/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast on the activity.
 */
package com.lantevel.lagutiktok;

import android.widget.Toast;

final class Audio270637$19
implements Runnable {
    final Audio270637 audio;

    Audio270637$19(Audio270637 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
