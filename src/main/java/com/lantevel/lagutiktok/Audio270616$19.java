/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast; the duration value 1
 * is Toast.LENGTH_LONG.
 */
package com.lantevel.lagutiktok;

import android.widget.Toast;

final class Audio270616$19 implements Runnable {
    final Audio270616 activity;

    Audio270616$19(Audio270616 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();

    }
}
