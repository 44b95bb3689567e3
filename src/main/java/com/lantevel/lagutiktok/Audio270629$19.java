/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.lantevel.lagutiktok;

import android.widget.Toast;

final class Audio270629$19 implements Runnable {
    Audio270629$19(Audio270629 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The 1 passed to makeText equals Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio270629 owner;
}
