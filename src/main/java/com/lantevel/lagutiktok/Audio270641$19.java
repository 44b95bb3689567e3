/*
 * Removes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG, saying track
 * info could not be fetched.
 */
package com.lantevel.lagutiktok;

import android.widget.Toast;

final class Audio270641$19 implements Runnable {
    final Audio270641 activity;

    Audio270641$19(Audio270641 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
